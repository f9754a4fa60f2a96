/*
 * Runs a local HTTP engine on a loopback port and wires it to a TztWebView. The constructor
 * registers handlers for four request paths. Each handler answers with JSON built from the request
 * parameters, the global data in TztResourceInitData, or the web view's listeners. resetLocalParms
 * rewrites the incoming parameters: it fills in "($name)" placeholders, stores or restores the
 * mobile code, and then does at most one of signing, embedding a file or setting the skin type.
 * BeginReqxml and EndReqxml pass each request to the optional TztWebHttpReqXmlFunction and post
 * progress start and stop to the web view.
 */
package com.zalravel.tzt.android.widget.webserver;

import TztAjaxEngine.AjaxEngine;
import TztAjaxEngine.IAjaxPlugin;
import TztAjaxEngine.NanoHTTPD;

import TztNetWork.HS2013;
import TztNetWork.Link;
import TztNetWork.NameValue;
import TztNetWork.Request;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.zalravel.tzt.android.app.BaseActivity;
import com.zalravel.tzt.android.base.TztResourceInitData;
import com.zalravel.tzt.android.struct.TztFileBase;
import com.zalravel.tzt.android.widget.webview.TztWebView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TztWebHttpServer extends AjaxEngine {
	/**
	 * Chosen once, when the class loads, so every instance of the server and getServerAddrPort use
	 * the same port.
	 */
	public static final int port = getAvailablePort();

	private TztWebHttpReqXmlFunction _pHttpReqXmlFunction = null;
	public TztWebView pWeblayout;

	public TztWebHttpServer(Context context, TztWebView web, boolean canCache) {
		// The engine gets the shared link from TztResourceInitData, this port and the app's files
		// directory as its root.
		super(context, getAddressPath(1), port, context.getFilesDir(), canCache);
		pWeblayout = web;

		// Each path is answered by one of the inner plugin classes below.
		this.AddAjaxPlugin("/reqlocal", new AP_reqlocal());
		this.AddAjaxPlugin("/reqsofttodo", new AP_reqsofttodo());
		this.AddAjaxPlugin("/reqsignature", new AP_reqsignature());
		this.AddAjaxPlugin("/tztvideo", new AP_tztvideo());
		
	}
	
	public void setWebLayout(TztWebView web){
		pWeblayout = web;
	}

	public static final String getServerAddrPort() {
		return "http://" + "127.0.0.1" + ":" + port;
	}

	public void setHttpReqXmlFunction(TztWebHttpReqXmlFunction pFunction) {
		this._pHttpReqXmlFunction = pFunction;
	}

	public TztWebHttpReqXmlFunction getTztWebHttpReqXmlFunction() {
		return this._pHttpReqXmlFunction;
	}

	/**
	 * Always returns the shared link, whatever npos is.
	 */
	private static Link getAddressPath(int npos) {
		return TztResourceInitData.getInstance().getLink();
	}

	private void setSoftToDoJson(NanoHTTPD.Parms parms) {
	}
	
	/**
	 * Only recognised parameter names produce output, each under its upper-cased name, and the
	 * request values are ignored. The certificate entries are left out when the web view has no
	 * request listener. If anything throws, the error is logged and the JSON built so far is
	 * returned.
	 */
	private String LocalParms2Json(NanoHTTPD.Parms parms) {
		JSONObject pJsonObject = new JSONObject();
		try {
			String strkey = "";
			String strValue = "";
			for (Iterator<String> temp = parms.keySet().iterator(); temp.hasNext();) {
				strkey = temp.next();
				String sJsonName = parms.getName(strkey);
				String s = sJsonName.toUpperCase(Locale.CHINA);
				if (sJsonName.equals("tztcertsn")) {
					if (pWeblayout.getTztWebViewRequestListener() !=null) {
						strValue = pWeblayout.getTztWebViewRequestListener().getCertSN(parms.get("tztcerttype"));
						pJsonObject.put(s, strValue);
					}
				} else if (sJsonName.equals("tztcertdn")) {
					if (pWeblayout.getTztWebViewRequestListener() !=null) {
						strValue = pWeblayout.getTztWebViewRequestListener().getCertDN(parms.get("tztcerttype"));
						pJsonObject.put(s, strValue);
					}
				}  else if (sJsonName.equals("upversion")) {
					pJsonObject.put(s, TztResourceInitData.getInstance().mUpVersion);
				} else if (sJsonName.equals("localversion")) {
					pJsonObject.put(s, BaseActivity.getVersion());
				} else if (sJsonName.equals("tztgpsx")) {
					strValue = ""+ TztResourceInitData.m_nGPSX;
					pJsonObject.put(s, strValue);
				} else if (sJsonName.equals("tztgpsy")) {
					strValue = ""+ TztResourceInitData.m_nGPSY;

					pJsonObject.put(s, strValue);
				} else if (sJsonName.equals("tztskintype")) {
					pJsonObject.put(s, AjaxEngine.getSkinType());
				}
			}
		} catch (Exception e) {
			Log.e("Error", Log.getStackTraceString(e));
		}
		return pJsonObject.toString();
	}

	private static int getAvailablePort() {
		int MINPORT = 10240;
		int MAXPORT = 65000;
		MINPORT = MINPORT + Math.abs(new Random().nextInt(10000));
		while (MINPORT < MAXPORT) {
			try {
				@SuppressWarnings("resource")
				ServerSocket s = new ServerSocket(MINPORT, 0,
						InetAddress.getByName("127.0.0.1"));
				s.close();
				break;
			} catch (IOException e) {
				MINPORT++;
			}
		}
		
		return MINPORT;
	}

	/**
	 * Rewrites the parameters in place. Values holding placeholders are expanded, while plain
	 * values may trigger side effects or set flags. After the loop, the flags are handled in the
	 * order signature, then file data, then skin type, and only the first one set takes effect.
	 */
	@Override
	public void resetLocalParms(NanoHTTPD.Parms parms) {

		String strName = "";
		String strTemp = "";


		boolean bIsNeedSignature = false;
		boolean bIsNeedImageSrc = false;
		boolean bIsNeedSkinType = false;
		for (Iterator<String> it = parms.keySet().iterator(); it.hasNext();) {
			String key = it.next();

			String sParmsName = parms.getName(key);
			String sParmsValue = parms.get(key);
			String finalStr = "";

			// replace every "($label)" placeholder in the value
			if (sParmsValue != null && sParmsValue.indexOf("($")>=0 ) {
				// Works through the value one placeholder at a time. For example,
				// "a($tztgpsx)b($foo)" becomes "a" plus the GPS x value, and the unknown "($foo)"
				// is kept as is. It stops when no closing parenthesis follows, and whatever text
				// is left is appended unchanged.
				int spos=0,epos=0;
				while (true) {
					spos = sParmsValue.indexOf("($");
					if (spos<0) break;
					
					epos = sParmsValue.indexOf(")", spos);
					if (epos<=spos) break;

					finalStr += sParmsValue.substring(0,spos);

					strName = sParmsValue.substring(spos+2, epos).toLowerCase(Locale.CHINA);
					
					strTemp="";
					// Data from the listener takes priority, so the built-in names below are only
					// used when getLocalData returns null or an empty string.
					if (pWeblayout.getTztWebViewRequestListener()!=null)
						strTemp=pWeblayout.getTztWebViewRequestListener().getLocalData(strName);
					
					if (strTemp!=null&& strTemp.length()>0) {
						finalStr += strTemp;

					}
					else if (strName.equals("devicemodel")) {
						finalStr += Build.MODEL +" Android "+Build.VERSION.RELEASE;
					}else if (strName.equals("mobilecode")) {
						if (TztResourceInitData.MOBILECODE!=null &&TztResourceInitData.MOBILECODE.length() > 0)
							finalStr += TztResourceInitData.MOBILECODE;
						else
							finalStr += TztResourceInitData.getInstance().getHashMap().get("mobilecode",0);
					}else if (strName.equals( "op_station") || strName.equals("tztudid")) {
						finalStr += TztResourceInitData.HARDNO.get_HardNo();
					} 
					else if (strName.equals("tztcertsn")) {
						if (pWeblayout.getTztWebViewRequestListener() !=null)
							finalStr += pWeblayout.getTztWebViewRequestListener().getCertSN(parms.get("tztcerttype"));
					} else if (strName.equals("tztcertdn")) {
						if (pWeblayout.getTztWebViewRequestListener() !=null)
							finalStr += pWeblayout.getTztWebViewRequestListener().getCertDN(parms.get("tztcerttype"));
					}  else if (strName.equals("upversion")) {
						finalStr += TztResourceInitData.getInstance().mUpVersion;
					} else if (strName.equals("localversion")) {
						finalStr += BaseActivity.getVersion();
					} else if (strName.equals("tztgpsx")) {
						finalStr += ""+ TztResourceInitData.m_nGPSX;
					} else if (strName.equals("tztgpsy")) {
						finalStr += ""+ TztResourceInitData.m_nGPSY;
					} else if (strName.equals("signature")) {
						// The placeholder is kept so it can be replaced once the signature has
						// been computed after the loop.
						bIsNeedSignature = true;
						finalStr += "($signature)";
					} else {
						// Unknown names are copied back exactly, including the "($" and ")".
						finalStr += sParmsValue.substring(spos, epos+1);
					}
					sParmsValue = sParmsValue.substring(epos+1, sParmsValue.length());
				}
				if ( sParmsValue.length()>0 ) finalStr += sParmsValue;
				parms.put(sParmsName, finalStr);
			} else {

				// Plain values: a scrolltotop of "1" scrolls the web view, mobile keys sync with
				// the global MOBILECODE, and the file-data and skin keys only set flags.
				if ( key.equals("scrolltotop")) {
					if ( "1".equals(sParmsValue) ) {
						
						pWeblayout.doHttpServerScrollToTop();
					}
				} else if (key.toLowerCase().equals("mobilecode") || key.toLowerCase().equals("mobile_tel")
							|| key.toLowerCase().equals("mobileno")) {
					if (TztResourceInitData.MOBILECODE!=null &&TztResourceInitData.MOBILECODE.length() <= 0) {
					}
					// A non-empty value from the page becomes the global mobile code. An empty or
					// missing value is replaced by the stored one.
					if (sParmsValue != null && sParmsValue.length() > 0)
						TztResourceInitData.MOBILECODE = sParmsValue;
					if (sParmsValue==null ||sParmsValue.length() <= 0)
						parms.put(sParmsName, TztResourceInitData.MOBILECODE);
				}  else if ( key.equals("tztfiledata") ) {				
					bIsNeedImageSrc = true;
				} else if ( key.equals("tztskintype") ) {				
					bIsNeedSkinType = true;
				}

			}

		}


		if (bIsNeedSignature) {
			String beforeSign = parms.get("original");
			String tztCertType = parms.get("tztcerttype");
			Log.e("reqsignature","tztcerttype="+tztCertType);
			
			// The text to sign is "original" cut at the first occurrence of the "trans" value. It
			// is Base64-encoded, followed by that value and "1", and all whitespace is removed.
			// The result is written back to "original" before signing.
			int npos = beforeSign.indexOf(parms.get("trans"));
			if (npos >= 0)
				beforeSign = beforeSign.substring(0, npos);

			String encodedstr = Base64.encodeToString(beforeSign.getBytes(), Base64.DEFAULT);
			beforeSign = encodedstr + parms.get("trans") + "1";
			beforeSign = beforeSign.replace("\r\n", "");
			beforeSign = beforeSign.replace("\n", "");
			beforeSign = beforeSign.replace(" ", "");
			parms.put("original", beforeSign);
			
			beforeSign = parms.get("original");

			String signature = "";
			if (pWeblayout.getTztWebViewRequestListener() !=null)
				signature = pWeblayout.getTztWebViewRequestListener().getSignature(beforeSign,tztCertType);
			// The signature can only be non-empty when a request listener exists, so the unguarded
			// listener call below does not run without one.
			if (signature != null && signature.length() > 0) {
				for (Iterator<String> it = parms.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					String sParamName = parms.getName(key);
					String sParmsValue = parms.get(key);
					if (sParmsValue.indexOf("($signature)")>=0 ) {
						sParmsValue=sParmsValue.replace("($signature)", signature);
						parms.put(sParamName, sParmsValue);
					}
				}
				// The listener may add extra parameters for this certificate type, and these
				// overwrite any with the same name.
				Map<String,String> pTmpAddParams = pWeblayout.getTztWebViewRequestListener().getSignatureAddParam(tztCertType);
				if (pTmpAddParams != null && pTmpAddParams.size()>0) {
			        for (Map.Entry<String, String> entry : pTmpAddParams.entrySet()) {
			        	parms.put(entry.getKey(), entry.getValue());
			        }
				}
			}


		} else if (bIsNeedImageSrc) {
			// value has the form "name|file"
			String value = parms.get("tztfiledata");
			// A value with no "|" is ignored. For "photo|a.jpg", the file a.jpg is read and its
			// Base64 text, with line breaks and spaces removed, is stored under "photo". This only
			// happens when the file has at least one byte.
			if (value.indexOf("|") >= 0) {
				String name = value.substring(0, value.indexOf("|"));

				String strFile = value.substring(value.indexOf("|") + 1,
						value.length());
				Context pContext = pWeblayout.getContext();
				byte[] bData = TztFileBase.ReadFileToSys(pContext, strFile);

				if (bData != null && bData.length > 0) {
					String encodedstr = Base64.encodeToString(bData,
							Base64.DEFAULT);
					encodedstr = encodedstr.replace("\r\n", "");
					encodedstr = encodedstr.replace("\n", "");
					encodedstr = encodedstr.replace(" ", "");
					
					parms.put(name, encodedstr);

					if (pWeblayout.getTztWebViewAudioListener() !=null) {
						Map<String,String> pTmpAddParams = pWeblayout.getTztWebViewAudioListener().getUpLoadImageAddParam(bData);
						if (pTmpAddParams != null && pTmpAddParams.size()>0) {
					        for (Map.Entry<String, String> entry : pTmpAddParams.entrySet()) {
					        	parms.put(entry.getKey(), entry.getValue());
					        }
						}
					}
				}
			}
		} else if (bIsNeedSkinType) {
			// Overwrites whatever the page sent with the engine's current skin type.
			parms.put("tztskintype", ""+AjaxEngine.getSkinType());		
			
		}
	}

	@Override
	public void BeginReqxml(Request request) {
		if (getTztWebHttpReqXmlFunction() != null)
			getTztWebHttpReqXmlFunction().BeginReqXml(request);

		if (pWeblayout != null) {
			pWeblayout.post(new Runnable() {
				public void run() {

					if (pWeblayout.getTztWebViewProgressListener() != null) {
						pWeblayout.getTztWebViewProgressListener().StartProgress();
					}
				}
			});
		}
	}

	@Override
	public void EndReqxml(Request request, HS2013 ans) {
		if (null != ans) {
			for (Map.Entry<String, NameValue> entry : ans.mHS2013.entrySet()) {
				NameValue name_value = entry.getValue();
				Log.e("DealData", "DealData:" + name_value.Name + "="
						+ new String(name_value.Value));
			}
		}

		if (ans != null) {
			if (getTztWebHttpReqXmlFunction() != null)
				getTztWebHttpReqXmlFunction().EndReqXml(request, ans);
		}

		if (pWeblayout != null) {
			pWeblayout.post(new Runnable() {
				public void run() {

					if (pWeblayout.getTztWebViewProgressListener() != null) {
						pWeblayout.getTztWebViewProgressListener().StopProgress();
					}
				}
			});
		}
	}

	/**
	 * Turns the map into engine parameters for saveMapValue. A null or empty map does nothing.
	 */
	public void onSaveMapValue(Map<String,String> ayParam) {
		if (ayParam==null || ayParam.size()<=0) return;
		
		NanoHTTPD.Parms parms = new NanoHTTPD.Parms();
        for (Map.Entry<String, String> entry : ayParam.entrySet()) {
        	parms.put(entry.getKey(), entry.getValue());
        }
		saveMapValue(parms);
	}

	/**
	 * Asks readMapJson for a single key, passed with an empty value. A null or empty key returns
	 * "" without a lookup.
	 */
	public String onReadMapValue(String strKey) {
		if (strKey==null || strKey.length() <= 0) return "";
		
		NanoHTTPD.Parms parms = new NanoHTTPD.Parms();
		parms.put(strKey, "");
	
		return 	readMapJson(parms);
	}
	

	/**
	 * Always answers with the fixed success JSON and no-cache, whatever the request contains.
	 */
	private class AP_tztvideo implements IAjaxPlugin {

		
		@Override
		public NanoHTTPD.Response GetResponse(NanoHTTPD.IHTTPSession session, NanoHTTPD.Parms parms, NanoHTTPD.Parms header, String body) {
			NanoHTTPD.Response ret = null;
			String strText="{\"ERRORNO\":\"0\"}";
			
			ret = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,"application/json; charset=utf-8",strText);
			ret.addHeader("Cache-Control", "no-cache");
			return ret;
		}	
		
	}
	/**
	 * Passes the parameters to setSoftToDoJson and then returns the same fixed success JSON.
	 */
	private class AP_reqsofttodo implements IAjaxPlugin {

		@Override
		public NanoHTTPD.Response GetResponse(NanoHTTPD.IHTTPSession session, NanoHTTPD.Parms parms,
				NanoHTTPD.Parms header, String body) {
			NanoHTTPD.Response ret = null;
			String strText="{\"ERRORNO\":\"0\"}";
			
			 setSoftToDoJson(parms);
				
			ret = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,"application/json; charset=utf-8",strText);
			ret.addHeader("Cache-Control", "no-cache");
			return ret;
		}


	}

	/**
	 * Returns the local values requested by parameter name, as built by LocalParms2Json.
	 */
	private class AP_reqlocal implements IAjaxPlugin {

		@Override
		public NanoHTTPD.Response GetResponse(NanoHTTPD.IHTTPSession session, NanoHTTPD.Parms parms,
				NanoHTTPD.Parms header, String body) {
			NanoHTTPD.Response ret = null;
			String strText = LocalParms2Json(parms);

			ret = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8",
					strText);
			ret.addHeader("Cache-Control", "no-cache");
			return ret;
		}
	}

	/**
	 * Signs every parameter value except tztcerttype and returns the results under the upper-cased
	 * names. The progress listener is started and stopped directly on the thread handling the
	 * request.
	 */
	private class AP_reqsignature implements IAjaxPlugin {

		@Override
		public NanoHTTPD.Response GetResponse(NanoHTTPD.IHTTPSession session, NanoHTTPD.Parms parms,
				NanoHTTPD.Parms header, String body) {
			NanoHTTPD.Response ret = null;

			String tztCertType = parms.get("tztcerttype");
			Log.e("reqsignature","tztcerttype="+tztCertType);
			JSONObject pJsonObject = new JSONObject();

			try {
				if (pWeblayout.getTztWebViewProgressListener() != null)
					pWeblayout.getTztWebViewProgressListener().StartProgress();
			} catch (Exception e) {
			}

			try {
				String strName = "";
				String strValue = "";
				for (Iterator<String> it = parms.keySet().iterator(); it.hasNext();) {
					String key = it.next();
					strName = parms.getName(key);
					strValue = parms.get(key);
					// Values with a null signature are left out of the JSON. With no request
					// listener the response is an empty object.
					if (!strName.equals("tztcerttype") && pWeblayout.getTztWebViewRequestListener() != null) {
						strValue = pWeblayout.getTztWebViewRequestListener().getSignature(
										parms.get(key), tztCertType);
						if (strValue != null) {
							pJsonObject.put(strName.toUpperCase(), strValue
									.trim());
							Log.e("reqsignature",parms.get(key)+":"+strValue);
						}
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (pWeblayout.getTztWebViewProgressListener() != null)
				pWeblayout.getTztWebViewProgressListener().StopProgress();

			ret = new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK, "application/json; charset=utf-8",
					pJsonObject.toString());
			ret.addHeader("Cache-Control", "no-cache");
			return ret;
		}
	}
}

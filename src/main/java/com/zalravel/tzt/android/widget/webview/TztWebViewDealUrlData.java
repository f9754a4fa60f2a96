/*
 * Routes each URL a web view is about to load. Relative paths are resolved against the local web
 * server and the query is parsed into a map. The URL is then offered in turn to the phone, action,
 * stock and video handlers, and the first one that claims it ends processing. Unclaimed URLs go to
 * the client listener and are then loaded into the outer or current inner web view. All handlers
 * share one TztWebView and its listeners, and each listener may intercept a URL before the default
 * behaviour runs.
 */
package com.zalravel.tzt.android.widget.webview;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.zalravel.tzt.android.app.Activity10061;
import com.zalravel.tzt.android.base.TztResourceInitData;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TztWebViewDealUrlData {

	private Context context;
	private TztWebView m_vTztWebView;

	public TztWebViewDealUrlData(Context context, TztWebView vWebView) {
		setContext(context);
		m_vTztWebView = vWebView;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void onWebClientUrlLis(String strUrl) {
		// String.valueOf lets a null URL be logged here before the null check below, and the split
		// on "?" only trims the logged text.
		System.out.println("onWebClientUrlLis:" + String.valueOf(strUrl).split("\\?")[0]);
		if (strUrl != null && strUrl.length() > 0) {
			Log.i("1", "-----strUrl-----" + strUrl.split("\\?")[0]);
			// A path starting with "/" is made absolute against the local server, so "/a.htm"
			// becomes the server address followed by "/a.htm".
			if (!strUrl.startsWith("http://") && strUrl.startsWith("/")) {
				strUrl = TztWebHttpServer.getServerAddrPort() + strUrl;
			}
			// The lowercased copy is used only for the about:blank test; the handlers receive the
			// original case.
			String tempUrl = strUrl.toLowerCase();
			int nWenHaoPos = strUrl.indexOf("?");
			Map<String, String> valueMap = new HashMap<String, String>();
			// Query parameters are split on "&" after any trailing "/" is dropped, so "x?a=1&b=2/"
			// yields a=1 and b=2; a "?" in the first position is ignored.
			if (nWenHaoPos > 0) {
				String urlParam = strUrl;
				if (urlParam.endsWith("/")) {
					urlParam = urlParam.substring(nWenHaoPos + 1, urlParam.length() - 1);
				} else {
					urlParam = urlParam.substring(nWenHaoPos + 1, urlParam.length());
				}
				TztDealSystemView.GetMapValue(urlParam, null, valueMap, "&", false);
			}
			// Each handler returns true once it has consumed the URL, so only the first match
			// acts; about:blank is swallowed without loading.
			if (IsActionCall(strUrl, valueMap)) {
			} else if (IsActionPageType(strUrl, valueMap)) {
			} else if (IsActionStock(strUrl, valueMap)) {
			} else if (IsActionVideo(strUrl, valueMap)) {
			} else if (tempUrl.trim().equals("about:blank")) {
			} else {
				// The client listener can claim the URL, and returning true prevents any load.
				if (m_vTztWebView.getTztWebViewClientUrlDealListener() != null) {
					boolean bIsRet = m_vTztWebView.getTztWebViewClientUrlDealListener().OnLoadingUrl(strUrl, valueMap);
					if (bIsRet) {
						return;
					}
				}
				// URLs on the local server host load through the outer TztWebView and all others
				// through its current inner view; nothing loads when there is no inner view.
				if (isUrlAjax(strUrl)) {
					m_vTztWebView.loadUrl(strUrl);
				} else {
					if (m_vTztWebView.getCurWebView() != null) {
						m_vTztWebView.getCurWebView().loadUrl(strUrl);
					}
				}
			}
		}
	}

	public boolean IsActionCall(String strUrl, Map<String, String> urlParamMap) {
		boolean bIsRet = false;
		if (m_vTztWebView.getTztWebViewClientUrlDealListener() != null) {
			bIsRet = m_vTztWebView.getTztWebViewClientUrlDealListener().OnActionCall(strUrl, urlParamMap);
			if (bIsRet) {
				return bIsRet;
			}
		}
		String strUrlStart = "http://tel:";
		String strUrlStartTel = "tel:";
		if (strUrl.startsWith(strUrlStartTel)) {
			strUrl = "http://" + strUrl;
		}
		Pattern pattern = Pattern.compile("\\d{2,4}-\\d{7,8}");
		Matcher matcher = pattern.matcher(strUrl);
		boolean isTelPhone = matcher.matches();
		String strTelPhone = "";
		if (isTelPhone) {
			strTelPhone = strUrl;
		} else if (strUrl.startsWith(strUrlStart)) {
			strTelPhone = strUrl.substring(strUrlStart.length(), strUrl.length()
					- (strUrl.endsWith("/") ? 1 : 0));
		}
		final String strMobile = strTelPhone;
		if (strMobile != null && strMobile.length() > 0) {
			bIsRet = true;
			new AlertDialog.Builder(getContext()).setTitle("温馨提示").setMessage(
					"确定拨打电话:" + strMobile + "?").setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + strMobile));
					getContext().startActivity(intent);
				}
			}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		}
		return bIsRet;
	}

	public boolean IsActionPageType(String strUrl, Map<String, String> urlParamMap) {
		boolean bIsRet = false;
		String strUrlStart = "http://action:";
		if (strUrl != null && strUrl.length() > 0	&& strUrl.startsWith(strUrlStart)) {
			if (strUrl.endsWith("/")) {
				strUrl = strUrl.substring(0, strUrl.length() - 1);
			}
			strUrl = strUrl.substring(strUrlStart.length(), strUrl.length());
			String strAction;
			int nAction = 0;
			int nWenHaoPos = strUrl.indexOf("?");
			if (nWenHaoPos > 0) {
				strAction = strUrl.substring(0, nWenHaoPos);
				strUrl = strUrl.substring(nWenHaoPos + 1, strUrl.length());
			} else {
				strAction = strUrl;
			}
			if (strAction.indexOf("/") > 0) {
				strAction = strAction.substring(0, strAction.indexOf("/"));
			}
			if (strAction != null && strAction.length() > 0) {
				nAction = TztDealSystemView.parseInt(strAction);
			}
			if (nAction > 0) {
				Map<String, String> map = onDealParamsWithAction(nAction, strUrl);
				switch (nAction) {
				// Goes back in history when possible, otherwise asks the listener to return; the
				// progress indicator is stopped either way.
				case 10002:
					if (m_vTztWebView.canGoBack()) {
						m_vTztWebView.goBack();
					} else {
						if (m_vTztWebView.getTztWebViewClientUrlDealListener() != null) {
							m_vTztWebView.getTztWebViewClientUrlDealListener().OnReturnBack();
						}
					}
					if(m_vTztWebView.getTztWebViewProgressListener() != null){
						m_vTztWebView.getTztWebViewProgressListener().StopPageProgress();
					}
					return true;
				case 10048: {
					// reload the configured start page
					m_vTztWebView.closeCurrWebView();
					// The start URL comes from the tztiniturlhtsc setting. It may itself be an
					// action URL, which the recursive call handles without loading it. The case
					// then breaks, so the listener still sees this action.
					TztResourceInitData instance = TztResourceInitData.getInstance();
					String strTempUrl = instance.getSystemSettingValue(
							"tztiniturlhtsc", 1);
					if (!IsActionPageType(strTempUrl, null)) {
						if (strTempUrl != null && strTempUrl.length() > 0
								&& !strTempUrl.startsWith("http://")
								&& !strTempUrl.startsWith("https://")) {
							if (!strTempUrl.startsWith("/")) {
								strTempUrl = "/" + strTempUrl;
							}
							strTempUrl = "http://127.0.0.1:8888"
									+ strTempUrl;
						}
						if (strTempUrl != null && strTempUrl.length() > 0) {
							m_vTztWebView.loadUrl(strTempUrl);
						}
					}
					break;
				}
				// Loads like the case above, but the target comes from the url parameter and the
				// listener is not consulted afterwards.
				case 1964: {
					m_vTztWebView.closeCurrWebView();
					String strTempUrl = map.get("url");
					if (!IsActionPageType(strTempUrl, null)) {
						if (strTempUrl != null && strTempUrl.length() > 0
								&& !strTempUrl.startsWith("http://")
								&& !strTempUrl.startsWith("https://")) {
							if (!strTempUrl.startsWith("/")) {
								strTempUrl = "/" + strTempUrl;
							}
							strTempUrl = "http://127.0.0.1:8888"
									+ strTempUrl;
						}
						if (strTempUrl != null && strTempUrl.length() > 0) {
							m_vTztWebView.loadUrl(strTempUrl);
						}
					}
					return true;
				}
				// Same as 1964, except that the current inner view is kept open.
				case 10062: {
					String strTempUrl = map.get("url");
					if (!IsActionPageType(strTempUrl, null)) {
						if (strTempUrl != null && strTempUrl.length() > 0
								&& !strTempUrl.startsWith("http://")
								&& !strTempUrl.startsWith("https://")) {
							if (!strTempUrl.startsWith("/")) {
								strTempUrl = "/" + strTempUrl;
							}
							strTempUrl = "http://127.0.0.1:8888"
									+ strTempUrl;
						}
						if (strTempUrl != null && strTempUrl.length() > 0) {
							m_vTztWebView.loadUrl(strTempUrl);
						}
					}
					return true;
				}
				case 10061: {
					// open the url in a new window
					String strTempUrl = map.get("url");
					if (!IsActionPageType(strTempUrl, null)) {
						if (strTempUrl != null && strTempUrl.length() > 0
								&& !strTempUrl.startsWith("http://")
								&& !strTempUrl.startsWith("https://")) {
							if (!strTempUrl.startsWith("/")) {
								strTempUrl = "/" + strTempUrl;
							}
							strTempUrl = "http://127.0.0.1:8888"
									+ strTempUrl;
						}
						if (strTempUrl != null && strTempUrl.length() > 0) {
							final String url = strTempUrl;
							// The listener may open the URL itself through OnLoad10061; otherwise
							// Activity10061 in this app's package is started with the URL as the
							// "url" extra.
							if (m_vTztWebView.getTztWebViewClientUrlDealListener() == null
									|| !m_vTztWebView.getTztWebViewClientUrlDealListener()
											.OnLoad10061(url)) {
								Intent intent = new Intent();
								intent.putExtra("url", url);
								intent.setClassName(context
										.getApplicationContext()
										.getPackageName(),
										Activity10061.class.getName());
								context.startActivity(intent);
							}
						}
					}
					return true;
				}
				// Ends here only if the listener's OnReturnBack returns true; otherwise the action
				// also goes to OnActionPageType.
				case 3413:
					if (m_vTztWebView.getTztWebViewClientUrlDealListener() != null) {
						bIsRet = m_vTztWebView.getTztWebViewClientUrlDealListener().OnReturnBack();
						if (bIsRet) {
							return bIsRet;
						}
					}
					break;
				// Certificate and P10 requests pass the raw parameter string and the parsed map to
				// the CER listener, and always return true even without a listener.
				case 10053:
					if (m_vTztWebView.getTztWebViewCERRequestListener() != null) {
						m_vTztWebView.getTztWebViewCERRequestListener()
								.onRequestCER(nAction, strUrl, map);
					}
					return true;
				case 10052:
					if (m_vTztWebView.getTztWebViewCERRequestListener() != null) {
						m_vTztWebView.getTztWebViewCERRequestListener()
								.onCreateP10(nAction, strUrl, map);
					}
					return true;
				// The photo, video and share cases return early only when the audio listener
				// returns true; otherwise they go on to OnActionPageType.
				case 10051:
					if (m_vTztWebView.getTztWebViewAudioListener() != null) {
						bIsRet = m_vTztWebView.getTztWebViewAudioListener().onPhotograph(
								nAction, strUrl, map);
						if (bIsRet) {
							return bIsRet;
						}
					}
					break;
				case 10050:
					if (m_vTztWebView.getTztWebViewAudioListener() != null) {
						bIsRet = m_vTztWebView.getTztWebViewAudioListener().onOpenVideo(
								nAction, strUrl, map);
						if (bIsRet) {
							return bIsRet;
						}
					}
					break;
				case 10055:
					if (m_vTztWebView.getTztWebViewAudioListener() != null) {
						bIsRet = m_vTztWebView.getTztWebViewAudioListener().onShareWeiXin(
								nAction, strUrl, map);
						if (bIsRet) {
							return bIsRet;
						}
					}
					break;
				default:
					break;
				}
				if (m_vTztWebView.getTztWebViewClientUrlDealListener() != null) {
					bIsRet = m_vTztWebView.getTztWebViewClientUrlDealListener().OnActionPageType(
							nAction, strUrl, map);
					if (bIsRet) {
						return bIsRet;
					}
				}
			}
			bIsRet = true;
		}
		return bIsRet;
	}

	public boolean IsActionStock(String strUrl, Map<String, String> urlParamMap) {
		boolean bIsRet = false;
		String strUrlStart = "http://stock:";
		if (strUrl != null && strUrl.length() > 0 && strUrl.startsWith(strUrlStart)) {
			if (strUrl.endsWith("/")) {
				strUrl = strUrl.substring(0, strUrl.length() - 1);
			}
			strUrl = strUrl.substring(strUrlStart.length(), strUrl.length());
			String strCode = "", strName = "";
			int nWenHaoPos = strUrl.indexOf("=");
			if (nWenHaoPos > 0) {
				nWenHaoPos = strUrl.indexOf("?");
				if (nWenHaoPos >= 0) {
					strCode = strUrl.substring(0, nWenHaoPos);
					strUrl = strUrl.substring(nWenHaoPos + 1, strUrl.length());
				}
			} else {
				strCode = strUrl;
				strUrl = "";
			}
			if (strCode.endsWith("/")) {
				strCode = strCode.substring(0, strCode.length() - 1);
			}
			if (strCode != null && strCode.length() > 0) {
				if (m_vTztWebView.getTztWebViewClientUrlDealListener() != null) {
					bIsRet = m_vTztWebView.getTztWebViewClientUrlDealListener().OnActionStock(
							strCode, strName);
					if (bIsRet) {
						return bIsRet;
					}
				}
				bIsRet = true;
			}
		}
		return bIsRet;
	}

	public boolean IsActionVideo(String strUrl, Map<String, String> urlParamMap) {
		boolean bIsRet = false;
		String strUrlStart = "http://tztvideo:";
		if (strUrl != null && strUrl.length() > 0 && strUrl.startsWith(strUrlStart)) {
			if (strUrl.endsWith("/")) {
				strUrl = strUrl.substring(0, strUrl.length() - 1);
			}
			strUrl = strUrl.substring(strUrlStart.length(), strUrl.length());
			String extension = MimeTypeMap.getFileExtensionFromUrl(strUrl); 
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension); 
			Intent mediaIntent = new Intent(Intent.ACTION_VIEW); 
			mediaIntent.setDataAndType(Uri.parse(strUrl), mimeType); 
			try {
				getContext().startActivity(mediaIntent); 
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			bIsRet = true;
		}
		return bIsRet;
	}

	public boolean isUrlAjax(String url) {
		boolean bIsRet = false;
		if (url != null && url.length() > 0) {
			String m_defUrl = TztWebHttpServer.getServerAddrPort();
			int nPos = m_defUrl.indexOf(":", "http://".length());
			if (nPos > 0) {
				m_defUrl = m_defUrl.substring(0, nPos);
			}
			if (url.toLowerCase().startsWith(m_defUrl)
					|| url.toLowerCase().startsWith("127.0.0.1")) {
				bIsRet = true;
			}
		}
		return bIsRet;
	}

	/**
	 * Actions 2608, 2615 and 10050 to 10053 separate parameters with "&", and all others use "&&".
	 * Values are URL-decoded into a new map while keys are kept unchanged. A null or empty string
	 * yields an empty map, never null.
	 */
	public Map<String, String> onDealParamsWithAction(int nAction,
			String strUrl) {
		Map<String, String> ayRetMap = new HashMap<String, String>();
		ayRetMap.clear();
		if (strUrl != null && strUrl.length() > 0) {
			switch (nAction) {
			case 2608:
			case 2615:
			case 10050:
			case 10051:
			case 10052:
			case 10053:
				TztDealSystemView.GetMapValue(strUrl, null, ayRetMap, "&", false);
				break;
			default:
				TztDealSystemView.GetMapValue(strUrl, null, ayRetMap, "&&", false);
				break;
			}
		}
		if (ayRetMap.size() > 0) {
			Map<String, String> tempMap = new HashMap<String, String>();
			tempMap.clear();
			for (Map.Entry<String, String> entry : ayRetMap.entrySet()) {
				tempMap.put(entry.getKey(), Uri.decode(entry.getValue()));
			}
			ayRetMap.clear();
			ayRetMap = tempMap;
		}
		return ayRetMap;
	}
}

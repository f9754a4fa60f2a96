/*
 * Hosts the account-opening pages in a TztWebView under a custom title bar, and gives those pages
 * native services through listeners: photo capture and upload, a video session, network-type
 * reporting and certificate handling through the client cfa. Certificate enrolment runs from
 * onRequestCER to onCreateP10 and initCSR, which build a P10. requestCert40901 then sends the P10
 * and imports the returned certificate. The result is stored in private preferences under keys
 * built by formatCERName, and the signing methods read it back to find the matching certificate.
 * Asynchronous steps hand over the page to open in the shared field m_sNextStepUrl, which
 * runnable_AfterReqCert or runnable_AfterReq load on the UI thread. onCreate must build the title
 * bar before the web view, and must create, license and set up PINs on cfa before any certificate
 * call.
 */
package com.zalravel.lxsckh.android.app;

import TztNetWork.CallBackInterface;
import TztNetWork.HS2013;
import TztNetWork.NameValue;
import TztNetWork.Request;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.itrus.raapi.implement.ClientForAndroid;
import com.itrus.raapi.implement.certInfo;
import com.zalravel.tzt.android.app.BaseActivity;
import com.zalravel.tzt.android.base.TztResourceInitData;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;
import com.zalravel.tzt.android.widget.title.TztTitleBarLayoutView;
import com.zalravel.tzt.android.widget.title.TztTitleBarLeftViewClickListener;
import com.zalravel.tzt.android.widget.title.TztTitleBarRightViewClickListener;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;
import com.zalravel.tzt.android.widget.webview.TztWebView;
import com.zalravel.tzt.android.widget.webview.TztWebViewAudioListener;
import com.zalravel.tzt.android.widget.webview.TztWebViewCERRequestListener;
import com.zalravel.tzt.android.widget.webview.TztWebViewClientUrlDealListener;
import com.zalravel.tzt.android.widget.webview.TztWebViewProgressListener;
import com.zalravel.tzt.android.widget.webview.TztWebViewRequestListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity owns one web view and one title bar for its lifetime; every listener below acts on
 * those two views.
 */
public class MainActivity extends BaseActivity {

	// SharedPreferences
	String TW_PREFS_NAME;
	
	/**
	 * Page to load after the current native step ends. It is written by the photo, certificate,
	 * video and back-navigation paths and read by both runnables and onActivityResult, so
	 * whichever path wrote last decides what loads.
	 */
	protected String m_sNextStepUrl;
	
	/**
	 * Relative name from the page's val parameter; the saved image is stored under it by savePic
	 * or saveFile.
	 */
	private String m_sPhotoFileName;
	/**
	 * Path returned by the camera helpers in DealDialogAction; when set, onActivityResult decodes
	 * the photo from this file instead of from the result intent.
	 */
	private String m_sPhotoFilePath;
	
	/**
	 * Spinner placed in the title bar by onInitView; it starts hidden.
	 */
	ProgressBar m_vProgressBar;
	
	/**
	 * Alias of the title bar's left button, kept so the progress listener and the home reset can
	 * hide it on the first page and show it afterwards.
	 */
	View m_vTitleLeft;
	
	LinearLayout pMainLayout;
	
	private final String m_skeyStorePassword = "123456";
	/**
	 * Suffix that formatCERName appends to every certificate preference key; it starts at 0, so
	 * keys end in _0.
	 */
	private int m_nSignCount = 0;
	/**
	 * Last DN built by getCerDN.
	 */
	private String m_sCerDN = "";
	/**
	 * Transaction id fixed when the activity is created, as the millisecond clock in decimal;
	 * every certificate request from this instance sends the same value.
	 */
	private String tranid = System.currentTimeMillis()+"";
	/**
	 * Base name of the marker saved after a successful import; onRequestCER only tests its
	 * formatted value for being non-empty.
	 */
	private final String m_sKeyStorePwd = "KeyStorePwd";
	/**
	 * Certificate step state: 0 once a certificate request starts, and -1 after the user confirms
	 * going home. runnable_AfterReqCert navigates only while it is 0 or more, so a late answer
	 * does not move away from the home page after a reset.
	 */
	private int m_nCurCERStep = -1;
	
	/**
	 * Intent extra read once in onCreate. When it is empty, this activity loads its first page
	 * itself, and on exit it finishes instead of deferring to the base class.
	 */
	String fromintent = "";
	/**
	 * First-load flags. Index 1 is cleared after the first page finishes, so the left button is
	 * hidden only on that page; the array is replaced with fresh trues when returning home.
	 */
	boolean[] isfirstload = {true,true};
	
	/**
	 * Certificate client, created in onCreate and used by every PIN, CSR, import and signing call,
	 * so none of them may run before onCreate.
	 */
	private ClientForAndroid cfa = null;
	 /**
	  * Full name from the last certificate request, sent again in its fullname field.
	  */
	 String fullName = "";
	/**
	 * Only OnReturnBack and OnLoadingUrl act; every other callback returns false and leaves
	 * handling to the web view.
	 */
	private TztWebViewClientUrlDealListener pTztWebViewClientUrlDealListener = new TztWebViewClientUrlDealListener() {
		
		@Override
		public boolean OnReturnBack() {
			onCancelActivity();
			return true;
		}
		
		@Override
		public boolean OnLoadingUrl(String url, Map<String, String> urlParamMap) {
			// Refreshes the stored network type on every page load. Any failure, such as
			// unreadable JSON, is only printed so navigation continues, and false lets the web
			// view load the URL itself.
			try {
				getSurfMethod();
			} catch (Exception e) {

				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		public boolean OnLoad10061(String url) {
			return false;
		}
		
		
		@Override
		public boolean OnFinishCurrentView() {
			return false;
		}
		
		@Override
		public boolean OnActionStock(String strCode, String strName) {
			return false;
		}
		
		@Override
		public boolean OnActionPageType(int nAction, String urlParam,
				Map<String, String> urlParamMap) {
			return false;
		}
		
		@Override
		public boolean OnActionCall(String url, Map<String, String> urlParamMap) {
			return false;
		}
	};
	
	/**
	 * The stop callbacks post their view work through runOnUiThread, while the start callbacks
	 * call the title bar directly.
	 */
	private TztWebViewProgressListener pTztWebViewProgressListener = new TztWebViewProgressListener() {
		
		@Override
		public void StopProgress() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					m_vTitleBarView.stopProgressBar();
					
					SetTitle(m_vTztWebView.getTitle());
				}
			});
		}
		
		@Override
		public void StopPageProgress() {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {	
					// Hides the left button while the first page of a session is showing and shows
					// it for later pages. Example: after a reset to {true,true}, the next finished
					// page hides it and sets index 1 to false, so the page after that shows it.
					if(isfirstload[1]){
						m_vTitleLeft.setVisibility(View.INVISIBLE);
					}else{
						m_vTitleLeft.setVisibility(View.VISIBLE);
					}
					
					m_vTitleBarView.stopProgressBar();
					SetTitle(m_vTztWebView.getTitle());
					isfirstload[1]=false;
				}
			});
		}
		
		@Override
		public void StartProgress() {
			m_vTitleBarView.startProgressBar();
		}
		
		@Override
		public void StartPageProgress() {
			m_vTitleBarView.startProgressBar();
		}
	};
	
	/**
	 * Supplies signing data to pages: signatures use the attached mode, and the extra parameters
	 * come from the preferences written after a certificate import.
	 */
	private TztWebViewRequestListener pTztWebViewRequestListener = new TztWebViewRequestListener() {
		
		@Override
		public String getSignature(String beforeSign,String tztCertType) {
			return getAttachedSignInfo(beforeSign,tztCertType);
		}
		
		@Override
		public String getLocalData(String strKey) {
			return null;
		}
		
		@Override
		public Map<String, String> getSignatureAddParam(String tztCertType) {
			// Fixed flags plus the stored DN, serial number and user id for this certificate type.
			// A type with no imported certificate gets empty strings, because
			// getDataFromSharedPreferences returns "" for missing keys.
			Map<String, String> parms = new HashMap<String, String>();
			parms.put("sign_type", "1");
			parms.put("jy_type", "1");
			parms.put("channel", "2");
			
			parms.put("cert_dn", getDataFromSharedPreferences(formatCERName("cert_dn", tztCertType)));
			parms.put("cert_sn", getDataFromSharedPreferences(formatCERName("cert_sn", tztCertType)));
			parms.put("usid", getDataFromSharedPreferences(formatCERName("usid", tztCertType)));
			
			return parms;
		}
		
		@Override
		public String getCertSN(String tztCertType) {
		    return getDataFromSharedPreferences(formatCERName("cert_sn", tztCertType));
		}
		
		@Override
		public String getCertDN(String tztCertType) {
		    return getDataFromSharedPreferences(formatCERName("cert_dn", tztCertType));
		}
	};	

	private TztWebViewAudioListener pTztWebViewAudioListener = new TztWebViewAudioListener() {
		
		@Override
		public boolean onPhotograph(int nAction, String strUrlParam,
				Map<String, String> ayurlParam) {
			// url and val come from the page; the picker action chosen here comes back through
			// DealDialogAction.
			m_sNextStepUrl = ayurlParam.get("url");
			// type=3 in the next-step URL selects action 3 and anything else action 1;
			// DealDialogAction maps 3 to onCamera and 1 to onSelfCamera.
			boolean bFront = "3".equals(getValueByUrl(m_sNextStepUrl, "type"));
			// Example: url x?type=3 with val a.jpg gives m_sNextStepUrl x?type=3&val=a.jpg and
			// m_sPhotoFileName a.jpg. An empty url keeps the file name from the previous request.
			if(m_sNextStepUrl!=null&&m_sNextStepUrl.length()>0){
				m_sPhotoFileName = ayurlParam.get("val");
			    m_sNextStepUrl = m_sNextStepUrl+"&val="+m_sPhotoFileName;		
			}
			onPopSelPicOrCamera(pMainLayout,bFront?3:1);
			return true;
		}
		
		@Override
		public boolean onOpenVideo(int nAction, String strUrlParam,
				Map<String, String> ayUrlParam) {
			// Ignore repeated requests within one second
			if(System.currentTimeMillis() -m_lStartVideoTime>1000){
				m_lStartVideoTime=System.currentTimeMillis();
				// The extras carry the page parameters to TztAnyChatVideoActivity, whose answer
				// arrives in onActivityResult under request code 102. Returning false in every
				// case leaves the URL to the web view.
				Intent intent = new Intent();
				intent.putExtra("MobileCode",ayUrlParam.get("MobileNo"));
				intent.putExtra("CardId",ayUrlParam.get("CardId"));
				intent.putExtra("fullname",ayUrlParam.get("fullName"));
				intent.putExtra("urlfalse",ayUrlParam.get("urlfalse"));
				intent.putExtra("urltrue",ayUrlParam.get("urltrue"));
				intent.putExtra("userid",ayUrlParam.get("userid"));
				

				intent.setClassName(getApplicationContext().getPackageName(), TztAnyChatVideoActivity.class.getName());
				startActivityForResult(intent, 102);
			}
			
			return false;
		}

		@Override
		public Map<String, String> getUpLoadImageAddParam(byte[] bData) {
			Map<String, String> parms = new HashMap<String, String>();
			
			// Volume is the image length in bytes and ContactID is the value calculateCrc32 gives
			// for the same bytes, so both describe exactly the uploaded data.
			parms.put("Volume", bData.length+"");
			parms.put("ContactID", calculateCrc32(bData)+"");
			
			return parms;
		}
		
		@Override
		public boolean onShareWeiXin(int nAction, String strUrlParam,
				Map<String, String> ayUrlParam) {
			return false;
		}
		
		@Override
		public boolean onShareSinaWeiBo(int nAction, String strUrlParam,
				Map<String, String> ayUrlParam) {
			return false;
		}
		
		@Override
		public boolean onShareQQSpace(int nAction, String strUrlParam,
				Map<String, String> ayUrlParam) {
			return false;
		}
	};
	
	public TztWebViewCERRequestListener pTztWebViewCERRequestListener = new TztWebViewCERRequestListener() {
		@Override
		public void onRequestCER(int nAction,String strUrl,Map<String, String> ayUrlParam) {
			// Marks a certificate step as active so runnable_AfterReqCert will navigate.
			m_nCurCERStep = 0;
			String cardId = ayUrlParam.get("CardId");
			m_sCardID = cardId;
			
			String urltrue = ayUrlParam.get("urltrue");
			String jsfuntrue = "javascript:"+ayUrlParam.get("jsfuntrue");
			Log.i("1","urltrue-----------"+urltrue+"\njsfuntrue = "+jsfuntrue);
			
			// A missing or empty tztcerttype means type 0, which selects the preference keys used
			// in the check below.
			String tmpType = ayUrlParam.get("tztcerttype");
			String  tztCertType;
			if(tmpType != null && tmpType.length() > 0) {
			    tztCertType = tmpType;
			}
			else {
			    tztCertType = "0";
			}
			
			// A certificate is already stored when it can sign; otherwise request a new one
			String str = getDataFromSharedPreferences(formatCERName("KeyStorePwd",tztCertType));
			if(str!=null&&str.length()>0){
				// The action number is signed as a probe text. A non-empty signature shows that a
				// stored certificate still matches, so the page goes straight to urltrue, or to
				// jsfuntrue when urltrue is empty. A null result (error) or an empty one (no
				// match) falls through to a new enrolment.
				String certSn = pTztWebViewRequestListener.getSignature(nAction+"",tztCertType);
				if(certSn != null && certSn.length() > 0) {
				    m_sNextStepUrl = urltrue!=null&&!urltrue.equals("")?urltrue:jsfuntrue;
				    runOnUiThread(runnable_AfterReqCert);
				}
				else {
				    onCreateP10(nAction, strUrl, ayUrlParam);
				}
			}else{
				onCreateP10(nAction, strUrl, ayUrlParam);
			}
		}
		@Override
		public void onCreateP10(int nAction, String strUrl,Map<String, String> ayUrlParam) {

			m_nCurCERStep = 0;
			// Progress starts here and is stopped at the end of the answer handler in
			// requestCert40901.
			if (m_vTztWebView.getTztWebViewProgressListener() != null) {
				m_vTztWebView.getTztWebViewProgressListener().StartProgress();
			}
			String cardId = ayUrlParam.get("CardId");
			m_sCardID = cardId;
			
			String urlfalse = ayUrlParam.get("urlfalse");
			// Without a card id no request is made: a dialog is shown and urlfalse is loaded.
			if(cardId!=null && cardId.length()>0) {
				// Line breaks and spaces are stripped so the P10 travels as one string. An empty
				// result loads urlfalse instead of sending a request.
				m_sStrP10 = initCSR();
					m_sStrP10 = m_sStrP10.replace("\r\n", "");
					m_sStrP10 = m_sStrP10.replace("\n", "");
					m_sStrP10 = m_sStrP10.replace(" ", "");
					
					if(!m_sStrP10.equals("")){
						requestCert40901(ayUrlParam);
					}else{
						m_sNextStepUrl = urlfalse;
						runOnUiThread(runnable_AfterReqCert);
						Toast.makeText(getApplicationContext(), "生成p10失败", Toast.LENGTH_SHORT).show();
					}
					
			}else{
				startDialog(1, 0, "", "身份证号不能为空！");
				m_sNextStepUrl = urlfalse;
				runOnUiThread(runnable_AfterReqCert);
			}
		}
	};
	
	/**
	 * The left button's return action goes through the same exit logic as the back key; back-page
	 * steps one page back in history and refreshes the title.
	 */
	private TztTitleBarLeftViewClickListener pTitleBarLeftViewClickListener = new TztTitleBarLeftViewClickListener() {
		@Override
		public void onViewReturnBack(View v, int nViewType) {
			onCancelActivity();
		}
		@Override
		public void onViewClick(View v, int nViewType) {
		}
		
		@Override
		public void onViewBackPage(View v, int nViewType) {
			if(m_vTztWebView.canGoBack()){
				m_vTztWebView.goBack();
				SetTitle(m_vTztWebView.getTitle());
			}
		}
	};
	
	/**
	 * Only the right button's back-page action does anything.
	 */
	private TztTitleBarRightViewClickListener pTitleBarRightViewClickListener = new TztTitleBarRightViewClickListener() {
		@Override
		public void onViewReturnBack(View v, int nViewType) {

		}
		
		@Override
		public void onViewClick(View v, int nViewType) {
		}
		
		@Override
		public void onViewBackPage(View v, int nViewType) {
			if(m_vTztWebView!=null && m_vTztWebView.canGoBack()){
				m_vTztWebView.goBack();
			}
		}
	};

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TztDealSystemView.getLayoutID(this, "tztmain_htsc"));
        // The certificate data itself is read and written through the .pwd preferences helpers,
        // not through this name.
        TW_PREFS_NAME = getPackageName()+"TW_CERT";
        // Views are built only while no title bar exists. The title bar comes first because the
        // web view's progress listener uses m_vTitleLeft and m_vTitleBarView.
        if(m_vTitleBarView == null){
        	fromintent = getIntent().getStringExtra("fromintent");
        	pMainLayout = (LinearLayout)findViewById(TztDealSystemView.getViewID(this, "tztmainview"));
        	
        	onInitTitle(pMainLayout);
        	
        	onInitWebView(pMainLayout);
        	
        	onStartGPS();
        	
        	// Only an activity started without fromintent loads its first page here.
        	if(fromintent ==null || fromintent.length()<=0){
        		
        		ReloadPageWithFirstAjax(true);
        		
	    	}
        }
    	// The client is created after the views, then licensed, then given PINs; every later
    	// certificate call relies on this order.
    	cfa = new ClientForAndroid(this);
    	
		initLicense();
		// Set up the PINs only until they have been initialised successfully
		if(getDataFromSharedPreferences("TianweiCert").equals("")){
    		// The admin PIN is set before the user PIN, and each call rewrites the flag. The
    		// user-PIN result therefore decides whether this block runs again on the next start.
    		initPIN();
    		initUserPIN();
    	}
		TztResourceInitData.PICSIZE = 1024;
		
		// The local web server shows the bundled error page for paths it cannot serve.
		record.getHttpServer().set404Message(getFileString(this, "files/sjkh/error.htm"));

    }
   
    
	/**
	 * Verifies the user PIN and generates the PKCS#10 certificate request.
	 * 
	 * @return the P10 data
	 */
	private String initCSR() {

		// The PIN check only logs its result; GenCSR runs whether or not it passed.
		verifyPIN();

		// The subject values are fixed in this call; the card id reaches the request later through
		// getCerDN, not through this P10.
		String strP10 = cfa.GenCSR("测试1", "110101190001010000", "user@mail.example",

		"技术部", "示例机构", 2048, "RSA");

		Log.i("1", "生成p10的err ====" + getLastMsg() + " p10 = " + strP10);
		
		return strP10;
	}
	/**
	 * Old and new PIN are both the value from getUserPIN. Success sets the flag that makes
	 * onCreate skip PIN setup next time; failure clears it and logs the client's error.
	 */
	private void initUserPIN(){
    	int ret = cfa.CInitUserPIN(getUserPIN(), getUserPIN());
		if(ret == 0){
			onSaveDataToSharedPreferences("TianweiCert","yes");
			
		}else{
			onSaveDataToSharedPreferences("TianweiCert","");
			Log.i("1", " ret = " + ret + "  设置用户密码 err="+getLastMsg());
		}

    }
	
	/**
	 * Sets the admin PIN with an empty first argument and the stored PIN; the flag written here is
	 * overwritten by initUserPIN right after.
	 */
	private void initPIN(){
    	int ret = cfa.CSetAdminPIN("", getUserPIN(), 0);
		if(ret == 0){
			Log.i("1", "ret = 0 ，CSetAdminPIN成功！");
			onSaveDataToSharedPreferences("TianweiCert","yes");
		}else{
			Log.i("1", "ret = " + ret + " ，CSetAdminPIN操作失败！");
			onSaveDataToSharedPreferences("TianweiCert","");
		}

    }
	
	/**
	 * The result is only logged; callers go on either way.
	 */
	void verifyPIN(){
    	int v = cfa.VerifyUserPIN("", getUserPIN(), 0);
		if(v == 0){
			Log.i("1", "ret = 0,VerifyUserPIN成功！");
		}else{
			Log.i("1", "ret = " + v + ",VerifyUserPIN失败！");
		}

    }

	/**
	 * The PIN of this install's key store: drawn at random when the store is first set up, and kept
	 * in the app's preferences. A store set up by an earlier version keeps the PIN it was given then.
	 */
	private String getUserPIN(){
		// The first call saves the PIN, so initPIN, initUserPIN and later verifyPIN all get the
		// same value. Example: on a fresh install the flag is empty, so a random 64-bit value in
		// hex is stored before either PIN call runs.
		String pin = getDataFromSharedPreferences("TianweiPIN");
		if(pin.equals("")){
			pin = getDataFromSharedPreferences("TianweiCert").equals("") ? Long.toHexString(new SecureRandom().nextLong()) : "1234";
			onSaveDataToSharedPreferences("TianweiPIN", pin);
		}
		return pin;
	}

	/**
	 * @return the last error message of the certificate client
	 */
	String getLastMsg() {

		return cfa.GetLastErrInfo();
	}

	/**
	 * Sets the license of the certificate client.
	 */
	private void initLicense() {
		// The license comes from the record's settings. Codes 0 and 1 both count as set; any other
		// code only logs a failure, and startup continues.
		int iRet = cfa.SetLicense(record.getHashMap().get("license", 0));

		if (0 == iRet) {

			Log.i("1", "LICENSE设置成功！");

		} else if (1 == iRet) {

			Log.i("1", "测试LICENSE设置成功！");

		} else {

			Log.i("1", "LICENSE设置失败！");

		}
	}
     
     /**
      * Reads this package's label from the package manager.
      */
     public String getApplicationName() {
    	  PackageManager packageManager = null;
    	  ApplicationInfo applicationInfo = null;
    	  try {
    	   packageManager = getApplicationContext().getPackageManager();
    	   applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
    	  } catch (PackageManager.NameNotFoundException e) {
    	   applicationInfo = null;
    	  }
    	  String applicationName =
    	    (String) packageManager.getApplicationLabel(applicationInfo);
    	  Log.i("1", "name = "+applicationName);
		return applicationName;
    	}
     
     @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i("1", "-----onConfigurationChanged----");
        if (this.getResources().getConfiguration().orientation 
            == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (this.getResources().getConfiguration().orientation 
                   == Configuration.ORIENTATION_PORTRAIT) {
       }
      }
	/**
	 * Handles the picker shown by onPhotograph. For actions 1 and 3, choice 0 takes a photo (3
	 * through onCamera, 1 through onSelfCamera) and keeps the returned path for onActivityResult;
	 * choice 1 opens the picture picker. Other actions are ignored.
	 */
	@Override
	public void DealDialogAction(int m_nAction,int nSel){
		if (m_nAction == 1 || m_nAction == 3) {
			if (nSel == 0) {
				if(m_nAction == 3) {
					m_sPhotoFilePath = onCamera(m_nAction, m_sPhotoFilePath);
				}
				else {
					m_sPhotoFilePath = onSelfCamera(m_nAction, m_sPhotoFilePath);
				}
			} 
			else if (nSel == 1) {
				onSelPic();
			}
		}
	}
    
    
    /**
     * Creates the web view, attaches all listeners and the local web server before loading the
     * start URL, then adds it below the title bar. Weight 1 makes it fill the remaining height.
     */
    private void onInitWebView(LinearLayout layout){
    	m_vTztWebView = new TztWebView(layout.getContext());
    	
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    	layoutParams.weight = 1;
    	m_vTztWebView.setLayoutParams(layoutParams);
    	
    	m_vTztWebView.setTztWebViewClientUrlDealListener(pTztWebViewClientUrlDealListener);
    	m_vTztWebView.setTztWebViewProgressListener(pTztWebViewProgressListener);
    	m_vTztWebView.setTztWebViewRequestListener(pTztWebViewRequestListener);
    	m_vTztWebView.setTztWebViewAudioListener(pTztWebViewAudioListener);
    	m_vTztWebView.setTztWebViewCERRequestListener(pTztWebViewCERRequestListener);
    	m_vTztWebView.setWebServer(record.getHttpServer());
    	m_vTztWebView.loadUrl(record.getSystemSettingValue("tztiniturlhtsc", 1));
    	m_vTztWebView.setBackgroundColor(Color.argb(255, 56, 56, 56));
    	layout.addView(m_vTztWebView);
    }

    @Override
    public void onInitTitle(LinearLayout layout){
		// Anonymous title bar that builds its own left button, centre title, spinner and right
		// button.
		m_vTitleBarView = new TztTitleBarLayoutView(layout.getContext()) {
			
			@Override
	    	public void setLeftViewType(int nViewType){
	    		switch(nViewType){
	    		// Type 11 is the exit style this activity uses: a short button background and its
	    		// label text.
	    		case 11:
	    		{
	    			int nViewBackGroundID = TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbtnbackgroundshort");
	    			String strText = "退出";
	    			getLeftViewParams().setViewType(nViewType);
	    			getLeftViewParams().setViewBackGroundID(nViewBackGroundID);
	    			getLeftViewParams().setTextValue(strText);
	        		break;
	    		}
	    		default:
	    			break;
	    		}
	    	}
			
			@Override
			protected void onInitView(Context context){
				setGravity(Gravity.CENTER_VERTICAL);
				
				setBackgroundResource(TztDealSystemView.getDrawableID(getContext(), "tzt_titlebarbackground"));
				
				m_vTitleLeftView = new Button(getContext());
				LinearLayout.LayoutParams leftView =new LinearLayout.LayoutParams(TztDealSystemView.castToDip(getContext(), 69),LinearLayout.LayoutParams.WRAP_CONTENT);
				m_vTitleLeftView.setBackgroundColor(Color.WHITE);
				m_vTitleLeftView.setLayoutParams(leftView);
				m_vTitleLeftView.setGravity(Gravity.CENTER);
				
				m_vTitleLeftView.setPadding(TztDealSystemView.castToDip(getContext(), 20), 0, 0, 0);
				m_vTitleLeftView.setBackgroundResource(0);
				m_vTitleLeftView.setOnClickListener(mViewClkLis);
				
				// Kept in m_vTitleLeft and hidden until a page after the first has loaded.
				m_vTitleLeft = m_vTitleLeftView;
				m_vTitleLeft.setVisibility(View.INVISIBLE);
				
				m_vTitleRightView = new Button(getContext());
				LinearLayout.LayoutParams rightView =new LinearLayout.LayoutParams(TztDealSystemView.castToDip(getContext(), 69),LinearLayout.LayoutParams.WRAP_CONTENT);
				m_vTitleRightView.setLayoutParams(rightView);
				
				m_vTitleRightView.setGravity(Gravity.CENTER);
				m_vTitleRightView.setBackgroundResource(0);
				m_vTitleRightView.setOnClickListener(mViewClkLis);
				
				m_vTitleCenterView = new TextView(getContext());
				LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				centerLayoutParams.weight = 1;
				centerLayoutParams.gravity=Gravity.CENTER;
				m_vTitleCenterView.setLayoutParams(centerLayoutParams);
				
				m_vProgressBar = new ProgressBar(getContext());
				m_vProgressBar.setLayoutParams(new LinearLayout.LayoutParams(TztDealSystemView.castToDip(getContext(), 25), TztDealSystemView.castToDip(getContext(), 25)));
				m_vProgressBar.setVisibility(View.INVISIBLE);
				
				setRightViewType(getRightViewParams().getViewType());
				setLeftViewType(getLeftViewParams().getViewType());
				
				setRightViewParam(getRightViewParams());
				setLeftViewParam(getLeftViewParams());
				setTitleViewParam(getTitleViewParam());
				
				// Children are added left to right: button, title, spinner, button.
				addView(m_vTitleLeftView);
				addView(m_vTitleCenterView);
				addView(m_vProgressBar);
				addView(m_vTitleRightView);
			}
		};
		
		// The left button is switched to type 11 once the bar exists.
		m_vTitleBarView.setLeftViewType(11);
		m_vTitleBarView.show();
		
		m_vTitleBarView.setTztTitleBarLeftViewClickListener(pTitleBarLeftViewClickListener);
		m_vTitleBarView.setTztTitleBarRightViewClickListener(pTitleBarRightViewClickListener);
		
		DisplayMetrics dm = this.getApplicationContext().getResources().getDisplayMetrics();
		float m_nDensity = dm.density;
		
		// The height is 50 dp converted to pixels; for example, density 2.0 gives 100 px.
		m_vTitleBarView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,(int)(50*m_nDensity)));
		SetTitle(TztDealSystemView.getStringByName(layout.getContext(), "tztapp_name") );
		layout.addView(m_vTitleBarView);
	}


	@Override
	protected void onResume(){
		super.onResume();
	}
	
	
	
	/**
	 * Builds the subject DN sent with a certificate request by placing the card id after the CN
	 * prefix, and keeps it in m_sCerDN.
	 */
	protected String getCerDN(String cardId){
	    m_sCerDN = "CN=C@1@"+cardId+",OU=Customers01,O=CSDCCA,C=CN";
	    
		return m_sCerDN;
	}
	
	private Runnable runnable_AfterReqCert = new Runnable() {
		@Override
		public void run() {
			// javascript: URLs run in the current web view
			if(m_nCurCERStep >= 0){
				// Example: javascript:done() runs in the current inner web view through
				// getCurWebView, while an http URL goes through TztWebView.loadUrl.
				if(m_sNextStepUrl.startsWith("java")){
					m_vTztWebView.getCurWebView().loadUrl(m_sNextStepUrl);
				}else{
					m_vTztWebView.loadUrl(m_sNextStepUrl);
				}
			}
		}
	};
	
	/**
	 * P10 of the enrolment in progress; filled by onCreateP10 and cleared after a successful
	 * import.
	 */
	private String m_sStrP10;
	// Requests a certificate for the generated P10 and imports it on success
	void requestCert40901(Map<String, String> ayUrlParam){
		final String tztCertType = ayUrlParam.get("tztcerttype");
		final String urlfalse = ayUrlParam.get("urlfalse");
		final String urltrue = ayUrlParam.get("urltrue");
		final String cardId = ayUrlParam.get("CardId");
		final String mobileno = ayUrlParam.get("MobileNo");
		 fullName = ayUrlParam.get("fullName");
		final String userId = ayUrlParam.get("userid");
		final String jsfuntrue  = "javascript:"+ayUrlParam.get("jsfuntrue");
		// Request 40901 on the record's link. The callback picks urltrue or jsfuntrue on success
		// and urlfalse otherwise, and always navigates through runnable_AfterReqCert on the UI
		// thread.
		Request jRequest = new Request(record.getLink(), 40901, new CallBackInterface() {
		
			
			
			@Override
			public void OnError(Object Owner, HS2013 Req, String ErrorMsg) {
				m_sNextStepUrl = urlfalse;
				runOnUiThread(runnable_AfterReqCert);
			}
			
			@Override
			public void OnAns(Object Owner, HS2013 Req, HS2013 Ans) {
				for(Map.Entry<String, NameValue> entry : Ans.mHS2013.entrySet()) {  
					NameValue nv = entry.getValue();
					Log.e("DealData", nv.Name);
				}			
				
				
				// A negative errorNo is a server-side failure: its ErrorMessage is shown and
				// urlfalse is loaded.
				int errorNo = Ans.GetInt("errorNo");
				if(errorNo<0){		
					startDialog(1, 0, "", Ans.GetString("ErrorMessage"));
					m_sNextStepUrl = urlfalse;
					runOnUiThread(runnable_AfterReqCert);
				}else{
					
					// The certificate is read from grid, or from grid0 when grid is empty.
					String rel = Ans.GetString("grid");
					if(rel == null || rel.length()<=0){
						rel = Ans.GetString("grid0");
					}
					
					Log.i("1", " ----rel----" + (rel != null ? rel.length() : 0));
					
					String cert_sn = Ans.GetString("cert_sn");
					String cert_dn = Ans.GetString("cert_dn");
					
					
					Log.i("1", "sn = " + cert_sn);
										
					if(rel != null && rel.length()>0){
						
						String usid  = cardId;
						
						String str_start = "-----BEGIN CERTIFICATE-----";
						String str_end = "-----END CERTIFICATE-----";
						
						
						// Example: text holding Customers followed by the BEGIN marker, a line
						// break, MIIB..., a line break and the END marker becomes the part between
						// the markers, and the whitespace strip leaves MIIB.... Without Customers,
						// the whole text is only stripped of whitespace.
						int npos = rel.indexOf("Customers");
						if(npos >= 0) {
							
							// Keep only the body between the PEM markers
						    rel = rel.substring(npos,rel.length());
						    npos = rel.indexOf(str_start);
						    npos += str_start.length();
						    int npos2 = rel.indexOf(str_end);
						    rel = rel.substring(npos,npos2);
						}
						rel = rel.replace("\r\n", "").replace("\n", "").replace(" ", "");

						// ImportCert returning 0 means success. Only then are the serial number,
						// DN, user id and marker saved for this type, so onRequestCER and the
						// signing methods find the new certificate.
						int ret = cfa.ImportCert("", rel);
						
						if(ret == 0){
							onSaveDataToSharedPreferences(formatCERName("cert_sn", tztCertType), cert_sn);
							onSaveDataToSharedPreferences(formatCERName("cert_dn", tztCertType), cert_dn);
							onSaveDataToSharedPreferences(formatCERName("usid", tztCertType), usid);
							onSaveDataToSharedPreferences(formatCERName("KeyStorePwd", tztCertType), formatCERName(m_sKeyStorePwd, tztCertType));
							// Cleared so a later enrolment cannot resend this P10.
							m_sStrP10 = "";
							m_sNextStepUrl = urltrue!=null&&!urltrue.equals("")?urltrue:jsfuntrue;
							runOnUiThread(runnable_AfterReqCert);
						}else{
							m_sNextStepUrl = urlfalse;
							
							startDialog(1, 0, "", "导入证书失败");
							runOnUiThread(runnable_AfterReqCert);
						}

					}else{
						startDialog(1, 0, "", Ans.GetString("ErrorMessage"));
						m_sNextStepUrl = urlfalse;
						runOnUiThread(runnable_AfterReqCert);
					}
				
				}

				// Progress stops after every answer, success or failure.
				if (m_vTztWebView.getTztWebViewProgressListener() != null) {
					m_vTztWebView.getTztWebViewProgressListener().StopProgress();
				}
			}
		});
		
		// Request fields: the P10 from onCreateP10, a DN built from the card id, and this
		// activity's fixed tranid.
		jRequest.SetString("userid",userId);
		jRequest.SetString("CardId",cardId);
		jRequest.SetString("p10",m_sStrP10);
		jRequest.SetString("dn",getCerDN(cardId));
		jRequest.SetString("tranid",tranid);
		jRequest.SetString("fullname",fullName);
		jRequest.SetString("mobileno",mobileno);
		
		Log.i("1"," p10 ="+m_sStrP10+"\n trandid ="+tranid);
		setReqCommData(jRequest);
		jRequest.SendReq();
	}

	/**
	 * Loads m_sNextStepUrl without checking m_nCurCERStep; used for navigation that is not tied to
	 * a certificate step.
	 */
	private Runnable runnable_AfterReq = new Runnable() {
		@Override
		public void run() {
			m_vTztWebView.loadUrl(m_sNextStepUrl);
		}
	};
	
	
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean nRet;
        // Back is routed to onCancelActivity, which decides between stepping back, exiting and
        // asking to go home; false is returned after handling it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ) {
        	onCancelActivity();
        	nRet = false;
        }
        else {
        	nRet = super.onKeyDown(keyCode, event);
        }
        
        return nRet;
    }
	
	@Override
	public void onCancelActivity() {
		
		
		// A page not served from the local server steps back in history first. Errors, such as a
		// missing current URL, are ignored and fall through to the home checks.
		try {
			String s = m_vTztWebView.getCurWebView().getUrl().toLowerCase();
			if(!s.startsWith(record.getHttpServer().getServerAddrPort()) && m_vTztWebView.canGoBack()){
				m_vTztWebView.goBack();
				SetTitle(m_vTztWebView.getTitle());
				return;
			}
		} catch (Exception e) {
		}
			String strUrl = record.getSystemSettingValue("tztiniturlhtsc", 1);
			if(strUrl.startsWith("http://127.0.0.1:8888")){
				strUrl = TztWebHttpServer.getServerAddrPort()+strUrl.substring("http://127.0.0.1:8888".length(), strUrl.length());
			}
			// Already on the home page: exit through the base class when started from another
			// screen, otherwise save the config and finish.
			if(strUrl.equals(m_vTztWebView.getCurWebView().getUrl())){
				
				if (fromintent != null && fromintent.length()>0) {
					super.onCancelActivity();
				}else{
					record.onSaveConfig();
					finish();
				}
				
			}else{
			
			// Anywhere else, ask first. On confirm: clear the mobile code, cancel pending
			// certificate navigation by setting the step to -1, load the home page and reset the
			// first-load state.
			final String finalurl  = strUrl;
		  new AlertDialog.Builder(this).setTitle("温馨提示").setMessage(
					"确定要返回到开户首页吗?").setPositiveButton(
							"确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									TztResourceInitData.MOBILECODE = "";
									m_sNextStepUrl = finalurl;
									
									m_nCurCERStep = -1;
									runOnUiThread(runnable_AfterReq);
									isfirstload = new boolean[]{true,true};
									m_vTitleLeft.setVisibility(View.INVISIBLE);

								}
							}).setNegativeButton(
									"取消", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int whichButton) {
										}
									}).show();
			}
	}
	
	
	/**
	 * Reports wifi when Wi-Fi is connected, else 3g when mobile data is, else unknown. It writes
	 * to the web server's map only when the stored SURFMETHOD is missing or empty, so the first
	 * value seen is kept. JSON errors from the stored value go to the caller.
	 */
	public void getSurfMethod() throws Exception {

		ConnectivityManager conMan = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		// mobile 3G Data Network
		NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.getState();
		// wifi
		NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();

		String surfMethod = "unknown";
		if (wifi == NetworkInfo.State.CONNECTED) {
			surfMethod = "wifi";
		} else if (mobile == NetworkInfo.State.CONNECTED) {
			surfMethod = "3g";
		}
		
		// Store the network type only if the web server has none yet
		if(record.getHttpServer()!=null){
			
			String strData = record.getHttpServer().onReadMapValue("SURFMETHOD");
			JSONObject jsonObject = new JSONObject(strData);
			if(jsonObject.has("SURFMETHOD")){
				if(jsonObject.get("SURFMETHOD").toString()==null||jsonObject.get("SURFMETHOD").toString().length()<=0){
					
					Map<String, String> ayParam = new HashMap<String, String>();
					ayParam.put("SURFMETHOD", surfMethod);
					record.getHttpServer().onSaveMapValue(ayParam);
		
				}
			}else{
				
				Map<String, String> ayParam = new HashMap<String, String>();
				ayParam.put("SURFMETHOD", surfMethod);
				record.getHttpServer().onSaveMapValue(ayParam);
			}
		}
	}


	/**
	 * Builds a timestamped JPEG path under zztztkh on external storage, creating the directory
	 * when absent. Names follow yyyy-MM-dd_HH-mm-ss, so two calls in the same second give the same
	 * path.
	 */
	@Override
	@SuppressLint("SimpleDateFormat")
	public String getPhotoFilePath(){
		String saveDir = Environment.getExternalStorageDirectory() + "/zztztkh"; 
		File dir = new File(saveDir);  
		
		if(dir.exists()){
			dir.delete();
		}
		
        if (!dir.exists()) {  
            dir.mkdir();                    
        }
        
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
		String fileName = saveDir+"/"+formatter.format(date) +".jpeg";
		
		return fileName;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("1", "-----onActivityResult-----");
		// Only RESULT_OK results are handled.
		if(resultCode == RESULT_OK){
			// For codes 100 and 101 the photo is decoded from m_sPhotoFilePath when set; otherwise
			// from the intent's data extra, used only when external storage is mounted, or from
			// its data URI path.
			if(requestCode == 100 || requestCode == 101){
				Bitmap bitmap = null;
				if(m_sPhotoFilePath!=null&&m_sPhotoFilePath.length()>0){
					bitmap = castToBitmap(m_sPhotoFilePath, requestCode);
				}else{
					if(data!=null){
						Bundle extras  = data.getExtras();
						if(extras!=null){
							Object object = extras.get("data");	
							if (object != null  && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
							{
								bitmap = (Bitmap)object;
							}
						}else{
							if(data.getData()!=null){
								String strPathName = data.getData().getPath();
								if(strPathName!=null){
									bitmap = castToBitmap(strPathName, requestCode);
								}
							}
						}
					}
				}
				
				if(bitmap!=null){
					try {
						long mSize = getFileSize(m_sPhotoFilePath);
						Log.i("1", "castToBitmap——path ======="+m_sPhotoFilePath+"文件大小=====" +mSize/1024+"kb");
						// Sizes are compared in KB against PICVOLUME; for example, a
						// 2,048,000-byte file is 2000 KB. Above the limit the decoded bitmap goes
						// to saveFile, otherwise savePic copies the original file bytes. The next
						// page loads only if saving succeeded.
						boolean isLarger =mSize/1024>TztResourceInitData.PICVOLUME?true:false;
						if(isLarger){
							Log.i("1", " ---------saveFile--------");
							saveFile(bitmap, m_sPhotoFileName);
						}else{
							Log.i("1", " ---------savePic--------");
							savePic(m_sPhotoFilePath,m_sPhotoFileName);
						}		
						bitmap.recycle();
						m_vTztWebView.loadUrl(m_sNextStepUrl);
					} catch (IOException e) {
						Log.e("saveFile", e.getMessage());
					}
				}
			}else if(requestCode == 102){
				if(data != null) {
					Bundle bundle = data.getExtras();
					if(bundle != null) {
						// The video activity can ask to quit, in which case the config is saved
						// and the process ends. Otherwise a returned url that differs from the
						// current tag is loaded, and returning to the home URL resets the
						// first-load state.
						boolean bExit = bundle.getBoolean("onCancelActivity");
						if(bExit) {
							record.onSaveConfig();
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
						else {
						    String url = bundle.getString("url");
						    if(url != null && url.length() > 0) {
						        if (!url.equals(m_vTztWebView.getCurrWebTag())){
									m_sNextStepUrl = url;
									runOnUiThread(runnable_AfterReq);
									if(url.equals(record.getSystemSettingValue("tztiniturlhtsc", 1))){
										isfirstload = new boolean[]{true,true};
										m_vTitleLeft.setVisibility(View.INVISIBLE);
									}
								}
						    }
						}
					}
				}
			}else if(requestCode==103){
				// Code 103 brings a picked image URI. It is decoded, resolved to a file path for
				// the size check and saved like a photo; a failed save shows a toast, and other
				// exceptions are only logged.
				Uri originalUri = data.getData();
				Log.e("uri", originalUri.toString());
				
                 try {
               	  Bitmap bitmap =castToSelectBitmap(originalUri,requestCode);
               	  if(bitmap!=null){
               		  try {
							String filepath = getPath(this,originalUri);
							long mSize = getFileSize(filepath);
							Log.i("1", "castToSelectBitmap——path ======="+filepath+"文件大小=====" +mSize/1024+"kb");
							boolean isLarger =mSize/1024>TztResourceInitData.PICVOLUME?true:false;
							if(isLarger){
								Log.i("1", " ---------saveFile--------");
								saveFile(bitmap, m_sPhotoFileName);
							}else{
								Log.i("1", " ---------savePic--------");

								savePic(filepath,m_sPhotoFileName);
								
							}
							bitmap.recycle();
							m_vTztWebView.loadUrl(m_sNextStepUrl);
						} catch (IOException e) {
							Log.e("saveFile", e.getMessage());
							Toast.makeText(this, "保存图片失败", Toast.LENGTH_LONG).show();
						}
               	  }
                  
                  
                
             } catch (Exception e) 
             {
               Log.e("Exception", e.getMessage(),e);
             }
			}
		}
	}
	
	/**
	 * Copies the file at path into the app's files directory under the relative name strFile,
	 * creating subdirectories. Example: a/b/c.jpg is split so strPath gains a/b/ and strFile
	 * becomes c.jpg.
	 */
	public void savePic(String path,String strFile) throws IOException {
		
		File baseDir = this.getApplicationContext().getFilesDir();
		String strPath = baseDir.getPath();
		// Move the directory part of strFile into the target path under the app's files dir
		if (strFile.indexOf("/") >= 0) {
			if (!strPath.endsWith("/")) {
				strPath += "/";
			}
			
			if (strFile.startsWith("/")) {
				strFile = strFile.substring(1, strFile.length());
			}
			
			while (strFile.indexOf("/") >= 0) {
				strPath += strFile.substring(0, strFile.indexOf("/") + 1);
				strFile = strFile.substring(strFile.indexOf("/") + 1, strFile.length());
			}
		}
		
		// Names that resolve outside the files directory, such as ones with .. segments, are
		// rejected before anything is created or written.
		if (!isInsideDir(baseDir, new File(strPath + strFile))) {
			throw new IOException("invalid file name: " + strFile);
		}
		
		File dirFile = new File(strPath);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		
	    String myCaptureFile = strPath + strFile;
	    

		// Both streams close through try-with-resources even when a read or write throws; bytes
		// are copied in 100-byte chunks.
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(myCaptureFile)) {
			byte[] b = new byte[100];
			int len;
			while ((len = in.read(b)) != -1) {
				out.write(b, 0, len);				
			}
			
			out.flush();
		}
	}
	
	/**
	 * Compares canonical paths, so .. segments and links are resolved first. The base gets a
	 * trailing separator, so /x/files2/a is not taken as inside /x/files. Any IOException counts
	 * as outside.
	 */
	private static boolean isInsideDir(File baseDir, File target) {
		try {
			String base = baseDir.getCanonicalPath();
			String path = target.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Saves a value to the app's preferences.
	 * @param key the key
	 * @param value the value
	 */
	public void onSaveDataToSharedPreferences(String key,String value){
		// Both preference helpers use one private file named after the package plus .pwd; commit
		// writes synchronously, so a read right after sees the value.
		String PREFS_NAME = getPackageName()+".pwd";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString(key, value);
		editor.commit();
	}
	/**
	 * Reads a value from the app's preferences.
	 * @param key the key
	 * @return the value, or an empty string
	 */
	public String getDataFromSharedPreferences(String key){
		String PREFS_NAME = getPackageName()+".pwd";
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		
		return settings.getString(key, "");
	}
	
	/**
	 * Signs the text in detached mode with the stored certificate.
	 * @param originalText
	 * @return the signature, an empty string if no certificate matches, or null on error
	 */
	 public String getDetachedSignInfo( String originalText,String tztCertType) {
	     // Each certificate listed by FilterCert is compared by serial number with the stored
	     // cert_sn for this type, and a match is signed with whitespace stripped. If several
	     // match, the last one wins. Empty or null text returns null, and so does any exception.
	     String sn_no = "";
		String signInfo = "";
		
		if(originalText!=null && !originalText.equals("")) {
	    	 
	    	 try {
	    		 String[] str = cfa.FilterCert("", "", "", 0, 30);
	    			for(int i=0; i<str.length; i++) {
	    				certInfo certinfo = cfa.GetCertAttribute(str[i]);
	    			    sn_no = certinfo.SerialNumber;
	    			    
	    			    
	    			    String cert_sn = getDataFromSharedPreferences(formatCERName("cert_sn", tztCertType));
	    				Log.i("1", " ID = " + str[i] + " sn_no = "+sn_no+" ===== cert_sn = "+cert_sn);
						if(sn_no.equals(cert_sn)){
							signInfo = cfa.SignMessageBYTE(originalText.getBytes("utf-8"), str[i], "SHA256", 2);
							signInfo = signInfo.replace("\r\n", "");
							signInfo = signInfo.replace("\n", "");
							signInfo = signInfo.replace(" ", "");
							if (!signInfo.equals("")) {
								Log.i("1", " signInfo = "+ signInfo+"  \n err= " + getLastMsg());
							}
						}
	    				
	    			}
	    		  
				} catch (Exception e) {
				e.printStackTrace();
				signInfo = null;
				}
	             }else {
	                 return null;
	             }
	     
		    return signInfo;
	     
	    }

	 /**
		 * Signs the text in attached mode with the stored certificate.
		 * @param originalText	
		 * @return the signature, an empty string if no certificate matches, or null on error
		 */
		public String getAttachedSignInfo(String originalText,String tztCertType) {
			String sn_no = "";
			String signInfo = "";
			
			
			if(originalText!=null && !originalText.equals("")) {
		    	 
		    	 try {
		    		 String[] str = cfa.FilterCert("", "", "", 0, 30);
		    			for(int i=0; i<str.length; i++) {
		    				certInfo certinfo = cfa.GetCertAttribute(str[i]);
		    			    sn_no = certinfo.SerialNumber;
		    			    
		    			    
		    			    String cert_sn = getDataFromSharedPreferences(formatCERName("cert_sn", tztCertType));
		    				Log.i("1", " ID = " + str[i] + " sn_no = "+sn_no+" ===== cert_sn = "+cert_sn);
							if(sn_no.equals(cert_sn)){
								signInfo = cfa.SignMessageBYTE(originalText.getBytes("utf-8"), str[i], "SHA256", 1);
								signInfo = signInfo.replace("\r\n", "");
								signInfo = signInfo.replace("\n", "");
								signInfo = signInfo.replace(" ", "");
								if (!signInfo.equals("")) {
									Log.i("1", " signInfo = "+ signInfo+"  \n err= " + getLastMsg());
								}
							}
		    				
		    			}
		    		  
					} catch (Exception e) {
					e.printStackTrace();
					signInfo = null;
					}
		             }else {
		                 return null;
		             }
		     
			    return signInfo;
		     
		    }
			
		/**
		 * Signs the text in raw mode with the stored certificate.
		 * @param originalText	
		 * @return the signature, an empty string if no certificate matches, or null on error
		 */
		public String getRAWSignInfo(String originalText,String tztCertType) {
			String sn_no = "";
			String signInfo = "";
			
			
			if(originalText!=null && !originalText.equals("")) {
		    	 
		    	 try {
		    		 String[] str = cfa.FilterCert("", "", "", 0, 30);
		    			for(int i=0; i<str.length; i++) {
		    				certInfo certinfo = cfa.GetCertAttribute(str[i]);
		    			    sn_no = certinfo.SerialNumber;
		    			    
		    			    
		    			    String cert_sn = getDataFromSharedPreferences(formatCERName("cert_sn", tztCertType));
		    				Log.i("1", " ID = " + str[i] + " sn_no = "+sn_no+" ===== cert_sn = "+cert_sn);
							if(sn_no.equals(cert_sn)){
								signInfo = cfa.SignMessageBYTE(originalText.getBytes("utf-8"), str[i], "SHA1", 0);
								signInfo = signInfo.replace("\r\n", "");
								signInfo = signInfo.replace("\n", "");
								signInfo = signInfo.replace(" ", "");
								if (!signInfo.equals("")) {
									Log.i("1", " signInfo = "+ signInfo+"  \n err= " + getLastMsg());
								}
							}
		    				
		    			}
		    		  
					} catch (Exception e) {
					e.printStackTrace();
					signInfo = null;
					}
		             }else {
		                 return null;
		             }
		     
			    return signInfo;
		     
		    }

		/**
		 * Whatever name the base class builds gets an underscore and m_nSignCount appended, e.g.
		 * _0 at the start. Every save and read of certificate data must go through this method to
		 * hit the same key.
		 */
		@Override
		public String formatCERName(String keystore, String tztCertType) // appends the sign count to the key name
		{
			String s = super.formatCERName(keystore, tztCertType);
			return s + "_" + m_nSignCount;
		}
}

package com.zalravel.tzt.android.app;

import TztNetWork.Link;
import TztNetWork.Request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalravel.tzt.android.base.CrashHandler;
import com.zalravel.tzt.android.base.TztResourceInitData;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;
import com.zalravel.tzt.android.widget.MyDialog;
import com.zalravel.tzt.android.widget.title.TztTitleBarLayoutView;
import com.zalravel.tzt.android.widget.title.TztTitleBarRightViewClickListener;
import com.zalravel.tzt.android.widget.title.TztTitlebarChildViewParams;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;
import com.zalravel.tzt.android.widget.webview.TztWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * Base of every screen: starts the app's shared parts on the first create (settings, local web
 * server, crash handler) and offers the dialogs, photo and request helpers the screens share.
 */
public class BaseActivity extends Activity {

	public static final int NETSTATE_WIFI = 2;

	private static Context s_pAppContext;

	public TztResourceInitData record;
	public TztWebView m_vTztWebView;
	public TztTitleBarLayoutView m_vTitleBarView;
	public long m_lStartVideoTime;
	public String m_sCardID;

	public static class dialogstruct {
		public int type;
		public String content;
	}

	// Runs setDefaultHandler's posts on the UI thread; null once the activity is destroyed.
	protected Handler handler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			dealDefaultHandle(msg.what, (dialogstruct) msg.obj);
		}
	};

	public TztTitleBarRightViewClickListener pTitleBarRightViewClickListener = new TztTitleBarRightViewClickListener() {
		@Override
		public void onViewReturnBack(View v, int nViewType) {
		}

		@Override
		public void onViewClick(View v, int nViewType) {
		}

		@Override
		public void onViewBackPage(View v, int nViewType) {
			if (m_vTztWebView != null && m_vTztWebView.canGoBack())
				m_vTztWebView.goBack();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		s_pAppContext = getApplicationContext();
		TztResourceInitData.setContext(s_pAppContext);
		record = TztResourceInitData.getInstance();
		if (record.getHttpServer() == null)
			record.onInitHttpServer();
		if (CrashHandler.isNull())
			CrashHandler.getInstance().init(s_pAppContext);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		handler = null;
		super.onDestroy();
	}

	/**
	 * Hands content to dealDefaultHandle(type, ..) on the UI thread; may be called from any thread.
	 */
	public void setDefaultHandler(String content, int type) {
		Handler h = handler;
		if (h != null) {
			dialogstruct ds = new dialogstruct();
			ds.type = type;
			ds.content = content;
			h.sendMessage(Message.obtain(h, type, ds));
		}
	}

	public void dealDefaultHandle(int nAction, dialogstruct pDialogStruct) {
	}

	public void startDialog(final int nAction, final int n, final String strTitle, final String strMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startConfirmDialog(nAction, n, strTitle, strMsg);
			}
		});
	}

	public void startConfirmDialog(int nAction, int n, String strTitle, String strMsg) {
		if (strTitle == null || strTitle.length() == 0)
			strTitle = "温馨提示";
		new AlertDialog.Builder(this).setTitle(strTitle).setMessage(strMsg).setPositiveButton("确定", null).show();
	}

	public void showToast(final String strMsg, final int nDuration) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), strMsg, nDuration).show();
			}
		});
	}

	/**
	 * Shows the text in the centre of the title bar, if there is one.
	 */
	public void SetTitle(String strTitle) {
		if (m_vTitleBarView == null || m_vTitleBarView.getTitleViewParam() == null)
			return;
		TztTitlebarChildViewParams param = m_vTitleBarView.getTitleViewParam();
		param.setTextValue(strTitle);
		m_vTitleBarView.setTitleViewParam(param);
	}

	public void onInitTitle(LinearLayout layout) {
		m_vTitleBarView = new TztTitleBarLayoutView(layout.getContext());
		m_vTitleBarView.show();
		m_vTitleBarView.setTztTitleBarRightViewClickListener(pTitleBarRightViewClickListener);
		layout.addView(m_vTitleBarView, 0);
	}

	public void onCancelActivity() {
		record.onSaveConfig();
		finish();
		if (!record.bNotKillProcess)
			android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void ChangePage() {
	}

	public void DealDialogAction(int nAction, int nSel) {
	}

	/**
	 * @return the app's versionName, "" when unknown
	 */
	public static String getVersion() {
		try {
			return s_pAppContext.getPackageManager().getPackageInfo(s_pAppContext.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Adds the common fields (mobile code, station, token, ...) the local web server adds to its
	 * requests; the request keeps its own link.
	 */
	public void setReqCommData(Request req) {
		TztWebHttpServer server = record.getHttpServer();
		if (server != null && server.getTztWebHttpReqXmlFunction() != null) {
			Link link = req.link;
			server.getTztWebHttpReqXmlFunction().BeginReqXml(req);
			req.link = link;
		}
	}

	/**
	 * Fills TztResourceInitData.m_nGPSX/m_nGPSY (longitude/latitude) from the last known location.
	 */
	public void onStartGPS() {
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null)
				loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (loc != null) {
				TztResourceInitData.m_nGPSX = String.valueOf(loc.getLongitude());
				TztResourceInitData.m_nGPSY = String.valueOf(loc.getLatitude());
			}
		} catch (Exception e) {
			// no permission or no provider: no location
		}
	}

	/**
	 * Loads the start page again; bCloseCurr drops the page shown now first.
	 */
	public void ReloadPageWithFirstAjax(boolean bCloseCurr) {
		if (m_vTztWebView == null)
			return;
		if (bCloseCurr)
			m_vTztWebView.closeCurrWebView();
		m_vTztWebView.loadUrl(record.getSystemSettingValue("tztiniturlhtsc", 1));
	}

	public int getCurrNetState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected() ? NETSTATE_WIFI : -1;
	}

	public String formatCERName(String strKey, String strType) {
		return strKey + "_" + strType;
	}

	/**
	 * Offers camera or album; the pick comes back as DealDialogAction(nAction, 0 camera / 1 album).
	 */
	public void onPopSelPicOrCamera(LinearLayout layout, int nAction) {
		new MyDialog(this, nAction, "请选择", new String[] { "拍照", "从相册选择" }, 0);
	}

	public String onCamera(int nAction, String strPath) {
		return startCamera(nAction, 100);
	}

	public String onSelfCamera(int nAction, String strPath) {
		return startCamera(nAction, 101);
	}

	// the picture goes to getPhotoFilePath(); action 3 asks for the front camera
	private String startCamera(int nAction, int nRequest) {
		String strPath = getPhotoFilePath();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(strPath)));
		if (nAction == 3)
			intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
		startActivityForResult(intent, nRequest);
		return strPath;
	}

	public void onSelPic() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		startActivityForResult(intent, 103);
	}

	public String getPhotoFilePath() {
		File dir = getExternalCacheDir();
		if (dir == null)
			dir = getFilesDir();
		return new File(dir, System.currentTimeMillis() + ".jpg").getPath();
	}

	/**
	 * Decodes the picture, its longer side brought within TztResourceInitData.PICSIZE; null on
	 * failure.
	 */
	public Bitmap castToBitmap(String strPath, int nRequest) {
		return strPath == null ? null : decodeScaled(strPath, null);
	}

	public Bitmap castToSelectBitmap(Uri uri, int nRequest) {
		return decodeScaled(null, uri);
	}

	private Bitmap decodeScaled(String strPath, Uri uri) {
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			decode(strPath, uri, opt);
			int nMax = Math.max(opt.outWidth, opt.outHeight);
			int nSample = 1;
			while (TztResourceInitData.PICSIZE > 0 && nMax > TztResourceInitData.PICSIZE * nSample)
				nSample *= 2;
			opt.inSampleSize = nSample;
			opt.inJustDecodeBounds = false;
			return decode(strPath, uri, opt);
		} catch (Exception e) {
			return null;
		}
	}

	private Bitmap decode(String strPath, Uri uri, BitmapFactory.Options opt) throws IOException {
		InputStream in = strPath != null ? new FileInputStream(strPath) : getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opt);
		} finally {
			in.close();
		}
	}

	/**
	 * @return the file path behind a file: or content: uri, null if there is none
	 */
	public String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (c != null && c.moveToFirst())
				return c.getString(0);
		} catch (Exception e) {
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	public long getFileSize(String strPath) {
		return strPath == null ? 0 : new File(strPath).length();
	}

	/**
	 * Writes the picture as JPEG to strName under the files dir (where MainActivity.savePic puts
	 * it), lowering the quality until it fits TztResourceInitData.PICVOLUME KB.
	 */
	public void saveFile(Bitmap bitmap, String strName) throws IOException {
		File base = getFilesDir();
		File f = new File(base, strName);
		if (!f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator))
			throw new IOException("invalid file name: " + strName);
		f.getParentFile().mkdirs();
		ByteArrayOutputStream data;
		int nQuality = 100;
		do {
			data = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, nQuality, data);
			nQuality -= 10;
		} while (data.size() / 1024 > TztResourceInitData.PICVOLUME && nQuality > 0);
		FileOutputStream out = new FileOutputStream(f);
		try {
			data.writeTo(out);
		} finally {
			out.close();
		}
	}

	public long calculateCrc32(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return crc.getValue();
	}

	/**
	 * @return the value of strKey in the url's query, "" when absent
	 */
	public String getValueByUrl(String strUrl, String strKey) {
		if (strUrl == null)
			return "";
		Map<String, String> map = new HashMap<String, String>();
		TztDealSystemView.GetMapValue(strUrl.substring(strUrl.indexOf('?') + 1), null, map, "&", false);
		String s = map.get(strKey);
		return s == null ? "" : s;
	}

	/**
	 * @return the asset's text (UTF-8), "" when it cannot be read
	 */
	public static String getFileString(Context context, String strAssetPath) {
		byte[] data = TztDealSystemView.getAssetsBytes(context, strAssetPath);
		return data == null ? "" : new String(data, StandardCharsets.UTF_8);
	}
}

/*
 * Launch screen that waits 3 s on Wi-Fi or 5 s otherwise, then either shows a paged view flow
 * (first run, at least two pages) or opens MainActivity. Alongside this it may send a
 * load-balancing request whose answer can store new host addresses and raise an update dialog. It
 * also loads a hidden start-up web page whose finished load can open MainActivity, and copies
 * bundled asset files into app storage on a background thread. The fields m_bChangePaged,
 * bQZUpdate, m_sUpDateURL and bShowViewFlow are shared by these paths and decide which of them may
 * still navigate.
 */
package com.zalravel.tzt.android.app;

import TztAjaxEngine.Function;

import TztNetWork.CallBackInterface;
import TztNetWork.HS2013;
import TztNetWork.Request;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.base.TztResourceInitData;
import com.zalravel.tzt.android.struct.deal.TztDealSystemView;
import com.zalravel.tzt.android.widget.MyDialog;
import com.zalravel.tzt.android.widget.viewflow.CircleFlowIndicator;
import com.zalravel.tzt.android.widget.viewflow.ViewAdapter;
import com.zalravel.tzt.android.widget.viewflow.ViewFlow;
import com.zalravel.tzt.android.widget.webview.TztWebView;
import com.zalravel.tzt.android.widget.webview.TztWebViewProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

public class TztInitActivity extends BaseActivity {

	/**
	 * Delay in milliseconds before the deferred step in onCreate runs; onCreate overwrites it
	 * according to the network state.
	 */
	private int WAITTIME = 3000;

	ViewFlow viewFlow;
	LinearLayout pLinearLayout;
	Button pStartToGO;
	float m_nDensity;

	/**
	 * Set only by ChangePage; the start button, the delayed step and the page-load listener check
	 * it so they do not open MainActivity a second time.
	 */
	boolean m_bChangePaged;

	/**
	 * These four fields are filled from the load-balancing answer; bQZUpdate is true when
	 * UpdateSign is "2", and both dialog buttons then kill the process instead of continuing.
	 */
	String sUpdateSign = "";
	String sUpdateMsg = "";
	boolean bQZUpdate = false;
	String m_sUpDateURL;

	/**
	 * When true, the view flow replaces automatic navigation: the timer, the page-load listener
	 * and the dialog's cancel button do not call ChangePage.
	 */
	boolean bShowViewFlow = false;
	
	protected TztWebView m_vTztWebView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(TztDealSystemView.getLayoutID(this, "tzt_initmain"));
		pLinearLayout = (LinearLayout) findViewById(TztDealSystemView.getViewID(this, "tztinitview"));
		// Requires record.m_nCount at or below zero and more than one flow view, e.g. m_nCount 0
		// with 3 views gives true, while 1 view gives false.
		bShowViewFlow = (record.m_nCount <= 0 && record.pViewFlowViews != null && record.pViewFlowViews.length > 1);

		// Wi-Fi waits 3000 ms, any other state 5000 ms.
		WAITTIME = (NETSTATE_WIFI == getCurrNetState(this)) ? 3000 : 5000;
		// The start button is looked up only when the layout id resolves to a positive value.
		if (TztDealSystemView.getViewID(this, "tzt_starttogo") > 0) {
			pStartToGO = (Button) findViewById(TztDealSystemView.getViewID(this, "tzt_starttogo"));
			if (pStartToGO != null) {
				pStartToGO.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if( !m_bChangePaged )
						{
							ChangePage();
						}
					}
				});
			}
		}

		// After WAITTIME either the view flow is built or the screen moves on; moving on is held
		// back while a forced update or an update URL is pending, leaving the choice to the update
		// dialog.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if( bShowViewFlow )
				{
					// Raising the count makes the m_nCount <= 0 test in onCreate fail on later
					// launches, so the flow appears once.
					record.m_nCount++;

					DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
					m_nDensity = dm.density;
					final Rect pBodyRect = new Rect(0, 0, dm.widthPixels, dm.heightPixels);
					// The indicator strip is 10 dp tall, e.g. 20 px at density 2.0.
					final int dotheight = (int) (10 * m_nDensity);
					final int nPos = 0;
					viewFlow = (ViewFlow) findViewById(TztDealSystemView.getViewID(TztInitActivity.this, "tztviewflow"));
					String s = viewFlow.getTag() == null ? "" : viewFlow.getTag().toString();
					viewFlow.setAdapter(new ViewAdapter(TztInitActivity.this,
							record.pViewFlowViews, pBodyRect, false, 0, nPos, s), nPos);
					viewFlow.setVisibility(View.VISIBLE);
					if (record.pViewFlowViews.length > 1) {
						CircleFlowIndicator indic = new CircleFlowIndicator(TztInitActivity.this, m_nDensity);

						LinearLayout.LayoutParams dotlp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.FILL_PARENT, dotheight);
						// A negative top margin equal to the strip height pulls the indicator up
						// over the bottom of the flow instead of below it.
						dotlp.setMargins(0, -dotheight, 0, 0);
						indic.setLayoutParams(dotlp);

						viewFlow.setFlowIndicator(indic);
						pLinearLayout.addView(indic);
					}
				}
				else
				{
					if( !m_bChangePaged && !bQZUpdate 
							&& (m_sUpDateURL == null || m_sUpDateURL.length() <= 0)  )
						ChangePage();
				}
			}
		}, WAITTIME);

		// The load-balancing request is sent only when record asks for it and supplies a link.
		if( record.bNeedJunHeng 
				&& record.getJunHenglink() != null )
		{
			Request jRequest = new Request(record.getJunHenglink(), 2, new CallBackInterface() {
				@Override
				public void OnError(Object Owner, HS2013 Req, String ErrorMsg) {
					// Both callbacks close the link first, so it is released on error and on
					// answer alike.
					record.closeJunHenglink();
				}

				@Override
				public void OnAns(Object Owner, HS2013 Req, HS2013 Ans) {
					record.closeJunHenglink();

					int errorNo = Ans.GetInt("errorNo");
					// A negative errorNo discards the whole answer, including any update sign.
					if( errorNo >= 0 )
					{
						String tempString = Ans.GetString("Server");
						if( errorNo >= 0 && tempString != null && tempString.length() > 0 )
						{
							if( tempString != null && tempString.length() > 0 )
							{
								// Server is persisted as tztJyHost and applied to the live link
								// address at once; ServerMR below is only persisted as tztJHHost.
								record.onSaveDataToSharedPreferences("tztJyHost", tempString);
								record.UpdateLinkAddr(tempString);
							}
						}
						
						tempString = Ans.GetString("ServerMR");
						if( errorNo >= 0 && tempString != null && tempString.length() > 0 )
						{
							if( tempString != null && tempString.length() > 0 )
							{
								record.onSaveDataToSharedPreferences("tztJHHost", tempString);
							}
						}
						
						// Any non-empty UpdateSign starts the update path; it must be numeric
						// because it is passed through Integer.parseInt.
						tempString = Ans.GetString("UpdateSign");
						if( tempString != null && tempString.length() > 0 )
						{
							//升级。
							sUpdateSign = tempString;
							sUpdateMsg = Ans.GetString("ErrorMessage");
							m_sUpDateURL = Ans.GetString("UpdateAddr");
							
							bQZUpdate = sUpdateSign.equals("2");

							startDialog(0x02, Integer.parseInt(sUpdateSign), "", sUpdateMsg);
						}
					}
				}

			});
			jRequest.SetString("Version", record.mUpVersion);
			// The base class fills the request with its common data before SendReq.
			super.setReqCommData( jRequest );
			jRequest.SendReq();
		}
		
		onInitWebView(pLinearLayout);
		
		toPreloadAssetAjaxFiles();
	}
	
	@Override
	public void startConfirmDialog(int action, int needClear, String title,
			String mess) {
		// An empty or null message shows nothing; an empty title falls back to the default prompt
		// title.
		if (mess == null || mess.length() == 0)
			return;

		if (title == null || title.length() == 0)
			title = "温馨提示";

		// The custom dialog's yes and no listeners do nothing; only the system dialog below acts
		// on the update state.
		if(TztResourceInitData.SELF_DIALOG)
		{
			new MyDialog(this, 0, title, mess, MyDialog.Dialog_Type_YesNo, new MyDialog.OnClickYesListener() {
				@Override
				public void onClickYes() {
				}
			}, new MyDialog.OnClickNoListener() {
				@Override
				public void onClickNo() {
				}
			});
		}
		else
		{
			new AlertDialog.Builder(this).setTitle(title)
				.setMessage(sUpdateMsg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Uri uri = Uri.parse(m_sUpDateURL);  
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
							startActivity(intent);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (bQZUpdate) {
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (bQZUpdate) {
							android.os.Process.killProcess(android.os.Process.myPid());
						} else {
							// Declining an optional update opens MainActivity unless the view flow
							// is showing, where the user moves on from the flow instead.
							if (!bShowViewFlow) {
								ChangePage();
							}
						}
					}
				}).show();
		}
	}

	public void downloadapk(String url) {
	}
	
	class DownloadCompleteReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
		}
	}
	
	  private String currentFilePath = "";
	  private String currentTempFilePath = "";
	  private String strURL = "";
	  private String filePrefix = "";
	  private String fileSuffix = "";
	  private void getFile(final String strPath) {
	    try {
	      if (strPath.equals(currentFilePath)) {
	        getDataSource(strPath);
	      }
	      filePrefix = "sywgkh";
	      fileSuffix = ".apk";
	      currentFilePath = strPath;
	      Runnable r = new Runnable() {
	        public void run() {
	          try {

	        	  getDataSource(strPath);
	          } catch (Exception e) {
	            Log.e("TAG", e.getMessage(), e);
	            Log.e("TAG", "------>");

	          }

	        }
	      };

	      new Thread(r).start();
	    } catch (Exception e) {
	      e.printStackTrace();
	    }

	  }

	  File storageDir = new File(Environment.getExternalStorageDirectory()+"");

	  private void getDataSource(String strPath) throws Exception {

	    URL myURL = new URL(strPath);
	    HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
	    conn.setRequestMethod("POST");

	    InputStream is = conn.getInputStream();
	    if (is == null) {
	      throw new RuntimeException("stream is null");
	    }
	    File myTempFile = File.createTempFile(filePrefix, fileSuffix, storageDir);
	    currentTempFilePath = myTempFile.getAbsolutePath();
	    FileOutputStream fos = new FileOutputStream(myTempFile);
	    byte buf[] = new byte[128];
	    do {
	      int numread = is.read(buf);
	      if (numread <= 0) {
	        break;
	      }
	      Log.v("TAG", "下载中---");
	      fos.write(buf, 0, numread);

	    } while (true);

	    openFile(myTempFile);
	    try {
	      is.close();
	    } catch (Exception ex) {
	      Log.e("TAG", "error: " + ex.getMessage(), ex);
	    }

	  }

	  private void openFile(File f) {
	    Intent intent = new Intent();
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    intent.setAction(android.content.Intent.ACTION_VIEW);
	    String type = "application/vnd.android.package-archive";
	    intent.setDataAndType(Uri.fromFile(f), type);
	    startActivity(intent);
	  }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on this screen ends the whole process instead of returning to a previous activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			SysOut();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void SysOut(){
        finish();
		android.os.Process.killProcess(android.os.Process.myPid());    //获取PID
	}

	@Override
	public void ChangePage()
	{
		// Setting the flag before starting the activity stops later timers and listeners from
		// navigating again.
		m_bChangePaged = true;

		Intent intent = new Intent();
		intent.putExtra("fromintent", "TztInitActivity");
		intent.setClassName(getApplicationContext().getPackageName(), MainActivity.class.getName());
		startActivity(intent);
		finish();
	}
	
	/**
	 * html 相关
	 */
	private void onInitWebView(LinearLayout layout)
	{
		// The page view starts at 1x1 px with weight 1, so it takes the share of the layout that
		// the weight gives it.
		m_vTztWebView = new TztWebView(layout.getContext());
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				1, 1);
		layoutParams.weight = 1;
		m_vTztWebView.setLayoutParams(layoutParams);
		
		m_vTztWebView.setWebServer(record.getHttpServer());
		// The start-up page address comes from the tztiniturlhtsc system setting.
		String sWebViewURL = record.getSystemSettingValue("tztiniturlhtsc", 1);
		m_vTztWebView.loadUrl(sWebViewURL);
		m_vTztWebView.setTztWebViewProgressListener(new TztWebViewProgressListener() {
			
			@Override
			public void StopProgress() {
			}
			
			@Override
			public void StartProgress() {
			}
			
			@Override
			public void StopPageProgress() {
				// A finished page load moves on only with no view flow, no earlier navigation and
				// no forced update; unlike the timer it does not wait for an optional update URL.
				if( !bShowViewFlow && !m_bChangePaged && !bQZUpdate )
				{
					ChangePage();
				}
			}
			
			@Override
			public void StartPageProgress() {
			}
		});

		layout.addView(m_vTztWebView);
	}

	/**
	 * 将 assets 中 files 目录下的文件拷贝到应用的 files 目录。
	 */
	public void toPreloadAssetAjaxFiles() {
		new DownloadAjaxFile().start();
	}

	class DownloadAjaxFile extends Thread
	{
		String destPath;

		public void run()
		{
			try {
				//只处理首次拷贝。
				destPath = getFilesDir().getAbsolutePath();
				String oldPath = "files";

				String ajaxdir = record.getSystemSettingValue("tztajaxfiledir", 1);

				// A null setting skips the copy.
				if( ajaxdir != null && ajaxdir.length() >= 0  )
				{
					if( !new File(destPath + "/" + ajaxdir).exists() )
						deepFile(getApplicationContext(), oldPath);
				}
			} catch (Exception e) {
			}
		}

		/**
		 * Walks the asset tree from "files": an entry that lists children becomes a directory and
		 * is recursed into, any other entry is copied as a file. The first path segment is
		 * replaced by the files directory, e.g. "files/js/a.js" goes to destPath + "/js/a.js". An
		 * empty asset directory lists no names, so it is opened as a file and the resulting
		 * IOException is printed.
		 */
		public void deepFile(Context ctxDealFile , String path) {
			try {
				String[] names = ctxDealFile.getAssets().list(path);
				if (names.length > 0) {
					String dest = destPath;
					if( path.indexOf('/') >= 0 )
						dest += path.substring(path.indexOf('/'));
					File file = new File(dest);
					file.mkdirs();
					for (String name : names) {
						deepFile(ctxDealFile, path + "/" + name);
					}
				} else {
					InputStream is = ctxDealFile.getAssets().open(path);
					String dest = destPath;
					if( path.indexOf('/') >= 0 )
						dest += path.substring(path.indexOf('/'));
					FileOutputStream fos = new FileOutputStream(new File(dest));
					byte[] buffer = new byte[1024];
					// The CRC is computed over the same bytes written to disk, then appended to
					// CrcMap.dat as a line such as "/js/a.js=123456\r\n"; a failed append is
					// ignored.
					CRC32 crc32 = new CRC32();
					int len = -1;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						crc32.update(buffer, 0, len);
					}
					is.close();
					fos.close();
					try {
						String s = path.substring(path.indexOf('/'));
						long crc = crc32.getValue();
						Function.AppendFileData(getFilesDir().getAbsolutePath() + "/CrcMap.dat"
								, (s + '=' + crc + "\r\n").getBytes());
					} catch (Exception e) {
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}

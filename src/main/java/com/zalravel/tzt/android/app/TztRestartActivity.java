/*
 * Relaunch trampoline: each onStart posts a message whose handler starts MainActivity with restart
 * set to "1" and finishes this activity.
 */
package com.zalravel.tzt.android.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zalravel.lxsckh.android.app.MainActivity;

public class TztRestartActivity extends Activity {

	public static String[][] m_pZhishu = null;
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			dealRefresh();
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		Log.i("tztRestartActivity", "onStart()");
		// Posting instead of calling dealRefresh directly runs it after onStart has returned.
		handler.sendMessage(Message.obtain(handler, 0));		
		super.onStart();
	}

	public void dealRefresh()
	{
		Log.i("tztRestartActivity", "dealRefresh()");
		
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("restart", "1");
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}

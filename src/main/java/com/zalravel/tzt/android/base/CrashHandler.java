package com.zalravel.tzt.android.base;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalravel.tzt.android.app.TztRestartActivity;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashHandler";
	public static final boolean DEBUG = true;

	private static CrashHandler INSTANCE;
	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private static String mErrorMessage;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CrashHandler();
		return INSTANCE;
	}

	public static boolean isNull() {
		return INSTANCE == null;
	}

	public void init(Context c) {
		mContext = c;
		// Keeps the previous handler as a fallback before installing this one.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		mErrorMessage = Log.getStackTraceString(ex);

		boolean bUserAbort = false;
		// handleException always returns true, so bUserAbort stays false and the previous handler
		// is never called here.
		try {
			// do uncaught exception handler
			if (handleException(ex) || mDefaultHandler == null)
				bUserAbort = false;
			else
				bUserAbort = true;

		} catch (Exception e) {
		}

		if (bUserAbort)
			mDefaultHandler.uncaughtException(thread, ex);
		else {
			// default exception handler
			Log.e("uncaughtException", mErrorMessage);
			try {
				if (mContext != null) {
					Intent intent = new Intent(mContext,
							TztRestartActivity.class);
					intent.putExtra("restarttype", "uncaughtexception");
					// mContext is the application context: a new task is needed to start from it
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
				
			} catch (Exception e) {
				Log.e("tztRestartActivity", Log.getStackTraceString(e));
			}

			// Runs after trying to launch the restart screen. Exit code 10 marks this path.
			System.exit(10);
		}
	}

	private boolean handleException(Throwable ex) {
		return true;
	}
}

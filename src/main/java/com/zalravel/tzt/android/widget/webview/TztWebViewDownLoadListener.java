/*
 * Passes each download URL to another app through a view intent, instead of downloading inside the
 * WebView.
 */
package com.zalravel.tzt.android.widget.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

// Downloads are handed to whatever app views the url.
public class TztWebViewDownLoadListener implements DownloadListener {
	private Context pContext;

	public TztWebViewDownLoadListener(Context context) {
		pContext = context;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK is required when the context is not an Activity; without it, starting from an
		// application context throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			pContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When no app can open the URL, the download is dropped after the stack trace is
			// printed.
			e.printStackTrace();
		}
	}
}

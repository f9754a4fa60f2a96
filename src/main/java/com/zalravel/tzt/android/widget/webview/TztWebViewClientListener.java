/*
 * Passes a WebView's navigation and page events to its owning TztWebView: every link goes to the
 * URL handler, and page start and finish drive the optional progress listener.
 */
package com.zalravel.tzt.android.widget.webview;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TztWebViewClientListener extends WebViewClient {
	private TztWebView m_vTztWebView;

	public TztWebViewClientListener(TztWebView vTztWebView) {
		m_vTztWebView = vTztWebView;
	}

	// Every link goes through TztWebViewDealUrlData, which runs the native actions or loads it.
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		m_vTztWebView.getTztWebViewDealUrlData().onWebClientUrlLis(url);
		// Returning true means the WebView never loads the link itself, so any load has to come
		// from the handler.
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The listener is fetched on every event, so one set after this client was created still
		// gets calls.
		if (m_vTztWebView.getTztWebViewProgressListener() != null)
			m_vTztWebView.getTztWebViewProgressListener().StartPageProgress();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (m_vTztWebView.getTztWebViewProgressListener() != null)
			m_vTztWebView.getTztWebViewProgressListener().StopPageProgress();
	}
}

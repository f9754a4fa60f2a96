/*
 * Shows a progress view while its WebView loads and hides it when progress reaches 100.
 */
package com.zalravel.tzt.android.widget.webview;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class TztWebViewChromeListener extends WebChromeClient {
	private View m_vProgressView;
	private WebView m_vWebView;

	// vProgressView may be null: then progress is shown by the page listeners only
	public TztWebViewChromeListener(View vProgressView, WebView vWebView) {
		m_vProgressView = vProgressView;
		m_vWebView = vWebView;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Progress from any other WebView this client serves is ignored; GONE, not INVISIBLE, also
		// frees the view's space.
		if (m_vProgressView != null && view == m_vWebView)
			m_vProgressView.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
	}
}

/*
 * Bridge object whose annotated method page JavaScript can call; it forwards the string to the
 * owning TztWebView's callback.
 */
package com.zalravel.tzt.android.widget.webview;

import android.webkit.JavascriptInterface;

// The page's "MyWebView" object: window.MyWebView.getContent(expr) hands expr to the web view's callback.
public class TztWebViewJavaScript {
	private TztWebView m_vTztWebView;

	public TztWebViewJavaScript(TztWebView vTztWebView) {
		m_vTztWebView = vTztWebView;
	}

	@JavascriptInterface
	public void getContent(String value) {
		// The callback is fetched on every call and may be unset, which drops the value; these
		// calls run on a WebView background thread.
		TztWebViewJavaScriptCallBack pCallBack = m_vTztWebView.getTztWebViewJavaScriptCallBack();
		if (pCallBack != null)
			pCallBack.OnCallBack(value);
	}
}

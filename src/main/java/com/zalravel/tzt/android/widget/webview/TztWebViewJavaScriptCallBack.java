/*
 * Receives a value passed up from page JavaScript, typed as Object.
 */
package com.zalravel.tzt.android.widget.webview;

public interface TztWebViewJavaScriptCallBack {

	public void OnCallBack(Object object);
}

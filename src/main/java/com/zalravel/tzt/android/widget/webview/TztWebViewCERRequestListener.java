/*
 * Handler interface for two web-page actions, each given an action code, a URL and its parsed
 * parameters.
 */
package com.zalravel.tzt.android.widget.webview;

import java.util.Map;

public interface TztWebViewCERRequestListener {

	public void onRequestCER(int nAction, String strUrl, Map<String, String> ayUrlParam);

	public void onCreateP10(int nAction, String strUrl, Map<String, String> ayUrlParam);
}

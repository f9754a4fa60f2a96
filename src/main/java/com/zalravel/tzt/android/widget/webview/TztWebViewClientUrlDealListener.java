/*
 * Callbacks that TztWebView and its helpers use to hand URL actions, page loads and screen closing
 * to the hosting screen; goBack calls OnFinishCurrentView when its page stack runs out.
 */
package com.zalravel.tzt.android.widget.webview;

import java.util.Map;

public abstract interface TztWebViewClientUrlDealListener {
	abstract public boolean OnActionStock(String strCode, String strName);

	abstract public boolean OnReturnBack();

	abstract public boolean OnFinishCurrentView();

	abstract public boolean OnLoadingUrl(String url, Map<String, String> valueMap);

	abstract public boolean OnActionCall(String strUrl, Map<String, String> valueMap);

	abstract public boolean OnActionPageType(int nAction,
			String strUrlParam, Map<String, String> valueMap);

	abstract public boolean OnLoad10061(String url);
}

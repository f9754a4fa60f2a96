/*
 * Hosts a stack of WebViews, one per page URL, and shows only the most recent one as this layout's
 * single child. loadUrl is the entry point. It resolves relative paths against the local HTTP
 * server, picks a proxy, lets TztWebViewDealUrlData claim action URLs, and then builds a page view
 * through newWebView, recorded through addRecentUrl. goBack, reload and closeCurrWebView pop that
 * shared history, which is kept as an ordered URL list plus a URL-to-view map. Page scripts reach
 * native code through the bridge registered as "MyWebView", and getContent callbacks return
 * through getTztWebViewJavaScriptCallBack.
 */
package com.zalravel.tzt.android.widget.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.zalravel.tzt.android.struct.deal.TztDealSystemView;
import com.zalravel.tzt.android.widget.webserver.TztNewProxySetting;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class TztWebView extends LinearLayout {
	private Context pContext;
	protected TztWebHttpServer pAjaxEngine;
	/**
	 * History of query-stripped URLs in the order they were shown; the last entry is the page now
	 * visible.
	 */
	private LinkedList<String> m_AyWebViewWithUrl = new LinkedList<String>();
	/**
	 * Page views keyed by the same query-stripped URL as the history list, so each list entry can
	 * be mapped back to its view.
	 */
	private Map<String, View> m_AyWebViewList = new HashMap<String, View>();
	private TztWebViewJavaScriptCallBack pTztWebViewJavaScriptCallBack;
	/**
	 * Script run by GoBackOnLoad when returning to a local page; getTitle can replace it from the
	 * page, and each run resets it to this default.
	 */
	private String _DefGoBackOnLoadMethod = "GoBackOnLoad();";
	private TztWebViewProgressListener pTztWebViewProgressListener;
	private TztWebViewClientUrlDealListener pTztWebViewClientUrlDealListener;
	private TztWebViewRequestListener pTztWebViewRequestListener;
	private TztWebViewAudioListener pTztWebViewAudioListener;
	private TztWebViewCERRequestListener pTztWebViewCERRequestListener;

	private TztWebViewDealUrlData pTztWebViewDealUrlData;

	public TztWebView(Context context) {
		super(context);
		pContext = context;
		m_AyWebViewList.clear();
		m_AyWebViewWithUrl.clear();
		setOrientation(VERTICAL);
		pTztWebViewDealUrlData = new TztWebViewDealUrlData(getContext(), this);
	}

	/**
	 * Unlike the one-argument constructor, this leaves orientation to the inflated attributes.
	 */
	public TztWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pContext = context;
		m_AyWebViewList.clear();
		m_AyWebViewWithUrl.clear();
		pTztWebViewDealUrlData = new TztWebViewDealUrlData(getContext(), this);
	}

	/**
	 * Builds and configures a page view, stores it under its query-stripped URL and starts loading
	 * strUrl; the caller must add the returned view to a layout.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebView newWebView(final String strUrl) {
		final WebView vCurWebView = new WebView(getContext()) {
			// Every non-empty, non-javascript load records its URL as the view tag, which
			// getCurrWebTag reads back; script loads leave the tag alone.
			public void loadUrl(String url) {
				if ((url != null) && (url.length() > 0)
						&& (!url.toLowerCase().startsWith("javascript"))) {
					setTag(url);
					// the page bridge only for the app's own pages, which loadUrl sends to the local server
					if (!url.startsWith("http://127.0.0.1"))
						removeJavascriptInterface("MyWebView");
				}
				super.loadUrl(url);
			}

		};
		vCurWebView.setDownloadListener(new TztWebViewDownLoadListener(
				getContext()));
		LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		lParams.weight = 1.0F;
		vCurWebView.setScrollbarFadingEnabled(false);
		vCurWebView.setLayoutParams(lParams);
		vCurWebView.setVerticalScrollBarEnabled(false);
		// JavaScript is needed both for the bridge below and for the javascript: URLs that
		// getContent and GoBackOnLoad inject.
		vCurWebView.getSettings().setJavaScriptEnabled(true);
		vCurWebView.addJavascriptInterface(new TztWebViewJavaScript(this),
				"MyWebView");
		vCurWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		vCurWebView.requestFocusFromTouch();
		vCurWebView.requestFocus();
		vCurWebView.setWebChromeClient(new TztWebViewChromeListener(null,
				vCurWebView));
		vCurWebView.setWebViewClient(new TztWebViewClientListener(this));
		vCurWebView.setBackgroundColor(Color.WHITE);
		vCurWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
				true);
		// Takes focus back on press and release so the page's inputs can receive keys; returning
		// false lets the WebView still handle the touch itself.
		vCurWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;

				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;

				default:
					break;
				}
				return false;
			}
		});

		if (m_AyWebViewList == null) {
			m_AyWebViewList = new HashMap<String, View>();
			m_AyWebViewList.clear();
		}
		int nWenHaoPos = strUrl.indexOf("?");
		String tempUrl;
		if (nWenHaoPos > 0)
			tempUrl = strUrl.substring(0, nWenHaoPos);
		else {
			tempUrl = strUrl;
		}
		if ((tempUrl != null) && (tempUrl.length() > 0)) {
			m_AyWebViewList.put(tempUrl, vCurWebView);
		}
		if (getCurrNetState() == 1) {
			if (strUrl.startsWith("http://127.0.0.1"))
				TztNewProxySetting.setProxy(vCurWebView, "127.0.0.1",
						TztWebHttpServer.port);
			else
				TztNewProxySetting.setProxy(vCurWebView, "", 0);

			// In that case the load is posted to the view's queue so it runs after the proxy call
			// above; otherwise it starts at once.
			vCurWebView.post(new Runnable() {
				public void run() {
					vCurWebView.loadUrl(strUrl);
				}
			});
		} else {
			vCurWebView.loadUrl(strUrl);
		}
		return vCurWebView;
	}

	/**
	 * Any failure, such as a page whose tag was never set, yields an empty string instead of an
	 * exception.
	 */
	public String getCurrWebTag() {
		try {
			if (getCurWebView() == null)
				return "";
			return getCurWebView().getTag().toString();
		} catch (Exception e) {
		}
		return "";
	}

	public void setWebServer(TztWebHttpServer ajaxEngine) {
		pAjaxEngine = ajaxEngine;
	}

	/**
	 * Null or empty URLs are ignored.
	 */
	public void loadUrl(String strUrl) {
		if ((strUrl != null) && (strUrl.length() > 0)) {
			System.out.println("loadurl: " + strUrl);
			// A bare path such as "/a.htm" gets the local server's address and port prepared in
			// front; full URLs instead just reset the current view's proxy.
			if ((!strUrl.startsWith("http://"))
					&& (strUrl.startsWith("/"))) {
				strUrl = TztWebHttpServer.getServerAddrPort() + strUrl;
			} else if (getCurWebView() != null) {

				if (strUrl.startsWith("http://127.0.0.1"))
					TztNewProxySetting.setProxy(getCurWebView(), "127.0.0.1",
							TztWebHttpServer.port);
				else {
					TztNewProxySetting.setProxy(getCurWebView(), "", 0);
				}
			}
			String tempUrl = strUrl.toLowerCase();
			int nWenHaoPos = strUrl.indexOf("?");
			Map<String, String> valueMap = new HashMap<String, String>();

			if (nWenHaoPos > 0) {
				String urlParam;
				if (strUrl.endsWith("/"))
					urlParam = strUrl.substring(nWenHaoPos + 1,
							strUrl.length() - 1);
				else {
					urlParam = strUrl.substring(nWenHaoPos + 1, strUrl.length());
				}

				TztDealSystemView.GetMapValue(urlParam, null,
						valueMap, "&&", false);
			}
			// Action URLs consumed by TztWebViewDealUrlData stop here, with no view change or
			// history entry.
			if (getTztWebViewDealUrlData().IsActionPageType(tempUrl, valueMap))
				return;
			// Only http and bundled-asset URLs open a new page view; other schemes, such as
			// javascript:, run in the current view.
			if ((strUrl.startsWith("http://"))
					|| (strUrl.startsWith("file:///android_asset/"))) {
				removeAllViews();

				// Fixed-port local URLs are rewritten onto the server's real address and port,
				// keeping the rest of the path and query.
				if (strUrl.startsWith("http://127.0.0.1:8888")) {
					strUrl = TztWebHttpServer.getServerAddrPort()
							+ strUrl
									.substring("http://127.0.0.1:8888".length(),
											strUrl.length());
				}

				if (addRecentUrl(strUrl))
					addView(newWebView(strUrl));
				else {
					popWebViewWithUrl(strUrl);
				}
			} else if (getCurWebView() != null) {
				getCurWebView().loadUrl(strUrl);
			}

			// The local server gets this layout so its responses can act on the visible page.
			if ((strUrl.startsWith("http://127.0.0.1")) && (pAjaxEngine != null))
				pAjaxEngine.setWebLayout(this);
		}
	}

	public void setWebTextSize(WebSettings.TextSize nTextSize) {
		if (getCurWebView() != null) {
			WebSettings settings = getCurWebView().getSettings();
			settings.setTextSize(nTextSize);
		}
	}

	/**
	 * Brings strUrl to the end of the history and shows its view; a URL at the head of the list
	 * (index 0) or absent from it is left as is.
	 */
	public void popWebViewWithUrl(String strUrl) {
		if ((m_AyWebViewList.size() > 0) && (m_AyWebViewWithUrl.size() > 0)
				&& (m_AyWebViewWithUrl.indexOf(strUrl) > 0)) {
			m_AyWebViewWithUrl.remove(strUrl);
			m_AyWebViewWithUrl.addLast(strUrl);
			WebView webView = (WebView) m_AyWebViewList.get(m_AyWebViewWithUrl
					.getLast());
			if (webView != null)
				addView(webView);
		}
	}

	/**
	 * Drops the newest page and shows the one before it; if no views remain, the current child
	 * stays on screen.
	 */
	public void closeCurrWebView() {
		if (m_AyWebViewWithUrl.size() > 0) {
			String strLastUrl = m_AyWebViewWithUrl.getLast();

			m_AyWebViewWithUrl.remove(strLastUrl);
			m_AyWebViewList.remove(strLastUrl);
			if (m_AyWebViewList.size() > 0) {
				removeAllViews();
				addView(m_AyWebViewList.get(m_AyWebViewWithUrl
						.getLast()));
			}
		}
	}

	/**
	 * Moves the query-stripped URL to the end of the history, adding it if new, so one URL appears
	 * at most once.
	 */
	public boolean addRecentUrl(String strUrl) {
		if (m_AyWebViewWithUrl == null) {
			m_AyWebViewWithUrl = new LinkedList<String>();
			m_AyWebViewWithUrl.clear();
		}
		int nWenHaoPos = strUrl.indexOf("?");
		if (nWenHaoPos > 0)
			strUrl = strUrl.substring(0, nWenHaoPos);
		if (m_AyWebViewWithUrl.size() <= 0)
			m_AyWebViewWithUrl.addLast(strUrl);
		else if (m_AyWebViewWithUrl.indexOf(strUrl) < 0)
			m_AyWebViewWithUrl.addLast(strUrl);
		else {
			m_AyWebViewWithUrl.remove(strUrl);
			m_AyWebViewWithUrl.addLast(strUrl);
		}
		return (true);
	}

	/**
	 * True while the visible page has its own history or another page lies under it in the stack.
	 */
	public boolean canGoBack() {
		return (((getCurWebView() != null) && (getCurWebView().canGoBack())) || (m_AyWebViewWithUrl
				.size() > 1));
	}

	/**
	 * Pops the current entry and loads the URL again with a "random" parameter of the current
	 * millis, so a cached copy is not reused.
	 */
	public void reload() {
		if (getCurWebView() != null) {
			String url = getCurWebView().getUrl();
			if ((url != null) && (url.length() > 0)) {
				removeAllViews();
				if (m_AyWebViewWithUrl.size() > 0) {
					String strLastUrl = m_AyWebViewWithUrl.getLast();
					m_AyWebViewWithUrl.remove(strLastUrl);
					m_AyWebViewList.remove(strLastUrl);
				}
				if (url.indexOf("?") > 0)
					url = url + "&random" + "=" + System.currentTimeMillis();
				else {
					url = url + "?random" + "=" + System.currentTimeMillis();
				}
				loadUrl(url);
			} else {
				getCurWebView().reload();
			}
		}
	}

	/**
	 * Goes back within the page first; only when it has no history does it pop the stack and show
	 * the previous page view.
	 */
	public void goBack() {
		if ((getCurWebView() != null) && (getCurWebView().canGoBack()))
			getCurWebView().goBack();
		else {
			removeAllViews();
			if (m_AyWebViewWithUrl.size() > 0) {
				String strLastUrl = m_AyWebViewWithUrl.getLast();
				m_AyWebViewWithUrl.remove(strLastUrl);
				m_AyWebViewList.remove(strLastUrl);
				// When the last page is popped, the listener is asked to close the screen that
				// holds this layout.
				if (m_AyWebViewWithUrl.size() <= 0) {
					if (getTztWebViewClientUrlDealListener() != null) {
						getTztWebViewClientUrlDealListener()
								.OnFinishCurrentView();
					}
				} else {
					strLastUrl = m_AyWebViewWithUrl.getLast();
					WebView webView = (WebView) m_AyWebViewList
							.get(strLastUrl);
					if (webView != null)
						if (getCurrNetState() == 1) {
							addView(webView);
						} else
							addView(webView);
				}
			}
		}
		// A local page shown again gets its go-back script run, and every back step scrolls to the
		// top.
		if ((getCurWebView() != null) && (getCurWebView().getUrl() != null)
				&& (getCurWebView().getUrl().startsWith("http://127.0.0.1")))
			GoBackOnLoad();
		if (getCurWebView() != null)
			getCurWebView().scrollTo(0, 0);
	}

	/**
	 * Runs a script that passes strJSFunction's value to the MyWebView bridge; the callback sits
	 * in a single field, so a second call before the result replaces the first.
	 */
	public void getContent(String strJSFunction,
			TztWebViewJavaScriptCallBack callBack) {
		if (getCurWebView() != null) {
			pTztWebViewJavaScriptCallBack = callBack;
			getCurWebView().loadUrl(
					"javascript:window.MyWebView.getContent("
							+ strJSFunction + ");");
		}
	}

	public TztWebViewJavaScriptCallBack getTztWebViewJavaScriptCallBack() {
		return (pTztWebViewJavaScriptCallBack);
	}

	public void setGoBackOnLoadMethod(String sGoBackOnLoadMethod) {
		if ((sGoBackOnLoadMethod != null) && (sGoBackOnLoadMethod.length() > 0)) {
			_DefGoBackOnLoadMethod = sGoBackOnLoadMethod;
		}
	}

	public String getGoBackOnLoadMethod() {
		return (_DefGoBackOnLoadMethod);
	}

	public void GoBackOnLoad() {
		GoBackOnLoad(getGoBackOnLoadMethod());
	}

	/**
	 * A null or empty script falls back to "GoBackOnLoad();"; LoginOnLoad() always follows it, and
	 * the stored script is then reset to the default.
	 */
	public void GoBackOnLoad(String sGoBackOnLoadMethod) {

		if ((sGoBackOnLoadMethod == null) || (sGoBackOnLoadMethod.length() <= 0)) {
			sGoBackOnLoadMethod = "GoBackOnLoad();";
		}
		if (getCurWebView() != null) {
			getCurWebView().loadUrl("javascript:" + sGoBackOnLoadMethod);
			getCurWebView().loadUrl("javascript:LoginOnLoad();");
			setGoBackOnLoadMethod("GoBackOnLoad();");
		}
	}

	public String getUrl() {
		return ((getCurWebView() != null) ? getCurWebView().getUrl() : "");
	}

	/**
	 * The visible page is always child 0, since each new view is added after removeAllViews.
	 */
	public WebView getCurWebView() {
		return ((getChildCount() > 0) ? (WebView) getChildAt(0) : null);
	}

	/**
	 * Asks the page for the value of its "GoBackOnLoad" element, which becomes the next go-back
	 * script when it arrives, and returns the current title at once.
	 */
	public String getTitle() {
		getContent("document.getElementById(\"GoBackOnLoad\").value",
				new TztWebViewJavaScriptCallBack() {
					public void OnCallBack(Object object) {
						setGoBackOnLoadMethod((String) object);
					}
				});
		return ((getCurWebView() != null) ? getCurWebView().getTitle() : "");
	}

	public void setTztWebViewProgressListener(
			TztWebViewProgressListener pTztWebViewProgressListener) {
		this.pTztWebViewProgressListener = pTztWebViewProgressListener;
	}

	public TztWebViewProgressListener getTztWebViewProgressListener() {
		return (pTztWebViewProgressListener);
	}

	public void setTztWebViewClientUrlDealListener(
			TztWebViewClientUrlDealListener pTztWebViewClientUrlDealListener) {
		this.pTztWebViewClientUrlDealListener = pTztWebViewClientUrlDealListener;
	}

	public TztWebViewClientUrlDealListener getTztWebViewClientUrlDealListener() {
		return (pTztWebViewClientUrlDealListener);
	}

	public void setTztWebViewRequestListener(
			TztWebViewRequestListener pTztWebViewRequestListener) {
		this.pTztWebViewRequestListener = pTztWebViewRequestListener;
	}

	public TztWebViewRequestListener getTztWebViewRequestListener() {
		return (pTztWebViewRequestListener);
	}

	public void setTztWebViewAudioListener(
			TztWebViewAudioListener pTztWebViewAudioListener) {
		this.pTztWebViewAudioListener = pTztWebViewAudioListener;
	}

	public TztWebViewAudioListener getTztWebViewAudioListener() {
		return (pTztWebViewAudioListener);
	}

	public TztWebViewDealUrlData getTztWebViewDealUrlData() {
		return (pTztWebViewDealUrlData);
	}

	public void setTztWebViewCERRequestListener(
			TztWebViewCERRequestListener pTztWebViewCERRequestListener) {
		this.pTztWebViewCERRequestListener = pTztWebViewCERRequestListener;
	}

	public TztWebViewCERRequestListener getTztWebViewCERRequestListener() {
		return (pTztWebViewCERRequestListener);
	}

	public void doHttpServerScrollToTop() {
		if (getCurWebView() != null)
			getCurWebView().scrollTo(0, 0);
	}

	/**
	 * Applies the color to the visible page too; views created later still start white from
	 * newWebView.
	 */
	public void setBackgroundColor(int color) {
		super.setBackgroundColor(color);
		if (getCurWebView() != null)
			getCurWebView().setBackgroundColor(color);
	}

	// Returns 1 when a default proxy is configured, 2 otherwise
	// (a connected wifi or airplane mode also yields 2).
	public int getCurrNetState() {
		int nowConnectType = -1;
		boolean bEnd = false;
		// Checks run in order: a connected wifi network, then airplane mode, and only then the
		// system default proxy host and port.
		if (!bEnd) {
			int isWifi = Settings.System.getInt(
					pContext.getContentResolver(),
					Settings.System.WIFI_ON, 0);
			if (isWifi == 1) {
				ConnectivityManager cm = (ConnectivityManager) pContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if ((info != null)
						&& (info.getState() == NetworkInfo.State.CONNECTED)) {
					bEnd = true;
					nowConnectType = 2;
				}
			}
		}
		if (!bEnd) {
			int isFly = Settings.System.getInt(
					pContext.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON, 0);
			if (isFly == 1) {
				bEnd = true;
				nowConnectType = 2;
			}
		}
		if (!bEnd) {
			if ((Proxy.getDefaultHost() != null)
					&& (Proxy.getDefaultPort() != -1))
				nowConnectType = 1;
			else
				nowConnectType = 2;
		}
		return (nowConnectType);
	}
}

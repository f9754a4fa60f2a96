/*
 * Checks that a 10061 link opens Activity10061 on the given page, that the MyWebView bridge is
 * kept only on the app's own pages, and that the window's back button closes it. Links no handler
 * takes come first and must leave the current web view in place.
 */
package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewWindowTest {
	@Test
	public void newWindowLinkOpensActivity10061ThatBackCloses() {
		MainActivity main = AppRunner.start();
		WebView wv = main.m_vTztWebView.getCurWebView();
		// links nothing handles leave the page as it is
		shadowOf(main.getApplication()).checkActivities(true);
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://action:next");
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://tztvideo:http://127.0.0.1/sjkh/v.flv");
		assertSame(wv, main.m_vTztWebView.getCurWebView());
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://action:10061?url=/sjkh/next.htm");
		Intent next = shadowOf(main).getNextStartedActivity();
		// Robolectric only records the started intent, so it is built into an activity by hand.
		Activity10061 win = Robolectric.buildActivity(Activity10061.class, next).setup().get();
		AppRunner.idleUntil(() -> true);
		assertEquals(TztWebHttpServer.getServerAddrPort() + "/sjkh/next.htm", win.m_vTztWebView.getUrl());
		// the page bridge only for the app's own pages
		WebView own = win.m_vTztWebView.getCurWebView();
		assertNotNull(shadowOf(own).getJavascriptInterface("MyWebView"));
		// Leaving for an outside host must drop the bridge.
		shadowOf(own).getWebViewClient().shouldOverrideUrlLoading(own, "http://example.com/a.htm");
		assertEquals("http://example.com/a.htm", win.m_vTztWebView.getUrl());
		assertNull(shadowOf(own).getJavascriptInterface("MyWebView"));
		// Child 0 of this window's title bar is its back button.
		Button back = (Button) win.m_vTitleBarView.getChildAt(0);
		assertEquals("返回", back.getText().toString());
		back.performClick();
		assertTrue(win.isFinishing());
	}
}

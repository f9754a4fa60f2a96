/*
 * Checks the exit button and back key of the main screen. Away from the start page, exit asks to
 * confirm and then loads the start page; on the start page, back finishes the activity, writes
 * maxcount=1 to tztconfig.ini and kills the process. ScriptWebView keeps javascript: urls instead
 * of loading them, so the test can see the back method the app runs on returning to a page. Page
 * loads are finished by hand with pageFinished after each link.
 */
package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;
import com.zalravel.tzt.android.widget.webview.TztWebViewJavaScript;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackConfirmTest.ScriptWebView.class)
public class BackConfirmTest {
	/** Keeps the scripts run in the pages; as in a real web view, a script leaves the page's url. */
	@Implements(WebView.class)
	public static class ScriptWebView extends ShadowWebView {
		/**
		 * Static and not cleared here, so it gathers scripts from every web view.
		 */
		static final List<String> scripts = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			if (url.startsWith("javascript:"))
				scripts.add(url);
			else
				super.loadUrl(url);
		}
	}

	/**
	 * Robolectric finishes no page load itself, so this calls onPageFinished with the current url
	 * and then gives the looper a pass.
	 */
	private static void pageFinished(MainActivity main) {
		WebView wv = main.m_vTztWebView.getCurWebView();
		shadowOf(wv).getWebViewClient().onPageFinished(wv, wv.getUrl());
		AppRunner.idleUntil(() -> true);
	}

	@Test
	public void exitOnOtherPageConfirmsStartPageWhereBackFinishes() throws Exception {
		MainActivity main = AppRunner.start();
		// Child 0 of the title bar is the exit button.
		View exit = main.m_vTitleBarView.getChildAt(0);
		pageFinished(main);
		WebView wv = main.m_vTztWebView.getCurWebView();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "/sjkh/next.htm");
		pageFinished(main);
		// the page names its back method; its back link runs it on the page it returns to
		WebView next = main.m_vTztWebView.getCurWebView();
		((TztWebViewJavaScript) shadowOf(next).getJavascriptInterface("MyWebView")).getContent("NextBack();");
		shadowOf(next).getWebViewClient().shouldOverrideUrlLoading(next, "http://action:10002");
		// 10002 goes back to the earlier web view instead of loading one, and runs the stored back
		// method there.
		assertEquals(wv, main.m_vTztWebView.getCurWebView());
		assertTrue(ScriptWebView.scripts.contains("javascript:NextBack();"));
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "/sjkh/next.htm");
		pageFinished(main);
		assertEquals(View.VISIBLE, exit.getVisibility());
		exit.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要返回到开户首页吗?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.idleUntil(() -> true);
		assertEquals(TztWebHttpServer.getServerAddrPort() + "/sjkh/index.htm", main.m_vTztWebView.getUrl());
		// The start page shows no exit, and back there finishes the app.
		assertEquals(View.INVISIBLE, exit.getVisibility());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertTrue(new String(Files.readAllBytes(new File(main.getFilesDir(), "tztconfig.ini").toPath())).contains("maxcount=1"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}

package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.R;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsGuideThenMainScreenWithStartPage() {
		MainActivity main = AppRunner.start();
		assertEquals(View.VISIBLE, AppRunner.init.findViewById(R.id.tztviewflow).getVisibility());
		assertTrue(AppRunner.init.isFinishing());
		assertEquals(TztWebHttpServer.getServerAddrPort() + "/sjkh/index.htm", main.m_vTztWebView.getUrl());
	}

	@Test
	public void olderVersionIsOfferedTheUpdate() {
		AppRunner.server().command("version 2.0");
		TztInitActivity init = Robolectric.buildActivity(TztInitActivity.class).setup().get();
		AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		AppRunner.server().command("version 0");
		assertEquals("发现新版本 2.0", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idleUntil(() -> true);
		Intent view = shadowOf(init).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:17788/update", view.getDataString());
	}
}

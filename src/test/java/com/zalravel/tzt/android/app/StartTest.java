package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.R;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsGuideThenMainScreenWithStartPage() {
		MainActivity main = AppRunner.start();
		assertEquals(View.VISIBLE, AppRunner.init.findViewById(R.id.tztviewflow).getVisibility());
		assertTrue(AppRunner.init.isFinishing());
		assertEquals(TztWebHttpServer.getServerAddrPort() + "/sjkh/index.htm", main.m_vTztWebView.getUrl());
	}
}

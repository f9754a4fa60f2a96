/*
 * Covers the first start and the update offer. On first start the init screen shows its guide and
 * finishes, the main screen loads the start page, and CrcMap.dat lists each copied page with its
 * CRC32. With the server reporting version 2.0, init must show an update dialog whose confirm
 * button opens the update address in a view intent.
 */
package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.R;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsGuideThenMainScreenWithStartPage() throws Exception {
		MainActivity main = AppRunner.start();
		assertEquals(View.VISIBLE, AppRunner.init.findViewById(R.id.tztviewflow).getVisibility());
		assertTrue(AppRunner.init.isFinishing());
		assertEquals(TztWebHttpServer.getServerAddrPort() + "/sjkh/index.htm", main.m_vTztWebView.getUrl());
		// the copied pages' checksums, and a setting the config lacks reads as false
		CRC32 crc = new CRC32();
		crc.update(Files.readAllBytes(new File(main.getFilesDir(), "sjkh/index.htm").toPath()));
		String map = new String(Files.readAllBytes(new File(main.getFilesDir(), "CrcMap.dat").toPath()));
		// Entries read path=CRC32 in decimal, then CRLF.
		assertTrue(map, map.contains("/sjkh/index.htm=" + crc.getValue() + "\r\n"));
		assertFalse(main.record.GetBooleanValueByName("maxcount=1\r\n", "tztnokillprocess"));
	}

	@Test
	public void olderVersionIsOfferedTheUpdate() {
		AppRunner.server().command("version 2.0");
		// The version is set before the init screen is built, since its check runs during start.
		TztInitActivity init = Robolectric.buildActivity(TztInitActivity.class).setup().get();
		AppRunner.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reset as soon as the dialog is up, so later starts are not offered the update.
		AppRunner.server().command("version 0");
		assertEquals("发现新版本 2.0", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRunner.idleUntil(() -> true);
		Intent view = shadowOf(init).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:17788/update", view.getDataString());
	}
}

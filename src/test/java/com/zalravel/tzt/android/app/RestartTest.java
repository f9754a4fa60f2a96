/*
 * Plays a restart after an uncaught exception. TztRestartActivity must finish and start the main
 * screen with restart set to 1, and the main screen opens on the start page. Back there finishes
 * it and leaves tztconfig.ini holding exactly maxcount=1 and CRLF.
 */
package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
	@Test
	public void restartActivityOpensMainScreenOnStartPageWhereBackSavesConfig() throws Exception {
		// Started first so that AppRunner.init is there to give the context below.
		AppRunner.start();
		Intent crash = new Intent(AppRunner.init.getApplicationContext(), TztRestartActivity.class);
		crash.putExtra("restarttype", "uncaughtexception").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		TztRestartActivity restart = Robolectric.buildActivity(TztRestartActivity.class, crash).setup().get();
		AppRunner.idleUntil(() -> restart.isFinishing());
		Intent next = shadowOf(restart).getNextStartedActivity();
		assertEquals("1", next.getStringExtra("restart"));
		// Robolectric only records the started intent, so the main screen is built from it by
		// hand.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		AppRunner.idleUntil(() -> true);
		assertEquals(TztWebHttpServer.getServerAddrPort() + "/sjkh/index.htm", main.m_vTztWebView.getUrl());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		// The whole file must be this one line.
		assertEquals("maxcount=1\r\n", new String(Files.readAllBytes(new File(main.getFilesDir(), "tztconfig.ini").toPath())));
	}
}

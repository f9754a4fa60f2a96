/*
 * A single test that runs the app for a set time and saves screenshots. It shows either the
 * co-work screen alone, or the full first start with the guide and main screens. It then keeps
 * pumping the main looper until app.seconds pass, 60 by default.
 */
package com.zalravel.lxsckh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The app's start (README): -Dapp.seconds=N stays up N s, -Dapp.screen=cowork opens the co-work screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void run() throws Exception {
		if ("cowork".equals(System.getProperty("app.screen")))
			png(Robolectric.buildActivity(com.selmelin.cowork.MainActivity.class).setup().get(), "cowork");
		else {
			MainActivity main = AppRunner.start();
			// Prints the local web server address and the page the main web view shows.
			System.out.println("web server " + TztWebHttpServer.getServerAddrPort() + ", page " + main.m_vTztWebView.getUrl());
			png(AppRunner.init, "guide");
			png(main, "main");
		}
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 60);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Idling every 100 ms keeps posted work running until the time is up.
			Thread.sleep(100);
		}
		System.out.println("app stopped");
	}

	private static void png(Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		// Draws the decor view into an ARGB bitmap of the same size; NATIVE graphics mode renders
		// real pixels.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		// The path is relative to the working directory.
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + f.getAbsolutePath());
	}
}

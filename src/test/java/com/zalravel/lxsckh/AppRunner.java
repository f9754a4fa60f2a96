/*
 * Helpers that run the app's first start under Robolectric. server starts the account server on
 * two ports, idleUntil pumps the main looper while polling a condition, and start goes from the
 * init activity through the guide pages to the main activity. start keeps the init activity in
 * init so it can be captured later.
 */
package com.zalravel.lxsckh;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.app.TztInitActivity;
import com.zalravel.tzt.android.widget.viewflow.ViewFlow;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import accountserver.AccountServer;

/** Runs the app as a user starts it, under Robolectric, against the account-server stand-in. */
public class AppRunner {
	public static TztInitActivity init;

	public static AccountServer server() {
		return AccountServer.start(17788, 17789);
	}

	/** Runs the main looper until cond holds (10 s at most); false if it never did. */
	public static boolean idleUntil(BooleanSupplier cond) {
		// 500 rounds with a 20 ms sleep give the 10 s bound; an interrupt ends the wait with
		// false.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * The first start: splash and balance request, the guide pages after the wait, the start button
	 * on the last page; returns the main screen once the pages are copied.
	 */
	public static MainActivity start() {
		try {
			server();
		} catch (IllegalStateException e) { // port taken: the server program runs, the app uses it
			System.out.println("using the running " + e.getMessage());
		}
		init = Robolectric.buildActivity(TztInitActivity.class).setup().get();
		final File index = new File(init.getFilesDir(), "sjkh/index.htm");
		idleUntil(() -> index.exists());
		// Moves the looper clock on 6 s so the delayed switch to the guide pages fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		ViewFlow flow = init.findViewById(R.id.tztviewflow);
		// Jumps straight to the last guide page, whose second child is the start button clicked
		// next.
		flow.setSelection(flow.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		((ViewGroup) flow.getSelectedView()).getChildAt(1).performClick();
		// Under Robolectric the click only records the intent, so the main activity is built from
		// it here.
		Intent next = shadowOf(init).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}
}

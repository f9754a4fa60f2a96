/*
 * Tests the video witness flow. A 10050 link makes the main screen start the video activity for
 * result, commands to the test server play the witness joining, failing, passing or leaving, and
 * every wait-status text is kept in texts. The one test runs three rounds on the shared fields:
 * fail then leave, pass on retry, and leave with the server stopped. In that last round a failed
 * status query must be repeated on the 10 s tick, not at once.
 */
package com.zalravel.lxsckh.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoWitnessTest {
	MainActivity main;
	TztAnyChatVideoActivity video;
	/**
	 * Texts the wait-status view has taken, in order; open() clears it each round.
	 */
	final List<String> texts = new ArrayList<String>();

	// the polling Timer ticks every 10 s of real time
	static boolean await(BooleanSupplier c) {
		// Two idleUntil runs, so a condition that needs one more tick still has time.
		return AppRunner.idleUntil(c) || AppRunner.idleUntil(c);
	}

	/** The page's 10050 link up to the video room, where the applicant waits for a witness. */
	ShadowActivity.IntentForResult open(String cardId) {
		CertificateTest.click(main, "http://action:10050?CardId=" + cardId + "&fullName=%E5%BC%A0%E4%B8%89&MobileNo=13800000000&userid=u1"
				+ "&urltrue=%2Fsjkh%2Fnext.htm%3Fr%3Dok&urlfalse=%2Fsjkh%2Fnext.htm%3Fr%3Dfail");
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(102, req.requestCode);
		// Built from the very intent the main screen started, so its extras reach the activity.
		video = Robolectric.buildActivity(TztAnyChatVideoActivity.class, req.intent).setup().get();
		texts.clear();
		((TextView) video.findViewById(R.id.tztvideoviewwait_waitstatus_text)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
			public void onTextChanged(CharSequence s, int a, int b, int c) {}
			// Every change is kept, so a status that is soon overwritten can still be asserted.
			public void afterTextChanged(Editable s) {
				texts.add(s.toString());
			}
		});
		assertTrue(await(() -> texts.contains("等待视频见证人开启视频，请稍候......")));
		assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("请求视频见证中") && t.contains("预约客服")));
		AppRunner.server().command("join");
		assertTrue(await(() -> video.findViewById(R.id.tztvideoviewshow_layout).getVisibility() == View.VISIBLE));
		assertTrue(video.anychat.IsOpenLocalVideo());
		return req;
	}

	void backToMain(ShadowActivity.IntentForResult req, String page) {
		// Robolectric does not pass the result between activities built apart, so it is handed to
		// main by hand.
		assertTrue(await(video::isFinishing));
		ShadowActivity sv = shadowOf(video);
		assertEquals(Activity.RESULT_OK, sv.getResultCode());
		shadowOf(main).receiveResult(req.intent, sv.getResultCode(), sv.getResultIntent());
		assertTrue(CertificateTest.loaded(main, page));
	}

	@Test
	public void witnessFailsAndLeavesThenPassesOnRetry() throws Exception {
		main = AppRunner.start();
		ShadowActivity.IntentForResult req = open("110101199001011234");
		// fail carries the reason, which must show as the status while the wait layout stays.
		AppRunner.server().command("fail 证件不清晰");
		assertTrue(await(() -> texts.contains("证件不清晰")));
		assertEquals(View.VISIBLE, video.findViewById(R.id.tztvideoviewwait_layout).getVisibility());
		AppRunner.server().command("leave");
		backToMain(req, "/sjkh/next.htm?r=fail");

		Thread.sleep(1100); // a second 10050 within 1 s is ignored
		req = open("110101199001011234");
		AppRunner.server().command("pass");
		backToMain(req, "/sjkh/next.htm?r=ok");

		// the witness leaves while the server is down: the status query goes again every 10 s
		Thread.sleep(1100);
		open("110101199202022222");
		AppRunner.server().command("leave");
		// Waits for getCheckUserID to empty, so the leave is taken in before the server stops.
		while (video.anychat.getCheckUserID().length > 0)
			Thread.sleep(20);
		AppRunner.server().stop();
		try {
			LongSupplier errors = () -> texts.stream().filter(t -> t.startsWith("connect ")).count();
			assertTrue(AppRunner.idleUntil(() -> errors.getAsLong() > 0));
			// Over a further second no new error may appear, so a failed query is not retried at
			// once.
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			long n = errors.getAsLong();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(n, errors.getAsLong());
			// Moving the looper on 10 s must bring the next query and with it a new error.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			assertTrue(AppRunner.idleUntil(() -> errors.getAsLong() > n));
		} finally {
			AppRunner.server();
		}
	}
}

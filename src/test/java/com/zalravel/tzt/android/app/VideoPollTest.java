/*
 * Points the video activity's link at a local socket, starts a status check for an id, and reads
 * the one request frame to see that IphoneKey carries the activity's hashCode. onCheckEnd runs in
 * finally, so the polling stops even when the assert fails.
 */
package com.zalravel.tzt.android.app;

import static org.junit.Assert.assertEquals;

import com.zalravel.tzt.android.widget.webserver.TztWebHttpServerTest;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoPollTest {
	@Test
	public void witnessPollingSendsTheKeyOfTheApplication() throws Exception {
		TztVideoBaseActivity video = Robolectric.buildActivity(TztVideoBaseActivity.class).setup().get();
		try (ServerSocket ss = new ServerSocket(0)) {
			video.record.UpdateLinkAddr("127.0.0.1:" + ss.getLocalPort());
			video.OnCheckBegin("110101199001011234");
			try (Socket so = ss.accept()) {
				assertEquals(video.hashCode() + "", TztWebHttpServerTest.exchange(so, "T1").get("IphoneKey"));
			}
		} finally {
			video.onCheckEnd();
		}
	}
}

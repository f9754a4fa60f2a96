/*
 * Robolectric tests of Link and Request against the local account server on port 17788. They cover
 * answer field lookup, errors from unreachable or silent servers, failover across a host list, and
 * a balance answer repointing the trade link. Answer records whichever callback arrives, and send
 * pumps the main looper until it does.
 */
package TztNetWork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Looper;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.tzt.android.app.TztInitActivity;
import com.zalravel.tzt.android.base.TztResourceInitData;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkTest {
	static class Answer implements CallBackInterface {
		HS2013 req, ans;
		String err;
		boolean main;

		public void OnError(Object Owner, HS2013 Req, String ErrorMsg) {
			err = ErrorMsg;
			// Errors are also recorded through OnAns with no answer, so send sees req set in both
			// cases.
			OnAns(Owner, Req, null);
		}

		public void OnAns(Object Owner, HS2013 Req, HS2013 Ans) {
			req = Req;
			ans = Ans;
			main = Looper.myLooper() == Looper.getMainLooper();
		}
	}

	static Answer send(Link link, int action) {
		Answer a = new Answer();
		Request r = new Request(link, action, a);
		r.SendReq();
		assertTrue(AppRunner.idleUntil(() -> a.req != null));
		assertSame(r, a.req);
		assertTrue(a.main);
		return a;
	}

	static int freePort() throws IOException {
		// Binding port 0 yields a free port, which is closed at once, so a later connect to it is
		// normally refused.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	public void answerNamesAreCaseInsensitiveAndAbsentValuesFallBack() {
		AppRunner.server();
		HS2013 ans = send(new Link(null, "127.0.0.1", 17788, 0), 2).ans;
		// Names match regardless of case: errorNo finds ErrorNo, and SERVER gives the address and
		// port the server reports.
		assertEquals(0, ans.GetInt("errorNo", -9));
		assertEquals("127.0.0.1:17788", ans.GetString("SERVER"));
		// A missing field gives null as text, 0 as an int, or the given default; Server holds
		// text, so GetInt also falls back to 5.
		assertNull(ans.GetString("UpdateSign"));
		assertEquals("-", ans.GetString("UpdateSign", "-"));
		assertEquals(0, ans.GetInt("UpdateSign"));
		assertEquals(5, ans.GetInt("UpdateSign", 5));
		assertEquals(5, ans.GetInt("Server", 5));
	}

	@Test
	public void unreachableOrSilentServerGivesOnErrorWithReason() throws Exception {
		Answer a = send(new Link(null, "127.0.0.1", freePort(), 0), 2);
		assertNull(a.ans);
		assertTrue(a.err, a.err.startsWith("connect 127.0.0.1 failed"));
		try (ServerSocket ss = new ServerSocket(0)) {
			new Thread(() -> {
				try {
					// Accepts one connection and closes it without replying, which produces the
					// no-answer error.
					ss.accept().close();
				} catch (IOException e) {
				}
			}).start();
			assertEquals("no answer from the server", send(new Link(null, "127.0.0.1", ss.getLocalPort(), 0), 2).err);
		}
	}

	@Test
	public void failsOverPastARefusingEntry() throws Exception {
		AppRunner.server();
		// Hosts are separated by semicolons: the first has its own refused port, the second uses
		// the default 17788, and the call succeeds through the second.
		Link link = new Link(null, "127.0.0.1:" + freePort() + ";127.0.0.1", 17788, 0);
		assertEquals(0, new Request(link, 2, null).SendReqSync().GetInt("ErrorNo", -9));
	}

	@Test
	public void balanceAnswerRepointsTheTradeLink() throws Exception {
		AppRunner.server();
		SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("config.cfg", 0);
		// Stores a refusing trade host, then expects the init activity's balance answer to replace
		// it with the running server.
		sp.edit().putString("tztJyHost", "127.0.0.1:" + freePort()).commit();
		Robolectric.buildActivity(TztInitActivity.class).setup();
		assertTrue(AppRunner.idleUntil(() -> "127.0.0.1:17788".equals(sp.getString("tztJyHost", ""))));
		assertEquals(0, send(TztResourceInitData.getInstance().getLink(), 2).ans.GetInt("ErrorNo", -9));
	}
}

/*
 * Tests the app's local HTTP server: pages and the 404, the 40905 upload answer, the frame a
 * reqxml call sends to the link address, and the reqlocal values, plus the hardware number when
 * Wi-Fi gives no MAC. For the frame check the link address points at a local ServerSocket, where
 * exchange() reads each request and answers with a token. The test thus sees the exact fields, and
 * that a token answered once goes out with the next request.
 */
package com.zalravel.tzt.android.widget.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.zalravel.lxsckh.AppRunner;
import com.zalravel.lxsckh.android.app.MainActivity;
import com.zalravel.tzt.android.base.TztResourceInitData;
import com.zalravel.tzt.android.struct.TztHardNo;

import TztNetWork.Link;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TztWebHttpServerTest {
	/**
	 * Status of the last get(), checked after each call.
	 */
	private int m_nCode;

	private String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TztWebHttpServer.getServerAddrPort() + path).openConnection();
		m_nCode = c.getResponseCode();
		// Codes of 400 and up carry their body on the error stream; getInputStream would throw.
		try (InputStream is = m_nCode < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void servesPagesForwardsReqxmlAndAnswersLocalValues() throws Exception {
		MainActivity main = AppRunner.start();
		assertTrue(get("/sjkh/index.htm").contains("<h3>手机开户</h3>"));
		assertEquals(200, m_nCode);
		assertTrue(get("/sjkh/none.htm").contains("404 页面不存在"));
		assertEquals(404, m_nCode);

		byte[] pic = "picture bytes".getBytes();
		Files.write(new File(main.getFilesDir(), "sjkh/t.jpg").toPath(), pic);
		// | is sent as %7C; the answer counts the file's bytes, 13 here.
		JSONObject ans = new JSONObject(get("/reqxml?action=40905&tztfiledata=imgdata%7Csjkh/t.jpg"));
		assertEquals("0", ans.getString("ERRORNO"));
		assertEquals("上传成功 " + pic.length + "字节", ans.getString("ERRORMESSAGE"));

		// the common fields and the placeholder as they reach the wire, the Token kept for the next request
		try (ServerSocket ss = new ServerSocket(0)) {
			TztResourceInitData.getInstance().UpdateLinkAddr("127.0.0.1:" + ss.getLocalPort());
			String q = "/reqxml?action=2&MobileNo=13900000000&mobile=($mobilecode)";
			// Both gets run off the test thread, since each waits for exchange() to answer on the
			// socket.
			CompletableFuture<String> page = CompletableFuture.supplyAsync(() -> {
				try {
					// The second request sends MobileNo empty, yet it reaches the wire as
					// 13900000000, with Token T1 from the first answer.
					return get(q) + get("/reqxml?action=2&MobileNo=");
				} catch (Exception e) {
					return e.toString();
				}
			});
			try (Socket so = ss.accept()) {
				Map<String, String> req = exchange(so, "T1");
				assertEquals("2", req.get("Action"));
				assertEquals("13900000000", req.get("mobile"));
				// The ($mobilecode) marker and MobileCode both take the MobileNo value.
				assertEquals("13900000000", req.get("MobileCode"));
				assertEquals("android", req.get("MobileType"));
				assertEquals("lxsckh", req.get("cfrom"));
				assertEquals("android", req.get("tfrom"));
				assertEquals(TztResourceInitData.HARDNO.get_HardNo(), req.get("op_station"));
				assertEquals("", req.get("Token"));
				req = exchange(so, "T2");
				assertEquals("T1", req.get("Token"));
				assertEquals("13900000000", req.get("MobileNo"));
			}
			assertEquals("{\"TOKEN\":\"T1\"}{\"TOKEN\":\"T2\"}", page.get());
		}

		TztResourceInitData.m_nGPSX = "121.47";
		TztResourceInitData.m_nGPSY = "31.23";
		ans = new JSONObject(get("/reqlocal?tztgpsx=&tztgpsy=&upversion=&localversion="));
		assertEquals("121.47", ans.getString("TZTGPSX"));
		assertEquals("31.23", ans.getString("TZTGPSY"));
		assertEquals("1.0", ans.getString("UPVERSION"));
		assertEquals(main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName, ans.getString("LOCALVERSION"));
	}

	@Test
	public void hardNoWithWifiOff() {
		Context c = RuntimeEnvironment.getApplication();
		// A null MAC must give an empty mac, not null or an exception.
		shadowOf(((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress(null);
		TztHardNo hardNo = new TztHardNo(c);
		hardNo.getHardGjscNo();
		assertEquals("", hardNo.get_macadd());
	}

	/** Reads one request frame, answers with the token; returns the request's pairs. */
	public static Map<String, String> exchange(Socket so, String token) throws Exception {
		DataInputStream is = new DataInputStream(so.getInputStream());
		// A frame is a 4-byte length, then pairs: a 2-byte name length, the name, a 4-byte value
		// length and the value, all in UTF-8.
		byte[] b = new byte[4];
		is.readFully(b);
		b = new byte[Link.getInt(b, 0, 4)];
		is.readFully(b);
		Map<String, String> req = new HashMap<String, String>();
		// Inside the loop i moves past the name length and name; the step then moves 4 + n past
		// the value, e.g. Action, n = 6: the name is at i+2, i += 8, and the value is at i+4.
		for (int i = 0, n; i < b.length; i += 4 + n) {
			n = Link.getInt(b, i, 2);
			String name = new String(b, i + 2, n, StandardCharsets.UTF_8);
			i += 2 + n;
			n = Link.getInt(b, i, 4);
			req.put(name, new String(b, i + 4, n, StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// One pair: name length 5 as two little-endian bytes, then Token, then a value length
		// fixed at 2, so the token must be two bytes, as T1 and T2 are.
		byte[] body = ("\5\0Token\2\0\0\0" + token).getBytes(StandardCharsets.UTF_8);
		// Body length as one low byte and three zeros, so the body must stay under 256 bytes; here
		// it is 2 + 5 + 4 + 2 = 13.
		os.write(new byte[] { (byte) body.length, 0, 0, 0 });
		os.write(body);
		so.getOutputStream().write(os.toByteArray());
		return req;
	}
}

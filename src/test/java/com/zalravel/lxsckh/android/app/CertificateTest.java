/*
 * Drives the certificate links of the main screen end to end. Each link goes straight to the web
 * view's client, the outcome is read from the page that loads, and the app's local server is asked
 * for a signature and its check. The test runs in order: an empty card id is refused, a full
 * request stores a certificate, its CMS signature is checked and then verified by action 40906 in
 * two forms, and a 10052 link replaces the certificate for another id.
 */
package com.zalravel.lxsckh.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.itrus.raapi.implement.ClientForAndroid;
import com.zalravel.lxsckh.AppRunner;
import com.zalravel.tzt.android.widget.webserver.TztWebHttpServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CertificateTest {
	/**
	 * Shared query tail. The urltrue and urlfalse values are URL-encoded pages the app loads on
	 * success or failure, e.g. %2Fsjkh%2Fnext.htm%3Fr%3Dok is /sjkh/next.htm?r=ok.
	 */
	static final String ARGS = "&tztcerttype=0&urltrue=%2Fsjkh%2Fnext.htm%3Fr%3Dok&urlfalse=%2Fsjkh%2Fnext.htm%3Fr%3Dfail";

	/**
	 * Passes url to the client's shouldOverrideUrlLoading, so the app's link handling runs without
	 * a page.
	 */
	static void click(MainActivity main, String url) {
		WebView wv = main.m_vTztWebView.getCurWebView();
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, url);
	}

	static JSONObject get(String path) throws Exception {
		try (InputStream in = new URL(TztWebHttpServer.getServerAddrPort() + path).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * True once the current tag is the server address plus page; callers assert the result of
	 * idleUntil.
	 */
	static boolean loaded(MainActivity main, String page) {
		return AppRunner.idleUntil(() -> (TztWebHttpServer.getServerAddrPort() + page).equals(main.m_vTztWebView.getCurrWebTag()));
	}

	@Test
	public void emptyCardIdRefusedThenCertificateIssuedSignsWhatTheServerVerifies() throws Exception {
		MainActivity main = AppRunner.start();
		click(main, "http://action:10053?CardId=" + ARGS);
		assertTrue(loaded(main, "/sjkh/next.htm?r=fail"));
		assertEquals("身份证号不能为空！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// a stored key-store name without a certificate behind it still asks for one
		main.onSaveDataToSharedPreferences(main.formatCERName("KeyStorePwd", "0"), main.formatCERName("KeyStorePwd", "0"));
		click(main, "http://action:10053?CardId=110101199001011234&fullName=%E5%BC%A0%E4%B8%89&MobileNo=13800000000&userid=u1" + ARGS);
		assertTrue(loaded(main, "/sjkh/next.htm?r=ok"));
		String sn = main.getDataFromSharedPreferences(main.formatCERName("cert_sn", "0"));
		assertTrue(main.getDataFromSharedPreferences(main.formatCERName("cert_dn", "0")).contains("110101199001011234"));
		// A nonzero answer for "1234" shows that this is not the stored user PIN.
		assertTrue(new ClientForAndroid(main).VerifyUserPIN("", "1234", 0) != 0);
		// No log message may hold the card id or the phone number.
		for (ShadowLog.LogItem l : ShadowLog.getLogs())
			assertFalse(l.msg, l.msg.contains("110101199001011234") || l.msg.contains("13800000000"));
		String sig = get("/reqsignature?tztcerttype=0&text=abc").getString("TEXT");
		CMSSignedData cms = new CMSSignedData(Base64.decode(sig));
		SignerInformation si = cms.getSignerInfos().getSigners().iterator().next();
		assertEquals(NISTObjectIdentifiers.id_sha256.getId(), si.getDigestAlgOID());
		X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(si.getSID()).iterator().next();
		assertEquals(2048, ((RSAPublicKey) new JcaX509CertificateConverter().getCertificate(cert).getPublicKey()).getModulus().bitLength());
		// The base64 signature is URL-encoded, since a bare + in a query would arrive as a space.
		JSONObject ans = get("/reqxml?action=40906&original=abc&cert_sn=" + sn + "&signature=" + URLEncoder.encode(sig, "UTF-8"));
		assertEquals(ans.toString(), "0", ans.getString("ERRORNO"));
		// Here the request carries no signature of its own, only the ($signature) and @tzt@
		// markers, and it must still verify.
		ans = get("/reqxml?action=40906&tztcerttype=0&trans=@tzt@&original=abc&signature=($signature)");
		assertEquals(ans.toString(), "0", ans.getString("ERRORNO"));

		click(main, "http://action:10052?CardId=110101199202022222" + ARGS);
		assertTrue(AppRunner.idleUntil(() -> main.getDataFromSharedPreferences(main.formatCERName("cert_dn", "0")).contains("110101199202022222")));
	}
}

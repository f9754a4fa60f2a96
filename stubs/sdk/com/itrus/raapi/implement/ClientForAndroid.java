// Stand-in for the vendor certificate client SDK (not the vendor's code): a working replacement on
// BouncyCastle. Files under getFilesDir()/tztcert: admin.pin, user.pin, key.p8 (the key pair of the
// last GenCSR, PKCS#8), <serial>.cer + <serial>.p8 per imported certificate and its key.
package com.itrus.raapi.implement;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.encoders.Base64;

public class ClientForAndroid {
	private static final Provider BC = new BouncyCastleProvider();
	private final File m_fDir;
	private String m_sLastErr = "";
	private boolean m_bUserLogin = false;

	public ClientForAndroid(Context context) {
		m_fDir = new File(context.getFilesDir(), "tztcert");
		m_fDir.mkdirs();
	}

	/** The licence check: no licence is accepted, so it always refuses. */
	public int SetLicense(String license) {
		return fail("license refused");
	}

	public String GetLastErrInfo() {
		return m_sLastErr;
	}

	/** Sets the admin PIN; once set, the old one must be given. */
	public int CSetAdminPIN(String oldPin, String newPin, int flag) {
		String s = read("admin.pin");
		if (s != null && !s.equals(oldPin))
			return fail("admin PIN wrong");
		return write("admin.pin", newPin);
	}

	public int CInitUserPIN(String adminPin, String userPin) {
		String s = read("admin.pin");
		if (s == null || !s.equals(adminPin))
			return fail("admin PIN wrong or not set");
		return write("user.pin", userPin);
	}

	public int VerifyUserPIN(String container, String userPin, int flag) {
		String s = read("user.pin");
		m_bUserLogin = s != null && s.equals(userPin);
		return m_bUserLogin ? 0 : fail("user PIN wrong or not set");
	}

	/** Makes a new key pair (kept as key.p8) and returns its PKCS#10 request in base64, "" on failure. */
	public String GenCSR(String cn, String idNo, String email, String ou, String o, int bits, String alg) {
		if (!m_bUserLogin) {
			fail("user PIN not verified");
			return "";
		}
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(alg);
			g.initialize(bits);
			KeyPair kp = g.generateKeyPair();
			X500NameBuilder nb = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, cn)
					.addRDN(BCStyle.OU, ou).addRDN(BCStyle.O, o).addRDN(BCStyle.E, email);
			ContentSigner signer = new JcaContentSignerBuilder("SHA1withRSA").setProvider(BC).build(kp.getPrivate());
			byte[] p10 = new JcaPKCS10CertificationRequestBuilder(nb.build(), kp.getPublic()).build(signer).getEncoded();
			writeBytes("key.p8", kp.getPrivate().getEncoded());
			return Base64.toBase64String(p10);
		} catch (Exception e) {
			fail("GenCSR: " + e);
			return "";
		}
	}

	/** Stores a base64 DER certificate whose public key is that of the last GenCSR. */
	public int ImportCert(String container, String cert) {
		try {
			X509Certificate x = toCert(Base64.decode(cert));
			byte[] key = readBytes("key.p8");
			if (!((RSAKey) x.getPublicKey()).getModulus().equals(((RSAKey) toKey(key)).getModulus()))
				return fail("certificate does not match the key");
			String id = x.getSerialNumber().toString(16).toUpperCase();
			writeBytes(id + ".p8", key);
			writeBytes(id + ".cer", x.getEncoded());
			return 0;
		} catch (Exception e) {
			return fail("ImportCert: " + e);
		}
	}

	/** Ids of the stored certificates (the filters are not used). */
	public String[] FilterCert(String issuer, String subject, String sn, int start, int count) {
		ArrayList<String> ay = new ArrayList<String>();
		String[] names = m_fDir.list();
		if (names != null)
			for (String s : names)
				if (s.endsWith(".cer"))
					ay.add(s.substring(0, s.length() - 4));
		String[] r = ay.toArray(new String[0]);
		Arrays.sort(r);
		return r;
	}

	public certInfo GetCertAttribute(String id) {
		try {
			certInfo ci = new certInfo();
			ci.SerialNumber = toCert(readBytes(id + ".cer")).getSerialNumber().toString(16).toUpperCase();
			return ci;
		} catch (Exception e) {
			fail("GetCertAttribute: " + e);
			return null;
		}
	}

	/** Signs with the certificate's key: mode 0 raw signature, 1 attached PKCS#7, 2 detached; base64, "" on failure. */
	public String SignMessageBYTE(byte[] data, String id, String alg, int mode) {
		try {
			X509Certificate x = toCert(readBytes(id + ".cer"));
			PrivateKey key = toKey(readBytes(id + ".p8"));
			String sAlg = alg + "withRSA";
			if (mode == 0) {
				Signature sig = Signature.getInstance(sAlg);
				sig.initSign(key);
				sig.update(data);
				return Base64.toBase64String(sig.sign());
			}
			if (mode != 1 && mode != 2) {
				fail("unknown sign mode " + mode);
				return "";
			}
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(BC).build())
					.build(new JcaContentSignerBuilder(sAlg).setProvider(BC).build(key), x));
			gen.addCertificate(new JcaX509CertificateHolder(x));
			return Base64.toBase64String(gen.generate(new CMSProcessableByteArray(data), mode == 1).getEncoded());
		} catch (Exception e) {
			fail("SignMessageBYTE: " + e);
			return "";
		}
	}

	private int fail(String err) {
		m_sLastErr = err;
		return -1;
	}

	private static X509Certificate toCert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private static PrivateKey toKey(byte[] p8) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(p8));
	}

	private String read(String name) {
		try {
			return new String(readBytes(name), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return null;
		}
	}

	private int write(String name, String text) {
		try {
			writeBytes(name, text.getBytes(StandardCharsets.UTF_8));
			return 0;
		} catch (IOException e) {
			return fail("write " + name + ": " + e);
		}
	}

	private byte[] readBytes(String name) throws IOException {
		File f = new File(m_fDir, name);
		byte[] b = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		try {
			in.readFully(b);
		} finally {
			in.close();
		}
		return b;
	}

	private void writeBytes(String name, byte[] b) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(m_fDir, name));
		try {
			out.write(b);
		} finally {
			out.close();
		}
	}
}

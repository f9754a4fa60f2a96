// Stand-in for the broker's account server and its witness video room, used by the start and the tests: its in-memory test CA.
package accountserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/** Self-signed CA made at start; signs PKCS#10 requests and checks CMS signatures of its certificates. */
class CertAuthority {
	private static final long YEAR = 365L * 24 * 3600 * 1000;
	private final SecureRandom m_Random = new SecureRandom();
	private final KeyPair m_Key;
	private final X500Name m_Name = new X500Name("CN=Account Server Test CA,O=Stand-in,C=CN");
	private final X509CertificateHolder m_Cert;
	private final ContentSigner m_Signer;
	/** issued certificates by serial */
	final Map<BigInteger, X509CertificateHolder> m_Issued = new ConcurrentHashMap<BigInteger, X509CertificateHolder>();

	CertAuthority() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048, m_Random);
		m_Key = g.generateKeyPair();
		m_Signer = new JcaContentSignerBuilder("SHA256withRSA").build(m_Key.getPrivate());
		long now = System.currentTimeMillis();
		m_Cert = new JcaX509v3CertificateBuilder(m_Name, BigInteger.ONE, new Date(now - 60000), new Date(now + 10 * YEAR),
				m_Name, m_Key.getPublic()).addExtension(Extension.basicConstraints, true, new BasicConstraints(true)).build(m_Signer);
	}

	/** 40901: certificate for the P10 with subject dn. */
	void issue(Map<String, String> req, Map<String, String> ans) throws Exception {
		String p10 = req.getOrDefault("p10", ""), dn = req.getOrDefault("dn", "");
		if (req.getOrDefault("cardid", "").length() <= 0)
			throw new IllegalArgumentException("身份证号不能为空");
		if (p10.length() <= 0 || dn.length() <= 0)
			throw new IllegalArgumentException("缺少证书请求 p10 或 dn");
		PKCS10CertificationRequest csr;
		try {
			csr = new PKCS10CertificationRequest(Base64.getMimeDecoder().decode(p10));
		} catch (Exception e) {
			throw new IllegalArgumentException("证书请求 p10 无法解析");
		}
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())))
			throw new IllegalArgumentException("证书请求 p10 签名无效");
		BigInteger sn = new BigInteger(63, m_Random).setBit(62);
		long now = System.currentTimeMillis();
		X509CertificateHolder cert = new X509v3CertificateBuilder(m_Name, sn, new Date(now - 60000), new Date(now + YEAR),
				new X500Name(dn), csr.getSubjectPublicKeyInfo())
				.addExtension(Extension.basicConstraints, true, new BasicConstraints(false)).build(m_Signer);
		m_Issued.put(sn, cert);
		String pem = Base64.getMimeEncoder(64, "\r\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded());
		ans.put("grid", dn + "\r\n-----BEGIN CERTIFICATE-----\r\n" + pem + "\r\n-----END CERTIFICATE-----\r\n");
		ans.put("cert_sn", sn.toString(16).toUpperCase());
		ans.put("cert_dn", dn);
		ans.put("ErrorMessage", "证书已签发 " + sn.toString(16).toUpperCase());
	}

	/** 40906: attached CMS signature over original, by a certificate this CA issued; null when valid, else the reason. */
	@SuppressWarnings("unchecked")
	String verify(String signature, String original, String certSn) {
		try {
			CMSSignedData sd = new CMSSignedData(Base64.getMimeDecoder().decode(signature));
			if (sd.getSignedContent() == null
					|| !Arrays.equals((byte[]) sd.getSignedContent().getContent(), original.getBytes(StandardCharsets.UTF_8)))
				return "签名内容与原文不符";
			for (SignerInformation si : sd.getSignerInfos().getSigners()) {
				for (Object o : sd.getCertificates().getMatches(si.getSID())) {
					X509CertificateHolder c = (X509CertificateHolder) o;
					if (!c.getIssuer().equals(m_Name) || !m_Issued.containsKey(c.getSerialNumber())
							|| !c.isSignatureValid(new JcaContentVerifierProviderBuilder().build(m_Cert)))
						return "签名证书不是本中心签发";
					if (certSn != null && certSn.length() > 0 && !certSn.equalsIgnoreCase(c.getSerialNumber().toString(16)))
						return "签名证书序列号不符";
					return si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(c)) ? null : "签名无效";
				}
			}
			return "签名中没有签名证书";
		} catch (Exception e) {
			return "签名无法解析: " + e.getMessage();
		}
	}
}

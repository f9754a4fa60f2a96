/*
 * Supplies certificate serial numbers, distinguished names, signatures, extra signature parameters
 * and stored values, looked up by certificate store or key.
 */
package com.zalravel.tzt.android.widget.webview;

import java.util.Map;

public interface TztWebViewRequestListener {

	public String getCertSN(String strCertStore);

	public String getCertDN(String strCertStore);

	public String getSignature(String sourceString, String strCertStore);
	
	public Map<String, String> getSignatureAddParam(String strCertStore);

	public String getLocalData(String strKey);
}

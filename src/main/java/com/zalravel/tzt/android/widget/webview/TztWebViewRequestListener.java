package com.zalravel.tzt.android.widget.webview;

import java.util.Map;

public interface TztWebViewRequestListener {

	public String getCertSN(String strCertStore);

	public String getCertDN(String strCertStore);

	public String getSignature(String strCertStore, String sourceString);
	
	public Map<String, String> getSignatureAddParam(String sourceString);

	public String getLocalData(String strPageId);
}

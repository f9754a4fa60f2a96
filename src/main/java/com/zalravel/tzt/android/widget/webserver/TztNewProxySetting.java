/*
 * Sets or removes the JVM-wide http and https proxy system properties in one static call; the
 * WebView argument is never read.
 */
package com.zalravel.tzt.android.widget.webserver;

import android.webkit.WebView;

public class TztNewProxySetting {

	public TztNewProxySetting() {
	}

	// Sets (or, with an empty host, clears) the process-wide Java proxy properties; the WebView engine
	// itself may ignore them, as there is no per-view proxy without extra libraries.
	public static void setProxy(WebView webView, String host, int port) {
		String[] ayScheme = { "http", "https" };
		for (String sScheme : ayScheme) {
			// A null host clears the properties the same way an empty host does.
			if (host != null && host.length() > 0) {
				System.setProperty(sScheme + ".proxyHost", host);
				// The port is written as given, with no range check, so 0 or a negative value is
				// stored too.
				System.setProperty(sScheme + ".proxyPort", String.valueOf(port));
			} else {
				System.clearProperty(sScheme + ".proxyHost");
				System.clearProperty(sScheme + ".proxyPort");
			}
		}
	}
}

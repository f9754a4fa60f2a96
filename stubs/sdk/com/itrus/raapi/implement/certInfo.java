// Stand-in for the vendor certificate client SDK (not the vendor's code): attributes of a stored certificate.
package com.itrus.raapi.implement;

public class certInfo {
	/** Serial number in upper-case hex, the form the account server answers as cert_sn. */
	public String SerialNumber;
}

// Stand-in for the co-work agent SDK's camera description (not the vendor's code).
package com.selmelin.cowork;

public class AxIMCameraDeviceInfo {
	/** "Camera <index>, Facing front|back, Orientation <degrees>" */
	public String deviceUniqueName;
}

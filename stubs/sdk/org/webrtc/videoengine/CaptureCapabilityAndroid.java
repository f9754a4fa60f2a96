// Stand-in for the co-work agent SDK's capture capability type (not the vendor's code).
package org.webrtc.videoengine;

public class CaptureCapabilityAndroid {
	public int width = 0;
	public int height = 0;
	public int maxFPS = 0;
}

// Stand-in for the co-work agent SDK's message callback (not the vendor's code).
package com.selmelin.cowork;

public interface AxIMMessageListener {
	void HandleMessage(String msg, int code, int sub_code);
}

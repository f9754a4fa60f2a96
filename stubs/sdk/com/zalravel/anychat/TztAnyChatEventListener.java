// Stand-in for the video engine SDK's event interface (not the vendor's code): the events the video activity handles.
package com.zalravel.anychat;

public interface TztAnyChatEventListener
{
	void OnVideoConnectDis(int nErrorCode);

	void OnVideoConnect(boolean bSuccess);

	void OnVideoLogin(int nUserID, boolean bSuccess);

	void OnVideoBegin(int nVideoID, int nErrorNo);

	void OnVideoCheck(int nCheckUserID);

	void OnVideoOnLine(int[] nUserID, int nVideoID);

	void OnVideoCheckLeave(int nCheckLeaveUserID);
}

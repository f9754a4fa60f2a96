/*
 * Handler interface for web-page actions: photo, video and three share targets. Each gets the
 * action code, the raw parameter string and the parsed parameters, and returns a boolean. One more
 * method supplies extra upload parameters for image bytes.
 */
package com.zalravel.tzt.android.widget.webview;

import java.util.Map;

public interface TztWebViewAudioListener {

	public boolean onPhotograph(int nAction, String strUrlParam, Map<String, String> ayUrlParam);

	public boolean onOpenVideo(int nAction, String strUrlParam, Map<String, String> ayUrlParam);

	public Map<String, String> getUpLoadImageAddParam(byte[] bData);

	public boolean onShareWeiXin(int nAction, String strUrlParam, Map<String, String> ayUrlParam);

	public boolean onShareSinaWeiBo(int nAction, String strUrlParam, Map<String, String> ayUrlParam);

	public boolean onShareQQSpace(int nAction, String strUrlParam, Map<String, String> ayUrlParam);
}

/*
 * Four progress hooks; TztWebViewClientListener calls the page pair when a page starts and when it
 * finishes.
 */
package com.zalravel.tzt.android.widget.webview;

public interface TztWebViewProgressListener {

	public void StartProgress();

	public void StopProgress();

	public void StartPageProgress();

	public void StopPageProgress();
}

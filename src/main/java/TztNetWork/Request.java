package TztNetWork;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A request to the account server: its action is the pair "Action", the fields follow. */
public class Request extends HS2013 {
	public Link link;
	private CallBackInterface m_pCallBack;

	public Request(Link link, int action, CallBackInterface callBack) {
		this.link = link;
		m_pCallBack = callBack;
		SetString("Action", "" + action);
	}

	public void SetString(String name, String value) {
		SetValue(name, (value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
	}

	/** Blocking exchange on the link set at call time. */
	public HS2013 SendReqSync() throws IOException {
		if (link == null)
			throw new IOException("no link");
		return fromBody(link.Exchange(toBody()));
	}

	/** Exchange on a worker thread; OnAns / OnError come on the main looper. */
	public void SendReq() {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					HS2013 ans = null;
					String err = null;
					try {
						ans = SendReqSync();
					} catch (Exception e) {
						err = e.getMessage() != null ? e.getMessage() : e.toString();
					}
					if (m_pCallBack == null)
						return;
					final HS2013 pAns = ans;
					final String sErr = err;
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {
							if (pAns != null)
								m_pCallBack.OnAns(null, Request.this, pAns);
							else
								m_pCallBack.OnError(null, Request.this, sErr);
						}
					});
				} catch (Throwable e) {
					// a worker must never end with an uncaught exception
				}
			}
		}, "TztNetWork");
		t.setDaemon(true);
		t.start();
	}
}

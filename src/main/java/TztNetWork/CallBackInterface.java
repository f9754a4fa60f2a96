package TztNetWork;

/** Result of Request.SendReq, called on the main looper. */
public interface CallBackInterface {
	void OnError(Object Owner, HS2013 Req, String ErrorMsg);

	void OnAns(Object Owner, HS2013 Req, HS2013 Ans);
}

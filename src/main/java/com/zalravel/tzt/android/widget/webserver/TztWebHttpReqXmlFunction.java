/*
 * Callback pair: one method gets a Request, the other a Request with an HS2013 answer.
 */
package com.zalravel.tzt.android.widget.webserver;

import TztNetWork.HS2013;
import TztNetWork.Request;

public interface TztWebHttpReqXmlFunction {

	public void BeginReqXml(Request pReq);

	public void EndReqXml(Request pReq, HS2013 ansData);
}

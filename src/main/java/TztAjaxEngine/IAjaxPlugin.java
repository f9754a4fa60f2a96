package TztAjaxEngine;

/**
 * Answers the requests of one path of the local web server.
 */
public interface IAjaxPlugin {
	NanoHTTPD.Response GetResponse(NanoHTTPD.IHTTPSession session, NanoHTTPD.Parms parms, NanoHTTPD.Parms header, String body);
}

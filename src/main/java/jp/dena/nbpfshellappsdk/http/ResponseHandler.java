package jp.dena.nbpfshellappsdk.http;

/**
 * The same handler as {@link HttpResponseHandler}, under the name some callers use.
 */
public class ResponseHandler extends HttpResponseHandler {
}

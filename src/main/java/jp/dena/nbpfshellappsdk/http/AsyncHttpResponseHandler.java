package jp.dena.nbpfshellappsdk.http;

/**
 * The same handler as {@link HttpResponseHandler}, for {@link AsyncHttpClient#send}.
 */
public class AsyncHttpResponseHandler extends HttpResponseHandler {
}

/*
 * Adds send, which is execute taking the async handler type.
 */
package jp.dena.nbpfshellappsdk.http;

public class AsyncHttpClient extends HttpClient {

    public void send(HttpRequest request, AsyncHttpResponseHandler responseHandler) {
        execute(request, responseHandler);
    }
}

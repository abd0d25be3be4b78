package jp.dena.nbpfshellappsdk.http;

/**
 * Receives the outcome of a request on the looper that executed it. Exactly one of the
 * onSuccess / onFailure paths runs, then onFinish.
 */
public class HttpResponseHandler {

    /**
     * Called for a 2xx response. Does nothing here, so overriders may call super.
     */
    public void onSuccess(String content) {
    }

    /**
     * Called for a 2xx response; hands on to onSuccess(content).
     */
    public void onSuccess(String content, int statusCode) {
        // An override of this two-argument form that does not call super keeps onSuccess(content)
        // from running.
        onSuccess(content);
    }

    /**
     * A non-2xx response gives an HttpResponseException and the body ("" when empty); a request
     * that got no response gives the exception and null.
     */
    public void onFailure(Throwable error, String content) {
    }

    /**
     * Called once after onSuccess or onFailure.
     */
    public void onFinish() {
    }
}

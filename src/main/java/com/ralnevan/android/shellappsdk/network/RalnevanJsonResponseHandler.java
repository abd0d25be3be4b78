/*
 * Turns raw HTTP outcomes into JSON-aware callbacks for subclasses. onSuccess parses the body and
 * routes error-shaped objects, other objects, arrays and scalars to their own paths, while
 * onFailure and parse failures become onError with ErrorMap codes. In the base class every route
 * of onSuccess ends in onError; a subclass overrides onUnexpectedObject or onUnexpectedArray to
 * accept a payload, as RalnevanJsonRpcClient does. handleErrorObject and toHttpStatus turn
 * JSON-RPC style error objects into HTTP-like status codes.
 */
package com.ralnevan.android.shellappsdk.network;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.network.util.IFinishableReponseHandler;
import com.ralnevan.android.shellappsdk.util.ErrorMap;
import com.ralnevan.android.shellappsdk.util.Logger;

import jp.dena.nbpfshellappsdk.http.HttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public abstract class RalnevanJsonResponseHandler extends HttpResponseHandler {

    private Object delegate;

    //
    //  Overloadable Functions
    // --------------------------------------------------------------------------------------------------------------

    /**
     * onError
     *
     * @param error
     * @param json - error body (if any), may be null or an empty json object
     */
    public abstract void onError(RalnevanError error, JSONObject json);

    // Task Callback Methods
    // --------------------------------------------------------------------------------------------------------------

    @Override
    public void onSuccess(String response)
    {
        super.onSuccess(response);
        Logger.debug("RalnevanJsonHttpResponseHandler", "onSuccess");

        // Any JSON value is accepted here and the type checks decide the route; e.g.
        // {"success":false,"error":5,"error_msg":"x"} is flagged by isErrorResponse and becomes
        // onError with code 5 and message "x".
        try {
            Object jsonObj = parseJson(response);

            if (jsonObj instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) jsonObj;

                if (isErrorResponse(jsonObject)) {
                    if(jsonObject.has("error")){
                        int code = jsonObject.getInt("error");
                        String message = jsonObject.getString("error_msg");
                        this.onError(new RalnevanError(code, message), jsonObject);
                    }
                    else if(jsonObject.has("Error")){
                        JSONObject error = jsonObject.getJSONObject("Error");
                        int code = Integer.parseInt(error.getString("Code"));
                        String message = error.getString("Message");
                        this.onError(new RalnevanError(code, message), jsonObject);
                    }
                    else {
                        // An error flag with neither error field, e.g. {"success":false}, reports
                        // code 0 with the whole object as the message.
                        this.onError(new RalnevanError(0, jsonObject.toString()), jsonObject);
                    }
                    return;
                }
                // In the base class a non-error object is still reported as INVALID_DATA through
                // the overridable hook; subclasses override it to read the payload.
                onUnexpectedObject(jsonObject);
            } else if (jsonObj instanceof JSONArray) {
                onUnexpectedArray((JSONArray) jsonObj);
            } else {
                // A scalar or null body is as unexpected as an array, and is answered the same way.
                this.onError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received a scalar response")), new JSONObject());
            }
        } catch (JSONException e) {
            // Reached for malformed text and also for missing or mistyped fields inside an error
            // object, e.g. an "error" without "error_msg".
            Logger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: "+ response);
            this.onError(new RalnevanError(ErrorMap.SERVER_ERROR, e), new JSONObject());
        }
    }

    /**
     * @param response
     */
    public void onUnexpectedObject(JSONObject response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected object.");
        this.onError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")), response);
    }

    public void onUnexpectedArray(JSONArray response) {
        Logger.error("RalnevanJsonHttpResponseHandler", "onSuccess - got unexpected array.");
        try {
            // Wraps the array under the key "array" so onError still receives an object; if
            // wrapping fails an empty object is sent instead.
            this.onError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")),  new JSONObject().put("array", response));
        } catch (JSONException e) {
            this.onError(new RalnevanError(ErrorMap.INVALID_DATA, new RuntimeException("Unexpectedly received an object response")),  new JSONObject());
        }
    }

    /**
     * E.g. {"error":{"code":-32603,"message":"m"}} becomes onError(500, "m") with null JSON;
     * without an "error" object the code stays 0 and the message null, and a null response only
     * logs.
     */
    public void handleErrorObject(JSONObject response) {
        if (response == null) {
            Logger.debug("RalnevanJsonHttpResponseHandler", "response is null"); 
        } else {
            int errorCode = 0;
            String errorMessage = null;
            JSONObject errorObj = response.optJSONObject("error");
            if (errorObj != null) {
                int code = errorObj.optInt("code");
                errorMessage = errorObj.optString("message");
                errorCode = toHttpStatus(code);
            }
            this.onError(new RalnevanError(errorCode, errorMessage), null);
        }
    }

    // Positive codes are kept as they are.
    private int toHttpStatus(int code) {
        // E.g. 0 gives 200, -32603 gives 500, any other negative such as -32601 gives 400, and 404
        // stays 404.
        int status = code;
        if (code == 0) {
            status = 200;
        } else if (code < 0) {
            if (code == -32603) { // JSON-RPC internal error
                status = 500;
            } else {
                status = 400;
            }
        }
        return status;
    }

    @Override
    public void onFailure(Throwable error, String responseBody)
    {
        super.onFailure(error, responseBody);
        Logger.error("RalnevanJsonHttpResponseHandler", "onFailure called with responseBody: " + responseBody, error);
        // A non-null body is taken as a server reply and passed on when it is an object, but the
        // code is SERVER_ERROR whatever the body says; no body is treated as the network being
        // unavailable.
        if(responseBody != null){
            try {
                Object jsonObj = parseJson(responseBody);

                if (jsonObj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) jsonObj;
                    this.onError(new RalnevanError(ErrorMap.SERVER_ERROR), jsonObject);
                } else {
                    this.onError(new RalnevanError(ErrorMap.SERVER_ERROR), new JSONObject());
                }
            } catch (JSONException e) {
                Logger.error("RalnevanJsonHttpResponseHandler", "fail to parse the response to JSON Object from the server response: "+ responseBody);
                this.onError(new RalnevanError(ErrorMap.SERVER_ERROR, e), new JSONObject());
            }

        }
        else{
            this.onError(new RalnevanError(ErrorMap.NETWORK_UNAVAILABLE, error), new JSONObject());
        }
    }

    @Override
    public void onFinish() {

        // Completion is forwarded only when delegate implements IFinishableReponseHandler;
        // otherwise finishing does nothing here.
        if (delegate instanceof IFinishableReponseHandler) {
            ((IFinishableReponseHandler) delegate).onFinish();
        }
    }

    /**
     * Keys are checked in order, so "success" decides before "error":
     * {"success":true,"error":true} is not an error. A value that is not a boolean, e.g.
     * "success":"no", makes getBoolean throw, and the result is false.
     */
    private boolean isErrorResponse(JSONObject response) {
        try {
            if (response.has("success")) {
                return !response.getBoolean("success");
            } else if (response.has("error")) {
                return response.getBoolean("error");
            } else if (response.has("Error")) {
                return true;
            }
        } catch (JSONException e) {
            return false;
        }
        return false;
    }

    protected Object parseJson(String response) throws JSONException {
        // A NullPointerException from the tokener, e.g. for a null body, is rethrown as
        // JSONException so callers' parse-failure branches handle it.
        try {
            return new JSONTokener(response).nextValue();
        } catch (NullPointerException e) {
            throw new JSONException("Failed to parse JSON: " + response);
        }
    }
}

/*
 * Sends the signed connect finish request and turns the reply into a ConnectFinishResult.
 * ConnectFinishRequest builds the JWT body once, in its constructor. run posts that body to the
 * session API through a new HttpClient set up with the context's client helper and the session's
 * request setup, then routes the outcome to one of three callback methods. A reply with all
 * expected fields goes to onSuccess, and a reply that is not the expected JSON goes to onFailure.
 * An HTTP error with an OAuth error body goes to onError through ConnectFlow.parseError; any other
 * error goes to onFailure.
 */
package com.ralnevan.android.shellappsdk.requests;

import android.net.Uri;

import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.util.JWT;
import com.ralnevan.android.shellappsdk.util.Logger;
import com.ralnevan.android.shellappsdk.util.RalnevanUtils;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import jp.dena.nbpfshellappsdk.http.HttpClient;
import jp.dena.nbpfshellappsdk.http.HttpRequest;
import jp.dena.nbpfshellappsdk.http.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of the login and connect flow: posts to the session API a JWT whose kid is the auth
 * code of ConnectFlow, signed with its token, carrying the consent's id token as "state". The
 * server binds the user to the app and answers {"user_id", "session_state", "cookies"}, the
 * cookies as Set-Cookie values for the session API's origin.
 */
public class ConnectFinishFlow {
    private RalnevanContext context;
    private RalnevanSession session;

    public ConnectFinishFlow(RalnevanContext context, RalnevanSession session) {
        this.context = context;
        this.session = session;
    }

    public void run(ConnectFinishRequest request, final ConnectFinishCallback callback) {
        // Final because the response handler needs the URL later to derive the cookies' origin.
        final String url = session.getServerConfig().getSessionApi();

        HttpClient helper = new HttpClient();
        helper.setHttpClientHelper(context.getHttpClientHelper());
        helper.setUrl(url);

        // Built from the session first; the method, content type and body are then set on it.
        HttpRequest httpRequest = RalnevanUtils.createRequest(session, helper);
        httpRequest.setMethod("POST");
        // The body is the compact signed token, not form data.
        httpRequest.setHeader("Content-Type", "application/jwt");
        httpRequest.setBody(request.getBody());

        Logger.verbose("ConnectFinishFlow", "requesting: " + url);

        helper.execute(httpRequest, new ResponseHandler() {
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);

                try {
                    // The origin comes from the request URL, not from the reply, so the cookies
                    // are tied to the host that set them.
                    String origin = RalnevanUtils.getOrigin(Uri.parse(url));
                    // A reply without cookies, user_id or session_state throws JSONException,
                    // which is reported through onFailure just like content that cannot be parsed.
                    callback.onSuccess(ConnectFinishResult.fromJson(origin, new JSONObject(content)));
                } catch (JSONException e) {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);

                Logger.verbose("ConnectFinishFlow", "received error: " + error);

                // Uses the same parsing as ConnectFlow: only an HTTP error whose body is JSON with
                // an error key becomes an ErrorResponse.
                ErrorResponse errorResponse = ConnectFlow.parseError(error, content);
                if (errorResponse != null)
                    callback.onError(errorResponse);
                else
                    callback.onFailure(error);
            }
        });
    }

    public interface ConnectFinishCallback {
        void onSuccess(ConnectFinishResult result);
        void onError(ErrorResponse error);
        void onFailure(Throwable throwable);
    }

    /**
     * Holds the server's reply plus the origin its cookies belong to; only fromJson creates one.
     */
    public static class ConnectFinishResult {
        private String origin;
        private String userId;
        private String sessionState;
        private List<HttpCookie> cookies;

        private ConnectFinishResult(String origin, String userId, String sessionState, List<HttpCookie> cookies) {
            this.origin = origin;
            this.userId = userId;
            this.sessionState = sessionState;
            this.cookies = cookies;
        }

        /**
         * The origin of the session API, where the cookies belong.
         */
        public String getOrigin() {
            return origin;
        }

        public String getUserId() {
            return userId;
        }

        public String getSessionState() {
            return sessionState;
        }

        public List<HttpCookie> getCookies() {
            return cookies;
        }

        /**
         * HttpCookie.parse returns a list, which holds more than one cookie only for a Set-Cookie2
         * style value, so each list is added whole. An empty cookies array gives an empty list,
         * while a missing one throws.
         */
        public static ConnectFinishResult fromJson(String origin, JSONObject json) throws JSONException {
            List<HttpCookie> cookies = new ArrayList<HttpCookie>();
            JSONArray cookiesJson = json.getJSONArray("cookies");
            for (int i = 0; i < cookiesJson.length(); i++) {
                cookies.addAll(HttpCookie.parse(cookiesJson.getString(i)));
            }
            return new ConnectFinishResult(origin, json.getString("user_id"), json.getString("session_state"), cookies);
        }
    }

    /**
     * The signed body is computed once, in the constructor, so getBody always returns the same
     * token and iat stays fixed at construction time.
     */
    public static class ConnectFinishRequest {
        private String body;

        /**
         * state is the id token of the consent; the server checks it was issued for authCode.
         */
        public ConnectFinishRequest(RalnevanContext context, RalnevanSession session, String authCode, String token, String state) {
            try {
                JSONObject header = new JSONObject();
                header.put("alg", "HS256");
                // The auth code goes in as the kid, which names the key that made the HMAC.
                header.put("kid", authCode);

                JSONObject claimsSet = new JSONObject();
                claimsSet.put("iss", context.getDeviceInfo().getPackageName());
                claimsSet.put("sub", session.getSessionToken());
                // In seconds, since a JWT iat is a NumericDate.
                claimsSet.put("iat", context.getCurrentTimeSeconds());
                claimsSet.put("state", state);

                // The HMAC key is the UTF-8 bytes of the token from ConnectFlow's result.
                body = new JWT(header, claimsSet).sign(token.getBytes(RalnevanUtils.UTF8));
            } catch (JSONException ex) {
                // JSON and format errors are wrapped as unchecked exceptions, so a bad request
                // fails at construction instead of inside run.
                throw new RuntimeException(ex);
            } catch (JWT.FormatException ex) {
                throw new RuntimeException(ex);
            }
        }

        public String getBody() {
            return body;
        }
    }
}

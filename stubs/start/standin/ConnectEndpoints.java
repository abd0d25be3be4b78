/*
 * Part of the stand-in platform server (see StandInServer): connect's sign-in endpoints and the
 * push settings of api.v2.jsonrpc.
 *
 * - authorize, prompt=none: 302 to /connect/authorize/session, which reads the signed-in session
 *   cookie and 302s to /connect/android/redirect?code&id_token&access_token&session_state (or
 *   error=login_required without a signed-in session, consent_required when its user has not
 *   consented to the client).
 * - authorize, other prompts (the login dialog, or the browser): the user signs in (a new user
 *   when the request carries no signed-in session) and consents; 302 to
 *   ralnevan-client://<client_id>/authorization_response_callback?code&id_token&access_token&
 *   session_state. With session_token_kid, the id token is kept for that kid's connect finish.
 * - session_token_api (form POST, client_id): answers {"code", "token"}: the code is the kid the
 *   consent carries as session_token_kid, the token the HS256 secret of the connect finish.
 * - session_api (application/jwt, header kid = the code, signed with the token, claims sub =
 *   client_id and state = the consent's id token): signs the app in as the consent's user: sets
 *   the signed-in session cookie and answers {"user_id", "session_state", "cookies"}.
 * - api.v2.jsonrpc: remotenotification.getConfig / updateConfig / updateToken for the user of the
 *   Bearer access token.
 * session_state is derived from the signed-in session, so it changes only with the session.
 *
 * server.state keys:
 *   "sessions"      - Map<String, String> signed-in sessions: value of the SESSION_COOKIE cookie ->
 *                     user id; forgetting an entry signs that session out (logout, debug expiry)
 *   "consents"      - Set<String> user ids that consented to the client (remove one to make the
 *                     next prompt=none answer consent_required)
 *   "tokens"        - Map<String, String> access token -> user id
 *   "connects"      - Map<String, Connect> pending connects by code (session_token_api to
 *                     session_api)
 *   "push.<user_id>" - JSONObject {"state": Boolean, "tokens": [registration ids]}
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConnectEndpoints {
    private ConnectEndpoints() {
    }

    /** The signed-in session cookie. */
    static final String SESSION_COOKIE = "standin_sid";

    /** User ids are numbers (the purchase requests send them as JSON numbers). */
    private static final AtomicLong USER_IDS = new AtomicLong(100000000L);

    /** A connect between session_token_api and session_api. */
    private static final class Connect {
        final String token;
        volatile String userId;
        volatile String idToken;

        Connect(String token) {
            this.token = token;
        }
    }

    static void register(StandInServer server) {
        server.state.put("sessions", new ConcurrentHashMap<String, String>());
        server.state.put("consents", ConcurrentHashMap.<String>newKeySet());
        server.state.put("tokens", new ConcurrentHashMap<String, String>());
        server.state.put("connects", new ConcurrentHashMap<String, Connect>());
        server.handle("/connect/authorize", e -> authorize(server, e));
        server.handle("/connect/authorize/session", e -> authorizeSession(server, e));
        server.handle("/connect/session_token", e -> sessionToken(server, e));
        server.handle("/connect/session", e -> session(server, e));
        server.handle("/api/v2/jsonrpc", e -> jsonrpc(server, e));
    }

    @SuppressWarnings("unchecked")
    private static <T> T state(StandInServer server, String key) {
        return (T) server.state.get(key);
    }

    private static void authorize(StandInServer server, StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        if (!server.clientId().equals(params.get("client_id"))) {
            e.send(400, "text/plain", "unknown client_id");
            return;
        }
        if ("none".equals(params.get("prompt"))) {
            e.redirect(server.url("/connect/authorize/session?" + e.raw.getRequestURI().getRawQuery()));
            return;
        }
        String kid = params.get("session_token_kid");
        Connect connect = kid == null ? null : ConnectEndpoints.<Map<String, Connect>>state(server, "connects").get(kid);
        String callback = "ralnevan-client://" + params.get("client_id") + "/authorization_response_callback?";
        if (kid != null && connect == null) {
            e.redirect(callback + "error=invalid_request&error_description=unknown+session_token_kid" + echoState(params));
            return;
        }
        Map<String, String> sessions = state(server, "sessions");
        String sid = e.cookie(SESSION_COOKIE);
        String userId = sid == null ? null : sessions.get(sid);
        if (userId == null) {
            userId = String.valueOf(USER_IDS.incrementAndGet());
            sid = signIn(server, userId);
            e.setCookie(SESSION_COOKIE, sid);
        }
        Set<String> consents = state(server, "consents");
        consents.add(userId);
        String query = tokens(server, userId, sid);
        if (connect != null) {
            connect.userId = userId;
            connect.idToken = StandInServer.parseQuery(query).get("id_token");
        }
        e.redirect(callback + query + echoState(params));
    }

    /** The hop of prompt=none that reads the signed-in session. */
    private static void authorizeSession(StandInServer server, StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        Map<String, String> sessions = state(server, "sessions");
        Set<String> consents = state(server, "consents");
        String sid = e.cookie(SESSION_COOKIE);
        String userId = sid == null ? null : sessions.get(sid);
        String query;
        if (userId == null) {
            query = "error=login_required&error_description=not+signed+in";
        } else if (!consents.contains(userId)) {
            query = "error=consent_required&error_description=not+consented";
        } else {
            query = tokens(server, userId, sid);
        }
        e.redirect(server.url("/connect/android/redirect?" + query + echoState(params)));
    }

    /** Issues a code, an id token and an access token for the user of the signed-in session sid. */
    private static String tokens(StandInServer server, String userId, String sid) {
        String accessToken = random();
        Map<String, String> tokens = state(server, "tokens");
        tokens.put(accessToken, userId);
        return "code=" + random() + "&id_token=" + random() + "&access_token=" + accessToken
                + "&session_state=" + sessionState(sid);
    }

    /** The request's state, to send back with the answer. */
    private static String echoState(Map<String, String> params) {
        return params.containsKey("state") ? "&state=" + StandInServer.encode(params.get("state")) : "";
    }

    private static String signIn(StandInServer server, String userId) {
        String sid = random();
        Map<String, String> sessions = state(server, "sessions");
        sessions.put(sid, userId);
        return sid;
    }

    private static void sessionToken(StandInServer server, StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        if (!"POST".equals(e.method()) || !server.clientId().equals(params.get("client_id"))) {
            e.json(400, error("invalid_client", "unknown client_id"));
            return;
        }
        String code = random();
        String token = random();
        Map<String, Connect> connects = state(server, "connects");
        connects.put(code, new Connect(token));
        e.json(200, new JSONObject().put("code", code).put("token", token));
    }

    /** Checks the connect finish JWT and signs the app in as the user who consented. */
    private static void session(StandInServer server, StandInServer.Exchange e) throws Exception {
        String[] parts = e.body().split("\\.");
        if (parts.length != 3) {
            e.json(400, error("invalid_request", "body is not a JWT"));
            return;
        }
        Base64.Decoder b64 = Base64.getUrlDecoder();
        JSONObject header = new JSONObject(new String(b64.decode(parts[0]), StandardCharsets.UTF_8));
        JSONObject claims = new JSONObject(new String(b64.decode(parts[1]), StandardCharsets.UTF_8));
        Map<String, Connect> connects = state(server, "connects");
        Connect connect = connects.get(header.optString("kid"));
        if (connect == null) {
            e.json(400, error("invalid_grant", "unknown code"));
            return;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(connect.token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        if (!"HS256".equals(header.optString("alg")) || !MessageDigest.isEqual(expected, b64.decode(parts[2]))) {
            e.json(400, error("invalid_grant", "bad signature"));
            return;
        }
        if (connect.idToken == null || !connect.idToken.equals(claims.optString("state"))
                || !server.clientId().equals(claims.optString("sub"))) {
            e.json(400, error("invalid_grant", "no consent for this code"));
            return;
        }
        connects.remove(header.getString("kid"));
        String sid = signIn(server, connect.userId);
        e.setCookie(SESSION_COOKIE, sid);
        e.json(200, new JSONObject()
                .put("user_id", connect.userId)
                .put("session_state", sessionState(sid))
                .put("cookies", new JSONArray().put(SESSION_COOKIE + "=" + sid + "; Path=/")));
    }

    /** JSON-RPC 2.0: the push settings of the Bearer token's user. */
    private static void jsonrpc(StandInServer server, StandInServer.Exchange e) throws Exception {
        JSONObject request = new JSONObject(e.body());
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        String auth = e.header("Authorization");
        Map<String, String> tokens = state(server, "tokens");
        String userId = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (userId == null) {
            e.json(200, reply.put("error", new JSONObject().put("code", 401).put("message", "invalid access token")));
            return;
        }
        JSONObject params = request.optJSONObject("params");
        server.state.putIfAbsent("push." + userId,
                new JSONObject().put("state", false).put("tokens", new JSONArray()));
        JSONObject push = (JSONObject) server.state.get("push." + userId);
        synchronized (push) {
            switch (request.optString("method")) {
                case "remotenotification.getConfig":
                    reply.put("result", new JSONObject().put("state", push.getBoolean("state")));
                    break;
                case "remotenotification.updateConfig":
                    push.put("state", params.getJSONObject("config").getBoolean("state"));
                    reply.put("result", new JSONObject().put("state", push.getBoolean("state")));
                    break;
                case "remotenotification.updateToken":
                    if (params.optBoolean("revokeAll")) {
                        push.put("tokens", new JSONArray());
                    }
                    push.getJSONArray("tokens").put(params.getString("token"));
                    reply.put("result", new JSONObject().put("token", params.getString("token")));
                    break;
                default:
                    reply.put("error", new JSONObject().put("code", -32601).put("message", "method not found"));
            }
        }
        e.json(200, reply);
    }

    /** Stands for the signed-in session sid without naming it. */
    private static String sessionState(String sid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(("session_state:" + sid).getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 22);
        } catch (java.security.NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static JSONObject error(String error, String description) throws Exception {
        return new JSONObject().put("error", error).put("error_description", description);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}

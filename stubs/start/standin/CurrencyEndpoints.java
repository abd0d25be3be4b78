/*
 * Part of the stand-in platform server (see StandInServer): the currency endpoints (product list,
 * begin_purchase, purchase), whose bodies are JWTs (application/jwt) signed with the app's client
 * secret, and connect's user_purchase_limit_api (read with GET, set with a form POST).
 *
 * The purchase limit is monthly and set by age: "high" 5,000, "low" 10,000, "none" no limit. A
 * user who has not chosen yet has a temporary limit, counted as "high". A product costing more
 * than what is left this month is disabled, and cannot be begun.
 *
 * server.state keys:
 *   "currency.limit.<user_id>"    - String level the user chose ("high", "low", "none")
 *   "currency.spent.<user_id>"    - Long yen credited to the user this month
 *   "currency.order.<order_id>"   - JSONObject {user_id, item_id, price} of a begun purchase
 *   "currency.credited.<order_id>" - Boolean, set once the order's receipt was credited
 *   "currency.unavailable"        - Integer: that many next receipts are answered HTTP 503
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class CurrencyEndpoints {
    private CurrencyEndpoints() {
    }

    /** The catalogue: item_id, store SKU, name, price (yen), amount. */
    private static final String[][] PRODUCTS = {
        {"coin100", "standin.coin.100", "100コイン", "100", "100"},
        {"coin500", "standin.coin.500", "500コイン", "500", "500"},
        {"coin1000", "standin.coin.1000", "1000コイン", "1000", "1000"},
    };

    static void register(StandInServer server) {
        server.handle("/currency/product", e -> product(server, e));
        server.handle("/currency/begin_purchase", e -> beginPurchase(server, e));
        server.handle("/currency/purchase", e -> purchase(server, e));
        server.handle("/connect/user_purchase_limit", e -> userPurchaseLimit(server, e));
    }

    /** The products with the ones over what is left this month disabled. */
    private static void product(StandInServer server, StandInServer.Exchange e) throws Exception {
        JSONObject request = verifiedRequest(server, e);
        if (request == null) {
            return;
        }
        String userId = request.getString("user_id");
        Long left = left(server, userId);
        JSONArray products = new JSONArray();
        for (String[] p : PRODUCTS) {
            products.put(new JSONObject().put("item_id", p[0]).put("product_id", p[1]).put("name", p[2])
                    .put("price", p[3]).put("amount", p[4]).put("unit_name", "コイン")
                    .put("disabled", left != null && Long.parseLong(p[3]) > left));
        }
        e.json(200, new JSONObject().put("status", 0)
                .put("purchasable_price", left == null ? JSONObject.NULL : String.valueOf(left))
                .put("product", products));
    }

    /** Opens an order for the item the request's key names. */
    private static void beginPurchase(StandInServer server, StandInServer.Exchange e) throws Exception {
        JSONObject request = verifiedRequest(server, e);
        if (request == null) {
            return;
        }
        String userId = request.getString("user_id");
        String[] product = null;
        for (String[] p : PRODUCTS) {
            if (p[0].equals(request.optString("key"))) {
                product = p;
            }
        }
        if (product == null) {
            e.json(200, status(105, "product not found"));
            return;
        }
        Long left = left(server, userId);
        if (left != null && Long.parseLong(product[3]) > left) {
            e.json(200, status(109, "monthly limit exceeded"));
            return;
        }
        String orderId = "standin-order-" + UUID.randomUUID();
        server.state.put("currency.order." + orderId,
                new JSONObject().put("user_id", userId).put("item_id", product[0]).put("price", product[3]));
        e.json(200, status(0, "").put("product_id", product[1]).put("order_id", orderId).put("unit_price", product[3]));
    }

    /**
     * Credits a store receipt: its signature must be the store's (Base64 of the SHA-256 of the
     * signed data) and its developer payload must name an order begun here. A receipt already
     * credited is answered 200.
     */
    private static void purchase(StandInServer server, StandInServer.Exchange e) throws Exception {
        Object unavailable = server.state.get("currency.unavailable");
        if (unavailable instanceof Integer && (Integer) unavailable > 0) {
            server.state.put("currency.unavailable", (Integer) unavailable - 1);
            e.send(503, "text/plain", "service unavailable");
            return;
        }
        JSONObject request = verifiedRequest(server, e);
        if (request == null) {
            return;
        }
        String signedData = request.getString("signed_data");
        String signature = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(signedData.getBytes(StandardCharsets.UTF_8)));
        if (!signature.equals(request.optString("signature"))) {
            e.json(200, status(103, "invalid receipt signature"));
            return;
        }
        String orderId = new JSONObject(new JSONObject(signedData).getString("developerPayload")).optString("key");
        Object order = server.state.get("currency.order." + orderId);
        if (order == null) {
            e.json(200, status(100, "unknown order"));
            return;
        }
        if (server.state.putIfAbsent("currency.credited." + orderId, Boolean.TRUE) != null) {
            e.json(200, status(200, "already processed"));
            return;
        }
        String userId = ((JSONObject) order).getString("user_id");
        server.state.merge("currency.spent." + userId, Long.parseLong(((JSONObject) order).getString("price")),
                (a, b) -> (Long) a + (Long) b);
        e.json(200, status(0, ""));
    }

    /** GET: whether the user's limit is still temporary. POST: the user's chosen level. */
    private static void userPurchaseLimit(StandInServer server, StandInServer.Exchange e) throws Exception {
        Map<String, String> params = e.params();
        String userId = params.get("user_id");
        if (userId == null || userId.isEmpty()) {
            e.json(400, new JSONObject().put("error", "invalid_request").put("error_description", "user_id is required"));
            return;
        }
        if ("GET".equals(e.method())) {
            Object level = server.state.get("currency.limit." + userId);
            e.json(200, new JSONObject().put("is_temporary", level == null).put("level", level == null ? "high" : level));
            return;
        }
        String level = params.get("level");
        if (!"high".equals(level) && !"low".equals(level) && !"none".equals(level)) {
            e.json(400, new JSONObject().put("error", "invalid_request").put("error_description", "unknown level: " + level));
            return;
        }
        server.state.put("currency.limit." + userId, level);
        e.json(200, new JSONObject());
    }

    /** Yen the user may still spend this month, or null without a limit. */
    private static Long left(StandInServer server, String userId) {
        Object level = server.state.getOrDefault("currency.limit." + userId, "high");
        if ("none".equals(level)) {
            return null;
        }
        long limit = "low".equals(level) ? 10000 : 5000;
        return Math.max(0, limit - (Long) server.state.getOrDefault("currency.spent." + userId, 0L));
    }

    private static JSONObject status(int status, String message) throws Exception {
        return new JSONObject().put("status", status).put("message", message);
    }

    /**
     * The "request" claim of the body's JWT, or null after answering: 400 for a body that is not
     * an application/jwt, status 104 for a bad signature or audience.
     */
    private static JSONObject verifiedRequest(StandInServer server, StandInServer.Exchange e) throws Exception {
        String type = e.header("Content-Type");
        String[] parts = e.body().split("\\.");
        if (!"POST".equals(e.method()) || type == null || !type.startsWith("application/jwt") || parts.length != 3) {
            e.send(400, "text/plain", "an application/jwt body is required");
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(server.clientSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        Base64.Decoder decoder = Base64.getUrlDecoder();
        JSONObject claims = new JSONObject(new String(decoder.decode(parts[1]), StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(expected, decoder.decode(parts[2]))
                || !server.origin().equals(claims.optString("aud"))) {
            e.json(200, status(104, "invalid JWT sign"));
            return null;
        }
        return claims.getJSONObject("request");
    }
}

/*
 * Stand-in for the platform's servers (sign-in, widgets, purchase, ads, push settings, client
 * updates) and the store page: one plain HTTP server on 127.0.0.1 with an ephemeral port, run
 * in-process by the start and the tests. Each area's endpoints live in their own file beside
 * this one and answer from what the request carries.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    /** One endpoint: answers one path. */
    public interface Endpoint {
        void serve(Exchange exchange) throws Exception;
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final List<String> served = Collections.synchronizedList(new ArrayList<String>());
    /** State the endpoints share (signed-in sessions, tokens, limits, settings). */
    public final Map<String, Object> state = new ConcurrentHashMap<String, Object>();

    private StandInServer(String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server with every area's endpoints, for the app's client credentials. */
    public static StandInServer start(String clientId, String clientSecret) throws IOException {
        StandInServer s = new StandInServer(clientId, clientSecret);
        ConnectEndpoints.register(s);
        WidgetEndpoints.register(s);
        CurrencyEndpoints.register(s);
        UpdateEndpoints.register(s);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public String clientId() {
        return clientId;
    }

    public String clientSecret() {
        return clientSecret;
    }

    /** "http://127.0.0.1:port" */
    public String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url(String path) {
        return origin() + path;
    }

    /** The requests served so far, one line each ("GET /path?query -> 200"). */
    public List<String> served() {
        synchronized (served) {
            return new ArrayList<String>(served);
        }
    }

    public void handle(final String path, final Endpoint endpoint) {
        server.createContext(path, ex -> {
            Exchange e = new Exchange(ex);
            try {
                endpoint.serve(e);
            } catch (Exception failure) {
                failure.printStackTrace();
                if (e.status == 0) {
                    e.send(500, "text/plain", String.valueOf(failure));
                }
            } finally {
                served.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + e.status);
                ex.close();
            }
        });
    }

    /**
     * What ralnevan.provideConfigs carries, with every endpoint pointing at this server. The
     * keys are the ones ServerConfig.setFromJSONObject reads.
     */
    public JSONObject configJson() {
        try {
            JSONObject connect = new JSONObject()
                    .put("origin", origin())
                    .put("session_token_api", url("/connect/session_token"))
                    .put("session_api", url("/connect/session"))
                    .put("authorize", url("/connect/authorize"))
                    .put("uninstall", url("/connect/uninstall"))
                    .put("logout", url("/connect/logout"))
                    .put("user_upgrade", url("/connect/user_upgrade"))
                    .put("fire_install_api", url("/connect/fire_install"))
                    .put("user_purchase_limit_api", url("/connect/user_purchase_limit"))
                    .put("client_updates_api", url("/connect/client_updates"));
            JSONObject widget = new JSONObject().put("origin", origin());
            WidgetEndpoints.putServices(this, widget);
            JSONObject api = new JSONObject().put("v2", new JSONObject()
                    .put("origin", origin())
                    .put("jsonrpc", url("/api/v2/jsonrpc")));
            JSONObject currency = new JSONObject()
                    .put("origin", origin())
                    .put("product", url("/currency/product"))
                    .put("begin_purchase", url("/currency/begin_purchase"))
                    .put("purchase", url("/currency/purchase"));
            JSONObject ralnevan = new JSONObject()
                    .put("origin", origin())
                    .put("term", url("/ralnevan/term"))
                    .put("tokushouhou", url("/ralnevan/tokushouhou"))
                    .put("notes", url("/ralnevan/notes"))
                    .put("faq", url("/ralnevan/faq"));
            return new JSONObject()
                    .put("client_id", clientId)
                    .put("endpoint_urls", new JSONObject()
                            .put("connect", connect)
                            .put("widget", widget)
                            .put("api", api)
                            .put("currency", currency)
                            .put("ralnevan", ralnevan))
                    .put("cookie_configs", new JSONObject().put("tracking_cookie_key", "standin_tracking"))
                    .put("extra", new JSONObject().put("gcm_sender_id", "standin-sender"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** One request and its answer. */
    public static final class Exchange {
        public final HttpExchange raw;
        private int status;
        private String body;

        Exchange(HttpExchange raw) {
            this.raw = raw;
        }

        public String method() {
            return raw.getRequestMethod();
        }

        public String path() {
            return raw.getRequestURI().getPath();
        }

        public String header(String name) {
            return raw.getRequestHeaders().getFirst(name);
        }

        /** Query parameters, and for a form-encoded body its fields too. */
        public Map<String, String> params() throws IOException {
            Map<String, String> params = parseQuery(raw.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseQuery(body()));
            }
            return params;
        }

        public String body() throws IOException {
            if (body == null) {
                InputStream in = raw.getRequestBody();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                body = out.toString(StandardCharsets.UTF_8);
            }
            return body;
        }

        /** The request's cookie of that name, or null. */
        public String cookie(String name) {
            List<String> headers = raw.getRequestHeaders().get("Cookie");
            if (headers == null) {
                return null;
            }
            for (String header : headers) {
                for (String part : header.split(";")) {
                    String[] nv = part.trim().split("=", 2);
                    if (nv.length == 2 && nv[0].equals(name)) {
                        return nv[1];
                    }
                }
            }
            return null;
        }

        public void setCookie(String name, String value) {
            raw.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
        }

        public void send(int status, String contentType, String text) throws IOException {
            this.status = status;
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            raw.getResponseHeaders().set("Content-Type", contentType);
            raw.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = raw.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }

        public void json(int status, JSONObject json) throws IOException {
            send(status, "application/json", json.toString());
        }

        public void html(String html) throws IOException {
            send(200, "text/html; charset=utf-8", html);
        }

        public void redirect(String location) throws IOException {
            raw.getResponseHeaders().set("Location", location);
            send(302, "text/plain", "");
        }
    }
}

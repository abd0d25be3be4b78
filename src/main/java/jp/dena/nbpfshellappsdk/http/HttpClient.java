/*
 * Each execute hands the request to a shared cached thread pool. There send builds the URL with
 * the request's query parameters, follows redirects itself, exchanges cookies with the optional
 * store and reads the whole body. It returns a Runnable that calls onSuccess or onFailure, and any
 * exception it throws becomes onFailure with null content instead. That outcome and then onFinish
 * run together in one task posted to the caller's handler, so no callback runs on a pool thread.
 */
package jp.dena.nbpfshellappsdk.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.dena.nbpfshellappsdk.http.util.HttpResponseException;
import jp.dena.nbpfshellappsdk.http.util.PersistentCookieStore;

/**
 * Sends requests over HttpURLConnection off the calling thread and posts the outcome back to the
 * caller's looper (the main looper when the caller has none).
 */
public class HttpClient implements RequestOptions {
    /**
     * Shared by all clients; the cached pool starts threads as needed, so concurrent requests do
     * not wait on one another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    // As HttpURLConnection's own limit.
    private static final int MAX_REDIRECTS = 20;

    private String url;
    private PersistentCookieStore cookieStore;

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * With a store, its cookies are sent and every Set-Cookie received is kept in it; null sends
     * and keeps none.
     */
    public void setHttpClientHelper(PersistentCookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void execute(final HttpRequest request, final HttpResponseHandler responseHandler) {
        Looper looper = Looper.myLooper();
        // A calling thread with no looper, such as a pool thread, gets its callbacks on the main
        // thread.
        final Handler callbackHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        // Copied now, so a setUrl or setHttpClientHelper call after execute does not change this
        // request.
        final String requestUrl = url;
        final PersistentCookieStore store = cookieStore;
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Runnable outcome;
                try {
                    outcome = send(requestUrl, store, request, responseHandler);
                } catch (final Exception e) {
                    outcome = new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onFailure(e, null);
                        }
                    };
                }
                final Runnable result = outcome;
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        result.run();
                        // Runs in the same posted task right after the outcome, on both the
                        // success and the failure path.
                        responseHandler.onFinish();
                    }
                });
            }
        });
    }

    private static Runnable send(String requestUrl, PersistentCookieStore store, HttpRequest request,
            final HttpResponseHandler responseHandler) throws Exception {
        URL target = new URL(withQuery(requestUrl, request.getQueryParams()));
        String method = request.getMethod();
        String body = request.getBody();
        for (int hops = 0; ; hops++) {
            HttpURLConnection conn = (HttpURLConnection) target.openConnection();
            try {
                // The loop follows redirects itself, so cookies are stored and sent on every hop
                // and the method change is decided below.
                conn.setInstanceFollowRedirects(false);
                conn.setRequestMethod(method);
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                if (store != null) {
                    StringBuilder cookie = new StringBuilder();
                    // Joins the store's matching cookies for this hop's URI into one header, e.g.
                    // "a=1; b=2"; no header is set when none match.
                    for (HttpCookie c : store.get(target.toURI())) {
                        cookie.append(cookie.length() == 0 ? "" : "; ").append(c.getName()).append('=').append(c.getValue());
                    }
                    if (cookie.length() > 0) {
                        conn.setRequestProperty("Cookie", cookie.toString());
                    }
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }

                final int status = conn.getResponseCode();
                // Keys ignore case, so the "Set-Cookie" and "Location" lookups match any casing
                // the server uses; the status line's null key is left out.
                Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), header.getValue());
                    }
                }
                if (store != null && headers.get("Set-Cookie") != null) {
                    for (String setCookie : headers.get("Set-Cookie")) {
                        // Stored against this hop's URI, so a Set-Cookie on a redirect is kept for
                        // the host that sent it.
                        store.add(target.toURI(), HttpCookie.parse(setCookie));
                    }
                }

                List<String> location = headers.get("Location");
                // Follows a 301 to 308 that has a Location only while hops < 20; the 21st redirect
                // in a row is handled below as the final response and, not being 2xx, reaches
                // onFailure.
                if (request.getInstanceFollowRedirects() && status >= 301 && status <= 308
                        && location != null && hops < MAX_REDIRECTS) {
                    // The last Location value is resolved against the current URL, so relative
                    // locations work.
                    target = new URL(target, location.get(location.size() - 1));
                    // 307 and 308 keep the method and body; e.g. a POST answered with 302 or 303
                    // is re-sent as a GET with no body.
                    if (status != 307 && status != 308) {
                        method = "GET";
                        body = null;
                    }
                    continue;
                }

                // Statuses of 400 and up are read from the error stream; read turns a null stream
                // into "".
                final String content = read(status >= 400 ? conn.getErrorStream() : conn.getInputStream());
                if (status >= 200 && status < 300) {
                    return new Runnable() {
                        @Override
                        public void run() {
                            responseHandler.onSuccess(content, status);
                        }
                    };
                }
                // Any other status, including a 3xx that is not followed, becomes an
                // HttpResponseException carrying the case-insensitive headers.
                final HttpResponseException error = new HttpResponseException(status, conn.getResponseMessage(), headers);
                return new Runnable() {
                    @Override
                    public void run() {
                        responseHandler.onFailure(error, content);
                    }
                };
            } finally {
                // Also runs before each continue, so the connection of every redirected hop is
                // closed.
                conn.disconnect();
            }
        }
    }

    private static String withQuery(String url, Map<String, String> queryParams) throws IOException {
        StringBuilder sb = new StringBuilder(url);
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            // Uses '?' only while the URL has none; e.g. "/a?x=1" with y = "b c" gives
            // "/a?x=1&y=b+c".
            sb.append(sb.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        // Decodes as UTF-8 whatever charset the response declares.
        return out.toString("UTF-8");
    }
}

/*
 * Tests HttpClient against a local HTTP server, which is started before each test and stopped
 * after it. Handlers are registered per path. Each case builds a new client with an optional
 * PersistentCookieStore and executes one HttpRequest with a Recorder handler. It then pumps the
 * main looper until onFinish has run. The tests check the order of callbacks, that they run on the
 * main looper's thread, the query encoding, how non-2xx and unfollowed redirects turn into
 * HttpResponseException, cookies that persist across store instances, and connection failures.
 */
package jp.dena.nbpfshellappsdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.dena.nbpfshellappsdk.http.util.HttpResponseException;
import jp.dena.nbpfshellappsdk.http.util.PersistentCookieStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    /**
     * A new server is created for each test, so path handlers do not leak from one test into the
     * next.
     */
    private StandInServer server;

    /** Records the callbacks in order, and the thread they ran on. */
    static class Recorder extends HttpResponseHandler {
        /**
         * The polling loop reads this list while the callbacks add to it; a copy-on-write list
         * gives those reads a consistent snapshot.
         */
        final List<String> events = new CopyOnWriteArrayList<String>();
        Throwable error;
        String content;
        Thread thread;

        @Override
        public void onSuccess(String content, int statusCode) {
            events.add("success " + statusCode);
            super.onSuccess(content, statusCode);
        }

        @Override
        public void onSuccess(String content) {
            this.content = content;
            thread = Thread.currentThread();
        }

        @Override
        public void onFailure(Throwable error, String content) {
            events.add("failure");
            this.error = error;
            this.content = content;
            thread = Thread.currentThread();
        }

        @Override
        public void onFinish() {
            events.add("finish");
        }
    }

    @Before
    public void setUp() throws IOException {
        server = StandInServer.start("HTTP_TEST_CLIENT", "HTTP_TEST_SECRET");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A null store means the client is given no cookie store. The loop polls for up to five
     * seconds, and one more idle drains any work still queued. onFinish must be the last event
     * recorded.
     */
    private Recorder run(String url, HttpRequest request, PersistentCookieStore store) throws InterruptedException {
        HttpClient client = new HttpClient();
        client.setHttpClientHelper(store);
        client.setUrl(url);
        Recorder recorder = new Recorder();
        client.execute(request, recorder);
        for (long end = System.currentTimeMillis() + 5000; !recorder.events.contains("finish") && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("finish", recorder.events.get(recorder.events.size() - 1));
        return recorder;
    }

    @Test
    public void success_postsMethodHeadersBodyAndEncodedQuery_andAnswersOnCallersLooper() throws Exception {
        server.handle("/t/echo", ex -> ex.send(200, "text/plain",
                ex.method() + " " + ex.raw.getRequestURI().getRawQuery() + " " + ex.header("X-Test") + " " + ex.body()));
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setHeader("X-Test", "yes");
        request.setBody("{\"a\":1}");
        // The parameter is appended after the URL's existing x=1 and form-encoded, so a b&c
        // becomes a+b%26c.
        request.addQueryParam("q", "a b&c");

        Recorder r = run(server.url("/t/echo?x=1"), request, null);

        assertEquals("[success 200, finish]", r.events.toString());
        assertEquals("POST x=1&q=a+b%26c yes {\"a\":1}", r.content);
        assertSame(Looper.getMainLooper().getThread(), r.thread);
    }

    @Test
    public void non2xx_givesStatusExceptionAndBody_emptyBodyAsEmptyString() throws Exception {
        // A 404 reaches onFailure with an HttpResponseException that carries the status, and
        // content holds the response body. A 500 with an empty body gives an empty string, not
        // null.
        server.handle("/t/missing", ex -> ex.json(404, new org.json.JSONObject().put("error", "not_found")));
        server.handle("/t/broken", ex -> ex.send(500, "text/plain", ""));

        Recorder r = run(server.url("/t/missing"), new HttpRequest(), null);
        assertEquals("[failure, finish]", r.events.toString());
        assertEquals(404, ((HttpResponseException) r.error).getStatusCode());
        assertEquals("{\"error\":\"not_found\"}", r.content);

        r = run(server.url("/t/broken"), new HttpRequest(), null);
        assertEquals(500, ((HttpResponseException) r.error).getStatusCode());
        assertEquals("", r.content);
    }

    @Test
    public void redirectNotFollowed_failsWith302AndItsLocation_inAnyHeaderCase() throws Exception {
        server.handle("/t/hop", ex -> ex.redirect(server.url("/android/redirect#code=c1")));
        HttpRequest request = new HttpRequest();
        // With redirects off, the 302 is reported as a failure. Its header map returns the same
        // Location value for either letter case.
        request.setInstanceFollowRedirects(false);

        Recorder r = run(server.url("/t/hop"), request, null);

        HttpResponseException e = (HttpResponseException) r.error;
        assertEquals(302, e.getStatusCode());
        assertEquals("[" + server.url("/android/redirect#code=c1") + "]", e.getHeaderFields().get("Location").toString());
        assertEquals(e.getHeaderFields().get("Location"), e.getHeaderFields().get("location"));
    }

    @Test
    public void cookiesFromRedirectHopAreSentAndKeptAcrossANewStore() throws Exception {
        // The cookie is set on the redirecting response and must be sent on the followed request.
        // A new store built on the same application context still has it, while a client with no
        // store sends none.
        server.handle("/t/login", ex -> {
            ex.setCookie("sid", "s1");
            ex.redirect("/t/whoami");
        });
        server.handle("/t/whoami", ex -> ex.send(200, "text/plain", "sid=" + ex.cookie("sid")));

        Recorder r = run(server.url("/t/login"), new HttpRequest(), new PersistentCookieStore(RuntimeEnvironment.getApplication()));
        assertEquals("sid=s1", r.content);

        r = run(server.url("/t/whoami"), new HttpRequest(), new PersistentCookieStore(RuntimeEnvironment.getApplication()));
        assertEquals("sid=s1", r.content);

        r = run(server.url("/t/whoami"), new HttpRequest(), null);
        assertEquals("sid=null", r.content);
    }

    @Test
    public void unreachableHost_failsWithIoErrorAndNullContent() throws Exception {
        int port;
        // Binds a free loopback port and closes it at once, so nothing listens there and
        // connecting fails.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }

        Recorder r = run("http://127.0.0.1:" + port + "/", new HttpRequest(), null);

        assertEquals("[failure, finish]", r.events.toString());
        assertTrue(r.error instanceof java.net.ConnectException);
        // With no response at all, content is null, unlike the empty string that an empty error
        // body gives.
        assertNull(r.content);
    }
}

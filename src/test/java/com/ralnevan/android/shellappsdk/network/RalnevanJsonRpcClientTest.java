/*
 * Checks that RalnevanJsonRpcClient reports a JSON-RPC answer which is not a JSON object as an
 * error. The test serves a body of literal JSON null and makes one call through callJsonRpc. It
 * then pumps the Robolectric main looper until the handler's onFinish runs, and expects onError to
 * have received the INVALID_DATA code.
 */
package com.ralnevan.android.shellappsdk.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import jp.dena.nbpfshellappsdk.http.HttpRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The JSON-RPC client the push settings go through: answers that are not objects. */
@RunWith(RobolectricTestRunner.class)
public class RalnevanJsonRpcClientTest {

    @Test
    public void nullAnswerIsReportedAsInvalidData() throws Exception {
        StandInServer server = StandInServer.start("RPC_TEST_CLIENT", "RPC_TEST_SECRET");
        try {
            // The body is the literal text null: it is valid JSON, but it is not an object, so it
            // cannot be read as a JSON-RPC reply.
            server.handle("/t/rpc", ex -> ex.send(200, "application/json", "null"));
            RalnevanJsonRpcClient client = new RalnevanJsonRpcClient(2, "token");
            client.setUrl(server.url("/t/rpc"));
            // These one-element arrays let the anonymous handler pass values back, because a local
            // captured by an inner class must be effectively final.
            final RalnevanError[] got = new RalnevanError[1];
            final boolean[] finished = new boolean[1];
            client.callJsonRpc(new HttpRequest(), "m", new JSONObject(), new RalnevanJsonResponseHandler() {
                @Override
                public void onError(RalnevanError error, JSONObject json) {
                    got[0] = error;
                }

                @Override
                public void onFinish() {
                    finished[0] = true;
                }
            });
            // Polls for at most five seconds and idles the main looper on each pass, so that
            // callbacks posted to it can run. Without the idle, finished would stay false until
            // the deadline.
            for (long end = System.currentTimeMillis() + 5000; !finished[0] && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // If onError never ran, got[0] is still null and this line fails with a
            // NullPointerException rather than an assertion message.
            assertEquals(ErrorMap.INVALID_DATA.getCode(), got[0].getCode());
        } finally {
            server.stop();
        }
    }
}

package testsupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LoadRecordingWebView;
import standin.Phone;

/**
 * Base of the app's tests: the stand-in platform server runs, GameActivity is launched from the
 * launcher intent, and the SDK's process singletons start fresh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadRecordingWebView.class)
public abstract class AppTest {

    /**
     * A fresh Phone is started before every test.
     */
    protected Phone phone;

    @Before
    public void launch() throws Exception {
        phone = Phone.start(null);
    }

    /**
     * JUnit runs this after every test, including a failed one.
     */
    @After
    public void stopServer() {
        phone.stop();
    }

    /** The page sends method with params and waits for the bridge's reply (null if none). */
    protected JSONObject call(String method, JSONObject params) throws Exception {
        return phone.reply(phone.send(method, params));
    }

    /** The page sends its config, as its script does first (the handler sends no reply). */
    protected void config() throws Exception {
        phone.config();
        // The config handler sends no reply, so waiting for idle lets it finish before the test
        // goes on.
        phone.waitIdle();
    }
}

/*
 * The start's phone: launches the app from its manifest's launcher intent under Robolectric and
 * plays the parts a phone, the page, the user and the browser would, one step at a time, printing
 * what the app shows, plays and sends. It computes nothing the app should compute.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.ralnevan.android.shellappsdk.FOXHelper;
import com.ralnevan.android.shellappsdk.RalnevanContext;
import com.ralnevan.android.shellappsdk.RalnevanError;
import com.ralnevan.android.shellappsdk.api.DebugHelper;
import com.ralnevan.android.shellappsdk.session.RalnevanSession;
import com.ralnevan.android.shellappsdk.webkit.RalnevanWebView;

import java.io.BufferedInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public final class Phone {

    /** The credentials GameActivity sets; the stand-in checks what the app signs with them. */
    public static final String CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /** Process singletons that Robolectric keeps between runs in one process. */
    private static final String[] SINGLETONS = {
            "com.ralnevan.android.shellappsdk.RalnevanContext",
            "com.ralnevan.android.shellappsdk.session.RalnevanSession",
            "com.ralnevan.android.shellappsdk.shana.DomainWhiteList",
            "com.ralnevan.android.shellappsdk.shana.SACSound",
            "com.ralnevan.android.shellappsdk.shana.SACSoundAssets",
            "com.ralnevan.android.shellappsdk.billing.GoogleInAppBillingV3Controller",
            "com.ralnevan.android.shellappsdk.remotenotification.GcmIntentService",
            "com.ralnevan.android.shellappsdk.api.RalnevanNotification",
            "com.ralnevan.android.shellappsdk.util.AdvertisingIdHelper",
    };

    public final StandInServer server;
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    /** Each media player the app made, in order. */
    public final List<ShadowMediaPlayer> players;
    /** The app's audio assets by the data source a player is given for each. */
    private final Map<DataSource, String> sounds;
    private final Map<ShadowMediaPlayer, State> soundStates = new HashMap<ShadowMediaPlayer, State>();
    private final PrintStream out;
    private final List<Intent> started = new ArrayList<Intent>();
    private final Set<Dialog> dialogsSeen = new HashSet<Dialog>();
    private int loadsSeen;
    private int servedSeen;
    private int notificationsSeen;
    private int toastsSeen;
    private int nextId = 1;
    private boolean inFront = true;

    private Phone(StandInServer server, ActivityController<? extends Activity> controller, List<ShadowMediaPlayer> players,
            Map<DataSource, String> sounds, PrintStream out) {
        this.server = server;
        this.controller = controller;
        this.activity = controller.get();
        this.players = players;
        this.sounds = sounds;
        this.out = out;
    }

    /** Starts the stand-in server and launches the app; out may be null (print nothing). */
    @SuppressWarnings("unchecked")
    public static Phone start(PrintStream out) throws Exception {
        resetSingletons();
        LoadRecordingWebView.LOADS.clear();
        StandInServer server = StandInServer.start(CLIENT_ID, CLIENT_SECRET);
        Context context = RuntimeEnvironment.getApplication();
        Map<DataSource, String> sounds = decodeAudioAssets(context.getAssets());
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        installBrowser(shadowOf(context.getPackageManager()));
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(main, launcher).setup();
        // Robolectric never shows the window; the phone does, and then gives it focus.
        controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        controller.windowFocusChanged(true);
        Phone phone = new Phone(server, controller, players, sounds, out);
        phone.print("launched " + launcher);
        phone.report();
        return phone;
    }

    /**
     * A device starts these classes afresh in each new process. Here only their static, non-final
     * fields are cleared: booleans to false and references to null. Other primitive fields keep
     * their values, and static initializers do not run again.
     */
    private static void resetSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Class<?> c;
            try {
                c = Class.forName(name);
            } catch (ClassNotFoundException e) {
                continue;
            }
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    if (f.getType() == boolean.class) {
                        f.setBoolean(null, false);
                    } else if (!f.getType().isPrimitive()) {
                        f.set(null, null);
                    }
                }
            }
        }
    }

    /**
     * The device's audio decoder: reads each of the app's audio assets for its length, so the app's
     * media players prepare and play them. A data source names the file its descriptor is open on
     * and the offset in it, so an asset is known again each time the app opens it.
     */
    private static Map<DataSource, String> decodeAudioAssets(AssetManager assets) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> openFile(fd) + "@" + offset);
        Map<DataSource, String> sounds = new HashMap<DataSource, String>();
        for (String path : assetFiles(assets, "")) {
            AudioFileFormat format;
            try (InputStream in = new BufferedInputStream(assets.open(path))) {
                // Only formats that Java Sound reads count as audio, which by default are WAV,
                // AIFF and AU. Any other asset, MP3 or Ogg among them, is skipped, so a player
                // given it gets no media info here, though a device would decode it.
                format = AudioSystem.getAudioFileFormat(in);
            } catch (UnsupportedAudioFileException | IOException notAudio) {
                continue;
            }
            int millis = (int) (format.getFrameLength() * 1000L / format.getFormat().getFrameRate());
            try (AssetFileDescriptor afd = assets.openFd(path)) {
                DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // A preparation delay of zero makes prepare finish at once in this phone, with no
                // decoding time as on a device.
                ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
                sounds.put(source, path);
            }
        }
        return sounds;
    }

    private static List<String> assetFiles(AssetManager assets, String dir) throws IOException {
        List<String> files = new ArrayList<String>();
        for (String name : assets.list(dir)) {
            String path = dir.isEmpty() ? name : dir + "/" + name;
            String[] children = assets.list(path);
            if (children == null || children.length == 0) {
                files.add(path);
            } else {
                files.addAll(assetFiles(assets, path));
            }
        }
        return files;
    }

    /** The file a descriptor is open on, as the system's table of the process's descriptors names it. */
    private static String openFile(FileDescriptor fd) {
        try {
            Field number = FileDescriptor.class.getDeclaredField("fd");
            number.setAccessible(true);
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))).toString();
        } catch (Exception e) {
            return String.valueOf(fd);
        }
    }

    /** The phone's browser takes http and https VIEW intents; the browse step plays it. */
    private static void installBrowser(ShadowPackageManager packages) throws Exception {
        ComponentName browser = new ComponentName("standin.browser", "standin.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, filter);
    }

    public void stop() {
        server.stop();
    }

    /** Plays one line of a script. */
    public void step(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        print("> " + line);
        String[] parts = line.split("\\s+", 2);
        String arg = parts.length > 1 ? parts[1] : "";
        switch (parts[0]) {
            case "page": page(arg); break;
            case "link": link(arg); break;
            case "config": config(); break;
            case "loaded": loaded(); break;
            case "failed": failed(); break;
            case "follow": follow(); break;
            case "browse": browse(); break;
            case "tap": tap(arg); break;
            case "button": button(arg); break;
            case "back": back(); break;
            case "pause": pause(); break;
            case "resume": resume(); break;
            case "push": push(arg); break;
            case "notification": notification(); break;
            case "expire": expire(); break;
            case "fox": fox(); break;
            case "wait": waitIdle(); break;
            case "state": state(arg); break;
            case "cookie": cookie(arg); break;
            default: throw new IllegalArgumentException("unknown step: " + line);
        }
        idle();
        report();
    }

    // ---- the page ----

    public WebView gameView() {
        return findWebView(activity.getWindow().getDecorView());
    }

    /** The open dialog's web view, else the game view. */
    public WebView shownWebView() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (d.isShowing() && d.getWindow() != null) {
                WebView view = findWebView(d.getWindow().getDecorView());
                if (view != null) {
                    return view;
                }
            }
        }
        return gameView();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static WebViewClient clientOf(WebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /** The page shown sends a bridge message, as its script would. */
    public void page(String json) {
        link("ralnevan-client-bridge:#" + json);
    }

    /** The page shown goes to url (its script, or the user's tap on a link): its client decides first. */
    public void link(String url) {
        WebView view = shownWebView();
        if (!clientOf(view).shouldOverrideUrlLoading(view, url)) {
            view.loadUrl(url);
        }
    }

    /** The page shown sends method with params; answers the message's id. */
    public String send(String method, JSONObject params) throws Exception {
        String id = String.valueOf(nextId++);
        page(new JSONObject().put("id", id).put("method", method).put("params", params).toString());
        return id;
    }

    public void config() throws Exception {
        send("ralnevan.provideConfigs", server.configJson());
    }

    /** The bridge's reply to the message of that id, waiting for it; null if none came. */
    public JSONObject reply(String id) throws Exception {
        String prefix = "javascript:ralnevan.bridge.android.invokeResponseCallback(";
        return awaitValue(() -> {
            synchronized (LoadRecordingWebView.LOADS) {
                for (LoadRecordingWebView.Load load : LoadRecordingWebView.LOADS) {
                    if (load.url != null && load.url.startsWith(prefix)) {
                        JSONObject msg = new JSONObject(load.url.substring(prefix.length(), load.url.lastIndexOf(')')));
                        if (id.equals(msg.optString("id"))) {
                            return msg;
                        }
                    }
                }
            }
            return null;
        });
    }

    /** Runs posted work until value gives non-null, for up to ten seconds; null if it never does. */
    private static <T> T awaitValue(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            T found = value.call();
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    public void loaded() {
        WebView view = shownWebView();
        // A device's web view calls onPageStarted before onPageFinished. This step calls only
        // onPageFinished, with the last URL loaded into the shown view.
        clientOf(view).onPageFinished(view, shadowOf(view).getLastLoadedUrl());
    }

    @SuppressWarnings("deprecation")
    public void failed() {
        WebView view = shownWebView();
        // Only the older four-argument onReceivedError is called, with a fixed host-lookup error
        // whatever the URL. On Android 6.0 and later a device calls the overload taking a
        // WebResourceRequest, so a client that overrides only that one hears nothing here.
        clientOf(view).onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED",
                shadowOf(view).getLastLoadedUrl());
    }

    /** The open dialog's web view loads its page, handing each redirect to its client. */
    public void follow() throws Exception {
        WebView view = shownWebView();
        WebViewClient client = clientOf(view);
        String url = shadowOf(view).getLastLoadedUrl();
        // Only http and https URLs are fetched, and only for their status and Location header. The
        // body is never read, so no page script runs, and onPageFinished comes for any status that
        // is not a redirect, errors included.
        while (url != null && url.startsWith("http")) {
            client.onPageStarted(view, url, null);
            HttpURLConnection conn = open(url, CookieManager.getInstance().getCookie(url));
            keepCookies(conn, url);
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (status / 100 != 3 || location == null) {
                client.onPageFinished(view, url);
                return;
            }
            url = URI.create(url).resolve(location).toString();
            // Each redirect target goes to shouldOverrideUrlLoading. When the client takes it, the
            // loop ends without onPageFinished. When the client does not, the next URL is fetched,
            // but the view's last loaded URL is never updated, unlike a device's web view.
            if (client.shouldOverrideUrlLoading(view, url)) {
                return;
            }
        }
    }

    private static HttpURLConnection open(String url, String cookies) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setInstanceFollowRedirects(false);
        if (cookies != null) {
            conn.setRequestProperty("Cookie", cookies);
        }
        return conn;
    }

    private static void keepCookies(HttpURLConnection conn, String url) {
        List<String> setCookies = conn.getHeaderFields().get("Set-Cookie");
        if (setCookies != null) {
            for (String c : setCookies) {
                CookieManager.getInstance().setCookie(url, c);
            }
        }
    }

    /**
     * The browser opens the last VIEW intent the app started and follows its redirects; the phone
     * hands the app the final ralnevan-client: URL as a VIEW intent.
     */
    public void browse() throws Exception {
        Intent view = null;
        for (Intent intent : started) {
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                    && String.valueOf(intent.getData().getScheme()).startsWith("http")) {
                view = intent;
            }
        }
        if (view == null) {
            print("browser: no page to open");
            return;
        }
        String url = view.getData().toString();
        while (url.startsWith("http")) {
            HttpURLConnection conn = open(url, CookieManager.getInstance().getCookie(url));
            keepCookies(conn, url);
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            print("browser: " + url + " -> " + status);
            // Any 3xx with a Location counts as a redirect, 304 included. A real browser would
            // show a page that is not a redirect, but here the run just stops and nothing reaches
            // the app.
            if (status / 100 != 3 || location == null) {
                return;
            }
            url = URI.create(url).resolve(location).toString();
        }
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        if (activity.getPackageManager().resolveActivity(callback, 0) == null) {
            print("browser: no app takes " + url);
            return;
        }
        print("browser hands the app " + url);
        // The final URL goes to the launched activity through newIntent, whatever component
        // resolved it, where a device would start the resolved activity.
        controller.newIntent(callback);
    }

    // ---- the user ----

    public void tap(String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        // performClick runs the click listener even on a disabled or hidden view, which a finger
        // on a device could not tap.
        activity.findViewById(id).performClick();
    }

    /** Clicks the newest shown dialog's button, or list item, with that text. */
    public void button(String text) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog d = dialogs.get(i);
            if (!d.isShowing()) {
                continue;
            }
            if (d instanceof AlertDialog) {
                for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = ((AlertDialog) d).getButton(which);
                    if (b != null && text.contentEquals(b.getText())) {
                        b.performClick();
                        return;
                    }
                }
            }
            View found = findText(d.getWindow().getDecorView(), text);
            if (found != null) {
                click(found);
                return;
            }
        }
        throw new IllegalStateException("no dialog button " + text);
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(View view) {
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }

    /** The Back key goes to the newest shown dialog, else to the app's window. */
    public void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                dialogs.get(i).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                return;
            }
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** The user leaves the app: it pauses, loses focus, stops, and its window is hidden. */
    public void pause() {
        controller.pause();
        controller.windowFocusChanged(false);
        controller.stop();
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        inFront = false;
    }

    /** The user comes back: the app restarts, resumes, its window shows and takes focus. */
    public void resume() {
        controller.restart();
        controller.resume();
        activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        controller.windowFocusChanged(true);
        inFront = true;
    }

    // ---- the phone ----

    /** A push message with these extras arrives and the services it starts run. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void push(String extrasJson) throws Exception {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(activity.getPackageName());
        JSONObject extras = new JSONObject(extrasJson);
        for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
            String key = it.next();
            // Every extra is put as a string, so a JSON number or boolean arrives as its text, not
            // as its own type.
            message.putExtra(key, extras.getString(key));
        }
        activity.sendBroadcast(message);
        idle();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getComponent() == null) {
                print("  service intent with no component: " + service);
                continue;
            }
            Class c = Class.forName(service.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(c)) {
                // The IntentService work runs here on the calling thread through handleIntent, not
                // on the worker thread a device would use.
                Robolectric.buildIntentService(c, service).create().handleIntent();
            } else {
                Service s = (Service) Robolectric.buildService(c, service).create().startCommand(0, 1).get();
                // The service is stopped as soon as onStartCommand returns, where on a device it
                // would keep running until it stopped itself.
                s.stopSelf();
            }
        }
    }

    /** The user taps the newest notification: the phone hands its content intent to the app and brings it to the front. */
    public void notification() {
        List<Notification> notes = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        if (notes.isEmpty()) {
            print("no notification to tap");
            return;
        }
        Intent intent = shadowOf(notes.get(notes.size() - 1).contentIntent).getSavedIntent();
        print("notification tapped: " + intent + " extras " + extrasOf(intent));
        // The saved intent goes to the launched activity whatever component it names. A device
        // sends the PendingIntent to its own target, which may start another activity or a
        // service.
        controller.newIntent(intent);
        if (!inFront) {
            resume();
        }
    }

    private static String extrasOf(Intent intent) {
        Bundle extras = intent.getExtras();
        Map<String, Object> values = new TreeMap<String, Object>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                values.put(key, extras.get(key));
            }
        }
        return values.toString();
    }

    /** Sets what the stand-in answers: "key value" into its state (true/false, a number or text). */
    public void state(String keyValue) {
        String[] kv = keyValue.split("\\s+", 2);
        String v = kv.length > 1 ? kv[1] : "";
        Object value = v.equals("true") || v.equals("false") ? Boolean.valueOf(v)
                : v.matches("-?\\d+") ? Long.valueOf(v) : v;
        server.state.put(kv[0], value);
    }

    /** The game's server sets a cookie ("name=value") for the connect origin in the web view. */
    public void cookie(String nameValue) {
        CookieManager.getInstance().setCookie(server.origin(), nameValue);
    }

    /** Runs posted work until the app and the stand-in are quiet (pending requests answered). */
    public void waitIdle() throws Exception {
        int quiet = 0;
        long end = System.currentTimeMillis() + 15000;
        int last = -1;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            idle();
            int now = server.served().size() + LoadRecordingWebView.LOADS.size();
            quiet = now == last ? quiet + 1 : 0;
            last = now;
            Thread.sleep(30);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the game's own code ----

    private RalnevanSession gameSession() {
        return ((RalnevanWebView) gameView()).getRalnevanSession();
    }

    /** The game expires its view's session through the SDK's debug call and waits for the answer. */
    public void expire() throws Exception {
        AtomicReference<String> answer = new AtomicReference<String>();
        DebugHelper.expireSession(RalnevanContext.getInstance(activity), gameSession(), new DebugHelper.OnComplete() {
            @Override
            public void onSuccess(String response) {
                answer.set("onSuccess " + response);
            }

            @Override
            public void onError(RalnevanError error) {
                answer.set("onError " + error);
            }
        });
        String got = awaitValue(answer::get);
        print("expire: " + (got != null ? got : "no answer"));
    }

    /** The game reads its view's FOX values through the SDK. */
    public void fox() {
        RalnevanSession session = gameSession();
        print("fox: appId \"" + FOXHelper.getAppId(session) + "\", trackingCookie \"" + FOXHelper.getTrackingCookie(session) + "\"");
    }

    // ---- what the app shows and sends ----

    private void print(String line) {
        if (out != null) {
            out.println(line);
        }
    }

    /** Prints what is new: loads, dialogs, toasts, sounds, started activities, notifications, requests served. */
    public void report() {
        List<String> served = server.served();
        for (; servedSeen < served.size(); servedSeen++) {
            print("  stand-in served " + served.get(servedSeen));
        }
        synchronized (LoadRecordingWebView.LOADS) {
            for (; loadsSeen < LoadRecordingWebView.LOADS.size(); loadsSeen++) {
                LoadRecordingWebView.Load load = LoadRecordingWebView.LOADS.get(loadsSeen);
                print("  " + (load.view == gameView() ? "game view" : "dialog view") + " loads " + load.url);
            }
        }
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && dialogsSeen.add(d)) {
                print("  dialog " + describe(d));
            }
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            print("  toast " + ShadowToast.getTextOfLatestToast());
        }
        for (ShadowMediaPlayer player : players) {
            State last = soundStates.put(player, player.getState());
            String change = soundChange(last, player.getState());
            if (change != null) {
                print("  sound " + sounds.get(player.getDataSource()) + " " + change);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent);
            print("  activity started " + intent + (intent.getData() != null ? " " + intent.getData() : ""));
        }
        List<Notification> notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (; notificationsSeen < notes.size(); notificationsSeen++) {
            Notification n = notes.get(notificationsSeen);
            print("  notification " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /** What a player's move from last to now is to the listener, or null if nothing they'd hear. */
    private static String soundChange(State last, State now) {
        if (now == last) {
            return null;
        }
        switch (now) {
            case STARTED:
                return last == State.PAUSED ? "resumed" : "started";
            case PAUSED:
                return "paused";
            case STOPPED:
            case END:
                return last == State.STARTED || last == State.PAUSED ? "stopped" : null;
            case PLAYBACK_COMPLETED:
                return "finished";
            default:
                return null;
        }
    }

    private static String describe(Dialog d) {
        StringBuilder sb = new StringBuilder(d.getClass().getSimpleName());
        if (d instanceof AlertDialog) {
            sb.append(" \"").append(shadowOf((AlertDialog) d).getTitle()).append("\" \"")
                    .append(shadowOf((AlertDialog) d).getMessage()).append("\"");
        }
        List<String> texts = new ArrayList<String>();
        collectTexts(d.getWindow().getDecorView(), texts);
        return sb.append(" ").append(texts).toString();
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

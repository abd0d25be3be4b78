/*
 * Part of the start (see Phone): a Robolectric web view shadow that keeps every page a web view
 * is asked to load, the bridge's javascript: replies too, since under Robolectric a web view
 * loads nothing itself.
 */
package standin;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class LoadRecordingWebView extends ShadowWebView {

    /** One load: the web view and what it was asked to load. */
    public static final class Load {
        public final WebView view;
        public final String url;

        Load(WebView view, String url) {
            this.view = view;
            this.url = url;
        }
    }

    static final List<Load> LOADS = Collections.synchronizedList(new ArrayList<Load>());

    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        LOADS.add(new Load(realView, url));
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        // Only the base URL is kept here, not the page's data.
        LOADS.add(new Load(realView, "data page for " + baseUrl));
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }
}

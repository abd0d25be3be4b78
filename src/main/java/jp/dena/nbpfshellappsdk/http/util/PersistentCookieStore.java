/*
 * Keeps cookies in a list and rewrites the whole list as one JSON string in SharedPreferences
 * after each change. The constructor turns each saved absolute expiry back into a max-age and save
 * does the reverse, so the remaining lifetime carries over. The single-cookie add, get,
 * getCookies, getURIs, remove and removeAll synchronize on the store, which HttpClient uses from
 * pool threads. Expired cookies are pruned only in getCookies, which get and getURIs read through.
 */
package jp.dena.nbpfshellappsdk.http.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cookie store kept in SharedPreferences, so its cookies outlive the process. get hands out the
 * stored cookie objects themselves; expired ones are dropped (and the drop saved) on the next read.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "PersistentCookieStore";
    private static final String KEY_COOKIES = "cookies";

    private final SharedPreferences prefs;
    /**
     * Kept in insertion order; add moves a replaced cookie to the end.
     */
    private final List<HttpCookie> cookies = new ArrayList<HttpCookie>();

    public PersistentCookieStore(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        try {
            // With nothing saved this reads an empty array; a saved string that does not parse
            // makes the constructor throw.
            JSONArray saved = new JSONArray(prefs.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                JSONObject json = saved.getJSONObject(i);
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                cookie.setDomain(json.getString("domain"));
                cookie.setPath(json.getString("path"));
                cookie.setSecure(json.getBoolean("secure"));
                long expiry = json.getLong("expiry");
                // An expiry of -1 stays a session cookie and so survives restarts. An expiry
                // 90,500 ms ahead gives max-age 90, and a past expiry gives 0, which counts as
                // expired on the next getCookies.
                cookie.setMaxAge(expiry < 0 ? -1 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
                cookies.add(cookie);
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A cookie without a domain is kept for the uri's host; one without a path for "/".
     */
    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Domain and path are set on the passed cookie object itself.
        if (cookie.getDomain() == null) {
            cookie.setDomain(uri.getHost());
        }
        if (cookie.getPath() == null) {
            cookie.setPath("/");
        }
        // HttpCookie equality is name and domain ignoring case, plus path, so a cookie that
        // matches on all three replaces the old one.
        cookies.remove(cookie);
        cookies.add(cookie);
        save();
    }

    public void add(URI uri, List<HttpCookie> cookies) {
        for (HttpCookie cookie : cookies) {
            add(uri, cookie);
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        String host = uri.getHost();
        // An empty or missing path counts as "/", which only cookies with path "/" match.
        String path = uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        for (HttpCookie cookie : getCookies()) {
            boolean domain = cookie.getDomain().equalsIgnoreCase(host) || HttpCookie.domainMatches(cookie.getDomain(), host);
            // A plain prefix test on the path, so cookie path "/a" also matches "/ab"; secure
            // cookies go only to https URIs.
            if (domain && path.startsWith(cookie.getPath()) && (!cookie.getSecure() || "https".equalsIgnoreCase(uri.getScheme()))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        boolean expired = false;
        for (Iterator<HttpCookie> i = cookies.iterator(); i.hasNext(); ) {
            if (i.next().hasExpired()) {
                i.remove();
                expired = true;
            }
        }
        // Saved only when something was pruned, so plain reads do not write preferences.
        if (expired) {
            save();
        }
        return new ArrayList<HttpCookie>(cookies);
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<URI>();
        for (HttpCookie cookie : getCookies()) {
            // One http URI per cookie, built from its domain without a leading dot plus its path;
            // duplicates are kept.
            uris.add(URI.create("http://" + cookie.getDomain().replaceFirst("^\\.", "") + cookie.getPath()));
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        boolean removed = cookies.remove(cookie);
        save();
        return removed;
    }

    @Override
    public synchronized boolean removeAll() {
        boolean removed = !cookies.isEmpty();
        cookies.clear();
        save();
        return removed;
    }

    @Override
    public synchronized String toString() {
        return cookies.toString();
    }

    private void save() {
        JSONArray saved = new JSONArray();
        try {
            for (HttpCookie cookie : cookies) {
                long maxAge = cookie.getMaxAge();
                // Stored as an absolute time: max-age 3600 saved at time T gives T + 3,600,000 ms.
                saved.put(new JSONObject()
                        .put("name", cookie.getName())
                        .put("value", cookie.getValue())
                        .put("domain", cookie.getDomain())
                        .put("path", cookie.getPath())
                        .put("secure", cookie.getSecure())
                        .put("expiry", maxAge < 0 ? -1 : System.currentTimeMillis() + maxAge * 1000));
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // apply writes in the background, and the in-memory list is already current.
        prefs.edit().putString(KEY_COOKIES, saved.toString()).apply();
    }
}

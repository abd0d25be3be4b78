/*
 * Moves HttpCookie lists between Java's cookie model, the WebView CookieManager and a
 * PersistentCookieStore. setCookies turns each cookie into a Set-Cookie style string with
 * buildCookieHeader, pushes it into the WebView and then syncs. storeCookies hands the same list
 * to the persistent store, keyed by URI. clearCookies removes cookies from the WebView, helped by
 * getCookieMap, and expireCookies expires them in the store, helped by domainMatches.
 */
package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.dena.nbpfshellappsdk.http.util.HttpDateUtils;
import jp.dena.nbpfshellappsdk.http.util.PersistentCookieStore;

public class CookieUtils {

	/**
	 * Each cookie is written separately under the same URL, and a single sync at the end flushes
	 * the WebView store.
	 */
	public static void setCookies(String url, List<HttpCookie> cookies) {
		final CookieManager cm = CookieManager.getInstance();

		for (HttpCookie hc : cookies) {
			final String headerValue = buildCookieHeader(Uri.parse(url), hc);

			cm.setCookie(url, headerValue);

			Logger.verbose("CookieUtils", "adding cookie to CookieManager: " + url + ", " + headerValue);
		}

		CookieSyncManager.getInstance().sync();
	}

	/**
	 * A name or value that fails the token pattern is logged but still written unchanged. A
	 * negative max-age, which HttpCookie uses for a session cookie, adds no Expires; a max-age of
	 * 3600 gives an Expires one hour from now. Domain is written only when it has a leading dot. A
	 * bare domain is dropped, so the WebView scopes the cookie to the URL's host, and a mismatch
	 * with that host is only logged.
	 */
	private static String buildCookieHeader(Uri uri, HttpCookie hc) {
		if (!hc.getName().matches("[0-9A-Za-z!#$%&'*+\\-.^_`|~]+")) {
			Logger.warn("CookieUtils", "Cookie name is invalid: " + hc.getName());
		}

		if (!hc.getValue().matches("[0-9A-Za-z!#$%&'()*+\\-./:<=>?@\\[\\]^_`{|}~]*")) {
			Logger.warn("CookieUtils", "Cookie value is invalid: " + hc.getValue());
		}
        StringBuffer sb = new StringBuffer();

        sb.append(hc.getName());
        sb.append('=');
        sb.append(hc.getValue());

        if (hc.getMaxAge() >= 0) {
            Date expires = new Date(System.currentTimeMillis() + hc.getMaxAge() * 1000);
            if (expires != null) {
                sb.append("; Expires=");
                sb.append(HttpDateUtils.formatDate(expires));
            }
        }

        final String domain = hc.getDomain();
        if (domain != null) {
            if (domain.startsWith(".")) {
                sb.append("; Domain=");
                sb.append(domain);
            }
            else {
                if (!domain.equals(uri.getHost())) {
                    Logger.warn("CookieUtils", "Host cookie is specified, but host doesn't match specified url: domain=" + domain + ", url=" + uri);
                }
            }
        }

        final String path = hc.getPath();
        if (path != null) {
            sb.append("; Path=");
            sb.append(path);
        }

        if (hc.getSecure()) {
            sb.append("; Secure");
        }

        return sb.toString();
    }

	/**
	 * An unparsable URL only prints a stack trace: nothing is stored and no error reaches the
	 * caller.
	 */
	public static void storeCookies(String url, List<HttpCookie> cookies, PersistentCookieStore cookieStore) {
		for (HttpCookie hc : cookies) {
			Logger.verbose("CookieUtils", "adding cookie to PersistentCookieStore: " + hc);
		}

		try {
			cookieStore.add(new URI(url), cookies);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	}

    /**
     * Each name the WebView returns for this URL is overwritten with a value whose expiry lies in
     * the past, and removeExpiredCookie then purges those cookies. Cookies not returned for this
     * URL are left alone.
     */
    public static void clearCookies(String url){
        final CookieManager cm = CookieManager.getInstance();

        Logger.verbose("CookieUtils", "cookies pre: " + cm.getCookie(url));
        Map<String,String> map = getCookieMap(cm, url);
        Iterator<String> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            // Overwrite the cookie with an expiry date in the past
            String headerValue = key + "=null;expires=Thu, 01 Jan 1970 00:00:00 GMT";

            cm.setCookie(url, headerValue);

        }
        cm.removeExpiredCookie();
        Logger.verbose("CookieUtils", "cookies post: " + cm.getCookie(url));
    }
    /**
     * Splits the WebView's cookie string into a name-to-value map, so "a=1; b" gives a mapped to 1
     * and b mapped to an empty string. A pair holding more than one '=', such as t=x=y, splits
     * into three parts and is left out. A repeated name replaces the earlier one.
     */
    public static Map<String,String> getCookieMap(CookieManager cm, String url){
        String cookies = cm.getCookie(url);
        Map<String,String> map = new HashMap();

        if(cookies != null){
            String cookie_name_value[] = cookies.split(";");

            for (String current_cookie : cookie_name_value) {

                String nv[] = current_cookie.split("=");
                if( nv.length == 1 ){
                    map.put(nv[0].trim(), "");
                }
                if( nv.length == 2 ){
                    map.put(nv[0].trim(), nv[1].trim());
                }
            }
        }
        return map;
    }

    /**
     * Sets max-age 0 on those cookie objects the store returned for this URL whose domain equals
     * the URL's host. After the lookup the store is called again only to log its contents.
     */
    public static void expireCookies(String url, PersistentCookieStore cookieStore) {
        List<HttpCookie> cookies = null;

		try {
			cookies = cookieStore.get(new URI(url));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}

        Logger.verbose("CookieUtils", "cookies pre: " + cookies);
        final String host = Uri.parse(url).getHost();

        for (HttpCookie cookie : cookies) {
            if (domainMatches(cookie, host)) {
                cookie.setMaxAge(0);
            }
        }
        Logger.verbose("CookieUtils", "cookies post: " + cookieStore.getCookies());
    }

    /**
     * The comparison is an exact string match, so a null domain never matches, and a domain with a
     * leading dot does not match the bare host.
     */
    private static boolean domainMatches(HttpCookie cookie, String host) {
        final String domain = cookie.getDomain();
        return domain != null && host.equals(domain);
    }
}

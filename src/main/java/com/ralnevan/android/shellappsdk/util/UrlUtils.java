package com.ralnevan.android.shellappsdk.util;

import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class UrlUtils {
    /**
     * Parses a query string into a list of pairs of unencoded name and value strings.
     *
     * @param queryString A url encoded query string
     * @return The list of pair from unencoded query string. They are in no particular order.
     */
    public static List<Pair<String, String>> parseQueryToPairs(String queryString) {
        // Keys come in HashMap order, so pairs for different keys have no fixed order. Values for
        // one key keep their query order.
        Map<String, List<String>> queryMap = parseQueryToMap(queryString);

        List<Pair<String, String>> queryList = new ArrayList<Pair<String, String>>();

        for (String key : queryMap.keySet()) {
            for (String value : queryMap.get(key)) {
                queryList.add(new Pair<String, String>(key, value));
            }
        }

        return queryList;
    }
    
    /**
     * Parses a query string into a map of unsescaped name and value strings.
     *
     * @param query Query string to parse
     * @return the map of query parameters.
     */
    public static Map<String, List<String>> parseQueryToMap(String query) {
        Map<String, List<String>> vars = new HashMap<String, List<String>>();
        // A null query throws NullPointerException; there is no null check here, unlike
        // parseQueryToBundle. An empty query gives an empty map.
        for (String eqStr : query.split("&")) {
            // A limit of 2 keeps any later "=" in the value: "k=a=b" gives key k and value "a=b".
            String[] keyvals = eqStr.split("=", 2);
            String key = null;
            String val = null;
            try {
                // URLDecoder also turns "+" into a space. A malformed "%" escape throws
                // IllegalArgumentException, which is not caught. UTF-8 is always supported, so the
                // catch is not expected to run.
                key = URLDecoder.decode(keyvals[0], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Logger.error("UrlUtils", "parseQueryStringForNonUrl key error", e);
            }

            // Parameters without "=" are dropped: "a&b=1" yields only b. Duplicate keys keep every
            // value in order.
            if (keyvals.length >= 2) {
                try {
                    val = URLDecoder.decode(keyvals[1], "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.error("UrlUtils", "parseQueryStringForNonUrl value error", e);
                }

                if (key != null) {
                    List<String> values = vars.get(key);
                    if (values == null) {
                        values = new ArrayList<String>();
                        vars.put(key, values);
                    }
                    values.add(val);
                }
            }
        }
        return vars;
    }

    public static Bundle parseUrlToBundle(String oauth_url) {
        // Treat the "ngcore" scheme as "http".
        final String normalize_protocol = oauth_url.replaceFirst("^ngcore:", "http:");
        
        URL url;
        try {
            url = new URL(normalize_protocol);

            /* merge parameters from the query and the fragment */
            Bundle params = parseQueryToBundle(url.getQuery());
            // The fragment is merged after the query, so a key present in both takes the
            // fragment's value.
            params.putAll(parseQueryToBundle(url.getRef()));

            return params;
        } catch (MalformedURLException e) {
        }

        // A malformed URL gives an empty Bundle rather than an exception.
        return new Bundle();
    }
    
    
    public static Bundle parseQueryToBundle(String queryString) {
        Bundle params = new Bundle();
        // getQuery() and getRef() return null when that part is absent.
        if (queryString == null) {
            return params;
        }
        // A later duplicate key overwrites an earlier one, and a key without "=" maps to "". So
        // "a=1&a=2&b" gives a="2" and b="". An empty segment, as in "a=1&&b=2", adds the empty key
        // with value "".
        for (String param : queryString.split("&")) {
            String[] pair = param.split("=", 2);
            try {
                if (pair.length == 2) {
                    params.putString(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
                } else if (pair.length == 1) {
                    params.putString(URLDecoder.decode(pair[0], "UTF-8"), "");
                }
            } catch (UnsupportedEncodingException e) {
                Logger.error("UrlUtils", "could not decode URL(s).", e);
            }
        }
        return params;
    }
    
    /**
     * Determines whether the passed in url is a HTTP/HTTPS/javascript URL or has no scheme.
     *
     * @param url Url to validate
     * @return True if the url is a HTTP/HTTPS/javascript URL or has no scheme
     */
    public static boolean isWebUrl(String url) {
        /* check with the URI as the default. */
        Uri uri;
        // Uri.parse throws NullPointerException on null input; it is caught so that null gives
        // false.
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            Logger.debug("UrlUtils", "null url:", e);
            return false;
        }
        
        if (uri == null) {
            Logger.debug("UrlUtils", "null url:" + url);
            return false;
        }

        // A URL with no scheme, such as a relative path, is accepted.
        String scheme = uri.getScheme();
        if (scheme != null) {
            // Locale.US keeps lowercasing independent of the device locale; "HTTPS" and "Http"
            // both match.
            String lowerCaseScheme = scheme.toLowerCase(Locale.US);

            if (!"http".equals(lowerCaseScheme) && !"https".equals(lowerCaseScheme) && !"javascript".equals(lowerCaseScheme) ) {
                Logger.debug("UrlUtils", "Unexpected protocol:" + lowerCaseScheme);
                return false;
            }
        }

        return true;
    }
    
    /**
     * <p>
     * Determines whether the passed in url is a non-file URL.
     * </p>
     *
     * @param url Url to validate
     * @return True if the url protocol is non-file
     */
    public static boolean isNonFileUrl(String url) {
        /* check with the URI as the default. */
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            Logger.debug("UrlUtils", "null url:", e);
            return false;
        }
        
        if (uri == null) {
            Logger.debug("UrlUtils", "null url:" + url);
            return false;
        }

        String scheme = uri.getScheme();
        if (scheme != null) {
            String lowerCaseScheme = scheme.toLowerCase(Locale.US);

            // Only "file" is rejected; any other scheme, or none, returns true.
            if ("file".equals(lowerCaseScheme)) {
                Logger.debug("UrlUtils", "Unexpected protocol:" + lowerCaseScheme);
                return false;
            }
        }
        return true;
    }
}

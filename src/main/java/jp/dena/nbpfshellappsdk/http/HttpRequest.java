package jp.dena.nbpfshellappsdk.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Method, headers, body and query parameters of one request; the URL is the client's.
 */
public class HttpRequest {
    /**
     * Defaults: GET, no body, redirects followed.
     */
    private String method = "GET";
    /**
     * Insertion order is kept, so headers and parameters go out in the order first added; setting
     * a name again keeps its place.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Map<String, String> queryParams = new LinkedHashMap<String, String>();
    /**
     * When set, it is sent on any method, and a followed redirect other than 307 or 308 drops it.
     */
    private String body;
    private boolean instanceFollowRedirects = true;

    public void setMethod(String method) {
        this.method = method;
    }

    String getMethod() {
        return method;
    }

    /**
     * Replaces any earlier value of the header.
     */
    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    public void setBody(String body) {
        this.body = body;
    }

    String getBody() {
        return body;
    }

    /**
     * When false, a 3xx response is returned as is and reaches onFailure as an
     * HttpResponseException.
     */
    public void setInstanceFollowRedirects(boolean follow) {
        this.instanceFollowRedirects = follow;
    }

    boolean getInstanceFollowRedirects() {
        return instanceFollowRedirects;
    }

    /**
     * Appended, encoded, to the query of the client's URL.
     */
    public void addQueryParam(String name, String value) {
        queryParams.put(name, value);
    }

    /**
     * Returns the map itself, so changes to it change the request.
     */
    public Map<String, String> getQueryParams() {
        return queryParams;
    }
}

package jp.dena.nbpfshellappsdk.http.util;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A response whose status is not 2xx (redirects not followed included).
 */
public class HttpResponseException extends IOException {
    private static final long serialVersionUID = 1L;

    private final int statusCode;
    private final Map<String, List<String>> headerFields;

    /**
     * @param headerFields the response headers, keyed without regard to case
     */
    public HttpResponseException(int statusCode, String message, Map<String, List<String>> headerFields) {
        // Message is status then reason, e.g. "404 Not Found"; a null reason gives "404 null".
        super(statusCode + " " + message);
        this.statusCode = statusCode;
        this.headerFields = headerFields;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the map passed in; from HttpClient it is case-insensitive, so get("location") finds
     * Location.
     */
    public Map<String, List<String>> getHeaderFields() {
        return headerFields;
    }
}

/*
 * Holds the key-value pairs of a server error reply as a private copy and exposes its "error" and
 * "error_description" entries; the constructor asserts that "error" is non-null, so every instance
 * has one.
 */
package com.ralnevan.android.shellappsdk.requests;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

public class ErrorResponse {
    private Map<String, String> params;

    public ErrorResponse(Map<String, String> params) {
        this.params = new HashMap<String, String>(params);

        Assert.assertNotNull(getError());
    }

    public Map<String, String> getParams() {
        return Collections.unmodifiableMap(params);
    }

    public String getError() {
        return params.get("error");
    }

    public String getErrorDescription() {
        return params.get("error_description");
    }
}

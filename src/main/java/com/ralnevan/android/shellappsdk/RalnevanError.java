package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.requests.ErrorResponse;
import com.ralnevan.android.shellappsdk.util.ErrorMap;

import jp.dena.nbpfshellappsdk.http.util.HttpResponseException;

import org.json.JSONException;

/**
 * Represents errors during the usage of Ralnevan SDK
 *
 */
public class RalnevanError {
    // HTTP response codes.
    public static final int BAD_REQUEST = 400;
    /**
     * Codes 400 to 500 are HTTP statuses. The 100xx codes below are SDK-specific, and both ranges
     * share the one int code field.
     */
    public static final int UNAUTHORIZED = 401;
    public static final int PERMISSION_DENIED = 403;
    public static final int NOT_FOUND = 404;
    public static final int GENERIC_ERROR = 500;

    // SDK Errors
    public static final int NETWORK_UNAVAILABLE = 10002;
    public static final int INVALID_DATA = 10004;
    public static final int ILLEGAL_STATE = 10012;
    public static final int SERVER_UNEXPECTED_RESPONSE = 10010;

    private int code;
    private String description;
    private Throwable cause;


    /**
     * Leaves code at 0, and description and cause at null.
     */
    public RalnevanError() {}

    /**
     * Creates an error with a given error code and error description,
     * e.g. corresponding error constants defined in this class
     *
     * @param code          the error code
     * @param description   the error description
     */
    public RalnevanError(int code, String description) {
        this(code, description, null);
    }

    public RalnevanError(int code, String description, Throwable cause) {
        this.code = code;
        this.description = description;
        this.cause = cause;
    }

    /**
     * Cause stays null here.
     */
    public RalnevanError(final ErrorMap errorEnum) {
        this.code = errorEnum.getCode();
        this.description = errorEnum.getDescription();
    }

    public RalnevanError(final ErrorMap errorEnum, final Throwable cause) {
        this.code = errorEnum.getCode();
        this.description = errorEnum.getDescription();
        this.cause = cause;
    }

    /**
     * Transforms a Java {@link Throwable} exception into a {@link RalnevanError}
     *
     * @param t the exception {@link Throwable}
     * @return  a {@link RalnevanError}
     */
    public static RalnevanError fromThrowable(final Throwable t) {
        // Any Throwable not matched below maps to 500. An HttpResponseException passes its own
        // HTTP status through unchanged.
        int code = GENERIC_ERROR;
        if (t instanceof IllegalArgumentException) {
            code = ErrorMap.BAD_REQUEST.getCode();
        } else if (t instanceof IllegalStateException) {
            code = ErrorMap.ILLEGAL_STATE.getCode();
        } else if (t instanceof JSONException) {
            code = ErrorMap.INVALID_DATA.getCode();
        } else if (t instanceof HttpResponseException) {
            code = ((HttpResponseException)t).getStatusCode();
        }
        // The description is t.toString(), meaning the class name plus the message. The Throwable
        // is kept as the cause.
        return new RalnevanError(code, t.toString(), t);
    }

    /**
     * Transforms {@link ErrorResponse} object into a {@link RalnevanError} object
     *
     * @param errorResponse   the {@link ErrorResponse} object used to construct
     *                        a {@link RalnevanError} instance
     * @return a {@link RalnevanError} instance
     */
    public static RalnevanError fromErrorResponse(final ErrorResponse errorResponse) {
        // Only "system_error" and "invalid_request" get specific codes. Any other error string,
        // including null, stays at 500.
        int code = GENERIC_ERROR;
        String errorString = errorResponse.getError();
        if ("system_error".equals(errorString)) {
            code = ErrorMap.SERVER_ERROR.getCode();
        } else if ("invalid_request".equals(errorString)) {
            code = ErrorMap.BAD_REQUEST.getCode();
        }
        StringBuilder builder = new StringBuilder();
        // Produces "error:description", for example "invalid_request:missing param". A null part
        // is appended as the text "null".
        builder.append(errorResponse.getError())
                .append(":")
                .append(errorResponse.getErrorDescription());
        String description = builder.toString();
        return new RalnevanError(code, description);
    }

    /**
     * Returns error code
     *
     * @return error code
     */
    public int getCode() {
        return code;
    }

    /**
     * Returns error description
     *
     * @return error description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the reference to a Throwable
     *
     * @return  cause's reference
     */
    public Throwable getCause() {
        return this.cause;
    }

    /**
     * Converts the RalnevanError object to a string
     *
     * @return string representation of the object
     */
    @Override
    public String toString() {
        // Format is "code:description", for example "404:not found".
        return Integer.toString(getCode()) + ":" + getDescription();
    }
}

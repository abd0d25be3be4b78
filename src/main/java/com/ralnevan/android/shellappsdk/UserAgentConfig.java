package com.ralnevan.android.shellappsdk;

import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * A configuration class for the User-Agent string used with instances
 * of HttpClient and HTTP requests
 *
 */
public final class UserAgentConfig {
    /**
     * Constants are inlined into callers at compile time, so changing them requires those callers
     * to be rebuilt.
     */
    public final static String RALNEVAN_CLIENT_SHELLAPPSDK_TYPE = "shellappsdk";

    /**
     * RALNEVAN_CLIENT_SHELLAPPSDK_VERSION - The shellapp SDK version
     * RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_CONFIG - The build config
     * RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH - The build hash
     */
    public final static String RALNEVAN_CLIENT_SHELLAPPSDK_VERSION = "1.3.4";
    public final static String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_CONFIG = "release";
    public final static String RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH = "g5f5a41c";

    /**
     * Singleton instance of the configuration class
     */
    private final static UserAgentConfig instance = new UserAgentConfig();

    public static UserAgentConfig getInstance() {
        return instance;
    }

    /**
     * Private constructor.
     */
    private UserAgentConfig() {
        super();
    }

    /**
     * Returns the SDK version
     *
     * @return  the version of the SDK
     */
    public String getVersion() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_VERSION;
    }

    /**
     * Returns the build hash key
     *
     * @return  the build hash
     */
    public String getBuildHash() {
        return RALNEVAN_CLIENT_SHELLAPPSDK_BUILD_HASH;
    }

    /**
     * Returns the suffix for the User-Agent string that
     * is being used for identification of the SDK
     *
     * @return  the User-Agent suffix
     */
    public String getUserAgentSuffix() {
        // The leading space separates the suffix from the existing User-Agent text when it is
        // appended.
        return " Ralnevan-ShellApp-SDK-Android";
    }

    /**
     * Provides the name of the HTTP client used by the host shell application
     * to make REST/WebAPI requests to the Ralnevan server infrastructure.
     * This value is provided for inclusion in the X-Requested-With HTTP request
     * header for an API call.
     *
     * The string value "AndroidHttpClient" is returned by this method.
     *
     * @return  a string value identifying the HTTP client used by the host shell application
     */
    public String getXRequestedWithHttpClient() {
        return "AndroidHttpClient";
    }

    /**
     * Returns the updated User-Agent string
     *
     * Adds the SDK identification string if it's not part of the exiting
     * User-Agent string already
     *
     * @param originalUA    the existing User-Agent string
     * @return  the updated User-Agent string or the original User-Agent
     *          if it already contains SDK identification string
     */
    public String getUserAgent(String originalUA) {
        String newUA;

        // A substring check makes this idempotent, so calling it twice does not append the suffix
        // twice. A null originalUA throws NullPointerException.
        if (originalUA.contains(getUserAgentSuffix())) {
            newUA = originalUA;
        } else {
            newUA = originalUA + getUserAgentSuffix();
        }

        return newUA;
    }

    /**
     * Validates the User-Agent string and logs an error
     * if it lacks the SDK identification suffix
     *
     * @param userAgent the User-Agent string to be validated
     */
    public void validateUserAgent(String userAgent) {
        // Only logs, and never throws or rewrites the string. A null userAgent throws
        // NullPointerException.
        if (!userAgent.contains(getUserAgentSuffix())) {
            Logger.error("UserAgentConfig", "Invalid User-Agent: "
                    + userAgent);
        }
    }
}

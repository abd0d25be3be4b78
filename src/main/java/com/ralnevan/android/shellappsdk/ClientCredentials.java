package com.ralnevan.android.shellappsdk;

/**
 * Object that represents the client credentials (client key and client
 * secret)
 *
 */
public class ClientCredentials {
    private String key;
    private String secret;

    /**
     * Package-private, so instances come only from this package. Key and secret stay null until
     * set.
     */
    ClientCredentials() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}

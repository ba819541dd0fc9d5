/* Stand-in for Twitter Kit 3.x (not served on Maven): TwitterAuthConfig, the app's consumer key and secret. */
package com.twitter.sdk.android.core;

/**
 * Unlike Twitter Kit, this stub has no getConsumerSecret, so the trimmed secret is stored but
 * never read back.
 */
public class TwitterAuthConfig {
    /** The request code the login screen is started with (Twitter Kit's default). */
    public static final int DEFAULT_AUTH_REQUEST_CODE = 140;

    private final String consumerKey;
    private final String consumerSecret;

    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        if (consumerKey == null || consumerSecret == null) {
            throw new IllegalArgumentException("TwitterAuthConfig must not be created with null consumer key or secret.");
        }
        this.consumerKey = consumerKey.trim();
        this.consumerSecret = consumerSecret.trim();
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public int getRequestCode() {
        return DEFAULT_AUTH_REQUEST_CODE;
    }
}

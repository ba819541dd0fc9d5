/* Stand-in for Twitter Kit 3.x (not served on Maven): Twitter.initialize(TwitterConfig) and the kit-wide config
 * (context, logger, auth config) the other classes read. Initializing again replaces the config (and the
 * TwitterCore built from it), so each Robolectric test runs on its own application context. */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    static final String TAG = "Twitter";

    private static Twitter instance;

    private final TwitterConfig config;

    private Twitter(TwitterConfig config) {
        this.config = config;
    }

    public static void initialize(TwitterConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("TwitterConfig must not be null.");
        }
        synchronized (Twitter.class) {
            // In Twitter Kit a second initialize keeps the first instance; this stub replaces the
            // config and resets TwitterCore, so a new TwitterCore and session store follow.
            if (instance != null) {
                config.logger.d(TAG, "Twitter initialized again; the new config replaces the old one");
            }
            instance = new Twitter(config);
            TwitterCore.reset();
        }
        config.logger.d(TAG, "initialized, consumer key "
                + (config.twitterAuthConfig != null ? config.twitterAuthConfig.getConsumerKey() : null)
                + ", debug " + config.debug);
    }

    public static synchronized Twitter getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Must initialize Twitter before using getInstance()");
        }
        return instance;
    }

    /** The kit's logger; a DefaultLogger at INFO before initialize. */
    public static Logger getLogger() {
        Twitter twitter;
        synchronized (Twitter.class) {
            twitter = instance;
        }
        return twitter != null ? twitter.config.logger : new DefaultLogger(android.util.Log.INFO);
    }

    /** The application context given to TwitterConfig.Builder. */
    public Context getContext() {
        return config.context;
    }

    public TwitterAuthConfig getTwitterAuthConfig() {
        return config.twitterAuthConfig;
    }
}

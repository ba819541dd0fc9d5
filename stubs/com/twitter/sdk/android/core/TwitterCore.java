/* Stand-in for Twitter Kit 3.x (not served on Maven): TwitterCore, built from the config of Twitter.initialize;
 * getSessionManager() keeps the logged-in TwitterSessions in the app's SharedPreferences. */
package com.twitter.sdk.android.core;

/**
 * This stub builds a new TwitterCore whenever Twitter.getInstance returns a different object, and
 * unlike Twitter Kit it has no guest sessions or API clients.
 */
public class TwitterCore {
    private static TwitterCore instance;

    private final Twitter twitter;
    private final SessionManager<TwitterSession> sessionManager;

    private TwitterCore(Twitter twitter) {
        this.twitter = twitter;
        this.sessionManager = new PersistedSessionManager(twitter.getContext());
    }

    /** Throws IllegalStateException when Twitter.initialize was not called. */
    public static TwitterCore getInstance() {
        Twitter twitter = Twitter.getInstance();
        synchronized (TwitterCore.class) {
            if (instance == null || instance.twitter != twitter) {
                instance = new TwitterCore(twitter);
            }
            return instance;
        }
    }

    static synchronized void reset() {
        instance = null;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public TwitterAuthConfig getAuthConfig() {
        return twitter.getTwitterAuthConfig();
    }
}

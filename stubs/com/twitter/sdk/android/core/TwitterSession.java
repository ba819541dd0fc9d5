/* Stand-in for Twitter Kit 3.x (not served on Maven): TwitterSession, a logged-in user (auth token, user id, user name). */
package com.twitter.sdk.android.core;

/**
 * Unlike Twitter Kit's session, this stub defines no equals, so two sessions for one user compare
 * only by identity.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final long userId;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, long userId, String userName) {
        if (authToken == null) {
            throw new IllegalArgumentException("AuthToken must not be null.");
        }
        this.authToken = authToken;
        this.userId = userId;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}

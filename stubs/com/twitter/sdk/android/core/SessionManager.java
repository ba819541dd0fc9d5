/* Stand-in for Twitter Kit 3.x (not served on Maven): SessionManager, the store of logged-in sessions and the
 * active one. */
package com.twitter.sdk.android.core;

/**
 * Twitter Kit's SessionManager also gets, sets and lists sessions by user id; this stub has none
 * of those.
 */
public interface SessionManager<T> {
    /** The active session, or null when nobody is logged in. */
    T getActiveSession();

    /** Stores the session and makes it the active one. */
    void setActiveSession(T session);

    /** Removes the active session. */
    void clearActiveSession();

    /** Removes the session of that user id (and the active session when it is that user's). */
    void clearSession(long id);
}

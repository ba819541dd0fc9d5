/* Stand-in for Twitter Kit 3.x (not served on Maven): the SessionManager<TwitterSession> of TwitterCore. Sessions
 * (token, secret, user name, user id) are kept as JSON in the app's SharedPreferences, with the active user's id. */
package com.twitter.sdk.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter Kit keeps sessions in memory and restores them from storage once, but this stub reads
 * and writes SharedPreferences on every call, so each call sees only what was last committed.
 */
class PersistedSessionManager implements SessionManager<TwitterSession> {
    private static final String PREFS_NAME = "com.twitter.sdk.android:session_store";
    private static final String KEY_ACTIVE = "active_twittersession";
    private static final String KEY_SESSION = "twittersession_";

    private final Context context;

    PersistedSessionManager(Context context) {
        this.context = context;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized TwitterSession getActiveSession() {
        SharedPreferences p = prefs();
        if (!p.contains(KEY_ACTIVE)) {
            return null;
        }
        String json = p.getString(KEY_SESSION + p.getLong(KEY_ACTIVE, 0), null);
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            return new TwitterSession(new TwitterAuthToken(o.getString("token"), o.getString("secret")),
                    o.getLong("user_id"), o.optString("user_name", null));
        } catch (JSONException e) {
            Twitter.getLogger().e(Twitter.TAG, "stored session is unreadable", e);
            return null;
        }
    }

    @Override
    public synchronized void setActiveSession(TwitterSession session) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null!");
        }
        JSONObject o = new JSONObject();
        try {
            o.put("token", session.getAuthToken().token);
            o.put("secret", session.getAuthToken().secret);
            o.put("user_id", session.getUserId());
            o.put("user_name", session.getUserName());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        prefs().edit()
                .putString(KEY_SESSION + session.getUserId(), o.toString())
                .putLong(KEY_ACTIVE, session.getUserId())
                .commit();
        Twitter.getLogger().d(Twitter.TAG, "active session: @" + session.getUserName() + " (" + session.getUserId() + ")");
    }

    @Override
    public synchronized void clearActiveSession() {
        SharedPreferences p = prefs();
        if (!p.contains(KEY_ACTIVE)) {
            return;
        }
        long id = p.getLong(KEY_ACTIVE, 0);
        p.edit().remove(KEY_ACTIVE).remove(KEY_SESSION + id).commit();
        Twitter.getLogger().d(Twitter.TAG, "active session cleared (" + id + ")");
    }

    @Override
    public synchronized void clearSession(long id) {
        SharedPreferences p = prefs();
        SharedPreferences.Editor editor = p.edit().remove(KEY_SESSION + id);
        if (p.contains(KEY_ACTIVE) && p.getLong(KEY_ACTIVE, 0) == id) {
            editor.remove(KEY_ACTIVE);
        }
        editor.commit();
        Twitter.getLogger().d(Twitter.TAG, "session cleared (" + id + ")");
    }
}

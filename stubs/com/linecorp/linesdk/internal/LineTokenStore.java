/* Stand-in for the LINE SDK 4.x (not served on Maven): where the SDK keeps, per channel id, the access token and
 * profile of the last successful login. Written by LineLoginApi.getLoginResultFromIntent, read and cleared by
 * LineApiClient. Kept in the SharedPreferences of the last application context the SDK was given
 * (LineApiClientBuilder / LineLoginApi.getLoginIntent, both called before any login result is read). */
package com.linecorp.linesdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineProfile;

public final class LineTokenStore {
    private static final String TAG = "LineSdk";
    private static final String PREFS_NAME = "com.linecorp.linesdk.tokens";
    private static final String KEY_ACCESS_TOKEN = "access_token.";
    private static final String KEY_USER_ID = "user_id.";
    private static final String KEY_DISPLAY_NAME = "display_name.";

    private static Context appContext;
    private static String lastRequestedChannelId;

    private LineTokenStore() {
    }

    /** Keeps the application context whose SharedPreferences hold the tokens from now on. */
    public static synchronized void attach(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    /** The channel id of the last login screen asked for (LineLoginApi.getLoginIntent). */
    public static synchronized void setLastRequestedChannelId(String channelId) {
        lastRequestedChannelId = channelId;
    }

    public static synchronized String getLastRequestedChannelId() {
        return lastRequestedChannelId;
    }

    public static synchronized void save(String channelId, LineAccessToken token, LineProfile profile) {
        Log.d(TAG, "store token for channel " + channelId + ", user " + (profile != null ? profile.getUserId() : null));
        put(KEY_ACCESS_TOKEN + channelId, token != null ? token.getAccessToken() : null);
        put(KEY_USER_ID + channelId, profile != null ? profile.getUserId() : null);
        put(KEY_DISPLAY_NAME + channelId, profile != null ? profile.getDisplayName() : null);
    }

    /** The stored access token of the channel, or null. */
    public static synchronized LineAccessToken getAccessToken(String channelId) {
        String token = get(KEY_ACCESS_TOKEN + channelId);
        return token != null ? new LineAccessToken(token) : null;
    }

    /** The profile stored with the channel's token, or null when there is no token. */
    public static synchronized LineProfile getProfile(String channelId) {
        if (get(KEY_ACCESS_TOKEN + channelId) == null) {
            return null;
        }
        return new LineProfile(get(KEY_USER_ID + channelId), get(KEY_DISPLAY_NAME + channelId));
    }

    /** Removes the channel's token and profile; returns whether a token was stored. */
    public static synchronized boolean clear(String channelId) {
        boolean had = get(KEY_ACCESS_TOKEN + channelId) != null;
        Log.d(TAG, "clear token for channel " + channelId + " (had token: " + had + ")");
        put(KEY_ACCESS_TOKEN + channelId, null);
        put(KEY_USER_ID + channelId, null);
        put(KEY_DISPLAY_NAME + channelId, null);
        return had;
    }

    private static void put(String key, String value) {
        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }
        editor.commit();
    }

    private static String get(String key) {
        return appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
    }
}

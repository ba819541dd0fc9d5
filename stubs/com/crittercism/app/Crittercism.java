/*
 * Stand-in for the Crittercism (Apteligent) Android agent 5.x (com.crittercism.app.Crittercism, not
 * served on Maven; the service has ended): keeps in memory the app ID it was initialised with and the
 * user name, and logs what it is given with android.util.Log. Nothing is sent anywhere.
 * For tests: getAppId(), getUsername(), reset().
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {
    static final String TAG = "Crittercism";

    private static boolean initialized;
    private static String appId;
    private static String username;

    private Crittercism() {
    }

    public static void initialize(Context context, String appID, CrittercismConfig config) {
        synchronized (Crittercism.class) {
            if (initialized) {
                Log.w(TAG, "Crittercism was already initialized (appID=" + appId + "), initialized again");
            }
            initialized = true;
            Crittercism.appId = appID;
        }
        Log.i(TAG, "Crittercism initialized: appID=" + appID + ", config=" + config);
        if (appID == null || appID.length() == 0) {
            Log.w(TAG, "Crittercism initialized with an empty app ID");
        }
    }

    public static void setUsername(String username) {
        synchronized (Crittercism.class) {
            Crittercism.username = username;
        }
        Log.i(TAG, "Crittercism username: " + username);
    }

    /** App ID given to the last initialize(...), as given (may be null), or null before that. */
    public static synchronized String getAppId() {
        return appId;
    }

    /** Last name given to setUsername, or null. */
    public static synchronized String getUsername() {
        return username;
    }

    /** For tests: forgets everything. */
    public static synchronized void reset() {
        initialized = false;
        appId = null;
        username = null;
    }
}

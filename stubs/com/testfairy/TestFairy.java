/*
 * Stand-in for the TestFairy Android SDK 1.x (com.testfairy.TestFairy, not served on Maven):
 * begin(Context, String, Map) keeps the app token and the options in memory and logs them with
 * android.util.Log. No session is recorded or uploaded; nothing is sent anywhere.
 * For tests: isStarted(), getAppToken(), getOptions(), reset().
 */
package com.testfairy;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TestFairy {
    static final String TAG = "TestFairy";

    private static boolean started;
    private static String appToken;
    private static Map<String, Object> options = Collections.emptyMap();

    private TestFairy() {
    }

    public static void begin(Context context, String appToken, Map<String, ?> options) {
        synchronized (TestFairy.class) {
            TestFairy.started = true;
            TestFairy.appToken = appToken;
            Map<String, Object> copy = new HashMap<>();
            if (options != null) {
                copy.putAll(options);
            }
            TestFairy.options = Collections.unmodifiableMap(copy);
        }
        Log.i(TAG, "TestFairy.begin: token=" + appToken + ", options=" + options);
        if (appToken == null || appToken.length() == 0) {
            Log.w(TAG, "TestFairy.begin: app token is empty");
        }
    }

    /** True once begin(...) has run. */
    public static synchronized boolean isStarted() {
        return started;
    }

    /** Token given to the last begin(...), as given (may be null or empty). */
    public static synchronized String getAppToken() {
        return appToken;
    }

    /** Copy of the options given to the last begin(...); empty before that. */
    public static synchronized Map<String, Object> getOptions() {
        return options;
    }

    /** For tests: forgets everything. */
    public static synchronized void reset() {
        started = false;
        appToken = null;
        options = Collections.emptyMap();
    }
}

/*
 * Stand-in for the Crittercism (Apteligent) Android agent 5.x (com.crittercism.app.Crittercism, not
 * served on Maven; the service has ended): keeps in memory what the app hands it -- the app ID, config
 * and context it was initialised with and the user name -- and logs it with android.util.Log.
 * initialize(...) also installs a default uncaught-exception handler that keeps each crash, logs it and
 * hands it on to the handler that was there before. Nothing is sent anywhere.
 * For tests: isInitialized(), getAppId(), getConfig(), getContext(), getUsername(), getCrashes(), reset().
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Crittercism {
    static final String TAG = "Crittercism";

    private static boolean initialized;
    private static String appId;
    private static CrittercismConfig config;
    private static Context context;
    private static String username;
    private static final List<Throwable> crashes = new ArrayList<>();
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static Thread.UncaughtExceptionHandler crashHandler;

    private Crittercism() {
    }

    public static void initialize(Context context, String appID, CrittercismConfig config) {
        synchronized (Crittercism.class) {
            if (initialized) {
                Log.w(TAG, "Crittercism was already initialized (appID=" + appId + "), initialized again");
            }
            initialized = true;
            Crittercism.context = context;
            Crittercism.appId = appID;
            Crittercism.config = config;
            if (crashHandler == null) {
                final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                previousHandler = previous;
                crashHandler = new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        onCrash(this, previous, t, e);
                    }
                };
                Thread.setDefaultUncaughtExceptionHandler(crashHandler);
            }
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

    /** Records the crash only in the handler installed now (one left in the chain after reset() just passes it on). */
    private static void onCrash(Thread.UncaughtExceptionHandler handler, Thread.UncaughtExceptionHandler next,
                                Thread t, Throwable e) {
        boolean record;
        synchronized (Crittercism.class) {
            record = handler == crashHandler;
            if (record) {
                crashes.add(e);
            }
        }
        if (record) {
            Log.e(TAG, "Crittercism recorded crash on thread " + t.getName() + ": " + e, e);
        }
        if (next != null) {
            next.uncaughtException(t, e);
        } else {
            System.err.print("Exception in thread \"" + t.getName() + "\" ");
            e.printStackTrace();
        }
    }

    /** True once initialize(...) has run. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }

    /** App ID given to the last initialize(...), as given (may be null), or null before that. */
    public static synchronized String getAppId() {
        return appId;
    }

    public static synchronized CrittercismConfig getConfig() {
        return config;
    }

    public static synchronized Context getContext() {
        return context;
    }

    /** Last name given to setUsername, or null. */
    public static synchronized String getUsername() {
        return username;
    }

    /** Uncaught exceptions recorded since initialize, oldest first. */
    public static synchronized List<Throwable> getCrashes() {
        return new ArrayList<>(crashes);
    }

    /** For tests: forgets everything and takes its crash handler out again (if still installed). */
    public static synchronized void reset() {
        if (crashHandler != null && Thread.getDefaultUncaughtExceptionHandler() == crashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        }
        crashHandler = null;
        previousHandler = null;
        initialized = false;
        appId = null;
        config = null;
        context = null;
        username = null;
        crashes.clear();
    }
}

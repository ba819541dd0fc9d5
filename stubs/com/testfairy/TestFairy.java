/*
 * Stand-in for the TestFairy Android SDK 1.x (com.testfairy.TestFairy, not served on Maven):
 * begin(Context, String, Map) keeps the app token, the options and the context in memory and logs them
 * with android.util.Log. With the option "enableCrashReporter" set to "true" it installs a default
 * uncaught-exception handler that keeps each crash, logs it and hands it on to the handler that was
 * there before. No session is recorded or uploaded; nothing is sent anywhere.
 * For tests: isStarted(), getAppToken(), getOptions(), getContext(), isCrashReporterEnabled(),
 * getCrashes(), reset().
 */
package com.testfairy;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TestFairy {
    static final String TAG = "TestFairy";

    private static boolean started;
    private static String appToken;
    private static Map<String, Object> options = Collections.emptyMap();
    private static Context context;
    private static boolean crashReporterEnabled;
    private static final List<Throwable> crashes = new ArrayList<>();
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static Thread.UncaughtExceptionHandler crashHandler;

    private TestFairy() {
    }

    public static void begin(Context context, String appToken, Map<String, ?> options) {
        boolean crashReporter;
        synchronized (TestFairy.class) {
            TestFairy.started = true;
            TestFairy.context = context;
            TestFairy.appToken = appToken;
            Map<String, Object> copy = new HashMap<>();
            if (options != null) {
                copy.putAll(options);
            }
            TestFairy.options = Collections.unmodifiableMap(copy);
            Object flag = copy.get("enableCrashReporter");
            crashReporter = flag != null && Boolean.parseBoolean(String.valueOf(flag));
            crashReporterEnabled = crashReporter;
            if (crashReporter) {
                installCrashHandler();
            }
        }
        Log.i(TAG, "TestFairy.begin: token=" + appToken + ", options=" + options
                + ", crash reporter " + (crashReporter ? "on" : "off"));
        if (appToken == null || appToken.length() == 0) {
            Log.w(TAG, "TestFairy.begin: app token is empty");
        }
    }

    private static void installCrashHandler() {
        if (crashHandler != null) {
            return;
        }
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

    /** Records the crash only in the handler installed now (one left in the chain after reset() just passes it on). */
    private static void onCrash(Thread.UncaughtExceptionHandler handler, Thread.UncaughtExceptionHandler next,
                                Thread t, Throwable e) {
        boolean record;
        synchronized (TestFairy.class) {
            record = handler == crashHandler && crashReporterEnabled;
            if (record) {
                crashes.add(e);
            }
        }
        if (record) {
            Log.e(TAG, "TestFairy recorded crash on thread " + t.getName() + ": " + e, e);
        }
        if (next != null) {
            next.uncaughtException(t, e);
        } else {
            System.err.print("Exception in thread \"" + t.getName() + "\" ");
            e.printStackTrace();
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

    /** Context given to the last begin(...), or null. */
    public static synchronized Context getContext() {
        return context;
    }

    /** True if the last begin(...) had enableCrashReporter=true. */
    public static synchronized boolean isCrashReporterEnabled() {
        return crashReporterEnabled;
    }

    /** Uncaught exceptions recorded since the crash reporter was turned on, oldest first. */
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
        started = false;
        appToken = null;
        options = Collections.emptyMap();
        context = null;
        crashReporterEnabled = false;
        crashes.clear();
    }
}

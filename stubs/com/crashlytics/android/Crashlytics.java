/*
 * Stand-in for Fabric Crashlytics 2.x (com.crashlytics.android.Crashlytics, not served on Maven; the
 * Fabric repo is gone): the kit CrashlyticsHelper hands to Fabric.with(...). When Fabric starts it, it
 * installs a default uncaught-exception handler that keeps each crash in memory, logs it with
 * android.util.Log and hands it on to the handler that was there before. Nothing is sent anywhere.
 * For tests: isStarted(), getCrashes(), reset().
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics extends Kit {
    static final String TAG = "Crashlytics";

    private static boolean started;
    private static final List<Throwable> crashes = new ArrayList<>();
    private static Thread.UncaughtExceptionHandler previousHandler;
    private static Thread.UncaughtExceptionHandler crashHandler;

    public Crashlytics() {
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    protected void onStart(Context context) {
        synchronized (Crashlytics.class) {
            started = true;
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
        Log.i(TAG, "Crashlytics started, crash handler installed");
    }

    /** Records the crash only in the handler installed now (one left in the chain after reset() just passes it on). */
    private static void onCrash(Thread.UncaughtExceptionHandler handler, Thread.UncaughtExceptionHandler next,
                                Thread t, Throwable e) {
        boolean record;
        synchronized (Crashlytics.class) {
            record = handler == crashHandler;
            if (record) {
                crashes.add(e);
            }
        }
        if (record) {
            Log.e(TAG, "Crashlytics recorded crash on thread " + t.getName() + ": " + e, e);
        }
        if (next != null) {
            next.uncaughtException(t, e);
        } else {
            System.err.print("Exception in thread \"" + t.getName() + "\" ");
            e.printStackTrace();
        }
    }

    /** True once Fabric has started a Crashlytics kit. */
    public static synchronized boolean isStarted() {
        return started;
    }

    /** Uncaught exceptions recorded since start, oldest first. */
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
        crashes.clear();
    }
}

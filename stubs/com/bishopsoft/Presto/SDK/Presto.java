/*
 * Stand-in for the Bishopsoft Presto anti-tamper scanner (com.bishopsoft.Presto.SDK.Presto, not served on
 * Maven; no public docs): a singleton whose Presto_Init(Activity) starts a scan of the device on a daemon
 * thread of its own, repeated every SCAN_INTERVAL_MS until StopScan() (or the next Presto_Init). A scan looks
 * for installed packages of known memory editors and speed hacks (CHEATS) and for an attached debugger
 * (android.os.Debug.isDebuggerConnected()), and logs what it found. Each new finding is reported by calling
 * the scanned activity's public Result_Scanning(String) by name, as a library that doesn't know the app's
 * classes does, with a text naming it; a scan that finds nothing new calls nothing.
 * For tests: isScanning(), getActivity().
 */
package com.bishopsoft.Presto.SDK;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Debug;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Presto {
    static final String TAG = "Presto";
    static final long SCAN_INTERVAL_MS = 3000;

    /** Memory editors and speed hacks: package name, then the tool's name. */
    static final String[][] CHEATS = {
            {"catch_.me_.if_.you_.can_", "GameGuardian"},
            {"org.cheatengine.cegui", "Cheat Engine"},
            {"com.cih.game_cih", "GameCIH"},
            {"org.sbtools.gamehack", "SB Game Hacker"},
    };

    private static Presto instance;

    private Activity activity;
    private Thread scanner;

    private Presto() {
    }

    public static synchronized Presto getInstance() {
        if (instance == null) {
            instance = new Presto();
        }
        return instance;
    }

    public synchronized void Presto_Init(final Activity activity) {
        if (scanner != null) {
            Log.w(TAG, "Presto_Init: scan already running for " + this.activity + ", now scanning for " + activity);
            scanner.interrupt();
        }
        this.activity = activity;
        scanner = new Thread(new Runnable() {
            @Override
            public void run() {
                scan(activity);
            }
        }, "Presto scan");
        scanner.setDaemon(true);
        scanner.start();
        Log.i(TAG, "Presto_Init: scan started for " + activity);
    }

    public synchronized void StopScan() {
        if (scanner == null) {
            Log.i(TAG, "StopScan: no scan running");
            return;
        }
        Log.i(TAG, "StopScan: scan stopped for " + activity);
        scanner.interrupt();
        scanner = null;
        activity = null;
    }

    /** True between Presto_Init and StopScan. */
    public synchronized boolean isScanning() {
        return scanner != null;
    }

    /** Activity of the running scan, or null when none is running. */
    public synchronized Activity getActivity() {
        return activity;
    }

    /** The scanner thread's work: scans, reports what is new, and waits for the next scan until stopped. */
    private void scan(Activity activity) {
        Set<String> reported = new HashSet<String>();
        while (true) {
            List<String> found = find(activity);
            synchronized (this) {
                if (scanner != Thread.currentThread()) {
                    return;
                }
                Log.d(TAG, "scanned " + activity + ": " + (found.isEmpty() ? "nothing found" : found));
                for (String finding : found) {
                    if (reported.add(finding)) {
                        report(activity, finding);
                    }
                }
            }
            try {
                Thread.sleep(SCAN_INTERVAL_MS);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    private static List<String> find(Activity activity) {
        List<String> found = new ArrayList<String>();
        PackageManager packages = activity.getPackageManager();
        for (String[] cheat : CHEATS) {
            try {
                packages.getPackageInfo(cheat[0], 0);
                found.add(cheat[1] + " (" + cheat[0] + ") is installed");
            } catch (PackageManager.NameNotFoundException absent) {
                // not on this device
            }
        }
        if (Debug.isDebuggerConnected()) {
            found.add("A debugger is attached");
        }
        return found;
    }

    private static void report(Activity activity, String finding) {
        try {
            activity.getClass().getMethod("Result_Scanning", String.class).invoke(activity, finding);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Result_Scanning could not be called on " + activity, e);
        }
    }
}

/*
 * Stand-in for the Bishopsoft Presto anti-tamper scanner (com.bishopsoft.Presto.SDK.Presto, not served on
 * Maven; no public docs): a singleton whose Presto_Init(Activity) starts a "scan" -- it keeps the activity
 * and a running flag and logs with android.util.Log -- and StopScan() stops it. The stand-in scans nothing
 * and finds nothing, so it never calls the host activity's Result_Scanning(String) callback by itself; a
 * test may call Result_Scanning directly, as the scanner would.
 * For tests: isScanning(), getActivity(), getInitCount(), reset().
 */
package com.bishopsoft.Presto.SDK;

import android.app.Activity;
import android.util.Log;

public class Presto {
    static final String TAG = "Presto";

    private static Presto instance;

    private Activity activity;
    private boolean scanning;
    private int initCount;

    private Presto() {
    }

    public static synchronized Presto getInstance() {
        if (instance == null) {
            instance = new Presto();
        }
        return instance;
    }

    public synchronized void Presto_Init(Activity activity) {
        if (scanning) {
            Log.w(TAG, "Presto_Init: scan already running for " + this.activity + ", now scanning for " + activity);
        }
        this.activity = activity;
        this.scanning = true;
        this.initCount++;
        Log.i(TAG, "Presto_Init: scan started for " + activity);
    }

    public synchronized void StopScan() {
        if (!scanning) {
            Log.i(TAG, "StopScan: no scan running");
            return;
        }
        Log.i(TAG, "StopScan: scan stopped for " + activity + ", nothing found");
        scanning = false;
        activity = null;
    }

    /** True between Presto_Init and StopScan. */
    public synchronized boolean isScanning() {
        return scanning;
    }

    /** Activity of the running scan, or null when none is running. */
    public synchronized Activity getActivity() {
        return activity;
    }

    /** How many times Presto_Init has been called. */
    public synchronized int getInitCount() {
        return initCount;
    }

    /** For tests: stops any scan and forgets everything. */
    public static synchronized void reset() {
        instance = null;
    }
}

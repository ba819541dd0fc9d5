/*
 * Starts Crashlytics through Fabric for the given activity, and logs instead of throwing if
 * startup fails.
 */
package com.welbelor.orange;

import android.app.Activity;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class CrashlyticsHelper {

    static public void start(Activity activity){
        try {
            Log.i("Fabric", "Crashlytics start");
            Fabric.with(activity, new Kit[]{new Crashlytics()});
        } catch (Exception e) {
            Log.e("Fabric", "Crashlytics.with, Exception: " + e.getMessage());
        }
    }
}

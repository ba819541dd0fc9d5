/*
 * Stand-in for Fabric Crashlytics 2.x (com.crashlytics.android.Crashlytics, not served on Maven; the
 * Fabric repo is gone): the kit CrashlyticsHelper hands to Fabric.with(...). Fabric starts it once and
 * it logs that with android.util.Log. Nothing is sent anywhere.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    static final String TAG = "Crashlytics";

    public Crashlytics() {
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }

    @Override
    protected void onStart(Context context) {
        // Starting only writes this log line; unlike the real Crashlytics kit, no crashes are
        // collected or sent.
        Log.i(TAG, "Crashlytics started");
    }
}

/*
 * Stand-in for Fabric's io.fabric.sdk.android.Kit (Fabric 1.4.x, not served on Maven): the base of a
 * kit handed to Fabric.with(...). Only what CrashlyticsHelper needs: a kit Fabric can name and start.
 * Nothing is sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Fabric's Kit also requires getVersion and doInBackground; this stub's kits need only
 * getIdentifier and onStart.
 */
public abstract class Kit {

    private Context context;

    /** Name of the kit, as used in logs. */
    public abstract String getIdentifier();

    /** Context the kit was started with by Fabric.with, or null before that. */
    public Context getContext() {
        return context;
    }

    /** Called by Fabric.with, once per kit, on the caller's thread. */
    void start(Context context) {
        this.context = context;
        onStart(context);
    }

    /** The kit's own start work. */
    protected abstract void onStart(Context context);
}

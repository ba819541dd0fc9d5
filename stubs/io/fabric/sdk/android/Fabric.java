/*
 * Stand-in for Fabric 1.4.x (io.fabric.sdk.android.Fabric, not served on Maven; the Fabric repo is gone):
 * Fabric.with(Context, Kit...) keeps the kits it was given, starts each kit once and logs it with
 * android.util.Log. It does not ask for the io.fabric.ApiKey meta-data (no caller relies on that) and
 * sends nothing anywhere. As with the real one, only the first with(...) initialises; later calls return
 * the same instance.
 * For tests: getKit(Class), reset().
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Fabric {
    static final String TAG = "Fabric";

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    public static Fabric with(Context context, Kit... kits) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }
        synchronized (Fabric.class) {
            if (singleton != null) {
                Log.i(TAG, "Fabric.with: already initialized with " + singleton.kits + ", ignored");
                return singleton;
            }
            List<Kit> list = new ArrayList<>();
            if (kits != null) {
                for (Kit kit : kits) {
                    if (kit != null) {
                        list.add(kit);
                    }
                }
            }
            singleton = new Fabric(Collections.unmodifiableList(list));
        }
        Log.i(TAG, "Fabric.with: context=" + context.getClass().getName() + ", kits=" + singleton.kits);
        // Fabric initializes kits on its own executor; this stub starts each kit synchronously on
        // the caller's thread, after the lock is released.
        for (Kit kit : singleton.kits) {
            kit.start(context);
            Log.i(TAG, "Initializing " + kit.getIdentifier());
        }
        return singleton;
    }

    /** The started kit of that class, or null. */
    public static synchronized <T extends Kit> T getKit(Class<T> cls) {
        // Fabric's getKit throws when with was never called; this stub returns null instead.
        if (singleton != null) {
            for (Kit kit : singleton.kits) {
                if (cls.isInstance(kit)) {
                    return cls.cast(kit);
                }
            }
        }
        return null;
    }

    /** For tests: forgets the instance so with(...) initialises again. */
    public static synchronized void reset() {
        singleton = null;
    }
}

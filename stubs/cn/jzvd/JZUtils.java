/* Stand-in for JiaoZiVideoPlayer (cn.jzvd) 6.x, not the served 6.4.1: only the members the app calls.
 * JZUtils: the play position kept per url in SharedPreferences "JZVD_PROGRESS", and finding the
 * Activity of a Context. */
package cn.jzvd;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

public class JZUtils {
    static final String TAG = "JZVD";
    static final String PREFS_NAME = "JZVD_PROGRESS";

    /** Stores the play position (ms) of url; 0 makes the next play start at the beginning. */
    public static void saveProgress(Context context, Object url, long progress) {
        // Any position is stored as given; the library's saveProgress stores one under 5000 ms as
        // 0 and keys it by the url's toString() alone, with no case for an AssetFileDescriptor.
        String key = progressKey(url);
        if (context == null || key == null) {
            Log.w(TAG, "saveProgress: no context or url, position " + progress + " not kept");
            return;
        }
        Log.d(TAG, "saveProgress " + key + " = " + progress);
        prefs(context).edit().putLong(key, progress).apply();
    }

    /** The stored play position (ms) of url, 0 if none. */
    static long getSavedProgress(Context context, Object url) {
        String key = progressKey(url);
        if (context == null || key == null) {
            return 0;
        }
        return prefs(context).getLong(key, 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The key a url is kept under: "progress:" + url. An AssetFileDescriptor's toString() names its
     * FileDescriptor object, which changes with each openFd(), so an asset is keyed by where it lies in the APK.
     */
    static String progressKey(Object url) {
        if (url == null) {
            return null;
        }
        if (url instanceof AssetFileDescriptor) {
            AssetFileDescriptor afd = (AssetFileDescriptor) url;
            return "progress:asset:" + afd.getStartOffset() + ":" + afd.getLength();
        }
        return "progress:" + url.toString();
    }

    static Activity scanForActivity(Context context) {
        while (context != null) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            if (!(context instanceof ContextWrapper)) {
                return null;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

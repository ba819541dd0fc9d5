/*
 * Static entry points that take plain strings and numbers and forward each call to OrangeSDK,
 * logging the arguments for most of them; initialization uses Unity's current activity.
 */
package com.welbelor.orange.unityplugin;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.welbelor.orange.OrangeSDK;

public class OrangeUnityPlugin
{
    static final String TAG = "OrangeUnityPlugin";

    /**
     * initialize
     */
    public static void init(final String config)
    {
        Log.i(TAG, "OrangeUnityPlugin : initialize");
        Log.i(TAG, "OrangeUnityPlugin config : " + config);
        final Activity activity = UnityPlayer.currentActivity;
        // The SDK init is queued on the activity's UI thread, so when called from another thread
        // this method returns before OrangeSDK.init has run.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                OrangeSDK.init(activity, config);
            }
        });
    }

    public static void forceCrashException() {
        OrangeSDK.forceCrashException();
    }

    public static void setUsername(String accountName) {
        Log.i(TAG, "OrangeUnityPlugin setUsername : " + accountName);
        OrangeSDK.setUsername(accountName);
    }

    public static void networkReport(String tag, String url, int status, long latencyMS) {
        Log.i(TAG, "OrangeUnityPlugin networkReport : " + tag);
        // Sends a start timestamp rather than the latency itself: at 10,000 ms with latencyMS 250,
        // it passes 9,750.
        OrangeSDK.networkReport(url, tag, status, System.currentTimeMillis() - latencyMS);
    }
}

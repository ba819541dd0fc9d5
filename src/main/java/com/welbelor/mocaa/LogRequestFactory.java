/*
 * Static factory for logging tasks. Platform and game log requests share LogRequestTask and differ
 * only in the LogTarget passed, while session and device logs use their own task types.
 */
package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public class LogRequestFactory {
    public static LogRequestTask makePlatformLogRequest(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener apiListener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Platform, activity, content, primaryCode, secondaryCode, apiListener);
    }

    /**
     * This overload takes the content as a JSON object, which the task sends nested instead of as a
     * string.
     */
    public static LogRequestTask makePlatformLogRequest(Activity activity, JSONObject content, String primaryCode, String secondaryCode, MocaaListener.ApiListener apiListener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Platform, activity, content, primaryCode, secondaryCode, apiListener);

    }

    /**
     * Takes the same arguments as the string platform overload; only the target becomes Game.
     */
    public static LogRequestTask makeGameLogRequest(Activity activity, String content, String primaryCode, String secondaryCode, MocaaListener.ApiListener apiListener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Game, activity, content, primaryCode, secondaryCode, apiListener);
    }

    /**
     * Unlike the others, the session monitor task takes only a listener and no activity.
     */
    public static SessionLogTask makeSessionMonitorRequest(MocaaListener.ApiListener apiListener) { return new SessionLogTask(apiListener); }

    public static LogDeviceTask makeDeviceLogRequest(Activity activity, MocaaListener.ApiListener apiListener) { return new LogDeviceTask(activity, apiListener); }
}

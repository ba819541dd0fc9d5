package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public class LogRequestFactory {
    /**
     * Platform and game log requests use the same task type and differ only in LogTarget.
     */
    public static LogRequestTask makePlatformLogRequest(Activity activity, String event, String description, String stringValue, MocaaListener.ApiListener apiListener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Platform, activity, event, description, stringValue, apiListener);
    }

    /**
     * This overload takes userData before event and has no stringValue, so its arguments are in a
     * different order from the other overloads.
     */
    public static LogRequestTask makePlatformLogRequest(Activity activity, JSONObject userData, String event, String description, MocaaListener.ApiListener apiListener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Platform, activity, userData, event, description, apiListener);

    }

    public static LogRequestTask makeGameLogRequest(Activity activity, String event, String description, String stringValue, MocaaListener.ApiListener apiListener) {
        return new LogRequestTask(LogRequestTask.LogTarget.Game, activity, event, description, stringValue, apiListener);
    }

    /**
     * The session task is built without an Activity.
     */
    public static SessionLogTask makeSessionMonitorRequest(MocaaListener.ApiListener apiListener) { return new SessionLogTask(apiListener); }

    public static LogDeviceTask makeDeviceLogRequest(Activity activity, MocaaListener.ApiListener apiListener) { return new LogDeviceTask(activity, apiListener); }
}

/*
 * Chooses one crash and monitoring provider by name and routes later calls to it. init starts the
 * matching helper and records the provider in static state. setUsername and networkReport check
 * that state and return early if init was not called or the name was not recognised. Only
 * apteligent and newrelic support user names, and only newrelic supports network reports.
 */
package com.welbelor.orange;

import android.app.Activity;
import android.util.Log;

public class OrangeSDK {
    static final String TAG = "OrangeSDK";

    static boolean isInitialized = false;
    static String curProvider = "";

    static public void init(Activity activity, String provider){
        Log.i(TAG, "orange init : " + provider);
        // Set before the switch and cleared only for an unknown name, so it stays true even when
        // the chosen helper logged a startup failure.
        isInitialized = true;

        curProvider = provider;
        // Names match exactly and are case-sensitive. A null provider makes this string switch
        // throw NullPointerException.
        switch (provider)
        {
            case "testfairy":
                TestFairyHelper.start(activity);
                Log.i(TAG, "TestFairy start");
                break;
            case "fabric":
                CrashlyticsHelper.start(activity);
                Log.i(TAG, "Fabric start");
                break;
            case "apteligent":
                ApteligentHelper.initialize(activity);
                Log.i(TAG, "Apteligent start");
                break;
            case "appcenter":
                AppCenterHelper.start(activity);
                Log.i(TAG, "AppCenter start");
                break;
            case "newrelic":
                NewRelicHelper.start(activity);
                Log.i(TAG, "NewRelic start");
                break;
            default:
                Log.e(TAG, "config value is error");
                isInitialized = false;
        }
    }

    /**
     * Throws TestCrashException every time; nothing here catches it, so it propagates to the
     * caller.
     */
    static public void forceCrashException(){
        throw new TestCrashException();
    }

    static public void setUsername(String username){
        Log.i(TAG, "setUsername : " + username);

        if(!isInitialized){
            Log.e(TAG, "orange isInitialized : " + isInitialized);
            return;
        }

        switch (curProvider)
        {
            case "apteligent":
                ApteligentHelper.setUsername(username);
                Log.i(TAG, "Apteligent setUsername : " + username);
                break;
            case "newrelic":
                NewRelicHelper.setUserId(username);
                Log.i(TAG, "NewRelic setUsername : " + username);
                break;
            default:
                Log.e(TAG, curProvider + " setUsername not support");
        }
    }

    /**
     * The caller supplies startTime, and endTime is read from System.currentTimeMillis when this
     * runs, so both must use the same millisecond clock. For example, startTime 1000 and a call at
     * 1250 reports a 250 ms request.
     */
    static public void networkReport(String url, String method, int statusCode, long startTime){
        if(!isInitialized){
            Log.e(TAG, "orange isInitialized : " + isInitialized);
            return;
        }

        switch (curProvider)
        {
            case "newrelic":
                long endTime = System.currentTimeMillis();
                NewRelicHelper.reportNetworkRequest(url, method, statusCode, startTime, endTime);
                Log.i(TAG, "NewRelic networkReport : " + url + "," + startTime + "," +endTime);
                break;
            default:
                Log.e(TAG, curProvider + " networkReport not support");
        }
    }
}

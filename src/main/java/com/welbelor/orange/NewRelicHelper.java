/*
 * Connects the app to New Relic. start reads the application token from the manifest meta-data and
 * starts the agent with network request tracking. setUserId tags sessions with a user.
 * reportNetworkRequest turns an HTTP status into either a recorded transaction or a classified
 * network failure. Each method catches and logs its own exceptions.
 */
package com.welbelor.orange;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.newrelic.agent.android.FeatureFlag;
import com.newrelic.agent.android.NewRelic;
import com.newrelic.agent.android.util.NetworkFailure;

import java.net.HttpURLConnection;

public class NewRelicHelper {

    static public void start(Activity activity){
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData ;
            String key = "com.newrelic.AppToken";
            // If the meta-data bundle is missing, getString throws NullPointerException and the
            // agent is not started.
            String value = bundle.getString(key);

            // Network request tracking is enabled before start, so it is already on when the agent
            // begins.
            NewRelic.enableFeature(FeatureFlag.NetworkRequests);
            NewRelic.withApplicationToken(value).withDefaultInteractions(true).start(activity.getApplication());

            Log.i("NewRelic", "NewRelic initialize");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NewRelic", "NewRelic Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("NewRelic", "NewRelic Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (Exception e) {
            Log.e("NewRelic", "NewRelic Failed to load meta-data, Exception: " + e.getMessage());
        }
    }

    /**
     * Sets the New Relic user ID; errors are only logged.
     */
    static public void setUserId(String userid){
        try {
            NewRelic.setUserId(userid);
            Log.i("NewRelic", "NewRelic setUsername : "+ userid);
        } catch (Exception e) {
            Log.e("NewRelic", "NewRelic setUsername : " + e.getMessage());
        }
    }

    /**
     * Only status 200 is recorded as a successful transaction, with zero bytes sent and received.
     * Status 404 is reported as a bad URL, and 500, 502, 503 and 504 as a bad server response.
     * Every other code, including other 2xx codes such as 201 and redirects, is reported as an
     * unknown failure. For example, 503 maps to NetworkFailure.BadServerResponse with the given
     * start and end times.
     */
    static public void reportNetworkRequest(String url, String method, int statusCode, long startTime, long endTime){
        try {
            switch (statusCode){
                case HttpURLConnection.HTTP_OK:
                    NewRelic.noticeHttpTransaction(url, method, statusCode, startTime, endTime, 0L, 0L);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    NewRelic.noticeNetworkFailure(url, method,startTime, endTime, NetworkFailure.BadURL);
                    break;
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                    NewRelic.noticeNetworkFailure(url, method,startTime, endTime, NetworkFailure.BadServerResponse);
                    break;
                default:
                    NewRelic.noticeNetworkFailure(url, method,startTime, endTime, NetworkFailure.Unknown);
                    break;
            }
            Log.i("NewRelic", "NewRelic networkReport : "+ url);
        } catch (Exception e) {
            Log.e("NewRelic", "NewRelic networkReport : " + e.getMessage());
        }
    }
}

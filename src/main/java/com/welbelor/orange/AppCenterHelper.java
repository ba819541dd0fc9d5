/*
 * Starts Microsoft App Center analytics and crash reporting, using the app secret read from the
 * manifest meta-data.
 */
package com.welbelor.orange;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

public class AppCenterHelper {

    /**
     * Reads the string under com.microsoft.appcenter.AppSecret from the application's meta-data,
     * then starts App Center with the Analytics and Crashes modules. If the meta-data bundle is
     * missing, bundle is null and getString throws NullPointerException. Every failure is only
     * logged, so the caller never sees an exception.
     */
    static public void start(Activity activity){
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData ;

            String key = "com.microsoft.appcenter.AppSecret";
            String value = bundle.getString(key);

            AppCenter.start(activity.getApplication(), value, Analytics.class, Crashes.class);
            Log.i("AppCenter", "AppCenter initialize");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("AppCenter", "AppCenter Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("AppCenter", "AppCenter Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (Exception e) {
            Log.e("AppCenter", "AppCenter Failed to load meta-data, Exception: " + e.getMessage());
        }
    }

}

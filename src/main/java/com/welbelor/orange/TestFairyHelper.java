/*
 * Starts the TestFairy session recorder with its crash reporter turned on, using the app token
 * from the manifest meta-data.
 */
package com.welbelor.orange;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.testfairy.TestFairy;

import java.util.HashMap;
import java.util.Map;

public class TestFairyHelper {

    /**
     * Any failure, including a null meta-data bundle, is caught and logged, so OrangeSDK.init
     * continues normally afterwards.
     */
    static public void start(Activity activity){
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData ;

            String key = "com.testfairy.AppToken";
            String value = bundle.getString(key);

            // An empty or missing token is only logged; TestFairy.begin is still called with it.
            if(TextUtils.isEmpty(value)){
                Log.e("TestFairy", "AppToken : empty : " +value);
            }

            Map<String, String> options = new HashMap<>();
            // Options are passed as strings, so the crash reporter flag is the text "true" rather
            // than a boolean.
            options.put("enableCrashReporter", "true");
            TestFairy.begin(activity, value, options);
            Log.i("TestFairy", "TestFairy initialize");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("TestFairy", "TestFairy Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("TestFairy", "TestFairy Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (Exception e) {
            Log.e("TestFairy", "TestFairy Failed to load meta-data, Exception: " + e.getMessage());
        }
    }

}

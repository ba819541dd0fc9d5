/*
 * Starts Apteligent crash reporting with an app ID taken from the manifest, and tags its reports
 * with a user name.
 */
package com.welbelor.orange;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.crittercism.app.CrittercismConfig;

public class ApteligentHelper {

    /**
     * Looks up com.apteligent.AppID in the application meta-data and initialises Crittercism with
     * a default config. A missing meta-data bundle raises NullPointerException, which, like any
     * other failure here, is only logged.
     */
    static public void initialize(Activity activity){
        try {
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData ;

            String key = "com.apteligent.AppID";
            String value = bundle.getString(key);

            Crittercism.initialize(activity, value, new CrittercismConfig());
            Log.i("Apteligent", "Crittercism initialize : "+ value);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Apteligent", "Apteligent Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("Apteligent", "Apteligent Failed to load meta-data, NullPointer: " + e.getMessage());
        } catch (Exception e) {
            Log.e("Apteligent", "Apteligent Failed to load meta-data, Exception: " + e.getMessage());
        }
    }

    /**
     * Library failures are logged and swallowed. OrangeSDK calls this only when apteligent is the
     * current provider.
     */
    static public void setUsername(String username){
        try {
            Crittercism.setUsername(username);
            Log.i("Apteligent", "Crittercism setUsername : "+ username);
        } catch (Exception e) {
            Log.e("Apteligent", "Crittercism setUsername : " + e.getMessage());
        }
    }
}

/*
 * Gathers device, app and locale details through static methods on a class that cannot be
 * instantiated. initialize loads or creates a persistent install UUID, stored in the default
 * shared preferences under "MOCAA_UUID" as an upper-case MD5 hex string. It also starts an
 * asynchronous Advertising ID lookup whose result fills a static cache. getCachedUUID and
 * getAdvertisingId read those caches and return "" until they are filled; the other getters
 * compute their values on every call.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MocaaDevice
{

    private static final String TAG = MocaaLog.LogModule.MocaaDevice.toString();

    private static String UUID = "";
    private static String AdvertisingId = "";
    /**
     * Pattern "Z" yields the numeric offset of the default time zone, for example "+0900" for nine
     * hours east of UTC.
     */
    private static SimpleDateFormat SDF_TIMEZONE = new SimpleDateFormat("Z");
    private static SimpleDateFormat SDF_TIME_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

    public static final String OSType = "android";

    private MocaaDevice() {}

    /**
     * Upper-cases only the first character and leaves the rest unchanged: "abc def" becomes "Abc
     * def", and null or "" gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * A fresh random UUID is hashed, so the result is 32 upper-case hex characters rather than the
     * dashed UUID form; a missing MD5 provider surfaces as a RuntimeException.
     */
    private static String getUUID4(Context context)
    {
        try {
            String uuid = java.util.UUID.randomUUID().toString();
            return makeMD5(uuid).toUpperCase();
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Can't make UUID");
        }
    }

    private static String makeMD5(String message)
            throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(message.getBytes());
        byte[] mb = md.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < mb.length; i++) {
            byte temp = mb[i];
            // toHexString sign-extends negative bytes, so byte -1 gives "ffffffff". Padding and
            // keeping the last two characters make every byte exactly two digits: 10 becomes "0a"
            // and -1 becomes "ff".
            String s = Integer.toHexString(temp);
            while (s.length() < 2) {
                s = "0" + s;
            }
            s = s.substring(s.length() - 2);
            sb.append(s);
        }
        return sb.toString();
    }

    // ---- Public Function(only MocaaSDK) ----

    public static String getUUID(Context context) {
        // Using the application context keeps the preferences the same whichever context the
        // caller passes.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String uuid = prefs.getString("MOCAA_UUID", "");
        // Generated only once per install. commit writes synchronously, so every later call reads
        // the same value until the app data is cleared.
        if(TextUtils.isEmpty(uuid)) {
            uuid = getUUID4(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("MOCAA_UUID", uuid);
            editor.commit();
        }

        MocaaDevice.UUID = uuid;

        return MocaaDevice.UUID;
    }

    /**
     * Returns "" until getUUID or initialize has run in this process.
     */
    public static String getCachedUUID() {
        return MocaaDevice.UUID;
    }

    public static String getAdvertisingId() {
        return MocaaDevice.AdvertisingId;
    }

    /**
     * Loads the UUID, then starts the Advertising ID lookup. That lookup finishes after initialize
     * returns, so getAdvertisingId can still return "" right afterwards.
     */
    static void initialize(Context context) {
        String beforeUUID = getUUID(context);

        // request Advertising ID and make cache
        requestAdvertisingIdInfo(context);

        // Throws if the cached UUID does not match the value getUUID just returned.
        if (!MocaaDevice.UUID.equals(beforeUUID)) {
            throw new RuntimeException("MocaaDevice can not initialize!");
        }
    }

    public static String getOSType() {
        return MocaaDevice.OSType;
    }

    /**
     * Locale.getCountry returns "" for a locale without a country, so this can be empty.
     */
    public static String getCountryCode() {
       return Locale.getDefault().getCountry().toLowerCase();
    }

    /**
     * Some country codes override the language: "mo", "tw" and "hk" give "zz", and "cn" and "sg"
     * give "zh". Every other country returns the locale's own language, for example "en" for an
     * English locale.
     */
    public static String getLanguageCode() {
        String countryCode = MocaaDevice.getCountryCode();
        switch(countryCode) {
            case "mo":
            case "tw":
            case "hk":
                return "zz";
            case "cn":
            case "sg":
                return "zh";
            default:
                return Locale.getDefault().getLanguage().toLowerCase();
        }
    }

    // format: ISO8601
    public static String getLocalTime(){
        // Formats the current time in the default time zone with its offset appended.
        return SDF_TIME_FORMAT_ISO8601.format(new Date(System.currentTimeMillis()));
    }

    @SuppressWarnings("deprecation")
    public static String getClientIp(Activity activity) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Reads only the IPv4 address of the current Wi-Fi connection; without a WifiManager or
        // connection info the result is "".
        if( (wifiManager != null) && (wifiManager.getConnectionInfo() != null) ) {
            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            return convertIpV4Address(ipAddress);
        }
        return "";
    }

    private static String convertIpV4Address(int ipAddress) {
        return String.format("%d.%d.%d.%d",
                ( ipAddress & 0xff), (ipAddress >> 8 & 0xff), (ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff));
    }

    /**
     * Below Android O this reads the Build.SERIAL field; from O onward it calls Build.getSerial,
     * which throws SecurityException without the phone-state permission. Any failure is logged and
     * "" is returned.
     */
    private static String getAndroidBuildSerial() {
        String serial = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                serial = Build.SERIAL;
            }
            else {
                //noinspection MissingPermission
                serial = Build.getSerial();
            }
        }
        catch (SecurityException e) {
            MocaaLog.logError(MocaaDevice.TAG, e.getLocalizedMessage());
        }
        catch (Exception e) {
            MocaaLog.logError(MocaaDevice.TAG, e.getLocalizedMessage());
        }
        return serial;
    }

    public static String getModelName() {
        return MocaaDevice.getDeviceName();
    }
    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
    public static String getTimezone() {
        return SDF_TIMEZONE.format(new Date(System.currentTimeMillis()));
    }

    private static String getDeviceName() {
        return MocaaDevice.capitalize(Build.MODEL);
    }

    /**
     * Returns "" if the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        String versionName = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    /**
     * Reads the token kept in MocaaSDK's config, not the static token that FcmService holds.
     */
    public static String getDeviceToken() {
        return MocaaSDK.getSdk().getConfig().getDeviceToken();
    }

    private static void requestAdvertisingIdInfo(Context context) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs in
        // doInBackground, and onPostExecute then stores the result on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());

                } catch (GooglePlayServicesNotAvailableException e) {
                    // 구글 서비스를 이용할 수 없는 상황
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    //구글 서비스를 이용할 수 없는 상황이긴 한데 다른 액티비티가 실행되면서 복구 가능.
                    // 이경우 startActivityForResult 를 해주어야 함. [!!!]
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The result is "" when the lookup failed and null only if reading the id throws,
                // so getAdvertisingId may return either.
                String adId = null;
                try {
                    adId = adInfo != null ? adInfo.getId() : "";
                } catch ( Exception e) {
                    e.printStackTrace();
                }
                return adId;

            }

            @Override
            protected void onPostExecute(String adId) {
                storeAdvertisingId(adId);
            }

            protected void storeAdvertisingId(String adId) {
                MocaaDevice.AdvertisingId = adId;
            }

        }.execute();

    }
}

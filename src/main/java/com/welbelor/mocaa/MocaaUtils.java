/*
 * Static helpers for the SDK: reading app resources, broadcasting a launcher badge count, clearing
 * WebView cookies for a URL, converting dp to pixels, turning an exception into a compact JSON
 * report, and stripping a string down to a number. The three payload methods work as a pair.
 * makeStoreDeveloperPayload puts the transaction id before a fixed separator and the client
 * payload after it, and the two parse methods split on that same separator to get each side back.
 */
package com.welbelor.mocaa;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MocaaUtils {

    /**
     * Returns the application's icon resource id, or -1 when the package manager cannot find this
     * package.
     */
    static int getAppIcon(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        try {
            ApplicationInfo ai = pm.getApplicationInfo( pkg, 0);
            return ai.icon;
        } catch (final PackageManager.NameNotFoundException e) {
        }
        return -1;
    }

    /**
     * getIdentifier returns 0 when no drawable of that name exists in this package.
     */
    static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    static void sendBadgeCount(Context context, String className, int badgeCount) {
        // The broadcast carries the package name, the given class name and the count; nothing here
        // checks whether any receiver handles it.
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", className);
        badge.putExtra("badge_count", badgeCount);
        context.sendBroadcast(badge);
    }

    /**
     * Rewrites each cookie stored for url as empty and expired, then drops expired ones. Returns
     * early when no cookies exist for url.
     */
    public static void clearCookieWithDomain(Context context, String url) {
        CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
        cookieSyncMngr.sync();

        CookieManager cookieManager = CookieManager.getInstance();
        String cookieList = cookieManager.getCookie(url);

        if (cookieList == null) {
            return;
        }

        String[] cookies = cookieList.split(";");

        // For a header like "a=1; b=2", the loop writes "a" and "b" back with empty values and an
        // expiry in the past, so removeExpiredCookie drops them. Only the name before the first
        // "=" is kept.
        for (String cookie : cookies) {
            String[] cookieParts = cookie.split("=");
            if (cookieParts.length > 0) {
                String cookieName = cookieParts[0].trim();
                String modifiedCookie = cookieName + "=;expires=Thu, 01 Jan 1970 00:00:01 GMT;";
                cookieManager.setCookie(url, modifiedCookie);
            }
        }
        cookieManager.removeExpiredCookie();
        cookieManager.setAcceptCookie(false);
        cookieSyncMngr.sync();
        cookieManager.setAcceptCookie(true);
    }

    public static float dpToPixel(Context context, float dp) {
        // For example, 16 dp at a density of 2.0 gives 32 pixels.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static JSONObject exceptionToJson(Throwable e, Map<String, Object> params) {
        JSONObject json = new JSONObject();

        // A JSON error partway through is swallowed, so the caller gets whatever fields were added
        // before it.
        try {
            json.put("message", e.toString());

            JSONArray traceArr = new JSONArray();
            // Keeps at most the first ten frames. The cause gets the same limit, and only one
            // level of cause is recorded.
            for (int i = 0; i < Math.min(10, e.getStackTrace().length); i++) {
                traceArr.put(e.getStackTrace()[i]);
            }
            json.put("stack", traceArr);

            if( params != null ) {
                json.put("params", params);
            }

            Throwable ex = e.getCause();
            if( ex != null ) {
                json.put("cause", ex.toString());

                JSONArray traceArrCause = new JSONArray();
                for (int i = 0; i < Math.min(10, ex.getStackTrace().length); i++) {
                    traceArrCause.put(ex.getStackTrace()[i]);
                }
                json.put("cause_stack", traceArrCause);
            }
        } catch (Exception innerException) {;}

        return json;
    }

    public static String forceConvertNumber(String numberString) {
        if( TextUtils.isEmpty(numberString)) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        // Keeps only ASCII digits and dots, in order: "$1,234.50" becomes "1234.50", and a string
        // with several dots keeps them all.
        for( int i=0; i< numberString.length(); ++i) {
            char c = numberString.charAt(i);
            switch(c) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '.':
                    sb.append(c);
                    break;
                default:
                    break;
            }
        }

        return sb.toString();
    }

    // Transaction id and client payload are joined by a fixed separator
    public static String makeStoreDeveloperPayload(String txId, String devPayload) {
        return txId + "WMEOBCZAEAN" + devPayload;
    }

    public static String parseClientDeveloperPayload(String storeDeveloperPayload) {
        // With an empty client payload, split drops the trailing empty part, so arr has one
        // element and this returns an empty string. If the client payload itself contains the
        // separator, only the part before it is returned.
        final String[] arr = storeDeveloperPayload.split("WMEOBCZAEAN");
        if (arr.length > 1) {
            return arr[1];
        }
        return "";
    }

    public static String parseTransactionId(String storeDeveloperPayload) {
        // Input with no separator is returned whole, and input that starts with the separator
        // yields an empty id.
        final String[] arr = storeDeveloperPayload.split("WMEOBCZAEAN");
        if (arr != null && arr.length != 0) {
            return arr[0];
        }
        return "";
    }

    public static String toJSONString(Object obj) {
        return new Gson().toJson(obj);
    }
}

/* Stand-in for Twitter Kit 3.x (not served on Maven): the e-mail address the Twitter login screen gave for a user
 * (the Twitter service is not rebuilt, so TwitterAuthClient.requestEmail answers from it). Kept in the app's
 * SharedPreferences by user id. */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.SharedPreferences;

import com.twitter.sdk.android.core.Twitter;

final class AccountEmails {
    private static final String PREFS_NAME = "com.twitter.sdk.android:account_emails";

    private AccountEmails() {
    }

    private static SharedPreferences prefs() {
        return Twitter.getInstance().getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static void put(long userId, String email) {
        if (email == null || email.length() == 0) {
            prefs().edit().remove(String.valueOf(userId)).commit();
        } else {
            prefs().edit().putString(String.valueOf(userId), email).commit();
        }
    }

    static String get(long userId) {
        return prefs().getString(String.valueOf(userId), null);
    }
}

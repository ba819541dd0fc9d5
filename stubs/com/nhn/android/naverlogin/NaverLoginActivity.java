/* Stand-in for Naver ID Login 4.x (not served on Maven): the Naver login screen that
 * OAuthLogin.startOauthLoginActivity opens. The Naver service is not rebuilt: this activity shows nothing and
 * finishes; a test ends the pending login as the real screen would, with completeWithAccessToken(...) (token stored,
 * handler.run(true)) or completeWithUserCancel() (last error CLIENT_USER_CANCEL, handler.run(false)).
 * Needs a manifest entry. */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class NaverLoginActivity extends Activity {
    private static final String TAG = "NaverOAuthLogin";

    static final String EXTRA_CLIENT_ID = "com.nhn.android.naverlogin.client_id";
    static final String EXTRA_CLIENT_NAME = "com.nhn.android.naverlogin.client_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "login screen for client " + getIntent().getStringExtra(EXTRA_CLIENT_ID)
                + " (" + getIntent().getStringExtra(EXTRA_CLIENT_NAME) + ")");
        // The activity finishes without logging in, and the pending handler runs only when
        // completeWithAccessToken or completeWithUserCancel is called, while the Naver login
        // screen ends the login itself.
        finish();
    }

    /** The user logged in: stores the access token and calls the pending handler's run(true).
     *  Throws IllegalStateException when no login is pending. */
    public static void completeWithAccessToken(String accessToken) {
        if (accessToken == null || accessToken.length() == 0) {
            throw new IllegalArgumentException("access token is empty");
        }
        OAuthLogin.getInstance().finishLogin(accessToken);
    }

    /** The user closed the login screen: last error CLIENT_USER_CANCEL, pending handler's run(false). */
    public static void completeWithUserCancel() {
        OAuthLogin.getInstance().finishLogin(null);
    }
}

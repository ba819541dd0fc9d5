/* Stand-in for Naver ID Login 4.x (not served on Maven): OAuthLogin, the SDK singleton. Keeps the client id/secret/name
 * from init and the access token and last error in the app's SharedPreferences. startOauthLoginActivity opens the stand-in
 * NaverLoginActivity and keeps the handler; the Naver service is not rebuilt, so a test ends the login the way the
 * Naver login screen would, with NaverLoginActivity.completeWithAccessToken(...) or completeWithUserCancel(). */
package com.nhn.android.naverlogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.nhn.android.naverlogin.data.OAuthErrorCode;

public class OAuthLogin {
    private static final String TAG = "NaverOAuthLogin";
    private static final String PREFS_NAME = "com.nhn.android.naverlogin.oauth";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_LAST_ERROR_CODE = "last_error_code";
    private static final String KEY_LAST_ERROR_DESC = "last_error_desc";

    private static OAuthLogin instance;

    private String clientId;
    private String clientSecret;
    private String clientName;
    private boolean marketLinkWorking = true;

    private Context pendingContext;
    private OAuthLoginHandler pendingHandler;

    private OAuthLogin() {
    }

    public static synchronized OAuthLogin getInstance() {
        if (instance == null) {
            instance = new OAuthLogin();
        }
        return instance;
    }

    /** Whether the SDK may send the user to the store to install the Naver app (kept only). */
    public void setMarketLinkWorking(boolean working) {
        marketLinkWorking = working;
    }

    public void init(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientName = clientName;
        Log.d(TAG, "init clientId=" + clientId + " clientName=" + clientName
                + " secret=" + (clientSecret != null ? "set" : "null"));
    }

    public void startOauthLoginActivity(Activity activity, OAuthLoginHandler handler) {
        if (clientId == null || clientSecret == null) {
            Log.w(TAG, "startOauthLoginActivity before init");
        }
        if (pendingHandler != null) {
            Log.w(TAG, "startOauthLoginActivity: a login was still pending, its handler is replaced");
        }
        pendingContext = activity.getApplicationContext() != null ? activity.getApplicationContext() : activity;
        pendingHandler = handler;
        Log.d(TAG, "startOauthLoginActivity clientId=" + clientId + " marketLinkWorking=" + marketLinkWorking);

        Intent intent = new Intent(activity, NaverLoginActivity.class);
        intent.putExtra(NaverLoginActivity.EXTRA_CLIENT_ID, clientId);
        intent.putExtra(NaverLoginActivity.EXTRA_CLIENT_NAME, clientName);
        activity.startActivity(intent);
    }

    /** Ends the pending login the way the login screen does (called from NaverLoginActivity's static helpers). */
    void finishLogin(String accessToken) {
        OAuthLoginHandler handler = pendingHandler;
        Context context = pendingContext;
        pendingHandler = null;
        pendingContext = null;
        if (handler == null) {
            throw new IllegalStateException("no Naver login is pending (startOauthLoginActivity was not called)");
        }
        boolean success = accessToken != null && accessToken.length() > 0;
        SharedPreferences.Editor editor = prefs(context).edit();
        if (success) {
            editor.putString(KEY_ACCESS_TOKEN, accessToken);
            editor.putString(KEY_LAST_ERROR_CODE, OAuthErrorCode.NONE.name());
            editor.putString(KEY_LAST_ERROR_DESC, "");
        } else {
            editor.putString(KEY_LAST_ERROR_CODE, OAuthErrorCode.CLIENT_USER_CANCEL.name());
            editor.putString(KEY_LAST_ERROR_DESC, "user canceled the login");
        }
        editor.commit();
        Log.d(TAG, "login finished: " + (success ? "access token stored" : "user cancel"));
        handler.run(success);
    }

    /** The stored access token, or null. */
    public String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    /** Always null: the logins of this stand-in hand over an access token only. */
    public String getRefreshToken(Context context) {
        return null;
    }

    public OAuthErrorCode getLastErrorCode(Context context) {
        return OAuthErrorCode.valueOf(prefs(context).getString(KEY_LAST_ERROR_CODE, OAuthErrorCode.NONE.name()));
    }

    public String getLastErrorDesc(Context context) {
        return prefs(context).getString(KEY_LAST_ERROR_DESC, "");
    }

    /** Drops the tokens kept on this device (the token stays valid at Naver). */
    public void logout(Context context) {
        Log.d(TAG, "logout");
        clearTokens(context);
    }

    /** Drops the tokens here and asks Naver to delete the token (the Naver service is not rebuilt: only logged).
     *  Returns whether there was a token to delete. Blocking in the real SDK; call it off the main thread. */
    public boolean logoutAndDeleteToken(Context context) {
        boolean had = prefs(context).getString(KEY_ACCESS_TOKEN, null) != null;
        Log.d(TAG, "logoutAndDeleteToken (had token: " + had + ")");
        clearTokens(context);
        return had;
    }

    private void clearTokens(Context context) {
        prefs(context).edit().remove(KEY_ACCESS_TOKEN).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}

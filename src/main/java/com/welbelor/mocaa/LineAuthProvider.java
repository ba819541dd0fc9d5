/*
 * Signs users in with LINE and reports the result through a listener stored for the length of one
 * login. login reuses the client's current access token and fetches the profile in the background
 * when one exists; otherwise it starts the LINE login screen with request code 1, and
 * onActivityResult completes that login from the returned intent. Both paths end in
 * notifyLoginResult, which calls the stored listener once and then clears it. Logout and
 * disconnect run the same background logout, drop the shared client and recompute the status,
 * which counts only whether a client exists.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class LineAuthProvider extends AuthProvider {
    private static String logTag = "WZAuthForLine";
    /**
     * This is static, so one client is shared by every instance. updateStatus looks only at
     * whether it exists, not at whether a token is valid. Logout, disconnect and release drop it.
     */
    private static LineApiClient lineApiClient;

    /**
     * Set by login and consumed by notifyLoginResult; if a second login starts before the first
     * finishes, the pending result goes to the newer listener.
     */
    private MocaaListener.LoginResultListener loginListener;
    /**
     * Starts empty, so getToken returns an empty string until a login stores a token.
     */
    private String accessToken = "";
    private final String channelId;

    LineAuthProvider(String channelId) {
        this.channelId = channelId;
    }

    /**
     * errCode and additionalData are used only on failure; on success the user fields set
     * beforehand are reported. The listener is cleared even when it was null, so a later result
     * without a new login reaches no one.
     */
    private void notifyLoginResult(boolean isSuccess, int errCode, Object additionalData) {
        if (loginListener != null) {
            if (isSuccess) {
                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
            } else {
                loginListener.onResult(MocaaAuthResult.resultFromError(errCode, additionalData), null, null, null);
            }
        }
        clearLoginListener();
    }

    private void clearLoginListener() {
        loginListener = null;
    }

    private void fetchLineProfile() {
        // getProfile runs in doInBackground, off the main thread, and onPostExecute delivers the
        // outcome on the main thread; the exception field carries a failure from one to the other.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            Exception exception;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    LineApiResponse<LineProfile> res = lineApiClient.getProfile();
                    String displayName = res.getResponseData().getDisplayName();
                    String userId = res.getResponseData().getUserId().toString();
                    setUserId(userId);
                    setDisplayName(displayName);
                    return true;
                } catch (Exception exception) {
                    MocaaLog.logException(logTag, "Line getProfile Exception:" + exception.getMessage());
                    this.exception = exception;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                MocaaLog.logDebug(logTag, "Line getProfile onPostExecute:" + result);
                if (result) {
                    notifyLoginResult(true, MocaaError.NO_ERROR, null);
                } else {
                    notifyLoginResult(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, exception);
                }
            }
        };

        task.execute();
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);

        setAuthType(LoginProviderType.LINE);
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        boolean isLoggedIn = lineApiClient != null;
        // Example: before any login in the process the client is null and the status is
        // Initialized; once a login has built it, a new instance initialized later also reads
        // Authenticated because the client is static.
        setStatus(isLoggedIn ? AuthStatus.Authenticated : AuthStatus.Initialized);
    }

    @Override
    public boolean canDisconnect() {
        return false;
    }

    @Override
    public void login(final Activity activity, MocaaListener.LoginResultListener listener) {
        loginListener = listener;

        try {
            // The client is built on first login and then shared; this is what later makes
            // updateStatus report Authenticated.
            if (lineApiClient == null) {
                lineApiClient = new LineApiClientBuilder(activity, channelId).build();
            }
            LineAccessToken lineAccess = null;
            LineApiResponse<LineAccessToken> res = lineApiClient.getCurrentAccessToken();
            // A failed token lookup and a success with a null token both fall back to the
            // interactive login, whose result arrives in onActivityResult rather than here.
            if (res.isSuccess() == false) {
                // Request code 1 must match the case in onActivityResult, or the result is ignored
                // and the listener is never called.
                activity.startActivityForResult(LineLoginApi.getLoginIntent(activity, channelId), 1);
            } else {
                lineAccess = res.getResponseData();
                String token = lineAccess.getAccessToken();
                if (token == null) {
                    activity.startActivityForResult(LineLoginApi.getLoginIntent(activity, channelId), 1);
                } else {
                    // A current token skips the login screen; it is kept for getToken, and the
                    // profile fetch completes the login.
                    accessToken = token;
                    fetchLineProfile();
                }

            }
        } catch (Exception exception) {
            // Any exception, including one from building the client, fails the login through the
            // stored listener.
            notifyLoginResult(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, exception);
        }

    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {
        // The logout call runs in the background; the client is dropped and user info cleared only
        // if that call does not throw, and the listener hears the outcome on the main thread.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            Exception exception;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    lineApiClient.logout();
                    // The next login builds a new client, so the status reads as logged out.
                    lineApiClient = null;
                    clearUserInfo();
                    updateStatus(activity);
                    return true;
                } catch (Exception exception) {
                    MocaaLog.logException(logTag, "Line Logout Exception:" + exception.getMessage());
                    this.exception = exception;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                MocaaLog.logDebug(logTag, "Line Logout onPostExecute:" + result);
                if (result) {
                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                } else {
                    listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, exception));
                }
            }
        };

        task.execute();
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Same steps as logout, with its own log messages and listener type.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            Exception exception;

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    lineApiClient.logout();
                    // The next login builds a new client, so the status reads as logged out.
                    lineApiClient = null;
                    clearUserInfo();
                    updateStatus(activity);
                    return true;
                } catch (Exception exception) {
                    MocaaLog.logException(logTag, "Line disconnect Exception:" + exception.getMessage());
                    this.exception = exception;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                MocaaLog.logDebug(logTag, "Line disconnect onPostExecute:" + result);
                if (result) {
                    listener.onResult(MocaaAuthResult.resultFromSuccess());
                } else {
                    listener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, exception));
                }
            }
        };

        task.execute();
    }

    @Override
    public String getToken(Context context) {
        return accessToken;
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_LINE;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only request code 1, the code login uses, is handled; other activity results are
        // ignored.
        switch (requestCode) {
            case 1:
                LineLoginResult result = LineLoginApi.getLoginResultFromIntent(data);
                switch (result.getResponseCode()) {
                    // SUCCESS takes name, user ID and token from the returned result and reports
                    // success without a separate profile fetch.
                    case SUCCESS:
                        // Login successful
                        setDisplayName(result.getLineProfile().getDisplayName());
                        setUserId(result.getLineProfile().getUserId());
                        LineAccessToken token = result.getLineCredential().getAccessToken();
                        accessToken = token.getAccessToken();
                        notifyLoginResult(true, MocaaError.NO_ERROR, null);
                        break;

                    // A cancel gets its own error code, separate from the failure code used for
                    // every other response code.
                    case CANCEL:
                        notifyLoginResult(false, MocaaError.SDK_3RDPARTY_AUTH_CANCEL, "LINE Login Canceled by user!!");
                        break;

                    default:
                        notifyLoginResult(false, MocaaError.SDK_3RDPARTY_AUTH_FAILED, "Login FAILED! : " + result.getErrorData().toString());
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void release() {
        super.release();
        // Dropping the static client affects every instance, and the next login builds a new one.
        if (lineApiClient != null) {
            lineApiClient = null;
        }
    }
}

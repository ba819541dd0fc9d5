/*
 * Logs a user in through the Facebook SDK and turns the outcome into a provider status plus a user
 * id, email and display name for the caller's listener. login registers a callback on the shared
 * LoginManager, then either reuses a current unexpired token, reports that no login is available,
 * or opens the Facebook login UI. The UI's answer only arrives when the host forwards
 * onActivityResult to the CallbackManager created in initialize. A usable token leads to
 * fetchMeInfo, which reads the profile and chains into fetchBusinessIds before the listener is
 * called, so initialize must run before login.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook login provider.
 * */
public class FacebookAuthProvider extends AuthProvider {

    /**
     * Created in initialize; while it is null, onActivityResult drops every result.
     */
    private CallbackManager callbackManager;
    /**
     * Set when login starts and cleared by every outcome; onSuccess only fetches profile data
     * while it is set, so a success that arrives with no pending login of this provider is
     * ignored.
     */
    private boolean loginInProgress = false;
    /**
     * Read from the SDK configuration when the provider is constructed, so the SDK and its config
     * must exist before this class is instantiated; these are the read permissions requested when
     * the login UI opens.
     */
    private ArrayList<String> fbPermissions = MocaaSDK.getSdk().getConfig().getFBDefaultPermission();

    FacebookAuthProvider() { }

    @Override
    public String getToken(Context context) {
        // Returns "" rather than null when the Facebook SDK holds no token, so callers get an
        // empty string when nobody is logged in.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return (accessToken != null)? accessToken.getToken() : "";
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_FACEBOOK;
    }

    @Override
    public boolean canDisconnect() {
        return true;
    }

    @Override
    public void initialize(final Activity currentActivity) {
        super.initialize(currentActivity);

        // The CallbackManager must exist before login registers its callback; updateStatus then
        // derives the status from whatever token the Facebook SDK already holds.
        setAuthType(LoginProviderType.FACEBOOK);
        callbackManager = CallbackManager.Factory.create();
        updateStatus(currentActivity);
    }

    @Override
    public void setupParams(JSONObject serviceparams) {
    }

    @Override
    public void updateStatus(Activity currentActivity) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // No token gives Initialized, an expired token gives Expired, and any other token gives
        // Authenticated.
        setStatus((accessToken == null) ?
                AuthProvider.AuthStatus.Initialized :
                (accessToken.isExpired())? AuthProvider.AuthStatus.Expired : AuthProvider.AuthStatus.Authenticated);
    }

    @Override
    public void login(final Activity currentActivity, final MocaaListener.LoginResultListener loginListener) {
        loginInProgress = true;

        // The callback is registered again on every login call, on the same CallbackManager; its
        // handlers capture this call's activity and listener.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // Reads and clears the flag in one step, so the profile fetch runs at most
                        // once per pending login.
                        boolean shouldFetchInfo = loginInProgress;
                        loginInProgress = false;
                        if (shouldFetchInfo) {
                            fetchMeInfo(currentActivity, loginResult.getAccessToken(), loginListener);
                        }
                    }

                    @Override
                    public void onCancel() {
                        loginInProgress = false;
                        loginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_CANCEL),
                                null, null, null);
                    }

                    @Override
                    public void onError(final FacebookException exception) {
                        loginInProgress = false;
                        MocaaLog.logError(TAG, exception.getLocalizedMessage());

                        // A FacebookOperationCanceledException is reported as a cancel, like
                        // onCancel; any other exception is reported as an auth failure, with the
                        // exception attached.
                        loginListener.onResult(MocaaAuthResult.resultFromError(
                                ((exception instanceof FacebookOperationCanceledException) ?
                                        MocaaError.SDK_3RDPARTY_AUTH_CANCEL : MocaaError.SDK_3RDPARTY_AUTH_FAILED),
                                exception), null, null, null);
                    }

                });

        // An expired token is logged out first, so the next check treats an expired token the same
        // as no token.
        AccessToken accessToken = null;
        if ((accessToken = AccessToken.getCurrentAccessToken()) != null &&
                accessToken.isExpired()) {
            LoginManager.getInstance().logOut();
        }

        // With a usable token no UI is shown: the profile is fetched at once, and the flag is
        // cleared so a later onSuccess cannot fetch it a second time.
        if ((accessToken = AccessToken.getCurrentAccessToken()) != null) {
            loginInProgress = false;
            fetchMeInfo(currentActivity, accessToken, loginListener);
        } else {
            // When persistent login is requested and there is no token, the listener gets
            // SDK_3RDPARTY_AUTH_NOT_AVAILABLE instead of a login UI; otherwise the UI opens and
            // its answer comes back through the registered callback.
            if (getPersistLogin() && accessToken == null) {
                loginInProgress = false;
                loginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_NOT_AVAILABLE),
                        null, null, null);
                return;
            } else {
                LoginManager.getInstance().logInWithReadPermissions(currentActivity, fbPermissions);
            }
        }
    }

    @Override
    public void logout(Activity currentActivity, MocaaListener.LogoutResultListener logoutListener) {
        MocaaAuthResult result;

        // With a token, the method logs out of Facebook, clears the stored user info and
        // recomputes the status, which becomes Initialized; with no token it reports
        // SDK_3RDPARTY_AUTH_FAILED with "Session Already closed".
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (null != accessToken) {
            LoginManager.getInstance().logOut();

            clearUserInfo();
            updateStatus(currentActivity);
            result = MocaaAuthResult.resultFromSuccess();
        } else {
            result = MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "Session Already closed");
        }

        logoutListener.onResult(result);
    }

    @Override
    public void disconnect(Activity currentActivity, MocaaListener.DisconnectResultListener disconnectListener) {
        MocaaAuthResult result;

        // Same steps as logout, reported through the disconnect listener instead.
        final AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (null != accessToken) {
            LoginManager.getInstance().logOut();

            clearUserInfo();
            updateStatus(currentActivity);
            result = MocaaAuthResult.resultFromSuccess();
        } else {
            result = MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, "Session Already closed");
        }

        disconnectListener.onResult(result);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void onActivityResult(final Activity currentActivity, final int requestCode, final int resultCode, final Intent data) {
        // Passes the result to the Facebook SDK, which dispatches it to the callback registered in
        // login.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void fetchMeInfo(final Activity currentActivity, final AccessToken accessToken, final MocaaListener.LoginResultListener loginListener) {
        // Requests the current user's id, email and name; the listener is called only after this
        // request and the business-id request both finish.
        GraphRequest request = GraphRequest.newMeRequest(
                accessToken, new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(final JSONObject jsonObject, GraphResponse response) {
                        // optString gives "" for a missing field, so an absent email is stored as
                        // an empty string.
                        if (jsonObject != null) {
                            setUserId(jsonObject.optString("id"));
                            setEmail(jsonObject.optString("email"));
                            setDisplayName(jsonObject.optString("name"));

                            fetchBusinessIds(currentActivity, accessToken, loginListener);
                        }
                        else {
                            // A null body counts as a failed login: the Facebook session is closed
                            // and the listener gets SDK_3RDPARTY_AUTH_FAILED.
                            LoginManager.getInstance().logOut();
                            loginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED),
                                    null, null, null);
                        }
                    }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, email, name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private void fetchBusinessIds(final Activity currentActivity, final AccessToken accessToken, final MocaaListener.LoginResultListener loginListener) {
        // Fetches /me/ids_for_business and merges the returned ids into the user id stored by
        // fetchMeInfo.
        GraphRequest request = GraphRequest.newGraphPathRequest(
                accessToken,
                "/me/ids_for_business",
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        FacebookRequestError error = response.getError();
                        if (error == null) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.getRawResponse());
                                JSONArray data = jsonObject.getJSONArray("data");

                                int length = data.length();

                                String userId = getUserId();
                                // The id stored by fetchMeInfo must be present because it is
                                // placed at the head of the list; without it the login fails.
                                if (TextUtils.isEmpty(userId)) {
                                    loginListener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED),
                                            null, null, null);
                                    return;
                                }
                                // current user id first, followed by the other business ids
                                ArrayList<String> arr = new ArrayList<>();
                                // Drops entries equal to the current id so that it appears only
                                // once; the other ids keep the server's order and are not
                                // de-duplicated among themselves.
                                for (int i = 0; i < length; i++) {
                                    String value = data.getJSONObject(i).getString("id");
                                    if (!value.equals(userId)) {
                                        arr.add(value);
                                    }
                                }

                                arr.add(0, userId);

                                // Example: a current id "A" and data ids "B", "A", "C" give
                                // "A,B,C"; an empty data array leaves the id as "A". This
                                // comma-joined list replaces the single id and is what the
                                // listener receives.
                                setUserId(TextUtils.join(",", arr));

                                updateStatus(currentActivity);
                                loginListener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
                            } catch (JSONException e) {
                                loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, e),
                                        null, null, null);
                            }
                        } else {
                            loginListener.onResult(MocaaAuthResult.resultFromError(MocaaError.SDK_3RDPARTY_AUTH_FAILED, error),
                                    null, null, null);
                        }
                    }
                });

        request.setHttpMethod(HttpMethod.GET);
        request.executeAsync();
    }
}

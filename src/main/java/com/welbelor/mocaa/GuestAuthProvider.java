/*
 * Logs in without a third-party account by using a device ID as both the user ID and the token.
 * login succeeds only when the ID is non-empty, and then sets an empty email and display name and
 * the Authenticated status. logout and disconnect both clear user info, set Expired and report
 * success.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

import org.json.JSONObject;

public class GuestAuthProvider extends AuthProvider {
    private String deviceId;

    /**
     * The ID is fixed at construction and nothing here changes it, so every login reports the same
     * user.
     */
    GuestAuthProvider(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void setupParams(JSONObject jsonObject) {

    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);

        setAuthType(LoginProviderType.GUEST);
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {

    }

    /**
     * Disconnect is allowed because here it does the same as logout.
     */
    @Override
    public boolean canDisconnect() {
        return true;
    }

    @Override
    public void login(Activity activity, MocaaListener.LoginResultListener listener) {
        // A null or empty ID fails with the third-party auth error and null user fields, leaving
        // the status unchanged.
        if (TextUtils.isEmpty(deviceId)) {
            MocaaLog.logError(TAG, "DeviceID is NULL");
            listener.onResult(MocaaAuthResult.resultFromErrorCode(MocaaError.SDK_3RDPARTY_AUTH_FAILED), null, null, null);
        } else {
            setUserId(deviceId);
            setEmail("");
            setDisplayName("");
            setStatus(AuthStatus.Authenticated);
            listener.onResult(MocaaAuthResult.resultFromSuccess(), getUserId(), getEmail(), getDisplayName());
        }
    }

    @Override
    public void logout(Activity activity, MocaaListener.LogoutResultListener listener) {
        clearUserInfo();
        setStatus(AuthStatus.Expired);

        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    @Override
    public void disconnect(Activity activity, MocaaListener.DisconnectResultListener listener) {
        clearUserInfo();
        setStatus(AuthStatus.Expired);

        listener.onResult(MocaaAuthResult.resultFromSuccess());
    }

    /**
     * Returns the device ID itself, or null if none was given.
     */
    @Override
    public String getToken(Context context) {
        return deviceId;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_WELBELOR_GUEST;
    }
}

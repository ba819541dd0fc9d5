/*
 * Signs in through a GameSignInManager set up in plain mode (its flag is false) and exposes the
 * signed-in Google account through the AuthProvider interface. login, logout and disconnect each
 * hand work to the manager. Each callback updates the stored profile, recomputes the status and
 * then reports a converted error code to the optional listener. initialize runs first, since it
 * sets up the manager and the starting status.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class AuthForGoogle extends AuthProvider {
    /**
     * The sign-in manager that every call in this provider goes through.
     */
    private GameSignInManager mSignIn = new GameSignInManager();
    /**
     * The client id from the constructor; initialize passes it to the sign-in manager.
     */
    private String mClientId = "";

    public AuthForGoogle(String clientId) {
        setAuthType(LoginProviderType.GOOGLE);
        this.mClientId = clientId;
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        // The third argument is false here; the PGS provider passes true to the same manager.
        this.mSignIn.initialize(activity, this.mClientId, false);
        // Sets the status at once, so a session that is already connected shows as Authenticated.
        updateStatus(activity);
    }

    @Override
    public void updateStatus(Activity activity) {
        // Only two states are set here: Authenticated while the manager reports a connection,
        // otherwise Initialized.
        setStatus(this.mSignIn.isConnected() ? AuthProvider.AuthStatus.Authenticated : AuthProvider.AuthStatus.Initialized);
    }

    @Override
    public String getToken(Context context) {
        return this.mSignIn.getToken();
    }

    @Override
    public String getPartnerCode() {
        return MocaaConst.kPARTNER_CODE_GOOGLE;
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        this.mSignIn.signIn(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                // The result is converted first, so all profile fields below use the same success
                // test.
                int convertedResult = AuthForGoogle.this.convertPGSReturnCode(result);
                boolean success = convertedResult == MocaaError.NO_ERROR;
                // On failure, user id, email and display name are set to empty strings, so no
                // earlier account's data stays behind; on success they come from the
                // partner_user_id, email and display_name keys.
                AuthForGoogle.this.setUserId(success ? result.getResponse().optString("partner_user_id") : "");
                AuthForGoogle.this.setEmail(success ? result.getResponse().optString("email") : "");
                AuthForGoogle.this.setDisplayName(success ? result.getResponse().optString("display_name") : "");
                // The status is updated before the listener runs, so the listener sees the new
                // state.
                AuthForGoogle.this.updateStatus(activity);
                // A null listener is allowed; the profile and status are still updated.
                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertedResult), AuthForGoogle.this.getUserId(), AuthForGoogle.this.getEmail(), AuthForGoogle.this.getDisplayName());
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {
        this.mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                // User info is cleared whatever the sign-out result was.
                AuthForGoogle.this.clearUserInfo();
                AuthForGoogle.this.updateStatus(activity);
                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(AuthForGoogle.this.convertPGSReturnCode(result)));
                }
            }
        });
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Uses the same signOut call as logout, so the two differ only in listener type.
        this.mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult result) {
                AuthForGoogle.this.clearUserInfo();
                AuthForGoogle.this.updateStatus(activity);
                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(AuthForGoogle.this.convertPGSReturnCode(result)));
                }
            }
        });
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int responseCode, Intent intent) {
        // Passes activity results on to the sign-in manager; the host activity has to route them
        // here.
        this.mSignIn.onActivityResult(activity, requestCode, responseCode, intent);
    }

    /**
     * Example: success with NO_ERROR gives NO_ERROR; any other code, even when isSuccess is true,
     * gives SDK_3RDPARTY_AUTH_CANCEL if it is SDK_GOOGLE_PGS_CONNECTION_CANCEL and
     * SDK_3RDPARTY_AUTH_FAILED otherwise.
     */
    private int convertPGSReturnCode(MocaaApiResult result) {
        if (result.isSuccess() && result.getResultCode() == MocaaError.NO_ERROR) {
            return MocaaError.NO_ERROR;
        }
        return result.getResultCode() == MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL ? MocaaError.SDK_3RDPARTY_AUTH_CANCEL : MocaaError.SDK_3RDPARTY_AUTH_FAILED;
    }
}

/*
 * Signs in through a GameSignInManager set up with its flag set to true and exposes the signed-in
 * player through the AuthProvider interface. login, logout and disconnect each hand work to the
 * manager. Each callback updates the stored profile, recomputes the status and then reports a
 * converted error code to the optional listener. initialize runs first, since it sets up the
 * manager and the starting status.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaAuthResult;
import com.welbelor.mocaa.result.MocaaListener;

public class AuthForPGS extends AuthProvider {
    /**
     * The sign-in manager that every call in this provider goes through.
     */
    private GameSignInManager mSignIn = new GameSignInManager();
    /**
     * The client id from the constructor; initialize passes it to the sign-in manager.
     */
    private String mClientId = "";

    public AuthForPGS(String clientId) {
        setAuthType(LoginProviderType.GOOGLE_PLAY_GAME_SERVICES);
        this.mClientId = clientId;
    }

    @Override
    public void initialize(Activity activity) {
        super.initialize(activity);
        // The third argument is true here; the Google provider passes false to the same manager.
        this.mSignIn.initialize(activity, this.mClientId, true);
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
        return MocaaConst.kPARTNER_CODE_GOOGLE_PLAY_GAME_SERVICES;
    }

    @Override
    public void login(final Activity activity, final MocaaListener.LoginResultListener listener) {
        this.mSignIn.signIn(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult pgsResult) {
                // The result is converted first, so all profile fields below use the same success
                // test.
                int convertedResult = AuthForPGS.this.convertPGSReturnCode(pgsResult);
                boolean success = convertedResult == MocaaError.NO_ERROR;
                // The user id comes from the player_id key, not partner_user_id; on failure all
                // three fields become empty strings, so no earlier player's data stays behind.
                AuthForPGS.this.setUserId(success ? pgsResult.getResponse().optString("player_id") : "");
                AuthForPGS.this.setEmail(success ? pgsResult.getResponse().optString("email") : "");
                AuthForPGS.this.setDisplayName(success ? pgsResult.getResponse().optString("display_name") : "");
                // The status is updated before the listener runs, so the listener sees the new
                // state.
                AuthForPGS.this.updateStatus(activity);
                // A null listener is allowed; the profile and status are still updated.
                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(convertedResult), AuthForPGS.this.getUserId(), AuthForPGS.this.getEmail(), AuthForPGS.this.getDisplayName());
                }
            }
        });
    }

    @Override
    public void logout(final Activity activity, final MocaaListener.LogoutResultListener listener) {
        this.mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult pgsResult) {
                // User info is cleared whatever the sign-out result was.
                AuthForPGS.this.clearUserInfo();
                AuthForPGS.this.updateStatus(activity);
                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(AuthForPGS.this.convertPGSReturnCode(pgsResult)));
                }
            }
        });
    }

    @Override
    public void disconnect(final Activity activity, final MocaaListener.DisconnectResultListener listener) {
        // Uses the same signOut call as logout, so the two differ only in listener type.
        this.mSignIn.signOut(activity, new MocaaListener.ApiListener() {
            @Override
            public void onResult(MocaaApiResult pgsResult) {
                AuthForPGS.this.clearUserInfo();
                AuthForPGS.this.updateStatus(activity);
                if (listener != null) {
                    listener.onResult(MocaaAuthResult.resultFromErrorCode(AuthForPGS.this.convertPGSReturnCode(pgsResult)));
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

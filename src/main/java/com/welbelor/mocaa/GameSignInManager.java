/*
 * Signs a player in with a Google account, in either plain sign-in mode or Play Games mode, and
 * reports the account, token and player id to one pending listener. signIn either reuses a
 * connected account or launches the Google sign-in UI, whose result must be forwarded to
 * onActivityResult. Both paths run TokenTask to get an OAuth token off the main thread, and then
 * completeSignIn builds the JSON response. In games mode, sign-in and sign-out also update the
 * Play Games service type in the client config and notify the server. A static ConnectionState
 * records which modes are signed in, so signing one mode out only signs the Google client out when
 * the other mode is not connected.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.Games;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.client.GetPlayGameServiceType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class GameSignInManager {

    /**
     * Request code of the sign-in intent; onActivityResult ignores results that carry any other
     * code.
     */
    private final static int RC_SIGN_IN = 2141;

    /**
     * Replaced by each signIn and signOut call; used to build the sign-in client, read the last
     * account and send server requests.
     */
    private Activity activity = null;

    private String appId = "";
    private boolean gamesMode = false;
    private GoogleSignInOptions signInOptions = null;

    /**
     * Fetches an OAuth token for the account on a background thread, then, in games mode, the
     * current player id, and hands both to completeSignIn. The owner is held weakly, so nothing is
     * reported if the manager has been collected.
     */
    private static class TokenTask extends AsyncTask<Void, Void, String> {
        private WeakReference<GameSignInManager> ownerRef = null;
        private GoogleSignInAccount account = null;
        private Activity activity = null;

        public TokenTask(final GameSignInManager owner, final GoogleSignInAccount account, final Activity activity) {
            this.ownerRef = new WeakReference<>(owner);
            this.account = account;
            this.activity = activity;
        }

        @Override
        protected String doInBackground(final Void... params) {
            String accessToken = "";
            try {
                // Uses the scope "oauth2:profile"; any failure is logged and leaves the token as
                // "", and the sign-in is still completed as a success with that empty token.
                accessToken = GoogleAuthUtil.getToken(activity, account.getAccount(), "oauth2:profile");
            }
            catch (Exception e) {
                MocaaLog.logWarn(MocaaLog.LogModule.MocaaPGS.toString(), e.toString());
            }

            return accessToken;
        }

        @Override
        protected void onPostExecute(final String token) {
            final GameSignInManager owner = ownerRef.get();

            // No player id is requested outside games mode or when the owner is gone.
            if ( (owner != null) && owner.isGamesMode()) {
                Games.getPlayersClient(activity, this.account).getCurrentPlayerId()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(@NonNull Task<String> task) {
                                String playerId = "";
                                try {
                                    // getResult throws when the task failed; the player id then
                                    // stays "" and the sign-in is still completed with NO_ERROR.
                                    playerId = task.getResult();
                                } catch (Exception e) {
                                    MocaaLog.logWarn(MocaaLog.LogModule.MocaaPGS.toString(), e.toString());
                                }

                                if (owner != null) {
                                    owner.completeSignIn(MocaaError.NO_ERROR, "success", token, playerId);
                                }
                            }
                        });
            }
            else {
                if (owner != null) {
                    owner.completeSignIn(MocaaError.NO_ERROR, "success", token, "");
                }
            }
        }
    }

    /**
     * The listener of the pending signIn; completeSignIn takes and clears it so each sign-in is
     * answered once, and onActivityResult does nothing while it is null.
     */
    private MocaaListener.ApiListener apiListener = null;
    /**
     * Set by completeSignIn and cleared by completeSignOut; playerId is only set and cleared in
     * games mode.
     */
    private String playerAccountId = "";
    private String accessToken = "";
    private String playerId = "";

    /**
     * Holds two flags, index 0 for sign-in mode and index 1 for games mode; both start false, so
     * isConnected stays false for a mode until a sign-in in this process succeeds.
     */
    private static class ConnectionState {
        private final int signInModeIndex = 0;
        private final int gamesModeIndex = 1;

        private boolean[] states = new boolean[2];

        private int toIndex(final boolean gamesMode) { return (gamesMode) ? gamesModeIndex : signInModeIndex; }

        public boolean isConnected(final boolean gamesMode) {
            return states[toIndex(gamesMode)];
        }

        // returns the connection state of the other mode
        public boolean update(final boolean gamesMode, final boolean signedIn) {
            states[toIndex(gamesMode)] = signedIn;

            // The other mode's index is length-1 minus this one: games mode (1) reads index 0, and
            // sign-in mode (0) reads index 1.
            return states[states.length-1 - toIndex(gamesMode)];
        }
    }

    /**
     * Static, so every instance in the process shares it: a games-mode manager and a sign-in-mode
     * manager see each other's flags.
     */
    private static final ConnectionState connectionState = new ConnectionState();

    private GoogleSignInClient createSignInClient() {
        return GoogleSignIn.getClient(activity, signInOptions);
    }

    /**
     * Ends a sign-out, successful (code 1) or not. The service state and sign-out request run
     * before the ids are cleared, because the request reads playerId and playerAccountId.
     */
    private void completeSignOut(final int returnCode, final String memo, final MocaaListener.ApiListener listener)
    {
        // In sign-in mode only the token and account id are cleared; no service state is set and
        // no server request is made.
        if (isGamesMode()) {
            reportServiceState(false, returnCode);
            sendSignInRequest(false, returnCode);

            playerId = "";
        }

        accessToken = "";
        playerAccountId = "";

        if (null != listener) {
            listener.onResult(MocaaApiResult.resultFromError(returnCode, memo));
        }
    }

    /**
     * Answers the pending listener with a JSON response. A failure still records the account id,
     * the token and, in games mode, the service state; only a success also stores the player id,
     * notifies the server and marks this mode connected.
     */
    private void completeSignIn(final int returnCode, final String memo, final String token, final String playerId) {
        MocaaListener.ApiListener listener = this.apiListener;
        this.apiListener = null;

        if (null != listener) {
            GoogleSignInAccount account = getAccount();

            // The account id falls back to "" when Google has no account or no id.
            this.playerAccountId = ((account != null) && (account.getId() != null)) ? account.getId() : "";
            this.accessToken = token;

            if (isGamesMode()) {
                reportServiceState(true, returnCode);
            }
            if (returnCode == MocaaError.NO_ERROR) {
                if (isGamesMode()) {
                    this.playerId = playerId;
                    sendSignInRequest(true, returnCode);
                }
                connectionState.update(isGamesMode(), true);
            }

            JSONObject response = new JSONObject();
            try {
                response.putOpt("return_code", returnCode);
                response.putOpt("memo", memo);
                // Only the part before the first underscore is sent, e.g. an appId of "123_x"
                // gives "123"; an appId without an underscore is sent whole.
                response.putOpt("app_id", appId.split("_")[0]);
                response.putOpt("partner_user_id", account.getId());
                response.putOpt("player_id", playerId);
                response.putOpt("email", account.getEmail());
                response.putOpt("display_name", account.getDisplayName());
                response.putOpt("access_token", token);
                // putOpt skips null values, so a missing email, name or auth code leaves that key
                // out of the response.
                response.putOpt("auth_code", account.getServerAuthCode());
            } catch (Exception e) {
                MocaaLog.logWarn(MocaaLog.LogModule.MocaaPGS.toString(), e.toString());
            }

            // The result code equals returnCode, and the JSON is attached whether or not the
            // sign-in succeeded.
            MocaaApiResult result = MocaaApiResult.resultFromErrorCode(returnCode);
            result.setResponse(response);

            listener.onResult(result);
        }
    }

    /**
     * Signed in with success gives Using, signed in after a user cancel gives UserCanceled, and
     * signed out with success gives NotUsing; every other case, such as a failed sign-in or a
     * failed sign-out, gives Null.
     */
    private void reportServiceState(final boolean signedIn, final int returnCode) {
        ClientConfig config = MocaaSDK.getSdk().getConfig();
        GetPlayGameServiceType type = GetPlayGameServiceType.Null;

        boolean success = (returnCode == MocaaError.NO_ERROR);
        boolean canceled = (returnCode == MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL);

        if (signedIn && success) {
            type = GetPlayGameServiceType.Using;
        } else if (signedIn && canceled) {
            type = GetPlayGameServiceType.UserCanceled;
        } else if (!signedIn && success) {
            type = GetPlayGameServiceType.NotUsing;
        }

        config.setPlayGameServiceType(type);
    }

    private void sendSignInRequest(final boolean signedIn, final int returnCode) {
        boolean success = returnCode == MocaaError.NO_ERROR;
        GoogleSignInAccount account = getAccount();

        // Nothing is sent without success and an account: the Google account, or for a sign-out
        // after Google already forgot it, the ids kept from the sign-in. The server responses are ignored.
        if (success && ((account != null) || !playerAccountId.isEmpty())) {
            // The appId is cut at the first underscore, as in completeSignIn; the auth code falls
            // back to "" when Google has no account or no server auth code.
            final String appId = this.appId.split("_")[0];
            String authCode = ((account != null) && (account.getServerAuthCode() != null)) ? account.getServerAuthCode() : "";

            ((signedIn)?
                    PlayGameRequestFactory.makePlayGameSignInRequest(
                            activity,
                            appId, playerAccountId, accessToken, playerId, authCode,
                            new MocaaListener.ApiListener() {
                                @Override
                                public void onResult(MocaaApiResult result) {
                                }
                            }) :
                    PlayGameRequestFactory.makePlayGameSignOutRequest(
                            activity,
                            appId, playerAccountId, playerId,
                            new MocaaListener.ApiListener() {
                                @Override
                                public void onResult(MocaaApiResult result) {
                                }
                            })).request();
        }
    }

    private boolean isGamesMode() { return gamesMode; }

    /**
     * Run after the Play Games UI closes. If the account is no longer connected, it is handled as
     * a successful sign-out with no listener, and this mode's flag is cleared.
     */
    public void checkSignedOutOnUI() {
        if (!isConnected()) {
            connectionState.update(isGamesMode(), false);
            completeSignOut(MocaaError.NO_ERROR,
                    "signed out on pgs ui",
                    null);
        }
    }

    /**
     * Returns the token from the last completed sign-in, or "" before any sign-in and after a
     * sign-out.
     */
    public String getToken() {
        return this.accessToken;
    }

    /**
     * Asks Google for the account last signed in to the app; this manager keeps no account of its
     * own, so the result can be non-null while this mode's flag is false.
     */
    public GoogleSignInAccount getAccount() {
        return GoogleSignIn.getLastSignedInAccount(activity);
    }

    public GameSignInManager initialize(final Activity activity, final String appId, final boolean gamesMode) {
        // Games mode starts from the games sign-in defaults and also requests a server auth code
        // for appId, which is later passed on in the response and the server request; both modes
        // request id, email and profile.
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(
                (gamesMode ?
                        GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN :
                        GoogleSignInOptions.DEFAULT_SIGN_IN) )
                .requestId()
                .requestEmail()
                .requestProfile();

        this.activity = activity;
        this.appId = appId;
        this.gamesMode = gamesMode;

        if (gamesMode) {
            builder.requestServerAuthCode(this.appId);
        }

        this.signInOptions = builder.build();

        // Returns this so the call can be chained onto the constructor.
        return this;
    }

    /**
     * A connection needs both a Google account and this mode's flag.
     */
    public boolean isConnected() {
        return (getAccount() != null) &&
                connectionState.isConnected(isGamesMode());
    }

    public void signIn(final Activity activity, final MocaaListener.ApiListener listener) {
        this.activity = activity;
        this.apiListener = listener;

        // When already connected, the UI is skipped and only the token, plus the player id in
        // games mode, is fetched again.
        if (isConnected()) {
            TokenTask task = new TokenTask(this, getAccount(), this.activity);
            task.execute();
            return;
        }

        // The result comes back through the host's onActivityResult with RC_SIGN_IN.
        GoogleSignInClient client = createSignInClient();
        this.activity.startActivityForResult(
                client.getSignInIntent(), RC_SIGN_IN);
    }

    public void signOut(final Activity activity, final MocaaListener.ApiListener listener) {
        this.activity = activity;

        // Clears this mode's flag first and learns whether the other mode is still connected.
        boolean otherModeConnected = connectionState.update(isGamesMode(), false);

        // While the other mode still uses the same Google sign-in, the Google client stays signed
        // in and only this mode's state is cleared and reported.
        if (otherModeConnected) {
            completeSignOut(MocaaError.NO_ERROR,
                    "success",
                    listener);

            return;
        }

        // When neither mode is connected, the Google client is signed out and its outcome decides
        // the code; a failure gives SDK_GOOGLE_PGS_CONNECTION_FAIL with the exception message, or
        // "" if there is none.
        createSignInClient().signOut()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        final int returnCode = (task.isSuccessful()) ? MocaaError.NO_ERROR : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL;
                        final String memo = (task.isSuccessful()) ? "success" :
                                ((task.getException() != null) ? task.getException().getMessage() : "");

                        completeSignOut(returnCode, memo, listener);
                    }
                });
    }

    public void onActivityResult(final Activity currentActivity, final int requestCode, final int resultCode, final Intent data) {
        // A result is only handled while a signIn is pending and the request code is RC_SIGN_IN.
        if (apiListener != null) {
            if (requestCode == RC_SIGN_IN) {
                boolean cancelled = false;

                try {
                    // Throws ApiException when the sign-in failed; the returned account is not
                    // used, because TokenTask reads the last signed-in account instead.
                    GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);

                    TokenTask task = new TokenTask(this, getAccount(), currentActivity);
                    task.execute();
                } catch (ApiException e) {
                    // 12501: sign-in cancelled by the user
                    cancelled = (e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED);

                    // A user cancel maps to SDK_GOOGLE_PGS_CONNECTION_CANCEL with the memo "user
                    // cancelled"; any other status maps to SDK_GOOGLE_PGS_CONNECTION_FAIL with the
                    // exception message.
                    final int returnCode = (cancelled) ? MocaaError.SDK_GOOGLE_PGS_CONNECTION_CANCEL : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL;
                    final String memo = (cancelled) ? "user cancelled" : e.getMessage();

                    completeSignIn(returnCode, memo, "", "");
                }
            }
        }
    }
}

/*
 * Shows Play Games leaderboards and submits scores for the account signed in through a
 * GameSignInManager. show opens the leaderboard UI with a request code that the host must forward
 * to onActivityResult, which answers the stored listener when the UI closes. submitScore reports
 * through its own listener and leaves the stored one alone. Both report
 * SDK_GOOGLE_PGS_CONNECTION_FAIL when the sign-in manager is not connected.
 */
package com.welbelor.mocaa;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

public class LeaderboardHelper {

    private Activity activity = null;
    private GameSignInManager signInHelper = null;
    private MocaaListener.ApiListener apiListener = null;

    /**
     * Request code of the leaderboard UI; onActivityResult ignores any other code.
     */
    private final static int RC_LEADERBOARD_UI = 2143;

    public LeaderboardHelper initialize(Activity activity, GameSignInManager signInHelper) {
        this.activity = activity;
        this.signInHelper = signInHelper;

        return this;
    }

    public LeaderboardHelper setActivity(Activity activity) {
        this.activity = activity;

        return this;
    }

    /**
     * Only one show listener is kept: a second show before the first UI closes replaces it, and
     * the first listener is never called.
     */
    public void show(Activity activity, String leaderBoardId, final MocaaListener.ApiListener callback) {
        this.activity = activity;
        this.apiListener = callback;

        LeaderboardsClient leaderboardsClient = createLeaderboardsClient();
        if (leaderboardsClient == null) {
            completeWithErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
            return;
        }

        leaderboardsClient.getLeaderboardIntent(leaderBoardId)
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        // No result is given here; the listener hears back from onActivityResult
                        // once the UI closes.
                        LeaderboardHelper.this.activity.startActivityForResult(intent, RC_LEADERBOARD_UI);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        completeWithErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL);
                        return;
                    }
                });
    }

    public void submitScore(String leaderBoardId, long score, final MocaaListener.ApiListener listener) {
        LeaderboardsClient leaderboardsClient = createLeaderboardsClient();
        if (leaderboardsClient == null) {
            if (listener != null) {
                listener.onResult(MocaaApiResult.resultFromErrorCode(MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL));
            }
            return;
        }

        // Sends the score at once; a failure becomes SDK_GOOGLE_PGS_CONNECTION_FAIL and a success
        // becomes NO_ERROR, and the submission data is not passed on.
        leaderboardsClient.submitScoreImmediate(leaderBoardId, score)
                .addOnCompleteListener(new OnCompleteListener<ScoreSubmissionData>() {
                    @Override
                    public void onComplete(@NonNull Task<ScoreSubmissionData> task) {
                        final int returnCode = (task.isSuccessful())? MocaaError.NO_ERROR : MocaaError.SDK_GOOGLE_PGS_CONNECTION_FAIL;

                        if (listener != null) {
                            listener.onResult(MocaaApiResult.resultFromErrorCode(returnCode));
                        }
                    }
                });
    }

    public void onActivityResult(final Activity currentActivity, final int requestCode, final int resultCode, final Intent data) {
        // Every close of the leaderboard UI counts as NO_ERROR, whatever resultCode it returns.
        if (requestCode == RC_LEADERBOARD_UI) {
            completeWithErrorCode(MocaaError.NO_ERROR);
            return;
        }
    }

    /**
     * Returns null unless the sign-in manager is connected in its mode and Google still has an
     * account.
     */
    private LeaderboardsClient createLeaderboardsClient() {
        if (signInHelper.isConnected()) {
            GoogleSignInAccount account = signInHelper.getAccount();
            if (account != null)
                return Games.getLeaderboardsClient(activity, account);
        }

        return null;
    }

    private void completeWithErrorCode(final int code) {
        MocaaListener.ApiListener listener = this.apiListener;
        this.apiListener = null;

        // The player may have signed out in the Play Games UI, so the sign-in state is checked
        // each time before the listener hears the result.
        signInHelper.checkSignedOutOnUI();

        if (listener != null)
            listener.onResult(MocaaApiResult.resultFromErrorCode(code));
    }
}

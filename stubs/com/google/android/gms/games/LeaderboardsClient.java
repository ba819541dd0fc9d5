/* Stand-in for the Google Play Games client API (com.google.android.gms.games.LeaderboardsClient; not served on
 * Maven): submitted scores go to the in-memory store PlayGamesStandIn, which keeps each player's best score per
 * leaderboard (read it with PlayGamesStandIn.getBestScore). Answers with real com.google.android.gms.tasks.Task. */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.leaderboard.ScoreSubmissionData;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

    private static final String TAG = "PlayGamesStandIn";

    private final Context context;
    private final String playerId;

    LeaderboardsClient(Context context, String playerId) {
        this.context = context;
        this.playerId = playerId;
    }

    /** Intent to the stand-in leaderboard screen; start it for a result. */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        // Starts PlayGamesStandInActivity, not the Play Games app's leaderboard screen as the real
        // client does.
        Intent intent = new Intent(context, PlayGamesStandInActivity.class);
        intent.putExtra(PlayGamesStandIn.EXTRA_SCREEN, PlayGamesStandIn.SCREEN_LEADERBOARD);
        intent.putExtra(PlayGamesStandIn.EXTRA_PLAYER_ID, playerId);
        intent.putExtra(PlayGamesStandIn.EXTRA_LEADERBOARD_ID, leaderboardId);
        Log.d(TAG, "getLeaderboardIntent " + leaderboardId + " for " + playerId);
        return Tasks.forResult(intent);
    }

    /** Submits a score; the player's best score on that leaderboard is kept. Fails for an empty leaderboard id. */
    public Task<ScoreSubmissionData> submitScoreImmediate(String leaderboardId, long score) {
        try {
            // The Task is already complete, and the store always keeps the highest score, even for
            // a leaderboard that real Play Games would rank lower-is-better.
            return Tasks.forResult(PlayGamesStandIn.submitScore(playerId, leaderboardId, score));
        } catch (Exception e) {
            Log.w(TAG, "submitScoreImmediate " + leaderboardId + " failed: " + e);
            return Tasks.forException(e);
        }
    }
}

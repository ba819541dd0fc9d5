/* Stand-in for the Google Play Games client API's own screens (achievements list, leaderboard), which live in the
 * Play Games app and are not served on Maven: the Intents from AchievementsClient.getAchievementsIntent and
 * LeaderboardsClient.getLeaderboardIntent start this Activity. It shows nothing, logs what it was asked to show,
 * and finishes with RESULT_CANCELED, as when the player closes the real screen with Back. */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class PlayGamesStandInActivity extends Activity {

    private static final String TAG = "PlayGamesStandIn";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String screen = (intent != null) ? intent.getStringExtra(PlayGamesStandIn.EXTRA_SCREEN) : null;
        String playerId = (intent != null) ? intent.getStringExtra(PlayGamesStandIn.EXTRA_PLAYER_ID) : null;
        String leaderboardId = (intent != null) ? intent.getStringExtra(PlayGamesStandIn.EXTRA_LEADERBOARD_ID) : null;
        Log.d(TAG, "screen " + screen + " for " + playerId
                + ((leaderboardId != null) ? " leaderboard " + leaderboardId : "") + " closed");

        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}

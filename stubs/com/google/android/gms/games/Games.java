/* Stand-in for the Google Play Games client API (com.google.android.gms.games, play-services-games v1 client era;
 * not served on Maven): the entry point that hands out the players, achievements and leaderboards clients for a
 * signed-in GoogleSignInAccount. The game service itself is not rebuilt: the clients work on the in-memory store in
 * PlayGamesStandIn and answer with real com.google.android.gms.tasks.Task objects. */
package com.google.android.gms.games;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {

    private static final String TAG = "PlayGamesStandIn";

    private Games() {
    }

    public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount signInAccount) {
        // The activity is ignored here; the client only carries the player id worked out from the
        // account.
        return new PlayersClient(playerIdOf(signInAccount));
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount signInAccount) {
        return new AchievementsClient(activity, playerIdOf(signInAccount));
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount signInAccount) {
        return new LeaderboardsClient(activity, playerIdOf(signInAccount));
    }

    private static String playerIdOf(GoogleSignInAccount signInAccount) {
        // Like the real API, a client needs a signed-in account.
        if (signInAccount == null) {
            throw new NullPointerException("GoogleSignInAccount must not be null");
        }
        String playerId = PlayGamesStandIn.playerIdFor(signInAccount);
        Log.d(TAG, "client for player " + playerId);
        return playerId;
    }
}

/* Stand-in for the Google Play Games client API (com.google.android.gms.games.PlayersClient; not served on Maven):
 * answers the signed-in player's id (derived from the GoogleSignInAccount, see PlayGamesStandIn.playerIdFor) as a
 * real completed Task. */
package com.google.android.gms.games;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {

    private static final String TAG = "PlayGamesStandIn";

    private final String playerId;

    PlayersClient(String playerId) {
        this.playerId = playerId;
    }

    public Task<String> getCurrentPlayerId() {
        Log.d(TAG, "getCurrentPlayerId -> " + playerId);
        // The Task is already complete; the id is worked out locally, not fetched from the
        // service.
        return Tasks.forResult(playerId);
    }
}

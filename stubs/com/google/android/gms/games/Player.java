/* Stand-in for the Google Play Games client API (com.google.android.gms.games.Player; not served on Maven):
 * the player an achievement belongs to. Instances come from PlayGamesStandIn. */
package com.google.android.gms.games;

public interface Player {

    /**
     * The real Player has more getters.
     */
    String getPlayerId();
}

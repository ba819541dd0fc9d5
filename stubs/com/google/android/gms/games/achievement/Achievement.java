/* Stand-in for the Google Play Games client API (com.google.android.gms.games.achievement.Achievement; not served
 * on Maven): one achievement with the signed-in player's state, as loaded by AchievementsClient.load. The constant
 * values are those of the real API. */
package com.google.android.gms.games.achievement;

import android.net.Uri;

import com.google.android.gms.games.Player;

/**
 * Fewer getters than the real interface, which also offers formatted step counts and other fields.
 */
public interface Achievement {

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    String getAchievementId();

    int getType();

    String getName();

    String getDescription();

    Uri getUnlockedImageUri();

    Uri getRevealedImageUri();

    /** Only for TYPE_INCREMENTAL achievements; throws IllegalStateException otherwise. */
    int getTotalSteps();

    /** Only for TYPE_INCREMENTAL achievements; throws IllegalStateException otherwise. */
    int getCurrentSteps();

    Player getPlayer();

    int getState();

    /** Milliseconds since epoch of the player's last change to this achievement, or -1 if never changed. */
    long getLastUpdatedTimestamp();

    long getXpValue();
}

/* Stand-in for the Google Play Games client API (com.google.android.gms.games.AchievementsClient; not served on
 * Maven): achievements of the signed-in player, kept by the in-memory store PlayGamesStandIn (define achievements
 * there with defineAchievement). Every call answers with a real com.google.android.gms.tasks.Task. */
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {

    private static final String TAG = "PlayGamesStandIn";

    private final Context context;
    private final String playerId;

    AchievementsClient(Context context, String playerId) {
        this.context = context;
        this.playerId = playerId;
    }

    /** Intent to the stand-in achievements screen; start it for a result. */
    public Task<Intent> getAchievementsIntent() {
        // The real client's intent opens the Play Games app's screen; this one starts
        // PlayGamesStandInActivity, which shows nothing.
        Intent intent = new Intent(context, PlayGamesStandInActivity.class);
        intent.putExtra(PlayGamesStandIn.EXTRA_SCREEN, PlayGamesStandIn.SCREEN_ACHIEVEMENTS);
        intent.putExtra(PlayGamesStandIn.EXTRA_PLAYER_ID, playerId);
        Log.d(TAG, "getAchievementsIntent for " + playerId);
        return Tasks.forResult(intent);
    }

    /** Loads every defined achievement with this player's state (forceReload changes nothing: there is no cache). */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        // forceReload is ignored and the Task is already complete, unlike the real client, which
        // may wait on the game service.
        AchievementBuffer buffer = new AchievementBuffer(PlayGamesStandIn.loadAchievements(playerId));
        return Tasks.forResult(new AnnotatedData<>(buffer));
    }

    /** Unlocks (and reveals) the achievement. Fails with ApiException 3001 for an unknown id. */
    public Task<Void> unlockImmediate(String id) {
        try {
            PlayGamesStandIn.unlock(playerId, id);
            return Tasks.forResult(null);
        } catch (Exception e) {
            return failed("unlockImmediate " + id, e);
        }
    }

    /**
     * Adds steps to an incremental achievement; the result is whether it is unlocked now. Fails with ApiException
     * 3001 (unknown id), 3002 (not incremental) or IllegalArgumentException (numSteps not above 0).
     */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        try {
            return Tasks.forResult(PlayGamesStandIn.increment(playerId, id, numSteps));
        } catch (Exception e) {
            return failed("incrementImmediate " + id, e);
        }
    }

    /** Sets an incremental achievement to at least numSteps; the result is whether it is unlocked now. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        try {
            return Tasks.forResult(PlayGamesStandIn.setSteps(playerId, id, numSteps));
        } catch (Exception e) {
            return failed("setStepsImmediate " + id, e);
        }
    }

    private static <T> Task<T> failed(String what, Exception e) {
        Log.w(TAG, what + " failed: " + e);
        return Tasks.forException(e);
    }
}

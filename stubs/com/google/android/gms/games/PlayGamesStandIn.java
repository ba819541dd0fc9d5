/* Stand-in for the Google Play Games game service behind the client API (com.google.android.gms.games; not served
 * on Maven, and the service is not rebuilt): an in-memory store of the game's achievement definitions (what the
 * Play Console setup would hold), each player's achievement progress and each player's best (highest) leaderboard
 * scores. The clients (AchievementsClient, LeaderboardsClient, PlayersClient) work on it; tests drive it through the
 * public static methods defineAchievement, getBestScore and reset. */
package com.google.android.gms.games;

import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class PlayGamesStandIn {

    private static final String TAG = "PlayGamesStandIn";

    /** Status codes of the real games API used for failures. */
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    /** Extras of the Intents handed out for the stand-in screen (PlayGamesStandInActivity). */
    public static final String EXTRA_SCREEN = "com.google.android.gms.games.standin.SCREEN";
    public static final String EXTRA_PLAYER_ID = "com.google.android.gms.games.standin.PLAYER_ID";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.standin.LEADERBOARD_ID";
    public static final String SCREEN_ACHIEVEMENTS = "achievements";
    public static final String SCREEN_LEADERBOARD = "leaderboard";

    private static final class Definition {
        final String id;
        final String name;
        final String description;
        final int type;
        final int totalSteps;
        final int initialState;
        final long xpValue;

        Definition(String id, String name, String description, int type, int totalSteps, int initialState, long xpValue) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.totalSteps = totalSteps;
            this.initialState = initialState;
            this.xpValue = xpValue;
        }
    }

    private static final class Progress {
        int state;
        int currentSteps = 0;
        long lastUpdated = -1;

        Progress(int state) {
            this.state = state;
        }
    }

    /**
     * All state is static and in memory: every client in the process shares it, and it is gone
     * when the process ends, unlike the real service, which keeps it on its servers.
     */
    private static final Object lock = new Object();
    // achievement id -> definition, in definition (list) order
    private static final Map<String, Definition> definitions = new LinkedHashMap<>();
    // player id -> achievement id -> progress
    private static final Map<String, Map<String, Progress>> progressByPlayer = new HashMap<>();
    // player id -> leaderboard id -> best score
    private static final Map<String, Map<String, Long>> bestScoresByPlayer = new HashMap<>();

    private PlayGamesStandIn() {
    }

    // ---------------------------------------------------------------------------------------------
    // Game setup (what the Play Console would hold) and test access

    /**
     * Defines (or redefines) an achievement. type is Achievement.TYPE_STANDARD or TYPE_INCREMENTAL; totalSteps is
     * used for incremental ones only (must be at least 1); initialState is Achievement.STATE_REVEALED or
     * STATE_HIDDEN. Achievements load in the order they were first defined.
     */
    public static void defineAchievement(String id, String name, String description, int type, int totalSteps,
                                         int initialState, long xpValue) {
        // The real service gets achievement definitions from the Play Console setup; here a test
        // must define them before any client call, or unlock and increment fail with 3001.
        if (type == Achievement.TYPE_INCREMENTAL && totalSteps < 1) {
            throw new IllegalArgumentException("incremental achievement needs totalSteps >= 1");
        }
        synchronized (lock) {
            definitions.put(id, new Definition(id, name, description, type,
                    (type == Achievement.TYPE_INCREMENTAL) ? totalSteps : 0, initialState, xpValue));
        }
        Log.d(TAG, "defined achievement " + id + " type=" + type + " totalSteps=" + totalSteps);
    }

    /** The player id the stand-in gives a signed-in account: "g" + the account id (its email if it has no id). */
    public static String playerIdFor(GoogleSignInAccount account) {
        String key = account.getId();
        if (key == null || key.isEmpty()) {
            key = account.getEmail();
        }
        // Real player ids are assigned by the service; here an account with id "123" gets "g123",
        // and one with neither id nor email gets "g0".
        return "g" + ((key == null || key.isEmpty()) ? "0" : key);
    }

    /** The player's best (highest) score on the leaderboard, or null if nothing was submitted. */
    public static Long getBestScore(String playerId, String leaderboardId) {
        synchronized (lock) {
            Map<String, Long> scores = bestScoresByPlayer.get(playerId);
            return (scores == null) ? null : scores.get(leaderboardId);
        }
    }

    /** Forgets everything: definitions, progress and scores. */
    public static void reset() {
        synchronized (lock) {
            definitions.clear();
            progressByPlayer.clear();
            bestScoresByPlayer.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Service operations used by the clients. Failures are thrown as exceptions the clients put in failed Tasks.

    static List<Achievement> loadAchievements(String playerId) {
        synchronized (lock) {
            List<Achievement> rows = new ArrayList<>();
            Player player = new StandInPlayer(playerId);
            for (Definition definition : definitions.values()) {
                Progress progress = progressOf(playerId, definition);
                rows.add(new StandInAchievement(definition, progress, player));
            }
            Log.d(TAG, "load achievements for " + playerId + ": " + rows.size());
            return rows;
        }
    }

    static void unlock(String playerId, String achievementId) throws ApiException {
        synchronized (lock) {
            Definition definition = definitionOf(achievementId);
            Progress progress = progressOf(playerId, definition);
            if (progress.state != Achievement.STATE_UNLOCKED) {
                // Unlocking also reveals a hidden achievement; an incremental one is completed.
                progress.state = Achievement.STATE_UNLOCKED;
                progress.currentSteps = definition.totalSteps;
                // The timestamp comes from this device's clock, not from the game service.
                progress.lastUpdated = System.currentTimeMillis();
            }
            Log.d(TAG, "unlock " + achievementId + " for " + playerId);
        }
    }

    /** Returns whether the achievement is unlocked after the increment. */
    static boolean increment(String playerId, String achievementId, int numSteps) throws ApiException {
        if (numSteps <= 0) {
            throw new IllegalArgumentException("numSteps must be greater than 0: " + numSteps);
        }
        synchronized (lock) {
            Definition definition = incrementalDefinitionOf(achievementId);
            Progress progress = progressOf(playerId, definition);
            long steps = (long) progress.currentSteps + numSteps;
            boolean unlocked = applySteps(definition, progress, (int) Math.min(steps, definition.totalSteps));
            Log.d(TAG, "increment " + achievementId + " by " + numSteps + " for " + playerId
                    + " -> " + progress.currentSteps + "/" + definition.totalSteps);
            return unlocked;
        }
    }

    /** Sets the steps to at least numSteps (never lowers them); returns whether the achievement is unlocked. */
    static boolean setSteps(String playerId, String achievementId, int numSteps) throws ApiException {
        if (numSteps <= 0) {
            throw new IllegalArgumentException("numSteps must be greater than 0: " + numSteps);
        }
        synchronized (lock) {
            Definition definition = incrementalDefinitionOf(achievementId);
            Progress progress = progressOf(playerId, definition);
            int target = Math.max(progress.currentSteps, Math.min(numSteps, definition.totalSteps));
            boolean unlocked = applySteps(definition, progress, target);
            Log.d(TAG, "setSteps " + achievementId + " to " + numSteps + " for " + playerId
                    + " -> " + progress.currentSteps + "/" + definition.totalSteps);
            return unlocked;
        }
    }

    static ScoreSubmissionData submitScore(String playerId, String leaderboardId, long score) {
        if (leaderboardId == null || leaderboardId.isEmpty()) {
            throw new IllegalArgumentException("leaderboard id must not be empty");
        }
        synchronized (lock) {
            Map<String, Long> scores = bestScoresByPlayer.get(playerId);
            if (scores == null) {
                scores = new HashMap<>();
                bestScoresByPlayer.put(playerId, scores);
            }
            Long best = scores.get(leaderboardId);
            // A score equal to the best is not a new best, and higher always wins; the real
            // service follows each leaderboard's own sort order.
            boolean newBest = (best == null) || (score > best);
            if (newBest) {
                scores.put(leaderboardId, score);
            }
            ScoreSubmissionData data = new ScoreSubmissionData(leaderboardId, playerId, score, newBest);
            Log.d(TAG, "submitScore " + data);
            return data;
        }
    }

    // ---------------------------------------------------------------------------------------------

    private static boolean applySteps(Definition definition, Progress progress, int steps) {
        if (steps != progress.currentSteps) {
            progress.currentSteps = steps;
            progress.lastUpdated = System.currentTimeMillis();
        }
        if (progress.currentSteps >= definition.totalSteps && progress.state != Achievement.STATE_UNLOCKED) {
            progress.state = Achievement.STATE_UNLOCKED;
            progress.lastUpdated = System.currentTimeMillis();
        }
        return progress.state == Achievement.STATE_UNLOCKED;
    }

    private static Definition definitionOf(String achievementId) throws ApiException {
        Definition definition = definitions.get(achievementId);
        if (definition == null) {
            throw new ApiException(new Status(STATUS_ACHIEVEMENT_UNKNOWN, "unknown achievement " + achievementId));
        }
        return definition;
    }

    private static Definition incrementalDefinitionOf(String achievementId) throws ApiException {
        Definition definition = definitionOf(achievementId);
        if (definition.type != Achievement.TYPE_INCREMENTAL) {
            throw new ApiException(new Status(STATUS_ACHIEVEMENT_NOT_INCREMENTAL,
                    "achievement " + achievementId + " is not incremental"));
        }
        return definition;
    }

    private static Progress progressOf(String playerId, Definition definition) {
        Map<String, Progress> progress = progressByPlayer.get(playerId);
        if (progress == null) {
            progress = new HashMap<>();
            progressByPlayer.put(playerId, progress);
        }
        Progress entry = progress.get(definition.id);
        if (entry == null) {
            entry = new Progress(definition.initialState);
            progress.put(definition.id, entry);
        } else if (entry.currentSteps > definition.totalSteps) {
            // a redefinition lowered the total
            entry.currentSteps = definition.totalSteps;
        }
        return entry;
    }

    private static final class StandInPlayer implements Player {
        private final String playerId;

        StandInPlayer(String playerId) {
            this.playerId = playerId;
        }

        @Override
        public String getPlayerId() {
            return playerId;
        }
    }

    /** A snapshot of one achievement with one player's progress, taken at load time. */
    private static final class StandInAchievement implements Achievement {
        private final String id;
        private final String name;
        private final String description;
        private final int type;
        private final int totalSteps;
        private final int currentSteps;
        private final int state;
        private final long lastUpdated;
        private final long xpValue;
        private final Player player;

        StandInAchievement(Definition definition, Progress progress, Player player) {
            this.id = definition.id;
            this.name = definition.name;
            this.description = definition.description;
            this.type = definition.type;
            this.totalSteps = definition.totalSteps;
            this.xpValue = definition.xpValue;
            this.currentSteps = progress.currentSteps;
            this.state = progress.state;
            this.lastUpdated = progress.lastUpdated;
            this.player = player;
        }

        @Override
        public String getAchievementId() {
            return id;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Uri getUnlockedImageUri() {
            // Always null here, so no achievement image is ever shown, unlike the real API, which
            // can give image URIs.
            return null;
        }

        @Override
        public Uri getRevealedImageUri() {
            return null;
        }

        @Override
        public int getTotalSteps() {
            checkIncremental();
            return totalSteps;
        }

        @Override
        public int getCurrentSteps() {
            checkIncremental();
            return currentSteps;
        }

        @Override
        public Player getPlayer() {
            return player;
        }

        @Override
        public int getState() {
            return state;
        }

        @Override
        public long getLastUpdatedTimestamp() {
            return lastUpdated;
        }

        @Override
        public long getXpValue() {
            return xpValue;
        }

        private void checkIncremental() {
            if (type != TYPE_INCREMENTAL) {
                throw new IllegalStateException("achievement " + id + " is not incremental");
            }
        }
    }
}

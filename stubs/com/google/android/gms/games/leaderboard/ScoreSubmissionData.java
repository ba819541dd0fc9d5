/* Stand-in for the Google Play Games client API (com.google.android.gms.games.leaderboard.ScoreSubmissionData; not
 * served on Maven): what submitScoreImmediate answers with. The player's best scores are kept by
 * com.google.android.gms.games.PlayGamesStandIn (getBestScore). */
package com.google.android.gms.games.leaderboard;

/**
 * No getters here, unlike the Play Games class, which has getLeaderboardId, getPlayerId and
 * getScoreResult.
 */
public final class ScoreSubmissionData {

    private final String leaderboardId;
    private final String playerId;
    private final long submittedScore;
    private final boolean newBest;

    /** Stand-in constructor, used by the in-memory Play Games store. */
    public ScoreSubmissionData(String leaderboardId, String playerId, long submittedScore, boolean newBest) {
        this.leaderboardId = leaderboardId;
        this.playerId = playerId;
        this.submittedScore = submittedScore;
        this.newBest = newBest;
    }

    @Override
    public String toString() {
        return "ScoreSubmissionData{leaderboardId=" + leaderboardId + ", playerId=" + playerId
                + ", score=" + submittedScore + ", newBest=" + newBest + "}";
    }
}

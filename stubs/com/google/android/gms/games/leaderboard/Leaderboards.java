// Stand-in for Play Games' leaderboard result types.
package com.google.android.gms.games.leaderboard;

public interface Leaderboards {

    interface LoadPlayerScoreResult {
        LeaderboardScore getScore();
    }
}

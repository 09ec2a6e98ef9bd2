// Stand-in for Google Play Games' Games entry point: no games server, so no score is kept or found, and its screens are plain Intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.leaderboard.Leaderboards.LoadPlayerScoreResult;

public class Games {

    public static class Leaderboards {

        public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent();
        }

        /**
         * This stub drops the score, where the real call submits it to the leaderboard, so a later
         * lookup here still finds no score.
         */
        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        }

        public static PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
                String leaderboardId, int timeSpan, int collection) {
            return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
                @Override
                public com.google.android.gms.games.leaderboard.LeaderboardScore getScore() {
                    return null;
                }
            });
        }
    }

    public static class Achievements {

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent();
        }

        public static void unlock(GoogleApiClient client, String achievementId) {
        }
    }
}

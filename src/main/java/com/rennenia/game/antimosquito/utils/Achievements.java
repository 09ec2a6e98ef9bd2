/*
 * Static wrappers around the Play Games leaderboard and achievement calls, each gated by
 * isSignedIn. Score submission sends the score, then asks asynchronously for the player's all-time
 * public rank and maps a top-100 rank to a bucket for the listener. Each unlock method resolves
 * its achievement id from a string resource and passes it on.
 */
package com.rennenia.game.antimosquito.utils;

import android.app.Activity;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.rennenia.games.basegameutils.GameHelper;
import com.zanzaragames.antimosquito.R;

/**
 * Play Games leaderboard and achievements. Every call does nothing while the player is not signed
 * in.
 */
public class Achievements {

	public interface OnTopRankAchievedListener {
		/**
		 * rank is 0 for a place in the top 10; 1 to 9 for the tens of a place in the top 100.
		 */
		void onRankAchieved(int rank);
	}

	/**
	 * Submits the score, then reports the player's all-time public place if it is in the top 100.
	 */
	public static void submitScoreAndAchievements(final GameHelper helper, Activity activity, int score,
			final OnTopRankAchievedListener listener) {
		// Neither the score nor the rank query is sent, and the listener is never called.
		if (!isSignedIn(helper))
			return;
		String leaderboard = activity.getString(R.string.leaderboard_leaderboard);
		// The submission returns no result here; only the rank load below reports back.
		Games.Leaderboards.submitScore(helper.getApiClient(), leaderboard, score);
		Games.Leaderboards.loadCurrentPlayerLeaderboardScore(helper.getApiClient(), leaderboard,
				LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC)
				.setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
					@Override
					public void onResult(Leaderboards.LoadPlayerScoreResult result) {
						// Places count from 1; no score means no place.
						LeaderboardScore playerScore = result.getScore();
						// For example, ranks 1 to 10 give (rank - 1) / 10 = 0, rank 37 gives 3 and
						// rank 100 gives 9; a rank over 100 or a null listener calls nothing.
						if (playerScore != null && playerScore.getRank() >= 1 && playerScore.getRank() <= 100 && listener != null)
							listener.onRankAchieved((int) (playerScore.getRank() - 1) / 10);
					}
				});
	}

	public static void unlockTorturer(GameHelper helper, Activity activity) {
		unlock(helper, activity, R.string.achievement_torturer);
	}

	public static void unlockDoubleKill(GameHelper helper, Activity activity) {
		unlock(helper, activity, R.string.achievement_double_kill);
	}

	public static void unlockTripleKill(GameHelper helper, Activity activity) {
		unlock(helper, activity, R.string.achievement_triple_kill);
	}

	public static void unlockSlaughter(GameHelper helper, Activity activity) {
		unlock(helper, activity, R.string.achievement_slaughter);
	}

	/**
	 * The achievement id is the string resource's text, read from the given activity.
	 */
	private static void unlock(GameHelper helper, Activity activity, int achievementId) {
		if (isSignedIn(helper))
			Games.Achievements.unlock(helper.getApiClient(), activity.getString(achievementId));
	}

	private static boolean isSignedIn(GameHelper helper) {
		// A null helper counts as signed out, so every public method can take null.
		return helper != null && helper.isSignedIn();
	}
}

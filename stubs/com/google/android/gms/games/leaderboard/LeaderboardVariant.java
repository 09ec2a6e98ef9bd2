// Stand-in for Play Games' LeaderboardVariant: the time span and collection a score is looked up in.
package com.google.android.gms.games.leaderboard;

public class LeaderboardVariant {

    /**
     * The real constant is 2, not 0.
     */
    public static final int TIME_SPAN_ALL_TIME = 0;
    public static final int COLLECTION_PUBLIC = 0;
}

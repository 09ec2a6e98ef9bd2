package com.rennenia.game.antimosquito.activity.game;

import com.rennenia.game.antimosquito.utils.Achievements.OnTopRankAchievedListener;

/**
 * Passes the rank reported after a score submission on to showTopRankBonus.
 */
class ParentActivity$1 implements OnTopRankAchievedListener {
    final ParentActivity activity;

    ParentActivity$1(ParentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRankAchieved(int rank) {
        this.activity.showTopRankBonus(rank);
    }
}

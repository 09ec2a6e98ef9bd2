package com.rennenia.game.antimosquito.activity;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Drives the rewarded button: enabled when a video loads, disabled when loading fails. Other
 * events are ignored apart from closing.
 */
class TestAdsActivity$3 implements RewardedVideoAdListener {
    final TestAdsActivity activity;

    TestAdsActivity$3(TestAdsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        this.activity.handler3.post(new TestAdsActivity$3$1(this));
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // After a video is closed, a new one is requested so the button can be enabled again.
        this.activity.loadRewardedAd();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        this.activity.handler3.post(new TestAdsActivity$3$2(this));
    }
}

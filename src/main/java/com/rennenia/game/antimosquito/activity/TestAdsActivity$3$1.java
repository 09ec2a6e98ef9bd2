package com.rennenia.game.antimosquito.activity;

/**
 * Enables the rewarded button; it is posted through handler3 so it runs on the main thread.
 */
class TestAdsActivity$3$1 implements Runnable {
    final TestAdsActivity$3 activity;

    TestAdsActivity$3$1(final TestAdsActivity$3 listener) {
        this.activity = listener;
    }

    @Override
    public void run() {
        this.activity.activity.rewardedButton.setEnabled(true);
    }
}

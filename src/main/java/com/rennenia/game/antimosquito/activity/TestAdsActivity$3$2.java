package com.rennenia.game.antimosquito.activity;

/**
 * Disables the rewarded button after a failed load, on the main thread via handler3.
 */
class TestAdsActivity$3$2 implements Runnable {
    final TestAdsActivity$3 activity;

    TestAdsActivity$3$2(final TestAdsActivity$3 listener) {
        this.activity = listener;
    }

    @Override
    public void run() {
        this.activity.activity.rewardedButton.setEnabled(false);
    }
}

package com.rennenia.game.antimosquito.activity.game;

/**
 * Preview-attach retry with attempt + 1; startCameraPreview stops once it reaches 3.
 */
class ParentActivity$4 implements Runnable {
    final ParentActivity activity;
    final int attempt;

    ParentActivity$4(ParentActivity activity, int attempt) {
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        this.activity.startCameraPreview(this.attempt + 1);
    }
}

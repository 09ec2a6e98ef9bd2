package com.rennenia.game.antimosquito.activity.game;

/**
 * Camera-open retry: releases any preview, then runs setup again with the next attempt number.
 */
class ParentActivity$3 implements Runnable {
    final ParentActivity activity;
    final int attempt;

    ParentActivity$3(ParentActivity activity, int attempt) {
        this.activity = activity;
        this.attempt = attempt;
    }

    @Override
    public void run() {
        ParentActivity.releaseCameraOf(this.activity);
        ParentActivity.setupCameraOf(this.activity, this.attempt + 1);
    }
}

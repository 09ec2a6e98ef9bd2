/*
 * A sensor event listener that can also be told to start and stop its own sensor updates.
 */
package com.rennenia.game.antimosquito.utils;

import android.hardware.SensorEventListener;

public interface ISensorListener extends SensorEventListener {
    void start();
    void stop();
}

/*
 * Drives a thermometer gauge whose level moves between bottom and top at speed units per second.
 * It sets full at top, clears full only after the level falls below middle, and updateColor
 * recolours the tube and ball to match. Firing, recharging and cooldown are disabled, and
 * availability is just the enabled flag.
 */
package com.rennenia.game.antimosquito.guns;

import android.view.View;

import com.rennenia.game.antimosquito.utils.GameResources;
import com.zanzaragames.antimosquito.R;

public class Minigun extends AbstractGun {
    private int bottom;
    private int middle;
    private int top;
    private float level;
    private float speed;
    private boolean red;
    private View tube;
    private View ball;
    private boolean full;
    private boolean enabled;

    public Minigun(boolean enabled, GameResources.GunResources resources, View view, View tube, View ball) {
        super(resources, view);
        top = 150;
        middle = 100;
        bottom = -150;
        speed = 50f;
        level = bottom;
        this.enabled = enabled;
        this.tube = tube;
        this.ball = ball;
    }

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    public boolean isFull() {
        return full;
    }

    @Override
    public void recharge() {
    }

    @Override
    public float getMaxCooldown() {
        return 0;
    }

    @Override
    public boolean fire() {
        return false;
    }

    public boolean canAdvance() {
        return level < top && enabled;
    }

    public void moveLevel(int elapsed, boolean up) {
        // elapsed is in milliseconds: 200 ms at speed 50 moves the level by 10.
        level = (up ? 1 : -1) * (speed * (elapsed / 1000f)) + level;
        if (level >= top) {
            level = top;
            full = true;
        } else if (level < bottom) {
            level = bottom;
        } else if (level < middle) {
            full = false;
        }
    }

    public float getLevel() {
        // Negative levels report as 0, so the lower part of the range shows as an empty gauge.
        return level < 0 ? 0 : level;
    }

    public View getTube() {
        return tube;
    }

    public void updateColor() {
        // Toggles only when the colour disagrees with full, so calling this every frame redraws
        // only on a change.
        if (red && !full || full && !red) {
            toggleColor();
        }
    }

    private void toggleColor() {
        if (red) {
            ball.setBackgroundResource(R.drawable.therm_mercury_ball_green);
            tube.setBackgroundResource(R.drawable.therm_mercury_green);
            red = false;
        } else {
            red = true;
            ball.setBackgroundResource(R.drawable.therm_mercury_ball_red);
            tube.setBackgroundResource(R.drawable.therm_mercury_red);
        }
        tube.invalidate();
        ball.invalidate();
    }
}

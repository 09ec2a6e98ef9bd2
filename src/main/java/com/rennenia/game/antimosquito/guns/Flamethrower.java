/*
 * Treats the inherited cooldown as a level clamped to 0..1, which adjustHeat raises or lowers in
 * proportion to amount over capacity. The gun stays available while unlimited, while holding ammo,
 * or while the level is above zero.
 */
package com.rennenia.game.antimosquito.guns;

import android.view.View;

import com.rennenia.game.antimosquito.utils.GameResources;

public class Flamethrower extends AbstractGun {
    private boolean unlimited;
    private float heatFactor;
    private int capacity;
    private View button;

    public Flamethrower(boolean unlimited, float heatFactor, int capacity, GameResources.GunResources resources,
                        View view, View button) {
        super(resources, view);
        this.unlimited = unlimited;
        this.heatFactor = heatFactor;
        this.capacity = capacity;
        this.button = button;
    }

    @Override
    public float getMaxCooldown() {
        return 1;
    }

    public void adjustHeat(int amount, boolean cooling) {
        // Cooling gives a positive delta at half weight: amount 10 with capacity 20 gives +0.25
        // when cooling and -0.5 otherwise.
        float heatDelta = (cooling ? 0.5f : -1f) * amount / capacity;
        // Raising applies only to unlimited flamethrowers and is scaled by heatFactor; lowering
        // applies only while the level is above zero.
        if ((heatDelta > 0 && unlimited) || (cooldown > 0 && heatDelta < 0)) {
            cooldown += heatDelta > 0 ? heatDelta * heatFactor : heatDelta;
            cooldown = cooldown > 1 ? 1 : (cooldown < 0 ? 0 : cooldown);
        }
    }

    public View getButton() {
        return button;
    }

    @Override
    public boolean isAvailable() {
        return unlimited || ammo != 0 || cooldown > 0;
    }
}

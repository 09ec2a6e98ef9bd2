/*
 * A standard weapon whose cooldown counts whole charges up to maxCooldown. addCharge adds one
 * charge, useCharge spends one, and the gun is available while it has ammo or charges.
 */
package com.rennenia.game.antimosquito.guns;

import android.view.View;
import android.widget.ImageView;

import com.rennenia.game.antimosquito.utils.GameResources;

public class Gun extends AbstractGun {
    private int maxCooldown;
    private ImageView icon;

    public boolean selected;

    public Gun(int maxCooldown, int ammo, GameResources.GunResources resources, View view, ImageView icon) {
        super(resources, view);
        this.maxCooldown = maxCooldown;
        this.ammo = ammo;
        this.icon = icon;
        // Firing here fills the charges to maxCooldown and, with limited ammo, spends one round,
        // so ammo 5 starts as 4; with ammo 0 nothing changes.
        fire();
    }

    @Override
    public float getMaxCooldown() {
        return maxCooldown;
    }

    public void addCharge() {
        if (cooldown < getMaxCooldown()) {
            cooldown++;
        }
    }

    public boolean useCharge() {
        boolean ret = false;
        if (cooldown > 0) {
            cooldown--;
            ret = true;
        }
        return ret;
    }

    public ImageView getIcon() {
        return icon;
    }

    @Override
    public boolean isAvailable() {
        return ammo != 0 || cooldown > 0;
    }
}

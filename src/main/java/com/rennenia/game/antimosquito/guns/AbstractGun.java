/*
 * Holds shared weapon state: ammo, where -1 means unlimited, a cooldown reset to the subclass's
 * getMaxCooldown on every successful shot, and the gun's view and resources. Subclasses decide
 * availability and the cooldown ceiling.
 */
package com.rennenia.game.antimosquito.guns;

import android.view.View;

import com.rennenia.game.antimosquito.utils.GameResources;

public abstract class AbstractGun {
    public boolean active;
    GameResources.GunResources resources;
    protected float cooldown;
    protected int ammo;
    View view;

    public AbstractGun(GameResources.GunResources resources, View view) {
        this.resources = resources;
        this.view = view;
    }

    public abstract float getMaxCooldown();

    public abstract boolean isAvailable();

    public boolean fire() {
        boolean fired = true;
        // -1 marks unlimited ammo (see makeUnlimited), so the shot neither decrements nor fails.
        if (ammo == -1) {
            cooldown = getMaxCooldown();
        } else if (ammo > 0) {
            ammo--;
            cooldown = getMaxCooldown();
        } else {
            fired = false;
        }
        return fired;
    }

    public void recharge() {
        // With limited ammo, a nonzero cooldown earns one round (ammo 2 becomes 3), while a
        // cooldown of zero is refilled to the maximum instead.
        if (getAmmo() != -1) {
            if (getCooldown() != 0) {
                ammo++;
            } else {
                cooldown = getMaxCooldown();
            }
        }
    }

    public float getCooldown() {
        return cooldown;
    }

    public int getAmmo() {
        return ammo;
    }

    public void makeUnlimited(){
        ammo = -1;
    }

    public GameResources.GunResources getResources() {
        return resources;
    }

    public View getView() {
        return view;

    }
}

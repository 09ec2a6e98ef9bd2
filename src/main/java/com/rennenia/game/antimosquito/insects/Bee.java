/*
 * Bees come in two forms: one spawned at a point, which reports to a kill listener, and a timed
 * one, which reports to a bee listener. Both count updates in updateEnergy and, after limit of
 * them, reverse their drain so energy climbs past 1 and they are removed. A fatal hit, shot or
 * burn notifies the listener once.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

public class Bee extends Fly {
    private Bee.KillListener killListener;
    private Bee.BeeListener beeListener;
    private final int frames = 7;
    private int counter;
    private int limit = 2400;

    Bee(int time, GameResources resources, float posX, float posY, KillListener listener) {
        defaults[4] = 0.25f;
        defaults[5] = 0.2f;
        defaults[6] = 10f;
        defaults[7] = -10f;
        defaults[8] = 11f;
        defaults[9] = 2f;
        defaults[11] = 0.99f;
        defaults[12] = 0.95f;
        // A 10-high, near-zero-wide spawn box makes initialize place the bee at posX and within 5
        // of posY.
        defaults[0] = posY + 5;
        defaults[1] = posY - 5;
        defaults[2] = posX + 0.00001f;
        defaults[3] = posX - 0.00001f;
        initialize(time, resources);
        killListener = listener;
    }

    Bee(int time, GameResources resources, Bee.BeeListener listener) {
        // limit counts updates: time 100 gives 700.
        limit = time * frames;
        beeListener = listener;
        // With zero drain and a starting energy of 0.55 to 0.6, this bee hovers unchanged until
        // counter reaches limit.
        defaults[4] = 0;
        defaults[5] = 0;
        defaults[8] = 8;
        defaults[9] = 10;
        defaults[11] = 0.6f;
        defaults[12] = 0.55f;
        initialize(time, resources);
    }

    @Override
    void takeHit() {
        super.takeHit();
        notifyDeath();
    }

    @Override
    void takeDamage(float damage) {
        // Every shot counts as one damage, and with the default health of 1 a single hit kills.
        super.takeDamage(1);
        notifyDeath();
    }

    @Override
    void takeFireDamage(float damage) {
        super.takeFireDamage(damage);
        notifyDeath();
    }

    @Override
    protected void updateEnergy(float delta) {
        // Point-spawned bees start with a total drain of 0.2 to 0.25, so this lowers it to 0.1 at
        // most once.
        if (beeListener == null && energy < 0.5 && getTotalDrain() > 0.19) {
            setDrainRate(0.1f);
        }
        if (energy > 1) {
            state = State.REMOVE;
        } else if (energy > 0.6 && limit > counter) {
            energy -= 4 * drainRate * delta;
        } else if (state == State.NORMAL) {
            // counter advances only here; at limit, a negative rate makes the base update raise
            // energy until it passes 1.
            if (limit == counter++) {
                drainRate = -0.01f * delta;
            }
        }
        super.updateEnergy(delta);
    }

    private void notifyDeath() {
        if (health <= 0) {
            if (beeListener != null) {
                beeListener.onBeeDead(this);
                // Clearing the listener keeps the notice one-shot even if damage keeps coming.
                beeListener = null;
            } else if (killListener != null) {
                killListener.onKilled();
                killListener = null;
            }
        }
    }

    @Override
    protected Bitmap[] getFrames() {
        return GameResources.beeBitmaps.frames;
    }

    @Override
    public Type getType() {
        return Type.BEE;
    }

    public static interface KillListener {
        void onKilled();
    }

    public static interface BeeListener {
        void onBeeDead(Bee bee);
    }
}

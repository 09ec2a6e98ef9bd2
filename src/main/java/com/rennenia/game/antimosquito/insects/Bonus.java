/*
 * A pickup that crosses left to right at a fixed speed with no drain and constant energy, drawn as
 * one static bitmap chosen by BonusType. Any hit removes it, and so does reaching the right edge
 * unless it is persistent. Its collision radius is half the base radius.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

import java.util.Random;

public class Bonus extends Fly {
    private BonusType type = BonusType.PLASTER;
    private Bitmap cachedBitmap;
    boolean persistent;

    public Bonus(int time, GameResources resources, BonusType type) {
        this.type = type;
        defaults[13] = 0.01f;
        initialize(time, resources);
    }

    public Bonus(int time, GameResources resources, BonusType type, boolean persistent) {
        this.type = type;
        defaults[13] = 0.01f;
        initialize(time, resources);
        this.persistent = persistent;
    }

    @Override
    protected void initialize(int time, GameResources resources) {
        this.resources = resources;
        random = new Random();
        // Starts just inside the left edge, at a random height in the middle half of the field
        // range: with minY -50 and maxY -90, between -60 and -80.
        posY = minY + ((maxY - minY) * (random.nextFloat() / 2 + 0.25f));
        posX = minX + 1;
        movingRight = true;
        baseSpeedY = 0;
        // A speed of 10 units per lifespan: time 200 gives 0.05 per elapsed unit.
        baseSpeedX = (1.f * 10) / time;
        drainRate = 0;
        // These use the field limits, because the defaults array is not read here.
        maxSpeedX = (1.f * maxHorizontalSpeed) / time;
        maxSpeedY = (1.f * maxVerticalSpeed) / time;
        minSpeedY = (1.f * minVerticalSpeed) / time;
        // With drainRate 0 the base update never changes energy, so the radius stays 2 - 0.6 =
        // 1.4, halved to 0.7.
        energy = 0.3f;
    }

    @Override
    public Type getType() {
        return Type.BONUS;
    }

    @Override
    void takeHit() {
        state = State.REMOVE;
    }

    @Override
    public float getRadius() {
        return (super.getRadius()) / 2;
    }

    @Override
    protected void moveHorizontal(float elapsed) {
        super.moveHorizontal(elapsed);
        // A non-persistent bonus is removed within 2 units of the right edge; a persistent one
        // keeps going and wraps to the left.
        if (posX > maxX - 2 && !persistent) {
            state = State.REMOVE;
        }
    }

    @Override
    Bitmap getCurrentBitmap() {
        Bitmap current;
        // While bonusBitmaps is null, nothing is cached and every call tries again.
        if (cachedBitmap != null) {
            current = cachedBitmap;
        } else {
            current = loadBitmap();
            cachedBitmap = current;
        }
        return current;
    }

    @Override
    Bitmap getFrameBitmap(int index) {
        return getCurrentBitmap();
    }

    @Override
    protected Bitmap[] getFrames() {
        return null;
    }

    public BonusType getBonusType() {
        return type;
    }

    private Bitmap loadBitmap() {
        Bitmap bitmap;
        if (resources.bonusBitmaps == null) {
            bitmap = null;
        } else {
            switch (type) {
                case PLASTER:
                    cachedBitmap = resources.bonusBitmaps[0];
                    break;
                case SHOTGUN_CLIP:
                    cachedBitmap = resources.bonusBitmaps[1];
                    break;
                case FLAMER1_CLIP:
                    cachedBitmap = resources.bonusBitmaps[2];
                    break;
                case GLOCK_CLIP:
                    cachedBitmap = resources.bonusBitmaps[3];
                    break;
                case UZI_CLIP:
                    cachedBitmap = resources.bonusBitmaps[4];
                    break;
                case FLAMER2_CLIP:
                    cachedBitmap = resources.bonusBitmaps[5];
                    break;
                case SHIELD:
                    cachedBitmap = resources.bonusBitmaps[6];
                    break;
                default:
                    cachedBitmap = resources.bonusBitmaps[0];
                    break;
            }
            bitmap = cachedBitmap;
        }
        return bitmap;
    }

    public enum BonusType {
        PLASTER, SHOTGUN_CLIP, FLAMER1_CLIP, GLOCK_CLIP, UZI_CLIP, FLAMER2_CLIP, SHIELD;

        public static BonusType[] copyValues() {
            return values().clone();
        }
    }

}

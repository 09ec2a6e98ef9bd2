/*
 * Base model for a flying insect or pickup on a plane where x wraps between minX and maxX and y
 * bounces between maxY and minY. initialize draws a random position, direction, speed and drain
 * from the defaults array, dividing rates by lifespan. Each update adds a random wobble, moves,
 * changes energy, then advances a state machine that chooses the animation frame. Low energy turns
 * into a bite, or into a ricochet while spraying, and damage leads to DEAD or BURNING, a fall,
 * then REMOVE. Subclasses supply frames and type and may override movement, energy and damage.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.rennenia.game.antimosquito.utils.GameResources;

import java.util.Random;

public abstract class Fly {
    protected GameResources resources;
    protected float posX;
    protected float posY;
    protected float baseSpeedX;
    protected float baseSpeedY;
    protected float maxSpeedX;
    protected float maxSpeedY;
    protected float minSpeedY;
    protected float wobbleX;
    protected float wobbleY;
    protected float drainRate;
    protected boolean movingRight;
    protected float energy;
    protected float lifespan;
    protected int frameIndex;
    protected float angle;
    protected float speed;
    protected int frameStep;
    protected Random random;
    protected boolean fast;
    protected boolean paused;
    /**
     * maxY (-90) is numerically below minY (-50), and the vertical checks are written for that
     * order.
     */
    protected float maxY = -90f;
    protected float minY = -50f;
    protected float maxX = 180f;
    protected float minX = -180f;
    protected float maxDrainRate = 0.1f;
    protected float minDrainRate = 0.01f;
    protected float maxVerticalSpeed = 2f;
    protected float minVerticalSpeed = -2f;
    protected float maxHorizontalSpeed = 4f;
    protected float minHorizontalSpeed = 2f;
    protected float minEnergy = 0.5f;
    protected float maxEnergy = 0.6f;
    protected State state = State.NORMAL;
    protected float health;
    protected float fallSpeed = -0.5f;
    protected float timer;
    private Matrix matrix;
    // Spawn parameters read by initialize(), in the order it reads them
    protected float[] defaults = { -90f, -50f, 180f, -180f, 0.01f, 0.009f, 2f, -2f, 4f, 2f, -1f, 0.99f, 0.7f,
            1f };

    Bitmap getCurrentBitmap() {
        int index = getFrameIndex();
        // Returns null for the index -1 that REMOVE and BITE set, and for anything past the frame
        // array.
        if ((index < 0) || (index >= getFrames().length)) {
            return null;
        }
        return getFrameBitmap(index);
    }

    Bitmap getFrameBitmap(int index) {
        return getFrames()[index];
    }

    protected abstract Bitmap[] getFrames();

    public abstract Type getType();

    protected void initialize(int time, GameResources resources){
        // The bounds read below are locals that shadow the fields, so they only shape the spawn
        // area and the movement limits keep their field values.
        float[] defaults = getDefaults();
        lifespan = time;
        float maxY = defaults[0];
        float minY = defaults[1];
        float maxX = defaults[2];
        float minX = defaults[3];
        maxDrainRate = defaults[4];
        minDrainRate = defaults[5];
        maxVerticalSpeed = defaults[6];
        minVerticalSpeed = defaults[7];
        maxHorizontalSpeed = defaults[8];
        minHorizontalSpeed = defaults[9];
        fallSpeed = defaults[10];
        maxEnergy = defaults[11];
        minEnergy = defaults[12];
        // Truncated to int, so a default of 1 gives health 1 and anything below 1 gives 0.
        health = (int)defaults[13];
        random = new Random();
        this.resources = resources;
        posY = minY + ((maxY - minY) * (random.nextFloat()));
        posX = minX + ((maxX - minX) * (random.nextFloat()));
        movingRight = random.nextBoolean();
        // Speeds are per lifespan: with the base defaults and time 100, the vertical speed lies
        // between -0.02 and 0.02.
        baseSpeedY = (minVerticalSpeed + ((maxVerticalSpeed - minVerticalSpeed) * random.nextFloat()))/time;
        baseSpeedX = ((movingRight ? 1 : -1) * (minHorizontalSpeed + ((maxHorizontalSpeed - minHorizontalSpeed)
                * random.nextFloat()))) / time;
        drainRate = (minDrainRate + ((maxDrainRate - minDrainRate) * random.nextFloat()))/time;
        maxSpeedX = maxHorizontalSpeed/time;
        maxSpeedY = maxVerticalSpeed/time;
        minSpeedY = minVerticalSpeed/time;
        // With the base defaults, starting energy lies between 0.7 and 0.99.
        energy = minEnergy + ((maxEnergy - minEnergy) * random.nextFloat());
    }

    public int resetPosition(int startPosX) {
        // Shifts by 180 toward the other side: 100 becomes -80 and -100 becomes 80. Zero speed and
        // drain then keep the fly parked there.
        posX = startPosX > 0 ? startPosX - 180 : startPosX + 180;
        posY = -100.0f;
        baseSpeedX = 0;
        baseSpeedY = 0;
        drainRate = 0;
        maxSpeedY = 100;
        maxSpeedX = 100;
        energy = 0.5f;
        return (int) posX;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    void update(float elapsed, boolean spray) {
        // BITE skips movement so its last update happens in place; a paused fly still animates.
        if (state != State.BITE && !paused) {
            updateWobble();
            moveHorizontal(elapsed);
            moveVertical(elapsed);
            updateEnergy(elapsed);
        }
        switch (state) {
            case REMOVE:
                frameIndex = -1;
                break;
            case BITE:
                // A bite lasts one update: its frame is hidden, then the fly is removed.
                frameIndex = -1;
                state = State.REMOVE;
                break;
            case BURNING:
                // Alternates frames 5 and 6, or 13 and 14 when facing right, until frameStep
                // passes 8.
                if (frameStep++ > 8) {
                    state = State.BURNED;
                }
                int f = 5 + frameStep % 2;
                frameIndex = f + (movingRight ? 8 : 0);
                break;
            case BURNED:
                frameIndex = movingRight ? 15 : 7;
                break;
            case DEAD:
                // Clearing paused lets moveVertical make the dead fly fall.
                paused = false;
                frameIndex = 4 + (movingRight ? 8 : 0);
                break;
            case RICOCHET:
                // Ricochet ends once energy rebuilds above 0.1, which updateEnergy speeds up with
                // its negative drain.
                if (energy > 0.1) {
                    state = State.NORMAL;
                }
                frameStep = frameStep >= 3 ? 0 : frameStep + 1;
                frameIndex = frameStep + (movingRight ? 8 : 0);
                break;
            default:
                // Draining stops at 0.01, so energy can still cross below this 0.02 threshold and
                // end normal flight.
                if (energy < 0.02) {
                    if (spray) {
                        state = State.RICOCHET;
                    } else {
                        state = State.BITE;
                    }
                }
                frameStep = frameStep >= 3 ? 0 : frameStep + 1;
                frameIndex = frameStep + (movingRight ? 8 : 0);
                break;
        }
    }

    public Fly setFast(boolean fast) {
        this.fast = fast;
        return this;
    }

    public void computeDrainRate() {
        // Gives a negative rate that closes the gap to 1 over ten lifespans: energy 0.5 with
        // lifespan 100 gives -0.0005, so energy rises until the fly is removed above 1.
        drainRate = -(1 - energy) / (10 * lifespan);
    }

    boolean intersects(RectF rect) {
        // Tests a square of half-width getRadius around the centre.
        return rect.intersects(posX - getRadius(), posY - getRadius(), posX + getRadius(), posY + getRadius());
    }

    boolean isBurning() {
        return state == State.BURNING;
    }

    public State getState() {
        return state;
    }

    PointF getPosition() {
        return new PointF(posX, posY);
    }

    public float[] getStatus(){
        return new float[] { energy, posX };
    }

    public float getPosY(){
        return posY;
    }

    protected int getFrameIndex() {
        return frameIndex;
    }

    protected void moveHorizontal(float elapsed) {
        if (state == State.NORMAL || state == State.RICOCHET) {
            posX = posX + (baseSpeedX + wobbleX) * elapsed;
            // Wraps around: with maxX 180 and minX -180, x 185 becomes -175.
            if (posX > maxX) {
                posX = minX + posX - maxX;
            } else if (posX < minX) {
                posX = maxX + (posX - minX);
            }
        }
    }

    protected void moveVertical(float elapsed) {
        if (state == State.NORMAL || state == State.RICOCHET) {
            posY = posY + (baseSpeedY + wobbleY) * (elapsed);
            // Reverses the vertical speed once the fly leaves the band between maxY and minY.
            if (posY <= maxY || posY >= minY) {
                baseSpeedY = -baseSpeedY;
            }
        } else if (state == State.DEAD || state == State.BURNED) {
            // fallSpeed is negative (-1 from the base defaults), so posY grows by a fixed step
            // each update; with the field minY -50, removal comes past -30.
            posY = posY - fallSpeed;
            if (posY > minY + 20) {
                state = State.REMOVE;
            }
        }
    }

    protected void updateEnergy(float elapsed) {
        // Removal is flagged, but energy still changes in this call.
        if (energy > 1) {
            state = State.REMOVE;
        }
        float drain = drainRate;
        // Below 0.01 even negative rates stop applying, so energy stays frozen.
        if (energy > 0.01) {
            if (state == State.RICOCHET) {
                // Ricochet negates and multiplies the rate by 15, so a positive drain refills
                // energy instead; fast drains five times as quickly.
                drain = (-15) * drainRate;
            } else if (fast) {
                drain = drainRate * 5;
            }
            energy -= drain * elapsed;
        }
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public float getRadius() {
        // Shrinks as energy rises: energy 0.5 gives 1, doubled to 2 while biting, and energy 1
        // gives 0.
        return (state == State.BITE ? 2f : 1f) * (2f - (energy * 2f));
    }

    protected void updateWobble() {
        // Draws a new wobble once timer passes 2, which is every third call after the first,
        // keeping the previous one in between.
        if (timer > 2) {
            timer = 0;
            angle = random.nextFloat() * 6.28f;
            speed = random.nextFloat() * 0.5f;

            wobbleY = (float) Math.sin(angle) * speed;
            wobbleX = (float) Math.cos(angle) * speed;

            // Horizontal clamping applies only in the direction of travel, and vertical wobble is
            // clamped between minSpeedY and maxSpeedY.
            if (movingRight) {
                if (wobbleX > maxSpeedX) {
                    wobbleX = maxSpeedX;
                }

            } else if (wobbleX < -maxSpeedX) {
                wobbleX = -maxSpeedX;
            }
            if (wobbleY > maxSpeedY) {
                wobbleY = maxSpeedY;
            } else if (wobbleY < minSpeedY) {
                wobbleY = minSpeedY;
            }
        }
        timer++;
    }

    void takeDamage(float damage) {
        health -= damage;
        // Each hit flips the direction even if the fly survives, and only NORMAL or RICOCHET flies
        // turn DEAD.
        movingRight = !movingRight;
        if (health <= 0 && (state == State.NORMAL || state == State.RICOCHET)) {
            state = State.DEAD;
        }
    }

    void takeHit() {
        takeDamage(1);
    }

    void takeFireDamage(float damage) {
        health -= damage;
        movingRight = !movingRight;
        // Only a NORMAL fly starts burning; a ricocheting one loses health without a state change.
        if (health <= 0 && state == State.NORMAL) {
            state = State.BURNING;
        }
    }

    protected float[] getDefaults(){
        return defaults;
    }

    protected void setDrainRate(float drainRate) {
        // The rate is given per lifespan: 0.1 with lifespan 100 becomes 0.001, and getTotalDrain
        // reverses this scaling.
        this.drainRate = drainRate / lifespan;
    }

    protected float getTotalDrain(){
        return drainRate * lifespan;
    }

    public enum State {
        NORMAL, DEAD, BURNING, BITE, BURNED, REMOVE, RICOCHET;

        public static Fly.State[] copyValues() {
            return values().clone();
        }
    }

    public enum Type {
        BEE, HORNET, MOSQUITO, MUTANT, PANZER, WASP, BONUS;

        public static Fly.Type[] copyValues() {
            return values().clone();
        }
    }
}

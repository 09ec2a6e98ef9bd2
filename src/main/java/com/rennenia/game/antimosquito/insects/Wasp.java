/*
 * A Fly subtype that overrides some inherited defaults before initialize and draws from the wasp
 * bitmaps. Any hit, damage or fire while alive sets its drain rate to 0.2. While energy is above
 * 0.6, it drains four times as fast. After frameCount * 15 counted updates, the drain reverses
 * until energy passes 1 and the wasp is removed.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

public class Wasp extends Fly {
	
	private int attackCounter;
	private final int burstLength = 15;
	/**
	 * With 24 frames, the constructor sets this to 360.
	 */
	private int attackDuration = 60 * 40;

	Wasp(int frameCount, GameResources res) {
		super();
		defaults[4] = 0f;
		defaults[5] = 0f;
		defaults[8] = 8f;
		defaults[9] = 10f;
		defaults[11] = 0.6f;
		defaults[12] = 0.55f;
		defaults[13] = 3f;
		initialize(frameCount, res);
		attackDuration = frameCount * burstLength;
	}
	
	@Override
	protected Bitmap[] getFrames() {
		return GameResources.waspBitmaps.frames;
	}
	
	@Override
	void takeHit() {
		if (health > 0) {
			setDrainRate(0.2f);
		}
		super.takeHit();
	}

	
	@Override
	void takeDamage(float amount) {
		if (health > 0) {
			setDrainRate(0.2f);
		}
		super.takeDamage(amount);
	}
	
	@Override
	void takeFireDamage(float amount) {
		if (health > 0) {
			setDrainRate(0.2f);
		}
		super.takeFireDamage(amount);
	}
	
	@Override
	protected void updateEnergy(float t) {
		// Energy above 1 removes the wasp even while paused.
		if (energy > 1) {
			state = State.REMOVE;
		} else {
			if (!paused) {
				// attackCounter only advances when this first test fails. Once it reaches
				// attackDuration in NORMAL state, the drain turns negative and energy climbs until it
				// passes 1, which sets REMOVE.
				if (energy > 0.6 && attackDuration > attackCounter) {
					energy -= drainRate * t * 4;
				} else if (state == State.NORMAL && attackDuration == attackCounter++) {
					drainRate = -0.01f * t;
				}
			}
		}
		super.updateEnergy(t);
	}

	@Override
	public Type getType() {
		return Type.WASP;
	}

}

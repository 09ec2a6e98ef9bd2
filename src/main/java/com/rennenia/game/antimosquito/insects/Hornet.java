package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

/**
 * Hornet drifts like other flies, but after a delay set by its time its drain turns negative, so
 * energy climbs until it exceeds 1.0 and the hornet removes itself.
 */
public class Hornet extends Fly {
	private final int factor = 15;
	private int frameCount;
	private int delay = 15 * 160;
	
	Hornet(int time, GameResources resources) {
		defaults[4] = 0;
		defaults[5] = 0;
		defaults[8] = 8;
		defaults[9] = 10;
		defaults[11] = 0.6f;
		defaults[12] = 0.55f;
		defaults[13] = 5;
		initialize(time, resources);
		// Overrides the field default: a hornet with time 4 reverses its drain at frame 60.
		delay = factor * time;
	}
	
	@Override
	void takeHit() {
		// Any hit on a living hornet resets the drain to 0.2 before the base class applies damage.
		if (health > 0) setDrainRate(0.2f);
		super.takeHit();
	}
	
	@Override
	void takeDamage(float damage) {
		if (health > 0) setDrainRate(0.2f);
		super.takeDamage(damage);
	}
	
	@Override
	void takeFireDamage(float damage) {
		if (health > 0) setDrainRate(0.2f);
		super.takeFireDamage(damage);
	}
	
	@Override
	protected void updateEnergy(float frameFactor) {
		if (energy > 1.0f) {
			state = State.REMOVE;
		} else if (state == State.NORMAL && !fast && delay == frameCount++) {
			// once the delay frame is reached, reverse the energy drain
			drainRate = -0.01f * frameFactor;
		}
		super.updateEnergy(frameFactor);
	}

	@Override
	protected Bitmap[] getFrames() {
		return GameResources.hornetBitmaps.frames;
	}
	
	@Override
	public Fly.Type getType() {
		return Fly.Type.HORNET;
	}
}

/*
 * Fly variant drawn 1.5 times larger. Its defaults[13] is ten per level below level 6 and 50 from
 * there, and it divides health in getDamageRatio(), which MosquitoLayer draws as a bar. Its own
 * update() moves the fly, drains energy and then picks the animation frame from the state, with
 * frames 8 higher when moving right.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

public class Mutant extends Fly {
	Mutant(int time, GameResources resources, int level) {
		if (level < 6) defaults[13] = level * 10;
		else defaults[13] = 50;
		initialize(time, resources);
	}

	@Override
	protected void updateEnergy(float frameFactor) {
		// Above 0.6, energy falls at four times drainRate and the base drain is skipped: drainRate
		// 0.01 at frameFactor 1 removes 0.04.
		if (energy > 0.6) {
			energy -= 4 * drainRate * frameFactor;
		} else {
			super.updateEnergy(frameFactor);
		}
	};

	@Override
	public float getRadius() {
		return super.getRadius() * 1.5f;
	}

	@Override
	protected Bitmap[] getFrames() {
		return GameResources.mutantBitmaps.frames;
	}
	
	@Override
	public Fly.Type getType() {
		return Fly.Type.MUTANT;
	}

	public float getDamageRatio() {
		return health / defaults[13];
	}
	
	@Override
	void update(float frameFactor, boolean ricochet) {
		updateWobble();
		
		moveHorizontal(frameFactor);
		moveVertical(frameFactor);
		updateEnergy(frameFactor);

		switch (state) {
		case REMOVE:
			frameIndex = -1;
			break;
		case BURNING:
			if (frameStep > 8) state = State.BURNED;
			frameIndex = (movingRight ? 8 : 0) + (++frameStep % 2 + 5);
			break;
		case BITE:
			// do not allow mosquito to keep biting till he is dead
			state = State.RICOCHET;
			break;
		case RICOCHET:
			if (energy > 0.15) state = State.NORMAL;
			frameStep = frameStep >= 3 ? 0 : frameStep + 1;
			frameIndex = (movingRight ? 8 : 0) + frameStep;
			break;
		case BURNED:
			frameIndex = movingRight ? 15 : 7;
			break;
		case DEAD:
			frameIndex = 4 + (movingRight ? 8 : 0);
			break;
		default:
			if (energy < 0.02) {
				// check if we can bite someone
				if (ricochet) {
					state = State.RICOCHET;
				} else state = State.BITE;
			}
			frameStep = frameStep >= 3 ? 0 : frameStep + 1;
			frameIndex = (movingRight ? 8 : 0) + frameStep;
			break;
		}
	}
}

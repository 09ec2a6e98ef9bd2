/*
 * Fly built from frames, speed and amplitude passed in by the caller: it fills several defaults
 * slots, calls initialize(level, null), and then sets minY and maxY to the amplitude and its
 * negation. It reports itself as a MOSQUITO.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

public class SplashMosquito extends Fly {

	private GameResources.InsectBitmaps bitmaps;

	public SplashMosquito(int level, GameResources.InsectBitmaps insectBitmaps, int index, float speed, float amplitude) {
		bitmaps = insectBitmaps;
		defaults[0] = 0;
		defaults[1] = 0.1f;
		defaults[2] = 1 + speed;
		defaults[3] = speed;
		defaults[4] = 0;
		defaults[5] = 0;
		defaults[8] = 6.91f;
		defaults[9] = 6.90f;
		defaults[11] = .65f;
		defaults[12] = .64f;
		initialize(level, null);

		this.minY = amplitude;
		this.maxY = -amplitude;
	}

	@Override
	protected Bitmap[] getFrames() {
		return bitmaps.frames;
	}

	@Override
	public Fly.Type getType() {
		return Type.MOSQUITO;
	}
}

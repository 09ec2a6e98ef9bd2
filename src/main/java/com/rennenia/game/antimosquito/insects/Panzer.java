/*
 * Fly variant that writes 2 into defaults[13] before calling initialize(), then reports PANZER and
 * draws the panzer bitmap frames.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

public class Panzer extends Fly {
	public Panzer(int time, GameResources resources) {
		defaults[13] = 2;
		initialize(time, resources);
	}
	
	@Override
	protected Bitmap[] getFrames() {
		return GameResources.panzerBitmaps.frames;
	}

	@Override
	public Fly.Type getType() {
		return Fly.Type.PANZER;
	}
}

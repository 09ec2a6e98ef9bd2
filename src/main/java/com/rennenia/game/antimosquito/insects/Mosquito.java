/*
 * Plain fly variant: it keeps every Fly default, initializes from the given time, and draws with
 * the mosquito bitmap frames.
 */
package com.rennenia.game.antimosquito.insects;

import android.graphics.Bitmap;

import com.rennenia.game.antimosquito.utils.GameResources;

public class Mosquito extends Fly {

	Mosquito(int time, GameResources resources) {
		initialize(time, resources);
	}

	@Override
	protected Bitmap[] getFrames() {
		return GameResources.mosquitoBitmaps.frames;
	}
	
	@Override
	public Fly.Type getType() {
		return Fly.Type.MOSQUITO;
	}
}

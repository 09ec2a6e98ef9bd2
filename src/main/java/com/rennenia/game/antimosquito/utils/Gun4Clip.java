/*
 * A TextView whose three constructors each apply the digital.ttf typeface from the assets folder,
 * so it gets the same font whether built in code or inflated from an XML layout. Each instance
 * creates its own Typeface.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class Gun4Clip extends TextView {

	public Gun4Clip(final Context context) {
		super(context);
		setupFont();
	}

	public Gun4Clip(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setupFont();
	}

	public Gun4Clip(final Context context, final AttributeSet attrs,
			final int defStyle) {
		super(context, attrs, defStyle);
		setupFont();
	}

	private void setupFont() {
		final AssetManager assets = getContext().getAssets();
		final Typeface tf = Typeface.createFromAsset(assets, "digital.ttf");
		setTypeface(tf);
	}

}

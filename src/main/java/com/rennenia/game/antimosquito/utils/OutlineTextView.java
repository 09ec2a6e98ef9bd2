/*
 * A text view that runs the normal text view drawing three times per draw, layering the same
 * output onto the canvas.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {

	public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void draw(Canvas canvas) {
		for(int i=0; i<3; i++)
			super.draw(canvas);
	}

}

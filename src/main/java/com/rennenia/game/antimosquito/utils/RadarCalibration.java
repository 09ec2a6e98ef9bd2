/*
 * Shows how much of a full turn the player has swept during calibration. Each setAngle call, in
 * degrees, widens the range between startAngle and endAngle, snapping an end to ±180 once the
 * angle passes ±150. onDraw fills the swept slice, draws the radar bitmap over it and prints the
 * range as a percentage of 360 degrees. isComplete reports when both ends have reached ±180.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.zanzaragames.antimosquito.R;

public class RadarCalibration extends View{
	
	private Paint textPaint;
	private Paint fillPaint;
	private Paint arcPaint;
	private RectF bounds;
	/**
	 * Starting above any angle makes the first setAngle set the start. Until then the range of 600
	 * gives 166%, which onDraw does not print.
	 */
	private float startAngle = 600f;
	private float endAngle = 0;
	private float width = 150.0f;
	private float height = 150.0f;
	private float textSize;

	private float textY;

	private float centerX;

	private GameResources resources;

	public RadarCalibration(Context context) {
		super(context);
		resources = GameResources.getInstance(getContext());
		initPaints();
	}

	public RadarCalibration(Context context, AttributeSet attrs) {
		super(context, attrs);
		resources = GameResources.getInstance(getContext());
		initPaints();
	}

	public RadarCalibration(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		resources = GameResources.getInstance(getContext());
		initPaints();
	}
	
	private void initPaints() {
		textSize = getResources().getDimensionPixelSize(R.dimen.shop_title_text_size_bigger);
		Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(),
				"fonts/Gotham-Medium.otf");
		arcPaint = new Paint();
		arcPaint.setColor(Color.RED);
		arcPaint.setStrokeWidth(13);
		arcPaint.setTextSize(50);
		arcPaint.setAntiAlias(true);
		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(80, 255, 255, 255));
		fillPaint.setAntiAlias(true);
		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(textSize);
		textPaint.setTypeface(typeFace);		
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
		centerX = w / 2;
		// The text baseline sits at three quarters of the height, moved down by a quarter of the
		// text size.
		textY = (h * 3 / 4) + textSize / 4f;
		bounds = new RectF(0, 0, width, height);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if(bounds!= null) {
			if(startAngle < endAngle) {
				// Canvas arc angles run clockwise from three o'clock, so the slice starts at
				// startAngle and spans the swept width.
				canvas.drawArc(bounds, startAngle, endAngle-startAngle, true, fillPaint);
			}
			canvas.drawBitmap(resources.radarBitmaps.front2Bitmap, null, bounds, fillPaint);
			// A range of 360 degrees is 100%; for example, a start of -90 and an end of 90 give
			// 180/3.6 = 50%.
			int percent = (int) (Math.abs(endAngle-startAngle)/3.6);
			if(percent <= 100)
				canvas.drawText(percent+"%", centerX, textY, textPaint);
		}
	}

	public void setAngle(float angle) {
		if(startAngle > angle) {
			if(angle < -150.0f) {
				startAngle = -180.0f;
			} else {
				startAngle = angle;
			}
		}
		if(endAngle < angle) {
			if(angle > 150.0f) {
				endAngle = 180.0f;
			} else {
				endAngle = angle;
			}
		}
		postInvalidate();
	}

	public boolean isComplete() {
		// Exact equality holds because setAngle assigns these literal values when it snaps an end.
		if(startAngle == -180.0f && endAngle == 180.0f) {
			return true;
		}
		return false;
	}

}

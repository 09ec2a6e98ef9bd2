/*
 * Draws a vertical radar strip for flies near the current heading. setOrientation stores the
 * heading and the angle shown at the middle of the strip. setFlies keeps each fly in NORMAL or
 * RICOCHET state whose status[1] lies within 20 of the heading, records its posY with a color and
 * asks for a redraw. onDraw draws one horizontal line per kept fly, then paints a translucent
 * band, the radar bitmap and the grid over them.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rennenia.game.antimosquito.insects.Fly;
import com.zanzaragames.antimosquito.R;

import java.util.LinkedList;

public class RadarVertical extends ImageView {

	private float width = 50.0f;
	private float height = 50.0f;
	private float centerY = 25.0f;
	private Paint linePaint;
	private Paint fillPaint;
	private Paint borderPaint;
	private Paint blackPaint;
	private MosqPosition[] positions;
	private float pixelsPerDegree = 10f;
	private GameResources resources;
	private float centerAngle = -70.0f;
	private float heading = 0.0f;

	public RadarVertical(Context context) {
		super(context);
		initPaints();
	}

	public RadarVertical(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public RadarVertical(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
		height = h;
		width = w;
		centerY = h / 2;
		// About 50 degrees fit the height, computed in integer arithmetic: h = 520 gives 10 pixels
		// per degree, not 10.4.
		pixelsPerDegree = h / 50;
		int factor = getContext().getResources().getInteger(R.integer.mosquito_layer_width_deg);
		// Half the band height is the layer width resource scaled by the screen's height-to-width
		// ratio, truncated to an int, halved with integer division and then turned into pixels. A
		// value of 30 on a 1920x1080 screen gives 53, then 26, then 260 pixels at 10 per degree.
		float offset = (int) ((float) factor * metrics.heightPixels / metrics.widthPixels) / 2 * pixelsPerDegree;
		layerRect = new RectF(0, centerY-offset, width, centerY+offset);
		bounds = new RectF(0, 0, width, height);
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	private RectF layerRect = new RectF();
	private RectF bounds = new RectF(); 

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// In the layout editor initPaints skipped creating the paints and resources, so drawing
		// stops here.
		if(isInEditMode()) {
			return;
		}
		drawPositions(canvas);
		// The fly lines are drawn first, so the band, the bitmap and the grid are painted over
		// them.
		canvas.drawRect(layerRect, fillPaint); 
		if(resources.radarBitmaps.verticalBitmap!= null && !resources.radarBitmaps.verticalBitmap.isRecycled())
			canvas.drawBitmap(resources.radarBitmaps.verticalBitmap, null, bounds, blackPaint);
		drawGrid(canvas);
	}
	
	private void drawPositions(Canvas canvas) {
		if(positions == null)
			return;
		for(MosqPosition pos : positions) {
			if(pos == null)
				continue;
			linePaint.setColor(pos.color);
			// Angles above centerAngle land below the middle: with centerY 250, 10 pixels per
			// degree, centerAngle -70 and a fly at -60, y = 250 + 100 = 350.
			float y = centerY - (centerAngle-pos.angle)*pixelsPerDegree;
			// Flies outside the strip are pinned to the top line at 1 or the bottom line at
			// height-6, the same lines the grid borders use.
			if(y < 0) {
				canvas.drawLine(0, 1.0f, width, 1.0f, linePaint);
			} else if(y > height) {
				canvas.drawLine(0, height-6.0f, width, height-6.0f, linePaint);
			} else {
				canvas.drawLine(0, y, width, y, linePaint);
			}
		}
	}
	
	private void drawGrid(Canvas canvas) {
		canvas.drawLine(1.0f, 1.0f, width, 1.0f, borderPaint);
		canvas.drawLine(1.0f, height-6.0f, width, height-6.0f, borderPaint);
		canvas.drawLine(1.0f, 1.0f, 1.0f, height-1.0f, borderPaint);
		canvas.drawLine(width-1.0f, 1.0f, width-1.0f, height-1.0f, borderPaint);
		canvas.drawLine(0, centerY, width, centerY, borderPaint);
	}

	private void initPaints() {
		if(isInEditMode())
			return;
		resources = GameResources.getInstance(getContext());
		linePaint = new Paint();
		linePaint.setColor(Color.RED);
		linePaint.setStrokeWidth(3);
		linePaint.setTextSize(50);
		linePaint.setAntiAlias(true);
		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(80, 255, 255, 255));
		fillPaint.setAntiAlias(true);
		blackPaint = new Paint();
		blackPaint.setColor(Color.BLACK);
		blackPaint.setAntiAlias(true);
		borderPaint = new Paint();
		borderPaint.setStrokeWidth(2);
		borderPaint.setColor(Color.argb(144, 255, 255, 255));
		borderPaint.setAntiAlias(true);
	}

	public void setFlies(Fly[] flys) {
		// The list is reused between calls, and positions is replaced by a new array built from
		// it.
		positionList.clear();
		for(Fly pos : flys) {
			if(pos == null)
				continue;
			if(pos.getState() == Fly.State.NORMAL || pos.getState() == Fly.State.RICOCHET) {
				// For example, with heading 10 a fly whose status[1] is 25 gives 15 and is kept,
				// while 35 gives 25 and is dropped.
				float headingY = Math.abs(pos.getStatus()[1] - heading);
				if(headingY < 20.0f) {
					positionList.add(new MosqPosition(this, pos.getPosY(), colorFor(pos.getType())));
				}
			}
		}
		positions = new MosqPosition[positionList.size()];
		positionList.toArray(positions);
		this.postInvalidate();
	}

	LinkedList<MosqPosition> positionList = new LinkedList<MosqPosition>(); 

	static class MosqPosition {

		final RadarVertical owner;
		
		float angle;
		int color;
	
		
		MosqPosition(RadarVertical o, float a, int color) {
			
			owner = o;
			
			this.angle = a;
			this.color = color;
	
		}	
		
	}

	public void setOrientation(float heading, float centerAngle) {
		// No redraw is requested here, so the new values show on the next setFlies call or redraw.
		this.centerAngle = centerAngle;
		this.heading  = heading;
		
	}
	
	private int colorFor(Fly.Type type) {
		// Bonus flies are yellow and every other type is red.
		int color = Color.RED;
		switch (type) {
			case BONUS:
				color = Color.YELLOW;
				break;
			default:
				break;
		}
		return color;
	}

}

/*
 * Draws the radar in three layers each frame: the front bitmap, then one dot per flying insect,
 * then the ray bitmap on top. setFlies is called from the update thread; it swaps in the array and
 * posts an invalidate. onDraw reads that array once into a local, so a swap during a frame does
 * not change what it loops over. Each dot is placed from the fly's status, with index 0 as a 0..1
 * distance and index 1 as a bearing in degrees, minus the last heading passed to setHeading.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rennenia.game.antimosquito.insects.Fly;

/**
 * Top-down radar with the player in the centre facing up. Each flying insect is a dot at its
 * bearing from the heading, nearer the centre the lower its energy, since a fly bites when its
 * energy runs out. Bonuses are yellow, as in RadarVertical.
 */
public class RadarView extends ImageView {

	private GameResources resources;
	private Paint bitmapPaint;
	private Paint bonusPaint;
	private RectF bounds = new RectF();
	/**
	 * Reused for every dot, so onDraw allocates no rectangles.
	 */
	private RectF dotRect = new RectF();
	private Fly[] flies;
	private float heading;

	public RadarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor nothing is loaded and onDraw draws nothing.
		if (isInEditMode())
			return;
		resources = GameResources.getInstance(getContext());
		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bonusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bonusPaint.setColorFilter(new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Bounds always cover the whole view, so the radar fills it and its centre is the view's
		// centre.
		bounds.set(0, 0, w, h);
	}

	/**
	 * Called from the update thread with a new array each frame, so keeping it is safe.
	 */
	public void setFlies(Fly[] flies) {
		this.flies = flies;
		postInvalidate();
	}

	/**
	 * Does not redraw; the new heading shows with the next setFlies.
	 */
	public void setHeading(int azimuth) {
		this.heading = azimuth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isInEditMode())
			return;
		GameResources.RadarBitmaps radar = resources.radarBitmaps;
		drawBitmap(canvas, radar.frontBitmap, bounds, bitmapPaint);
		Fly[] shown = flies;
		if (shown != null && radar.dotBitmap != null) {
			// The radius is half the shorter side, and each dot's half-size is an eighth of it.
			// For example, a 400 x 300 view gives a radius of 150 and dots 37.5 px across.
			float radius = Math.min(bounds.width(), bounds.height()) / 2;
			float dot = radius / 8;
			for (Fly fly : shown) {
				// Only NORMAL and RICOCHET flies are drawn; null slots and flies in any other
				// state are skipped.
				if (fly == null || (fly.getState() != Fly.State.NORMAL && fly.getState() != Fly.State.RICOCHET))
					continue;
				float[] status = fly.getStatus();
				// Example: status {0.5, 180}, heading 90 and radius 150 give a bearing of 90°. The
				// dot then lands at centreX + 75, centreY, which is right of centre. Screen y
				// grows downward, hence the minus for y.
				double bearing = Math.toRadians(status[1] - heading);
				// Clamping to 0..1 keeps every dot inside the circle, even for out-of-range status
				// values.
				float distance = Math.max(0, Math.min(1, status[0])) * radius;
				float x = bounds.centerX() + (float) (distance * Math.sin(bearing));
				float y = bounds.centerY() - (float) (distance * Math.cos(bearing));
				dotRect.set(x - dot, y - dot, x + dot, y + dot);
				drawBitmap(canvas, radar.dotBitmap, dotRect, fly.getType() == Fly.Type.BONUS ? bonusPaint : bitmapPaint);
			}
		}
		drawBitmap(canvas, radar.rayBitmap, bounds, bitmapPaint);
	}

	private static void drawBitmap(Canvas canvas, Bitmap bitmap, RectF rect, Paint paint) {
		// A null or recycled bitmap is skipped, so a layer that is not loaded or is already freed
		// just leaves a gap instead of failing the draw.
		if (bitmap != null && !bitmap.isRecycled())
			canvas.drawBitmap(bitmap, null, rect, paint);
	}
}

/*
 * An ImageView that shows one animated mosquito sprite inside a field of view measured in degrees
 * and lets the user tap it. onSizeChanged turns the view size into pixels per degree and a sprite
 * size. start builds the sprite and launches an UpdateThread that calls updateFrame about every 50
 * ms. updateFrame moves the sprite, builds a Matrix for it and requests a redraw, and onDraw
 * paints the current frame through that matrix. stop clears the state and calls the listener's
 * onFinished; it runs when the sprite reaches REMOVE or leaves the visible band.
 */
package com.rennenia.game.antimosquito.insects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.rennenia.game.antimosquito.utils.GameResources;
import com.zanzaragames.antimosquito.R;

public class SplashMosquitoLayout extends android.widget.ImageView implements android.view.View.OnTouchListener {

    /**
     * onTouched fires on every finger-down, onMosquitoKilled only on a hit while the sprite is
     * NORMAL, and onFinished only from stop.
     */
    public static interface SplashListener {
        void onTouched();
        void onMosquitoKilled();
        void onFinished();
    }
	
	private SplashMosquito mosquito;
	
	
	private SplashListener listener;
	
	/**
	 * These are static, so every instance shares them and onSizeChanged overwrites them; the 60 by
	 * 30 values hold only until the first layout.
	 */
	public static float layerWidthDeg = 60; 
	public static float layerHeightDeg = 30;
	public static float halfWidthDeg = layerWidthDeg / 2;
	public static float halfHeightDeg = layerHeightDeg / 2;
	
	/**
	 * Both are zero until onSizeChanged runs, and initSprite depends on them.
	 */
	private float pixelsPerDegX;
	private float pixelsPerDegY;
	private float mosquitoSize;
	
	
	private boolean initialized;
	private Matrix matrix;
	private android.graphics.RectF bounds;
	private android.graphics.PointF position;
	private android.graphics.Paint paint;
	private android.graphics.Point center = new android.graphics.Point();
	private int frameCount = 10;
	/**
	 * When this is positive, the update thread measures the elapsed milliseconds from it;
	 * otherwise it uses the nominal 41 ms step.
	 */
	double lastFrameTime = -1;
	boolean running;
	private float  sizeScale = 1;
	
	
	public SplashMosquitoLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public SplashMosquitoLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	public SplashMosquitoLayout(Context context) {
		super(context);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Height in degrees keeps the view's aspect ratio, so pixelsPerDegY always equals
		// pixelsPerDegX. Example: a 1080x540 view with 60 degrees gives 18 px per degree on both
		// axes, a 30-degree height, sizeScale 60/45 = 1.333 and mosquitoSize = 4 * 18 * 1.333 = 96
		// px.
		layerWidthDeg = getContext().getResources().getInteger(R.integer.mosquito_layer_width_deg);
		pixelsPerDegX = w / layerWidthDeg;
		layerHeightDeg = h / (float)w * layerWidthDeg;
		
		
		pixelsPerDegY = h / layerHeightDeg;
		
		halfWidthDeg = layerWidthDeg / 2;
		halfHeightDeg = layerHeightDeg / 2;
		sizeScale = layerWidthDeg / 45;
		mosquitoSize = layerWidthDeg / 15 * pixelsPerDegX * sizeScale;
		center = new android.graphics.Point(w / 2, h / 2);
	}



	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		super.onDraw(canvas);
		
		// Before start and after stop, only the ImageView's own content is drawn.
		if (!running) return;
		
		// The fields are read into locals because the update thread can replace or null them
		// between the check and the draw.
		Matrix matrix = this.matrix;
		SplashMosquito mosquito = this.mosquito;
		if (matrix != null && mosquito != null) {
			int frameIndex = mosquito.getFrameIndex();
			if (frameIndex > -1 && mosquito.getFrameBitmap(frameIndex) != null) {
				canvas.drawBitmap(mosquito.getFrameBitmap(frameIndex), matrix, paint);	
			}
		}
	}
	
	/**
	 * Each pass turns the elapsed time into a speed factor f = t / 41, so 82 ms gives 2. The loop
	 * ends once running is false, and a later start launches a new thread.
	 */
	class UpdateThread extends Thread {
		final SplashMosquitoLayout layout;

		UpdateThread(SplashMosquitoLayout layer) {
			layout = layer;
		}
		
		@Override
		public void run() {
			while (layout.running) {
				// speed factor relative to a 41 ms frame
				double t = 41;
				if (layout.lastFrameTime > 0) { 
					t = System.currentTimeMillis() - layout.lastFrameTime;
				}
				double f = t / 41;
				layout.updateFrame((float)f);
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			super.run();
		}
	}

	/**
	 * This must run after onSizeChanged, because the size formula uses pixelsPerDegX and
	 * sizeScale. With the 96 px example and a radius of 0.5, mosquitoSize stays 96 * 2 * 0.5 = 96.
	 */
	private void initSprite() {
		mosquito = new SplashMosquito(24, GameResources.loadMosquitoBitmaps(getContext()), 0, 0, halfHeightDeg);
		// The sprite radius is folded into the size from onSizeChanged, so a later start does not
		// grow it again.
		mosquitoSize = layerWidthDeg / 15 * pixelsPerDegX * sizeScale * 2 * mosquito.getRadius();
		paint = new android.graphics.Paint();
		paint.setColor(Color.WHITE);
		paint.setTextSize(50);
		paint.setAntiAlias(true);
	}
	
	/**
	 * update runs first. If the sprite reaches REMOVE, stop nulls the mosquito, and the later null
	 * check then skips building the matrix. Clearing matrix first means onDraw and onTouch see no
	 * sprite when it is off-screen.
	 */
	private void updateFrame(float speed) {
		mosquito.update(speed, false);
		if (mosquito.getState() == Fly.State.REMOVE) {
			stop();
		}
		matrix = null;
		
		if (mosquito != null) {
			bounds = computeScreenRect(mosquito.getPosition());
			if (bounds != null) {
				Bitmap bitmap = mosquito.getCurrentBitmap();
				float scaleX = mosquito.getRadius();
				float scaleY = mosquito.getRadius();
				// These are the fallback values when the sprite has no bitmap: scale equals the
				// radius.
				float translateX = (mosquitoSize / 2) * mosquito.getRadius();
				float translateY = (mosquitoSize / 2) * mosquito.getRadius();
				if (bitmap != null) {
					// Scales the bitmap to mosquitoSize*radius pixels whatever its own size. The
					// offset is half the scaled bitmap.
					scaleX = mosquitoSize * mosquito.getRadius() / bitmap.getWidth();
					scaleY = mosquitoSize * mosquito.getRadius() / bitmap.getHeight();
					// Example: a 64 px bitmap with mosquitoSize 96 and radius 0.5 gives scale
					// 0.75, drawn at 48 px, so the offset is 24.
					translateX = bitmap.getWidth() * scaleX / 2;
					translateY = bitmap.getHeight() * scaleY / 2;
				}
				// Subtracting half of the drawn size centres the bitmap on the sprite's projected
				// point.
				position = new android.graphics.PointF(bounds.left - translateX, bounds.top - translateY);
				
				matrix = new Matrix();
				
				// Scaling comes before translation, so the screen offset is not scaled.
				matrix.postScale(scaleX, scaleY);
				matrix.postTranslate(position.x, position.y);	
			} else {
				stop();
			}
		}
		
		
		// postInvalidate is used because this runs on the update thread.
		postInvalidate();
	}
	
	/**
	 * x is wrapped once into [-180, 180] and then projected from the view centre. Example: x = 350
	 * becomes -10, and with 18 px per degree and center.x 540 that gives left = 360. There is no
	 * vertical visibility test.
	 */
	private android.graphics.RectF computeScreenRect(PointF pos) {		
		if (center == null || pos == null) return null;

		float x = pos.x;
		
		if (x > 180) {
			x = x - 360;
		} else if (x < -180) {
			x = 360 + x;
		}	
		
		//is the mosquito in the visible area?
		if (x + 2 <= -halfWidthDeg || x - 2 >= halfWidthDeg) return null;			
		
		float xRelative = x * pixelsPerDegX;
		float left = (center.x + xRelative);

		float yRelative = pos.y * pixelsPerDegY;
		float top = (center.y + yRelative);
	
		return new android.graphics.RectF(left, top, left + mosquitoSize, top + mosquitoSize);
	}

	/**
	 * listener is set in start before this touch listener is installed. Returning false leaves the
	 * event for other handlers.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
			listener.onTouched();
			Matrix matrix = this.matrix;
			SplashMosquito mosquito = this.mosquito;
			if (matrix == null || mosquito == null) return false;
			
			int x = (int)event.getX();
			int y = (int)event.getY();
			float cornerX[] = new float[2];
			// Mapping (0,0) gives the translated corner, which is position, because scaling leaves
			// the origin in place. A hit must fall within 3 degrees of it on each axis, for
			// example 54 px at 18 px per degree.
			matrix.mapPoints(cornerX);
			
			//distance of the touch from the mosquito's mapped origin
			double distance = Math.abs(x - cornerX[0]);
			double distanceY = Math.abs(y - cornerX[1]);
			
			
			if (distance < pixelsPerDegX * 3
					&& distanceY < pixelsPerDegY * 3
					&& mosquito.getState() == Fly.State.NORMAL) {
							mosquito.takeHit();
							listener.onMosquitoKilled();
			}
		
		}
		return false;
	}
	
	public void start(SplashListener listener) {
		this.listener = listener;
		// Because stop clears initialized, each start after a stop builds a fresh sprite.
		if (!initialized) {
			initSprite();
			initialized = true;
		}
		running = true;
		new UpdateThread(this).start();   
		invalidate();
		this.setOnTouchListener(this);
	}
	
	/**
	 * Can run on the update thread. listener must already be set by start.
	 */
	public void stop() {
		running = false;
		// Nulling the sprite also makes updateFrame skip building a matrix once stopped.
		mosquito = null;
		initialized = false;
		this.setOnTouchListener(null);
		listener.onFinished();
	}
	
	
}

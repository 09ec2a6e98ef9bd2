/*
 * Custom ImageView that runs the fly-shooting game in degrees of device orientation. A background
 * UpdateThread calls updateFrame() and sleeps 41 ms between calls. Each frame reads the sensors
 * into an aim point, damages or burns flies under the aim square according to the mode flags,
 * advances the swarm and builds one screen Matrix per fly. onDraw() then paints those flies on the
 * UI thread, with a health bar over mutants. onSizeChanged() sets the degree-to-pixel scales and
 * screen centre, and start() or startTutorial() must run before the other calls, because they
 * create the SwarmHolder and paints.
 */
package com.rennenia.game.antimosquito.insects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.rennenia.game.antimosquito.utils.MosquitoSensorListener;
import com.rennenia.game.antimosquito.utils.RadarCalibration;
import com.rennenia.game.antimosquito.utils.RadarVertical;
import com.rennenia.game.antimosquito.utils.RadarView;
import com.zanzaragames.antimosquito.R;

import java.util.ArrayList;

public class MosquitoLayer extends ImageView {
	/**
	 * Sleep between update-loop frames; it is also the frameTime of the first frame after
	 * startUpdating().
	 */
	public final long frameDelayMs = 41;
	/**
	 * Minimum gap between onKillStreak() calls; kills counted in between accumulate in killCount.
	 */
	private final long cooldownMs = 500;

	// degree of view
	public static float widthDeg = 60;
	/**
	 * These are static, so all layers share them; onSizeChanged() derives heightDeg from the
	 * aspect ratio, e.g. a width resource of 60 on 1920x1080 gives 33.75.
	 */
	public static float heightDeg = 30;

	// mid degree of view
	public static float halfWidthDeg = widthDeg / 2;
	public static float halfHeightDeg = heightDeg / 2;

	/**
	 * Azimuth where the tutorial hit fly spawned; readSensors() ends tutorial step 2 once the
	 * device points within 10 degrees of it.
	 */
	int startAngle;

	/**
	 * Set by onSizeChanged(), and 0 until it runs; a 1080 px wide view over 60 degrees gives 18 px
	 * per degree.
	 */
	private float pixelsPerDegX;
	private float pixelsPerDegY;
	/**
	 * Pixel size of a radius-1 fly: widthDeg / 15 * pixelsPerDegX reduces to a fifteenth of the
	 * view width.
	 */
	private float flyPixelSize;

	/**
	 * widthDeg / 45, so the aim grows with a wider field of view; 60 degrees gives 1.333.
	 */
	private float scale = 1;
	/**
	 * Aim square in degrees, rebuilt by updateFrame() and tested against flies; onDraw() also
	 * draws it.
	 */
	private RectF bounds = new RectF(0, 0, 1, 1);
	private float sizeDeg = 1.5f;
	private float aimSizeDeg = 1.5f;
	/**
	 * x holds azimuth and y holds tilt, both in degrees and refreshed by readSensors().
	 */
	private PointF aim = new PointF(90, -90);

	private Paint bitmapPaint;
	private Paint indicatorPaint;
	private Paint outlinePaint;
	private Point center;

	private int azimuth;
	/**
	 * Used only to rotate fly bitmaps in computeMatrix().
	 */
	private int pitch;
	private int tilt;
	/**
	 * Picks the aim size in setGunType() and the tick sent by updateFps(): 5 and 6 send
	 * onFlamethrowerTick, 7 sends onMinigunTick.
	 */
	private byte gunType;

	/**
	 * Milliseconds since the previous frame; it scales damage and fly movement.
	 */
	long frameTime;
	long elapsed;
	PointF offset;

	MosquitoSensorListener sensorListener;
	boolean running;
	/**
	 * volatile so a running UpdateThread sees when startUpdating() has replaced it, and exits.
	 */
	private volatile UpdateThread updateThread;
	/**
	 * Makes the creation of the swarm and paints in start() or startTutorial() happen once.
	 */
	private boolean started;
	SwarmHolder swarm;
	/**
	 * slapMode and burnMode stay on until disabled, while killMode and pulsing are cleared at the
	 * end of every updateFrame(), so they act for one frame.
	 */
	private boolean slapMode, burnMode, pulsing, killMode;

	/**
	 * 0 outside the tutorial; readSensors() moves it from 1 to 2 and from 2 to 100.
	 */
	int tutorialStep = 0;
	int fps;
	
	long lastDrawTime = 0;

	Fly[] flies;
	/**
	 * onDraw() copies the swarm list into this list so that it draws from a separate list.
	 */
	ArrayList<Fly> visibleFlies = new ArrayList<Fly>();
	/**
	 * Parallel to flies; an entry stays null when computeMatrix() finds that fly off screen.
	 */
	Matrix[] matrices;

	Fly.Type[] killedTypes;

	private Path outlinePath = new Path();
	private Path hitPath = new Path();

	private RadarView radarView;
	private RadarVertical radarVertical;

	MosquitoLayerListener listener;

	private long lastKillStreakTime;
	int killCount = 0;
	private long lastFrameTime;
	/**
	 * Set when any fly is in BITE during a frame, and cleared after that frame is checked.
	 */
	boolean biting = false;

	/**
	 * Some callbacks come from the update or calibration thread rather than the UI thread.
	 */
	public interface MosquitoLayerListener {
		public void onFlamethrowerTick(int millis, boolean idle);

		public void onMinigunTick(int millis, boolean firing);

		public void onFliesKilled(Fly.Type[] killedTypes);

		public void onProgress(int currentKills, int killGoal);

		public void onBite();

		public void onKillStreak();

		public void onCalibrationDone();

		public void showBeeWarning();

		public boolean isBeeWarningShown();

		public void onSwarmKilled();

		public void onBonusCollected(Bonus.BonusType bonusType);

		public void onLevelFinished();

		public void onRadiusChanged(float sizeDegX, float sizeDegY);
	}

	public MosquitoLayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The sensor listener is not created in the layout editor.
		if (!isInEditMode()) sensorListener = new MosquitoSensorListener(getContext());
	}

	public MosquitoLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) sensorListener = new MosquitoSensorListener(getContext());
	}

	public MosquitoLayer(Context context) {
		super(context);
		if (!isInEditMode()) sensorListener = new MosquitoSensorListener(getContext());
	}

	public void setListener(MosquitoLayerListener listener) {
		this.listener = listener;
	}

	public void setRadars(RadarView radarView, RadarVertical radarVertical) {
		this.radarView = radarView;
		this.radarVertical = radarVertical;
	}

	/**
	 * Types not listed, such as 1, keep the previous sizeDeg. Type 2 at scale 1.333 gives 4.67
	 * degrees, and that value times pixelsPerDeg is reported as the radius, which is 0 before
	 * onSizeChanged().
	 */
	public void setGunType(byte type) {
		gunType = type;
		switch (type) {
			case 0:
				sizeDeg = 1.5f;
				break;
			case 2:
				sizeDeg = 3.5f;
				break;
			case 3:
				sizeDeg = 2f;
				break;
			case 4:
				sizeDeg = 2f;
				break;
			case 5:
				sizeDeg = .7f;
				break;
			case 6:
				sizeDeg = 1.2f;
				break;
			case 7:
				sizeDeg = 2f;
				break;
		}
		aimSizeDeg = sizeDeg * scale;
		float sizeDegX = aimSizeDeg * pixelsPerDegX;
		float sizeDegY = aimSizeDeg * pixelsPerDegY;
		if (listener != null) listener.onRadiusChanged(sizeDegX, sizeDegY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Because heightDeg follows the aspect ratio, pixelsPerDegY comes out equal to
		// pixelsPerDegX, so a degree is square on screen.
		widthDeg = getContext().getResources().getInteger(R.integer.mosquito_layer_width_deg);
		pixelsPerDegX = w / widthDeg;
		heightDeg = (float) h / w * widthDeg;
		pixelsPerDegY = h / heightDeg;
		halfWidthDeg = widthDeg / 2;
		halfHeightDeg = heightDeg / 2;
		scale = widthDeg / 45;
		flyPixelSize = widthDeg / 15 * pixelsPerDegX;
		center = new Point(w / 2, h / 2);
		// Re-applied so aimSizeDeg and the reported radius use the new scale.
		setGunType(gunType);
	}

	/**
	 * The first call builds the swarm and spawns the initial flies; later calls only start a new
	 * update thread.
	 */
	public void start() {
		if (!started) {
			initPaints();
			started = true;
			swarm.spawnInitialFlies();
		}
		startUpdating();
	}

	public int getFlyCount() {
		return swarm.getKillGoal();
	}

	/**
	 * Stages above 5 start at once and pass stage + 1 both to startTutorial() and to setStage().
	 * Stages below 5 start a second later through a Handler on the calling thread's looper. Stage
	 * 5 starts neither.
	 */
	public void startTutorial(SwarmHolder.TutorialListener listener, int stage) {
		if (!started) {
			initPaints();
			started = true;
		}
		if (stage > 5) {
			tutorialStep = stage;
			swarm.startTutorial(listener, ++stage);
		}
		tutorialListener = listener;
		swarm.setStage(stage);
		startUpdating();
		if (stage < 5) {
			Handler handler = new Handler();
			handler.postDelayed(new TutorialStarter(listener, stage), 1000);
		}
	}

	/**
	 * Stores the step in tutorialStep and requests the next tutorial, e.g. step 1 requests
	 * tutorial 2; readSensors() then reacts to step 1.
	 */
	class TutorialStarter implements Runnable {
		private SwarmHolder.TutorialListener listener;
		private int step;

		public TutorialStarter(SwarmHolder.TutorialListener listener, int step) {
			this.listener = listener;
			this.step = step;
		}

		@Override
		public void run() {
			tutorialStep = step;
			swarm.startTutorial(listener, ++step);
		}
	}

	/**
	 * Runs until stop() clears running or startUpdating() starts another thread in its place; the
	 * fixed 41 ms sleep caps the loop near 24 frames per second.
	 */
	class UpdateThread extends Thread {
		@Override
		public void run() {
			// The identity check lets a newer thread from startUpdating() retire this one; an
			// interrupt only cuts the current sleep short.
			while (running && updateThread == this) {
				updateFrame();
				try {
					Thread.sleep(frameDelayMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			super.run();
		}
	}

	/**
	 * A lastFrameTime of -1 makes the next frame use frameDelayMs instead of the gap since the
	 * previous run. swarm must already exist.
	 */
	public void startUpdating() {
		lastFrameTime = -1;
		running = true;
		sensorListener.start();
		updateThread = new UpdateThread();
		updateThread.start();
		invalidate();
		setGunType(gunType);
		swarm.updateKillGoal();
	}

	/**
	 * Clears the flag only, so the thread may finish its current frame and sleep before it exits.
	 */
	public void stop() {
		running = false;
		sensorListener.stop();
	}

	/**
	 * Each loop adds 41 ms to elapsed, so the 30000 limit counts sleeps rather than wall time; the
	 * sensors are stopped and onCalibrationDone() fires either way.
	 */
	class CalibrationThread extends Thread {
		RadarCalibration calibration;
		long elapsed = 0;

		public CalibrationThread(RadarCalibration calibration) {
			this.calibration = calibration;
		}

		@Override
		public void run() {
			sensorListener.start();
			while (calibration.isComplete() == false && elapsed < 30000) {
				calibrateStep(calibration, elapsed);
				elapsed += frameDelayMs;
				try {
					Thread.sleep(frameDelayMs);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			sensorListener.stop();
			if (listener != null) listener.onCalibrationDone();
			super.run();
		}
	}

	public void startCalibration(RadarCalibration calibration) {
		CalibrationThread calibrationThread = new CalibrationThread(calibration);
		calibrationThread.start();
	}

	public void enableSlap() {
		slapMode = true;
	}

	public void disableSlap() {
		slapMode = false;
	}

	public void enableBurn() {
		burnMode = true;
	}

	public void disableBurn() {
		burnMode = false;
	}

	public void enablePulse() {
		pulsing = true;
	}

	public void enableKill() {
		killMode = true;
	}

	void notifyFinished() {
		if (listener != null) listener.onLevelFinished();
	}

	void notifyHitCount(int flyHitCount) {
		if (listener != null) listener.onProgress(flyHitCount, swarm.getKillGoal());
	}

	/**
	 * Only while running; flies with a negative frame index, no bitmap or no matrix are skipped.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (running) {
			canvas.drawRect(bounds, bitmapPaint);

			elapsed = System.currentTimeMillis() - lastDrawTime;
			if (swarm != null && swarm.getFlies() != null && swarm.getFlies().size() > 0) {
				visibleFlies.clear();
				visibleFlies.addAll(swarm.getFlies());
				for (Fly fly : visibleFlies) {
					if (fly == null) continue;
					int index = fly.getFrameIndex();
					Bitmap bitmap = fly.getCurrentBitmap();
					Matrix matrix = fly.getMatrix();

					if (index <= -1 || bitmap == null || matrix == null) continue;
					// Both rectangles form a 5 px strip just above the bitmap in bitmap space,
					// mapped through the fly's matrix so they follow its scale and rotation. The
					// filled part is damageRatio of the width, e.g. 0.4 fills 40% in yellow.
					if (fly.getType() == Fly.Type.MUTANT) {
						float damageRatio = ((Mutant) fly).getDamageRatio();
						// original rect
						float[] v = new float[] { 0, -5, bitmap.getWidth(), -5, bitmap.getWidth(), 0, 0, 0 };
						// scaled rect
						float[] v2 = new float[] { 0, -5, bitmap.getWidth() * damageRatio, -5, bitmap.getWidth() * damageRatio, 0, 0, 0 };

						matrix.mapPoints(v, v);
						matrix.mapPoints(v2, v2);

						outlinePath.reset();
						outlinePath.moveTo(v[0], v[1]);
						outlinePath.lineTo(v[2], v[3]);
						outlinePath.lineTo(v[4], v[5]);
						outlinePath.lineTo(v[6], v[7]);
						outlinePath.lineTo(v[0], v[1]);

						hitPath.reset();
						hitPath.moveTo(v2[0], v2[1]);
						hitPath.lineTo(v2[2], v2[3]);
						hitPath.lineTo(v2[4], v2[5]);
						hitPath.lineTo(v2[6], v2[7]);
						hitPath.lineTo(v2[0], v2[1]);

						indicatorPaint.setColor(damageRatio > .5f ? Color.GREEN : damageRatio > .3 ? Color.YELLOW : Color.RED);
						canvas.drawPath(hitPath, indicatorPaint);
						canvas.drawPath(outlinePath, outlinePaint);
					}
					if (bitmapPaint != null) canvas.drawBitmap(bitmap, matrix, bitmapPaint);
				}
			}

			lastDrawTime = System.currentTimeMillis();
		}
	}

	/**
	 * It also creates the SwarmHolder that every swarm call relies on.
	 */
	private void initPaints() {
		swarm = new SwarmHolder(this);

		bitmapPaint = new Paint();
		bitmapPaint.setColor(Color.WHITE);
		bitmapPaint.setTextSize(50);
		bitmapPaint.setAntiAlias(true);

		indicatorPaint = new Paint();
		indicatorPaint.setColor(Color.GREEN);
		indicatorPaint.setStyle(Paint.Style.FILL);

		outlinePaint = new Paint();
		outlinePaint.setColor(Color.BLACK);
		outlinePaint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Runs on the update thread. The aim square is refreshed before hit tests, and each fly is
	 * hit, advanced and given a matrix in one pass. Kills are reported before the matrices go back
	 * to the swarm and the radars.
	 */
	final void updateFrame() {
		swarm.updateFlies();
		// E.g. 50 ms since the last frame gives frameTime 50; the first frame after
		// startUpdating() uses 41.
		frameTime = lastFrameTime > 0 ? System.currentTimeMillis() - lastFrameTime : frameDelayMs;

		readSensors();
		// Aim square of 1.5 x the scaled sizeDeg degrees on each side, centred on the aim: 2 gives 3
		// degrees.
		bounds.set(aim.x - aimSizeDeg * .75f, aim.y - aimSizeDeg * .75f, aim.x + aimSizeDeg * .75f, aim.y + aimSizeDeg * .75f);

		// The array is a fixed set for the loop and the radars, even if the swarm list changes.
		flies = new Fly[swarm.getFlies().size()];
		swarm.getFlies().toArray(flies);

		pendingKills.clear();

		matrices = new Matrix[flies.length];
		for (int i = 0; i < flies.length; i++) {
			if (flies[i] == null) continue;

			final int flyIndex = i;
			// A fly takes at most one effect per frame, in the order bite, kill, burn, then slap
			// or pulse. Burning flies are skipped by burn and slap. Damage scales with frameTime:
			// at 41 ms a slap deals 0.41, a pulse 0.205 and a burn 0.123.
			if (flies[i].getState() == Fly.State.BITE) {
				biting = true;
			} else if (killMode && flies[i].intersects(bounds)) {
				swatFly(flies[i], flyIndex, 1);
			} else if (burnMode && flies[i].intersects(bounds) && flies[i].isBurning() == false) {
				burnFly(flies[i], flyIndex, 0.003f * frameTime);
			} else if ((slapMode || pulsing) && flies[i].intersects(bounds) && flies[i].isBurning() == false) {
				if (slapMode)
					swatFly(flies[i], flyIndex, 0.01f * frameTime);
				else if (pulsing)
					swatFly(flies[i], flyIndex, 0.005f * frameTime);
			}
			// Every fly is advanced and positioned, whether it was hit or not.
			swarm.advanceFlyByFrameTime(i, frameTime);
			computeMatrix(flies[i], matrices, i);
		}
		// A bite is reported only if a fly bit this frame while the swarm is inactive; the flag
		// is cleared either way.
		if (biting) {
			if (!swarm.isActive()) listener.onBite();
			biting = false;
		}

		if (pendingKills.size() > 0) {
			killedTypes = new Fly.Type[pendingKills.size()];
			pendingKills.toArray(killedTypes);
			listener.onFliesKilled(killedTypes);
			pendingKills.clear();
			// onProgress gets the running total returned by swarm.addKills().
			if (listener != null) listener.onProgress(swarm.addKills(killedTypes.length), swarm.getKillGoal());
		}

		// Fires at most once per 500 ms and resets the accumulated count.
		if (killCount > 0 && System.currentTimeMillis() - lastKillStreakTime > cooldownMs) {
			lastKillStreakTime = System.currentTimeMillis();
			listener.onKillStreak();
			killCount = 0;
		}
		// This is why enableKill() and enablePulse() affect only the next frame.
		killMode = false;
		pulsing = false;

		for (int i = 0; i < matrices.length; i++) {
			swarm.setFlyMatrix(i, matrices[i]);
		}
		if (radarView != null) radarView.setFlies(flies);
		if (radarVertical != null) radarVertical.setFlies(flies);
		updateFps(frameTime);
		// postInvalidate() is used because this code is off the UI thread.
		postInvalidate();

		lastFrameTime = System.currentTimeMillis();
		swarm.tick(frameTime);
	}

	private void updateFps(long frameTime) {
		// A frameTime of 0 gives fps -1 rather than a division by zero; 41 ms gives 24.
		this.fps = frameTime == 0 ? -1 : (int) (1000 / frameTime);
		if (gunType == 5 || gunType == 6)
			listener.onFlamethrowerTick((int) frameTime, !burnMode);
		else if (gunType == 7) listener.onMinigunTick((int) frameTime, slapMode);
	}

	/**
	 * Bitmap width and height are both scaled to flyPixelSize times radius, shifted so the
	 * bitmap's centre sits on the screen point, then rotated there by pitch. For example,
	 * flyPixelSize 72, radius 1 and a 144 px bitmap give scale 0.5 and a 36 px shift.
	 */
	private void computeMatrix(Fly fly, Matrix matrix[], int index) {
		matrix[index] = null;
		if (fly == null) return;
		RectF screenRect = toScreenRect(fly.getPosition());
		if (screenRect == null) return;

		// scale the bitmap to the fly's size, centre it on the screen position and rotate it with the device
		Bitmap bitmap = fly.getCurrentBitmap();
		float scaleX, scaleY;
		float dx, dy;

		scaleX = (fly.getRadius());
		scaleY = (fly.getRadius());
		dx = flyPixelSize / 2 * (fly.getRadius());
		dy = flyPixelSize / 2 * (fly.getRadius());

		if (bitmap != null) {
			scaleX = flyPixelSize * fly.getRadius() / bitmap.getWidth();
			scaleY = flyPixelSize * fly.getRadius() / bitmap.getHeight();
			dx = bitmap.getWidth() * scaleX / 2;
			dy = bitmap.getHeight() * scaleY / 2;

		}

		offset = new PointF(screenRect.left - dx, screenRect.top - dy);

		matrix[index] = new Matrix();
		matrix[index].postScale(scaleX, scaleY);
		matrix[index].postTranslate(offset.x, offset.y);
		matrix[index].postRotate(pitch, screenRect.left, screenRect.top);
	}

	ArrayList<Fly.Type> pendingKills = new ArrayList<Fly.Type>();

	/**
	 * A bonus is reported as collected on any hit; other flies are queued as kills only if this
	 * damage leaves them DEAD.
	 */
	private void damageFly(Fly fly, int flyIndex, float i) {
		if (fly.posY == -100) fly.posY = -99.9f;
		swarm.damageFly(flyIndex, i);
		if (fly.getType() == Fly.Type.BONUS) {
			listener.onBonusCollected(((Bonus) fly).getBonusType());
		}
		else if (fly.getState() == Fly.State.DEAD) {
			pendingKills.add(fly.getType());
		}
	}

	/**
	 * A fly already BURNED counts toward the streak, and one still BURNING is queued as a kill. A
	 * bonus is reported once, when it catches fire.
	 */
	private void burnFly(Fly fly, int flyIndex, float speed) {
		swarm.burnFly(flyIndex, speed);
		if (fly.getState() == Fly.State.BURNED && fly.getType() != Fly.Type.BONUS) killCount++;
		
		if (fly.getType() == Fly.Type.BONUS && fly.getState() == Fly.State.BURNING) {
			listener.onBonusCollected(((Bonus) fly).getBonusType());
		}
		else if (fly.getState() == Fly.State.BURNING) {
			pendingKills.add(fly.getType());
		}
	}

	/**
	 * DEAD flies only feed the streak count, and only NORMAL flies take damage. A bee is not
	 * damaged until the bee warning has been shown; showBeeWarning() is called instead.
	 */
	private void swatFly(Fly fly, int flyIndex, float swatDamage) {
		if (fly.getState() == Fly.State.DEAD && fly.getType() != Fly.Type.BONUS)
			killCount++;
		else if (fly.getState() == Fly.State.NORMAL) {
			if (fly.getType() == Fly.Type.BEE && !listener.isBeeWarningShown()) {
				listener.showBeeWarning();
			} else {
				damageFly(fly, flyIndex, swatDamage);
			}
		}
	}

	/**
	 * deltaX is the azimuth difference wrapped across 180, e.g. aim 170 and fly -170 give -340,
	 * which becomes 20. Flies more than 2 degrees beyond half the view width return null. The
	 * vertical position counts from |aim.y|.
	 */
	private RectF toScreenRect(PointF p) {
		RectF rect = null;
		if (center == null || p == null) return rect;
		float deltaX = p.x - this.aim.x;
		if (deltaX > 180) {
			if (this.aim.x < 0)
				deltaX -= 360;
			else
				deltaX = 360 - deltaX;
		} else if (deltaX < -180) {
			deltaX += 360;
		}

		if (deltaX + 2 <= -halfWidthDeg || deltaX - 2 >= halfWidthDeg) return null;

		float screenX = center.x + deltaX * pixelsPerDegX;
		float screenY = center.y + (Math.abs(this.aim.y) + p.y) * pixelsPerDegY;
		rect = new RectF(screenX, screenY, screenX + flyPixelSize, screenY + flyPixelSize);
		return rect;
	}

	private void readSensors() {
		// The angles arrive in radians and are truncated to whole degrees; aim.y takes tilt, not
		// pitch.
		float[] angles = sensorListener.getAngles();
		this.azimuth = (int) Math.toDegrees(angles[0]);
		this.pitch = (int) Math.toDegrees(angles[1]);
		this.tilt = (int) Math.toDegrees(angles[2]);

		aim.x = azimuth;
		aim.y = tilt;

		if (radarView != null) radarView.setHeading(azimuth);
		if (radarVertical != null) radarVertical.setOrientation(azimuth, tilt);
		// Step 1 spawns the hit fly at the current azimuth. Step 2 completes on return within 10
		// degrees: it stops updates and reports stage 2 once, since the listener is then dropped.
		if (tutorialStep > 0) {
			if (tutorialStep == 1) {
				tutorialStep = 2;
				startAngle = swarm.spawnHitFly(azimuth);
			} else if (tutorialStep == 2 && Math.abs(this.azimuth - startAngle) < 10 && tutorialListener != null) {
				tutorialStep = 100;
				stop();
				tutorialListener.onStageComplete(2);
				tutorialListener = null;
			}
		}
	}

	/**
	 * Readings are passed on only after 2000 ms of counted time, and the result is always false.
	 */
	private boolean calibrateStep(RadarCalibration rc, long currentTime) {
		float[] angles = sensorListener.getAngles();
		this.azimuth = (int) Math.toDegrees(angles[0]);
		this.tilt = (int) Math.toDegrees(angles[2]);
		if (rc != null && currentTime > 2000) rc.setAngle(azimuth);
		return false;
	}

	// callback from tutorial
	SwarmHolder.TutorialListener tutorialListener;

	public void setSwarmPaused(boolean frozen) {
		swarm.setFrozen(frozen);
	}

	public boolean isSwarmPaused() {
		return swarm.isFrozen();
	}

	public void notifyEnd() {
		listener.onSwarmKilled();
	}

}

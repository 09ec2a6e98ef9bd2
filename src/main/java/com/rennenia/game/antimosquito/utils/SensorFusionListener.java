/*
 * Fuses three sensors into azimuth, pitch and roll. Accelerometer and magnetometer events refresh
 * accMagOrientation. The first time the two together give a rotation matrix, that matrix seeds
 * rotation; before that, gyroscope events are ignored. Each later gyroscope event turns the matrix
 * by the measured rotation, reads angles from it, blends each angle toward accMagOrientation and
 * rebuilds the matrix from the blend before passing a copy to onOrientationChanged. stop clears
 * the seed and the timestamp, so a restart begins from a fresh accel + magnet fix.
 */
package com.rennenia.game.antimosquito.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

/**
 * Complementary filter: the gyroscope's integrated rotation gives smooth, fast angles, and each
 * step pulls them slightly toward the accelerometer + magnetometer orientation, which does not
 * drift. Angles are azimuth, pitch and roll in radians, as SensorManager.getOrientation gives them.
 */
public abstract class SensorFusionListener implements ISensorListener {
	/** The sensor settings' pass filter: share of accel + magnet in each fused value, the rest gyroscope. */
	public float passFilter = 0.02f;
	private static final float TWO_PI = (float) (2 * Math.PI);

	private final SensorManager sensorManager;
	private float[] accelValues;
	private float[] magValues;
	private final float[] accMagOrientation = new float[3];
	/** Rotation matrix followed by the gyroscope; null until accel + magnet give a first fix. */
	private float[] rotation;
	private long lastGyroTime;

	public SensorFusionListener(SensorManager sensorManager) {
		this.sensorManager = sensorManager;
	}

	public abstract void onOrientationChanged(float[] values);

	@Override
	public void start() {
		for (int type : new int[] { Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
			sensorManager.registerListener(this, sensorManager.getDefaultSensor(type), SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	public void stop() {
		sensorManager.unregisterListener(this);
		// Clearing rotation makes gyroscope events wait for a new accel + magnet seed. Resetting
		// lastGyroTime to 0 makes the first gyroscope event after a restart only record its time,
		// rather than integrate across the pause.
		rotation = null;
		lastGyroTime = 0;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()) {
			case Sensor.TYPE_ACCELEROMETER:
				// The reading is cloned, so the kept values do not share the event's array.
				accelValues = event.values.clone();
				updateAccMagOrientation();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magValues = event.values.clone();
				updateAccMagOrientation();
				break;
			case Sensor.TYPE_GYROSCOPE:
				if (rotation != null) {
					integrateGyro(event);
				}
				break;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void updateAccMagOrientation() {
		// A new matrix is made on every call, because the first successful one becomes rotation
		// and must not be overwritten by later readings.
		float[] matrix = new float[9];
		// When either reading is missing or getRotationMatrix returns false, the previous
		// accMagOrientation stays in place.
		if (accelValues != null && magValues != null && SensorManager.getRotationMatrix(matrix, null, accelValues, magValues)) {
			SensorManager.getOrientation(matrix, accMagOrientation);
			if (rotation == null) {
				rotation = matrix;
			}
		}
	}

	private void integrateGyro(SensorEvent event) {
		if (lastGyroTime != 0) {
			// The angle turned since the last event, about the measured axis, as a rotation vector.
			float dt = (event.timestamp - lastGyroTime) * 1e-9f;
			float x = event.values[0], y = event.values[1], z = event.values[2];
			float speed = (float) Math.sqrt(x * x + y * y + z * z);
			// Below 1e-6 rad/s the matrix is left unchanged, which also avoids dividing by a
			// near-zero speed.
			if (speed > 1e-6f) {
				// The quaternion uses half the turned angle. At 1 rad/s over 0.02 s the device
				// turns 0.02 rad, so half is 0.01. The first three values are the unit axis times
				// sin(0.01), and the fourth is cos(0.01).
				float half = speed * dt / 2;
				float s = (float) Math.sin(half) / speed;
				float[] delta = new float[9];
				SensorManager.getRotationMatrixFromVector(delta, new float[] { x * s, y * s, z * s, (float) Math.cos(half) });
				// The step goes on the right of the current matrix, because the gyroscope measures
				// turns about the device's own axes.
				rotation = multiply(rotation, delta);
			}
		}
		lastGyroTime = event.timestamp;
		float[] fused = new float[3];
		SensorManager.getOrientation(rotation, fused);
		for (int i = 0; i < 3; i++) {
			fused[i] = blend(fused[i], accMagOrientation[i]);
		}
		// The gyroscope carries on from the fused angles, so the correction does not get lost.
		rotation = toMatrix(fused);
		// Listeners get a copy, so keeping or changing it cannot touch this listener's state.
		onOrientationChanged(fused.clone());
	}

	/** Mixes the two angles across the shorter arc, so values near ±π do not average to 0. */
	private float blend(float gyro, float accMag) {
		float diff = accMag - gyro;
		if (diff > Math.PI) diff -= TWO_PI;
		else if (diff < -Math.PI) diff += TWO_PI;
		// Example with passFilter 0.02: gyro 3.1 and accMag -3.1 differ by -6.2, which wraps to
		// about 0.083, giving 3.1 + 0.0017. A plain average would have given 0.
		float angle = gyro + passFilter * diff;
		// The result is wrapped back into -π..π, the range getOrientation uses.
		return angle > Math.PI ? angle - TWO_PI : (angle < -Math.PI ? angle + TWO_PI : angle);
	}

	private static float[] multiply(float[] a, float[] b) {
		float[] r = new float[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				// Row-major 3x3 product r = a·b, in the 9-element layout that SensorManager uses.
				r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
			}
		}
		return r;
	}

	/** The rotation matrix for which SensorManager.getOrientation gives back these angles. */
	private static float[] toMatrix(float[] o) {
		float sa = (float) Math.sin(o[0]), ca = (float) Math.cos(o[0]);
		float sp = (float) Math.sin(o[1]), cp = (float) Math.cos(o[1]);
		float sr = (float) Math.sin(o[2]), cr = (float) Math.cos(o[2]);
		// As a check, all-zero angles give the identity matrix.
		return new float[] { ca * cr - sa * sp * sr, sa * cp, ca * sr + sa * sp * cr,
				-sa * cr - ca * sp * sr, ca * cp, ca * sp * cr - sa * sr,
				-cp * sr, -sp, cp * cr };
	}
}

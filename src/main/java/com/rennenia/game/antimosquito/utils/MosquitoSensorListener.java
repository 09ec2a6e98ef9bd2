/*
 * Turns device sensor readings into averaged orientation angles: azimuth, pitch and roll, in
 * radians. registerSensors, run by start, picks a source from the saved sensor settings and the
 * sensors the device has. Rotation-vector and accelerometer-plus-magnetometer events arrive in
 * onSensorChanged, while gyroscope fusion delivers angles through its own callback. Every path
 * ends in accumulateAngles, which may smooth each axis over a sliding window and then adds the
 * result to per-axis sums; getAngles returns the circular mean of the samples added since its
 * previous call. start must run before readings arrive, and stop releases whichever listener is
 * active.
 */
package com.rennenia.game.antimosquito.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import java.util.ArrayList;

public class MosquitoSensorListener implements ISensorListener {

    /**
     * The accelerometer filter moves 10% toward each new reading and the magnetometer filter 40%,
     * so accelerometer noise is damped more.
     */
    private final float accelAlpha = 0.1f;
    private final float magAlpha = 0.4f;
    /**
     * Set by the register methods and, outside auto mode, by the sensor settings. Only when it is
     * true does accumulateAngles call stabilise.
     */
    boolean needsSmoothing;
    /**
     * Only rotation-vector events add to this list, one azimuth in degrees per event.
     */
    ArrayList<Double> angleHistory = new ArrayList<Double>();
    AngleStabilisator stabilisatorX = new AngleStabilisator(this);
	AngleStabilisator stabilisatorY = new AngleStabilisator(this);
	AngleStabilisator stabilisatorZ = new AngleStabilisator(this);
	/**
	 * Written on sensor callbacks and read by getAngles, possibly from another thread.
	 */
	private volatile AngleSum sumX = new AngleSum(this);
    private volatile AngleSum sumY = new AngleSum(this);
    private volatile AngleSum sumZ = new AngleSum(this);
    private float[] orientation;
    private float[] accelValues;
	private float[] magValues;
	float[] rotationVector;
	/**
	 * Shared by every instance. It sizes both the smoothing window and each AngleStabilisator
	 * history, and registerSensors overwrites it from the settings.
	 */
	static int sampleCount = 5;
    private float[] rotationMatrix = new float[9];

    private ISensorListener activeListener = null;
    private SensorListenerConfig config;
    private SensorManager sensorManager;
    private Context context;

    public MosquitoSensorListener(Context context) {
		this.context = context;
		sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * Called with [azimuth, pitch, roll] by onSensorChanged and by the fusion listener's callback.
	 * When smoothing is on, it overwrites the passed array in place.
	 */
	final void accumulateAngles(float[] values) {
		if (needsSmoothing) {
			values[0] = stabilise(values[0], stabilisatorX);
			values[1] = stabilise(values[1], stabilisatorY);
			values[2] = stabilise(values[2], stabilisatorZ);
		}
    	sumX.addAngle(values[0]);
    	sumY.addAngle(values[1]);
    	sumZ.addAngle(values[2]);
    }

    /** Returns the average values of all angles taken from the last accumulate calls

     @return an array of size 3 containing the average angle values in the
     order [azimuth (about the z-axis), pitch (about the x-axis), roll (about the y-axis)]. All values are in radians
     */
    public float[] getAngles() {
    	// Each getAngle call resets its sum for the next samples. With no new samples since the
    	// last call, the same angle comes back, because both averages are divided by the same
    	// count and atan2 ignores the common scale. Before any sample, the result is 0.
    	return new float[] { sumX.getAngle(), sumY.getAngle(), sumZ.getAngle() };
    }

	@Override
	public void onSensorChanged(SensorEvent event) {
		switch (event.sensor.getType()){
            case Sensor.TYPE_ACCELEROMETER:
                // The event values are cloned so the stored reading is a separate array that
                // lowPass can update in place on later events.
                accelValues = lowPass(event.values.clone(), accelValues, accelAlpha);
                // Angles are derived only once both the accelerometer and the magnetometer have
                // reported at least once.
                if (magValues != null && accelValues != null) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
                    orientation = new float[3];
                    SensorManager.getOrientation(rotationMatrix, orientation);
                    accumulateAngles(orientation);
                }
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                magValues = lowPass(event.values.clone(), magValues, magAlpha);
                if (magValues != null && accelValues != null) {
                    SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magValues);
                    orientation = new float[3];
                    SensorManager.getOrientation(rotationMatrix, orientation);
                    accumulateAngles(orientation);
                }
                break;
            case Sensor.TYPE_ROTATION_VECTOR:
                // Arrays of fewer than five values are kept whole, while longer ones are cut to
                // their first four in a reused buffer.
                if (event.values.length < 5) {
                    rotationVector = event.values.clone();
                } else {
                    if (rotationVector == null) {
                        rotationVector = new float[4];
                    }
                    System.arraycopy(event.values, 0, rotationVector, 0, 4);
                }
                // The matrix is built from rotationVector, so at most four values are passed.
                SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
                orientation = new float[3];
                SensorManager.getOrientation(rotationMatrix, orientation);
                angleHistory.add(Math.toDegrees(orientation[0]));
                accumulateAngles(orientation);
                break;
	}
    }

    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

    @Override
	public void start() {
		registerSensors();
        // The resets run after registerSensors so each history is reallocated at the buffer length
        // just loaded into sampleCount, and old samples are dropped.
        stabilisatorX.reset();
        stabilisatorY.reset();
        stabilisatorZ.reset();
	}
	
	private void registerSensors () {
        // The source chosen in the sensor settings. Auto, or a chosen source the device lacks, goes
        // by priority: rotation vector, then gyroscope fusion, then accelerometer plus magnetometer.
        config = SensorListenerConfig.load(context);
        SensorType type = config.sensorType;
        boolean vector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!=null;
        boolean gyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!=null;
        // && binds tighter than ||. A chosen rotation vector without that sensor, or a chosen
        // gyroscope fusion without a gyroscope, falls back to auto.
        if(type==SensorType.SENSOR_ROTATION_VECTOR && !vector || type==SensorType.SENSOR_GYRO_ACCEL_MAGNET && !gyro)
            type = SensorType.SENSOR_AUTO;
        sampleCount = config.bufferLength;
        if(type==SensorType.SENSOR_ROTATION_VECTOR || type==SensorType.SENSOR_AUTO && vector)
            registerRotationVector();
        else if(type==SensorType.SENSOR_GYRO_ACCEL_MAGNET || type==SensorType.SENSOR_AUTO && gyro)
            registerFusion();
        else
            registerAccelMag();
        // Auto keeps the smoothing each source sets for itself.
        if(type!=SensorType.SENSOR_AUTO)
            needsSmoothing = config.smoothEnabled;
	}

    private void registerRotationVector() {
        android.hardware.Sensor vectorSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        activeListener = this;
        // Without the sensor nothing is registered, yet activeListener is still this, so stop
        // still unregisters this.
        if (vectorSensor != null) sensorManager.registerListener(activeListener, vectorSensor, SensorManager.SENSOR_DELAY_GAME);
        needsSmoothing = false;
    }

    private void registerFusion() {
        if(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!=null) {
            // The fusion listener's callback feeds its angles straight into accumulateAngles. It
            // is started here rather than registered with the sensor manager, and stop calls its
            // stop in turn.
            activeListener = new SensorFusionListener(sensorManager) {
                @Override public void onOrientationChanged(float[] values) {
                    accumulateAngles(values);
                }
            };
            ((SensorFusionListener) activeListener).passFilter = config.passFilter;
            activeListener.start();
        }
        // Without a gyroscope nothing is registered and activeListener keeps its previous value.
        needsSmoothing = false;
    }

    private void registerAccelMag() {
        needsSmoothing = true;
        activeListener = this;
        // Both sensors report to this same listener, and onSensorChanged tells them apart by
        // sensor type.
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
    }

	@Override
	public void stop() {
		if(activeListener instanceof SensorFusionListener){
			activeListener.stop();
		} else {
			// Unregistering this covers the rotation vector path and the accelerometer and
			// magnetometer path alike, since both registered this.
			sensorManager.unregisterListener(activeListener);
		}
		activeListener = null;
	}
	
	// Averages the angle over the last samples via its sine and cosine components.
	final float stabilise(double value, AngleStabilisator stabilisator) {
		// While the window is not yet full, the value is stored and returned unchanged. Once it is
		// full, the oldest entry is dropped, the new one is appended, and the angle of the mean
		// sine and cosine of the last sampleCount values is returned. Averaging through sine and
		// cosine handles wrap-around: in degrees, -179 and 179 give ±180, not the 0 of a plain
		// mean.
		double sin = Math.sin(value);
		double cos = Math.cos(value);
        if (stabilisator.count>=sampleCount){
            double sumCos = cos;
            double sumSin = sin;
            for (int idx=1; idx<sampleCount; idx++){
                stabilisator.history[idx-1][0]=stabilisator.history[idx][0];
                stabilisator.history[idx-1][1]=stabilisator.history[idx][1];
                sumSin+=stabilisator.history[idx][0];
                sumCos+=stabilisator.history[idx][1];
            }
            stabilisator.history[sampleCount-1][0] = sin;
            stabilisator.history[sampleCount-1][1] = cos;
            return (float) Math.atan2(sumSin/sampleCount, sumCos/sampleCount);
        } else {
            stabilisator.history[stabilisator.count  ][0] = sin;
            stabilisator.history[stabilisator.count++][1] = cos;
            return (float) value;
        }
	}
	
	/**
	 * Holds the sine and cosine of recent values for one axis. count grows until it reaches
	 * sampleCount, after which stabilise shifts the history instead.
	 */
	static class AngleStabilisator {
		
		final MosquitoSensorListener owner;
		
		int count;
		double[][] history;
		
		AngleStabilisator(MosquitoSensorListener o) {
			owner = o;
			history = new double[MosquitoSensorListener.sampleCount][2];
		}
		
		void reset () {
			count = 0;
			history = new double[MosquitoSensorListener.sampleCount][2];
		}

	}
	
	/**
	 * A running sum of sines and cosines for one axis. getAngle sets first, so the next addAngle
	 * restarts the sums. count and the sums start at zero, so the very first add gives the same
	 * result without the flag.
	 */
	static class AngleSum {

		final MosquitoSensorListener owner;
		
		private int count;
		private double sumSin;
		private double sumCos;
		private boolean first;
		
		
		AngleSum(MosquitoSensorListener o) {
			owner = o;
		}
		
		void addAngle (double angle) {
			if(first) {
				sumSin=Math.sin(angle);
				sumCos=Math.cos(angle);
				count=1;
				first=false;
			} else {
				sumSin+=Math.sin(angle);
				sumCos+=Math.cos(angle);
				count++;
			}
		}
		
		float getAngle () {
			float a=0f;
			if(count>0) {
				sumSin/=count;
				sumCos/=count;
				a=(float) Math.atan2(sumSin, sumCos);
				first=true;
			} 
			return a;
		}
		
	}

    // Low-pass filter: moves each output value towards the input by the given factor.
    protected float[] lowPass(float[] input, float[] output, float alpha){
        // The first call has no previous state and returns the input array itself, which then
        // becomes the state. With alpha 0.1, a previous value of 0 and an input of 10 give 1, and
        // a further input of 10 gives 1.9.
        if ( output == null ) return input;
        for ( int i=0; i<input.length; i++ ) {
            output[i] = output[i] + alpha * (input[i] - output[i]);
        }
        return output;
    }

}

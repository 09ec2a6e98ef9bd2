/*
 * Runs GameActivity with fake sensors and checks how it responds to them. The light sensor
 * controls the fog toggle, the sensor settings dialog picks which sensors MosquitoSensorListener
 * registers and how it smooths them, and gyro fusion blends its angle with the one from the
 * accelerometer and magnet. Setup records a fresh calibration, declares the light feature and adds
 * five sensors before building the activity, then stops the swarm. Readings go to the registered
 * listeners through the shadow SensorManager, and getAngles returns its angles in radians.
 */
package com.rennenia.game.antimosquito.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.dialog.PauseDialog;
import com.rennenia.game.antimosquito.utils.MosquitoSensorListener;
import com.rennenia.game.antimosquito.utils.SensorListenerConfig;
import com.rennenia.game.antimosquito.utils.SensorType;
import com.zanzaragames.antimosquito.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivitySensorsTest {

    private SensorManager sensorManager;
    private GameActivity game;

    @Before
    public void startLevel() {
        Application app = RuntimeEnvironment.getApplication();
        // Calibrated just now, so onStart starts the level at once
        Settings.getPreferences(app).edit().putLong("LAST_CALIBRATION", System.currentTimeMillis()).commit();
        // The feature and the sensors are registered before setup builds the activity, so they
        // exist when the game looks them up during start-up.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT, true);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] { Sensor.TYPE_LIGHT, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GYROSCOPE,
                Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD }) {
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        }
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Stopping the swarm straight away keeps its thread from running during the tests; the
        // @After hook stops it again after whatever the test resumed.
        game.mosquitoLayer.stop();
    }

    @After
    public void stopSwarm() {
        game.mosquitoLayer.stop();
    }

    @Test
    public void fogToggleShowsAfterNineSecondsInTheDarkAndLightClearsTheFog() {
        View toggle = game.findViewById(R.id.fogToggle);
        View fog = game.findViewById(R.id.fog);
        // 5 lux counts as dark here, and the 50 lux sent later counts as light.
        sendLight(5);
        // The game times the dark on the wall clock, which the looper's clock does not move
        game.nearSince -= 10000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.VISIBLE, toggle.getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, fog.getVisibility());

        sendLight(50);
        // One bright reading hides the toggle and the fog together.
        assertEquals(View.INVISIBLE, toggle.getVisibility());
        assertEquals(View.INVISIBLE, fog.getVisibility());
    }

    @Test
    public void sensorSettingsPickTheSourceAndItsSmoothingForTheGame() {
        // The sensors button is the first child of the fog toggle's parent, so this depends on
        // that layout order.
        View sensorsButton = ((ViewGroup) game.findViewById(R.id.fogToggle).getParent()).getChildAt(0);
        sensorsButton.performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.rotation_vector).performClick();
        settings.findViewById(R.id.smoothing_checkbox).performClick();
        // Thirteen presses take the buffer length from 15 down to 2, so the smoothing averages the
        // last two readings.
        for (int length = 15; length > 2; length--) {
            settings.findViewById(R.id.buffer_len_minus).performClick();
        }
        settings.findViewById(R.id.sensor_settings_ok).performClick();
        // The game stays paused under its pause dialog until Resume
        assertTrue(game.paused);
        // The latest dialog need not be the pause dialog, so the test searches every shown dialog
        // for a showing PauseDialog. If none is found, pause stays null and the click below
        // throws.
        Dialog pause = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PauseDialog && d.isShowing()) {
                pause = d;
            }
        }
        pause.findViewById(R.id.resume_button).performClick();
        assertFalse(game.paused);

        // The resumed game listens to the rotation vector alone
        Sensor vector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The listener is whichever registered listener holds the rotation vector. It has to be a
        // MosquitoSensorListener, and it must not also be listening to the gyroscope.
        MosquitoSensorListener listener = null;
        for (SensorEventListener l : shadowOf(sensorManager).getListeners()) {
            if (shadowOf(sensorManager).hasListener(l, vector)) {
                listener = (MosquitoSensorListener) l;
            }
        }
        assertFalse(shadowOf(sensorManager).hasListener(listener, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)));
        // The swarm is stopped again after Resume, so only the test feeds and reads the listener's
        // angles.
        stopSwarmThread();

        // Turned 90 degrees after two readings straight ahead: smoothed over two readings, the aim
        // turns half way
        listener.onSensorChanged(turnedBy(vector, 0));
        listener.onSensorChanged(turnedBy(vector, 0));
        listener.getAngles();
        listener.onSensorChanged(turnedBy(vector, 90));
        // With a buffer of two, one reading at 0 and one at 90 degrees average to 45, checked to
        // within half a degree. The absolute value ignores which way the angle turns.
        assertEquals(45, Math.abs(Math.toDegrees(listener.getAngles()[0])), 0.5);
    }

    @Test
    public void gyroFusionTakesThePassFilterShareOfTheAccelAndMagnetAngle() {
        stopSwarmThread();
        // Saves gyro, accelerometer and magnet fusion with no smoothing, a buffer of 15 and a
        // filter share of 0.5.
        SensorListenerConfig.save(game, SensorType.SENSOR_GYRO_ACCEL_MAGNET, false, 15, 0.5f);
        // The listener is built after the save, so it picks up the saved settings.
        MosquitoSensorListener listener = new MosquitoSensorListener(game);
        listener.start();
        // Gravity along z alone means the device is lying flat.
        send(Sensor.TYPE_ACCELEROMETER, 0, 0, 9.81f);
        // North ahead gives the gyroscope its start, then the magnet swings north to the side
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 20, -40);
        // The magnet's horizontal part moves from the y axis to the x axis, a turn of 90 degrees.
        send(Sensor.TYPE_MAGNETIC_FIELD, 20, 0, -40);
        // A zero gyro reading adds no rotation. The fused angle is then half the gyro start of 0
        // plus half the magnet's 90, which makes 45 degrees.
        send(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        // The listener is stopped before reading, so no further events can change the result.
        listener.stop();
        assertEquals(45, Math.abs(Math.toDegrees(listener.getAngles()[0])), 0.5);
    }

    /** The swarm's thread reads the angles on every frame; it ends within a frame of stop(). */
    private void stopSwarmThread() {
        // The 200 ms sleep gives the thread time to finish its last frame. An interrupt is
        // rethrown unchecked, so it fails the test.
        game.mosquitoLayer.stop();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void sendLight(float lux) {
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // Sends a single lux value only to the listeners registered for the light sensor.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { lux }).build(), light);
    }

    private void send(int type, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    /**
     * Builds a rotation-vector reading for a turn about z as the quaternion (0, 0, sin(half),
     * cos(half)). For 0 degrees that is (0, 0, 0, 1), and for 90 degrees z and w both come to
     * about 0.707.
     */
    private static SensorEvent turnedBy(Sensor vector, double degrees) {
        double half = Math.toRadians(degrees) / 2;
        return SensorEventBuilder.newBuilder(vector, new float[] { 0, 0, (float) Math.sin(half), (float) Math.cos(half) }).build();
    }
}

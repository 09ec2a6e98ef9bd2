package com.rennenia.game.antimosquito.insects;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.game.GameActivity;
import com.zanzaragames.antimosquito.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LevelPlayTest {
    @Test
    public void probe2() throws Exception { probe(); }

    @Test
    public void probe() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        Settings.getPreferences(app).edit().putLong("LAST_CALIBRATION", System.currentTimeMillis()).commit();
        long t0 = System.currentTimeMillis();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        MosquitoLayer layer = (MosquitoLayer) game.findViewById(R.id.mosquito_layer);
        System.out.println("PROBE setup real=" + (System.currentTimeMillis() - t0));
        t0 = System.currentTimeMillis();
        System.out.println("PROBE running=" + layer.running + " w=" + layer.getWidth() + " widthDeg=" + MosquitoLayer.widthDeg + " listeners=" + shadowOf(sm).getListeners());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        System.out.println("PROBE after idle real=" + (System.currentTimeMillis() - t0) + " appclock? lastFrame=" + layer.frameTime);
        layer.running = false;
        Thread.sleep(200);
        long before = System.currentTimeMillis();
        layer.updateFrame();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        layer.updateFrame();
        System.out.println("PROBE frameTime after 3s virtual=" + layer.frameTime + " flies=" + layer.swarm.getFlies().size());
        layer.stop();
    }
}

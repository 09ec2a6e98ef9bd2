package com.rennenia.game.antimosquito.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.ShopActivity;
import com.rennenia.game.antimosquito.activity.game.GameActivity;
import com.rennenia.game.antimosquito.activity.game.TutorialActivity;
import com.rennenia.game.antimosquito.insects.SplashMosquitoLayout;
import com.google.android.gms.plus.PlusOneButton;
import com.zanzaragames.antimosquito.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The main menu's jobs, each started the way the player starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Settings.getPreferences(app);

    private MainActivity menu() {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("no_splash", true)).setup().get();
    }

    /** Waits out the 2 s that help, shop and extra coins share between clicks. */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashEndsInTheMenuAndItsMosquitoPays200OnceADay() throws Exception {
        prefs.edit().putInt("coins", 1250).putInt("exp", 40).putInt("GAMELEVEL", 3).commit();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashMosquitoLayout mosquito = (SplashMosquitoLayout) menu.findViewById(R.id.mosq_splash_img);
        try {
            assertTrue(shadowOf(menu.soundPool).wasResourcePlayed(R.raw.splash_mosq));
            Field f = SplashMosquitoLayout.class.getDeclaredField("matrix");
            f.setAccessible(true);
            Matrix m = null;
            for (int i = 0; i < 40 && m == null; i++) {
                Thread.sleep(50);
                m = (Matrix) f.get(mosquito);
            }
            float[] at = new float[2];
            m.mapPoints(at);
            mosquito.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        } finally {
            mosquito.stop();
        }
        assertEquals(1450, prefs.getInt("coins", 0));
        later(15000);

        assertFalse(menu.splashRunning);
        assertEquals(View.VISIBLE, menu.bannerView.getVisibility());
        assertEquals("1 450", ((TextView) menu.findViewById(R.id.coins)).getText().toString());
        assertEquals("40", ((TextView) menu.findViewById(R.id.exp)).getText().toString());
        assertEquals(menu.getString(R.string.level_button_text, 3), menu.levelButton.getText().toString());
        // The same day the next launch offers no mosquito.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf((View) again.findViewById(R.id.mosq_splash_img)).getOnTouchListener());
    }
}

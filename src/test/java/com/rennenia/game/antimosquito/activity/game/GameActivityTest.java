/*
 * Checks GameActivity's scoring and bite handling by calling its listener methods directly, with a
 * fresh calibration so the level starts at setup and the swarm thread stopped.
 */
package com.rennenia.game.antimosquito.activity.game;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.insects.Bonus;
import com.rennenia.game.antimosquito.insects.Fly;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    private GameActivity game;

    @Before
    public void startLevel() {
        // Calibrated just now, so onStart starts the level at once
        Settings.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("LAST_CALIBRATION", System.currentTimeMillis()).commit();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The swarm's own thread is stopped: the tests report kills and bites themselves
        game.mosquitoLayer.stop();
    }

    @Test
    public void pointsPerKindTimesTheKillsAtOnceUpToThreePlusStreak() {
        game.onFliesKilled(new Fly.Type[] { Fly.Type.WASP, Fly.Type.MOSQUITO });
        game.onFliesKilled(new Fly.Type[] { Fly.Type.MUTANT });
        game.onFliesKilled(new Fly.Type[] { Fly.Type.HORNET, Fly.Type.PANZER, Fly.Type.BEE, Fly.Type.MOSQUITO });
        game.onKillStreak();
        // Per kind, the sum uses wasp 10, mosquito 1, mutant 50, hornet 20, panzer 5 and bee 0.
        // Two kills at once double their points to 22, the lone mutant gives 50, and the four-kill
        // batch is capped at three times, giving 26 × 3 = 78. With the streak's 5 the total is
        // 155.
        assertEquals((10 + 1) * 2 + 50 + (20 + 5 + 0 + 1) * 3 + 5, game.score);
    }

    @Test
    public void biteCostsOneLifeAtMostEveryFiveSecondsAndNoneUnderTheShield() {
        game.onBite();
        game.onBite();
        // Two bites in the same instant leave lives at 2, because the second bite falls inside the
        // five-second window.
        assertEquals(2, game.lives);

        // Five idle seconds close the window. The shield bonus is then added, its icon in
        // shieldContainer is clicked and 100 ms pass, so the next bite costs no life even though
        // it is outside the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        game.onBonusCollected(Bonus.BonusType.SHIELD);
        game.shieldContainer.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        game.onBite();
        assertEquals(2, game.lives);
    }
}

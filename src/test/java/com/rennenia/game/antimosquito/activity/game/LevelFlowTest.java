/*
 * Plays through GameActivity's level flow: Back pauses and resumes, a game ends in the results
 * dialog, the score is paid into coins and experience, and a finished level leads through the
 * reward dialog and the loading screen into the next level. Setup records a fresh calibration, 100
 * coins and 1000 exp, so the payouts can be checked as sums, and it stops the swarm thread so the
 * tests call the activity's listener methods themselves. Each dialog is taken with getLatestDialog
 * right after the click that opens it, so the order of clicks decides which dialog a step checks.
 */
package com.rennenia.game.antimosquito.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.rennenia.game.antimosquito.dialog.EndLevelDialog;
import com.rennenia.game.antimosquito.dialog.LoadingNextLevelDialog;
import com.rennenia.game.antimosquito.dialog.PauseDialog;
import com.zanzaragames.antimosquito.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LevelFlowTest {

    private GameActivity game;

    @Before
    public void startLevel() {
        // Calibrated just now, so onStart starts the level at once
        Settings.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("LAST_CALIBRATION", System.currentTimeMillis())
                .putInt("coins", 100).putInt("exp", 1000).commit();
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The swarm's own thread is stopped: the tests play the swarm's part themselves
        game.mosquitoLayer.stop();
    }

    @After
    public void stopSwarm() {
        game.mosquitoLayer.stop();
    }

    @Test
    public void backPausesResumeGoesOnAndBackFromThePauseEndsTheGameWithTheResults() {
        // The score is set directly so the results dialog has a known value to show.
        game.score = 40;
        pressBack();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof PauseDialog && pause.isShowing());
        assertTrue(game.paused);
        pause.findViewById(R.id.resume_button).performClick();
        assertFalse(pause.isShowing());
        assertFalse(game.paused);
        // Resume starts the swarm again, so it is stopped before the next Back.
        game.mosquitoLayer.stop();

        pressBack();
        // Back pressed inside the pause dialog ends the game. The results dialog then shows the
        // score of 40 as experience.
        ShadowDialog.getLatestDialog().findViewById(R.id.back_button).performClick();
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertTrue(game.gameOver);
        assertEquals("40", text(result, R.id.scoreExp));

        // Restart leaves for a fresh game
        result.findViewById(R.id.restart).performClick();
        // Restart starts a new GameActivity and finishes this one.
        assertEquals(GameActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void resultsAddTheScoreToCoinsAndExpThenChartsAndBackToTheMenu() {
        game.score = 40;
        // With one life left, the bite ends the game. A second of idle lets the results dialog
        // appear, and the 40 points are added to the 100 coins (140) and the 1000 exp (1040).
        game.lives = 1;
        game.onBite();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog result = ShadowDialog.getLatestDialog();
        assertTrue(result.isShowing());
        assertEquals("40", text(result, R.id.scoreCoins));
        assertEquals(140, Settings.getPreferences(game).getInt("coins", 0));
        assertEquals(1040, Settings.getPreferences(game).getInt("exp", 0));

        // Charts signs in through the stand-in, then opens the leaderboard
        result.findViewById(R.id.charts).performClick();
        ShadowActivity.IntentForResult leaderboard = shadowOf(game).getNextStartedActivityForResult();
        // The leaderboard is started for a result with request code 5000.
        assertEquals(5000, leaderboard.requestCode);

        result.findViewById(R.id.back).performClick();
        Intent menu = shadowOf(game).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), menu.getComponent().getClassName());
        // Back returns to MainActivity with no_splash set and finishes the game.
        assertTrue(menu.getBooleanExtra("no_splash", false));
        assertTrue(game.isFinishing());
    }

    @Test
    public void invasionMutantThenTheRewardAndTheNextLevel() {
        // What MosquitoLayer reports to its listener (SwarmHolderTest covers how the swarm gets there)
        game.onProgress(-1000, 30);
        // The test expects progress -1000 to show the invasion label and -2000 the mutant label,
        // in place of a kill count.
        assertEquals(game.getString(R.string.kills_count_invasion), game.killsCounter.getText().toString());
        game.onProgress(-2000, 30);
        assertEquals(game.getString(R.string.kills_count_mutant), game.killsCounter.getText().toString());
        // The dead Mutant advanced the level (to 4 here), then the layer reports the level finished
        Settings.getPreferences(game).edit().putInt("GAMELEVEL", 4).commit();
        game.onLevelFinished();

        Dialog endLevel = ShadowDialog.getLatestDialog();
        assertTrue(endLevel instanceof EndLevelDialog && endLevel.isShowing());
        assertEquals(View.INVISIBLE, game.killsCounter.getVisibility());
        // The third reward offers 300. Claiming it raises the score from 0 to 300 and shows the
        // kill counter again.
        assertEquals("300", text(endLevel, R.id.rew3text));
        endLevel.findViewById(R.id.rew3).performClick();
        assertEquals(300, game.score);
        assertEquals(View.VISIBLE, game.killsCounter.getVisibility());

        // Claiming the reward opens the loading dialog. Eleven idle seconds let it show level 4
        // along with its resume layout.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadingNextLevelDialog && loading.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("Level 4", text(loading, R.id.current_level_text));
        assertEquals(View.VISIBLE, loading.findViewById(R.id.resume_layout).getVisibility());
        loading.findViewById(R.id.resume_button).performClick();
        assertFalse(loading.isShowing());
        assertFalse(game.paused);
        // After Resume the counter starts again for the new level at 0 of 40.
        assertEquals(game.getString(R.string.kills_count, 0, 40), game.killsCounter.getText().toString());
    }

    private void pressBack() {
        // Both down and up are sent, so the activity receives a complete key press.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}

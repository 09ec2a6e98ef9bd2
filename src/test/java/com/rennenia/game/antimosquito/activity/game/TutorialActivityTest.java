/*
 * Checks the two ways out of TutorialActivity: skipping from its first dialog, and finishing the
 * last swarm of a tutorial opened from the menu's Help with BACK_TO_MAIN. Both read the TUTOR and
 * TUTOR_BONUS flags and the coin balance from the shared preferences. The second test runs
 * finishFromHelp twice to show that the bonus is paid only once.
 */
package com.rennenia.game.antimosquito.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.zanzaragames.antimosquito.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private final SharedPreferences prefs = Settings.getPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void skippingStoresTutorAndStartsTheGameWithoutTheBonus() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        // The first dialog the tutorial shows has the skip button.
        ShadowDialog.getLatestDialog().findViewById(R.id.skip_button).performClick();

        assertTrue(prefs.getBoolean("TUTOR", false));
        // Skipping marks the tutorial as done but pays no bonus.
        assertFalse(prefs.getBoolean("TUTOR_BONUS", false));
        assertEquals(GameActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clears the last swarm of a tutorial started from the menu's Help, then presses the last button. */
    private TutorialActivity finishFromHelp() {
        // BACK_TO_MAIN makes the last button lead to the menu rather than to the game.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("BACK_TO_MAIN", true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // Next on step 8 plays the swarm of step 9; the swarm reports it cleared
        tutorial.onStepChanged(9);
        // Reporting step 9's stage as complete stands for the cleared swarm. The idle lets the
        // final dialog appear.
        tutorial.onStageComplete(9);
        shadowOf(Looper.getMainLooper()).idle();
        TextView last = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tutorial_start_game);
        // It leads back to the menu, so it no longer says that it starts the game.
        assertEquals(tutorial.getString(R.string.tutorial_menu), last.getText().toString());
        assertNotEquals("Start the game", last.getText().toString());
        last.performClick();
        return tutorial;
    }

    @Test
    public void clearingTheLastSwarmPaysTheBonusOnceAndGoesBackToTheMenu() {
        TutorialActivity tutorial = finishFromHelp();

        assertTrue(prefs.getBoolean("TUTOR", false));
        assertTrue(prefs.getBoolean("TUTOR_BONUS", false));
        // The bonus is 100 coins, added to a balance that starts at 0 in these preferences.
        assertEquals(100, prefs.getInt("coins", 0));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("no_splash", false));

        finishFromHelp();
        // On the second run TUTOR_BONUS is already set, so the balance stays at 100.
        assertEquals(100, prefs.getInt("coins", 0));
    }
}

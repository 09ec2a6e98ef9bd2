package com.rennenia.game.antimosquito.activity.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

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
        ShadowDialog.getLatestDialog().findViewById(R.id.skip_button).performClick();

        assertTrue(prefs.getBoolean("TUTOR", false));
        assertFalse(prefs.getBoolean("TUTOR_BONUS", false));
        assertEquals(GameActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearingTheLastSwarmEarnsTheBonusAndGoesBackToTheMenu() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("BACK_TO_MAIN", true);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        // Next on step 8 plays the swarm of step 9; the swarm reports it cleared
        tutorial.onStepChanged(9);
        tutorial.onStageComplete(9);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.tutorial_start_game).performClick();

        assertTrue(prefs.getBoolean("TUTOR", false));
        assertTrue(prefs.getBoolean("TUTOR_BONUS", false));
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("no_splash", false));
    }
}

/*
 * Robolectric checks that pressing back on a screen built with the exit-dialog feature opens an
 * ExitDialog instead of finishing, and that clicking the dialog's R.id.ae view closes it and
 * finishes the activity. The first test turns the feature on through stored preferences before
 * building MainActivity. The second relies on the arguments a BaseAppCompatActivity subclass
 * passes in onCreate. Both read the dialog back through ShadowDialog.getLatestDialog, so the back
 * press must come before that lookup.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rennenia.applib.R;
import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitDialogTest {

    @Test
    public void backOnMainMenuAsksThenExits() {
        // "Feat" bit 2: the exit dialog is switched on.
        Settings.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("Feat", 2).commit();
        // The preference is committed before the activity is built, so the stored value is already
        // there when setup runs.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("no_splash", true)).setup().get();
        assertEquals(View.VISIBLE, menu.findViewById(R.id.j).getVisibility());

        // The back press only opens the dialog, and isFinishing stays false until the dialog's
        // button is clicked.
        menu.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog);
        assertFalse(menu.isFinishing());

        // One click on R.id.ae both dismisses the dialog and finishes the activity behind it.
        exit.findViewById(R.id.ae).performClick();
        assertFalse(exit.isShowing());
        assertTrue(menu.isFinishing());
    }

    /** An AppCompat screen with the exit dialog: launch flag 32 and "Feat" bit 2 by default. */
    public static class CompatScreen extends BaseAppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set first, before initActivityWithFeatures builds any views.
            setTheme(R.style.Theme_AppCompat);
            initActivityWithFeatures(savedInstanceState, 32, 1, 2);
        }
    }

    @Test
    public void backOnAnAppCompatScreenAsksThenExits() {
        CompatScreen screen = Robolectric.buildActivity(CompatScreen.class).setup().get();
        // This test writes no Feat preference, so the dialog here depends on the arguments passed
        // in onCreate.
        screen.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog);

        exit.findViewById(R.id.ae).performClick();
        assertTrue(screen.isFinishing());
    }
}

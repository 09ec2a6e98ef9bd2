/*
 * Drives MainActivity under Robolectric through each menu feature the way a player triggers it:
 * the splash mosquito bonus, the sound toggle and level picker, play, the extra-coins rows, the
 * side-menu entries, settings, the reminder alarm, leaderboards and the exit rate prompt. Each
 * test first writes the preference keys it needs, then builds a menu. It clicks views or calls the
 * click handlers directly and advances the main looper so that posted or delayed work runs. It
 * then checks which activity was started, which dialog is showing or which keys were written.
 * Every test except the splash one builds its menu with the "no_splash" extra.
 */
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
import org.robolectric.util.ReflectionHelpers;

/** The main menu's jobs, each started the way the player starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    /**
     * Robolectric's application context, shared by the preferences and system-service lookups
     * below.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same store the menu reads and writes, so a test can seed it before building a menu and
     * inspect it afterwards.
     */
    private final SharedPreferences prefs = Settings.getPreferences(app);

    /**
     * Runs create, start and resume with the "no_splash" extra set, unlike the splash test, which
     * builds MainActivity without it.
     */
    private MainActivity menu() {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("no_splash", true)).setup().get();
    }

    /**
     * Advances the main looper's fake clock by ms and runs everything due in that span, so delayed
     * actions such as the 500 ms play transition fire without real waiting.
     */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Robolectric removes the returned intent from the started-activity queue, so a second call
     * reports the next start; if nothing was started, getComponent is called on null.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashEndsInTheMenuAndItsMosquitoPays200OnceADay() throws Exception {
        // Seeds 1250 coins, 40 exp and level 3, so the menu should later show "1 450" (1250 + 200
        // for the mosquito), "40" and the level-3 button text.
        prefs.edit().putInt("coins", 1250).putInt("exp", 40).putInt("GAMELEVEL", 3).commit();
        // Built without the "no_splash" extra, so the splash with its mosquito runs.
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashMosquitoLayout mosquito = (SplashMosquitoLayout) menu.findViewById(R.id.mosq_splash_img);
        try {
            // The splash sound has already played by the end of setup.
            assertTrue(shadowOf(menu.soundPool).wasResourcePlayed(R.raw.splash_mosq));
            // Taps where the mosquito's own thread last drew it, until it is hit.
            Field f = SplashMosquitoLayout.class.getDeclaredField("matrix");
            // The mosquito moves on its own thread, so the test reads that thread's last transform
            // by reflection instead of predicting a position.
            f.setAccessible(true);
            // At most 50 tries, 50 ms apart (about 2.5 s of real time), stopping as soon as the
            // coin count leaves 1250.
            for (int i = 0; i < 50 && prefs.getInt("coins", 0) == 1250; i++) {
                Thread.sleep(50);
                Matrix drawn = (Matrix) f.get(mosquito);
                // Starts at (0, 0), so mapPoints yields the drawn position of the bitmap's origin;
                // when no matrix exists yet, the tap lands at the view's own origin.
                float[] at = new float[2];
                if (drawn != null) {
                    drawn.mapPoints(at);
                }
                mosquito.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
            }
        } finally {
            // In finally so that the mosquito thread is stopped even when an assertion inside the
            // loop fails.
            mosquito.stop();
        }
        // 1250 + 200 = 1450: a single hit paid exactly 200, and the loop's exit condition means no
        // second hit was counted.
        assertEquals(1450, prefs.getInt("coins", 0));
        // 15 s of fake time lets the splash finish and hand over to the menu.
        later(15000);

        assertFalse(menu.splashRunning);
        assertEquals(View.VISIBLE, menu.bannerView.getVisibility());
        // Shown with a space as the thousands separator: 1450 becomes "1 450".
        assertEquals("1 450", ((TextView) menu.findViewById(R.id.coins)).getText().toString());
        assertEquals("40", ((TextView) menu.findViewById(R.id.exp)).getText().toString());
        assertEquals(menu.getString(R.string.level_button_text, 3), menu.levelButton.getText().toString());
        // The same day the next launch offers no mosquito; muting while its splash runs releases
        // its sounds (PlayerBase's state 0).
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        // On the same day the second launch's mosquito view has no touch listener, so it cannot
        // pay again.
        assertNull(shadowOf((View) again.findViewById(R.id.mosq_splash_img)).getOnTouchListener());
        // This menu is only created, so its splash is still running when the sound button is
        // clicked.
        again.findViewById(R.id.splash_sound_button).performClick();
        assertEquals(0, (int) ReflectionHelpers.getField(again.soundPool, "mState"));
    }

    @Test
    public void soundToggleMutesAndLevelPickIsStoredAndShownButLockedLevelsAreNot() {
        // MAXLEVEL 3 unlocks levels 1 to 3; grid positions are zero-based, so position 2 is level
        // 3 and position 3 is the locked level 4.
        prefs.edit().putInt("MAXLEVEL", 3).commit();
        MainActivity menu = menu();
        ImageButton toggle = (ImageButton) menu.findViewById(R.id.main_sound_toggle);
        // One click mutes the sound and swaps the icon to the off drawable.
        toggle.performClick();
        assertTrue(Settings.isSoundMuted(menu));
        assertEquals(R.drawable.btn_snd_off, shadowOf(toggle.getDrawable()).getCreatedFromResId());

        menu.levelButton.performClick();
        Dialog select = ShadowDialog.getLatestDialog();
        AdapterView<?> grid = (AdapterView<?>) select.findViewById(R.id.levelsGrid);
        // A locked level leaves the dialog open and GAMELEVEL at its default of 1.
        grid.performItemClick(null, 3, 3);
        assertTrue(select.isShowing());
        assertEquals(1, prefs.getInt("GAMELEVEL", 1));
        // An unlocked level closes the dialog, stores 3 and relabels the button.
        grid.performItemClick(null, 2, 2);
        assertFalse(select.isShowing());
        assertEquals(3, prefs.getInt("GAMELEVEL", 1));
        assertEquals(menu.getString(R.string.level_button_text, 3), menu.levelButton.getText().toString());
    }

    @Test
    public void firstPlayRunsTheTutorialLaterOnesTheGame() {
        MainActivity menu = menu();
        // The handler is called directly with a null view; the next activity starts only after a
        // 500 ms delay.
        menu.onPlayClicked(null);
        later(500);
        // With TUTOR unset, play leads to the tutorial and the menu finishes.
        assertEquals(TutorialActivity.class.getName(), startedClass(menu));
        assertTrue(menu.isFinishing());

        // Once TUTOR is stored as true, a fresh menu starts the game instead.
        prefs.edit().putBoolean("TUTOR", true).commit();
        menu = menu();
        menu.onPlayClicked(null);
        later(500);
        assertEquals(GameActivity.class.getName(), startedClass(menu));
    }

    /**
     * Reassigned by extraCoins, so shadowOf(menu) in the extra-coins test always reads the newest
     * menu's started activities.
     */
    private MainActivity menu;

    /** Opens the extra coins dialog of a new menu (one menu blocks a second click for 2 s). */
    private ListView extraCoins() {
        // Replaces the shared field, so the started-activity checks that follow look at this menu
        // and not an earlier one.
        menu = menu();
        menu.OnExtraCoinsClicked(null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.extra_coins_list);
    }

    private static boolean checked(ListView list, int row) {
        // Inflates the row fresh (null convertView) and treats a visible checkbox mark as that
        // row's bonus having been earned.
        View v = list.getAdapter().getView(row, null, list);
        return v.findViewById(R.id.checkbox_check).getVisibility() == View.VISIBLE;
    }

    @Test
    public void extraCoinsRowsShowTheirOwnBonusAndRunTheirActions() {
        // TUTOR_BONUS and a MOSQ_KILLED time of now are expected to mark rows 0 and 6; the share
        // row (5) starts unmarked.
        prefs.edit().putBoolean("TUTOR_BONUS", true).putLong("MOSQ_KILLED", System.currentTimeMillis()).commit();
        ListView list = extraCoins();
        assertTrue(checked(list, 0));
        assertFalse(checked(list, 5));
        assertTrue(checked(list, 6));

        // Row 5 starts a share alert and pays 100 coins: 0 + 100 = 100.
        list.performItemClick(null, 5, 5);
        assertEquals(AlertActivity.TYPE_SHARE, shadowOf(menu).getNextStartedActivity().getByteExtra("TYPE", (byte) -1));
        assertEquals(100, prefs.getInt("coins", 0));

        // Row 4 opens a view intent and pays 300: 100 + 300 = 400.
        extraCoins().performItemClick(null, 4, 4);
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
        assertEquals(400, prefs.getInt("coins", 0));

        // Row 3 starts a rate alert; the test builds that alert from the started intent to click
        // its rate button.
        extraCoins().performItemClick(null, 3, 3);
        Intent rate = shadowOf(menu).getNextStartedActivity();
        AlertActivity alert = Robolectric.buildActivity(AlertActivity.class, rate).setup().get();
        alert.findViewById(R.id.alert_rate).performClick();
        // Runs work the alert posted after the click, before its results are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Rating stores RATESTATUS 1, opens the link held in R.string.n and pays 100: 400 + 100 =
        // 500.
        assertEquals(1, prefs.getInt("RATESTATUS", 0));
        assertEquals(alert.getString(R.string.n), shadowOf(alert).getNextStartedActivity().getDataString());
        assertEquals(500, prefs.getInt("coins", 0));

        // In a new menu the three rows just used now show their marks.
        list = extraCoins();
        assertTrue(checked(list, 3));
        assertTrue(checked(list, 4));
        assertTrue(checked(list, 5));
        // Row 8's image container holds the icon and the +1 button.
        ViewGroup plusRow = (ViewGroup) list.getAdapter().getView(8, null, list).findViewById(R.id.image_container);
        // Bound again, the row keeps its icon and one +1 button
        list.getAdapter().getView(8, (View) plusRow.getParent(), list);
        // Rebinding into the same convertView leaves two children, so the binding does not add
        // another button on reuse.
        assertEquals(2, plusRow.getChildCount());
        // The +1 button is the last child; its flow is started for a result.
        plusRow.getChildAt(plusRow.getChildCount() - 1).performClick();
        Intent plus = shadowOf(menu).getNextStartedActivityForResult().intent;
        // RESULT_OK pays 300 (500 + 300 = 800) and marks row 8.
        shadowOf(menu).receiveResult(plus, Activity.RESULT_OK, new Intent());
        assertEquals(800, prefs.getInt("coins", 0));
        assertTrue(checked(extraCoins(), 8));

        // Row 0 replays the tutorial after the 500 ms delay, flagged with BACK_TO_MAIN.
        extraCoins().performItemClick(null, 0, 0);
        later(500);
        Intent tutorial = shadowOf(menu).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertTrue(tutorial.getBooleanExtra("BACK_TO_MAIN", false));
    }

    @Test
    public void sideMenuOpensEachHelpTabAboutOtherAppsAndShop() {
        MainActivity menu = menu();
        // Opens the drawer whose list positions pick the entries used below.
        menu.onMenuClicked(null);
        ListView side = (ListView) menu.findViewById(R.id.listview_drawer);
        // Position 1 opens the help dialog.
        side.performItemClick(null, 1, 1);
        Dialog help = ShadowDialog.getLatestDialog();
        int[] tabs = {R.id.weaponsSelect, R.id.insectSelect, R.id.bonusesSelect, R.id.uiSelect};
        int[] lists = {R.id.weaponsList, R.id.insectsList, R.id.bonusesList, R.id.uiList};
        // Each tab click shows only its own list, leaves the other three INVISIBLE and fills the
        // shown list with at least one row.
        for (int t = 0; t < tabs.length; t++) {
            help.findViewById(tabs[t]).performClick();
            for (int l = 0; l < lists.length; l++) {
                assertEquals(t == l ? View.VISIBLE : View.INVISIBLE, help.findViewById(lists[l]).getVisibility());
            }
            assertTrue(((ListView) help.findViewById(lists[t])).getAdapter().getCount() > 0);
        }

        // Position 3 opens the about dialog, whose mail button starts a chooser with the email
        // intent in EXTRA_INTENT.
        side.performItemClick(null, 3, 3);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.about_us_ver)).getText().toString());
        about.findViewById(R.id.about_us_main_mail).performClick();
        Intent mail = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("apps@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Position 5 opens a view intent.
        side.performItemClick(null, 5, 5);
        assertEquals(Intent.ACTION_VIEW, shadowOf(menu).getNextStartedActivity().getAction());
        // Help blocks the shop for 2 s, so a new menu opens it.
        menu = menu();
        ((ListView) menu.findViewById(R.id.listview_drawer)).performItemClick(null, 6, 6);
        // The shop starts and the menu finishes.
        assertEquals(ShopActivity.class.getName(), startedClass(menu));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void settingsCheckboxesAreStoredAndTheNotificationOneStopsTheReminder() {
        // Building the menu schedules the reminder alarm asserted just below.
        MainActivity menu = menu();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertNotNull(alarms.getNextScheduledAlarm());
        ((ListView) menu.findViewById(R.id.listview_drawer)).performItemClick(null, 2, 2);
        Dialog settings = ShadowDialog.getLatestDialog();
        // All four checkboxes start checked, so one click each turns every option off.
        for (int id : new int[] {R.id.checkBoxMusic, R.id.checkBoxSound, R.id.checkBoxNotifications, R.id.analitics_checkbox}) {
            settings.findViewById(id).performClick();
        }
        assertFalse(Settings.isMusicEnabled(app));
        assertFalse(Settings.isSoundEnabled(app));
        assertFalse(Settings.isAnalyticsEnabled(app, true));
        assertFalse(prefs.getBoolean("NOTYFICATION_ENABLED", true));

        // A new menu built with notifications off cancels the pending reminder.
        menu();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void menuSchedulesTheInvasionReminderWhichOpensTheMenu() {
        // Taken before the menu is built, so the trigger time is measured from a moment earlier
        // than the scheduling.
        long now = System.currentTimeMillis();
        menu();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        // The reminder falls in the 18:00 or 19:00 hour of local time.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) == 18 || at.get(Calendar.HOUR_OF_DAY) == 19);
        // Between 2 and 7 days ahead of now.
        assertTrue(alarm.getTriggerAtMs() - now > 2 * AlarmManager.INTERVAL_DAY);
        assertTrue(alarm.getTriggerAtMs() - now < 7 * AlarmManager.INTERVAL_DAY);

        // Firing the alarm and idling the looper is expected to post exactly the invasion
        // notification that is read next.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.mosquito_notification_title), shadowOf(n).getContentTitle());
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        // The content intent may carry several intents; only the last one must open MainActivity.
        assertEquals(MainActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    public void leaderboardSignsInFirstThenBothScreensOpen() {
        MainActivity menu = menu();
        // Starts signed out; the first leaderboard click signs in before starting the screen.
        assertFalse(menu.getGameHelper().isSignedIn());
        menu.onWinnersBoardClicked(null);
        assertTrue(menu.getGameHelper().isSignedIn());
        // Both the leaderboard and the hall of fame start for result with request code 5000.
        assertEquals(5000, shadowOf(menu).getNextStartedActivityForResult().requestCode);
        menu.onHallOfFameClicked(null);
        assertEquals(5000, shadowOf(menu).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void decliningTheRateDialogOnExitPaysNoPlusOneBonus() {
        // Seeds the stored Feat value under which the back press below is expected to open the
        // rate alert.
        prefs.edit().putInt("Feat", 14 | 32).commit();
        MainActivity menu = menu();
        menu.onBackPressed();
        Intent rate = shadowOf(menu).getNextStartedActivity();
        // Builds the alert from the started intent and declines it.
        Robolectric.buildActivity(AlertActivity.class, rate).setup().get().findViewById(R.id.alert_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the decline, the menu starts an activity for result, read here as the restart.
        Intent restart = shadowOf(menu).getNextStartedActivityForResult().intent;
        // A cancelled result leaves GPLUS_CLICKED unwritten and pays no coins.
        shadowOf(menu).receiveResult(restart, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.contains("GPLUS_CLICKED"));
        assertEquals(0, prefs.getInt("coins", 0));
    }
}

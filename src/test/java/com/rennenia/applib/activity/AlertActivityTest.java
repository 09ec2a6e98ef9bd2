/*
 * Tests the share entry of the main menu's side drawer from end to end. The menu starts without
 * its splash and is idled past its two-second click guard. One target is registered for text/plain
 * ACTION_SEND, and the fifth drawer item is clicked. The AlertActivity that this starts must list
 * that single target, start a send aimed at its component when the target is clicked, and then
 * finish.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import com.rennenia.applib.R;
import com.rennenia.game.antimosquito.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityTest {

    private MainActivity startMainMenu() {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("no_splash", true)).setup().get();
        // The menu ignores clicks in its first two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return menu;
    }

    private AlertActivity startNextAlert(MainActivity menu) {
        // Robolectric records started activities without launching them, so the alert is built by
        // hand from the recorded intent, once it is checked to target AlertActivity.
        Intent alert = shadowOf(menu).getNextStartedActivity();
        assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
        return Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
    }

    @Test
    public void shareFromSideMenuOpensChooserOfShareTargets() {
        MainActivity menu = startMainMenu();
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = "org.example.mail";
        target.activityInfo.name = "org.example.mail.Compose";
        target.activityInfo.applicationInfo = menu.getApplicationInfo();
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
        ListView sideMenu = (ListView) menu.findViewById(com.zanzaragames.antimosquito.R.id.listview_drawer);
        // Position 4 is the fifth drawer item, and a null view is enough for performItemClick.
        sideMenu.performItemClick(null, 4, 4);

        AlertActivity chooser = startNextAlert(menu);
        ListView targets = (ListView) chooser.findViewById(R.id.alert_list);
        assertEquals(1, targets.getAdapter().getCount());
        targets.performItemClick(null, 0, 0);

        Intent share = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("org.example.mail.Compose", share.getComponent().getClassName());
        // After handing off the share, the chooser closes itself.
        assertTrue(chooser.isFinishing());
    }
}

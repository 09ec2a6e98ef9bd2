/*
 * Syncs apps from the stub server, then opens AlertActivity in its apps-for-you mode and checks
 * the list it builds. The list must hold two entries, with Fly Swatter Arena second. A click on
 * the first entry must start its store link, and an alarm must be scheduled afterwards.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AlertActivityAppsForYouTest {

    @Test
    public void listsSyncedAppsAndAnItemOpensItsStoreLink() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer().start();
        try {
            // syncApps is called directly with app type 0. The server stops before the activity
            // starts, so the list can only come from what the sync stored.
            Robolectric.buildService(A4UDownloader.class).create().get().syncApps(app, (byte) 0);
        } finally {
            server.stop();
        }
        Intent intent = new Intent(app, AlertActivity.class).putExtra("TYPE", AlertActivity.TYPE_APPS_FOR_YOU);
        AlertActivity activity = Robolectric.buildActivity(AlertActivity.class, intent).setup().get();
        // Idling the main looper lets the activity's list load finish before the adapter is read.
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) activity.findViewById(R.id.alert_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Fly Swatter Arena", ((App4You) list.getAdapter().getItem(1)).name);
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("market://details?id=com.example.sudokugarden", shadowOf(activity).getNextStartedActivity().getDataString());
        // After the click, an alarm is scheduled.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}

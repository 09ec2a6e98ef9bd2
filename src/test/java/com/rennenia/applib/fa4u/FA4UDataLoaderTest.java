/*
 * Robolectric syncs A4U data from a local StubServer, then runs FA4UDataLoader with showDialog
 * overridden to capture the FrontApp4YouDialog instead of showing it. The captured dialog is then
 * shown, and clicking its front app image must start an activity with the flyswatter market link
 * and schedule an alarm.
 */
package com.rennenia.applib.fa4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FA4UDataLoaderTest {
    /**
     * Set only by the overridden showDialog; if the loader never calls it, the field stays null
     * and the later show() throws.
     */
    private FrontApp4YouDialog shown;

    @Test
    public void promoShowsTheFirstSyncedFrontAppAndOpensItsLink() throws Exception {
        // AsyncTask work runs inline, so the sync is complete before the server stops.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServer server = new StubServer().start();
        try {
            Robolectric.buildService(A4UDownloader.class).create().get().syncApps(activity, (byte) 0);
        } finally {
            server.stop();
        }
        // The asDialog flag is ignored; only the dialog instance is kept.
        new FA4UDataLoader(activity, true) {
            @Override
            public void showDialog(FrontApp4YouDialog dialog, boolean asDialog) {
                shown = dialog;
            }
        }.execute();
        // Idling the main looper delivers the loader's posted work, so shown is set before it is
        // used.
        ShadowLooper.idleMainLooper();
        shown.show();
        shown.findViewById(R.id.front_app_image).performClick();
        assertEquals("market://details?id=com.example.flyswatter", shadowOf(activity).getNextStartedActivity().getDataString());
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}

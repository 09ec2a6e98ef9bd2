/*
 * Robolectric fills the A4U data by running A4UDownloader.syncApps against a local StubServer. It
 * then checks that A4UDialog lists the synced apps, and that clicking a row starts an activity
 * with a market link and schedules an alarm. A second dialog, shown on a new activity, must build
 * its rows from its own context. The main looper is idled after each show so the list is filled
 * before it is read.
 */
package com.rennenia.applib.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.widget.ListView;

import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.App4You;
import com.rennenia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class A4UDialogTest {

    @Test
    public void listsSyncedAppsAndAnItemOpensItsStoreLink() throws Exception {
        // AsyncTask work runs on the calling thread, so syncApps has finished before the finally
        // block stops the server.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServer server = new StubServer().start();
        try {
            Robolectric.buildService(A4UDownloader.class).create().get().syncApps(activity, (byte) 0);
        } finally {
            server.stop();
        }
        // The cache is cleared first so that the rows counted below come from this sync.
        A4UDialog.clearCache();
        A4UDialog dialog = new A4UDialog(activity);
        dialog.show();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) dialog.findViewById(R.id.a4u_list);
        // The stub catalogue yields two rows: row 0 is Sudoku Garden and row 1 carries the
        // flyswatter package.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Sudoku Garden", ((App4You) list.getAdapter().getItem(0)).name);
        // getView with a null convertView builds a fresh row view, and clicking it starts the
        // store activity.
        list.getAdapter().getView(1, null, list).performClick();
        assertEquals("market://details?id=com.example.flyswatter", shadowOf(activity).getNextStartedActivity().getDataString());
        // The same click also leaves an alarm scheduled with the AlarmManager.
        assertNotNull(shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());

        // Left by back, it keeps nothing: a dialog shown later on another screen lists its own rows.
        dialog.onBackPressed();
        // The second dialog gets a new activity, and the assertSame on a row's context checks that
        // rows are built from that dialog's context rather than the first one's.
        A4UDialog next = new A4UDialog(Robolectric.buildActivity(Activity.class).setup().get());
        next.show();
        ShadowLooper.idleMainLooper();
        ListView nextList = (ListView) next.findViewById(R.id.a4u_list);
        assertEquals(2, nextList.getAdapter().getCount());
        assertSame(next.getContext(), nextList.getAdapter().getView(1, null, nextList).getContext());
    }
}

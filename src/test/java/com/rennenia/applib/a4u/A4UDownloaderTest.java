/*
 * Robolectric tests of the A4U sync service. Before each test, AsyncTasks are set to run in place,
 * so work the service starts is done before the asserts. One test runs a full sync against the
 * stub server and checks what ends up in the preferences, the database, the broadcasts and the
 * started services. Another runs with no server and checks that nothing is stored or broadcast. A
 * third checks that an app parsed without translations has no translation rows.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import com.rennenia.applib.fa4u.FrontApp4You;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class A4UDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * onHandleIntent is called directly with this intent, so the sync runs on the test thread.
     */
    private final Intent intent = new Intent(app, A4UDownloader.class).putExtra("APP_TYPE", (byte) 0);

    @Before
    public void runTasksInPlace() {
        // Runnable::run makes every AsyncTask execute synchronously on the thread that starts it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void syncStoresAppsFeaturesAdsAndPictures() throws Exception {
        StubServer server = new StubServer().start();
        try {
            Robolectric.buildService(A4UDownloader.class, intent).create().get().onHandleIntent(intent);
        } finally {
            // The server is stopped in finally, so a failing sync cannot leave it running into
            // later tests.
            server.stop();
        }
        SharedPreferences prefs = Settings.getPreferences(app);
        assertEquals(35, prefs.getInt("Feat", 0));
        // 86 400 000 ms is 24 hours, as served by the stub server.
        assertEquals(86400000L, prefs.getLong("AutoRecomTimeout", 0));
        assertEquals(1, AppDescription.getCurrentAppId(app));
        // the Google Play list leaves out app 5, which only the other stores have
        assertArrayEquals(new int[] {2, 3, 4}, A4UDatabase.loadAppIds(app, 1, "EN"));
        assertEquals("ca-app-pub-0000000000000000/0000000001", A4UDatabase.getBannerProviders(app)[0].pubId);
        App4You sudoku = A4UDatabase.loadApp(app, 2, (byte) 0, "pl");
        assertEquals("Ogród Sudoku", sudoku.name);
        assertEquals("market://details?id=com.example.sudokugarden", sudoku.url);
        FrontApp4You front = A4UDatabase.loadFrontApp(app, 3 + 4096);
        assertEquals("com.example.flyswatter", front.getPackageName());
        assertNotNull(front.getIcon());
        // The first broadcast after the sync must be the config update, and the next started
        // service must be RecomUpdater.
        assertEquals("a4u_config_updated", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals(RecomUpdater.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void appSyncedWithoutTranslationsHasNoTranslationRows() throws Exception {
        JSONObject app = new JSONObject().put("AppId", 4).put("Package", "com.example.nightfishing").put("Version", "1");
        // An app with no translations entry gives null translation values, not an empty set.
        assertNull(AppDescription.fromJsonAlt(app).getTranslationValues());
    }

    @Test
    public void syncWithoutServerChangesNothing() {
        Robolectric.buildService(A4UDownloader.class, intent).create().get().onHandleIntent(intent);
        // With nothing to reach, the current app id stays 0, no list is stored and nothing is
        // broadcast.
        assertEquals(0, AppDescription.getCurrentAppId(app));
        assertNull(A4UDatabase.loadAppIds(app, 0, "EN"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}

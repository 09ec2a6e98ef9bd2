/*
 * Robolectric runs RecomUpdater.onHandleIntent against a StubServer, with five packages installed
 * on the shadow package manager, and checks what it stores and reports. The method preference
 * picks the ranking: 9 ranks catalogue apps by shared concepts and 0 picks at random. Results land
 * in APPSFORYOULIST as three-digit ids joined together, with the method echoed in
 * APPSFORYOUMETHOD. Each run posts one report to the server.
 */
package com.rennenia.applib.recom;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.logic.Settings;
import com.rennenia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RecomUpdaterTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Settings.getPreferences(app);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the test thread, so anything the updater starts that way finishes
        // within the call.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String[] installed = {"com.example.gardenjournal", "com.example.chessclock", "com.example.tidetables",
                "com.example.insectguide", "com.example.calculator"};
        for (int i = 0; i < installed.length; i++) {
            PackageInfo pkg = new PackageInfo();
            pkg.packageName = installed[i];
            // firstInstallTime rises with the array index, from 1000 to 1004.
            pkg.firstInstallTime = 1000 + i;
            shadowOf(app.getPackageManager()).installPackage(pkg);
        }
        // The server starts after the packages are installed and is stopped in tearDown even when
        // a test fails.
        server = new StubServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void ranksCatalogueAppsByTheConceptsOfInstalledApps() throws Exception {
        prefs.edit().putInt("method", 9).commit();
        // onHandleIntent is called directly, so the ranking runs on the test thread before the
        // assertions.
        Robolectric.buildService(RecomUpdater.class).create().get().onHandleIntent(new Intent());
        // bug collector (insects, nature) first; word bridge shares no concept
        assertEquals("006004002001003", prefs.getString("APPSFORYOULIST", ""));
        assertEquals(9, prefs.getInt("APPSFORYOUMETHOD", -1));
        JSONObject report = server.recomReports.get(0);
        assertEquals(9, report.getInt("Method"));
        assertEquals(5, report.getInt("Matching"));
        assertEquals(6, report.getJSONArray("AppsRanks").getJSONObject(0).getInt("AppId"));
        // After ranking, the updater starts A4UDownloader as a service.
        assertEquals(A4UDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void randomMethodTakesAllAppsOfASmallCatalogue() {
        prefs.edit().putInt("method", 0).commit();
        Robolectric.buildService(RecomUpdater.class).create().get().onHandleIntent(new Intent());
        // Only the length is checked: 18 characters is six three-digit ids, which is every app of
        // the catalogue.
        assertEquals(6 * 3, prefs.getString("APPSFORYOULIST", "").length());
        // One report is posted for the single run in this test.
        assertEquals(1, server.recomReports.size());
    }
}

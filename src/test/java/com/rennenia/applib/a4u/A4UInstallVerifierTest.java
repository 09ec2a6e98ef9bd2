/*
 * Tests that an install started from A4U is checked by an alarm and reported to the server once
 * the package is present. The first test schedules a check with reportInstall and fires it before
 * the package exists, so a second alarm is set. It then installs the package and fires that second
 * alarm while the stub server runs. The report must arrive, nothing may remain stored and no alarm
 * may be left. The second test delivers the check intent directly and collects AsyncTasks in a
 * list, showing that the report is sent only when the background work runs.
 */
package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.rennenia.applib.logic.Settings;
import com.rennenia.stubserver.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class A4UInstallVerifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void laterInstallIsReportedToTheServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The Method in the reported action is checked against the APPSFORYOUMETHOD value of 3 set
        // here.
        Settings.getPreferences(app).edit().putInt("Feat", 1).putInt("APPSFORYOUMETHOD", 3).commit();
        A4UInstallVerifier.reportInstall(app, "com.example.flyswatter", "METHOD_A4U");
        fireNextAlarm();
        // not installed at the first check: a second one is set
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.flyswatter";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        StubServer server = new StubServer().start();
        try {
            fireNextAlarm();
        } finally {
            server.stop();
        }
        // Exactly one report reaches the server, even though two checks were fired.
        assertEquals(1, server.actionReports.size());
        JSONObject action = server.actionReports.get(0).getJSONArray("actions").getJSONObject(0);
        assertEquals(3, action.getInt("Method"));
        assertEquals("INSTALLED", action.getString("Action"));
        assertEquals("com.example.flyswatter", action.getString("Package"));
        assertNull(A4UDatabase.getActionReports(app));
        // The check that found the package sets no further alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void installCheckSendsItsReportOffTheMainThread() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Tasks are collected rather than run, so the assert before background.forEach can show
        // that onReceive itself sent nothing.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Settings.getPreferences(app).edit().putInt("Feat", 1).putInt("APPSFORYOUMETHOD", 3).commit();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.example.flyswatter";
        shadowOf(app.getPackageManager()).installPackage(pkg);
        StubServer server = new StubServer().start();
        try {
            new A4UInstallVerifier().onReceive(app, new Intent().putExtra("APP_PACKAGE", "com.example.flyswatter")
                    .putExtra("AD_METHOD", "METHOD_A4U").putExtra("SND_PKG", app.getPackageName()).putExtra("FIRST_TIME", "NOT"));
            // a receiver runs on the main thread, where a device allows no network call
            assertTrue(server.actionReports.isEmpty());
            background.forEach(Runnable::run);
        } finally {
            server.stop();
        }
        assertEquals(1, server.actionReports.size());
        // Once the collected work has run, the report is sent and nothing is left stored.
        assertNull(A4UDatabase.getActionReports(app));
    }

    private void fireNextAlarm() {
        // Idling the main looper after firing lets the main-thread work set off by the alarm
        // finish before the test goes on.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }
}

package com.rennenia.applib.a4u;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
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

@RunWith(RobolectricTestRunner.class)
public class A4UInstallVerifierTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Test
    public void laterInstallIsReportedToTheServer() throws Exception {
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
        assertEquals(1, server.actionReports.size());
        JSONObject action = server.actionReports.get(0).getJSONArray("actions").getJSONObject(0);
        assertEquals(3, action.getInt("Method"));
        assertEquals("INSTALLED", action.getString("Action"));
        assertEquals("com.example.flyswatter", action.getString("Package"));
        assertNull(A4UDatabase.getActionReports(app));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private void fireNextAlarm() {
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
    }
}

/*
 * Robolectric checks how AppLibConfig resolves the country code and the app name. The country code
 * is looked up when the field is null: with no server running it comes back as EN, and with a
 * StubServer running it is DE. The name test swaps the application's label fields for a literal
 * label and restores them afterward.
 */
package com.rennenia.applib.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.rennenia.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppLibConfigCountryTest {

    @Test
    public void countryComesFromTheCallersIpOrStaysEnOffline() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the instance is kept across tests, so each lookup starts from an unknown code
        AppLibConfig config = AppLibConfig.getInstance(RuntimeEnvironment.getApplication());
        // Clearing the field forces a lookup, and with nothing listening the result is EN.
        config.countryCode = null;
        assertEquals("EN", config.getCountryCode());
        StubServer server = new StubServer().start();
        try {
            // Cleared again so this call looks the code up anew while the stub server runs.
            config.countryCode = null;
            assertEquals("DE", config.getCountryCode());
        } finally {
            server.stop();
        }
    }

    @Test
    public void appNameComesFromALiteralManifestLabel() {
        AppLibConfig config = AppLibConfig.getInstance(RuntimeEnvironment.getApplication());
        // The context is read by reflection from the field named context, and its ApplicationInfo
        // is then changed in place.
        ApplicationInfo app = ((Context) ReflectionHelpers.getField(config, "context")).getApplicationInfo();
        int labelRes = app.labelRes;
        // With labelRes at 0, nonLocalizedLabel is the only label source left.
        app.labelRes = 0;
        app.nonLocalizedLabel = "Swatter";
        try {
            assertEquals("Swatter", config.getAppName());
        } finally {
            // Restored so that later tests sharing this ApplicationInfo see the original label.
            app.labelRes = labelRes;
            app.nonLocalizedLabel = null;
        }
    }
}

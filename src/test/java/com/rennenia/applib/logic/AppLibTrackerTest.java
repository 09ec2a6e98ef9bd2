/*
 * Robolectric checks that screen views and events reach the tracker's recorded hits list only
 * while analytics is on. Screen is a minimal BaseActivity passing 0 as its feature argument, so
 * building it records a screen hit under its class name.
 */
package com.rennenia.applib.logic;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.rennenia.applib.activity.BaseActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLibTrackerTest {

    public static class Screen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            initActivityWithFeatures(savedInstanceState, 0);
        }
    }

    @Test
    public void screensAndEventsReachAnalyticsOnlyWhileItIsOn() {
        Context app = RuntimeEnvironment.getApplication();
        List<Map<String, String>> hits = AppLibTracker.getInstance(app).getTracker(AppLibTracker.TrackerName.APP_TRACKER).hits;
        // Emptied first so that indexes 0 and 1 below count only this test's hits.
        hits.clear();
        Settings.setAnalyticsEnabled(app, true);
        ActivityController<Screen> screen = Robolectric.buildActivity(Screen.class).setup();
        assertEquals("Screen", hits.get(0).get("screenName"));
        // After analytics is switched off, the second hit is an AnalyticsOFF event. Building
        // another Screen then adds nothing, which leaves two hits.
        Settings.setAnalyticsEnabled(app, false);
        screen.pause().stop();
        assertEquals("AnalyticsOFF", hits.get(1).get("action"));
        Robolectric.buildActivity(Screen.class).setup();
        assertEquals(2, hits.size());
    }
}

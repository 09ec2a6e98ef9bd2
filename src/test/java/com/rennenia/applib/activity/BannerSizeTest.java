/*
 * Checks, in landscape, that each of the three activity bases sizes its banner to the full screen
 * width and 90 dp high. getAdSize is not public, so it is called by reflection, and the width and
 * height fields of its result are read the same way.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BannerSizeTest {

    /**
     * An empty subclass lets BaseFragmentActivity be built as an activity of its own.
     */
    public static class FragmentScreen extends BaseFragmentActivity {
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeBannerSpansTheScreenWidthAt90dpHigh() {
        for (Class<? extends Activity> screenClass : new Class[] {BaseActivity.class, FragmentScreen.class, ExitDialogTest.CompatScreen.class}) {
            Activity screen = Robolectric.buildActivity(screenClass).setup().get();
            Object size = ReflectionHelpers.callInstanceMethod(screen, "getAdSize");
            assertEquals(screen.getResources().getDisplayMetrics().widthPixels, (int) ReflectionHelpers.getField(size, "width"));
            // 90 dp in pixels is 90 × density, truncated to an int; a density of 2 gives 180.
            assertEquals((int) (90 * screen.getResources().getDisplayMetrics().density), (int) ReflectionHelpers.getField(size, "height"));
        }
    }
}

/*
 * Robolectric inflates every layout in the app's R.layout class under a full-screen framework
 * theme. It fails on the first layout that throws, naming that layout in the error.
 */
package com.rennenia.game.antimosquito;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zanzaragames.antimosquito.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_NoTitleBar_Fullscreen);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Fields are found by reflection, and getInt(null) reads each static resource id.
        for (Field layout : R.layout.class.getFields()) {
            // The support libraries' own layouts share this R class; they need their own themes.
            if (layout.getName().matches("(abc|notification|select_dialog|support)_.*")) {
                continue;
            }
            try {
                // The FrameLayout parent supplies layout params, while passing false keeps the
                // inflated view from being attached to it.
                assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(context), false));
            } catch (RuntimeException e) {
                // The original exception is kept as the cause, with the layout name added to the
                // message.
                throw new AssertionError("layout " + layout.getName(), e);
            }
        }
    }
}

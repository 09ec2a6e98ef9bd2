package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rennenia.applib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BaseActivitySplashAdTest {

    /**
     * A launcher screen with the splash (256) and splash ad (512) features, and the matching
     * "Feat" bits (8, 4) on by default.
     */
    public static class SplashScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            initActivity(savedInstanceState, 256 | 512, 0, 8 | 4);
        }
    }

    /** Starts the screen from the launcher and runs the splash up to the ad request at 600 ms. */
    private SplashScreen launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashScreen activity = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    @Test
    public void splashAdShowsAndClosingItRevealsContent() throws InterruptedException {
        SplashScreen activity = launch();
        View content = activity.findViewById(R.id.j);
        WebView webView = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "adLoader"), "webView");
        // The SDK fetches the ad on its own thread, then loads the page on the main looper.
        for (int i = 0; i < 500 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Robolectric's WebView loads nothing, so the test reports the page load as a WebView does.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());

        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        assertNotEquals(View.VISIBLE, content.getVisibility());

        View closeButton = ((ViewGroup) webView.getParent()).getChildAt(1);
        closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ad.isShowing());
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    /** A launcher screen with the plain splash (256, "Feat" 8) and no splash ad. */
    public static class PlainSplashScreen extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            initActivity(savedInstanceState, 256, 0, 8);
        }
    }

    @Test
    public void plainSplashAsksForItsInterstitialOnceTheLogoHasLeft() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        PlainSplashScreen activity = Robolectric.buildActivity(PlainSplashScreen.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
    }

    @Test
    public void offlineSplashAdFailsAndContentStillAppears() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashScreen activity = launch();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.j).getVisibility());
    }
}

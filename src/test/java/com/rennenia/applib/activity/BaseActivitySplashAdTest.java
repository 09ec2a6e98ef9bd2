/*
 * Tests the launcher splash and the splash ad that BaseActivity, BaseFragmentActivity and
 * BaseAppCompatActivity can show, and also SplashAd on its own. Screen subclasses pass their
 * feature bits to each base's init method. The tests start them with a launcher intent and advance
 * the main looper clock to the moment they check. The ad SDK fetches on its own thread and
 * Robolectric's WebView loads nothing, so tests poll the looper until a URL is recorded and then
 * call the WebViewClient callbacks by hand. The checks cover the ad dialog and content visibility,
 * failure reports and retries, app links, and receiver cleanup.
 */
package com.rennenia.applib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvavel.adsdk.browser.AdError;
import com.dalvavel.adsdk.browser.SplashAd;
import com.dalvavel.adsdk.browser.SplashListener;
import com.rennenia.applib.R;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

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
        // idleFor moves the looper clock forward by 600 ms and runs everything due by then,
        // including the ad request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return activity;
    }

    @Test
    public void splashAdShowsAndClosingItRevealsContent() throws InterruptedException {
        SplashScreen activity = launch();
        View content = activity.findViewById(R.id.j);
        // Both adLoader and its webView are private, so reflection reaches the WebView that the ad
        // loads into.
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
        // While the ad dialog is up, the content is not visible.
        assertNotEquals(View.VISIBLE, content.getVisibility());

        // The close button is taken as the WebView's sibling at index 1 in the same parent.
        View closeButton = ((ViewGroup) webView.getParent()).getChildAt(1);
        closeButton.performClick();
        // Idling lets whatever the click posted take effect before the checks.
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
        // After 300 ms of looper time the interstitial field must be set. Only its presence is
        // checked, not whether it loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNotNull(ReflectionHelpers.getField(activity, "interstitialAd"));
    }

    @Test
    public void offlineSplashAdFailsAndContentStillAppears() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how offline is set up here.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        SplashScreen activity = launch();
        // Idling runs the failed request through: no dialog may have been shown, and the content
        // must still become visible.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.j).getVisibility());
    }

    /** Keeps what a splash ad reports, in order; failures come from the request's own thread. */
    private static class Reports implements SplashListener {
        /**
         * A CopyOnWriteArrayList is used because onFailed can add from the request's thread while
         * the test thread reads the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        @Override
        public void onLoaded(SplashAd visualAd) {
            calls.add("loaded");
        }

        @Override
        public void onFailed(SplashAd visualAd, AdError error) {
            calls.add(error.name());
        }
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // The same polling as in the first test, but with the stop condition passed in. After
        // about 5 s it returns quietly and leaves the following assert to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Requests a splash ad on a plain screen and waits until its page is being loaded. */
    private static SplashAd requested(Activity activity, Reports reports) throws InterruptedException {
        SplashAd ad = new SplashAd(activity, "key", reports, true, false, false);
        ad.requestAd();
        WebView webView = ReflectionHelpers.getField(ad, "webView");
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return ad;
    }

    private static void setNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no network at all. Otherwise this builds an available Wi-Fi NetworkInfo whose
        // detailed state has the same name; for example, CONNECTED maps to
        // DetailedState.CONNECTED.
        shadowOf(connectivity).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void failedPageIsNoAdButItsRetryIs() throws InterruptedException {
        Reports reports = new Reports();
        WebView webView = ReflectionHelpers.getField(requested(Robolectric.buildActivity(Activity.class).setup().get(), reports), "webView");
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A WebView finishes a page that failed, too.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "about:blank");
        // Only one failure is reported for the error plus the page finish that follows it, and a
        // failed page never counts as loaded.
        client.onPageFinished(webView, "about:blank");
        assertEquals("[ERROR_CREATING_VISUAL_AD]", reports.calls.toString());

        // Within 30 s of looper time a retry is due. That retry's page finishing without an error
        // is reported as loaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        client.onPageFinished(webView, "about:blank");
        assertEquals("[ERROR_CREATING_VISUAL_AD, loaded]", reports.calls.toString());
    }

    @Test
    public void closedAdRetriesNoMore() throws InterruptedException {
        Reports reports = new Reports();
        SplashAd ad = requested(Robolectric.buildActivity(Activity.class).setup().get(), reports);
        WebView webView = ReflectionHelpers.getField(ad, "webView");
        shadowOf(webView).getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "host not found", "about:blank");
        // Dismissing after the failure and then idling offline for two minutes brings no further
        // report, so the dismiss ended the retries.
        ad.dismiss();
        setNetwork(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals("[ERROR_CREATING_VISUAL_AD]", reports.calls.toString());
    }

    @Test
    public void requestAfterAFailedOneLoadsTheAd() throws InterruptedException {
        // While the network is still connecting the request starts but brings back no ad.
        setNetwork(NetworkInfo.State.CONNECTING);
        Reports reports = new Reports();
        SplashAd ad = new SplashAd(Robolectric.buildActivity(Activity.class).setup().get(), "key", reports, true, false, false);
        ad.requestAd();
        // This waits for the first report, which comes from the request's own thread.
        await(() -> !reports.calls.isEmpty());
        assertEquals("[RECEIVED_DATA_IS_INCORRECT]", reports.calls.toString());

        setNetwork(NetworkInfo.State.CONNECTED);
        // A second requestAd on the same object, now connected, gets as far as loading about:blank
        // into the WebView.
        ad.requestAd();
        WebView webView = ReflectionHelpers.getField(ad, "webView");
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void appLinkLeavesTheAdForItsApp() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WebView webView = ReflectionHelpers.getField(requested(activity, new Reports()), "webView");
        // A market: link is taken over, returning true, and is opened as a new activity with that
        // link as its data.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=a.b"));
        assertEquals("market://details?id=a.b", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** The same splash and splash ad on the other two bases. */
    public static class FragmentSplashScreen extends BaseFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The same feature bits as SplashScreen, passed through this base's own init method.
            setupActivity(savedInstanceState, 256 | 512, 0, 8 | 4);
        }
    }

    public static class CompatSplashScreen extends BaseAppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is set before init, since an AppCompat activity needs one.
            setTheme(R.style.Theme_AppCompat);
            initActivityWithFeatures(savedInstanceState, 256 | 512, 0, 8 | 4);
        }
    }

    @Test
    public void screensClosedDuringTheSplashRegisterNoReceiver() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The count is taken first, so only receivers left behind by these screens can change it.
        int receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
        for (Class<? extends Activity> screen : List.of(SplashScreen.class, FragmentSplashScreen.class, CompatSplashScreen.class)) {
            // Each screen goes through its whole lifecycle at once, while its splash is still
            // pending.
            Robolectric.buildActivity(screen, launcher).setup().pause().stop().destroy();
        }
        // 3700 ms lets every timer the splashes had queued run after the screens are gone, and
        // none of them may leave a receiver registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3700));
        assertEquals(receivers, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
    }

    private View compatContentAfterSplashAd() {
        // AsyncTasks run in place, so the splash ad work completes within the 600 ms idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        CompatSplashScreen screen = Robolectric.buildActivity(CompatSplashScreen.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        return screen.findViewById(R.id.j);
    }

    @Test
    public void compatSplashAdDialogOnceClosedRevealsContent() {
        View content = compatContentAfterSplashAd();
        // Without an app to show, the front dialog closes itself at once.
        assertTrue(ShadowDialog.getLatestDialog() instanceof FrontApp4YouDialog);
        // Once the dialog has closed, the content is visible.
        assertEquals(View.VISIBLE, content.getVisibility());
    }

    @Test
    public void offlineCompatSplashAdStillRevealsContent() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // When offline, the compat base still ends with its content visible.
        assertEquals(View.VISIBLE, compatContentAfterSplashAd().getVisibility());
    }
}

/*
 * Provides a base activity that puts each subclass's content inside a library layout and switches
 * its extras on or off using two bit masks: launchFlags, passed in at creation, and features, read
 * from the "Feat" preference. Subclasses must start through initActivity or
 * initActivityWithFeatures, which also runs the parent onCreate. On a launcher start, a splash
 * runs timed steps on the shared handler before registerReceivers wires game sign-in, the store,
 * the broadcast receiver and the side menu. Each content change rebuilds the banner, and
 * soundEnabled decides whether pause, stop and destroy stop the background sound.
 */
package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.d.a.a.a.b.a;
import com.rennenia.applib.R;
import com.rennenia.applib.a4u.A4UDownloader;
import com.rennenia.applib.a4u.AdProvider;
import com.rennenia.applib.billing.BillingHelper;
import com.rennenia.applib.billing.BillingHelper.BillingEventsListener;
import com.rennenia.applib.fa4u.FrontApp4YouDialog;
import com.rennenia.applib.logic.AppLibConfig;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.recom.ActionReport;
import com.rennenia.applib.recom.RecomUpdater;
import com.rennenia.applib.sidemenu.ApplibSideMenuAdapter;
import com.rennenia.applib.sidemenu.ApplibSideMenuHeader;
import com.rennenia.applib.sidemenu.ApplibSideMenuHeaderViewHolder;
import com.rennenia.applib.sidemenu.ApplibSideMenuItem;
import com.rennenia.applib.utils.SkuDetails;
import com.rennenia.games.basegameutils.GameHelper;
import com.rennenia.games.basegameutils.GameHelper.GameHelperListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.plus.PlusOneButton;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.browser.SplashInterstitial;

import java.io.IOException;

/**
 * Parent class for the library's activities
 */
public class BaseAppCompatActivity extends AppCompatActivity {

    /**
     * Gates logDebug output, and is passed to the game helper's debug log when that helper is
     * created.
     */
    protected boolean debugMode;

    /**
     * Container with id R.id.j that the overridden setContentView methods fill; the splash flow or
     * the non-splash path makes it visible.
     */
    protected View rootView;

    /**
     * Created lazily by getGameHelper and only for activities implementing GameHelperListener, so
     * onStart, onStop and onActivityResult check it for null before use.
     */
    protected GameHelper gameHelper;

    /**
     * While false, onPause, onStop and onDestroy leave the background sound playing; dialog, share
     * and rate paths clear it, and restart, start and resume set it again.
     */
    protected boolean soundEnabled = true;

    /**
     * Set to false at the start of initialization and back to true once receivers are registered;
     * while false, onBackPressed ignores the back key.
     */
    protected boolean initialized = true;

    /**
     * Mirrors the last focus change; onResume starts background sound only while the window has
     * focus.
     */
    protected boolean windowFocused = true;

    /**
     * One-shot request that onPostResume consumes by clearing it and scheduling hideSplashDelayed;
     * the splash timers and non-splash paths raise it.
     */
    protected boolean showAdOnResume = false;

    protected boolean soundRequired = false;

    /**
     * Bit mask tested by hasFlag; the default 1 enables only the banner bit until
     * initActivityWithFeatures stores the caller's value.
     */
    private int launchFlags = 1;

    /**
     * Fallback used when the "Feat" preference is absent; it stays 0 unless a subclass assigns it
     * before initActivity reads it.
     */
    int defaultFeatures;

    private ApplibSideMenuAdapter sideMenuAdapter;

    private ApplibSideMenuHeaderViewHolder sideMenuHeaderHolder;

    /**
     * Only dismissDialog reads it, dismissing the dialog if it is showing and then clearing the
     * field.
     */
    private Dialog dialog;

    protected boolean debugAd = false;

    /**
     * Image ad with id R.id.a, used in place of or next to the banner; clicking it opens the store
     * page when online, and it is hidden after a purchase.
     */
    ImageView adImage;

    /**
     * Set by initVendorHelper when the store type is 1; loadVendorData, buyVendorItem and
     * releaseVendorHelper skip their work while it is null.
     */
    a vendorHelper = null;

    /**
     * Set by loadVendorInterstitial and dismissed in onDestroy if present.
     */
    private SplashInterstitial vendorAd;

    ProgressDialog progressDialog;

    BillingHelper billingHelper;

    InterstitialAd interstitialAd;

    /**
     * Cached banner size from getAdSize, computed once for each activity instance.
     */
    private com.dalvavel.adsdk.AdSize2 adSize;

    /**
     * Raised by every ad load callback in this class: the banner, both interstitial kinds.
     */
    boolean adLoaded;

    /**
     * Starts at 0, so with back-press exit enabled, the first press is far more than 2000 ms after
     * it and shows the toast.
     */
    private long lastBackPressTime;

    /**
     * Passed to GameHelper when it is constructed, so it must be set before getGameHelper first
     * runs.
     */
    protected int screenType = 1;

    /**
     * Non-null only after registerReceivers, which lets onDestroy skip unregistering for an
     * activity that never reached registration.
     */
    private BaseActivityReceiver actionReceiver;

    private DrawerLayout drawerLayout;

    /**
     * Either the footer found in the layout or one inflated and added to the side menu list.
     */
    private View sideMenuFooter;

    /**
     * Tracker Google Analytics
     */
    private AppLibTracker tracker;

    /**
     * Created in initActivityWithFeatures on the main thread; every splash step and the delayed
     * onResume are posted here, so onDestroy can drop them all at once.
     */
    private Handler handler;

    /**
     * Library configuration; most getters below fall back to fixed values when it is null, and the
     * a4u_config_updated broadcast reloads it.
     */
    private AppLibConfig config;

    /**
     * Lazily filled cache behind getPreferences.
     */
    private SharedPreferences preferences;

    /**
     * Called when the activity is first created.
     */
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Default entry point with launch flags 1 (banner only) and screen type 1; the parent
        // onCreate runs inside initActivityWithFeatures, which is why the missing-super lint check
        // is suppressed.
        initActivity(savedInstanceState, 1, 1);
    }

    /**
     * Order matters here: the parent onCreate runs first, then features, screen type and config
     * are set, then the base layout is installed, and only after that can rootView and the splash
     * view be found.
     */
    protected void initActivityWithFeatures(Bundle savedInstanceState, int newLaunchFlags, int screenType, int features) {
        super.onCreate(savedInstanceState);
        // Blocks back-key handling until one of the paths below has registered receivers.
        initialized = false;
        launchFlags = newLaunchFlags;

        defaultFeatures = features;
        // prepare handler for delayed messages
        handler = new Handler();

        // Reads stored feature bits, falling back to defaultFeatures; onStart reads them again, so
        // stored changes apply on each start.
        this.features = getPreferences().getInt("Feat", defaultFeatures);

        setScreenType(screenType);

        config = AppLibConfig.getInstance(getApplicationContext());

        // Uses the parent method because this class's overrides inflate into rootView, which does
        // not exist until this layout is installed.
        super.setContentView(R.layout.p);

        rootView = findViewById(R.id.j);

        // Only launches carrying the launcher category go through the splash or front-ad logic;
        // every other start shows the content at once.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isSplashEnabled()) {
                // The splash fades in over 300 ms; at 600 ms setup finishes and the front ad is
                // requested, and showAdOnResume is raised at 3000 ms as a fallback.
                if (shouldShowSplashAd()) { // interstitial splash
                    // show full screen splash and just fade in
                    AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                    fadeIn.setDuration(300L);
                    // Keeps the splash at full opacity after the 300 ms fade ends instead of
                    // snapping back.
                    fadeIn.setFillAfter(true);
                    findViewById(R.id.L).startAnimation(fadeIn);

                    // start interstitial loading after some delay
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Registration waits for the 600 ms step, so the store, game sign-in
                            // and side menu are not set up while the splash fades in.
                            registerReceivers();
                            initialized = true;
                            // Passing true makes showFrontAd call hideSplash once the front dialog
                            // lookup finishes, or at once when offline or purchased.
                            showFrontAd(true);
                        }
                    }, 600L);

                    // finish the splash screen if the interstitial did not show in time
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Raising the flag does nothing by itself; it takes effect at the next
                            // onPostResume, which schedules the post-splash onResume.
                            showAdOnResume = true;
                        }
                    }, 3000L);
                } else { // rotating icon first
                    // play rotation animation, then trigger splash hiding
                    AnimationSet set = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.a);
                    // The loaded resource is cast to AnimationSet, so R.anim.a must define a set;
                    // the listener hides the splash view when the rotation finishes.
                    set.setAnimationListener(new AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.L).setVisibility(View.GONE);
                            // trigger show ad in case if there is some delays
                            showAdOnResume = true;
                        }
                    });
                    findViewById(R.id.L).startAnimation(set);
                    // trigger loading init process further
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Content is revealed after 300 ms while the rotation animation is
                            // still playing on the splash view above it.
                            rootView.setVisibility(View.VISIBLE);
                            registerReceivers();
                            initialized = true;
                            showAdOnResume = true;
                        }
                    }, 300L);
                }
                // in case if there are no events from animation or interstitial
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // Last fallback at 3700 ms, covering both branches when neither the
                        // animation end nor the front ad raised the flag.
                        showAdOnResume = true;
                    }
                }, 3700L);
            } else {
                // splash is off, only the ad may be shown
                if (shouldShowSplashAd()) {
                    // With the splash off, showFrontAd(true) still routes through hideSplash,
                    // which shows the front dialog over the content or schedules the post-splash
                    // onResume.
                    showFrontAd(true);
                } else {
                    showAdOnResume = true;
                }

                // The content is made visible here right away as well, whatever the asynchronous
                // front-ad lookup later decides.
                rootView.setVisibility(View.VISIBLE);
                registerReceivers();
                initialized = true;
            }
        } else {
            // no splash when not started from the launcher
            rootView.setVisibility(View.VISIBLE);
            // Non-launcher starts register at once and request the post-splash onResume at the
            // first onPostResume.
            registerReceivers();
            initialized = true;
            showAdOnResume = true;
        }
    }

    /**
     * Uses the current defaultFeatures as the feature fallback, which is 0 unless a subclass
     * assigned it first.
     */
    protected void initActivity(Bundle savedInstanceState, int newLaunchFlags, int screenType) {
        initActivityWithFeatures(savedInstanceState, newLaunchFlags, screenType, defaultFeatures);
    }

    /**
     * Runs once per activity, from a splash timer or directly during init, and sets up sound, game
     * sign-in, the store, the broadcast receiver and the side menu, in that order.
     */
    final void registerReceivers() {

        if (this instanceof IBackgroundSoundActivity) {
            // Registers the sound resource before any onResume or focus change tries to play it.
            Settings.setBackgroundSound(((IBackgroundSoundActivity) this).getSoundResId());
        }

        soundEnabled = true;

        // if this activity listens for games sign in, initialize the game helper
        if (this instanceof GameHelperListener) {
            if (gameHelper == null)
                getGameHelper();
            // Auto-connect on start happens only if onStop recorded a signed-in state last time;
            // the flag defaults to false.
            boolean signInInProcess = this.getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE).getBoolean("GooglePlusLoggedIN",
                    false);

            // Connect-on-start has to be configured before setup, because setup receives the
            // listener that reacts to the connection.
            gameHelper.setConnectOnStart(signInInProcess);

            gameHelper.setup((GameHelperListener) this);
        }

        // Launch bit 4 enables the store: connectStore builds the billing helper or the vendor
        // helper, depending on the store type.
        if (hasFlag(4)) {
            connectStore();
        }

        // A4UCLOSING is added to the filter but matches none of the receiver's branches, so
        // receiving it changes nothing.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        filter.addAction("SHARE_SELECTED");
        filter.addAction("RATE_US_CLICKED");
        filter.addAction("a4u_config_updated");

        actionReceiver = new BaseActivityReceiver(this);
        registerReceiver(actionReceiver, filter);

        // Needs the drawer with id R.id.q in the base layout, because setupSideMenu uses it
        // without a null check.
        setupSideMenu();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Must not run before initActivityWithFeatures, because rootView is null until then; the
        // banner is rebuilt because the new content may hold the banner container or the ad image.
        ViewGroup group = (ViewGroup) rootView;
        group.removeAllViewsInLayout();
        getLayoutInflater().inflate(layoutResID, group, true);
        setupAdBanner();
    }

    @Override
    public void setContentView(View view) {
        // Same as the resource variant, but adds a ready-made view, removing earlier children
        // first.
        ViewGroup group = (ViewGroup) rootView;
        group.removeAllViews();
        group.addView(view);
        setupAdBanner();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Keeps the caller's layout params when the view is placed inside rootView.
        ViewGroup group = (ViewGroup) rootView;
        group.removeAllViews();
        group.addView(view, params);
        setupAdBanner();
    }

    /**
     * Setup for the banner ad activated by connection state or ad image
     * activated by state of purchase
     * <p/>
     * overriding activities could select different ad type of banner or none
     */
    protected void setupAdBanner() {
        // Only with launch bit 1: online it builds a live banner; offline it tells adListener
        // about the fixed code 8960 and falls back to the static ad image.
        if (hasFlag(1)) {

            if (isConnected()) {
                setupBannerAd();
            } else {
                if (adListener != null)
                    adListener.onAdFailedToLoad(8960);

                // The offline path dereferences the image without a null check, so R.id.a must
                // exist in the layout whenever the banner bit is set.
                adImage = (ImageView) findViewById(R.id.a);
                if (!isPurchased() && !shouldHideAdImage()) {
                    // Store type 0 keeps the image from the layout; any positive type swaps in the
                    // config's icon resource.
                    if (getStoreType() > 0)
                        adImage.setImageResource(getAdImageRes());
                } else {
                    adImage.setVisibility(View.GONE);
                }

                adImage.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Connectivity is checked again at click time, because it may have changed
                        // since the banner was set up.
                        if (isConnected())
                            openStorePage();
                        else
                            showNoConnectionDialog();

                    }
                });
            }

        }
    }

    @Override
    protected void onRestart() {
        // Returning from the background re-enables sound stopping before the rest of the restart
        // runs.
        soundEnabled = true;
        super.onRestart();
    }

    /**
     * Calls parent activity onStart() method. In addition the screen is
     * tracked when analytics are enabled
     */
    @Override
    protected void onStart() {
        // Launch bit 4: on the first start with a splash, registerReceivers has not yet created
        // the helper, so the null checks inside make this a no-op until the next start.
        if (hasFlag(4)) {
            connectBillingOnStart();
        }

        if (gameHelper != null) {
            gameHelper.onStart(this);
        }

        soundEnabled = true;

        // The second argument true is the default used when no analytics setting is stored; a
        // created tracker stays for later onStop checks.
        if (Settings.isAnalyticsEnabled(this, true)) {
            tracker = AppLibTracker.getInstance(this);

            tracker.trackScreen(this);
        }

        super.onStart();

        // Feature bits are read again here so recommendations, dialogs and splash options follow
        // the stored value.
        features = getPreferences().getInt("Feat", defaultFeatures);

        // Every start sends an action report while recommendations are enabled by launch bit 128
        // and feature bit 1 and the device is online.
        if (isRecomEnabled() && isConnected()) {
            // initialize recommendations generation
            ActionReport action = new ActionReport(this);
            action.send();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Launch bit 2: run() is called directly rather than start(), so the search of the decor
        // view tree runs synchronously on the calling thread.
        if (hasFlag(2)) {

            new Thread(new Runnable() {

                @Override
                public void run() {
                    // show google plus buttons
                    initGooglePlusViews(getDecorView(), true);
                }
            }).run();
        }
        if (hasFlag(1)) {
            // Launch bit 1: resumes the banner view that is currently the first child of the
            // container.
            resumeAds();
        }
        // Sound starts only with focus and no mute; when focus arrives later, onWindowFocusChanged
        // starts it instead.
        if (windowFocused && !Settings.isSoundMuted(this)) {
            // in case if sound is turned on let's play it
            if (this instanceof IBackgroundSoundActivity) {
                Settings.playBackgroundSound(this, ((IBackgroundSoundActivity) this).getSoundResId());
            }
        }

        soundEnabled = true; // odblokaj dzwiek
    }

    protected View getDecorView() {
        return getWindow().getDecorView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Clears the flag before scheduling, so each request causes exactly one delayed onResume
        // even if resume happens again.
        if (showAdOnResume) {
            showAdOnResume = false;
            hideSplashDelayed();
        }
    }

    /**
     * Walks the view tree depth-first looking for a RelativeLayout with id R.id.H; on a match it
     * does not search that layout's children.
     */
    protected boolean initGooglePlusViews(View view, boolean enabled) {
        boolean googlePlusInitialized = false;
        if (view.getId() == R.id.H && view instanceof RelativeLayout) {
            RelativeLayout layout = (RelativeLayout) view;
            // google plus button is found
            if (enabled) {
                // add the plus one button if possible
                PlusOneButton oneButton = null;
                // Reuses an existing PlusOneButton at child index 1, so repeated resumes do not
                // add more buttons.
                if (layout.getChildCount() > 1 && layout.getChildAt(1) instanceof PlusOneButton) {
                    // there is a plusOneButton there already
                    oneButton = (PlusOneButton) layout.getChildAt(1);
                } else {
                    try {
                        // A failing constructor is swallowed, leaving oneButton null, and then no
                        // initialization is posted.
                        oneButton = new PlusOneButton(this);
                        layout.addView(oneButton);

                    } catch (Exception e) {
                        // still not generated ;-)
                    }
                }
                if (oneButton != null) {
                    // Initialization is posted to the UI thread because the button reads the store
                    // URL and updates its own view.
                    runOnUiThread(new InitGooglePlus(oneButton));
                }
            } else {
                // show our own button
                Button button = (Button) view.findViewById(R.id.K);
                button.setVisibility(View.VISIBLE);
                if (isConnected()) {
                    button.setBackgroundResource(R.drawable.l);
                } else {
                    button.setBackgroundResource(R.drawable.k);
                }
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showNoConnectionDialog();
                    }
                });
            }
            googlePlusInitialized = false;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = group.getChildAt(i);
                if (initGooglePlusViews(child, enabled)) {
                    googlePlusInitialized = true;
                }
            }
        }
        return googlePlusInitialized;
    }

    protected String getDefaultTitle() {
        return getString(R.string.o);
    }

    @Override
    protected void onPause() {
        // Launch bit 1: pauses the banner before the parent pause; sound is stopped unless a
        // dialog or share path cleared soundEnabled.
        if (hasFlag(1)) {
            pauseAds();
        }
        if (soundEnabled) {
            Settings.stopBackgroundSound();
            logDebug("onStop - Sound");
        }

        super.onPause();
    }

    @Override
    protected void onStop() {

        // Store connections are released on every stop and rebuilt through connectBillingOnStart
        // on the next start.
        if (hasFlag(4))
            disconnectStore();

        if (soundEnabled) {
            Settings.stopBackgroundSound();
            logDebug("onStop - Sound");
        }

        if (gameHelper != null) {
            // The sign-in state is saved before gameHelper.onStop, so the next registerReceivers
            // can choose whether to connect on start.
            SharedPreferences preferences = this.getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE);

            SharedPreferences.Editor prefEditor = preferences.edit();
            prefEditor.putBoolean("GooglePlusLoggedIN", gameHelper.isSignedIn());
            prefEditor.apply();

            gameHelper.onStop();
        }
        // A tracker exists only if analytics were on at some start; while they are now off, every
        // stop sends one more AnalyticsOFF event.
        if (tracker != null && !Settings.isAnalyticsEnabled(this, true)) {
            tracker.sendEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Splash steps still pending are dropped, so none of them runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // Unregisters only when registerReceivers ran, because unregistering a receiver that was
        // never registered throws.
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
        if (soundEnabled) {
            Settings.stopBackgroundSound();
        }
        // Dismisses a vendor interstitial that may still be on screen so it does not outlive the
        // activity.
        if (vendorAd != null) {
            vendorAd.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The assignment stores the new focus and tests it in one step; gaining focus restarts the
        // sound when unmuted, and losing focus stops nothing here.
        if (this.windowFocused = hasFocus) {
            if (!Settings.isSoundMuted(this)) {
                if (this instanceof IBackgroundSoundActivity) {
                    // w przeciwnym razie nie wznawiaj dzwiekow
                    Settings.playBackgroundSound(this.getApplicationContext(), ((IBackgroundSoundActivity) this).getSoundResId());
                }
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 986 and 987 are the ones the receiver uses for its BUY_ADBLOCK and
        // FINISH_REQUEST self-starts; success means RESULT_OK.
        super.onActivityResult(requestCode, resultCode, data);
        // check for games activities results and report it
        if (requestCode == 986 || requestCode == 987) {
            // handle connect logic;
            boolean success = resultCode == Activity.RESULT_OK;
            onGameResult(requestCode, success);
        }
        if (gameHelper != null) {
            gameHelper.onActivityResult(requestCode, resultCode, data);
        }
        // Billing results are forwarded only for store type 0, only with an existing helper, and
        // only when result data is present.
        if (getStoreType() == 0 && billingHelper != null && data != null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Priority order: blocked until initialized, then close an open drawer, then the rate
        // dialog, then the exit dialog, then the double-press toast, and finally the default back
        // action.
        if (!initialized) {
            // do not handle back in this activities so we are not loosing data
        } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            closeSideMenu();
        } else if (shouldShowRateDialog() && Settings.shouldShowRateDialog(getApplicationContext())) {
            // Clears soundEnabled so a pause or stop while the rate dialog is up leaves the
            // background sound playing.
            soundEnabled = false;
            Settings.showRateDialog(this, getStoreName(), getDefaultIconRes());
        } else if (shouldShowExitDialog()) {
            // Pressing back inside the exit dialog only dismisses it and leaves the activity in
            // place.
            new ExitDialog(this) {

                @Override
                public void onBackPressed() {

                    dismiss();
                }
            }.show();
        } else if (isBackPressExitEnabled() && System.currentTimeMillis() - lastBackPressTime >= 2000L) {
            lastBackPressTime = System.currentTimeMillis();
            showToast(getString(R.string.J), Toast.LENGTH_SHORT);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Override to true to require a second back press within 2000 ms before leaving.
     */
    protected boolean isBackPressExitEnabled() {
        return false;
    }

    protected void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    /**
     * The front dialog is requested only when online and not purchased; otherwise splashDialog is
     * cleared. With willResume set, hideSplash shows the dialog as soon as the task finishes, or
     * reveals the content at once when there is no dialog.
     */
    private void showFrontAd(final boolean willResume) {
        if (isConnected() && !isPurchased()) {
            // The task's result is stored in splashDialog on the main thread, where hideSplash
            // then decides whether a dialog exists.
            new GetFrontApp4You(this) {

                @Override
                protected void onPostExecute(FrontApp4YouDialog result) {
                    splashDialog = result;
                    if (willResume) {
                        hideSplash();
                    }
                }
            }.execute();
        } else {
            splashDialog = null;
            if (willResume) {
                hideSplash();
            }
        }
    }

    /**
     * Hands the front dialog from showFrontAd to hideSplash, and is cleared once the dialog is
     * shown.
     */
    FrontApp4YouDialog splashDialog = null;

    private boolean shouldShowSplashAd() {
        // Needs launch bit 512 plus feature bit 4 and no purchase; for example, features 4 with
        // launch flags 768 (256 plus 512) takes the interstitial splash branch.
        return hasFlag(512) && isInterstitialSplashEnabled();
    }

    private boolean isInterstitialSplashEnabled() {
        // Example: features 12 (4 plus 8) gives true until the ad-free state is stored.
        return (features & 4) == 4 && !isPurchased();
    }

    /**
     * With a dialog, it is shown over the splash, the splash image is dropped, and dismissing the
     * dialog reveals the content and schedules the post-splash work. If the activity is finishing,
     * the dialog is not shown and stays in the field. Without a dialog, content is revealed, the
     * splash view removed and the post-splash work scheduled.
     */
    final void hideSplash() {
        if (splashDialog != null && !isPurchased()) {
            // The dismiss listener reveals the content, which stays hidden behind the dialog up to
            // that point on the splash path.
            splashDialog.setOnDismissListener(new OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    rootView.setVisibility(View.VISIBLE);
                    hideSplashDelayed();
                }
            });
            if (!isFinishing()) {
                splashDialog.show();
                splashDialog = null;
            }
            // Clearing the drawable releases the splash image while the dialog covers the screen;
            // the splash view itself stays in the layout.
            View splash = findViewById(R.id.L);
            if (splash != null) {
                splash.clearAnimation();
                ((ImageView) splash).setImageDrawable(null);
            }
        } else {
            rootView.setVisibility(View.VISIBLE);

            View splash = findViewById(R.id.L);
            if (splash != null) {
                splash.clearAnimation();
                splash.setVisibility(View.GONE);
            }

            hideSplashDelayed();
        }
    }

    /**
     * Runs the post-splash work after a short delay
     */
    final void hideSplashDelayed() {
        // Calls this activity's onResume directly after 500 ms, running the banner resume, Google+
        // search and sound start again outside the normal lifecycle; onDestroy removes it if still
        // pending.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                onResume();
            }
        }, 500L);
    }

    /**
     * Stored feature bits: 1 recommendations, 2 exit dialog, 4 interstitial splash, 8 splash, 32
     * rate dialog.
     */
    int features;

    private boolean shouldShowExitDialog() {
        // Both launch bit 32 and feature bit 2 must be set, and the app must not be ad-free.
        return hasFlag(32) && isExitDialogEnabled();
    }

    protected final boolean isExitDialogEnabled() {
        // Example: features 6 (2 plus 4) enables the exit dialog until the premium purchase is
        // stored.
        return (features & 2) == 2 && !isPurchased();
    }

    protected final boolean shouldShowRateDialog() {
        // Needs launch bit 16 and feature bit 32; unlike the exit dialog, this check ignores the
        // purchase state.
        return hasFlag(16) && (features & 32) == 32;
    }

    protected void setupSideMenu() {
        // Launch bit 1024 unlocks the drawer and builds the footer, header and items; without it
        // the drawer stays locked closed.
        drawerLayout = (DrawerLayout) findViewById(R.id.q);
        if (hasFlag(1024)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            ListView listView = (ListView) findViewById(R.id.F);
            // add buy item button as footer
            sideMenuFooter = findViewById(R.id.x);
            // A footer already present in the layout is reused; otherwise one is inflated from
            // R.layout.i and attached to the list once.
            if (sideMenuFooter == null) {
                sideMenuFooter = getLayoutInflater().inflate(R.layout.i, listView, false);
                listView.addFooterView(sideMenuFooter);
            }

            if (sideMenuFooter != null) {
                View footerLayoutButton = findViewById(R.id.G);
                if (footerLayoutButton != null) {
                    footerLayoutButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Uses the same id as the buy entry, so the footer button runs the
                            // purchase flow and closes the drawer.
                            onSideMenuItemClick(1100);
                        }
                    });
                }
            }

            // add header
            View header = getLayoutInflater().inflate(R.layout.l, listView, false);
            if (header != null) {
                sideMenuHeaderHolder = new ApplibSideMenuHeaderViewHolder();
                sideMenuHeaderHolder.background = header.findViewById(R.id.C);
                sideMenuHeaderHolder.title = (TextView) header.findViewById(R.id.E);
                sideMenuHeaderHolder.icon = (ImageView) header.findViewById(R.id.D);
            }
            ApplibSideMenuHeader menuHeader = createSideMenuHeader();

            if (header != null && menuHeader != null) {
                // Bound before adding so the header shows the configured colors, title and icon as
                // soon as it appears.
                bindSideMenuHeader(menuHeader);
                if (listView.getHeaderViewsCount() == 0) {
                    // the header is added only once
                    listView.addHeaderView(header);
                }
            }

            // set up side menu adapter
            sideMenuAdapter = new ApplibSideMenuAdapter(this, createSideMenuItems()) {

                @Override
                public void onItemClick(int id) {
                    // Forwards adapter clicks into onSideMenuItemClick so subclass overrides see
                    // every item id.
                    onSideMenuItemClick(id);
                }
            };
            listView.setAdapter(sideMenuAdapter);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void bindSideMenuHeader(ApplibSideMenuHeader applibSideMenuHeader) {
        // Requires sideMenuHeaderHolder, which only exists after a header view was inflated in
        // setupSideMenu.
        sideMenuHeaderHolder.background.setBackgroundColor(applibSideMenuHeader.getBackgroundColor());
        sideMenuHeaderHolder.title.setText(applibSideMenuHeader.getTitle());
        sideMenuHeaderHolder.title.setTextColor(applibSideMenuHeader.getTitleColor());
        sideMenuHeaderHolder.icon.setImageDrawable(applibSideMenuHeader.getIcon());
        // A title size of -1 keeps the layout's text size; any other value is applied in raw
        // pixels.
        if (applibSideMenuHeader.getTitleSize() != -1) {
            sideMenuHeaderHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    applibSideMenuHeader.getTitleSize());
        }
    }

    protected void onSideMenuItemClick(int id) {
        // Ids 1100, 1200 and 1300 map to purchase, store page and more apps; 1000, 1400 and any
        // unknown id do nothing; the drawer closes in every case.
        switch (id) {
            case 1100:
                handlePurchase();
                break;
            case 1200:
                openStorePage();
                break;
            case 1300:
                openMoreApps();
                break;
            default:
                break;
        }
        closeSideMenu();
    }

    protected SparseArray<ApplibSideMenuItem> createSideMenuItems() {
        // Keys are the ids that onSideMenuItemClick switches on. The buy entry 1100 is added only
        // with launch flag 4 and before the full version is bought. Only entry 1000 is built with
        // separatorVisible true.
        SparseArray<ApplibSideMenuItem> applibSideMenuItems = new SparseArray<>();

        // Entry 1000 is the only one built through the flag variant with true; every other entry
        // goes through createSideMenuItem with false.
        applibSideMenuItems.put(1000,
                createSideMenuItemWithFlag(R.drawable.d, R.string.H, true));

        // The buy entry 1100 appears only with launch bit 4 and while the ad-free state is not
        // stored.
        if (hasFlag(4)
                && !Settings.isAdFree(this)) {
            applibSideMenuItems.put(1100,
                    createSideMenuItem(R.drawable.f, R.string.G));
        }
        applibSideMenuItems.put(1200,
                createSideMenuItem(R.drawable.c, R.string.F));
        applibSideMenuItems.put(1300,
                createSideMenuItem(R.drawable.e, R.string.I));
        applibSideMenuItems.put(1400,
                createSideMenuItem(R.drawable.b, R.string.E));

        return applibSideMenuItems;
    }

    /**
     * Convenience form that builds an item with its separator flag off.
     */
    protected ApplibSideMenuItem createSideMenuItem(int icon, int text) {
        return createSideMenuItemWithFlag(icon, text, false);
    }

    protected ApplibSideMenuItem createSideMenuItemWithFlag(int icon, int text, boolean separatorVisible) {
        // The separator flag is handed to the builder's setVisible.
        return new ApplibSideMenuItem.Builder(this, icon, text).setVisible(separatorVisible).build();
    }

    protected ApplibSideMenuHeader createSideMenuHeader() {
        // Default header with the library icon and title; subclasses override to return their own
        // or null to skip the header.
        return new ApplibSideMenuHeader.Builder(this, R.drawable.i, R.string.x).build();
    }

    protected void updateSideMenuSelection(int id) {
        // Removes the item with this id from the adapter; before the side menu exists, the call
        // does nothing.
        if (sideMenuAdapter != null) {
            sideMenuAdapter.removeItem(id);
        }
    }

    protected void closeSideMenu() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    protected boolean hasFlag(int flag) {
        // All bits of the argument must be set; for example, launchFlags 5 (1 plus 4) passes
        // hasFlag(4) and fails hasFlag(2) and hasFlag(6).
        return ((launchFlags & flag) == flag);
    }

    protected byte getStoreType() {
        // Store type 0 uses the billing helper, 1 uses the vendor helper, and other values skip
        // store work; without a config the type is 0.
        return config == null ? (byte) 0 : config.getAppType();
    }

    protected boolean shouldHideAdImage() {
        return false;
    }

    protected int getDefaultIconRes() {
        return config == null ? R.drawable.i : config.getAppIconId();
    }

    protected int getAdImageRes() {
        return config == null ? R.drawable.g : config.getAppIconRes();
    }

    protected AdProvider getBannerProvider() {
        if (config == null) {
            // Fallback provider with adRetryMillis as retry interval; setupBannerAd treats any
            // provider name other than "VM" as the Google Mobile Ads banner.
            return new AdProvider("AM", "BN", "0", adRetryMillis);
        } else {
            return config.getBannerProvider();
        }
    }

    protected AdProvider getInterstitialProvider() {
        if (config == null) {
            return new AdProvider("AM", "IN", "0", adRetryMillis);
        } else {
            return config.getInterstitialProvider();
        }
    }

    /**
     * Without config, the store URL falls back to string resource R.string.p, the same resource
     * getStoreName uses.
     */
    protected String getStoreUrl() {
        return config == null ? getString(R.string.p) : config.getMarketUrl();
    }

    protected String getPublisherName() {
        return config == null ? "Rennenia" : config.getAuthorName();
    }

    /**
     * The "nolink" fallbacks here and in the next three getters are what openMoreApps passes to
     * Settings.share when no config exists.
     */
    protected String getShareLink() {
        return config == null ? "nolink" : config.getPrimaryLink();
    }

    protected String getMoreAppsLink() {
        return config == null ? "nolink" : config.getSecondaryLink();
    }

    protected String getSupportLink() {
        return config == null ? "nolink" : config.getTertiaryLink();
    }

    protected String getAppLink() {
        return config == null ? "nolink" : config.getQuaternaryLink();
    }

    protected String getMenuTitle() {
        return config == null ? getString(R.string.o) : config.getAppName();
    }

    protected String getStoreName() {
        return config == null ? getString(R.string.p) : config.getStoreName();
    }

    protected String getBuyGroupId() {
        // Empty group or item ids make buyVendorItem skip the purchase.
        return config == null ? "" : config.getBuyGroupId();
    }

    protected String getBuyItemId() {
        return config == null ? "" : config.getBuyItemId();
    }

    /**
     * @return config for billing purpose
     */
    public BillingConfig getBillingConfig() {
        // Unlike the getters above, this one dereferences config directly, so it needs the config
        // loaded during initialization.
        return config.getBillingConfig();
    }

    protected void logDebug(String message) {
        // Messages are dropped unless debugMode is on; warnings below are logged unconditionally.
        if (debugMode)
            Log.d("Applib BaseActivity ", message);
    }

    protected static void logWarning(String message) {
        Log.w("Applib BaseActivity ", "AppLib Warning: " + message);
    }

    // -------------- BEGIN BILLING -------------

    protected void connectStore() {
        // Called once from registerReceivers, while connectBillingOnStart and disconnectStore run
        // on every start and stop for the same store type.
        switch (getStoreType()) {
            case 0:
                createBillingHelper();
                break;
            case 1:
                initVendorHelper();
                break;
            default:
                break;
        }
    }

    protected void connectBillingOnStart() {
        // Offline starts skip connecting; the next online start does it instead.
        if (isConnected()) {
            switch (getStoreType()) {
                case 0: {
                    startBilling();
                    break;
                }
                case 1: {
                    loadVendorData();
                    break;
                }
                default:
                    break;
            }
        }
    }

    protected void disconnectStore() {
        // Store type 0 releases the billing helper and type 1 releases the vendor helper; other
        // types have nothing to release.
        switch (getStoreType()) {
            case 0:
                stopBilling();
                break;
            case 1:
                releaseVendorHelper();
                break;
            default:
                break;
        }
    }

    protected void handlePurchase() {
        // Offline shows the no-connection dialog, an already ad-free app gets an informational
        // alert, and otherwise the purchase goes to the current store type.
        if (!isConnected()) {
            showNoConnectionDialog();
        } else if (Settings.isAdFree(getApplicationContext())) {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setTitle(R.string.m);
            alert.setMessage(getResources().getString(R.string.l));
            alert.show();
        } else {
            switch (getStoreType()) {
                case 0:
                    purchaseBillingItem();
                    break;
                case 1:
                    buyVendorItem();
                    break;
                default:
                    break;
            }
        }
    }

    // Google Store work
    private void createBillingHelper() {
        // Flow: setup success queries the full-version SKU, then every update refreshes the buy
        // entry, compares and stores the details, and finally calls onBillingReady.
        billingHelper = new BillingHelper(this, getBillingConfig(), new BillingEventsListener() {

            @Override
            public void onBillingSetUpOk() {
                // query for sku to have info accessible
                billingHelper.queryItemsForId(SkuDetails.SKU_APPMO_FULL);
            }

            @Override
            public void onAnyUpdate() {
                refreshBuyItem();
                SkuDetails skuDetails = billingHelper.getInventory().getSkuDetails(SkuDetails.SKU_APPMO_FULL);
                if (skuDetails != null) {
                    SkuDetails currentSku = Settings.getLastSkuDetails(getApplicationContext());
                    // A missing stored value counts as changed, so the first load reports
                    // onProductDetailsChanged before the details are saved.
                    if (currentSku == null || !currentSku.equals(skuDetails)) {
                        onProductDetailsChanged(skuDetails);
                        Settings.storeSkuDetails(getApplicationContext(), skuDetails);
                    }
                    // Called on every update with details, changed or not, after any change has
                    // been stored.
                    onProductDetailsLoaded(skuDetails);
                }
                onBillingReady();
            }

            @Override
            public void onPurchaseSuccessful(String sku) {
                // Stores the premium state first so that setupAdBanner sees isPurchased as true
                // and removes the banner.
                Settings.setPremiumPurchased(getApplicationContext(), true);
                setupAdBanner();
                if (adImage != null) {
                    adImage.setVisibility(View.GONE);
                }
                onPurchaseFinished();
                refreshBuyItem();
            }
        });
    }

    /**
     * Empty hook called on every billing update that returns details for the full-version SKU.
     */
    protected void onProductDetailsLoaded(SkuDetails skuDetails) {
    }

    protected void onProductDetailsChanged(SkuDetails skuDetails) {
    }

    protected void onBillingReady() {
    }

    protected void refreshBuyItem() {
        // Removes the buy entry 1100 from the side menu adapter.
        updateSideMenuSelection(1100);
    }

    private void startBilling() {
        if (billingHelper != null) {
            // Safe to call before the helper exists; setup then waits for a later start.
            billingHelper.startBillingSetup();
        }
    }

    private void stopBilling() {
        if (billingHelper != null) {
            billingHelper.releaseHelper();
        }
    }

    private void purchaseBillingItem() {
        if (billingHelper != null) {
            // Stops the helper before launching the purchase flow; this order is kept on every
            // purchase.
            billingHelper.stopHelper();
            billingHelper.launchPurchaseFlow();
        }
    }

    // Vendor store management
    private void initVendorHelper() {
        vendorHelper = a.a(this, 0);
    }

    private void loadVendorData() {
        if (vendorHelper != null) {
            // A successful load refreshes the buy entry; both error callbacks ignore the failure.
            vendorHelper.a(new a.StartOrLoadListener() {

                @Override
                public void onOperationSuccessful(a helper) {
                    refreshBuyItem();
                }

                @Override
                public void onOperationError(a helper, IOException exception) {
                }

                @Override
                public void onOperationError(a helper, String error) {
                }
            });
        }
    }

    private void releaseVendorHelper() {
        if (vendorHelper != null) {
            vendorHelper.e();
        }
    }

    private void buyVendorItem() {
        if (vendorHelper != null) {
            String groupId = getBuyGroupId();
            String itemId = getBuyItemId();
            // Logs the ids being bought under the DUMP tag.
            Log.d("DUMP", "buying: \n groupID:" + groupId + " \nItemID:" + itemId);
            // Both ids must be non-empty; otherwise only the log line above records the attempt.
            if (!groupId.equals("") && !itemId.equals("")) {
                vendorHelper.a(groupId, itemId, true,
                        new a.GroupBoughtListener() {
                            @Override
                            public void onGroupBought(a helper, String groupID) {
                                Log.d("DUMP", "buy sucessful ");
                                // Same success steps as the billing helper path: store the premium
                                // state, rebuild the banner, hide the image, run the hook, refresh
                                // the buy entry.
                                Settings.setPremiumPurchased(getApplicationContext(), true);
                                setupAdBanner();
                                if (adImage != null) {
                                    adImage.setVisibility(View.GONE);
                                }
                                onPurchaseFinished();
                                refreshBuyItem();
                            }

                            @Override
                            public void onUserCanceling(a helper, String groupID) {
                                // Cancellation and both error callbacks only write a log line and
                                // leave the purchase state unchanged.
                                Log.d("DUMP", "buy cancelled");
                            }

                            @Override
                            public void onGroupBuyingError(a helper, String groupID, IOException exception) {
                                Log.d("DUMP", "buy exception");
                            }

                            @Override
                            public void onGroupBuyingError(a helper, String groupID, String error) {
                                Log.d("DUMP", "buy error");
                            }
                        });
            }
        }
    }

    /**
     * Empty hook called after a successful purchase from either store, and also by openRateLink
     * after it opens the rate page.
     */
    protected void onPurchaseFinished() {
    }

    // ------------------- game support --------------------------

    protected void onGameResult(int requestCode, boolean wasSuccessful) {
    }

    protected void onResumeHook() {
    }

    protected void onStartHook() {
    }

    protected void setScreenType(int screenType) {
        // Read only when GameHelper is constructed, so later changes do not reach an existing
        // helper.
        this.screenType = screenType;
    }

    /**
     * Returns the game helper, created on first use. It is responsible for
     * all connection and communication with Google Play Games Service
     */
    public GameHelper getGameHelper() {

        // Returns null for activities that do not implement GameHelperListener, after logging a
        // warning.
        if (this instanceof GameHelperListener) {
            if (gameHelper == null) {
                gameHelper = new GameHelper(this, screenType);
                gameHelper.enableDebugLog(debugMode);
            }
            return gameHelper;
        }
        logWarning("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
        return null;
    }

    final boolean isRecomDue() {
        if (isRecomEnabled()) {
            SharedPreferences sharedPreferences = getPreferences();
            // Example: a stored time of 0 makes the difference far larger than the default
            // 86,400,000 ms timeout, so a first run is due.
            long lastGenerationTimestamp = sharedPreferences.getLong("LAST_RECOM_GENERATION", 0L);
            return System.currentTimeMillis() - lastGenerationTimestamp > getRecomTimeout();
        }
        return false;
    }

    /**
     * @return timeout between generation of recommendations
     */
    private long getRecomTimeout() {
        SharedPreferences sharedPreferences = getPreferences();
        // 1000*60*60*24 is 86,400,000, which fits in an int and becomes the long default of one
        // day.
        return sharedPreferences.getLong("AutoRecomTimeout", 1000 * 60 * 60 * 24);
    }

    final void markRecomGenerated() {
        SharedPreferences sharedPreferences = getPreferences();

        // commit writes synchronously, so the new timestamp is stored before the updater service
        // starts.
        sharedPreferences.edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();

        startService(new Intent(this, RecomUpdater.class));

    }

    // ------------------- /game support --------------------------

    long adRetryMillis = 10000L;

    /**
     * Compared with the current time in the banner retry check; at 0 the difference is the full
     * clock value, well above adRetryMillis.
     */
    long lastAdTime = 0L;

    /**
     * Launch bit 1 only: builds or keeps the banner for the configured provider and sets up the ad
     * image, or clears both once purchased.
     */
    protected void setupBannerAd() {
        if (hasFlag(1)) {
            RelativeLayout adBanner = (RelativeLayout) findViewById(R.id.b);

            adImage = (ImageView) findViewById(R.id.a);
            if (!isPurchased()) {
                AdProvider provider = getBannerProvider();
                if (adBanner != null) {
                    // A container already holding the matching view type is left alone, so
                    // repeated calls do not reload; only a view of the other type is replaced.
                    if (provider.adProvider.equals("VM")) {
                        if (adBanner.getChildCount() > 0) {
                            if (adBanner.getChildAt(0) instanceof AdView) {
                                adBanner.removeAllViews();
                                addAdDisplay(adBanner, provider.pubId);
                            }
                        } else {
                            addAdDisplay(adBanner, provider.pubId);
                        }
                    } else {
                        if (adBanner.getChildCount() > 0) {
                            if (adBanner.getChildAt(0) instanceof AdDisplay) {
                                adBanner.removeAllViews();
                                addAdMobBanner(adBanner, provider.pubId);
                            }
                        } else {
                            addAdMobBanner(adBanner, provider.pubId);
                        }
                    }
                }

                if (adImage != null) {
                    adImage.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (isConnected()) {
                                openStorePage();
                            } else {
                                showNoConnectionDialog();
                            }
                        }
                    });
                }
            } else {
                // After a purchase the banner views are removed and the image hidden, whatever
                // provider is configured.
                if (adBanner != null && adBanner.getChildCount() > 0) {
                    adBanner.removeAllViews();
                }
                if (adImage != null) {
                    adImage.setVisibility(View.GONE);
                }
            }
            // The image is hidden when the override asks for that, even if it was just set up
            // above; otherwise a positive store type swaps in the config icon.
            if (shouldHideAdImage()) {
                if (adImage != null) {
                    adImage.setVisibility(View.GONE);
                }
            } else if (getStoreType() > 0) {
                if (adImage != null) {
                    adImage.setImageResource(getAdImageRes());
                }
            }
        }
    }

    /**
     * Both banner and interstitial requests go through this one builder, so a subclass can
     * customize both with one override.
     */
    protected AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    protected AdRequest getAdRequest() {
        return buildAdRequest();
    }

    protected AdRequest getInterstitialRequest() {
        return buildAdRequest();
    }

    private void addAdMobBanner(RelativeLayout adBanner, String unitId) {
        // Builds a smart-banner view, adds it to the container, and loads it; failures may
        // schedule a reload.
        final AdView adView = new AdView(this);
        adView.setAdUnitId(unitId);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(new AdListener() {

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (debugAd) {
                    Toast.makeText(getApplicationContext(), "Failed to load Ad, error code: " + errorCode, Toast.LENGTH_LONG).show();
                }
                // With the default 10000 ms retry interval and lastAdTime 0, every failure passes
                // this check and schedules a reload attempt 10 s later.
                if ((System.currentTimeMillis() - lastAdTime) > adRetryMillis) {
                    final int lastError = errorCode;

                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // The reload happens only if the device is still online, still not
                            // purchased, the error was NO_FILL, and the provider is not "VM" at
                            // that moment.
                            if (isConnected() && !isPurchased()) {
                                if (AdRequest.ERROR_CODE_NO_FILL == lastError) {
                                    // more agressive retries
                                    if (!getBannerProvider().adProvider.equals("VM")) {
                                        adView.loadAd(getAdRequest());
                                    }
                                }
                            }
                        }
                    }, 10000);
                }
            }

            @Override
            public void onAdLoaded() {
                adLoaded = true;
                super.onAdLoaded();
            }

        });

        adBanner.addView(adView);
        // An exception thrown while loading is ignored; the view stays in the container without an
        // ad.
        try {
            adView.loadAd(getAdRequest());
        } catch (Exception e) {
        }
    }

    /**
     * Adds a vendor ad view to the banner container
     *
     * @param adBanner
     * @param adUnitId
     */
    private void addAdDisplay(RelativeLayout adBanner, String adUnitId) {
        // Adds the non-Google banner view sized by getAdSize.
        adBanner.addView(new AdDisplay(this, adUnitId, getAdSize()));
    }

    /**
     * Sets the size of banner to proper size considering screen resolution and
     * device orientation at the same time
     */
    private com.dalvavel.adsdk.AdSize2 getAdSize() {
        // The size is cached after the first call, so the orientation at that moment fixes it for
        // this instance. For example, density 2.0 gives a 180 px (90 dp) height across the screen
        // width.
        if (adSize == null) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                adSize = new com.dalvavel.adsdk.AdSize2(metrics.widthPixels, (int) (getResources().getDisplayMetrics().density * 90.0F));
            } else {
                adSize = new com.dalvavel.adsdk.AdSize2(metrics.widthPixels, (int) (getResources().getDisplayMetrics().density * 90.0F));
            }
        }
        return adSize;
    }

    private void resumeAds() {
        try {
            // A missing container throws inside the try and is only printed; only the first child
            // is resumed.
            RelativeLayout adBanner = (RelativeLayout) findViewById(R.id.b);
            if (adBanner.getChildCount() > 0) {
                if (adBanner.getChildAt(0) instanceof AdDisplay) {
                    ((AdDisplay) adBanner.getChildAt(0)).d();
                } else if (adBanner.getChildAt(0) instanceof AdView) {
                    ((AdView) adBanner.getChildAt(0)).resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseAds() {
        try {
            // Same lookup as resumeAds; a missing container is caught and printed.
            RelativeLayout adBanner = (RelativeLayout) findViewById(R.id.b);
            if (adBanner.getChildCount() > 0) {
                if (adBanner.getChildAt(0) instanceof AdDisplay) {
                    ((AdDisplay) adBanner.getChildAt(0)).d();
                } else if (adBanner.getChildAt(0) instanceof AdView) {
                    ((AdView) adBanner.getChildAt(0)).pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadVendorInterstitial(String interId, AdListener adListener) {
        final AdListener listener = adListener;

        // Forwards load success and failure to the given listener when one is passed, and raises
        // adLoaded on success.
        vendorAd = new SplashInterstitial(this, interId, new SplashInterstitial.AdListener() {

            @Override
            public void onAdLoadingSucceeded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
                adLoaded = true;
            }

            @Override
            public void onAdLoadingFailed(int errorCode) {
                if (listener != null) {
                    listener.onAdFailedToLoad(errorCode);
                }
            }
        }, false, false, false);
        // The request starts right away; the created interstitial stays in vendorAd until
        // onDestroy dismisses it.
        vendorAd.requestAd();
    }

    private void loadAdMobInterstitial(String interId, AdListener adListener) {
        // Each call makes a new interstitial, so an earlier one is no longer referenced by the
        // field.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interId);
        AdRequest adRequest = getInterstitialRequest();
        final AdListener listener = adListener;
        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdClosed() {

                if (listener != null) {
                    listener.onAdClosed();
                } else {
                    // With no listener, closing the ad clears soundEnabled and marks the activity
                    // initialized so back presses are handled again.
                    soundEnabled = false;
                    initialized = true;
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (listener != null) {
                    listener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (listener != null) {
                    listener.onAdLeftApplication();
                }
            }

            @Override
            public void onAdOpened() {
                if (listener != null) {
                    listener.onAdOpened();
                }
            }

            @Override
            public void onAdLoaded() {
                if (listener != null) {
                    listener.onAdLoaded();
                }
                // The ad is shown as soon as it reports loaded, after the listener has been
                // notified.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                adLoaded = true;
            }
        });

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Outside listener told about the fixed code 8960 when setupAdBanner finds no connection.
     */
    AdListener adListener;

    protected void openStorePage() {

        // Checks connectivity through Settings before trying to open the store URL.
        if (Settings.isOnline(getApplicationContext())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getStoreUrl()));
            try {
                startActivity(intent);
            } catch (Exception ex) {
                String infoText = "" + ex.getMessage();

                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setMessage(infoText.contains("samsungapps") ? getString(R.string.U)
                        : infoText.contains("amzn://") ? getString(R.string.S)
                        : getString(R.string.T));
                alert.setTitle(R.string.V);
                alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The alert can only be closed with its OK button.
                alert.setCancelable(false);
                alert.show();
            }
        } else {
            Settings.showNoConnectionMessage(this);
        }
    }

    /**
     * @return flag of purchase state
     */
    protected boolean isPurchased() {
        // Purchase state comes from the stored ad-free value, so it is shared by every activity
        // using the same Settings.
        return Settings.isAdFree(getApplicationContext());
    }

    protected void openMoreApps() {
        // Clears soundEnabled so opening the share chooser does not stop the background sound.
        soundEnabled = false;
        Settings.share(this, getPublisherName(), getShareLink(), getMoreAppsLink(), getAppLink(), getSupportLink());
    }

    protected void openRateLink() {
        if (isConnected()) {
            // Opens the rate URI from R.string.n and then runs onPurchaseFinished.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.n))));
            onPurchaseFinished();
        } else {
            soundEnabled = false;
            showNoConnectionDialog();
        }
    }

    protected boolean isConnected() {
        return Settings.isOnline(getApplicationContext());
    }

    protected void showNoConnectionDialog() {
        // Clears soundEnabled so the no-connection message does not stop the background sound.
        soundEnabled = false;
        Settings.showNoConnectionMessage(this);
    }

    protected void dismissDialog() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                // Errors while dismissing are swallowed, and the field is cleared either way.
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                }
            }
            dialog = null;
        }
    }

    protected final boolean isRecomEnabled() {
        // Needs launch bit 128 and feature bit 1; for example, features 9 (1 plus 8) enables
        // recommendations when bit 128 is set.
        return hasFlag(128) && (features & 1) == 1;
    }

    protected final boolean isSplashEnabled() {
        // Needs launch bit 256 and feature bit 8.
        return hasFlag(256) && (features & 8) == 8;
    }

    /**
     * Starts background download service
     *
     * @return true if started correctly, false if not due to connection issues
     */
    protected boolean startDownloaderService() {
        if (Settings.isOnline(this)) {
            // Sends the store type as the byte extra "APP_TYPE" to the downloader service.
            startService(new Intent(this, A4UDownloader.class).putExtra("APP_TYPE", getStoreType()));
            return true;
        } else {
            return false;
        }
    }

    protected SharedPreferences getPreferences() {
        // Overloads the platform getPreferences(int) with a no-argument form that caches the
        // Settings preferences after the first call.
        return preferences = (preferences == null ? Settings.getPreferences(getApplicationContext()) : preferences);
    }

    /**
     * Handles this app's broadcasts for the activity it was created with, as in BaseActivity.
     */
    static class BaseActivityReceiver extends BroadcastReceiver {
        /**
         * Holds the activity strongly for as long as the receiver stays registered, until
         * onDestroy.
         */
        private final BaseAppCompatActivity activity;

        BaseActivityReceiver(BaseAppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            // SINGLE_TOP with CLEAR_TOP brings this activity class back on top; results for 986
            // and 987 return through onActivityResult to onGameResult.
            Intent intent = new Intent(activity, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (action.equals("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST")) {
                activity.startActivityForResult(intent, 987);
            } else if (action.equals("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK")) {
                // The buy request is acted on only when store launch bit 4 is set.
                if (activity.hasFlag(4)) {
                    activity.startActivityForResult(intent, 986);
                }
            } else if (action.equals("SHARE_SELECTED")) {
                activity.openMoreApps();
            } else if (action.equals("RATE_US_CLICKED")) {
                // Clears soundEnabled before opening the rate link, so leaving for it does not
                // stop the sound.
                activity.soundEnabled = false;
                activity.openRateLink();
            } else if (action.equals("a4u_config_updated")) {
                // Reloads the config before rebuilding the banner so the new providers and store
                // type apply.
                activity.config = AppLibConfig.getInstance(activity.getApplicationContext());
                activity.setupAdBanner();
            }
        }
    }

    /**
     * Posted through runOnUiThread; initializes the +1 button with the store URL and request code
     * 0, logging any failure instead of throwing.
     */
    private class InitGooglePlus implements Runnable {
        private final PlusOneButton button;

        InitGooglePlus(PlusOneButton button) {
            this.button = button;
        }

        @Override
        public void run() {
            try {
                button.initialize(getStoreUrl(), 0);
            } catch (Exception e) {
                Log.e("GOOGLEPLUS", "Sending PlusOne data failed: " + e.getMessage());
            }
        }
    }
}

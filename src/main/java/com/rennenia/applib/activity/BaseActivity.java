package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.PlusOneButton;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.browser.SplashInterstitial;
import com.dalvavel.adsdk.AdSize2;

/**
 * Subclasses either call super.onCreate, which enables only the ads feature, or call one of the
 * initActivity variants from their own onCreate in place of super.onCreate. They then override the
 * protected hooks that are empty here, such as onPurchaseDone, onPurchaseFailed, onSpecialResult
 * and onSplashFinished.
 */
public class BaseActivity extends Activity {

    /*Main layout */
    protected View contentView;

    /**
     * Off unless a subclass sets it; it gates logDebug output and is passed to
     * GameHelper.enableDebugLog when the helper is first built, so it must be set before
     * getGameHelper first runs to affect the helper.
     */
    protected boolean loggingEnabled;

    /**
     * Stays null unless the subclass implements GameHelper.GameHelperListener; getGameHelper
     * creates it lazily, and every lifecycle use checks it for null first.
     */
    protected GameHelper gameHelper;

    /**
     * Created in initActivity and used for every delayed splash and reveal step; onDestroy removes
     * all of its pending callbacks.
     */
    private Handler handler;

    /* Sound flag */
    protected boolean soundEnabled = true;

    /*
     * Set to false while the activity is being set up, back presses are
     * ignored until it becomes true again
     */
    protected boolean initialized = true;

    /* Window focus flag */
    protected boolean hasFocus = true;

    /*
     * Set when the content should be revealed in onPostResume
     */
    protected boolean pendingPostResume = false;

    /* AppLibTracker */
    private AppLibTracker tracker;

    /**
     * Registered in setupReceivers and unregistered in onDestroy; it stays null if the activity is
     * destroyed before the delayed setup ran, which is why onDestroy checks it.
     */
    private BaseActivityReceiver receiver;

    /**
     * Run-time feature bits read from the "Feat" preference: 1 recom, 2 exit dialog, 4 splash ad,
     * 8 splash, 32 rate dialog. A bit here only switches a feature on when the matching
     * featureMask bit is also set.
     */
    int features;
    /**
     * Value used for features when no "Feat" preference is stored.
     */
    int defaultFeatures;

    /**
     * Time of the last back press that showed the double-back toast; it starts at zero, so the
     * first press always counts as a first press.
     */
    private long lastBackPressTime;

    /**
     * Cached by getPreferences on first use.
     */
    private SharedPreferences preferences;

    /**
     * Null only when AppLibConfig.getInstance returned null; most getters below fall back to fixed
     * values in that case, and the receiver replaces it on a config update.
     */
    private AppLibConfig config;

    /**
     * Set by showFullScreenLoading and cleared by hideFullScreenLoading.
     */
    private Dialog fullScreenDialog;

    /**
     * Created by initPurchaseSystem only when the ad provider type is 0.
     */
    BillingHelper billingHelper;

    /* Banner related */
    ImageView adImage;

    /**
     * Computed once by getAdSize and reused for every later AdDisplay banner.
     */
    private AdSize2 adSize;
    /**
     * Kept so that onDestroy can dismiss the splash interstitial.
     */
    private SplashInterstitial adLoader;

    /*
     * A4U FRONT APP DIALOG
     */
    FrontApp4YouDialog frontDialog = null;

    /**
     * Set by createAdsHelper when the ad provider type is 1; the start, stop and buy calls all
     * skip it while it is null.
     */
    a interstitialHelper = null;

    /*
     * Bit mask of enabled features: 1 ads, 2 A4U downloader, 4 purchases,
     * 16 rate dialog, 32 exit dialog, 128 recom, 256 splash,
     * 512 animated splash, 1024 side menu
     */
    private int featureMask = 1;

    /* AD MOB Additional Vars */
    AdListener adListener;

    /**
     * Timeout in milliseconds passed to the fallback AdProvider objects that are built when config
     * is null.
     */
    long adTimeout = 10000;
    long adRequestTime = 0;

    protected boolean fullscreenAd = false;

    protected boolean frontAppEnabled = false;

    /**
     * Passed to the GameHelper constructor; initActivity stores it through setGameClientFlags
     * before setupReceivers can build the helper.
     */
    protected int gameClientFlags = 1;

    /* Side menu stuff */
    private DrawerLayout drawerLayout;
    /**
     * Null until setupSideMenu runs with feature 1024; setSideMenuSelection skips its call while
     * it is null.
     */
    private ApplibSideMenuAdapter sideMenuAdapter;

    private View sideMenuFooter;
    /**
     * Holds the views of the most recently inflated side menu header, which bindSideMenuHeader
     * fills.
     */
    private ApplibSideMenuHeaderViewHolder sideMenuHeaderHolder;

    /**
     * Kept in a field so the load callback can check isLoaded and call show on it.
     */
    InterstitialAd interstitialAd;

    boolean loadPending;

    /**
     * Initialize the activity with the desired features, the splash screen
     * and the main layout
     *
     * @param savedInstanceState
     */
    protected void initActivity(final Bundle savedInstanceState, int featureMask, int gameClientFlags, int defaultFeatures) {
        // Activity.onCreate runs here, which is why onCreate below skips its own super call;
        // calling initActivity again would repeat Activity.onCreate and the whole setup.
        super.onCreate(savedInstanceState);

        // Back presses are ignored from here until one of the branches below, or a delayed splash
        // step, sets initialized back to true.
        initialized = false;
        this.featureMask = featureMask;

        this.defaultFeatures = defaultFeatures;

        handler = new Handler();

        // Reads the stored run-time bits, which decide below whether the splash shows and whether
        // it is animated.
        features = getPreferences().getInt("Feat", defaultFeatures);

        setGameClientFlags(gameClientFlags);

        /* Get config */
        config = AppLibConfig.getInstance(getApplicationContext());

        // The base layout goes through super because the overridden setContentView would cast and
        // inflate into contentView, which is still null at this point.
        super.setContentView(R.layout.p);

        // Layouts passed to the overridden setContentView are placed inside this view, so the rest
        // of the base layout stays in place.
        contentView = findViewById(R.id.j);

        // Only a start through the launcher category can show the splash; any other start shows
        // the content at once in the final else branch.
        if (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)) {
            if (isSplashEnabled()) {
                // Animated branch timeline: the R.id.L view fades in over 300 ms, setup and the
                // interstitial request run at 600 ms, a fallback reveal runs at 3000 ms, and
                // onSplashFinished runs at 3700 ms.
                if (isSplashAnimated()) {
                    AlphaAnimation logoEnterAnimation = new AlphaAnimation(0.0f,
                            1.0f);
                    logoEnterAnimation.setDuration(300);
                    // Keeps the view fully opaque after the fade-in ends, instead of dropping back
                    // to its state before the animation.
                    logoEnterAnimation.setFillAfter(true);

                    findViewById(R.id.L).startAnimation(logoEnterAnimation);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Setup is deferred to this 600 ms step, so onStart has already run
                            // once on this path without billingHelper or gameHelper, and those
                            // calls were skipped by their null checks.
                            setupReceivers();
                            initialized = true;
                            // loadDalvavelInterstitial passes on only the close event, so this
                            // listener reveals the content when the interstitial closes; otherwise
                            // the 3000 ms step below does the reveal.
                            loadDalvavelInterstitial(getInterstitialProvider().pubId,
                                    new AdListener() {
                                        @Override
                                        public void onAdFailedToLoad(int errorCode) {
                                            revealContent();
                                        }

                                        @Override
                                        public void onAdClosed() {
                                            revealContent();
                                        }
                                    });
                        }
                    }, 600);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Setup has finished at 600 ms, so the content is revealed here even
                            // when no ad showed.
                            if (initialized) {
                                revealContent();
                            }
                        }
                    }, 3000);
                } else {
                    // Non-animated branch: R.anim.a plays on the R.id.L view and its end callback
                    // shows the content and runs setup, while a 300 ms step may request an AdMob
                    // interstitial.
                    AnimationSet logoExitAnimation = (AnimationSet) AnimationUtils
                            .loadAnimation(getApplicationContext(), R.anim.a);
                    logoExitAnimation.setAnimationListener(new Animation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            findViewById(R.id.L).clearAnimation();
                            findViewById(R.id.L).setVisibility(View.GONE);
                            contentView.setVisibility(View.VISIBLE);

                            // Setup runs only once the exit animation ends, so back presses stay
                            // ignored for the whole animation.
                            setupReceivers();
                            initialized = true;

                            // The content is already visible at this point, so this only shows a
                            // front-app dialog after 500 ms if one is set.
                            scheduleReveal();
                        }
                    });
                    findViewById(R.id.L).startAnimation(logoExitAnimation);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The interstitial is requested only if the exit animation has already
                            // ended by 300 ms; if the animation is longer, initialized is still
                            // false and this path requests no interstitial.
                            if (initialized) {
                                loadAdMobInterstitial(getInterstitialProvider().pubId,
                                        new AdListener() {
                                            @Override
                                            public void onAdFailedToLoad(int errorCode) {
                                                revealContent();
                                            }

                                            @Override
                                            public void onAdClosed() {
                                                revealContent();
                                            }
                                        });
                            }
                        }
                    }, 300);
                }

                // Runs for both splash kinds, 3700 ms after creation, whether or not an ad is
                // still showing.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onSplashFinished();
                    }
                }, 3700);
            } else {
                /*
                 * ENABLE CONTENT IMMEDIATLY WITHOUT SPLASH
                 */
                if (isSplashAnimated()) {
                    // Without a splash, the animated flag only decides between building a
                    // front-app dialog now, which reveals the content when ready, and letting
                    // onPostResume schedule the reveal.
                    loadFrontAppDialog(true);
                } else {
                    pendingPostResume = true;
                }

                // The content is shown right away in this branch, before any front-app dialog is
                // ready.
                contentView.setVisibility(View.VISIBLE);

                // Setup Receivers
                setupReceivers();

                initialized = true;
            }
        } else {
            // Starts that do not come from the launcher skip the splash and the interstitial;
            // onPostResume then schedules the front-app check.
            contentView.setVisibility(View.VISIBLE);
            setupReceivers();
            initialized = true;
            pendingPostResume = true;
        }
    }

    /**
     * Initialize the activity with the default features
     *
     * @param savedInstanceState
     */
    protected void initActivityWithDefaults(Bundle savedInstanceState, int featureMask, int gameClientFlags) {
        // Passes the current defaultFeatures field through, and initActivity stores it again. When
        // called from onCreate the field still holds zero unless a subclass set it earlier, so
        // features becomes 0 if no "Feat" value is stored.
        initActivity(savedInstanceState, featureMask, gameClientFlags, defaultFeatures);
    }

    /**
     * Runs once per initActivity, either at once or from a splash step, and makes sound, the game
     * helper, purchases, broadcasts and the side menu available; onDestroy relies on the receiver
     * field set here.
     */
    private void setupReceivers() {
        // Hands the subclass's sound resource to Settings before onResume or a focus change asks
        // it to play.
        if (this instanceof IBackgroundSoundActivity) {
            Settings.setBackgroundSound(((IBackgroundSoundActivity) this).getSoundResId());
        }
        soundEnabled = true;

        if (this instanceof GameHelper.GameHelperListener) {
            // getGameHelper builds and stores the helper here, using the gameClientFlags that
            // initActivity set earlier.
            if (gameHelper == null) {
                getGameHelper();
            }

            // The helper connects on start only if the user was signed in when onStop last saved
            // the "GooglePlusLoggedIN" flag.
            gameHelper.setConnectOnStart(getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE).getBoolean("GooglePlusLoggedIN", false));
            gameHelper.setup((GameHelper.GameHelperListener) this);
        }

        // initPurchaseSystem
        if (hasFeature(4)) {
            // Builds the helper for the current ad provider type; onStart later connects it and
            // onStop releases it.
            initPurchaseSystem();
        }

        // Register to receive broadcasts
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        filter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        filter.addAction("SHARE_SELECTED");
        filter.addAction("RATE_US_CLICKED");
        filter.addAction("a4u_config_updated");
        receiver = new BaseActivityReceiver(this);

        // The RECEIVER_NOT_EXPORTED flag exists from API 33; with it, broadcasts sent by other
        // apps are not delivered to this receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }

        //	Setup side menu
        setupSideMenu();
    }

    /**
     * Initialize the activity with the desired features
     *
     * @param savedInstanceState
     */
    protected void initActivityWithFeatures(Bundle savedInstanceState, int featureMask) {
        // Uses game client flags 1 and the defaultFeatures field as it currently stands.
        initActivityWithDefaults(savedInstanceState, featureMask, 1);
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Enables only feature 1 (ads) with game client flags 1; subclasses that want other
        // features call an initActivity variant instead of this.
        initActivityWithDefaults(savedInstanceState, 1, 1);
    }

    /**
     * @param layoutId
     */
    @Override
    public void setContentView(int layoutId) {
        ((ViewGroup) contentView).removeAllViewsInLayout();
        // Inflates straight into contentView with attachToRoot set to true; removeAllViewsInLayout
        // clears the old content without requesting a layout pass before the new views arrive.
        getLayoutInflater().inflate(layoutId, (ViewGroup) contentView, true);

        // Each content change runs the banner logic again, so ad views that are found by id in the
        // new layout get set up too.
        refreshAds();
    }

    /**
     * @param view
     */
    @Override
    public void setContentView(View view) {
        // contentView must be a ViewGroup for this cast to succeed; the view is added with the
        // layout params it already carries, or with default ones.
        ViewGroup parent = (ViewGroup) contentView;
        parent.removeAllViews();
        parent.addView(view);

        refreshAds();
    }

    /**
     * @param view
     * @param params
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Same as setContentView(View), except that the given layout params are applied.
        ViewGroup parent = (ViewGroup) contentView;
        parent.removeAllViews();
        parent.addView(view, params);

        refreshAds();
    }

    /**
     * Offline, the ad listener hears a load failure with code 8960 and the R.id.a image gets a
     * click that opens the store; online, loadBannerAd chooses and loads the banner.
     */
    public void refreshAds() {
        if (hasFeature(1)) {
            if (!isOnline()) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(8960);
                }
                // The current layout must contain an R.id.a ImageView, since the calls below use
                // it without a null check.
                adImage = (ImageView) findViewById(R.id.a);

                // Premium users and subclasses that hide ads get no image; provider type 0 keeps
                // whatever image the layout set.
                if (isPremium() || shouldHideAds()) {
                    adImage.setVisibility(View.GONE);
                } else if (getAdProviderType() > 0) {
                    adImage.setImageResource(getFallbackImageResource());
                }

                adImage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openStorePage();
                    }
                });
            } else {
                loadBannerAd();
            }
        }
    }

    @Override
    protected void onRestart() {
        // Turns background sound stopping back on after a share, rate or settings action turned it
        // off.
        soundEnabled = true;

        super.onRestart();
    }

    @Override
    protected void onStart() {

        // On the splash path this first runs before setupReceivers has created the helper, so the
        // null checks inside skip it.
        if (hasFeature(4)) {
            startPurchaseSystem();
        }

        // GOOGLE START
        if (gameHelper != null) {
            gameHelper.onStart(this);
        }
        // GOOGLE STOP

        soundEnabled = true;

        /* Init tracker */
        if (Settings.isAnalyticsEnabled(this, true)) {
            // The tracker is fetched only while analytics is on; onStop later checks whether it
            // exists to report a switch-off.
            tracker = AppLibTracker.getInstance(this);
            tracker.trackScreen(this);
        }

        super.onStart();

        /*
         * Features may have changed while the activity was in background
         */
        features = getPreferences().getInt("Feat", defaultFeatures);

        /* Send recom action */
        if (isRecomEnabled() && isOnline()) {
            // A report is sent on every start while recom is enabled and the device is online.
            new ActionReport(this).send();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (hasFeature(2)) {
            // Runs on a worker thread, so the service start and the preference commit in
            // generateRecom stay off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Recom generation runs only when no download was scheduled; with this
                    // implementation that means only while offline, unless a subclass overrides
                    // startDownloaderIfNeeded.
                    boolean scheduledDownload = startDownloaderIfNeeded();
                    if (!scheduledDownload && shouldGenerateRecom()) {
                        generateRecom();
                    }
                }
            }).start();
        }

        /*
         * Refresh Ad Content
         */
        if (hasFeature(1)) {
            // Resumes whichever banner loadBannerAd placed first in the container.
            resumeBannerAd();
        }

        // Sound starts here only when the window already has focus; otherwise onWindowFocusChanged
        // starts it once focus arrives.
        if (hasFocus) {
            if (!Settings.isSoundMuted(this)
                    && (this instanceof IBackgroundSoundActivity)) {
                Settings.playBackgroundSound(this,
                        ((IBackgroundSoundActivity) this)
                                .getSoundResId());
            }
        }
        soundEnabled = true;
    }

    protected View getRootView() {
        // Returns the window's decor view, which contains the whole base layout rather than only
        // contentView.
        return this.getWindow().getDecorView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // One-shot flag set in initActivity for starts without an animated splash; clearing it
        // stops later resumes from scheduling another reveal.
        if (pendingPostResume) {
            pendingPostResume = false;
            scheduleReveal();
        }
    }

    /**
     * Walks the view tree depth first, looking for RelativeLayouts with id R.id.H. Each match gets
     * a +1 button when displayGoogleSignIn is true, or the R.id.K sign-in button otherwise.
     */
    protected boolean setupPlusOne(View view, boolean displayGoogleSignIn) {
        boolean googlePlusFound = false;
        if (view.getId() == R.id.H && view instanceof RelativeLayout) {
            RelativeLayout container = (RelativeLayout) view;
            if (displayGoogleSignIn) {
                PlusOneButton googlePlusOneButton = null;

                // When the container starts with a single child, a button added by an earlier call
                // sits at index 1, so repeated calls reuse it instead of adding another.
                if (container.getChildCount() > 1
                        && container.getChildAt(1) instanceof PlusOneButton) {
                    googlePlusOneButton = (PlusOneButton) container.getChildAt(1);
                } else {
                    try {
                        googlePlusOneButton = new PlusOneButton(this);
                        container.addView(googlePlusOneButton);
                    } catch (Exception e) {
                    }
                }

                if (googlePlusOneButton != null) {
                    // The initialize call goes through runOnUiThread, which runs it at once when
                    // already on the UI thread and queues it otherwise.
                    runOnUiThread(new InitGooglePlus(this, googlePlusOneButton));
                }
            } else {
                Button button = (Button) view.findViewById(R.id.K);
                button.setVisibility(View.VISIBLE);

                // The button's background reflects whether the device was online at the moment of
                // this call; it is not updated later.
                if (isOnline()) {
                    button.setBackgroundResource(R.drawable.l);
                } else {
                    button.setBackgroundResource(R.drawable.k);
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getGameHelper returns null when the activity does not implement
                        // GameHelperListener, so this click requires that interface.
                        getGameHelper().beginUserInitiatedSignIn();
                    }
                });
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();
            for (int i = 0; i < childCount; i++) {
                if (setupPlusOne(group.getChildAt(i), displayGoogleSignIn)) {
                    googlePlusFound = true;
                }
            }
        }
        return googlePlusFound;
    }

    protected String getActivityTitle() {
        // Default title from R.string.o, the same string that getShareText uses when config is
        // null.
        return getString(R.string.o);
    }

    @Override
    protected void onPause() {
        if (hasFeature(1)) {
            pauseBannerAd();
        }

        // When a share, rate or settings action has set soundEnabled to false, the background
        // sound is not stopped here or in onStop.
        if (soundEnabled) {
            Settings.stopBackgroundSound();
            logDebug("onStop - Sound");
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        if (hasFeature(4)) {
            stopPurchaseSystem();
        }

        if (soundEnabled) {
            Settings.stopBackgroundSound();
            logDebug("onStop - Sound");
        }

        // GOOGLE START
        if (gameHelper != null) {
            // Saves the sign-in state that setupReceivers passes to setConnectOnStart on the next
            // creation; apply writes it asynchronously.
            SharedPreferences.Editor editor = getSharedPreferences("APPLIB_PREFS", Context.MODE_PRIVATE).edit();
            editor.putBoolean("GooglePlusLoggedIN", gameHelper.isSignedIn());
            editor.apply();

            gameHelper.onStop();
        }
        // GOOGLE STOP

        // Stop Tracker
        if (tracker != null) {
            // A switch-off is reported through the tracker that was fetched while analytics was
            // still on; the tracker field itself is not cleared.
            if (!Settings.isAnalyticsEnabled(this, true)) {
                tracker.sendEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
            }
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Splash steps still pending are dropped, so none of them runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        // receiver is null when the activity is destroyed before setupReceivers ran.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        if (soundEnabled) {
            Settings.stopBackgroundSound();
        }

        // adLoader exists only after a Dalvavel interstitial was requested.
        if (adLoader != null) {
            adLoader.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;

        // Gaining focus restarts the background sound unless it is muted; losing focus only
        // records the flag, which onResume reads.
        if (this.hasFocus) {
            if (!Settings.isSoundMuted(this)
                    && (this instanceof IBackgroundSoundActivity)) {
                Settings.playBackgroundSound(getApplicationContext(),
                        ((IBackgroundSoundActivity) this).getSoundResId());
            }
        }

        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 986, 987: the activity's own (the game's +1 and undo +1), 988: buy ad block request,
        // 989: finish request
        if ((requestCode >= 986)
                && (requestCode <= 989)) {
            /*
             * Calling hook method for specific Activity
             */
            onSpecialResult(requestCode, resultCode == Activity.RESULT_OK);
        }

        /*
         * GOOGLE START
         */

        if (gameHelper != null) {
            // Every result is passed to the game helper, including the special request codes
            // handled above.
            gameHelper.onActivityResult(requestCode, resultCode, data);
        }

        /*
         * MARKET
         */
        if (getAdProviderType() == 0) {
            // Billing results apply only for provider type 0, where billingHelper can exist;
            // results without data are dropped.
            if (billingHelper != null && data != null) {
                billingHelper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Presses during setup are swallowed. Otherwise the first matching action wins: close an
        // open drawer, show the rate dialog, show the exit dialog, show the double-back toast, and
        // finally fall back to the default back behaviour.
        if (initialized) {
            if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
                closeSideMenu();
            } else if (isRateDialogEnabled() && Settings.shouldShowRateDialog(getApplicationContext())) {
                // With soundEnabled false, onPause and onStop leave the background sound playing
                // while the rate dialog is up.
                soundEnabled = false;
                Settings.showRateDialog(this, getRateDialogText(), getLogoResource());
            } else if (shouldShowExitDialog()) {
                new ExitDialog(this).show();
            } else if (isDoubleBackExitEnabled()
                    && System.currentTimeMillis() - lastBackPressTime >= 2000) {
                // Example: a first press at t shows the toast; a second press at t + 1500 ms gives
                // a difference below 2000 and exits, while a press at t + 2500 ms shows the toast
                // again.
                lastBackPressTime = System.currentTimeMillis();
                showToast(getString(R.string.J), Toast.LENGTH_SHORT);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Subclasses return true to require a second back press within 2000 ms before the activity is
     * left.
     */
    protected boolean isDoubleBackExitEnabled() {
        return false;
    }

    protected void showToast(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    /**
     * Offline or premium starts leave frontDialog null. Otherwise the dialog is built in
     * onPostExecute, and when reveal is true, revealContent shows it at once.
     */
    private void loadFrontAppDialog(final boolean reveal) {
        if (isOnline()) {
            // Check if Premium
            if (isPremium()) {
                frontDialog = null;
            } else {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // A Dialog needs the UI thread, so it is built here.
                        frontDialog = new FrontApp4YouDialog(BaseActivity.this);
                        if (reveal) {
                            revealContent();
                        }
                    }
                }.execute();
            }
        } else {
            frontDialog = null;
        }
    }

    /**
     * Called from splash callbacks and from loadFrontAppDialog, and it may run more than once, for
     * example after the interstitial closes and again at 3000 ms. After the first showing
     * frontDialog is null, so later calls take the first branch.
     */
    private void revealContent() {

        /*
         * If frontApp exist show frontApp instead of content
         */
        if (frontDialog == null || isPremium()) {
            // Shows the content and hides the R.id.L view; scheduleReveal then shows a front-app
            // dialog if one has been set within 500 ms.
            contentView.setVisibility(View.VISIBLE);
            View splashView = findViewById(R.id.L);
            if (splashView != null) {
                splashView.clearAnimation();
                splashView.setVisibility(View.GONE);
            }

            scheduleReveal();
        } else {
            // The content becomes visible only once the dialog is dismissed.
            frontDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    contentView.setVisibility(View.VISIBLE);
                    scheduleReveal();
                }
            });

            // Skipped while the activity is finishing, in which case frontDialog keeps its value.
            if (!isFinishing()) {
                frontDialog.show();
                // Cleared so that a pending scheduleReveal step does not show the same dialog a
                // second time.
                frontDialog = null;
            }

            // The R.id.L view stays in the layout but loses its animation and its image.
            View splashView = findViewById(R.id.L);
            if (splashView != null) {
                splashView.clearAnimation();
                ((ImageView) splashView).setImageDrawable(null);
            }
        }
    }

    /**
     * Shows a pending front-app dialog 500 ms later through the handler, unless the activity is
     * finishing; the field is cleared after showing, so each dialog is shown at most once.
     */
    private void scheduleReveal() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (frontDialog != null && !isFinishing()) {
                    frontDialog.show();
                    frontDialog = null;
                }
            }
        }, 500);
    }

    /**
     * Returns true whenever it started the A4UDownloader service, which in this implementation
     * happens whenever the device is online; the service receives the ad provider type as
     * APP_TYPE.
     */
    protected boolean startDownloaderIfNeeded() {

        boolean scheduledDownload = false;

        if (Settings.isOnline(this)) {
            startService(new Intent(this, A4UDownloader.class).putExtra(
                    "APP_TYPE", getAdProviderType()));
            scheduledDownload = true;
        }
        return scheduledDownload;
    }

    /**
     * Verify if recom is enabled atm
     *
     * @return
     */
    protected final boolean isRecomEnabled() {
        // Needs code feature 128 and run-time bit 1. For example, featureMask 129 with features 3
        // gives true, while features 2 gives false.
        return hasFeature(128) && (features & 1) == 1;
    }

    /**
     * Verify if splash on launcher Intent is enabled
     *
     * @return
     */
    protected final boolean isSplashEnabled() {
        // Needs code feature 256 and run-time bit 8. For example, featureMask 0x300 with features
        // 12 makes both this and isSplashAnimated true for a non-premium user.
        return hasFeature(256) && (features & 8) == 8;
    }

    /**
     * Verify if splash is animated
     *
     * @return
     */
    private boolean isSplashAnimated() {
        // Also decides, when no splash shows, whether loadFrontAppDialog runs, so it is checked in
        // both branches of initActivity.
        return hasFeature(512) && isSplashAdEnabled();
    }

    /**
     * Verify Splash Ad enabled by A4U
     *
     * @return
     */
    private boolean isSplashAdEnabled() {
        // Checks run-time bit 4; it is false for premium users.
        return (features & 4) == 4
                && !isPremium();
    }

    /**
     * Exit Dialog as feature enabled
     *
     * @return
     */
    private boolean shouldShowExitDialog() {
        // Needs code feature 32 as well as the run-time bit checked in isExitDialogEnabled.
        return hasFeature(32) && isExitDialogEnabled();
    }

    /**
     * Exit Dialog as A4U feature enabled
     *
     * @return
     */
    protected final boolean isExitDialogEnabled() {
        // Checks run-time bit 2; premium users never see the exit dialog.
        return (features & 2) == 2
                && !isPremium();
    }

    protected final boolean isRateDialogEnabled() {
        // Code feature 16 plus run-time bit 0x20; masking with 0x20 gives 32 only when that bit is
        // set.
        return hasFeature(16) && (features & 0x20) == 32;
    }

    /**
     * Called once from setupReceivers, and the layout must contain the DrawerLayout R.id.q.
     * Without feature 1024 the drawer is locked closed, so swipes cannot open it; with it, the
     * list gets a footer, a header and an adapter.
     */
    protected void setupSideMenu() {
        drawerLayout = (DrawerLayout) findViewById(R.id.q);
        if (hasFeature(1024)) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ListView listView = (ListView) findViewById(R.id.F);
            sideMenuFooter = findViewById(R.id.x);
            // A footer that is already present in the layout is reused; R.layout.i is inflated and
            // added to the list only when there is none.
            if (sideMenuFooter == null) {
                sideMenuFooter = getLayoutInflater().inflate(R.layout.i, listView, false);
                listView.addFooterView(sideMenuFooter);
            }
            // The R.id.G view, when present, calls openSettings on click.
            if (sideMenuFooter != null) {
                View sideMenuLogo = findViewById(R.id.G);
                if (sideMenuLogo != null) {
                    sideMenuLogo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openSettings();
                        }
                    });
                }

            }
            // A new header view is inflated on every call, and the holder below points at this new
            // view.
            View sideMenuHeader = getLayoutInflater().inflate(R.layout.l, listView,
                    false);
            if (sideMenuHeader != null) {
                sideMenuHeaderHolder = new ApplibSideMenuHeaderViewHolder();
                sideMenuHeaderHolder.background = sideMenuHeader.findViewById(R.id.C);
                sideMenuHeaderHolder.title = (TextView) sideMenuHeader.findViewById(R.id.E);
                sideMenuHeaderHolder.icon = (ImageView) sideMenuHeader.findViewById(R.id.D);
            }

            ApplibSideMenuHeader appMenuHeaderDTO = createSideMenuHeader();
            if (sideMenuHeader != null && appMenuHeaderDTO != null) {
                bindSideMenuHeader(appMenuHeaderDTO);

                // The header is added only if the list has none yet, so repeated setup does not
                // stack headers.
                if (listView.getHeaderViewsCount() == 0) {
                    listView.addHeaderView(sideMenuHeader);
                }
            }

            // The anonymous subclass routes item clicks to onSideMenuItemSelected, which
            // activities can override.
            sideMenuAdapter = new ApplibSideMenuAdapter(this, createSideMenuItems()) {
                @Override
                public void onItemClick(int itemId) {
                    onSideMenuItemSelected(itemId);
                }
            };
            listView.setAdapter(sideMenuAdapter);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * sideMenuHeaderHolder must already be filled by setupSideMenu; the title size is applied in
     * pixels, not scaled units.
     */
    private void bindSideMenuHeader(ApplibSideMenuHeader menuHeaderDTO) {
        sideMenuHeaderHolder.background.setBackgroundColor(menuHeaderDTO.getBackgroundColor());

        sideMenuHeaderHolder.title.setText(menuHeaderDTO.getTitle());
        sideMenuHeaderHolder.title.setTextColor(menuHeaderDTO.getTitleColor());
        sideMenuHeaderHolder.icon.setImageDrawable(menuHeaderDTO.getIcon());

        // -1 keeps the default text size
        if (menuHeaderDTO.getTitleSize() != -1) {
            sideMenuHeaderHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuHeaderDTO.getTitleSize());
        }
    }

    protected void onSideMenuItemSelected(int itemId) {
        // Only ids 1100, 1200 and 1300 trigger an action here; 1000, 1400 and any other id just
        // close the drawer unless an overriding subclass handles them.
        switch (itemId) {
            case 1100:
                startPurchase();
                break;
            case 1200:
                openStorePage();
                break;
            case 1300:
                shareApp();
                break;
            default:
                break;
        }

        closeSideMenu();
    }

    /**
     * Side menu items: 1000 remove ads, 1100 purchase, 1200 store,
     * 1300 share, 1400 settings
     */
    protected SparseArray<ApplibSideMenuItem> createSideMenuItems() {
        // Items are keyed by id, and SparseArray keeps its keys in ascending order.
        SparseArray<ApplibSideMenuItem> menuItems = new SparseArray<>();
        menuItems.put(1000, createSideMenuItem(R.drawable.d, R.string.H, true));

        // The purchase item appears only with feature 4 and only while the user is not ad-free.
        if (hasFeature(4) && !Settings.isAdFree(this)) {
            menuItems.put(1100, createSideMenuItem(R.drawable.f, R.string.G));
        }

        menuItems.put(1200, createSideMenuItem(R.drawable.c, R.string.F));
        menuItems.put(1300, createSideMenuItem(R.drawable.e, R.string.I));
        menuItems.put(1400, createSideMenuItem(R.drawable.b, R.string.E));

        return menuItems;
    }

    protected ApplibSideMenuItem createSideMenuItem(int iconResId, int titleResId) {
        return createSideMenuItem(iconResId, titleResId, false);
    }

    /**
     * separatorVisible is passed to the builder's setVisible; the two-argument form passes false,
     * and among the default items only 1000 passes true.
     */
    protected ApplibSideMenuItem createSideMenuItem(int iconResId, int titleResId, boolean separatorVisible) {
        return new ApplibSideMenuItem.Builder(this, iconResId, titleResId)
                .setVisible(separatorVisible)
                .build();
    }

    protected ApplibSideMenuHeader createSideMenuHeader() {
        // Uses icon R.drawable.i and title R.string.x; an override that returns null makes
        // setupSideMenu skip binding and adding the header.
        return new ApplibSideMenuHeader.Builder(this, R.drawable.i, R.string.x)
                .build();
    }

    protected void setSideMenuSelection(int itemId) {
        // Removes the item with this id from the adapter; it does nothing before setupSideMenu has
        // created an adapter.
        if (sideMenuAdapter != null) {
            sideMenuAdapter.removeItem(itemId);
        }
    }

    /**
     * Closes side menu. Note, if there is no side menu, method will do nothing.
     */
    protected void closeSideMenu() {
        if (drawerLayout != null){
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Verify if the Activity contains certain feature
     *
     * @param feature
     * @return
     */
    protected boolean hasFeature(int feature) {
        // True only when every bit of the argument is set. For example, with featureMask 5,
        // hasFeature(4) is true, hasFeature(6) is false, and hasFeature(0) is always true.
        return (featureMask & feature) == feature;
    }

    /**
     * Get Ad Provider
     *
     * @return
     */
    protected byte getAdProviderType() {
        // Type 0 selects the BillingHelper purchase path and type 1 the other purchase helper; any
        // value above 0 also makes refreshAds and loadBannerAd set the fallback banner image.
        return config == null ? (byte) 0 : config.getAppType();
    }

    protected boolean isBillingEnabled() {
        // Same test as hasFeature(4).
        return hasFeature(4);
    }

    /**
     * Override this method if context should decide if ads should be
     * hidden
     *
     * @return true to keep A4U Ads hidden
     */
    protected boolean shouldHideAds() {
        return false;
    }

    /**
     * Get resource used for ad logo
     *
     * @return
     */
    public int getLogoResource() {
        // Used as the logo of the rate dialog; it is R.drawable.i when config is null.
        return config == null ? R.drawable.i : config.getAppIconId();
    }

    /**
     * Get resource used for banner fallback
     *
     * @return
     */
    protected int getFallbackImageResource() {
        return config == null ? R.drawable.g : config.getAppIconRes();
    }

    /**
     * Get banner Ad provider data
     *
     * @return
     */
    protected AdProvider getBannerProvider() {
        // Without config, a fixed provider is built with adTimeout; its provider code is not "VM",
        // so loadBannerAd then uses an AdView banner.
        return config == null ? new AdProvider("AM",
                "BN", "0", adTimeout) : config
                .getBannerProvider();
    }

    /**
     * Get interstitial Ad provider data
     *
     * @return
     */
    protected AdProvider getInterstitialProvider() {
        return config == null ? new AdProvider("AM",
                "IN", "0", adTimeout) : config
                .getInterstitialProvider();
    }

    /**
     * Get link to the main store page
     *
     * @return
     */
    protected String getStoreUrl() {
        // Opened by openStorePage and passed to the +1 button.
        return config == null ? getString(R.string.p) : config.getMarketUrl();
    }

    /**
     * Get author name used when sharing
     *
     * @return
     */
    protected String getAuthorName() {
        return config == null ? "Sample Studio" : config.getAuthorName();
    }

    /**
     * Get primary share link
     *
     * @return
     */
    protected String getPrimaryLink() {
        // The literal "nolink" is passed to Settings.share when config is null, and likewise for
        // the other three links.
        return config == null ? "nolink" : config.getPrimaryLink();
    }

    /**
     * Get secondary share link
     *
     * @return
     */
    protected String getSecondaryLink() {
        return config == null ? "nolink" : config.getSecondaryLink();
    }

    /**
     * Get tertiary share link
     *
     * @return
     */
    protected String getTertiaryLink() {
        return config == null ? "nolink" : config.getTertiaryLink();
    }

    /**
     * Get quaternary share link
     *
     * @return
     */
    protected String getQuaternaryLink() {
        return config == null ? "nolink" : config.getQuaternaryLink();
    }

    /**
     * Get share text
     *
     * @return
     */
    protected String getShareText() {
        return config == null ? getString(R.string.o) : config.getAppName();
    }

    /**
     * Get rate dialog text
     *
     * @return
     */
    public String getRateDialogText() {
        // Without config this uses R.string.p, the same string as the store URL fallback.
        return config == null ? getString(R.string.p) : config.getStoreName();
    }

    /**
     * Get group id of the item to buy
     *
     * @return
     */
    protected String getBuyGroupId() {
        // An empty result, as returned when config is null, makes buyItem do nothing.
        return config == null ? "" : config.getBuyGroupId();
    }

    /**
     * Get id of the item to buy
     *
     * @return
     */
    protected String getBuyItemId() {
        return config == null ? "" : config.getBuyItemId();
    }

    public BillingConfig getBillingConfig() {
        // Requires config to be set; createBillingHelper calls this while building the helper.
        return config.getBillingConfig();
    }

    protected void logDebug(String message) {
        if (loggingEnabled) {
            Log.d("Applib BaseActivity ", message);
        }
    }

    protected static void logWarning(String message) {
        // Warnings are always logged, whatever loggingEnabled holds.
        Log.w("Applib BaseActivity ", "AppLib Warning: " + message);
    }

    /**
     * Prepare context for purchases
     */
    protected void initPurchaseSystem() {
        // Called once during setup; the matching start and stop calls run in onStart and onStop.
        switch (getAdProviderType()) {
            case 0:
                createBillingHelper();
                break;
            case 1:
                createAdsHelper();
                break;
            default:
                break;
        }
    }

    /**
     * Start purchase system
     */
    protected void startPurchaseSystem() {

        // Nothing connects while offline; the next onStart tries again.
        if (isOnline()) {
            switch (getAdProviderType()) {
                case 0:
                    connectBilling();
                    break;
                case 1:
                    startAdsHelper();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stop Purchase system
     */
    protected void stopPurchaseSystem() {
        // Runs even when offline, and each path checks its helper for null.
        switch (getAdProviderType()) {
            case 0:
                disconnectBilling();
                break;
            case 1:
                stopAdsHelper();
                break;
            default:
                break;
        }
    }

    protected void startPurchase() {
        // An offline tap only shows the no-connection message through openSettings; an ad-free
        // user gets an information dialog instead of a second purchase.
        if (!isOnline()) {
            openSettings();
        } else if (Settings.isAdFree(getApplicationContext())) {
            /*
             * for people who already purchased
             */
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setTitle(R.string.m);
            alertDialog.setMessage(getResources().getString(
                    R.string.l));
            alertDialog.show();
        } else {
            switch (getAdProviderType()) {
                case 0:
                    // Type 0 goes through queryPurchases, which stops the helper before launching
                    // the flow.
                    queryPurchases();
                    break;
                case 1:
                    buyItem();
                    break;
                default:
                    break;
            }
        }
    }

    private void createBillingHelper() {
        // Each failure path stops the helper before calling onPurchaseFailed, and a finished
        // purchase stops it before either hook runs.
        billingHelper = new BillingHelper(this, getBillingConfig(), new BillingHelper.BillingHelperListener() {

            @Override
            public void onSetupBillingFailed(Exception exception) {
                logDebug("onSetupBillingFailed -> " + exception.getMessage());
                if (billingHelper != null) {
                    billingHelper.stopHelper();
                }
                onPurchaseFailed();
            }

            @Override
            public void onPurchasesFound(boolean areProductsNotPurchased) {
                // The purchase flow is launched only when the lookup reports products not yet
                // bought.
                if (areProductsNotPurchased) {
                    billingHelper.launchPurchaseFlow();
                }
            }

            @Override
            public void onNoInternet() {
                if (billingHelper != null) {
                    billingHelper.stopHelper();
                }
                onPurchaseFailed();
            }

            @Override
            public void onServiceDisconnected() {
                onPurchaseFailed();
            }

            @Override
            public void onProductToBuyIdLoaded(String productId) {
            }

            @Override
            public void onPurchaseDone(boolean success) {
                if (billingHelper != null) {
                    billingHelper.stopHelper();
                }

                if (success) {
                    // Calls the activity's hook, not this listener's own method of the same name.
                    BaseActivity.this.onPurchaseDone();
                } else {
                    onPurchaseFailed();
                }
            }

            @Override
            public void onItemDetailsLoaded(SkuDetails skuDetails) {
                BaseActivity.this.onItemDetailsLoaded(skuDetails);
            }

            @Override
            public void onPremiumDetailsLoaded(SkuDetails skuDetails) {
                BaseActivity.this.onPremiumDetailsLoaded(skuDetails);
            }
        });
    }

    /**
     * Called when SKU details of an item are loaded
     *
     * @param skuDetails
     */
    protected void onItemDetailsLoaded(SkuDetails skuDetails) {
    }

    /**
     * Hook for the SKU details of the premium item; empty here.
     */
    protected void onPremiumDetailsLoaded(SkuDetails skuDetails) {
    }

    /**
     * Hook that runs 3700 ms after a launcher start with the splash; empty here.
     */
    protected void onSplashFinished() {

    }

    protected void selectDefaultSideMenuItem() {
        // Passes id 1100, so the purchase entry is removed from the adapter.
        setSideMenuSelection(1100);
    }

    private void connectBilling() {
        if (billingHelper != null) {
            billingHelper.startBillingSetup();
        }
    }

    private void disconnectBilling() {
        if (billingHelper != null) {
            billingHelper.releaseHelper();
        }
    }

    private void queryPurchases() {
        // Stops the helper and then launches the purchase flow again; nothing happens without a
        // helper.
        if (billingHelper != null) {
            billingHelper.stopHelper();
            billingHelper.launchPurchaseFlow();
        }
    }

    private void createAdsHelper() {
        interstitialHelper = a.a(this, 0);
    }

    private void startAdsHelper() {
        if (interstitialHelper != null) {
            // The setup result is only written to the debug log.
            interstitialHelper.a(result -> logDebug("Purchase helper set up: " + result));
        }
    }

    private void stopAdsHelper() {
        if (interstitialHelper != null) {
            interstitialHelper.e();
        }
    }

    private void buyItem() {
        if (interstitialHelper != null) {
            String groupId = getBuyGroupId();
            String itemId = getBuyItemId();

            Log.d("DUMP", "buying: \n groupID:" + groupId + " \n" + "ItemID:"
                    + itemId);

            // Both ids must be non-empty, so a missing config or empty ids mean no purchase starts
            // and no hook is called.
            if (!groupId.equals("") && !itemId.equals("")) {
                interstitialHelper.a(groupId, itemId, true,
                        (result, purchase) -> {
                            if (interstitialHelper != null) {
                                interstitialHelper.e();
                            }

                            // A null purchase counts as a failure whatever the result; any
                            // non-null purchase counts as done.
                            if (purchase == null) {
                                onPurchaseFailed();
                                return;
                            }

                            BaseActivity.this.onPurchaseDone();
                        });
            }

        }
    }

    protected void onPurchaseDone() {
    }

    /**
     * Receives request codes 986 to 989 together with whether the result was RESULT_OK; empty
     * here.
     */
    protected void onSpecialResult(int requestCode, boolean ok) {

    }

    /**
     * Hook called when the user taps rate in the rate dialog (RATE_US_CLICKED).
     */
    protected void onSettingsChanged() {
    }

    /**
     * Called from every billing failure path and when the purchase callback returns null; empty
     * here.
     */
    protected void onPurchaseFailed() {
    }

    /**
     * Static, so it holds no implicit outer instance; it reaches the activity through the
     * reference passed in setupReceivers and changes its fields directly.
     */
    public static class BaseActivityReceiver extends BroadcastReceiver {
        private BaseActivity activity;

        public BaseActivityReceiver(BaseActivity act) {
            activity = act;
        }

        @Override
        public void onReceive(Context context, Intent broadcast) {
            Intent intent;
            String action = broadcast.getAction();

            // Brings this activity class back to the top with CLEAR_TOP and SINGLE_TOP. The result
            // comes back to onActivityResult with code 989 and is handed to onSpecialResult.
            if (action.equals("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST")) {
                intent = new Intent(activity, activity
                        .getClass());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(intent,
                        989);
            } else if (action
                    .equals("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK")) {
                // Ignored without the purchase feature. The result code is 988.
                if (activity.hasFeature(4)) {
                    intent = new Intent(activity, activity.getClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivityForResult(intent,
                            988);
                }
            } else if (action.equals("SHARE_SELECTED")) {
                activity.shareApp();
            } else if (action.equals("RATE_US_CLICKED")) {
                // Leaves the background sound playing while the store opens.
                activity.soundEnabled = false;
                activity.onSettingsChanged();
                activity.rateApp();
            } else if (action.equals("a4u_config_updated")) {
                // Fetches the config again and reloads the banner with the new providers.
                activity.config = AppLibConfig.getInstance(activity.getApplicationContext());
                activity.refreshAds();
            }
        }
    }

    /**
     * Carries the activity and the button, so that initialize can be posted to the UI thread.
     */
    private static class InitGooglePlus implements Runnable {
        BaseActivity baseActivity;
        PlusOneButton googlePlusOneButton;

        public InitGooglePlus(BaseActivity activity, PlusOneButton plusOneButton) {
            this.baseActivity = activity;
            this.googlePlusOneButton = plusOneButton;
        }

        @Override
        public void run() {
            try {
                // Initializes with the store URL and activity request code 0; any exception is
                // logged rather than thrown.
                googlePlusOneButton.initialize(baseActivity.getStoreUrl(), 0);
            } catch (Exception e) {
                Log.e("GOOGLEPLUS", "Sending PlusOne data failed: "
                        + e.getMessage());
            }
        }
    }

    protected void setGameClientFlags(int gameClientFlagsIn) {
        // Only affects a helper created after this call, since getGameHelper reads the flags when
        // it constructs the helper.
        this.gameClientFlags = gameClientFlagsIn;
    }

    protected GoogleApiClient getGoogleApiClient() {
        // Null when the subclass does not implement GameHelperListener or the helper has not been
        // built yet.
        return (gameHelper == null) ? null : gameHelper.getApiClient();
    }

    protected boolean isGooglePlusSignedIn() {
        return (gameHelper == null) ? false : gameHelper.isSignedIn();
    }

    public GameHelper getGameHelper() {
        // Only GameHelperListener subclasses get a helper; any other subclass gets a warning log
        // and null on every call.
        if (this instanceof GameHelper.GameHelperListener) {
            if (gameHelper == null) {
                gameHelper = new GameHelper(this, gameClientFlags);
                gameHelper.enableDebugLog(loggingEnabled);
            }
            return gameHelper;
        } else {
            logWarning("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
        }

        return null;
    }

    /**
     * Verify if recom should be generated, i.e. the last generation is older
     * than the recom timeout
     *
     * @return
     */
    private boolean shouldGenerateRecom() {
        // Example: with the default timeout of 86400000 ms (24 h), a generation at T is repeated
        // once the current time passes T + 86400000; with no stored time the default 0 makes this
        // true at once.
        return isRecomEnabled() && System.currentTimeMillis() - getPreferences().getLong("LAST_RECOM_GENERATION", 0) > getRecomTimeout();
    }

    private long getRecomTimeout() {
        // Default timeout is one day
        return getPreferences().getLong("AutoRecomTimeout", 86400000L);
    }

    private void generateRecom() {
        // The time is committed synchronously before the service starts, on the worker thread
        // started by onResume.
        getPreferences().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
        startService(new Intent(this, RecomUpdater.class));
    }

    /**
     * Load banner ad settings and content depending on configuration
     */
    protected void loadBannerAd() {
        // The container is R.id.b and the image R.id.a; either may be missing, and each use below
        // checks for null.
        if (hasFeature(1)) {
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.b);
            adImage = (ImageView) findViewById(R.id.a);

            if (isPremium()) {
                if (adContainer != null) {
                    // Premium users get an empty container and a hidden image.
                    if (adContainer.getChildCount() > 0) {
                        adContainer.removeAllViews();
                    }
                }

                if (adImage != null) {
                    adImage.setVisibility(View.GONE);
                }
            } else {

                AdProvider bannerProvider = getBannerProvider();

                if (adContainer != null) {
                    // Provider "VM" uses an AdDisplay banner and any other provider an AdView. An
                    // existing child is replaced only when it is of the other kind, so repeated
                    // calls with the same provider keep the current banner.
                    if (bannerProvider.adProvider
                            .equals("VM")) {
                        if (adContainer.getChildCount() > 0) {
                            if (adContainer.getChildAt(0) instanceof AdView) {
                                adContainer.removeAllViews();
                                addDalvavelBanner(adContainer,
                                        bannerProvider.pubId);
                            }
                        } else {
                            addDalvavelBanner(adContainer, bannerProvider.pubId);
                        }
                    } else {
                        if (adContainer.getChildCount() > 0) {
                            if (adContainer.getChildAt(0) instanceof AdDisplay) {
                                adContainer.removeAllViews();
                                addAdMobBanner(adContainer, bannerProvider.pubId);
                            }
                        } else {
                            addAdMobBanner(adContainer, bannerProvider.pubId);
                        }
                    }
                }

                if (adImage != null) {
                    adImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            openStorePage();
                        }
                    });
                }
            }

            // For premium users the image is already gone; setting a resource here does not change
            // that visibility.
            if (shouldHideAds()) {
                if (adImage != null) {
                    adImage.setVisibility(View.GONE);
                }
            } else if (getAdProviderType() > 0) {
                if (adImage != null) {
                    adImage.setImageResource(getFallbackImageResource());
                }
            }
        }
    }

    /**
     * Set ad listener for external responses
     *
     * @param listener
     */
    protected void setAdListener(AdListener listener) {
        // Receives the AdView callbacks forwarded by addAdMobBanner and the offline failure from
        // refreshAds.
        adListener = listener;
    }

    /**
     * Build ad request for requesting Ad, you can add additional information
     *
     * @return AdRequest generated
     */
    protected AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Separate hooks let banner and interstitial requests differ; both default to buildAdRequest.
     */
    protected AdRequest buildBannerRequest() {
        return buildAdRequest();
    }

    protected AdRequest buildInterstitialRequest() {
        return buildAdRequest();
    }

    private void addAdMobBanner(RelativeLayout adContainer, String pubId) {
        // SMART_BANNER sizes the ad to the screen width; the callbacks below are passed on to
        // adListener when one is set.
        AdView adView = new AdView(this);
        adView.setAdUnitId(pubId);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // On failure the fallback image replaces the ad, unless the user is premium or ads
                // are hidden.
                if (adImage != null) {
                    if (isPremium() || shouldHideAds()) {
                        adImage.setVisibility(View.GONE);
                    } else {
                        adImage.setImageResource(getFallbackImageResource());
                    }
                }
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });

        adContainer.addView(adView);
        // Exceptions from building or sending the request are swallowed, and the empty AdView
        // stays in place.
        try {
            adView.loadAd(buildBannerRequest());
        } catch (Exception e) {
        }
    }

    private void addDalvavelBanner(RelativeLayout adContainer, String placementId) {
        // The size comes from getAdSize, which caches it, so a later rotation keeps the first
        // size.
        AdDisplay adDisplay = new AdDisplay(this, placementId, getAdSize());
        adContainer.addView(adDisplay);
    }

    /**
     * Get Dalvavel Banner size
     *
     * @return
     */
    private AdSize2 getAdSize() {
        // Example: on a screen 1080 pixels wide with density 2.0, the size is 1080 x 180 pixels,
        // since 90 dp times 2.0 gives 180; both orientations compute the same value.
        if (adSize == null) {
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int height = (int) (90 * getResources().getDisplayMetrics().density);
                adSize = new AdSize2(outMetrics.widthPixels, height);
            } else {
                int height = (int) (90 * getResources().getDisplayMetrics().density);
                adSize = new AdSize2(outMetrics.widthPixels, height);
            }
        }

        return adSize;
    }

    private void resumeBannerAd() {
        // Any failure, including a missing R.id.b container, is printed and ignored.
        try {
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.b);
            if (adContainer.getChildCount() > 0) {
                if (adContainer.getChildAt(0) instanceof AdDisplay) {
                    ((AdDisplay) adContainer.getChildAt(0)).d();
                } else if (adContainer.getChildAt(0) instanceof AdView) {
                    ((AdView) adContainer.getChildAt(0)).resume();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void pauseBannerAd() {
        try {
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.b);
            if (adContainer.getChildCount() > 0) {
                if (adContainer.getChildAt(0) instanceof AdDisplay) {
                    ((AdDisplay) adContainer.getChildAt(0)).d();
                } else if (adContainer.getChildAt(0) instanceof AdView) {
                    ((AdView) adContainer.getChildAt(0)).pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadDalvavelInterstitial(String pubId, final AdListener listener) {
        // Stores the loader so onDestroy can dismiss it; only the close event reaches listener, so
        // its failure callback is never called from here.
        adLoader = new SplashInterstitial(this, pubId, () -> listener.onAdClosed(), false, false, false);

        adLoader.requestAd();
    }

    private void loadAdMobInterstitial(String pubId, final AdListener listener) {
        // Each call creates a new InterstitialAd, which replaces any previous one.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(pubId);
        AdRequest adRequest = buildInterstitialRequest();

        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                listener.onAdLoaded();
                // The ad is shown as soon as it loads, right after the listener hears onAdLoaded.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                listener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }
        });

        interstitialAd.loadAd(adRequest);
    }

    /**
     * Open the store page of the app.
     */
    public void openStorePage() {

        // An offline tap only shows a message; no intent is sent.
        if (!Settings.isOnline(getApplicationContext())) {
            Settings.showNoConnectionMessage(this);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getStoreUrl()));
            try {
                startActivity(intent);
            } catch (Exception e) {
                String messageToDisplay = getString(R.string.T);

                // for Samsung
                String errorMessage = "" + e.getMessage();
                // Prefixing "" turns a null message into the text "null", so the contains checks
                // cannot throw; a matching store scheme picks a specific message, otherwise
                // R.string.T is used.
                if (errorMessage.contains("samsungapps")) {
                    messageToDisplay = getString(R.string.U);
                } else if (errorMessage.contains("amzn://")) {
                    messageToDisplay = getString(R.string.S);
                }

                // Show error dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(messageToDisplay);
                builder.setTitle(R.string.V);
                builder.setNeutralButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        });

                // The dialog can only be closed with its OK button.
                builder.setCancelable(false);
                builder.show();

            }
        }

    }

    /**
     * Check if user purchased premium features.
     *
     * @return true if user purchased an item.
     */
    protected boolean isPremium() {
        // Premium means ad-free as recorded by Settings, and the value is read again on every
        // call.
        return Settings.isAdFree(getApplicationContext());
    }

    /**
     * Launch share intent.
     */
    public void shareApp() {
        // With soundEnabled false, the background sound keeps playing while sharing.
        soundEnabled = false;
        Settings.share(this, getAuthorName(),
                getPrimaryLink(), getSecondaryLink(), getQuaternaryLink(),
                getTertiaryLink());

    }

    /**
     * Launch rate intent.
     */
    protected void rateApp() {
        if (isOnline()) {
            // Opens the URI in R.string.n and then runs the onPurchaseDone hook as well.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.n)));
            startActivity(intent);
            onPurchaseDone();
        } else {
            // Offline, the sound keeps playing and the no-connection message is shown.
            soundEnabled = false;
            openSettings();
        }
    }

    /**
     * Verify whether we have access to internet via WI-FI or Mobile network.
     *
     * @return
     */
    protected boolean isOnline() {
        return Settings.isOnline(getApplicationContext());
    }

    /**
     * Only shows the no-connection message, after setting the flag that keeps the background sound
     * playing.
     */
    protected void openSettings() {
        soundEnabled = false;
        Settings.showNoConnectionMessage(this);
    }

    protected void showFullScreenLoading() {

        // A full-screen transparent dialog that shows R.layout.n; it cannot be cancelled, so in
        // this class only hideFullScreenLoading closes it.
        fullScreenDialog = new Dialog(BaseActivity.this,
                android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        fullScreenDialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        fullScreenDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fullScreenDialog.setCancelable(false);
        fullScreenDialog.setContentView(R.layout.n);
        fullScreenDialog.show();
    }

    public void hideFullScreenLoading() {

        // Does nothing when no dialog is set; dismiss errors are ignored, and the field is cleared
        // either way.
        if (fullScreenDialog != null) {
            if (fullScreenDialog.isShowing()) {
                try {
                    fullScreenDialog.dismiss();
                } catch (Exception e) {
                }
            }

            fullScreenDialog = null;
        }
    }

    ProgressDialog progressDialog;

    public SharedPreferences getPreferences() {
        // A zero-argument overload, separate from Activity.getPreferences(int); it fetches the
        // store from Settings once and caches it.
        if (preferences == null) {
            preferences = Settings.getPreferences(getApplicationContext());
        }
        return preferences;
    }
}

/*
 * Base activity that builds a shared frame layout, hosts each subclass's content inside it, and
 * adds banner ads, an optional launch splash, background sound, a side menu, purchases, Google
 * Play games sign-in and recommendation updates. Subclasses call setupActivity from onCreate with
 * two bitmasks: activity flags, which say which functions the class uses, and default feature
 * bits, which are replaced by a value stored in preferences. Ads, the splash path and the side
 * menu read these masks through hasActivityFlag and the is…Enabled helpers. The soundPending flag
 * is shared by the lifecycle methods and decides whether pausing or stopping also stops the
 * background sound. A broadcast receiver registered after the splash turns app-wide actions into
 * calls on this activity.
 */
package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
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
import com.google.android.gms.plus.PlusOneButton;
import com.dalvavel.adsdk.AdDisplay;
import com.dalvavel.adsdk.browser.SplashInterstitial;
import com.dalvavel.adsdk.AdSize2;

/**
 * Base class for the library's activities. It provides the common functions used
 * by the apps: ads, sound, share, rate, Google+, exit, remove ads, logging.
 */
public class BaseFragmentActivity extends FragmentActivity {
	
	private static final String TAG = "Applib BaseActivity ";
	/**
	 * Preference key holding the feature bitmask; setupActivity and onStart read it, and when it
	 * is absent defaultFeatures is used.
	 */
	private static final String FEATURES_PREFS_KEY = "Feat";
	private static final String EXTRA_APP_TYPE = "APP_TYPE";

    /**
     * Two back presses within this many milliseconds leave the activity when the exit toast is
     * enabled.
     */
    private static final long EXIT_DELAY_MILLIS = 2000L;
    private static final int EXIT_TOAST_DURATION = Toast.LENGTH_SHORT;

    /**
     * Default interval between recommendation updates (24 h), used when the preferences hold no
     * "AutoRecomTimeout" value.
     */
    private static final long DAILY_IN_MILLIS = 86400000L;

    /**
     * Feature bits tested against the features field: 1 recommendations, 2 exit dialog, 4 splash
     * ad, 8 splash screen, 32 rate prompt.
     */
    protected static final int FEATURE_RECOM = 1, FEATURE_EXIT = 1<<1, FEATURE_SPLASH = 1<<2, FEATURE_SPLASH_SCREEN = 1<<3, FEATURE_RATE = 1<<5;

    /**
     * Side menu item ids, which are also the SparseArray keys, so the items are ordered by these
     * values.
     */
    protected static final int MENU_ITEM_SOUND = 1000, MENU_ITEM_REMOVE_ADS = 1100, MENU_ITEM_RATE = 1200,
            MENU_ITEM_SHARE = 1300, MENU_ITEM_EXIT = 1400;

	/**
	 * Key in the "APPLIB_PREFS" file where onStop saves whether the game helper was signed in;
	 * initServicesAndReceivers reads it back to decide whether to connect on start.
	 */
	private static final String PREF_LOGGED_IN_STATUS = "GooglePlusLoggedIN";

	/**
	 * App types returned by getAppType; they choose between the BillingHelper path (0) and the
	 * iabHelper path (1).
	 */
	private static final byte APP_TYPE_ADFREE_APP = 0;
    private static final byte APP_TYPE_IAB = 1;

    boolean bannerShouldBeVisible;

	ImageView closeButton;

    private AppLibTracker tracker;

    private Handler handler;

    private AppLibConfig appConfig;

    /**
     * Current feature bitmask, read again from preferences in each onStart so stored changes apply
     * on the next start.
     */
    int features;

	/**
	 * Used when no feature value is stored; stays 0 unless setupActivity sets it.
	 */
	int defaultFeatures;

	/**
	 * Optional outside listener; banner results are forwarded to it, and showAds reports error
	 * 8960 to it when offline.
	 */
	AdListener adListener;

	/**
	 * Time of the last back press that showed the exit toast; 0 means none, so the first press
	 * always shows the toast.
	 */
	private long lastBackPressTime;

    private DrawerLayout drawerLayout;

    private View footerView;

    private ApplibSideMenuAdapter sideMenuAdapter;

    private ApplibSideMenuHeaderViewHolder sideMenuHeaderHolder;

	/**
	 * Created only by initBilling for app type 0, so it is null before initServicesAndReceivers
	 * runs and for other app types.
	 */
	BillingHelper billingHelper;

	ProgressDialog progress;

    /**
     * Registered in initServicesAndReceivers and unregistered in onDestroy; it stays null until
     * the splash finishes.
     */
    private BaseActivityReceiver baseReceiver;

    private AdSize2 adSize;

    private Dialog dialog;

	private SharedPreferences preferences;

    protected boolean debugLogging;

	protected View contentContainer;

	// The helper object
	protected GameHelper gameHelper;

	InterstitialAd interstitialAd;

    private SplashInterstitial dalvavelAd;

	/**
	 * Ad timeout in milliseconds (10 s), passed to the fallback AdProviders built when no config
	 * is loaded.
	 */
	long adTimeout = 10*1000;
	long adLoadStartTime = 0;

	/**
	 * While true, onPause, onStop and onDestroy stop the background sound. Code that opens another
	 * screen or dialog sets it to false first so the music keeps playing, and onRestart, onStart
	 * and onResume set it back to true.
	 */
	protected boolean soundPending = true;
	
	/**
	 * Starts true but setupActivity sets it to false; onBackPressed ignores presses until one of
	 * the setup paths sets it true again.
	 */
	protected boolean initialized = true;

	protected boolean windowFocused = true;
	
	/**
	 * Set when no splash dialog will run; onPostResume consumes it once and schedules the delayed
	 * init.
	 */
	protected boolean pendingShowAds = false;
	protected boolean hasPendingAction = false;

    /**
     * Bitmask of library functions tested by hasActivityFlag; it stays 1 (banner ads only) until
     * setupActivity replaces it.
     */
    private int activityFlags = 1;

    /**
     * Built in the background by loadFrontAppDialog; showFrontAppDialogIfNeeded shows it and then
     * clears it.
     */
    FrontApp4YouDialog frontAppDialog = null;

	protected boolean adsDisabled = false;

	/**
	 * Set only by initIab when the app type is 1; null otherwise.
	 */
	a iabHelper = null;
	
	/**
	 * Passed to GameHelper when getGameHelper first creates it, so it has to be set before that
	 * call.
	 */
	protected int gameClientFlags = 1;
	
	/**
	 * This method is called in the onCreate method and is used to set basic values in the activity and setup the layout
	 * @param savedInstanceState the usual savedInstanceState that was passed to the onCreate by the system
	 * @param activityFlags which library functions the activity uses
	 * @param gameClientFlags which services should be initialized
	 * @param defaultFeatures features used while none are stored in the preferences
	 */
	protected void setupActivity(Bundle savedInstanceState, int activityFlags, int gameClientFlags,
                                 int defaultFeatures) {
		// onCreate in this class does not call super, so the framework's onCreate runs here;
		// subclasses must call setupActivity (or setupActivityWithDefaults) exactly once from
		// onCreate.
		super.onCreate(savedInstanceState);
        // Back presses are ignored from here until a setup path below, or a scheduled runnable,
        // sets initialized to true again.
        initialized = false;
		this.activityFlags = activityFlags;
		this.defaultFeatures = defaultFeatures;

		handler = new Handler();
		
		// the stored features override the default ones
		features = getPreferences().getInt(FEATURES_PREFS_KEY, this.defaultFeatures);

        // Must come before initServicesAndReceivers, which may create the GameHelper with these
        // flags.
        setGameClientFlags(gameClientFlags);
        appConfig = AppLibConfig.getInstance(getApplicationContext());

		// setting the main layout as content view
		super.setContentView(R.layout.p);
		// the container that receives the content of the subclasses
        contentContainer = findViewById(R.id.j);
        // The splash runs only when the activity was started with the launcher category; any other
        // start shows the content at once.
        if(getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)){
            // Splash needs activity flag 256 and feature bit 8.
            if(isSplashEnabled()){
                // Animated path: fade in over 300 ms, start preparing the dialog at 600 ms, fade
                // out at 3000 ms, and at 3700 ms start the services and show the dialog.
                if(shouldShowAnimatedSplash()){
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                    fadeIn.setDuration(300L);
                    fadeIn.setFillAfter(true);
                    findViewById(R.id.L).startAnimation(fadeIn);
                    // Dialog preparation starts after the fade-in, so the background connectivity
                    // task overlaps with the splash display.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFrontAppDialog(true);
                        }
                    }, 600L);
                    // The fade-out starts at 3000 ms and lasts 300 ms, which ends it before the
                    // 3700 ms init step.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
                            fadeOut.setDuration(300L);
                            fadeOut.setFillAfter(true);
                            findViewById(R.id.L).startAnimation(fadeOut);
                        }
                    }, 3000L);
                }else{
                    // Static path: runs the scale animation from resources and starts preparing
                    // the dialog at 300 ms; the 3700 ms step below is shared with the animated
                    // path.
                    AnimationSet scaleUp = (AnimationSet) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.a);
                    scaleUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    findViewById(R.id.L).startAnimation(scaleUp);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFrontAppDialog(false);
                        }
                    }, 300L);
                }
                // Services, the receiver and the side menu start only after the splash. Until then
                // baseReceiver and gameHelper stay null, which the null checks in onStart and
                // onDestroy allow for. frontAppDialog is shown only if the background task from
                // loadFrontAppDialog has finished by now; otherwise the content is revealed
                // directly.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initServicesAndReceivers();
                        initialized = true;
                        showFrontAppDialogIfNeeded();
                    }
                }, 3700L);
            }else{
                // No splash screen: when the animated splash would be allowed, the dialog is still
                // prepared, but nothing here shows it.
                if(shouldShowAnimatedSplash()){
                    loadFrontAppDialog(true);
                }else{
                    // onPostResume picks this up and schedules the delayed init.
                    pendingShowAds = true;
                }
                contentContainer.setVisibility(View.VISIBLE);

                initServicesAndReceivers();
                initialized = true;
            }
        }else{
            // Started from somewhere other than the launcher, so content, services and the delayed
            // init start right away.
            contentContainer.setVisibility(View.VISIBLE);

            initServicesAndReceivers();
            initialized = true;
            pendingShowAds = true;
        }
	}

    /**
     * Uses the current defaultFeatures field, which is 0 unless set earlier, so with no stored
     * value every feature bit is off.
     */
    protected void setupActivityWithDefaults(Bundle bundle, int featuresFlags, int gameclientflags) {
        setupActivity(bundle, featuresFlags, gameclientflags, defaultFeatures);
    }

    /**
     * Starts what would conflict with the splash: background sound choice, the game helper,
     * purchases, the broadcast receiver and the side menu. It is called after setContentView in
     * setupActivity, because initSideMenu looks up views in that layout.
     */
    final void initServicesAndReceivers(){
        if(this instanceof IBackgroundSoundActivity){
            Settings.setBackgroundSound(((IBackgroundSoundActivity) this).getSoundResId());
        }
        soundPending = true;
        if(this instanceof GameHelper.GameHelperListener){
            if(gameHelper == null)getGameHelper();
            // Connects automatically only if the previous onStop saved a signed-in state; the
            // default false means no connection on a first run.
            gameHelper.setConnectOnStart(getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).getBoolean(PREF_LOGGED_IN_STATUS, false));
    
            gameHelper.setup((GameHelper.GameHelperListener) this);
        }
    
        // Activity flag 4 turns on purchases; initPurchases picks the billing path from the app
        // type.
        if(hasActivityFlag(4))initPurchases();
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST");
        receiverFilter.addAction("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK");
        receiverFilter.addAction("com.rennenia.applib.activity.AlertActivity.A4UCLOSING");
        receiverFilter.addAction("SHARE_SELECTED");
        receiverFilter.addAction("RATE_US_CLICKED");
        receiverFilter.addAction("a4u_config_updated");
        // The receiver keeps a reference to this activity; onDestroy unregisters it.
        baseReceiver = new BaseActivityReceiver(this);
        registerReceiver(baseReceiver, receiverFilter);
        initSideMenu();
    }

    /**
     * The lint suppression is needed because super.onCreate is called inside setupActivity. This
     * default setup uses activity flags 1 (banner ads only) and game client flags 1.
     */
    @SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setupActivityWithDefaults(savedInstanceState, 1, 1);
	}
	
	/**
	 * Set the content of the contentContainer
	 */
	@Override
	public void setContentView(int layoutResID) {
        // Content goes into the container from the frame layout rather than the window, so it
        // needs contentContainer from setupActivity. Each call replaces earlier content and
        // requests the banner again.
        ViewGroup contentContainerVG = (ViewGroup) contentContainer;
        contentContainerVG.removeAllViewsInLayout();
		getLayoutInflater().inflate(layoutResID, contentContainerVG,true);
        showAds();
	}

	@Override
	public void setContentView(View view) {
        ViewGroup contentContainerVG = (ViewGroup) contentContainer;
		contentContainerVG.removeAllViews();
		contentContainerVG.addView(view);
        showAds();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
        ViewGroup contentContainerVG = (ViewGroup) contentContainer;
		contentContainerVG.removeAllViews();
		contentContainerVG.addView(view, params);
        showAds();
	}

    /**
     * Runs only with activity flag 1. Online, it loads the banner; offline, it reports an error to
     * the listener and wires up the close button.
     */
    protected void showAds() {
        if(hasActivityFlag(1)){
            if(hasInternet()){
            loadBannerAd();
            }else{
                // error code reported to the listener while offline
                if(adListener!=null)
                    adListener.onAdFailedToLoad(8960);
                // Offline, the close button is hidden for ad-free users or when a subclass hides
                // ads; for app types above 0 it gets the configured close icon.
                closeButton = (ImageView) findViewById(R.id.a);
                if(isAdFreeUser() || shouldHideAds()){
                    closeButton.setVisibility(View.GONE);
                } else{
                    if(getAppType()>0){
                        closeButton.setImageResource(getAdCloseIconResId());
                    }
                }
                closeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        findViewById(R.id.b).setVisibility(View.GONE);
                    }
                });
            }

        }
    }

	@Override
	protected void onRestart() {
		// Coming back from a stopped state turns sound stopping back on, undoing a false value set
		// before another screen opened.
		soundPending = true;
		super.onRestart();
	}

	@Override
	protected void onStart() {
		// onStop disposes purchases, so they are queried again on each start. During the splash
		// billingHelper is still null, so that query does nothing.
		if (hasActivityFlag(4)) {
			queryPurchases();
		}
		// gameHelper is null until the splash finishes or when the class is not a
		// GameHelperListener.
		if(gameHelper!=null)
		gameHelper.onStart(this);
        soundPending = true;
        // Tracks the screen only while analytics are enabled; the tracker kept here lets onStop
        // report that analytics were turned off.
        if(Settings.isAnalyticsEnabled(this, true)){
            tracker = AppLibTracker.getInstance(this);
            tracker.trackScreen(this);
        }
		super.onStart();

        // Reloads the features so a value stored while the activity was stopped takes effect
        // before the recommendation check below.
        features = getPreferences().getInt(FEATURES_PREFS_KEY, defaultFeatures);
		
		// A report is sent on each start while recommendations are enabled (activity flag 128 plus
		// feature bit 1) and the device is online.
		if (isRecomEnabled() && hasInternet()) {
			new ActionReport(this).send();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Activity flag 2: the due check reads preferences and runRecomUpdate commits
		// synchronously, so both run on a worker thread instead of the UI thread.
		if(hasActivityFlag(2)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if(isRecomDue()){
                        runRecomUpdate();
                    }
                }
            }).start();
        }
        if(hasActivityFlag(1)){
        resumeBannerAd();
        }

		// Music starts only while the window has focus; onWindowFocusChanged starts it when focus
		// arrives later, for example after a dialog closes.
		if(windowFocused && !Settings.isSoundMuted(this) && this instanceof IBackgroundSoundActivity){
            Settings.playBackgroundSound(this, ((IBackgroundSoundActivity) this).getSoundResId());
        }
		soundPending = true;
	}
	
	protected View getDecorView() {
		return getWindow().getDecorView();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The flag is cleared before scheduling so later resumes do not schedule the init again.
		if(this.pendingShowAds){
			this.pendingShowAds = false;
			scheduleDelayedInit();
		}
	}

	/**
     * Sets up the google plus button found in the given view or its children.
     * A logged in user gets a PlusOneButton, otherwise the login button is shown.
     * @param parentView the view that will be searched for the google plus layout
     * @param loggedIn whether or not the user is logged in
     * @return false for the google plus layout itself; for view groups, whether any child returned true
     */
    @SuppressWarnings("deprecation")
    protected boolean setupPlusOneButton(View parentView, boolean loggedIn) {
        // Searches the view tree depth-first for the RelativeLayout with id R.id.H and sets up the
        // first one found in each branch; children of that layout are not searched.
        if(parentView.getId() == R.id.H &&
                parentView instanceof RelativeLayout){
    
            RelativeLayout plusLayout = (RelativeLayout) parentView;
            if(loggedIn){
                PlusOneButton plusOneButton = null;
                // A PlusOneButton in the second child slot is reused, so repeated calls do not add
                // more buttons.
                if(plusLayout.getChildCount()>1 && plusLayout.getChildAt(1) instanceof PlusOneButton){
                    plusOneButton = (PlusOneButton) plusLayout.getChildAt(1);
                }else{
                    // If creating or adding the button throws, plusOneButton stays null and
                    // initialization is skipped.
                    try{
                        plusOneButton = new PlusOneButton(this);
                        plusLayout.addView(plusOneButton);
                    }catch(Exception e){

                    }
                }
                if(plusOneButton !=null)
                runOnUiThread(new InitGooglePlus(plusOneButton));
            }else{
                // Logged out: the login button is shown with one of two backgrounds depending on
                // connectivity, and a click goes to the onPlusClicked hook.
                Button plusButton = (Button) parentView.findViewById(R.id.K);
                plusButton.setVisibility(View.VISIBLE);
                if(hasInternet())
                plusButton.setBackgroundResource(R.drawable.l);
                else
                plusButton.setBackgroundResource(R.drawable.k);
                plusButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View button) {
                                onPlusClicked();
                            }
                        });
            }
            return false;
        }else if(parentView instanceof ViewGroup){
            // Each child is checked and the results are ORed, so the loop goes on after a match
            // and every matching layout in the tree is set up.
            ViewGroup vg = (ViewGroup) parentView;
            int childCount = vg.getChildCount();
            boolean result = false;
            for (int i = 0; i < childCount; i++) {
                if(setupPlusOneButton(vg.getChildAt(i), loggedIn))result = true;
            }
            return result;
        }else{
            return false;
        }
    }

	
	/**
	 * Default title from resources; subclasses may override it.
	 */
	protected String getTitleText(){
		return getString(R.string.o);
	}
	    
    @Override
    protected void onPause() {

        // Banner ads are paused only when activity flag 1 is set, matching resumeBannerAd in
        // onResume.
        if (hasActivityFlag(1)) {
            pauseBannerAd();
        }
        // Stopped here and again in onStop, so the music also stops while only paused, unless
        // soundPending was cleared first.
        if (soundPending) {
            Settings.stopBackgroundSound();
            logDebug("onStop - Sound");
        }
        super.onPause();
    }
	

    @Override
	protected void onStop() {
		// Releases the purchase helpers that onStart queried.
		if(hasActivityFlag(4))
            disposePurchases();
		if(soundPending){
			Settings.stopBackgroundSound();
			logDebug("onStop - Sound");
		}
		if(gameHelper!=null){
			// Saves the current sign-in state so the next initServicesAndReceivers can connect
			// automatically; apply writes asynchronously.
			SharedPreferences.Editor edit = getSharedPreferences("APPLIB_PREFS", MODE_PRIVATE).edit();
			edit.putBoolean(PREF_LOGGED_IN_STATUS, gameHelper.isSignedIn());
			edit.apply();
			gameHelper.onStop();
		}

        // Sends one event when analytics were on at start and have been turned off since then.
        if (tracker != null && !Settings.isAnalyticsEnabled(this, true)) {
            tracker.sendEvent("ui_action", "AnalyticsOFF", "TurnedOFF", 0L);
        }

		super.onStop();
	}

	@Override
	protected void onDestroy() {
        // Splash steps still pending are dropped, so none of them runs on a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        if(baseReceiver !=null)
            unregisterReceiver(baseReceiver);
        // Stops the music unless another screen opened by this activity still wants it.
        if(soundPending){
			Settings.stopBackgroundSound();
		}
        // A splash interstitial created by loadDalvavelAd is dismissed so it does not outlive the
        // activity.
        if(dalvavelAd!=null){
            dalvavelAd.dismiss();
        }
        super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Saves the focus state that onResume checks before starting the music.
		this.windowFocused = hasFocus;
		if(this.windowFocused && !Settings.isSoundMuted(this) && this instanceof IBackgroundSoundActivity){
            Settings.playBackgroundSound(getApplicationContext(), ((IBackgroundSoundActivity) this).getSoundResId());
        }
		
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // 986 and 987 are the request codes used by BaseActivityReceiver for BUY_ADBLOCK and
        // FINISH_REQUEST; the hook only gets whether the result was RESULT_OK.
        if(requestCode == 986 || requestCode == 987)
            onPurchaseResult(requestCode, resultCode == RESULT_OK);
		if (gameHelper != null) {
			gameHelper.onActivityResult(requestCode, resultCode, data);
		}

		// Only app type 0 uses BillingHelper results, and a null data intent is skipped.
		if (getAppType() == APP_TYPE_ADFREE_APP && billingHelper!=null && data!=null) {
            billingHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Order of precedence: close an open drawer, then the rate prompt, the exit dialog, the
		// exit toast, and finally the normal back action.
		if(initialized){
            if(drawerLayout!=null && drawerLayout.isDrawerOpen(Gravity.START)){
                closeSideMenu();
            }else if (shouldShowRateUs() && Settings.shouldShowRateDialog(getApplicationContext())) {
                // The rate dialog leaves the activity running, so the music is not stopped while
                // it shows.
                soundPending = false;
                Settings.showRateDialog(this, getStoreName(), getLogoResId());
            }else if (shouldShowExitDialog()) {
                // Exit dialog built from layout R.layout.s: one button closes the dialog and
                // finishes the activity, the other only closes the dialog; the image shows the app
                // logo.
                new Dialog(this, android.R.style.Theme_Dialog) {
                    @Override
                    protected void onCreate(Bundle savedInstanceState) {
                        super.onCreate(savedInstanceState);
                        // Not cancelable, so the back key cannot close it; only its two buttons
                        // can.
                        setCancelable(false);
                        setContentView(R.layout.s);
                        findViewById(R.id.ae).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                                finish();
                            }
                        });
                        findViewById(R.id.Y).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dismiss();
                            }
                        });
                        ImageView logoView = (ImageView) findViewById(R.id.I);
                        logoView.setImageResource(getLogoResId());
                    }
                }.show();
            }else if (shouldShowExitToast() && System.currentTimeMillis() - lastBackPressTime >= EXIT_DELAY_MILLIS) {
                // Example: a press at 10,000 ms shows the toast; a press at 11,500 ms is within
                // 2000 ms, skips this branch and leaves the activity; a press at 13,000 ms would
                // show the toast again.
                lastBackPressTime = System.currentTimeMillis();
                showToast(getString(R.string.J),
                        EXIT_TOAST_DURATION);
            }else{
                super.onBackPressed();
            }
		}
	}

	/**
	 * Returns false here, so the toast branch never runs unless a subclass overrides this.
	 */
	protected boolean shouldShowExitToast() {
		return false;
	}

	protected void showToast(String msg, int duration) {
		Toast.makeText(this, msg, duration).show();
	}
	
	/**
	 * Prepares the front app dialog shown after the splash,
	 * only when online and not ad free
	 */
	private void loadFrontAppDialog(final boolean asDialog) {
		// The dialog is prepared only when online and not ad-free; otherwise the field is cleared
		// and showFrontAppDialogIfNeeded reveals the content directly.
		if(hasInternet() && !isAdFreeUser()){
			new AsyncTask<Void, Void, Boolean>(){
				@Override
				protected Boolean doInBackground(Void... params) {
					// Connectivity is checked again off the UI thread; if it has dropped,
					// onPostExecute leaves the dialog null.
					return hasInternet();
				}

				@Override
				protected void onPostExecute(Boolean online) {
					// The dialog is created on the UI thread. If this runs after the 3700 ms init
					// step, that step has already found null and the dialog is never shown.
					frontAppDialog = online ? new FrontApp4YouDialog(BaseFragmentActivity.this, asDialog) : null;
				}
			}.execute();
		}else{
			frontAppDialog = null;
		}
	}
	
	final void showFrontAppDialogIfNeeded(){
        // Ad-free status is checked again in case it changed during the splash. The content stays
        // hidden until the dialog is dismissed, and the dismiss listener then reveals it.
        if(frontAppDialog!=null&&!isAdFreeUser()){
			frontAppDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					contentContainer.setVisibility(View.VISIBLE);
					scheduleDelayedInit();
				}
			});
			// When the activity is finishing the dialog is not shown and the field keeps it;
			// otherwise the field is cleared so the dialog cannot be shown twice.
			if(!isFinishing()){
				frontAppDialog.show();
				frontAppDialog = null;
			}
			// The splash view stays visible behind the dialog but loses its animation and image.
			View splash = findViewById(R.id.L);
        	if(splash!=null){
        		splash.clearAnimation();
        		((ImageView)splash).setImageDrawable(null);
        	}
		}else{
            // No dialog: content is revealed, the splash view is removed and the delayed init is
            // scheduled.
            contentContainer.setVisibility(View.VISIBLE);
            View splash = findViewById(R.id.L);
        	if(splash!=null){
        		splash.clearAnimation();
        		splash.setVisibility(View.GONE);
        	}
            scheduleDelayedInit();
		}
	}
	
	/**
	 * Sets initialized to true 500 ms later, unless the activity is finishing by then; onDestroy
	 * removes the runnable if it is still pending.
	 */
	final void scheduleDelayedInit(){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(!isFinishing()){
					initialized = true;
				}
			}
		};
		handler.postDelayed(r, 500);
	}

	/**
	 * Starts the A4UDownloader service with the app type as an extra only when online, and returns
	 * whether it was started.
	 */
	protected boolean startDownloadService(){
		if(Settings.isOnline(this)){
			Intent i = new Intent(this, A4UDownloader.class).putExtra(EXTRA_APP_TYPE, getAppType());
			startService(i);
			return true;
		}
        return false;
	}

    protected final boolean isRecomEnabled(){
        // Both activity flag 128 and feature bit 1 are required; for example features 0 turns
        // recommendations off even with the flag set.
        return hasActivityFlag(128) && (features & FEATURE_RECOM) == FEATURE_RECOM;
    }

    protected final boolean isSplashEnabled(){
        // Activity flag 256 plus feature bit 8; for example features 12 (8|4) enables the splash
        // screen and the splash ad bit.
        return hasActivityFlag(256) && (features & FEATURE_SPLASH_SCREEN) == FEATURE_SPLASH_SCREEN;
    }

    private boolean shouldShowAnimatedSplash() {
		// Activity flag 512 plus feature bit 4 for a user who is not ad-free.
		return hasActivityFlag(512) && shouldShowSplashAd();
	}
    
    private boolean shouldShowSplashAd() {
		return (features & FEATURE_SPLASH) == FEATURE_SPLASH && !isAdFreeUser();
	}
    
    private boolean shouldShowExitDialog() {
		// Activity flag 32 plus feature bit 2, and never for ad-free users.
		return hasActivityFlag(32) && isExitDialogEnabled();
	}
    
    protected final boolean isExitDialogEnabled() {
		return (features & FEATURE_EXIT) == FEATURE_EXIT && !isAdFreeUser();
	}
    
    protected final boolean shouldShowRateUs() {
		// Activity flag 16 plus feature bit 32; onBackPressed also needs Settings to allow the
		// rate dialog.
		return hasActivityFlag(16) && (features & FEATURE_RATE) == FEATURE_RATE ;
	}

    /*
        SIDE MENU
     */

    protected void initSideMenu() {
        // Needs the layout set by setupActivity, since drawerLayout is used without a null check.
        // Activity flag 1024 unlocks the drawer and fills it; otherwise it is locked closed.
        drawerLayout =  (DrawerLayout) findViewById(R.id.q);
        if(hasActivityFlag(1024)){
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ListView leftDrawer =  (ListView) findViewById(R.id.F);
            // A footer already in the layout is reused; otherwise one is inflated and added to the
            // list.
            footerView = findViewById(R.id.x);
            if(footerView == null){
                footerView = getLayoutInflater().inflate(R.layout.i, leftDrawer, false);
                leftDrawer.addFooterView(footerView);
            }
            if(footerView!=null){
                // The remove-ads view is looked up in the activity, which also finds it inside the
                // footer once that is attached to the list.
                View removeAdsView = findViewById(R.id.G);
                if(removeAdsView!=null){
                    removeAdsView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSideMenuItemClick(MENU_ITEM_REMOVE_ADS);
                        }
                    });
                }
            }
            // The header is inflated on each call, but its holder fields are set before
            // bindSideMenuHeader uses them.
            View headerView = getLayoutInflater().inflate(R.layout.l, leftDrawer, false);

            if(headerView!=null){

                sideMenuHeaderHolder = new ApplibSideMenuHeaderViewHolder();
                sideMenuHeaderHolder.background = headerView.findViewById(R.id.C);
                sideMenuHeaderHolder.title = (TextView) headerView.findViewById(R.id.E);
                sideMenuHeaderHolder.icon = (ImageView) headerView.findViewById(R.id.D);
            }

            ApplibSideMenuHeader sideMenuHeader = buildSideMenuHeader();

            if(headerView!=null && sideMenuHeader!=null){
                bindSideMenuHeader(sideMenuHeader);
                // Adds the header only once, so calling initSideMenu again does not stack headers.
                if(leftDrawer.getHeaderViewsCount() == 0){
                    leftDrawer.addHeaderView(headerView);
                }

            }
            // Item clicks from the adapter go to onSideMenuItemClick, which subclasses can
            // override.
            sideMenuAdapter = new ApplibSideMenuAdapter(this, buildSideMenuItems()) {
                @Override
                public void onItemClick(int id) {
                    onSideMenuItemClick(id);
                }
            };
            leftDrawer.setAdapter(sideMenuAdapter);
        }else{
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Needs sideMenuHeaderHolder set, which initSideMenu does before calling this.
     */
    private void bindSideMenuHeader(ApplibSideMenuHeader sideMenuHeader) {
        sideMenuHeaderHolder.background.setBackgroundColor(sideMenuHeader.getBackgroundColor());
        sideMenuHeaderHolder.title.setText(sideMenuHeader.getTitle());
        sideMenuHeaderHolder.title.setTextColor(sideMenuHeader.getTitleColor());
        sideMenuHeaderHolder.icon.setImageDrawable(sideMenuHeader.getIcon());
        // -1 keeps the layout's text size; other sizes are in pixels.
        if(sideMenuHeader.getTitleSize()!=-1)
            sideMenuHeaderHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, sideMenuHeader.getTitleSize());
    }

    protected void onSideMenuItemClick(int id){
        // Only remove ads, rate and share have actions here; other ids, including sound and exit,
        // only close the drawer.
        switch (id){
            case MENU_ITEM_REMOVE_ADS:
                onRemoveAdsClicked();
                break;
            case MENU_ITEM_RATE:
                openMarketPage();
                break;
            case MENU_ITEM_SHARE:
                showShareDialog();
                break;
            default:
                break;
        }
        closeSideMenu();
    }

    protected SparseArray<ApplibSideMenuItem> buildSideMenuItems() {
        // Items are keyed by MENU_ITEM ids, so the order is sound, remove ads, rate, share, exit;
        // only the sound item passes true for the visible flag.
        SparseArray<ApplibSideMenuItem> applibSideMenuItemSparseArray = new SparseArray<>();

        applibSideMenuItemSparseArray.put(MENU_ITEM_SOUND,
                createSideMenuItemChecked(R.drawable.d, R.string.H, true));
		// Remove ads is listed only when purchases are enabled (flag 4) and the user is not
		// already ad-free.
		if(hasActivityFlag(4) && !Settings.isAdFree(this)){
            applibSideMenuItemSparseArray.put(MENU_ITEM_REMOVE_ADS,
                    createSideMenuItem(R.drawable.f, R.string.G));
		}

        applibSideMenuItemSparseArray.put(MENU_ITEM_RATE,
                createSideMenuItem(R.drawable.c, R.string.F));
        applibSideMenuItemSparseArray.put(MENU_ITEM_SHARE,
                createSideMenuItem(R.drawable.e, R.string.I));
        applibSideMenuItemSparseArray.put(MENU_ITEM_EXIT,
                createSideMenuItem(R.drawable.b, R.string.E));
        return applibSideMenuItemSparseArray;
    }

    protected ApplibSideMenuItem createSideMenuItem(int iconId, int labelId){
        // Same as the checked variant with the visible flag set to false.
        return createSideMenuItemChecked(iconId, labelId, false);
    }

    protected ApplibSideMenuItem createSideMenuItemChecked(int iconId, int labelId, boolean separatorVisible){
        ApplibSideMenuItem.Builder builder = new ApplibSideMenuItem.Builder(this, iconId, labelId);

        // The boolean given to createSideMenuItemChecked is passed to setVisible on the builder.
        builder.setVisible(separatorVisible);

        return builder.build();
    }

    protected ApplibSideMenuHeader buildSideMenuHeader(){
	    // Default header uses the library's icon and title resources; subclasses may override it.
	    ApplibSideMenuHeader.Builder builder = new ApplibSideMenuHeader.Builder(this, R.drawable.i, R.string.x);

	    return builder.build();
    }

    protected void updateSideMenuItem(int itemId) {
        // Removes the item from the adapter; does nothing when the side menu was never built.
        if(sideMenuAdapter!=null)
            sideMenuAdapter.removeItem(itemId);
    }

    protected void closeSideMenu(){
        if(drawerLayout!=null)
            drawerLayout.closeDrawer(Gravity.START);
    }

	protected boolean hasActivityFlag(int flag) {
		// All bits of flag must be set. Example: with activityFlags 5 (1|4), flag 4 is true, flag
		// 2 is false and flag 6 is false; flag 0 is always true.
		return (activityFlags&flag) == flag;
	}

	protected byte getAppType() {
		// Returns 0 before setupActivity loads the config, which selects the BillingHelper path.
		if(appConfig==null)
            return 0;
        else
            return appConfig.getAppType();
	}
	
	protected boolean shouldHideAds(){
		return false;
	}
	
	/**
	 * Like the other getters below, this falls back to a library resource or constant while
	 * appConfig is null.
	 */
	protected int getLogoResId(){
		if(appConfig==null)
            return R.drawable.i;
        else
            return appConfig.getAppIconId();
	}
	
	protected int getAdCloseIconResId(){

        if(appConfig==null)
            return R.drawable.g;
        else
            return appConfig.getAppIconRes();
	}

	/**
	 * Without config both fallbacks use provider "AM" with pub id "0" and adTimeout; any provider
	 * other than "VM" goes to the AdMob banner.
	 */
	protected AdProvider getBannerProvider() {
		if(appConfig==null)
            return new AdProvider("AM", "BN", "0", adTimeout);
        else
            return appConfig.getBannerProvider();
	}

	protected AdProvider getInterstitialProvider() {
		if(appConfig==null)
            return new AdProvider("AM", "IN", "0", adTimeout);
        else
            return appConfig.getInterstitialProvider();
	}
	
	protected String getMarketUrl(){
		if(appConfig==null)
            return getString(R.string.p);
        else
            return appConfig.getMarketUrl();
	}
    
    protected String getDeveloperName() {
    	if(appConfig==null)
            return "Sample Developer";
        else
            return appConfig.getAuthorName();
	}
	
	/**
	 * "nolink" is the fallback for all four share links.
	 */
	protected String getPrimaryLink(){
		if(appConfig==null)
            return "nolink";
        else
            return appConfig.getPrimaryLink();
	}
	
	protected String getSecondaryLink(){
		if(appConfig==null)
            return "nolink";
        else
            return appConfig.getSecondaryLink();
	}
	
	protected String getTertiaryLink(){
		if(appConfig==null)
            return "nolink";
        else
            return appConfig.getTertiaryLink();
	}
	
	protected String getQuaternaryLink(){
		if(appConfig==null)
            return "nolink";
        else
            return appConfig.getQuaternaryLink();
	}

	protected String getAppName(){
		if(appConfig==null)
            return getString(R.string.o);
        else
            return appConfig.getAppName();
	}
	
	protected String getStoreName(){
		if(appConfig==null)
            return getString(R.string.p);
        else
            return appConfig.getStoreName();
	}

    protected String getBuyGroupId(){
        // The empty fallbacks make buyIabItem skip the purchase.
        if(appConfig==null)
            return "";
        else
            return appConfig.getBuyGroupId();
    }

    protected String getBuyItemId(){
        if(appConfig==null)
            return "";
        else
            return appConfig.getBuyItemId();
    }

    public BillingConfig getBillingConfig() {
        // No fallback here: appConfig has to be set by setupActivity before this is called, which
        // initBilling does.
        return appConfig.getBillingConfig();
    }
	
	protected void logDebug(String msg){
		// Debug output only when a subclass sets debugLogging; warnings below are always logged.
		if(this.debugLogging){
			Log.d(TAG, msg);
		}
	}
	
	protected static void logWarning(String msg){
		Log.w(TAG, "AppLib Warning: "+msg);
	}

    /*
        BILLING/IAB
     */

    protected void initPurchases(){
		// App type 0 uses BillingHelper and 1 uses iabHelper; other types skip purchases, and the
		// query and dispose methods below do the same.
		switch(getAppType()){
			case APP_TYPE_ADFREE_APP:
				initBilling();
				break;
            case APP_TYPE_IAB:
                initIab();
                break;
            default:
                break;
		}
	}
	
	protected void queryPurchases(){
        // Queries only when online; offline starts skip it until the next onStart.
        if(hasInternet()){
            switch(getAppType()){
                case APP_TYPE_ADFREE_APP:
                    queryBillingPurchases();
                    break;
                case APP_TYPE_IAB:
                    queryIabPurchases();
                    break;
                default:
                    break;
            }
        }
	}
	
	protected void disposePurchases(){
		switch(getAppType()){
			case APP_TYPE_ADFREE_APP:
				disposeBilling();
				break;
            case APP_TYPE_IAB:
                disposeIab();
                break;
            default:
                break;
		}
	}
	
	protected void onRemoveAdsClicked(){
		// Offline shows the no-connection message; an ad-free user gets an information dialog;
		// otherwise the purchase for the app type starts.
		if(!hasInternet()){
			showNoInternetDialog();
		}else if(Settings.isAdFree(getApplicationContext())){
	    	// AlertDialog with only a title and message, closed with the back key or by touching
	    	// outside.
	    	AlertDialog al = new AlertDialog.Builder(this).create();
	    	al.setTitle(R.string.m);
	    	al.setMessage(getResources().getString(R.string.l));
	    	al.show();
		}else{
			switch(getAppType()){
			case APP_TYPE_ADFREE_APP:
				buyAdFree();
				break;
            case APP_TYPE_IAB:
                buyIabItem();
                break;
            default:
                break;
			}
		}
	}
	
	/////////BILLING - APP_TYPE_ADFREE_APP
	
	private void initBilling() {
        // The listener turns billing events into the protected hooks below, which are empty here
        // and meant for subclasses.
        billingHelper = new BillingHelper(this, getBillingConfig(), new BillingHelper.BillingListener() {
            @Override
            public void onSkuDetails(SkuDetails details) {
                BaseFragmentActivity.this.onSkuDetailsReceived(details);
            }

            @Override
            public void onPurchaseResult(String sku, boolean success) {
                // Failed purchases are ignored; no hook runs for them.
                if (!success) return;
                // details is null when no inventory has been loaded yet, and onSkuPurchased gets
                // that null.
                SkuDetails details = billingHelper.getInventory() == null ? null : billingHelper.getInventory().getSkuDetails(sku);
                BaseFragmentActivity.this.onSkuPurchased(details);
                // Removes the remove-ads entry from the side menu after a successful purchase.
                refreshBuyItem();
            }

            @Override
            public void onBillingUnavailable() {
                BaseFragmentActivity.this.onBillingSetupFailed();
            }

            @Override
            public void onInventoryFinished(boolean success) {
            }
        });
	}

    protected void onSkuDetailsReceived(SkuDetails billingResource){
    }

    protected void onSkuPurchased(SkuDetails billingResource){
    }

    protected void onBillingSetupFailed(){
    }

	protected void refreshBuyItem(){
		// By default refreshing means removing the remove-ads item from the side menu.
		updateSideMenuItem(MENU_ITEM_REMOVE_ADS);
	}

	private void queryBillingPurchases() {
		if (billingHelper != null) {
			// Billing setup is started again on each onStart query; it matches releaseHelper in
			// onStop.
			billingHelper.startBillingSetup();
		}
	}
	
	private void disposeBilling() {
		if (billingHelper != null) {
			billingHelper.releaseHelper();
		}
	}
	
	private void buyAdFree() {
		if(billingHelper!=null){
            // stopHelper is called before launchPurchaseFlow on the same helper.
            billingHelper.stopHelper();
			billingHelper.launchPurchaseFlow();
		}
	}
	
	/////////IAB - APP_TYPE_IAB
	 
	private void initIab() {
        // The helper is built from this activity with the argument 0; queryIabPurchases,
        // disposeIab and buyIabItem skip their work while it is null.
        iabHelper = a.a(this, 0);
	}

	private void queryIabPurchases() {
		if (iabHelper != null) {
			// The completion callback is empty, so nothing happens with the result here.
			iabHelper.a(new a.b() {
	            public void onComplete(a.c result) {
	            }
	        });
		}
	}
	
	private void disposeIab() {
		if (iabHelper != null) {
			iabHelper.e();
		}
	}
	
	private void buyIabItem() {
		if (iabHelper != null) {
			// Both ids come from the loaded config and fall back to empty strings.
			String groupID = getBuyGroupId();
			String itemID =  getBuyItemId();
            Log.d("DUMP", "buying: \n groupID:"+groupID+" \nItemID:"+itemID);
            // With either id empty, for example before the config is loaded, no purchase is
            // started.
            if(!groupID.equals("") && !itemID.equals("")){
                iabHelper.a(groupID, itemID,
                        true,
                        new a.b() {
                            public void onComplete(a.c result) {
                                // onIabItemPurchased runs only when result.d() returns false.
                                if (result.d()) {
                                    return;
                                }
                                onIabItemPurchased();
                            }
                        });
            }
		}
	}
	
	protected void onRateUsOpened() {
	}
	
	protected void onPurchaseResult(int requestCode, boolean success) {
	}

	protected void onPlusClicked() {
	}

	protected void onIabItemPurchased() {
	}
	
	/////////GPLUS

	/**
	 * Sets the client flags used when the game helper is created
	 *
	 * @param flags the game client flags
	 */
	protected void setGameClientFlags(int flags){
        // Applies only to a GameHelper created after this call; an existing helper keeps its
        // flags.
        gameClientFlags = flags;
	}

	/**
	 * Get the instance of the game helper
	 *
	 * @return the current game helper, or null if this activity is not a GameHelperListener
	 */
	public GameHelper getGameHelper() {
		// Creates the helper lazily, once, and only for classes that implement GameHelperListener.
		if(this instanceof GameHelper.GameHelperListener){
			if(gameHelper==null){
				// Debug logging uses the debugLogging value at creation time; later changes do not
				// reach the helper.
				gameHelper = new GameHelper(this, gameClientFlags);
				gameHelper.enableDebugLog(debugLogging);
			}
			return gameHelper;
		}else{
			// Non-listeners get a warning on each call and a null result.
			logWarning("This Class is not implementing GameHelperListener the method getGameHelper will always return null");
		}
		return null;
	}

	final boolean isRecomDue(){
		// Due when more than the timeout has passed since the last run. Example: last run at
		// 1,000,000 ms with the default timeout makes it due once the clock passes 87,400,000 ms;
		// with nothing stored, the 0 default makes it due at once.
		return isRecomEnabled()&&(System.currentTimeMillis() - getPreferences().getLong("LAST_RECOM_GENERATION", 0) > getRecomTimeout());
	}

	private long getRecomTimeout() {
		// A stored "AutoRecomTimeout" overrides the one-day default.
		return getPreferences().getLong("AutoRecomTimeout", DAILY_IN_MILLIS);
	}

	final void runRecomUpdate() {
		// The timestamp is committed before the service starts, so a second resume soon after sees
		// the update as not due; commit blocks, which is why onResume calls this from a worker
		// thread.
		getPreferences().edit().putLong("LAST_RECOM_GENERATION", System.currentTimeMillis()).commit();
		Intent i = new Intent(this, RecomUpdater.class);
		startService(i);
	}
	
	/*
        ADS
    */
	protected void loadBannerAd() {
		// Loads or replaces the banner in the container found by R.id.b, wires the close button,
		// and hides or restyles the close button for ad-free users, hidden ads and app types above
		// 0.
		if(hasActivityFlag(1)){
			RelativeLayout adView = (RelativeLayout) findViewById(R.id.b);
            closeButton = (ImageView) findViewById(R.id.a);
			if(!isAdFreeUser()){
	            final AdProvider bannerProvider = getBannerProvider();
	            if(adView != null){
	                // For provider "VM" an existing AdView is swapped for an AdDisplay; an
	                // AdDisplay already there is kept, so repeated calls do not reload it.
	                if(bannerProvider.adProvider.equals("VM")){
	                    if(adView.getChildCount()>0){
	                       if(adView.getChildAt(0) instanceof AdView){
	                           adView.removeAllViews();
	                           addDalvavelBanner(adView, bannerProvider.pubId);
                            }
	                    }else{
	                        addDalvavelBanner(adView, bannerProvider.pubId);
                        }
                    }else{
                        // For other providers an existing AdDisplay is swapped for an AdMob
                        // AdView, and an AdView already there is kept.
                        if(adView.getChildCount()>0){
                            if(adView.getChildAt(0) instanceof AdDisplay){
                                adView.removeAllViews();
                                addAdMobBanner(adView, bannerProvider.pubId);
                            }
                        }else{
                            addAdMobBanner(adView, bannerProvider.pubId);
                        }
                    }
                }
                // The close button hides both the banner container and itself, until the views are
                // shown again.
                if(closeButton!=null){
                    closeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            findViewById(R.id.b).setVisibility(View.GONE);
                            findViewById(R.id.a).setVisibility(View.GONE);
                        }
                    });
                }
            }else{
                // Ad-free users get an empty container and no close button.
                if(adView != null){
                    if(adView.getChildCount()>0)adView.removeAllViews();
                }
                if(closeButton!=null){
                    closeButton.setVisibility(View.GONE);
                }
            }

			// The shouldHideAds check runs after the ad-free check, so a subclass can hide the
			// close button even while a banner is shown.
			if(shouldHideAds()){

                if(closeButton!=null)
                    closeButton.setVisibility(View.GONE);

			}else{

                // App types above 0 use the configured close icon.
                if(getAppType()>0){
                    if(closeButton!=null){
                        closeButton.setImageResource(getAdCloseIconResId());
                    }
                }
			}
		}
	}

    protected AdRequest buildAdRequest(){
        // Plain request; subclasses can override this or the banner and interstitial variants
        // below.
        return new AdRequest.Builder().build();
    }

	protected AdRequest buildBannerRequest() {
		return buildAdRequest();
	}

	protected AdRequest buildInterstitialRequest() {
		return buildAdRequest();
	}

    private void addAdMobBanner(RelativeLayout adView, String id){
        // The banner is added to the container before loading, so it takes space even if loading
        // fails.
        AdView banner = new AdView(this);
        banner.setAdUnitId(id);
        // SMART_BANNER adapts to the screen width.
        banner.setAdSize(AdSize.SMART_BANNER);

        // Results are forwarded to adListener only when one is set.
        banner.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if(adListener!=null)
                adListener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if(adListener!=null)
                adListener.onAdFailedToLoad(errorCode);
            }

        });
        adView.addView(banner);
        // An exception from loadAd is swallowed, leaving the empty banner in place.
        try{
            banner.loadAd(buildBannerRequest());
        }catch(Exception e){
        }
    }

    private void addDalvavelBanner(RelativeLayout adView, String id){
        // Uses the size cached by getAdSize, so all banners of this activity instance share one
        // size.
        AdDisplay banner = new AdDisplay(this, id, getAdSize());
        adView.addView(banner);
    }

    private AdSize2 getAdSize(){
        // Computed once per activity instance. The height is density * 90 px and the width is the
        // screen's width in the current orientation. For example, density 2.0 at 720 px width
        // gives AdSize2(720, 180).
        if(adSize==null){
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            if(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE){
                adSize = new AdSize2(outMetrics.widthPixels, (int) (getResources().getDisplayMetrics().density * 90.0F));
            }else{
                adSize = new AdSize2(outMetrics.widthPixels, (int) (getResources().getDisplayMetrics().density * 90.0F));
            }
        }
        return adSize;
    }

    private void resumeBannerAd() {
        // Only the first child of the container is checked, which is where loadBannerAd places its
        // single banner; the container is used without a null check.
        RelativeLayout adView = (RelativeLayout) findViewById(R.id.b);
        if(adView.getChildCount()>0){
            if(adView.getChildAt(0) instanceof AdDisplay){
                ((AdDisplay)adView.getChildAt(0)).d();
            }else if(adView.getChildAt(0) instanceof AdView){
                ((AdView)adView.getChildAt(0)).resume();
            }
        }
    }

    private void pauseBannerAd() {
        // Mirrors resumeBannerAd and is called from onPause with activity flag 1.
        RelativeLayout adView = (RelativeLayout) findViewById(R.id.b);
        if(adView.getChildCount()>0){
            if(adView.getChildAt(0) instanceof AdDisplay){
                ((AdDisplay)adView.getChildAt(0)).d();
            }else if(adView.getChildAt(0) instanceof AdView){
                ((AdView)adView.getChildAt(0)).pause();
            }
        }
    }

	private void loadDalvavelAd(String splashAdId, final AdListener listener) {
		// listener is called without a null check, so callers must pass one; the instance is kept
		// so onDestroy can dismiss it.
		dalvavelAd = new SplashInterstitial(this , splashAdId, new AdListener() {
			@Override
			public void onAdLoaded() {
				listener.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				listener.onAdFailedToLoad(errorCode);
			}
		}, false, false, false);
		// The ad is requested as soon as it is created; loaded and failed results go through the
		// wrapper above.
		dalvavelAd.requestAd();
	}

	private void loadAdMobInterstitial(String splashAdId,final AdListener listener){
		// Each call replaces the stored interstitial with a new one.
		interstitialAd = new InterstitialAd(this);

        interstitialAd.setAdUnitId(splashAdId);
        AdRequest adRequest = buildInterstitialRequest();

        interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The wrapped listener is called after the base implementation, and must not be
				// null.
				super.onAdLoaded();
				listener.onAdLoaded();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				listener.onAdFailedToLoad(errorCode);
			}
		});
        interstitialAd.loadAd(adRequest);
	}

    /*
        LINKS
     */

    protected void openMarketPage() {
		// Opens the market URL from config when online; otherwise shows the no-connection message.
		if(Settings.isOnline(getApplicationContext())){
			Intent i = new Intent(Intent.ACTION_VIEW);
	    	i.setData(Uri.parse(getMarketUrl()));
	    	try{
	    	startActivity(i);
	    	}catch(Exception e){

                // Concatenating with "" turns a null message into the text "null", so the contains
                // checks below never see null.
                String log = ""+e.getMessage();
                AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(BaseFragmentActivity.this);
        
                // The message for the failed start depends on whether the exception text names the
                // Samsung or Amazon store scheme; any other failure gets the general message.
                if(log.contains("samsungapps")){
                    dlgAlert.setMessage(getString(R.string.U));
                }else if(log.contains("amzn://")){
                    dlgAlert.setMessage(getString(R.string.S));
                }else{
                    dlgAlert.setMessage(getString(R.string.T));
                }
                dlgAlert.setTitle(R.string.V);
                // The OK button does nothing beyond closing the dialog, and setCancelable(false)
                // makes it the only way out.
                dlgAlert.setNeutralButton("OK", new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}

            	});
                dlgAlert.setCancelable(false);
                dlgAlert.show(); 
	    	}
		}else{
			Settings.showNoConnectionMessage(this);
		}
	}

    protected boolean isAdFreeUser() {
    	 // Reads Settings on each call, so a purchase takes effect without restarting the
    	 // activity.
    	 return Settings.isAdFree(getApplicationContext());
    }

	protected void showShareDialog() {
		// The share chooser opens another screen, so the music is kept playing; note that the
		// fourth link is passed before the third.
		soundPending = false;
        Settings.share(this, getDeveloperName(), getPrimaryLink(), getSecondaryLink(), getQuaternaryLink(), getTertiaryLink());
    }

	protected void rateApp() {
		// Opens the URL from R.string.n, not getMarketUrl, and then calls the onRateUsOpened hook;
		// offline it shows the no-connection message.
		if (hasInternet()) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.n))));
            onRateUsOpened();
        } else {
			soundPending = false;
			showNoInternetDialog();
		}
	}
	
	protected boolean hasInternet() {
		// Used by the ad, purchase, splash and recommendation checks across this class.
		return Settings.isOnline(getApplicationContext());
    }

	protected void showNoInternetDialog() {
		// The message keeps the activity in front, so the music is not stopped.
		soundPending = false;
		Settings.showNoConnectionMessage(this);
	}

    /////////EXIT AND ALERT DIALOGS

    protected void dismissDialog() {
		// dismiss exceptions are swallowed, and the field is cleared even when the dialog was not
		// showing.
		if (dialog != null) {
			if (dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
			dialog = null;
		}
	}

    ////// MISC
    
    protected SharedPreferences getPreferences(){
		// Cached on first use, so all feature and recommendation reads go to the same
		// SharedPreferences instance.
		if(preferences == null){
			preferences = Settings.getPreferences(getApplicationContext());
			return preferences;
		}else{
			return preferences;
		}
	}

    /**
     * Handles this app's broadcasts for the activity it was created with, as in BaseActivity.
     */
    static class BaseActivityReceiver extends BroadcastReceiver {
        /**
         * Holds the activity that registered it, so onDestroy must unregister it.
         */
        private final BaseFragmentActivity activity;

        BaseActivityReceiver(BaseFragmentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent broadcast) {
            String action = broadcast.getAction();
            // SINGLE_TOP with CLEAR_TOP brings the existing instance of this activity class to the
            // front and removes the screens above it, instead of starting a new instance.
            Intent intent = new Intent(activity, activity.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (action.equals("com.rennenia.applib.activity.AlertActivity.FINISH_REQUEST")) {
                // The result of request 987 arrives in onActivityResult and is passed to
                // onPurchaseResult.
                activity.startActivityForResult(intent, 987);
            } else if (action.equals("com.rennenia.applib.activity.AlertActivity.BUY_ADBLOCK")) {
                if (activity.hasActivityFlag(4)) {
                    // Request 986 is used only when purchases are enabled (activity flag 4).
                    activity.startActivityForResult(intent, 986);
                }
            } else if (action.equals("SHARE_SELECTED")) {
                activity.showShareDialog();
            } else if (action.equals("RATE_US_CLICKED")) {
                // The rate screen opens outside this activity, so the music is not stopped.
                activity.soundPending = false;
                activity.rateApp();
            } else if (action.equals("a4u_config_updated")) {
                // Reloads the config and reapplies ads, so a changed banner provider swaps the
                // banner view. Registered actions without a branch here, such as A4UCLOSING, do
                // nothing.
                activity.appConfig = AppLibConfig.getInstance(activity.getApplicationContext());
                activity.showAds();
            }
        }
    }

    private class InitGooglePlus implements Runnable {
        /**
         * Runs on the UI thread through runOnUiThread from setupPlusOneButton.
         */
        private final PlusOneButton button;

        InitGooglePlus(PlusOneButton button) {
            this.button = button;
        }

        @Override
        public void run() {
            try {
                // The button points at the market URL from config, with request code 0; an
                // exception is logged and the button stays uninitialized.
                button.initialize(getMarketUrl(), 0);
            } catch (Exception e) {
                Log.e("GOOGLEPLUS", "Sending PlusOne data failed: " + e.getMessage());
            }
        }
    }
}

/*
 * Runs the main menu: it wires the menu buttons, handles Google Play Games sign-in for the
 * leaderboard, achievements and rank coin bonuses, and runs a rewarded-video flow that unlocks one
 * gun for a day. In that flow, onResume calls refreshGiftButton, which asks createAdsHelper for
 * the first locked gun (index 2 to 7) and loads a video if there is one. onRewardedVideoAdLoaded
 * then shows the pulsing gift button, and clicking it opens WatchAdDialog, which plays the video.
 * onRewarded stores a timestamp through startAdsHelper and sets pendingBonusGun, which the next
 * onResume turns into a toast. Coins, levels, unlock flags and ad timestamps all live in the
 * activity preferences.
 */
package com.rennenia.game.antimosquito.activity.main;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;
import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.dialog.DialogSelectLevel;
import com.rennenia.game.antimosquito.dialog.WatchAdDialog;
import com.rennenia.game.antimosquito.utils.Achievements;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.rennenia.game.antimosquito.utils.GunReceiver;
import com.rennenia.game.antimosquito.utils.InvasionNotificator;
import com.rennenia.games.basegameutils.GameHelper;
import com.flurry.android.FlurryAgent;
import com.google.ads.mediation.a.a_2;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.ads.mediation.chartboost.b;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.games.Games;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.mopub.mobileads.dfp.adapters.MoPubAdapter;
import com.zanzaragames.antimosquito.R;

public class MainActivity extends SplashAndSideMenuActivity implements GameHelper.GameHelperListener, RewardedVideoAdListener {

    // Screen to open once the Google Play Games sign-in has completed
    private final int stateNone = 0;
    private final int stateLeaderboard = 1;
    private final int stateAchievements = 2;

    /**
     * Holds one of the three state constants. The click handlers set it before sign-in, and
     * onSignInSucceeded reads it and then resets it.
     */
    private int pendingScreen = stateNone;
    Handler handler;
    View giftButton;
    Animation giftAnimation;

    /**
     * Cached by queryPurchases. Each entry is a preference key holding the time an ad was watched
     * for the gun at that index.
     */
    private String[] watchAdProductIds;

    /**
     * Gun index awarded by a rewarded video and still waiting for its toast in onResume. A value
     * of -1 means nothing is pending.
     */
    private int pendingBonusGun = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupMenuButtons finds views by id, so it has to run after super.onCreate has set up the
        // content view.
        super.onCreate(savedInstanceState);
        setupMenuButtons();
        MobileAds.initialize(getApplicationContext());
        // Registering this activity as listener sends the video callbacks to the onRewarded*
        // methods below. onResume, through refreshGiftButton, needs this instance to be non-null.
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);
        AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(this);
        new FlurryAgent.Builder().withLogEnabled(true).build(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // Stored with apply, so the flag is written in the background and sign-in is not blocked.
        SharedPreferences.Editor pedit = Settings.getPreferences(this).edit();
        pedit.putBoolean("GooglePlusLoggedIN", true);
        pedit.apply();

        int exp = getPreferences().getInt("exp", 0);
        // With an exp of 0 nothing is submitted. Otherwise the listener receives the rank and
        // hands it to showTopRankBonus.
        if (exp > 0) {
            Achievements.submitScoreAndAchievements(getGameHelper(), this, exp, new Achievements.OnTopRankAchievedListener() {
                @Override
                public void onRankAchieved(int rank) {
                    showTopRankBonus(rank);
                }
            });
        }

        // Opens the screen the user asked for before sign-in. Both screens use request code 5000.
        if (pendingScreen == stateAchievements) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(getGoogleApiClient()), 5000);
        } else if (pendingScreen == stateLeaderboard) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getGoogleApiClient(),
                    getString(R.string.leaderboard_leaderboard)), 5000);
        }

        // Reset so that a later sign-in does not reopen a screen nobody asked for.
        pendingScreen = stateNone;
    }

    @Override
    protected void startGame() {
        GameResources.getInstance(this);
        super.startGame();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the activity starts, pending gun notifications are cleared and the invasion
        // alarm is scheduled again.
        GunReceiver.cancelAllNotifications(this);
        InvasionNotificator.scheduleInvasionAlarm(this);
        Chartboost.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshGiftButton();

        // The range 2..7 matches the gun indices that createAdsHelper scans, and the index picks
        // the matching shop bitmap. Setting it back to -1 makes the toast appear only once.
        if (pendingBonusGun >= 2 && pendingBonusGun <= 7) {
            Bitmap gunImg = GameResources.loadShopBitmaps(this)[pendingBonusGun];
            showGunBonusToast(gunImg, getString(R.string.bonus_gun_info_2));
            pendingBonusGun = -1;
        }
        Chartboost.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Chartboost.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Chartboost.onDestroy(this);
    }

    @Override
    public void onBackPressed() {
        // Chartboost.onBackPressed returns true when it used the press itself, for example to
        // close an ad. Only when it returns false does the activity handle back.
        if (!Chartboost.onBackPressed())
            super.onBackPressed();
    }

    public void onWinnersBoardClicked(View view) {
        if (isGooglePlusSignedIn()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getGoogleApiClient(),
                    getString(R.string.leaderboard_leaderboard)), 5000);
        } else {
            // The screen is remembered and sign-in is started. onSignInSucceeded opens the screen
            // once sign-in is complete.
            pendingScreen = stateLeaderboard;
            requestSignIn();
        }
    }

    public void onHallOfFameClicked(View view) {
        if (isGooglePlusSignedIn()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(getGoogleApiClient()), 5000);
        } else {
            pendingScreen = stateAchievements;
            requestSignIn();
        }
    }

    public void onPlayClicked(View view){
        startGame();
    }

    /**
     * Loaded from resources on the first call and cached after that. Callers index it by gun index
     * up to 7, so the array needs at least 8 entries.
     */
    private String[] queryPurchases() {
        if (watchAdProductIds == null) {
            watchAdProductIds = getResources().getStringArray(R.array.watchad_products_ids);
        }
        return watchAdProductIds;
    }

    TextView levelButton;

    private void setupMenuButtons(){
        ((AnimationDrawable) ((ImageButton) findViewById(R.id.shop_coins)).getDrawable()).start();

        // The button shows the stored level, which is 1 if none was ever chosen. Choosing a level
        // in the dialog saves it and refreshes the label.
        levelButton = (TextView) findViewById(R.id.current_level_button);
        levelButton.setVisibility(View.VISIBLE);
        levelButton.setText(getString(R.string.level_button_text, getGameLevel()));
        levelButton.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                DialogSelectLevel dialog = new DialogSelectLevel(MainActivity.this) {
                    @Override
                    public void onLevelSelected(int level) {
                        // commit writes the value synchronously, so the next getGameLevel call
                        // already sees the new level.
                        getPreferences().edit().putInt("GAMELEVEL", level).commit();
                        levelButton.setText(getString(R.string.level_button_text, level));
                    }
                };

                dialog.show();
            }
        });

        // Created on the main thread in onCreate, so anything posted to it runs on the UI thread.
        // refreshGiftButton and onRewardedVideoAdLoaded depend on it already existing.
        handler = new Handler();

        giftButton = findViewById(R.id.gift_button);
        giftAnimation = AnimationUtils.loadAnimation(this, R.anim.gift_pulse);
        // Repeat the gift pulse every few seconds while the button is visible
        giftAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation arg0) {}
            public void onAnimationRepeat(Animation arg0) {}
            public void onAnimationEnd(Animation arg0) {
                // Each pulse that ends schedules a restart 3000 ms later, but only if the button
                // is still visible. Hiding the button therefore ends the loop at the next check.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (giftButton.getVisibility() == View.VISIBLE ) {
                            giftButton.startAnimation(giftAnimation);
                        }
                    }
                }, 3000);
            }
        });
        giftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // createAdsHelper gives the dialog the first locked gun index, or -1 if every gun
                // is available.
                WatchAdDialog dialog = new WatchAdDialog(MainActivity.this, createAdsHelper()) {
                    @Override
                    public void onAdWatched() {
                        // The button is hidden before the video plays so it cannot be tapped again
                        // while the video runs; the reward then arrives in onRewarded. If no video
                        // is loaded, a toast is shown and the button stays as it is.
                        if(rewardedVideoAd.isLoaded()) {
                            giftButton.setVisibility(View.GONE);
                            dismiss();
                            rewardedVideoAd.show();
                        } else {
                            showToast(getString(R.string.bonus_gun_no_ad), Toast.LENGTH_LONG);
                        }
                    }
                };
                dialog.show();
            }
        });
    }

    private int getGameLevel() {
        return getPreferences().getInt("GAMELEVEL", 1);
    }

    private void requestSignIn() {
        // A second sign-in is not started while one is already running. Because pendingScreen was
        // set before this call, the most recent click decides which screen opens.
        if (!getGameHelper().isSigningIn()) {
            getGameHelper().beginUserInitiatedSignIn();
        }
    }

    /**
     * Rank 0 pays 1000 coins once, guarded by TOP10, and the TOP100 bonus of 100 coins is paid
     * once no matter what the rank is. For example, the first call with rank 0 shows two toasts
     * and adds 1100 coins; any later call adds nothing. Both flags go into one editor that is
     * committed at the end.
     */
    protected void showTopRankBonus(int rankPosition){

        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.coin);
        SharedPreferences.Editor pedit = getPreferences().edit();
        if(rankPosition == 0 && ! getPreferences().contains("TOP10")){
            String tekst = "10";
            String coins = "1000";
            String text = getResources().getString(R.string.top_coins_bonus, tekst, coins);
            pedit.putBoolean("TOP10",true);
            showBonusToast(iconBitmap, text);
            addCoins(1000);
        }
        if(! getPreferences().contains("TOP100")){
            String tekst = "100";
            String coins = "100";
            String text = getResources().getString(R.string.top_coins_bonus, tekst, coins);
            pedit.putBoolean("TOP100",true);
            showBonusToast(iconBitmap, text);
            addCoins(100);
        }

        pedit.commit();
    }

    protected void addCoins(int number){

        // Reads the current total, adds to it and commits synchronously. Passing 100 to a total of
        // 250 stores 350.
        int coins = getPreferences().getInt("coins", 0);
        coins += number;
        getPreferences()
                .edit()
                .putInt("coins", coins)
                .commit();
    }

    private String[] productIds2;

    /**
     * Cached in the same way as queryPurchases. Entry 0 works as a master unlock, because
     * isBonusUnlocked checks it first for every gun.
     */
    private String[] createBillingHelper() {
        if (productIds2 == null) {
            productIds2 = getResources().getStringArray(R.array.products_ids);
        }
        return productIds2;
    }

    // A gun unlocked by watching an ad stays available for one day
    private boolean isWatchedAdRecently(byte adIndex) {
        // If the key is missing, -1 comes back and the gun counts as not watched. For example,
        // with a watch at time T, T+23h gives 82,800,000 ms, which is below 86,400,000, so the
        // result is true; at T+25h it is false.
        final long timestamp = getPreferences().getLong(queryPurchases()[adIndex], -1);
        if (timestamp > 0) {
            final long now = System.currentTimeMillis();
            final long dayInMillis = 60 * 60 * 24 * 1000;
            final boolean watchedRecently = now - timestamp < dayInMillis;
            return watchedRecently;
        }
        return false;
    }

    private boolean isBonusUnlocked(byte adIndex) {
        // A gun counts as unlocked if the index-0 product is owned, its own product is owned, its
        // product was bought with coins (the "viacoins_" key), or an ad was watched for it within
        // the last day.
        return getPreferences().getBoolean(createBillingHelper()[0], false)
                || getPreferences().getBoolean(createBillingHelper()[adIndex], false)
                || getPreferences().getBoolean("viacoins_" + createBillingHelper()[adIndex], false)
                || isWatchedAdRecently(adIndex);
    }

    // Index of the first gun that is still locked, or -1 when all are available
    final int createAdsHelper() {
        // Guns are checked in order. If 2 and 3 are unlocked and 4 is locked, the result is 4 even
        // when 5 to 7 are also locked.
        for (byte adIndex = 2; adIndex <= 7; adIndex++) {
            if (!isBonusUnlocked(adIndex)) {
                return adIndex;
            }
        }
        return -1;
    }

    RewardedVideoAd rewardedVideoAd;

    private void startAdsHelper() {
        // Saving the current time makes isWatchedAdRecently true for this gun for 24 hours, so the
        // next createAdsHelper call skips it. When the result is -1, nothing is stored.
        int byIndex = createAdsHelper();
        if (byIndex >= 2 && byIndex <= 7) {
            getPreferences().edit().putLong(queryPurchases()[byIndex], System.currentTimeMillis()).commit();
            pendingBonusGun = byIndex;
        }
    }

    protected void showGunBonusToast(Bitmap iconBitmap, String text){
        // Runs on the UI thread, so the method can be called from any thread. The toast is centred
        // at the top, 3 pixels down.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout = getLayoutInflater().inflate(R.layout.toast_bonus_gun, null, false);

                TextView textView = (TextView)layout.findViewById(R.id.bonus_toast_tilte);
                ImageView imageView = (ImageView)layout.findViewById(R.id.bonus_toast_img);

                textView.setText(text);
                imageView.setImageBitmap(iconBitmap);

                Toast toast = new Toast(MainActivity.this);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 3);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView(layout);
                toast.show();

            }
        });

    }

    private void refreshGiftButton() {
        int index = createAdsHelper();
        // If no gun is locked, the button is hidden and its pulse cleared.
        if (index < 2 || index > 7) {
            // handler is created in setupMenuButtons during onCreate, so it exists before
            // onResume calls this method.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    giftButton.setVisibility(View.GONE);
                    giftButton.clearAnimation();
                }
            });
        } else {
            // Loading finishes asynchronously through onRewardedVideoAdLoaded. If a video is
            // already loaded, that callback is called directly so the button appears straight
            // away.
            if (!rewardedVideoAd.isLoaded()) {
                rewardedVideoAd.loadAd(getString(R.string.applib_ads_video_id), buildInterstitialRequest());
            } else  {
                onRewardedVideoAdLoaded();
            }
        }
    }

    @Override
    protected AdRequest buildInterstitialRequest() {
        // refreshGiftButton uses this request when loading the rewarded video. It attaches extras
        // bundles for several mediation adapters.
        AdRequest.Builder builder = new AdRequest.Builder();

        AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
        builder.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());

        builder.addNetworkExtrasBundle(ChartboostAdapter.class, new b().a());

        Bundle bundle = new Bundle(1);
        bundle.putBoolean("loggingEnabled", true);
        builder.addNetworkExtrasBundle(a_2.class, bundle);

        builder.addNetworkExtrasBundle(MoPubAdapter.class, new MoPubAdapter.BundleBuilder()
                .setPrivacyIconSize(15)
                .build());

        return builder.build();
    }

    @Override
    protected AdRequest buildBannerRequest() {
        // Carries fewer adapter extras than the interstitial request.
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle bundle = new Bundle(1);
        bundle.putBoolean("loggingEnabled", true);
        builder.addNetworkExtrasBundle(a_2.class, bundle);
        builder.addNetworkExtrasBundle(MoPubAdapter.class, new MoPubAdapter.BundleBuilder()
                .setPrivacyIconSize(15)
                .build());
        return builder.build();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // Posting through the handler keeps the view changes on the main thread whichever thread
        // delivers the callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                giftButton.setVisibility(View.VISIBLE);
                giftButton.startAnimation(giftAnimation);
            }
        });
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Checks unlock state again after the video closes. If the reward unlocked the last locked
        // gun the button stays hidden; otherwise the next video is loaded.
        refreshGiftButton();
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The reward gives the first locked gun for one day.
        startAdsHelper();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * Nothing retries here. The next onResume or closed video calls refreshGiftButton again, and
     * that call tries to load a video.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }
}

/*
 * Runs the game's entry screen: an optional splash sequence, then the main menu with a left-side
 * drawer, coin bonuses kept in preferences, in-app billing, and the hand-off to the tutorial or
 * the game. On first entry onCreate chains the splash: after 100 ms splashExaAnim plays, its end
 * starts splashLogoAnim, and that end fades in the menu and shows the banner. Marking the Intent
 * with "no_splash" lets later creations from that Intent go straight to the menu. Billing is set
 * up in onStart and disposed in onStop, while the SoundPool built in onCreate is released in
 * onPause. Every bonus path ends in addCoinsBonus, which updates the stored coin total and the
 * on-screen counter.
 */
package com.rennenia.game.antimosquito.activity.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.AlertActivity;
import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;
import com.rennenia.applib.utils.Purchase;
import com.rennenia.game.antimosquito.activity.ShopActivity;
import com.rennenia.game.antimosquito.activity.TestAdsActivity;
import com.rennenia.game.antimosquito.activity.game.GameActivity;
import com.rennenia.game.antimosquito.activity.game.TutorialActivity;
import com.rennenia.game.antimosquito.dialog.AboutUsDialog;
import com.rennenia.game.antimosquito.dialog.ExtraCoinsDialog;
import com.rennenia.game.antimosquito.dialog.HelpDialog;
import com.rennenia.game.antimosquito.dialog.SettingsDialog;
import com.rennenia.game.antimosquito.insects.SplashMosquitoLayout;
import com.rennenia.game.antimosquito.insects.SplashMosquitoLayout.SplashListener;
import com.rennenia.game.antimosquito.menu.SideMenuAdapter;
import com.rennenia.game.antimosquito.utils.PointsFormat;
import com.zanzaragames.antimosquito.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class SplashAndSideMenuActivity extends BaseActivity {

	int gunshotSoundId;
	int whooshSoundId;
	private int splashSoundId;
	/**
	 * Stream id returned by the looping splash sound, kept so onFinished can stop that stream.
	 */
	int playingSoundId = 0;
	/**
	 * Filled from resources in connectBilling on each onStart; startPurchase uses only its first
	 * entry.
	 */
	String[] productIds;

	ImageView mainLogo;
	View splashExaLayout;
	private View portalsView;
	View bannerView;
	AnimationSet splashLogoAnim;
	AnimationSet splashExaAnim;
	/**
	 * True only while the splash sequence plays; it decides whether muting also hides the splash
	 * sound button and releases the sound pool.
	 */
	boolean splashRunning;
	/**
	 * Set by the load listener once any sample finishes loading and cleared in onPause, so
	 * playSound skips a pool that is still loading or already released.
	 */
	boolean soundsLoaded;
	private ListView sideMenuList;
	private SplashMosquitoLayout mosquitoSplashLayout;
	private ImageButton splashSoundButton;
	private ImageButton mainSoundToggle;
	DrawerLayout drawerLayout;
	IabHelper billingHelper2;

	AlphaAnimation menuAlphaAnim;

	protected TranslateAnimation slideLeftAnim;
	protected TranslateAnimation slideRightAnim;
	protected TranslateAnimation slideTopAnim;
	protected TranslateAnimation slideBottomAnim;

	private Handler handler = new Handler();
	SoundPool soundPool;
	View mainMenuView;

	/**
	 * Debounce window shared by showHelp, OnShowShop and OnExtraCoinsClicked: an accepted click on
	 * any of them blocks all three for 2000 ms.
	 */
	private final int clickDelayMs = 2000;
	private long lastClickTime = 0;

	public void onMenuClicked(View v) {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate is not called here directly, which is what the MissingSuperCall
		// suppression above silences.
		super.initActivity(savedInstanceState, -1925, 1, 0);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.activity_main);
		portalsView = findViewById(R.id.listview_portals);
		mainLogo = (ImageView) findViewById(R.id.mainLogo);
		bannerView = findViewById(R.id.banner);
		splashSoundButton = (ImageButton) findViewById(R.id.splash_sound_button);
		mainSoundToggle = (ImageButton) findViewById(R.id.main_sound_toggle);

		// initDrawer resets splashRunning to false, so the branch below must set it afterwards.
		initDrawer();

		// The extra is added at the end of the splash branch, so a later onCreate given this same
		// Intent skips the splash.
		if (getIntent().hasExtra("no_splash")) {
			splashRunning = false;
			mainMenuView = findViewById(R.id.main_menu);
			mainMenuView.setVisibility(View.VISIBLE);
			mainLogo.setVisibility(View.VISIBLE);
			loadAnimations();
			findSplashViews();
			bannerView.setVisibility(View.VISIBLE);

		} else {
			splashRunning = true;
			// Looks up the logo, splash layouts and menu views. It must run before the animation
			// listeners and mosquitoSplashLayout.start below touch those fields.
			findSplashViews();

			// First link of the chain: this logo animation is started only when splashExaAnim
			// ends.
			splashLogoAnim = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.splash_logo_anim);
			splashLogoAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					playSound(whooshSoundId);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// End of the splash: the white background and the menu fade-in replace the
					// splash, and later mute toggles stop hiding the splash button.
					getWindow().getDecorView().setBackgroundColor(Color.WHITE);
					mainMenuView.startAnimation(menuAlphaAnim);
					splashRunning = false;
					bannerView.setVisibility(View.VISIBLE);
				}
			});

			splashExaAnim = (AnimationSet) AnimationUtils.loadAnimation(this, R.anim.splash_exa_anim);
			splashExaAnim.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					splashExaLayout.setVisibility(View.INVISIBLE);
					mainLogo.startAnimation(splashLogoAnim);
				}
			});

			loadAnimations();

			if (!Settings.isSoundMuted(this)) {
				loadSounds();
			}

			// A stored value of 0 means the splash mosquito has never been killed.
			long lastKill = getPreferences().getLong("MOSQ_KILLED", 0);

			Calendar current = Calendar.getInstance();
			current.setTimeInMillis(lastKill);
			// The day of the year and the year are compared, using the device's default calendar.
			int dayLast = current.get(Calendar.DAY_OF_YEAR);
			int yearLast = current.get(Calendar.YEAR);

			current.setTimeInMillis(System.currentTimeMillis());
			int dayNow = current.get(Calendar.DAY_OF_YEAR);

			// The splash mosquito is offered at most once per day
			if (lastKill == 0 || dayLast != dayNow || yearLast != current.get(Calendar.YEAR)) {

				mosquitoSplashLayout.start(new SplashListener() {
					@Override
					public void onTouched() {
						playSound(gunshotSoundId);
					}

					@Override
					public void onMosquitoKilled() {
						// Storing the kill time is what hides the mosquito for the rest of the day
						// on later launches.
						getPreferences().edit().putLong("MOSQ_KILLED", System.currentTimeMillis()).commit();
						addCoinsBonus(200, getString(R.string.killing_mosq_bonus));
					}

					@Override
					public void onFinished() {
						if (soundPool != null) {
							soundPool.stop(playingSoundId);
						}
					}
				});

				if (soundPool != null && !Settings.isSoundMuted(this)) {
					// A loop count of -1 repeats the splash sound until onFinished stops this
					// stream.
					playingSoundId = soundPool.play(splashSoundId, 1, 1, 0, -1, 1);
				}
			}

			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					splashExaLayout.startAnimation(splashExaAnim);

				}
			}, 100);

			// Marks the Intent so any later creation from it skips the splash.
			getIntent().putExtra("no_splash", true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The sound icons and the coin and experience counters are refreshed from preferences on
		// every resume.
		if (Settings.isSoundMuted(this)) {
			splashSoundButton.setImageResource(R.drawable.btn_snd_off);
			mainSoundToggle.setImageResource(R.drawable.btn_snd_off);

			if (splashRunning) {
				splashSoundButton.setVisibility(View.INVISIBLE);
			}
		} else {
			splashSoundButton.setImageResource(R.drawable.btn_snd_on);
			mainSoundToggle.setImageResource(R.drawable.btn_snd_on);
		}

		int c = getPreferences().getInt("coins", 0);
		int exp = getPreferences().getInt("exp", 0);
		((TextView) findViewById(R.id.coins)).setText(PointsFormat.formatPoints(c));
		((TextView) findViewById(R.id.exp)).setText(PointsFormat.formatPoints(exp));
	}

	@Override
	protected void onStart() {
		super.onStart();
		connectBilling();
	}

	@Override
	protected void onPause() {
		// Cleared before the release so playSound stops using the pool; it is rebuilt only by
		// loadSounds in onCreate.
		soundsLoaded = false;

		if (soundPool != null) {

			soundPool.release();
		}

		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		disconnectBilling();
	}

	@Override
	public void onBackPressed() {

		// Back first closes an open drawer and only leaves the screen when the drawer is already
		// shut.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {

			super.onBackPressed();
		}
	}

	@Override
	public String getShareText() {
		return super.getShareText();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 10001 is the request code purchaseItem passes to launchPurchaseFlow, so only purchase
		// results reach the billing helper.
		if (requestCode == 10001 && billingHelper2 != null && data != null) {
			billingHelper2.handleActivityResult(requestCode, resultCode, data);
		}

	}

	@Override
	protected void onSpecialResult(int requestCode, boolean gPlus) {

		// The Google+ bonus is granted once; the stored flag blocks it afterwards.
		if (!getPreferences().contains("GPLUS_CLICKED")) {

			// 986 and 987 are the request codes OnExtraCoinsClicked uses for the plus-one and undo
			// actions; a matching pair grants 300 coins.
			if (gPlus && requestCode == 986 || !gPlus && requestCode == 987) {
				getPreferences().edit().putBoolean("GPLUS_CLICKED", true).commit();
				addCoinsBonus(300, getString(R.string.gplus_bonus));
			}
		}
	}

	@Override
	protected void onSettingsChanged() {
		// The rate bonus of 100 coins is paid only the first time, guarded by the RATE flag.
		if (!getPreferences().getBoolean("RATE", false)) {
			getPreferences().edit().putBoolean("RATE", true).commit();
			addCoinsBonus(100, getString(R.string.rate_us_bonus));
		}
	}

	@Override
	protected void onPurchaseFailed() {

		// -1 means sharing has never been rewarded.
		long sharedTime = getPreferences().getLong("SHARE_CLICKED", -1);

		// At most one sharing bonus per 24 hours: a share 10 hours after the last reward gives
		// 36,000,000 ms, below the 86,400,000 ms interval, so nothing is paid.
		if (sharedTime < 0 || System.currentTimeMillis() - sharedTime > AlarmManager.INTERVAL_DAY) {

			getPreferences().edit().putLong("SHARE_CLICKED", System.currentTimeMillis()).commit();
			addCoinsBonus(100, getString(R.string.sharing_bonus));
		}
	}

	@Override
	protected void rateApp() {

		// The 300-coin like bonus is paid once; the base rateApp still runs on every call.
		if (!getPreferences().contains("FB_LIKE")) {
			getPreferences().edit().putBoolean("FB_LIKE", true).commit();
			addCoinsBonus(300, getString(R.string.like_bonus));
		}

		super.rateApp();
	}

	@Override
	protected void startPurchase() {
		// Needs connectBilling to have filled productIds during onStart.
		purchaseItem(productIds[0]);
	}

	@Override
	protected boolean isBillingEnabled() {
		return true;
	}

	@Override
	protected void showToast(String message, int length) {

		// Shows the message in the app's own toast layout instead of the default toast view.
		View v = getLayoutInflater().inflate(R.layout.toast_layout, null, false);
		TextView info = (TextView) v.findViewById(R.id.toastMessage);
		info.setText(message);
		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(length);
		toast.setView(v);
		toast.show();
	}

	@Override
	protected View getRootView() {
		return portalsView;
	}

	private void initSideMenu() {

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		sideMenuList = (ListView) findViewById(R.id.listview_drawer);

		SideMenuAdapter adapter = new SideMenuAdapter(this);
		// The header takes list position 0, so the menu items in the switch below start at
		// position 1.
		View headerView = getLayoutInflater().inflate(R.layout.sidemenu_header, sideMenuList, false);
		headerView.setClickable(false);
		sideMenuList.addHeaderView(headerView);
		sideMenuList.setAdapter(adapter);
		sideMenuList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				switch (position) {
				case 1:
					showHelp(null);
					break;

				case 2:
					SettingsDialog.showSettings(SplashAndSideMenuActivity.this);
					break;

				case 3:
					AboutUsDialog.showAboutUs(SplashAndSideMenuActivity.this);
					break;

				case 4:
					shareApp();
					break;

				case 5:
					openStorePage();
					break;

				case 6:
					OnShowShop(null);
					break;

				case 7:
					startActivity(new Intent(SplashAndSideMenuActivity.this, TestAdsActivity.class));
					break;

				}

				// The drawer closes after every item click, including positions with no case.
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
		});

		View facebookIndicator = portalsView.findViewById(R.id.button_facebook);

		// The layout may lack this button, so the listener is attached only when it is found.
		if (facebookIndicator != null) {

			facebookIndicator.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					rateApp();
				}
			});
		}
	}

	/**
	 * Also called in the no-splash branch so mainMenuView and the splash views are set before
	 * anything uses them.
	 */
	private void findSplashViews() {

		mainLogo = (ImageView) findViewById(R.id.mainLogo);
		splashExaLayout = findViewById(R.id.splash_exa_layout);
		mosquitoSplashLayout = (SplashMosquitoLayout) findViewById(R.id.mosq_splash_img);
		mainMenuView = findViewById(R.id.main_menu);

	}

	private void loadSounds() {

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// At most 3 streams play at once, on the music stream that the volume keys now control.
		soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
		soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Fires per sample with any status, so soundsLoaded turns true after the first of
				// the three loads.
				soundsLoaded = true;
			}
		});

		whooshSoundId = soundPool.load(this, R.raw.whoosh01, 1);
		splashSoundId = soundPool.load(this, R.raw.splash_mosq, 1);
		gunshotSoundId = soundPool.load(this, R.raw.gunshoot, 1);

	}

	private void playSound(int soundId) {
		if (soundPool != null && soundsLoaded && !Settings.isSoundMuted(this)) {
			// Plays once (loop count 0), and only if the pool exists, has a loaded sample and
			// sound is not muted.
			soundPool.play(soundId, 1, 1, 0, 0, 1);
		}
	}

	private void loadAnimations() {
		// Shared by both branches of onCreate and by the game and tutorial transitions, which
		// slide the top and bottom menus out.
		menuAlphaAnim = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.menu_alpha_anim);

		slideLeftAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.slide_left_out);
		slideRightAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.slide_right_out);
		slideTopAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
		slideBottomAnim = (TranslateAnimation) AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
	}

	private void connectBilling() {
		// Product ids are reloaded on every onStart, and a new helper is created each time.
		productIds = getResources().getStringArray(R.array.products_ids);

		if (productIds != null) {
			billingHelper2 = new IabHelper(this, getString(R.string.applib_app_rsa));
			billingHelper2.startSetup(new IabHelper.OnIabSetupFinishedListener() {

				public void onIabSetupFinished(IabResult result) {
					if (result.isSuccess()) {

						List<String> additionalSkuList = new ArrayList<String>(Arrays.asList(productIds));

						// Asks for details of every product id and the user's owned purchases in
						// one query.
						billingHelper2.queryInventoryAsync(true, additionalSkuList, new IabHelper.QueryInventoryFinishedListener() {
							@Override
							public void onQueryInventoryFinished(IabResult result, Inventory inv) {
								Log.d("ANTIMOSQUITO TAG", "isSuccess : " + result.isSuccess());

								if (result.isSuccess()) {

									for (String s : productIds) {
										Log.d("ANTIMOSQUITO TAG", s + " : " + (inv.hasDetails(s) ? "AVAILABLE" : "UNAVAILABLE"));

										if (inv.hasPurchase(s)) {
											// Purchase state 0 is the purchased state, so an owned
											// item is applied as purchased and any other state
											// clears it.
											applyPurchase(s, inv.getPurchase(s).getPurchaseState() == 0);
										}
									}
								}
							}
						});
					}
				}
			});
		}
	}

	private void disconnectBilling() {
		if (billingHelper2 != null) {
			try {
				// Any exception from dispose is ignored so onStop still completes.
				billingHelper2.dispose();
			} catch (Exception e) {
			}
		}
	}

	private void addCoinsBonus(int bonus, String what) {
		// Adds to the stored total: 150 stored coins plus a 200 bonus store and show 350.
		int c = getPreferences().getInt("coins", 0) + bonus;
		getPreferences().edit().putInt("coins", c).commit();
		final String pointsF = PointsFormat.formatPoints(c);
		((TextView) findViewById(R.id.coins)).setText(pointsF);
		showBonusToast(BitmapFactory.decodeResource(getResources(), R.drawable.coin), getString(R.string.bonus_coins_for, "" + bonus, what));
	}

	public void purchaseItem(String orderId) {
		// Offline users are sent to settings instead of starting a purchase.
		if (!isOnline()) {
			openSettings();
			return;
		}

		if (Settings.isAdFree(getApplicationContext())) {
			AlertDialog alertDialog = new AlertDialog.Builder(SplashAndSideMenuActivity.this).create();
			alertDialog.setTitle(R.string.applib_billing_already_purchased_title);
			alertDialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));

			alertDialog.show();
			return;
		}
		// The result returns through onActivityResult with request code 10001, which forwards it
		// to the helper that invokes this listener.
		billingHelper2.launchPurchaseFlow(SplashAndSideMenuActivity.this, orderId, 10001, new IabHelper.OnIabPurchaseFinishedListener() {

			public void onIabPurchaseFinished(IabResult result, Purchase info) {
				if (result.isSuccess()) {
					applyPurchase(info.getSku(), info.getPurchaseState() == 0);
				}
			}

		}, "kjghuig");
	}

	public void applyPurchase(String productId, boolean hasPurchased) {

		// Each product's ownership is stored under its own id as the preference key.
		getPreferences().edit().putBoolean(productId, hasPurchased).commit();

		// Ids containing "adblock" or "superpack" also switch the ad-free setting and refresh the
		// ads.
		if (productId.contains("adblock") || productId.contains("superpack")) {
			Settings.setAdblockPurchased(this, hasPurchased);
			refreshAds();
		}
	}

	protected void startGame() {
		startGameTransition();
	}

	private void startGameTransition() {

		// The slide-out animations run during the 500 ms before GameStarter opens the next screen
		// and finishes this one.
		soundEnabled = false;
		handler.postDelayed(new GameStarter(this), 500);
		findViewById(R.id.top_menu).startAnimation(slideTopAnim);
		findViewById(R.id.bottom_menu).startAnimation(slideBottomAnim);
		findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
	}

	public void OnSoundToggle(View v) {

		// enable holds the new muted state, so true means sound has just been turned off.
		boolean enable = !Settings.isSoundMuted(this);
		Settings.setSoundMuted(this, enable);

		if (enable) {
			splashSoundButton.setImageResource(R.drawable.btn_snd_off);
			mainSoundToggle.setImageResource(R.drawable.btn_snd_off);
			if (splashRunning) {
				splashSoundButton.setVisibility(View.INVISIBLE);
				// Muting during the splash hides the splash button and frees the pool that plays
				// the looping splash sound.
				releaseSoundsIfMuted();
			}
		} else {
			splashSoundButton.setImageResource(R.drawable.btn_snd_on);
			mainSoundToggle.setImageResource(R.drawable.btn_snd_on);
		}
	}

	/**
	 * A static class holding the activity explicitly; it picks the next screen when the delayed
	 * transition fires.
	 */
	private static class GameStarter implements Runnable {
		boolean backToMain;

		final SplashAndSideMenuActivity activity;

		public GameStarter(SplashAndSideMenuActivity act) {
			activity = act;
		}

		public GameStarter(SplashAndSideMenuActivity act, boolean back) {
			activity = act;
			backToMain = back;
		}

		@Override
		public void run() {
			// The tutorial transition always opens the tutorial with BACK_TO_MAIN; otherwise the
			// tutorial is shown until the TUTOR flag is set, then the game.
			if (backToMain) {
				activity.startActivity(new Intent(activity, TutorialActivity.class).putExtra("BACK_TO_MAIN", true));
			} else if (!activity.getPreferences().getBoolean("TUTOR", false)) {
				activity.startActivity(new Intent(activity, TutorialActivity.class));
			} else {
				activity.startActivity(new Intent(activity, GameActivity.class));
			}

			// This activity finishes in every case, so the menu is not left behind the next
			// screen.
			activity.finish();
		}
	}

	/**
	 * Same transition as startGameTransition, but it always leads to the tutorial and is started
	 * by the tutorial bonus.
	 */
	public void startTutorialTransition() {

		soundEnabled = false;
		handler.postDelayed(new GameStarter(this, true), 500);
		findViewById(R.id.top_menu).startAnimation(slideTopAnim);
		findViewById(R.id.bottom_menu).startAnimation(slideBottomAnim);
		findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
	}

	private void initDrawer() {

		splashRunning = false;
		initSideMenu();

	}

	protected void releaseSoundsIfMuted() {

		// Releases only during the splash; on the main menu muting leaves the pool alone.
		if (splashRunning && soundPool != null) {
			soundPool.release();
		}
	}

	protected void showBonusToast(final Bitmap image, final String title) {
		// Posted to the UI thread so callers on any thread can show the bonus toast.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View v = getLayoutInflater().inflate(R.layout.toast_bonus, null, false);
				TextView titleTv = (TextView) v.findViewById(R.id.bonus_toast_tilte);
				ImageView img = (ImageView) v.findViewById(R.id.bonus_toast_img);
				titleTv.setText(title);
				img.setImageBitmap(image);
				Toast toast = new Toast(SplashAndSideMenuActivity.this);
				// Placed at the top centre, 3 pixels from the edge.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 3);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(v);
				toast.show();
			}

		});
	}

	public void showHelp(View v) {
		// lastClickTime starts at 0, so the first click passes; a click at 1000 ms followed by one
		// at 2500 ms is 1500 ms apart and ignored.
		if (System.currentTimeMillis() - lastClickTime < clickDelayMs) {
			return;
		}

		lastClickTime = System.currentTimeMillis();
		new HelpDialog(this, false).show();
	}

	public void OnShowShop(View v) {
		if (System.currentTimeMillis() - lastClickTime < clickDelayMs) {
			return;
		}
		lastClickTime = System.currentTimeMillis();
		startActivity(new Intent(this, ShopActivity.class));
		// The menu finishes when the shop opens.
		finish();
	}

	public void OnExtraCoinsClicked(View v) {
		if (System.currentTimeMillis() - lastClickTime < clickDelayMs) {
			return;
		}
		lastClickTime = System.currentTimeMillis();

		new ExtraCoinsDialog(this) {

			@Override
			public void onCoinRequested(String messageToShow, final Intent actionIntent) {
				// Unrecognised message strings fall through the switch and do nothing.
				switch (messageToShow) {
				case "GPLUS":
					// Only the plus-one and undo actions start an activity, with the request codes
					// checked in onSpecialResult.
					if (actionIntent != null && actionIntent.getAction() != null) {
						if (actionIntent.getAction().equals("com.google.android.gms.plus.action.PLUS_ONE")) {
							startActivityForResult(actionIntent, 986);
						} else if (actionIntent.getAction().equals("com.google.android.gms.plus.action.UNDO_PLUS_ONE")) {
							startActivityForResult(actionIntent, 987);
						}
					}
					break;

				case "SHARE_CLICKED":
					shareApp();
					// Sharing then calls onPurchaseFailed, which pays the sharing bonus at most
					// once a day.
					onPurchaseFailed();
					break;
				case "RATE":
					startActivity(new Intent(SplashAndSideMenuActivity.this, AlertActivity.class).putExtra("TYPE", (byte) 0).putExtra(AlertActivity.EXTRA_TEXT, getRateDialogText())
							.putExtra(AlertActivity.EXTRA_LOGO, getLogoResource()).putExtra(AlertActivity.EXTRA_FLAG, false));
					break;

				case "FB_LIKE":
					rateApp();
					break;

				case "TUTOR_BONUS":
					startTutorialTransition();
					break;

				}

			}
		}.show();
	}

}

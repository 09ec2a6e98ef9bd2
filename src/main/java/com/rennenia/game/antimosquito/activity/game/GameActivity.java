/*
 * Runs one game session in landscape: a MosquitoLayer view drives the swarm and reports kills,
 * bites, bonuses, level ends and per-tick gun updates back through MosquitoLayerListener
 * callbacks, and this activity turns them into score, lives, a bonus inventory, HUD updates and
 * dialogs. Weapons live in the guns map keyed by a byte id, and the current id decides which
 * trigger listener sits on triggerView and which gun type the layer is told about. The flags
 * levelStarted, paused and gameOver gate startLevel, pauseLevel, resumeLevel and the end-of-level
 * dialogs, so every pause path sets paused before stopping the layer and every resume path expects
 * it set. Unlocks, coins, experience, the last gun, the calibration time and the one-time bee
 * warning persist in the preferences returned by getPreferences, and a light sensor listener
 * offers a fog overlay once the room has stayed dark.
 */
package com.rennenia.game.antimosquito.activity.game;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adcolony.sdk.AdColony;
import com.chartboost.sdk.Chartboost;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.rennenia.game.antimosquito.dialog.CalibrateDialog;
import com.rennenia.game.antimosquito.dialog.EndLevelDialog;
import com.rennenia.game.antimosquito.dialog.LoadingNextLevelDialog;
import com.rennenia.game.antimosquito.dialog.PauseDialog;
import com.rennenia.game.antimosquito.dialog.ResultDialog;
import com.rennenia.game.antimosquito.dialog.ResultDialog.EndGameDialogListener;
import com.rennenia.game.antimosquito.dialog.SensorSettingsDialog;
import com.rennenia.game.antimosquito.dialog.TrialVersionDialog;
import com.rennenia.game.antimosquito.guns.AbstractGun;
import com.rennenia.game.antimosquito.guns.Flamethrower;
import com.rennenia.game.antimosquito.guns.Gun;
import com.rennenia.game.antimosquito.guns.Minigun;
import com.rennenia.game.antimosquito.insects.Bonus;
import com.rennenia.game.antimosquito.insects.Fly;
import com.rennenia.game.antimosquito.insects.MosquitoLayer;
import com.rennenia.game.antimosquito.insects.MosquitoLayer.MosquitoLayerListener;
import com.rennenia.game.antimosquito.utils.Achievements;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.rennenia.game.antimosquito.utils.PointsFormat;
import com.rennenia.game.antimosquito.utils.RadarVertical;
import com.rennenia.game.antimosquito.utils.RadarView;
import com.google.ads.mediation.a.a_2;
import com.google.ads.mediation.b.c;
import com.google.ads.mediation.chartboost.ChartboostAdapter;
import com.google.ads.mediation.chartboost.b;
import com.google.android.gms.ads.AdRequest;
import com.inmobi.sdk.InMobiSdk;
import com.jirbo.adcolony.AdColonyAdapter;
import com.jirbo.adcolony.AdColonyBundleBuilder;
import com.mopub.mobileads.dfp.adapters.MoPubAdapter;
import com.zanzaragames.antimosquito.R;

import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GameActivity extends ParentActivity implements MosquitoLayerListener {
    /**
     * These three colours are used only by refreshGunView, for the glock and uzi round counters.
     */
    private final int dangerColor = Color.rgb(255, 60, 0);
    private final int warningColor = Color.rgb(255, 186, 0);
    private final int safeColor = Color.rgb(15, 183, 203);
    /**
     * The locale's infinity sign from DecimalFormatSymbols, written into the ammo counter whenever
     * a gun reports negative ammo.
     */
    final String infinitySymbol = DecimalFormatSymbols.getInstance().getInfinity();
    /**
     * Hearts left. BiteAnim and useBonus clamp it to 0..3, and reaching 0 after a bite opens the
     * result dialog.
     */
    int lives = 3;
    /**
     * Session points. Kills, kill streaks and end-level coin rewards add to it, and
     * showResultDialog adds the final value to both the stored coins and the stored experience.
     */
    int score = 0;
    /**
     * Guns held in this session, keyed 0 revolver, 2 shotgun, 3 glock, 4 uzi, 5 flamethrower, 6
     * large flamethrower, 7 minigun. Because this is a ConcurrentHashMap, removeUnavailableGuns
     * can remove entries while iterating, and gunIterator keeps working after removals without a
     * ConcurrentModificationException.
     */
    ConcurrentHashMap<Byte, AbstractGun> guns = new ConcurrentHashMap<>();
    /**
     * Key of the gun in hand. It picks the trigger listener, drives the switches in refreshGunView
     * and ClipTrigger, and is saved as LAST_GUN.
     */
    byte currentGunId;
    Dialog settingsDialog = null;
    TextView expTextView;
    RelativeLayout shieldContainer;
    RelativeLayout plasterContainer;
    /**
     * Set by onBite and cleared 5000 ms later in BiteAnim, so at most one life is lost per 5
     * seconds.
     */
    boolean biteInProgress = false;
    /**
     * Session flags. startLevel needs all three false. pauseLevel, showBeeWarning and
     * showEndLevelDialog need levelStarted true with paused and gameOver false. resumeLevel acts
     * only when paused is true and gameOver is false.
     */
    boolean gameOver;
    boolean levelStarted;
    boolean paused;
    /**
     * The shoot or idle AnimationDrawable shown on gunImageView. Triggers start and stop it, and
     * switching guns replaces it.
     */
    AnimationDrawable currentAnimation;
    ImageView gunImageView;
    MosquitoLayer mosquitoLayer;
    TextView clipCountText;
    ImageView stingAnim;
    View reloadText;
    ImageView livesImage;
    GameResources gameResources;
    ImageButton gunSelectionButton;
    ImageView bonusImage;
    /**
     * fogOn says whether the fog overlay shows. fogToggleVisible mirrors the toggle button, so
     * setFogToggleVisible posts a UI change only when the value flips.
     */
    boolean fogOn;
    boolean fogToggleVisible;
    CalibrateDialog calibrateDialog;
    private TrialVersionDialog trialDialog;
    int reloadSound1;
    int reloadSound2;
    SoundPool soundPool;
    int gunSound;
    int emptyGunSound;
    int shotgunSound;
    int barrelSound;
    int uziSound;
    int fuelSound;
    int minigunSound;
    int flameWindSound;
    /**
     * Becomes true on the SoundPool's first load completion. If sounds are muted or disabled at
     * creation, soundPool is never built and this stays false, so playSound returns 0 without
     * touching the pool.
     */
    boolean soundLoaded;
    /**
     * Stream ids returned by playSound for the minigun and flame sounds. They are kept so a
     * release or a tick can stop those streams early.
     */
    int minigunStreamId;
    int flameWindStreamId;
    View biteVisualisation;
    /**
     * Collected SHIELD and PLASTER bonuses not yet spent. An entry is removed when its count
     * reaches 0, and refreshBonusViews draws one view per entry.
     */
    ConcurrentHashMap<Bonus.BonusType, Integer> bonusCounts = new ConcurrentHashMap<>();
    TextView killsCounter;
    Handler handler = new Handler();
    ViewGroup clipsContainer;
    private View triggerView;
    private TextView shieldTimeText;
    private View shieldLayer;
    /**
     * Shield time left in ms. useBonus adds 10000 per shield, and tickShield takes 500 off per
     * repeat of shieldTextAnimation.
     */
    long shieldTimeLeft;
    /**
     * One click trigger serves every gun's clip view. The firing triggers below are rebuilt each
     * time their gun is created.
     */
    private ClipTrigger clipTrigger = new ClipTrigger();
    private SmallGunTrigger smallGunTrigger;
    private ShotgunTrigger shotgunTrigger;
    private UziTrigger uziTrigger;
    private GlockTrigger glockTrigger;
    private FlamethrowerTrigger flamethrowerTrigger;
    private MiniGunTriger miniGunTrigger;
    private View crossView;
    /**
     * Cursor over guns that onGunSwitchClicked advances to reach the next gun. selectGun
     * repositions it on the chosen entry, so the next switch continues from there.
     */
    private Iterator<Map.Entry<Byte, AbstractGun>> gunIterator;
    private String[] bonusTitles;
    /**
     * One instance is reused for every kill. Each post shows whatever combo holds at the moment it
     * runs.
     */
    private BonusStarter comboStarter = new BonusStarter();
    /**
     * Both arrays are loaded lazily from resources and indexed by gun id. Entry 0 of productIds
     * unlocks every gun in isGunPurchased.
     */
    private String[] productIds;
    private String[] watchAdProductIds;
    /**
     * Time the room went dark, or -1 while it is lit. The sensor listener and onDarkStarted both
     * compare it against 9000 ms.
     */
    long nearSince = -1L;
    /**
     * Starts at 1000, so the first reading under 10 already counts as a drop into darkness.
     */
    float lastLightValue = 1000;
    SensorEventListener lightListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // A light value falling from 10 lux or more to below 10 starts the dark timer.
            // Readings from 10 to 30 change nothing, so flicker near one threshold does not turn
            // the fog on and off.
            if (lastLightValue >= 10.0f && event.values[0] < 10.0f) {
                onDarkStarted();
            } else if (event.values[0] > 30.0f) {
                onLightReturned();
            }
            // Every later sensor event during darkness also checks the 9000 ms limit. The toggle
            // can therefore appear from 9 s on, before the 10 s check posted by onDarkStarted.
            if (nearSince > 0L && System.currentTimeMillis() - nearSince > 9000L) {
                setFogToggleVisible(true);
            }
            lastLightValue = event.values[0];
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
    private SensorManager sensorManager;

    /**
     * Runs on each transition into darkness. A second transition restarts nearSince, so the check
     * posted by the first one then sees less than 9000 ms and does nothing.
     */
    final void onDarkStarted() {
        nearSince = System.currentTimeMillis();
        // Checks again 10 s later. If onLightReturned reset nearSince to -1 in the meantime,
        // nothing happens.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (nearSince > 0L && System.currentTimeMillis() - nearSince > 9000L) {
                    setFogToggleVisible(true);
                }
            }
        }, 10000L);
    }

    /**
     * Light above 30 lux clears the dark timer, hides the toggle and forces the fog overlay off on
     * the UI thread.
     */
    final void onLightReturned() {
        nearSince = -1L;
        setFogToggleVisible(false);
        fogOn = false;
        runOnUiThread(new Runnable() {
            public void run() {
                findViewById(R.id.fog).setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Only a real change posts a UI update, so repeated sensor events with the same result do
     * nothing.
     */
    private void setFogToggleVisible(boolean newFogToggleVisible) {
        if (fogToggleVisible != newFogToggleVisible) {
            fogToggleVisible = newFogToggleVisible;
            runOnUiThread(new Runnable() {
                public void run() {
                    findViewById(R.id.fogToggle).setVisibility(fogToggleVisible ? View.VISIBLE : View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Manual toggle. onLightReturned forces the fog off when the light returns.
     */
    public void onFogToggle(View v) {
        fogOn = !(fogOn);
        findViewById(R.id.fog).setVisibility(fogOn ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Setup order matters. The layout must be set before bindViews looks up views, and sounds,
     * bonus titles and the sensor manager must be ready before onStart builds the guns and may
     * start the level.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, 0, 1, 0);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_game);
        // Must come before bindViews, which reads the sting animation and animation objects
        // from gameResources.
        gameResources = GameResources.getInstance(this);
        bindViews();
        // Sounds load only when they are neither muted nor disabled at creation. Otherwise
        // soundPool stays null and soundLoaded stays false for the whole activity.
        if (!Settings.isSoundMuted(this) && Settings.isSoundEnabled(this)) {
            loadSounds();
        }
        // onBonusCollected reads entries 0 to 6 of this array, so the resource needs at least
        // seven titles.
        bonusTitles = getResources().getStringArray(R.array.bonus_title);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // The ad SDKs are started here with their app, zone and account ids. Chartboost also gets
        // each lifecycle callback forwarded in onStart, onResume, onPause, onStop, onDestroy and
        // onBackPressed.
        AdColony.configure(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
        InMobiSdk.init(this, "YOUR_INMOBI_ACCOUNT_ID");
        Chartboost.startWithAppId(this, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE");
        Chartboost.onCreate(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Guns are rebuilt on every start. setupGuns replaces the revolver, but for a purchased
        // gun already in the map unlockGun only makes it unlimited instead of creating a new one.
        setupGuns();
        // Recalibrates at most once an hour (3600000 ms). The timestamp is saved before the dialog
        // shows, so leaving during calibration does not force another calibration on a start
        // within the same hour.
        if (System.currentTimeMillis() - getPreferences().getLong("LAST_CALIBRATION", 0L) > 3600000L) {
            getPreferences().edit().putLong("LAST_CALIBRATION", System.currentTimeMillis()).commit();
            // A calibration dialog that is already showing is kept. Its radar view is handed to
            // the layer, which later calls onCalibrationDone to dismiss the dialog and start the
            // level.
            if (calibrateDialog == null || !calibrateDialog.isShowing()) {
                calibrateDialog = new CalibrateDialog(this);
                calibrateDialog.show();
            }
            mosquitoLayer.startCalibration(calibrateDialog.radar);
        } else {
            // Within the hour the level starts at once. startLevel's guards make this a no-op when
            // the level is already running, for example when returning after a pause.
            startLevel();
        }
        Chartboost.onStart(this);
    }

    @Override
    public void onBackPressed() {
        // When the ad SDK does not consume the back press, the level pauses and the activity stays
        // open.
        if (!Chartboost.onBackPressed())
            pauseLevel();
    }

    @Override
    protected void onPause() {
        // Leaving the screen pauses the level and shows the pause dialog, so the player comes back
        // to it. autoPause halts every active sound stream.
        pauseLevel();
        pauseSounds();
        super.onPause();
        // The light listener is registered only on devices with a light sensor, matching the check
        // in onResume.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            sensorManager.unregisterListener(lightListener);
        }
        Chartboost.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshPoints();
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT)) {
            sensorManager.registerListener(lightListener, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_UI);
        }
        Chartboost.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops and frees all streams. soundPool is set to null so the null checks in pauseSounds
        // and the minigun trigger skip it afterwards.
        if (soundPool != null) {
            soundPool.autoPause();
            soundPool.release();
            soundPool = null;
        }
        Chartboost.onDestroy(this);
    }

    @Override
    public void onFliesKilled(Fly.Type[] flies) {
        if (flies != null) {
            // The points of all flies killed together are summed, then multiplied by the fly count
            // capped at 3. For example, a WASP and a MOSQUITO give (10 + 1) × 2 = 22, and four
            // MOSQUITOes give 4 × 3 = 12.
            int killStreak = 0;
            for (Fly.Type f : flies) {
                killStreak += pointsFor(f);
            }
            score += killStreak * (flies.length < 3 ? flies.length : 3);
            // The combo badge uses the raw fly count, so a kill of four still reaches BonusStarter
            // as 4.
            comboStarter.combo = flies.length;
            runOnUiThread(comboStarter);
            refreshPoints();
        }
    }

    @Override
    public void onBonusCollected(Bonus.BonusType bonus) {
        // The defaults are entry 0 of both arrays, the plaster title and image, used for PLASTER.
        // Clip bonuses give or recharge a gun: SHOTGUN 2, FLAMER1 5, GLOCK 3, UZI 4, FLAMER2 6.
        String title = bonusTitles[0];
        Bitmap b = gameResources.bonusBitmaps[0];
        // Only PLASTER and SHIELD go into the inventory for later use. Clip bonuses take effect at
        // once.
        switch (bonus) {
            case PLASTER:
                addBonus(bonus);
                break;
            case SHOTGUN_CLIP:
                activateGun((byte) 2);
                title = bonusTitles[1];
                b = gameResources.bonusBitmaps[1];
                break;
            case FLAMER1_CLIP:
                activateGun((byte) 5);
                title = bonusTitles[2];
                b = gameResources.bonusBitmaps[2];
                break;
            case GLOCK_CLIP:
                activateGun((byte) 3);
                title = bonusTitles[3];
                b = gameResources.bonusBitmaps[3];
                break;
            case UZI_CLIP:
                activateGun((byte) 4);
                title = bonusTitles[4];
                b = gameResources.bonusBitmaps[4];
                break;
            case FLAMER2_CLIP:
                activateGun((byte) 6);
                title = bonusTitles[5];
                b = gameResources.bonusBitmaps[5];
                break;
            case SHIELD:
                title = bonusTitles[6];
                b = gameResources.bonusBitmaps[6];
                addBonus(bonus);
                break;
        }
        showBonusToast(b, title);
    }

    @Override
    public void onBite() {
        // A bite is ignored while a previous bite is still inside its 5 s window, or while the
        // shield has paused the swarm. The life is taken here at once, but the heart display and
        // the game-over check wait for BiteAnim.
        if (!biteInProgress && !mosquitoLayer.isSwarmPaused()) {
            lives--;
            biteInProgress = true;
            runOnUiThread(new BiteAnim());
        }
    }

    @Override
    public void onKillStreak() {
        // A kill streak adds a flat 5 points on top of the kill points onFliesKilled has already
        // added.
        score += 5;
        runOnUiThread(new Runnable() {
            public void run() {
                bonusImage.setImageResource(R.drawable.badge_torturer);
                bonusImage.startAnimation(gameResources.bonusAnimation);
                Achievements.unlockTorturer(getGameHelper(), GameActivity.this);
            }
        });
        refreshPoints();
    }

    @Override
    public void onFlamethrowerTick(int millis, boolean idle) {
        // lastFireTime is 0 right after an accepted ACTION_DOWN in FlamethrowerTrigger and -1
        // otherwise. Here it collects the elapsed tick time while the gun fires.
        if (currentGunId == 5 || currentGunId == 6) {
            if (!idle && flamethrowerTrigger.lastFireTime >= 0L) {
                flamethrowerTrigger.lastFireTime += millis;
                // after 100 ms of continuous firing switch to the burning loop animation
                if (flamethrowerTrigger.lastFireTime > 100L) {
                    // Setting it to -1 makes the switch happen once per press. With 40 ms ticks,
                    // for example, the total goes 40, 80, 120 and switches on the third tick.
                    flamethrowerTrigger.lastFireTime = -1L;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            currentAnimation = currentGunId == 6 ? gameResources.bigFlamethrower.idleAnimation : gameResources.flamethrower.idleAnimation;
                            gunImageView.setImageDrawable(currentAnimation);
                            currentAnimation.start();
                        }
                    });
                }
            }
            // adjustHeat runs on every tick while a flamethrower is in hand, whether it is firing
            // or not, and receives the idle flag.
            if (guns.get(currentGunId) instanceof Flamethrower) {
                Flamethrower flamethrower = (Flamethrower) guns.get(currentGunId);
                if (flamethrower != null) {
                    flamethrower.adjustHeat(millis, idle);
                    // active works as an empty lockout. It is set when cooldown reaches 0, which
                    // also stops the wind sound and the burning, and it is cleared only once
                    // cooldown is back above 0.5. FlamethrowerTrigger refuses to fire while it is
                    // set.
                    if (flamethrower.getCooldown() <= 0.0f) {
                        flamethrower.active = true;
                        if (soundPool != null && soundLoaded) {
                            soundPool.stop(flameWindStreamId);
                        }
                        mosquitoLayer.disableBurn();
                    } else if (flamethrower.active && flamethrower.getCooldown() > 0.5) {
                        flamethrower.active = false;
                    }
                }
                // Posts the fuel gauge update. GasHider also returns the gun to its resting
                // picture when the fuel is out.
                runOnUiThread(new GasHider(flamethrower));
            }
        }
    }

    @Override
    public void onMinigunTick(int millis, boolean firing) {
        ((Minigun) guns.get((byte) 7)).moveLevel(millis, firing);
        // moveLevel runs on the caller's thread, and the tube height is then redrawn on the UI
        // thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Minigun minigun = (Minigun) guns.get((byte) 7);
                // getLevel is treated as dp and converted to pixels. For example, level 40 at
                // display density 2.0 gives a tube 80 px tall.
                float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minigun.getLevel(), getResources().getDisplayMetrics());
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) minigun.getTube().getLayoutParams();
                params.height = (int) height;
                minigun.getTube().setLayoutParams(params);
                minigun.updateColor();
                // When the minigun can no longer advance or its tube is full, firing is stopped
                // from here as well, in case the finger is still down.
                if (!minigun.canAdvance() || minigun.isFull()) {
                    currentAnimation.selectDrawable(0);
                    currentAnimation.stop();
                    mosquitoLayer.disableSlap();
                    if (soundLoaded) {
                        soundPool.stop(minigunStreamId);
                    }
                }
            }
        });
    }

    @Override
    public void onCalibrationDone() {
        // The dialog is dismissed right away, and startLevel is posted to the UI thread.
        if (calibrateDialog != null && calibrateDialog.isShowing()) {
            calibrateDialog.dismiss();
            calibrateDialog = null;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                startLevel();
            }
        });
    }

    @Override
    public void onRadiusChanged(float width, float height) {
        // The layer's listener is set in bindViews before crossView is looked up, hence the null
        // check. The new size is written into the existing layout params.
        if (crossView != null) {
            crossView.getLayoutParams().width = (int) width;
            crossView.getLayoutParams().height = (int) height;
        }
    }

    @Override
    protected void awardCoins(int coins) {
        // Read, add and write back under the "coins" key. For example, 250 stored plus 100 awarded
        // gives 350.
        int spc = getPreferences().getInt("coins", 0) + coins;
        getPreferences().edit().putInt("coins", spc).commit();
    }

    @Override
    public void showBeeWarning() {
        // Pauses like pauseLevel, but the dialog shows the warning and its back action does
        // nothing. In pauseLevel, back ends the session instead.
        runOnUiThread(new Runnable() {
            public void run() {
                Settings.stopMusic();
                if (levelStarted && !paused && !gameOver) {
                    paused = true;
                    if (mosquitoLayer != null) {
                        mosquitoLayer.stop();
                    }
                    final PauseDialog pauseDialog = new PauseDialog(GameActivity.this) {
                        @Override
                        public void onResume() {
                            resumeLevel();
                        }

                        @Override
                        public void onBack() {
                        }
                    };
                    pauseDialog.showWarning();
                    hideShield();
                    pauseDialog.show();
                }
            }
        });
        // Once saved, isBeeWarningShown returns true from then on. It is false until this runs.
        getPreferences().edit().putBoolean("BEE_MSG", true).commit();
    }

    @Override
    public boolean isBeeWarningShown() {
        return getPreferences().getBoolean("BEE_MSG", false);
    }

    @Override
    public void onSwarmKilled() {
        // The whole-swarm kill pays 100 coins straight into the stored balance, not into score.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.coin);
        showBonusToast(b, getResources().getString(R.string.bonus_coins_for, "100", getString(R.string.whole_swarm_kill)));
        awardCoins(100);
    }

    @Override
    public void onLevelFinished() {
        // The end-level dialog is posted to the UI thread first, then the counter resets to 0 of
        // getFlyCount().
        showEndLevelDialog();
        runOnUiThread(new Runnable() {
            public void run() {
                killsCounter.setText(getString(R.string.kills_count, 0, mosquitoLayer.getFlyCount()));
            }
        });
    }

    @Override
    public void onProgress(final int killed, final int total) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A negative killed value selects a label instead of a count: below -1900 the
                // mutant text, any other negative value the invasion text. For example, -2000
                // shows the mutant label and -5 the invasion label.
                if (killed < 0) {
                    killsCounter.setText(killed < -1900 ? getString(R.string.kills_count_mutant) : getString(R.string.kills_count_invasion));
                } else {
                    killsCounter.setText(getString(R.string.kills_count, killed, total));
                }
            }
        });
    }

    final void hideKillsCounter() {
        runOnUiThread(new Runnable() {
            public void run() {
                killsCounter.setVisibility(View.INVISIBLE);
            }
        });
    }

    final void showKillsCounter() {
        runOnUiThread(new Runnable() {
            public void run() {
                killsCounter.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onGunSwitchClicked(View v) {
        // The current gun is reset and hidden and unavailable guns are dropped. The iterator then
        // moves to the next entry, wrapping to the first entry when it runs out.
        resetGunState();
        if (!gunIterator.hasNext()) {
            gunIterator = guns.entrySet().iterator();
        }
        // Both listener kinds are cleared because guns use either a click or a touch trigger, and
        // a leftover listener would still fire the old gun.
        triggerView.setOnTouchListener(null);
        triggerView.setOnClickListener(null);
        Map.Entry<Byte, AbstractGun> entry = gunIterator.next();
        currentGunId = entry.getKey();
        entry.getValue().getView().setVisibility(View.VISIBLE);
        gunSelectionButton.setImageBitmap(entry.getValue().getResources().primaryBitmap);
        currentAnimation = entry.getValue().getResources().shootAnimation;
        int ammo = entry.getValue().getAmmo();
        // A count of 1 or more shows the number. Counts of 0 or below hide the counter.
        clipCountText.setVisibility(ammo < 1 ? View.INVISIBLE : View.VISIBLE);
        clipCountText.setText(ammo < 0 ? infinitySymbol : ammo + "");
        // Single-shot guns 0, 2 and 3 use click triggers, and held-fire guns 4, 5 and 6 use touch
        // triggers. Any other id, which here means 7, gets the minigun trigger.
        switch (currentGunId) {
            case 3:
                triggerView.setOnClickListener(glockTrigger);
                break;
            case 5:
            case 6:
                triggerView.setOnTouchListener(flamethrowerTrigger);
                break;
            case 2:
                triggerView.setOnClickListener(shotgunTrigger);
                break;
            case 4:
                triggerView.setOnTouchListener(uziTrigger);
                break;
            case 0:
                triggerView.setOnClickListener(smallGunTrigger);
                break;
            default:
                triggerView.setOnTouchListener(miniGunTrigger);
        }
        setGunAnimation(currentAnimation);
        mosquitoLayer.setGunType(currentGunId);
        refreshGunView();
        // Saved so setupGuns can restore this gun on the next start.
        getPreferences().edit().putInt("LAST_GUN", currentGunId).commit();
    }

    final void resetGunState() {
        // Puts the current gun back on its first frame, silences streams, stops burning and
        // slapping, hides the reload hint and every clip view, and drops guns that report
        // unavailable.
        setGunAnimation(currentAnimation);
        pauseSounds();
        mosquitoLayer.disableBurn();
        mosquitoLayer.disableSlap();
        reloadText.setVisibility(View.INVISIBLE);
        hideClipViews();
        removeUnavailableGuns();
    }

    /**
     * Used when a level starts or resumes, to show the current gun's clip view again after
     * resetGunState has hidden all of them.
     */
    private void resetAndShowGun() {
        resetGunState();
        if (guns.get(currentGunId) != null) {
            guns.get(currentGunId).getView().setVisibility(View.VISIBLE);
        }
    }

    private void hideClipViews() {
        int size = clipsContainer.getChildCount();
        for (int i = 0; i < size; i++)
            clipsContainer.getChildAt(i).setVisibility(View.INVISIBLE);
    }

    /**
     * A gun dropped here comes back only through a clip bonus in activateGun, or through
     * unlockOwnedGuns on the next start if it is purchased.
     */
    private void removeUnavailableGuns() {
        for (Map.Entry<Byte, AbstractGun> e : guns.entrySet()) {
            if (!e.getValue().isAvailable()) {
                guns.remove(e.getKey());
            }
        }
    }

    private void bindViews() {
        // The layer reports every game event to this activity through MosquitoLayerListener.
        mosquitoLayer = (MosquitoLayer) findViewById(R.id.mosquito_layer);
        mosquitoLayer.setListener(this);
        mosquitoLayer.setRadars((RadarView) findViewById(R.id.radarView), (RadarVertical) findViewById(R.id.verticalRadarView));
        clipsContainer = (ViewGroup) findViewById(R.id.clips_container);
        bonusImage = (ImageView) findViewById(R.id.bonus_image);
        biteVisualisation = findViewById(R.id.bite_visualisation);
        crossView = findViewById(R.id.cross);
        expTextView = (TextView) findViewById(R.id.exptv);
        killsCounter = (TextView) findViewById(R.id.killsCounter);
        refreshPoints();
        triggerView = findViewById(R.id.triggerView);
        reloadText = findViewById(R.id.reload_text);
        stingAnim = (ImageView) findViewById(R.id.sting_anim);
        stingAnim.setImageDrawable(gameResources.stingAnimation);
        livesImage = (ImageView) findViewById(R.id.lives);
        // The drum image index is the charge count cast to int, so chargeBitmaps needs an entry
        // for every count from 0 up to the maximum. Repeats stop adding charges once
        // getMaxCooldown is reached.
        gameResources.revolver.reloadAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation arg0) {
                Gun gun1 = (Gun) guns.get((byte) 0);
                gun1.getIcon().setImageBitmap(gameResources.revolver.chargeBitmaps[(int) gun1.getCooldown()]);
            }

            public void onAnimationRepeat(Animation arg0) {
                Gun gun1 = (Gun) guns.get((byte) 0);
                if (gun1.getCooldown() < gun1.getMaxCooldown()) {
                    gun1.addCharge();
                    gun1.getIcon().setImageBitmap(gameResources.revolver.chargeBitmaps[(int) gun1.getCooldown()]);
                }
            }

            public void onAnimationStart(Animation arg0) {
                // The barrel sound plays once when a reload starts.
                playSound(barrelSound, 0);
            }
        });
        // The shield runs on this animation. Its start pauses the swarm, so onBite ignores bites,
        // each repeat takes 500 ms off shieldTimeLeft, and its end lets the swarm move again.
        gameResources.shieldTextAnimation.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                mosquitoLayer.setSwarmPaused(true);
            }

            public void onAnimationRepeat(Animation animation) {
                tickShield();
            }

            public void onAnimationEnd(Animation animation) {
                mosquitoLayer.setSwarmPaused(false);
            }
        });
        gunSelectionButton = (ImageButton) findViewById(R.id.gun_selection_button);
        clipCountText = (TextView) findViewById(R.id.clip_cnt);
        // The counter starts visible with the infinity sign until a gun is selected.
        clipCountText.setVisibility(View.VISIBLE);
        clipCountText.setText(infinitySymbol);
        gunImageView = (ImageView) findViewById(R.id.gunImageView);
        shieldLayer = findViewById(R.id.shield_layer);
        shieldTimeText = (TextView) shieldLayer.findViewById(R.id.shield_time_left_tv);
        shieldContainer = (RelativeLayout) findViewById(R.id.shield_container);
        plasterContainer = (RelativeLayout) findViewById(R.id.plaster_container);
    }

    private void loadSounds() {
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Newer SDKs get SoundPool.Builder with game audio attributes, and older ones the
        // deprecated constructor. Both allow 10 streams at once.
        if (android.os.Build.VERSION.SDK_INT > 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_GAME).build());
            builder.setMaxStreams(10);
            soundPool = builder.build();
        } else {//noinspection deprecation
            soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        }

        // soundLoaded turns true on the first completion callback, whatever its sampleId or
        // status.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                soundLoaded = true;
            }
        });
        // Each load returns a sample id, which is kept in a field and passed to playSound later.
        flameWindSound = soundPool.load(this, R.raw.flamewind, 1);
        gunSound = soundPool.load(this, R.raw.gun, 1);
        shotgunSound = soundPool.load(this, R.raw.gunshoot, 1);
        barrelSound = soundPool.load(this, R.raw.barrel, 1);
        emptyGunSound = soundPool.load(this, R.raw.emptygun, 1);
        uziSound = soundPool.load(this, R.raw.micro_uzi, 1);
        minigunSound = soundPool.load(this, R.raw.minigun, 1);
        reloadSound1 = soundPool.load(this, R.raw.reload1, 1);
        reloadSound2 = soundPool.load(this, R.raw.reload2, 1);
        fuelSound = soundPool.load(this, R.raw.fuel, 1);
    }

    private void setGunAnimation(AnimationDrawable anim) {
        // Resting pose: the drawable is set, stopped and rewound to frame 0. A null animation,
        // which is possible before any gun is chosen, is skipped.
        if (gunImageView != null && anim != null) {
            gunImageView.setImageDrawable(anim);
            gunImageView.clearAnimation();
            anim.stop();
            anim.selectDrawable(0);
        }
    }

    /**
     * Returns the stream id from SoundPool.play, or 0 when sounds are not loaded, muted or
     * disabled. loop follows SoundPool: 0 plays once, 1 plays twice, and -1 repeats until stopped.
     */
    private int playSound(int sound, int loop) {
        if (sound == reloadSound1) {

        } else if (sound == reloadSound2) {

        }
        // Mute and enable settings are read on every call, so a change made during the game
        // applies to the next sound.
        if (!soundLoaded || Settings.isSoundMuted(this) || !Settings.isSoundEnabled(this)) {
            return 0;
        }
        return soundPool.play(sound, 1, 1, 0, loop, 1);
    }

    private void addBonus(Bonus.BonusType bonus) {
        // The count starts from 0 for a type not yet held, is incremented, and the bonus views are
        // rebuilt.
        int cnt = 0;
        if (bonusCounts.containsKey(bonus)) {
            cnt = bonusCounts.get(bonus);
        }
        bonusCounts.put(bonus, ++cnt);
        refreshBonusViews();
    }

    private void useBonus(Bonus.BonusType bonus) {
        // Nothing happens for a type not held. A SHIELD is always consumed, but a PLASTER only
        // when a life is missing, so at 3 lives the plaster stays in stock.
        if (bonusCounts.containsKey(bonus) && bonusCounts.get(bonus) > 0) {
            if (bonus == Bonus.BonusType.SHIELD) {
                // Shield time stacks. Using a shield with 4000 ms left gives 14000 ms.
                shieldTimeLeft += 10000;
                startShieldAnimation();
                int c = bonusCounts.get(bonus) - 1;
                if (c > 0) {
                    bonusCounts.put(bonus, c);
                } else {
                    bonusCounts.remove(bonus);
                }
                refreshBonusViews();
            } else if (bonus == Bonus.BonusType.PLASTER) {
                if (lives < 3) {
                    ++lives;
                    // The clamp keeps lives at 3 or below, because LivesUpdater indexes
                    // heartBitmaps with lives - 1.
                    lives = lives > 3 ? 3 : lives;
                    runOnUiThread(new LivesUpdater());
                    int c = bonusCounts.get(bonus) - 1;
                    if (c > 0) {
                        bonusCounts.put(bonus, c);
                    } else {
                        bonusCounts.remove(bonus);
                    }
                    refreshBonusViews();
                }
            }
        }
    }

    private void refreshBonusViews() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Both containers are emptied and rebuilt from bonusCounts. Each type maps to one
                // container, which is emptied again before its view is added, so each container
                // holds at most one view.
                shieldContainer.removeAllViews();
                plasterContainer.removeAllViews();
                for (Map.Entry<Bonus.BonusType, Integer> entry : bonusCounts.entrySet()) {
                    Bitmap bmp = getBonusBitmap(entry.getKey());
                    RelativeLayout container = entry.getKey() == Bonus.BonusType.SHIELD ? shieldContainer : plasterContainer;
                    container.removeAllViews();
                    if (bmp != null) {
                        View view = getLayoutInflater().inflate(R.layout.extra_bonus_layout, container, false);
                        view.findViewById(R.id.bonus_timer).setBackgroundDrawable(new BitmapDrawable(bmp));
                        // A count above 1 shows a number badge, while a single item shows none.
                        if (entry.getValue() > 1) {
                            view.findViewById(R.id.bonus_cnt).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.bonus_cnt)).setText(entry.getValue() + "");
                        } else {
                            view.findViewById(R.id.bonus_cnt).setVisibility(View.INVISIBLE);
                        }
                        // Tapping the view spends one unit of that bonus through useBonus.
                        view.setOnClickListener(new BonusClickListener(entry.getKey()));
                        container.addView(view);
                    }
                    Log.d("WEAPON", entry.getKey().toString());
                }
            }
        });
    }

    /**
     * Only the two storable bonuses have icons. Other types return null and refreshBonusViews adds
     * no view for them.
     */
    private Bitmap getBonusBitmap(Bonus.BonusType bonus) {
        if (bonus == Bonus.BonusType.SHIELD) {
            return gameResources.bonusBitmaps[6];
        }
        if (bonus == Bonus.BonusType.PLASTER) {
            return gameResources.bonusBitmaps[0];
        }
        return null;
    }

    final void tickShield() {
        // Each repeat takes 500 ms off. The shown seconds round down, so 9500 ms shows 9, and a
        // 10000 ms shield lasts 20 repeats before the layer hides.
        shieldTimeLeft -= 500;
        if (shieldTimeLeft > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    int time = (int) (shieldTimeLeft / 1000);
                    shieldTimeText.setText(getString(R.string.shield_active_text, "" + time));
                }
            });
        } else {
            hideShield();
        }
    }

    private void startShieldAnimation() {
        // reset lets the same Animation instance start again after an earlier shield.
        gameResources.shieldTextAnimation.reset();
        shieldLayer.setVisibility(View.VISIBLE);
        shieldTimeText.startAnimation(gameResources.shieldTextAnimation);
    }

    final void hideShield() {
        // Only the display stops here. shieldTimeLeft keeps its value, and resumeLevel restarts
        // the animation when more than 100 ms remain.
        runOnUiThread(new Runnable() {
            public void run() {
                shieldLayer.setVisibility(View.INVISIBLE);
                gameResources.shieldTextAnimation.cancel();
                gameResources.shieldTextAnimation.reset();
            }
        });
    }

    /**
     * autoPause pauses every active stream of the pool. It is used on gun switches, pauses and
     * game over.
     */
    final void pauseSounds() {
        if (soundPool != null) {
            soundPool.autoPause();
        }
    }

    public void ShowDebugSettings(View v) {
        // The level pauses first. Only one settings dialog exists at a time, and the field is
        // cleared when it closes so the next call can open another.
        pauseLevel();
        if (settingsDialog == null) {
            settingsDialog = new SensorSettingsDialog(GameActivity.this) {
                @Override
                public void onSettingsClosed() {
                    settingsDialog = null;
                }
            };
            settingsDialog.show();
        }
    }

    final void startLevel() {
        // Runs once per level. Nothing happens while a level runs, after game over, while paused,
        // or before bindViews has set mosquitoLayer.
        if (!levelStarted && !gameOver && !paused && mosquitoLayer != null) {
            try {
                // A failure to start the background music is ignored, so the level still starts.
                Settings.playBackgroundSound(this, R.raw.sound_back1);
            } catch (Exception e) {

            }
            levelStarted = true;
            gameOver = false;
            mosquitoLayer.start();
            mosquitoLayer.setGunType(currentGunId);
            runOnUiThread(new LivesUpdater());
            // The screen name is built from the stored GAMELEVEL, defaulting to 1. Level 3, for
            // example, gives "Game_lvl_3".
            String value = "Game_lvl_" + getPreferences().getInt("GAMELEVEL", 1);
            AppLibTracker.getInstance(this).sendScreenView(value);
            resetAndShowGun();
            killsCounter.setText(getString(R.string.kills_count, 0, mosquitoLayer.getFlyCount()));
        }
    }

    private void endLevelOnGameOver() {
        // Stops the swarm, any held uzi fire, the shield and the gun animation. From then on,
        // gameOver blocks startLevel, resumeLevel and every pause dialog.
        gameOver = true;
        levelStarted = false;
        if (mosquitoLayer != null) {
            mosquitoLayer.stop();
        }
        if (uziTrigger != null) uziTrigger.firing = false;
        hideShield();
        if (currentAnimation != null) {
            currentAnimation.selectDrawable(0);
            currentAnimation.stop();
        }
    }

    final void restartGame() {
        // The new instance starts with 3 lives and a score of 0. Only what was written to
        // preferences carries over.
        Settings.stopMusic();
        finish();
        startActivity(new Intent(this, GameActivity.class));
    }

    final void resumeLevel() {
        // Only a paused, unfinished level resumes. Calls at any other time, such as a second
        // resume, do nothing.
        if (!gameOver) {
            if (paused) {
                resetAndShowGun();
                paused = false;
                try {
                    Settings.playBackgroundSound(this, R.raw.sound_back1);
                } catch (Exception e) {

                }
                if (mosquitoLayer != null) {
                    mosquitoLayer.start();
                }
                // Shield time left over from before the pause restarts the shield. Remainders of
                // 100 ms or less are dropped.
                if (shieldTimeLeft > 100) {
                    startShieldAnimation();
                }
                killsCounter.setText(getString(R.string.kills_count, 0, mosquitoLayer.getFlyCount()));
            }
        }
    }

    /**
     * Called from onPause, the back press and the settings button. The dialog's back action ends
     * the session through showResultDialog.
     */
    private void pauseLevel() {
        Settings.stopMusic();
        if (levelStarted && !paused && !gameOver) {
            paused = true;
            if (mosquitoLayer != null) {
                mosquitoLayer.stop();
            }
            if (uziTrigger != null) uziTrigger.firing = false;
            PauseDialog pauseDialog = new PauseDialog(GameActivity.this) {
                @Override
                public void onResume() {
                    resumeLevel();
                }

                @Override
                public void onBack() {
                    showResultDialog();
                }
            };
            hideShield();
            pauseDialog.show();
        }
    }

    final void showLoadingNextLevel() {
        // Shown after an end-level reward. Continuing resumes the level, which showEndLevelDialog
        // left paused, and reports the level's screen view.
        new LoadingNextLevelDialog(GameActivity.this) {
            @Override
            public void onContinue() {
                resumeLevel();
                String value = "Game_lvl_" + getPreferences().getInt("GAMELEVEL", 1);
                AppLibTracker.getInstance(GameActivity.this).sendScreenView(value);
            }

            @Override
            public AdRequest createAdRequest() {
                // Builds the ad request with an extras bundle for each mediation adapter.
                AdRequest.Builder ab = new AdRequest.Builder();
                AdColonyBundleBuilder.setZoneId("YOUR_ADCOLONY_ZONE_ID");
                ab.addNetworkExtrasBundle(AdColonyAdapter.class, AdColonyBundleBuilder.build());
                ab.addNetworkExtrasBundle(ChartboostAdapter.class, new b().a());
                Bundle bundle = new Bundle(1);
                bundle.putBoolean("loggingEnabled", true);
                ab.addNetworkExtrasBundle(a_2.class, bundle);
                ab.addNetworkExtrasBundle(c.class, new Bundle());
                ab.addNetworkExtrasBundle(MoPubAdapter.class, new MoPubAdapter.BundleBuilder().setPrivacyIconSize(15).build());
                return ab.build();
            }
        }.show();
    }

    private void showEndLevelDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                Settings.stopMusic();
                // The same guard as pauseLevel, so a level that is already paused or over gets no
                // second dialog.
                if (levelStarted && !paused && !gameOver) {
                    paused = true;
                    if (mosquitoLayer != null) {
                        mosquitoLayer.stop();
                    }
                    EndLevelDialog endLevelDialog = new EndLevelDialog(GameActivity.this) {
                        @Override
                        public void onBonusRewarded(Bonus.BonusType type) {
                            // Either reward leads to the loading dialog, whose continue action
                            // resumes play. A bonus reward is applied exactly as if it had been
                            // collected in play.
                            showLoadingNextLevel();
                            onBonusCollected(type);
                            showKillsCounter();
                        }

                        @Override
                        public void onCoinsRewarded(int coins) {
                            showLoadingNextLevel();
                            // Reward coins go into score, not into the stored coin balance.
                            // showResultDialog later credits score to both coins and experience.
                            score += coins;
                            Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.exp60);
                            String text = getResources().getString(R.string.exp_bonus, coins);
                            showBonusToast(b, text);
                            refreshPoints();
                            showKillsCounter();
                        }
                    };
                    hideKillsCounter();
                    hideShield();
                    endLevelDialog.show();
                }
            }
        });
    }

    final void goToMainMenu() {
        // Submits the session score through Achievements, and a top rank reported back shows
        // showTopRankBonus.
        Achievements.submitScoreAndAchievements(GameActivity.this.getGameHelper(), GameActivity.this, score, new Achievements.OnTopRankAchievedListener() {
            @Override
            public void onRankAchieved(int rank) {
                showTopRankBonus(rank);
            }
        });
        Settings.stopMusic();
        // The activity finishes after starting the main screen, so back does not return to this
        // ended game.
        startActivity(new Intent(GameActivity.this, MainActivity.class).putExtra("no_splash", true));
        finish();
    }

    final void showResultDialog() {
        // Ends the session. The layer and sounds stop, and both trigger listeners are cleared so
        // taps behind the result dialog do nothing.
        endLevelOnGameOver();
        Settings.stopMusic();
        pauseSounds();
        soundEnabled = false;
        triggerView.setOnTouchListener(null);
        triggerView.setOnClickListener(null);
        ResultDialog.showResult(this, new EndGameDialogListener() {
            @Override
            public void onRestart() {
                GameActivity.this.restartGame();
            }

            @Override
            public void onCharts() {
                showLeaderboard();
            }

            @Override
            public void onBack() {
                goToMainMenu();
            }
        }, score);
        // Score is credited to both coins and experience in one commit. For example, 200 coins,
        // 1000 exp and a score of 150 give 350 coins and 1150 exp, and the new total of 1150 is
        // what gets submitted below.
        int spc = getPreferences().getInt("coins", 0) + score;
        int exp = getPreferences().getInt("exp", 0) + score;
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt("coins", spc);
        editor.putInt("exp", exp);
        editor.commit();
        Achievements.submitScoreAndAchievements(GameActivity.this.getGameHelper(), GameActivity.this, exp, new Achievements.OnTopRankAchievedListener() {
            @Override
            public void onRankAchieved(int rank) {
                showTopRankBonus(rank);
            }
        });
    }

    final void refreshGunView() {
        AbstractGun g = guns.get(currentGunId);
        if (g != null) {
            // Each gun type has its own gauge: the flamethrower fuel bar, the shotgun shell icon,
            // or the two-digit round counter of the glock and uzi.
            switch (currentGunId) {
                case 5:
                case 6:
                    Flamethrower ft = (Flamethrower) g;
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ft.getButton().getLayoutParams();
                    // The bar's weight is 1 minus cooldown, so a cooldown of 0.25 gives a weight
                    // of 0.75.
                    params.weight = 1 - ft.getCooldown();
                    ft.getButton().setLayoutParams(params);
                    break;
                // The icon index is the cooldown cast to int, so clipImageIds needs an entry for
                // every count from 0 to the clip size.
                case 2:
                    ((Gun) g).getIcon().setImageResource(gameResources.shotgun.clipImageIds[(int) g.getCooldown()]);
                    break;
                case 3:
                case 4:
                    int charges = (int) g.getCooldown();
                    TextView amount = (TextView) g.getView();
                    // Counts below 10 get a leading zero: 7 shows "07" and 12 shows "12".
                    String text = charges > 9 ? charges + "" : "0" + charges;
                    amount.setText(text);
                    // 0 to 5 rounds use dangerColor, 11 or more use warningColor, and 6 to 10 use
                    // the remaining colour field.
                    amount.setTextColor(charges < 6 ? dangerColor : (charges < 11 ? safeColor : warningColor));
                    break;
            }
            refreshAmmoText();
        }
    }

    final void showTrialDialog() {
        // Purchased guns never get this dialog. For the others, play is paused by hand by stopping
        // the layer and setting paused, so the dismiss handler's resumeLevel can continue the
        // level.
        if (!isGunPurchased(currentGunId)) {
            Settings.stopMusic();
            if (mosquitoLayer != null) {
                mosquitoLayer.stop();
            }
            paused = true;
            hideShield();
            if (trialDialog == null || !trialDialog.isShowing()) {
                // The current gun's view is hidden while the dialog shows. isGun is false only for
                // the two flamethrowers.
                guns.get(currentGunId).getView().setVisibility(View.INVISIBLE);
                boolean isGun = currentGunId != 5 && currentGunId != 6;
                trialDialog = new TrialVersionDialog(this, isGun);
                trialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // On dismiss, resetGunState drops guns that are no longer available. If
                        // the current gun is gone, the next gun is selected before play resumes.
                        resetGunState();
                        AbstractGun g = guns.get(currentGunId);
                        if (g != null && g.isAvailable()) {
                            g.getView().setVisibility(View.VISIBLE);
                        } else {
                            onGunSwitchClicked(null);
                        }
                        resumeLevel();
                    }
                });
                trialDialog.show();
            }
        }
    }

    private void setupGuns() {
        // The revolver is put in slot 0 on every start. Tapping its drum icon goes to clipTrigger,
        // which starts a reload.
        Gun g = new Gun(6, -1, gameResources.revolver, findViewById(R.id.gun1clip), (ImageView) findViewById(R.id.gun1_clip_image));
        g.getIcon().setOnClickListener(clipTrigger);
        smallGunTrigger = new SmallGunTrigger(g);
        guns.put((byte) 0, g);
        // Purchased guns are added before the iterator is created, so the first switch sees them.
        unlockOwnedGuns();
        gunIterator = guns.entrySet().iterator();
        refreshGunView();
        // The saved LAST_GUN is restored if it is still in guns. Otherwise the next gun in
        // iteration order is taken.
        if (!selectGun((byte) getPreferences().getInt("LAST_GUN", 0))) {
            onGunSwitchClicked(null);
        }
    }

    private void unlockOwnedGuns() {
        // Ids 2 to 7 are checked. Slot 0 is filled above, and id 1 is not used.
        for (byte i = 2; i < 8; ++i) {
            if (isGunPurchased(i)) {
                unlockGun(i, true);
            }
        }
    }

    private boolean selectGun(byte pickup_id) {
        // Does the same setup as onGunSwitchClicked, except that the iterator is walked until it
        // sits on pickup_id, so the next switch continues after it, and LAST_GUN is not written.
        if (this.guns.containsKey(pickup_id)) {
            resetGunState();
            gunIterator = this.guns.entrySet().iterator();
            Map.Entry<Byte, AbstractGun> entry = null;
            // entry.getKey() unboxes against the primitive pickup_id, so the ids compare by value.
            while (gunIterator.hasNext() && (entry == null || entry.getKey() != pickup_id)) {
                entry = gunIterator.next();
            }
            if (entry != null && entry.getKey() == pickup_id) {
                triggerView.setOnTouchListener(null);
                triggerView.setOnClickListener(null);
                currentGunId = entry.getKey();
                entry.getValue().getView().setVisibility(View.VISIBLE);
                gunSelectionButton.setImageBitmap(entry.getValue().getResources().primaryBitmap);
                currentAnimation = entry.getValue().getResources().shootAnimation;
                int ammo = entry.getValue().getAmmo();
                clipCountText.setVisibility(ammo < 1 ? View.INVISIBLE : View.VISIBLE);
                clipCountText.setText(ammo < 0 ? infinitySymbol : ammo + "");
                switch (currentGunId) {
                    case 3:
                        triggerView.setOnClickListener(glockTrigger);
                        break;
                    case 5:
                    case 6:
                        triggerView.setOnTouchListener(flamethrowerTrigger);
                        break;
                    case 2:
                        triggerView.setOnClickListener(shotgunTrigger);
                        break;
                    case 4:
                        triggerView.setOnTouchListener(uziTrigger);
                        break;
                    case 0:
                        triggerView.setOnClickListener(smallGunTrigger);
                        break;
                    default:
                        triggerView.setOnTouchListener(miniGunTrigger);
                }
                setGunAnimation(currentAnimation);
                mosquitoLayer.setGunType(currentGunId);
                refreshGunView();
                return true;
            }
        }
        // Returns false when pickup_id is not in guns, and setupGuns then falls back to
        // onGunSwitchClicked.
        return false;
    }


    private void unlockGun(byte unlock_id, boolean b) {
        // A purchased gun already in guns, for example one picked up as a clip bonus or kept from
        // an earlier start, is made unlimited in place. Otherwise a new gun is built with the
        // given flag.
        if (this.guns.containsKey(unlock_id) && b) {
            this.guns.get(unlock_id).makeUnlimited();
        } else {
            switch (unlock_id) {
                case 2:
                    createShotgun(b);
                    break;
                case 3:
                    createGlock(b);
                    break;
                case 4:
                    createUzi(b);
                    break;
                case 5:
                    createFlamethrower(b);
                    break;
                case 6:
                    createLargeFlamethrower(b);
                    break;
                case 7:
                    // The minigun is built only here, so it exists only after unlockOwnedGuns
                    // finds it purchased.
                    createMinigun();
                    break;
            }
        }
    }

    final void refreshAmmoText() {
        runOnUiThread(new Runnable() {
            public void run() {
                // guns.get(currentGunId) must be non-null when this runs.
                int ammo = guns.get(currentGunId).getAmmo();
                clipCountText.setVisibility(ammo < 1 ? View.INVISIBLE : View.VISIBLE);
                clipCountText.setText(ammo < 0 ? infinitySymbol : ammo + "");
            }
        });
    }

    private boolean wasAdRewardedRecently(byte gun_id) {
        // A reward is stored as a time under this gun's watch-ad id and counts for 24 hours (1000
        // × 3600 × 24 = 86400000 ms, which fits in an int). A missing key returns -1 and fails the
        // lastTime > 0 test.
        long lastTime = getPreferences().getLong(getWatchAdProductIds()[gun_id], -1);
        return lastTime > 0 && (System.currentTimeMillis() - lastTime) < (1000 * 3600 * 24);
    }

    private boolean isGunPurchased(byte gun_id) {
        // A gun counts as owned when any of these holds: productIds[0] is bought, which makes
        // every gun owned; its own product is bought; the same product is bought with coins under
        // the "viacoins_" prefix; or an ad reward came in the last 24 hours. Both id arrays need
        // an entry at index gun_id.
        return getPreferences().getBoolean(getProductIds()[0], false) || getPreferences().getBoolean(getProductIds()[gun_id], false) ||
                getPreferences().getBoolean("viacoins_" + getProductIds()[gun_id], false) || wasAdRewardedRecently(gun_id);
    }

    private void activateGun(byte gun_id) {
        // A missing gun is created locked, and an existing one, bought or not, is just recharged.
        // Only ids 2 to 6 are created here, so a call with 7 needs the minigun to be present
        // already.
        if (!guns.containsKey(gun_id)) {
            switch (gun_id) {
                case 2:
                    createShotgun(false);
                    break;
                case 3:
                    createGlock(false);
                    break;
                case 4:
                    createUzi(false);
                    break;
                case 5:
                    createFlamethrower(false);
                    break;
                case 6:
                    createLargeFlamethrower(false);
                    break;
            }
        }
        guns.get(gun_id).recharge();
        // The ammo counter only shows the current gun, so recharging another gun needs no redraw.
        if (gun_id == currentGunId) {
            refreshAmmoText();
        }
    }

    private void createShotgun(boolean unlocked) {
        // The trigger is built after the gun and bound to it, so a later createShotgun replaces
        // both together.
        Gun g = new Gun(3, unlocked ? -1 : 0, gameResources.shotgun, findViewById(R.id.gun2clip), (ImageView) findViewById(R.id.gun2_clip_image));
        this.guns.put((byte) 2, g);
        g.getView().setOnClickListener(clipTrigger);
        shotgunTrigger = new ShotgunTrigger(g);
    }

    private void createGlock(boolean unlocked) {
        // The glock and the uzi share the gun4clip view. resetGunState hides all clip views
        // before one is shown again.
        Gun g = new Gun(17, unlocked ? -1 : 0, gameResources.glock, findViewById(R.id.gun4clip), null);
        g.getView().setOnClickListener(clipTrigger);
        this.guns.put((byte) 3, g);
        glockTrigger = new GlockTrigger(g);
    }

    private void createUzi(boolean unlocked) {
        // The trigger must be built after the put, because UziTrigger's constructor reads
        // guns.get(4).
        Gun g = new Gun(25, unlocked ? -1 : 0, gameResources.uzi, findViewById(R.id.gun4clip), null);
        g.getView().setOnClickListener(clipTrigger);
        this.guns.put((byte) 4, g);
        uziTrigger = new UziTrigger();
    }

    private void createFlamethrower(boolean unlocked) {
        // Both flamethrowers share gun3clip and the gasoline view. Each creation replaces
        // flamethrowerTrigger, which looks up the current gun on every touch, so one instance
        // serves both.
        Flamethrower f = new Flamethrower(unlocked, 1.0f, 2000, gameResources.flamethrower, findViewById(R.id.gun3clip), findViewById(R.id.gasoline));
        f.getView().setOnClickListener(clipTrigger);
        this.guns.put((byte) 5, f);
        flamethrowerTrigger = new FlamethrowerTrigger();
    }

    private void createLargeFlamethrower(boolean unlocked) {
        Flamethrower f = new Flamethrower(unlocked, 3.0f, 5000, gameResources.bigFlamethrower, findViewById(R.id.gun3clip), findViewById(R.id.gasoline));
        f.getView().setOnClickListener(clipTrigger);
        this.guns.put((byte) 6, f);
        flamethrowerTrigger = new FlamethrowerTrigger();
    }

    private void createMinigun() {
        // The put comes first because MiniGunTriger's constructor reads guns.get(7).
        guns.put((byte) 7, new Minigun(true, gameResources.minigun,
                findViewById(R.id.gun5clip),
                findViewById(R.id.mercury),
                findViewById(R.id.mercury_ball)));
        miniGunTrigger = new MiniGunTriger();
    }

    final void refreshPoints() {
        runOnUiThread(new Runnable() {
            public void run() {
                // Formatting is left to PointsFormat. This method only posts the update to the UI
                // thread.
                String points = PointsFormat.formatPoints(score);
                expTextView.setText(points);
            }
        });
    }

    private String[] getProductIds() {
        // Read from resources once and reused after that.
        if (productIds == null) {
            productIds = getResources().getStringArray(R.array.products_ids);
        }
        return productIds;
    }

    private String[] getWatchAdProductIds() {
        if (watchAdProductIds == null) {
            watchAdProductIds = getResources().getStringArray(R.array.watchad_products_ids);
        }
        return watchAdProductIds;
    }

    private int pointsFor(Fly.Type fly) {
        // Any enum value not listed here scores 0.
        switch (fly) {
            case WASP:
                return 10;
            case PANZER:
                return 5;
            case MOSQUITO:
                return 1;
            case MUTANT:
                return 50;
            case HORNET:
                return 20;
        }
        return 0;
    }

    class BiteAnim implements Runnable {
        /**
         * The sting plays at once. After 750 ms the bite effect runs, the hearts redraw and 0
         * lives ends the game. After 5000 ms, a new bite can count again.
         */
        public void run() {
            ((AnimationDrawable) stingAnim.getDrawable()).start();
            stingAnim.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                public void run() {
                    biteVisualisation.startAnimation(gameResources.biteAnimation);
                    // Clamps lives to 0..3 before LivesUpdater indexes the heart images.
                    lives = lives < 0 ? 0 : (lives <= 3 ? lives : 3);
                    runOnUiThread(new LivesUpdater());
                    if (lives == 0) {
                        showResultDialog();
                    }
                    stingAnim.setVisibility(View.INVISIBLE);

                }
            }, 750L);
            handler.postDelayed(new Runnable() {
                public void run() {
                    biteInProgress = false;
                }
            }, 5000L);
        }
    }

    class LivesUpdater implements Runnable {
        /**
         * The hearts image is indexed with lives - 1, so 1 to 3 lives pick heartBitmaps 0 to 2. At
         * 0 lives the image is hidden instead.
         */
        public void run() {
            if (lives < 0 && lives > 3) {
                lives = 0;
            }
            if (lives == 0) {
                livesImage.setVisibility(View.INVISIBLE);
            } else {
                livesImage.setImageBitmap(gameResources.heartBitmaps[lives - 1]);
            }
        }
    }

    private class GlockTrigger implements View.OnClickListener {
        Gun gun;

        public GlockTrigger(Gun gun1) {
            this.gun = gun1;
        }

        public void onClick(View view) {
            // With fewer than one round left, a click plays the empty sound and shows the reload
            // hint. Otherwise selected allows one shot per 150 ms.
            if (gun.getCooldown() < 1.0f) {
                playSound(emptyGunSound, 0);
                reloadText.setVisibility(View.VISIBLE);
            } else if (!gun.selected) {
                // refreshGunView redraws the round counter after a charge is spent.
                if (gun.useCharge()) {
                    refreshGunView();
                }
                gun.selected = true;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        gun.selected = false;
                    }
                }, 150L);
                mosquitoLayer.enableKill();
                // Stopping and starting again makes every shot replay the animation from its first
                // frame.
                currentAnimation.stop();
                currentAnimation.start();
                playSound(gunSound, 0);
            }
        }
    }

    /**
     * Hold-to-fire trigger for both flamethrowers. onFlamethrowerTick reads lastFireTime and
     * resets it.
     */
    class FlamethrowerTrigger implements View.OnTouchListener {
        long lastFireTime = -1;

        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer index, so second-finger events land in the pointer
            // cases, which do nothing.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Flamethrower gun = (Flamethrower) guns.get(currentGunId);
                    if (gun == null) {
                        return true;
                    }
                    // Firing is refused while the empty lockout is set or no fuel is left. The
                    // reload hint shows only for an unavailable gun, but the empty sound plays in
                    // both cases.
                    if (gun.active || gun.getCooldown() <= 0.0f) {
                        if (!gun.isAvailable()) {
                            reloadText.setVisibility(View.VISIBLE);
                        }
                        if (soundLoaded) {
                            playSound(emptyGunSound, 0);
                        }
                        break;
                    }
                    // Setting 0 starts the 100 ms count in onFlamethrowerTick.
                    lastFireTime = 0;
                    currentAnimation = (currentGunId == 6) ? gameResources.bigFlamethrower.shootAnimation : gameResources.flamethrower.shootAnimation;
                    currentAnimation.start();
                    mosquitoLayer.enableBurn();
                    if (soundLoaded) {
                        // With loop 1 the wind sample plays twice, unless a release or an empty
                        // tank stops it earlier.
                        flameWindStreamId = playSound(flameWindSound, 1);
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:

                    break;
                case MotionEvent.ACTION_MOVE:

                    break;
                case MotionEvent.ACTION_POINTER_UP:

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // On release, cancel or outside, the count resets, the gun returns to the
                    // first frame of its shoot animation, burning stops and the wind stream is
                    // stopped.
                    lastFireTime = -1;
                    currentAnimation.stop();
                    currentAnimation.selectDrawable(0);
                    gunImageView.clearAnimation();
                    currentAnimation = (currentGunId == 6) ? gameResources.bigFlamethrower.shootAnimation : gameResources.flamethrower.shootAnimation;
                    currentAnimation.selectDrawable(0);
                    gunImageView.clearAnimation();
                    setGunAnimation(currentAnimation);
                    mosquitoLayer.disableBurn();
                    if (soundLoaded) {
                        soundPool.stop(flameWindStreamId);
                    }
                    break;
                default:
                    return false;
            }
            return false;
        }
    }

    class ClipTrigger implements View.OnClickListener {
        public void onClick(View v) {
            // A tap acts on the current gun, whichever clip view was tapped, and hides the reload
            // hint first.
            reloadText.setVisibility(View.INVISIBLE);
            switch (currentGunId) {
                case 0:
                    // A reload starts only if none is running. Each repeat of reloadAnimation adds
                    // one charge through the listener set in bindViews.
                    if (!gameResources.revolver.reloadAnimation.hasStarted() || gameResources.revolver.reloadAnimation.hasEnded()) {
                        ((Gun) guns.get((byte) 0)).getIcon().startAnimation(gameResources.revolver.reloadAnimation);
                    }
                    break;
                case 2:
                    // With loop 1 the reload sample plays twice. A false result from fire() opens
                    // the trial dialog, which does nothing for a purchased gun.
                    playSound(reloadSound1, 1);
                    if (!guns.get(currentGunId).fire()) {
                        showTrialDialog();
                    } else {
                        refreshGunView();
                    }
                    break;
                case 4:
                case 3:
                    playSound(reloadSound2, 1);
                    if (!guns.get(currentGunId).fire()) {
                        showTrialDialog();
                    } else {
                        refreshGunView();
                    }
                    break;
                case 5:
                case 6:
                    playSound(fuelSound, 1);
                    // The fuel bar is not redrawn here, because onFlamethrowerTick updates it
                    // through GasHider on each tick.
                    if (!guns.get(currentGunId).fire()) {
                        showTrialDialog();
                    }
                    refreshAmmoText();
                    break;
            }
        }
    }

    class SmallGunTrigger implements View.OnClickListener {
        Gun gun;

        public SmallGunTrigger(Gun gun1) {
            this.gun = gun1;
        }

        public void onClick(View v) {
            // A shot needs at least one charge, no other shot in the last 500 ms, and no reload in
            // progress.
            if (gun.getCooldown() < 1.0f) {
                playSound(emptyGunSound, 0);
                reloadText.setVisibility(View.VISIBLE);
            } else if (!gun.selected && (!gameResources.revolver.reloadAnimation.hasStarted() || gameResources.revolver.reloadAnimation.hasEnded())) {
                playSound(gunSound, 0);
                currentAnimation.stop();
                currentAnimation.start();
                if (gun.useCharge()) {
                    gun.getIcon().startAnimation(gameResources.revolver.clipRotation);
                    // The drum image index is the number of charges left, so 6 charges and one
                    // shot show image 5.
                    gun.getIcon().setImageBitmap(gameResources.revolver.chargeBitmaps[(int) gun.getCooldown()]);
                }
                gun.selected = true;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        gun.selected = false;
                    }
                }, 500L);
                mosquitoLayer.enableKill();
            }
        }
    }

    class ShotgunTrigger implements View.OnClickListener {
        Gun gun;

        public ShotgunTrigger(Gun gun1) {
            this.gun = gun1;
        }

        public void onClick(View v) {
            // selected allows one shot per 1000 ms, and the shell icon shows the count left after
            // the shot.
            if (gun.getCooldown() == 0.0f) {
                playSound(emptyGunSound, 0);
                reloadText.setVisibility(View.VISIBLE);
            } else if (!gun.selected) {
                playSound(shotgunSound, 0);
                currentAnimation.stop();
                currentAnimation.start();
                gun.selected = true;
                handler.postDelayed(new Runnable() {
                    public void run() {
                        gun.selected = false;
                    }
                }, 1000L);
                if (gun.useCharge()) {
                    gun.getIcon().setImageResource(gameResources.shotgun.clipImageIds[(int) gun.getCooldown()]);
                }
                mosquitoLayer.enableKill();
            }
        }
    }

    class MiniGunTriger implements View.OnTouchListener {
        Minigun minigun;

        /**
         * Binds to the minigun that is in guns at construction time, and createMinigun makes a new
         * trigger with each new minigun.
         */
        MiniGunTriger() {
            minigun = (Minigun) GameActivity.this.guns.get((byte) 7);
        }

        public boolean onTouch(View v, MotionEvent event) {
            // getAction is compared without ACTION_MASK, so second-finger events match no case.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A full tube, or one that can no longer advance, refuses to fire and stops
                    // any running minigun stream.
                    if (!minigun.canAdvance() || minigun.isFull()) {
                        playSound(emptyGunSound, 0);
                        if (soundPool != null) {
                            soundPool.stop(minigunStreamId);
                        }
                        break;
                    }
                    currentAnimation.start();
                    if (soundLoaded) {
                        // loop -1 repeats the minigun sound until a release or onMinigunTick stops
                        // it.
                        minigunStreamId = playSound(minigunSound, -1);
                    }
                    mosquitoLayer.enableSlap();
                    break;
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    currentAnimation.selectDrawable(0);
                    currentAnimation.stop();
                    if (soundLoaded) {
                        soundPool.stop(minigunStreamId);
                    }
                    mosquitoLayer.disableSlap();
                    break;
            }
            // After any touch event, a full tube silences every active stream.
            if (minigun.isFull()) {
                pauseSounds();
            }
            return false;
        }
    }

    /**
     * Holding the trigger fires repeatedly until ACTION_UP, ACTION_OUTSIDE or ACTION_CANCEL, or
     * until the level pauses or ends. Touches are ignored while gun.selected is set.
     */
    class UziTrigger implements View.OnTouchListener, Runnable {
        private Thread fireThread;
        private volatile boolean firing;
        Gun gun;

        /**
         * Must be constructed after the uzi is in guns, which createUzi does.
         */
        UziTrigger() {
            gun = (Gun) GameActivity.this.guns.get((byte) 4);
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (gun.selected) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A second ACTION_DOWN while firing does not start another thread.
                    if (!firing) {
                        if (gun.getCooldown() <= 0.0f) {
                            playSound(emptyGunSound, 0);
                            reloadText.setVisibility(View.VISIBLE);
                            break;
                        }
                        // firing is volatile, so the worker loop sees the change made on the UI
                        // thread at release, pause or game over.
                        firing = true;
                        currentAnimation.start();
                        fireThread = new Thread(this);
                        fireThread.start();
                    }
                    break;
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    firing = false;
                    currentAnimation.stop();
                    currentAnimation.selectDrawable(0);
                    break;
            }
            return false;
        }

        public void run() {
            // One shot is posted to the UI thread every 100 ms, so 25 rounds last about 2.5 s.
            // Each charge spent pulses the layer, redraws the counter and plays the shot. Once no
            // charge is left the animation stops, but posts continue until the finger lifts.
            while (firing) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (gun.useCharge()) {
                            mosquitoLayer.enablePulse();
                            refreshGunView();
                            if (soundLoaded) {
                                playSound(uziSound, 0);
                            }
                        } else {
                            currentAnimation.stop();
                            currentAnimation.selectDrawable(0);
                        }
                    }
                });
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class BonusClickListener implements View.OnClickListener {

        Bonus.BonusType bt;

        public BonusClickListener(Bonus.BonusType bt) {
            this.bt = bt;
        }

        /**
         * Spends one unit of the bonus this view was built for.
         */
        public void onClick(View v) {
            useBonus(bt);
        }
    }

    class GasHider implements Runnable {
        Flamethrower g;

        public GasHider(Flamethrower g) {
            this.g = g;
        }

        public void run() {
            // The fuel bar weight is 1 minus cooldown, as in refreshGunView.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) g.getButton().getLayoutParams();
            params.weight = 1 - g.getCooldown();
            g.getButton().setLayoutParams(params);
            // With the tank empty and a flamethrower still in hand, the gun returns to the first
            // frame of its shoot animation.
            if (g.getCooldown() <= 0.0f && (currentGunId == 5 || currentGunId == 6)) {
                currentAnimation.selectDrawable(0);
                currentAnimation.stop();
                currentAnimation = (currentGunId == 6) ? gameResources.bigFlamethrower.shootAnimation : gameResources.flamethrower.shootAnimation;
                currentAnimation.selectDrawable(0);
                setGunAnimation(currentAnimation);
                mosquitoLayer.disableSlap();
            }
        }
    }

    class BonusStarter implements Runnable {
        /**
         * Written by onFliesKilled just before each post.
         */
        int combo;

        public void run() {
            // One kill shows nothing, 2 shows the double-kill badge, 3 the triple-kill badge, and
            // any other count, such as 4 or more, the slaughter badge. Each badge also unlocks its
            // achievement.
            switch (combo) {
                case 1:
                    break;
                case 2:
                    bonusImage.setImageResource(R.drawable.combo_double_kill);
                    bonusImage.startAnimation(gameResources.bonusAnimation);
                    Achievements.unlockDoubleKill(GameActivity.this.getGameHelper(), GameActivity.this);
                    break;
                case 3:
                    bonusImage.setImageResource(R.drawable.combo_tripple_kill);
                    bonusImage.startAnimation(gameResources.bonusAnimation);
                    Achievements.unlockTripleKill(GameActivity.this.getGameHelper(), GameActivity.this);
                    break;
                default:
                    bonusImage.setImageResource(R.drawable.combo_slaughter);
                    bonusImage.startAnimation(gameResources.bonusAnimation);
                    Achievements.unlockSlaughter(GameActivity.this.getGameHelper(), GameActivity.this);
            }
        }
    }
}

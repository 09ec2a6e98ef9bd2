/*
 * Runs the tutorial as a loop between dialogs and played steps. onCreate wires the mosquito layer,
 * the trigger and a hand hint, then shows dialog 0. DialogTutorial reports each next step to
 * onStepChanged, which either plays that step on the layer or shows its dialog. The layer reports
 * a finished step to onStageComplete, which moves to the UI thread, stops the layer and shows that
 * step's dialog. The fields stage and step carry this state between callbacks, and
 * onTutorialFinished stores the outcome and opens the next screen.
 */
package com.rennenia.game.antimosquito.activity.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.rennenia.game.antimosquito.dialog.DialogTutorial;
import com.rennenia.game.antimosquito.insects.Bonus;
import com.rennenia.game.antimosquito.insects.Fly;
import com.rennenia.game.antimosquito.insects.MosquitoLayer;
import com.rennenia.game.antimosquito.insects.MosquitoLayer.MosquitoLayerListener;
import com.rennenia.game.antimosquito.insects.SwarmHolder;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.rennenia.game.antimosquito.utils.RadarVertical;
import com.rennenia.game.antimosquito.utils.RadarView;
import com.zanzaragames.antimosquito.R;

/**
 * Tutorial on the game screen: DialogTutorial steps 0 to 9, with steps 2, 4, 7 and 9 played
 * first. Playing step 2 means turning to a mosquito behind the player, 4 shooting it, 7 shooting
 * a bonus and 9 clearing a small swarm; the step's dialog opens when it is done. A tap anywhere on
 * the trigger fires. The end stores TUTOR (and TUTOR_BONUS, paying 100 coins once, when step 9 was
 * reached) and opens the game, or the menu when started with BACK_TO_MAIN.
 */
public class TutorialActivity extends ParentActivity implements MosquitoLayerListener, SwarmHolder.TutorialListener,
        DialogTutorial.TutorialListener {
    MosquitoLayer mosquitoLayer;
    /**
     * The step being played, or 0 while a dialog is shown.
     */
    volatile int stage;
    /**
     * The step of the last dialog shown.
     */
    int step;
    private ImageView handView;
    private View crossView;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate is not called directly here, and the lint check for that is suppressed
        // above.
        super.initActivity(savedInstanceState, 0, 1, 0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_game);
        // The layer is looked up only after setContentView, since findViewById finds nothing
        // before the layout is set.
        mosquitoLayer = (MosquitoLayer) findViewById(R.id.mosquito_layer);
        mosquitoLayer.setListener(this);
        mosquitoLayer.setRadars((RadarView) findViewById(R.id.radarView), (RadarVertical) findViewById(R.id.verticalRadarView));
        crossView = findViewById(R.id.cross);
        final AnimationDrawable fireAnimation = GameResources.getInstance(this).revolver.shootAnimation;
        ((ImageView) findViewById(R.id.gunImageView)).setImageDrawable(fireAnimation);
        findViewById(R.id.triggerView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // AnimationDrawable.start() does nothing while the animation is running, so it is
                // stopped first and every tap restarts the shot from its first frame.
                fireAnimation.stop();
                fireAnimation.start();
                mosquitoLayer.enableKill();
            }
        });
        // While a step is played the hand taps at the screen's side, as a hint that a tap fires.
        handView = new ImageView(this);
        handView.setImageDrawable(GameResources.getHandAnimation(this));
        handView.setVisibility(View.INVISIBLE);
        // Added on top of the game layout, at the left edge and centred vertically; it stays
        // hidden until a step is played.
        addContentView(handView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        // Starts with dialog 0; stage is still 0, so the layer is not running yet.
        showStep(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The layer runs only while a step is played, so while a dialog is shown it is already
        // stopped and pause and resume leave it alone.
        if (stage > 0) {
            mosquitoLayer.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (stage > 0) {
            mosquitoLayer.startUpdating();
        }
    }

    final void showStep(int step) {
        // Remembered so that onTutorialFinished can tell whether the last dialog, 9, was reached.
        this.step = step;
        handView.setVisibility(View.INVISIBLE);
        DialogTutorial dialog = new DialogTutorial(this, this, step);
        // Only the last dialog changes its start button, and only when the intent has
        // BACK_TO_MAIN.
        if (step == 9 && getIntent().getBooleanExtra("BACK_TO_MAIN", false)) {
            dialog.updateStartButton();
        }
        dialog.show();
    }

    @Override
    public void onStepChanged(int step) {
        // The played steps run before their dialog; any other step, such as 3, opens its dialog at
        // once.
        if (step == 2 || step == 4 || step == 7 || step == 9) {
            // startTutorial(listener, s) plays the swarm's stage s + 1.
            stage = step;
            handView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) handView.getDrawable()).start();
            mosquitoLayer.startTutorial(this, step - 1);
        } else {
            showStep(step);
        }
    }

    /**
     * Comes from the layer's update thread.
     */
    @Override
    public void onStageComplete(final int completed) {
        // The report comes from the layer's thread, while the views and dialogs must be touched on
        // the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                // Drops late or repeated reports: if step 7 is completed both by the bonus and by
                // the layer, the first report sets stage to 0 and the second shows nothing.
                if (stage == completed) {
                    stage = 0;
                    mosquitoLayer.stop();
                    showStep(completed);
                }
            }
        });
    }

    @Override
    public void onTutorialFinished() {
        // Resetting stage first means the onPause that follows finish() does not stop the layer a
        // second time.
        stage = 0;
        mosquitoLayer.stop();
        SharedPreferences.Editor editor = getPreferences().edit().putBoolean("TUTOR", true);
        // Leaving before dialog 9 stores TUTOR but pays nothing; a first full run with 250 coins
        // leaves 350.
        if (step == 9 && !getPreferences().getBoolean("TUTOR_BONUS", false)) {
            // The first finish pays 100 coins, as the rate and share bonuses do.
            editor.putBoolean("TUTOR_BONUS", true).putInt("coins", getPreferences().getInt("coins", 0) + 100);
            showBonusToast(BitmapFactory.decodeResource(getResources(), R.drawable.coin),
                    getString(R.string.bonus_coins_for, "100", getString(R.string.tutorial_bonus)));
        }
        // commit() is synchronous, so the next screen already reads TUTOR and the new coin total.
        editor.commit();
        if (getIntent().getBooleanExtra("BACK_TO_MAIN", false)) {
            startActivity(new Intent(this, MainActivity.class).putExtra("no_splash", true));
        } else {
            startActivity(new Intent(this, GameActivity.class));
        }
        // Finishing keeps the back button from returning to the tutorial.
        finish();
    }

    /**
     * Shooting the bonus is what step 7 asks for.
     */
    @Override
    public void onBonusCollected(Bonus.BonusType bonusType) {
        // A bonus collected during any other step is ignored.
        if (stage == 7) {
            onStageComplete(7);
        }
    }

    @Override
    public void onRadiusChanged(float width, float height) {
        if (crossView != null) {
            // Fractions are cut off by the cast, so a width of 120.7 becomes 120 pixels.
            crossView.getLayoutParams().width = (int) width;
            crossView.getLayoutParams().height = (int) height;
        }
    }

    @Override
    public boolean isBeeWarningShown() {
        // Always true; the matching showBeeWarning below does nothing.
        return true;
    }

    // The tutorial keeps no lives, score, guns or level, so these reports change nothing.

    @Override
    public void onFlamethrowerTick(int millis, boolean idle) {
    }

    @Override
    public void onMinigunTick(int millis, boolean firing) {
    }

    @Override
    public void onFliesKilled(Fly.Type[] killedTypes) {
    }

    @Override
    public void onProgress(int currentKills, int killGoal) {
    }

    @Override
    public void onBite() {
    }

    @Override
    public void onKillStreak() {
    }

    @Override
    public void onCalibrationDone() {
    }

    @Override
    public void showBeeWarning() {
    }

    @Override
    public void onSwarmKilled() {
    }

    @Override
    public void onLevelFinished() {
    }

    // Click handlers that activity_game names; the tutorial has one gun, no fog and no settings.

    public void onGunSwitchClicked(View v) {
    }

    public void onFogToggle(View v) {
    }

    public void ShowDebugSettings(View v) {
    }
}

/*
 * Builds GameActivity levels under Robolectric with a shadow rotation sensor and plays them
 * through shared helpers. play seeds a fresh calibration, the selected gun and owned products,
 * then stops the layer's update thread so that only frame() advances the swarm, and aims at
 * azimuth 0.5°. plant sets insects at the aim's coordinates and paused, turn feeds rotation
 * events, and shoot taps the trigger and runs frames. The game, layer and res fields are
 * reassigned by each start, and the swarm is stopped after every test.
 */
package com.rennenia.game.antimosquito.insects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.ShopActivity;
import com.rennenia.game.antimosquito.activity.game.GameActivity;
import com.rennenia.game.antimosquito.dialog.CalibrateDialog;
import com.rennenia.game.antimosquito.dialog.PauseDialog;
import com.rennenia.game.antimosquito.dialog.TrialVersionDialog;
import com.rennenia.game.antimosquito.utils.CameraPreview;
import com.rennenia.game.antimosquito.utils.GameResources;
import com.zanzaragames.antimosquito.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/**
 * A level of GameActivity played the way the player plays it: the device's rotation aims, the
 * trigger view fires. The test steps the swarm's frames itself. Aims at roll -35°, above the band
 * where flies live, so only the insects planted there are in the aim.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelPlayTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Settings.getPreferences(app);
    private final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    /**
     * A rotation-vector sensor created by the shadow; registering it before each test lets
     * GameActivity find it when it registers its listener.
     */
    private final Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
    private GameActivity game;
    private MosquitoLayer layer;
    private GameResources res;

    @Before
    public void device() {
        shadowOf(sensors).addSensor(rotation);
    }

    @After
    public void stopSwarm() {
        // Null when the test failed before a level was built.
        if (layer != null) layer.stop();
    }

    /** Starts a level calibrated just now with the given gun selected and the other guns owned. */
    private void play(int gun, int... owned) throws InterruptedException {
        // The owned arguments index this array; each owned product is stored as "viacoins_" plus
        // its id.
        String[] ids = app.getResources().getStringArray(R.array.products_ids);
        // Unlike the calibration test, which leaves LAST_CALIBRATION unset and gets the calibrate
        // dialog.
        SharedPreferences.Editor e = prefs.edit().putLong("LAST_CALIBRATION", System.currentTimeMillis()).putInt("LAST_GUN", gun);
        for (int id : owned) e.putBoolean("viacoins_" + ids[id], true);
        e.commit();
        start();
        // The swarm's thread ends, its sensors stay registered
        layer.running = false;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MosquitoLayer.UpdateThread) t.join(2000);
        }
        // Aims at azimuth 0.5° and runs one frame so the aim is applied before anything is
        // planted.
        turn(0.5f);
        frame();
    }

    private void start() {
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        layer = (MosquitoLayer) game.findViewById(R.id.mosquito_layer);
        res = GameResources.getInstance(game);
    }

    /** The device turned to this azimuth, with roll -35.5° (the layer truncates to -35). */
    private void turn(float azimuth) {
        // Half angles, because a unit quaternion holds cos and sin of half the rotation.
        double a = Math.toRadians(-azimuth) / 2, r = Math.toRadians(-35.5) / 2;
        // The product of a turn by -azimuth about z and -35.5° about y, sent in x, y, z, w order;
        // azimuth 0 gives (0, sin r, 0, cos r).
        float[] q = { (float) (-Math.sin(a) * Math.sin(r)), (float) (Math.cos(a) * Math.sin(r)),
                (float) (Math.sin(a) * Math.cos(r)), (float) (Math.cos(a) * Math.cos(r)) };
        // Delivered to every listener registered for this sensor, including the layer's.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation).setValues(q).build(), rotation);
    }

    private void frame() {
        // One swarm step on the test thread, then the main looper runs the UI updates it posted.
        layer.updateFrame();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void frames(int n, long sleepMs) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            // The real sleep before each frame gives time-based game logic elapsed time between
            // steps.
            Thread.sleep(sleepMs);
            frame();
        }
    }

    /** Puts the insects, hovering, where the aim is when the device is turned to 0.5°. */
    private Fly[] plant(Fly... flies) {
        for (Fly f : flies) {
            // Position (0, -35) matches the aim at azimuth 0.5° and roll -35.5° once the layer
            // truncates both; pausing keeps the insects from flying off.
            f.posX = 0;
            f.posY = -35;
            f.setPaused(true);
            // Added to the swarm's own list, so frames move, draw and hit-test them like spawned
            // insects.
            layer.swarm.getFlies().add(f);
        }
        return flies;
    }

    /** One tap of the trigger, then the frames in which the dead fall out of the aim. */
    private void shoot() throws InterruptedException {
        view(R.id.triggerView).performClick();
        // Six frames with no wait, then one second of fake time for the UI posts.
        frames(6, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action) {
        // The touch lands at (0, 0); only the action matters to these tests.
        view(R.id.triggerView).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private void switchGunTo(int clipView) {
        // Cycles through the owned guns, at most 8 clicks, until the wanted clip view is visible;
        // the assertion fails when that gun never comes up.
        for (int i = 0; i < 8 && view(clipView).getVisibility() != View.VISIBLE; i++) {
            view(R.id.gun_selection_button).performClick();
        }
        assertEquals(View.VISIBLE, view(clipView).getVisibility());
    }

    private View view(int id) {
        return game.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    /** Holds the uzi's trigger, ends the hold, and tells whether it still fires 300 ms on. */
    private boolean uziFiresAfter(Runnable end) throws InterruptedException {
        // Holds for 250 ms and ends the hold, then waits 300 ms twice; true when the clip count
        // changed between the two reads.
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(250);
        end.run();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        String left = text(R.id.gun4clip);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return !left.equals(text(R.id.gun4clip));
    }

    private float gasoline() {
        // The gauge is read as its layout weight; while the tank fills the weight drops, and
        // firing raises it again.
        return ((LinearLayout.LayoutParams) view(R.id.gasoline).getLayoutParams()).weight;
    }

    @Test
    public void calibrationBehindTheCameraPreviewEndsWhenTheDeviceHasTurnedRound() throws Exception {
        // With the camera feature and one camera info present, the preview view is created.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        start();
        CameraPreview preview = (CameraPreview) ((FrameLayout) view(R.id.camera_preview)).getChildAt(0);
        // No real surface exists, so the surface callbacks are run by hand to make the camera
        // ready.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(preview.getHolder());
        }
        assertTrue(preview.getCameraReady());

        Dialog calibration = ShadowDialog.getLatestDialog();
        assertTrue(calibration instanceof CalibrateDialog && calibration.isShowing());
        // LAST_CALIBRATION is written as soon as the dialog opens.
        assertTrue(prefs.getLong("LAST_CALIBRATION", 0) > 0);
        // Turned from one side round to the other; the first 2 s are not counted
        long end = System.currentTimeMillis() + 15000;
        // Turns between -170.5° and 170.5° every 60 ms for up to 15 s of real time, idling after
        // each turn, until the dialog closes.
        for (int i = 0; calibration.isShowing() && System.currentTimeMillis() < end; i++) {
            turn(i % 2 == 0 ? -170.5f : 170.5f);
            Thread.sleep(60);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(calibration.isShowing());
        // The level starts with a kill target of 10.
        assertEquals("Killed 0/10", text(R.id.killsCounter));
    }

    @Test
    public void aCameraBusyAtStartIsNotOpenedAfterTheScreenHasStopped() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ActivityController<GameActivity> screen = Robolectric.buildActivity(GameActivity.class).setup();
        game = screen.get();
        layer = (MosquitoLayer) game.findViewById(R.id.mosquito_layer);
        // The camera info is added only after pause and stop, so the camera is unavailable while
        // the screen is up.
        screen.pause().stop();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After 2 s of fake time the preview container is still empty.
        assertEquals(0, ((FrameLayout) view(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void anInsectInTheAimDiesAfterItsHitPointsAndScores() throws Exception {
        // Gun 0 is the revolver, holding six rounds per clip.
        play(0);
        Fly[] flies = plant(new Mosquito(24, res), new Panzer(24, res), new Wasp(24, res), new Hornet(24, res));
        // Turned 45° away, the shot misses and the mosquito survives, but it still uses a round.
        turn(45.5f);
        shoot();
        assertEquals(Fly.State.NORMAL, flies[0].getState());

        turn(0.5f);
        StringBuilder scores = new StringBuilder();
        // One shot hits every insect in the aim. Shot 1 kills the mosquito (1 point), shot 2 the
        // panzer (1 + 5 = 6), shot 3 the wasp (6 + 10 = 16), shot 4 only wounds the hornet (16),
        // and shot 5 kills it (16 + 20 = 36).
        for (int i = 0; i < 5; i++) {
            shoot();
            scores.append(text(R.id.exptv)).append(' ');
        }
        // mosquito 1 hit point, panzer 2, wasp 3, hornet 5; points 1, 5, 10, 20
        assertEquals("1 6 16 16 36 ", scores.toString());
        assertEquals("Killed 4/10", text(R.id.killsCounter));
        // Six rounds used: the revolver is empty until its clip is reloaded
        assertEquals(View.INVISIBLE, view(R.id.reload_text).getVisibility());
        view(R.id.triggerView).performClick();
        assertEquals(View.VISIBLE, view(R.id.reload_text).getVisibility());
        // Tapping the clip reloads it round by round
        ImageView clip = (ImageView) view(R.id.gun1_clip_image);
        clip.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds after the clip tap, the clip image is the sixth charge bitmap, that of a
        // full clip.
        assertSame(res.revolver.chargeBitmaps[6], ((BitmapDrawable) clip.getDrawable()).getBitmap());
    }

    @Test
    public void anInsectIsDrawnCentredWhereItIsAndTheAimKeepsItsSize() throws Exception {
        play(0);
        Fly fly = plant(new Mosquito(24, res))[0];
        frame();
        Bitmap bitmap = fly.getCurrentBitmap();
        float[] middle = { bitmap.getWidth() / 2f, bitmap.getHeight() / 2f };
        fly.getMatrix().mapPoints(middle);
        // The bitmap's centre, mapped through the fly's matrix, lands within 1 px of the layer's
        // centre.
        assertEquals(layer.getWidth() / 2, middle[0], 1);
        assertEquals(layer.getHeight() / 2, middle[1], 1);

        // Setting the gun type again, as a resize does, leaves the aim's size as it was
        layer.setGunType((byte) 1);
        // The width after the first call is the reference for the repeated call.
        int width = view(R.id.cross).getLayoutParams().width;
        layer.setGunType((byte) 1);
        assertEquals(width, view(R.id.cross).getLayoutParams().width);
    }

    @Test
    public void pausedAndResumedWithinAFrameTheSwarmRunsOnOneThread() throws Exception {
        play(0);
        // The update threads were joined in play, so this counts only threads left over from other
        // tests.
        int others = updateThreads();
        layer.start();
        layer.stop();
        layer.start();
        Thread.sleep(200);
        // A start, stop and start in quick succession leaves exactly one more update thread alive.
        assertEquals(others + 1, updateThreads());
    }

    private static int updateThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MosquitoLayer.UpdateThread && t.isAlive()) n++;
        }
        return n;
    }

    @Test
    public void shotgunAndGlockUseARoundPerTapAndTheirClipReloads() throws Exception {
        // Gun 2, the shotgun, is selected and products 2 and 3 are owned.
        play(2, 2, 3);
        ImageView shells = (ImageView) view(R.id.gun2_clip_image);
        shoot();
        // One shot leaves clip image 2; a clip tap reloads it to image 3.
        assertEquals(res.shotgun.clipImageIds[2], shadowOf(shells.getDrawable()).getCreatedFromResId());
        view(R.id.gun2clip).performClick();
        assertEquals(res.shotgun.clipImageIds[3], shadowOf(shells.getDrawable()).getCreatedFromResId());

        switchGunTo(R.id.gun4clip);
        // A full 17 drops to 15 after two shots; a clip tap restores 17.
        assertEquals("17", text(R.id.gun4clip));
        shoot();
        shoot();
        assertEquals("15", text(R.id.gun4clip));
        view(R.id.gun4clip).performClick();
        assertEquals("17", text(R.id.gun4clip));
    }

    @Test
    public void uziFiresWhileHeldAndTheMinigunHeatsUpUntilItStops() throws Exception {
        // Gun 4, the uzi, is selected and products 4 and 7 are owned.
        play(4, 4, 7);
        touch(MotionEvent.ACTION_DOWN);
        Thread.sleep(350);
        shadowOf(Looper.getMainLooper()).idle();
        // Held for 350 ms it fired below 25; after release the count stays the same 200 ms later.
        touch(MotionEvent.ACTION_UP);
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        int left = Integer.parseInt(text(R.id.gun4clip));
        assertTrue(left < 25);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(left, Integer.parseInt(text(R.id.gun4clip)));
        // A cancelled touch ends the hold just as a release does.
        assertFalse(uziFiresAfter(() -> touch(MotionEvent.ACTION_CANCEL)));

        switchGunTo(R.id.gun5clip);
        Fly mosquito = plant(new Mosquito(24, res))[0];
        touch(MotionEvent.ACTION_DOWN);
        // The minigun kills an insect in the aim within one frame while held.
        frames(1, 150);
        assertEquals(Fly.State.DEAD, mosquito.getState());
        // Six seconds of fire bring the mercury to the top: the thermometer turns red and the fire stops
        game.onMinigunTick(6000, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The mercury reaches 150 and turns red; a mosquito planted next survives a frame.
        assertEquals(150, view(R.id.mercury).getLayoutParams().height);
        assertEquals(R.drawable.therm_mercury_red, shadowOf(view(R.id.mercury).getBackground()).getCreatedFromResId());
        Fly next = plant(new Mosquito(24, res))[0];
        frames(1, 150);
        assertEquals(Fly.State.NORMAL, next.getState());

        switchGunTo(R.id.gun4clip);
        // A back press also ends the uzi's hold.
        assertFalse(uziFiresAfter(game::onBackPressed));
    }

    @Test
    public void flamethrowerFillsWhileIdleAndBurnsABonusIntoOneClip() throws Exception {
        // Gun 6, the flamethrower, is selected and owned.
        play(6, 6);
        // Its tank, empty at first, fills while it is not fired
        float before = gasoline();
        // Three idle frames 200 ms apart lower the weight, so the tank has filled.
        frames(3, 200);
        float filled = gasoline();
        assertTrue(filled < before);

        int toasts = ShadowToast.shownToastCount();
        Fly bonus = plant(new Bonus(24, res, Bonus.BonusType.SHOTGUN_CLIP))[0];
        // Fifteen frames of fire, 20 ms apart, burn the bonus and use fuel.
        touch(MotionEvent.ACTION_DOWN);
        frames(15, 20);
        touch(MotionEvent.ACTION_UP);
        assertEquals(Fly.State.BURNED, bonus.getState());
        assertTrue(gasoline() > filled);
        // Collected once: one toast and a shotgun with one clip, no spare ones
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        switchGunTo(R.id.gun2clip);
        // The spare-clip count stays hidden: the bonus gave one clip, no spares.
        assertEquals(View.INVISIBLE, view(R.id.clip_cnt).getVisibility());
    }

    @Test
    public void aClipBonusGunRunningDryOpensTheTrialDialogThatLeadsToTheShop() throws Exception {
        play(0);
        // The revolver's shot collects the shotgun clip bonus.
        plant(new Bonus(24, res, Bonus.BonusType.SHOTGUN_CLIP));
        shoot();
        switchGunTo(R.id.gun2clip);
        // Three shots empty the bonus clip; the fourth tap only shows the reload text.
        for (int i = 0; i < 3; i++) shoot();
        view(R.id.triggerView).performClick();
        assertEquals(View.VISIBLE, view(R.id.reload_text).getVisibility());

        // With no clips left, tapping the clip opens the trial dialog instead of reloading.
        view(R.id.gun2clip).performClick();
        Dialog trial = ShadowDialog.getLatestDialog();
        assertTrue(trial instanceof TrialVersionDialog && trial.isShowing());
        assertEquals(app.getString(R.string.gun_no_ammo), ((TextView) trial.findViewById(R.id.trial_info)).getText().toString());
        trial.findViewById(R.id.gotoshopbutton).performClick();
        Intent shop = shadowOf(game).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop is started with DONT_BACK_TO_MAIN.
        assertTrue(shop.getBooleanExtra("DONT_BACK_TO_MAIN", false));

        // Closed without buying, the gun is gone and the revolver is back
        trial.findViewById(R.id.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view(R.id.gun1clip).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.gun2clip).getVisibility());
    }

    @Test
    public void theFirstShotAtABeeOnlyWarnsAndPausesUntilResumed() throws Exception {
        play(0);
        // The null third argument is accepted for a bee planted by hand.
        Fly bee = plant(new Bee(24, res, null))[0];
        shoot();
        assertEquals(Fly.State.NORMAL, bee.getState());
        // The first shot only warns: the bee lives and BEE_MSG is stored.
        assertTrue(prefs.getBoolean("BEE_MSG", false));
        PauseDialog warning = (PauseDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.donotkillbees_title), ((TextView) warning.findViewById(R.id.pause_dialog_title)).getText().toString());
        assertEquals(View.GONE, warning.findViewById(R.id.back_button).getVisibility());
        // While the warning shows, the sensor listener is unregistered; resuming registers it
        // again and sets running.
        assertFalse(shadowOf(sensors).hasListener(layer.sensorListener));

        warning.findViewById(R.id.resume_button).performClick();
        assertTrue(layer.running && shadowOf(sensors).hasListener(layer.sensorListener));
    }

    @Test
    public void killingABeeAndAllTwentyOfItsSwarmGivesOneHundredCoins() throws Exception {
        // BEE_MSG true skips the warning, so the bee can be killed at once.
        prefs.edit().putBoolean("BEE_MSG", true).putInt("GAMELEVEL", 5).commit();
        play(0);
        // Past 20 kills the swarm sends a bee
        layer.swarm.addKills(21);
        // With more than 20 kills, the spawned fly, the last one added, is expected to be a bee.
        layer.swarm.spawnFly(false);
        ArrayList<Fly> flies = layer.swarm.getFlies();
        // Moved from the swarm's list, then added back by plant at the aim.
        plant(flies.remove(flies.size() - 1));
        shoot();
        // Killing the bee leaves 20 normal bees in the list, its swarm; each is moved into the aim
        // and paused.
        int swarm = 0;
        for (Fly f : flies) {
            if (f.getType() == Fly.Type.BEE && f.getState() == Fly.State.NORMAL) {
                f.posX = 0;
                f.posY = -35;
                f.setPaused(true);
                swarm++;
            }
        }
        assertEquals(20, swarm);
        // One shot hits every bee in the aim; killing all 20 pays 100 coins.
        shoot();
        assertEquals(100, prefs.getInt("coins", 0));
    }

    @Test
    public void aBiteCostsALifeThatAPlasterBonusGivesBack() throws Exception {
        play(0);
        Fly biter = plant(new Mosquito(24, res))[0];
        // Almost no energy left, so the mosquito bites within the next two frames.
        biter.energy = 0.01f;
        frames(2, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageView lives = (ImageView) view(R.id.lives);
        // The bite leaves one heart; the plaster tapped after collection brings back the second.
        assertSame(res.heartBitmaps[1], ((BitmapDrawable) lives.getDrawable()).getBitmap());

        plant(new Bonus(24, res, Bonus.BonusType.PLASTER));
        shoot();
        ((ViewGroup) view(R.id.plaster_container)).getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(res.heartBitmaps[2], ((BitmapDrawable) lives.getDrawable()).getBitmap());
    }
}

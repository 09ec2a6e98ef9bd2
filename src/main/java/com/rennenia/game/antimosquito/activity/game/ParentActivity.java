/*
 * Base game activity that links Google Play Games sign-in, leaderboard, top-rank coin bonuses and
 * a back-camera preview behind the game layout. The camera is set up in onStart and released in
 * onStop. When opening the camera or attaching the preview fails, retryHandler retries once a
 * second for a bounded number of attempts. A leaderboard request made while signed out is
 * remembered in pendingLeaderboard and fulfilled in onSignInSucceeded. That handler also submits
 * the stored score, and each new top rank leads to a one-time coin bonus with a toast.
 */
package com.rennenia.game.antimosquito.activity.game;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.dialog.ResultDialog;
import com.rennenia.game.antimosquito.utils.Achievements;
import com.rennenia.game.antimosquito.utils.Achievements.OnTopRankAchievedListener;
import com.rennenia.game.antimosquito.utils.CameraPreview;
import com.rennenia.games.basegameutils.GameHelper.GameHelperListener;
import com.google.android.gms.games.Games;
import com.zanzaragames.antimosquito.R;

public class ParentActivity extends BaseActivity implements GameHelperListener {
    /**
     * True only between a signed-out showLeaderboard call and the next onSignInSucceeded.
     */
    private boolean pendingLeaderboard;
    private Camera camera;
    private CameraPreview cameraPreview;
    private FrameLayout cameraContainer;
    /**
     * Holds every camera and preview retry, so onStop can drop them all with one call.
     */
    private final Handler retryHandler = new Handler();

    /**
     * Static entry points used by CameraSetupRetry to reach the private camera methods.
     */
    static void releaseCameraOf(ParentActivity activity) {
        activity.releaseCamera();
    }

    static void setupCameraOf(ParentActivity activity, int counter) {
        activity.setupCamera(counter);
    }

    @Override
    protected void onStart() {
        // The setting is switched off while the base activity starts and restored afterwards.
        boolean achievementsEnabled = Settings.isAchievementsEnabled(this, true);
        if (achievementsEnabled) {
            Settings.setAchievementsEnabled(this, false);
        }

        super.onStart();
        if (achievementsEnabled) {
            Settings.setAchievementsEnabled(this, true);
        }

        // Runs on each start with a fresh attempt count, pairing with the release in onStop.
        this.setupCamera(0);
    }

    @Override
    protected void onStop() {
        // Released before super.onStop, so the camera is given up on every stop; pending retries
        // are dropped, and onStart sets the camera up again.
        this.retryHandler.removeCallbacksAndMessages(null);
        this.releaseCamera();
        super.onStop();
    }

    @Override
    public void onSignInFailed() {
    }

    @Override
    public void onSignInSucceeded() {
        // A stored score of 0 or a missing "exp" key skips submission entirely.
        int score = this.getPreferences().getInt("exp", 0);
        if (score > 0) {
            Achievements.submitScoreAndAchievements(this.getGameHelper(), this, score, new TopRankBonusListener(this));
        }

        // Set by showLeaderboard when the leaderboard was asked for while signed out. Clearing it
        // makes the leaderboard open only once per request.
        if (this.pendingLeaderboard) {
            // Uses the same request code, 5000, as the direct path in showLeaderboard.
            this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(this.getGoogleApiClient(), this.getString(R.string.leaderboard_leaderboard)), 5000);
            ResultDialog.scheduleReset(this);
            this.pendingLeaderboard = false;
        }

        // The logged-in flag goes to Settings preferences, a store separate from the
        // getPreferences() store used for score and bonus keys.
        SharedPreferences.Editor editor = Settings.getPreferences(this).edit();
        editor.putBoolean("GooglePlusLoggedIN", true);
        editor.apply();
    }

    /**
     * runOnUiThread runs the toast immediately when called on the main thread, and posts it
     * otherwise.
     */
    protected void showBonusToast(Bitmap imageBitmap, String text) {
        this.runOnUiThread(new BonusToastShower(this, text, imageBitmap));
    }

    protected void showLeaderboard() {
        if (this.isGooglePlusSignedIn()) {
            this.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(this.getGoogleApiClient(), this.getString(R.string.leaderboard_leaderboard)), 5000);
        } else {
            this.pendingLeaderboard = true;
            this.requestSignIn();
        }

    }

    /**
     * Skips starting a second sign-in while one is already in progress.
     */
    private void requestSignIn() {
        if (!this.getGameHelper().isSigningIn()) {
            this.getGameHelper().beginUserInitiatedSignIn();
        }

    }

    /**
     * Each bonus is granted once, guarded by its preference key. For example, rank 0 with neither
     * key stored gives 1000 coins plus 100 coins, with two toasts. A nonzero rank can only give
     * the 100-coin bonus. A repeat call after both keys are saved gives nothing.
     */
    protected void showTopRankBonus(int rank) {
        Bitmap coinImageBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.coin);
        SharedPreferences.Editor editor = this.getPreferences().edit();
        String text;
        if (rank == 0 && !this.getPreferences().contains("TOP10")) {
            text = this.getResources().getString(R.string.top_coins_bonus, "10", "1000");
            editor.putBoolean("TOP10", true);
            this.showBonusToast(coinImageBitmap, text);
            this.awardCoins(1000);
        }

        if (!this.getPreferences().contains("TOP100")) {
            text = this.getResources().getString(R.string.top_coins_bonus, "100", "100");
            editor.putBoolean("TOP100", true);
            this.showBonusToast(coinImageBitmap, text);
            this.awardCoins(100);
        }

        // Both flags are written in one synchronous commit. The contains checks above read stored
        // keys, not this pending editor.
        editor.commit();
    }

    /**
     * Does nothing here, so coin awards take effect only in a subclass that overrides it.
     */
    protected void awardCoins(int amount) {
    }

    /**
     * Trace when no camera opens: setupCamera(0) fails and schedules a retry, which calls
     * setupCamera(1), then 2, then 3. Attempt 3 does not schedule another, so there are four open
     * attempts about a second apart.
     */
    private void setupCamera(int counter) {
        // An existing preview makes the call do nothing, which keeps repeated onStart calls from
        // adding a second preview view.
        if (this.cameraPreview == null && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            this.camera = this.openBackCamera();
            if (this.camera != null) {
                this.cameraPreview = new CameraPreview(this);
                this.cameraContainer = (FrameLayout) this.findViewById(R.id.camera_preview);
                this.cameraContainer.addView(this.cameraPreview);
                // Preview attachment has its own retry count, which starts at 0 independently of
                // the open attempts.
                this.startCameraPreview(0);
            } else if (counter < 3) {
                this.retryHandler.postDelayed(new CameraSetupRetry(this, counter), 1000L);
            }
        }
    }

    final void startCameraPreview(int counter) {
        // Attach is retried once a second until the preview reports ready, for counter 0, 1 and 2
        // only. A pending retry does nothing once releaseCamera has cleared the preview.
        if (this.cameraPreview != null && this.camera != null && !this.cameraPreview.getCameraReady() && counter < 3) {
            try {
                this.cameraPreview.attachCamera(this.camera);
            } catch (Exception e) {
            }

            if (!this.cameraPreview.getCameraReady()) {
                this.retryHandler.postDelayed(new PreviewAttachRetry(this, counter), 1000L);
            }
        }

    }

    /**
     * Clearing cameraPreview is what makes pending retries and later setupCamera calls start from
     * scratch.
     */
    private void releaseCamera() {
        if (this.cameraPreview != null) {
            this.cameraPreview.releaseCamera();
            if (this.cameraContainer != null) {
                this.cameraContainer.removeView(this.cameraPreview);
            }

            this.cameraPreview = null;
        }

    }

    /** Opens the first back-facing camera, or returns null if none can be opened. */
    private Camera openBackCamera() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();

        // Returns the first back-facing camera that opens. A camera that throws on open is skipped
        // and the next index is tried.
        for (int camIdx = 0; camIdx < cameraCount; ++camIdx) {
            Camera.getCameraInfo(camIdx, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    return Camera.open(camIdx);
                } catch (RuntimeException e) {
                }
            }
        }

        return null;
    }

    static class TopRankBonusListener implements OnTopRankAchievedListener {
        final ParentActivity activity;

        TopRankBonusListener(ParentActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onRankAchieved(int rank) {
            this.activity.showTopRankBonus(rank);
        }
    }

    static class BonusToastShower implements Runnable {
        final ParentActivity activity;
        final String text;
        final Bitmap image;

        BonusToastShower(ParentActivity activity, String text, Bitmap image) {
            this.activity = activity;
            this.text = text;
            this.image = image;
        }

        @Override
        public void run() {
            View view = this.activity.getLayoutInflater().inflate(R.layout.toast_bonus, null, false);
            TextView title = (TextView) view.findViewById(R.id.bonus_toast_tilte);
            ImageView img = (ImageView) view.findViewById(R.id.bonus_toast_img);
            title.setText(this.text);
            img.setImageBitmap(this.image);
            Toast toast = new Toast(this.activity);
            // The toast appears centred at the top of the screen, offset 3 pixels down.
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 3);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        }
    }

    static class CameraSetupRetry implements Runnable {
        final ParentActivity activity;
        final int attempt;

        CameraSetupRetry(ParentActivity activity, int attempt) {
            this.activity = activity;
            this.attempt = attempt;
        }

        @Override
        public void run() {
            // Release runs before the next setup attempt. It has no effect when no preview exists,
            // which is the case after a failed open.
            ParentActivity.releaseCameraOf(this.activity);
            ParentActivity.setupCameraOf(this.activity, this.attempt + 1);
        }
    }

    static class PreviewAttachRetry implements Runnable {
        final ParentActivity activity;
        final int attempt;

        PreviewAttachRetry(ParentActivity activity, int attempt) {
            this.activity = activity;
            this.attempt = attempt;
        }

        @Override
        public void run() {
            // Advances the attempt count, so the call with count 3 does nothing and the chain
            // stops.
            this.activity.startCameraPreview(this.attempt + 1);
        }
    }
}

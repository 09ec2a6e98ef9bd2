/*
 * Builds TestAdsActivity, presses each of its ad buttons in turn and idles the main looper after
 * each, so callbacks posted by the ad loads run. Banner and interstitial loads are checked by the
 * toast each one leaves, and the rewarded ad by its button's enabled state. The buttons are
 * reached through the rewarded button's parent, so the test relies on their child order:
 * interstitial at 0, banner at 1.
 */
package com.rennenia.game.antimosquito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.zanzaragames.antimosquito.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestAdsActivityTest {

    @Test
    public void bannerInterstitialAndRewardedButtonsShowTheirAds() {
        TestAdsActivity ads = Robolectric.buildActivity(TestAdsActivity.class).setup().get();
        // One idle lets the first banner and rewarded video finish loading before any button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup buttons = (ViewGroup) ads.rewardedButton.getParent();
        // The banner button reloads the screen's banner in the ad frame, and its load names its network.
        ViewGroup frame = (ViewGroup) ads.findViewById(R.id.b);
        // The first banner is kept to prove the button puts a new AdView in the frame, rather than
        // reloading the old one, and leaves just one child.
        View first = frame.getChildAt(0);
        buttons.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, frame.getChildCount());
        assertTrue(frame.getChildAt(0) instanceof AdView);
        assertNotSame(first, frame.getChildAt(0));
        assertEquals("banner AdMob", ShadowToast.getTextOfLatestToast());

        // A rewarded video has loaded: its button plays it once, then the next one loads.
        assertTrue(ads.rewardedButton.isEnabled());
        ads.rewardedButton.performClick();
        // The button stays disabled while the video plays; the next idle loads another video and
        // enables it again.
        assertFalse(ads.rewardedButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ads.rewardedButton.isEnabled());

        // The interstitial shows once loaded, under a loading screen till then, and names its network.
        buttons.getChildAt(0).performClick();
        // The latest dialog is the loading screen. It must be showing before the idle and gone
        // after it, once the interstitial has loaded.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isShowing());
        assertEquals("interstitial AdMob", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks the menu's gift offer. createAdsHelper returns the index of the gun the next rewarded ad
 * would unlock, the watch button plays the ad, and the unlock is stored as a time in milliseconds
 * under that gun's watchad_products_ids key. The menu is opened with no_splash and idled so the
 * gift button is showing before it is pressed.
 */
package com.rennenia.game.antimosquito.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.zanzaragames.antimosquito.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiftTest {

    @Test
    public void watchingTheRewardedAdUnlocksTheFirstLockedGunForADay() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("no_splash", true)).setup();
        MainActivity menu = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, menu.giftButton.getVisibility());
        // Index 2, the shotgun, is the first locked gun on offer.
        assertEquals(2, menu.createAdsHelper());

        menu.giftButton.performClick();
        Dialog offer = ShadowDialog.getLatestDialog();
        offer.findViewById(R.id.watch_button).performClick();
        // The ad covers the menu while it plays.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // The menu tells the player, and the next gift is the next locked gun.
        TextView told = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.bonus_toast_tilte);
        assertEquals(menu.getString(R.string.bonus_gun_info_2), told.getText().toString());
        // With the shotgun unlocked, the next gift moves on to index 3.
        assertEquals(3, menu.createAdsHelper());
        // A day after the ad the shotgun is locked again.
        SharedPreferences prefs = Settings.getPreferences(menu);
        String shotgunAd = menu.getResources().getStringArray(R.array.watchad_products_ids)[2];
        // Moving the stored time back 24 hours (86 400 000 ms) expires the unlock, so index 2 is
        // offered again.
        prefs.edit().putLong(shotgunAd, prefs.getLong(shotgunAd, 0) - 24 * 3600 * 1000).commit();
        assertEquals(2, menu.createAdsHelper());
    }
}

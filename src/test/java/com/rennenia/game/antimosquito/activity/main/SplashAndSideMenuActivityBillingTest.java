/*
 * Runs a superpack purchase through SplashAndSideMenuActivity against the BillingService test
 * double. The purchase is approved in advance, and startPurchase launches the store screen for a
 * result. The test builds that screen from the same intent and passes its result code and data
 * back to the menu. Afterwards the product's preference key is true and ads are off.
 */
package com.rennenia.game.antimosquito.activity.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.rennenia.applib.logic.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashAndSideMenuActivityBillingTest {

    @Test
    public void completedSuperpackPurchaseOwnsItAndTurnsAdsOff() {
        SplashAndSideMenuActivity menu = Robolectric.buildActivity(SplashAndSideMenuActivity.class,
                new Intent().putExtra("no_splash", true)).setup().get();
        // The first product id serves as both the purchase id and the preference key checked at
        // the end.
        String superpack = menu.productIds[0];
        // Must be registered before startPurchase, so the purchase screen finishes with an
        // approved result.
        BillingService.approveNextPurchase(superpack);

        menu.startPurchase();
        ShadowActivity.IntentForResult flow = shadowOf(menu).getNextStartedActivityForResult();
        // Only created, which is enough for the screen to set its result from the approved
        // purchase.
        Activity store = Robolectric.buildActivity(BillingService.PurchaseScreen.class, flow.intent).create().get();
        // Nothing is granted until the result reaches the menu.
        assertFalse(Settings.isAdFree(menu));
        shadowOf(menu).receiveResult(flow.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        assertTrue(Settings.getPreferences(menu).getBoolean(superpack, false));
        assertTrue(Settings.isAdFree(menu));
    }
}

/*
 * Drives ShopActivity under Robolectric with a coin balance seeded into the shared preferences,
 * then checks the rows the adapter builds, the info and buy dialogs, and the delivery that follows
 * a coin purchase. Every test calls open first: it writes "coins", builds the activity and sets
 * the controller and shop that the @After hook and the row helpers use. The delivery test follows
 * the stored "deliverytime_" key to the scheduled alarm, fires it, and then checks the
 * notification and the game screen. The instant-delivery test sends the purchase through
 * BillingService's purchase screen and hands its result back to the shop.
 */
package com.rennenia.game.antimosquito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.activity.game.GameActivity;
import com.rennenia.game.antimosquito.insects.MosquitoLayer;
import com.zanzaragames.antimosquito.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The shop's jobs: prices, product info, buying guns with coins and their delivery. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Settings.getPreferences(app);
    /**
     * The shotgun's product id is the third entry of products_ids; the "deliverytime_" key and
     * both billing skus below are built from it.
     */
    private final String shotgun = app.getResources().getStringArray(R.array.products_ids)[2];
    private ActivityController<ShopActivity> controller;
    private ShopActivity shop;

    /**
     * Writes the balance before building, because setup runs the whole start-up of the activity in
     * one go. Each call replaces controller and shop, so a test that opens twice must stop the
     * first shop's timer itself, as the instant-delivery test does.
     */
    private ShopActivity open(int coins) {
        prefs.edit().putInt("coins", coins).commit();
        controller = Robolectric.buildActivity(ShopActivity.class).setup();
        return shop = controller.get();
    }

    /**
     * The shop field is set only by open, so every test has to call open, or this hook throws a
     * NullPointerException.
     */
    @After
    public void stopDeliveryTicker() {
        shop.stopTimer();
    }

    /**
     * Passing no recycled view makes the adapter inflate a fresh row, so each call shows the row's
     * state at that moment.
     */
    private View row(int i) {
        return shop.adapter.getView(i, null, shop.gridView);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Dialog is not a View, so it needs its own overload of the same lookup.
     */
    private static String text(Dialog parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the coin price on row 2, the shotgun's row, and returns the buy dialog it opens as
     * the most recent dialog.
     */
    private Dialog buyShotgunWithCoins() {
        row(2).findViewById(R.id.coins_price_layout).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void productsShowCoinPricesAndInfoAndTooFewCoinsBuyNothing() {
        // 999 coins is one short of the shotgun's 1 000 price, so the buy dialog must show the
        // not-enough text in place of the buy button. Row 0 shows no coin price at all.
        open(999);
        assertEquals(View.GONE, row(0).findViewById(R.id.coins_price_layout).getVisibility());
        assertEquals("1 000", text(row(2), R.id.coins_price_text));
        assertEquals("20 000", text(row(7), R.id.coins_price_text));

        row(2).findViewById(R.id.productName).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(app.getResources().getStringArray(R.array.product_descriptions)[2], text(info, R.id.dialoginfo_descr));
        info.findViewById(R.id.button_close).performClick();
        assertFalse(info.isShowing());

        Dialog buy = buyShotgunWithCoins();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.dialogbuycoins_not_enough).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.buy_button).getVisibility());
        buy.findViewById(R.id.cancel_button).performClick();
        // Cancelling leaves the balance unchanged and stores no delivery time for the shotgun.
        assertEquals(999, prefs.getInt("coins", 0));
        assertFalse(prefs.contains("deliverytime_" + shotgun));
    }

    @Test
    public void gunBoughtWithCoinsArrivesByAlarmWithANotificationAndIsOwnedInTheGame() {
        // 1500 coins minus the 1 000 price leaves 500, both in the preferences and on the coins
        // label.
        open(1500);
        buyShotgunWithCoins().findViewById(R.id.buy_button).performClick();
        assertEquals(500, prefs.getInt("coins", 0));
        assertEquals("500", shop.coinsView.getText().toString());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.productDeliveryLayout).getVisibility());
        // The countdown shows ten minutes, or a few seconds less if the clock moved since the
        // purchase, so both 00:10:00 and 00:09:5x pass.
        assertTrue(text(row(2), R.id.productDeliveryTime).matches("00:(10:00|09:5\\d)"));

        // The player leaves the shop; ten minutes later the alarm goes off.
        shop.onBackPressed();
        // Pausing and stopping puts the shop in the background before the alarm fires.
        controller.pause().stop();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm has to be due at the stored delivery time, to within one second.
        assertEquals(prefs.getLong("deliverytime_" + shotgun, 0), alarm.triggerAtTime, 1000);
        alarms.fireAlarm(alarm);
        // Idling the main looper runs whatever the fired alarm posted before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // The "new gun" notification, and the game hands out the shotgun.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_new_gun_title), n.extras.getString(Notification.EXTRA_TITLE));
        // A calibration time of now lets the game start its level during setup, and LAST_GUN is
        // set to the shotgun's index 2.
        prefs.edit().putLong("LAST_CALIBRATION", System.currentTimeMillis()).putInt("LAST_GUN", 2).commit();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        ((MosquitoLayer) game.findViewById(R.id.mosquito_layer)).stop();
        // The shotgun's clip shows only if the game counts gun 2 as owned.
        assertEquals(View.VISIBLE, game.findViewById(R.id.gun2clip).getVisibility());
    }

    @Test
    public void paidInstantDeliveryDeliversTheGunAtOnce() {
        // 1000 coins pays the shotgun exactly, leaving nothing.
        open(1000);
        buyShotgunWithCoins().findViewById(R.id.buy_button).performClick();
        View row = row(2);
        assertEquals(app.getString(R.string.shop_deliver_now, "$0.99"), text(row, R.id.deliveryButton));

        // The instant-delivery sku is the product id plus ".delivery"; this marks the next
        // purchase of it for approval before the flow begins.
        BillingService.approveNextPurchase(shotgun + ".delivery");
        row.findViewById(R.id.productDeliveryLayout).performClick();
        // The shop started the purchase screen for a result; the test builds that screen from the
        // same intent, then passes its result code and intent back to the shop as a finished
        // screen would.
        ShadowActivity.IntentForResult flow = shadowOf(shop).getNextStartedActivityForResult();
        Activity store = Robolectric.buildActivity(BillingService.PurchaseScreen.class, flow.intent).create().get();
        shadowOf(shop).receiveResult(flow.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());

        // The gun is delivered at once: it shows as owned in the shop, with no countdown left.
        shop.stopTimer();
        // A new shop, opened after the first one's timer is stopped, reads only the stored state:
        // the row shows as purchased and the delivery time is 0. The -1 default proves the key is
        // there and was not just removed.
        open(0);
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.productPurchased).getVisibility());
        assertEquals(0, prefs.getLong("deliverytime_" + shotgun, -1));
    }

    @Test
    public void moneyPriceBuysItsOwnRowAfterBillingCameBack() {
        open(0);
        // A failed billing setup drops the money-only rows; billing works again on the next start.
        shop.adapter.removeUnpurchasable();
        // The stop, restart and resume cycle runs the start-up steps again on the same instance.
        controller.pause().stop().restart().resume();
        View first = row(0);
        // The first row now carries the shotgun's name, so a click on its money price must start
        // the purchase with the shotgun's sku, not the one for product 0.
        assertEquals(app.getResources().getStringArray(R.array.product_names)[2], text(first, R.id.productName));
        first.findViewById(R.id.productPrice).performClick();
        assertEquals(shotgun, shadowOf(shop).getNextStartedActivityForResult().intent.getStringExtra("sku"));
    }
}

/*
 * Robolectric drives ShopActivity against a BillingService that completes a purchase only after
 * approveNextPurchase. Each test opens a fresh shop, clicks a product's price view, takes the
 * intent started for a result, and delivers a result back to the shop. Item state is read from
 * preferences keyed by product id and from the productPurchased badge of rows rebuilt through the
 * shop adapter. Buying item 1 makes the app ad-free, and buying item 2 does not.
 */
package com.rennenia.game.antimosquito.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingService;
import com.rennenia.applib.logic.Settings;
import com.zanzaragames.antimosquito.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ShopActivityBillingTest {

    private ShopActivity shop;
    private SharedPreferences prefs;

    @Before
    public void openShop() {
        // onStart sets billing up and queries the inventory: the store owns nothing
        shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        prefs = Settings.getPreferences(shop);
    }

    @Test
    public void emptyInventoryShowsPricesAndLeavesEveryItemLocked() {
        // Every product shows the $0.99 price from the stub store and has no stored flag.
        for (int i = 0; i < shop.productIds.length; i++) {
            assertFalse(prefs.getBoolean(shop.productIds[i], false));
            assertOwnedInShop(i, false);
            assertEquals("$0.99", ((TextView) row(i).findViewById(R.id.productPrice)).getText().toString());
        }
        assertFalse(Settings.isAdFree(shop));
    }

    @Test
    public void completedPurchasesUnlockTheirItemAndAdblockTurnsAdsOff() {
        // Item 2 unlocks on its own: item 3 stays locked, and ads stay on until item 1 is bought.
        buy(2, true);
        assertTrue(prefs.getBoolean(shop.productIds[2], false));
        assertOwnedInShop(2, true);
        assertOwnedInShop(3, false);
        assertFalse(Settings.isAdFree(shop));

        buy(1, true);
        assertTrue(Settings.isAdFree(shop));
    }

    @Test
    public void cancelledPurchaseChangesNothing() {
        // Without approval, no key at all is written under the product id, not even false.
        buy(3, false);
        assertFalse(prefs.contains(shop.productIds[3]));
        assertOwnedInShop(3, false);
        assertFalse(Settings.isAdFree(shop));
    }

    @Test
    public void purchaseDataWithAnotherPayloadUnlocksNothing() throws Exception {
        // The price click starts the flow, but the result is built by hand here instead of coming
        // from PurchaseScreen: purchaseState 0 with a developerPayload other than the shop's.
        row(4).findViewById(R.id.productPrice).performClick();
        ShadowActivity.IntentForResult flow = shadowOf(shop).getNextStartedActivityForResult();
        String data = new JSONObject().put("productId", shop.productIds[4]).put("purchaseState", 0)
                .put("developerPayload", "other").toString();
        // A RESULT_OK carrying this mismatched payload leaves the item unstored and locked.
        shadowOf(shop).receiveResult(flow.intent, Activity.RESULT_OK, new Intent().putExtra(BillingService.PURCHASE_DATA, data));
        assertFalse(prefs.contains(shop.productIds[4]));
        assertOwnedInShop(4, false);
    }

    /** Buys item i with the shop's money button; the store completes it only when approved. */
    private void buy(int i, boolean approve) {
        // Approval is registered before the click so the store screen built below finds it.
        if (approve) {
            BillingService.approveNextPurchase(shop.productIds[i]);
        }
        row(i).findViewById(R.id.productPrice).performClick();
        ShadowActivity.IntentForResult flow = shadowOf(shop).getNextStartedActivityForResult();
        // Only create() runs on the store screen. Its result code and intent are then read and
        // passed back to the shop as if the screen had finished.
        Activity store = Robolectric.buildActivity(BillingService.PurchaseScreen.class, flow.intent).create().get();
        shadowOf(shop).receiveResult(flow.intent, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
    }

    private View row(int i) {
        // A null convertView makes the adapter build a new row on each call, so the row reflects
        // the current state.
        return shop.adapter.getView(i, null, shop.gridView);
    }

    private void assertOwnedInShop(int i, boolean owned) {
        // Owned rows show the productPurchased view, and locked rows hide it with GONE rather than
        // INVISIBLE.
        assertEquals(owned ? View.VISIBLE : View.GONE, row(i).findViewById(R.id.productPurchased).getVisibility());
    }
}

/*
 * Runs the shop screen: a product grid backed by ShopAdapter, a coin balance read from
 * SharedPreferences, and store billing through IabHelper. onCreate builds the SKU list from two
 * string arrays. Each onStart, through isSplashAnimated, delivers overdue coin-bought items,
 * creates a fresh IabHelper and queries prices and purchases; onStop, through isSplashAdEnabled,
 * disposes that helper and stops the delivery timer. Ownership lives in preferences under the SKU
 * itself, "viacoins_" plus SKU and "deliverytime_" plus SKU, and is shared by purchase,
 * isPurchased, the startup scan and a timer task that refreshes countdowns every second off the UI
 * thread.
 */
package com.rennenia.game.antimosquito.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.logic.AppLibTracker;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;
import com.rennenia.applib.utils.Purchase;
import com.rennenia.game.antimosquito.activity.main.MainActivity;
import com.rennenia.game.antimosquito.dialog.ProductInfoDialog;
import com.rennenia.game.antimosquito.dialog.PurchaseVieCoinsDialog;
import com.rennenia.game.antimosquito.shop.ShopAdapter;
import com.rennenia.game.antimosquito.shop.ShopItem;
import com.rennenia.game.antimosquito.utils.PointsFormat;
import com.flurry.android.FlurryAgent;
import com.google.ads.mediation.a.a_2;
import com.google.android.gms.ads.AdRequest;
import com.mopub.mobileads.dfp.adapters.MoPubAdapter;
import com.zanzaragames.antimosquito.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ShopActivity extends BaseActivity {

    /**
     * Shown in coinsView; loaded from the "coins" preference in initViews and reloaded after a
     * coin purchase, never written here.
     */
    int coins;
    ShopAdapter adapter;
    TextView coinsView;
    /**
     * Entries 0 and 1 are the products that switch on ad blocking, and entry 0 also counts as
     * owning everything, so the array needs at least two entries for those checks.
     */
    String[] productIds;
    IabHelper iabHelper;
    GridView gridView;
    Handler handler;

    /**
     * Every SKU sent to the store query: the product IDs followed by the delivery product IDs, in
     * array order, with duplicates kept.
     */
    ArrayList<String> skuList;
    /**
     * Set once helper setup succeeds and cleared on dispose or when the query cannot start; gates
     * forwarding in onActivityResult.
     */
    boolean billingReady = false;
    /**
     * Read from the DONT_BACK_TO_MAIN extra, default false; when true, Back only finishes without
     * reopening MainActivity.
     */
    private boolean dontBackToMain;

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState, 1, 0, 0);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_shop);
        initViews();
        dontBackToMain = getIntent().getBooleanExtra("DONT_BACK_TO_MAIN", false);
        productIds = getResources().getStringArray(R.array.products_ids);
        String[] deliveryProductIds = getResources().getStringArray(R.array.delivery_products_ids);
        skuList = new ArrayList<String>();

        for (String sku : productIds) {
            skuList.add(sku);
        }

        for (String sku : deliveryProductIds) {
            skuList.add(sku);
        }

        // Created on the main thread in onCreate, so runnables the timer task posts through it run
        // on the UI thread.
        handler = new Handler();
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onBackPressed() {
        // MainActivity is started with no_splash set to true; in both cases this activity then
        // finishes.
        if (!dontBackToMain) {
            startActivity(new Intent(this, MainActivity.class).putExtra("no_splash", true));
        }
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Delivery scan and billing setup repeat on every start, pairing with the dispose in
        // onStop, so each visible period gets its own IabHelper.
        isSplashAnimated();
    }

    @Override
    protected void onStop() {
        // The helper is disposed and the timer cancelled before super.onStop, so the background
        // task stops touching views once the screen is hidden.
        isSplashAdEnabled();
        stopTimer();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results reach the helper only after setup has succeeded and when data is present; super
        // runs in every case.
        if (iabHelper != null && billingReady && data != null) {
            iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected AdRequest buildBannerRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();
        Bundle extras = new Bundle(1);
        extras.putBoolean("loggingEnabled", true);
        // Extras bundles are keyed by adapter class: this one enables logging for a_2.class, the
        // next sets the MoPub privacy icon size.
        builder.addNetworkExtrasBundle(a_2.class, extras);

        Bundle mopubAdapterExtras = new MoPubAdapter.BundleBuilder().setPrivacyIconSize(15).build();
        builder.addNetworkExtrasBundle(MoPubAdapter.class, mopubAdapterExtras);

        return builder.build();
    }

    private void initViews() {
        gridView = (GridView) findViewById(R.id.shop_list);
        adapter = new ShopAdapter(this);
        gridView.setAdapter(adapter);

        // The balance defaults to 0 when the preference has never been written.
        coins = getPreferences().getInt("coins", 0);
        coinsView = (TextView) findViewById(R.id.coins);
        coinsView.setText(PointsFormat.formatPoints(coins));

    }

    // Owning the first product counts as owning every item.
    private boolean isPurchased(String sku) {
        // Any of three flags counts: the store flag under the SKU, or the coin flag under
        // "viacoins_" plus SKU, which the delivery scan and timer set.
        return getPreferences().getBoolean(productIds[0], false) || getPreferences().getBoolean(sku, false)
                || getPreferences().getBoolean("viacoins_" + sku, false);
    }

    public void purchase(final String sku) {
        // Owned items show a dialog and resync the adapter flag instead of contacting the store.
        if (isPurchased(sku)) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.applib_billing_already_purchased_title);
            dialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            dialog.show();
            adapter.setPurchased(sku, true);
        } else {

            // Offline state shows the no-connection message through openSettings; any exception
            // thrown while launching the flow does the same.
            if (!isOnline()) {
                openSettings();
            } else {
                try {
                    // The outcome arrives asynchronously once the store activity returns through
                    // onActivityResult, with 10001 as the request code.
                    iabHelper.launchPurchaseFlow(ShopActivity.this, sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {

                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            // A purchase state of 0 is saved as true under the SKU key, anything
                            // else as false; the preference and the adapter are updated only when
                            // adapter is non-null.
                            if (result.isSuccess() && purchase != null) {
                                if (adapter != null) {
                                    getPreferences().edit().putBoolean(sku, purchase.getPurchaseState() == 0).commit();
                                    adapter.setPurchased(sku, purchase.getPurchaseState() == 0);
                                }
                                // Buying either of the first two products turns on ad blocking and
                                // reloads ads at once.
                                if (sku.equals(productIds[0]) || sku.equals(productIds[1])) {
                                    Settings.setAdblockPurchased(ShopActivity.this, true);
                                    refreshAds();
                                }
                            }
                        }
                    }, "kjghuig");
                } catch (Exception e) {
                    openSettings();

                }
            }


        }
    }

    public void onItemClicked(final ShopAdapter.ItemDescription item) {
        // Same ownership check as purchase; unowned items open the coin purchase dialog instead of
        // the store flow.
        if (isPurchased(item.productId)) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.applib_billing_already_purchased_title);
            dialog.setMessage(getResources().getString(R.string.applib_billing_already_purchased_message));
            dialog.show();
            adapter.setPurchased(item.productId, true);
        } else {
            new PurchaseVieCoinsDialog(this, item) {

                @Override
                public void onPurchase() {
                    adapter.notifyDataSetChanged();
                    coins = getPreferences().getInt("coins", 0);
                    coinsView.setText(PointsFormat.formatPoints(coins));
                    AppLibTracker.getInstance(ShopActivity.this).sendEvent("Shop", "ViaCoins", item.productId.substring(30), 1L);

                }
            }.show();


        }
    }

    public void showProductInfo(final ShopAdapter.ItemDescription item) {
        new ProductInfoDialog(this, item).show();
    }

    private void isSplashAnimated() {
        // The whole method, billing setup included, is skipped while productIds is null.
        if (productIds != null) {
            // Deliver items whose delivery time has already passed.
            for (String prodId : productIds) {
                // A stored time of 0 means no pending delivery. Example: due at 50,000 ms with the
                // clock at 49,300 gives delta 700, under 1000, so the item is delivered now, with
                // the flag set and the time cleared in one commit.
                long ldt = getPreferences().getLong("deliverytime_" + prodId, 0);
                if (ldt != 0) {
                    long delta = ldt - System.currentTimeMillis();
                    if (delta < 1000) {

                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putBoolean("viacoins_" + prodId, true);
                        editor.putLong("deliverytime_" + prodId, 0);
                        editor.commit();
                    }
                }
            }


            // A new helper is built on each start, replacing the one disposed in onStop; its key
            // string comes from resources.
            iabHelper = new IabHelper(this, getString(R.string.applib_app_rsa));
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (result.isSuccess()) {
                        // Marked ready before the query, so results are forwarded even if the
                        // query later fails.
                        billingReady = true;
                        try {
                            iabHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                                    if (result.isSuccess()) {
                                        // Records whether either of the first two products is
                                        // owned with state 0, so ad blocking is applied once after
                                        // the loop rather than per SKU.
                                        boolean updateAds = false;
                                        for (String sku : skuList) {
                                            if (inventory.hasDetails(sku)) {
                                                // The adapter's locked flag ends up true for SKUs
                                                // the store returned details for and false for the
                                                // rest.
                                                adapter.setLocked(sku, true);
                                                String price = inventory.getSkuDetails(sku).getPrice();
                                                if (adapter != null) {
                                                    adapter.setPurchasesEnabled(true);
                                                    adapter.setPrice(sku, price);
                                                    if (inventory.hasPurchase(sku)) {
                                                        // Store state overwrites the SKU flag, so a non-zero
                                                        // state read here turns it back to false; the
                                                        // viacoins_ flag is left alone.
                                                        getPreferences().edit().putBoolean(sku, inventory.getPurchase(sku).getPurchaseState() == 0).commit();
                                                        adapter.setPurchased(sku, inventory.getPurchase(sku).getPurchaseState() == 0);
                                                    }
                                                }
                                                if (sku.equals(productIds[0]) || sku.equals(productIds[1])) {
                                                    if (inventory.hasPurchase(sku) && (inventory.getPurchase(sku).getPurchaseState() == 0)) {
                                                        updateAds = true;
                                                    }
                                                }

                                            } else if (adapter != null) {
                                                adapter.setLocked(sku, false);

                                            }
                                        }
                                        if (updateAds) {
                                            Settings.setAdblockPurchased(ShopActivity.this, true);
                                            refreshAds();
                                        }
                                    } else {
                                        // A failed query disables purchases in the adapter but
                                        // keeps every item listed.
                                        if (adapter != null) {
                                            adapter.setPurchasesEnabled(false);
                                        }
                                    }
                                }
                            });
                        } catch (IllegalStateException e) {
                            // Thrown when the query cannot start; results stop being forwarded to
                            // the helper.
                            billingReady = false;
                        }
                    } else {
                        // On setup failure the adapter drops the items it treats as unpurchasable,
                        // and billingReady stays false.
                        adapter.removeUnpurchasable();
                    }
                }
            });
        }
    }

    private void isSplashAdEnabled() {
        // Disposal errors are swallowed; billingReady is cleared only when dispose returns
        // normally.
        if (iabHelper != null) {
            try {
                iabHelper.dispose();
                billingReady = false;
            } catch (Exception e) {
                // do nothing
            }
        }
    }

    public void addCoins(View view) {
    }

    /**
     * Replaced in each startTimer call, because a cancelled java.util.Timer cannot schedule new
     * tasks.
     */
    Timer timer = new Timer();
    /**
     * Keeps startTimer and stopTimer from acting twice; written from both the UI thread and the
     * timer thread.
     */
    private boolean timerRunning;

    /**
     * Runs on the Timer's background thread once per second, so every view change goes through
     * runOnUiThread or handler.
     */
    class MyTimerTask extends TimerTask {

        @Override
        public void run() {

            // Only visible rows are checked. Example: first visible 4 and last visible 9 give
            // great 5, so i runs from 0 to 5, pairing child i with adapter position 4 plus i.
            int ffp = ShopActivity.this.gridView.getFirstVisiblePosition();
            int great = ShopActivity.this.gridView.getLastVisiblePosition() - ffp;

            boolean isScheduledDelivery = false;
            for (int i = 0; i <= great; i++) {
                View gridViewWrapper = ShopActivity.this.gridView.getChildAt(i);
                ShopAdapter.ItemDescription item = ShopActivity.this.adapter.getItemDescription(ffp + i);

                // Same delivery rule as the scan in isSplashAnimated, plus a UI-thread update of
                // the adapter's purchased flag.
                long ldt = getPreferences().getLong("deliverytime_" + item.productId, 0);
                if (ldt != 0) {
                    isScheduledDelivery = true;
                    long delta = ldt - System.currentTimeMillis();
                    if (delta < 1000) {
                        SharedPreferences.Editor editor = getPreferences().edit();
                        editor.putBoolean("viacoins_" + item.productId, true);
                        editor.putLong("deliverytime_" + item.productId, 0);
                        editor.commit();
                        runOnUiThread(new NotifyPurchased(item.productId, true));
                    } else {
                        String text = ShopActivity.this.adapter.formatDeliveryCountdown(item.productId);
                        // Countdown text of two characters or fewer is not written; longer text
                        // goes to the deliveryTime view of the ShopItem stored as the child's tag.
                        if (text.length() > 2) {
                            ShopItem shopItem = (ShopItem) gridViewWrapper.getTag();

                            updateTimerText(shopItem.deliveryTime, text);
                        }
                    }
                }
            }

            // No pending deliveries left: refresh the list once more and stop ticking.
            if (!isScheduledDelivery) {
                // The refresh goes through the main-thread handler after 1 s, while stopTimer runs
                // at once on the timer thread; only visible items decide whether to stop.
                ShopActivity.this.handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        ShopActivity.this.adapter.notifyDataSetChanged();

                    }
                }, 1000);

                ShopActivity.this.stopTimer();
            }

        }
    }

    /**
     * Carries a SKU and flag onto the UI thread; nothing happens if adapter is null.
     */
    class NotifyPurchased implements Runnable {

        String sku = "";
        boolean purchased = false;

        public NotifyPurchased(String sku, boolean purchased) {
            this.sku = sku;
            this.purchased = purchased;
        }

        @Override
        public void run() {
            if (adapter != null) {
                adapter.setPurchased(sku, purchased);
            }
        }
    }

    /**
     * Posts to the UI thread, because TextView changes must not come from the timer thread.
     */
    private void updateTimerText(TextView view, String txt) {
        runOnUiThread(new UpdateTimer(view, txt));

    }

    class UpdateTimer implements Runnable {

        private TextView view;
        String text;

        public UpdateTimer(TextView view, String text) {
            this.view = view;
            this.text = text;

        }

        @Override
        public void run() {
            view.setText(text);
        }
    }

    /**
     * Schedules MyTimerTask with a one-second delay and period; a call while already running is
     * ignored.
     */
    public void startTimer() {
        if (!timerRunning) {
            timerRunning = true;
            timer = new Timer();
            timer.schedule(new MyTimerTask(), 1000, 1000);
        }
    }

    /**
     * Cancels the whole Timer, not just the task, which is why startTimer builds a new one.
     */
    public void stopTimer() {
        if (timerRunning) {
            timerRunning = false;
            timer.cancel();
        }
    }

    @Override
    protected boolean isOnline() {
        return Settings.isOnline(getApplicationContext());
    }

    @Override
    protected void openSettings() {
        Settings.showNoConnectionMessage(this);
    }

}

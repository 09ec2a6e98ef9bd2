package com.rennenia.applib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper;
import com.rennenia.applib.utils.IabHelper.OnIabPurchaseFinishedListener;
import com.rennenia.applib.utils.IabHelper.QueryInventoryFinishedListener;
import com.rennenia.applib.utils.Inventory;
import com.rennenia.applib.utils.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Wraps IabHelper for one item SKU and an optional premium SKU. It stores purchase flags in
 * Settings and reports to the listener.
 */
public class BillingHelper {

	public interface BillingListener {

		public abstract void onBillingUnavailable();
		/**
		 * Also called from inventory queries, not only from finished purchases.
		 */
		public abstract void onPurchaseResult(String sku, boolean success);
		public abstract void onInventoryFinished(boolean success);
		public abstract void onSkuDetails(SkuDetails details);

	}

	/**
	 * BaseActivity's listener: an owned item is a done purchase, and SKU details are item details.
	 */
	public interface BillingHelperListener extends BillingListener {

		void onSetupBillingFailed(Exception exception);
		void onPurchasesFound(boolean areProductsNotPurchased);
		void onNoInternet();
		void onServiceDisconnected();
		void onProductToBuyIdLoaded(String productId);
		void onPurchaseDone(boolean success);
		void onItemDetailsLoaded(SkuDetails skuDetails);
		void onPremiumDetailsLoaded(SkuDetails skuDetails);

		default void onBillingUnavailable() {
			onServiceDisconnected();
		}

		default void onPurchaseResult(String sku, boolean success) {
			if (success) {
				onPurchaseDone(true);
			}
		}

		default void onInventoryFinished(boolean success) {
		}

		default void onSkuDetails(SkuDetails details) {
			onItemDetailsLoaded(details);
		}
	}

	/**
	 * BaseAppCompatActivity's listener: each finished inventory query is an update.
	 */
	public interface BillingEventsListener extends BillingListener {

		void onBillingSetUpOk();
		void onAnyUpdate();
		void onPurchaseSuccessful(String sku);

		default void onBillingUnavailable() {
		}

		default void onPurchaseResult(String sku, boolean success) {
			if (success) {
				onPurchaseSuccessful(sku);
			}
		}

		default void onInventoryFinished(boolean success) {
			onAnyUpdate();
		}

		default void onSkuDetails(SkuDetails details) {
		}
	}

	private final String logTag = "BillingHelper";

	IabHelper iabHelper;
	String itemSku, premiumSku;
	Context context;
	private boolean billingSupported = false;
	boolean debugLogging;
	ArrayList<String> skuList;
	public static String billingTriggerKey = "billing_trigger";
	BillingListener listener;
	Inventory inventory;
	protected boolean setupSucceeded;
	private String publicKey;
	/**
	 * Last status from checkPlayServices, reused by showPlayServicesDialog.
	 */
	private int playServicesStatus;

	public BillingHelper(Context context, BillingConfig cfg,
			BillingListener billingListener) {
		this.context = context;
		itemSku = cfg.getAdblockId();
		premiumSku = cfg.getPremiumId();
		publicKey = cfg.getRsaKey();
		listener = billingListener;
		Log.d("AppLibBilling", "skuPremiumVersion: " + premiumSku);

		// Sets billingSupported once. Every other public method checks it first. The context must
		// be an Activity when Play services are missing, outdated or disabled.
		checkPlayServices();
		if (!billingSupported) {
			if (debugLogging) {
				Log.d(logTag, "Billing not supported!");
			}
		}
	}

	public void startBillingSetup() {
		try {
			if (!billingSupported) {
				if (debugLogging) {
					Log.d(logTag, "Billing not supported!");
				}
			} else {
				if (debugLogging) {
					if (debugLogging) {
						Log.d(logTag, "initGooglePlayBillingService()");
					}
				}

				// A new IabHelper is made on each call. setupSucceeded is only set later, by the
				// async callback.
				iabHelper = new IabHelper(context, publicKey);

				iabHelper.startSetup(new BillingHelper$1(this));
			}
		} catch (Exception e) {
			setupSucceeded = false;
			e.printStackTrace();
		}
	}

	public void releaseHelper() {
		try {
			if (!billingSupported) {
				if (debugLogging) {
					Log.d(logTag, "Billing not supported!");
				}
			} else {
				// Disposes only after a successful setup. The reference is cleared either way, so
				// launchPurchaseFlow then reports billing unavailable.
				if (iabHelper != null && setupSucceeded)
					iabHelper.dispose();
				iabHelper = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void launchPurchaseFlow() {
		if (!billingSupported) {
			if (debugLogging) {
				Log.d(logTag, "Billing not supported!");
			}
			showPlayServicesDialog();
		} else {

			if (iabHelper == null) {
				if (listener != null) {
					listener.onBillingUnavailable();
				}
			} else
				try {
					// Until setup succeeds this does nothing and notifies no one. It needs an
					// Activity context. Results return with request code 10001 through
					// handleActivityResult.
					if (setupSucceeded) {
						iabHelper.launchPurchaseFlow((Activity) context, itemSku, 10001,
								itemPurchaseListener, "kjghuig");
					}
				} catch (Exception e) {
				}
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Stays false without a helper or a successful setup, so the caller must handle the result
		// itself.
		boolean result = false;
		try {
			if (iabHelper != null && setupSucceeded) {

				result = iabHelper.handleActivityResult(requestCode, resultCode, data);
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Queries the given SKU through the item listener, which keeps the inventory for getInventory.
	 */
	public void queryItemsForId(String sku) {
		try {
			if (setupSucceeded) {
				iabHelper.queryInventoryAsync(true, Arrays.asList(sku), itemInventoryListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Last inventory of the item query, or null before one succeeds.
	 */
	public Inventory getInventory() {
		return inventory;
	}

	public void stopHelper() {
		if (iabHelper != null && setupSucceeded) {
			iabHelper.stop();
		}
	}

	/**
	 * Field initializers run before the constructor body, so these listeners exist before any
	 * callback fires.
	 */
	QueryInventoryFinishedListener itemInventoryListener = new BillingHelper$2(this);

	QueryInventoryFinishedListener premiumInventoryListener = new BillingHelper$3(this);

	OnIabPurchaseFinishedListener itemPurchaseListener = new BillingHelper$4(this);

	OnIabPurchaseFinishedListener premiumPurchaseListener = new BillingHelper$5(this);

	public boolean checkPlayServices() {
		// A null context returns false and leaves billingSupported unchanged.
		if (context == null)
			return false;
		playServicesStatus = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		if (playServicesStatus == ConnectionResult.SUCCESS) {
			return billingSupported = true;
		} else if (playServicesStatus == ConnectionResult.SERVICE_MISSING
				|| playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
			if (Settings.checkTrigger(context, billingTriggerKey, 3)) {
				Settings.showPlayServicesDialog((Activity) context, false);
			}
		}
		return billingSupported = false;
	}

	private void showPlayServicesDialog() {
		if (playServicesStatus == ConnectionResult.SERVICE_MISSING
				|| playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
			Settings.showPlayServicesDialog((Activity) context, true);
		}
	}
}

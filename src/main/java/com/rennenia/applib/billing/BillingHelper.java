/*
 * Wraps an IabHelper to buy one item SKU through Google Play in-app billing and to track an item
 * SKU and a premium SKU. Ownership is stored in Settings and reported to a BillingListener. The
 * constructor checks Google Play services, then startBillingSetup creates the IabHelper. A
 * successful setup queries the item inventory, whose listener chains a premium inventory query
 * over the same SKU list. Each query or purchase result updates the stored adblock or premium flag
 * before calling the listener, and setupSucceeded gates the later IabHelper calls.
 */
package com.rennenia.applib.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rennenia.applib.logic.BillingConfig;
import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper;
import com.rennenia.applib.utils.IabHelper.OnIabPurchaseFinishedListener;
import com.rennenia.applib.utils.IabHelper.OnIabSetupFinishedListener;
import com.rennenia.applib.utils.IabHelper.QueryInventoryFinishedListener;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;
import com.rennenia.applib.utils.Purchase;
import com.rennenia.applib.utils.SkuDetails;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class BillingHelper {

	/**
	 * These are the callbacks the helper calls directly; the two sub-interfaces below map them
	 * onto their own events through default methods.
	 */
	public interface BillingListener {

		public abstract void onBillingUnavailable();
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

		/**
		 * An unavailable billing helper is reported as a lost service connection.
		 */
		default void onBillingUnavailable() {
			onServiceDisconnected();
		}

		/**
		 * Failed or revoked results are dropped, so this path only ever calls onPurchaseDone with
		 * true.
		 */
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

		/**
		 * Unavailable billing and SKU details are ignored; only purchase successes and inventory
		 * completions reach this listener.
		 */
		default void onBillingUnavailable() {
		}

		/**
		 * The SKU is passed on, letting the receiver tell an item success from a premium one;
		 * failures are dropped.
		 */
		default void onPurchaseResult(String sku, boolean success) {
			if (success) {
				onPurchaseSuccessful(sku);
			}
		}

		/**
		 * Fires for each successful item or premium query, so one setup can produce two updates.
		 */
		default void onInventoryFinished(boolean success) {
			onAnyUpdate();
		}

		default void onSkuDetails(SkuDetails details) {
		}
	}

	private final String logTag = "BillingHelper";

	/**
	 * Created by startBillingSetup and set back to null by releaseHelper; launchPurchaseFlow
	 * treats null as billing unavailable.
	 */
	IabHelper iabHelper;
	/**
	 * itemSku comes from the config's adblock id and is the only SKU launchPurchaseFlow buys;
	 * premiumSku is tracked through inventory queries.
	 */
	String itemSku, premiumSku;
	Context context;
	/**
	 * Set only by checkPlayServices, and true exactly when Google Play services reports SUCCESS.
	 */
	private boolean billingSupported = false;
	boolean debugLogging;
	/**
	 * Built on setup success and reused by every chained premium query.
	 */
	ArrayList<String> skuList;
	/**
	 * Settings trigger key that checkPlayServices consults before showing its Play services
	 * dialog.
	 */
	public static String billingTriggerKey = "billing_trigger";
	BillingListener listener;
	/**
	 * Written only by ItemInventoryListener after a query that did not fail.
	 */
	Inventory inventory;
	/**
	 * Set by SetupFinishedListener, and guards dispose, stop, inventory queries, purchases and
	 * activity-result handling.
	 */
	protected boolean setupSucceeded;
	private String publicKey;
	/**
	 * The last status from checkPlayServices, reused by showPlayServicesDialog when a purchase is
	 * attempted without billing support.
	 */
	private int playServicesStatus;

	/**
	 * Reads the SKUs and key from the config and checks Play services at once, so billingSupported
	 * is fixed here; if the dialog is shown, context must be an Activity.
	 */
	public BillingHelper(Context context, BillingConfig cfg,
			BillingListener billingListener) {
		this.context = context;
		itemSku = cfg.getAdblockId();
		premiumSku = cfg.getPremiumId();
		publicKey = cfg.getRsaKey();
		listener = billingListener;
		Log.d("AppLibBilling", "skuPremiumVersion: " + premiumSku);

		checkPlayServices();
		if (!billingSupported) {
			if (debugLogging) {
				Log.d(logTag, "Billing not supported!");
			}
		}
	}

	public void startBillingSetup() {
		// Only starts the asynchronous setup. setupSucceeded stays false until
		// SetupFinishedListener reports success, so purchases and queries requested in between do
		// nothing.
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

				iabHelper = new IabHelper(context, publicKey);

				iabHelper.startSetup(new SetupFinishedListener(this));
			}
		} catch (Exception e) {
			// A failure while creating or starting the helper leaves billing marked as not set up.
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
				// Disposes only a helper whose setup succeeded, but drops the reference either
				// way, so a later launchPurchaseFlow reports onBillingUnavailable.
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
			// No purchase is started; the dialog appears only for the missing, outdated or
			// disabled statuses.
			showPlayServicesDialog();
		} else {

			if (iabHelper == null) {
				if (listener != null) {
					listener.onBillingUnavailable();
				}
			} else
				try {
					if (setupSucceeded) {
						// Needs context to be an Activity, and passes itemPurchaseListener for the
						// outcome, so only the item SKU is bought here.
						iabHelper.launchPurchaseFlow((Activity) context, itemSku, 10001,
								itemPurchaseListener, "kjghuig");
					}
				} catch (Exception e) {
				}
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Stays false when setup has not succeeded or the helper throws; otherwise it holds what
		// the IabHelper returns for this result.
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
			// Runs only after setup. The item listener checks itemSku rather than this argument,
			// then chains the premium query over skuList.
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
		// Unlike releaseHelper, this keeps the helper reference.
		if (iabHelper != null && setupSucceeded) {
			iabHelper.stop();
		}
	}

	/**
	 * Created with the helper, so every query and purchase reports back into this instance's
	 * fields.
	 */
	QueryInventoryFinishedListener itemInventoryListener = new ItemInventoryListener(this);

	QueryInventoryFinishedListener premiumInventoryListener = new PremiumInventoryListener(this);

	OnIabPurchaseFinishedListener itemPurchaseListener = new ItemPurchaseListener(this);

	OnIabPurchaseFinishedListener premiumPurchaseListener = new PremiumPurchaseListener(this);

	public boolean checkPlayServices() {
		// A null context returns false without touching billingSupported or the stored status.
		if (context == null)
			return false;
		playServicesStatus = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(context);
		// For example, SERVICE_MISSING leaves billingSupported false and may show the dialog,
		// while any other non-success status just returns false.
		if (playServicesStatus == ConnectionResult.SUCCESS) {
			return billingSupported = true;
		} else if (playServicesStatus == ConnectionResult.SERVICE_MISSING
				|| playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
			// Whether the dialog appears depends on the Settings trigger for billingTriggerKey;
			// showing it needs context to be an Activity.
			if (Settings.checkTrigger(context, billingTriggerKey, 3)) {
				Settings.showPlayServicesDialog((Activity) context, false);
			}
		}
		return billingSupported = false;
	}

	private void showPlayServicesDialog() {
		// These are the same three statuses as in checkPlayServices, but the dialog is shown
		// without the trigger check and with true as the second argument.
		if (playServicesStatus == ConnectionResult.SERVICE_MISSING
				|| playServicesStatus == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| playServicesStatus == ConnectionResult.SERVICE_DISABLED) {
			Settings.showPlayServicesDialog((Activity) context, true);
		}
	}

	static class SetupFinishedListener implements OnIabSetupFinishedListener {

		final BillingHelper helper;

		SetupFinishedListener(BillingHelper billinghelper1)
		{
			this.helper = billinghelper1;
		}

		@Override
		public void onIabSetupFinished(IabResult result) {
		// A failed setup leaves setupSucceeded false, so no inventory query is started.
		if (!result.isSuccess()) {

			if (helper.debugLogging) {
				Log.d("BillingHelper", "Problem setting up In-app Billing: " + result);
			}
			helper.setupSucceeded = false;

	    } else {
	    	helper.setupSucceeded = true;
	    	// Example: with a non-empty premium id the list holds the item and then premium; with
	    	// a null or empty id it holds only the item.
	    	helper.skuList = new ArrayList<String>();
			helper.skuList.add(helper.itemSku);	
	        if(helper.premiumSku !=null && !helper.premiumSku.isEmpty())
	        {
	        	helper.skuList.add(helper.premiumSku);
	        	Log.d("AppLibBilling", "Adding premium to sku list");
	        }
	        try	{
	            // The first query after setup uses the item listener, which starts the premium
	            // query itself.
	            helper.iabHelper.queryInventoryAsync(true, helper.skuList ,helper.itemInventoryListener);

	        }
	        catch (Exception e) {
	        	Log.d("AppLibBilling", "Query inventory failed: "+e.toString());
			if(helper.debugLogging){
	            Log.d("BillingHelper","Sth's null - query Inventory failed");
	            }
	        }  	
	   }

		}
	}

	static class ItemInventoryListener implements QueryInventoryFinishedListener {

		final BillingHelper helper;

		ItemInventoryListener(BillingHelper billinghelper) {
			this.helper = billinghelper;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		try{	
		// On failure the stored inventory is left as before, but the premium query is still
		// attempted before returning.
		if (result.isFailure()) {
			if(helper.debugLogging)Log.d("BillingHelper","query inventory failed"+result.getMessage());
			try	{
		        if(helper.setupSucceeded)
		        	helper.iabHelper.queryInventoryAsync(true, helper.skuList, helper.premiumInventoryListener);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return;
			}
			// The inventory is kept for getInventory before it is read.
			helper.inventory = inventory;
			if(inventory.hasPurchase(helper.itemSku) && helper.iabHelper!=null)
			{
				if(helper.debugLogging)Log.d("BillingHelper","query inventory has purchase");
				// Purchase state 0 counts as owned; any other state clears the adblock flag and
				// reports false.
				if(inventory.getPurchase(helper.itemSku).getPurchaseState()==0) {
					Settings.setAdblockPurchased(helper.context, true);
					if(helper.listener!=null){
						helper.listener.onPurchaseResult(helper.itemSku , true);
					}

				} else {
					if(helper.debugLogging){
						Log.d("BillingHelper","purchase canceled or refunded");
					}
					Settings.setAdblockPurchased(helper.context, false);
					if(helper.listener!=null){
						helper.listener.onPurchaseResult(helper.itemSku, false);
					}
				}
			} else {
				// The flag is only cleared while the helper and context still exist, so nothing
				// changes here after releaseHelper.
				if(helper.iabHelper!=null  && helper.context!=null){
				if(helper.debugLogging)Log.d("BillingHelper","Don't have item");
				Settings.setAdblockPurchased(helper.context, false);
				if(helper.listener!=null){
					helper.listener.onPurchaseResult(helper.itemSku, false);
				}
				}
			}
			// Details are forwarded whether or not the item is owned.
			if(inventory.hasDetails(helper.itemSku)){
				if(helper.listener!=null)helper.listener.onSkuDetails(inventory.getSkuDetails(helper.itemSku));
			}
	        if(helper.debugLogging){
	        	Log.d("BillingHelper","query inventory finished");
	        }
	        if(helper.listener!=null){
	        	// Reached only after a result that was not a failure.
	        	helper.listener.onInventoryFinished(result.isSuccess());
	        }
		}catch (Exception e) {
			e.printStackTrace();

		}

		// The premium query follows every handled result, and it still runs when the block above
		// threw.
		try	{
	        if(helper.setupSucceeded)
	        	helper.iabHelper.queryInventoryAsync(true, helper.skuList, helper.premiumInventoryListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	   }
	}

	static class PremiumInventoryListener implements QueryInventoryFinishedListener {

		final BillingHelper helper;

		PremiumInventoryListener(BillingHelper billinghelper) {
			this.helper = billinghelper;
		}

		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d("AppLibBilling","premium onQueryInventoryFinished");

			try{	
			// A failure is only logged, and the listener gets no callback for it.
			if (result.isFailure()) {
				Log.d("AppLibBilling","premium onQueryInventoryFinished failure");
				if(helper.debugLogging)Log.d("BillingHelper","query inventory failed"+result.getMessage());
			}
			else{
			if(inventory.hasPurchase(helper.premiumSku) && helper.iabHelper!=null)
			{
				Log.d("AppLibBilling","query inventory has purchase");
				if(helper.debugLogging)Log.d("BillingHelper","query inventory has purchase");
				// The same state rule as for the item applies: 0 sets the premium flag, and
				// anything else clears it.
				if(inventory.getPurchase(helper.premiumSku).getPurchaseState()==0) {
					Settings.setPremiumPurchased(helper.context, true);
					if(helper.listener!=null){
						helper.listener.onPurchaseResult(helper.premiumSku , true);
					}

				} else {
					if(helper.debugLogging){
						Log.d("BillingHelper","purchase canceled or refunded");
					}
					Settings.setPremiumPurchased(helper.context, false);
					if(helper.listener!=null){
						helper.listener.onPurchaseResult(helper.premiumSku, false);
					}
				}
			} else {
				if(helper.iabHelper!=null  && helper.context!=null){
					Log.d("AppLibBilling","Don't have item");
					if(helper.debugLogging)Log.d("BillingHelper","Don't have item");
					Settings.setPremiumPurchased(helper.context, false);
				if(helper.listener!=null){
					helper.listener.onPurchaseResult(helper.premiumSku, false);
				}
				}
			}
			if(inventory.hasDetails(helper.premiumSku)){
				Log.d("AppLibBilling","inventory.hasDetails(skuPremiumVersion)");
				if(helper.listener!=null)helper.listener.onSkuDetails(inventory.getSkuDetails(helper.premiumSku));else Log.d("AppLibBilling","listener is null");
			}
			Log.d("AppLibBilling","query inventory finished");
	        if(helper.debugLogging){
	        	Log.d("BillingHelper","query inventory finished");
	        }
	        if(helper.listener!=null){
	        	// This ends the chain; no further query is started from the premium listener.
	        	helper.listener.onInventoryFinished(result.isSuccess());
	        	}
			}

			}catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	static class ItemPurchaseListener implements OnIabPurchaseFinishedListener {

		final BillingHelper helper;

		ItemPurchaseListener(BillingHelper billinghelper) {
			this.helper = billinghelper;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// A failed purchase returns without touching Settings or calling the listener.
			if(result.isFailure()) {
				if(helper.debugLogging)Log.d("BillingHelper","Error while purchasing");
				return;
			} else{

				// A result for another SKU is only logged, and the stored flag is left unchanged.
				if(purchase.getSku().equals(helper.itemSku)){
					if(purchase.getPurchaseState()==0){
						Settings.setAdblockPurchased(helper.context, true);
						if(helper.listener!=null) helper.listener.onPurchaseResult(helper.itemSku , true);
					} else {
						Settings.setAdblockPurchased(helper.context, false);
						if(helper.listener!=null) helper.listener.onPurchaseResult(helper.itemSku , false);;
					}
					if(helper.debugLogging)Log.d("BillingHelper","The item is successfully purchased");
				}else{
					if(helper.debugLogging){
			        	Log.d("BillingHelper","query inventory failed");
			        }
				}

			}
		}

	}

	/**
	 * Mirrors the item purchase listener for premiumSku, storing the premium flag instead of the
	 * adblock flag.
	 */
	static class PremiumPurchaseListener implements OnIabPurchaseFinishedListener {

		final BillingHelper helper;

		PremiumPurchaseListener(BillingHelper billinghelper) {
			this.helper = billinghelper;
		}

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if(result.isFailure()) {
				if(helper.debugLogging)Log.d("BillingHelper","Error while purchasing");
				return;
			} else{

				if(purchase.getSku().equals(helper.premiumSku)){
					if(purchase.getPurchaseState()==0){
						Settings.setPremiumPurchased(helper.context, true);
						if(helper.listener!=null) helper.listener.onPurchaseResult(helper.premiumSku , true);
					} else {
						Settings.setPremiumPurchased(helper.context, false);
						if(helper.listener!=null) helper.listener.onPurchaseResult(helper.premiumSku , false);;
					}
					if(helper.debugLogging)Log.d("BillingHelper","The item is successfully purchased");
				}else{
					if(helper.debugLogging){
			        	Log.d("BillingHelper","query inventory failed");
			        }
				}

			}
		}

	}
}

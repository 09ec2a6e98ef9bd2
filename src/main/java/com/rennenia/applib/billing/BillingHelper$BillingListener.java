package com.rennenia.applib.billing;

import com.rennenia.applib.utils.SkuDetails;

public abstract interface BillingHelper$BillingListener {

	public abstract void onBillingUnavailable();
	/**
	 * Also called from inventory queries, not only from finished purchases.
	 */
	public abstract void onPurchaseResult(String sku, boolean success);
	public abstract void onInventoryFinished(boolean success);
	public abstract void onSkuDetails(SkuDetails details);
	
}

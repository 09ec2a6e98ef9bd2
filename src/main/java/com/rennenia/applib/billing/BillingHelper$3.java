package com.rennenia.applib.billing;

import android.util.Log;

import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper.QueryInventoryFinishedListener;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;

/**
 * Last step of the inventory chain; it starts no further query.
 */
class BillingHelper$3 implements QueryInventoryFinishedListener {

	final BillingHelper helper;
	
	BillingHelper$3(BillingHelper billinghelper) {
		this.helper = billinghelper;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

		Log.d("AppLibBilling","premium onQueryInventoryFinished");
		
		try{	
		// On failure the stored premium flag keeps its old value and onInventoryFinished is not
		// called.
		if (result.isFailure()) {
			Log.d("AppLibBilling","premium onQueryInventoryFinished failure");
			if(helper.debugLogging)Log.d("BillingHelper","query inventory failed"+result.getMessage());
		}
		else{
		if(inventory.hasPurchase(helper.premiumSku) && helper.iabHelper!=null)
		{
			Log.d("AppLibBilling","query inventory has purchase");
			if(helper.debugLogging)Log.d("BillingHelper","query inventory has purchase");
			// Same rule as the item: state 0 means purchased, and any other state clears the flag.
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
        	// After a successful item query the listener has already received one call, so this is
        	// the second.
        	helper.listener.onInventoryFinished(result.isSuccess());
        	}
		}
		
		}catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}

package com.rennenia.applib.billing;

import android.util.Log;

import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper.QueryInventoryFinishedListener;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Inventory;

/**
 * Handles the item SKU query, then starts the premium query as the next step.
 */
class BillingHelper$2 implements QueryInventoryFinishedListener {

	final BillingHelper helper;
	
	BillingHelper$2(BillingHelper billinghelper) {
		this.helper = billinghelper;
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
	try{	
	if (result.isFailure()) {
		if(helper.debugLogging)Log.d("BillingHelper","query inventory failed"+result.getMessage());
		try	{
	        if(helper.setupSucceeded)
	        	helper.iabHelper.queryInventoryAsync(true, helper.skuList, helper.premiumInventoryListener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Returning here skips the query at the end, so the premium query starts only once.
		return;
		}
		helper.inventory = inventory;
		if(inventory.hasPurchase(helper.itemSku) && helper.iabHelper!=null)
		{
			if(helper.debugLogging)Log.d("BillingHelper","query inventory has purchase");
			// Purchase state 0 stores the item as purchased. Any other state clears the flag.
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
			// Without a helper or a context, nothing is stored or reported.
			if(helper.iabHelper!=null  && helper.context!=null){
			if(helper.debugLogging)Log.d("BillingHelper","Don't have item");
			Settings.setAdblockPurchased(helper.context, false);
			if(helper.listener!=null){
				helper.listener.onPurchaseResult(helper.itemSku, false);
			}
			}
		}
		if(inventory.hasDetails(helper.itemSku)){
			if(helper.listener!=null)helper.listener.onSkuDetails(inventory.getSkuDetails(helper.itemSku));
		}
        if(helper.debugLogging){
        	Log.d("BillingHelper","query inventory finished");
        }
        if(helper.listener!=null){
        	helper.listener.onInventoryFinished(result.isSuccess());
        }
	}catch (Exception e) {
		e.printStackTrace();
		
	}

	// Runs even after an exception above, so the premium flag is still refreshed.
	try	{
        if(helper.setupSucceeded)
        	helper.iabHelper.queryInventoryAsync(true, helper.skuList, helper.premiumInventoryListener);
	}
	catch (Exception e) {
		e.printStackTrace();
	}

   }
}

package com.rennenia.applib.billing;

import android.util.Log;

import com.rennenia.applib.logic.Settings;
import com.rennenia.applib.utils.IabHelper.OnIabPurchaseFinishedListener;
import com.rennenia.applib.utils.IabResult;
import com.rennenia.applib.utils.Purchase;

class BillingHelper$4 implements OnIabPurchaseFinishedListener {

	final BillingHelper helper;
	
	BillingHelper$4(BillingHelper billinghelper) {
		this.helper = billinghelper;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		// A failed purchase leaves the stored flag untouched and does not notify the listener.
		if(result.isFailure()) {
			if(helper.debugLogging)Log.d("BillingHelper","Error while purchasing");
			return;
		} else{
			
			// Only a purchase of the item SKU changes anything. State 0 sets the flag; other
			// states clear it.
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

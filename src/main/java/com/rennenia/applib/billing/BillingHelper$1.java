package com.rennenia.applib.billing;

import android.util.Log;

import com.rennenia.applib.utils.IabHelper.OnIabSetupFinishedListener;
import com.rennenia.applib.utils.IabResult;

import java.util.ArrayList;

class BillingHelper$1 implements OnIabSetupFinishedListener {

	final BillingHelper helper;
	
	BillingHelper$1(BillingHelper billinghelper1)
	{
		this.helper = billinghelper1;
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
	// On failure, every method that checks setupSucceeded becomes a no-op.
	if (!result.isSuccess()) {
		
		if (helper.debugLogging) {
			Log.d("BillingHelper", "Problem setting up In-app Billing: " + result);
		}
		helper.setupSucceeded = false;
		
    } else {
    	helper.setupSucceeded = true;
    	helper.skuList = new ArrayList<String>();
		// The item SKU is always queried. Premium is added only when it is non-null and non-empty.
		helper.skuList.add(helper.itemSku);	
        if(helper.premiumSku !=null && !helper.premiumSku.isEmpty())
        {
        	helper.skuList.add(helper.premiumSku);
        	Log.d("AppLibBilling", "Adding premium to sku list");
        }
        try	{
            // The item result goes to itemInventoryListener, which starts the premium query. If
            // this call throws, neither listener runs.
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

package com.rennenia.applib.dialog;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.rennenia.applib.logic.Settings;

class A4UDialog$OtherAppsClick implements View.OnClickListener {
	final A4UDialog dialog;

	 A4UDialog$OtherAppsClick(A4UDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (Settings.isOnline(dialog.getContext())){
			dialog.exited = true;
			if (dialog.tracker != null) {
				dialog.tracker.sendEvent("Apps4You", "click_other", "OtherApps", 1);
			}
			if (A4UDialog.storeType == 1){
				Intent intent = new Intent();
				intent.setData(Uri.parse("samsungapps://SellerDetail/SELLER_ID"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				dialog.getContext().startActivity(intent);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://search?q=pub:Sample+Apps+Ltd."));
				dialog.getContext().startActivity(intent);
			}
		} else {
			Settings.showNoConnectionMessage(dialog.ownerActivity);
		}
	}
}

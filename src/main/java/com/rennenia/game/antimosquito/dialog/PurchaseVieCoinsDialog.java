/*
 * Offers one shop item for purchase with in-game coins, which are stored in shared preferences
 * under the key "coins". setupViews runs from the constructor and compares the balance with the
 * item's price. It then shows either the priced buy button or a not-enough-coins message. On a buy
 * click, onClick checks the balance again, deducts the price, stores a delivery timestamp for the
 * product and schedules an alarm through GunReceiver. It then calls the subclass hook onPurchase
 * and dismisses.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennenia.applib.logic.Settings;
import com.rennenia.game.antimosquito.shop.ShopAdapter;
import com.rennenia.game.antimosquito.utils.GunReceiver;
import com.rennenia.game.antimosquito.utils.PointsFormat;
import com.zanzaragames.antimosquito.R;

public abstract class PurchaseVieCoinsDialog extends Dialog implements
		View.OnClickListener {
	private Context context;
	protected ShopAdapter.ItemDescription item;

	public PurchaseVieCoinsDialog(Context context, ShopAdapter.ItemDescription item) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.context = context;
		this.item = item;
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_shop_coins);
		setupViews();
	}

	private void setupViews() {
		// The balance defaults to 0 when none is stored, so only items priced at 0 or less show
		// the buy button.
		int coins = getSettings().getInt("coins", 0);
		findViewById(R.id.cancel_button).setOnClickListener(this);
		// With a null item only the cancel button gets a listener; the buy button keeps its layout
		// state and is never bound.
		if (item != null) {
			((ImageView) findViewById(R.id.dialogbuycoins_img))
					.setImageBitmap(item.image);
			((TextView) findViewById(R.id.dialogbuycoins_name)).setText(item.title);
			// Equal balance and price count as affordable, e.g. 100 coins for a 100-coin item.
			if (item.coins <= coins) {
				findViewById(R.id.dialogbuycoins_not_enough).setVisibility(
						View.GONE);
				findViewById(R.id.dialogbuycoins_title).setVisibility(
						View.VISIBLE);
				View buyButton = findViewById(R.id.buy_button);
				((TextView) buyButton.findViewById(R.id.priceText))
						.setText(PointsFormat.formatPoints(item.coins));
				buyButton.setOnClickListener(this);
			} else {
				findViewById(R.id.dialogbuycoins_not_enough).setVisibility(
						View.VISIBLE);
				findViewById(R.id.buy_button).setVisibility(View.GONE);
				findViewById(R.id.dialogbuycoins_title).setVisibility(
						View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buy_button) {
			// The balance is read again instead of reusing the value from setupViews, so any
			// change since the dialog opened is respected.
			final int coins = getSettings().getInt("coins", 0);
			if (coins >= item.coins) {
				SharedPreferences.Editor edit = getSettings().edit();
				// The delivery time is now plus the item's duration, stored per product under
				// "deliverytime_" followed by its id.
				edit.putLong(
						"deliverytime_" + item.productId,
						System.currentTimeMillis()
								+ item.deliveryDuration);
				// Example: 120 coins and a 100-coin item leave 20.
				edit.putInt("coins", coins - item.coins);
				// commit writes synchronously, so the deduction is persisted before the alarm is
				// scheduled and onPurchase runs.
				edit.commit();
				GunReceiver.scheduleGunAlarm(
						getContext(), item.productId, item.deliveryDuration);
				onPurchase();
			}
			// The dialog closes whether or not the purchase went through.
			dismiss();

		} else if (v.getId() == R.id.cancel_button) {
			dismiss();
		}
	}

	private SharedPreferences getSettings() {
		return Settings.getPreferences(getContext());
	}

	/**
	 * Called only after a successful buy, once coins have been deducted and the alarm scheduled.
	 */
	public abstract void onPurchase();
}

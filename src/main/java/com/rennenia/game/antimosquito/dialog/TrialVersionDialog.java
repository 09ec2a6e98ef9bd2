/*
 * Shows a premium-info dialog; the one-argument constructor sets it up with a close button. The
 * two-argument constructor builds on that and swaps the info text for a gun or flamer out-of-ammo
 * message. It rebinds close, and makes both the shop button and the shop image open ShopActivity
 * with DONT_BACK_TO_MAIN set to true. Opening the shop leaves this dialog showing.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rennenia.game.antimosquito.activity.ShopActivity;
import com.zanzaragames.antimosquito.R;

public class TrialVersionDialog extends Dialog {
	Activity activity;

	public TrialVersionDialog(Activity context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		activity = context;
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info_premium);
		setCancelable(true);
		findViewById(R.id.close_button).setOnClickListener(
				new CloseListener(this));
	}

	public TrialVersionDialog(final Activity context, boolean gun) {
		// Chained first so the layout exists before its views are looked up; the close listener
		// set there is replaced below.
		this(context);
		TextView info = (TextView) findViewById(R.id.trial_info);
		// true picks the gun message and false the flamer message.
		info.setText(gun ? R.string.gun_no_ammo : R.string.flamer_no_ammo);
		findViewById(R.id.close_button).setOnClickListener(
				new NoAmmoCloseListener(this));
		// The button and the image run the same action through two separate listener classes.
		findViewById(R.id.gotoshopbutton).setOnClickListener(
				new ShopButtonListener(this, context));
		findViewById(R.id.shopimg).setOnClickListener(
				new ShopImageListener(this, context));
	}

	static class CloseListener
		implements View.OnClickListener
	{
		final TrialVersionDialog dialog;

		CloseListener(TrialVersionDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{
			this.dialog.dismiss();
		}
	}

	static class NoAmmoCloseListener
		implements View.OnClickListener
	{
		final TrialVersionDialog dialog;

		NoAmmoCloseListener(TrialVersionDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{
			this.dialog.dismiss();
		}
	}

	static class ShopButtonListener
		implements View.OnClickListener
	{
		final TrialVersionDialog dialog;
		final Activity activity;

		ShopButtonListener(TrialVersionDialog dialog, Activity activity)
		{
			this.dialog = dialog;
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			// The dialog is not dismissed, so it is still open when the shop activity starts.
			this.activity.startActivity(new Intent(this.activity, ShopActivity.class).putExtra("DONT_BACK_TO_MAIN", true));
		}
	}

	static class ShopImageListener
		implements View.OnClickListener
	{
		final TrialVersionDialog dialog;
		final Activity activity;

		ShopImageListener(TrialVersionDialog dialog, Activity activity)
		{
			this.dialog = dialog;
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			this.activity.startActivity(new Intent(this.activity, ShopActivity.class).putExtra("DONT_BACK_TO_MAIN", true));
		}
	}
}

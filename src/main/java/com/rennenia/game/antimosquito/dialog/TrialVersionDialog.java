package com.rennenia.game.antimosquito.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.zanzaragames.antimosquito.R;

/**
 * Full-screen notice using the premium-info layout, closed by its close button or back.
 */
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
				new TrialVersionDialog$1(this));
	}

	/**
	 * Variant for running out of ammo: the message depends on gun versus flamer, and both shop
	 * controls open the shop.
	 */
	public TrialVersionDialog(final Activity context, boolean gun) {
		this(context);
		TextView info = (TextView) findViewById(R.id.trial_info);
		info.setText(gun ? R.string.gun_no_ammo : R.string.flamer_no_ammo);
		// Replaces the close listener set by the other constructor, since a view keeps only one
		// click listener.
		findViewById(R.id.close_button).setOnClickListener(
				new TrialVersionDialog$2(this));
		findViewById(R.id.gotoshopbutton).setOnClickListener(
				new TrialVersionDialog$3(this, context));
		findViewById(R.id.shopimg).setOnClickListener(
				new TrialVersionDialog$4(this, context));
	}
}

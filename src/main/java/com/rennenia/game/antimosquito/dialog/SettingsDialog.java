package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.rennenia.applib.logic.Settings;
import com.zanzaragames.antimosquito.R;

/**
 * Game settings dialog. Each checkbox writes its preference immediately, so closing needs no save
 * step.
 */
public class SettingsDialog extends Dialog {

	public static void showSettings(Context context) {
		new SettingsDialog(context).show();
	}

	private SettingsDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_settings);
		setCancelable(true);
		setupViews(context);
	}

	private CheckBox musicBox;
	private CheckBox soundBox;
	private CheckBox notificationsBox;


	private void setupViews(Context context) {
		CheckBox analzedBox = (CheckBox) findViewById(R.id.analitics_checkbox);
		// Analytics defaults to enabled when never set.
		analzedBox.setChecked(Settings.isAnalyticsEnabled(context, true));

		analzedBox
				.setOnCheckedChangeListener(new SettingsDialog$1(this));
		musicBox = (CheckBox) findViewById(R.id.checkBoxMusic);
		soundBox = (CheckBox) findViewById(R.id.checkBoxSound);
		notificationsBox = (CheckBox) findViewById(R.id.checkBoxNotifications);
		soundBox.setChecked(Settings.isSoundEnabled(getContext()));
		musicBox.setChecked(Settings.isMusicEnabled(getContext()));
		// Notifications default to enabled; the key is shared with SettingsDialog$4 and must match
		// exactly.
		notificationsBox.setChecked(Settings.getPreferences(context).getBoolean("NOTYFICATION_ENABLED",
				true));

		// Listeners are attached after the initial setChecked calls, so loading values writes
		// nothing back.
		musicBox.setOnCheckedChangeListener(new SettingsDialog$2(this));

		soundBox.setOnCheckedChangeListener(new SettingsDialog$3(this));

		notificationsBox.setOnCheckedChangeListener(new SettingsDialog$4(this, context));

		findViewById(R.id.settings_close).setOnClickListener(
				new SettingsDialog$5(this));
	}

}

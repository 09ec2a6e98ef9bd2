/*
 * Shows the game's general options as check boxes for analytics, music, sound and notifications.
 * Each box starts from the stored setting and writes back as soon as it is toggled, so there is no
 * OK step and closing keeps every change. Analytics, music and sound go through the Settings
 * helper, while notifications are stored directly in shared preferences as a boolean. The private
 * constructor leaves showSettings as the only way to create the dialog from outside.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.rennenia.applib.logic.Settings;
import com.zanzaragames.antimosquito.R;

public class SettingsDialog extends Dialog {

	/**
	 * Builds and shows a new instance on each call; nothing tracks an earlier one.
	 */
	public static void showSettings(Context context) {
		new SettingsDialog(context).show();
	}

	private SettingsDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undimmed.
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
		CheckBox analyticsBox = (CheckBox) findViewById(R.id.analitics_checkbox);
		// Set before its listener is attached, so restoring the saved state writes nothing back.
		analyticsBox.setChecked(Settings.isAnalyticsEnabled(context, true));

		analyticsBox
				.setOnCheckedChangeListener(new AnalyticsListener(this));
		musicBox = (CheckBox) findViewById(R.id.checkBoxMusic);
		soundBox = (CheckBox) findViewById(R.id.checkBoxSound);
		notificationsBox = (CheckBox) findViewById(R.id.checkBoxNotifications);
		soundBox.setChecked(Settings.isSoundEnabled(getContext()));
		musicBox.setChecked(Settings.isMusicEnabled(getContext()));
		// Notifications default to enabled; the key is shared with NotificationsListener and must match
		// exactly.
		notificationsBox.setChecked(Settings.getPreferences(context).getBoolean("NOTYFICATION_ENABLED",
				true));

		// The music, sound and notification listeners are attached only after all boxes are
		// initialised, so the setChecked calls above do not trigger writes.
		musicBox.setOnCheckedChangeListener(new MusicListener(this));

		soundBox.setOnCheckedChangeListener(new SoundListener(this));

		notificationsBox.setOnCheckedChangeListener(new NotificationsListener(this, context));

		findViewById(R.id.settings_close).setOnClickListener(
				new CloseListener(this));
	}

	static class AnalyticsListener
		implements CompoundButton.OnCheckedChangeListener
	{
		final SettingsDialog dialog;

		AnalyticsListener(SettingsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			Settings.setAnalyticsEnabled(this.dialog.getContext(), isChecked);
		}
	}

	static class MusicListener
		implements CompoundButton.OnCheckedChangeListener
	{
		final SettingsDialog dialog;

		MusicListener(SettingsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			Settings.setMusicEnabled(this.dialog.getContext(), isChecked, 0);
		}
	}

	static class SoundListener
		implements CompoundButton.OnCheckedChangeListener
	{
		final SettingsDialog dialog;

		SoundListener(SettingsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			Settings.setSoundEnabled(this.dialog.getContext(), isChecked);
		}
	}

	/**
	 * Keeps the context passed at construction and uses it for preference access instead of the
	 * dialog's own context.
	 */
	static class NotificationsListener
		implements CompoundButton.OnCheckedChangeListener
	{
		final SettingsDialog dialog;
		final Context context;

		NotificationsListener(SettingsDialog dialog, Context context)
		{
			this.dialog = dialog;
			this.context = context;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			// commit writes synchronously, so the new value is stored when the call returns.
			Settings.getPreferences(this.context).edit().putBoolean("NOTYFICATION_ENABLED", isChecked).commit();
		}
	}

	/**
	 * Dismisses the dialog; the settings were already saved as each box was toggled.
	 */
	static class CloseListener
		implements View.OnClickListener
	{
		final SettingsDialog dialog;

		CloseListener(SettingsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onClick(View v)
		{
			this.dialog.dismiss();
		}
	}
}

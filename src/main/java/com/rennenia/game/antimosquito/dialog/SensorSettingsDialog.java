/*
 * Lets the player choose which motion-sensor source drives the game and tune its smoothing buffer
 * length and pass filter. setupViews loads the saved SensorListenerConfig into the fields, then
 * checks the matching radio button. When that changes the selection, SensorSelectionListener sets
 * sensorType and shows or hides the filter, smoothing and auto-detection views. Plus and minus
 * buttons change values through range-checked setters. OK saves all four values and falls through
 * to the same dismiss-and-notify path as cancel; back also calls onSettingsClosed.
 */
package com.rennenia.game.antimosquito.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rennenia.game.antimosquito.utils.SensorListenerConfig;
import com.rennenia.game.antimosquito.utils.SensorType;
import com.zanzaragames.antimosquito.R;

public abstract class SensorSettingsDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * The defaults here are overwritten by the saved config in setupViews; the plus and minus
	 * buttons step it within 1 to 24.
	 */
	private int bufferLength = 15;
	private TextView bufferLengthView;
	private TextView passFilterView;
	/**
	 * Stepped in hundredths by the plus and minus buttons and kept within 0 to 100 by
	 * setPassFilter.
	 */
	float passFilter = 0.01f;
	/**
	 * Package-private so the nested listener classes can read and toggle these views directly.
	 */
	View passFilterLayout, smoothingLayout;
	TextView autoText;
	CheckBox smoothingCheckBox;
	SensorType sensorType = SensorType.SENSOR_GYRO_ACCEL_MAGNET;
	boolean smoothingEnabled = false;

	// Lets the listener classes reach the private setters.
	static void updatePassFilter(SensorSettingsDialog dialog, float value) {
		dialog.setPassFilter(value);
	}

	static void updateSmoothingEnabled(SensorSettingsDialog dialog, boolean enabled) {
		dialog.setSmoothingEnabled(enabled);
	}

	public SensorSettingsDialog(Context context) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		Window window = getWindow();
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sensor_settings);
		// Cancelable so that the back key reaches onBackPressed below.
		setCancelable(true);
		setupViews();
	}

	public abstract void onSettingsClosed();

	/**
	 * onSettingsClosed runs before the default back handling closes the dialog, and the edited
	 * values are not saved.
	 */
	@Override
	public void onBackPressed() {
		onSettingsClosed();
		super.onBackPressed();
	}

	private void setupViews() {
		findViewById(R.id.sensor_settings_ok).setOnClickListener(this);
		findViewById(R.id.sensor_settings_cancels).setOnClickListener(this);
		findViewById(R.id.buffer_len_plus).setOnClickListener(this);
		findViewById(R.id.buffer_len_minus).setOnClickListener(this);
		findViewById(R.id.pass_filter_plus).setOnClickListener(this);
		findViewById(R.id.pass_filter_minus).setOnClickListener(this);
		passFilterLayout = findViewById(R.id.pass_filter_layout);
		smoothingLayout = findViewById(R.id.smooting_param_layout);
		bufferLengthView = (TextView) findViewById(R.id.buffer_len_val);
		passFilterView = (TextView) findViewById(R.id.pass_filter_val);
		autoText = (TextView) findViewById(R.id.sensor_text_auto);
		smoothingCheckBox = (CheckBox) findViewById(R.id.smoothing_checkbox);
		// The loaded values are written straight into the fields, bypassing the range checks of
		// the setters.
		SensorListenerConfig cfg = SensorListenerConfig.load(getContext());
		sensorType = cfg.sensorType;
		smoothingEnabled = cfg.smoothEnabled;
		bufferLength = cfg.bufferLength;
		passFilter = cfg.passFilter;
		RadioGroup sensorSelector = (RadioGroup) findViewById(R.id.sensor_selector);
		sensorSelector
				.setOnCheckedChangeListener(new SensorSelectionListener(this));
		// Run with the loaded values so the text views show them; if a loaded value is out of
		// range, the field keeps it but its text view is not updated.
		setPassFilter(passFilter);
		setBufferLength(bufferLength);
		// Maps the sensor type id to its radio button: 0 is auto, 1 rotation vector, 2 gyro plus
		// accelerometer plus magnetometer, and any other id accel plus magnet.
		int id = sensorType.getId();
		int buttonId;
		if (id == 0) {
			buttonId = R.id.sensor_auto;
		} else if (id == 1) {
			buttonId = R.id.rotation_vector;
		} else if (id == 2) {
			buttonId = R.id.gyro_accel_magnet;
		} else {
			buttonId = R.id.accel_magnet;
		}

		// When this changes the checked button, SensorSelectionListener fires and updates
		// sensorType and the dependent views.
		sensorSelector.check(buttonId);

		smoothingCheckBox.setChecked(smoothingEnabled);

		// Smoothing parameters stay hidden for the auto type (id 0) even when smoothing is
		// enabled.
		smoothingLayout.setVisibility(smoothingEnabled && id != 0 ? View.VISIBLE : View.GONE);

		// Attached after setChecked, so restoring the saved state does not call
		// setSmoothingEnabled.
		smoothingCheckBox
				.setOnCheckedChangeListener(new SmoothingListener(this));
	}

	private void setSmoothingEnabled(boolean enabled) {
		smoothingLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);
		this.smoothingEnabled = enabled;
		// Re-applying the current buffer length refreshes its text view.
		setBufferLength(bufferLength);
	}

	private void setBufferLength(int val) {
		// Accepts 1 to 24 and ignores anything else, so plus at 24 and minus at 1 change nothing.
		if (val > 0 && val < 25) {
			bufferLengthView.setText(val + "");
			bufferLength = val;
		}
	}

	private void setPassFilter(float val) {
		// Accepts 0 to 100 inclusive; a value outside that range is ignored and neither the field
		// nor the text changes.
		if (val >= 0 && val <= 100.0f) {
			passFilterView.setText(val + "");
			passFilter = val;
		}
	}

	/**
	 * Reports which of the four sensors the device has, and which source auto would use: rotation
	 * vector if present, else gyro plus accel plus magnet if a gyroscope exists, else accel plus
	 * magnet.
	 */
	final void updateSensorAvailability() {
		SensorManager sm = (SensorManager) getContext().getSystemService(
				Context.SENSOR_SERVICE);
		Sensor rotationVector = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		Sensor gyroscope = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		String text = getContext()
				.getString(
						R.string.sensors_availbilty,
						(rotationVector != null) ? "AVAILEBLE" : "NOT AVAILABLE",
						(gyroscope != null) ? "AVAILEBLE" : "NOT AVAILABLE",
						(accelerometer != null) ? "AVAILEBLE" : "NOT AVAILABLE",
						(magnetometer != null) ? "AVAILEBLE" : "NOT AVAILABLE",
						(rotationVector != null) ? "ROTATION VECTOR"
								: ((gyroscope != null) ? "GYRO+ACC+MAGNET"
										: "ACCEL+MAGNET"));
		autoText.setText(text);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buffer_len_plus:
			setBufferLength(bufferLength + 1);
			break;
		case R.id.buffer_len_minus:
			setBufferLength(bufferLength - 1);
			break;
		case R.id.pass_filter_plus:
			// Steps in hundredths: 0.01 becomes (0.01*100+1)/100 = 0.02.
			setPassFilter((passFilter * 100 + 1) / 100);
			break;
		case R.id.pass_filter_minus:
			// At 0, minus gives -0.01, which setPassFilter rejects, so the value stays at 0.
			setPassFilter((passFilter * 100 - 1) / 100);
			break;
		case R.id.sensor_settings_ok:
			// There is no break after saving, so control falls through to the cancel case and both
			// buttons dismiss and call onSettingsClosed.
			SensorListenerConfig.save(getContext(), sensorType,
					smoothingEnabled, bufferLength, passFilter);
		case R.id.sensor_settings_cancels:
			dismiss();
			onSettingsClosed();
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on each radio selection change and sets the sensor type plus the visibility of the
	 * filter, smoothing and auto-text views for that choice.
	 */
	static class SensorSelectionListener
		implements RadioGroup.OnCheckedChangeListener
	{
		final SensorSettingsDialog dialog;

		SensorSelectionListener(SensorSettingsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			switch (checkedId)
			{
			case R.id.accel_magnet:
				this.dialog.sensorType = SensorType.SENSOR_ACCEL_MAGNET;
				dialog.passFilterLayout.setVisibility(View.GONE);
				dialog.smoothingCheckBox.setVisibility(View.VISIBLE);
				dialog.smoothingCheckBox.setChecked(dialog.smoothingEnabled);
				if (dialog.smoothingEnabled)
					dialog.smoothingLayout.setVisibility(View.VISIBLE);
				dialog.autoText.setVisibility(View.GONE);
				break;
			case R.id.gyro_accel_magnet:
				this.dialog.sensorType = SensorType.SENSOR_GYRO_ACCEL_MAGNET;
				dialog.passFilterLayout.setVisibility(View.VISIBLE);
				dialog.smoothingCheckBox.setVisibility(View.VISIBLE);
				dialog.smoothingCheckBox.setChecked(dialog.smoothingEnabled);
				if (dialog.smoothingEnabled)
					dialog.smoothingLayout.setVisibility(View.VISIBLE);
				dialog.autoText.setVisibility(View.GONE);
				// Re-runs the setter so the now-visible pass filter text shows the current value.
				SensorSettingsDialog.updatePassFilter(dialog, dialog.passFilter);
				break;
			case R.id.rotation_vector:
				this.dialog.sensorType = SensorType.SENSOR_ROTATION_VECTOR;
				dialog.smoothingCheckBox.setVisibility(View.VISIBLE);
				// Rotation vector shows the smoothing controls but never the pass filter.
				dialog.smoothingLayout.setVisibility(dialog.smoothingEnabled ? View.VISIBLE : View.GONE);
				dialog.passFilterLayout.setVisibility(View.GONE);
				dialog.autoText.setVisibility(View.GONE);
				break;
			case R.id.sensor_auto:
				this.dialog.sensorType = SensorType.SENSOR_AUTO;
				dialog.smoothingCheckBox.setVisibility(View.GONE);
				dialog.smoothingLayout.setVisibility(View.GONE);
				dialog.passFilterLayout.setVisibility(View.GONE);
				dialog.autoText.setVisibility(View.VISIBLE);
				// Auto hides every tuning control and fills the text with the device's current
				// sensor availability.
				dialog.updateSensorAvailability();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Forwards checkbox changes to the private setter through the static bridge method.
	 */
	static class SmoothingListener
		implements CompoundButton.OnCheckedChangeListener
	{
		final SensorSettingsDialog dialog;

		SmoothingListener(SensorSettingsDialog dialog)
		{
			this.dialog = dialog;
		}

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
			SensorSettingsDialog.updateSmoothingEnabled(this.dialog, isChecked);
		}
	}
}

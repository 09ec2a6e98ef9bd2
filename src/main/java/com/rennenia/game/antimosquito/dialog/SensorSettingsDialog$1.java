package com.rennenia.game.antimosquito.dialog;

import android.view.View;
import android.widget.RadioGroup;

import com.rennenia.game.antimosquito.utils.SensorType;
import com.zanzaragames.antimosquito.R;

/**
 * Sets the chosen sensor type and shows only the controls that mode uses: pass filter only for
 * gyro+accel+magnet, smoothing for all but auto, the availability text only for auto.
 */
class SensorSettingsDialog$1
  implements RadioGroup.OnCheckedChangeListener
{
  final SensorSettingsDialog dialog;

  SensorSettingsDialog$1(SensorSettingsDialog paramSensorSettingsDialog)
  {
    this.dialog = paramSensorSettingsDialog;
  }

  @Override
  public void onCheckedChanged(RadioGroup paramRadioGroup, int paramInt)
  {
    switch (paramInt)
    {
    case R.id.accel_magnet:
      this.dialog.sensorType = SensorType.SENSOR_ACCEL_MAGNET;
      dialog.passFilterLayout.setVisibility(View.GONE);
      dialog.smoothingCheckBox.setVisibility(View.VISIBLE);
      // Restores the checkbox from the field, since auto hides it; the smoothing layout is only
      // reshown when smoothing is on.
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
      // Rewrites the pass filter text from the current field value.
      SensorSettingsDialog.updatePassFilter(dialog, dialog.passFilter);
      break;
    case R.id.rotation_vector:
      this.dialog.sensorType = SensorType.SENSOR_ROTATION_VECTOR;
      dialog.smoothingCheckBox.setVisibility(View.VISIBLE);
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
      // Availability is read from the SensorManager each time auto is chosen.
      dialog.updateSensorAvailability();
      break;
    default:
      break;
    }
  }
}

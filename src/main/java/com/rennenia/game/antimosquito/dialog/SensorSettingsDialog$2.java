package com.rennenia.game.antimosquito.dialog;

import android.widget.CompoundButton;

/**
 * Passes smoothing checkbox changes to the dialog, which shows or hides the smoothing parameters
 * and stores the flag.
 */
class SensorSettingsDialog$2
  implements CompoundButton.OnCheckedChangeListener
{
  final SensorSettingsDialog dialog;

  SensorSettingsDialog$2(SensorSettingsDialog paramSensorSettingsDialog)
  {
    this.dialog = paramSensorSettingsDialog;
  }

  @Override
  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    SensorSettingsDialog.updateSmoothingEnabled(this.dialog, paramBoolean);
  }
}

package com.rennenia.game.antimosquito.dialog;

import android.widget.CompoundButton;

import com.rennenia.applib.logic.Settings;

/**
 * Stores the sound choice as soon as the checkbox changes.
 */
class SettingsDialog$3
  implements CompoundButton.OnCheckedChangeListener
{
  final SettingsDialog dialog;

  SettingsDialog$3(SettingsDialog paramSettingsDialog)
  {
    this.dialog = paramSettingsDialog;
  }

  @Override
  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    Settings.setSoundEnabled(this.dialog.getContext(), paramBoolean);
  }
}

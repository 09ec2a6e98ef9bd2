package com.rennenia.game.antimosquito.dialog;

import android.widget.CompoundButton;

import com.rennenia.applib.logic.Settings;

/**
 * Stores the analytics choice as soon as the checkbox changes.
 */
class SettingsDialog$1
  implements CompoundButton.OnCheckedChangeListener
{
  final SettingsDialog dialog;

  SettingsDialog$1(SettingsDialog paramSettingsDialog)
  {
    this.dialog = paramSettingsDialog;
  }

  @Override
  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    Settings.setAnalyticsEnabled(this.dialog.getContext(), paramBoolean);
  }
}

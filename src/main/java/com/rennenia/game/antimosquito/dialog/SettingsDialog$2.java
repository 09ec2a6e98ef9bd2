package com.rennenia.game.antimosquito.dialog;

import android.widget.CompoundButton;

import com.rennenia.applib.logic.Settings;

/**
 * Stores the music choice as soon as the checkbox changes.
 */
class SettingsDialog$2
  implements CompoundButton.OnCheckedChangeListener
{
  final SettingsDialog dialog;

  SettingsDialog$2(SettingsDialog paramSettingsDialog)
  {
    this.dialog = paramSettingsDialog;
  }

  @Override
  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    Settings.setMusicEnabled(this.dialog.getContext(), paramBoolean, 0);
  }
}

package com.rennenia.game.antimosquito.dialog;

import android.content.Context;
import android.widget.CompoundButton;

import com.rennenia.applib.logic.Settings;

/**
 * Writes the notifications flag synchronously with commit, using the context passed when the
 * dialog was built.
 */
class SettingsDialog$4
  implements CompoundButton.OnCheckedChangeListener
{
  final SettingsDialog dialog;
  final Context context;

  SettingsDialog$4(SettingsDialog paramSettingsDialog, Context paramContext)
  {
    this.dialog = paramSettingsDialog;
    this.context = paramContext;
  }

  @Override
  public void onCheckedChanged(CompoundButton paramCompoundButton, boolean paramBoolean)
  {
    Settings.getPreferences(this.context).edit().putBoolean("NOTYFICATION_ENABLED", paramBoolean).commit();
  }
}

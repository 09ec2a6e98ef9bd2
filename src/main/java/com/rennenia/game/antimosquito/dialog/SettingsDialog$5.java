package com.rennenia.game.antimosquito.dialog;

import android.view.View;

/**
 * Close-button handler for SettingsDialog; it only dismisses the dialog.
 */
class SettingsDialog$5
  implements View.OnClickListener
{
  final SettingsDialog dialog;

  SettingsDialog$5(SettingsDialog paramSettingsDialog)
  {
    this.dialog = paramSettingsDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.dismiss();
  }
}

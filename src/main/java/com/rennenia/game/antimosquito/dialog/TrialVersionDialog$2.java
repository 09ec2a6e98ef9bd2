package com.rennenia.game.antimosquito.dialog;

import android.view.View;

/**
 * Close-button handler for the out-of-ammo TrialVersionDialog; it only dismisses.
 */
class TrialVersionDialog$2
  implements View.OnClickListener
{
  final TrialVersionDialog dialog;

  TrialVersionDialog$2(TrialVersionDialog paramTrialVersionDialog)
  {
    this.dialog = paramTrialVersionDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.dismiss();
  }
}

package com.rennenia.game.antimosquito.dialog;

import android.view.View;

/**
 * Close-button handler for the basic TrialVersionDialog; it only dismisses.
 */
class TrialVersionDialog$1
  implements View.OnClickListener
{
  final TrialVersionDialog dialog;

  TrialVersionDialog$1(TrialVersionDialog paramTrialVersionDialog)
  {
    this.dialog = paramTrialVersionDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.dismiss();
  }
}

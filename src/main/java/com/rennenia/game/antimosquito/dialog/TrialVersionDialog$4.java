package com.rennenia.game.antimosquito.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.rennenia.game.antimosquito.activity.ShopActivity;

/**
 * Image counterpart of the go-to-shop button: same intent and extra, dialog not dismissed.
 */
class TrialVersionDialog$4
  implements View.OnClickListener
{
  final TrialVersionDialog dialog;
  final Activity activity;

  TrialVersionDialog$4(TrialVersionDialog paramTrialVersionDialog, Activity paramActivity)
  {
    this.dialog = paramTrialVersionDialog;
    this.activity = paramActivity;
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.startActivity(new Intent(this.activity, ShopActivity.class).putExtra("DONT_BACK_TO_MAIN", true));
  }
}

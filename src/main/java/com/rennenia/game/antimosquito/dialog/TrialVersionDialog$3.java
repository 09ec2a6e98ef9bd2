package com.rennenia.game.antimosquito.dialog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.rennenia.game.antimosquito.activity.ShopActivity;

/**
 * Opens ShopActivity with DONT_BACK_TO_MAIN set. The dialog stays open, so it is still showing
 * after returning from the shop.
 */
class TrialVersionDialog$3
  implements View.OnClickListener
{
  final TrialVersionDialog dialog;
  final Activity activity;

  TrialVersionDialog$3(TrialVersionDialog paramTrialVersionDialog, Activity paramActivity)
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

package com.rennenia.game.antimosquito.dialog;

import android.view.View;

/**
 * Close-button handler for ProductInfoDialog; it only dismisses the dialog.
 */
class ProductInfoDialog$1 implements View.OnClickListener
{
  final ProductInfoDialog dialog;

  ProductInfoDialog$1(ProductInfoDialog paramProductInfoDialog)
  {
    this.dialog = paramProductInfoDialog;
  }

  @Override
  public void onClick(View paramView)
  {
    this.dialog.dismiss();
  }
}

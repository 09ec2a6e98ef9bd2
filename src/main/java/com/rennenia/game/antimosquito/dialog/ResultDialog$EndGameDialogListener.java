package com.rennenia.game.antimosquito.dialog;

/**
 * Receives the result dialog's button actions: restart, charts and back.
 */
public abstract interface ResultDialog$EndGameDialogListener
{
  public abstract void onRestart();

  public abstract void onCharts();

  public abstract void onBack();
}

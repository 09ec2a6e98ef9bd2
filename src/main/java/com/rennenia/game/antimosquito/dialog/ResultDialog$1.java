package com.rennenia.game.antimosquito.dialog;

/**
 * Shows the dialog current at run time, so if another result replaced it first, the newest one is
 * shown.
 */
final class ResultDialog$1 implements Runnable
{
  @Override
  public void run()
  {
    if (ResultDialog.currentDialog != null)
      ResultDialog.currentDialog.show();
  }
}

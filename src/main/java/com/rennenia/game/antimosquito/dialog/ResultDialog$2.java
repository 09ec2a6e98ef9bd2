package com.rennenia.game.antimosquito.dialog;

/**
 * Resets the dialog current at run time; does nothing when none exists.
 */
final class ResultDialog$2 implements Runnable
{
  @Override
  public void run()
  {
    if (ResultDialog.currentDialog != null)
      ResultDialog.currentDialog.reset();
  }
}

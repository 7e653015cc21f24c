package com.dalrevan.ChiKuneDoLite;

/**
 * Holds the activity but does nothing when run.
 */
final class EmptyThread extends Thread
{
  final GameActivity gameActivity;

  EmptyThread(GameActivity paramGameActivity)
  {
    this.gameActivity = paramGameActivity;
  }

  @Override
  public final void run()
  {
  }
}

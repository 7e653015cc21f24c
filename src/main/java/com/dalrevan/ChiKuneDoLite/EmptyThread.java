/*
 * Holds the game activity, but its run body does nothing when started.
 */
package com.dalrevan.ChiKuneDoLite;

final class EmptyThread extends Thread
{
  final GameActivity gameActivity;

  EmptyThread(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void run()
  {
  }
}

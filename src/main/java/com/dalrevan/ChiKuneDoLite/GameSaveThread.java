/*
 * Writes the activity's whole cellFlags array to game_save through Engine.writeFile on its own
 * thread.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.Engine;

final class GameSaveThread extends Thread
{
  final GameActivity gameActivity;

  GameSaveThread(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void run()
  {
    super.run();
    try
    {
      Engine.writeFile("game_save", this.gameActivity.cellFlags, this.gameActivity.cellFlags.length);
      return;
    }
    catch (Exception e)
    {
      // A failure is only printed, so the thread ends and the caller is never told.
      e.printStackTrace();
    }
  }
}

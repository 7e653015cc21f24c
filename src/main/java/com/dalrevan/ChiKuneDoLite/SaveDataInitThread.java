package com.dalrevan.ChiKuneDoLite;

import com.dalravik.Engine;

final class SaveDataInitThread extends Thread
{
  final GameActivity gameActivity;

  SaveDataInitThread(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void run()
  {
    super.run();
    // Reads back what GameSaveThread wrote; a missing file leaves the progress at zero.
    Engine.readFile("game_save", this.gameActivity.cellFlags, this.gameActivity.cellFlags.length);
  }
}

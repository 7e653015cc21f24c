package com.dalrevan.ChiKuneDoLite;

import com.dalravik.GameClock;

final class GameLoopThread extends Thread
{
  final GameActivity gameActivity;

  GameLoopThread(GameActivity view)
  {
    this.gameActivity = view;
  }

  /**
   * One frame: the clock, the touch state, the menu layer, the phase machine, then the drawing.
   */
  final void step()
  {
    GameClock.tick();
    GameActivity.input.update();
    this.gameActivity.update();
    this.gameActivity.updatePhase();
    this.gameActivity.renderFrame();
  }

  @Override
  public final void run()
  {
    // One step per clock tick while running; state 0 idles and state 3 ends the loop.
    while (this.gameActivity.gameState != 3)
    {
      int ticks = GameClock.tickCount;
      if (this.gameActivity.gameState != 0)
        step();
      try
      {
        while (GameClock.tickCount == ticks && this.gameActivity.gameState != 3)
        {
          Thread.sleep(5L);
          GameClock.tick();
        }
      }
      catch (InterruptedException e)
      {
        return;
      }
    }
  }
}

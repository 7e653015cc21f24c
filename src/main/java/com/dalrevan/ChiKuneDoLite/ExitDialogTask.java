package com.dalrevan.ChiKuneDoLite;

import com.dalravik.LocaleManager;

final class ExitDialogTask implements Runnable
{
  final GameActivity gameActivity;

  ExitDialogTask(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void run()
  {
    // The exit question; its listeners save and finish, or resume.
    if (LocaleManager.localeId == 0)
      this.gameActivity.showMessage("Exit", "Quit the game?");
    else
      this.gameActivity.showMessage("離開", "離開遊戲?");
  }
}

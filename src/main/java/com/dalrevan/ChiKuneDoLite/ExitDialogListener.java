/*
 * On a dialog click, saves game data, sets state 3 and then finishes the game activity, in that
 * order.
 */
package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
  final GameActivity gameActivity;
  
  ExitDialogListener(GameActivity view) {
    this.gameActivity = view;
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    SaveData.save();
    gameActivity.setState(3);
    gameActivity.game.finish();
  }
}

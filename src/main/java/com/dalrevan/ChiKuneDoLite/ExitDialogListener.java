package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {
  final GameActivity gameActivity;
  
  ExitDialogListener(GameActivity paramGameActivity) {
    this.gameActivity = paramGameActivity;
  }
  @Override
  public final void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // State is saved before the activity finishes so progress survives exit.
    SaveData.save();
    gameActivity.setState(3);
    gameActivity.game.finish();
  }
}

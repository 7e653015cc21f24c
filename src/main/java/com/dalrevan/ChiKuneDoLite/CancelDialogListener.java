package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
  final GameActivity gameActivity;
  
  CancelDialogListener(GameActivity paramGameActivity)
  {
    this.gameActivity = paramGameActivity;
  }

  @Override
  public final void onCancel(DialogInterface paramDialogInterface)
  {
    // Cancelling this dialog sets state 2, so the game runs again.
    this.gameActivity.setState(2);
  }
}

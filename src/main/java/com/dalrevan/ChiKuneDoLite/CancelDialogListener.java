package com.dalrevan.ChiKuneDoLite;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {
  final GameActivity gameActivity;
  
  CancelDialogListener(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Cancelling this dialog sets state 2, so the game runs again.
    this.gameActivity.setState(2);
  }
}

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
    // Cancelling this dialog opens dialog 2 instead of just closing.
    this.gameActivity.showDialog(2);
  }
}

package com.dalrevan.ChiKuneDoLite;

import android.os.Handler;
import android.os.Message;

final class DownloadMessageHandler extends Handler {
  final GameActivity gameActivity;
  
  DownloadMessageHandler(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void handleMessage(Message msg)
  {
    // Message codes: 1 starts the download, 8 shows progress, 10 cancels, 11 closes progress, 12
    // and 13 report the result.
    if (msg.what == 1)
      this.gameActivity.startDownload();
    else if (msg.what == 8)
      this.gameActivity.showProgress();     
    else if (msg.what == 10)
      this.gameActivity.downloader.cancel();
    else if (msg.what == 11)
      this.gameActivity.progressDialog.dismiss();
    else if (msg.what == 12)
    {
      // State 0 is set before the message for both finished and failed downloads.
      this.gameActivity.setState(0);
      this.gameActivity.showMessage("下載完畢", "請重新執行遊戲.");
    }
    else if (msg.what == 13)
    {
      this.gameActivity.setState(0);
      this.gameActivity.showMessage("下載失敗", "請檢查網路或伺服器上檔案清單是否存在.");
    }
    super.handleMessage(msg);
  }
}

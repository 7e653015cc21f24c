/*
 * Packs the view's settings into SaveData.records in the layout ConfigLoadThread reads, then
 * writes the whole record to SaveData.FILE_NAME.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.Engine;
import com.dalravik.LocaleManager;

final class ConfigSaveThread extends Thread
{
  final GameActivity gameActivity;

  ConfigSaveThread(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void run()
  {
    super.run();
    byte[] records = SaveData.records;
    // Sound is stored inverted so that zero, the default, means on.
    records[0] = (byte) (this.gameActivity.soundOn ? 0 : 1);
    records[1] = (byte) (LocaleManager.localeId + 1);
    records[2] = (byte) (this.gameActivity.comboMultiplier + 1);
    records[3] = (byte) this.gameActivity.multiplierCount;
    records[4] = this.gameActivity.keyMap[1];
    Engine.writeFile(SaveData.FILE_NAME, records, records.length);
  }
}

/*
 * Reads the settings record from SaveData.FILE_NAME into SaveData.records and applies each byte
 * that is not zero to the view and the shared players: sound, locale with a new font measure,
 * multiplier and key map. It uses ConfigSaveThread's byte layout, so a byte written as a value
 * plus one is read back minus one.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.Engine;
import com.dalravik.LocaleManager;

final class ConfigLoadThread extends Thread
{
  final GameActivity gameActivity;

  ConfigLoadThread(GameActivity view)
  {
    this.gameActivity = view;
  }

  @Override
  public final void run()
  {
    super.run();
    byte[] records = SaveData.records;
    // A missing record is created filled with zeros, which keeps every default.
    if (!Engine.fileExists(SaveData.FILE_NAME))
      return;
    Engine.readFile(SaveData.FILE_NAME, records, records.length);
    // Byte 0 is stored inverted: zero means sound on, so a zero-filled record keeps sound enabled.
    this.gameActivity.soundOn = records[0] == 0;
    GameActivity.soundPlayer.setEnabled(this.gameActivity.soundOn);
    if (records[1] > 0)
    {
      GameActivity.localeManager.setLocale(records[1] - 1);
      GameActivity.screen.measureFont(LocaleManager.localeId == 0);
    }
    if (records[2] > 0)
      this.gameActivity.comboMultiplier = records[2] - 1;
    if (records[3] > 0)
      this.gameActivity.multiplierCount = records[3];
    if (records[4] != 0)
      this.gameActivity.keyMap[1] = records[4];
  }
}

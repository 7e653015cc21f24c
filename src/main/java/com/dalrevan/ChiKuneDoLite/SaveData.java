package com.dalrevan.ChiKuneDoLite;

/**
 * The settings record kept in "game_config" and the unlock flags. Record bytes: 0 sound off, 1
 * language + 1, 2 control multiplier + 1, 3 unlocked multiplier levels, 4 key map byte 1, 11 saved
 * stage + 1. A zero byte keeps the default.
 */
final class SaveData
{
  static final String FILE_NAME = "game_config";
  static byte[] records = new byte[16];
  static int flags;

  /**
   * Writes the settings and the progress at once, on the calling thread.
   */
  static void save()
  {
    GameActivity gameActivity = ChiKuneDo.instance.view;
    new ConfigSaveThread(gameActivity).run();
    new GameSaveThread(gameActivity).run();
  }
}

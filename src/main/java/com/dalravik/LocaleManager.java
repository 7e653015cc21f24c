/*
 * Derives a locale id and a short language code from the device configuration, keeping the tag and
 * id in static fields and the code per instance. init() must run before detectLocale, which reads
 * the static context that init stores. Chinese locales map to id 1 for TW and 2 for CN, and every
 * other language maps to id 0 with "en".
 */
package com.dalravik;

import android.content.Context;

public final class LocaleManager
{
  public static String localeTag;
  public static int localeId;
  private String languageCode;
  private static Context context;

  public final void init(Context context)
  {
    LocaleManager.context = context;
    detectLocale();
  }

  public final void detectLocale()
  {
    String language = context.getResources().getConfiguration().locale.getLanguage();
    String country = context.getResources().getConfiguration().locale.getCountry();
    localeTag = language + "," + country;
    System.out.println("auto get locale:" + language + "," + country);
    // A zh language whose country is neither TW nor CN leaves localeId unchanged and only sets the
    // code to "tc".
    if (language.indexOf("zh") >= 0)
    {
      this.languageCode = "tc";
      if (country.indexOf("TW") >= 0)
      {
        setLocale(1);
        this.languageCode = "tc";
      }
      else if (country.indexOf("CN") >= 0)
      {
        setLocale(2);
        // the language code stays "tc" even for CN
        this.languageCode = "tc";
      }
    }
    else
    {
      setLocale(0);
      this.languageCode = "en";
    }
  }

  /**
   * An id other than 0, 1, 2 or 4 is stored, but the previous language code is kept.
   */
  public final void setLocale(int id)
  {
    localeId = id;
    if (localeId == 1)
      this.languageCode = "tc";
    if (localeId == 2)
      this.languageCode = "tc";
    if (localeId == 4)
      this.languageCode = "jp";
    if (localeId == 0)
      this.languageCode = "en";
  }

  public final String getLanguageCode()
  {
    return this.languageCode;
  }
}

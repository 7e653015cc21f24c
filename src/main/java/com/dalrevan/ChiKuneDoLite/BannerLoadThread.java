/*
 * Thread whose only work is to post a BannerLoadTask to the activity's UI thread, where the banner
 * view is touched.
 */
package com.dalrevan.ChiKuneDoLite;

final class BannerLoadThread extends Thread {
  final AdManager bannerManager;
  
  BannerLoadThread(AdManager adManager)
  {
    this.bannerManager = adManager;
  }

  @Override
  public final void run()
  {
    this.bannerManager.activity.runOnUiThread(new BannerLoadTask(this));
  }
}

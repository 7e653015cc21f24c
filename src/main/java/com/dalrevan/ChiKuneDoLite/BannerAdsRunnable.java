/*
 * Wraps the AdManager's loadBanner call in a Runnable so the load can run as a task.
 */
package com.dalrevan.ChiKuneDoLite;

final class BannerAdsRunnable implements Runnable
{
  final AdManager bannerManager;

  BannerAdsRunnable(AdManager adManager)
  {
    this.bannerManager = adManager;
  }

  @Override
  public final void run()
  {
    this.bannerManager.loadBanner();
  }
}

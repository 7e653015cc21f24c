/*
 * Wraps the AdManager's retryBanner call in a Runnable so a retry can run as a task.
 */
package com.dalrevan.ChiKuneDoLite;

final class BannerRetryRunnable implements Runnable
{
  final AdManager bannerManager;

  BannerRetryRunnable(AdManager adManager)
  {
    this.bannerManager = adManager;
  }

  @Override
  public final void run()
  {
    this.bannerManager.retryBanner();
  }
}

/*
 * Starts a banner load by setting state 1, requesting the shared adRequest, then calling
 * retryBanner.
 */
package com.dalrevan.ChiKuneDoLite;

final class BannerLoadTask implements Runnable {
  final BannerLoadThread loadThread;
  
  BannerLoadTask(BannerLoadThread bannerLoadThread)
  {
    this.loadThread = bannerLoadThread;
  }

  @Override
  public final void run()
  {
    // With no banner view nothing runs, and the state stays as it was.
    if (AdManager.bannerView != null)
    {
      this.loadThread.bannerManager.bannerLoadState = 1;
      AdManager.bannerView.loadAd(AdManager.adRequest);
      this.loadThread.bannerManager.retryBanner();
    }
  }
}

/*
 * Receives AdMob banner events and records each load outcome in bannerLoadState of the AdManager
 * it was built with. A successful load shows the shared static banner view only when that
 * manager's bannerVisible flag is set. Open, close and leave-application events are only logged.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;

final class BannerAdListener extends AdListener {
  final AdManager bannerManager;
  
  BannerAdListener(AdManager adManager)
  {
    this.bannerManager = adManager;
  }

  @Override
  public final void onAdClosed()
  {
    Log.i("Ads", "onAdClosed");
  }

  @Override
  public final void onAdFailedToLoad(int errorCode)
  {
    // 3 is the default for any failure. Codes 2 and 3 override it below, so codes 0, 1 and any
    // unlisted code leave the state at 3.
    this.bannerManager.bannerLoadState = 3;
    if (errorCode == 0)
    {
      Log.d("Ads", "admob banner fail to load Error Code: INTERNAL_ERROR");
      return;
    }
    if (errorCode == 1)
    {
      Log.d("Ads", "admob banner fail to load Error Code: INVALID_REQUEST");
      return;
    }
    if (errorCode == 2)
    {
      this.bannerManager.bannerLoadState = 9;
      Log.d("Ads", "admob banner fail to load Error Code: NETWORK_ERROR");
      return;
    }
    if (errorCode == 3)
    {
      this.bannerManager.bannerLoadState = 4;
      Log.d("Ads", "admob banner fail to load Error Code: NO_FILL");
    }
  }

  @Override
  public final void onAdLeftApplication()
  {
    Log.i("Ads", "onAdLeftApplication");
  }

  @Override
  public final void onAdLoaded()
  {
    this.bannerManager.bannerLoadState = 2;
    Log.d("Ads", "admob banner loaded");
    // When the banner is not meant to be visible, the loaded ad stays hidden and the padding is
    // unchanged.
    if (this.bannerManager.bannerVisible)
    {
      AdManager.bannerView.setVisibility(View.VISIBLE);
      // Showing the banner sets its padding band back to 34.
      this.bannerManager.bannerPadding = 34;
    }
  }

  @Override
  public final void onAdOpened()
  {
    Log.i("Ads", "onAdOpened");
  }
}

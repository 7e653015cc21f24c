/*
 * Tracks the interstitial's load in AdManager.interstitialLoadState, 2 on success and 3 on
 * failure, and on close asks for the next interstitial with the shared request so one can be ready
 * for the following show.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;

import com.google.android.gms.ads.AdListener;

final class PageAdListener extends AdListener {
    final AdManager owner;

    PageAdListener(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void onAdLoaded() {
        this.owner.interstitialLoadState = 2;
        Log.d("admob", "admob page loaded");
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        this.owner.interstitialLoadState = 3;
        Log.d("admob", "admob page fail to load");
    }

    @Override
    public final void onAdClosed() {
        Log.i("admob", "admob page onAdClosed");
        this.owner.interstitial.loadAd(AdManager.adRequest);
    }
}

/*
 * Turns message codes posted to AdManager's handler into calls on the owner and changes to its
 * static ad views. Built without a Looper argument, it runs on the thread that constructed the
 * AdManager, which must have a Looper and, as these calls touch views, should be the main thread.
 * Show codes make a view visible and set the owner's visibility field, hide codes do the reverse,
 * and other codes start loads, create views or show an interstitial or rewarded ad.
 */
package com.dalrevan.ChiKuneDoLite;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class AdHandler extends Handler {
    final AdManager owner;

    AdHandler(AdManager adManager) {
        super();
        this.owner = adManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 4:
                this.owner.prepareInterstitial();
                break;
            case 5:
                this.owner.showInterstitial();
                break;
            case 6:
                if (AdManager.isInitialized()) {
                    // Loading is requested only from state 0, so repeated show messages do not
                    // request the banner again; it is made visible whether or not an ad has
                    // loaded.
                    if (this.owner.bannerLoadState == 0) {
                        this.owner.bannerLoadState = 1;
                        AdManager.bannerView.loadAd(AdManager.adRequest);
                    }
                    this.owner.bannerVisible = true;
                    AdManager.bannerView.setVisibility(View.VISIBLE);
                    this.owner.bannerPadding = 34;
                    break;
                }
            case 7:
                if (AdManager.isInitialized()) {
                    this.owner.bannerVisible = false;
                    AdManager.bannerView.setVisibility(View.GONE);
                    break;
                }
            case 999:
                this.owner.loadBanner();
                this.owner.loadMediumAsync();
                break;
            case 1000:
                this.owner.createViews(true);
                break;
            case 16:
                if (AdManager.isInitialized()) {
                    this.owner.mediumVisible = true;
                    AdManager.mediumView.setVisibility(View.VISIBLE);
                    break;
                }
            case 17:
                if (AdManager.isInitialized()) {
                    this.owner.mediumVisible = false;
                    AdManager.mediumView.setVisibility(View.GONE);
                    break;
                } else {
                    break;
                }
            case 20:
                this.owner.loadRewarded();
                break;
            case 21:
                this.owner.showRewarded();
                break;
        }
        // Codes with no case here reach only the base handler.
        super.handleMessage(msg);
    }
}

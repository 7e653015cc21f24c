/*
 * Switches from the medium rectangle back to the banner on the UI thread: the medium view is
 * hidden, and the banner is shown only while bannerLoadState is below 3, with a load requested
 * first when it is still 0.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

final class RetryBannerTask implements Runnable {
    final AdManager owner;

    RetryBannerTask(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        if (AdManager.isInitialized()) {
            this.owner.mediumVisible = false;
            AdManager.mediumView.setVisibility(View.GONE);
        }
        if (this.owner.bannerLoadState < 3 && AdManager.isInitialized()) {
            if (this.owner.bannerLoadState == 0) {
                this.owner.bannerLoadState = 1;
                AdManager.bannerView.loadAd(AdManager.adRequest);
            }
            this.owner.bannerVisible = true;
            AdManager.bannerView.setVisibility(View.VISIBLE);
            this.owner.bannerPadding = 34;
        }
    }
}

/*
 * Requests a fresh medium rectangle and shows it at once, marking the load as requested (state 1),
 * and hides the banner so it is not visible while the medium one shows.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

final class MediumShowTask implements Runnable {
    final AdManager owner;

    MediumShowTask(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        this.owner.mediumLoadState = 1;
        AdManager.mediumView.loadAd(AdManager.adRequest);
        if (AdManager.isInitialized()) {
            this.owner.mediumVisible = true;
            AdManager.mediumView.setVisibility(View.VISIBLE);
        }
        if (AdManager.isInitialized()) {
            this.owner.bannerVisible = false;
            AdManager.bannerView.setVisibility(View.GONE);
        }
    }
}

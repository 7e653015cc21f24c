/*
 * Runs on the UI thread to request a medium rectangle ad and keep it hidden, marking the load as
 * requested (state 1) and clearing mediumVisible so the listener does not show it on load.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.View;

final class MediumLoadTask implements Runnable {
    final MediumLoadThread thread;

    MediumLoadTask(MediumLoadThread mediumLoadThread) {
        this.thread = mediumLoadThread;
    }

    @Override
    public final void run() {
        this.thread.owner.mediumLoadState = 1;
        AdManager.mediumView.loadAd(AdManager.adRequest);
        if (AdManager.isInitialized()) {
            this.thread.owner.mediumVisible = false;
            AdManager.mediumView.setVisibility(View.GONE);
        }
    }
}

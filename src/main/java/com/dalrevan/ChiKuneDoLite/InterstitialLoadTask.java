/*
 * Runs on the UI thread to request an interstitial with the shared request if one has been
 * created, and marks the load as requested (state 1) even when none exists.
 */
package com.dalrevan.ChiKuneDoLite;

final class InterstitialLoadTask implements Runnable {
    final InterstitialLoadThread thread;

    InterstitialLoadTask(InterstitialLoadThread interstitialLoadThread) {
        this.thread = interstitialLoadThread;
    }

    @Override
    public final void run() {
        if (this.thread.owner.interstitial != null) {
            this.thread.owner.interstitial.loadAd(AdManager.adRequest);
        }
        this.thread.owner.interstitialLoadState = 1;
    }
}

/*
 * Shows the interstitial on the thread that runs it, doing nothing if none was created or none has
 * loaded.
 */
package com.dalrevan.ChiKuneDoLite;

final class InterstitialShowTask implements Runnable {
    final AdManager owner;

    InterstitialShowTask(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        if (this.owner.interstitial != null && this.owner.interstitial.isLoaded()) {
            this.owner.interstitial.show();
        }
    }
}

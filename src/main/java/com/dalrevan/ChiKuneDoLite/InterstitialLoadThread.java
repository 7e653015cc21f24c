/*
 * Worker thread whose only step is to post InterstitialLoadTask to the activity's UI thread.
 */
package com.dalrevan.ChiKuneDoLite;

final class InterstitialLoadThread extends Thread {
    final AdManager owner;

    InterstitialLoadThread(AdManager adManager) {
        super();
        this.owner = adManager;
    }

    @Override
    public final void run() {
        this.owner.activity.runOnUiThread(new InterstitialLoadTask(this));
    }
}

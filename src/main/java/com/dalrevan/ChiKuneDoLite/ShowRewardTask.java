/*
 * Runnable that calls showRewarded on whichever thread runs it.
 */
package com.dalrevan.ChiKuneDoLite;

final class ShowRewardTask implements Runnable {
    final AdManager owner;

    ShowRewardTask(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void run() {
        this.owner.showRewarded();
    }
}

/*
 * Worker thread whose only step is to post MediumLoadTask to the activity's UI thread, so the load
 * itself runs there.
 */
package com.dalrevan.ChiKuneDoLite;

final class MediumLoadThread extends Thread {
    final AdManager owner;

    MediumLoadThread(AdManager adManager) {
        super();
        this.owner = adManager;
    }

    @Override
    public final void run() {
        this.owner.activity.runOnUiThread(new MediumLoadTask(this));
    }
}

/*
 * Records the medium rectangle's load result in AdManager.mediumLoadState, 2 on success and 3 on
 * failure, and logs the ad's other events. A loaded ad is made visible only if mediumVisible was
 * already set, so a load started by MediumLoadTask, which clears that flag, stays hidden.
 */
package com.dalrevan.ChiKuneDoLite;

import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;

final class MediumAdListener extends AdListener {
    final AdManager owner;

    MediumAdListener(AdManager adManager) {
        this.owner = adManager;
    }

    @Override
    public final void onAdLoaded() {
        this.owner.mediumLoadState = 2;
        Log.d("admob", "medinum loaded");
        if (this.owner.mediumVisible && AdManager.isInitialized()) {
            this.owner.mediumVisible = true;
            AdManager.mediumView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onAdFailedToLoad(int errorCode) {
        this.owner.mediumLoadState = 3;
        Log.d("admob", "300x250 fail to load");
        // Codes 0 to 3 get a named log line; any other code logs only the generic failure.
        if (errorCode == 0) {
            Log.d("admob", "Medinum fail to load Error Code: INTERNAL_ERROR");
        } else if (errorCode == 1) {
            Log.d("Admob", "Medinum fail to load Error Code: INVALID_REQUEST");
        } else if (errorCode == 2) {
            Log.d("Admob", "Medinum fail to load Error Code: NETWORK_ERROR");
        } else if (errorCode == 3) {
            Log.d("Admob", "Medinum fail to load Error Code: NO_FILL");
        }
    }

    @Override
    public final void onAdOpened() {
        Log.i("admob", "Medinum onAdOpened");
    }

    @Override
    public final void onAdLeftApplication() {
        Log.i("admob", "Medinum onAdLeftApplication");
    }

    @Override
    public final void onAdClosed() {
        Log.i("admob", "Medinum onAdClosed");
    }
}

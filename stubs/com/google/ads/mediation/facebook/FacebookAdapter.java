// Stand-in for com.google.ads.mediation.facebook.FacebookAdapter (Facebook mediation adapter for
// Google Mobile Ads): only the extras builder the game calls.
package com.google.ads.mediation.facebook;

import android.os.Bundle;

public class FacebookAdapter {
    public static class FacebookExtrasBundleBuilder {
        private boolean iconExpandable;

        public FacebookExtrasBundleBuilder() {
        }

        public FacebookExtrasBundleBuilder setNativeAdChoicesIconExpandable(boolean expandable) {
            this.iconExpandable = expandable;
            return this;
        }

        public Bundle build() {
            Bundle bundle = new Bundle();
            bundle.putBoolean("iconExpandable", this.iconExpandable);
            return bundle;
        }
    }
}

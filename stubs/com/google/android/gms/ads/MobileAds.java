// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK): only the rewarded ad
// instance the game asks for. That ad never fills: loadAd does nothing, isLoaded stays false, so
// show has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd() {
            @Override
            public void loadAd(String adUnitId, AdRequest request) {
            }

            @Override
            public boolean isLoaded() {
                return false;
            }

            @Override
            public void show() {
            }
        };
    }
}

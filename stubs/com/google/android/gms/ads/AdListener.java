// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK): the ad callbacks
// that the game's listeners override. Every method does nothing here.
package com.google.android.gms.ads;

public class AdListener {
    public AdListener() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}

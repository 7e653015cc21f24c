/*
 * Owns the Google Mobile Ads banner, medium rectangle, interstitial and rewarded ads, creating
 * their views inside a caller-supplied RelativeLayout once a network connection is available. The
 * static initialized flag gates the loaders and show methods, so they do nothing until createViews
 * has succeeded, and the static views and request are shared by all instances. Loads run on the UI
 * thread, through the handler or through a short-lived thread that only posts a task with
 * runOnUiThread. Listeners then record progress in the load-state fields, 1 for requested, 2 for
 * loaded and 3 for failed on the medium and interstitial ads.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.ads.mediation.facebook.FacebookAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

public final class AdManager {
    public static boolean isInitialized() {
        return initialized;
    }

    Activity activity;
    public static AdRequest adRequest;
    static boolean initialized;
    public static AdView bannerView;
    public static AdView mediumView;
    InterstitialAd interstitial;
    public static AdRequest rewardRequest;
    String tag = "GameAds";
    public boolean bannerVisible = false;
    public boolean mediumVisible = false;
    int bannerPadding = 34;
    /**
     * Milliseconds of view creation and of each interstitial shown as a rewarded fallback.
     */
    static long lastShownTime;
    static long lastLoadTime;
    private boolean rewardLoading;
    private RewardedVideoAd rewardedAd;
    private boolean pendingFlag = false;
    /**
     * Counts only interstitials shown by showRewarded's fallback; showInterstitial and
     * InterstitialShowTask do not add to it.
     */
    private int interstitialShown = 0;
    public int bannerLoadState = 0;
    public int mediumLoadState = 0;
    public int interstitialLoadState = 0;
    public int rewardLoadState = 0;
    public int rewardShowState = 0;
    public int pageState = 0;
    private int unusedState = 0;
    private RelativeLayout contentLayout = null;
    public Handler handler = new AdHandler(this);

    /**
     * Stores the activity and the layout that receives the ad containers; views are built without
     * starting any banner, medium or interstitial loads.
     */
    final void init(Activity activity, RelativeLayout relativeLayout) {
        this.activity = activity;
        this.contentLayout = relativeLayout;
        // A new activity's layout gets views of its own, even when an earlier one had them.
        initialized = false;
        createViews(false);
    }

    /**
     * Posting message 1000 runs createViews(true) on the handler's thread, which lets a later call
     * retry after init found no network.
     */
    public final void requestCreateViews() {
        if (initialized) {
            return;
        }
        this.handler.sendEmptyMessage(1000);
    }

    final void createViews(boolean loadAds) {
        if (initialized) {
            return;
        }
        // With no connected network it returns without setting initialized, so requestCreateViews
        // can try again later.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.activity.getSystemService("connectivity");
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (!(activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable())) {
            return;
        }
        // Set before anything is built, so loadBanner and the other loaders called below pass
        // their initialized check.
        initialized = true;
        new FacebookAdapter.FacebookExtrasBundleBuilder().setNativeAdChoicesIconExpandable(false).build();
        adRequest = new AdRequest.Builder().build();
        // The banner container sits at the top centre, and the medium one on the right, vertically
        // centred, 60 pixels from the edge.
        RelativeLayout.LayoutParams bannerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        bannerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        bannerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout bannerContainer = new RelativeLayout(this.activity);
        bannerContainer.setLayoutParams(bannerParams);
        bannerView = new AdView(this.activity);
        bannerView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerView.setAdSize(AdSize.SMART_BANNER);
        this.bannerPadding = 34;
        bannerContainer.addView(bannerView);
        bannerView.setAdListener(new BannerAdListener(this));
        if (loadAds) {
            loadBanner();
        }
        RelativeLayout.LayoutParams mediumParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        mediumParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mediumParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mediumParams.rightMargin = 60;
        RelativeLayout mediumContainer = new RelativeLayout(this.activity);
        mediumContainer.setLayoutParams(mediumParams);
        mediumView = new AdView(this.activity);
        mediumView.setAdUnitId("YOUR_MEDIUM_AD_UNIT_ID");
        mediumView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        mediumContainer.addView(mediumView);
        Log.d("admob", "admob req:300x250");
        mediumView.setAdListener(new MediumAdListener(this));
        if (loadAds) {
            loadMediumAsync();
        }
        this.interstitial = new InterstitialAd(this.activity);
        this.interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        prepareInterstitial();
        if (loadAds) {
            loadInterstitial();
        }
        this.rewardedAd = MobileAds.getRewardedVideoAdInstance(this.activity);
        // Medium is added first and banner second, then each is brought to the front in turn,
        // which leaves the medium container above the banner.
        this.contentLayout.addView(mediumContainer);
        this.contentLayout.addView(bannerContainer);
        this.contentLayout.bringChildToFront(bannerContainer);
        this.contentLayout.bringChildToFront(mediumContainer);
        lastShownTime = System.currentTimeMillis();
    }

    /**
     * Attaches a new PageAdListener only while no interstitial is loaded; it does not start a
     * load.
     */
    final void prepareInterstitial() {
        if (this.interstitial == null) {
            return;
        }
        if (!this.interstitial.isLoaded()) {
            this.interstitial.setAdListener(new PageAdListener(this));
        }
    }

    public final void loadInterstitial() {
        if (!initialized) {
            return;
        }
        // The thread only posts InterstitialLoadTask to the UI thread, so the load itself runs
        // there.
        new InterstitialLoadThread(this).start();
    }

    public final void showInterstitial() {
        // Reached through handler message 5; it does nothing when no interstitial has loaded.
        if (this.interstitial.isLoaded()) {
            this.interstitial.show();
        }
    }

    public final void showInterstitialOnUi() {
        if (!initialized) {
            return;
        }
        this.activity.runOnUiThread(new InterstitialShowTask(this));
    }

    public final void loadBannerOnUi() {
        if (!initialized) {
            return;
        }
        this.activity.runOnUiThread(new BannerAdsRunnable(this));
    }

    public final void retryBannerOnUi() {
        if (!initialized) {
            return;
        }
        this.activity.runOnUiThread(new BannerRetryRunnable(this));
    }

    public final void loadBanner() {
        if (!initialized) {
            return;
        }
        new BannerLoadThread(this).start();
    }

    public final void loadMediumAsync() {
        if (!initialized) {
            return;
        }
        new MediumLoadThread(this).start();
    }

    public final void loadMediumOnUi() {
        if (!initialized) {
            return;
        }
        this.activity.runOnUiThread(new MediumShowTask(this));
    }

    public final void retryBanner() {
        if (!initialized) {
            return;
        }
        this.activity.runOnUiThread(new RetryBannerTask(this));
    }

    /**
     * Returns 0 without loading when ads are not initialized or rewardRequest is unset; otherwise
     * it asks for a rewarded ad with rewardRequest and returns the state it records, 2 or 4.
     */
    final int loadRewarded() {
        if (!initialized) {
            return 0;
        }
        if (rewardRequest == null) {
            return 0;
        }
        this.rewardLoading = true;
        this.rewardedAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", rewardRequest);
        if (!this.rewardLoading && !this.rewardedAd.isLoaded()) {
            this.rewardLoadState = 2;
        } else {
            this.rewardLoadState = 4;
        }
        return this.rewardLoadState;
    }

    /**
     * Prefers a loaded rewarded ad; otherwise it shows a loaded interstitial instead, counting it
     * and stamping lastShownTime. With neither loaded, nothing is shown.
     */
    final void showRewarded() {
        if (!initialized) {
            return;
        }
        if (rewardRequest == null) {
            return;
        }
        if (this.rewardedAd.isLoaded()) {
            this.rewardedAd.show();
            return;
        }
        prepareInterstitial();
        if (this.interstitial.isLoaded()) {
            this.interstitial.show();
            this.interstitialShown++;
            lastShownTime = System.currentTimeMillis();
        }
    }

    public final void resetInterstitialsShown() {
        this.interstitialShown = 0;
    }

    public final int getInterstitialsShown() {
        return this.interstitialShown;
    }
}

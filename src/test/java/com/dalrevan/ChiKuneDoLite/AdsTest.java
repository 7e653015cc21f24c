/*
 * Runs the game through Host and checks how AdManager places its banner and medium-rectangle views
 * over the game view, swaps them between the fight and the pause menu, and records load states for
 * the banner, medium rectangle, interstitial and rewarded ads. It also checks that no ad views are
 * built while no network is active.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The ads through the stand-in SDK, which fills none: every load fails with "no fill". */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsTest {
    @Test
    public void viewsStandInFrontOfTheGameAndTheMediumRectangleTakesTheBannersTurn() {
        Host host = new Host(false);
        AdManager ads = host.activity.director;
        ViewGroup layout = (ViewGroup) host.view.getParent();
        View banner = (View) AdManager.bannerView.getParent();
        View medium = (View) AdManager.mediumView.getParent();
        // The game view is the layout's first child, and each ad view sits in a wrapper that is a
        // later child of the same layout, so the ads draw over the game.
        assertSame(host.view, layout.getChildAt(0));
        assertSame(layout, banner.getParent());
        assertSame(layout, medium.getParent());
        int[] top = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
        int[] right = ((RelativeLayout.LayoutParams) medium.getLayoutParams()).getRules();
        // The banner's wrapper is pinned to the top centre and the medium rectangle's to the right
        // edge, centred vertically; getRules holds a non-zero value for each rule that is set.
        assertTrue(top[RelativeLayout.ALIGN_PARENT_TOP] != 0 && top[RelativeLayout.CENTER_HORIZONTAL] != 0);
        assertTrue(right[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && right[RelativeLayout.CENTER_VERTICAL] != 0);

        // Title, a new game, the story text, a card and its confirmation, the fight.
        host.toTitle();
        host.tap(430, 71);
        host.stepUntil(() -> host.view.phase == 400, 100);
        // The story screen (phase 400) moves on with taps; the bound fails the test if 20 rounds
        // of 20 frames and a tap do not leave it.
        for (int i = 0; host.view.phase == 400; i++) {
            host.steps(20);
            host.tap(240, 160);
            assertTrue(i < 20);
        }
        host.stepUntil(() -> host.view.selectStep == 10, 100);
        host.tap(100, 60);
        host.tap(420, 280);
        host.stepUntil(() -> host.view.phase == 20, 600);
        // During the fight only the banner is shown.
        assertEquals(View.VISIBLE, AdManager.bannerView.getVisibility());
        assertEquals(View.GONE, AdManager.mediumView.getVisibility());

        host.tap(429, 80); // pause: the menu leaves the right side to the medium rectangle
        host.stepUntil(() -> AdManager.mediumView.getVisibility() == View.VISIBLE, 10);
        assertEquals(View.GONE, AdManager.bannerView.getVisibility());
        host.tap(100, 73); // resume: the banner, which got no fill (4), stays away until reloaded
        host.stepUntil(() -> AdManager.mediumView.getVisibility() == View.GONE, 10);
        assertEquals(View.GONE, AdManager.bannerView.getVisibility());
        assertEquals(4, ads.bannerLoadState);
        assertEquals(3, ads.mediumLoadState);
        assertEquals(3, ads.interstitialLoadState);

        // The round is won on time; the next round loads the banner again, without the medium.
        AfterFightTest.endRound(host, true);
        // After the won round, phase 18 comes before the next fight; the banner must show again
        // within 50 frames while the medium rectangle stays hidden.
        host.stepUntil(() -> host.view.phase == 18, 600);
        host.stepUntil(() -> AdManager.bannerView.getVisibility() == View.VISIBLE, 50);
        assertEquals(View.GONE, AdManager.mediumView.getVisibility());
    }

    @Test
    public void aSecondActivityGetsViewsOfItsOwnAndLoadsAndShowsARewardedAd() {
        // The first activity is paused, stopped and destroyed before the second is built, so the
        // static bannerView must belong to the second layout, which has three children: the game
        // view and the two ad wrappers.
        new Host(false).controller.pause().stop().destroy();
        Host host = new Host(false);
        ViewGroup layout = (ViewGroup) host.view.getParent();
        assertEquals(3, layout.getChildCount());
        assertSame(layout, ((View) AdManager.bannerView.getParent()).getParent());

        AdManager ads = host.activity.director;
        // Pointing rewardRequest at the shared adRequest lets messages 20 and 21 load and show a
        // rewarded ad; it is set back to null afterwards so the static value does not carry into
        // other tests.
        AdManager.rewardRequest = AdManager.adRequest;
        ads.handler.sendEmptyMessage(20);
        ads.handler.sendEmptyMessage(21);
        Host.idle();
        AdManager.rewardRequest = null;
        assertEquals(4, ads.rewardLoadState);
        assertEquals(0, ads.getInterstitialsShown()); // nothing filled, so no interstitial stood in
    }

    @Test
    public void withoutANetworkNoViewsAreBuiltUntilTheRequestFindsOne() {
        ConnectivityManager network = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, requestCreateViews must leave AdManager uninitialised and the
        // layout holding only the game view.
        shadowOf(network).setActiveNetworkInfo(null);
        Host host = new Host(false);
        AdManager ads = host.activity.director;
        ViewGroup layout = (ViewGroup) host.view.getParent();
        host.toTitle();
        ads.requestCreateViews();
        Host.idle();
        assertFalse(AdManager.isInitialized());
        assertEquals(1, layout.getChildCount());

        // Once a connected Wi-Fi network is reported, the same request builds both ad views and
        // starts the loads; the wait ends when all three reach the states checked in the first
        // test.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ads.requestCreateViews();
        host.stepUntil(() -> ads.bannerLoadState == 4 && ads.mediumLoadState == 3
                && ads.interstitialLoadState == 3, 100);
        assertEquals(3, layout.getChildCount());
    }
}

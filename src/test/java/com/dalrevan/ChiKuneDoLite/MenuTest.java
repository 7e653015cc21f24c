/*
 * Drives the title menu, options, help and pause menu end to end: each test calls start() to build
 * a Host without a loop thread and step to the title, then taps 480x320 canvas points and steps
 * frames until the view's phase, mode or step fields reach the expected values. Assertions read
 * the view's fields and the static state of GameActivity and LocaleManager directly. That static
 * state carries over between tests, so a test that turns sound off switches it back on before it
 * ends.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The title menu, options, help and pause menu, driven by touches through the activity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuTest {
    /**
     * Set by start(), so every test must call start() before it touches host or view.
     */
    Host host;
    GameActivity view;

    /** Starts the game and waits for its title menu. */
    void start() {
        // With false, no loop thread runs, and frames advance only through host.step(), so each
        // test decides exactly when the game moves.
        host = new Host(false).toTitle();
        view = host.view;
    }

    /** Title item i: 0 new, 1 continue, 2 options, 3 help. */
    void tapItem(int i) {
        // Rows sit 60 canvas pixels apart from y 71: item 2 (options) is at 71 + 120 = 191, the
        // point the first test presses.
        host.tap(380, 71 + 60 * i);
    }

    @Test
    public void titleItemsHighlightOnPressConfirmOnReleaseAndOpenTheirScreens() {
        start();
        // Only the press is sent here; the six frames that follow show that holding moves the
        // cursor to 2 but neither leaves mode 20 nor starts the zoom.
        host.touchAt(MotionEvent.ACTION_DOWN, 380, 191);
        host.steps(6);
        assertEquals(2, view.cursor);
        assertEquals(20, view.mode);
        assertEquals(1.0f, view.zoom, 0f);
        host.touchAt(MotionEvent.ACTION_UP, 380, 191);
        // The zoom begins on the frame of the release, so the release is what confirms the item.
        assertTrue(view.zoom > 1.0f);
        // stepUntil throws after its frame limit, so these small limits also check how fast each
        // screen opens.
        host.stepUntil(() -> view.mode == 75, 4);
        host.stepUntil(() -> view.optionsStep == 10, 3);
        host.tap(419, 290);
        host.stepUntil(() -> view.phase == 10 && view.mode == 20, 40);

        // Help: the panel of menu state 90, closed by its button 8.
        tapItem(3);
        host.stepUntil(() -> view.mode == 90, 4);
        host.steps(4);
        host.tap(389, 273);
        host.stepUntil(() -> view.mode == 20, 40);

        // A new game goes straight to phase 400 with the menu no longer shown.
        tapItem(0);
        host.stepUntil(() -> view.phase == 400, 60);
        assertFalse(view.menuShown);
    }

    /** Options as the title opens them: sound off, level 1, Chinese. */
    void chooseOptions() {
        // Must be called at the title. The assertions afterward pin what each of the three taps
        // sets, against the defaults of sound on, comboMultiplier 1 and localeId 0 that the cancel
        // test expects back.
        tapItem(2);
        host.stepUntil(() -> view.optionsStep == 10, 8);
        host.tap(329, 94);
        host.tap(244, 152);
        host.tap(244, 207);
        assertFalse(view.soundOn);
        assertEquals(0, view.comboMultiplier);
        assertEquals(1, LocaleManager.localeId);
    }

    @Test
    public void optionsCancelRestoresEveryChoice() {
        start();
        chooseOptions();
        // (419, 290) is the options cancel; the OK button sits at (66, 290).
        host.tap(419, 290);
        host.stepUntil(() -> view.phase == 10 && view.mode == 20, 40);
        assertTrue(view.soundOn);
        assertEquals(1, view.comboMultiplier);
        assertEquals(0, LocaleManager.localeId);
    }

    @Test
    public void optionsKeptWithOkAreInForceAfterARestart() {
        start();
        chooseOptions();
        host.tap(66, 290);
        host.stepUntil(() -> view.phase == 10 && view.mode == 20, 40);
        assertEquals("tc", GameActivity.localeManager.getLanguageCode());
        // Tears the activity down completely so that the next start() builds a fresh one.
        host.controller.pause().stop().destroy();

        // The options are expected to hold even with every byte of SaveData.records set to zero.
        Arrays.fill(SaveData.records, (byte) 0);
        start();
        assertFalse(view.soundOn);
        assertEquals(0, view.comboMultiplier);
        assertEquals(1, LocaleManager.localeId);
        assertEquals("tc", GameActivity.localeManager.getLanguageCode());
        // soundPlayer is static and outlives this test, so sound is switched back on for the tests
        // that follow.
        GameActivity.soundPlayer.setEnabled(true);
    }

    /**
     * Under a zh-rCN device locale the game starts at localeId 2, and backing out of options must
     * still leave the language code "tc".
     */
    @Test
    @Config(qualifiers = "zh-rCN-w800dp-h480dp-land-mdpi")
    public void aChineseDeviceInChinaKeepsTheChinesePackAfterOptionsBack() {
        start();
        assertEquals(2, LocaleManager.localeId);
        tapItem(2);
        host.stepUntil(() -> view.optionsStep == 10, 8);
        host.tap(419, 290);
        host.stepUntil(() -> view.phase == 10 && view.mode == 20, 40);
        assertEquals("tc", GameActivity.localeManager.getLanguageCode());
    }

    @Test
    public void aLineEndingInPercentIsCutWhereItIsTooWide() {
        start();
        // Summing measureChar over all four characters gives the exact width of "100%"; at that
        // width, truncateText is expected to keep 3 characters.
        int width = 0;
        for (char c : "100%".toCharArray()) {
            width += Screen.measureChar(c);
        }
        assertEquals(3, Screen.truncateText("100%", 0, 4, width));
    }

    @Test
    public void anEffectNotLoadedPlaysNothing() {
        start();
        // Passes as long as the call returns without throwing; start() runs first so that
        // soundPlayer exists.
        GameActivity.soundPlayer.playEffect(5);
    }

    @Test
    public void pauseMenuResumesTheFightAndOpensHelpPagesAndTheTitle() {
        start();
        tapItem(0);
        host.stepUntil(() -> view.phase == 400, 60);
        // Up to 100 taps at the centre advance the story until phase 400 ends.
        for (int i = 0; i < 100 && view.phase == 400; i++) {
            host.tap(240, 160);
        }
        host.stepUntil(() -> view.phase == 30 && view.selectStep == 10, 60);
        host.tap(420, 290);
        host.stepUntil(() -> view.phase == 20, 400);

        // The fight's pause button opens the pause menu on the next frame.
        host.tap(429, 80);
        host.step();
        assertTrue(GameActivity.paused);
        assertFalse(view.titleMenu);
        // After 40 paused frames the round clock must still hold the same value.
        int clock = view.roundClock[1];
        host.steps(40);
        assertEquals(clock, view.roundClock[1]);
        host.tap(100, 73);
        host.stepUntil(() -> !GameActivity.paused && !view.menuShown, 5);
        assertEquals(20, view.phase);

        // Leaving the running activity opens it as well.
        view.setState(2);
        // Pausing the activity through its controller sets GameActivity.paused; resume() then
        // keeps the activity running, and the pause menu stays open for the taps that follow.
        host.controller.pause();
        assertTrue(GameActivity.paused);
        host.controller.resume();

        // Help pages: 7 and 8 turn the page within 0..8, 10 goes back to the pause menu.
        host.tap(100, 133);
        host.stepUntil(() -> view.mode == 50, 5);
        host.tap(425, 52);
        assertEquals(0, view.introStep);
        // Ten forward taps from page 0 would pass 8, but the page stops at 8.
        for (int i = 0; i < 10; i++) {
            host.tap(425, 196);
        }
        assertEquals(8, view.introStep);
        // Each tap already steps two frames, so the pause menu (mode 20) is open without further
        // stepping.
        host.tap(425, 276);
        assertEquals(20, view.mode);

        host.tap(100, 253);
        host.stepUntil(() -> view.phase == 10 && view.titleMenu, 40);
    }
}

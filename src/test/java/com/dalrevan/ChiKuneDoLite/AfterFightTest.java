/*
 * Drives whole games frame by frame with three helpers: newGame reaches the fight, endRound forces
 * a round to end on time, and clearLadder wins four rounds; AdsTest reuses endRound. Every wait is
 * on a phase number with a frame budget, so a phase that changes later than its budget fails the
 * test.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** After the fight: result tally, continue, game over, the ending and the progress it saves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AfterFightTest {
    /** New game from the title; on the move select button 31 `difficulty` times, card 1, OK. */
    static Host newGame(int difficulty) {
        Host host = new Host(false).toTitle();
        GameActivity v = host.view;
        host.tap(430, 80);
        host.stepUntil(() -> v.phase == 30 && v.selectStep == 10, 300);
        for (int i = 0; i < difficulty; i++) {
            host.tap(430, 20);
        }
        host.tap(200, 90);
        host.tap(420, 280);
        return host;
    }

    /** Plays on until the round's clock runs out with the loser down to one point of health. */
    static void endRound(Host host, boolean playerWins) {
        GameActivity v = host.view;
        host.stepUntil(() -> v.phase == 20, 400);
        (playerWins ? v.fighters.opponentFighter : v.fighters.playerFighter).health = 1;
        v.roundClock[1] = 0;
        host.stepUntil(() -> v.phase == 200, 20);
    }

    @Test
    public void wonRoundTalliesTheScoreThenTheNextRoundStartsAfresh() {
        Host host = newGame(0);
        GameActivity v = host.view;
        endRound(host, true);
        host.stepUntil(() -> v.phase != 200, 300);
        // A won first round goes to phase 18, not straight to the next fight, and the tally puts
        // at least 5000 into the player's score, which must equal tallyTotal.
        assertEquals(18, v.phase);
        assertEquals(1, v.fighters.playerFighter.wins);
        assertEquals(v.tallyTotal, v.fighters.playerFighter.score);
        assertTrue(v.fighters.playerFighter.score >= 5000);
        host.stepUntil(() -> v.phase == 20, 200);
        // The next round restores the opponent's health and resets the clock to configData[19].
        assertEquals(v.fighters.opponentFighter.maxHealth, v.fighters.opponentFighter.health);
        assertEquals(GameTables.configData[19], v.roundClock[1]);
    }

    @Test
    public void continueBringsTheFightBackWithFullHealth() {
        Host host = newGame(0);
        GameActivity v = host.view;
        endRound(host, false);
        endRound(host, false);
        // Two lost rounds lose the match and lead to the continue screen (phase 2000); at
        // continueStep 20 a tap continues into phase 40 with the player's health full and the
        // opponent's wins cleared.
        host.stepUntil(() -> v.phase == 2000 && v.continueStep == 20, 300);
        host.tap(240, 160);
        host.stepUntil(() -> v.phase == 40, 100);
        assertEquals(v.fighters.playerFighter.maxHealth, v.fighters.playerFighter.health);
        assertEquals(0, v.fighters.opponentFighter.wins);
        host.stepUntil(() -> v.phase == 20, 300);
    }

    @Test
    public void continueTimeOutGoesToGameOverThenTheTitle() {
        Host host = newGame(0);
        GameActivity v = host.view;
        endRound(host, false);
        endRound(host, false);
        // Without a tap the continue runs out: phase 1000, then the title at phase 10 in mode 10.
        host.stepUntil(() -> v.phase == 2000, 300);
        host.stepUntil(() -> v.phase == 1000, 300);
        host.stepUntil(() -> v.phase == 10, 200);
        assertEquals(10, v.mode);
    }

    /** Wins both matches of the first card's ladder, the second against its next opponent. */
    static void clearLadder(Host host) {
        GameActivity v = host.view;
        for (int round = 0; round < 4; round++) {
            endRound(host, true);
            host.stepUntil(() -> v.phase != 200, 300);
            // After the second won round, phase 40 leads to the next opponent, whose card is
            // stageData[0][1]; after the fourth round the ladder ends at phase 9999.
            if (round == 1) {
                assertEquals(40, v.phase);
                assertEquals(GameTables.stageData[0][1], v.cardIndex[1]);
            }
        }
        assertEquals(9999, v.phase);
    }

    @Test
    public void endingScrollsItsTextUnlocksAHarderLevelAndShowsTheNewRoleOnce() {
        Host host = newGame(1);
        GameActivity v = host.view;
        // newGame(1) taps the difficulty button once, which must give comboMultiplier 2; clearing
        // the ladder must raise it to 3 and multiplierCount to 4.
        assertEquals(2, v.comboMultiplier);
        clearLadder(host);
        host.stepUntil(() -> v.menuPhase == 0, 400);
        int frames = 0;
        // The ending text runs for more than 100 frames in menuPhase 0 before menuPhase 4 shows
        // the new role.
        while (v.menuPhase == 0) {
            host.step();
            frames++;
        }
        assertTrue(frames > 100);
        assertEquals(4, v.menuPhase);
        assertEquals(3, v.comboMultiplier);
        assertEquals(4, v.multiplierCount);
        host.stepUntil(() -> v.phase == 30, 400);
    }

    @Test
    public void progressSavedAtTheEndingIsReadBackByTheNextStart() {
        Host host = newGame(0);
        GameActivity v = host.view;
        // These values are set before the ending so the test can tell that the ending saves them:
        // cellFlags[0] must become 1, and a new Host must read all three back after the first
        // activity is destroyed.
        v.comboMultiplier = 4;
        v.multiplierCount = 5;
        clearLadder(host);
        host.stepUntil(() -> v.phase == 30, 1500);
        assertEquals(1, v.cellFlags[0]);
        host.controller.pause().stop().destroy();

        Host next = new Host(false);
        GameActivity w = next.view;
        next.stepUntil(() -> w.cellFlags[0] == 1 && w.multiplierCount == 5 && w.comboMultiplier == 4, 600);
    }
}

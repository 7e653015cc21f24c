/*
 * Plays a new game through touches, from the title through the story and the move select to the
 * fight, and checks both fighters against the GameTables rows. assertSpawned compares a fighter's
 * sprite, act group, health and on-screen position. One test drives DialogueRenderer directly on
 * its own thread, so that a parse that never finishes shows up as a failure.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewGameTest {
    /**
     * Column 11 of the actor's row must equal the act group and column 0 the health; posX minus
     * cameraX must fall strictly inside the 480-pixel canvas width.
     */
    static void assertSpawned(ActorState fighter, int id, GameActivity view) {
        assertEquals(id, fighter.spriteId);
        assertEquals(GameTables.actorData[id][11], fighter.act.actGroup);
        assertEquals(GameTables.actorData[id][0], fighter.health);
        int onScreen = fighter.posX - view.camera.cameraX;
        assertTrue("x " + onScreen, onScreen > 0 && onScreen < 480);
    }

    @Test
    public void aNewGameByTouchesReachesTheFightWithTheChosenCards() {
        Host host = new Host(false).toTitle().toMoveSelect();
        GameActivity view = host.view;
        host.tap(260, 166); // card 6
        host.tap(420, 280); // OK
        host.stepUntil(() -> view.phase == 40, 60);
        host.stepUntil(() -> view.phase == 18, 200);
        host.stepUntil(() -> view.phase == 20, 200);

        // The card tapped at (260, 166) becomes cardIndex[0], and the player's fighter is spawned
        // from actor row 6.
        assertEquals(6, view.cardIndex[0]);
        assertSpawned(view.fighters.playerFighter, 6, view);
        assertSpawned(view.fighters.opponentFighter, GameTables.stageData[5][0], view);
    }

    @Test
    public void storyTextEndsPastAnUnknownCodeColourNineAndAClosingPercentAndTheLastEntryLoads() throws Exception {
        // The Host is built only so that the activity exists before DialogueRenderer is used.
        new Host(false);
        // The file's last entry, the mark that closes the ending text, runs to the end of the file.
        assertEquals("", DialogueRenderer.loadMessage(3));
        DialogueRenderer story = new DialogueRenderer();
        story.messageText = "a%Zb%C9c%";
        story.stateFlags = 0x200;
        story.boxWidth = 480;
        story.boxHeight = 160;
        story.lineSpacing = 20;
        // A frame of text on its own thread, so that a parse that spins fails instead of hanging.
        Thread frame = new Thread(story::renderText);
        frame.setDaemon(true);
        frame.start();
        // The daemon flag keeps a thread that never returns from holding the JVM open; join waits
        // at most five seconds.
        frame.join(5000);
        assertFalse(frame.isAlive());
        // After one renderText call, bit 0x10000000 must be set in stateFlags, on top of the 0x200
        // it started with.
        assertEquals(0x10000000, story.stateFlags & 0x10000000);
    }

    @Test
    public void aTouchSkipsTheStoryThePanelClosesAndASecondGameCountsDownAgain() {
        Host host = new Host(false).toTitle();
        GameActivity view = host.view;
        host.tap(380, 71);
        host.stepUntil(() -> view.phase == 400 && view.storyStep == 20, 40);
        // A single tap while storyStep is 20 jumps the story straight to step 80.
        host.tap(200, 200);
        assertEquals(80, view.storyStep);
        host.stepUntil(() -> view.phase == 30 && view.selectStep == 10, 200);

        host.tap(307, 280); // Info
        host.step();
        assertEquals(50, view.selectStep);
        host.tap(67, 280); // Close
        host.steps(2);
        assertEquals(10, view.selectStep);

        host.tap(420, 280);
        host.stepUntil(() -> view.phase == 20, 500);
        // The clock is set low before pausing, so the final assertion can show that the second
        // game resets it to configData[19].
        view.roundClock[1] = 3;
        // Pause, back to the title, then a second new game.
        host.tap(429, 80);
        host.stepUntil(() -> view.mode == 20 && GameActivity.paused, 5);
        host.tap(100, 253);
        host.stepUntil(() -> view.phase == 10 && view.mode == 20, 100);
        host.tap(380, 71);
        host.stepUntil(() -> view.phase == 30 && view.selectStep == 10, 250);
        host.tap(420, 280);
        host.stepUntil(() -> view.phase == 18, 200);
        host.stepUntil(() -> view.roundStartStep == 16, 100);
        assertEquals(GameTables.configData[19], view.roundClock[1]);
    }
}

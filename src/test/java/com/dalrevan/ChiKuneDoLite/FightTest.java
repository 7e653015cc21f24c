package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;
import java.io.InputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FightTest {
    static final float[] PAD_TOWARD = {110, 247}, PAD_AWAY = {30, 247}, PAD_DOWN = {74, 290}, ATTACK = {425, 204};

    Host host;
    GameActivity view;
    ActorState player, opponent;

    /** A new game with the given card, through the story and the VS cards into the fight. */
    void fight(int card) {
        host = new Host(false).toTitle().toMoveSelect();
        view = host.view;
        host.tap(view.cellXTable[card - 1] + 32, view.cellYTable[card - 1] + 36);
        host.tap(420, 280);
        host.stepUntil(() -> view.phase == 20, 400);
        player = view.fighters.playerFighter;
        opponent = view.fighters.opponentFighter;
    }

    /** A touch at a canvas point, then one frame. */
    void touch(int action, float[] at) {
        host.touchAt(action, at[0], at[1]);
    }

    /** The opponent runs the given AI words from the next frame on, one turn a frame. */
    void script(int... words) {
        short[] s = new short[words.length];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) words[i];
        }
        opponent.script = s;
        opponent.scriptPos = 0;
        opponent.aiInterval = 0;
        opponent.aiDelay = 0;
    }

    /** Both fighters standing at the given places, the player on the left. */
    void place(int playerX, int opponentX) {
        host.stepUntil(() -> (player.flags & 0x8810000) == 0 && (opponent.flags & 0x8810000) == 0, 60);
        player.posX = playerX;
        opponent.posX = opponentX;
        host.steps(2);
    }

    void punch() {
        touch(MotionEvent.ACTION_DOWN, ATTACK);
        touch(MotionEvent.ACTION_UP, ATTACK);
        host.steps(9);
    }

    @Test
    public void aHeldAttackButtonLandsHitsAndTheOpponentsHealthFalls() {
        fight(1);
        touch(MotionEvent.ACTION_DOWN, PAD_TOWARD);
        host.stepUntil(() -> opponent.posX - player.posX < 70, 100);
        touch(MotionEvent.ACTION_MOVE, ATTACK);
        host.stepUntil(() -> opponent.health < opponent.maxHealth - 20, 100);
        assertTrue(player.score > 0);
    }

    @Test
    public void hitBoxesMeetHalfOpenDamageComesFromTheTablesAndAGuardDividesIt() {
        fight(1);
        script(32767);
        int damage = GameTables.damageData[player.index][0];
        // The punch box [x + 10, x + 64) and the body box [x - 20, x + 20) only touch at 84 apart.
        place(500, 584);
        punch();
        assertEquals(opponent.maxHealth, opponent.health);
        place(500, 583);
        punch();
        assertEquals(opponent.maxHealth - damage, opponent.health);
        // Pushed back on the stage's right half, in view of the camera.
        assertEquals(583 + GameTables.configData[20], opponent.posX);

        // The AI guards the player's punch (command 23) and takes the damage divided.
        place(500, 560);
        script(23, 6, 100, 32767);
        punch();
        assertEquals(opponent.maxHealth - damage - damage / GameTables.configData[14], opponent.health);
        assertNotEquals(28, opponent.act.subAct & 0xfe);

        // The player guards by holding away as the AI's punch starts (command 41, kind 0).
        place(500, 540);
        script(41, 0, 8, 100, 0, 32767);
        host.stepUntil(() -> (opponent.flags & 0x10000) != 0, 10);
        touch(MotionEvent.ACTION_DOWN, PAD_AWAY);
        host.stepUntil(() -> player.health < player.maxHealth, 20);
        assertEquals(player.maxHealth - GameTables.damageData[opponent.index][0] / GameTables.configData[14], player.health);
        assertNotEquals(28, player.act.subAct & 0xfe);
    }

    @Test
    public void aKnockOutByAProjectileEndsTheRoundWithTheLoserInTheKnockOutPose() {
        fight(1);
        script(32767);
        opponent.health = 1;
        // Card 1's command: down, then toward.
        touch(MotionEvent.ACTION_DOWN, PAD_DOWN);
        host.steps(2);
        touch(MotionEvent.ACTION_MOVE, PAD_TOWARD);
        host.step();
        touch(MotionEvent.ACTION_UP, PAD_TOWARD);
        host.stepUntil(() -> view.phase == 200, 80);
        assertEquals(0, opponent.health);
        assertEquals(1, player.stateFlags & 1);
        host.stepUntil(() -> (opponent.act.subAct & 0xfe) == 36, 10);
    }

    @Test
    public void anActHoldsItsLastFrameBeforeItEndsAndAnEmptyActRunsNothing() {
        byte[] kept = ActionPlayer.actData;
        // Groups 0 and 1 share one sub-act table: entry 0 empty, entry 1 at 4 (frame 1, hold 3, 113).
        ActionPlayer.actData = new byte[] {2, 0, 0, 0, 0, 0, 0, 0, 4, 0, 4, 0, 1, 5, 0, 3, 113, 0};
        try {
            ActionPlayer player = new ActionPlayer();
            ActState act = new ActState();
            act.actGroup = 1;
            assertFalse(player.runAction(act, null));
            assertFalse(player.runAction(act, null));
            act.subAct = 1;
            for (int frame = 1; frame <= 4; frame++) {
                player.runAction(act, null);
                assertEquals("frame " + frame, frame == 4 ? 1 : 0, act.flags & 1);
            }
        } finally {
            ActionPlayer.actData = kept;
        }
    }

    @Test
    public void variantsAreCachedByEffectAndTintAndExtraTintsReplaceTheLastKept() {
        new Host(false);
        ImageRenderer images = new ImageRenderer();
        ImageRenderer.releaseImage(15);
        ImageRenderer.setTint(0, 0, 0);
        images.drawImageVariant(15, 0, 0, 24, 24, 0, 0, 1);
        // A raw variant (flag 16) with the same tints is not the tinted one.
        images.drawImageVariant(15, 0, 0, 24, 24, 0, 0, 16);
        ImageVariants cached = ImageRenderer.variantCache[15];
        assertEquals(2, cached.count);
        assertNotSame(cached.images[0], cached.images[1]);
        // A third tint takes the second slot and is found there on the next draw.
        ImageRenderer.setTint(30, 0, 0);
        images.drawImageVariant(15, 0, 0, 24, 24, 0, 0, 1);
        BitmapWrapper third = cached.images[1];
        images.drawImageVariant(15, 0, 0, 24, 24, 0, 0, 1);
        assertEquals(30, cached.redTints[1]);
        assertNotNull(third);
        assertSame(third, cached.images[1]);

        // A sprite sheet drawn in four tints keeps three, the last drawn in the third slot.
        ImageRenderer.clearSpriteCache();
        for (int tint = 1; tint <= 4; tint++) {
            ImageRenderer.setTint(tint, 0, 0);
            images.drawSpriteFrame(1, 0, 100, 100, 0, 1, 0);
        }
        assertEquals(3, ImageRenderer.variantCounts[1]);
        assertEquals(4, ImageRenderer.spriteVariantCache[2][1].redTint);
    }

    @Test
    public void theAiScriptOpcodesWalkAttackWaitAndSwitch() throws Exception {
        fight(1);
        // The loader keeps every word of a script up to 200, with its end mark.
        byte[] ai = new byte[4096];
        try (InputStream in = host.activity.getAssets().open("ai.dat")) {
            ai = Arrays.copyOf(ai, in.read(ai));
        }
        int start = Engine.readShort(ai, 0);
        int words = 0;
        while (Engine.readShort(ai, start + 2 * words++) != 32767) { }
        assertTrue(words > 100);
        short[] expected = new short[words];
        for (int i = 0; i < words; i++) {
            expected[i] = Engine.readShort(ai, start + 2 * i);
        }
        assertArrayEquals(expected, Arrays.copyOf(GameTables.aiData[0], words));

        // 24 walks in for its frames while the player is farther than its range; 26 backs off.
        place(300, 600);
        script(24, 2, 5, 100, 32767);
        host.steps(6);
        assertEquals(600 - 5 * opponent.moveStep, opponent.posX);
        script(26, 30, 5, 100, 32767);
        host.steps(6);
        assertEquals(600, opponent.posX);

        // 41 punches; 63 then waits for the punch to end before it turns into 60 and switches.
        place(500, 560);
        script(41, 0, 8, 100, 0, 63, 0, 2, 45, 50, 32767);
        short[] running = opponent.script;
        host.step();
        assertEquals(14, opponent.act.subAct & 0xfe);
        host.steps(3);
        assertEquals(5, opponent.scriptPos);
        host.stepUntil(() -> opponent.scriptId == 2, 20);
        assertEquals(60, running[5]);
        assertNull(opponent.script);

        // 60 switches below its health.
        script(60, 30, 3, 32767);
        opponent.health = 20;
        host.step();
        assertEquals(3, opponent.scriptId);
    }
}

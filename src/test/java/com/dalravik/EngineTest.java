/*
 * Drives Engine's touch mapping with one pointer and one update per touch. A body with the active
 * bit reports touches inside its rectangle under its keyCode, and a body that also has bit
 * 0x01000000 is read as a pad whose touch direction holds one of keys 19 to 22. skipFully is also
 * checked for a stream that ends early.
 */
package com.dalravik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Before;
import org.junit.Test;

public class EngineTest {
    private final Engine engine = new Engine();

    @Before
    public void setUp() {
        engine.init(null);
    }

    /**
     * Each call sets one pointer and runs one update, so every touch is one frame of input state.
     */
    private void touch(float x, float y, int action) {
        engine.pointerCount = 1;
        engine.setPointer(0, x, y, 0L, action);
        engine.update();
    }

    @Test
    public void pressInsideBodyIsJustPressedOnceThenHeldAndReleaseLastsOneUpdate() {
        Body button = new Body();
        button.flags = 0x80000000;
        button.x = 10;
        button.y = 10;
        button.width = 40;
        button.height = 40;
        button.keyCode = 7;
        engine.addBody(button);

        touch(20, 20, 1);
        assertTrue(engine.justPressed(7));
        touch(20, 20, 1);
        assertTrue(engine.isDown(7));
        assertFalse(engine.justPressed(7));

        touch(20, 20, 2);
        assertTrue(engine.justReleased(7));
        engine.update();
        assertFalse(engine.justReleased(7));
        assertFalse(engine.isDown(7));

        touch(200, 200, 1);
        assertFalse(engine.isDown(7));
    }

    @Test
    public void padMapsTheTouchAngleToDirectionKeys() {
        Body pad = new Body();
        pad.flags = 0x81000000;
        pad.x = 100;
        pad.y = 100;
        pad.width = 50;
        pad.height = 50;
        engine.addBody(pad);

        // Touches 40 above, below, left and right of (100, 100) must each hold exactly one of keys
        // 19 to 22 in that order, the Android D-pad codes for up, down, left and right.
        float[][] touches = {{100, 60}, {100, 140}, {60, 100}, {140, 100}};
        for (int i = 0; i < touches.length; i++) {
            touch(touches[i][0], touches[i][1], 1);
            for (int key = 19; key <= 22; key++) {
                assertTrue("touch " + i + " key " + key, engine.isDown(key) == (key == 19 + i));
            }
        }
        // A move action (4) on the pad holds its direction as a press does.
        touch(100, 60, 4);
        assertTrue(engine.isDown(19));
    }

    /**
     * The timeout fails the test if skipFully keeps looping when the stream holds only 4 of the 10
     * bytes asked for.
     */
    @Test(timeout = 5000)
    public void skipPastTheEndOfTheStreamReturns() {
        Engine.skipFully(new ByteArrayInputStream(new byte[4]), 10);
    }
}

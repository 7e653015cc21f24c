/*
 * Steps from start-up, through phase 5 within five frames, to the title menu. It then counts the
 * input bodies whose keyCode lies in 7..11, expecting five, and checks the drawn surface at one
 * title item point.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import com.dalravik.Body;
import com.dalravik.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void loaderAndLogoLeadToTheTitleMenuWithItsButtonsDrawn() {
        Host host = new Host(false);
        host.stepUntil(() -> host.view.phase == 5, 5);
        host.toTitle();
        host.steps(5);

        Engine input = GameActivity.input;
        int found = 0;
        for (int i = 0; i < input.bodyCount; i++) {
            Body body = input.bodies[i];
            // The range is inclusive, so keyCodes 7, 8, 9, 10 and 11 all count toward the five
            // expected bodies.
            if (body.keyCode >= 7 && body.keyCode <= 11) {
                found++;
            }
        }
        assertEquals(5, found);
        Bitmap shot = host.snapshot();
        float[] item = host.toSurface(430, 71);
        // The canvas point (430, 71) is scaled to surface pixels and cast down to whole pixels;
        // opaque black there would mean the item was not drawn.
        assertNotEquals(0xFF000000, shot.getPixel((int) item[0], (int) item[1]));
    }
}

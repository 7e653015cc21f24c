/*
 * Replaces SurfaceView's holder under Robolectric with one whose canvas draws into the static
 * Bitmap surface. Host creates that Bitmap at screen size before calling the surface callbacks,
 * and snapshot() copies it, so the pixels the game draws can be read back.
 */
package com.dalrevan.ChiKuneDoLite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's surface: its holder locks a canvas that draws into one Bitmap of the screen size. */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {
    /**
     * Shared by every shadowed view, and null until Host assigns it; any lockCanvas before then
     * has no Bitmap to draw on.
     */
    static Bitmap surface;
    private final BitmapHolder bitmapHolder = new BitmapHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return bitmapHolder;
    }

    public static class BitmapHolder extends FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            // Each lock wraps the same Bitmap in a new Canvas, and the dirty-rect overload ignores
            // its rect, so every draw can reach the whole surface.
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        /**
         * There is nothing to post, because the pixels are already in the Bitmap.
         */
        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, surface.getWidth(), surface.getHeight());
        }
    }
}

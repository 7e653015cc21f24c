package com.dalrevan.ChiKuneDoLite;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Does the host's part for the game: builds the activity, gives it a surface, delivers touches. */
final class Host {
    final ActivityController<ChiKuneDo> controller;
    final ChiKuneDo activity;
    final GameActivity view;

    /** Builds and resumes the launcher activity and gives its view a surface of the display size. */
    Host(boolean startLoop) {
        // The host's media player plays every clip it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildActivity(ChiKuneDo.class).setup();
        activity = controller.get();
        view = activity.view;
        ShadowBitmapSurfaceView.surface =
                Bitmap.createBitmap(activity.screenWidth, activity.screenHeight, Bitmap.Config.ARGB_8888);
        SurfaceHolder holder = view.getHolder();
        if (startLoop) {
            view.surfaceCreated(holder);
        }
        view.surfaceChanged(holder, 0, activity.screenWidth, activity.screenHeight);
        idle();
    }

    /** Runs one frame of the game loop on this thread. */
    void step() {
        ((GameLoopThread) GameActivity.gameThread).step();
        idle();
    }

    /** Steps until the condition holds; fails after max frames. */
    void stepUntil(java.util.function.BooleanSupplier condition, int max) {
        for (int i = 0; i < max; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            step();
        }
        throw new AssertionError("not reached in " + max + " frames");
    }

    /** Steps until the title menu (phase 10, mode 20). */
    Host toTitle() {
        stepUntil(() -> view.phase == 10 && view.mode == 20, 600);
        return this;
    }

    /** From the title's "new game" through the story text to the move select. */
    Host toMoveSelect() {
        tap(380, 71);
        stepUntil(() -> view.phase == 400, 30);
        stepUntil(() -> view.phase == 30 && view.selectStep == 10, 200);
        return this;
    }

    void steps(int n) {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    static void idle() {
        ShadowLooper.shadowMainLooper().idle();
    }

    /** A touch event in surface pixels, delivered through the activity: DOWN, MOVE or UP. */
    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A touch at a canvas point (480x320), then one frame. */
    void touchAt(int action, float x, float y) {
        float[] at = toSurface(x, y);
        touch(action, at[0], at[1]);
        step();
    }

    /** A tap at a canvas point: down for one frame, then up for one. */
    void tap(float x, float y) {
        touchAt(MotionEvent.ACTION_DOWN, x, y);
        touchAt(MotionEvent.ACTION_UP, x, y);
    }

    /** The surface pixel of a 480x320 canvas point. */
    float[] toSurface(float x, float y) {
        return new float[] {x * activity.screenWidth / 480f, y * activity.screenHeight / 320f};
    }

    Bitmap snapshot() {
        synchronized (view) {
            return ShadowBitmapSurfaceView.surface.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}

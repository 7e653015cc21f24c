package com.dalrevan.ChiKuneDoLite;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * The launcher activity: holds the ad director, the screen size and the game view, and hands
 * touches and lifecycle changes to the view.
 */
public final class ChiKuneDo extends Activity {
    static ChiKuneDo instance;
    static AudioManager audioManager;
    AdManager director;
    int screenWidth;
    int screenHeight;
    GameActivity view;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Created on the UI thread, before the view copies it, so its handler uses this looper.
        director = new AdManager();
        RelativeLayout layout = new RelativeLayout(this);
        view = new GameActivity(this);
        layout.addView(view);
        setContentView(layout);
        director.init(this, layout);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        return view.handleTouch(event);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key asks the exit question, as updatePhase does after its last interstitial.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            view.setState(0);
            view.postUiTask();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected final void onPause() {
        super.onPause();
        // Before the first surfaceCreated the view must stay at state 1, which starts the loop.
        // Leaving the fight opens its pause menu (at once, or when the fight starts).
        if (view.gameState == 2) {
            view.setState(0);
            view.requestPauseMenu();
        }
    }

    @Override
    protected final void onResume() {
        super.onResume();
        if (view.gameState == 0) {
            view.setState(2);
        }
    }

    @Override
    protected final void onDestroy() {
        view.setState(3);
        super.onDestroy();
    }
}

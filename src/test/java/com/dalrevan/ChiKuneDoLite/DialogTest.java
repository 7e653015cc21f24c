/*
 * Drives the title's buy dialog and the back key's exit dialog through Host and Robolectric's
 * dialog shadows. Back sets gameState to 0 and asks the exit question; cancelling brings back
 * state 2, and the neutral button writes both save files, sets state 3 and finishes the activity.
 */
package com.dalrevan.ChiKuneDoLite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The buy dialog, reached from the title, and the exit dialog of the back key. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBitmapSurfaceView.class, qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogTest {
    @Test
    public void buyDialogOkConnectsThenBackAndBackReturnsAtOnce() {
        // The buy flow runs twice with a fresh Host each time: pass 0 taps the dialog's OK at x
        // 120, pass 1 its back button at x 360.
        for (int back = 0; back < 2; back++) {
            Host host = new Host(false).toTitle();
            GameActivity view = host.view;
            // New tapped, then held again while it grows: button 7 is down as it is confirmed.
            host.tap(380, 71);
            host.touchAt(MotionEvent.ACTION_DOWN, 380, 71);
            host.stepUntil(() -> view.phase == 700, 3);
            host.touchAt(MotionEvent.ACTION_UP, 380, 71);
            host.tap(back == 0 ? 120 : 360, 191);
            if (back == 0) {
                host.steps(8);
                // After OK the view must stay in phase 700 for eight frames with kills at 20, then
                // return to the title within six frames; in both passes no other activity may be
                // started.
                assertEquals(700, view.phase);
                assertEquals(20, view.kills);
            }
            host.stepUntil(() -> view.phase == 10 && view.titleMenu, back == 0 ? 6 : 2);
            assertNull(shadowOf(host.activity).getNextStartedActivity());
        }
    }

    @Test
    public void exitDialogCancelResumesAndOkSavesAndFinishes() {
        Host host = new Host(false).toTitle();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Host.idle();
        assertEquals(0, host.view.gameState);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
        // Cancelling is enough to resume: gameState goes back to 2 and the activity keeps running.
        dialog.cancel();
        Host.idle();
        assertEquals(2, host.view.gameState);
        assertFalse(host.activity.isFinishing());

        host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Host.idle();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button is the exit choice: it writes the settings file, whose length must
        // equal SaveData.records.length, and the progress file, then finishes the activity.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals(3, host.view.gameState);
        assertTrue(host.activity.isFinishing());
        File config = new File(host.activity.getFilesDir(), SaveData.FILE_NAME);
        assertEquals(SaveData.records.length, config.length());
        assertTrue(new File(host.activity.getFilesDir(), "game_save").exists());
    }
}

/*
 * Advances one frame of a touch-driven fighting game. When menuMode is set, update runs a menu
 * state machine keyed by menuState: title selection, a paged screen, options, help, credits,
 * download and fade transitions. Otherwise it runs gameplay keyed by gameState: fight input with
 * command matching, quit handling and demo skipping. The static singletons (input, sound, screen,
 * locale, downloader, demo) carry state between frames. Each screen clears and rebuilds the input
 * button list when it is entered, and later frames poll those button ids. Transitions are begun
 * with transition.start and then polled with isDone on later frames until they finish.
 */
package com.dalrevan.ChiKuneDoLite;

import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.dalravik.Body;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.Engine;
import com.dalravik.download.Downloader;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    static boolean stopped;
    public static int statusCode;
    public static int statusDetail;
    public static final int[] BUTTON_COLORS = {16711680, 16776960, 65280, 255};
    boolean started = false;
    byte continues = 3;
    /**
     * Download progress: 0 starts the download, 10 checks its status, 100 leaves the screen.
     */
    int downloadStep = 0;
    boolean menuSelected = false;
    boolean playing = false;
    /**
     * Starting stage; when SaveData.records[11] is positive it is replaced by that record minus
     * one as the stage starts.
     */
    int firstStage = 0;
    boolean menuDrawn;
    /**
     * Set to 100 when the stage starts above stage 0, otherwise 0.
     */
    int introDelay;
    int roundIndex;
    int hoverIndex;
    boolean dialogShown;
    /**
     * Frames left before an idle input buffer is cleared; reset to 6 whenever an input is stored.
     */
    int comboTimer;
    int comboLength;
    /**
     * Set to 20 when quit is pressed; the next fight frame sees 20 and leaves.
     */
    int quitTimer;
    int quitRequested;

    /**
     * Called once per frame. The menu half always returns after its switch, so both halves never
     * run in the same frame. Several states act on the frame after a value is set, so one click
     * can take a few frames to show its effect.
     */
    public final void update() {
        boolean menuMode = this.assetsLoaded;
        // Shared flag for "leave this screen now" in options and help, and "skip was forced" in
        // the demo; in the fight loop it is still 0 when it is used as the fallback of the
        // auto-repeat test.
        int triggered = 0;
        if (menuMode) {
            // The first touch anywhere moves from the waiting screen to the title menu.
            if (mode == 0) {
                if (input.anyJustPressed()) {
                    mode = 20;
                }
            } else if (mode != 60 && mode != 80 && mode != 90 && mode != 95 && mode != 100 && mode != 75 && mode != 40) {
                if (mode == 50) {
                    // Buttons 7 and 8 step the page down and up, clamped so that repeated clicks
                    // at an end only replay the sound.
                    if (input.justPressed(7)) {
                        introStep--;
                        if (introStep < 0) {
                            introStep = 0;
                        }
                        soundPlayer.playEffect(27);
                    }
                    if (input.justPressed(8)) {
                        introStep++;
                        if (introStep > 8) {
                            introStep = 8;
                        }
                        soundPlayer.playEffect(27);
                    }
                    // Button 10 returns to the title, showing ads again and clearing the
                    // selection.
                    if (input.justPressed(10)) {
                        controlPanel.loadMediumOnUi();
                        soundPlayer.playEffect(26);
                        mode = 20;
                        initMenuButtons();
                        hoverIndex = 0;
                        this.cursor = 0;
                        zoom = 1.0F;
                    }
                } else if (mode == 20) {
                    // A press only highlights an item; a release picks it and starts the growth
                    // animation. The break stops later items from overriding a release in the same
                    // frame.
                    if (finished) {
                        for (int item = 0; item < 4; item++) {
                            if (input.isDown(keyCodes[item])) {
                                this.cursor = item;
                                hoverIndex = this.cursor;
                                zoom = 1.05F;
                            }
                            if (input.isLongPressed(keyCodes[item])) {
                                this.cursor = item;
                                zoom = 1.05F;
                                soundPlayer.playEffect(26);
                                break;
                            }
                        }
                    } else {
                        for (int item = 0; item < 4; item++) {
                            if (input.isDown(keyCodes[item])) {
                                this.cursor = item;
                                hoverIndex = this.cursor;
                                zoom = 1.05F;
                            }
                            if (input.isLongPressed(keyCodes[item])) {
                                this.cursor = item;
                                zoom = 1.05F;
                                soundPlayer.playEffect(26);
                                break;
                            }
                        }
                    }
                    // The selected item grows until it reaches full size, then it is confirmed
                    int confirmed;
                    // From 1.05 the scale gains 0.05 per frame, so it reaches the 1.2 clamp after
                    // about three frames, and only then is the item confirmed.
                    if (zoom > 1.0F) {
                        zoom += 0.05F;
                        if (zoom >= 1.2F) {
                            zoom = 1.2F;
                            confirmed = 1;
                        } else {
                            confirmed = 0;
                        }
                    } else {
                        confirmed = 0;
                    }
                    if (confirmed == 1) {
                        menuSelected = true;
                        if (finished) {
                            int cursor = this.cursor;
                            // Maps the cursor to a menu action; the cursor loop only yields 0 to
                            // 3, which map to themselves, for example cursor 2 gives choice 2 and
                            // opens options.
                            int choice = (new int[]{0, 1, 2, 3, 4, 5, 7, 6, 0})[cursor];
                            if (choice == 0) {
                                closeMenu();
                                mode = 80;
                                firstStage = 0;
                                // Holding button 7 as the first item is confirmed starts a special
                                // match instead: character 4, a new Fighter with 2000 hp,
                                // phase 700, and the extended menu switched off.
                                if (input.isDown(7)) {
                                    cardIndex[0] = 4;
                                    finished = false;
                                    keyMap[1] = 0;
                                    firstStage = 0;
                                    fighters = new SpriteTemplate();
                                    fighters.frameA = new ActorState();
                                    fighters.frameA.health = 2000;
                                    roundIndex = 0;
                                    actionTimer.mode = 10;
                                    phase = 700;
                                    playing = true;
                                    switchScreen(8, false);
                                }
                            } else if (choice == 1) {
                                closeMenu();
                                mode = 80;
                                firstStage = 1;
                            } else if (choice == 2) {
                                closeMenu();
                                readVolume();
                                mode = 75;
                            } else if (choice == 3) {
                                closeMenu();
                                this.connectState = 0;
                                zoom = 1.0F;
                                menuDrawn = false;
                                // Help screen setup: the button list is cleared, and buttons 7 and
                                // 8 are placed at bottom corners mirrored about the screen edges,
                                // at x 91 and fullWidth - 91.
                                Body button = new Body();
                                input.reset();
                                input.pointerCount = 0;
                                input.clearState();
                                button.reset();
                                button.flags = -2146435072;
                                button.keyCode = 7;
                                button.x = 91;
                                button.y = Screen.designHeight - 47;
                                button.width = 101;
                                button.height = 45;
                                input.addBody(button);
                                button.flags = -2146435072;
                                button.keyCode = 8;
                                button.x = Screen.designWidth - 91;
                                button.y = Screen.designHeight - 47;
                                button.width = 101;
                                button.height = 45;
                                input.addBody(button);
                                mode = 90;
                            }
                        } else if (this.cursor == 0) {
                            controlPanel.retryBanner();
                            quitRequested = 0;
                            buildPauseMenu();
                            switchScreen(8, false);
                        } else if (this.cursor == 1) {
                            controlPanel.retryBanner();
                            mode = 50;
                            introStep = 0;
                            menuDrawn = false;
                            // Paged screen buttons sit at the right edge: 7 near the top, 8 below
                            // it, and 10 at the bottom.
                            Body button = new Body();
                            input.reset();
                            input.pointerCount = 0;
                            input.clearState();
                            button.reset();
                            button.flags = -2146435072;
                            button.keyCode = 7;
                            button.x = Screen.designWidth - 55;
                            button.y = 52;
                            button.width = 50;
                            button.height = 42;
                            input.addBody(button);
                            button.flags = -2146435072;
                            button.keyCode = 8;
                            button.x = Screen.designWidth - 55;
                            button.y = 196;
                            button.width = 50;
                            button.height = 42;
                            input.addBody(button);
                            button.flags = -2146435072;
                            button.keyCode = 10;
                            button.x = Screen.designWidth - 55;
                            button.y = Screen.designHeight - 44;
                            button.width = 50;
                            button.height = 45;
                            input.addBody(button);
                        } else if (this.cursor == 2) {
                            controlPanel.retryBanner();
                            readVolume();
                            mode = 75;
                        } else if (this.cursor == 3) {
                            controlPanel.retryBanner();
                            controlPanel.loadBanner();
                            quitRequested = 0;
                            mode = 83;
                        } else if (this.cursor == 5) {
                            controlPanel.retryBanner();
                            controlPanel.loadBanner();
                            mode = 83;
                        }
                    }
                }
            }
            switch (mode) {
                case 60:
                    return;
                // Stops play and waits for the running transition to finish (state 85), then five
                // wait frames (state 86), then starts demo playback as phase 3000.
                case 61:
                    playing = false;
                    mode = 85;
                    return;
                case 75:
                    {
                        // Options flow: 0 builds the screen and goes to 10; at 10, button 11 saves
                        // and goes to 90, button 12 goes to 80; 80 restores and goes to 95; 90 and
                        // 95 grow a button and then go to 100, which resumes music and exits.
                        int step = hitCount;
                        if (step != 0) {
                            if (step != 10) {
                                if (step != 80) {
                                    if (step != 90) {
                                        if (step != 95) {
                                            if (step == 100) {
                                                soundPlayer.play(musicTrack, true);
                                                controlPanel.retryBanner();
                                                triggered = 1;
                                            }
                                        } else {
                                            scaleFactors[1] += 0.2F;
                                            if (scaleFactors[1] > 1.5F) {
                                                hitCount = 100;
                                            }
                                        }
                                    } else {
                                        // After the confirm animation, resources are unloaded and
                                        // sprites 0 to 5 and every sheet are set to null, so
                                        // nothing loaded under the old settings is kept.
                                        scaleFactors[0] += 0.2F;
                                        if (scaleFactors[0] > 1.5F) {
                                            hitCount = 100;
                                            releaseResources(0);
                                            for (int index = 0; index < 6; index++) {
                                                ImageRenderer.imageBundles[index] = null;
                                            }
                                            for (int index = 0; index < ImageRenderer.pakBundles.length; index++) {
                                                ImageRenderer.pakBundles[index] = null;
                                            }
                                        }
                                    }
                                } else {
                                    // Cancelled: restore the settings saved on entry
                                    hitCount = 95;
                                    // Sound and language are put back to the values saved for this
                                    // visit, and the music is stopped if sound was off.
                                    isFirstStage = fastForward;
                                    if (!isFirstStage) {
                                        soundPlayer.stopAll();
                                        soundPlayer.setEnabled(false);
                                    } else {
                                        soundPlayer.setEnabled(true);
                                    }
                                    localeManager.setLocale(hitCount2);
                                }
                            } else if (input.justPressed(11)) {
                                // Settings are saved before the animation starts, and the screen
                                // text follows the language that was chosen: applyLocale(true)
                                // only for language 0.
                                startGameThread();
                                hitCount = 90;
                                soundPlayer.playEffect(26);
                                if (LocaleManager.localeId == 0) {
                                    canvas.measureFont(true);
                                } else {
                                    canvas.measureFont(false);
                                }
                            } else if (input.justPressed(12)) {
                                hitCount = 80;
                                soundPlayer.playEffect(27);
                            } else {
                                if (finished) {
                                    for (int index = 0; index < 3; index++) {
                                        if (input.justPressed(index + 29)) {
                                            comboMultiplier = index;
                                        }
                                    }
                                }
                                // Button 13 selects language 1 and button 14 selects language 0;
                                // the change is live at once and is undone only by cancel.
                                if (input.justPressed(13)) {
                                    soundPlayer.playEffect(30);
                                    localeManager.setLocale(1);
                                }
                                if (input.justPressed(14)) {
                                    soundPlayer.playEffect(30);
                                    localeManager.setLocale(0);
                                }
                                // If both sound buttons register in one frame, "off" wins because
                                // it is checked second.
                                if (input.justPressed(9) || input.justPressed(10)) {
                                    if (input.justPressed(9)) {
                                        isFirstStage = true;
                                    }
                                    if (input.justPressed(10)) {
                                        isFirstStage = false;
                                    }
                                    if (!isFirstStage) {
                                        soundPlayer.stopAll();
                                        soundPlayer.setEnabled(false);
                                    } else {
                                        soundPlayer.setEnabled(true);
                                        soundPlayer.play(musicTrack, true);
                                    }
                                }
                            }
                        } else {
                            // Builds the options layout: sound on/off (9, 10) on row y 79, control
                            // type (29 to 31, at x 204, 289 and 374) on row 137, language (13, 14)
                            // on row 192, and confirm and cancel (11, 12) at y 290. Confirm and
                            // cancel use a different flags value from the option toggles.
                            hitCount = 10;
                            menuDrawn = false;
                            Body button = new Body();
                            input.reset();
                            input.pointerCount = 0;
                            input.clearState();
                            button.reset();
                            button.flags = Integer.MIN_VALUE;
                            button.keyCode = 9;
                            button.x = 204;
                            button.y = 79;
                            button.width = 80;
                            button.height = 30;
                            input.addBody(button);
                            button.flags = Integer.MIN_VALUE;
                            button.keyCode = 10;
                            button.x = 289;
                            button.y = 79;
                            button.width = 80;
                            button.height = 30;
                            input.addBody(button);
                            button.flags = Integer.MIN_VALUE;
                            button.keyCode = 13;
                            button.x = 204;
                            button.y = 192;
                            button.width = 80;
                            button.height = 30;
                            input.addBody(button);
                            button.flags = Integer.MIN_VALUE;
                            button.keyCode = 14;
                            button.x = 289;
                            button.y = 192;
                            button.width = 80;
                            button.height = 30;
                            input.addBody(button);
                            button.flags = -2146435072;
                            button.keyCode = 11;
                            button.x = 66;
                            button.y = 290;
                            button.width = 50;
                            button.height = 30;
                            input.addBody(button);
                            button.flags = -2146435072;
                            button.keyCode = 12;
                            button.x = 419;
                            button.y = 290;
                            button.width = 50;
                            button.height = 30;
                            input.addBody(button);
                            for (int index = 0; index < 3; index++) {
                                button.flags = Integer.MIN_VALUE;
                                button.keyCode = index + 29;
                                button.x = index * 85 + 204;
                                button.y = 137;
                                button.width = 80;
                                button.height = 30;
                                input.addBody(button);
                            }
                            soundPlayer.play(musicTrack, true);
                        }
                        // On leaving options, the extended menu goes straight to phase 10; the
                        // standard one returns to the title with ads shown.
                        if (triggered == 1) {
                            if (finished) {
                                switchScreen(1, true);
                                phase = 10;
                                return;
                            }
                            controlPanel.loadMediumOnUi();
                            mode = 20;
                            zoom = 1.0F;
                            initMenuButtons();
                            return;
                        }
                        break;
                    }
                // Fade out, then start the stage. For example, if records[11] is 3, play begins at
                // stage 2 with introDelay 100.
                case 80:
                    actionTimer.startWithFrame(17, 1);
                    mode = 81;
                    return;
                case 81:
                    if (actionTimer.update()) {
                        if (SaveData.records[11] > 0) {
                            firstStage = SaveData.records[11] - 1;
                        }
                        introDelay = 0;
                        phase = 400;
                        if (firstStage > 0) {
                            introDelay = 100;
                        }
                        beginStage();
                        playing = true;
                        switchScreen(8, false);
                        return;
                    }
                    break;
                // Fade out, then leave the menu for phase 10 with play stopped.
                case 83:
                    actionTimer.startWithFrame(17, 1);
                    mode = 84;
                    return;
                case 84:
                    if (actionTimer.update()) {
                        playing = false;
                        switchScreen(1, true);
                        phase = 10;
                        return;
                    }
                    break;
                case 85:
                    if (actionTimer.update()) {
                        mode = 86;
                        nextState = 5;
                        return;
                    }
                    break;
                case 86:
                    if (!tickWait()) {
                        phase = 3000;
                        switchScreen(8, false);
                        return;
                    }
                    break;
                case 90:
                    {
                        // Help flow: 0 sets a 3-frame wait; at 10, once the wait ends, button 8
                        // picks choice 1; 11 grows menuScale from 1.0 by 0.05 until 1.2 (four
                        // frames); choice 1 then exits through 100, any other choice waits 30
                        // frames in 20 before exiting.
                        int helpStep = this.connectState;
                        if (helpStep != 0) {
                            if (helpStep != 20) {
                                if (helpStep != 100) {
                                    switch (helpStep) {
                                        case 10:
                                            if (!tickWait() && input.justPressed(8)) {
                                                buyChoice = 1;
                                                zoom = 1.0F;
                                                this.connectState = 11;
                                                soundPlayer.playEffect(26);
                                            }
                                            break;
                                        case 11:
                                            zoom += 0.05F;
                                            if (zoom >= 1.2F) {
                                                zoom = 1.0F;
                                                if (buyChoice == 1) {
                                                    this.connectState = 100;
                                                } else {
                                                    this.connectState = 20;
                                                    nextState = 30;
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    triggered = 1;
                                }
                            } else if (!tickWait()) {
                                triggered = 1;
                            }
                        } else {
                            nextState = 3;
                            this.connectState = 10;
                        }
                        if (triggered == 1) {
                            switchScreen(1, true);
                            return;
                        }
                        break;
                    }
                case 95:
                    // Credits stay up until updateCredits returns true.
                    if (updateTitleMenu()) {
                        switchScreen(1, true);
                        return;
                    }
                    break;
                case 100:
                    {
                        // Download: 0 posts message 8, starts the downloader and posts 11; 10
                        // posts 12 only when Downloader.status() is 1, then moves on either way;
                        // 100 switches mode.
                        int step = downloadStep;
                        int finished;
                        if (step != 0) {
                            if (step != 10) {
                                if (step == 100) {
                                    finished = 1;
                                } else {
                                    finished = 0;
                                }
                            } else {
                                if (Downloader.getResult() == 1) {
                                    uiHandler.sendEmptyMessage(12);
                                }
                                downloadStep = 100;
                                finished = 0;
                            }
                        } else {
                            uiHandler.sendEmptyMessage(8);
                            downloader.downloadAll();
                            uiHandler.sendEmptyMessage(11);
                            downloadStep = 10;
                            finished = 0;
                        }
                        if (finished == 1) {
                            switchScreen(8, false);
                        }
                        break;
                    }
                default:
                    break;
            }
            // Menu mode never falls into the gameplay code.
            return;
        }
        if (!paused && !dialogShown) {
            if (phase == 0) {
                return;
            }
            if (phase == 20) {
                // The quit click sets quitTimer to 20, so the switch back to mode 1 happens on the
                // following frame.
                if (quitTimer == 20) {
                    quitTimer = 0;
                    switchScreen(1, false);
                    return;
                }
                if (!input.justPressed(1) && !input.justPressed(17)) {
                    ActorState player = fighters.frameA;
                    // Fighter input is read only while state bit 0x10000 and flag bit 1 are both
                    // clear.
                    if ((player.flags & 0x10000) == 0 && (player.stateFlags & 1) == 0) {
                        // Direction pressed this frame, relative to the side the opponent stands on
                        guardState = 0;
                        if (!input.isDown(21) && !input.isDown(11)) {
                            if (input.isDown(22) || input.isDown(13)) {
                                if (fighters.frameB.facing == 0) {
                                    guardState = 1;
                                } else {
                                    guardState = 2;
                                }
                            }
                        } else if (fighters.frameB.facing == 1) {
                            guardState = 1;
                        } else {
                            guardState = 2;
                        }
                        if (!input.isDown(19) && !input.isDown(9)) {
                            if (input.isDown(20) || input.isDown(15)) {
                                guardState = 8;
                            }
                        } else {
                            guardState = 4;
                        }
                        // These checks run after the directions and override them. For example,
                        // holding 21 with 18 yields 16, and 7 beats 18.
                        if (input.isDown(18)) {
                            guardState = 16;
                        }
                        if (input.isDown(7)) {
                            guardState = 32;
                        }
                        if (input.isDown(14)) {
                            guardState = 64;
                        }
                        // Command matching and the fallback moves are skipped while state bit
                        // 0x800000 or 0x8000000 is set.
                        if ((player.flags & 0x800000) == 0 && (player.flags & 0x8000000) == 0) {
                            int comboResult = -1;
                            matchCombo: {
                                if ((player.flags & 0x460000) == 0) {
                                    // The timer falls once per frame while the buffer holds
                                    // anything.
                                    if (comboLength > 0) {
                                        comboTimer--;
                                    }
                                    // A held button is stored again every frame: the timer is
                                    // reset to 6 on the frame it is stored and drops to 5 on the
                                    // next frame, which passes this test.
                                    if (guardState > 0 && (comboTimer <= 5 || comboLength == 0)) {
                                        if (comboLength < 3) {
                                            this.stageArr[comboLength] = guardState;
                                            comboLength++;
                                        } else {
                                            for (int index = 0; index < this.stageArr.length - 1; index++) {
                                                this.stageArr[index] = this.stageArr[index + 1];
                                            }
                                            this.stageArr[2] = guardState;
                                        }
                                        comboTimer = 6;
                                    } else if (comboTimer <= 2) {
                                        // With no input, the timer falls from 6 to 2 over four
                                        // idle frames, and then the sequence is thrown away.
                                        comboTimer = 6;
                                        comboLength = 0;
                                        for (int index = 0; index < 3; index++) {
                                            this.stageArr[index] = 0;
                                        }
                                    }
                                    // Look for a command of the fighter whose input sequence the buffer holds
                                    if (comboLength > 1) {
                                        int matched = 0;
                                        int commandLength = 0;
                                        for (int command = 0; command < patternTable[cardIndex[0] - 1].length; command++) {
                                            for (int start = 0; start < 3; start++) {
                                                commandLength = patternTable[cardIndex[0] - 1][command].length;
                                                matched = 1;
                                                for (int pos = 2; pos < commandLength; pos++) {
                                                    if (this.stageArr[start] == patternTable[cardIndex[0] - 1][command][pos]) {
                                                        for (int offset = 1; offset < 5; offset++) {
                                                            int bufferIndex = start + offset;
                                                            if (bufferIndex >= 3) {
                                                                break;
                                                            }
                                                            int commandIndex = pos + offset;
                                                            if (commandIndex >= commandLength || this.stageArr[bufferIndex] != patternTable[cardIndex[0] - 1][command][commandIndex]) {
                                                                break;
                                                            }
                                                            matched++;
                                                        }
                                                    }
                                                    // matched is not reset between sequence positions,
                                                    // so the counts from different positions for the
                                                    // same start add together.
                                                    if (matched >= commandLength - 2) {
                                                        break;
                                                    }
                                                }
                                                if (matched >= commandLength - 2) {
                                                    break;
                                                }
                                            }
                                            if (matched != 0 && matched == commandLength - 2) {
                                                if (patternTable[cardIndex[0] - 1][command][0] > 0) {
                                                    setAction(player, patternTable[cardIndex[0] - 1][command][1]);
                                                }
                                                comboLength = 0;
                                                comboTimer = 6;
                                                // comboResult doubles as the loop index and ends at
                                                // 3, which is not negative, so a matched command
                                                // skips the guard, jump and move handling for this
                                                // frame.
                                                for (comboResult = 0; comboResult < 3; comboResult++) {
                                                    this.stageArr[comboResult] = 0;
                                                }
                                                break matchCombo;
                                            }
                                        }
                                    }
                                    // No command matched, so this frame falls back to guard, jump
                                    // and move handling; comboResult also stays -1 when state bits
                                    // 0x460000 blocked matching.
                                    comboResult = -1;
                                }
                            }
                            if (comboResult < 0) {
                                if (comboResult == -1 && (player.flags & 0x4e0000) == 0) {
                                    // Guard is updated only while none of the state bits in
                                    // 0x4e0000 are set.
                                    setBlockPose(player);
                                }
                                if ((player.flags & 0x460000) == 0) {
                                    player.flags &= Engine.invert(589824);
                                    // The combined jumps are tested before the plain jump, because
                                    // 19 alone would otherwise catch both; each jump ends the
                                    // frame.
                                    if (input.isDown(21) && input.isDown(19)) {
                                        startKnockdown(player, player.jumpHeight, 1);
                                        return;
                                    }
                                    if (input.isDown(22) && input.isDown(19)) {
                                        startKnockdown(player, player.jumpHeight, 2);
                                        return;
                                    }
                                    if (input.isDown(19)) {
                                        startKnockdown(player, player.jumpHeight, 0);
                                        return;
                                    }
                                }
                                if ((player.flags & 0x460000) == 0) {
                                    updateMovement(player);
                                }
                                if ((player.flags & 0x460000) != 0) {
                                    // While any of the state bits 0x460000 is set, holding button
                                    // 12 repeats action 10 every frame.
                                    if (input.isDown(12)) {
                                        setAction(player, 10);
                                        return;
                                    }
                                } else {
                                    Engine touch = input;
                                    // Otherwise action 10 auto-repeats while 12 is held: it fires
                                    // on hold frame 1 and then on 6, 9, 12 and so on; frames 4 and
                                    // 5 are skipped because they are not multiples of 3.
                                    if ((touch.repeatCounts[12] == 1 || touch.repeatCounts[12] > 3 && touch.repeatCounts[12] % 3 == 0 ? 1 : triggered) != 0) {
                                        setAction(player, 10);
                                        return;
                                    }
                                }
                                // Releasing button 7 performs action 20, but only while none of
                                // the state bits 0x460000 is set.
                                if ((player.flags & 0x460000) == 0 && input.isLongPressed(7)) {
                                    setAction(player, 20);
                                }
                            }
                        }
                    }
                    return;
                }
                // Button 1 or 17 asks to quit: the sound plays now, and the exit happens on the
                // next frame through quitTimer.
                quitRequested = 1;
                soundPlayer.playEffect(26);
                quitTimer = 20;
                return;
            }
            // Of these tests only the last one matters, so only phase 3000 enters demo
            // handling.
            if (phase != 300 && phase != 2000 && phase == 3000) {
                DialogueRenderer current = battle;
                // While flag 0x1000000 is set, demo input and the time limit are both ignored.
                if ((current.stateFlags & 0x1000000) == 0) {
                    int skip;
                    // Direction presses are read from DemoPlayer.input and only mark a skip;
                    // clicks of 12, 7, 1 or 23 there, or 16 on the game's own input, also set
                    // triggered. While flag 0x400 is set, input cannot skip at all.
                    if ((current.stateFlags & 0x400) == 0) {
                        skip = !DialogueRenderer.engine.isDown(19) && !DialogueRenderer.engine.isDown(9) ? 0 : 1;
                        if (DialogueRenderer.engine.isDown(20) || DialogueRenderer.engine.isDown(15)) {
                            skip = 1;
                        }
                        if (DialogueRenderer.engine.isDown(21) || DialogueRenderer.engine.isDown(11)) {
                            skip = 1;
                        }
                        if (DialogueRenderer.engine.isDown(22) || DialogueRenderer.engine.isDown(13)) {
                            skip = 1;
                        }
                        if (DialogueRenderer.engine.justPressed(12) || DialogueRenderer.engine.justPressed(7) || DialogueRenderer.engine.justPressed(1) || DialogueRenderer.engine.justPressed(23) || input.justPressed(16)) {
                            skip = 1;
                            triggered = 1;
                        }
                    } else {
                        skip = 0;
                    }
                    // elapsed counts one per frame up to timeLimit and then forces a skip. For
                    // example, with timeLimit 300 the skip happens on the 301st frame; a limit of
                    // 0 turns this off.
                    if (current.startTick > 0L) {
                        if (current.lastTick >= current.startTick) {
                            skip = 1;
                            triggered = 1;
                        } else {
                            current.lastTick += 1L;
                        }
                    }
                    // A skip only sets flag 0x20000 for the demo player to act on; a forced skip
                    // also sets 0x8000000, but only when 0x4000000 or 0x10000000 is already set.
                    if (skip == 1) {
                        current.stateFlags |= 0x20000;
                    }
                    if ((current.stateFlags & 0x4000000) != 0 && triggered == 1) {
                        current.stateFlags |= 0x8000000;
                    }
                    if ((current.stateFlags & 0x10000000) != 0 && triggered == 1) {
                        current.stateFlags |= 0x8000000;
                    }
                }
            }
            return;
        }
    }
}

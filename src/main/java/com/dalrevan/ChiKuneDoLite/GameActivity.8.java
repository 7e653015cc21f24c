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
import com.dalravik.ButtonDef;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.TouchInput;
import com.dalravik.download.Downloader;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    static boolean stopped;
    /**
     * While set, the gameplay half of update does nothing, and so does dialogShown; the menu half
     * does not check it.
     */
    public static boolean isPaused;
    /**
     * Music track passed to playMusic when the options screen opens, when sound is switched back
     * on, and when options are left.
     */
    static byte bgmTrack = 18;
    public static int statusCode;
    public static int statusDetail;
    /**
     * These helpers are static, so every GameActivity instance shares the same input, sound,
     * screen, locale, downloader and demo state.
     */
    static LocaleManager locale = new LocaleManager();
    static Downloader downloader = new Downloader();
    public static final int[] BUTTON_COLORS = {16711680, 16776960, 65280, 255};
    static SoundPlayer sound = new SoundPlayer();
    static TouchInput input = new TouchInput();
    static Screen screen = new Screen();
    static DemoPlayer demo = new DemoPlayer();
    /**
     * Countdown used by tickWait; it is set to 3, 5 or 30 just before states that poll tickWait,
     * and those states move on once tickWait returns false.
     */
    int waitTimer;
    boolean started = false;
    int frameCount = 0;
    public int frameDelay = 150;
    /**
     * Receives the empty messages 8, 11 and 12 sent by the download state.
     */
    private Handler uiHandler = new RetryHandler(this);
    byte continues = 3;
    /**
     * Download progress: 0 starts the download, 10 checks its status, 100 leaves the screen.
     */
    int downloadStep = 0;
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Options sub-state: 0 builds the buttons, 10 takes input, 80 cancels, 90 and 95 animate
     * confirm or cancel, 100 leaves the screen.
     */
    int optionsStep = 0;
    /**
     * Sound and language values that are put back when the options screen is cancelled.
     */
    boolean savedSoundOn = false;
    int savedLanguage = 0;
    /**
     * Growth scales for the confirm (index 0) and cancel (index 1) buttons; each grows by 0.2 per
     * frame until past 1.5, so from 1.0 it takes three frames (1.2, 1.4, 1.6).
     */
    float[] buttonScale = {1.0F, 1.0F};
    /**
     * Set to 0, 1 or 2 by option buttons 29 to 31, and only while extendedMenu is set.
     */
    int controlType = 1;
    Transition transition = new Transition();
    /**
     * Gameplay state: 0 idles, 20 is the fight loop, 3000 is demo playback; 10, 400 and 700 are
     * also assigned here.
     */
    private int gameState = 0;
    boolean menuSelected = false;
    byte[] options = {1, 0, 0, 3, 1, 2, 0, 0};
    boolean playing = false;
    boolean soundOn = true;
    boolean menuMode = false;
    Match match = new Match();
    /**
     * characterIds[0] - 1 indexes commandTable, so it must be at least 1 while fighting.
     */
    int[] characterIds = new int[2];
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
    /**
     * Selects the alternate title layout, where the cursor is mapped through a choice table and
     * leaving options goes to gameState 10.
     */
    boolean extendedMenu;
    /**
     * Menu screen code: 0 waits for a touch, 20 is the title, 50 the paged screen, 75 options,
     * 80/81 and 83/84 transitions, 85/86 the wait before the demo, 90 help, 95 credits, 100
     * download.
     */
    int menuState;
    /**
     * Page shown on the paged screen, kept within 0 to 8.
     */
    int menuPage;
    int menuCursor;
    int hoverIndex;
    /**
     * Only the first four ids are polled on the title screen.
     */
    final int[] menuButtonIds;
    /**
     * Title selection grows from 1.05 to 1.2 and confirms the item; 1.0 means nothing is selected.
     * The help screen reuses it for its own animation.
     */
    float menuScale;
    int helpStep;
    int helpChoice;
    boolean dialogShown;
    /**
     * Single command from this frame's buttons: 1 or 2 for a horizontal direction relative to the
     * opponent, 4 and 8 for the two vertical pairs, then 16, 32 or 64; a later check overrides an
     * earlier one.
     */
    int inputCommand;
    /**
     * Frames left before an idle input buffer is cleared; reset to 6 whenever an input is stored.
     */
    int comboTimer;
    int comboLength;
    /**
     * Last three commands, oldest first; only indexes 0 to 2 are read or written.
     */
    int[] comboBuffer;
    /**
     * Indexed [character - 1][command]; entry 0 enables the command when positive, entry 1 is the
     * action passed to doAction, and entries from 2 on are the input sequence to match.
     */
    final int[][][] commandTable;
    /**
     * Set to 20 when quit is pressed; the next fight frame sees 20 and leaves.
     */
    int quitTimer;
    int quitRequested;
    /**
     * Never assigned in this class body, yet the menu states call it without a null check, so it
     * must be set before update reaches them.
     */
    AdManager adManager;

    /**
     * Called once per frame. The menu half always returns after its switch, so both halves never
     * run in the same frame. Several states act on the frame after a value is set, so one click
     * can take a few frames to show its effect.
     */
    public final void update() {
        boolean menuMode = this.menuMode;
        // Shared flag for "leave this screen now" in options and help, and "skip was forced" in
        // the demo; in the fight loop it is still 0 when it is used as the fallback of the
        // auto-repeat test.
        int triggered = 0;
        if (menuMode) {
            // The first touch anywhere moves from the waiting screen to the title menu.
            if (menuState == 0) {
                if (input.anyTouched()) {
                    menuState = 20;
                }
            } else if (menuState != 60 && menuState != 80 && menuState != 90 && menuState != 95 && menuState != 100 && menuState != 75 && menuState != 40) {
                if (menuState == 50) {
                    // Buttons 7 and 8 step the page down and up, clamped so that repeated clicks
                    // at an end only replay the sound.
                    if (input.isClicked(7)) {
                        menuPage--;
                        if (menuPage < 0) {
                            menuPage = 0;
                        }
                        sound.playEffect(27);
                    }
                    if (input.isClicked(8)) {
                        menuPage++;
                        if (menuPage > 8) {
                            menuPage = 8;
                        }
                        sound.playEffect(27);
                    }
                    // Button 10 returns to the title, showing ads again and clearing the
                    // selection.
                    if (input.isClicked(10)) {
                        adManager.show();
                        sound.playEffect(26);
                        menuState = 20;
                        resetTitle();
                        hoverIndex = 0;
                        this.menuCursor = 0;
                        menuScale = 1.0F;
                    }
                } else if (menuState == 20) {
                    // A press only highlights an item; a release picks it and starts the growth
                    // animation. The break stops later items from overriding a release in the same
                    // frame.
                    if (extendedMenu) {
                        for (int item = 0; item < 4; item++) {
                            if (input.isPressed(menuButtonIds[item])) {
                                this.menuCursor = item;
                                hoverIndex = this.menuCursor;
                                menuScale = 1.05F;
                            }
                            if (input.isReleased(menuButtonIds[item])) {
                                this.menuCursor = item;
                                menuScale = 1.05F;
                                sound.playEffect(26);
                                break;
                            }
                        }
                    } else {
                        for (int item = 0; item < 4; item++) {
                            if (input.isPressed(menuButtonIds[item])) {
                                this.menuCursor = item;
                                hoverIndex = this.menuCursor;
                                menuScale = 1.05F;
                            }
                            if (input.isReleased(menuButtonIds[item])) {
                                this.menuCursor = item;
                                menuScale = 1.05F;
                                sound.playEffect(26);
                                break;
                            }
                        }
                    }
                    // The selected item grows until it reaches full size, then it is confirmed
                    int confirmed;
                    // From 1.05 the scale gains 0.05 per frame, so it reaches the 1.2 clamp after
                    // about three frames, and only then is the item confirmed.
                    if (menuScale > 1.0F) {
                        menuScale += 0.05F;
                        if (menuScale >= 1.2F) {
                            menuScale = 1.2F;
                            confirmed = 1;
                        } else {
                            confirmed = 0;
                        }
                    } else {
                        confirmed = 0;
                    }
                    if (confirmed == 1) {
                        menuSelected = true;
                        if (extendedMenu) {
                            int cursor = this.menuCursor;
                            // Maps the cursor to a menu action; the cursor loop only yields 0 to
                            // 3, which map to themselves, for example cursor 2 gives choice 2 and
                            // opens options.
                            int choice = (new int[]{0, 1, 2, 3, 4, 5, 7, 6, 0})[cursor];
                            if (choice == 0) {
                                closeMenu();
                                menuState = 80;
                                firstStage = 0;
                                // Holding button 7 as the first item is confirmed starts a special
                                // match instead: character 4, a new Fighter with 2000 hp,
                                // gameState 700, and the extended menu switched off.
                                if (input.isPressed(7)) {
                                    characterIds[0] = 4;
                                    extendedMenu = false;
                                    options[1] = 0;
                                    firstStage = 0;
                                    match = new Match();
                                    match.player = new Fighter();
                                    match.player.hp = 2000;
                                    roundIndex = 0;
                                    transition.speed = 10;
                                    gameState = 700;
                                    playing = true;
                                    switchMode(8, false);
                                }
                            } else if (choice == 1) {
                                closeMenu();
                                menuState = 80;
                                firstStage = 1;
                            } else if (choice == 2) {
                                closeMenu();
                                openOptions();
                                menuState = 75;
                            } else if (choice == 3) {
                                closeMenu();
                                this.helpStep = 0;
                                menuScale = 1.0F;
                                menuDrawn = false;
                                // Help screen setup: the button list is cleared, and buttons 7 and
                                // 8 are placed at bottom corners mirrored about the screen edges,
                                // at x 91 and fullWidth - 91.
                                ButtonDef button = new ButtonDef();
                                input.clearButtons();
                                input.selected = 0;
                                input.reset();
                                button.reset();
                                button.flags = -2146435072;
                                button.id = 7;
                                button.x = 91;
                                button.y = Screen.fullHeight - 47;
                                button.width = 101;
                                button.height = 45;
                                input.addButton(button);
                                button.flags = -2146435072;
                                button.id = 8;
                                button.x = Screen.fullWidth - 91;
                                button.y = Screen.fullHeight - 47;
                                button.width = 101;
                                button.height = 45;
                                input.addButton(button);
                                menuState = 90;
                            }
                        } else if (this.menuCursor == 0) {
                            adManager.hide();
                            quitRequested = 0;
                            startGame();
                            switchMode(8, false);
                        } else if (this.menuCursor == 1) {
                            adManager.hide();
                            menuState = 50;
                            menuPage = 0;
                            menuDrawn = false;
                            // Paged screen buttons sit at the right edge: 7 near the top, 8 below
                            // it, and 10 at the bottom.
                            ButtonDef button = new ButtonDef();
                            input.clearButtons();
                            input.selected = 0;
                            input.reset();
                            button.reset();
                            button.flags = -2146435072;
                            button.id = 7;
                            button.x = Screen.width - 55;
                            button.y = 52;
                            button.width = 50;
                            button.height = 42;
                            input.addButton(button);
                            button.flags = -2146435072;
                            button.id = 8;
                            button.x = Screen.width - 55;
                            button.y = 196;
                            button.width = 50;
                            button.height = 42;
                            input.addButton(button);
                            button.flags = -2146435072;
                            button.id = 10;
                            button.x = Screen.width - 55;
                            button.y = Screen.height - 44;
                            button.width = 50;
                            button.height = 45;
                            input.addButton(button);
                        } else if (this.menuCursor == 2) {
                            adManager.hide();
                            openOptions();
                            menuState = 75;
                        } else if (this.menuCursor == 3) {
                            adManager.hide();
                            adManager.refresh();
                            quitRequested = 0;
                            menuState = 83;
                        } else if (this.menuCursor == 5) {
                            adManager.hide();
                            adManager.refresh();
                            menuState = 83;
                        }
                    }
                }
            }
            switch (menuState) {
                case 60:
                    return;
                // Stops play and waits for the running transition to finish (state 85), then five
                // wait frames (state 86), then starts demo playback as gameState 3000.
                case 61:
                    playing = false;
                    menuState = 85;
                    return;
                case 75:
                    {
                        // Options flow: 0 builds the screen and goes to 10; at 10, button 11 saves
                        // and goes to 90, button 12 goes to 80; 80 restores and goes to 95; 90 and
                        // 95 grow a button and then go to 100, which resumes music and exits.
                        int step = optionsStep;
                        if (step != 0) {
                            if (step != 10) {
                                if (step != 80) {
                                    if (step != 90) {
                                        if (step != 95) {
                                            if (step == 100) {
                                                sound.playMusic(bgmTrack, true);
                                                adManager.hide();
                                                triggered = 1;
                                            }
                                        } else {
                                            buttonScale[1] += 0.2F;
                                            if (buttonScale[1] > 1.5F) {
                                                optionsStep = 100;
                                            }
                                        }
                                    } else {
                                        // After the confirm animation, resources are unloaded and
                                        // sprites 0 to 5 and every sheet are set to null, so
                                        // nothing loaded under the old settings is kept.
                                        buttonScale[0] += 0.2F;
                                        if (buttonScale[0] > 1.5F) {
                                            optionsStep = 100;
                                            unloadResources(0);
                                            for (int index = 0; index < 6; index++) {
                                                ImageCache.sprites[index] = null;
                                            }
                                            for (int index = 0; index < ImageCache.sheets.length; index++) {
                                                ImageCache.sheets[index] = null;
                                            }
                                        }
                                    }
                                } else {
                                    // Cancelled: restore the settings saved on entry
                                    optionsStep = 95;
                                    // Sound and language are put back to the values saved for this
                                    // visit, and the music is stopped if sound was off.
                                    soundOn = savedSoundOn;
                                    if (!soundOn) {
                                        sound.stopMusic();
                                        sound.setEnabled(false);
                                    } else {
                                        sound.setEnabled(true);
                                    }
                                    locale.setLanguage(savedLanguage);
                                }
                            } else if (input.isClicked(11)) {
                                // Settings are saved before the animation starts, and the screen
                                // text follows the language that was chosen: applyLocale(true)
                                // only for language 0.
                                saveSettings();
                                optionsStep = 90;
                                sound.playEffect(26);
                                if (LocaleManager.language == 0) {
                                    screen.applyLocale(true);
                                } else {
                                    screen.applyLocale(false);
                                }
                            } else if (input.isClicked(12)) {
                                optionsStep = 80;
                                sound.playEffect(27);
                            } else {
                                if (extendedMenu) {
                                    for (int index = 0; index < 3; index++) {
                                        if (input.isClicked(index + 29)) {
                                            controlType = index;
                                        }
                                    }
                                }
                                // Button 13 selects language 1 and button 14 selects language 0;
                                // the change is live at once and is undone only by cancel.
                                if (input.isClicked(13)) {
                                    sound.playEffect(30);
                                    locale.setLanguage(1);
                                }
                                if (input.isClicked(14)) {
                                    sound.playEffect(30);
                                    locale.setLanguage(0);
                                }
                                // If both sound buttons register in one frame, "off" wins because
                                // it is checked second.
                                if (input.isClicked(9) || input.isClicked(10)) {
                                    if (input.isClicked(9)) {
                                        soundOn = true;
                                    }
                                    if (input.isClicked(10)) {
                                        soundOn = false;
                                    }
                                    if (!soundOn) {
                                        sound.stopMusic();
                                        sound.setEnabled(false);
                                    } else {
                                        sound.setEnabled(true);
                                        sound.playMusic(bgmTrack, true);
                                    }
                                }
                            }
                        } else {
                            // Builds the options layout: sound on/off (9, 10) on row y 79, control
                            // type (29 to 31, at x 204, 289 and 374) on row 137, language (13, 14)
                            // on row 192, and confirm and cancel (11, 12) at y 290. Confirm and
                            // cancel use a different flags value from the option toggles.
                            optionsStep = 10;
                            menuDrawn = false;
                            ButtonDef button = new ButtonDef();
                            input.clearButtons();
                            input.selected = 0;
                            input.reset();
                            button.reset();
                            button.flags = Integer.MIN_VALUE;
                            button.id = 9;
                            button.x = 204;
                            button.y = 79;
                            button.width = 80;
                            button.height = 30;
                            input.addButton(button);
                            button.flags = Integer.MIN_VALUE;
                            button.id = 10;
                            button.x = 289;
                            button.y = 79;
                            button.width = 80;
                            button.height = 30;
                            input.addButton(button);
                            button.flags = Integer.MIN_VALUE;
                            button.id = 13;
                            button.x = 204;
                            button.y = 192;
                            button.width = 80;
                            button.height = 30;
                            input.addButton(button);
                            button.flags = Integer.MIN_VALUE;
                            button.id = 14;
                            button.x = 289;
                            button.y = 192;
                            button.width = 80;
                            button.height = 30;
                            input.addButton(button);
                            button.flags = -2146435072;
                            button.id = 11;
                            button.x = 66;
                            button.y = 290;
                            button.width = 50;
                            button.height = 30;
                            input.addButton(button);
                            button.flags = -2146435072;
                            button.id = 12;
                            button.x = 419;
                            button.y = 290;
                            button.width = 50;
                            button.height = 30;
                            input.addButton(button);
                            for (int index = 0; index < 3; index++) {
                                button.flags = Integer.MIN_VALUE;
                                button.id = index + 29;
                                button.x = index * 85 + 204;
                                button.y = 137;
                                button.width = 80;
                                button.height = 30;
                                input.addButton(button);
                            }
                            sound.playMusic(bgmTrack, true);
                        }
                        // On leaving options, the extended menu goes straight to gameState 10; the
                        // standard one returns to the title with ads shown.
                        if (triggered == 1) {
                            if (extendedMenu) {
                                switchMode(1, true);
                                gameState = 10;
                                return;
                            }
                            adManager.show();
                            menuState = 20;
                            menuScale = 1.0F;
                            resetTitle();
                            return;
                        }
                        break;
                    }
                // Fade out, then start the stage. For example, if records[11] is 3, play begins at
                // stage 2 with introDelay 100.
                case 80:
                    transition.start(17, 1);
                    menuState = 81;
                    return;
                case 81:
                    if (transition.isDone()) {
                        if (SaveData.records[11] > 0) {
                            firstStage = SaveData.records[11] - 1;
                        }
                        introDelay = 0;
                        gameState = 400;
                        if (firstStage > 0) {
                            introDelay = 100;
                        }
                        beginStage();
                        playing = true;
                        switchMode(8, false);
                        return;
                    }
                    break;
                // Fade out, then leave the menu for gameState 10 with play stopped.
                case 83:
                    transition.start(17, 1);
                    menuState = 84;
                    return;
                case 84:
                    if (transition.isDone()) {
                        playing = false;
                        switchMode(1, true);
                        gameState = 10;
                        return;
                    }
                    break;
                case 85:
                    if (transition.isDone()) {
                        menuState = 86;
                        waitTimer = 5;
                        return;
                    }
                    break;
                case 86:
                    if (!tickWait()) {
                        gameState = 3000;
                        switchMode(8, false);
                        return;
                    }
                    break;
                case 90:
                    {
                        // Help flow: 0 sets a 3-frame wait; at 10, once the wait ends, button 8
                        // picks choice 1; 11 grows menuScale from 1.0 by 0.05 until 1.2 (four
                        // frames); choice 1 then exits through 100, any other choice waits 30
                        // frames in 20 before exiting.
                        int helpStep = this.helpStep;
                        if (helpStep != 0) {
                            if (helpStep != 20) {
                                if (helpStep != 100) {
                                    switch (helpStep) {
                                        case 10:
                                            if (!tickWait() && input.isClicked(8)) {
                                                helpChoice = 1;
                                                menuScale = 1.0F;
                                                this.helpStep = 11;
                                                sound.playEffect(26);
                                            }
                                            break;
                                        case 11:
                                            menuScale += 0.05F;
                                            if (menuScale >= 1.2F) {
                                                menuScale = 1.0F;
                                                if (helpChoice == 1) {
                                                    this.helpStep = 100;
                                                } else {
                                                    this.helpStep = 20;
                                                    waitTimer = 30;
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
                            waitTimer = 3;
                            this.helpStep = 10;
                        }
                        if (triggered == 1) {
                            switchMode(1, true);
                            return;
                        }
                        break;
                    }
                case 95:
                    // Credits stay up until updateCredits returns true.
                    if (updateCredits()) {
                        switchMode(1, true);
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
                                if (Downloader.status() == 1) {
                                    uiHandler.sendEmptyMessage(12);
                                }
                                downloadStep = 100;
                                finished = 0;
                            }
                        } else {
                            uiHandler.sendEmptyMessage(8);
                            downloader.start();
                            uiHandler.sendEmptyMessage(11);
                            downloadStep = 10;
                            finished = 0;
                        }
                        if (finished == 1) {
                            switchMode(8, false);
                        }
                        break;
                    }
                default:
                    break;
            }
            // Menu mode never falls into the gameplay code.
            return;
        }
        if (!isPaused && !dialogShown) {
            if (gameState == 0) {
                return;
            }
            if (gameState == 20) {
                // The quit click sets quitTimer to 20, so the switch back to mode 1 happens on the
                // following frame.
                if (quitTimer == 20) {
                    quitTimer = 0;
                    switchMode(1, false);
                    return;
                }
                if (!input.isClicked(1) && !input.isClicked(17)) {
                    Fighter player = match.player;
                    // Fighter input is read only while state bit 0x10000 and flag bit 1 are both
                    // clear.
                    if ((player.state & 0x10000) == 0 && (player.flags & 1) == 0) {
                        // Direction pressed this frame, relative to the side the opponent stands on
                        inputCommand = 0;
                        if (!input.isPressed(21) && !input.isPressed(11)) {
                            if (input.isPressed(22) || input.isPressed(13)) {
                                if (match.opponent.side == 0) {
                                    inputCommand = 1;
                                } else {
                                    inputCommand = 2;
                                }
                            }
                        } else if (match.opponent.side == 1) {
                            inputCommand = 1;
                        } else {
                            inputCommand = 2;
                        }
                        if (!input.isPressed(19) && !input.isPressed(9)) {
                            if (input.isPressed(20) || input.isPressed(15)) {
                                inputCommand = 8;
                            }
                        } else {
                            inputCommand = 4;
                        }
                        // These checks run after the directions and override them. For example,
                        // holding 21 with 18 yields 16, and 7 beats 18.
                        if (input.isPressed(18)) {
                            inputCommand = 16;
                        }
                        if (input.isPressed(7)) {
                            inputCommand = 32;
                        }
                        if (input.isPressed(14)) {
                            inputCommand = 64;
                        }
                        // Command matching and the fallback moves are skipped while state bit
                        // 0x800000 or 0x8000000 is set.
                        if ((player.state & 0x800000) == 0 && (player.state & 0x8000000) == 0) {
                            int comboResult = -1;
                            matchCombo: {
                                if ((player.state & 0x460000) == 0) {
                                    // The timer falls once per frame while the buffer holds
                                    // anything.
                                    if (comboLength > 0) {
                                        comboTimer--;
                                    }
                                    // A held button is stored again every frame: the timer is
                                    // reset to 6 on the frame it is stored and drops to 5 on the
                                    // next frame, which passes this test.
                                    if (inputCommand > 0 && (comboTimer <= 5 || comboLength == 0)) {
                                        if (comboLength < 3) {
                                            this.comboBuffer[comboLength] = inputCommand;
                                            comboLength++;
                                        } else {
                                            for (int index = 0; index < this.comboBuffer.length - 1; index++) {
                                                this.comboBuffer[index] = this.comboBuffer[index + 1];
                                            }
                                            this.comboBuffer[2] = inputCommand;
                                        }
                                        comboTimer = 6;
                                    } else if (comboTimer <= 2) {
                                        // With no input, the timer falls from 6 to 2 over four
                                        // idle frames, and then the sequence is thrown away.
                                        comboTimer = 6;
                                        comboLength = 0;
                                        for (int index = 0; index < 3; index++) {
                                            this.comboBuffer[index] = 0;
                                        }
                                    }
                                    // Look for a command of the fighter whose input sequence the buffer holds
                                    if (comboLength > 1) {
                                        int matched = 0;
                                        int commandLength = 0;
                                        for (int command = 0; command < commandTable[characterIds[0] - 1].length; command++) {
                                            for (int start = 0; start < 3; start++) {
                                                commandLength = commandTable[characterIds[0] - 1][command].length;
                                                matched = 1;
                                                for (int pos = 2; pos < commandLength; pos++) {
                                                    if (this.comboBuffer[start] == commandTable[characterIds[0] - 1][command][pos]) {
                                                        for (int offset = 1; offset < 5; offset++) {
                                                            int bufferIndex = start + offset;
                                                            if (bufferIndex >= 3) {
                                                                break;
                                                            }
                                                            int commandIndex = pos + offset;
                                                            if (commandIndex >= commandLength || this.comboBuffer[bufferIndex] != commandTable[characterIds[0] - 1][command][commandIndex]) {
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
                                                if (commandTable[characterIds[0] - 1][command][0] > 0) {
                                                    doAction(player, commandTable[characterIds[0] - 1][command][1]);
                                                }
                                                comboLength = 0;
                                                comboTimer = 6;
                                                // comboResult doubles as the loop index and ends at
                                                // 3, which is not negative, so a matched command
                                                // skips the guard, jump and move handling for this
                                                // frame.
                                                for (comboResult = 0; comboResult < 3; comboResult++) {
                                                    this.comboBuffer[comboResult] = 0;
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
                                if (comboResult == -1 && (player.state & 0x4e0000) == 0) {
                                    // Guard is updated only while none of the state bits in
                                    // 0x4e0000 are set.
                                    updateGuard(player);
                                }
                                if ((player.state & 0x460000) == 0) {
                                    player.state &= TouchInput.complement(589824);
                                    // The combined jumps are tested before the plain jump, because
                                    // 19 alone would otherwise catch both; each jump ends the
                                    // frame.
                                    if (input.isPressed(21) && input.isPressed(19)) {
                                        startJump(player, player.action, 1);
                                        return;
                                    }
                                    if (input.isPressed(22) && input.isPressed(19)) {
                                        startJump(player, player.action, 2);
                                        return;
                                    }
                                    if (input.isPressed(19)) {
                                        startJump(player, player.action, 0);
                                        return;
                                    }
                                }
                                if ((player.state & 0x460000) == 0) {
                                    updateMove(player);
                                }
                                if ((player.state & 0x460000) != 0) {
                                    // While any of the state bits 0x460000 is set, holding button
                                    // 12 repeats action 10 every frame.
                                    if (input.isPressed(12)) {
                                        doAction(player, 10);
                                        return;
                                    }
                                } else {
                                    TouchInput touch = input;
                                    // Otherwise action 10 auto-repeats while 12 is held: it fires
                                    // on hold frame 1 and then on 6, 9, 12 and so on; frames 4 and
                                    // 5 are skipped because they are not multiples of 3.
                                    if ((touch.holdFrames[12] == 1 || touch.holdFrames[12] > 3 && touch.holdFrames[12] % 3 == 0 ? 1 : triggered) != 0) {
                                        doAction(player, 10);
                                        return;
                                    }
                                }
                                // Releasing button 7 performs action 20, but only while none of
                                // the state bits 0x460000 is set.
                                if ((player.state & 0x460000) == 0 && input.isReleased(7)) {
                                    doAction(player, 20);
                                }
                            }
                        }
                    }
                    return;
                }
                // Button 1 or 17 asks to quit: the sound plays now, and the exit happens on the
                // next frame through quitTimer.
                quitRequested = 1;
                sound.playEffect(26);
                quitTimer = 20;
                return;
            }
            // Of these tests only the last one matters, so only gameState 3000 enters demo
            // handling.
            if (gameState != 300 && gameState != 2000 && gameState == 3000) {
                DemoPlayer current = demo;
                // While flag 0x1000000 is set, demo input and the time limit are both ignored.
                if ((current.flags & 0x1000000) == 0) {
                    int skip;
                    // Direction presses are read from DemoPlayer.input and only mark a skip;
                    // clicks of 12, 7, 1 or 23 there, or 16 on the game's own input, also set
                    // triggered. While flag 0x400 is set, input cannot skip at all.
                    if ((current.flags & 0x400) == 0) {
                        skip = !DemoPlayer.input.isPressed(19) && !DemoPlayer.input.isPressed(9) ? 0 : 1;
                        if (DemoPlayer.input.isPressed(20) || DemoPlayer.input.isPressed(15)) {
                            skip = 1;
                        }
                        if (DemoPlayer.input.isPressed(21) || DemoPlayer.input.isPressed(11)) {
                            skip = 1;
                        }
                        if (DemoPlayer.input.isPressed(22) || DemoPlayer.input.isPressed(13)) {
                            skip = 1;
                        }
                        if (DemoPlayer.input.isClicked(12) || DemoPlayer.input.isClicked(7) || DemoPlayer.input.isClicked(1) || DemoPlayer.input.isClicked(23) || input.isClicked(16)) {
                            skip = 1;
                            triggered = 1;
                        }
                    } else {
                        skip = 0;
                    }
                    // elapsed counts one per frame up to timeLimit and then forces a skip. For
                    // example, with timeLimit 300 the skip happens on the 301st frame; a limit of
                    // 0 turns this off.
                    if (current.timeLimit > 0L) {
                        if (current.elapsed >= current.timeLimit) {
                            skip = 1;
                            triggered = 1;
                        } else {
                            current.elapsed += 1L;
                        }
                    }
                    // A skip only sets flag 0x20000 for the demo player to act on; a forced skip
                    // also sets 0x8000000, but only when 0x4000000 or 0x10000000 is already set.
                    if (skip == 1) {
                        current.flags |= 0x20000;
                    }
                    if ((current.flags & 0x4000000) != 0 && triggered == 1) {
                        current.flags |= 0x8000000;
                    }
                    if ((current.flags & 0x10000000) != 0 && triggered == 1) {
                        current.flags |= 0x8000000;
                    }
                }
            }
            return;
        }
    }
}

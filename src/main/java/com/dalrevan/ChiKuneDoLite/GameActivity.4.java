/*
 * Runs the game's view as a set of numbered screen modes: title intro, select menu, pause menu,
 * options panel, buy and connecting dialogs, stage buttons and the battle ending. Each screen has
 * a setup method that clears the shared input engine and registers touch areas by id. The matching
 * draw code asks the same engine whether those ids are touched, and a pressed button is drawn as a
 * different image scaled 1.2. Step counters such as mode, introStep, kills and endingStep hold
 * progress between frames, so the setup and update methods must run before the draw code reads
 * them. All instances share the static input, canvas, sound and image helpers.
 */
package com.dalrevan.ChiKuneDoLite;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;
import com.dalravik.GameClock;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.Body;
import com.dalravik.download.Downloader;

// Game surface: title, menu, stage and battle screens, their drawing, their button layout
// and the state changes between them.
public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    static boolean suspended;
    static Downloader downloader = new Downloader();
    // Tint colours for tint modes 1..4
    static int[][] tintTable = {{200, 200, 200}, {200, -100, -100}, {-100, -100, -50}, {-100, -100, 100}};
    public boolean isActive = false;
    int x = 0;
    int y = 0;
    int z = 0;
    int offsetX = 0;
    int offsetY = 0;
    int messageX = 0;
    int messageY = 0;
    int dragX = 0;
    int dragY = 0;
    int dragTime = 0;
    boolean assetsLoaded = false;
    /**
     * Step counter of the buy dialog (0, 10, 20, 30, 100), used as it stands by updateTitleMenu
     * and drawBuyDialog.
     */
    int kills;
    int scrollPos;
    int connectState;
    /**
     * Which buy dialog button was tapped: 0 for id 7, 1 for id 8.
     */
    int buyChoice;
    int pauseTimer;

    // Steps the buy dialog; returns true once it has been closed.
    private boolean updateTitleMenu() {
        switch (this.kills) {
            case 0:
                this.kills = 10;
                lockInput = false;
                Body area = new Body();
                // Old buttons and touch state are cleared first, so a press left over from the
                // previous screen cannot trigger the new buttons.
                input.reset();
                input.pointerCount = 0;
                input.clearState();
                area.reset();
                area.flags = -2146435072;
                area.keyCode = 7;
                area.x = (Screen.designWidth / 2) - (Screen.designWidth / 4);
                area.y = ((Screen.designHeight / 2) + 10) + 21;
                area.width = 60;
                area.height = 60;
                input.addBody(area);
                area.flags = -2146435072;
                area.keyCode = 8;
                area.x = (Screen.designWidth / 2) + (Screen.designWidth / 4);
                area.y = ((Screen.designHeight / 2) + 10) + 21;
                area.width = 60;
                area.height = 60;
                input.addBody(area);
                break;
            case 10:
                // If both ids report a tap in the same frame, id 8 wins because it is checked
                // second and overwrites buyChoice.
                if (input.isLongPressed(7) || input.isLongPressed(8)) {
                    if (input.isLongPressed(7)) {
                        buyChoice = 0;
                    }
                    if (input.isLongPressed(8)) {
                        buyChoice = 1;
                    }
                    // Choice 0 goes on to the connecting wait and sets nextState to 10; choice 1
                    // closes the dialog at once.
                    if (buyChoice == 0) {
                        this.kills = 20;
                        nextState = 10;
                    } else {
                        this.kills = 100;
                    }
                }
                break;
            case 20:
                // Stays at step 20 while tickWait returns true; once it returns false the dialog
                // passes through 30 to 100.
                if (!tickWait()) {
                    this.kills = 30;
                    break;
                }
                break;
            case 30:
                this.kills = 100;
                break;
            case 100:
                return true;
        }
        return false;
    }

    private void drawBuyDialog() {
        // Draws nothing once the dialog has closed, so the screen under it is left as drawn.
        if (this.kills == 100) {
            return;
        }
        BitmapWrapper image = ImageRenderer.getImage(52);
        canvas.drawSprite(image, 0, 0);
        String prompt = "是否購買完整版 ?";
        String waiting = "正在連線...";
        // Locale 0 replaces both strings with their English versions; every other locale keeps the
        // default text.
        if (LocaleManager.localeId == 0) {
            prompt = "Buy full version?";
            waiting = "Connecting...";
        }
        // The box is centred as if it were 384 by 192 pixels.
        drawTiledBackground(
                (Screen.designWidth - 384) / 2, (Screen.designHeight - 192) / 2, 6, 3);
        // During the connecting step the waiting text replaces the question.
        if (this.kills == 20) {
            prompt = waiting;
        }
        Screen.drawTextOutline(prompt, (Screen.designWidth - Screen.measureText(prompt)) / 2, 60 + 11 + 11, Screen.makeColor(255, 255, 255),
                Screen.makeColor(0, 0, 0));
        // A touched button is drawn from the next image id up at 1.2 scale, which gives the
        // pressed look; the draw positions are fixed and do not come from the touch areas.
        if (input.isDown(7)) {
            Screen.drawSpriteScaled(ImageRenderer.getImage(252 - 22), 81, 84 + 40 + 20, 1.2f, 1.2f);
        } else {
            canvas.drawSprite(ImageRenderer.getImage(251 - 22), 81, 84 + 40 + 20);
        }
        if (input.isDown(8)) {
            Screen.drawSpriteScaled(ImageRenderer.getImage(249 - 22), 297, 84 + 40 + 20, 1.2f, 1.2f);
        } else {
            canvas.drawSprite(ImageRenderer.getImage(248 - 22), 297, 84 + 40 + 20);
        }
    }

    private void initMenuButtons() {
        lockInput = false;
        Body area = new Body();
        input.reset();
        input.pointerCount = 0;
        input.clearState();
        area.reset();
        int offset = 0;
        // Without an initialized AdManager every button moves 151 pixels right, the same shift the
        // pause menu drawing applies to its items.
        if (!AdManager.isInitialized()) {
            offset = 151;
        }
        // Ids 7..11 are stacked 60 pixels apart from y 73, so the fifth button (i = 4) is at y
        // 313.
        for (int i = 0; i < 5; i++) {
            area.flags = -2146435072;
            area.keyCode = i + 7;
            area.x = offset + 100;
            area.y = i * 60 + 60 + 13;
            area.width = 100;
            area.height = 30;
            input.addBody(area);
        }
        // Separate 40x40 button with id 13 near the top right corner.
        area.flags = -2146435072;
        area.keyCode = 13;
        area.x = Screen.designWidth - 20 - 20;
        area.y = 12 + 11;
        area.width = 40;
        area.height = 40;
        input.addBody(area);
    }

    private void switchScreen(int mode, boolean finished) {
        // Mode 8 only marks the menu as inactive and returns, leaving the labels, timers and
        // buttons as they are.
        if (mode == 8) {
            paused = false;
            this.assetsLoaded = false;
            return;
        }
        // The code below sets up either the full select menu (finished true) or the pause menu
        // (finished false).
        zoom = 1.0f;
        this.finished = finished;
        assetsLoaded = true;
        // Select menu path: the ad hooks are notified, scores, round and timers are reset, and the
        // screen starts at mode 10 step 0 so the intro sequence runs first.
        if (this.finished) {
            controlPanel.retryBanner();
            releaseResources(1);
            fighters.counters[0] = 0;
            fighters.counters[1] = 0;
            fighters.duration = 0;
            pauseTimer = 0;
            counter = 0;
            this.mode = 10;
            this.introStep = 0;
            stageNumber = 8;
            lives2 = 3;
            scrollPos = 0;
            cursor = 0;
            delayTicks = 0;
            this.bonusLevel = 0;
            // A pending value of 2 is used once here and cleared, so the next call does not see
            // it.
            if (pendingMode == 2) {
                this.menuEnabled = true;
                pendingMode = 0;
            } else {
                this.menuEnabled = false;
                this.menuEnabled = true;
            }
            lockInput = false;
            Body area = new Body();
            input.reset();
            input.pointerCount = 0;
            input.clearState();
            area.reset();
            // Five 100x30 buttons, ids 7..11, flush with the right edge, at y 71, 131, 191, 251
            // and 311.
            int i = 0;
            while (i < 5) {
                area.flags = -2146435072;
                area.keyCode = i + 7;
                area.x = (Screen.designWidth - 100);
                area.y = i * 60 + 41 + 22 + 8;
                area.width = 100;
                area.height = 30;
                input.addBody(area);
                i++;
            }
            // Two 43x43 buttons at the left, id 29 near the top and id 54 near the bottom.
            area.flags = -2146435072;
            area.keyCode = 29;
            area.x = 43;
            area.y = 43;
            area.width = 43;
            area.height = 43;
            input.addBody(area);
            area.flags = -2146435072;
            area.keyCode = 54;
            area.x = 43;
            area.y = Screen.designHeight - 43;
            area.width = 43;
            area.height = 43;
            input.addBody(area);
        } else {
            // Pause menu path: stageNumber is 6 for one player and 5 otherwise, and the buttons
            // come from initMenuButtons.
            this.mode = 20;
            paused = true;
            this.menuEnabled = true;
            stageNumber = 5;
            if (playerCount == 1) {
                stageNumber = 6;
            }
            lives2 = 2;
            scrollPos = 0;
            cursor = 0;
            initMenuButtons();
            controlPanel.loadMediumOnUi();
        }
        // Both labels start off screen, one past the right edge and one left of x 0.
        posA[0] = Screen.designWidth + 95;
        posB[0] = 12 + 1;
        posA[1] = -160;
        posB[1] = 20 + 60;
        // delayTicks is 12 and the transition delay is 10, the same on both paths.
        delayTicks = 10 + 2;
        actionTimer.mode = 10;
    }

    private void drawCurrentScreen() {
        // Mode 100 draws nothing and, like mode 50, returns before needsRedraw is cleared at the
        // end.
        if (this.mode == 100) {
            return;
        }
        if (this.mode == 50) {
            // Page 0 is a single image; later pages draw a background, a frame and page image 54 +
            // introStep - 1 centred on x 200.
            if (this.introStep == 0) {
                BitmapWrapper background = ImageRenderer.getImage(49);
                canvas.drawSprite(background, 0, 0);
            } else {
                BitmapWrapper background = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 52);
                canvas.drawSprite(background, 0, 0);
                BitmapWrapper frame = ImageRenderer.getImage(53);
                canvas.drawSprite(frame, 10, 7);
                BitmapWrapper page = ImageRenderer.getImage((this.introStep - 1) + 54);
                if (page != null) {
                    canvas.drawSprite(page, 200 - (page.getWidth() / 2), (320 - page.getHeight()) / 2);
                }
            }
            // Arrows bob by two pixels, out of phase with each other
            int bobUp = ((animTick & 2) >> 1) * 2;
            BitmapWrapper up = ImageRenderer.getImage(50 + ImageRenderer.bigImageThreshold);
            if (input.isDown(7)) {
                Screen.drawSpriteScaled(up, Screen.designWidth - 65, bobUp + 52, 1.2f, 1.2f);
            } else {
                canvas.drawSprite(up, Screen.designWidth - 65, bobUp + 52);
            }
            // Opposite phase to bobUp: when bit 1 of animTick is set (for example animTick 6)
            // bobUp is 2 and bobDown is 0, and at animTick 4 it is the reverse.
            int bobDown = (((animTick & 2) >> 1) != 0 ? 0 : 1) * 2;
            BitmapWrapper down = ImageRenderer.getImage(51 + ImageRenderer.bigImageThreshold);
            if (input.isDown(8)) {
                Screen.drawSpriteScaled(down, Screen.designWidth - 65, bobDown + 52 + 116, 1.2f, 1.2f);
            } else {
                canvas.drawSprite(down, Screen.designWidth - 65, bobDown + 52 + 116);
            }
            // Id 10 is the back button in the bottom right corner, drawn pressed in the same way
            // as the arrows.
            if (input.isDown(10)) {
                Screen.drawSpriteScaled(ImageRenderer.getImage(227), Screen.designWidth - 107, Screen.designHeight - 94, 1.2f, 1.2f);
            } else {
                canvas.drawSprite(ImageRenderer.getImage(226), Screen.designWidth - 107, Screen.designHeight - 94);
            }
            return;
        } else if ((this.mode < 60 || this.mode > 62) && (this.mode < 80 || this.mode >= 90)) {
            if (this.mode == 75) {
                // The options panel is drawn only while hitCount is non-zero.
                if (this.hitCount != 0) {
                    int x;
                    int y;
                    BitmapWrapper panel = ImageRenderer.getImage(228);
                    // Without the panel image the controls are placed from 0,0 instead of the
                    // centred corner.
                    if (panel != null) {
                        x = (Screen.designWidth - panel.getWidth()) / 2;
                        y = (Screen.designHeight - panel.getHeight()) / 2;
                        canvas.drawSprite(panel, x, y);
                    } else {
                        x = 0;
                        y = 0;
                    }
                    BitmapWrapper onButton;
                    BitmapWrapper offButton;
                    // isFirstStage chooses which image pair is used for the two switch buttons.
                    if (isFirstStage) {
                        onButton = ImageRenderer.getImage(234);
                        offButton = ImageRenderer.getImage(235);
                    } else {
                        onButton = ImageRenderer.getImage(233);
                        offButton = ImageRenderer.getImage(236);
                    }
                    canvas.drawSprite(onButton, x + 204, y + 9 + 70);
                    canvas.drawSprite(offButton, x + 204 + 85, y + 9 + 70);
                    // The selected option uses the odd id and the others the even id: with
                    // optionIndex 1 the images are 178, 181 and 182.
                    for (int i = 0; i < 3; i++) {
                        BitmapWrapper option = ImageRenderer.getImage(i == comboMultiplier ? (i * 2) + 179 : (i * 2) + 178);
                        canvas.drawSprite(option, (i * 85) + x + 204, y + 10 + 100 + 27);
                    }
                    BitmapWrapper left;
                    BitmapWrapper right;
                    // Locale 1 uses its own pair of label images; every other locale uses 237 and
                    // 240.
                    if (LocaleManager.localeId == 1) {
                        left = ImageRenderer.getImage(238);
                        right = ImageRenderer.getImage(239);
                    } else {
                        left = ImageRenderer.getImage(237);
                        right = ImageRenderer.getImage(240);
                    }
                    canvas.drawSprite(left, x + 204, y + 192);
                    canvas.drawSprite(right, x + 204 + 85, y + 192);
                    // A scale above 1.0 means the button is being pressed, so the pressed image is
                    // chosen as well as the larger size.
                    BitmapWrapper okButton = 1.0f < this.scaleFactors[0] ? ImageRenderer.getImage(230) : ImageRenderer.getImage(229);
                    Screen.drawSpriteScaled(okButton, x + 27, y + 25 + 200 + 5, this.scaleFactors[0], this.scaleFactors[0]);
                    BitmapWrapper backButton = 1.0f < this.scaleFactors[1] ? ImageRenderer.getImage(227) : ImageRenderer.getImage(226);
                    Screen.drawSpriteScaled(backButton, x + 67 + 286, y + 25 + 200 + 5, this.scaleFactors[1], this.scaleFactors[1]);
                }
            } else if (this.mode == 90) {
                BitmapWrapper background = ImageRenderer.getImage(248);
                canvas.drawSprite(background, 0, 0);
                // The pressed image is used only when zoom is above 1 and buyChoice is 1, and only
                // buyChoice 1 draws it scaled.
                BitmapWrapper closeButton = (zoom <= 1.0f || buyChoice != 1) ? ImageRenderer.getImage(226) : ImageRenderer.getImage(227);
                int buttonX = 0;
                int buttonY = 0;
                if (closeButton != null) {
                    buttonX = (((Screen.designWidth - 26) - 45) - (closeButton.getWidth() / 2));
                    buttonY = (Screen.designHeight - 46) - (closeButton.getHeight() / 2);
                }
                if (buyChoice == 1) {
                    Screen.drawSpriteScaled(closeButton, buttonX, buttonY, zoom, zoom);
                } else {
                    canvas.drawSprite(closeButton, buttonX, buttonY);
                }
                // Connect state 20 adds a box with the waiting text; the text y comes from a
                // 96-pixel box while the tiles are centred as a 192-pixel one.
                if (this.connectState == 20) {
                    String str = "正在連線...";
                    int boxY = (Screen.designHeight - 96) / 2;
                    drawTiledBackground(
                            (Screen.designWidth - 384) / 2, (Screen.designHeight - 192) / 2,
                            6, 3);
                    Screen.drawTextOutline(str, (Screen.designWidth - Screen.measureText(str)) / 2, 12 + boxY, Screen.makeColor(255, 255, 255),
                            Screen.makeColor(0, 0, 0));
                }
            } else if (this.mode == 95) {
                drawBuyDialog();
            } else if (this.mode >= 20) {
                // Modes of 20 and up that are not matched above are menus: the select menu after a
                // finished game, or otherwise the pause overlay.
                if (this.finished) {
                    drawSelectMenu();
                } else {
                    // Alpha 200 black over the whole screen dims the game behind the pause menu;
                    // alpha is reset to 255 so later drawing is opaque.
                    Screen.setAlpha(255 - 55);
                    Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
                    Screen.setAlpha(255);
                    // Item ids plus 128 give the image; the selected item uses the image ten ids
                    // higher, so with cursor 1 image 154 is drawn at y 105.
                    int[] menuItems = {17, 16, 13, 18};
                    int menuX = -20;
                    // The same AdManager check as initMenuButtons, so the drawn items move
                    // together with their buttons.
                    if (!AdManager.isInitialized()) {
                        menuX = 151;
                    }
                    for (int item = 0; item < 4; item++) {
                        BitmapWrapper itemImage = ImageRenderer.getImage(menuItems[item] + 128);
                        if (this.cursor == item) {
                            BitmapWrapper selectedImage = ImageRenderer.getImage((menuItems[item] + 128) + 10);
                            // Item 2 is drawn two pixels further left than the others, whether or
                            // not it is selected.
                            if (item == 2) {
                                Screen.drawSpriteScaled(selectedImage, menuX - 2, (item * 60) + 45, zoom * 0.8f, zoom);
                            } else {
                                Screen.drawSpriteScaled(selectedImage, menuX, (item * 60) + 45, zoom * 0.8f, zoom);
                            }
                        } else if (item == 2) {
                            Screen.drawSpriteScaled(itemImage, menuX - 2, (item * 60) + 45, 0.75f, 1.0f);
                        } else {
                            Screen.drawSpriteScaled(itemImage, menuX, (item * 60) + 45, 0.75f, 1.0f);
                        }
                    }
                }
            } else if (this.mode == 10) {
                // Step 0 draws black; when options[9] is 1 it goes to step 1 (select menu with a
                // transition, then music 0 looping), otherwise it jumps to step 2 with a
                // transition delay of 10.
                switch (this.introStep) {
                    case 0:
                        Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
                        if (GameTables.configData[9] == 1) {
                            this.introStep++;
                            break;
                        }
                        this.introStep = 2;
                        actionTimer.mode = 10;
                        break;
                    case 1:
                        drawSelectMenu();
                        // The step advances only once transition.update returns true, which is
                        // when music track 0 starts looping.
                        if (this.actionTimer.update()) {
                            musicTrack = (byte) 0;
                            soundPlayer.play(musicTrack, true);
                            this.introStep++;
                        }
                        break;
                    // Step 2 hands over to the menu in mode 20, leaving introStep at 1.
                    case 2:
                        this.mode = 20;
                        this.introStep = 1;
                        break;
                    default:
                        break;
                }
            }
        }
        // Marks the frame as drawn; the early returns for modes 50 and 100 skip this.
        this.needsRedraw = false;
    }

    /**
     * In battle state 20 it opens the pause menu and clears retryState; in any other state it only
     * sets retryState to 20.
     */
    final void updateRetry() {
        if (this.phase == 20) {
            switchScreen(1, false);
            quitTimer = 0;
            return;
        }
        quitTimer = 20;
    }

    /**
     * Draws the first four items at x 285, 58 pixels apart from y 53; the selected item uses the
     * image ten ids higher, scaled by zoom.
     */
    private void drawSelectMenu() {
        int[] menuItems = {10, 12, 13, 14, 15};
        BitmapWrapper background = ImageRenderer.getImage(249);
        canvas.drawSprite(background, 0, 0);
        for (int i = 0; i < 4; i++) {
            BitmapWrapper itemImage = ImageRenderer.getImage(menuItems[i] + 128);
            if (this.cursor == i) {
                BitmapWrapper selectedImage = ImageRenderer.getImage((menuItems[i] + 128) + 10);
                Screen.drawSpriteScaled(selectedImage, 285, (i * 58) + 53, zoom, zoom);
            } else {
                canvas.drawSprite(itemImage, 285, (i * 58) + 53);
            }
        }
    }

    private void initStageButtons() {
        lockInput = false;
        Body area = new Body();
        input.reset();
        input.pointerCount = 0;
        input.clearState();
        area.reset();
        // Ids 7..15 are 64x56 buttons at the stage positions, moved 8 pixels down.
        for (int i = 0; i < 9; i++) {
            area.flags = Integer.MIN_VALUE;
            area.keyCode = i + 7;
            area.width = 64;
            area.height = 56;
            area.x = this.spawnXTable[i];
            area.y = this.spawnYTable[i] + 8;
            input.addBody(area);
        }
        // Id 29 fills the bottom right corner, 115x80; with a design width of 480 it starts at x
        // 365.
        area.flags = Integer.MIN_VALUE;
        area.keyCode = 29;
        area.width = 115;
        area.height = 80;
        area.x = Screen.designWidth - area.width;
        area.y = Screen.designHeight - area.height;
        input.addBody(area);
        // Id 30 has the same size and sits directly left of id 29, at x 250 for a width of 480.
        area.flags = Integer.MIN_VALUE;
        area.keyCode = 30;
        area.width = 115;
        area.height = 80;
        area.x = Screen.designWidth - (area.width * 2);
        area.y = Screen.designHeight - area.height;
        input.addBody(area);
        // Id 31 is a fixed 80x40 area at 394,6.
        area.flags = Integer.MIN_VALUE;
        area.keyCode = 31;
        area.width = 80;
        area.height = 40;
        area.x = 394;
        area.y = 6;
        input.addBody(area);
    }

    /**
     * Starts a battle: state 30, music 3 looping, both players marked ready with zero scores, the
     * stage buttons registered and a background chosen.
     */
    private void resetGame() {
        this.battleState = 0;
        this.phase = 30;
        musicTrack = (byte) 3;
        soundPlayer.play(musicTrack, true);
        this.activePlayer = 0;
        for (int i = 0; i < 2; i++) {
            this.moveCounts[i] = 1;
            this.pendingMove = 0;
            this.moveChoices[i] = 0;
        }
        this.keyMap[1] = 8;
        initStageButtons();
        zoom = 1.0f;
        // In the event period setFrame raises backgroundCount to 10, so frame 9 is the last
        // background; otherwise setFrame reduces any value modulo backgroundCount and clamps
        // negatives to 0.
        if (keyInput.isEventPeriod()) {
            setFrame(9);
        } else {
            setFrame(randomBelow(frameCount));
        }
        controlPanel.retryBanner();
    }

    /**
     * Only stores state 40, music 5 and ending step 0; drawEnding reads endingStep from then on.
     */
    private void enterEndState() {
        this.phase = 40;
        musicTrack = (byte) 5;
        this.introFrame = 0;
    }

    private void drawEnding() {
        // Both fighters advance their actions each time the ending is drawn, so drawing also moves
        // the animation on.
        spriteRenderer.runAction(this.cellA, (ActorState) null);
        spriteRenderer.runAction(this.cellB, (ActorState) null);
        // Black fill first, then a row of tiles centred vertically across the screen.
        Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, 0);
        BitmapWrapper tile = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 83);
        int tileWidth = 64;
        int tileHeight = 256;
        if (tile != null) {
            tileWidth = tile.getWidth();
            tileHeight = tile.getHeight();
        }
        // One extra tile covers the part left over: width 480 with 64-pixel tiles gives 7 + 1 = 8
        // tiles over 512 pixels.
        int count = (Screen.designWidth / tileWidth) + 1;
        for (int i = 0; i < count; i++) {
            canvas.drawSprite(tile, i * tileWidth, (Screen.designHeight - tileHeight) / 2);
        }
        BitmapWrapper pillar = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 74);
        if (pillar != null) {
            // Pillars at both edges, each pushed one pixel past the screen border.
            canvas.drawSprite(pillar, -1, 227);
            canvas.drawSprite(pillar, (screenWidth - pillar.getWidth()) + 1, 227);
        }
        // Tint 5 is outside 1..4, so drawSpriteLayer draws the fighters untinted; characterData
        // column 13 gives the draw mode.
        if (this.introFrame >= 20) {
            drawSpriteLayer(this.cellA, this.cardX0, Screen.designHeight - 77, 5, GameTables.actorData[this.cardIndex[0]][13]);
            drawSpriteLayer(this.cellB, this.cardX1, Screen.designHeight - 77, 5, GameTables.actorData[this.cardIndex[1]][13]);
        }
        // Steps 25 and 26 draw a two-pixel vertical line through the middle, bright then grey;
        // step 27 flashes the whole screen white.
        if (this.introFrame == 25) {
            Screen.fillRectSized(screenWidth / 2, 0, 2, screenHeight,
                    Screen.makeColor(250, 250, 250));
        }
        if (this.introFrame == 26) {
            Screen.fillRectSized(screenWidth / 2, 0, 2, screenHeight,
                    Screen.makeColor(128, 128, 128));
        }
        if (this.introFrame == 27) {
            Screen.fillRectColor(0, 0, screenWidth, screenHeight,
                    Screen.makeColor(250, 250, 250));
        }
        if (this.introFrame >= 30) {
            BitmapWrapper banner = ImageRenderer.getImage(174);
            if (banner != null) {
                canvas.drawSprite(banner, (Screen.designWidth - banner.getWidth()) / 2, (Screen.designHeight - banner.getHeight()) / 2);
            }
            // Name images are picked by characterData column 15 plus 32 and centred in a 62-pixel
            // slot that starts 30 pixels left of each fighter's x.
            BitmapWrapper leftName = ImageRenderer.getImage(GameTables.actorData[this.cardIndex[0]][15] + 32);
            if (leftName != null) {
                canvas.drawSprite(leftName, ((62 - leftName.getWidth()) / 2) + (-30) + this.cardX0, screenHeight - 36);
            }
            BitmapWrapper rightName = ImageRenderer.getImage(GameTables.actorData[this.cardIndex[1]][15] + 32);
            if (rightName != null) {
                canvas.drawSprite(rightName, ((62 - rightName.getWidth()) / 2) + (-30) + this.cardX1, screenHeight - 36);
            }
        }
        // The transition is rendered last so that it covers everything drawn before it.
        this.actionTimer.render();
    }

    /**
     * True when any of ids 12, 23 or 1 was tapped.
     */
    private static boolean isMenuKeyDown() {
        return input.isLongPressed(12) || input.isLongPressed(23) || input.isLongPressed(1) || input.isLongPressed(23);
    }

    /**
     * The order matters: the tile map and view bounds follow the camera, map data is loaded before
     * the fighters and dropped after, and actors are updated before player1 is advanced and its
     * phase reset.
     */
    private void startLevel(int round) {
        releaseResources(1);
        paused = false;
        roundTimer = 0;
        clearSprites();
        camera.reset();
        camera.setTileSize(16);
        camera.setView(Screen.offsetX, Screen.offsetY);
        // With the camera at 0,0 and a 480x320 design size the bounds are -32, -32, 512 and 352.
        cameraLeft = Screen.offsetX - 32;
        cameraTop = Screen.offsetY - 32;
        cameraRight = Screen.offsetX + Screen.designWidth + 32;
        cameraBottom = Screen.offsetY + Screen.designHeight + 32;
        loadMapData();
        clearSprites();
        spawnFighter(cardIndex[0], 1);
        spawnFighter(cardIndex[1], 2);
        // In one-player mode past stage 1, player1 takes the stored level.
        if (playerCount == 1 && stageIndex > 1) {
            fighters.frameA.levelIndex = fighters.level;
        }
        // Player1's score always carries over; player2's score, energy, special and health are
        // carried over only for rounds after 0.
        fighters.frameA.score = fighters.counters[0];
        // Later rounds carry the players' values over
        if (round > 0) {
            fighters.frameB.score = fighters.counters[1];
            fighters.frameA.wins = fighters.mode[0];
            fighters.frameB.wins = fighters.mode[1];
            fighters.frameA.bonus = fighters.offsets[0];
            fighters.frameB.bonus = fighters.offsets[1];
            fighters.frameA.health = fighters.spriteWidth;
            fighters.frameB.health = fighters.spriteHeight;
        }
        mapData = null;
        clearEffects();
        updateActors();
        advanceFighter(fighters.frameA);
        // The phase is reset only when player1 exists.
        if (fighters.frameA != null) {
            fighters.frameA.actionState = 0;
        }
    }

    /**
     * Tint 5 is outside 1..4, so the sprite is drawn untinted with mode 0.
     */
    private void drawSpriteAt(ActState sprite, int x, int y) {
        drawSpriteLayer(sprite, x, y, 5, 0);
    }

    /**
     * Untinted like drawSpriteAt, but passes the draw mode on.
     */
    private void drawSpriteWithMode(ActState sprite, int x, int y, int mode) {
        drawSpriteLayer(sprite, x, y, 5, mode);
    }

    /**
     * Draws one sprite and then its child chain. Tint 1..4 sets the renderer tint from
     * tintTable[tint - 1] and turns tinting on; any other value turns it off. Position is x and y
     * plus the sprite's own offset.
     */
    private void drawSpriteLayer(ActState sprite, int x, int y, int tint, int mode) {
        if (sprite == null) {
            return;
        }
        int tintEnabled;
        if (tint > 0 && tint < 5) {
            int[][] colors = tintTable;
            int i = tint - 1;
            ImageRenderer.setTint(colors[i][0], tintTable[i][1], tintTable[i][2]);
            tintEnabled = 1;
        } else {
            tintEnabled = 0;
        }
        // Image ids above 1000 are animation frames
        if (sprite.targetId > 1000) {
            int imageId = sprite.targetId;
            // A mode above 0 uses the frame set 20 ids higher: imageId 1003 with mode 1 becomes
            // 1023, and 23 is passed on.
            int frameId = mode > 0 ? imageId + 20 : imageId;
            imageBank.drawSpriteFrame(frameId - 1000, sprite.speed, x + sprite.offsetX, y + sprite.offsetY, sprite.mode,
                    tintEnabled, 0);
        } else {
            // Flag bit 8 draws a source rectangle and returns at once, so a child of such a sprite
            // is never drawn.
            if ((sprite.flags & 8) != 0) {
                imageBank.drawImageVariant(sprite.targetId, sprite.timerA, sprite.timerB, sprite.paramI, sprite.paramJ,
                        x + sprite.offsetX, y + sprite.offsetY, tintEnabled);
                return;
            }
            // Without flag bit 2 the frame index is passed as it is; with it the frame is picked
            // from a vertical strip at y = frame * height.
            if ((sprite.flags & 2) == 0) {
                imageBank.drawImageVariant(sprite.targetId, sprite.speed, sprite.paramI, sprite.paramJ, x + sprite.offsetX,
                        y + sprite.offsetY, sprite.mode, tintEnabled);
            } else {
                imageBank.drawImageFlipped(sprite.targetId, 0, sprite.speed * sprite.paramJ, sprite.paramI, sprite.paramJ,
                        x + sprite.offsetX, y + sprite.offsetY, sprite.mode, tintEnabled);
            }
        }
        // The child is placed relative to its parent and drawn untinted with mode 0; its own child
        // is drawn by the same recursion.
        if (sprite.child != null) {
            drawSpriteWithMode(sprite.child, x + sprite.child.boundA, y + sprite.child.boundB, 0);
        }
    }

    /**
     * Replaces the static map bytes with the contents of /maps.dat read through the input engine.
     */
    private static void loadMapData() {
        mapData = null;
        mapData = input.loadAsset("/maps.dat");
    }

    /**
     * Negative frames count as 0. In the event period the count is forced to 10 before the modulo,
     * so frame 12 gives index 2 and image id 112 plus bigImageThreshold.
     */
    private void setFrame(int frame) {
        int f = frame;
        if (f < 0) {
            f = 0;
        }
        if (keyInput.isEventPeriod()) {
            frameCount = 10;
        }
        this.currentFrame = f % frameCount;
        this.frameIndex = this.currentFrame + 110 + ImageRenderer.bigImageThreshold;
    }

    /**
     * Moves to the next background and wraps around, for example index 3 of 4 becomes 0, then
     * releases every background image.
     */
    private void advanceFrame() {
        this.currentFrame++;
        this.currentFrame %= frameCount;
        setFrame(this.currentFrame);
        // The release covers all ids from 110 up to 110 + backgroundCount - 1, plus
        // bigImageThreshold, including the one just selected.
        for (int i = 0; i < frameCount; i++) {
            ImageRenderer.releaseImage((i + 110) + ImageRenderer.bigImageThreshold);
        }
    }
}

/*
 * Runs the game's per-frame logic as a nested state machine: update2 switches on phase, and each
 * phase keeps its own step counter (pendingMode, round, battleState, introFrame, menuState,
 * endState). Most steps last several frames because they poll actionTimer.update() for a finished
 * transition or call tickWait to count nextState down to zero. Static fields hold the shared
 * sound, touch, sprite and download services and the current music track. Instance fields carry
 * the match state (fighters, timers, chosen moves, card indices) from one call to the next.
 * drawNumber lays out score digits from a table it builds on first use, and releaseResources frees
 * cached images and drops that table so the next draw rebuilds it.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravik.Engine;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.Body;
import com.dalravik.download.Downloader;

/**
 * Game surface. This part holds the per-frame state machine, the score digit
 * drawing and the release of cached images.
 */
public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    public static int judgeMark;

    public static String flameBump;
    public static String lastY;
    public static String repairHint;

    boolean menuPending = false;

    byte mediaType = 3;
    byte mediaDesc = 3;
    int downKeyCode = 0;
    int menuType = 0;
    int subX = 0;
    String menuText = new String("");
    int down2KeyCode = 0;

    /**
     * Step within phase 18, the round start sequence.
     */
    int round;
    boolean flagA;
    int menuState;
    /**
     * Interstitial sequence checked on every frame: 10 loads and shows the ad, then 20 returns to
     * state 0 on the next frame.
     */
    int resultTimer;
    int dialogState;
    int selectedIndex;
    int battleState;
    /**
     * Chosen move per player, 1-based; 0 means no move, and confirming is ignored while it is 0.
     */
    int[] moveCounts = new int[2];
    int pendingMove;
    /**
     * Index 0 to 8 of the last button pressed by each player, used to look up keyCodesAlt.
     */
    int[] moveChoices = new int[2];
    /**
     * Which player is choosing, 0 or 1; it only advances in mode 2.
     */
    int activePlayer;
    int resultStartTimer;
    /**
     * Built by drawNumber on first use and set back to null by releaseResources, so it is rebuilt
     * after every release.
     */
    int[][] digitTable;
    int endState;
    /**
     * Start and end values for the result effect; phase 20 sets them to fixed numbers when the
     * round ends.
     */
    int effectStartX;
    int effectEndX;
    int effectStartY;

    /**
     * Advances the game one frame. Returns at once while gameState is 0 or 3. The interstitial
     * step runs even when paused, and the phase switch runs only when not paused.
     */
    public final void update2() {
        if (this.gameState == 0 || this.gameState == 3) {
            return;
        }
        // Interstitial sequence: 10 loads and shows it, 20 returns to state 0.
        switch (resultTimer) {
            case 10:
                controlPanel.loadInterstitial();
                controlPanel.showInterstitialOnUi();
                resultTimer = 20;
                break;
            case 0:
            default:
                break;
            case 20:
                setState(0);
                postUiTask();
                resultTimer = 0;
                break;
        }
        if (paused) {
            return;
        }
        // needsRedraw is not cleared here, so regions and actors are refreshed before the phase
        // logic on every frame while it stays true.
        if (needsRedraw == true) {
            this.updateEffects();
            this.updateActors();
        }

        switch (this.phase) {
            // Phase 0: start the loader threads
            case 0:
                // Both loader threads are started once, because phase leaves 0 in this same call.
                // Later frames go on without waiting for them.
                new ConfigLoadThread(this).start();
                new SaveDataInitThread(this).start();
                // configData[9] equal to 1 routes through the intro phase 5 and sets hasStarted, so
                // battle step 100 later skips resetting the fighter template. Any other value goes
                // straight to the title.
                if (GameTables.configData[9] == 1) {
                    this.phase = 5;
                    hasStarted = true;
                } else {
                    switchScreen(1, true);
                    this.phase = 10;
                }
                break;

            // Phase 5: intro with banner and medium ad loading
            case 5: {
                switch (pendingMode) {
                    case 0:
                        musicTrack = 15;
                        soundPlayer.play(musicTrack, false);
                        // Step 0 runs once: it plays the intro track without the repeat flag,
                        // requests a banner and resets the intro screen.
                        controlPanel.loadBanner();
                        IntroScreen.resetState();
                        pendingMode++;
                        break;
                    case 1:
                        if ((IntroScreen.doneFlags & 0x1) != 0) {
                            controlPanel.loadMediumAsync();
                            pendingMode++;
                        }
                        break;
                    case 2:
                        pendingMode = 40;
                        break;
                    // Step 10 waits for the menu key, then runs transition mode 8 in step 20. Step
                    // 30 sets mode 7 and falls into step 40.
                    case 10:
                        if (isMenuKeyDown()) {
                            actionTimer.start(8);
                            pendingMode = 20;
                        }
                        break;
                    case 20:
                        if (actionTimer.update()) {
                            pendingMode = 30;
                        }
                        break;
                    case 30:
                        actionTimer.start(7);
                        // fall through
                    case 40:
                        // Step 40 ends the intro: it loads an interstitial and switches to the
                        // title phase 10.
                        controlPanel.loadInterstitial();
                        switchScreen(1, true);
                        this.phase = 10;
                        break;
                    default:
                        break;
                }
                break;
            }

            // Phase 10: title
            case 10:
                // While assets are not flagged loaded, the combo is reset and play moves to round
                // start. Otherwise phase 10 stays as it is.
                if (assetsLoaded == false) {
                    resetCombo();
                    phase = 18;
                }
                break;

            // Phase 18: round start sequence
            case 18: {
                // Set only by round steps 80 and 100, which hand over to the fight phase 20.
                int victoryLabel = 0;
                // From step 10 on, the fighters animate during the countdown.
                if (round >= 10) {
                    updateEffects();
                    updateActors();
                }

                switch (round) {
                    case 0:
                        // bonusCounts[0] starts at 16, so the first fight frame rolls it over and
                        // uses up one time unit at once. The time limit comes from configData[19] only
                        // when it is 1 to 99; otherwise the previous value stays.
                        freezeTimer = 0;
                        bonusCounts[0] = 16;
                        if (GameTables.configData[19] > 0 && GameTables.configData[19] < 100) {
                            bonusCounts[1] = GameTables.configData[19];
                        }
                        flagA = false;
                        resultStartTimer = 0;
                        round = 5;
                        break;
                    case 5:
                        actionTimer.startWithFrame(18, 1);
                        round = 6;
                        break;
                    case 6:
                        if (actionTimer.update()) {
                            round = 10;
                        }
                        break;
                    case 10:
                        if (introPhase > 0) {
                            round = 15;
                        } else {
                            // Waits until neither fighter's body action has bits above bit 0,
                            // meaning action 0 or 1. Then the 0x40 flag is cleared on both frames
                            // and both bodies.
                            if (((fighters.frameA.act.startY & 0xfe) == 0) && ((fighters.frameB.act.startY & 0xfe) == 0)) {
                                round = 15;
                                fighters.frameA.flags &= ~0x40;
                                fighters.frameA.act.flags &= ~0x40;
                                fighters.frameB.flags &= ~0x40;
                                fighters.frameB.act.flags &= ~0x40;
                            }
                        }
                        break;
                    case 15:
                        // After the transition it starts track 1 with the flag set to true and
                        // arms a 30-frame wait. Step 20 then plays effect 17 and waits 15 more
                        // frames.
                        if (actionTimer.update()) {
                            musicTrack = 1;
                            soundPlayer.play(musicTrack, true);
                            nextState = 30;
                            round = 16;
                        }
                        break;
                    case 16:
                        if (!tickWait()) {
                            round = 20;
                        }
                        break;
                    case 20:
                        nextState = 15;
                        round = 21;
                        soundPlayer.playEffect(17);
                        break;
                    case 21:
                        if (!tickWait()) {
                            round = 80;
                        }
                        break;
                    case 80:
                    case 100:
                        // Runs on a single frame, because phase changes to 20 in this same call.
                        buildPauseMenu();
                        victoryLabel = 1;
                        break;
                    default:
                        break;
                }
                if (victoryLabel == 1) {
                    phase = 20;
                }
                break;
            }

            // Phase 20: fight; the round timer runs out when bonusCounts[1] drops below 0
            case 20:
                updateEffects();
                updateActors();

                // The timer runs only outside mode 2 while both fighters have health left.
                // configData[19] equal to 100 stops it.
                if ((bonusCount != 2) && (fighters.frameA.health > 0) && (fighters.frameB.health > 0)) {
                    if (GameTables.configData[19] != 100) {
                        // One time unit is used every 17 frames. With configData[19] = 30, the value
                        // goes below 0 on the 31st decrement, which comes at frame 1 + 17 * 30 =
                        // 511 of the fight.
                        bonusCounts[0]++;
                        if (bonusCounts[0] > 16) {
                            bonusCounts[0] = 0;
                            bonusCounts[1]--;
                        }
                        if (bonusCounts[1] < 0) {
                            bonusCounts[1] = 0;
                            // Bit 8 marks time out. Equal health adds bit 4. Otherwise both frames
                            // get stateFlags bit 1: health 40 against 25 gives 8 | 1 = 9, and 25
                            // against 40 gives 8 | 2 = 10.
                            int bonusFlags = 8;
                            if (fighters.frameA.health == fighters.frameB.health) {
                                bonusFlags |= 4;
                            } else {
                                if (fighters.frameA.health > fighters.frameB.health) {
                                    fighters.frameA.stateFlags |= 1;
                                    bonusFlags |= 1;
                                } else if (fighters.frameA.health <= fighters.frameB.health) {
                                    fighters.frameA.stateFlags |= 1;
                                    bonusFlags |= 2;
                                }
                                if (fighters.frameB.health > fighters.frameA.health) {
                                    fighters.frameB.stateFlags |= 1;
                                    bonusFlags |= 2;
                                } else if (fighters.frameB.health <= fighters.frameB.health) {
                                    fighters.frameB.stateFlags |= 1;
                                    bonusFlags |= 1;
                                }
                            }
                            freezeTimer = bonusFlags;
                        }
                    }
                }

                // A nonzero result sets the effect start and end values, unlocks input, plays
                // track 7 and moves to phase 200. The values 1, 2 and 4 select effect 6 with a
                // 5-frame wait. Time-out values always include bit 8, so they select effect 0.
                if (freezeTimer > 0) {
                    controlPanel.requestCreateViews();
                    effectStartX = 0;
                    effectEndX = -100;
                    effectStartY = 100;
                    effectEndY = 0;
                    effectScaleA = 0.4f;
                    effectScaleB = 0.4f;
                    effectAlphaA = 0.5f;
                    effectAlphaB = 0.5f;
                    lockInput = false;
                    this.phase = 200;
                    musicTrack = 7;
                    soundPlayer.play(musicTrack, false);
                    if ((freezeTimer == 1) || (freezeTimer == 2)) {
                        effectType = 6;
                        nextState = 5;
                    } else if (freezeTimer == 4) {
                        effectType = 6;
                        nextState = 5;
                    } else {
                        effectType = 0;
                        effectIndex = 0;
                    }
                }
                break;

            // Phase 30: move selection
            case 30:
                switch (battleState) {

                    case 0:
                        // Step 0 runs once: it starts transition 16 and points the card sprite at
                        // column 13, on the row of the current move. Steps 5, 6 and 7 all wait for
                        // transitions before selection step 10.
                        battleState = 5;
                        actionTimer.startWithFrame(16, 1);

                        cellA.startX = 13;
                        cellB.startX = 13;
                        cellA.startY = (moveCounts[activePlayer] - 1) * 2;
                        spriteRenderer.runAction(cellA, null);
                        break;

                    case 5:
                        if (actionTimer.update()) {
                            battleState = 10;
                        }
                        break;
                    case 6:
                        if (actionTimer.update()) {
                            battleState++;
                        }
                        break;
                    case 7:
                        if (actionTimer.update()) {
                            battleState = 10;
                        }
                        break;
                    case 10: {
                        // Only the first of the nine buttons found long-pressed is taken on a
                        // frame.
                        for (int i = 0; i < 9; i++) {
                            if (input.isLongPressed(keyCodes[i])) {
                                moveChoices[activePlayer] = i;
                                break;
                            }
                        }
                        if (input.isLongPressed(31)) {
                            soundPlayer.playEffect(26);
                            // Button 31 cycles comboMultiplier modulo lives. With lives 3 and a
                            // start of 1, it goes 2, 0, 1 and repeats.
                            comboMultiplier++;
                            comboMultiplier = comboMultiplier % lives;
                        }
                        boolean confirm = false;
                        // Button 29 is confirm. It resets zoom to 1 and is acted on after the move
                        // value below is applied.
                        if (input.isLongPressed(29)) {
                            zoom = 1.00f;
                            soundPlayer.playEffect(26);
                            confirm = true;
                        }
                        int moveIndexX = moveChoices[activePlayer];
                        // The button's value decides the move: a positive value is taken as the
                        // move and moves the card row, 0 clears the move, and a negative value
                        // draws a random move.
                        int nextMovePoint = keyCodesAlt[moveIndexX];
                        if (nextMovePoint > 0) {
                            moveCounts[activePlayer] = nextMovePoint;
                            cellA.startY = ((moveCounts[activePlayer] - 1) * 2);
                        }
                        if (nextMovePoint == 0) {
                            moveCounts[activePlayer] = 0;
                        }
                        if (nextMovePoint < 0) {
                            // 按了隨機鈕，進一步隨機
                            int bound = 4;

                            // The random move falls in 1 to bound; bound is 4, or 8 when keyMap[1]
                            // has bit 0x08.
                            if ((keyMap[1] & 0x08) != 0) {
                                bound = 8;
                            }

                            int fakeRandom = randomBelow(bound);
                            fakeRandom++;
                            // A draw equal to the current move is replaced with (move + 1) % bound
                            // + 1. With bound 4, current move 4 becomes 2 and current move 1
                            // becomes 3, so the same move never comes twice in a row.
                            if (fakeRandom == moveCounts[activePlayer]) {
                                fakeRandom++;
                                fakeRandom = fakeRandom % bound;
                                fakeRandom++;
                            }
                            moveCounts[activePlayer] = fakeRandom;
                            cellA.startY = ((moveCounts[activePlayer] - 1) * 2);
                        }
                        if ((confirm == true) && (moveCounts[activePlayer] > 0)) {
                            if ((bonusCount == 2) && (activePlayer == 0)) {
                                // in this mode the first player's pick is taken, then the second one chooses
                                pendingMove = 0;
                                // battleState stays 10, so the second player chooses on the next
                                // frames with their own entries in moveCounts and moveChoices.
                                round = 10;
                                activePlayer++;
                                break;
                            }

                            // Both picks are copied to cardIndex for the card intro. Then track 6
                            // plays and a 5-frame wait leads into step 20.
                            cardIndex[0] = moveCounts[0];
                            cardIndex[1] = moveCounts[1];

                            musicTrack = 6;
                            soundPlayer.play(musicTrack, false);
                            nextState = 5;
                            this.battleState = 20;
                            break;
                        }
                        // Button 30 opens the forfeit panel. It clears the touch engine and leaves
                        // only region 31, a 115 x 80 box at x 10 on the bottom edge, so the dialog
                        // can only be closed with it.
                        if (input.isLongPressed(30)) {
                            soundPlayer.playEffect(26);
                            selectedIndex = moveCounts[activePlayer] - 1;
                            lockInput = false;

                            Body item = new Body();
                            input.reset();
                            input.pointerCount = 0;
                            input.clearState();
                            item.reset();
                            item.state = Integer.MIN_VALUE;
                            item.keyCode = 31;
                            item.width = 115;
                            item.height = 80;
                            item.x = 10;
                            // Places the region flush with the bottom of the design height.
                            item.y = Screen.designHeight - item.height;
                            input.addBody(item);
                            controlPanel.loadMediumOnUi();
                            dialogState = 0;
                            battleState = 50;
                        }
                        break;
                    }
                    case 20:
                        // After the 5-frame wait it shows the interstitial, arms a 1-frame wait
                        // and starts transition 17. Step 21 lets that frame pass before polling
                        // the transition.
                        if (!tickWait()) {
                            controlPanel.showInterstitialOnUi();
                            nextState = 1;
                            battleState = 21;
                            actionTimer.startWithFrame(17, 1);
                        }
                        break;
                    case 21:
                        if (!tickWait()) {
                            if (actionTimer.update()) {
                                battleState++;
                            }
                        }
                        break;
                    case 22:
                        if (actionTimer.update()) {
                            battleState = 30;
                        }
                        break;
                    case 30:
                        if (actionTimer.update()) {
                            battleState = 100;
                        }
                        break;
                    case 50: {
                        boolean dismissed = false;
                        // Dialog steps: 0 moves to 10 after one frame, 10 waits for region 31, and
                        // 100 retries the banner and rebuilds the stage buttons before selection
                        // resumes.
                        switch (dialogState) {
                            case 0:
                                dialogState = 10;
                                break;
                            case 10:
                                if (input.isLongPressed(31)) {
                                    dialogState = 100;
                                }
                                break;
                            case 100:
                                controlPanel.retryBanner();
                                dismissed = true;
                                break;
                        }
                        if (dismissed) {
                            initStageButtons();
                            battleState = 10;
                        }
                        break;
                    }
                    case 40:
                        // Button 29 sends the reward task to the UI thread and arms a 15-frame
                        // wait. Button 30 restores the stage buttons and returns to selection.
                        if (input.isLongPressed(29)) {
                            controlPanel.resetCounter();
                            controlPanel.activity.runOnUiThread(new ShowRewardTask(controlPanel));
                            nextState = 15;
                            battleState = 41;
                        }
                        if (input.isLongPressed(30)) {
                            initStageButtons();
                            battleState = 10;
                            break;
                        }
                        break;
                    case 41:
                        // A positive counter zeroes the wait, so the following tickWait returns
                        // false on the same frame and play goes to step 100. If not, after 15
                        // frames a 20-frame wait in step 45 leads back to selection.
                        if (controlPanel.getCounter() > 0) {
                            nextState = 0;
                        }
                        if (!tickWait()) {
                            if (controlPanel.getCounter() > 0) {
                                battleState = 100;
                                break;
                            }
                            nextState = 20;
                            battleState = 45;
                        }
                        break;
                    case 45:
                        if (!tickWait()) {
                            initStageButtons();
                            battleState = 10;
                        }
                        break;
                    case 100:
                        // Opponent card: 10, or 20 in mode 2. Modes 0 and 1 replace it with a
                        // table entry for the current stage, so cardIndex[0] and playerCount must
                        // both be at least 1 there.
                        cardIndex[1] = 10;
                        if (bonusCount == 2) {
                            cardIndex[1] += 10;
                        }
                        releaseResources(1);
                        playerCount = GameTables.configData[15];
                        // A positive configData[10] replaces the player's chosen card.
                        if (GameTables.configData[10] > 0) {
                            cardIndex[0] = GameTables.configData[10];
                        }
                        if (bonusCount == 0) {
                            cardIndex[1] = GameTables.stageData[cardIndex[0] - 1][playerCount - 1];
                        } else if (bonusCount == 1) {
                            cardIndex[1] = GameTables.shopData[playerCount - 1];
                        }

                        releaseResources(1);
                        introPhase = 0;
                        releaseResources(1);
                        // Runs only while hasStarted is false. It blanks the fighter template,
                        // clears its 99 by 3 pixel data, loads the map and state, then sets
                        // hasStarted so it is not repeated.
                        if (!hasStarted) {
                            this.fighters = new SpriteTemplate();
                            this.fighters.spriteWidth = 0;
                            this.fighters.spriteHeight = 0;
                            this.fighters.frameCount = 0;
                            this.fighters.pixelFormat = 1;
                            this.fighters.originX = 0;
                            this.fighters.originY = 0;
                            this.fighters.tileCount = 0;
                            this.fighters.flagA = -1;
                            this.fighters.flagB = -1;
                            this.fighters.flagD = -1;
                            this.fighters.flagE = -1;
                            this.fighters.flagC = -1;
                            for (int i = 0; i < 4; i++) {
                                this.fighters.header[i] = 0;
                            }
                            for (int i = 0; i < 99; i++) {
                                for (int j = 0; j < 3; j++) {
                                    this.fighters.pixelData[i][j] = 0;
                                }
                            }
                            this.fighters.flagF = 0;
                            System.out.println("gData.Debug[24]:" + GameTables.configData[24]);
                            if ((GameTables.configData[24] != 0) || ((IntroScreen.doneFlags & 2) != 0)) {
                                busy = true;
                            }
                            clearSprites();
                            loadMapData();
                            IntroScreen.resetState();
                            hasStarted = true;
                        }
                        startLevel(0);
                        counter = 0;
                        enterEndState();
                        break;
                    default:
                        break;
                }
                break;

            // Phase 40: the two cards slide in
            case 40:
                // Steps 0 and 5 each pass one frame. Step 6 replays the stored track, starts
                // transition 16 and places both cards outside the screen.
                switch (introFrame) {
                    case 0:
                        introFrame = 5;
                        break;
                    case 5:
                        introFrame = 6;
                        break;

                    case 6:
                        soundPlayer.play(musicTrack, false);
                        actionTimer.startWithFrame(16, 1);
                        introFrame = 10;
                        cardX0 = -60;
                        cardX1 = Screen.designWidth + 60;
                        break;
                    case 10:
                        if (actionTimer.update()) {
                            introFrame = 20;
                            cellA.startX = 13;
                            cellB.startX = 13;
                            // Row for the player's card is odd, row for the opponent's card is
                            // even: cardIndex 3 gives row 5 for the player and row 4 for the
                            // opponent.
                            cellA.startY = ((cardIndex[0] - 1) * 2) + 1;
                            cellB.startY = ((cardIndex[1] - 1) * 2);
                        }
                        break;
                    case 20:
                        // Each card moves 20 px per frame and is clamped at 72 px from its edge.
                        // From -60 the left card passes -40, -20, 0, 20, 40, 60 and stops at 72 on
                        // the 7th frame, and the right card moves the same way.
                        cardX0 += 20;
                        cardX1 -= 20;
                        if (cardX0 >= 72) {
                            cardX0 = 72;
                        }
                        if (cardX1 <= (Screen.designWidth - 72)) {
                            cardX1 = (Screen.designWidth - 72);
                        }
                        if ((cardX0 == 72) && (cardX1 == (Screen.designWidth - 72))) {
                            introFrame = 25;
                        }
                        break;
                    case 25:
                        this.introFrame = 26;
                        break;
                    case 26:
                        this.introFrame = 27;
                        break;
                    case 27:
                        // Then a 40-frame pause and transition 19, after which step 100 returns to
                        // round start.
                        nextState = 40;
                        this.introFrame = 30;
                        break;
                    case 30:
                        if (!tickWait()) {
                            actionTimer.startWithFrame(19, 1);
                            introFrame = 40;
                        }
                        break;
                    case 40:
                        if (actionTimer.update()) {
                            introFrame = 100;
                        }
                        break;
                    case 100:
                        resetCombo();
                        phase = 18;
                        break;
                }
                break;

            // Phase 200: round result
            case 200:
                // Waits for the result display to finish. In mode 0 two opponent wins call
                // startIntro; in modes 1 and 2 a single opponent win calls updateRoundEnd.
                if (updateBattlePhase()) {
                    if (bonusCount == 0) {
                        if (fighters.frameB.wins >= 2) {
                            startIntro();
                            break;
                        }
                    } else if (fighters.frameB.wins > 0) {
                        updateRoundEnd();
                        break;
                    }

                    // Copies health, score, wins and bonus of both frames into the fighters
                    // template before the next stage or round.
                    fighters.spriteWidth = fighters.frameA.health;
                    fighters.counters[0] = fighters.frameA.score;
                    fighters.counters[1] = fighters.frameB.score;
                    fighters.mode[0] = fighters.frameA.wins;
                    fighters.mode[1] = fighters.frameB.wins;
                    fighters.offsets[0] = fighters.frameA.bonus;
                    fighters.offsets[1] = fighters.frameB.bonus;
                    // Wins needed for the match: 1 in mode 1, 2 in modes 0 and 2.
                    int playerC = bonusCount == 1 ? 1 : 2;
                    if (fighters.frameA.wins >= playerC) {
                        if (bonusCount == 0) {
                            // A negative entry at column playerCount calls startMenu. Otherwise
                            // playerCount is increased, and the same entry is read again as column
                            // playerCount - 1 to become the next opponent card.
                            if (GameTables.stageData[cardIndex[0] - 1][playerCount] < 0) {
                                startMenu();
                                break;
                            }
                        } else {
                            if (GameTables.shopData[playerCount] < 0) {
                                startMenu();
                                break;
                            }
                        }
                        controlPanel.loadBanner();
                        playerCount++;
                        if (bonusCount == 0) {
                            cardIndex[1] = GameTables.stageData[cardIndex[0] - 1][playerCount - 1];
                        } else {
                            cardIndex[1] = GameTables.shopData[playerCount - 1];
                        }
                        // Mode 0 sets introPhase to 0, so the next round start waits for both
                        // fighters to settle. Other modes increase it, which skips that wait.
                        if (bonusCount == 0) {
                            introPhase = 0;
                        } else {
                            introPhase++;
                        }
                        startLevel(0);
                        enterEndState();
                        lockInput = false;
                        advanceFrame();
                        break;
                    }
                    // No match win yet: the same stage replays, with startLevel(1) and round start
                    // again.
                    introPhase++;
                    startLevel(1);
                    resetCombo();
                    phase = 18;
                    break;
                }
                break;

            case 500: {
                // Step 0 arms a 15-frame wait, and step 10 counts it down.
                switch (endState) {
                    case 0:
                        endState = 10;
                        nextState = 15;
                        break;

                    case 10:
                        tickWait();
                        break;
                }
            }
            break;
            case 400:
                updateOutro();
                break;

            case 700:
                // When the title menu reports it is done, the title phase 10 starts.
                if (updateTitleMenu()) {
                    switchScreen(1, true);
                    this.phase = 10;
                }
                break;

            case 9999:
                updateMenu();
                break;

            case 3000:
                break;
            case 1000:
                if (updateRoundEnd()) {
                    break;
                }
                break;
            case 800:
                // A 32-frame wait, then back to the title phase 10.
                switch (menuState) {
                    case 0:
                        menuState = 10;
                        nextState = 32;
                        break;

                    case 10:
                        if (!tickWait()) {
                            menuState = 100;
                        }
                        break;
                    case 100:
                        switchScreen(1, true);
                        this.phase = 10;
                        break;
                }
                break;
            case 2000: {
                updateIntro();
            }
            break;
            default:
                break;
        }
    }

    /** Counts nextState down; true while frames are still left. */
    private boolean tickWait() {
        // nextState 5 gives true on five calls and false from the sixth on. Callers use
        // !tickWait() to act on the first false.
        if (nextState > 0) {
            nextState--;
            return true;
        }
        return false;
    }

    private void drawNumber(int x, int value) {
        // Counts decimal digits by repeated division by 10: 0 gives 1, 1234 gives 4, and -56 gives
        // 2, since the sign is not counted.
        int temp = value;
        int width = 1;
        while ((temp = temp / 10) != 0) {
            width++;
        }

        // column offsets for each digit count, one row per spacing
        if (digitTable == null) {
            // Row i holds j * patternLens[i] for j from 0 to 9; columns 10 and 11 stay 0.
            digitTable = new int[3][12];
            for (int i = 0; i < 3; i++) {
                int itemWidth = patternLens[i];
                for (int j = 0; j < 10; j++) {
                    digitTable[i][j] = j * itemWidth;
                }
            }
        }
        if (width < 0) {
            width = 0;
        }
        if (width > 10) {
            width = 9;
        }
        if (digitTable != null) {
            // The first argument moves the number left by width times patternLens[0] from 160.
            // For spacing 8 and value 1234 it is 160 - 32 = 128.
            drawNumber(160 - digitTable[0][width], x, value, 0, 6);
        }
    }

    private void releaseResources(int acc) {
        // Mode 1 also resets both pad states. Other values only free the images.
        if (acc == 1) {
            camera.reset();
            rightPad.reset();
        }

        // Goes through the cache from the last slot to the first. It releases each image and every
        // variant up to that entry's count, and nulls each slot.
        for (int i = ImageRenderer.imageCache.length - 1; i >= 0; i--) {
            if (ImageRenderer.imageCache[i] != null) {
                ImageRenderer.imageCache[i].recycle();
            }
            ImageRenderer.imageCache[i] = null;

            if (ImageRenderer.variantCache[i] != null) {
                for (int j = 0; j < ImageRenderer.variantCache[i].count; j++) {
                    if (ImageRenderer.variantCache[i].images[j] != null) {
                        ImageRenderer.variantCache[i].images[j].recycle();
                    }
                    ImageRenderer.variantCache[i].images[j] = null;
                }

                ImageRenderer.variantCache[i] = null;
            }
        }

        // The sprite cache is cleared as well, and the digit table and stageMap are dropped, so
        // drawNumber rebuilds its offsets next time. System.gc only asks the runtime to collect.
        ImageRenderer.clearSpriteCache();
        digitTable = null;
        stageMap = null;
        System.gc();
    }
}

/*
 * Runs a two-fighter game's per-frame state machines on a SurfaceView: the battle resolution and
 * result tally, the round-end sequence, the result menu, the continue countdown and the closing
 * text scroll. Each update method switches on its own step field (effectType, subPhase, menuPhase,
 * fadeStep, outroPhase), moves one step per call and returns true once its sequence ends, after
 * which phase is changed. Many steps first set nextState and then wait in a later step until
 * tickWait() returns false. drawBattle both draws and computes the tally total in effectIndex,
 * which updateBattlePhase later copies into the player's score, so drawing must run between tally
 * updates. Static players, key input, screen and dialogue objects are shared by every instance.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {
    static boolean busy;

    int frameCounter = 0;
    ColorFilter colorEffect = null;

    /**
     * bonusCounts[1] feeds the first tally line (times 100) and the rank thresholds of 20, 30 and
     * 40.
     */
    int[] bonusCounts = new int[2];
    int introPhase;
    int effectType;
    /**
     * Running tally total, rebuilt by drawBattle every frame and copied into frameA.score when the
     * tally finishes.
     */
    int effectIndex;
    /**
     * Set by drawBattle's rank line to a share of maxHealth, from all of it to a quarter; used by
     * effectType 25 as the refill amount.
     */
    int healBonus;
    int subPhase;
    int menuPhase;
    int menuTimer;
    /**
     * Shared counters: in the tally [0] counts frames within a line, [1] is the number of lines
     * shown and [2] is the score before bonuses; the menu reuses [0] and [1] for its own timing.
     */
    int[] lineCounts = new int[3];
    boolean bonusUnlocked;
    int cursorPos;
    int countdown2;
    int countdownTick;
    int outroPhase;
    int autoAdvanceDelay;
    boolean finished;

    /**
     * Advances the battle one frame: actors and effects update first, then effectType moves
     * through result display, tally, health refill and closing timer; returns true only at
     * effectType 80 or 100, after resetting effectType to 0 so the next call starts a new battle.
     */
    private boolean updateBattlePhase() {
        updateActors();
        updateEffects();
        switch (this.effectType) {
        case 0: {
            // (startY & 0xFE) == 34 matches both 34 and 35; a fighter in that action with flag bit
            // 1 set is sent back to its base frame and the action runs again at once.
            if ((fighters.frameA.act.startY & 0xFE) == 34 && (fighters.frameA.act.flags & 1) != 0) {
                fighters.frameA.act.startY = fighters.frameA.facing + 0;
                spriteRenderer.runAction(fighters.frameA.act, fighters.frameA);
            }
            if ((fighters.frameB.act.startY & 0xFE) == 34 && (fighters.frameB.act.flags & 1) != 0) {
                fighters.frameB.act.startY = fighters.frameB.facing + 0;
                spriteRenderer.runAction(fighters.frameB.act, fighters.frameB);
            }
            int n;
            // A startY below 10 means that fighter has settled; n counts settled fighters, and
            // only when both have settled does the battle move on to effectType 5.
            if (fighters.frameA.act.startY < 10) {
                fighters.frameA.act.startY = (fighters.frameA.facing & 0x1) + 0;
                n = 1;
            } else {
                n = 0;
            }
            if (fighters.frameB.act.startY < 10) {
                fighters.frameB.act.startY = (fighters.frameB.facing & 0x1) + 0;
                ++n;
            }
            if (n == 2) {
                this.effectType = 5;
                // Bit 8 picks a shorter pause value (15) than the usual one (5) before effectType
                // 5 resolves the round.
                if ((this.freezeTimer & 8) != 0) {
                    this.nextState = 15;
                    break;
                }
                this.nextState = 5;
            }
            break;
        }
        // Same restart check as effectType 0, but only for fighters with health left; a
        // freezeTimer of exactly 1 or exactly 2 waits on that single fighter to settle.
        case 3: {
            if (fighters.frameA.health > 0 && (fighters.frameA.act.startY & 0xFE) == 34 && (fighters.frameA.act.flags & 1) != 0) {
                fighters.frameA.act.startY = fighters.frameA.facing + 0;
                spriteRenderer.runAction(fighters.frameA.act, fighters.frameA);
            }
            if (fighters.frameB.health > 0 && (fighters.frameB.act.startY & 0xFE) == 34 && (fighters.frameB.act.flags & 1) != 0) {
                fighters.frameB.act.startY = fighters.frameB.facing + 0;
                spriteRenderer.runAction(fighters.frameB.act, fighters.frameB);
            }
            if (this.freezeTimer == 1 && fighters.frameA.act.startY < 10) {
                fighters.frameA.act.startY = (fighters.frameA.facing & 0x1) + 0;
                this.nextState = 20;
                this.effectType = 5;
            }
            if (this.freezeTimer == 2 && fighters.frameB.act.startY < 10) {
                fighters.frameB.act.startY = (fighters.frameB.facing & 0x1) + 0;
                this.nextState = 20;
                this.effectType = 5;
            }
            break;
        }
        // Once the wait ends, bit 4 leads to the lose path (effectType 15); otherwise the winner
        // by bit 1 or 2 gets startY base+22 and one more hitCount, a loser with health gets
        // base+24, and a winning track plays.
        case 5: {
            if (!tickWait()) {
                if ((this.freezeTimer & 4) != 0) {
                    this.effectType = 15;
                    this.nextState = 20;
                    break;
                }
                if ((this.freezeTimer & 1) != 0) {
                    fighters.frameA.act.startY = (fighters.frameA.facing & 0x1) + 22;
                    ++fighters.frameA.wins;
                    if (fighters.frameB.health > 0) {
                        fighters.frameB.act.startY = (fighters.frameB.facing & 0x1) + 24;
                    }
                    musicTrack = 13;
                    soundPlayer.play(musicTrack, false);
                }
                if ((this.freezeTimer & 2) != 0) {
                    fighters.frameB.act.startY = (fighters.frameB.facing & 0x1) + 22;
                    ++fighters.frameB.wins;
                    if (fighters.frameA.health > 0) {
                        fighters.frameA.act.startY = (fighters.frameA.facing & 0x1) + 24;
                    }
                    musicTrack = 14;
                    soundPlayer.play(musicTrack, false);
                }
                this.effectType = 10;
                this.nextState = 20;
            }
            break;
        }
        case 6: {
            if (!tickWait()) {
                if ((this.freezeTimer & 4) != 0) {
                    this.effectType = 8;
                    this.nextState = 20;
                    break;
                }
                this.effectType = 3;
            }
            break;
        }
        case 8: {
            if (!tickWait()) {
                this.effectType = 15;
                this.nextState = 20;
            }
            break;
        }
        // Records in bit 0x10 whether frameA ended at full health; drawBattle shows its overlay
        // during effectType 11 and adds 5000 to the tally for it.
        case 10: {
            if (!tickWait()) {
                if (fighters.frameA.health == fighters.frameA.maxHealth) {
                    this.freezeTimer |= 0x10;
                }
                else {
                    this.freezeTimer &= ~0x10;
                }
                this.effectType = 11;
                this.nextState = 20;
            }
            break;
        }
        case 11: {
            // Only a round won by frameA (bit 1) opens the tally at effectType 18; any other
            // result skips to the closing timer at effectType 30.
            if (!tickWait()) {
                if ((this.freezeTimer & 0x1) != 0) {
                    this.effectType = 18;
                    this.nextState = 32;
                    break;
                }
                this.nextState = 20;
                this.effectType = 30;
                soundPlayer.playEffect(19);
            }
            break;
        }
        case 15: {
            if (!tickWait()) {
                if (fighters.frameA.health > 0) {
                    fighters.frameA.act.startY = (fighters.frameA.facing & 0x1) + 24;
                }
                if (fighters.frameB.health > 0) {
                    fighters.frameB.act.startY = (fighters.frameB.facing & 0x1) + 24;
                }
                this.nextState = 16;
                this.effectType = 30;
            }
            break;
        }
        // Opens the tally: both line counters start at 0, lineCounts[2] keeps the current score
        // and spriteWidth keeps frameA's health, so drawBattle works from values fixed at this
        // moment.
        case 18: {
            this.controlPanel.loadMediumOnUi();
            this.lineCounts[0] = 0;
            this.lineCounts[1] = 0;
            this.lineCounts[2] = fighters.frameA.score;
            fighters.spriteWidth = fighters.frameA.health;
            this.effectType = 20;
            break;
        }
        case 20: {
            // the menu key skips the tally straight to its last line
            if (isMenuKeyDown() && this.lineCounts[1] < 5) {
                this.lineCounts[1] = 5;
            }
            // A new tally line starts every 11 frames (lineCounts[0] runs 0 to 10), with a sound
            // at each start; after six lines, about 66 frames, the total that drawBattle built is
            // stored as the score.
            if (this.lineCounts[0] == 0) {
                soundPlayer.playEffect(27);
            }
            ++this.lineCounts[0];
            if (this.lineCounts[0] > 10) {
                this.lineCounts[0] = 0;
                ++this.lineCounts[1];
            }
            if (this.lineCounts[1] >= 6) {
                fighters.frameA.score = this.effectIndex;
                this.nextState = 24;
                this.effectType = 25;
            }
            break;
        }
        case 25:
            if (!tickWait()) {
                // In gameMode 0 no health is refilled; otherwise a fighter at full health skips
                // the refill. Example: health 40, maxHealth 100, healBonus 25 gives healTarget 65;
                // with health 90 the target would be capped at 100.
                if (this.bonusCount == 0) {
                    this.nextState = 3;
                    this.effectType = 30;
                }
                else if (fighters.frameA.health == fighters.frameA.maxHealth) {
                    this.effectType = 36;
                }
                else {
                    this.effectType = 35;
                    this.healTarget = fighters.frameA.health + this.healBonus;
                    if (this.healTarget > fighters.frameA.maxHealth) {
                        this.healTarget = fighters.frameA.maxHealth;
                    }
                }
                this.controlPanel.retryBanner();
            }
            break;
        case 30:
            if (!tickWait()) {
                this.effectType = 36;
            }
            break;
        case 35:
            // refill health step by step up to the target
            if (fighters.frameA.health < this.healTarget) {
                fighters.frameA.health += 4;
                if (fighters.frameA.health >= this.healTarget) {
                    fighters.frameA.health = (short) this.healTarget;
                    this.effectType = 36;
                }
            }
            break;
        case 36:
            // Starts the closing timer with mode 19; the second argument is 0 when frameB has
            // taken enough rounds (2 in gameMode 0, 1 otherwise) and 1 in every other case.
            this.effectType = 40;
            if (this.bonusCount == 0) {
                if (fighters.frameB.wins >= 2) {
                    this.actionTimer.startWithFrame(19, 0);
                    break;
                }
            }
            else if (fighters.frameB.wins > 0) {
                this.actionTimer.startWithFrame(19, 0);
                break;
            }
            this.actionTimer.startWithFrame(19, 1);
            break;
        case 40:
            if (this.actionTimer.update()) {
                this.effectType = 80;
            }
            break;
        case 80:
        // Uses the same frameB round thresholds as effectType 36; below them the control panel is
        // hidden and shown again before the battle reports that it has ended.
        case 100:
            this.controlPanel.retryBanner();
            if (this.bonusCount == 0) {
                if (fighters.frameB.wins < 2) {
                    this.controlPanel.retryBanner();
                    this.controlPanel.loadMediumOnUi();
                }
            }
            else if (fighters.frameB.wins <= 0) {
                this.controlPanel.retryBanner();
                this.controlPanel.loadMediumOnUi();
            }
            this.effectType = 0;
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Draws the overlays for the current effectType and, during the tally (20 to 29), draws its
     * lines and recomputes effectIndex from scratch; overlays are centered as (width - imageWidth)
     * / 2, using the design size except in effectType 10, which uses screenWidth and screenHeight.
     */
    private void drawBattle() {
        // Overlays
        BitmapWrapper freezeOverlay;
        if (this.effectType <= 5 && (this.freezeTimer & 8) != 0) {
            freezeOverlay = ImageRenderer.getImage(22);
            if (freezeOverlay != null) canvas.drawSprite(freezeOverlay, (Screen.designWidth - freezeOverlay.getWidth()) / 2, (Screen.designHeight - freezeOverlay.getHeight()) / 2);
        } else {
            freezeOverlay = null;
        }
        if (this.effectType == 6) {
            freezeOverlay = ImageRenderer.getImage(12);
            if (freezeOverlay != null) canvas.drawSprite(freezeOverlay, (Screen.designWidth - freezeOverlay.getWidth()) / 2, (Screen.designHeight - freezeOverlay.getHeight()) / 2);
        }
        // freezeOverlay is null here because effectType 10 is above 5, so when neither win bit is
        // set nothing is drawn.
        if (this.effectType == 10) {
            if ((this.freezeTimer & 1) != 0) {
                freezeOverlay = ImageRenderer.getImage(16);
            }
            else if ((this.freezeTimer & 2) != 0) {
                freezeOverlay = ImageRenderer.getImage(17);
            }
            if (freezeOverlay != null) canvas.drawSprite(freezeOverlay, (screenWidth - freezeOverlay.getWidth()) / 2, (screenHeight - freezeOverlay.getHeight()) / 2);
        }
        if (this.effectType == 11 && (this.freezeTimer & 0x10) != 0) {
            BitmapWrapper perfectImage = ImageRenderer.getImage(21);
            canvas.drawSprite(perfectImage, (Screen.designWidth - perfectImage.getWidth()) / 2, (Screen.designHeight - perfectImage.getHeight()) / 2);
        }
        if (this.effectType == 15) {
            BitmapWrapper loseImage = ImageRenderer.getImage(20);
            canvas.drawSprite(loseImage, (Screen.designWidth - loseImage.getWidth()) / 2, (Screen.designHeight - loseImage.getHeight()) / 2);
        }
        // result tally: one line more is shown as lineCounts[1] grows
        if (this.effectType >= 20 && this.effectType < 30) {
            // Darkens everything below the top 20 pixels at alpha 200, then puts alpha back to 255
            // so later drawing is opaque.
            Screen.setAlpha(200);
            Screen.fillRectColor(0, 20, screenWidth, screenHeight - 20, 0);
            Screen.setAlpha(255);
            int n2 = 0;
            int n3 = this.bonusCounts[1] * 100;
            freezeOverlay = ImageRenderer.getImage(25);
            // Six 220 by 28 background strips, one for each tally row, from y = 68 downward; each
            // row's number is drawn 2 pixels below its label.
            for (int i = 0; i < 6; ++i) {
                canvas.drawSpriteRegion(freezeOverlay, 0, 0, 220, 28, 17, i * 28 + 70 - 2);
            }
            // Total = base score + bonusCounts[1]*100 + saved health*100 + 5000 for full health +
            // comboBonus*100 + rank bonus. Example: score 1200, bonusCounts[1] 10, health 50 not
            // full, comboBonus 3 gives 1200 + 1000 + 5000 + 0 + 300 = 7500 before the rank.
            this.effectIndex = this.lineCounts[2] + n3;
            freezeOverlay = ImageRenderer.getImage(26);
            canvas.drawSprite(freezeOverlay, 20, 70);
            if (this.lineCounts[1] >= 0) {
                drawNumber(72, n3);
            }
            n3 = fighters.spriteWidth * 100;
            this.effectIndex += n3;
            freezeOverlay = ImageRenderer.getImage(28);
            canvas.drawSprite(freezeOverlay, 20, 98);
            if (this.lineCounts[1] > 0) {
                drawNumber(100, n3);
            }
            freezeOverlay = ImageRenderer.getImage(29);
            canvas.drawSprite(freezeOverlay, 20, 126);
            if ((this.freezeTimer & 0x10) != 0) n2 = 5000;
            if (this.lineCounts[1] >= 2) {
                drawNumber(128, n2);
            }
            this.effectIndex += n2;
            byte comboBonus = fighters.frameA.comboBonus;
            freezeOverlay = ImageRenderer.getImage(23);
            canvas.drawSprite(freezeOverlay, 20, 154);
            if (this.lineCounts[1] >= 3) {
                drawNumber(156, comboBonus);
            }
            this.effectIndex += comboBonus * 100;
            freezeOverlay = ImageRenderer.getImage(24);
            canvas.drawSprite(freezeOverlay, 20, 212);
            // The rank row needs two of three: saved health, bonusCounts[1] and frameA.streak over
            // a threshold; the top rank (100, 40, 5) adds 5000 and a full heal, the next (80, 30,
            // 4) adds 3000 and half, the third (80, 20, 4) adds only a third, and any other result
            // gets a quarter.
            if (this.lineCounts[1] >= 5) {
                freezeOverlay = ImageRenderer.getImage(27);
                if ((fighters.spriteWidth >= 100 && this.bonusCounts[1] >= 40) || (fighters.spriteWidth >= 100 && fighters.frameA.streak >= 5) || (fighters.frameA.streak >= 5 && this.bonusCounts[1] >= 40)) {
                    canvas.drawSpriteFrame(freezeOverlay, 0, 14, 18, 155, 212);
                    this.effectIndex += 5000;
                    this.healBonus = fighters.frameA.maxHealth;
                }
                else if ((fighters.spriteWidth >= 80 && this.bonusCounts[1] >= 30) || (fighters.spriteWidth >= 80 && fighters.frameA.streak >= 4) || (fighters.frameA.streak >= 4 && this.bonusCounts[1] >= 30)) {
                    canvas.drawSpriteFrame(freezeOverlay, 1, 14, 18, 155, 212);
                    this.effectIndex += 3000;
                    this.healBonus = fighters.frameA.maxHealth / 2;
                }
                else if ((fighters.spriteWidth >= 80 && this.bonusCounts[1] >= 20) || (fighters.spriteWidth >= 80 && fighters.frameA.streak >= 4) || (fighters.frameA.streak >= 4 && this.bonusCounts[1] >= 20)) {
                    canvas.drawSpriteFrame(freezeOverlay, 2, 14, 18, 155, 212);
                    this.healBonus = fighters.frameA.maxHealth / 3;
                }
                else {
                    canvas.drawSpriteFrame(freezeOverlay, 3, 14, 18, 155, 212);
                    this.healBonus = fighters.frameA.maxHealth / 4;
                }
            }
            freezeOverlay = ImageRenderer.getImage(30);
            canvas.drawSprite(freezeOverlay, 20, 182);
            if (this.lineCounts[1] >= 4) {
                drawNumber(184, this.effectIndex);
            }
        }
        this.actionTimer.render();
    }

    /**
     * Clears subPhase so updateRoundEnd begins at its first step.
     */
    private void startRound() {
        this.controlPanel.resetCounter();
        this.subPhase = 0;
        this.phase = 1000;
    }

    /**
     * Round-end sequence in steps 0, 20, 80, 81 and 100: opens the timer, plays a track when it
     * finishes, waits, runs a closing timer, then switches screens, sets phase 10 and returns
     * true, with subPhase reset for the next use.
     */
    private boolean updateRoundEnd() {
        switch (subPhase) {
            case 0:
                subPhase = 20;
                actionTimer.start(12);
                controlPanel.loadMediumOnUi();
                break;

            case 20:
                if (actionTimer.update()) {
                    musicTrack = 9;
                    soundPlayer.play(musicTrack, false);
                    nextState = 40;
                    subPhase = 80;
                }
                break;

            case 80:
                if (!tickWait()) {
                    controlPanel.retryBanner();
                    controlPanel.loadMediumOnUi();
                    subPhase = 81;
                    actionTimer.startWithFrame(17, 1);
                }
                break;

            case 81:
                if (actionTimer.update()) {
                    // Outside gameMode 0 the score is saved into fighters.delay and all sound
                    // stops instead of a second timer starting.
                    if (bonusCount == 0) {
                        actionTimer.startWithFrame(16, 1);
                        subPhase = 100;
                    } else {
                        subPhase = 100;
                        fighters.delay = fighters.frameA.score;
                        soundPlayer.stopAll();
                        musicTrack = 15;
                    }
                }
                break;

            case 100:
                subPhase = 0;
                switchScreen(1, true);
                phase = 10;
                return true;

            default:
                break;
        }
        return false;
    }

    /**
     * Starts the result menu at menuPhase 20 with looping music and clear input, then counts how
     * many lines GameTables.label takes on screen and stores the count in maxLines.
     */
    private void startMenu() {
        menuPhase = 20;
        menuTimer = 0;
        lineCounts[0] = 0;
        lineCounts[1] = 0;
        musicTrack = 12;
        soundPlayer.play(musicTrack, true);
        phase = 9999;
        actionTimer.mode = 10;

        buildResumeMenu();

        Screen.textPaint.setColor(colorKey);
        String menuText = GameTables.label;
        int lines = 0;
        int startPos = 0;
        int maxWidth = Screen.designWidth - 20;
        // count the text's lines: "%Q" breaks a line, and long lines wrap at maxWidth
        if (menuText != null) {
            // A nonnegative truncateText result is taken as the number of characters that fit, and
            // the next line starts right after them (the -2 offsets the +2 that skips "%Q").
            // Example: "AB%QCD" that fits gives breaks at 2 and then -1, so 2 lines; a last line
            // that is too long keeps nextBreak off -1 and the loop goes on.
            while (true) {
                int nextBreak = menuText.indexOf("%Q", startPos);
                int len = (nextBreak != -1) ? nextBreak : menuText.length();
                len = len - startPos;
                int fitChars = Screen.truncateText(menuText, startPos, len, maxWidth);
                if (fitChars >= 0) {
                    nextBreak = startPos + fitChars - 2;
                    len = fitChars;
                }
                if (len >= 0) {
                    startPos = nextBreak + 2;
                    lines++;
                }
                if (nextBreak == -1) {
                    break;
                }
            }
        }
        visibleLines = lines;
        bonusUnlocked = false;
    }

    /**
     * Menu state machine: 20 to 25 start the card event and animate it, 0 applies counters and
     * progress, 1 and 4 wait for input or time, and 5, 80 and 100 run closing timers, then either
     * reset the game or switch screens when bonusUnlocked is set.
     */
    private void updateMenu() {
        switch (this.menuPhase) {
            case 0:
                // Holding key 7 makes menuTimer fall nine times faster.
                if (input.isDown(7)) {
                    menuTimer -= 9;
                }
                else {
                    --menuTimer;
                }
                if (this.lineCounts[0] == 0) {
                    ++this.lineCounts[1];
                }
                this.lineCounts[1] = 10;
                if (this.lineCounts[1] > 8) {
                    if (this.bonusCount == 0) {
                        // With comboMultiplier 4 and lives 5 the current card's counter goes up by
                        // one, capped at 99, and a save thread starts; the index is checked
                        // against cellFlags first, so a cardIndex[0] of 0 does nothing.
                        if (this.comboMultiplier == 4 && this.lives == 5) {
                            final int index = this.cardIndex[0] - 1;
                            if (index >= 0 && index < this.cellFlags.length) {
                                cellFlags[index]++;
                                if (this.cellFlags[index] >= 99) {
                                    this.cellFlags[index] = 99;
                                }
                                new GameSaveThread(this).start();
                            }
                        }
                        // comboMultiplier steps 2 to 3 and 3 to 4, raising lives to at least 4 and
                        // at least 5 on the way.
                        if (this.comboMultiplier == 2) {
                            if (this.lives <= 3) {
                                this.lives = 4;
                            }
                            this.comboMultiplier = 3;
                        }
                        else if (this.comboMultiplier == 3) {
                            if (this.lives <= 4) {
                                this.lives = 5;
                            }
                            this.comboMultiplier = 4;
                        }
                        this.startGameThread();
                    }
                    // Only the first time through in gameMode 0 (keyMap[1] bit 8 clear) does the
                    // menu go to step 4; later passes go straight to step 1.
                    if (this.bonusCount == 0 && (this.keyMap[1] & 8) == 0) {
                        this.keyMap[1] = 8;
                        this.menuPhase = 4;
                        this.nextState = 40;
                        return;
                    }
                    this.menuPhase = 1;
                    this.nextState = 20;
                    this.actionTimer.start(12);
                    return;
                }
                break;
            case 1:
                // Leaves step 1 once the timer finishes and either key 8 is held or the wait has
                // run out.
                if (this.actionTimer.update() && (input.isDown(8) || !this.tickWait())) {
                    this.actionTimer.start(13);
                    this.menuPhase = 5;
                    return;
                }
                break;
            case 4:
                if (!this.tickWait()) {
                    this.menuPhase = 1;
                    this.nextState = 20;
                    this.actionTimer.startWithFrame(12, 1);
                    this.keyMap[1] &= ~0x10;
                    return;
                }
                break;
            case 5:
                if (this.actionTimer.update()) {
                    if (this.bonusCount == 1) {
                        this.menuPhase = 80;
                        this.actionTimer.startWithFrame(17, 1);
                        return;
                    }
                    this.menuPhase = 80;
                    this.actionTimer.startWithFrame(17, 1);
                    return;
                }
                break;
            case 20:
                this.actionTimer.startWithFrame(18, 1);
                this.menuPhase = 21;
                // The event's start comes from column 11 of the current card's tileMap row; it
                // runs with no fighter.
                this.cellA.startX = GameTables.actorData[this.cardIndex[0]][11];
                this.cellA.startY = 1;
                spriteRenderer.runAction(this.cellA, (ActorState) null);
                return;
            case 21:
                if (this.actionTimer.update()) {
                    this.menuPhase = 22;
                    this.cellA.startY = 23;
                    spriteRenderer.runAction(this.cellA, (ActorState) null);
                    this.lineCounts[0] = 0;
                    musicTrack = 4;
                    soundPlayer.play(musicTrack, false);
                    return;
                }
                break;
            case 22:
                if (!this.tickWait()) {
                    this.menuPhase = 23;
                    this.nextState = 150;
                    return;
                }
                break;
            case 23:
                // Steps lineCounts[0] through 0 to 3 on every other animTick while the wait runs.
                if ((GameActivity.animTick & 0x1) == 0x0) {
                    ++this.lineCounts[0];
                    if (this.lineCounts[0] == 4) {
                        this.lineCounts[0] = 0;
                    }
                }
                if (!this.tickWait()) {
                    this.actionTimer.start(13);
                    this.menuPhase = 25;
                    return;
                }
                break;
            case 25:
                if (this.actionTimer.update()) {
                    this.actionTimer.mode = 10;
                    this.menuPhase = 0;
                    return;
                }
                break;
            case 80:
                if (this.actionTimer.update()) {
                    this.menuPhase = 100;
                    return;
                }
                break;
            case 100:
                this.actionTimer.startWithFrame(16, 1);
                if (!this.bonusUnlocked) {
                    resetGame();
                    return;
                }
                this.switchScreen(1, true);
                this.phase = 10;
                break;
            default:
                break;
        }
    }

    /**
     * Resets the cursor and fadeStep and sets phase 2000 so updateIntro starts from its first
     * step.
     */
    private void startIntro() {
        this.cursorPos = 0;
        this.fadeStep = 0;
        this.phase = 2000;
        this.buildResumeMenu();
    }

    /**
     * Continue screen: runs the card event, counts down from 10 in steps of 16 frames with a tick
     * sound, and either restarts the level with full health for both fighters or plays the decline
     * event and starts the round-end sequence.
     */
    private boolean updateIntro() {
        switch (fadeStep) {
        case 0:
            countdown2 = 10;
            countdownTick = 16;
            fadeStep = 10;
            actionTimer.startWithFrame(18, 0);
            cellA.startX = GameTables.actorData[this.cardIndex[0]][11];
            cellA.startY = 29;
            spriteRenderer.runAction(cellA, (ActorState) null);
            break;
        case 10:
            if (actionTimer.update()) {
                controlPanel.loadMediumOnUi();
                fadeStep = 20;
            }
            break;
        case 20:
            // count down; when it runs out the player did not continue
            countdownTick--;
            // 10 steps of 16 frames give about 160 frames before the screen counts as declined
            // (fadeStep 26).
            if (countdownTick <= 0) {
                countdown2--;
                countdownTick = 16;
                soundPlayer.playEffect(16);
                if (countdown2 <= 0) {
                    fadeStep = 26;
                    cellA.startY = 37;
                }
            }
            // Any key moves the cursor to 0 and key 8 then sets it to 1, so key 7 confirms
            // continue and key 8 confirms decline.
            if (input.anyJustPressed()) {
                controlPanel.retryBanner();
                cursorPos = 0;
            }
            if (input.justPressed(8)) {
                controlPanel.retryBanner();
                cursorPos = 1;
            }
            if (input.justPressed(7) || input.justPressed(8)) {
                if (cursorPos == 0) {
                    fadeStep = 24;
                    cellA.startY = 23;
                    // Continuing clears the first counter, fighters.delay and the player's score
                    // before the level restarts.
                    ActorState player = fighters.frameA;
                    fighters.counters[0] = 0;
                    fighters.delay = 0;
                    player.score = 0;
                } else {
                    fadeStep = 26;
                    cellA.startY = 37;
                }
                nextState = 15;
            }
            break;
        // Waits one frame before step 25 starts running the event.
        case 24:
            fadeStep++;
            break;
        case 25:
            // The event runs every frame until the wait ends.
            spriteRenderer.runAction(cellA, (ActorState) null);
            if (!tickWait()) {
                actionTimer.startWithFrame(17, 1);
                fadeStep = 29;
            }
            break;
        case 26:
            spriteRenderer.runAction(cellA, (ActorState) null);
            if (!tickWait()) {
                fadeStep = 80;
                actionTimer.start(13);
            }
            break;
        case 29:
            if (actionTimer.update()) {
                controlPanel.retryBanner();
                controlPanel.loadMediumOnUi();
                fadeStep = 30;
            }
            break;
        case 30:
            soundPlayer.play(6, false);
            startLevel(0);
            fighters.frameA.health = fighters.frameA.maxHealth;
            fighters.frameB.health = fighters.frameB.maxHealth;
            if (bonusCount == 0) {
                introPhase = 0;
            }
            enterEndState();
            break;
        case 80:
            if (actionTimer.update()) {
                controlPanel.retryBanner();
                startRound();
            }
            break;
        case 100:
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Draws a value from 0 to 99 with one digit image per place, shifted 10 pixels right; a
     * leading zero in the tens place is not drawn.
     */
    private static void drawNumber(int value, int x, int y) {
        final int headerWidth = 10;
        x += headerWidth;
        final int tens = value / 10;
        final int units = value % 10; // drawn 43 pixels right of the tens digit
        BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 20 + units);
        canvas.drawSprite(img, x + 43, y);
        if (tens > 0) {
            img = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 20 + tens);
            canvas.drawSprite(img, x, y);
        }
    }

    /**
     * Closing scroll: sets up the shared dialogue box in the lower half of the screen, runs a
     * timer, plays looping music, waits for a key press or the dialogue's end flag, then runs a
     * closing timer, clears the text, resets the game and returns true.
     */
    private boolean updateOutro() {
        switch (outroPhase) {
            case 0:
                outroPhase = 1;
                DialogueRenderer dialog = battle;
                int centerY = screenHeight / 2;
                int width = screenWidth;
                int height = screenHeight / 2;
                DialogueRenderer.optionIndex = 2;
                dialog.speakerName = null;
                dialog.messageText = null;
                dialog.messageText = DialogueRenderer.loadMessage(1);
                dialog.frameIndex = 1;
                dialog.stateFlags = 0x200;
                dialog.outlineStyle = 1;
                dialog.lineSpacing = Screen.textSizeDefault + 1;
                dialog.boxWidth = (short) width;
                dialog.boxHeight = (short) height;
                // revealCount and totalLines are the box size in 24-pixel cells, rounded up.
                // Example: width 500 gives 21 and height 240 gives 10.
                dialog.revealCount = width / 24;
                if (width % 24 != 0) {
                    dialog.revealCount++;
                }
                dialog.totalLines = height / 24;
                if (height % 24 != 0) {
                    dialog.totalLines++;
                }
                dialog.charCount = dialog.revealCount;
                dialog.marginLeft = dialog.totalLines;
                if ((dialog.stateFlags & 0xe0) != 0) {
                    dialog.revealCount = 0;
                }
                dialog.startTick = 0L;
                dialog.lastTick = 0L;
                dialog.marginTop = 0;
                dialog.boxX = 0;
                dialog.boxY = centerY;
                dialog.boxPadding = 0;
                dialog.boxGap = 0;
                dialog.alignment = 0;
                // Default colours and a 20-pixel offset are applied only when both values of a
                // pair are still 0, so settings made earlier are kept.
                if (dialog.fillColor == 0 && dialog.borderColor == 0) {
                    dialog.fillColor = DialogueRenderer.textColors[0];
                    dialog.borderColor = DialogueRenderer.shadowColors[0];
                }
                if (dialog.offsetX == 0 && dialog.offsetY == 0) {
                    dialog.offsetX = 20;
                    dialog.offsetY = 20;
                }
                dialog.savedIndex = 0;
                dialog.pauseIndex = 0;
                return false;
            case 1:
                outroPhase = 2;
                actionTimer.startWithFrame(16, 1);
                return false;
            case 2:
                if (actionTimer.update()) {
                    musicTrack = 0;
                    soundPlayer.play(musicTrack, true);
                    outroPhase = 20;
                    autoAdvanceDelay = 0;
                }
                return false;
            case 20:
                // Flag 0x10000000 ends the scroll as a key press would; once flag 0x4000000
                // appears, a 10-frame delay sets flag 0x8000000.
                if (input.anyJustPressed() || (battle.stateFlags & 0x10000000) != 0) {
                    nextState = 10;
                    outroPhase = 80;
                }
                if ((battle.stateFlags & 0x4000000) != 0 && autoAdvanceDelay == 0) {
                    autoAdvanceDelay = 10;
                }
                if (autoAdvanceDelay > 0) {
                    autoAdvanceDelay--;
                    if (autoAdvanceDelay == 0) {
                        battle.stateFlags |= 0x8000000;
                    }
                }
                return false;
            case 80:
                if (!tickWait()) {
                    actionTimer.startWithFrame(17, 1);
                    outroPhase++;
                }
                return false;
            case 81:
                if (actionTimer.update()) {
                    outroPhase = 100;
                    battle.clearText();
                }
                return false;
            case 100:
                // Clears finished before resetting so the next game starts without it.
                finished = false;
                resetGame();
                return true;
            default:
                break;
        }
        return false;
    }
}

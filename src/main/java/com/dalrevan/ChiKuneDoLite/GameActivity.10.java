/*
 * Draws one frame of the game onto a SurfaceView each time drawFrame2 is called, choosing what to
 * draw from the integer phase field and, within some phases, from sub-state fields such as
 * menuPhase, battleState and round. All drawing goes through static subsystems (canvas,
 * imageBank, spriteRenderer, battle) shared by every instance of the view. A frame is drawn only
 * when canvas.lockCanvas succeeds, and it is drawn under the view's monitor. After the phase
 * layers, the frame advances a play-time counter, captures or restores an overlay snapshot, and
 * presents the result. When networkActive is set, which startSession does, each frame also
 * alternates between controlPanel's runOnUiMedium and runOnUiReward and sets the matching screen
 * split ratio.
 */
package com.dalrevan.ChiKuneDoLite;

import android.graphics.ColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    public static String statusMessage;
    /**
     * Four packed 0xRRGGBB integers, e.g. 16711680 is 0xFF0000.
     */
    public static final int[] COLORS = {16711680, 16776960, 65280, 255};

    public boolean isReady = false;
    int visibleLines;
    boolean showOverlay;
    int blinkFrame;
    float cursorScale;
    /**
     * Non-zero enables the per-frame medium/reward switching at the end of drawFrame2;
     * startSession sets it to 1.
     */
    int networkActive;
    /**
     * Reused as the split ratio given to Screen.setSplitRatio; drawFrame2 reloads it from
     * controlPanel.bannerTimeout on each networked frame.
     */
    int levelId;


    /**
     * Draws and presents one frame. It locks the canvas, draws the layers for phase, then the
     * intro, notice and asset layers, then the play-time clock, the overlay snapshot, the final
     * overlay and the present call, and finally adjusts the split ratio. The method is
     * synchronized on this so it cannot interleave with other code holding the view's monitor. If
     * lockCanvas yields null, nothing at all happens that frame: no clock tick, no animTick
     * increment, no split ratio change.
     */
    public final void drawFrame2() {
        if (gameStarted) {
            return;
        }
        synchronized (this) {
            if (canvas.lockCanvas(this.holder) != null) {
                // Restoring the snapshot first makes the frame captured when initState was 1 the
                // background that every later frame is drawn over.
                if (this.initState == 2) {
                    Screen.copyOverlayToMain();
                }
                if (this.hasStarted) {
                    if (this.phase != 3000) {
                        if (this.phase == 400) {
                            Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, 0);
                            // blinkFrame advances only on even ticks, so each of its four states
                            // lasts two frames and a full cycle takes eight.
                            if ((animTick & 1) == 0) {
                                this.blinkFrame++;
                            }
                            if (this.blinkFrame > 3) {
                                this.blinkFrame = 0;
                            }
                            BitmapWrapper bitmap = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 83);
                            int bmpW = bitmap.getWidth();
                            // One more tile than whole widths so the row always reaches the right
                            // edge; e.g. a 480-wide design with a 100-pixel bitmap gives 4 + 1 = 5
                            // tiles covering 500 pixels.
                            int tilesX = (Screen.designWidth / bmpW) + 1;
                            for (int tx = 0; tx < tilesX; tx++) {
                                canvas.drawSprite(bitmap, tx * bmpW, 0);
                            }
                            BitmapWrapper license = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + this.menuColors[this.blinkFrame]);
                            canvas.drawSprite(license, (Screen.designWidth - license.getWidth()) / 2, 26);
                            battle.renderText();
                            this.actionTimer.render();
                        } else if (this.phase == 500) {
                            // The window height is two text lines plus 48 pixels, counted in
                            // twelve-pixel units to match the 168 = 14 × 12 width used for
                            // centring; e.g. textSizeDefault 24 gives h = 96 / 12 = 8, a 96-pixel
                            // frame centred vertically.
                            int h = ((Screen.textSizeDefault * 2) + 48) / 12;
                            int yPos = (Screen.designHeight - (h * 12)) / 2;
                            DialogueRenderer.drawWindowFrame((Screen.designWidth - 168) / 2, yPos, 14, h, 0);
                            // The text is centred by measuring it, and placed 12 pixels below the
                            // top of the frame, drawn in near-white with a black outline.
                            Screen.drawTextOutline("正在連線...", (Screen.designWidth - Screen.measureText("正在連線...")) / 2, yPos + 12, Screen.makeColor(250, 250, 250), Screen.makeColor(0, 0, 0));
                        } else if (this.phase == 700) {
                            drawBuyDialog();
                        } else if (this.phase == 800) {
                            int startX = (Screen.designWidth - 256) / 2;
                            int startY = (Screen.designHeight - 128) / 2;
                            // A 256 × 128 block centred on screen, passed as 4 × 2 tiles of 64
                            // pixels, with the message drawn 48 pixels below its top.
                            drawTiledBackground(startX, startY, 4, 2);
                            Screen.drawTextOutline("試玩結束.", (Screen.designWidth - Screen.measureText("試玩結束.")) / 2, startY + 48, Screen.makeColor(255, 255, 255), Screen.makeColor(0, 0, 0));
                        } else if (this.phase == 1000) {
                            BitmapWrapper tile = ImageRenderer.getImage(134);
                            // Both the image and actionTimer are skipped while image 134 is
                            // unavailable, leaving only whatever the buffer already held.
                            if (tile != null) {
                                canvas.drawSprite(tile, (Screen.designWidth - tile.getWidth()) >> 1, (Screen.designHeight - tile.getHeight()) >> 1);
                                this.actionTimer.render();
                            }
                        } else if (this.phase == 2000) {
                            Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, 0);
                            BitmapWrapper wordBg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 74);
                            // Width of the margin left on each side of a 300-pixel centre column;
                            // the word picture, speech picture, countdown digits and sprite are
                            // all placed inside this left margin.
                            int columnW = (Screen.designWidth - 300) / 2;
                            int wordX;
                            if (wordBg != null) {
                                // Centres the picture in the margin and then shifts it 40 pixels
                                // right; without the image it is placed at x 0.
                                wordX = ((columnW - wordBg.getWidth()) / 2) + 40;
                            } else {
                                wordX = 0;
                            }
                            Screen.drawSpriteScaled(wordBg, wordX, Screen.designHeight - 30 - 49, 0.8f, 0.8f);
                            BitmapWrapper imgSpeech = ImageRenderer.getImage(135);
                            Screen.drawSpriteScaled(imgSpeech, imgSpeech != null ? ((columnW - (int) (imgSpeech.getWidth() * 0.5f)) / 2) - 40 : wordX, 12, 0.5f, 0.5f);
                            if (this.countdown2 < 10) {
                                // The countdown is drawn as half-scale digit images at offset
                                // bigImageThreshold + 20 + digit; e.g. a count of 7 draws image
                                // offset 27 at numX + 20, y 71.
                                int tempCount = this.countdown2;
                                int numX = columnW / 2 - 40 + 10;
                                int tens = tempCount / 10;
                                int ones = tempCount % 10;
                                Screen.drawSpriteScaled(ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 20 + ones), numX + 20, 71, 0.5f, 0.5f);
                                if (tens > 0) {
                                    Screen.drawSpriteScaled(ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 20 + tens), numX, 71, 0.5f, 0.5f);
                                }
                            }
                            drawSpriteLayer(this.cellA, columnW / 2 + 40, Screen.designHeight - 20 - 35, 5, GameTables.actorData[this.cardIndex[0]][13]);
                            // On the step where fadeStep is 24 a full-screen near-white fill
                            // covers everything drawn so far, except actionTimer, which is
                            // rendered after it.
                            if (this.fadeStep == 24) {
                                Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, Screen.makeColor(250, 250, 250));
                            }
                            this.actionTimer.render();
                        } else if (this.phase == 9999) {
                            Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, 0);
                            // menuPhase 20 to 30 draws the title scene; every other menuPhase
                            // falls into the story-text and role-reveal branch below.
                            if (this.menuPhase >= 20 && this.menuPhase <= 30) {
                                BitmapWrapper wordBg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 74);
                                if (wordBg != null) {
                                    canvas.drawSprite(wordBg, (screenWidth - wordBg.getWidth()) / 2, 240);
                                }
                                BitmapWrapper title = ImageRenderer.getImage(210);
                                if (title != null) {
                                    canvas.drawSprite(title, (screenWidth - title.getWidth()) / 2, 40);
                                }
                                // The sprite action is advanced here with no actor before the
                                // layer is drawn at the bottom centre of the screen.
                                spriteRenderer.runAction(this.cellA, (ActorState) null);
                                drawSpriteLayer(this.cellA, screenWidth / 2, screenHeight - 23 - 40, 5, GameTables.actorData[this.cardIndex[0]][13]);
                                if (this.menuPhase == 23) {
                                    BitmapWrapper pattern = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 91 + this.lineCounts[0]);
                                    // cols and rows are ceiling divisions so the 128-pixel pattern
                                    // covers the whole design area; e.g. a width of 480 gives 3
                                    // whole tiles plus a remainder of 96, hence 4 columns.
                                    int cols = Screen.designWidth / 128;
                                    if (Screen.designWidth % 128 > 0) {
                                        cols++;
                                    }
                                    int rows = Screen.designHeight / 128;
                                    if (Screen.designHeight % 128 > 0) {
                                        rows++;
                                    }
                                    for (int row = 0; row < rows; row++) {
                                        for (int col = 0; col < cols; col++) {
                                            canvas.drawSprite(pattern, col * 128, row * 128);
                                        }
                                    }
                                }
                                this.actionTimer.render();
                            } else {
                                if (this.menuPhase == 0) {
                                    // Scrolling text: lines are separated by "%Q" and wrapped to the box width
                                    int boxWidth = Screen.designWidth - 20;
                                    String text = GameTables.label;
                                    int lineHeight = Screen.textSizeDefault;
                                    int maxLines = this.visibleLines;
                                    int left = (Screen.designWidth - boxWidth) / 2;
                                    // The block starts one full design height below menuTimer.
                                    // With menuTimer at 0 the first line sits just under the
                                    // visible area, and more negative values lift the text into
                                    // view.
                                    int top = this.menuTimer + Screen.designHeight;
                                    int textColor = highlightColor;
                                    int viewHeight = Screen.designHeight;
                                    int drawnLines;
                                    if (text == null) {
                                        drawnLines = 0;
                                    } else {
                                        // The position is converted to absolute coordinates by
                                        // adding the screen origin and translation, because the
                                        // lines are drawn with Screen.drawChars directly rather
                                        // than through the design-space helpers.
                                        int x = left + Screen.offsetX + Screen.textOffsetX;
                                        int y = top + Screen.offsetY + Screen.textOffsetY;
                                        int lineIndex = 0;
                                        int start = 0;
                                        drawnLines = 0;
                                        int end;
                                        // Each pass consumes one line. The segment runs up to the
                                        // next "%Q" or to the end of the text, and may be cut
                                        // shorter when fitChars reports a fit. The loop ends when
                                        // no separator remains and no cut was made, or when
                                        // maxLines lines have been consumed, which forces end to
                                        // -1.
                                        do {
                                            if (lineIndex < 0) {
                                                end = text.indexOf("%Q", start);
                                                int fit = Screen.truncateText(text, start, (end != -1 ? end : text.length()) - start, boxWidth);
                                                if (fit >= 0) {
                                                    end = start + fit - 2;
                                                }
                                                start = end + 2;
                                            } else if (lineIndex < maxLines) {
                                                end = text.indexOf("%Q", start);
                                                int length = (end != -1 ? end : text.length()) - start;
                                                int fit = Screen.truncateText(text, start, length, boxWidth);
                                                // A non-negative fit means only fit characters are
                                                // drawn now. end is set to start + fit - 2 so the
                                                // next start (end + 2) resumes right after them in
                                                // the same segment. E.g. start 0 and fit 10 give end
                                                // 8, and the next line starts at character 10.
                                                if (fit >= 0) {
                                                    end = start + fit - 2;
                                                    length = fit;
                                                }
                                                // Lines are still counted and advance y when they
                                                // lie outside the window from one line above the top
                                                // to two lines below the bottom; only visible,
                                                // non-empty lines are drawn and added to drawnLines.
                                                if (length > 0 && y >= -lineHeight && y < viewHeight + (lineHeight << 1)) {
                                                    // Each line is centred in boxWidth by its own
                                                    // measured width, then shifted by the absolute x
                                                    // computed above.
                                                    int lineX = ((boxWidth - Screen.measureText(text.substring(start, start + length))) >> 1) + x;
                                                    drawnLines++;
                                                    // Style 3 adds a shadow one pixel down and one pixel
                                                    // down-right. Style 6 draws the shadow colour at
                                                    // five neighbouring offsets as an outline before the
                                                    // main text.
                                                    if (battle.outlineStyle == 3) {
                                                        // The colour keeps only the RGB bits and ORs in
                                                        // Screen.alphaMask, so the current alpha applies to
                                                        // the shadow as well as to the text.
                                                        Screen.textPaint.setColor(battle.borderColor & 0xffffff | Screen.alphaMask);
                                                        int shadowY = y + 1;
                                                        Screen.drawTextWrapped(text, start, length, lineX, shadowY);
                                                        Screen.drawTextWrapped(text, start, length, lineX + 1, shadowY);
                                                    } else if (battle.outlineStyle == 6) {
                                                        Screen.textPaint.setColor(battle.borderColor & 0xffffff | Screen.alphaMask);
                                                        Screen.drawTextWrapped(text, start, length, lineX, y - 1);
                                                        int outlineX = lineX - 1;
                                                        Screen.drawTextWrapped(text, start, length, outlineX, y);
                                                        int outlineY = y + 1;
                                                        Screen.drawTextWrapped(text, start, length, outlineX, outlineY);
                                                        Screen.drawTextWrapped(text, start, length, lineX, outlineY);
                                                        Screen.drawTextWrapped(text, start, length, lineX + 1, outlineY);
                                                    }
                                                    Screen.textPaint.setColor(0xffffff & textColor | Screen.alphaMask);
                                                    Screen.drawTextWrapped(text, start, length, lineX, y);
                                                }
                                                y += lineHeight;
                                                start = end + 2;
                                            } else {
                                                end = -1;
                                            }
                                            lineIndex++;
                                        } while (end != -1);
                                    }
                                    this.lineCounts[0] = drawnLines;
                                } else if (this.menuPhase == 4) {
                                    String roleText = "新增角色[金善一]";
                                    if (LocaleManager.localeId == 0) {
                                        roleText = "New role [KIM]";
                                    }
                                    // animTick & 3 only reaches indices 0 to 3, so the role texts
                                    // cycle through the first four colours, changing every frame.
                                    int[] blinkColors = {16435453, 16777215, 9960094, 13553654, 8355711, 8388479};
                                    Screen.drawTextOutline(roleText, (Screen.designWidth - Screen.measureText(roleText)) >> 1, (screenHeight - Screen.textSizeDefault * 2) / 2, blinkColors[animTick & 3], 0);
                                    String roleName = "[羅德 馬歇爾]";
                                    if (LocaleManager.localeId == 0) {
                                        roleName = "[Lord]";
                                    }
                                    Screen.drawTextOutline(roleName, (Screen.designWidth - Screen.measureText(roleName)) >> 1, (screenHeight - Screen.textSizeDefault * 2) / 2 + Screen.textSizeDefault, blinkColors[animTick & 3], 0);
                                } else if (this.menuPhase > 0 && this.menuPhase <= 5 && this.showOverlay) {
                                    BitmapWrapper overlay = ImageRenderer.getImage(248);
                                    if (overlay != null) {
                                        canvas.drawSprite(overlay, (Screen.designWidth - overlay.getWidth()) / 2, (Screen.designHeight - overlay.getHeight()) / 2);
                                    }
                                }
                                // actionTimer is drawn over every sub-phase after the story start
                                // except the role reveal in menuPhase 4.
                                if (this.menuPhase > 0 && this.menuPhase != 4) {
                                    this.actionTimer.render();
                                }
                            }
                        } else if (this.phase == 30) {
                            // The background image changes once comboMultiplier reaches 2 or more.
                            BitmapWrapper bg = this.comboMultiplier >= 2 ? ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 32) : ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 31);
                            canvas.drawSprite(bg, 0, 0);
                            BitmapWrapper phoneImg = ImageRenderer.getImage(209);
                            if (phoneImg != null) {
                                int imgH = phoneImg.getHeight();
                                canvas.drawSprite(phoneImg, 20, 25 - (imgH / 2));
                            }
                            // A positive moveCounts value for the active player selects the
                            // tileMap row for the sprite layer and, through column 15 plus 40, the
                            // image drawn near the bottom edge.
                            if (this.moveCounts[this.activePlayer] > 0) {
                                spriteRenderer.runAction(this.cellA, (ActorState) null);
                                drawSpriteLayer(this.cellA, 98, 275, 5, GameTables.actorData[this.moveCounts[this.activePlayer]][13]);
                                BitmapWrapper pic = ImageRenderer.getImage(GameTables.actorData[this.moveCounts[this.activePlayer]][15] + 40);
                                if (pic != null) {
                                    canvas.drawSprite(pic, 98 - (pic.getWidth() / 2), screenHeight - 28);
                                }
                            }
                            for (int i = 0; i < 9; i++) {
                                int imgIndex = this.iconIds[i];
                                // A cell whose sprite id is 220 and which the active player has
                                // chosen is drawn with the sprite at index moveCounts - 1 instead;
                                // e.g. moveCounts 3 shows cellSpriteIds[2].
                                if (this.moveChoices[this.activePlayer] == i && imgIndex == 220) {
                                    imgIndex = this.iconIds[this.moveCounts[this.activePlayer] - 1];
                                }
                                BitmapWrapper cellImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + imgIndex);
                                canvas.drawSprite(cellImg, this.spawnXTable[i], this.spawnYTable[i]);
                                if (this.cellFlags[i] > 0) {
                                    BitmapWrapper overlay = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 221);
                                    canvas.drawSprite(overlay, this.spawnXTable[i], this.spawnYTable[i]);
                                }
                            }
                            int lastMove = this.moveChoices[0];
                            // When bonusCount is 2 during player 1's turn, player 0's pick is
                            // redrawn 4 pixels up and left, provided that pick is one of cells 0
                            // to 4.
                            if (this.bonusCount == 2 && this.activePlayer == 1 && lastMove >= 0 && lastMove <= 4) {
                                BitmapWrapper partnerImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + this.iconIds[this.moveCounts[0] - 1]);
                                canvas.drawSprite(partnerImg, this.spawnXTable[lastMove] - 4, this.spawnYTable[lastMove] - 4);
                            }
                            // Player 0's cursor uses image offset 61 and player 1's uses offset
                            // 62. Each is drawn 7 pixels right of its chosen cell, and player 1's
                            // cursor appears only when activePlayer is 1.
                            if (this.battleState < 20) {
                                BitmapWrapper cursorImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 61);
                                int imgIdx = this.moveChoices[0];
                                canvas.drawSprite(cursorImg, this.spawnXTable[imgIdx] + 7, this.spawnYTable[imgIdx]);
                                if (this.activePlayer == 1) {
                                    BitmapWrapper playerImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 62);
                                    int imgIdx3 = this.moveChoices[1];
                                    canvas.drawSprite(playerImg, this.spawnXTable[imgIdx3] + 7, this.spawnYTable[imgIdx3]);
                                }
                            } else if (this.cursorScale > 1.0f || this.battleState >= 20) {
                                BitmapWrapper cursorImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 61);
                                int imgIdx = this.moveChoices[0];
                                canvas.drawSprite(cursorImg, this.spawnXTable[imgIdx] + 7, this.spawnYTable[imgIdx]);
                                if (this.activePlayer == 1) {
                                    BitmapWrapper playerImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 62);
                                    canvas.drawSprite(playerImg, this.spawnXTable[this.moveChoices[1]] + 7, this.spawnYTable[this.moveChoices[1]]);
                                }
                            }
                            // battleState 40 dims everything below y 50 at alpha 180 and shows the
                            // locked-role prompt with two buttons. 45 shows the playback-failed
                            // message. Any other state draws the normal buttons and score label.
                            if (this.battleState == 40) {
                                Screen.setAlpha(180);
                                Screen.fillRectColor(0, 50, screenWidth, screenHeight - 50, Screen.makeColor(0, 0, 0));
                                Screen.setAlpha(255);
                                Screen.drawRectOutline(-2, 50, screenWidth + 2, screenHeight - 50, Screen.makeColor(255, 255, 255));
                                if (LocaleManager.localeId == 0) {
                                    int lockY = (screenHeight - 100) / 2 - 64 + 40;
                                    Screen.drawTextShadow("You can use this role only", (screenWidth - Screen.measureText("You can use this role only")) / 2, lockY, Screen.makeColor(75, 75, 75));
                                    Screen.drawTextShadow("after watching the video", (screenWidth - Screen.measureText("after watching the video")) / 2, lockY + 32, Screen.makeColor(75, 75, 75));
                                } else {
                                    int lockY = (screenHeight - 100) / 2 - 32 + 40;
                                    Screen.drawTextShadow("觀看影片後,才能使用此角色", (screenWidth - Screen.measureText("觀看影片後,才能使用此角色")) / 2, lockY, Screen.makeColor(75, 75, 75));
                                }
                                int x = screenWidth - 140;
                                int y = screenHeight - 100 - 20;
                                BitmapWrapper btnOk = LocaleManager.localeId == 0 ? ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 36) : ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 35);
                                float okScale;
                                // A button is drawn at 1.1 scale while its input key is held (29
                                // for the right-hand one, 30 for the left-hand one), giving press
                                // feedback.
                                if (input.isDown(29)) {
                                    okScale = 1.1f;
                                } else {
                                    okScale = 1.0f;
                                }
                                Screen.drawSpriteScaled(btnOk, x, y, okScale, okScale);
                                int cancelY = screenHeight - 100 - 20;
                                BitmapWrapper btnCancel = LocaleManager.localeId == 0 ? ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 152) : ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 151);
                                float cancelScale;
                                if (input.isDown(30)) {
                                    cancelScale = 1.1f;
                                } else {
                                    cancelScale = 1.0f;
                                }
                                Screen.drawSpriteScaled(btnCancel, 40, cancelY, cancelScale, cancelScale);
                            } else if (this.battleState == 45) {
                                Screen.setAlpha(180);
                                Screen.fillRectColor(0, 50, screenWidth, screenHeight - 50, Screen.makeColor(0, 0, 0));
                                Screen.setAlpha(255);
                                Screen.drawRectOutline(-2, 50, screenWidth + 2, screenHeight - 50, Screen.makeColor(255, 255, 255));
                                if (LocaleManager.localeId == 0) {
                                    int errorY = (screenHeight - 100) / 2 - 32 + 40;
                                    Screen.drawTextOutline("Playback failed.", (screenWidth - Screen.measureText("Playback failed.")) / 2, errorY, 16777215, Screen.makeColor(255, 0, 0));
                                    Screen.drawTextOutline("Please try again later!!", (screenWidth - Screen.measureText("Please try again later!!")) / 2, errorY + 32, 16777215, Screen.makeColor(255, 0, 0));
                                } else {
                                    int textY = (screenHeight - 100) / 2 + 40;
                                    Screen.drawTextOutline("播放失敗,請稍後再試!!", (screenWidth - Screen.measureText("播放失敗,請稍後再試!!")) / 2, textY, 16777215, Screen.makeColor(255, 0, 0));
                                }
                            } else {
                                int rightX = Screen.designWidth - 115;
                                int rightY = Screen.designHeight - 55;
                                BitmapWrapper btnRight = ImageRenderer.getImage(199);
                                float rightScale;
                                if (input.isDown(29)) {
                                    rightScale = 1.1f;
                                } else {
                                    rightScale = 1.0f;
                                }
                                Screen.drawSpriteScaled(btnRight, rightX, rightY, rightScale, rightScale);
                                int leftX = Screen.designWidth - 230;
                                int leftY = Screen.designHeight - 55;
                                BitmapWrapper btnLeft = ImageRenderer.getImage(202);
                                float leftScale;
                                if (input.isDown(30)) {
                                    leftScale = 1.1f;
                                } else {
                                    leftScale = 1.0f;
                                }
                                Screen.drawSpriteScaled(btnLeft, leftX, leftY, leftScale, leftScale);
                                // The combo icon uses two images per multiplier, with the second
                                // shown while key 31 is held; e.g. multiplier 3 uses 184, and 185
                                // when pressed.
                                BitmapWrapper imgCombo = ImageRenderer.getImage(this.comboMultiplier * 2 + 178);
                                float comboScale;
                                if (input.isDown(31)) {
                                    imgCombo = ImageRenderer.getImage(this.comboMultiplier * 2 + 179);
                                    comboScale = 1.1f;
                                } else {
                                    comboScale = 1.0f;
                                }
                                Screen.drawSpriteScaled(imgCombo, 392, 6, comboScale, comboScale);
                                int scoreX = 280;
                                int scoreY = 6;
                                String scoreLabel;
                                if (LocaleManager.localeId == 0) {
                                    scoreX = 270;
                                    scoreY = 12;
                                    scoreLabel = "SCORE";
                                } else {
                                    scoreLabel = "得分";
                                }
                                // Multipliers 2, 3 and 4 display as 1.5, 2 and 3; 1 and any other
                                // value show " X 1".
                                String area = " X 1";
                                if (this.comboMultiplier == 2) {
                                    area = " X 1.5";
                                } else if (this.comboMultiplier == 3) {
                                    area = " X 2";
                                } else if (this.comboMultiplier == 4) {
                                    area = " X 3";
                                }
                                Screen.drawTextShadow(scoreLabel + area, scoreX, scoreY, Screen.makeColor(75, 75, 75));
                                // State 50 darkens the whole screen at alpha 220 and shows one
                                // item picture chosen by selectedIndex, which must be 0 to 8;
                                // index 8 maps to image 0.
                                if (this.battleState == 50) {
                                    Screen.setAlpha(220);
                                    Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
                                    Screen.setAlpha(255);
                                    Screen.drawSpriteScaled(ImageRenderer.getImage(53), 0, 0, 0.8f, 0.8f);
                                    int[] itemIds = {111, 112, 113, 114, 115, 116, 117, 118, 0};
                                    BitmapWrapper selectedItem = ImageRenderer.getImage(itemIds[this.selectedIndex]);
                                    canvas.drawSprite(selectedItem, 10, 80);
                                    int closeY = Screen.designHeight - 55;
                                    BitmapWrapper closeBtn = ImageRenderer.getImage(201);
                                    float closeScale;
                                    if (input.isDown(29)) {
                                        closeScale = 1.1f;
                                    } else {
                                        closeScale = 1.0f;
                                    }
                                    Screen.drawSpriteScaled(closeBtn, 10, closeY, closeScale, closeScale);
                                }
                                this.actionTimer.render();
                            }
                        } else if (this.phase == 40) {
                            drawEnding();
                        } else if (this.phase >= 18) {
                            drawFrame();
                            battle.renderText();
                        }
                    }
                    if (this.phase == 18) {
                        // Phase 18 is timed by round: below 5 the screen is blacked out, 16
                        // shows the stage card, 21 a centred banner, and the rest of 16 to 79 and
                        // all other counts only render actionTimer.
                        if (this.round < 5) {
                            Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, 0);
                        } else if (this.round >= 16 && this.round < 80) {
                            if (this.round == 16) {
                                BitmapWrapper stageImg = ImageRenderer.getImage(14);
                                if (LocaleManager.localeId == 0) {
                                    int offsetX = (screenWidth - stageImg.getWidth()) / 2;
                                    int offsetY = (Screen.designHeight - stageImg.getHeight()) / 2;
                                    // Two-digit stage numbers shift the card 40 pixels left and
                                    // place the number at offset 198; one-digit numbers shift it
                                    // 30 pixels and use offset 148. The number shown is introPhase
                                    // + 1.
                                    if (this.introPhase + 1 >= 10) {
                                        offsetX -= 40;
                                        int drawY = offsetY - 3;
                                        canvas.drawSprite(stageImg, offsetX, drawY);
                                        drawNumber(this.introPhase + 1, offsetX + 198, drawY);
                                    } else {
                                        offsetX -= 30;
                                        int drawY = offsetY - 3;
                                        canvas.drawSprite(stageImg, offsetX, drawY);
                                        drawNumber(this.introPhase + 1, offsetX + 148, drawY);
                                    }
                                } else {
                                    int offsetY;
                                    if (stageImg != null) {
                                        int offsetX = (screenWidth - stageImg.getWidth()) / 2;
                                        offsetY = (Screen.designHeight - stageImg.getHeight()) / 2;
                                        canvas.drawSprite(stageImg, offsetX, offsetY - 3);
                                    } else {
                                        offsetY = 0;
                                    }
                                    // The number position is fixed from the screen centre rather
                                    // than from the card; e.g. width 480 with a one-digit stage
                                    // gives 240 - 40 - 30 - 22 = 148.
                                    int numberX = screenWidth / 2 - 40;
                                    if (this.introPhase + 1 < 10) {
                                        numberX -= 30;
                                    } else {
                                        numberX -= 6;
                                    }
                                    numberX -= 22;
                                    drawNumber(this.introPhase + 1, numberX, offsetY - 3);
                                    this.actionTimer.render();
                                }
                            } else {
                                if (this.round == 21) {
                                    BitmapWrapper banner = ImageRenderer.getImage(8);
                                    if (banner != null) {
                                        canvas.drawSprite(banner, (Screen.designWidth - banner.getWidth()) / 2, (Screen.designHeight - banner.getHeight()) / 2);
                                    }
                                }
                                this.actionTimer.render();
                            }
                        } else {
                            this.actionTimer.render();
                        }
                    } else if (this.phase == 5) {
                        if (pendingMode >= 10) {
                            this.actionTimer.render();
                        } else if (pendingMode != 0) {
                            IntroScreen.drawIntro(canvas, imageBank);
                            // Bit 2 of doneFlags marks the intro reaching its sound point, and
                            // setting bit 4 makes sound 10 play only once however many frames
                            // follow.
                            if ((IntroScreen.doneFlags & 2) != 0 && (IntroScreen.doneFlags & 4) == 0) {
                                soundPlayer.play(10, false);
                                IntroScreen.doneFlags |= 4;
                            }
                        }
                    } else if (this.phase == 200) {
                        drawBattle();
                    }
                    // The asset screen is drawn on top of whatever phase layer was chosen above,
                    // not instead of it.
                    if (this.assetsLoaded) {
                        drawCurrentScreen();
                    }
                    if (this.phase != 5) {
                        this.actionTimer.render();
                    }
                }
                if (GameTables.configData[8] == 1) {
                    System.currentTimeMillis();
                }
                // Play time counter: frames, seconds, minutes, hours (capped at 99)
                this.fighters.header[3]++;
                if (this.fighters.header[3] > 16) {
                    this.fighters.header[3] = 0;
                    this.fighters.header[0]++;
                }
                if (this.fighters.header[0] > 59) {
                    this.fighters.header[0] = 0;
                    this.fighters.header[1]++;
                }
                if (this.fighters.header[1] > 59) {
                    this.fighters.header[1] = 0;
                    this.fighters.header[2]++;
                }
                if (this.fighters.header[2] > 99) {
                    this.fighters.header[2] = 99;
                }
                // The snapshot is taken after this frame's layers but before prepareFrame and
                // drawOverlay, so the final overlay is not part of the saved background.
                if (this.initState == 1) {
                    Screen.copyMainToOverlay();
                    this.initState = 2;
                }
                Screen.prepareFrame();
                drawHud();
                canvas.presentFrame();
                // Incremented after presenting, so the next frame sees the new parity.
                animTick++;
                if (this.networkActive != 0) {
                    // bannerTimeout is copied each frame and used as the split ratio whenever the
                    // medium call is active or the banner is still loading.
                    this.levelId = this.controlPanel.bannerTimeout;
                    // The elapsed whole seconds are taken modulo 60, so a switch needs more than
                    // 10 of them. E.g. 11 000 ms since the last switch qualifies, but 65 000 ms
                    // gives 5 and waits. Each switch resets lastSwitchTime.
                    if ((System.currentTimeMillis() - lastSwitchTime) / 1000L % 60L > 10L) {
                        if (!(AdManager.initialized && this.controlPanel.mediumVisible)) {
                            // A load state of 3 or more selects the reward call with a zero split;
                            // lower states select the medium call and keep the levelId split.
                            if (this.controlPanel.bannerLoadState >= 3) {
                                this.controlPanel.runOnUiReward();
                                Screen.setSplitRatio(0);
                            } else {
                                this.controlPanel.runOnUiMedium();
                                Screen.setSplitRatio(this.levelId);
                            }
                            lastSwitchTime = System.currentTimeMillis();
                        }
                    }
                    // While a visible banner is still loading (state 1 or 2) the split stays at
                    // levelId and the method returns early. Once it has reached 3, the reward call
                    // runs and the split is cleared to 0 like the non-banner path.
                    if (AdManager.initialized && this.controlPanel.bannerLoadState != 0 && this.controlPanel.bannerVisible) {
                        if (this.controlPanel.bannerLoadState < 3) {
                            Screen.setSplitRatio(this.levelId);
                            return;
                        }
                        this.controlPanel.runOnUiReward();
                    }
                    Screen.setSplitRatio(0);
                }
            }
        }
    }


    /**
     * Turns on the networked part of drawFrame2. It sets the split ratio to 36, shows the medium
     * view immediately, and starts the switch timer so the first automatic switch comes after more
     * than 10 seconds. controlPanel must already be assigned, because it is dereferenced here.
     */
    private void startSession() {
        this.levelId = 36;
        this.networkActive = 1;
        lastSwitchTime = System.currentTimeMillis();
        Screen.setSplitRatio(this.levelId);
        this.controlPanel.runOnUiMedium();
    }

    /**
     * Performs no teardown. drawFrame2 guards against a missing surface only through lockCanvas
     * returning null, which skips the whole frame.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}

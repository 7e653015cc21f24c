/*
 * Draws a dialogue window each frame and steps it forward: message strings come from localized msg
 * asset files, a tiled frame widens by two columns per call until it reaches its target width, and
 * then the text is walked from savedIndex, drawing characters and acting on two-letter %-commands
 * for line breaks, colors, pauses, speaker names and two sliding portrait sprites. Progress
 * between calls lives in instance fields (savedIndex, pauseIndex, pauseTimer, slideOffset and
 * stateFlags bits), so renderText is called repeatedly and returns whenever a timed character,
 * full page, pause, slide or end of text stops it. clearText resets that state and sets the bit
 * that makes renderText return at once. The static screen, imageBank, actionPlayer and
 * localeManager fields must be set before rendering or loading.
 */
package com.dalrevan.ChiKuneDoLite;

import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;
import com.dalravik.GameClock;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;

import java.io.InputStream;

// Dialogue window renderer: handles text display, sprite portraits, and opcode processing.
final class DialogueRenderer {

    /**
     * Static, so it is shared by every renderer; %A sets it from a digit, and only the values 0
     * and 1 also change which portrait is dimmed.
     */
    static int speakerIndex; // speaker index set by %A

    static ActionPlayer    actionPlayer;          // sprite animation engine (ActionPlayer)
    static Screen      screen;              // active Screen

    static ImageRenderer imageBank;       // renderer used for sprite drawing
    static GameClock clock;
    static Engine engine;

    static LocaleManager localeManager;        // LocaleManager

    /**
     * Shared scratch buffer that %T fills with the speaker name; delete(0, 32) removes at most the
     * first 32 characters before each use.
     */
    static StringBuffer textBuffer = new StringBuffer(); // text buffer

    // Text and shadow colors selected by the digit after %C / %T
    static int[] textColors   = {
        0xF0E200, 0x000000, 0xF00000, 0xF0F0F0,
        0xF0F0F0, 0x000000, 0xffffff, 0x000000, 0x000000, 0x000000
    };
    /**
     * Entry i pairs with textColors[i]: it colors the shadow or outline copies of each glyph and
     * the speaker name's shadow.
     */
    static int[] shadowColors = {
        0xCC7C00, 0x000000, 0x000000, 0x0C8500, 0x0006F0,
        0xCC0000, 0x7F7F7F, 0x000000, 0x000000, 0x000000
    };

    short offsetX;    // text inset X inside the box
    short offsetY;  // text inset Y inside the box
    int fillColor;       // current text color
    int borderColor;     // current shadow color
    int outlineStyle;    // 3=shadow, 6=outline, 8=double, else plain
    int lineSpacing;      // line height in pixels
    /**
     * Number of renderText calls between newly revealed characters; with 3, a new character
     * appears every third call.
     */
    int pauseReload;      // dialogue delay
    int pauseTimer; // dialogue delay (active down-counter)
    /**
     * Each renderText call starts parsing here, so text before it is redrawn every frame; finished
     * %G and %O commands, and every %L and %R, move it past themselves so they are not run again.
     */
    int savedIndex;     // saved parse position for %R/%L/%G sprite variations
    /**
     * Characters beyond this index are held back by pauseTimer; it also marks where the next page
     * starts after a page break or %P.
     */
    int pauseIndex;     // pause parse position (where %P paused)

    // Speaker info
    String speakerName; // current speaker name
    int speakerColor;    // speaker name color
    int speakerShadow;    // shadow below speaker name
    int speakerCharIndex;  // speaker name character index
    int speakerCells;  // speaker name width in 12px cells

    short frameIndex;  // currentFrame
    /**
     * Bits tested in renderText include 0x2 and 0x4 for centering, 0x20000 for instant reveal,
     * 0x4000 for portrait mode, 0x1000000 for hidden, 0x2000000 for end of text, 0x4000000 for
     * page waiting and 0x8000000, which moves a waiting page on.
     */
    int stateFlags;    // display state bits
    long startTick; // start timestamp
    long lastTick;    // last timestamp

    // Box size
    short boxWidth;  // dialogue box width
    short boxHeight;  // dialogue box height

    // Box size in cells
    int revealCount; // current box columns, grows up to totalLines
    int totalLines; // target box columns
    int charCount;   // box rows

    int marginLeft, marginTop; // text margins

    int boxX, boxY; // box origin
    int boxPadding, boxGap;

    byte alignment;

    // Current input string
    String messageText; // currently loaded dialogue string

    // Portrait slide parameters
    final int defaultX = 40, slideStep = 40, slideRange = 120;
    /**
     * Added to each portrait's X when its number frame is drawn: +8 for portrait 0 and -8 for
     * portrait 1.
     */
    final int[] bobOffsets = {8, -8};

    /**
     * A 1 draws that portrait with the tint colorOffsets[4]; %A sets the speaker's entry to 0 and
     * the other to 1.
     */
    int[] dimmed = new int[2];
    /**
     * Set to 1 once %G has finished sliding a portrait in and to 0 once %O has slid it out; each
     * command is skipped when the portrait is already in that state.
     */
    int[] slideFinished = new int[2];
    int[] slideOffset = new int[2];
    /**
     * Portraits and their number frames are drawn only when bit 0x4000 is set and both entries are
     * non-null.
     */
    ActState[] sprites = new ActState[2];

    // Reads message #id from the localized msgN.bin asset; returns null on failure.
    static String loadMessage(int id) {
        byte[] hdr = new byte[4];
        // Messages are grouped 128 per file: id >> 7 picks the file and id & 0x7f the entry, so id
        // 130 reads entry 2 of msg2.bin in the language-code folder.
        String path = localeManager.getLanguageCode() + "/msg" + ((id >> 7) + 1) + ".bin";
        String result = null;
        InputStream stream = null, textStream = null;
        try {
            stream = GameActivity.context.getAssets().open(path);
            Engine.readFully(stream, hdr);
            int n = 0;
            // The first short of the 4-byte header is the entry count; a table of count 4-byte
            // records follows, and the first short of each record is that entry's offset from the
            // end of the table.
            short count = Engine.readShort(hdr, 0);
            short[] offsets = new short[count];
            int tableLen = count * 4;
            byte[] table = new byte[tableLen];
            Engine.readFully(stream, table);
            for (; n < count; n++) {
                offsets[n] = Engine.readShort(table, n * 4);
            }
            stream.close();
            // The asset is opened a second time so the text can be reached by skipping from the
            // start; with count 3 the table is 12 bytes, so entry text begins at byte 16 plus its
            // offset.
            textStream = GameActivity.context.getAssets().open(path);
            int index = id & 0x7f;
            Engine.skipFully(textStream, (short) (tableLen + 4) + offsets[index]);
            // The length of an entry is the next entry's offset minus its own; the last entry runs
            // to the end of the file.
            byte[] textBytes = new byte[index + 1 < count ? offsets[index + 1] - offsets[index] : textStream.available()];
            Engine.readFully(textStream, textBytes);
            textStream.close();
            result = Engine.decodeUtf(textBytes);
        } catch (Exception e) {
        } finally {
            // Any exception leaves result null; both streams are closed here whether or not
            // loading finished.
            try { if (stream != null) stream.close(); if (textStream != null) textStream.close(); } catch (Exception e) {}
        }
        return result;
    }

    /**
     * Draws one frame of the dialogue: portraits, then the window frame, then the text from
     * savedIndex onward. It returns early when the dialogue is hidden, while the frame is still
     * widening, when a character is still timed out, and at a full page, a %P, an unfinished slide
     * or once the end of text is handled.
     */
    final void renderText() {
        // clearText sets this bit; nothing is drawn while it stays set.
        if ((stateFlags & 0x1000000) != 0) return;

        String text  = messageText;
        int foreColor = fillColor;
        int backColor = borderColor;
        // Parsing restarts at savedIndex on every call, so all text shown so far is redrawn each
        // frame.
        int contentIndex = savedIndex;
        int adjustedBoxX = boxX, adjustedBoxY = boxY;
        
        // Center horizontally / vertically on request
        if ((stateFlags & 0x2) != 0)
        	adjustedBoxX += (Screen.screenWidth - boxWidth) >> 1;
        
       if ((stateFlags & 0x4) != 0) 
    	   adjustedBoxY += (Screen.screenHeight - boxHeight) >> 1;
     
       

        // adjustedBoxX/Y now hold the base screen position for the whole dialogue window
        int drawX = adjustedBoxX + offsetX, drawY = adjustedBoxY + offsetY;
        // Example: boxX 0, boxWidth 400 and offsetX 10 put the text start at x 10 and maxX at 380.
        int maxX = adjustedBoxX + boxWidth - (offsetX << 1);
        int maxY = adjustedBoxY + boxHeight - offsetY;

        
        
        // Each portrait's action is advanced, then the sprite is drawn at its slide offset with Y
        // at screenHeight; a dimmed one is drawn with flags 4 and opts 5, which selects
        // colorOffsets[4].
        if ((stateFlags & 0x4000) != 0
            && sprites[0] != null && sprites[1] != null) {
            for (int i = 0; i < 2; i++) {
                actionPlayer.runAction(sprites[i], null);
                if (dimmed[i] == 0)
                    drawSpriteAt(sprites[i], slideOffset[i], Screen.screenHeight, 0, 0);
                else
                    drawSpriteAt(sprites[i], slideOffset[i], Screen.screenHeight, 4, 5);
            }
        }        
        if ((stateFlags & 0x20000) != 0) {
          
            // Instant reveal skips the widening, so the frame is drawn at full width at once.
            revealCount = totalLines;
        }
        
        if ((stateFlags & 0x40) != 0) {
            revealCount += 2; if (revealCount >= totalLines) revealCount = totalLines;
            // This replaces the centered boxX: with screenWidth 480 and 10 columns, (480 - 120) >>
            // 1 gives 180.
            adjustedBoxX = Screen.screenWidth - revealCount * 12 >> 1;
        }
    
        // The mask 0xa0 tests bits 0x20 and 0x80; either one widens the frame by two columns per
        // call without moving it.
        if ((stateFlags & 0xa0) != 0) {
            revealCount += 2; if (revealCount >= totalLines) revealCount = totalLines;
         
          }

        // drawWindowFrame tests only bit 8 of boxMode, which skips the frame; bits 0x10 and 2 are
        // passed along but are not tested there.
        int boxMode = 0;
        if ((stateFlags & 0x200) != 0)  boxMode = 8;
        if ((stateFlags & 0x1000) != 0) boxMode |= 0x10;
        if ((stateFlags & 0x2000) != 0) boxMode |= 2;
        // Portrait mode passes 0, so the frame is always drawn; the other two branches pass the
        // same arguments.
        if ((stateFlags & 0x4000) != 0) {
            drawWindowFrame(adjustedBoxX, adjustedBoxY, revealCount, charCount, 0);
        } else if ((stateFlags & 0x8000000) != 0 || (stateFlags & 0x100) != 0) {
           
            drawWindowFrame(adjustedBoxX, adjustedBoxY, revealCount, charCount, boxMode);
        } else {
            
            drawWindowFrame(adjustedBoxX, adjustedBoxY, revealCount, charCount, boxMode);
        }

        // Until the frame reaches its full width, nothing else is drawn on this call.
        if (revealCount < totalLines) return;

        // Frame width in pixels at 24 px per cell, used by the 0x10 wrap rule: 10 columns give
        // 240, and text wraps once x passes 220.
        int textMaxWidth = revealCount * 24;
        
        // Portrait numbers
        if ((stateFlags & 0x4000) != 0
            && sprites[0] != null && sprites[1] != null) {
            // Frame subAct / 10 of sprite bank 4 is drawn 18 px above the screen bottom, so subAct
            // 27 set by %L27 shows frame 2.
            for (int i = 0; i < 2; i++)
                imageBank.drawSpriteFrame(
                    4, sprites[i].subAct / 10,
                    slideOffset[i] - 13 + bobOffsets[i],
                    Screen.screenHeight - 18,
                    0, 0, 0);
        }

        // Text content
        if (text == null) return;
        
Screen.prepareFrame();
    
        char[] chars   = text.toCharArray();
        int len = text.length();

        // Main parse loop
        for (;;) {
           
            // Typewriter gate: each character past pauseIndex waits pauseReload calls. With
            // pauseReload 3, revealing a character resets the timer to 3; the next character
            // decrements it to 2 and returns, the following call takes it to 1, and the third call
            // reaches 0 and reveals it.
            if (contentIndex > pauseIndex) {
            
                // Instant reveal forces the timer to 0, so the decrement makes it -1 and no
                // character waits.
                if ((stateFlags & 0x20000) != 0) {
                    pauseTimer = 0;
                }
                pauseTimer--;
                if (pauseTimer > 0) {
                 
                    return; // pause the textbox for now
                } else {
                    pauseTimer = pauseReload;
                    pauseIndex = contentIndex;
                }
            }

           
            // While the page is waiting, instant reveal is dropped. If bit 0x8000000 is also set,
            // parsing restarts at pauseIndex as the new savedIndex, the pen goes back to the
            // top-left inset and both bits are cleared.
            if ((stateFlags & 0x4000000) != 0) {
                stateFlags &= Engine.invert(0x20000);
                if ((stateFlags & 0x8000000) != 0) {
                    contentIndex = pauseIndex;
                    savedIndex = contentIndex;
                    drawX = adjustedBoxX + offsetX;
                    drawY = adjustedBoxY + offsetY;
                    lastTick = startTick;
                    stateFlags &= Engine.invert(0xC000000);
                }
            }
            // The end of text was found on the previous pass. Unless bit 0x800 is set, pauseIndex
            // goes back to savedIndex; the end bit is then swapped for 0x10000000 and instant
            // reveal 0x20000.
            if ((stateFlags & 0x2000000) != 0) {
            
                if ((stateFlags & 0x800) == 0) pauseIndex = savedIndex;
                stateFlags &= Engine.invert(0x2000000);
                stateFlags |= 0x10020000;
                return;
            }

            // Once bit 0x10000000 is set, text is always shown at once; if 0x8000000 is then set,
            // clearText hides the dialogue unless bit 0x200000 or 0x800 is set.
            if ((stateFlags & 0x10000000) != 0) {
                stateFlags |= 0x20000;
                if ((stateFlags & 0x8000000) != 0
                    && (stateFlags & 0x200000) == 0
                    && (stateFlags & 0x800) == 0) {
                    clearText();
                    return;
                }
            }
            
            // Reading past the end yields 0, which leads to the end-of-text branch; a NUL
            // character inside the text ends it the same way.
            char ch = (contentIndex < len) ? chars[contentIndex] : 0;
            if (ch != 0) {
                // Tab, backspace and the byte-order mark U+FEFF are skipped without drawing or
                // moving the pen.
                if (ch != '\t' && ch != '\b' && ch != 0xFEFF) {
                    if (ch == '%') {
                    	
                        // The command itself waits at the gate above, but zeroing the timer lets
                        // the next character appear at its next check without delay.
                        pauseTimer = 0;
                        // A '%' that ends the text is skipped, so the end of text is reached.
                        if (contentIndex + 1 >= len) { contentIndex++; continue; }
                        char cmd = chars[contentIndex + 1];

                        // sub-command dispatch
                        if (cmd == 'N' || cmd == 'Q') {
                            // %N and %Q both start a new line. Example: with lineSpacing 20 and
                            // maxY 200, drawY 180 counts as full because 180 >= 180, so the page
                            // waits with pauseIndex just after the command.
                            drawX  = adjustedBoxX + offsetX;
                            drawY += lineSpacing;
                            contentIndex += 2;
                            if (drawY >= maxY - lineSpacing) {
                                pauseIndex = contentIndex;
                                stateFlags |= 0x4000000;
                                return;
                            }
                            continue;
                        }
                        if (cmd == 'C') {
                        	
                            // Without a character after %C the call returns. Storing into
                            // fillColor and borderColor carries the color into the start of the
                            // next call.
                            if (contentIndex + 2 < len) {
                                char cIdx = chars[contentIndex + 2];
                                // The digit after %C indexes the color tables through cIdx - 48,
                                // where 48 is '0'; both tables have 10 entries.
                                foreColor = textColors[cIdx - 48];
                                backColor = shadowColors[cIdx - 48];
                                fillColor = foreColor;
                                borderColor    = backColor;
                                contentIndex += 3; continue;
                            }
                            return;
                        }
                        if (cmd == 'P') {
                            // %P ends the page, and the next page starts after the two-character
                            // command. While the wait bit is set, parsing stops here on every call
                            // until 0x8000000 moves savedIndex past it.
                            if ((stateFlags & 0x4000000) == 0) {
                                pauseIndex = contentIndex + 2;
                                stateFlags |= 0x4000000;
                            }
                            return;
                        }
                        if (cmd == 'S') {
                            // %S draws nothing and is skipped together with its letter.
                            contentIndex += 2;
                            continue;
                        } 
                        // %i, the rewritten form of %I, is skipped together with the one character
                        // after it.
                        if (cmd == 'i') { contentIndex += 3; continue; }
                        if (cmd == 'I') {
                            chars[contentIndex + 1] = 'i';
                            contentIndex += 2;
                            drawX = adjustedBoxX + offsetX;
                            stateFlags |= 0x8;
                            contentIndex++;
                            continue;
                        }
                        
                        if (cmd == 't') {
                            // %t skips from the '%' up to and past the next '.', which steps over
                            // the name that %T reads.
                            while (chars[contentIndex] != '.')
                                contentIndex++;
                            contentIndex++;
                            continue;
                        }
                        if (cmd == 'T') {
                            chars[contentIndex + 1] = 't';
                            contentIndex += 2;
                            // %T is followed by an optional U+FEFF, a color digit and a name
                            // ending in '.'. The name's width plus 24 px is rounded up to 12 px
                            // cells: a width of 50 gives 74, which is 7 cells.
                            if (chars[contentIndex] == 0xFEFF) contentIndex++;
                            char cIdx = chars[contentIndex];
                            speakerColor = textColors[cIdx - 48];
                            speakerShadow = shadowColors[cIdx - 48];
                            contentIndex++;
                            textBuffer.delete(0, 32);
                            while (chars[contentIndex] != '.') {
                                textBuffer.append(chars[contentIndex]);
                                contentIndex++;
                            }
                            speakerName = textBuffer.toString();
                            speakerCharIndex = 0;
                            
                          
                            
                            int tw = Screen.measureText(speakerName);
                            tw += 24;
                            speakerCells = tw / 12;
                            if (tw % 12 != 0) speakerCells++;
                            contentIndex++;
                            continue;
                        }

                        if (cmd == 'G') {
                            // %G0 or %G1 slides that portrait in by slideStep per call and
                            // returns, which holds back later text until it arrives. Portrait 0
                            // starting at -120 goes to -80, -40, 0 and 40, and on the fifth call
                            // 80 is clamped to 40; only then does savedIndex move past the
                            // command.
                            int si = chars[contentIndex + 2] - 48;
                          
                            if (slideFinished[si] == 1) { contentIndex += 3; continue; }
                            boolean moveDone = false;
                            if (si == 1) {
                                slideOffset[si] -= slideStep;
                             
                                if (slideOffset[si] < Screen.screenWidth - slideStep) {
                                    slideOffset[si] = Screen.screenWidth - slideStep;
                                    moveDone = true; slideFinished[si] = 1;
                                }
                            } else {
                                slideOffset[si] += slideStep;
                                if (slideOffset[si] > slideStep) {
                                    slideOffset[si] = slideStep;
                                    moveDone = true; slideFinished[si] = 1;
                                }
                            }
                            if (moveDone) { chars[contentIndex + 1] = 'g'; contentIndex += 3; savedIndex = contentIndex; continue; }
                            return;
                        }
                        if (cmd == 'O') {
                            // %O reverses %G: portrait 1 moves right to screenWidth + 120 and
                            // portrait 0 left to -120, 40 px per call, returning each call until
                            // it is there.
                            int si = chars[contentIndex + 2] - 48;
                            if (slideFinished[si] == 0) { contentIndex += 3; continue; }
                            boolean moveDone = false;
                            if (si == 1) {
                                slideOffset[si] += slideStep;
                                if (slideOffset[si] > Screen.screenWidth + slideRange) {
                                    slideOffset[si] = Screen.screenWidth + slideRange;
                                    moveDone = true; slideFinished[si] = 0;
                                }
                            } else {
                                slideOffset[si] -= slideStep;
                                if (slideOffset[si] < -slideRange) {
                                    slideOffset[si] = -slideRange; moveDone = true;
                                    slideFinished[si] = 0;
                                }
                            }
                            if (moveDone) { chars[contentIndex + 1] = 'o'; contentIndex += 3; savedIndex = contentIndex; continue; }
                            return;
                        }
                        if (cmd == 'L') {
                            // This reads two decimal digits, so %L07 sets subAct to 7.
                            sprites[0].subAct = (chars[contentIndex + 2] - 48) * 10
                                             + (chars[contentIndex + 3] - 48);
                            contentIndex += 4; savedIndex = contentIndex;
                            continue;
                        }
                        if (cmd == 'R') {
                            // %R sets the right portrait's subAct from two digits, as %L does for
                            // the left one.
                            sprites[1].subAct = (chars[contentIndex + 2] - 48) * 10
                                             + (chars[contentIndex + 3] - 48);
                            contentIndex += 4; savedIndex = contentIndex;
                            continue;
                        }
                        if (cmd == 'A') {
                            // (speakerIndex + 1) & 1 picks the other portrait, so speaker 0 dims
                            // portrait 1 and speaker 1 dims portrait 0.
                            speakerIndex = chars[contentIndex + 2] - 48;
                            if (speakerIndex < 2) {
                                dimmed[speakerIndex + 1 & 1] = 1;
                                dimmed[speakerIndex] = 0;
                            }
                            contentIndex += 3; continue;
                        }
                        // An unknown command is skipped with its letter.
                        contentIndex += 2;
                        continue;
                    }
                    // rendering a single char
                    
                    int style   = outlineStyle;
                    int totalX     = drawX + Screen.offsetX;
                    int totalY     = drawY + Screen.offsetY;
                    int px         = totalX + Screen.textOffsetX;
                    int py         = totalY + Screen.textOffsetY;

                    
                   
                    // drawChar
                    if (Screen.textPaint != null) {
                        if (style == 3) {
                            // Colors keep only their RGB bits and take their alpha from
                            // Screen.alphaMask.
                            Screen.textPaint.setColor(backColor & 0xFFFFFF | Screen.alphaMask);
                            Screen.drawChar(ch, px, py + 1);
                            Screen.drawChar(ch, px + 1, py + 1);
                            Screen.textPaint.setColor(foreColor & 0xFFFFFF | Screen.alphaMask);
                            Screen.drawChar(ch, px, py);
                        } else if (style == 6) {
                            Screen.textPaint.setColor(backColor & 0xFFFFFF | Screen.alphaMask);
                            Screen.drawChar(ch, px, py - 1);
                            Screen.drawChar(ch, px - 1, py);
                            Screen.drawChar(ch, px - 1, py + 1);
                            Screen.drawChar(ch, px, py + 1);
                            Screen.drawChar(ch, px + 1, py + 1);
                            Screen.textPaint.setColor(foreColor & 0xFFFFFF | Screen.alphaMask);
                            Screen.drawChar(ch, px, py);
                        } else if (style == 8) {
                            Screen.textPaint.setColor(backColor & 0xFFFFFF | Screen.alphaMask);
                            Screen.drawChar(ch, px + 1, py);
                            Screen.drawChar(ch, px - 1, py);
                            Screen.drawChar(ch, px - 1, py - 1);
                            Screen.drawChar(ch, px, py - 1);
                            Screen.drawChar(ch, px + 2, py);
                            Screen.drawChar(ch, px, py + 1);
                            Screen.drawChar(ch, px + 1, py + 1);
                            Screen.textPaint.setColor(foreColor & 0xFFFFFF | Screen.alphaMask);
                            Screen.drawChar(ch, px, py);
                            Screen.drawChar(ch, px + 1, py);
                        } else {
                            Screen.textPaint.setColor(foreColor & 0xFFFFFF | Screen.alphaMask);
                            Screen.drawChar(ch, px, py);
                        }
                    }
                    contentIndex++;
                    // newLineCharPos
                    int charWidth = Screen.measureChar(ch);
                    int newLineCharPos = (stateFlags & 0x10) != 0
                        ? textMaxWidth - 20
                        : maxX - charWidth;
                    if (drawX > newLineCharPos) {
                        drawX  = adjustedBoxX + offsetX;
                        drawY += lineSpacing;
                        // A wrapped line that would not fit makes the page wait, just as %N does.
                        if (drawY >= maxY - lineSpacing) {
                            pauseIndex = contentIndex;
                            stateFlags |= 0x4000000;
                            return;
                        }
                        continue;
                    }
                    drawX += charWidth;
                    continue;
                }
                contentIndex++;
            } else {
                // Normal end of text
                stateFlags |= 0x2000000;
            }
        }
    }

    // Clears all dialog state.
    final void clearText() {
        stateFlags    |= 0x1000000;
        messageText    = null;
        speakerName   = null;
        lastTick   = startTick;
        if ((stateFlags & 0x4000) != 0) { for (int i = 0; i < 2; i++) sprites[i] = null; }
        stateFlags    &= Engine.invert(0x1A020008);
        System.gc();
    }

    // Draws a portrait sprite with an optional color tint
    private static void drawSpriteAt(ActState sprite, int x, int y, int flags, int opts) {
        // A null sprite draws nothing.
        if (sprite == null) return;
        int r = 0, g = 0, b = 0;
        // When flags has bit value 1 or 4 set, opts 0 clears flags and leaves no tint, and opts n
        // uses colorOffsets[n - 1], so the dimmed portrait call (flags 4, opts 5) gets {50, 50,
        // 50}. In every other case the tint is 0, 0, 0.
        if ((flags & 5) != 0) { if (opts == 0) { flags = 0; } else { r = colorOffsets[opts-1][0]; g = colorOffsets[opts-1][1]; b = colorOffsets[opts-1][2]; } }
        // The tint is set on every call, with zeros when none applies.
        ImageRenderer.setTint(r, g, b);
        // A graphicId above 1000 selects a sprite-bank draw numbered graphicId - 1000. Otherwise
        // flag 8 draws an explicit region, flag 2 draws a vertical strip frame, and the rest are
        // indexed frames.
        if (sprite.graphicId > 1000) {
            imageBank.drawSpriteFrame(sprite.graphicId - 1000, sprite.frame, x + sprite.drawOffsetX,
                               y + sprite.drawOffsetY, sprite.mode, flags, opts);
        } else if ((sprite.flags & 8) != 0) {
            imageBank.drawImageFlipped(sprite.graphicId, sprite.srcX, sprite.srcY,
                               sprite.width, sprite.height,
                               x + sprite.drawOffsetX, y + sprite.drawOffsetY, sprite.mode, flags);
        } else if ((sprite.flags & 2) == 0) {
            imageBank.drawImageVariant(sprite.graphicId, sprite.frame, sprite.width, sprite.height,
                               x + sprite.drawOffsetX, y + sprite.drawOffsetY, sprite.mode, flags);
        } else {
            imageBank.drawImageFlipped(sprite.graphicId, 0, sprite.frame * sprite.height, sprite.width, sprite.height,
                               x + sprite.drawOffsetX, y + sprite.drawOffsetY, sprite.mode, flags);
        }
    }

    
    // Color offset for action draw in various modes.
    static int[][] colorOffsets = {
        {100, 100, 100},{50, 50, 50},{200, -100, -100},{-40, -40, 100},{50, 50, 50}   };

    /**
     * Tiles image 15 as a nine-part window of 24 px cells, cols wide and rows high. Frames 0, 2, 5
     * and 7 are the corners, 1 and 6 the top and bottom edges, 3 and 4 the sides, and 8 the
     * inside. Example: cols 4 and rows 3 put the right corners at boxX + 72 and the bottom ones at
     * boxY + 48, with two top and two bottom edge cells, one side cell on each side and two fill
     * cells.
     */
    static void drawWindowFrame(int boxX, int boxY, int cols, int rows, int boxMode) {
        if ((boxMode & 8) != 0) return;  // bit3 clear = draw text-window background
        BitmapWrapper img = ImageRenderer.getImage(15);
        // No frame is drawn while image 15 is not available.
        if (img == null) return;

        int bW = 24,  bH = 24;
        int rX = boxX + (cols - 1) *bW;
        int bY  = boxY + (rows - 1) *bH;

        // Corners
        screen.drawSpriteFrameRotated(img, 0, 24, 24, boxX, boxY, 0);
        screen.drawSpriteFrameRotated(img, 2, 24, 24, rX, boxY, 0);
        screen.drawSpriteFrameRotated(img, 5, 24, 24, boxX, bY, 0);
        screen.drawSpriteFrameRotated(img, 7, 24, 24, rX, bY, 0);
        // Edges
        int startX = boxX + 24;
        for (int i = 1; i < cols - 1; i++, startX += 24) {
            screen.drawSpriteFrameRotated(img, 1, 24, 24, startX, boxY, 0);
            screen.drawSpriteFrameRotated(img, 6, 24, 24, startX, bY, 0);
   
        }
        int startY = boxY + 24;
        for (int i = 1; i < rows - 1; i++, startY += 24) {
           screen.drawSpriteFrameRotated(img, 3, 24, 24, boxX, startY, 0);
           screen.drawSpriteFrameRotated(img, 4, 24, 24, rX, startY, 0);
         }
        // Fill
        startY = boxY + 24;
        for (int i = 1; i < rows - 1; i++, startY += 24) {
        	int startX1 = boxX + 24;
            for (int j = 1; j < cols - 1; j++, startX1 += 24) {
            	screen.drawSpriteFrameRotated(img, 8, 24, 24, startX1, startY, 0);
           }
        }
    }
}

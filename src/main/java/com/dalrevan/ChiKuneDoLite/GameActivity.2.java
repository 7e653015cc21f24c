/*
 * Sets up and drives a game view on an Android SurfaceView. initGame wires a set of static shared
 * components together, loads the packed tables from misc.dat and ai.dat, and resets the image
 * cache. The other methods then read those tables and images. drawHud, drawNumber and
 * drawTiledBackground render overlays through the shared Screen. addBonus, restoreHealth and
 * adjustMeter change an ActorState using the per-level columns loaded at start-up. Because the
 * collaborators are static, initGame must run before any of these methods, and later calls see
 * whatever an earlier call left in the shared fields.
 */
package com.dalrevan.ChiKuneDoLite;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalravik.BitmapWrapper;
import com.dalravik.Engine;
import com.dalravik.GameClock;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.download.Downloader;

import java.util.Random;

/**
 * Serves as the drawing surface and holds game-wide flags. Collaborators are reached through
 * static fields rather than passed as arguments, so every instance shares one engine, screen,
 * image bank and table set.
 */
public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    public static boolean ready;
    public static boolean gameStarted;

    /* ===== state ===== */
    int timer = 0;
    boolean hasStarted = false;
    /**
     * While this is positive, adjustMeter ignores every change to the meter.
     */
    int comboCount = 0;

    /**
     * Runs once per game instance. The order matters: the screen is initialised before its logic
     * size is copied, the renderers are wired before misc.dat is parsed, and the tables exist
     * before the unlock check reads configData.
     */
    private void initGame(ChiKuneDo game) {
        this.game = game;
        canvas.initialize(game.screenWidth, game.screenHeight);

        canvas.resetViewport();
        this.needsRedraw = true;
        this.hasStarted = false;
        this.setState(1);
        downloader.init(context, "86010");
        /* ===== reset runtime ===== */
        input.init(context);
        spriteRenderer.loadActData(input);
        this.clearEffects();
        this.actionTimer.init(canvas, imageBank);
        soundPlayer.init(context);
        localeManager.init(context);
        if (LocaleManager.localeId == 0) {
            canvas.measureFont(true);
        } else {
            canvas.measureFont(false);
        }
        // Read only after canvas.initialize and measureFont have run, so the static copies match
        // the screen as configured.
        screenWidth = Screen.logicWidth;
        screenHeight = Screen.logicHeight;
        Engine.setViewport(Screen.offsetX, Screen.offsetY, Screen.designWidth, Screen.designHeight);
        GameClock.reset();
        GameClock.setInterval();

        // Image renderer setup
        ImageRenderer.fileLoader = input;
        ImageRenderer.drawer = canvas;
        ImageRenderer.localeManager = localeManager;
        ImageRenderer.reserved = 2;
        // Clearing every slot and both masks means nothing loaded by an earlier call survives into
        // this one.
        for (int i = 0; i < ImageRenderer.imageCache.length; i++) {
            ImageRenderer.imageCache[i] = null;
            ImageRenderer.variantCache[i] = null;
        }
        ImageRenderer.clearSpriteCache();
        ImageRenderer.lastAccess = 0L;
        ImageRenderer.cacheStamp = 0L;
        for (int i = 0; i < 6; i++) {
            ImageRenderer.imageBundles[i] = null;
        }
        for (int i = 0; i < ImageRenderer.spriteCache.length; i++) {
            ImageRenderer.spriteCache[i] = null;
        }
        ImageRenderer.grayWeights = null;
        // Each row scales a byte value by a whole-number percentage: 11, 59 and 30, which add up
        // to 100. Summing one lookup from each row stays within 0..255; for 255 in every row the
        // result is 28 + 150 + 76 = 254.
        ImageRenderer.grayWeights = new int[3][256];
        for (int i = 0; i < 256; i++) {
            ImageRenderer.grayWeights[0][i] = i * 11 / 100;
            ImageRenderer.grayWeights[1][i] = i * 59 / 100;
            ImageRenderer.grayWeights[2][i] = i * 30 / 100;
        }

        // Dialogue renderer setup
        DialogueRenderer.screen = canvas;
        DialogueRenderer.colorFilter = imageBank;
        DialogueRenderer.clock = keyInput;
        DialogueRenderer.engine = input;
        DialogueRenderer.drawer = spriteRenderer;
        DialogueRenderer.localeManager = localeManager;
        battle.marginLeft = 3;
        battle.marginTop = 3;
        battle.fillColor = 16777216;
        battle.messageText = null;
        battle.speakerName = null;
        this.camera.setLoader(input);
        this.rightPad.setLoader(input);

        // Game tables
        dataTables.sinTable = new byte[360];
        dataTables.cosTable = new byte[360];
        GameTables.fillTable(GameTables.sinSource, dataTables.sinTable);
        GameTables.fillTable(GameTables.cosSource, dataTables.cosTable);
        dataTables.dialogue = battle;
        // Each section of misc.dat starts at the offset stored in the header;
        // byte 2 of a section holds its record count and records begin at byte 4, each led by a tag.
        byte[] data = input.loadAsset("/misc.dat");

        // The misc.dat header is a run of 16-bit section offsets: 0 stage, 2 shop, 4 actor, 6
        // item, 8 config, 10 sheetA, 12 sheetB, 14 sheetC, 16 sheetD. An actor record is 32 bytes:
        // a tag, a short, 23 signed bytes, two shorts and one byte. Actor n therefore starts at
        // section byte 4 + 32n, and slots 27..29 of each row stay zero.
        short actorBase = Engine.readShort(data, 4);
        int actorCount = Engine.unsignedByte(data[actorBase + 2]);
        GameTables.actorData = new short[actorCount][];
        int pos = 4;
        for (int n = 0; n < actorCount; n++) {
            short tag = Engine.readShort(data, actorBase + pos);
            pos += 2;
            // A wrong tag ends parsing. The remaining actorData rows stay null, because each row
            // is only allocated after its tag matches.
            if (tag != 10) {
                break;
            }
            GameTables.actorData[n] = new short[30];
            GameTables.actorData[n][0] = Engine.readShort(data, actorBase + pos);
            pos += 2;
            for (int k = 1; k < 24; k++) {
                GameTables.actorData[n][k] = (short) data[actorBase + pos];
                pos++;
            }
            // Overwrites the byte read from the file with the actor's index modulo 10, so actor 23
            // gets 3.
            GameTables.actorData[n][15] = (byte) (n % 10);
            for (int k = 24; k < 26; k++) {
                GameTables.actorData[n][k] = Engine.readShort(data, actorBase + pos);
                pos += 2;
            }
            GameTables.actorData[n][26] = (short) data[actorBase + pos];
            pos++;
        }

        short itemBase = Engine.readShort(data, 6);
        int itemCount = Engine.unsignedByte(data[itemBase + 2]);
        // Each item record is a tag of 20 plus 8 raw bytes, 10 bytes in all. If parsing stops
        // early, the remaining rows stay all zero.
        GameTables.itemData = new byte[itemCount][8];
        pos = 4;
        for (int n = 0; n < itemCount; n++) {
            short tag = Engine.readShort(data, itemBase + pos);
            pos += 2;
            if (tag != 20) {
                break;
            }
            for (int k = 0; k < 8; k++) {
                GameTables.itemData[n][k] = data[itemBase + pos + k];
            }
            pos += 8;
        }

        short configBase = Engine.readShort(data, 8);
        // The config section has no count and no tags: 28 bytes are copied from section byte 2.
        GameTables.configData = new byte[28];
        for (int k = 0; k < 28; k++) {
            GameTables.configData[k] = data[configBase + 2 + k];
        }

        short sheetABase = Engine.readShort(data, 10);
        int sheetACount = Engine.unsignedByte(data[sheetABase + 2]);
        // A sheet record is a tag of 30 followed by four shorts, 10 bytes per record. sheetB and
        // sheetC below use the same layout.
        GameTables.sheetA = new short[sheetACount][4];
        pos = 4;
        for (int n = 0; n < sheetACount; n++) {
            short tag = Engine.readShort(data, sheetABase + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                GameTables.sheetA[n][k] = Engine.readShort(data, sheetABase + pos);
                pos += 2;
            }
        }

        short stageBase = Engine.readShort(data, 0);
        int stageCount = Engine.unsignedByte(data[stageBase + 2]);
        // A stage record is a tag of 70 followed by 10 bytes, 12 bytes per record.
        GameTables.stageData = new byte[stageCount][10];
        pos = 4;
        for (int n = 0; n < stageCount; n++) {
            short tag = Engine.readShort(data, stageBase + pos);
            pos += 2;
            if (tag != 70) {
                break;
            }
            for (int k = 0; k < 10; k++) {
                GameTables.stageData[n][k] = data[stageBase + pos];
                pos++;
            }
        }

        short shopBase = Engine.readShort(data, 2);
        // Like config, shop data is a fixed run of 50 bytes from section byte 2, with no count or
        // tags.
        GameTables.shopData = new byte[50];
        pos = 2;
        for (int k = 0; k < 50; k++) {
            GameTables.shopData[k] = data[shopBase + pos];
            pos++;
        }

        short sheetBBase = Engine.readShort(data, 12);
        int sheetBCount = Engine.unsignedByte(data[sheetBBase + 2]);
        // Row = level index, column = one of the four type groups that addBonus matches; the
        // values are bonus points.
        GameTables.sheetB = new short[sheetBCount][4];
        pos = 4;
        for (int n = 0; n < sheetBCount; n++) {
            short tag = Engine.readShort(data, sheetBBase + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                GameTables.sheetB[n][k] = Engine.readShort(data, sheetBBase + pos);
                pos += 2;
            }
        }

        short sheetCBase = Engine.readShort(data, 14);
        int sheetCCount = Engine.unsignedByte(data[sheetCBase + 2]);
        // Same shape as sheetB, but restoreHealth reads these values as health to add.
        GameTables.sheetC = new short[sheetCCount][4];
        pos = 4;
        for (int n = 0; n < sheetCCount; n++) {
            short tag = Engine.readShort(data, sheetCBase + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                GameTables.sheetC[n][k] = Engine.readShort(data, sheetCBase + pos);
                pos += 2;
            }
        }

        short sheetDBase = Engine.readShort(data, 16);
        int sheetDCount = Engine.unsignedByte(data[sheetDBase + 2]);
        // A sheetD record is a tag of 40 followed by three shorts, 8 bytes per record.
        GameTables.sheetD = new short[sheetDCount][3];
        pos = 4;
        for (int n = 0; n < sheetDCount; n++) {
            short tag = Engine.readShort(data, sheetDBase + pos);
            pos += 2;
            if (tag != 40) {
                break;
            }
            for (int k = 0; k < 3; k++) {
                GameTables.sheetD[n][k] = Engine.readShort(data, sheetDBase + pos);
                pos += 2;
            }
        }

        // AI scripts: 100 offsets, each script ends with 32767
        byte[] aiBytes = input.loadAsset("/ai.dat");
        // If the file is absent, aiData is neither allocated nor changed.
        if (aiBytes != null) {
            GameTables.aiData = new short[100][200];
            for (int script = 0; script < 100; script++) {
                // The first 200 bytes of ai.dat hold 100 script offsets, two bytes each; script s
                // reads its offset from bytes 2s and 2s+1.
                int offset = Engine.readShort(aiBytes, script * 2);
                for (int step = 0; step < GameTables.aiData.length && offset < aiBytes.length; offset += 2, step++) {
                    short op = Engine.readShort(aiBytes, offset);
                    // The 32767 terminator is stored too, so readers can find where a script ends.
                    // Copying also stops at the end of the file, and unused slots stay zero.
                    if (op == 32767) {
                        GameTables.aiData[script][step] = 32767;
                        break;
                    }
                    GameTables.aiData[script][step] = op;
                }
            }
        }
        // Both frames are built only after every renderer field above has been assigned.
        GameTables.titleFrame = DialogueRenderer.loadMessage(2);
        GameTables.menuFrame = DialogueRenderer.loadMessage(7);
        spriteRenderer.loadActData(input);
        this.actionTimer.init(canvas, imageBank);
        this.levelCount = GameTables.startStage;
        for (int i = 0; i < 4; i++) {
            this.enemies[i] = new ActState();
        }
        // Either the config byte or the save flag is enough to unlock; neither can lock it again.
        if (GameTables.configData[24] > 0 || (2 & SaveData.flags) != 0) {
            busy = true;
        }
        this.phase = 0;
    }

    /**
     * Resets the phase and enters state 3. gameStarted is raised before the game thread starts,
     * while stopping sounds and clearing ready and paused happen afterwards.
     */
    public final void startGame() {
        this.phase = 0;
        this.setState(3);
        gameStarted = true;
        this.startGameThread();
        soundPlayer.stopAll();
        ready = false;
        paused = false;
    }

    /**
     * Draws debug collision boxes when showStatus is set, then the on-screen controls when
     * lockInput is set. Each part temporarily sets offsetX to 0 and logicWidth to the design width
     * so it draws in full-design coordinates, then restores both values so the game's own viewport
     * is unchanged.
     */
    private void drawHud() {
        if (this.showStatus) {
            int xo = Screen.offsetX, wo = Screen.logicWidth;
            Screen.offsetX = 0;
            Screen.logicWidth = Screen.designWidth;
            // Only the first nine bodies are outlined, using centre plus or minus half-size; empty
            // slots are skipped.
            for (int i = 0; i < 9; i++) {
                if (input.bodies[i] != null) {
                    Screen.drawRectOutline(input.bodies[i].x - input.bodies[i].width, input.bodies[i].y - input.bodies[i].height, input.bodies[i].x + input.bodies[i].width, input.bodies[i].y
                            + input.bodies[i].height, 0xFF00);
                }
            }
            Screen.offsetX = xo;
            Screen.logicWidth = wo;
        }
        if (!this.lockInput) {
            return;
        }
        // The pad centre sits 73 px above the bottom of the design area, for example at y = 407
        // when the design height is 480; the x centre is fixed at 74.
        int baseY = Screen.designHeight - 100 + 27;
        int xo = Screen.offsetX, wo = Screen.logicWidth;
        Screen.offsetX = 0;
        Screen.logicWidth = Screen.designWidth;
        BitmapWrapper img3 = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 11);
        canvas.drawSprite(img3, 74 - img3.getWidth() / 2, baseY - img3.getHeight() / 2);
        int enemyId = -1;
        int _tx = 0, _ty = 0;
        // The boss lookup runs only while at least one of the four direction flags is positive;
        // otherwise the knob stays centred.
        if (input.dirFlags[0] > 0 || input.dirFlags[1] > 0 || input.dirFlags[2] > 0 || input.dirFlags[3] > 0) {
            search:
            for (int i = 0; i < bossIds.length; i++) {
                if (input.bodies[Engine.hitIndex].direction == bossIds[i]) {
                    enemyId = i;
                    BitmapWrapper img2 = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + faceAnimIds[enemyId]);
                    canvas.drawSpriteFrameRotated(img2, 0, img2.getWidth(), img2.getHeight(), 74 - img2.getWidth() / 2, baseY - img2.getHeight() / 2, faceFrames[enemyId]);
                    // Moves the knob 38 px per unit of direction. For example, faceDx 1 and faceDy
                    // 0 put it 38 px right of the pad centre.
                    _tx = faceDx[enemyId] * 38;
                    _ty = faceDy[enemyId] * 38;
                    break search;
                }
            }
        }
        // The knob image is 40 when no boss id matched and 41 when one did.
        if (enemyId == -1) {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 40);
            canvas.drawSprite(img, _tx + 74 - img.getWidth() / 2, baseY + _ty - img.getHeight() / 2);
        } else {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 41);
            canvas.drawSprite(img, _tx + 74 - img.getWidth() / 2, baseY + _ty - img.getHeight() / 2);
        }
        // On-screen buttons, drawn larger while held
        int bx = Screen.designWidth - 83 + 28, by = Screen.designHeight - 143 + 27;
        if (input.isDown(12)) {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 43);
            Screen.drawSpriteScaled(img, bx - img.getWidth() / 2, by - img.getHeight() / 2, 1.2F, 1.2F);
        } else {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 42);
            canvas.drawSprite(img, bx - img.getWidth() / 2, by - img.getHeight() / 2);
        }
        bx = Screen.designWidth - 154;
        by = Screen.designHeight - 68 + 27;
        // This button is drawn only while the player's health is at or above its maximum.
        if (this.fighters.frameA.power >= this.fighters.frameA.maxPower) {
            if (input.isDown(7)) {
                BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 47);
                Screen.drawSpriteScaled(img, bx - img.getWidth() / 2, by - img.getHeight() / 2, 1.2F, 1.2F);
            } else {
                // Alternates between images 46 and 47 every four ticks. For example, animTick 13
                // gives 13 % 8 = 5, then 5 / 4 = 1, so image 47 is shown.
                BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 46 + animTick % 8 / 4 % 2);
                canvas.drawSprite(img, bx - img.getWidth() / 2, by - img.getHeight() / 2);
            }
        }
        bx = Screen.designWidth - 83 + 32;
        by = 80;
        if (input.isDown(17)) {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 45);
            Screen.drawSpriteScaled(img, bx - img.getWidth() / 2, by - img.getHeight() / 2, 1.2F, 1.2F);
        } else {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 44);
            canvas.drawSprite(img, bx - img.getWidth() / 2, by - img.getHeight() / 2);
        }
        Screen.offsetX = xo;
        Screen.logicWidth = wo;
    }

    /**
     * Clearing the sign bit makes the result non-negative before the modulo. For example, nextInt
     * -5 becomes 2147483643, and with bound 10 that gives 3. A bound of zero throws
     * ArithmeticException.
     */
    private int randomBelow(int bound) {
        return (this.random.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Draws a number with a digit strip image.
     *
     * @param x     left edge
     * @param y     top edge
     * @param value number value, drawn without sign
     * @param style low nibble: digit font; bit 0x10: draw exactly {@code align} digits
     * @param align digit count used when bit 0x10 is set
     */
    private void drawNumber(int x, int y, int value, int style, int align) {
        int[] pos_digits = new int[10];
        if (this.digitAdvance == null) {
            this.digitAdvance = new int[10];
            for (int i = 0; i < 10; i++) {
                this.digitAdvance[i] = i * 7;
            }
        }
        int twist = style & 0xF0;
        int style1 = style & 0x0F;
        if (value < 0) {
            value = -value;
        }
        int len = 0;
        // Digits are stored least significant first, and a value of 0 still stores one digit. For
        // example, 305 gives [5, 0, 3] with len 3; drawing then walks backwards, so 3, 0 and 5
        // appear left to right.
        for (int i = 0; i < 10; i++) {
            pos_digits[len] = value % 10;
            value /= 10;
            len++;
            if (value == 0) {
                break;
            }
        }
        // Padding uses the zeros left in the fresh array. For example, 305 with align 5 draws
        // 00305; align is meaningful only up to 10.
        if ((twist & 0x10) != 0) {
            len = align;
        }
        BitmapWrapper img2 = null;
        // Font 0 and font 1 share image 97. Each font slices its strip at digit times cell width
        // and uses its own advance: font 2 uses 10x10 cells and a 12 px advance, font 3 uses 15x16
        // and 13, font 4 uses 22x25 and 17, and the rest use 14x16 and 16.
        if (style1 < 2) {
            img2 = ImageRenderer.getImage(97);
        } else if (style1 == 2) {
            img2 = ImageRenderer.getImage(101);
        } else if (style1 == 3) {
            img2 = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 250);
        } else if (style1 == 4) {
            img2 = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 251);
        }
        int xoff_right = 0;
        if (style1 == 2) {
            for (int i = len - 1; i >= 0; i--) {
                canvas.drawSpriteRegion(img2, pos_digits[i] * 10, 0, 10, 10, x + xoff_right * 12, y);
                xoff_right++;
            }
        } else if (style1 == 3) {
            for (int i = len - 1; i >= 0; i--) {
                canvas.drawSpriteRegion(img2, pos_digits[i] * 15, 0, 15, 16, x + xoff_right * 13, y);
                xoff_right++;
            }
        } else if (style1 == 4) {
            for (int i = len - 1; i >= 0; i--) {
                canvas.drawSpriteRegion(img2, pos_digits[i] * 22, 0, 22, 25, x + xoff_right * 17, y);
                xoff_right++;
            }
        } else {
            for (int i = len - 1; i >= 0; i--) {
                canvas.drawSpriteRegion(img2, pos_digits[i] * 14, 0, 14, 16, x + xoff_right * 16, y);
                xoff_right++;
            }
        }
    }

    /**
     * Draws a panel of 64x64 tiles framed by corner and edge tiles.
     *
     * @param x  left edge
     * @param y  top edge
     * @param xl width in tiles
     * @param yl height in tiles
     */
    private static void drawTiledBackground(int x, int y, int xl, int yl) {
        // Does nothing if the tile image is missing. The strip holds nine 64 px cells in frame
        // order: 0 to 2 are the top corners and top edge, 3 to 5 the left edge, fill and right
        // edge, and 6 to 8 the bottom row.
        BitmapWrapper tile = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 75 + 1);
        if (tile == null) {
            return;
        }
        // xl and yl count whole tiles including the frame. For example, xl 4 puts the right corner
        // at x + 192 and the top-edge tiles at x + 64 and x + 128; sizes below 2 make the corners
        // overlap.
        int right = x + (xl - 1) * 64;
        int bottom = y + (yl - 1) * 64;
        // Four corners
        canvas.drawSpriteRegion(tile, 0, 0, 64, 64, x, y);
        canvas.drawSpriteRegion(tile, 2 * 64, 0, 64, 64, right, y);
        canvas.drawSpriteRegion(tile, 6 * 64, 0, 64, 64, x, bottom);
        canvas.drawSpriteRegion(tile, 8 * 64, 0, 64, 64, right, bottom);
        // Top/Bottom edges
        int xInc = x + 64;
        for (int i = 1; i < xl - 1; ++i, xInc += 64) {
            canvas.drawSpriteRegion(tile, 64, 0, 64, 64, xInc, y);
            canvas.drawSpriteRegion(tile, 7 * 64, 0, 64, 64, xInc, bottom);
        }
        // Left/Right edges
        int yInc = y + 64;
        for (int i = 1; i < yl - 1; ++i, yInc += 64) {
            canvas.drawSpriteRegion(tile, 3 * 64, 0, 64, 64, x, yInc);
            canvas.drawSpriteRegion(tile, 5 * 64, 0, 64, 64, right, yInc);
        }
        // Inner fill
        yInc = y + 64;
        for (int j = 1; j < yl - 1; ++j, yInc += 64) {
            xInc = x + 64;
            for (int i = 1; i < xl - 1; ++i, xInc += 64) {
                canvas.drawSpriteRegion(tile, 4 * 64, 0, 64, 64, xInc, yInc);
            }
        }
    }

    /**
     * typ is matched with bit 0 cleared, so 12 and 13 both select column 1. typ must fall into one
     * of the four groups, because the index chooses a column of the level's sheetB row.
     */
    private void addBonus(ActorState e, int typ) {
        int[] s_boss = {14, 12, 16, 20};

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            if ((typ & 0xFE) == s_boss[idx]) {
                break;
            }
        }
        // For example, a bonus of 25 with multiplier 2 becomes (int)(37.5) = 37. The new total is
        // also copied to fighters.delay so both fields agree.
        int bonus = GameTables.sheetB[e.levelIndex][idx];
        if (this.comboMultiplier == 2) {
            bonus = (int) (1.5f * bonus);
        } else if (comboMultiplier == 3) {
            bonus = 2 * bonus;
        } else if (comboMultiplier == 4) {
            bonus = 3 * bonus;
        }
        e.score += bonus;
        this.fighters.delay = e.score;
    }

    /**
     * Uses the same column rule as addBonus, but takes the amount from sheetC and never lets
     * health exceed maxHealth. For example, 90 + 25 with a maximum of 100 ends at 100.
     */
    private static void restoreHealth(ActorState e, int typ) {
        int[] s_boss = {14, 12, 16, 20};
        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            if ((typ & 0xFE) == s_boss[idx]) {
                break;
            }
        }
        short addHealth = GameTables.sheetC[e.levelIndex][idx];
        e.power += addHealth;
        if (e.power > e.maxPower) {
            e.power = e.maxPower;
        }
    }

    /**
     * Clamps the meter to the range 0..maxMeter after adding delta, which may be negative; the
     * whole call is skipped while comboCount is positive.
     */
    private void adjustMeter(ActorState e, int delta) {
        if (this.comboCount > 0) {
            return;
        }
        e.health += delta;
        if (e.health < 0) {
            e.health = 0;
        }
        if (e.health >= e.maxHealth) {
            e.health = e.maxHealth;
        }
    }

    /**
     * Clearing lockInput also makes drawHud stop drawing the on-screen controls.
     */
    private void resetCombo() {
        this.freezeTimer = 0;
        this.lockInput = false;
    }
}

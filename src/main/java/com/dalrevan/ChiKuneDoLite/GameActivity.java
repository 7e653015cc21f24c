/*
 * A SurfaceView that hosts the game screen and keeps the shared game state: static globals and
 * lookup tables, plus per-instance counters, flags and tables used by the game logic. The
 * constructor stores the context, clears input and runs initGame. It then builds the text view,
 * paint and shadow filter and calls initSurface, which registers the surface callback and creates
 * the loop thread. The surface callbacks size the Screen and start that thread once, moving
 * gameState from 1 to 2, and setState pauses or resumes sound on later transitions. handleTouch
 * converts raw touch positions into logical coordinates for the Engine, the two touch-layout
 * builders replace the Engine's touch areas, and readVolume maps the music stream volume to a
 * 0–230 value.
 */
package com.dalrevan.ChiKuneDoLite;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import com.dalravik.Engine;
import com.dalravik.GameClock;
import com.dalravik.LocaleManager;
import com.dalravik.Screen;
import com.dalravik.SoundPlayer;
import com.dalravik.Body;
import com.dalravik.download.Downloader;
import java.util.Random;
import com.dalravik.BitmapWrapper;



public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    static boolean pendingReset;
    public static boolean engineReady;
    public static boolean featureFlag;
    /**
     * While set, the gameplay half of update does nothing, and so does dialogShown; the menu half
     * does not check it.
     *
     * While true, updatePhase still runs the interstitial step but then returns before any phase
     * logic.
     */
    public static boolean paused;
    public static String siteUrl = "http://android.studio.example/";
    static boolean keyHeld;
    static boolean debugOverlay;
    /**
     * Holds the most recent track id; each music change writes it here before calling
     * mediaPlayer.play with it.
     *
     * Track number passed to soundPlayer.play; resetGame sets 3 and the intro sets 0.
     * startVersus only stores 5 and does not start playback.
     *
     * Music track passed to playMusic when the options screen opens, when sound is switched back
     * on, and when options are left.
     *
     * Track id last passed to soundPlayer.play; the card intro in phase 40 replays whatever value
     * is stored here.
     */
    static byte musicTrack = 18;
    static byte stageByte;
    static byte pageFlag;
    /**
     * Frame counter; drawCurrentScreen reads only bit 1 of it, so the menu arrows change position
     * every two ticks.
     *
     * Frame counter incremented once per presented frame; its low bits pace the blinking in phase
     * 400 (even ticks) and the colour cycling of the role texts in menuPhase 4 (animTick & 3).
     */
    public static int animTick;
    public static int screenWidth;
    public static int screenHeight;
    static String playerName;
    static int tickCounter;
    static String statusText = "";
    public static int operatorId;
    static int fightTimer;
    static int stageLevel = 1;
    static int frameTotal;
    /**
     * Filled by loadMapData during startLevel and set back to null once both fighters are loaded,
     * so the bytes are only held while a level loads.
     */
    static byte[] mapData;
    static int shakeTicks;
    /**
     * Current shake radius, grown by drawFrame on even ticks up to 3.
     */
    static int shakeAmount;
    /**
     * Read by switchScreen; a value of 2 is used once and then reset to 0.
     *
     * Selects the phase 5 layer: 0 draws nothing there, 1 to 9 draws the intro screen, and 10 or
     * more renders only actionTimer.
     */
    static int introScreenStep;
    static boolean soundMuted;
    /**
     * Millisecond timestamp of the last switch between adManager's banner load and retry calls;
     * renderFrame measures the switching interval from it and startSession resets it.
     */
    public static long lastSwitchTime;
    public static Context context;
    public static Thread gameThread;
    public static String message2;
    public static String captionOne;
    public static String captionTwo;
    public static String captionThree;
    public static String captionFour;
    /**
     * The concatenation runs once during class initialization, so the string holds operatorId's
     * value at that moment; assigning operatorId later does not change it.
     */
    public static String shareUrl = "http://android.studio.example/?game_content_id=86010&op=" + operatorId;
    /**
     * Created once when the class loads. initGame copies these references into the static fields
     * of ImageRenderer and DialogueRenderer, so every renderer works against the same instances.
     *
     * These helpers are static, so every GameActivity instance shares the same input, sound,
     * screen, locale, downloader and demo state.
     */
    static LocaleManager localeManager = new LocaleManager();
    /**
     * Plain 24-bit RGB values with no alpha byte in the top eight bits.
     */
    public static final int[] outlineColors = {
        0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF
    };
    static SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Shared input engine: each setup method clears it and registers the touch areas that the draw
     * code later checks by id.
     */
    static Engine input = new Engine();
    static Screen screen = new Screen();
    static GameClock clock = new GameClock();
    static ImageRenderer imageBank = new ImageRenderer();
    static GameTables dataTables = new GameTables();
    /**
     * Runs pendingEvent when move selection starts.
     */
    static ActionPlayer actionPlayer = new ActionPlayer();
    static DialogueRenderer dialogue = new DialogueRenderer();
    /**
     * Built from RGB components through Screen.makeColor; highlightColor repeats this yellow, and
     * colorKey repeats bgColor.
     */
    public static final int colorYellow = Screen.makeColor(250, 216, 0);
    public static final int bgColor = Screen.makeColor(179, 44, 0);
    /**
     * Packed colour for the scrolling story text drawn in menuPhase 0.
     */
    public static final int highlightColor = Screen.makeColor(250, 216, 0);
    /**
     * Text colour set by startEnding before the menu text's lines are measured.
     */
    public static final int colorKey = Screen.makeColor(179, 44, 0);
    public static final int colorBlack = Screen.makeColor(0, 0, 0);
    /**
     * Both pointer arrays have five slots, so any index used with them must stay in 0..4.
     */
    static int[] pointerIds = { 0, 0, 0, 0, 0 };
    static int[] pointerStates = { 0, 0, 0, 0, 0 };
    static int[][] difficultyTable = {
        { 200, 200, 200},
        { 200, -100, -100},
        {-100, -100, -50},
        {-100, -100, 100}
    };
    /**
     * Indexed first by group (nine groups of different lengths), each row holding four ints; group
     * 0 has a single row starting with -1, while the other groups list non-negative first values
     * in ascending order.
     */
    static int[][][] levelTable = {
    {
        {-1, 250, 250, 250}
    },
    {
        {2, 97, 5, 0},
        {9, 197, 12, 0},
        {17, 232, 8, 0}
    },
    {
        {2, 0, 24, 130},
        {3, 0, 13, 185},
        {4, 130, 145, 254},
        {5, 0, 30, 255},
        {13, 0, 24, 146},
        {19, 204, 134, 0},
        {20, 255, 204, 0}
    },
    {
        {10, 12, 93, 151},
        {16, 0, 54, 92},
        {20, 0, 76, 129},
        {21, 4, 139, 190}
    },
    {
        {18, 63, 138, 2},
        {19, 22, 101, 1},
        {20, 113, 200, 0}
    },
    {
        {9, 52, 26, 0},
        {12, 165, 93, 0},
        {13, 203, 115, 5},
        {14, 82, 41, 0},
        {17, 117, 65, 0},
        {28, 9, 167, 1},
        {29, 1, 124, 7}
    },
    {
        {0, 73, 50, 0},
        {1, 36, 36, 36},
        {2, 116, 0, 11},
        {4, 145, 86, 0},
        {5, 105, 59, 0},
        {6, 136, 136, 143},
        {9, 212, 0, 19},
        {10, 125, 125, 125},
        {12, 105, 105, 105},
        {13, 68, 68, 68},
        {17, 245, 0, 28}
    },
    {
        {0, 49, 30, 0},
        {1, 125, 0, 0},
        {2, 34, 34, 34},
        {4, 98, 49, 0},
        {5, 71, 34, 0},
        {6, 255, 96, 96},
        {9, 69, 69, 69},
        {10, 235, 0, 0},
        {12, 185, 0, 0},
        {13, 146, 0, 0}
    },
    {
        {0, 54, 64, 24},
        {1, 110, 120, 56},
        {3, 81, 88, 40},
        {10, 125, 170, 30},
        {15, 77, 120, 32},
        {22, 24, 47, 0},
        {23, 88, 146, 26},
        {24, 59, 94, 23}
    }
    };
    /**
     * Camera bounds used only by the sprite visibility test in drawFrame.
     */
    int cameraLeft;
    int cameraTop;
    int cameraRight;
    int cameraBottom;
    /**
     * Health that the refill step in updateBattlePhase (resultStep 35) climbs to; set once per
     * tally from health plus healBonus, capped at maxHealth.
     */
    int healTarget;
    int levelCount;
    /**
     * Countdown used by tickWait; it is set to 3, 5 or 30 just before states that poll tickWait,
     * and those states move on once tickWait returns false.
     */
    int waitTicks;
    int cardX0;
    int cardX1;
    /**
     * Dropped by releaseResources together with the digit table.
     */
    int[] stageMap;
    private SurfaceHolder holder;
    ChiKuneDo game;
    public ProgressDialog progressDialog;

    /**
     * Starts at 1, which surfaceCreated treats as the only state in which the loop thread may be
     * started.
     *
     * Battle state: requestPauseMenu checks for 20, resetGame sets 30 and startVersus sets 40.
     *
     * Gameplay state: 0 idles, 20 is the fight loop, 3000 is demo playback; 10, 400 and 700 are
     * also assigned here.
     *
     * updatePhase does nothing at all while this is 0 or 3.
     */
    public int gameState = 1;
    public boolean needsRedraw = false;
    boolean dirty = false;
    int counter = 0;
    public int frameDelay = 150;
    /**
     * Computed once during field initialization: 150 * 12 / 100 = 18; later changes to frameDelay
     * leave it at 18.
     *
     * Evaluated once at construction from the initial frameDelay in integer arithmetic: 150 * 12 /
     * 100 = 18. Later changes to frameDelay do not change it.
     *
     * Twelve percent of baseSize, in integer arithmetic; e.g. a baseSize of 250 gives 3000 / 100 =
     * 30.
     */
    final int margin = (frameDelay * 12) / 100;
    ColorFilter colorFilter = null;
    /**
     * Created during field initialization, before the constructor body runs, so the handler
     * receives a view whose constructor has not finished yet.
     *
     * Receives the empty messages 8, 11 and 12 sent by the download state.
     */
    private Handler uiHandler = new DownloadMessageHandler(this);
    /**
     * AI decisions run only while phase equals 20.
     */
    byte difficulty = 3;
    byte playerCount2 = 3;
    /**
     * Set by updateContinue for the round-end sequence; startGameOver clears subPhase and sets phase to
     * 1000.
     */
    int hitCount3 = 0;
    int pressStartX = 0;
    int touchUpX = 0;
    int lastMoveX = 0;
    int moveDeltaX = 0;
    int touchDownX = 0;
    String message = "";
    int lastTouchX = 0;
    int lastTouchY = 0;
    /**
     * Options sub-state: 0 builds the buttons, 10 takes input, 80 cancels, 90 and 95 animate
     * confirm or cancel, 100 leaves the screen.
     */
    int optionsStep = 0;
    /**
     * Sound, language and control values that are put back when the options screen is cancelled.
     */
    boolean savedSoundOn = false;
    int savedLocaleId = 0;
    int savedMultiplier = 1;
    int musicVolume = 0;
    int scaledVolume = 0;
    int volumeStep = 0;
    int stageIndex = 0;
    /**
     * Draw scales of the OK and back buttons on the options panel; a scale above 1.0 also selects
     * the pressed image.
     *
     * Growth scales for the confirm (index 0) and cancel (index 1) buttons; each grows by 0.2 per
     * frame until past 1.5, so from 1.0 it takes three frames (1.2, 1.4, 1.6).
     */
    float[] scaleFactors = {1.0f, 1.0f};
    /**
     * Selects bonus scaling in addBonus: 2 gives 1.5x, 3 gives 2x, 4 gives 3x; any other value
     * leaves the bonus unchanged.
     *
     * Highlighted one of the three options on the options panel (0..2).
     *
     * Scales damage from effects owned by fighters.opponentFighter: 2 gives ×1.2, 3 gives ×1.3, 4 or more
     * gives ×1.4.
     *
     * spawnFighter shortens the frame timer as this rises, and resolveHits scales opponentFighter's damage
     * from 2 upward.
     *
     * Set to 0, 1 or 2 by option buttons 29 to 31, and only while extendedMenu is set.
     */
    int comboMultiplier = 1;
    int multiplierCount = 3;
    /**
     * Transition helper: startAt or setMode arms it, and update() is polled each frame until it
     * returns true, which ends the wait.
     *
     * Rendered on top of most phases, sometimes more than once per frame, because the phase
     * branches and the common tail of renderFrame each call actionTimer.render.
     */
    SpriteTransition actionTimer = new SpriteTransition();
    Random random = new Random();
    /**
     * Main screen selector read by renderFrame: 400, 500, 700, 800, 1000, 2000, 9999, 30 and 40
     * have their own branches. Any other value of 18 or more falls through to drawFrame, and 3000
     * suppresses the whole branch chain.
     */
    int phase = 0;
    boolean pressed = false;
    StringBuffer debugBuffer = new StringBuffer(32);
    /**
     * keyMap[1] bit 8 marks that updateEnding's one-time branch (menuPhase 4) has already run;
     * menuPhase 4 clears bit 0x10 of the same byte.
     *
     * Settings bytes.
     *
     * Bit 0x08 of keyMap[1] widens the random move range from 4 to 8.
     */
    byte[] keyMap = new byte[]{1, 0, 0, 3, 1, 2, 0, 0};
    /**
     * Per-card counters, indexed by cardIndex[0] - 1, raised by one and capped at 99 in
     * updateEnding, after which a GameSaveThread is started.
     *
     * Per-cell marker in phase 30; only indices 0 to 8 are read here, and a positive value draws
     * an extra overlay image on that cell.
     */
    byte[] cellFlags = new byte[16];
    int rowCount = 10;
    int colCount = 0;
    boolean hasBonus = false;
    boolean soundOn = true;
    boolean showHelp = false;
    ActState player = new ActState();
    /**
     * The array starts with four null slots; sprites (128) and effects (64) likewise start empty,
     * and spriteCount/effectCount track how many slots are in use.
     *
     * Four slots, each filled with a fresh ActState at the end of initGame.
     */
    ActState[] enemies = new ActState[4];
    TileMap camera = new TileMap();
    TileMap rightPad = new TileMap();
    int shotCount = 0;
    short[] shortTable = new short[4];
    short[][] shortTable2 = new short[4][];
    /**
     * Only sprites[0] to sprites[spriteCount - 1] are live, and resolveHits scans just that range.
     */
    int spriteCount = 0;
    /**
     * Up to 128 actors; the HUD reads slot 0 as the left fighter and slot 1 as the right one.
     *
     * Fixed capacity of 128; only indexes below spriteCount are read, and entries with active <= 0
     * are skipped.
     */
    ActorState[] sprites = new ActorState[128];
    /**
     * Holds playerFighter and opponentFighter, which serve as AI targets and as the pair whose facing,
     * spacing and camera focus are managed each frame.
     *
     * Its header array doubles as the play-time clock advanced at the end of every drawn frame:
     * index 3 counts frames, 0 seconds, 1 minutes and 2 hours.
     */
    SpriteTemplate fighters = new SpriteTemplate();
    /**
     * resolveHits takes effects[effectCount - 1] as the newest effect, right after calling
     * spawnEffect.
     */
    int effectCount = 0;
    /**
     * Up to 64 live effects in slots 0..effectCount-1; addEffect drops any beyond that.
     *
     * Fixed capacity of 64; spawned effects are appended, so the newest is at effectCount - 1.
     */
    SpriteState[] effects = new SpriteState[64];
    /**
     * Character indices for the two fighters, used as row numbers into GameTables.characterData
     * and passed to loadFighter.
     *
     * characterIds[0] - 1 indexes commandTable, so it must be at least 1 while fighting.
     *
     * Move numbers of the two sides, 1-based. Sprite rows and table lookups use them as (value -
     * 1).
     *
     * Element 0 picks the actorData row whose column 13 is passed to drawSpriteLayer in phases 2000
     * and 9999.
     */
    int[] cardIndex = new int[2];
    /**
     * Bit flags read by the battle steps: 1 and 2 pick which fighter takes the round, 4 sends the
     * battle down the other result path, 8 selects the overlay drawn up to resultStep 5, and 0x10
     * is set when playerFighter ends at full health and earns the 5000 tally bonus.
     *
     * While this is above zero, updateMovement forces the idle pose and zeroes the fighter's
     * velocity and slide count.
     *
     * Set to 4 when both fighters are down, or to 1 or 2 when one side is knocked out; AI actors
     * take no new decisions while it is positive.
     *
     * In phase 20 this holds result bits: 8 for time out, 4 for a draw, and 1 or 2 depending on
     * which side had more health. Any nonzero value moves play to the result phase 200.
     */
    int roundResult = 0;
    int roundCount = 0;
    /**
     * While this is below 2, a lethal hit starts the cinematic, and using action 20 resets the
     * cooldown.
     *
     * At exactly 2 both fighters regenerate each frame, and knockouts no longer set roundResult.
     *
     * Mode selector with values 0, 1 and 2. Mode 2 lets both players pick a move in turn and stops
     * the round timer. Modes 0 and 1 pick opponents from different tables.
     */
    int gameMode = 0;
    /**
     * Stage progress loaded from GameTables.configData[15]. It is used 1-based as a table column and
     * advanced after each won match.
     */
    int playerCount = 0;
    /**
     * dirUp is 0, so it cannot be tested as a bit; the values from dirRight through
     * flagOneTwentyEight are distinct single bits that can be ORed together.
     */
    final int dirUp = 0;
    final int dirRight = 1;
    final int dirDown = 2;
    final int dirLeft = 4;
    final int flagEight = 8;
    final int flagSixteen = 16;
    final int flagThirtyTwo = 32;
    final int flagSixtyFour = 64;
    final int flagOneTwentyEight = 128;
    /**
     * Holds each number from 1 to 8 exactly once.
     *
     * padDirections, padRotations, padImageIds, knobDirX and knobDirY are parallel arrays. The position of a
     * matching id in padDirections selects the face image, the tint frame and the knob offset that
     * drawHud uses.
     */
    final int[] padDirections = {
        8, 2, 4, 6, 1, 5, 7, 3
    };
    final int[] padRotations = {
        0, 0x20000, 0x40000, 0x80000, 0, 0x40000, 0x80000, 0x20000
    };
    final int[] padImageIds = new int[] {
        9, 9, 9, 9, 10, 10, 10, 10
    };
    final int tileSize = 38;
    /**
     * knobDirX and knobDirY form parallel unit offsets: indices 0–3 are the four diagonals (-1,-1),
     * (1,-1), (1,1), (-1,1), and 4–7 are up, down, left and right.
     */
    final int[] knobDirX = {
        -1, 1, 1, -1, 0, 0, -1, 1
    };
    final int[] knobDirY = {
        -1, -1, 1, 1, -1, 1, 0, 0
    };
    int frameTick = 0;
    boolean showStatus = false;
    /**
     * When false, drawHud returns right after the debug boxes, so the on-screen controls are not
     * drawn; resetRound clears it.
     */
    boolean showControls = false;
    /**
     * Filled lazily on the first drawNumber call with multiples of 7 (0, 7, ... 63).
     */
    int[] digitAdvance = null;
    int[] pointerPos = new int[2];
    int[] spawnX = new int[8];
    int[] spawnY = new int[8];
    int[] spawnVx = new int[8];
    int[] spawnVy = new int[8];
    byte[] spawnKind = new byte[8];
    int[] spawnCount = new int[2];
    final int screenLimitA = 120;
    final int screenLimitB = 50;
    int hudTimer = 0;
    boolean hudVisible = false;
    int hudAnim = 0;
    int hudPos = 0;
    int scoreDelta = 0;
    int scoreMult = 0;
    int scoreBonus = 0;
    final int defaultLives = 1;
    int pauseFrames = 0;
    int continueStep = 0;
    int fadeTimer = 0;
    int[] rgbColor = { 0, 0, 0 };
    boolean fadeActive = false;
    int msgTimer = 0;
    int msgIndex = 0;
    int msgX = 0;
    int msgY = 0;
    int cursorX = 0;
    int cursorY = 0;
    int menuX = 0;
    int menuY = 0;
    int menuSel = 0;
    int menuMax = 5;
    int menuLast = 0;
    boolean menuOpen = false;
    int menuAnim = 0;
    /**
     * Maps blinkFrame (0 to 3) to the image offset of the blinking picture in phase 400.
     */
    final int[] blinkImageIds = { 0x54, 0x55, 0x56, 0x55 };
    int menuHover = 0;
    int menuPress = 0;
    boolean menuEnabled = true;
    final int menuItems = 10;
    /**
     * Current screen mode; drawCurrentScreen chooses its drawing from this value: 10 intro, 20 and
     * up menus, 50 pages, 75 options, 90 connecting, 95 buy, 100 nothing.
     */
    int mode = 0;
    /**
     * Sub-step within mode 10 and page number within mode 50.
     *
     * Page shown on the paged screen, kept within 0 to 8.
     */
    int introStep = 0;
    int optionC = 0;
    int stageNumber = 5;
    int cursor = 0;
    int animTick2 = 0;
    int lives2 = 2;
    int delayTicks = 12;
    byte bonusLevel = 0;
    int pageCount = 0;
    /**
     * Only the first four ids are polled on the title screen.
     */
    final int[] keyCodes = {
        7, 8, 9, 10, 11, 12, 13, 14, 15, 16
    };
    int levelSlots = 10;
    int levelSel = 0;
    /**
     * Half the design width, computed with a right shift by one.
     */
    int centerX = Screen.designWidth >> 1;
    int centerY = 0;
    /**
     * Scale for the selected menu item and the close button; switchScreen resets it to 1.0.
     *
     * Title selection grows from 1.05 to 1.2 and confirms the item; 1.0 means nothing is selected.
     * The help screen reuses it for its own animation.
     */
    float zoom = 1.0f;
    final int rowHeight = 22;
    final int colWidth = 26;
    int[] posA = new int[3];
    int[] posB = new int[3];
    int animA = 0;
    int animB = 0;
    int animC = 0;
    int animD = 0;
    final int blockSize = 68;
    /**
     * Runs parallel to cellYTable: twelve slots in three rows at y 60, 130 and 200, with columns
     * 68 apart (248 - 180 = 68, matching blockSize); the middle row is shifted 20 to the left.
     *
     * Positions of the nine stage buttons; initStageButtons reads both arrays at indices 0..8, so
     * each needs at least nine entries.
     *
     * cellX, cellY and cellSpriteIds describe the nine selectable cells of phase 30, indexed 0 to
     * 8 by the loop and by moveChoices.
     */
    final int[] cellXTable = {
        180, 248, 316, 384,
        160, 228, 296, 364,
        180, 248, 316, 384
    };
    final int[] cellYTable = {
        60, 60, 60, 60, 130, 130, 130, 130, 200, 200, 200, 200
    };
    final int[] iconIds = {
        201, 202, 203, 204, 205, 206, 207, 208, 220
    };
    final int[] iconIdsAlt = {
        201, 202, 203, 204, 205, 206, 207, 208, 220
    };
    final int[] iconIdsExtra = {
        201, 202, 203, 204, 205, 206, 207, 208, 220
    };
    int iconIndex = 0;
    int[] iconPos = new int[] {
        0, 0
    };
    int iconCount = 0;
    int[] iconSize = new int[] {
        0, 0
    };
    int iconFrame = 0;
    final int[] cellMoves = {
        1, 2, 3, 4, 5, 6, 7, 8, -1
    };
    ActState cellA = new ActState();
    ActState cellB = new ActState();
    /**
     * Ending progress: fighters appear from 20, line flashes at 25 and 26, a white screen at 27,
     * and the banner and names from 30.
     */
    int introFrame = 0;
    int roundTimer = 0;
    int gridX = 0;
    int gridY = 0;
    int gridCount = 0;
    final int gridPad = 1 + 2;
    final int gridOffset = 0;
    /**
     * Number of battle backgrounds; selectBackground forces it to 10 during the event period, and it must
     * be positive because it is used as a modulus.
     */
    int backgroundCount = 8 + 1;
    /**
     * Offset by 110 from ImageRenderer.bigImageThreshold, so it moves whenever that threshold
     * changes.
     */
    int backgroundImageId = ImageRenderer.bigImageThreshold + 110;
    int backgroundIndex = 0;
    /**
     * While set, updateEffects runs only effects flagged 0x200000; drawFrame clears it when
     * screenDim reaches zero.
     *
     * While set, only actors carrying flag 536870912 are updated; the rest stay frozen in place.
     */
    boolean cinematic = false;
    int flashMode = 0;
    /**
     * Countdown of flash frames, decremented once per drawFrame.
     */
    int cinematicDuration = 0;
    int selCount = 0;
    final int screenWidthRef = 640 + 8;
    final int[] attackSounds = {
        24, 23, 24, 24, 23, 24, 23, 24
    };
    final int[] airAttackSounds = {
        24, 23, 24, 24, 23, 24, 24, 24
    };
    final int bumpA = 2;
    final int bumpB = 6;
    int hitsLeft = 1;
    int hitsTotal = 0;
    int stageTimer = 0;
    int stageBonus = 0;
    int stageScore = 0;
    int stageLives = 0;
    int stageCombo = 0;
    int stageFlag = 0;
    /**
     * Last three commands, oldest first; only indexes 0 to 2 are read or written.
     */
    int[] comboBuffer = {0, 0, 0};
    /**
     * Bits 0 through 8, one per constant, so the values can be combined in a single int mask.
     */
    final int flagOne = (1 << 0);
    final int flagTwo = (1 << 1);
    final int flagFour = (1 << 2);
    final int flagEightB = (1 << 3);
    final int flagSixteenB = (1 << 4);
    final int flagThirtyTwoB = (1 << 5);
    final int flagSixtyFourB = (1 << 6);
    final int flagOneTwentyEightB = (1 << 7);
    final int flagTwoFiftySix = (1 << 8);
    /**
     * Indexed [character - 1][command]; entry 0 enables the command when positive, entry 1 is the
     * action passed to doAction, and entries from 2 on are the input sequence to match.
     */
    final int[][][] patternTable = {
        {{1, 15,  8, 1}, {1, 20, 8, 32}},
        {{1, 15,  8, 2}, {1, 20, 8, 32}},
        {{1, 15,  8, 1}, {1, 20, 8, 32}},
        {{1, 15,  8, 8}, {1, 20, 8, 32}},
        {{1, 15,  8, 2}, {1, 20, 8, 32}},
        {{1, 15,  8, 4}, {1, 20, 8, 32}},
        {{1, 15,  8, 4}, {1, 20, 8, 32}},
        {{1, 15,  8, 1}, {1, 20, 8, 32}},
    };
    int patternIndex = 0;
    final int dropWeight = 1;
    /**
     * Pixel step between digits for each of three digit styles. drawNumber builds digitTable from
     * it.
     */
    final int[] digitSpacing = {7, 7, 5};
    int patternPos = 0;
    int[][] mapGrid = null;
    int mapW = 0;
    int mapH = 0;
    int mapX = 0;
    int mapSel = -1;
    int mapOffset = 0;
    int mapSpeed = 5;
    int mapTimeout = 60;
    int mapState = 0;
    int[] mapScores = new int[10];
    int mapIndex = 0;
    int mapCount = 0;
    /**
     * 1 asks renderFrame to snapshot the finished frame into the overlay buffer and move to 2. From
     * then on every frame starts by copying that snapshot back into the main buffer.
     */
    int snapshotState = 0;
    boolean mapDirty = true;
    int mapRow = 0;
    final int mapMinX = 0;
    final int mapMinY = 1;
    final int mapMaxX = 30;
    final int mapMaxY = 10;
    int mapPad = 50;
    int mapAnim = 0;
    int mapBottom = -100;
    int mapTop = 0;
    int effectEndY = 0;
    float effectScaleA = 0.4f;
    float effectScaleB = 0.4f;
    int mapDelay = 600;
    float effectAlphaA = 1.0f;
    float effectAlphaB = 1.0f;
    /**
     * Ad and panel controller. Its calls are made from the frame loop, and reward or interstitial
     * display goes through the UI thread.
     */
    AdManager adManager;
    private TextView messageView;
    private Paint textPaint;

    public GameActivity(final Context appContext) {
        super(appContext);
        // Stored in a static field because showMessage and other static users read the context
        // from there instead of from the view.
        context = appContext;
        setFocusable(true);
        paused = false;
        // Clears any pointer state left over from an earlier view, since input is shared
        // statically.
        input.clearState();
        // engineReady is static, so it stays true for the rest of the process once any view has
        // been built.
        if (!engineReady) {
            engineReady = true;
        }
        initGame(ChiKuneDo.instance);
        // Read after initGame, from the same ChiKuneDo.instance that initGame received.
        adManager = ChiKuneDo.instance.director;
        messageView = new TextView(context);
        messageView.setTextColor(0xFF8888FF);
        messageView.setTextSize(24);
        messageView.setVisibility(View.INVISIBLE); // Initially invisible
        textPaint = new Paint();
        textPaint.setTextSize(14);
        textPaint.setAntiAlias(true);
        textPaint.setDither(true);
        // Created once here and kept for later drawing calls.
        colorFilter = Screen.createShadowFilter();
        // Runs last so that the surface callback and loop thread are only set up after every other
        // field is ready.
        initSurface();
    }

    /** Opens the download screen (menu mode 100), which runs the download on the game thread. */
    final void startDownload() {
        downloadStep = 0;
        mode = 100;
        menuShown = true;
    }

    final void showProgress() {
        // Uses the game field as the dialog owner, so game must be non-null before this is called.
        progressDialog = new ProgressDialog(game);
        // The four-argument ProgressDialog.show creates an indeterminate dialog with an empty
        // title.
        progressDialog = ProgressDialog.show(game, "", "Loading...", true);
        // The dialog stays on screen while an EmptyThread bound to this view runs separately from
        // the caller.
        new EmptyThread(this).start();
    }

    public final void showMessage(String title, String message) {
        // Built from the static context; both the neutral button and cancelling the dialog are
        // handed to listeners that receive this view.
        new AlertDialog.Builder(context)
        .setTitle(title)
        .setMessage(message)
        .setNeutralButton("確定", new ExitDialogListener(this))
        .setOnCancelListener(new CancelDialogListener(this))
        .show();
    }

    final void postUiTask() {
        // Android dialogs and views must be touched on the UI thread, so the task is posted
        // through the activity instead of running on the calling thread.
        ChiKuneDo.instance.runOnUiThread(new ExitDialogTask(this));
    }

    private void initSurface() {
        holder = getHolder();
        holder.addCallback(this);
        // The thread is only created here; surfaceCreated starts it. Because gameThread is static,
        // it can outlive this view.
        gameThread = new GameLoopThread(this);
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The width and height passed in are ignored; the Screen is sized from game's stored
        // dimensions instead.
        screen.initialize(game.screenWidth, game.screenHeight);
        screen.resetViewport();
        // Locale 0 measures fonts with the true flag, and every other locale uses false.
        if (LocaleManager.localeId == 0) {
            screen.measureFont(true);
        } else {
            screen.measureFont(false);
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        // Recreates the holder registration and thread if the static thread reference has been
        // cleared.
        if (gameThread == null) {
            initSurface();
        }

        // A Thread object can be started only once, so gating on state 1 and then moving to 2
        // keeps a recreated surface from starting the loop a second time.
        if (gameState == 1) {
            gameThread.start();
            setState(2);
        }
    }

    private void startConfigSave() {
        // Each call starts a new ConfigSaveThread bound to this view; gameThread is not touched.
        new ConfigSaveThread(this).start();
    }

    /**
     * Example transitions: 0→2 resumes sound and clears input, 1→2 only clears input, 2→2 does
     * nothing, any move to 0 pauses sound, and 3 only logs; every other value is just stored.
     */
    public final void setState(int newState) {
        int oldState = gameState;
        gameState = newState;

        if (newState == 3) {
            System.out.println("stop");
        } else if (((oldState != 2 ? 1 : 0) & (newState == 2 ? 1 : 0)) != 0) {
            System.out.println("running all");
            if (oldState == 0) {
                soundPlayer.resume();
            }
            input.clearState();
        } else if (newState == 0) {
            System.out.println("pause all");
            soundPlayer.pause();
        }
    }

    public final boolean handleTouch(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        int actionCode = event.getAction();
        // The pointer index packed into bits 8–15 of the action, the pointer that went down or up
        // in a POINTER_DOWN/POINTER_UP event.
        int pointerIdx = (actionCode & 0xff00) >> 8;
        // Recorded before the loop so that the Engine knows how many pointers this event carries.
        input.pointerCount = pointerCount;

        // The low byte holds the action type with the pointer index masked out.
        int eventType = actionCode & 0xFF;
        if (showStatus) {
            message = pointerCount + "," + pointerIdx;
        }

        for (int i = 0; i < pointerCount; i++) {
            try {
                float rawX = 0.0f;
                float rawY = 0.0f;
                // With one pointer, getX()/getY() give the same value as index 0.
                if (pointerCount == 1) {
                    rawX = event.getX();
                    rawY = event.getY();
                } else {
                    rawX = event.getX(i);
                    rawY = event.getY(i);
                }
                // Raw pixels are shifted by the screen padding and then scaled into logical units;
                // for example, raw x 100 with paddingX 20 and scaleX 1.5 gives (100 - 20) * 1.5 =
                // 120.
                float dx = rawX - Screen.paddingX;
                float dy = rawY - Screen.paddingY;
                int touchX = (int)(Screen.scaleX * dx);
                lastTouchX = touchX;
                int touchY = (int)(Screen.scaleY * dy);
                lastTouchY = touchY;

                if (eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_POINTER_DOWN) {
                    // Down events update only the pointer that triggered them, while move events
                    // update every pointer.
                    if (i == pointerIdx) {
                        if (showStatus) {
                            message += "(" + i + ")DOWN:" + touchX + "," + touchY + "," + dx + "," + dy;
                        }
                        // These reset on each press; touchDownX and pressStartX keep the x where
                        // the press began.
                        touchUpX = 0;
                        lastMoveX = 0;
                        moveDeltaX = 0;
                        touchDownX = touchX;
                        pressStartX = touchX;
                        input.setPointer(i, touchX, touchY, GameClock.getNow(), 1);
                    }
                }

                if (eventType == MotionEvent.ACTION_MOVE) {
                    if (showStatus) {
                        message += "(" + i + ")MOVE:" + touchX + "," + touchY + "," + dx + "," + dy;
                    }
                    // moveDeltaX holds the horizontal change since the last stored x in lastMoveX,
                    // and lastMoveX then takes the new x.
                    moveDeltaX = touchX - lastMoveX;
                    lastMoveX = touchX;
                    input.setPointer(i, touchX, touchY, GameClock.getNow(), 1);
                }

                if (eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_POINTER_UP) {
                    Log.d("ChiKuneDoLite", i + "UP" + pointerIdx);
                    if (i == pointerIdx) {
                        if (showStatus) {
                            message += "(" + i + ")UP" + touchX + "," + touchY + "," + dx + "," + dy;
                        }
                        // Stored as x + 1 so that a release at x 0 still differs from the 0 set on
                        // press.
                        touchUpX = touchX + 1;
                        // State 2 marks a release, where state 1 marks a press or move.
                        input.setPointer(i, touchX, touchY, GameClock.getNow(), 2);
                    }
                }

            } catch (Exception e) {

            }
        }

        // Always reports the event as consumed; an exception for one pointer is swallowed, so the
        // remaining pointers are still processed.
        return true;
    }

    /**
     * 重設觸控區域：左下方向區、三個按鈕與兩個全螢幕區域
     */
    private void buildFightControls() {
        // Set before the areas are rebuilt; buildFullScreenArea clears it again.
        showControls = true;
        Body area = new Body();
        // Resets and clears the Engine first, so areas and pointer state from the previous layout
        // do not carry over.
        input.reset();
        input.pointerCount = 0;
        input.clearState();
        area.reset();
        // Only this first area uses 0x81100000; all the others use 0x80100000.
        area.flags = 0x81100000;
        area.keyCode = 0;
        area.x = 74;
        // Positions are measured from the logical screen edges; here the centre is logicHeight -
        // 73, and a width of 140 around x 74 spans x 4 to 144.
        area.y = Screen.logicHeight - 100 + 27;
        area.width = 140;
        area.height = 140;
        input.addBody(area);
        area.flags = 0x80100000;
        area.keyCode = 12;
        area.x = Screen.logicWidth - 83 + 28;
        area.y = Screen.logicHeight - 143 + 27;
        area.width = 40;
        area.height = 40;
        input.addBody(area);
        area.flags = 0x80100000;
        area.keyCode = 7;
        area.x = Screen.logicWidth - 154;
        area.y = Screen.logicHeight - 68 + 27;
        area.width = 40;
        area.height = 40;
        input.addBody(area);
        area.flags = 0x80100000;
        area.keyCode = 17;
        area.x = Screen.logicWidth - 83 + 32;
        area.y = 80;
        area.width = 50;
        area.height = 50;
        input.addBody(area);
        area.flags = 0x80100000;
        area.keyCode = 16;
        area.x = Screen.logicWidth / 2;
        area.y = Screen.logicHeight / 2;
        area.width = Screen.logicWidth;
        area.height = Screen.logicHeight;
        // Codes 16 and 52 both cover the whole logical screen and are added after the smaller
        // buttons.
        input.addBody(area);
        area.flags = 0x80100000;
        area.keyCode = 52;
        area.x = Screen.logicWidth / 2;
        area.y = Screen.logicHeight / 2;
        area.width = Screen.logicWidth;
        area.height = Screen.logicHeight;
        input.addBody(area);
    }

    /**
     * 重設觸控區域：只留一個全螢幕區域
     */
    private void buildFullScreenArea() {
        showControls = false;
        Body area = new Body();
        input.reset();
        input.pointerCount = 0;
        input.clearState();
        area.reset();
        area.flags = 0x80100000;
        area.keyCode = 7;
        area.x = Screen.logicWidth / 2;
        // The vertical centre and height come from designHeight, while the width comes from
        // logicWidth.
        area.y = Screen.designHeight / 2;
        area.width = Screen.logicWidth;
        area.height = Screen.designHeight;
        input.addBody(area);
    }

    private void readVolume() {
        // Resets both scale factors, optionsStep and the copied stage/locale values before reading
        // the audio stream.
        scaleFactors[1] = 1.0f;
        scaleFactors[0] = 1.0f;
        optionsStep = 0;
        savedSoundOn = soundOn;
        savedLocaleId = LocaleManager.localeId;
        savedMultiplier = comboMultiplier;
        int current = ChiKuneDo.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        musicVolume = current;
        int max = ChiKuneDo.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Guards the division below against a device reporting no volume steps.
        if (max <= 0) max = 1;
        stageIndex = max;
        // Integer step per volume level; a maximum of 15 gives 231 / 15 = 15.
        volumeStep = 231 / max;
        // At or above the maximum the value is pinned to 230; otherwise, for example, volume 7
        // with a step of 15 gives 105.
        if (current >= stageIndex) {
            scaledVolume = 230;
        } else {
            scaledVolume = current * volumeStep;
        }
    }


    /*
    * Sets up and drives a game view on an Android SurfaceView. initGame wires a set of static shared
    * components together, loads the packed tables from misc.dat and ai.dat, and resets the image
    * cache. The other methods then read those tables and images. drawHud, drawNumber and
    * drawTiledBackground render overlays through the shared Screen. addBonus, addPower and
    * adjustMeter change an ActorState using the per-level columns loaded at start-up. Because the
    * collaborators are static, initGame must run before any of these methods, and later calls see
    * whatever an earlier call left in the shared fields.
    */
    public static boolean ready;
    public static boolean gameStopped;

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
        screen.initialize(game.screenWidth, game.screenHeight);

        screen.resetViewport();
        this.needsRedraw = false;
        this.hasStarted = false;
        this.setState(1);
        downloader.init(context, "86010");
        /* ===== reset runtime ===== */
        input.init(context);
        actionPlayer.loadActData(input);
        this.clearEffects();
        this.actionTimer.init(screen, imageBank);
        soundPlayer.init(context);
        localeManager.init(context);
        if (LocaleManager.localeId == 0) {
            screen.measureFont(true);
        } else {
            screen.measureFont(false);
        }
        // Read only after screen.initialize and measureFont have run, so the static copies match
        // the screen as configured.
        screenWidth = Screen.logicWidth;
        screenHeight = Screen.logicHeight;
        Engine.setViewport(Screen.offsetX, Screen.offsetY, Screen.designWidth, Screen.designHeight);
        GameClock.reset();
        GameClock.setInterval();

        // Image renderer setup
        ImageRenderer.fileLoader = input;
        ImageRenderer.drawer = screen;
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
        DialogueRenderer.screen = screen;
        DialogueRenderer.imageBank = imageBank;
        DialogueRenderer.clock = clock;
        DialogueRenderer.engine = input;
        DialogueRenderer.actionPlayer = actionPlayer;
        DialogueRenderer.localeManager = localeManager;
        dialogue.marginLeft = 3;
        dialogue.marginTop = 3;
        dialogue.fillColor = 16777216;
        dialogue.messageText = null;
        dialogue.speakerName = null;
        this.camera.setLoader(input);
        this.rightPad.setLoader(input);

        // Game tables
        dataTables.sinTable = new byte[360];
        dataTables.cosTable = new byte[360];
        GameTables.fillTable(GameTables.sinSource, dataTables.sinTable);
        GameTables.fillTable(GameTables.cosSource, dataTables.cosTable);
        dataTables.dialogue = dialogue;
        // Each section of misc.dat starts at the offset stored in the header;
        // byte 2 of a section holds its record count and records begin at byte 4, each led by a tag.
        byte[] data = input.loadAsset("/misc.dat");

        // The misc.dat header is a run of 16-bit section offsets: 0 stage, 2 shop, 4 actor, 6
        // item, 8 config, 10 damageData, 12 bonusData, 14 powerData, 16 introData. An actor record is 32 bytes:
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
                GameTables.actorData[n][k] = data[actorBase + pos];
                pos++;
            }
            // Overwrites the byte read from the file with the actor's index modulo 10, so actor 23
            // gets 3.
            GameTables.actorData[n][15] = (byte) (n % 10);
            for (int k = 24; k < 26; k++) {
                GameTables.actorData[n][k] = Engine.readShort(data, actorBase + pos);
                pos += 2;
            }
            GameTables.actorData[n][26] = data[actorBase + pos];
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
        // A sheet record is a tag of 30 followed by four shorts, 10 bytes per record. bonusData and
        // powerData below use the same layout.
        GameTables.damageData = new short[sheetACount][4];
        pos = 4;
        for (int n = 0; n < sheetACount; n++) {
            short tag = Engine.readShort(data, sheetABase + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                GameTables.damageData[n][k] = Engine.readShort(data, sheetABase + pos);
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
        GameTables.sharedStageData = new byte[50];
        pos = 2;
        for (int k = 0; k < 50; k++) {
            GameTables.sharedStageData[k] = data[shopBase + pos];
            pos++;
        }

        short sheetBBase = Engine.readShort(data, 12);
        int sheetBCount = Engine.unsignedByte(data[sheetBBase + 2]);
        // Row = level index, column = one of the four type groups that addBonus matches; the
        // values are bonus points.
        GameTables.bonusData = new short[sheetBCount][4];
        pos = 4;
        for (int n = 0; n < sheetBCount; n++) {
            short tag = Engine.readShort(data, sheetBBase + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                GameTables.bonusData[n][k] = Engine.readShort(data, sheetBBase + pos);
                pos += 2;
            }
        }

        short sheetCBase = Engine.readShort(data, 14);
        int sheetCCount = Engine.unsignedByte(data[sheetCBase + 2]);
        // Same shape as bonusData, but addPower reads these values as health to add.
        GameTables.powerData = new short[sheetCCount][4];
        pos = 4;
        for (int n = 0; n < sheetCCount; n++) {
            short tag = Engine.readShort(data, sheetCBase + pos);
            pos += 2;
            if (tag != 30) {
                break;
            }
            for (int k = 0; k < 4; k++) {
                GameTables.powerData[n][k] = Engine.readShort(data, sheetCBase + pos);
                pos += 2;
            }
        }

        short sheetDBase = Engine.readShort(data, 16);
        int sheetDCount = Engine.unsignedByte(data[sheetDBase + 2]);
        // A introData record is a tag of 40 followed by three shorts, 8 bytes per record.
        GameTables.introData = new short[sheetDCount][3];
        pos = 4;
        for (int n = 0; n < sheetDCount; n++) {
            short tag = Engine.readShort(data, sheetDBase + pos);
            pos += 2;
            if (tag != 40) {
                break;
            }
            for (int k = 0; k < 3; k++) {
                GameTables.introData[n][k] = Engine.readShort(data, sheetDBase + pos);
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
                for (int step = 0; step < GameTables.aiData[script].length && offset < aiBytes.length; offset += 2, step++) {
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
        GameTables.label = DialogueRenderer.loadMessage(2);
        GameTables.menuFrame = DialogueRenderer.loadMessage(7);
        actionPlayer.loadActData(input);
        this.actionTimer.init(screen, imageBank);
        this.levelCount = GameTables.startStage;
        for (int i = 0; i < 4; i++) {
            this.enemies[i] = new ActState();
        }
        // Either the config byte or the save flag is enough to unlock; neither can lock it again.
        if (GameTables.configData[24] > 0 || (2 & SaveData.flags) != 0) {
            debugKeys = true;
        }
        this.phase = 0;
    }

    /**
     * Resets the phase and enters state 3. gameStopped is raised before the game thread starts,
     * while stopping sounds and clearing ready and paused happen afterwards.
     */
    public final void stopGame() {
        this.phase = 0;
        this.setState(3);
        gameStopped = true;
        this.startConfigSave();
        soundPlayer.stopAll();
        ready = false;
        paused = false;
    }

    /**
     * Draws debug collision boxes when showStatus is set, then the on-screen controls when
     * showControls is set. Each part temporarily sets offsetX to 0 and logicWidth to the design width
     * so it draws in full-design coordinates, then restores both values so the game's own viewport
     * is unchanged.
     */
    private void drawHud() {
        if (this.showStatus) {
            int savedOffsetX = Screen.offsetX, savedWidth = Screen.logicWidth;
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
            Screen.offsetX = savedOffsetX;
            Screen.logicWidth = savedWidth;
        }
        if (!this.showControls) {
            return;
        }
        // The pad centre sits 73 px above the bottom of the design area, for example at y = 407
        // when the design height is 480; the x centre is fixed at 74.
        int baseY = Screen.designHeight - 100 + 27;
        int savedOffsetX = Screen.offsetX, savedWidth = Screen.logicWidth;
        Screen.offsetX = 0;
        Screen.logicWidth = Screen.designWidth;
        BitmapWrapper padImage = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 11);
        screen.drawSprite(padImage, 74 - padImage.getWidth() / 2, baseY - padImage.getHeight() / 2);
        int dirIndex = -1;
        int knobDx = 0, knobDy = 0;
        // The boss lookup runs only while at least one of the four direction flags is positive;
        // otherwise the knob stays centred.
        if (input.dirFlags[0] > 0 || input.dirFlags[1] > 0 || input.dirFlags[2] > 0 || input.dirFlags[3] > 0) {
            search:
            for (int i = 0; i < padDirections.length; i++) {
                if (input.bodies[Engine.hitIndex].direction == padDirections[i]) {
                    dirIndex = i;
                    BitmapWrapper dirImage = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + padImageIds[dirIndex]);
                    screen.drawSpriteFrameRotated(dirImage, 0, dirImage.getWidth(), dirImage.getHeight(), 74 - dirImage.getWidth() / 2, baseY - dirImage.getHeight() / 2, padRotations[dirIndex]);
                    // Moves the knob 38 px per unit of direction. For example, knobDirX 1 and knobDirY
                    // 0 put it 38 px right of the pad centre.
                    knobDx = knobDirX[dirIndex] * 38;
                    knobDy = knobDirY[dirIndex] * 38;
                    break search;
                }
            }
        }
        // The knob image is 40 when no boss id matched and 41 when one did.
        if (dirIndex == -1) {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 40);
            screen.drawSprite(img, knobDx + 74 - img.getWidth() / 2, baseY + knobDy - img.getHeight() / 2);
        } else {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 41);
            screen.drawSprite(img, knobDx + 74 - img.getWidth() / 2, baseY + knobDy - img.getHeight() / 2);
        }
        // On-screen buttons, drawn larger while held
        int bx = Screen.designWidth - 83 + 28, by = Screen.designHeight - 143 + 27;
        if (input.isDown(12)) {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 43);
            Screen.drawSpriteScaled(img, bx - img.getWidth() / 2, by - img.getHeight() / 2, 1.2F, 1.2F);
        } else {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 42);
            screen.drawSprite(img, bx - img.getWidth() / 2, by - img.getHeight() / 2);
        }
        bx = Screen.designWidth - 154;
        by = Screen.designHeight - 68 + 27;
        // This button is drawn only while the player's power is at or above its maximum.
        if (this.fighters.playerFighter.power >= this.fighters.playerFighter.maxPower) {
            if (input.isDown(7)) {
                BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 47);
                Screen.drawSpriteScaled(img, bx - img.getWidth() / 2, by - img.getHeight() / 2, 1.2F, 1.2F);
            } else {
                // Alternates between images 46 and 47 every four ticks. For example, animTick 13
                // gives 13 % 8 = 5, then 5 / 4 = 1, so image 47 is shown.
                BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 46 + animTick % 8 / 4 % 2);
                screen.drawSprite(img, bx - img.getWidth() / 2, by - img.getHeight() / 2);
            }
        }
        bx = Screen.designWidth - 83 + 32;
        by = 80;
        if (input.isDown(17)) {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 45);
            Screen.drawSpriteScaled(img, bx - img.getWidth() / 2, by - img.getHeight() / 2, 1.2F, 1.2F);
        } else {
            BitmapWrapper img = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 44);
            screen.drawSprite(img, bx - img.getWidth() / 2, by - img.getHeight() / 2);
        }
        Screen.offsetX = savedOffsetX;
        Screen.logicWidth = savedWidth;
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
        int[] digits = new int[10];
        if (this.digitAdvance == null) {
            this.digitAdvance = new int[10];
            for (int i = 0; i < 10; i++) {
                this.digitAdvance[i] = i * 7;
            }
        }
        int styleFlags = style & 0xF0;
        int font = style & 0x0F;
        if (value < 0) {
            value = -value;
        }
        int len = 0;
        // Digits are stored least significant first, and a value of 0 still stores one digit. For
        // example, 305 gives [5, 0, 3] with len 3; drawing then walks backwards, so 3, 0 and 5
        // appear left to right.
        for (int i = 0; i < 10; i++) {
            digits[len] = value % 10;
            value /= 10;
            len++;
            if (value == 0) {
                break;
            }
        }
        // Padding uses the zeros left in the fresh array. For example, 305 with align 5 draws
        // 00305; align is meaningful only up to 10.
        if ((styleFlags & 0x10) != 0) {
            len = align;
        }
        BitmapWrapper digitStrip = null;
        // Font 0 and font 1 share image 97. Each font slices its strip at digit times cell width
        // and uses its own advance: font 2 uses 10x10 cells and a 12 px advance, font 3 uses 15x16
        // and 13, font 4 uses 22x25 and 17, and the rest use 14x16 and 16.
        if (font < 2) {
            digitStrip = ImageRenderer.getImage(97);
        } else if (font == 2) {
            digitStrip = ImageRenderer.getImage(101);
        } else if (font == 3) {
            digitStrip = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 250);
        } else if (font == 4) {
            digitStrip = ImageRenderer.getImage(ImageRenderer.pakImageThreshold + 251);
        }
        int column = 0;
        if (font == 2) {
            for (int i = len - 1; i >= 0; i--) {
                screen.drawSpriteRegion(digitStrip, digits[i] * 10, 0, 10, 10, x + column * 12, y);
                column++;
            }
        } else if (font == 3) {
            for (int i = len - 1; i >= 0; i--) {
                screen.drawSpriteRegion(digitStrip, digits[i] * 15, 0, 15, 16, x + column * 13, y);
                column++;
            }
        } else if (font == 4) {
            for (int i = len - 1; i >= 0; i--) {
                screen.drawSpriteRegion(digitStrip, digits[i] * 22, 0, 22, 25, x + column * 17, y);
                column++;
            }
        } else {
            for (int i = len - 1; i >= 0; i--) {
                screen.drawSpriteRegion(digitStrip, digits[i] * 14, 0, 14, 16, x + column * 16, y);
                column++;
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
    private static void drawTiledBackground(int x, int y, int tilesAcross, int tilesDown) {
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
        int right = x + (tilesAcross - 1) * 64;
        int bottom = y + (tilesDown - 1) * 64;
        // Four corners
        screen.drawSpriteRegion(tile, 0, 0, 64, 64, x, y);
        screen.drawSpriteRegion(tile, 2 * 64, 0, 64, 64, right, y);
        screen.drawSpriteRegion(tile, 6 * 64, 0, 64, 64, x, bottom);
        screen.drawSpriteRegion(tile, 8 * 64, 0, 64, 64, right, bottom);
        // Top/Bottom edges
        int xInc = x + 64;
        for (int i = 1; i < tilesAcross - 1; ++i, xInc += 64) {
            screen.drawSpriteRegion(tile, 64, 0, 64, 64, xInc, y);
            screen.drawSpriteRegion(tile, 7 * 64, 0, 64, 64, xInc, bottom);
        }
        // Left/Right edges
        int yInc = y + 64;
        for (int i = 1; i < tilesDown - 1; ++i, yInc += 64) {
            screen.drawSpriteRegion(tile, 3 * 64, 0, 64, 64, x, yInc);
            screen.drawSpriteRegion(tile, 5 * 64, 0, 64, 64, right, yInc);
        }
        // Inner fill
        yInc = y + 64;
        for (int j = 1; j < tilesDown - 1; ++j, yInc += 64) {
            xInc = x + 64;
            for (int i = 1; i < tilesAcross - 1; ++i, xInc += 64) {
                screen.drawSpriteRegion(tile, 4 * 64, 0, 64, 64, xInc, yInc);
            }
        }
    }

    /**
     * typ is matched with bit 0 cleared, so 12 and 13 both select column 1. typ must fall into one
     * of the four groups, because the index chooses a column of the level's bonusData row.
     */
    private void addBonus(ActorState actor, int typ) {
        int[] typeGroups = {14, 12, 16, 20};

        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            if ((typ & 0xFE) == typeGroups[idx]) {
                break;
            }
        }
        // For example, a bonus of 25 with multiplier 2 becomes (int)(37.5) = 37. The new total is
        // also copied to fighters.playerScore so both fields agree.
        int bonus = GameTables.bonusData[actor.levelIndex][idx];
        if (this.comboMultiplier == 2) {
            bonus = (int) (1.5f * bonus);
        } else if (comboMultiplier == 3) {
            bonus = 2 * bonus;
        } else if (comboMultiplier == 4) {
            bonus = 3 * bonus;
        }
        actor.score += bonus;
        this.fighters.playerScore = actor.score;
    }

    /**
     * Uses the same column rule as addBonus, but takes the amount from powerData and never lets
     * health exceed maxHealth. For example, 90 + 25 with a maximum of 100 ends at 100.
     */
    private static void addPower(ActorState actor, int typ) {
        int[] typeGroups = {14, 12, 16, 20};
        int idx = 0;
        for (idx = 0; idx < 4; idx++) {
            if ((typ & 0xFE) == typeGroups[idx]) {
                break;
            }
        }
        actor.power += GameTables.powerData[actor.levelIndex][idx];
        if (actor.power > actor.maxPower) {
            actor.power = actor.maxPower;
        }
    }

    /**
     * Clamps the meter to the range 0..maxMeter after adding delta, which may be negative; the
     * whole call is skipped while comboCount is positive.
     */
    private void adjustMeter(ActorState actor, int delta) {
        if (this.comboCount > 0) {
            return;
        }
        actor.health += delta;
        if (actor.health < 0) {
            actor.health = 0;
        }
        if (actor.health >= actor.maxHealth) {
            actor.health = actor.maxHealth;
        }
    }

    /**
     * Clearing showControls also makes drawHud stop drawing the on-screen controls.
     */
    private void resetRound() {
        this.roundStartStep = 0;
        this.roundResult = 0;
        this.showControls = false;
    }
    /*
    * Runs a two-fighter game's per-frame state machines on a SurfaceView: the battle resolution and
    * result tally, the round-end sequence, the result menu, the continue countdown and the closing
    * text scroll. Each update method switches on its own step field (resultStep, subPhase, menuPhase,
    * continueStep, storyStep), moves one step per call and returns true once its sequence ends, after
    * which phase is changed. Many steps first set waitTicks and then wait in a later step until
    * tickWait() returns false. drawBattle both draws and computes the tally total in tallyTotal,
    * which updateBattlePhase later copies into the player's score, so drawing must run between tally
    * updates. Static players, key input, screen and dialogue objects are shared by every instance.
    */
    /**
     * Set by initGame when config byte 24 is positive or bit value 2 of SaveState.flags is set; no
     * shown code clears it.
     *
     * Together with bit 2 of IntroScreen.doneFlags, enables the key shortcuts handled near the end
     * of updateActors.
     *
     * Set to true in battle step 100 when GameTables.configData[24] is nonzero or bit 2 of
     * IntroScreen.doneFlags is set.
     */
    static boolean debugKeys;

    int frameCounter = 0;
    ColorFilter colorEffect = null;

    /**
     * roundClock[1] feeds the first tally line (times 100) and the rank thresholds of 20, 30 and
     * 40.
     *
     * Round timer: index 0 counts frames from 0 to 16, and index 1 holds the remaining time units.
     */
    int[] roundClock = new int[2];
    /**
     * When positive, round start skips waiting for both fighters to settle. Mode 0 resets it to 0
     * after a won match.
     */
    int roundsPlayed;
    int resultStep;
    /**
     * Running tally total, rebuilt by drawBattle every frame and copied into playerFighter.score when the
     * tally finishes.
     */
    int tallyTotal;
    /**
     * Set by drawBattle's rank line to a share of maxHealth, from all of it to a quarter; used by
     * resultStep 25 as the refill amount.
     */
    int healBonus;
    int subPhase;
    int menuPhase;
    int menuTimer;
    /**
     * Shared counters: in the tally [0] counts frames within a line, [1] is the number of lines
     * shown and [2] is the score before bonuses; the menu reuses [0] and [1] for its own timing.
     *
     * Element 0 receives the number of story lines actually drawn in menuPhase 0. menuPhase 23
     * later adds it to the image index of its tiled pattern, so the two sub-phases share this
     * value.
     */
    int[] lineCounts = new int[3];
    boolean bonusUnlocked;
    int cursorPos;
    int continueCountdown;
    int countdownTick;
    int storyStep;
    int autoAdvanceDelay;
    /**
     * Selects the alternate title layout, where the cursor is mapped through a choice table and
     * leaving options goes to gameState 10.
     */
    boolean titleMenu;

    /**
     * Advances the battle one frame: actors and effects update first, then resultStep moves
     * through result display, tally, health refill and closing timer; returns true only at
     * resultStep 80 or 100, after resetting resultStep to 0 so the next call starts a new battle.
     */
    private boolean updateBattlePhase() {
        updateActors();
        updateEffects();
        switch (this.resultStep) {
        case 0: {
            // (subAct & 0xFE) == 34 matches both 34 and 35; a fighter in that action with flag bit
            // 1 set is sent back to its base frame and the action runs again at once.
            if ((fighters.playerFighter.act.subAct & 0xFE) == 34 && (fighters.playerFighter.act.flags & 1) != 0) {
                fighters.playerFighter.act.subAct = fighters.playerFighter.facing + 0;
                actionPlayer.runAction(fighters.playerFighter.act, fighters.playerFighter);
            }
            if ((fighters.opponentFighter.act.subAct & 0xFE) == 34 && (fighters.opponentFighter.act.flags & 1) != 0) {
                fighters.opponentFighter.act.subAct = fighters.opponentFighter.facing + 0;
                actionPlayer.runAction(fighters.opponentFighter.act, fighters.opponentFighter);
            }
            int settled;
            // A subAct below 10 means that fighter has settled; settled counts those fighters, and
            // only when both have settled does the battle move on to resultStep 5.
            if (fighters.playerFighter.act.subAct < 10) {
                fighters.playerFighter.act.subAct = (fighters.playerFighter.facing & 0x1) + 0;
                settled = 1;
            } else {
                settled = 0;
            }
            if (fighters.opponentFighter.act.subAct < 10) {
                fighters.opponentFighter.act.subAct = (fighters.opponentFighter.facing & 0x1) + 0;
                ++settled;
            }
            if (settled == 2) {
                this.resultStep = 5;
                // Bit 8 picks a shorter pause value (15) than the usual one (5) before resultStep
                // 5 resolves the round.
                if ((this.roundResult & 8) != 0) {
                    this.waitTicks = 15;
                    break;
                }
                this.waitTicks = 5;
            }
            break;
        }
        // Same restart check as resultStep 0, but only for fighters with health left; a
        // roundResult of exactly 1 or exactly 2 waits on that single fighter to settle.
        case 3: {
            if (fighters.playerFighter.health > 0 && (fighters.playerFighter.act.subAct & 0xFE) == 34 && (fighters.playerFighter.act.flags & 1) != 0) {
                fighters.playerFighter.act.subAct = fighters.playerFighter.facing + 0;
                actionPlayer.runAction(fighters.playerFighter.act, fighters.playerFighter);
            }
            if (fighters.opponentFighter.health > 0 && (fighters.opponentFighter.act.subAct & 0xFE) == 34 && (fighters.opponentFighter.act.flags & 1) != 0) {
                fighters.opponentFighter.act.subAct = fighters.opponentFighter.facing + 0;
                actionPlayer.runAction(fighters.opponentFighter.act, fighters.opponentFighter);
            }
            if (this.roundResult == 1 && fighters.playerFighter.act.subAct < 10) {
                fighters.playerFighter.act.subAct = (fighters.playerFighter.facing & 0x1) + 0;
                this.waitTicks = 20;
                this.resultStep = 5;
            }
            if (this.roundResult == 2 && fighters.opponentFighter.act.subAct < 10) {
                fighters.opponentFighter.act.subAct = (fighters.opponentFighter.facing & 0x1) + 0;
                this.waitTicks = 20;
                this.resultStep = 5;
            }
            break;
        }
        // Once the wait ends, bit 4 leads to the lose path (resultStep 15); otherwise the winner
        // by bit 1 or 2 gets subAct base+22 and one more win, a loser with health gets
        // base+24, and a winning track plays.
        case 5: {
            if (!tickWait()) {
                if ((this.roundResult & 4) != 0) {
                    this.resultStep = 15;
                    this.waitTicks = 20;
                    break;
                }
                if ((this.roundResult & 1) != 0) {
                    fighters.playerFighter.act.subAct = (fighters.playerFighter.facing & 0x1) + 22;
                    ++fighters.playerFighter.wins;
                    if (fighters.opponentFighter.health > 0) {
                        fighters.opponentFighter.act.subAct = (fighters.opponentFighter.facing & 0x1) + 24;
                    }
                    musicTrack = 13;
                    soundPlayer.play(musicTrack, false);
                }
                if ((this.roundResult & 2) != 0) {
                    fighters.opponentFighter.act.subAct = (fighters.opponentFighter.facing & 0x1) + 22;
                    ++fighters.opponentFighter.wins;
                    if (fighters.playerFighter.health > 0) {
                        fighters.playerFighter.act.subAct = (fighters.playerFighter.facing & 0x1) + 24;
                    }
                    musicTrack = 14;
                    soundPlayer.play(musicTrack, false);
                }
                this.resultStep = 10;
                this.waitTicks = 20;
            }
            break;
        }
        case 6: {
            if (!tickWait()) {
                if ((this.roundResult & 4) != 0) {
                    this.resultStep = 8;
                    this.waitTicks = 20;
                    break;
                }
                this.resultStep = 3;
            }
            break;
        }
        case 8: {
            if (!tickWait()) {
                this.resultStep = 15;
                this.waitTicks = 20;
            }
            break;
        }
        // Records in bit 0x10 whether playerFighter ended at full health; drawBattle shows its overlay
        // during resultStep 11 and adds 5000 to the tally for it.
        case 10: {
            if (!tickWait()) {
                if (fighters.playerFighter.health == fighters.playerFighter.maxHealth) {
                    this.roundResult |= 0x10;
                }
                else {
                    this.roundResult &= ~0x10;
                }
                this.resultStep = 11;
                this.waitTicks = 20;
            }
            break;
        }
        case 11: {
            // Only a round won by playerFighter (bit 1) opens the tally at resultStep 18; any other
            // result skips to the closing timer at resultStep 30.
            if (!tickWait()) {
                if ((this.roundResult & 0x1) != 0) {
                    this.resultStep = 18;
                    this.waitTicks = 32;
                    break;
                }
                this.waitTicks = 20;
                this.resultStep = 30;
                soundPlayer.playEffect(19);
            }
            break;
        }
        case 15: {
            if (!tickWait()) {
                if (fighters.playerFighter.health > 0) {
                    fighters.playerFighter.act.subAct = (fighters.playerFighter.facing & 0x1) + 24;
                }
                if (fighters.opponentFighter.health > 0) {
                    fighters.opponentFighter.act.subAct = (fighters.opponentFighter.facing & 0x1) + 24;
                }
                this.waitTicks = 16;
                this.resultStep = 30;
            }
            break;
        }
        // Opens the tally: both line counters start at 0, lineCounts[2] keeps the current score
        // and savedHealth keeps playerFighter's health, so drawBattle works from values fixed at this
        // moment.
        case 18: {
            this.adManager.loadMediumOnUi();
            this.lineCounts[0] = 0;
            this.lineCounts[1] = 0;
            this.lineCounts[2] = fighters.playerFighter.score;
            fighters.savedHealth = fighters.playerFighter.health;
            this.resultStep = 20;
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
                fighters.playerFighter.score = this.tallyTotal;
                this.waitTicks = 24;
                this.resultStep = 25;
            }
            break;
        }
        case 25:
            if (!tickWait()) {
                // In gameMode 0 no health is refilled; otherwise a fighter at full health skips
                // the refill. Example: health 40, maxHealth 100, healBonus 25 gives healTarget 65;
                // with health 90 the target would be capped at 100.
                if (this.gameMode == 0) {
                    this.waitTicks = 3;
                    this.resultStep = 30;
                }
                else if (fighters.playerFighter.health == fighters.playerFighter.maxHealth) {
                    this.resultStep = 36;
                }
                else {
                    this.resultStep = 35;
                    this.healTarget = fighters.playerFighter.health + this.healBonus;
                    if (this.healTarget > fighters.playerFighter.maxHealth) {
                        this.healTarget = fighters.playerFighter.maxHealth;
                    }
                }
                this.adManager.retryBanner();
            }
            break;
        case 30:
            if (!tickWait()) {
                this.resultStep = 36;
            }
            break;
        case 35:
            // refill health step by step up to the target
            if (fighters.playerFighter.health < this.healTarget) {
                fighters.playerFighter.health += 4;
                if (fighters.playerFighter.health >= this.healTarget) {
                    fighters.playerFighter.health = (short) this.healTarget;
                    this.resultStep = 36;
                }
            }
            break;
        case 36:
            // Starts the closing timer with mode 19; the second argument is 0 when opponentFighter has
            // taken enough rounds (2 in gameMode 0, 1 otherwise) and 1 in every other case.
            this.resultStep = 40;
            if (this.gameMode == 0) {
                if (fighters.opponentFighter.wins >= 2) {
                    this.actionTimer.startWithFrame(19, 0);
                    break;
                }
            }
            else if (fighters.opponentFighter.wins > 0) {
                this.actionTimer.startWithFrame(19, 0);
                break;
            }
            this.actionTimer.startWithFrame(19, 1);
            break;
        case 40:
            if (this.actionTimer.update()) {
                this.resultStep = 80;
            }
            break;
        case 80:
        // Uses the same opponentFighter round thresholds as resultStep 36; below them the control panel is
        // hidden and shown again before the battle reports that it has ended.
        case 100:
            this.adManager.retryBanner();
            if (this.gameMode == 0) {
                if (fighters.opponentFighter.wins < 2) {
                    this.adManager.retryBanner();
                    this.adManager.loadBanner();
                }
            }
            else if (fighters.opponentFighter.wins <= 0) {
                this.adManager.retryBanner();
                this.adManager.loadBanner();
            }
            this.resultStep = 0;
            return true;
        default:
            break;
        }
        return false;
    }

    /**
     * Draws the overlays for the current resultStep and, during the tally (20 to 29), draws its
     * lines and recomputes tallyTotal from scratch; overlays are centered as (width - imageWidth)
     * / 2, using the design size except in resultStep 10, which uses screenWidth and screenHeight.
     */
    private void drawBattle() {
        // Overlays
        BitmapWrapper image;
        if (this.resultStep <= 5 && (this.roundResult & 8) != 0) {
            image = ImageRenderer.getImage(22);
            if (image != null) screen.drawSprite(image, (Screen.designWidth - image.getWidth()) / 2, (Screen.designHeight - image.getHeight()) / 2);
        } else {
            image = null;
        }
        if (this.resultStep == 6) {
            image = ImageRenderer.getImage(12);
            if (image != null) screen.drawSprite(image, (Screen.designWidth - image.getWidth()) / 2, (Screen.designHeight - image.getHeight()) / 2);
        }
        // image is null here because resultStep 10 is above 5, so when neither win bit is
        // set nothing is drawn.
        if (this.resultStep == 10) {
            if ((this.roundResult & 1) != 0) {
                image = ImageRenderer.getImage(16);
            }
            else if ((this.roundResult & 2) != 0) {
                image = ImageRenderer.getImage(17);
            }
            if (image != null) screen.drawSprite(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2);
        }
        if (this.resultStep == 11 && (this.roundResult & 0x10) != 0) {
            BitmapWrapper perfectImage = ImageRenderer.getImage(21);
            screen.drawSprite(perfectImage, (Screen.designWidth - perfectImage.getWidth()) / 2, (Screen.designHeight - perfectImage.getHeight()) / 2);
        }
        if (this.resultStep == 15) {
            BitmapWrapper loseImage = ImageRenderer.getImage(20);
            screen.drawSprite(loseImage, (Screen.designWidth - loseImage.getWidth()) / 2, (Screen.designHeight - loseImage.getHeight()) / 2);
        }
        // result tally: one line more is shown as lineCounts[1] grows
        if (this.resultStep >= 20 && this.resultStep < 30) {
            // Darkens everything below the top 20 pixels at alpha 200, then puts alpha back to 255
            // so later drawing is opaque.
            Screen.setAlpha(200);
            Screen.fillRectColor(0, 20, screenWidth, screenHeight - 20, 0);
            Screen.setAlpha(255);
            int fullHealthBonus = 0;
            int linePoints = this.roundClock[1] * 100;
            image = ImageRenderer.getImage(25);
            // Six 220 by 28 background strips, one for each tally row, from y = 68 downward; each
            // row's number is drawn 2 pixels below its label.
            for (int i = 0; i < 6; ++i) {
                screen.drawSpriteRegion(image, 0, 0, 220, 28, 17, i * 28 + 70 - 2);
            }
            // Total = base score + roundClock[1]*100 + saved health*100 + 5000 for full health +
            // comboBonus*100 + rank bonus. Example: score 1200, roundClock[1] 10, health 50 not
            // full, comboBonus 3 gives 1200 + 1000 + 5000 + 0 + 300 = 7500 before the rank.
            this.tallyTotal = this.lineCounts[2] + linePoints;
            image = ImageRenderer.getImage(26);
            screen.drawSprite(image, 20, 70);
            if (this.lineCounts[1] >= 0) {
                drawNumber(72, linePoints);
            }
            linePoints = fighters.savedHealth * 100;
            this.tallyTotal += linePoints;
            image = ImageRenderer.getImage(28);
            screen.drawSprite(image, 20, 98);
            if (this.lineCounts[1] > 0) {
                drawNumber(100, linePoints);
            }
            image = ImageRenderer.getImage(29);
            screen.drawSprite(image, 20, 126);
            if ((this.roundResult & 0x10) != 0) fullHealthBonus = 5000;
            if (this.lineCounts[1] >= 2) {
                drawNumber(128, fullHealthBonus);
            }
            this.tallyTotal += fullHealthBonus;
            byte comboBonus = fighters.playerFighter.comboBonus;
            image = ImageRenderer.getImage(23);
            screen.drawSprite(image, 20, 154);
            if (this.lineCounts[1] >= 3) {
                drawNumber(156, comboBonus * 100);
            }
            this.tallyTotal += comboBonus * 100;
            image = ImageRenderer.getImage(24);
            screen.drawSprite(image, 20, 212);
            // The rank row needs two of three: saved health, roundClock[1] and playerFighter.streak over
            // a threshold; the top rank (100, 40, 5) adds 5000 and a full heal, the next (80, 30,
            // 4) adds 3000 and half, the third (80, 20, 4) adds only a third, and any other result
            // gets a quarter.
            if (this.lineCounts[1] >= 5) {
                image = ImageRenderer.getImage(27);
                if ((fighters.savedHealth >= 100 && this.roundClock[1] >= 40) || (fighters.savedHealth >= 100 && fighters.playerFighter.streak >= 5) || (fighters.playerFighter.streak >= 5 && this.roundClock[1] >= 40)) {
                    screen.drawSpriteFrame(image, 0, 14, 18, 155, 212);
                    this.tallyTotal += 5000;
                    this.healBonus = fighters.playerFighter.maxHealth;
                }
                else if ((fighters.savedHealth >= 80 && this.roundClock[1] >= 30) || (fighters.savedHealth >= 80 && fighters.playerFighter.streak >= 4) || (fighters.playerFighter.streak >= 4 && this.roundClock[1] >= 30)) {
                    screen.drawSpriteFrame(image, 1, 14, 18, 155, 212);
                    this.tallyTotal += 3000;
                    this.healBonus = fighters.playerFighter.maxHealth / 2;
                }
                else if ((fighters.savedHealth >= 80 && this.roundClock[1] >= 20) || (fighters.savedHealth >= 80 && fighters.playerFighter.streak >= 4) || (fighters.playerFighter.streak >= 4 && this.roundClock[1] >= 20)) {
                    screen.drawSpriteFrame(image, 2, 14, 18, 155, 212);
                    this.healBonus = fighters.playerFighter.maxHealth / 3;
                }
                else {
                    screen.drawSpriteFrame(image, 3, 14, 18, 155, 212);
                    this.healBonus = fighters.playerFighter.maxHealth / 4;
                }
            }
            image = ImageRenderer.getImage(30);
            screen.drawSprite(image, 20, 182);
            if (this.lineCounts[1] >= 4) {
                drawNumber(184, this.tallyTotal);
            }
        }
        this.actionTimer.render();
    }

    /**
     * Clears subPhase so updateGameOver begins at its first step.
     */
    private void startGameOver() {
        this.adManager.resetInterstitialsShown();
        this.subPhase = 0;
        this.phase = 1000;
    }

    /**
     * Round-end sequence in steps 0, 20, 80, 81 and 100: opens the timer, plays a track when it
     * finishes, waits, runs a closing timer, then switches screens, sets phase 10 and returns
     * true, with subPhase reset for the next use.
     */
    private boolean updateGameOver() {
        switch (subPhase) {
            case 0:
                subPhase = 20;
                actionTimer.start(12);
                adManager.loadBanner();
                break;

            case 20:
                if (actionTimer.update()) {
                    musicTrack = 9;
                    soundPlayer.play(musicTrack, false);
                    waitTicks = 40;
                    subPhase = 80;
                }
                break;

            case 80:
                if (!tickWait()) {
                    adManager.retryBanner();
                    adManager.loadBanner();
                    subPhase = 81;
                    actionTimer.startWithFrame(17, 1);
                }
                break;

            case 81:
                if (actionTimer.update()) {
                    // Outside gameMode 0 the score is saved into fighters.playerScore and all sound
                    // stops instead of a second timer starting.
                    if (gameMode == 0) {
                        actionTimer.startWithFrame(16, 1);
                        subPhase = 100;
                    } else {
                        subPhase = 100;
                        fighters.playerScore = fighters.playerFighter.score;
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
    private void startEnding() {
        menuPhase = 20;
        menuTimer = 0;
        lineCounts[0] = 0;
        lineCounts[1] = 0;
        musicTrack = 12;
        soundPlayer.play(musicTrack, true);
        phase = 9999;
        actionTimer.mode = 10;

        buildFullScreenArea();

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
    private void updateEnding() {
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
                if (this.lineCounts[1] > 8) {
                    if (this.gameMode == 0) {
                        // With comboMultiplier 4 and multiplierCount 5 the current card's counter goes up by
                        // one, capped at 99, and a save thread starts; the index is checked
                        // against cellFlags first, so a cardIndex[0] of 0 does nothing.
                        if (this.comboMultiplier == 4 && this.multiplierCount == 5) {
                            final int index = this.cardIndex[0] - 1;
                            if (index >= 0 && index < this.cellFlags.length) {
                                cellFlags[index]++;
                                if (this.cellFlags[index] >= 99) {
                                    this.cellFlags[index] = 99;
                                }
                                new GameSaveThread(this).start();
                            }
                        }
                        // comboMultiplier steps 2 to 3 and 3 to 4, raising multiplierCount to at least 4 and
                        // at least 5 on the way.
                        if (this.comboMultiplier == 2) {
                            if (this.multiplierCount <= 3) {
                                this.multiplierCount = 4;
                            }
                            this.comboMultiplier = 3;
                        }
                        else if (this.comboMultiplier == 3) {
                            if (this.multiplierCount <= 4) {
                                this.multiplierCount = 5;
                            }
                            this.comboMultiplier = 4;
                        }
                        this.startConfigSave();
                    }
                    // Only the first time through in gameMode 0 (keyMap[1] bit 8 clear) does the
                    // menu go to step 4; later passes go straight to step 1.
                    if (this.gameMode == 0 && (this.keyMap[1] & 8) == 0) {
                        this.keyMap[1] = 8;
                        this.menuPhase = 4;
                        this.waitTicks = 40;
                        return;
                    }
                    this.menuPhase = 1;
                    this.waitTicks = 20;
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
                    this.waitTicks = 20;
                    this.actionTimer.startWithFrame(12, 1);
                    this.keyMap[1] &= ~0x10;
                    return;
                }
                break;
            case 5:
                if (this.actionTimer.update()) {
                    if (this.gameMode == 1) {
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
                // The event's start comes from column 11 of the current card's actorData row; it
                // runs with no fighter.
                this.cellA.actGroup = GameTables.actorData[this.cardIndex[0]][11];
                this.cellA.subAct = 1;
                actionPlayer.runAction(this.cellA, null);
                return;
            case 21:
                if (this.actionTimer.update()) {
                    this.menuPhase = 22;
                    this.cellA.subAct = 23;
                    actionPlayer.runAction(this.cellA, null);
                    this.lineCounts[0] = 0;
                    musicTrack = 4;
                    soundPlayer.play(musicTrack, false);
                    return;
                }
                break;
            case 22:
                if (!this.tickWait()) {
                    this.menuPhase = 23;
                    this.waitTicks = 150;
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
     * Resets the cursor and continueStep and sets phase 2000 so updateContinue starts from its first
     * step.
     */
    private void startContinue() {
        this.cursorPos = 0;
        this.continueStep = 0;
        this.phase = 2000;
        this.buildFullScreenArea();
    }

    /**
     * Continue screen: runs the card event, counts down from 10 in steps of 16 frames with a tick
     * sound, and either restarts the level with full health for both fighters or plays the decline
     * event and starts the round-end sequence.
     */
    private boolean updateContinue() {
        switch (continueStep) {
        case 0:
            continueCountdown = 10;
            countdownTick = 16;
            continueStep = 10;
            actionTimer.startWithFrame(18, 0);
            cellA.actGroup = GameTables.actorData[this.cardIndex[0]][11];
            cellA.subAct = 29;
            actionPlayer.runAction(cellA, null);
            break;
        case 10:
            if (actionTimer.update()) {
                adManager.loadMediumOnUi();
                continueStep = 20;
            }
            break;
        case 20:
            // count down; when it runs out the player did not continue
            countdownTick--;
            // 10 steps of 16 frames give about 160 frames before the screen counts as declined
            // (continueStep 26).
            if (countdownTick <= 0) {
                continueCountdown--;
                countdownTick = 16;
                soundPlayer.playEffect(16);
                if (continueCountdown <= 0) {
                    continueStep = 26;
                    cellA.subAct = 37;
                    waitTicks = 15;
                }
            }
            // Any key moves the cursor to 0 and key 8 then sets it to 1, so key 7 confirms
            // continue and key 8 confirms decline.
            if (input.anyJustPressed()) {
                adManager.retryBanner();
                cursorPos = 0;
            }
            if (input.justPressed(8)) {
                adManager.retryBanner();
                cursorPos = 1;
            }
            if (input.justPressed(7) || input.justPressed(8)) {
                if (cursorPos == 0) {
                    continueStep = 24;
                    cellA.subAct = 23;
                    // Continuing clears the first counter, fighters.playerScore and the player's score
                    // before the level restarts.
                    ActorState player = fighters.playerFighter;
                    fighters.savedScores[0] = 0;
                    fighters.playerScore = 0;
                    player.score = 0;
                } else {
                    continueStep = 26;
                    cellA.subAct = 37;
                }
                waitTicks = 15;
            }
            break;
        // Waits one frame before step 25 starts running the event.
        case 24:
            continueStep++;
            break;
        case 25:
            // The event runs every frame until the wait ends.
            actionPlayer.runAction(cellA, null);
            if (!tickWait()) {
                actionTimer.startWithFrame(17, 1);
                continueStep = 29;
            }
            break;
        case 26:
            actionPlayer.runAction(cellA, null);
            if (!tickWait()) {
                continueStep = 80;
                actionTimer.start(13);
            }
            break;
        case 29:
            if (actionTimer.update()) {
                adManager.retryBanner();
                adManager.loadBanner();
                continueStep = 30;
            }
            break;
        case 30:
            soundPlayer.play(6, false);
            startLevel(0);
            fighters.playerFighter.health = fighters.playerFighter.maxHealth;
            fighters.opponentFighter.health = fighters.opponentFighter.maxHealth;
            if (gameMode == 0) {
                roundsPlayed = 0;
            }
            startVersus();
            break;
        case 80:
            if (actionTimer.update()) {
                adManager.retryBanner();
                startGameOver();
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
        screen.drawSprite(img, x + 43, y);
        if (tens > 0) {
            img = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 20 + tens);
            screen.drawSprite(img, x, y);
        }
    }

    /**
     * Closing scroll: sets up the shared dialogue box in the lower half of the screen, runs a
     * timer, plays looping music, waits for a key press or the dialogue's end flag, then runs a
     * closing timer, clears the text, resets the game and returns true.
     */
    private boolean updateStory() {
        switch (storyStep) {
            case 0:
                storyStep = 1;
                DialogueRenderer dialog = dialogue;
                int centerY = screenHeight / 2;
                int width = screenWidth;
                int height = screenHeight / 2;
                DialogueRenderer.speakerIndex = 2;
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
                storyStep = 2;
                actionTimer.startWithFrame(16, 1);
                return false;
            case 2:
                if (actionTimer.update()) {
                    musicTrack = 0;
                    soundPlayer.play(musicTrack, true);
                    storyStep = 20;
                    autoAdvanceDelay = 0;
                }
                return false;
            case 20:
                // Flag 0x10000000 ends the scroll as a key press would; once flag 0x4000000
                // appears, a 10-frame delay sets flag 0x8000000.
                if (input.anyJustPressed() || (dialogue.stateFlags & 0x10000000) != 0) {
                    waitTicks = 10;
                    storyStep = 80;
                }
                if ((dialogue.stateFlags & 0x4000000) != 0 && autoAdvanceDelay == 0) {
                    autoAdvanceDelay = 10;
                }
                if (autoAdvanceDelay > 0) {
                    autoAdvanceDelay--;
                    if (autoAdvanceDelay == 0) {
                        dialogue.stateFlags |= 0x8000000;
                    }
                }
                return false;
            case 80:
                if (!tickWait()) {
                    actionTimer.startWithFrame(17, 1);
                    storyStep++;
                }
                return false;
            case 81:
                if (actionTimer.update()) {
                    storyStep = 100;
                    dialogue.clearText();
                }
                return false;
            case 100:
                // Clears titleMenu before resetting so the next game starts without it.
                titleMenu = false;
                resetGame();
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Starts the story text from its first step, for every new game, with one full-screen area
     * for the touch that skips it.
     */
    private void startStory() {
        storyStep = 0;
        buildFullScreenArea();
    }
    /*
    * Runs the game's view as a set of numbered screen modes: title intro, select menu, pause menu,
    * options panel, buy and connecting dialogs, stage buttons and the battle ending. Each screen has
    * a setup method that clears the shared input engine and registers touch areas by id. The matching
    * draw code asks the same engine whether those ids are touched, and a pressed button is drawn as a
    * different image scaled 1.2. Step counters such as mode, introStep, kills and endingStep hold
    * progress between frames, so the setup and update methods must run before the draw code reads
    * them. All instances share the static input, screen, sound and image helpers.
    */
    static boolean suspended;
    /**
     * These three are static, so every instance of this view shares the same downloader, sound
     * player and action player.
     *
     * Shared services used from every frame; paelPink is the touch engine polled with
     * justReleased and rebuilt for the forfeit panel.
     */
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
    boolean menuShown = false;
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
                showControls = false;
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
                if (input.justReleased(7) || input.justReleased(8)) {
                    if (input.justReleased(7)) {
                        buyChoice = 0;
                    }
                    if (input.justReleased(8)) {
                        buyChoice = 1;
                    }
                    // Choice 0 goes on to the connecting wait and sets waitTicks to 10; choice 1
                    // closes the dialog at once.
                    if (buyChoice == 0) {
                        this.kills = 20;
                        waitTicks = 10;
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
        screen.drawSprite(image, 0, 0);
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
            screen.drawSprite(ImageRenderer.getImage(251 - 22), 81, 84 + 40 + 20);
        }
        if (input.isDown(8)) {
            Screen.drawSpriteScaled(ImageRenderer.getImage(249 - 22), 297, 84 + 40 + 20, 1.2f, 1.2f);
        } else {
            screen.drawSprite(ImageRenderer.getImage(248 - 22), 297, 84 + 40 + 20);
        }
    }

    private void initMenuButtons() {
        showControls = false;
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
            this.menuShown = false;
            return;
        }
        // The code below sets up either the full select menu (finished true) or the pause menu
        // (finished false).
        zoom = 1.0f;
        this.titleMenu = finished;
        menuShown = true;
        // Select menu path: the ad hooks are notified, scores, round and timers are reset, and the
        // screen starts at mode 10 step 0 so the intro sequence runs first.
        if (this.titleMenu) {
            adManager.retryBanner();
            releaseResources(1);
            fighters.savedScores[0] = 0;
            fighters.savedScores[1] = 0;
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
            if (introScreenStep == 2) {
                this.menuEnabled = true;
                introScreenStep = 0;
            } else {
                this.menuEnabled = false;
                this.menuEnabled = true;
            }
            showControls = false;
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
            adManager.loadMediumOnUi();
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
                screen.drawSprite(background, 0, 0);
            } else {
                BitmapWrapper background = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 52);
                screen.drawSprite(background, 0, 0);
                BitmapWrapper frame = ImageRenderer.getImage(53);
                screen.drawSprite(frame, 10, 7);
                BitmapWrapper page = ImageRenderer.getImage((this.introStep - 1) + 54);
                if (page != null) {
                    screen.drawSprite(page, 200 - (page.getWidth() / 2), (Screen.designHeight - page.getHeight()) / 2);
                }
            }
            // Arrows bob by two pixels, out of phase with each other
            int bobUp = ((animTick & 2) >> 1) * 2;
            BitmapWrapper up = ImageRenderer.getImage(50 + ImageRenderer.bigImageThreshold);
            if (input.isDown(7)) {
                Screen.drawSpriteScaled(up, Screen.designWidth - 65, bobUp + 52, 1.2f, 1.2f);
            } else {
                screen.drawSprite(up, Screen.designWidth - 65, bobUp + 52);
            }
            // Opposite phase to bobUp: when bit 1 of animTick is set (for example animTick 6)
            // bobUp is 2 and bobDown is 0, and at animTick 4 it is the reverse.
            int bobDown = (((animTick & 2) >> 1) != 0 ? 0 : 1) * 2;
            BitmapWrapper down = ImageRenderer.getImage(51 + ImageRenderer.bigImageThreshold);
            if (input.isDown(8)) {
                Screen.drawSpriteScaled(down, Screen.designWidth - 65, bobDown + 52 + 116, 1.2f, 1.2f);
            } else {
                screen.drawSprite(down, Screen.designWidth - 65, bobDown + 52 + 116);
            }
            // Id 10 is the back button in the bottom right corner, drawn pressed in the same way
            // as the arrows.
            if (input.isDown(10)) {
                Screen.drawSpriteScaled(ImageRenderer.getImage(227), Screen.designWidth - 107, Screen.designHeight - 94, 1.2f, 1.2f);
            } else {
                screen.drawSprite(ImageRenderer.getImage(226), Screen.designWidth - 107, Screen.designHeight - 94);
            }
            return;
        } else if ((this.mode < 60 || this.mode > 62) && (this.mode < 80 || this.mode >= 90)) {
            if (this.mode == 75) {
                // The options panel is drawn only while optionsStep is non-zero.
                if (this.optionsStep != 0) {
                    int x;
                    int y;
                    BitmapWrapper panel = ImageRenderer.getImage(228);
                    // Without the panel image the controls are placed from 0,0 instead of the
                    // centred corner.
                    if (panel != null) {
                        x = (Screen.designWidth - panel.getWidth()) / 2;
                        y = (Screen.designHeight - panel.getHeight()) / 2;
                        screen.drawSprite(panel, x, y);
                    } else {
                        x = 0;
                        y = 0;
                    }
                    BitmapWrapper onButton;
                    BitmapWrapper offButton;
                    // soundOn chooses which image pair is used for the two switch buttons.
                    if (soundOn) {
                        onButton = ImageRenderer.getImage(234);
                        offButton = ImageRenderer.getImage(235);
                    } else {
                        onButton = ImageRenderer.getImage(233);
                        offButton = ImageRenderer.getImage(236);
                    }
                    screen.drawSprite(onButton, x + 204, y + 9 + 70);
                    screen.drawSprite(offButton, x + 204 + 85, y + 9 + 70);
                    // The selected option uses the odd id and the others the even id: with
                    // comboMultiplier 1 the images are 178, 181 and 182.
                    for (int i = 0; i < 3; i++) {
                        BitmapWrapper option = ImageRenderer.getImage(i == comboMultiplier ? (i * 2) + 179 : (i * 2) + 178);
                        screen.drawSprite(option, (i * 85) + x + 204, y + 10 + 100 + 27);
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
                    screen.drawSprite(left, x + 204, y + 192);
                    screen.drawSprite(right, x + 204 + 85, y + 192);
                    // A scale above 1.0 means the button is being pressed, so the pressed image is
                    // chosen as well as the larger size.
                    BitmapWrapper okButton = 1.0f < this.scaleFactors[0] ? ImageRenderer.getImage(230) : ImageRenderer.getImage(229);
                    Screen.drawSpriteScaled(okButton, x + 27, y + 25 + 200 + 5, this.scaleFactors[0], this.scaleFactors[0]);
                    BitmapWrapper backButton = 1.0f < this.scaleFactors[1] ? ImageRenderer.getImage(227) : ImageRenderer.getImage(226);
                    Screen.drawSpriteScaled(backButton, x + 67 + 286, y + 25 + 200 + 5, this.scaleFactors[1], this.scaleFactors[1]);
                }
            } else if (this.mode == 90) {
                BitmapWrapper background = ImageRenderer.getImage(248);
                screen.drawSprite(background, 0, 0);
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
                    screen.drawSprite(closeButton, buttonX, buttonY);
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
                if (this.titleMenu) {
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
                            musicTrack = 0;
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
     * In battle state 20 it opens the pause menu and clears quitPending; in any other state it only
     * sets quitPending to 20.
     */
    final void requestPauseMenu() {
        if (this.phase == 20) {
            switchScreen(1, false);
            quitPending = 0;
            return;
        }
        quitPending = 20;
    }

    /**
     * Draws the first four items at x 285, 58 pixels apart from y 53; the selected item uses the
     * image ten ids higher, scaled by zoom.
     */
    private void drawSelectMenu() {
        int[] menuItems = {10, 12, 13, 14, 15};
        BitmapWrapper background = ImageRenderer.getImage(249);
        screen.drawSprite(background, 0, 0);
        for (int i = 0; i < 4; i++) {
            BitmapWrapper itemImage = ImageRenderer.getImage(menuItems[i] + 128);
            if (this.cursor == i) {
                BitmapWrapper selectedImage = ImageRenderer.getImage((menuItems[i] + 128) + 10);
                Screen.drawSpriteScaled(selectedImage, 285, (i * 58) + 53, zoom, zoom);
            } else {
                screen.drawSprite(itemImage, 285, (i * 58) + 53);
            }
        }
    }

    private void initStageButtons() {
        showControls = false;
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
            area.x = this.cellXTable[i];
            area.y = this.cellYTable[i] + 8;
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
        this.selectStep = 0;
        this.phase = 30;
        musicTrack = 3;
        soundPlayer.play(musicTrack, true);
        this.activePlayer = 0;
        for (int i = 0; i < 2; i++) {
            this.chosenMoves[i] = 1;
            this.pendingMove = 0;
            this.moveChoices[i] = 0;
        }
        initStageButtons();
        zoom = 1.0f;
        // In the event period selectBackground raises backgroundCount to 10, so frame 9 is the last
        // background; otherwise selectBackground reduces any value modulo backgroundCount and clamps
        // negatives to 0.
        if (clock.isEventPeriod()) {
            selectBackground(9);
        } else {
            selectBackground(randomBelow(backgroundCount));
        }
        adManager.retryBanner();
    }

    /**
     * Only stores state 40, music 5 and ending step 0; drawVersus reads endingStep from then on.
     */
    private void startVersus() {
        this.phase = 40;
        musicTrack = 5;
        this.introFrame = 0;
    }

    private void drawVersus() {
        // Both fighters advance their actions each time the ending is drawn, so drawing also moves
        // the animation on.
        actionPlayer.runAction(this.cellA, null);
        actionPlayer.runAction(this.cellB, null);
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
            screen.drawSprite(tile, i * tileWidth, (Screen.designHeight - tileHeight) / 2);
        }
        BitmapWrapper pillar = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 74);
        if (pillar != null) {
            // Pillars at both edges, each pushed one pixel past the screen border.
            screen.drawSprite(pillar, -1, 227);
            screen.drawSprite(pillar, (screenWidth - pillar.getWidth()) + 1, 227);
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
                screen.drawSprite(banner, (Screen.designWidth - banner.getWidth()) / 2, (Screen.designHeight - banner.getHeight()) / 2);
            }
            // Name images are picked by characterData column 15 plus 32 and centred in a 62-pixel
            // slot that starts 30 pixels left of each fighter's x.
            BitmapWrapper leftName = ImageRenderer.getImage(GameTables.actorData[this.cardIndex[0]][15] + 32);
            if (leftName != null) {
                screen.drawSprite(leftName, ((62 - leftName.getWidth()) / 2) + (-30) + this.cardX0, screenHeight - 36);
            }
            BitmapWrapper rightName = ImageRenderer.getImage(GameTables.actorData[this.cardIndex[1]][15] + 32);
            if (rightName != null) {
                screen.drawSprite(rightName, ((62 - rightName.getWidth()) / 2) + (-30) + this.cardX1, screenHeight - 36);
            }
        }
        // The transition is rendered last so that it covers everything drawn before it.
        this.actionTimer.render();
    }

    /**
     * True when any of ids 12, 23 or 1 was tapped.
     */
    private static boolean isMenuKeyDown() {
        return input.justReleased(12) || input.justReleased(23) || input.justReleased(1) || input.justReleased(23);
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
        camera.loadMap();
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
            fighters.playerFighter.levelIndex = fighters.level;
        }
        // Player1's score always carries over; player2's score, energy and special are carried
        // over only for rounds after 0; every round starts at the health spawnFighter gives.
        fighters.playerFighter.score = fighters.savedScores[0];
        // Later rounds carry the players' values over
        if (round > 0) {
            fighters.opponentFighter.score = fighters.savedScores[1];
            fighters.playerFighter.wins = fighters.savedWins[0];
            fighters.opponentFighter.wins = fighters.savedWins[1];
            fighters.playerFighter.bonus = fighters.savedBonus[0];
            fighters.opponentFighter.bonus = fighters.savedBonus[1];
        }
        mapData = null;
        clearEffects();
        updateActors();
        advanceFighter(fighters.playerFighter);
        // The phase is reset only when player1 exists.
        if (fighters.playerFighter != null) {
            fighters.playerFighter.actionState = 0;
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
            int i = tint - 1;
            ImageRenderer.setTint(tintTable[i][0], tintTable[i][1], tintTable[i][2]);
            tintEnabled = 1;
        } else {
            tintEnabled = 0;
        }
        // Image ids above 1000 are animation frames
        if (sprite.graphicId > 1000) {
            int imageId = sprite.graphicId;
            // A mode above 0 uses the frame set 20 ids higher: imageId 1003 with mode 1 becomes
            // 1023, and 23 is passed on.
            int frameId = mode > 0 ? imageId + 20 : imageId;
            imageBank.drawSpriteFrame(frameId - 1000, sprite.frame, x + sprite.offsetX, y + sprite.offsetY, sprite.mode,
                    tintEnabled, 0);
        } else {
            // Flag bit 8 draws a source rectangle and returns at once, so a child of such a sprite
            // is never drawn.
            if ((sprite.flags & 8) != 0) {
                imageBank.drawImageVariant(sprite.graphicId, sprite.srcX, sprite.srcY, sprite.width, sprite.height,
                        x + sprite.offsetX, y + sprite.offsetY, tintEnabled);
                return;
            }
            // Without flag bit 2 the frame index is passed as it is; with it the frame is picked
            // from a vertical strip at y = frame * height.
            if ((sprite.flags & 2) == 0) {
                imageBank.drawImageVariant(sprite.graphicId, sprite.frame, sprite.width, sprite.height, x + sprite.offsetX,
                        y + sprite.offsetY, sprite.mode, tintEnabled);
            } else {
                imageBank.drawImageFlipped(sprite.graphicId, 0, sprite.frame * sprite.height, sprite.width, sprite.height,
                        x + sprite.offsetX, y + sprite.offsetY, sprite.mode, tintEnabled);
            }
        }
        // The child is placed relative to its parent and drawn untinted with mode 0; its own child
        // is drawn by the same recursion.
        if (sprite.child != null) {
            drawSpriteWithMode(sprite.child, x + sprite.child.relX, y + sprite.child.relY, 0);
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
    private void selectBackground(int frame) {
        int f = frame;
        if (f < 0) {
            f = 0;
        }
        if (clock.isEventPeriod()) {
            backgroundCount = 10;
        }
        this.backgroundIndex = f % backgroundCount;
        this.backgroundImageId = this.backgroundIndex + 110 + ImageRenderer.bigImageThreshold;
    }

    /**
     * Moves to the next background and wraps around, for example index 3 of 4 becomes 0, then
     * releases every background image.
     */
    private void nextBackground() {
        this.backgroundIndex++;
        this.backgroundIndex %= backgroundCount;
        selectBackground(this.backgroundIndex);
        // The release covers all ids from 110 up to 110 + backgroundCount - 1, plus
        // bigImageThreshold, including the one just selected.
        for (int i = 0; i < backgroundCount; i++) {
            ImageRenderer.releaseImage((i + 110) + ImageRenderer.bigImageThreshold);
        }
    }
    /*
    * Draws one frame of a two-fighter game on a SurfaceView and steps the effect list that carries
    * attacks, sparks and projectiles. drawFrame layers a shaken backdrop, the behind-layer effects,
    * the sprites with their shadows, the front-layer effects and then the HUD. Along the way it also
    * advances per-frame state: the shake and flash countdowns, camera.cameraY and the combo timers.
    * updateEffects ages each effect, resolves its hits against the sprites or against opposing
    * effects, moves it by its kind and compacts the list. Sprites and effects live in fixed arrays
    * whose counts mark the used prefix.
    */
	/**
	 * Set by every add to or removal from the effect list.
	 */
	static boolean listChanged;
	/**
	 * Frames of screen shake still to play; drawFrame counts it down.
	 */
	static int shakeFrames;
	byte lifeCount = 3;
	int pressX = 0;
	int pressY = 0;
	int pressTime = 0;
	float[] scale = {1.0F, 1.0F};


	/**
	 * Needs fighters.playerFighter set, and it reads opponentFighter, sprites[0] and sprites[1] unchecked; it
	 * returns after clearing the screen when playerFighter is missing.
	 */
	private void drawFrame() {
		int shakeX;
		int shakeY;

		if (shakeFrames > 0) {
			if (shakeAmount > 0) {
				// nextInt() % shakeAmount lies in -(shakeAmount-1)..shakeAmount-1, so X may shift
				// either way.
				shakeX = random.nextInt() % shakeAmount;
				shakeY = random.nextInt() % shakeAmount;
			} else {
				shakeX = 0;
				shakeY = 0;
			}
			// Ramps the shake: starting at 0 the offsets are 0, and the radius grows by one every
			// second tick until it is 3.
			if (shakeAmount < 3 && (animTick & 1) == 0) {
				shakeAmount++;
			}
			shakeFrames--;
			// Negative vertical offsets are dropped, so the backdrop only shakes downward.
			if (shakeY <= 0) {
				shakeY = 0;
			}
		} else {
			shakeX = 0;
			shakeY = 0;
		}
		// Clears to black first, so anything not drawn this frame disappears.
		Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
		if (fighters == null || fighters.playerFighter == null) {
			return;
		}
		BitmapWrapper backdrop = ImageRenderer.getImage(backgroundImageId);
		// With bit 0x40 on playerFighter the camera stays at 352; otherwise it rises with pose, e.g. pose
		// 60 gives cameraY 332 and the backdrop is drawn 20 pixels lower.
		if ((fighters.playerFighter.flags & 0x40) != 0) {
			camera.cameraY = 352;
			screen.drawSpriteRegion(backdrop,
					camera.cameraX + shakeX,
					shakeY,
					Screen.designWidth, 480,
					0, screenHeight - 480);
		} else {
			camera.cameraY = 352 - fighters.playerFighter.airHeight / 3;
			screen.drawSpriteRegion(backdrop,
					camera.cameraX + shakeX,
					shakeY,
					Screen.designWidth, 480,
					0,
					screenHeight
							- 480
							+ (352 - camera.cameraY));
		}

		// Screen flash: mode 1 alternates red and white, otherwise black;
		// the cinematic pause ends when the timer runs out.
		if (cinematicDuration > 0) {
			// Decremented before the parity test, so with flashMode 1 the colour alternates every
			// frame and the last frame (cinematicDuration 0) is white.
			cinematicDuration--;
			if (flashMode == 1) {
				if ((cinematicDuration & 1) != 0) {
					Screen.fillRectColor(0, 0, screenWidth, screenHeight,
							Screen.makeColor(250, 0, 0));
				} else {
					Screen.fillRectColor(0, 0, screenWidth, screenHeight,
							Screen.makeColor(250, 250, 250));
				}
			} else {
				Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
			}
			if (cinematicDuration == 0) {
				cinematic = false;
			}
		}

		// Effects drawn behind the fighters.
		int offsetY = shakeY;
		// Layer 1 selects the effects flagged 0x20000; they are drawn before the fighters so they
		// sit behind them.
		drawEffects(shakeX, offsetY, 1);

		// Fighters and their shadows.
		ActorState[] sprites = this.sprites;
		// World-to-screen offsets: a world x maps to x + relativeX, e.g. cameraX 200 and no shake
		// put world x 300 at screen x 100.
		int relativeX = shakeX - camera.cameraX;
		int relativeY = offsetY - camera.cameraY;
		BitmapWrapper shadowSmall = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 87);
		BitmapWrapper shadowLarge = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 88);
		// A fighter within 20 pixels of the floor line at 648 (y above 628) gets the image at +87,
		// drawn 34 pixels left of it; higher fighters get the image at +88.
		if (648 - fighters.playerFighter.posY < 20) {
			screen.drawSprite(shadowSmall,
					relativeX + fighters.playerFighter.posX - 18 - 16,
					relativeY + 648 - 5);
		} else {
			screen.drawSprite(shadowLarge,
					relativeX + fighters.playerFighter.posX - 12 - 12,
					relativeY + 648 - 4);
		}
		if (648 - fighters.opponentFighter.posY < 20) {
			screen.drawSprite(shadowSmall,
					relativeX + fighters.opponentFighter.posX - 18 - 16,
					relativeY + 648 - 5);
		} else {
			screen.drawSprite(shadowLarge,
					relativeX + fighters.opponentFighter.posX - 12 - 12,
					relativeY + 648 - 4);
		}
		// Walks slots 0..spriteCount-1 in ascending order, so later sprites are drawn over earlier
		// ones.
		for (int i = spriteCount; i > 0; i--) {
			ActorState spriteRef = sprites[spriteCount - i];
			// Skips sprites flagged 0x10 and those carrying both 8 and 0x100000.
			if (spriteRef != null && (spriteRef.flags & 0x10) == 0
					&& ((spriteRef.flags & 8) == 0 || (spriteRef.flags & 0x100000) == 0)) {
				int drawX = relativeX + spriteRef.posX;
				int drawY = relativeY + spriteRef.posY;
				int left = spriteRef.posX + relativeX - spriteRef.act.width;
				int right = spriteRef.posX + relativeX + spriteRef.act.width;
				int top = spriteRef.posY + relativeY - spriteRef.act.height;
				int bottom = relativeY + spriteRef.posY + spriteRef.act.height;
				// The visible bit 0x1000000 is cleared before the test so a sprite that left the
				// view does not keep last frame's mark.
				spriteRef.stateFlags &= 0xfeffffff;
				// Only sprites that reach into the visible area are drawn and marked visible.
				if (drawX >= cameraLeft && drawX <= cameraRight
						&& drawY >= cameraTop && drawY <= cameraBottom
						|| (left >= cameraLeft && left <= cameraRight || right >= cameraLeft && right <= cameraRight)
						&& (top >= cameraTop && top <= cameraBottom || bottom >= cameraTop && bottom <= cameraBottom)) {
					spriteRef.stateFlags |= 0x1000000;
					// A positive paletteIndex switches to drawSpriteLayer mode 5, passing the count
					// along.
					if (spriteRef.paletteIndex > 0) {
						drawSpriteLayer(spriteRef.act, drawX, drawY, 5, spriteRef.paletteIndex);
					} else {
						drawSpriteAt(spriteRef.act, drawX, drawY);
					}
					// Option 1 turns on the debug outlines: body box in the colour picked by
					// option 5, attack box in the one picked by option 6.
					if (GameTables.configData[1] == 1) {
						Screen.drawRectOutline(spriteRef.posX + relativeX + spriteRef.boxLeft,
								spriteRef.posY + relativeY + spriteRef.boxTop,
								spriteRef.posX + relativeX + spriteRef.boxRight,
								spriteRef.posY + relativeY + spriteRef.boxBottom,
								outlineColors[GameTables.configData[5]]);
						Screen.drawRectOutline(spriteRef.hitLeft + relativeX + spriteRef.posX,
								spriteRef.hitTop + relativeY + spriteRef.posY,
								spriteRef.hitRight + relativeX + spriteRef.posX,
								spriteRef.hitBottom + relativeY + spriteRef.posY,
								outlineColors[GameTables.configData[6]]);
					}
				}
			}
		}

		// Effects drawn in front of the fighters.
		drawEffects(shakeX, offsetY, 0);

		// HUD: health and guard bars for both fighters.
		BitmapWrapper[] guardIconFrames = new BitmapWrapper[3];
		// The three frames of one blinking icon; animTick % 9 / 3 below shows each frame for three
		// ticks in turn.
		for (int d = 0; d < 3; d++) {
			guardIconFrames[d] = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 241 + d);
		}
		imageBank.drawImage(ImageRenderer.bigImageThreshold + 230, 0, 0);
		ActorState playerRef = sprites[0];
		BitmapWrapper hpBar = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 232);
		if (hpBar != null) {
			// The crop grows with health from the bar's right end; e.g. width 100 at half health
			// gives cropX 50, source from 50 and destination x 93, so the shown part starts
			// further right as health drops.
			float hpFrac = (float) playerRef.health / (float) playerRef.maxHealth;
			int cropX = (int) (hpBar.getWidth() * hpFrac);
			int cropY = hpBar.getHeight();
			screen.drawSpriteRegion(hpBar,
					hpBar.getWidth() - cropX, 0,
					hpBar.getWidth(), cropY,
					hpBar.getWidth() + 43 - cropX, 22);
		}
		BitmapWrapper guardBar = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 234);
		if (guardBar != null) {
			// The left guard bar is cut from its left side, so it shortens toward the left edge at
			// x 82.
			float guardFrac = (float) playerRef.power / (float) playerRef.maxPower;
			int cropX = (int) (guardBar.getWidth() * guardFrac);
			int cropY = guardBar.getHeight();
			screen.drawSpriteRegion(guardBar,
					0, 0,
					cropX, cropY,
					82, 39);
		}
		// Three guard icons, lit when guard >= (maxGuard / 3) * (k + 1).
		int guardStep = playerRef.maxPower / 3;
		BitmapWrapper guardStepIcon = guardIconFrames[animTick % 9 / 3];
		if (guardStepIcon != null) {
			for (int k = 0; k < 3; k++) {
				if (playerRef.power >= guardStep * (k + 1)) {
					screen.drawSprite(guardStepIcon,
							k * 43 + 75,
							29);
				}
			}
		}
		// ---- Right-side HP / guard (mirror) ----
		ActorState enemyRef = sprites[1];
		BitmapWrapper barEnemyHp = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 233);
		if (barEnemyHp != null) {
			// The right health bar keeps its left end at x 264 and shortens from the right.
			float hpFrac = (float) enemyRef.health / (float) enemyRef.maxHealth;
			int cropX = (int) (barEnemyHp.getWidth() * hpFrac);
			int cropY = barEnemyHp.getHeight();
			screen.drawSpriteRegion(barEnemyHp,
					0, 0, cropX, cropY,
					264, 22);
		}
		BitmapWrapper guardBarEnemy = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 235);
		if (guardBarEnemy != null) {
			// guardFrac here is the empty fraction, e.g. guard 30 of 90 and width 100 give cropX
			// 66; source and destination both skip the first 66 pixels, so the bar drains from its
			// left end.
			float guardFrac = 1.0f - (float) enemyRef.power / (float) enemyRef.maxPower;
			int cropX = (int) (guardBarEnemy.getWidth() * guardFrac);
			int cropY = guardBarEnemy.getHeight();
			screen.drawSpriteRegion(guardBarEnemy,
					cropX, 0, guardBarEnemy.getWidth(), cropY,
					cropX + 264, 39);
		}
		int guardStepRight = enemyRef.maxPower / 3;
		BitmapWrapper guardStepIconEnemy = guardIconFrames[animTick % 9 / 3];
		if (guardStepIconEnemy != null) {
			// Right-side icons run leftward from x 386 in 43-pixel steps, mirroring the left ones
			// at 75, 118, 161.
			for (int k = 0; k < 3; k++) {
				if (enemyRef.power >= guardStepRight * (k + 1)) {
					screen.drawSpriteTransformed(guardStepIconEnemy,
							0, 0,
							guardStepIconEnemy.getWidth(), guardStepIconEnemy.getHeight(),
							386 - k * 43, 29,
							1);
				}
			}
		}
		imageBank.drawImage(ImageRenderer.bigImageThreshold + 231, 3, 12);

		// Portraits; a fighter with a hit count shows the alternate portrait.
		int playerPortraitIdx = ImageRenderer.bigImageThreshold + 130 + fighters.playerFighter.portraitIndex;
		if (fighters.playerFighter.paletteIndex > 0) playerPortraitIdx = ImageRenderer.bigImageThreshold + 140 + fighters.playerFighter.portraitIndex;
		BitmapWrapper playerPortrait = ImageRenderer.getImage(playerPortraitIdx);
		if (playerPortrait != null) {
			screen.drawSpriteTransformed(playerPortrait,
					0, 0, playerPortrait.getWidth(), playerPortrait.getHeight(),
					5, 20,
					1);
		}
		int enemyPortraitIdx = ImageRenderer.bigImageThreshold + 130 + fighters.opponentFighter.portraitIndex;
		if (fighters.opponentFighter.paletteIndex > 0) enemyPortraitIdx = ImageRenderer.bigImageThreshold + 140 + fighters.opponentFighter.portraitIndex;
		BitmapWrapper enemyPortrait = ImageRenderer.getImage(enemyPortraitIdx);
		if (enemyPortrait != null) {
			screen.drawSpriteTransformed(enemyPortrait,
					0, 0, enemyPortrait.getWidth(), enemyPortrait.getHeight(),
					433, 20,
					0);
		}
		// Hit marks next to the portraits.
		BitmapWrapper[] hitMarkFrames = new BitmapWrapper[3];
		for (int d = 0; d < 3; d++) {
			hitMarkFrames[d] = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 245 + d);
		}
		BitmapWrapper hitMarkGlyph = hitMarkFrames[animTick % 9 / 3];
		// wins above 0 shows one mark per side; exactly 2 adds a second mark 22 pixels further
		// right.
		if (fighters.playerFighter.wins > 0) screen.drawSprite(hitMarkGlyph, 170, 46);
		if (fighters.playerFighter.wins == 2) screen.drawSprite(hitMarkGlyph, 192, 46);
		if (fighters.opponentFighter.wins > 0) screen.drawSprite(hitMarkGlyph, 256, 46);
		if (fighters.opponentFighter.wins == 2) screen.drawSprite(hitMarkGlyph, 278, 46);

		drawNumber(221, 21, roundClock[1], 20, 2);
		drawNumber(123, 5, fighters.playerFighter.score, 19, 7);
		drawNumber(264, 5, fighters.opponentFighter.score, 19, 7);

		// Fighter names, centred over a 120-pixel slot.
		BitmapWrapper heroName = ImageRenderer.getImage(fighters.playerFighter.portraitIndex + 70);
		if (heroName != null) {
			// Centres within a 120-pixel slot, e.g. a name 80 wide starts at x 20; the right name
			// uses the last 120 pixels of the screen.
			screen.drawSprite(heroName, (120 - heroName.getWidth()) / 2,
					5);
		}
		BitmapWrapper enemyName = ImageRenderer.getImage(fighters.opponentFighter.portraitIndex + 70);
		if (enemyName != null) {
			screen.drawSprite(enemyName,
					screenWidth - 120
							+ (120 - enemyName.getWidth()) / 2,
					5);
		}
		// Combo timers run down each frame; an expired timer resets the combo.
		fighters.playerFighter.comboTimer--;
		if (fighters.playerFighter.comboTimer <= 0) {
			fighters.playerFighter.comboCount = 0;
		}
		fighters.opponentFighter.comboTimer--;
		if (fighters.opponentFighter.comboTimer <= 0) {
			fighters.opponentFighter.comboCount = 0;
		}
		// Combo label and count for each fighter.
		BitmapWrapper comboLabel = ImageRenderer.getImage(31);
		// A combo is shown only from the second hit and only while its timer is still running.
		if (fighters.playerFighter.comboCount > 1 && fighters.playerFighter.comboTimer > 0) {
			screen.drawSprite(comboLabel, 3, 60);
			drawNumber(72, 60,
					fighters.playerFighter.comboCount, 16, 2);
		}
		if (fighters.opponentFighter.comboCount > 1 && fighters.opponentFighter.comboTimer > 0) {
			screen.drawSprite(comboLabel, Screen.designWidth - 40 - 84, 60);
			drawNumber(Screen.designWidth - 40, 60,
					fighters.opponentFighter.comboCount, 16, 2);
		}
	}

	/**
	 * Only delegates to clearEffects.
	 */
	private void resetEffects() {
		clearEffects();
	}

	/**
	 * Drops each effect's act and owner references as well as the slot, then empties the list.
	 */
	private void clearEffects() {
		for (int i = 63; i >= 0; i--) {
			if (effects[i] != null) {
				effects[i].act = null;
				effects[i].owner = null;
			}
			effects[i] = null;
		}
		effectCount = 0;
	}

	/**
	 * When all 64 slots are used the effect is discarded and listChanged stays as it was.
	 */
	private void addEffect(SpriteState effect) {
		if (effectCount >= 64) {
			return;
		}
		effects[effectCount] = effect;
		effectCount++;
		listChanged = true;
	}

	// The low five bits of type select the effect kind: 0, 10 (hit spark) or 26 (copy of the owner's animation).
	private void spawnEffect(ActorState owner, int bankId, int animId, int type, int x, int y) {
		// Any other kind allocates an effect but adds nothing.
		int kind = type & 0x1f;
		SpriteState effect = new SpriteState();
		effect.act = new ActState();
		if (kind == 0) {
			effect.owner = owner;
			effect.act.actGroup = bankId;
			effect.act.subAct = animId;
			actionPlayer.runAction(effect.act, null);
			effect.x = x;
			// Kind 0 sits lower than y by half the owner's width.
			effect.y = y + (owner.act.width >> 1);
			effect.depth = 0;
			effect.dx = 0;
			effect.dy = 0;
			effect.accelX = 0;
			effect.accelY = 0;
			effect.life = 99;
			effect.flags = 4114;
			effect.damage = 0;
			effect.knockback = 0;
			addEffect(effect);
		} else if (kind == 10) {
			effect.owner = owner;
			effect.act.actGroup = bankId;
			// Adds the owner's facing bit, so a spark has one animation per direction.
			effect.act.subAct = animId + (owner.facing & 1);
			actionPlayer.runActionWithBox(effect.act, effect);
			effect.x = x;
			effect.y = y;
			effect.depth = 0;
			effect.dy = 0;
			effect.accelX = 0;
			effect.accelY = 0;
			effect.life = 99;
			effect.flags = 267;
			effect.damage = 0;
			effect.knockback = 0;
			addEffect(effect);
		} else if (kind == 26) {
			// Kind 26 starts on the owner's current animation frame and position.
			effect.owner = owner;
			effect.act.actGroup = owner.act.actGroup;
			effect.act.subAct = owner.act.subAct;
			effect.act.holdCounter = owner.act.holdCounter;
			effect.act.holdFrames = owner.act.holdFrames;
			effect.act.scriptPos = owner.act.scriptPos;
			effect.x = owner.posX;
			effect.y = owner.posY;
			effect.depth = 0;
			effect.dx = 0;
			effect.dy = 0;
			effect.accelX = 0;
			effect.accelY = 0;
			effect.life = 99;
			effect.flags = 135187;
			effect.damage = 0;
			effect.knockback = 0;
			addEffect(effect);
		}
	}

	/**
	 * Runs from the top index down, so effects spawned during the pass land above i and are first
	 * handled next call.
	 */
	private void updateEffects() {
		if (effectCount <= 0) {
			return;
		}
		SpriteState[] effects = this.effects;
		for (int i = effectCount - 1; i >= 0; i--) {
			SpriteState effect = effects[i];
			// During the cinematic pause only flagged effects keep running.
			if (cinematic) {
				// Paused effects are skipped whole, so they neither age nor hit anything.
				if ((effect.flags & 0x200000) == 0) {
					continue;
				}
				if (cinematicDuration <= 0) {
					effect.flags &= ~0x200000;
				}
			}
			effect.life--;
			int kind = effects[i].flags & 0x1f;
			// Only effects with a non-empty hit box take part in collisions.
			if (effect.hitLeft != 0 || effect.hitTop != 0 || effect.hitRight != 0 || effect.hitBottom != 0) {
				int hitIndex = -1;
				if (effect != null) {
					int left = effect.x + effect.hitLeft;
					int top = effect.y + effect.hitTop;
					int right = effect.x + effect.hitRight;
					int bottom = effect.y + effect.hitBottom;
					// The highest-index matching sprite wins. Flag 0x200 on the effect picks its
					// side: set, it skips targets with flag 1; clear, it skips targets with flag
					// 2.
					for (int j = spriteCount - 1; j >= 0; j--) {
						ActorState target = sprites[j];
						if (((effect.flags & 0x200) == 0 || (target.flags & 1) == 0)
								&& ((effect.flags & 0x200) != 0 || (target.flags & 2) == 0)
								&& (target.stateFlags & 0x90000) == 0 && (target.flags & 0x900010) == 0
								&& overlapsSprite(left, top, right, bottom, target)) {
							hitIndex = j;
							break;
						}
					}
				}
				if (hitIndex >= 0) {
					ActorState target = sprites[hitIndex];
					int facing = target.facing & 1;
					int damage = effect.damage;
					if (fighters.opponentFighter == effect.owner) {
						if (comboMultiplier == 2) {
							damage = (int) (damage * 1.2F);
						} else if (comboMultiplier == 3) {
							damage = (int) (damage * 1.3F);
						} else if (comboMultiplier >= 4) {
							damage = (int) (damage * 1.4F);
						}
					}
					// Targets flagged 0x8000000 take damage divided by option 14 and play sound 28
					// instead of 29; 0x4000000 cancels the damage entirely.
					if ((target.flags & 0x8000000) != 0) {
						damage /= GameTables.configData[14];
						soundPlayer.playEffect(28);
					} else {
						soundPlayer.playEffect(29);
					}
					if ((target.flags & 0x4000000) != 0) {
						damage = 0;
					}
					if ((target.flags & 0x8000000) == 0) {
						addBonus(effect.owner, effect.moveId);
					}
					adjustMeter(target, -damage);
					if ((effect.moveId & 0xfe) != 20) {
						addPower(effect.owner, effect.moveId);
					}
					// A finishing hit in rounds 0 or 1 starts the mode-1 flash for option 22
					// frames and clears 0x8000000, so the reaction below plays as well.
					if (target.health <= 0 && gameMode < 2) {
						effect.act.flags |= 0x80;
						target.flags &= 0xf7ffffff;
						flashMode = 1;
						cinematicDuration = GameTables.configData[22];
					}
					// Targets carrying 0x4000000 or 0x8000000 keep their current animation; others
					// get animation facing+28 on the floor, or facing+32 with 0x80000000 and
					// 0x400000 (read by resetFighter) when airborne or finished.
					if ((target.flags & 0xc000000) == 0) {
						if ((effect.act.flags & 0x80) == 0 && target.posY >= 648) {
							target.act.subAct = facing + 28;
						} else {
							target.act.subAct = facing + 32;
							target.flags |= 0x80000000;
							target.flags &= ~0x60000;
							target.flags |= 0x400000;
						}
						target.flags &= ~0x60000;
						actionPlayer.runAction(target.act, target);
						target.flags |= 0x800000;
						// The combo grows only while the owner's timer still runs or from a count
						// of 0, and each counted hit restarts the timer at option 23 and may raise
						// maxCombo.
						if (effect.owner.comboTimer > 0 || effect.owner.comboCount == 0) {
							effect.owner.comboTimer = GameTables.configData[23];
							effect.owner.comboCount++;
							if (effect.owner.comboCount > effect.owner.maxCombo) {
								effect.owner.maxCombo = effect.owner.comboCount;
							}
						}
					}
					// Hit spark on the edge of the hit box that faces the target.
					short edgeX = effect.hitRight;
					if (effect.x > target.posX) {
						edgeX = effect.hitLeft;
					}
					int sparkY = effect.y + effect.hitTop + Math.abs(effect.hitBottom - effect.hitTop) / 2;
					if ((target.flags & 0x8000000) == 0) {
						if ((effect.moveId & 0xfe) != 20) {
							spawnEffect(effect.owner, 12, 0, 10, effect.x + edgeX, sparkY);
						} else {
							spawnEffect(effect.owner, 12, 6, 10, effect.x + edgeX, sparkY);
						}
					} else {
						spawnEffect(effect.owner, 12, 4, 10, effect.x + edgeX, sparkY);
					}
					// spawnEffect appends, so effectCount - 1 is the spark just created; 0x800
					// lets it end when its animation sets bit 1 of act.flags.
					this.effects[effectCount - 1].flags |= 0x800;
					if (GameTables.itemData[effect.owner.act.itemId][6] >= 0) {
						spawnEffect(effect.owner, GameTables.itemData[effect.owner.act.itemId][0],
								GameTables.itemData[effect.owner.act.itemId][6], 10, effect.x, effect.y);
						this.effects[effectCount - 1].flags |= 0x800;
					}
					// Unless 0x4000000 protects it, the hit cancels the target's queued move.
					if ((target.flags & 0x4000000) == 0) {
						target.target = null;
						target.flags &= ~0x10000;
						target.actionDelay = 0;
						target.knockTimer = 0;
					}
					// Pushes targets in animation 28/29 or flagged 0x8000000 by option 20,
					// rightward for facing 0 and leftward otherwise, limited by clampMove.
					if ((target.act.subAct & 0xfe) == 28 || (target.flags & 0x8000000) != 0) {
						int push = clampMove(target, target.facing == 0 ? GameTables.configData[20] : -GameTables.configData[20]);
						target.posX += push;
					}
					// Life 0 skips the movement step, and the compaction pass below removes the
					// effect this same call.
					effect.life = 0;
				} else {
					// Two opposing waves that touch cancel each other.
					for (int j = effectCount - 1; j >= 0; j--) {
						SpriteState other = this.effects[j];
						// Exactly one of the two effects must carry 0x200, so only effects from
						// opposite sides cancel.
						if (effect != other && other.life > 0
								&& (other.hitLeft != 0 || other.hitBottom != 0 || other.hitRight != 0 || other.hitBottom != 0)
								&& ((other.flags & 0x200) == 0 || (effect.flags & 0x200) == 0)
								&& ((other.flags & 0x200) != 0 || (effect.flags & 0x200) != 0)) {
							int otherLeft = other.x + other.hitLeft;
							int otherTop = other.y + other.hitTop;
							int otherRight = other.x + other.hitRight;
							int otherBottom = other.y + other.hitBottom;
							int left = effect.x + effect.hitLeft;
							int top = effect.y + effect.hitTop;
							int right = effect.x + effect.hitRight;
							int bottom = effect.y + effect.hitBottom;
							// Boxes that only share an edge do not count as touching.
							if (!(right <= otherLeft || bottom <= otherTop || left >= otherRight || top >= otherBottom)) {
								Log.d("touch", "touchs wave");
								effect.life = 0;
								other.life = 0;
								if (GameTables.itemData[effect.owner.act.itemId][6] >= 0) {
									spawnEffect(effect.owner, GameTables.itemData[effect.owner.act.itemId][0],
											GameTables.itemData[effect.owner.act.itemId][6], 10, effect.x, effect.y);
									this.effects[effectCount - 1].flags |= 0x800;
								}
								if (GameTables.itemData[other.owner.act.itemId][6] >= 0) {
									spawnEffect(other.owner, GameTables.itemData[other.owner.act.itemId][0],
											GameTables.itemData[other.owner.act.itemId][6], 10, other.x, other.y);
									this.effects[effectCount - 1].flags |= 0x800;
								}
								break;
							}
						}
					}
				}
			}
			// Effects marked 0x800 end once bit 1 of their act.flags is set.
			if ((effect.flags & 0x800) != 0 && (effect.act.flags & 1) != 0) {
				effect.life = -1;
			}
			if (effect.life > 0) {
				// Kind 1 follows its owner, kind 2 moves by dx/dy, and kind 11 moves by dx/dy
				// until it leaves the stage.
				if (kind != 11) {
					switch (kind) {
						case 1:
							effect.x = effect.owner.posX;
							effect.y = effect.owner.posY;
							continue;
						case 2:
							effect.x += effect.dx;
							effect.y += effect.dy;
							continue;
						case 3:
							// Kind 3 never ages; it ends through the break below, which falls
							// through to life -1, once bit 0 of fighters.state is clear.
							effect.y = effect.dy + (animTick & 1);
							effect.life++;
							if ((fighters.state & 1) == 0) {
								fighters.state &= ~3;
								break;
							}
							continue;
						default:
							continue;
					}
				} else {
					// Projectiles end once they leave the stage.
					effect.x += effect.dx;
					effect.y += effect.dy;
					// The effect survives while its width-wide extent overlaps x 0..960.
					if (effect.x + effect.act.width >= 0 && effect.x - effect.act.width <= 960) {
						continue;
					}
				}
				effect.life = -1;
			}
		}
		// Remove finished effects by moving the last one into their slot.
		for (int i = 0; i < effectCount; i++) {
			if (this.effects[i].life <= 0) {
				this.effects[i].act = null;
				this.effects[i].owner = null;
				this.effects[i] = null;
				this.effects[i] = this.effects[effectCount - 1];
				i--;
				effectCount--;
				listChanged = true;
			}
		}
	}

	// Layer 1 draws the effects flagged 0x20000 (behind the fighters), layer 0 the rest.
	private void drawEffects(int offsetX, int offsetY, int layer) {
		SpriteState[] effects = this.effects;
		int relativeX = offsetX - camera.cameraX;
		int relativeY = offsetY - camera.cameraY;
		for (int i = effectCount - 1; i >= 0; i--) {
			SpriteState effect = effects[i];
			if (effect != null) {
				if (layer == 1) {
					if ((effect.flags & 0x20000) == 0) {
						continue;
					}
					// Behind-layer effects are always drawn with mode 4 and their animation never
					// advances here.
					effect.drawMode = 4;
				} else if ((effect.flags & 0x20000) != 0) {
					continue;
				}
				// Effects flagged 0x2000 are skipped when drawing.
				if ((effect.flags & 0x2000) == 0) {
					int drawX = effect.x + relativeX;
					int drawY = effect.y + relativeY;
					if ((0x20000 & effect.flags) == 0) {
						// Animation advances while drawing, so an effect that is not drawn does
						// not animate; during the cinematic pause only 0x200000 effects move on.
						if (!cinematic) {
							actionPlayer.runActionWithBox(effect.act, effect);
						} else if ((effect.flags & 0x200000) != 0) {
							actionPlayer.runActionWithBox(effect.act, effect);
						}
					}
					// drawMode takes precedence over tint; with neither the plain sprite is drawn.
					if (effect.drawMode > 0) {
						drawSpriteLayer(effect.act, drawX, drawY, effect.drawMode, 0);
					} else if (effect.tint > 0) {
						drawSpriteWithMode(effect.act, drawX, drawY, effect.tint);
					} else {
						drawSpriteAt(effect.act, drawX, drawY);
					}
					if (GameTables.configData[1] == 1) {
						Screen.drawRectOutline(effect.hitLeft + drawX, effect.hitTop + drawY,
								drawX + effect.hitRight, drawY + effect.hitBottom, outlineColors[GameTables.configData[5]]);
					}
				}
			}
		}
	}

	/**
	 * Returns the highest-index effect whose hit box overlaps the actor's body box, or -1 when
	 * none does or the actor carries stateFlags 0x10000.
	 */
	private int findHittingEffect(ActorState actor) {
		if ((actor.stateFlags & 0x10000) != 0) {
			return -1;
		}
		SpriteState[] effects = this.effects;
		for (int i = effectCount - 1; i >= 0; i--) {
			SpriteState effect = effects[i];
			if ((effect.hitLeft != 0 || effect.hitBottom != 0 || effect.hitRight != 0 || effect.hitBottom != 0)
					&& overlapsSprite(effect.x + effect.hitLeft, effect.y + effect.hitTop,
							effect.x + effect.hitRight, effect.y + effect.hitBottom, actor)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Also clears both fighter references, so drawFrame returns right after clearing the screen
	 * until they are set again.
	 */
	private void clearSprites() {
		for (int i = 127; i >= 0; i--) {
			sprites[i] = null;
		}
		fighters.opponentFighter = null;
		fighters.playerFighter = null;
		spriteCount = 0;
	}

	/**
	 * Half-open test: e.g. a body from x 80 to 120 does not meet a rectangle starting at x1 120.
	 */
	private static boolean overlapsSprite(int x1, int y1, int x2, int y2, ActorState fighter) {
		int left = fighter.posX + fighter.boxLeft;
		int top = fighter.posY + fighter.boxTop;
		int right = fighter.posX + fighter.boxRight;
		int bottom = fighter.posY + fighter.boxBottom;
		if (right <= x1) {
			return false;
		}
		if (bottom <= y1) {
			return false;
		}
		if (left >= x2) {
			return false;
		}
		return top < y2;
	}

	/**
	 * Tests the fighter's anchor point only; a point on an edge counts as outside.
	 */
	private static boolean isInsideRect(int x1, int y1, int x2, int y2, ActorState fighter) {
		int x = fighter.posX;
		int y = fighter.posY;
		return x > x1 && y > y1 && x < x2 && y < y2;
	}

	// Stops a downward move at the floor line (648).
	private static int clampToFloor(ActorState fighter, int dy) {
		// Upward and zero moves pass through; e.g. y 640 with dy 12 would reach 652, so y is set
		// to 648 and 0 is returned.
		if (dy > 0 && fighter.posY + dy > 648) {
			dy = 0;
			fighter.posY = 648;
		}
		return dy;
	}
    /*
    * Holds the round state of a two-fighter game: the actor table, the effect table, the camera, and
    * the sound and sprite players shared by every instance. spawnFighter builds an ActorState from
    * one row of GameTables.actorData, registers it as fighters.playerFighter when flag bit 1 is set and as
    * opponentFighter otherwise, then runs its first action. During play, updateMovement and advanceFighter
    * move a fighter, and setAction, setBlockPose and startJump start poses. resolveHits then
    * tests the attacker's hit box against the other sprites and applies damage, reaction poses,
    * effects and push-back. Each pose is selected by writing an even base plus the facing bit into
    * state.subAct and then running the action through actionPlayer.
    */
	public static String portalUrl = "http://android.studio.example/?game_content_id=86010&op=" + GameActivity.operatorId;
	/**
	 * These hold the direction input for playerFighter and opponentFighter. In updateMovement, 1 moves forward and
	 * 2 moves back. setBlockPose lets playerFighter block only when guardState is 2.
	 */
	int guardState, blockState;

	// Limits a horizontal step so that the actor stays within the visible area.
	private int clampMove(ActorState actor, int delta) {
		// A step that would cross either screen edge is refused whole, not shortened. For example,
		// with cameraX 100, posX 105 and delta -8, screenX is 5 and 5 - 8 < 0, so the method
		// returns 0 and posX stays put.
		int screenX = actor.posX - camera.cameraX;
		int result = 0;
		if (delta < 0) {
			if (screenX + delta < 0) {
				// Snaps the actor back to the edge only if it is already outside the screen.
				if (screenX < 0)
					actor.posX = camera.cameraX;
				return result;
			}
		} else if (delta > 0 && screenX + delta > Screen.designWidth) {
			if (screenX > Screen.designWidth)
				actor.posX = Screen.designWidth + camera.cameraX;
			return result;
		}
		result = delta;
		return result;
	}

	/**
	 * Returns the slot index of the new actor.
	 */
	private int spawnFighter(int id, int flags) {
		var s = sprites[spriteCount] = new ActorState();
		ActionPlayer.resetAction(s.act);
		s.spriteId = (short) id;
		s.active = 1;
		// index picks the fighter's row in damageData and its entry in the hit and block sound tables.
		s.index = (byte) (id - 1);
		s.flags = flags;
		if ((s.flags & 1) != 0)
			s.facing = 1;
		else
			s.facing = 0;

		// slower speed settings give a longer frame timer
		int speedBonus = 5;
		// Speed 1 adds 4, 2 adds 2, 3 adds 1 and 4 or more adds 0; any other value keeps 5. With
		// actorData[id][14] = 6 at speed 2, the timer becomes 8.
		if (comboMultiplier == 1)
			speedBonus = 4;
		else if (comboMultiplier == 2)
			speedBonus = 2;
		else if (comboMultiplier == 3)
			speedBonus = 1;
		else if (comboMultiplier >= 4)
			speedBonus = 0;

		s.act.actGroup = GameTables.actorData[id][11];
		s.act.subAct = 0;
		s.paletteIndex = (byte) GameTables.actorData[id][13];
		s.aiDelay = s.aiInterval = (byte) (GameTables.actorData[id][14] + speedBonus);
		s.moveStep = (byte) (GameTables.actorData[id][10] * 2);
		s.guardChance = (byte) GameTables.actorData[id][12];
		s.lifeFrames = 0;

		// During the intro, the start x is pulled in from 340 or 620 by the sprite's introData
		// offset. Otherwise the fixed positions are used.
		if (roundsPlayed == 0) {
			if ((s.flags & 1) != 0)
				s.posX = 340 - GameTables.introData[GameTables.actorData[id][16]][1];
			else
				s.posX = 620 + GameTables.introData[GameTables.actorData[id][16]][1];
			s.posY = (short) ((camera.halfTileSize * 0x51) + GameTables.introData[GameTables.actorData[id][16]][2]);
		} else {
			if ((s.flags & 1) != 0)
				s.posX = 340;
			else
				s.posX = 620;
			s.posY = (short) ((camera.halfTileSize * 0x51));
		}

		s.health = s.maxHealth = GameTables.actorData[id][0];
		s.portraitIndex = (byte) GameTables.actorData[id][15];
		s.jumpHeight = GameTables.actorData[id][7] * camera.halfTileSize * 2;
		s.airHeight = 0;
		s.jumpSpeedX = GameTables.actorData[id][8] * 2;
		s.jumpSpeedY = GameTables.actorData[id][9] * 2;
		s.power = 0;
		s.maxPower = GameTables.actorData[id][24];
		s.scriptId = (byte) GameTables.actorData[id][26];

		if (roundsPlayed == 0) {
			s.act.subAct = GameTables.introData[GameTables.actorData[id][16]][0];
		}
		// Pose ids are an even base plus the facing bit; the rest of the class follows the same
		// rule.
		s.act.subAct += s.facing;

		// Without state flag 4, the body box is centred on posX, width wide, and runs from height
		// above the feet down to the feet.
		if ((s.act.flags & 4) == 0) {
			s.boxLeft = -(s.act.width >> 1);
			s.boxTop = -s.act.height;
			s.boxRight = s.act.width >> 1;
			s.boxBottom = 0;
		}
		// A later spawn on the same side replaces the earlier registration.
		if ((s.flags & 1) != 0)
			fighters.playerFighter = s;
		else
			fighters.opponentFighter = s;

		actionPlayer.runAction(s.act, s);

		// State flag 0x40 makes advanceFighter return false for this fighter.
		if (roundsPlayed == 0) {
			s.flags |= 0x40;
			s.act.flags |= 0x40;
		}

		spriteCount++;

		return spriteCount - 1;
	}

	/**
	 * The call is ignored while a knockdown timer runs or while any of bits 0x460000 is set.
	 */
	private static void startJump(ActorState s, int height, int dir) {
		if (s.knockTimer > 0)
			return;
		if ((s.flags & 0x460000) != 0)
			return;
		s.knockTimer = 3;
		// Clears 0x480000 and then sets 0x40000, so repeat calls stop at the check above until
		// that bit is cleared. height is stored in jumpHeight, with airHeight restarted.
		s.flags &= Engine.invert(0x480000);
		s.jumpDirection = dir;
		s.flags |= 0x40000;
		s.airHeight = 0;
		s.jumpHeight = height;

		s.act.subAct = 10 + (s.facing & 1);

		soundPlayer.playEffect(20);
	}

	private boolean advanceFighter(ActorState s) {
		if ((s.act.flags & 0x40) != 0)
			return false;

		// A pending hit overrides the normal step. Otherwise the step is moveStep plus fallBoost.
		int move = s.pendingHit == 0 ? (s.moveStep + s.fallBoost) : s.pendingHit;

		move = clampToFloor(s, move);

		// A step of zero or less ends any motion in progress (bit 0x400000) through resetFighter.
		if (move <= 0) {
			if ((s.flags & 0x400000) != 0)
				resetFighter(s);
			return false;
		}
		// fallBoost climbs 0, 3, 6, 9 and then stays, so later steps grow by up to 9.
		if (s.fallBoost < 9) {
			s.fallBoost += 3;
			if (s.fallBoost >= 9)
				s.fallBoost = 9;
		}

		s.flags |= 0x400000;

		// move equals moveStep on the first step, while fallBoost was still 0, unless
		// clampToFloor changed it.
		if (move == s.moveStep && ((s.flags & 1) != 0) && (s.flags & 8) == 0 && (s.flags & 0x10000) == 0) {
			s.act.subAct = 10 + (s.facing & 1);
		}

		s.posY += move;

		return true;
	}

	private void resetFighter(ActorState s) {
		s.pendingHit = 0;
		s.fallBoost = 0;
		s.flags &= Engine.invert(0x400000);
		s.hitBottom = s.hitRight = s.hitTop = s.hitLeft = 0;

		// Bit 0x80000000 is set by resolveHits on a lethal hit. Here it picks pose 36 and effect
		// bit 1 if hp is gone, or pose 34 otherwise, and then the bit is cleared.
		if ((s.flags & 0x80000000) != 0) {
			s.flags |= 0x40000000;

			if (s.health <= 0 && gameMode < 2) {
				s.act.subAct = 36 + (s.facing & 1);

				s.stateFlags |= 1;
			} else {
				s.act.subAct = 34 + (s.facing & 1);
			}

			s.flags &= 0x7fffffff;
		} else {
			s.act.subAct = 0 + (s.facing & 1);
			s.flags &= ~0x800000;
		}
		s.actionState = 0;
		s.flags &= ~0x10000;
	}

	private void setBlockPose(ActorState s) {
		// opponentFighter always takes the block pose. playerFighter needs guardState 2 and either opponentFighter busy
		// with an action or an effect without bit 0x200 whose frameIndex is above 0.
		if ((s.flags & 1) != 0) {
			if (guardState != 2)
				return;
			if ((fighters.opponentFighter.flags & 0x10000) == 0) {
				boolean hasMovingEnemyEffect = false;
				for (int k = 0; k < effectCount; k++) {
					if ((effects[k].flags & 0x200) == 0 && effects[k].damage > 0) {
						hasMovingEnemyEffect = true;
						break;
					}
				}
				if (!hasMovingEnemyEffect)
					return;
			}
		}

		s.act.subAct = 8 + (1 & s.facing);
		// Bit 0x8000000 makes resolveHits divide damage by configData[14] and skip the hit reaction.
		s.flags |= 0x8000000;
	}

	private void updateMovement(ActorState s) {
		if (roundResult > 0) {
			s.act.subAct = 0 + (1 & s.facing);
			s.flags &= ~0x80000;
			s.slideCount = 0;
			s.velocity = 0;
			return;
		}

		int dir = 0;

		if ((s.flags & 1) != 0)
			dir = guardState;
		else
			dir = blockState;
		if (dir == 1) {
			{
				// facing 1 moves toward positive x.
				if (s.facing == 1) {
					s.velocity = (byte) s.moveStep;
				} else if (s.facing == 0) {
					s.velocity = -(byte) s.moveStep;
				}

				s.act.subAct = 2 + (s.facing & 1);

				// when the fighters are close, moving forward pushes the opponent
				if (java.lang.Math.abs(fighters.opponentFighter.posX - fighters.playerFighter.posX) <= 40) {
					if ((s.flags & 1) != 0) {
						// The push happens only if the opponent's posY is not more than half the
						// mover's height above the mover.
						if (fighters.opponentFighter.posY >= (s.posY) - (s.act.height / 2)) {
							if (s.posX < fighters.opponentFighter.posX) {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = 1;
								s.velocity = clampMove(fighters.opponentFighter, s.velocity);
								fighters.opponentFighter.posX += s.velocity;
							} else {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = -1;
								s.velocity = clampMove(fighters.opponentFighter, s.velocity);
								fighters.opponentFighter.posX += s.velocity;
							}
						}
					} else {
						if (fighters.playerFighter.posY >= (s.posY) - (s.act.height / 2)) {
							if (s.posX < fighters.playerFighter.posX) {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = 1;
								s.velocity = clampMove(fighters.playerFighter, s.velocity);
								fighters.playerFighter.posX += s.velocity;
							} else {
								s.velocity /= 2;
								if (s.velocity == 0)
									s.velocity = -1;
								s.velocity = clampMove(fighters.playerFighter, s.velocity);
								fighters.playerFighter.posX += s.velocity;
							}
						}
					}
				}

				s.posX += s.velocity;
				s.flags |= 0x80000;

				return;
			}
		} else if (dir == 2) {
			if (s.facing == 1) {
				s.velocity = -(byte) s.moveStep;
			} else if (s.facing == 0) {
				s.velocity = (byte) s.moveStep;
			}
			s.act.subAct = 4 + (s.facing & 1);

			// Backing off is clamped to the screen, but a forward step without a push is not.
			s.velocity = clampMove(s, s.velocity);
			s.posX += s.velocity;
			s.flags |= 0x80000;
			return;
		}
		s.act.subAct = 0 + (1 & s.facing);
		s.flags &= ~0x80000;
	}

	private void setAction(ActorState s, int action) {
		// Bit 0x10000 marks an action in progress and blocks new ones until resetFighter or
		// resolveHits clears it.
		if ((s.flags & 0x10000) != 0)
			return;
		if (action == 20) {
			// Action 20 needs a full cooldown.
			if (s.power < s.maxPower)
				return;
			if (gameMode < 2)
				s.power = 0;
			soundPlayer.playEffect(21);
		}

		s.flags |= 0x10000;
		s.actionState = action;

		ActionPlayer.resetAction(fighters.spriteParts);

		if (action == 10) {
			// If any of bits 0x460000 is set, action 10 takes pose 12 with a block sound, but only
			// after the knockdown timer has run out. Otherwise it takes pose 14.
			if ((s.flags & 0x460000) != 0) {
				if (s.knockTimer <= 0) {
					s.act.subAct = 12 + (s.facing & 1);

					soundPlayer.playEffect(airAttackSounds[s.index % 7]);
				}
			} else {
				s.act.subAct = 14 + s.facing;

				soundPlayer.playEffect(attackSounds[s.index % 7]);
			}
		} else if (action == 15) {
			// playerFighter is cancelled by any effect with bit 0x200, and opponentFighter by any effect without
			// it. The flag and actionState are then rolled back.
			int side = (s.flags & 0x1) != 0 ? 0 : 1;
			boolean isBlocking = false;
			for (int j = effectCount - 1; j >= 0; j--) {
				if (side == 0 ? (effects[j].flags & 0x200) != 0 : (effects[j].flags & 0x200) == 0) {
					isBlocking = true;
					break;
				}
			}

			if (!isBlocking)
				s.act.subAct = 16 + s.facing;
			else {
				s.actionState = 0;
				s.flags &= ~0x10000;
			}
		} else if (action == 20) {
			s.act.subAct = 20 + s.facing;
		}

		// Actions below 30 are run at once; higher ids are only stored in actionState.
		if (action < 30)
			actionPlayer.runAction(s.act, s);
	}

	private void resolveHits(ActorState attacker) {
		int n;
		n = spriteCount;

		{
			{
				int left, top, right, bottom;

				// An all-zero hit box means no attack frame, so the scan is skipped.
				if (attacker.hitLeft != 0 || attacker.hitTop != 0 || attacker.hitRight != 0 || attacker.hitBottom != 0) {
					left = attacker.posX + attacker.hitLeft;
					top = attacker.posY + attacker.hitTop;
					right = attacker.posX + attacker.hitRight;
					bottom = attacker.posY + attacker.hitBottom;

					int damage;
					damage = 0;

					int j;

					// Walks sprites[0] to sprites[n - 1] in order. The first overlapping valid target takes
					// the hit, and the loop breaks.
					for (j = n; j > 0; j--) {
						var target = sprites[n - j];

						if (target == attacker)
							continue;
						if ((target.stateFlags & 0x90000) != 0)
							continue;
						if ((attacker.flags & 0x2) != 0 && (target.flags & 0x2) != 0)
							continue;
						if ((attacker.flags & 0x1) != 0 && (target.flags & 0x1) != 0)
							continue;
						if ((target.flags & 0x10) != 0)
							continue;
						if (!overlapsSprite(left, top, right, bottom, target))
							continue;
						{
							int offset = 1 & target.facing;

							if (attacker == null || target == null || attacker == target) {
								damage = 0;
							} else {
								int k;
								final int[] attackStates = {
										14, 12, 16, 20
								};

								// Masking with 0xfe drops the facing bit, so k is the column of
								// the attack pose in damageData: 14, 12, 16 or 20.
								for (k = 0; k < 4; k++) {
									if ((attacker.act.subAct & 0xfe) == attackStates[k])
										break;
								}

								short baseDamage = GameTables.damageData[attacker.index][k];

								if (fighters.opponentFighter == attacker) {
									// Only opponentFighter's damage scales with speed, truncated: base 10
									// gives 12 at speed 2 and 13 at speed 3.
									if (comboMultiplier == 2)
										damage = (int) (baseDamage * 1.2f);
									else if (comboMultiplier == 3)
										damage = (int) (baseDamage * 1.3f);
									else if (comboMultiplier >= 4)
										damage = (int) (baseDamage * 1.4f);
									else
										damage = baseDamage;
								} else {
									damage = baseDamage;
								}
							}

							if ((target.flags & 0x8000000) != 0) {
								damage /= GameTables.configData[14];

								soundPlayer.playEffect(28);
							} else {
								soundPlayer.playEffect(29);
							}

							// addBonus counts only unblocked hits, while addPower runs for
							// every pose except 20.
							if ((target.flags & 0x8000000) == 0)
								addBonus(attacker, attacker.act.subAct);
							if ((attacker.act.subAct & 0xfe) == 20) {
							} else {
								addPower(attacker, attacker.act.subAct);
							}

							adjustMeter(target, -damage);

							// A lethal hit sets state flag 0x80 on the attacker, lifts the
							// target's block bit and starts the cinematic.
							if (target.health <= 0 && gameMode < 2) {
								attacker.act.flags |= 0x80;
								target.flags &= 0xf7ffffff;
								flashMode = 1;
								cinematicDuration = GameTables.configData[22];
							}

							if ((target.flags & 0x8000000) == 0) {
								if ((attacker.act.flags & 0x80) == 0) {
									// An unblocked target below y 648 gets pose 30 and motion bit
									// 0x400000. Otherwise it gets pose 28. A lethal hit gives pose
									// 32 and the bit that resetFighter reads.
									if (target.posY < 648) {
										target.act.subAct = offset + 30;
										target.flags &= ~0x60000;
										target.flags |= 0x400000;
									} else {
										target.act.subAct = offset + 28;
									}
								} else {
									target.act.subAct = 32 + offset;
									target.flags &= ~0x60000;
									target.flags |= 0x80000000;
									target.flags |= 0x400000;
								}

								target.flags &= ~0x60000;
								actionPlayer.runAction(target.act, target);
								target.flags |= 0x800000;
								// The combo grows on the first hit or while its timer is still
								// running, and maxCombo keeps the best count.
								if (attacker.comboTimer > 0 || attacker.comboCount == 0) {
									attacker.comboTimer = GameTables.configData[23];
									attacker.comboCount++;
									if (attacker.comboCount > attacker.maxCombo)
										attacker.maxCombo = attacker.comboCount;
								}
							}

							// The effect is placed at the hit box's edge nearest the target,
							// halfway down the box.
							int edgeX;
							if (attacker.posX < target.posX)
								edgeX = attacker.hitRight;
							else
								edgeX = attacker.hitLeft;

							if ((target.flags & 0x8000000) == 0) {
								if ((attacker.act.subAct & 0xfe) != 20) {
									spawnEffect(attacker, 0xc, 0, 10,
											attacker.posX + edgeX,
											attacker.posY + attacker.hitTop
													+ java.lang.Math.abs(attacker.hitBottom - attacker.hitTop) / 2);
								} else {
									spawnEffect(attacker, 0xc, 6, 10,
											attacker.posX + edgeX,
											attacker.posY + attacker.hitTop
													+ java.lang.Math.abs(attacker.hitBottom - attacker.hitTop) / 2);
								}
							} else {
								spawnEffect(attacker, 0xc, 4, 10,
										attacker.posX + edgeX,
										attacker.posY + attacker.hitTop
												+ java.lang.Math.abs(attacker.hitBottom - attacker.hitTop) / 2);
							}

							effects[effectCount - 1].flags |= 0x800;

							target.target = null;
							target.flags &= ~0x10000;
							target.actionDelay = 0;
							target.knockTimer = 0;
							{
								// push the target back; if it cannot move, the attacker recoils instead
								int dir;
								// facing 0 pushes the target by +configData[20] and facing 1 pushes it
								// by -configData[20]. If clampMove refuses at a screen edge, the
								// attacker moves configData[21] the other way instead.
								dir = target.facing;
								if (dir == 0)
									dir = GameTables.configData[20];
								else
									dir = -GameTables.configData[20];
								dir = clampMove(target, dir);
								target.posX += dir;
								if (dir == 0) {
									dir = attacker.facing;
									if (dir == 0)
										attacker.posX += GameTables.configData[21];
									else
										attacker.posX -= GameTables.configData[21];
								}
							}
							// Clearing the hit box means one swing lands at most once.
							attacker.hitLeft = attacker.hitTop = attacker.hitRight = attacker.hitBottom = 0;
							break;
						}
					}
				}
			}
		}

		// State flag 1 turns into actionState 100 whether or not a hit landed.
		if ((attacker.act.flags & 0x1) != 0) {
			attacker.act.flags &= Engine.invert(0x1);
			attacker.actionState = 100;
		}
	}

    /*
    * Runs one frame of fight logic for this view. updateActors walks the active actors in sprites,
    * advancing status timers, jump arcs, AI scripts, queued action states and animation-driven
    * effects. It then adjusts the two fighters held in fighters (facing, spacing, regeneration) and
    * recentres the camera. Static helpers (actionPlayer, soundPlayer, input) and static counters are
    * shared by every actor in the frame, while sprites and effects are used only up to spriteCount
    * and effectCount. A newly spawned effect is always read back as effects[effectCount - 1], so that
    * code must run right after spawnEffect.
    */
	/**
	 * A positive value is played through soundPlayer right after each actor's animation step and
	 * then reset to 0, so at most one queued sound plays per actor step.
	 */
	static int pendingSound;

	private void updateActors() {
		ActorState[] actorArray = this.sprites;

		// Iterates from the last actor down to index 0; actors with active <= 0 are skipped
		// entirely.
		for (int index = this.spriteCount - 1; index >= 0; --index) {
			ActorState actor = actorArray[index];
			if (actor.active > 0) {
				if (this.cinematic) {
					// During a cinematic, unmarked actors skip the whole update. cinematicDuration
					// is not decremented here, so the mark is cleared only once it is already at
					// or below 0.
					if ((actor.flags & 536870912) == 0) {
						continue;
					}

					if (this.cinematicDuration <= 0) {
						actor.flags &= -536870913;
					}
				}

				// A timed status: the bit clears when statusTimer counts down to 0, while a timer
				// already at 0 leaves the bit set.
				if ((actor.stateFlags & 65536) != 0) {
					if (actor.statusTimer > 0) {
						--actor.statusTimer;
						if (actor.statusTimer <= 0) {
							actor.stateFlags &= -65537;
						}
					}
				}

				// In this state airHeight is pinned to 0, and the flag is dropped once the
				// animation reports bit 1.
				if ((actor.flags & 8388608) != 0) {
					actor.airHeight = 0;
					if ((actor.act.flags & 1) != 0) {
						actor.flags &= Engine.invert(8388608);
					}

					// Knockout check. An actor with flag bit 1 looks at opponentFighter, others at
					// playerFighter. If that fighter is also down, roundResult becomes 4. Otherwise
					// the fighter's stateFlags bit 1 is set once, with roundResult 2 or 1. The bit
					// test stops this from repeating on later frames.
					if (actor.health <= 0 && this.gameMode < 2) {
						if ((actor.flags & 1) != 0) {
							if (this.fighters.opponentFighter.health <= 0) {
								this.roundResult = 4;
							} else if ((this.fighters.opponentFighter.stateFlags & 1) == 0) {
								this.fighters.opponentFighter.stateFlags |= 1;
								this.roundResult = 2;
							}
						} else if (this.fighters.playerFighter.health <= 0) {
							this.roundResult = 4;
						} else if ((this.fighters.playerFighter.stateFlags & 1) == 0) {
							this.fighters.playerFighter.stateFlags |= 1;
							this.roundResult = 1;
						}
					}
				}

				--actor.knockTimer;

				// rising or falling step of a jump
				byte moveResult;
				// Outcome of the jump step: 0 not airborne, 1 still in the air, 2 reached the
				// apex, 3 landed.
				airborne:
				{
					// 393216 is 262144 (rising) plus 131072 (falling).
					if ((actor.flags & 393216) == 0) {
						moveResult = 0;
					} else {
						int speedX = actor.jumpSpeedX;
						int speedY = actor.jumpSpeedY;
						if ((actor.flags & 262144) != 0) {
							int rise = -speedY;
							// If clampToFloor shortens the rise, airHeight is forced to jumpHeight
							// so the apex is reached this frame. Example: jumpHeight 40 and speedY
							// 8 give airHeight 8, 16, 24, 32, 40, then the switch to falling with
							// fallSpeed 2.
							int moved = clampToFloor(actor, rise);
							if (moved != rise) {
								actor.airHeight = actor.jumpHeight;
							}

							actor.posY += moved;
							actor.airHeight += -moved;
							if (actor.airHeight >= actor.jumpHeight) {
								actor.airHeight = actor.jumpHeight;
								actor.flags &= Engine.invert(262144);
								actor.flags |= 131072;
								actor.fallSpeed = 2;
								moveResult = 2;
								break airborne;
							}
						} else {
							// fallSpeed grows by 3 and is capped at 9, so after the apex it runs
							// 5, 8, 9, 9. With speedY 8 the drop per frame is 13, 16, 17, 17.
							actor.fallSpeed += 3;
							if (actor.fallSpeed >= 9) {
								actor.fallSpeed = 9;
							}

							int fall = speedY + actor.fallSpeed;
							int moved = clampToFloor(actor, fall);
							// A blocked or upward clamp zeroes airHeight, forcing a landing this
							// frame.
							if (moved <= 0) {
								actor.airHeight = 0;
							}

							actor.posY += moved;
							// airHeight drops by the unclamped fall, not by the clamped move, so
							// landing timing does not depend on collisions.
							actor.airHeight -= fall;
							if (actor.airHeight <= 0) {
								actor.airHeight = 0;
								actor.flags &= -131073;
								// On landing, flag 4194304 is set and landingSpeed keeps the last
								// fall amount. Case 30 of the action states reads fallSpeed >= 6
								// together with that flag to trigger its next animation.
								actor.flags |= 4194304;
								actor.facing &= 1;
								actor.landingSpeed = (byte) fall;
								moveResult = 3;
								break airborne;
							}
						}

						// Horizontal drift happens only on plain mid-air frames, because the apex
						// and landing frames leave the block early. A jumpDirection of 1 moves
						// toward negative x, and other non-zero values keep the speed's sign.
						if (actor.jumpDirection != 0) {
							if (actor.jumpDirection == 1) {
								speedX = -speedX;
							} else if (actor.jumpDirection == 0) {
								speedX = 0;
							}

							int movedX = clampMove(actor, speedX);
							actor.posX += movedX;
						}

						moveResult = 1;
					}
				}

				// advanceFighter is skipped on mid-air frames and for actors with flag bit 64.
				if (moveResult != 1 && (actor.flags & 64) == 0) {
					advanceFighter(actor);
				}

				// computer-controlled fighter
				aiStep:
				{
					// Only actors with flag bit 2 get AI, and only while phase is 20.
					if ((actor.flags & 2) != 0 && this.phase == 20) {
						// 8519680 is 8388608 plus 131072. The delay is cleared only when 8388608
						// is set and both top bits (mask -1073741824) are clear, so the AI acts as
						// soon as that state ends.
						if ((actor.flags & 8519680) != 0) {
							if ((actor.flags & 8388608) != 0 && (actor.flags & -1073741824) == 0) {
								actor.aiDelay = 0;
							}
						} else if ((actor.stateFlags & 1) != 0) {
							this.blockState = 0;
						} else if (this.roundResult <= 0 && actor.statusTimer <= 0) {
							// A held guard counts guardTimer down, keeping blockState at 2 until
							// the timer goes negative.
							if ((actor.flags & 134217728) != 0) {
								actor.guardTimer--;
								this.blockState = 2;
								if (actor.guardTimer < 0) {
									this.blockState = 0;
								}
							} else {
								// action & 254 drops the facing bit, since actions are stored as
								// an even base plus facing. While in action pair 34, the
								// guardChance percent roll blocks whenever playerFighter has flag
								// 65536. Otherwise, with guardTimer spent, the actor returns to
								// action 0 plus facing.
								if ((actor.act.subAct & 254) == 34 && (actor.flags & 1) == 0) {
									if (this.randomBelow(100) < actor.guardChance && (this.fighters.playerFighter.flags & 65536) != 0) {
										actor.guardTimer = 5;
										this.blockState = 2;
										this.setBlockPose(actor);
										break aiStep;
									}

									if (actor.guardTimer <= 0) {
										actor.act.subAct = actor.facing + 0;
										actionPlayer.runAction(actor.act, actor);
									}
								}

								// While a scripted move is under way (flag 524288), the delay is
								// zeroed so movement commands run every frame.
								if ((actor.flags & 524288) != 0) {
									actor.aiDelay = 0;
								}

								// Script mode throttles decisions. With aiInterval 3 the delay
								// runs 2, 1, 0, then -1 triggers a turn, so the AI acts every 4th
								// frame.
								if (GameTables.configData[13] == 0) {
									actor.aiDelay--;
									if (actor.aiDelay >= 0) {
										break aiStep;
									}
								}

								actor.aiDelay = actor.aiInterval;
								ActorState target;
								// The target is the opponent: actors with flag bit 1 chase
								// opponentFighter, others chase playerFighter.
								if ((actor.flags & 1) != 0) {
									target = this.fighters.opponentFighter;
								} else {
									target = this.fighters.playerFighter;
								}

								// A positive GameTables.configData[13] replaces the script with a fixed
								// behaviour. Cases 2, 3, 5 and 6 fire only when animTick & 7 is 0,
								// which is once every 8 ticks.
								if (GameTables.configData[13] > 0) {
									switch (GameTables.configData[13]) {
										case 1: {
											// Case 1 always takes the block pose, but sets
											// blockState 2 only if some effect carries flag 512.
											int effectIndex = 0;
											int found;
											while (true) {
												if (effectIndex >= this.effectCount) {
													found = 0;
													break;
												}

												if ((this.effects[effectIndex].flags & 512) != 0) {
													found = 1;
													break;
												}

												effectIndex++;
											}

											if (found > 0) {
												this.blockState = 2;
											}

											this.setBlockPose(actor);
											break;
										}
										case 2:
											if ((actor.act.subAct & 254) == 0 && (GameActivity.animTick & 7) == 0) {
												this.startJump(actor, actor.jumpHeight, 0);
											}
											break;
										case 3:
											if ((GameActivity.animTick & 7) == 0) {
												this.setAction(actor, 10);
											}
											break;
										case 4:
											if ((actor.act.subAct & 254) == 0) {
												this.startJump(actor, actor.jumpHeight, 0);
											}

											if ((actor.flags & 4194304) != 0 && actor.fallSpeed >= 6) {
												this.setAction(actor, 10);
											}
											break;
										case 5:
											if ((GameActivity.animTick & 7) == 0) {
												this.setAction(actor, 15);
											}
											break;
										case 6:
											if ((GameActivity.animTick & 7) == 0) {
												this.setAction(actor, 20);
											}
											break;
										default:
											break;
									}
								} else {
									// Scripts load lazily from GameTables.aiData. The array is not
									// copied, so the opcode rewrites below change the table entry
									// itself. Nulling script makes the next turn reload using the
									// new scriptId.
									if (actor.script == null) {
										actor.script = GameTables.aiData[actor.scriptId];
										actor.scriptPos = 0;
									}

									// Running past the end wraps to the start and ends this turn.
									if (actor.scriptPos >= actor.script.length) {
										actor.scriptPos = 0;
									} else {
										// run script commands until one ends this frame's turn
										short[] script = actor.script;
										int running = 1;
										while (running != 0) {
											// Each command is an opcode followed by its operands,
											// and scriptPos skips the whole command (2 to 5
											// entries). The loop continues until a command sets
											// running to 0 or the 32767 marker is reached.
											switch (script[actor.scriptPos]) {
												// Layout [23, range, chance]. This is skipped unless
												// the target has flag 65536. The range operand is
												// scaled by 16, so 5 means 80 units. The distance is
												// always measured to playerFighter.
												case 23: {
													if ((target.flags & 65536) == 0) {
														actor.scriptPos += 3;
														break;
													}

													short chance = script[actor.scriptPos + 2];
													int roll = this.randomBelow(100);
													int playerX = this.fighters.playerFighter.posX;
													int actorX = actor.posX;
													int range = (script[actor.scriptPos + 1] << 3) * 2;
													if (Math.abs(playerX - actorX) < range) {
														if (roll < chance) {
															this.blockState = 2;
															actor.guardTimer = 5;
															this.setBlockPose(actor);
															running = 0;
														}
													} else {
														// When out of range, a probe box shifted by range
														// toward the facing side (left for facing 0) is
														// tested against the effects. A hit on a flag-512
														// effect that also passes the roll holds the guard
														// for 15 frames instead of 5.
														ActorState probe = new ActorState();
														probe.posX = actor.posX;
														probe.posY = actor.posY;
														probe.flags = actor.flags;
														probe.boxTop = -actor.act.height;
														probe.boxBottom = actor.posY;
														if (actor.facing == 0) {
															probe.boxLeft = actor.boxLeft - range;
															probe.boxRight = actor.boxRight - range;
														} else {
															probe.boxLeft = actor.boxLeft + range;
															probe.boxRight = actor.boxRight + range;
														}

														int hitIndex;
														if (this.effectCount > 0) {
															hitIndex = this.findHittingEffect(probe);
														} else {
															hitIndex = -1;
														}

														if (hitIndex >= 0 && (this.effects[hitIndex].flags & 512) != 0 && roll < chance) {
															this.blockState = 2;
															actor.guardTimer = 15;
															this.setBlockPose(actor);
															running = 0;
														}
													}

													actor.scriptPos += 3;
													break;
												}
												case 24:
												case 25: {
													// Layout [op, range, frames, chance]. A running move
													// continues regardless of distance. On finishing,
													// the opcode is rewritten back to 24, the actor
													// returns to idle, and flag 524288 is cleared.
													if (actor.moveTimer > 0) {
														this.blockState = 1;
														--actor.moveTimer;
														this.updateMovement(actor);
														if (actor.moveTimer <= 0) {
															script[actor.scriptPos] = 24;
															actor.scriptPos += 4;
															this.blockState = 0;
															actor.act.subAct = actor.facing + 0;
															actor.flags &= -524289;
														}

														running = 0;
														break;
													}

													short chance = script[actor.scriptPos + 3];
													int roll = this.randomBelow(100);
													int targetX = target.posX;
													int actorX = actor.posX;
													int range = (script[actor.scriptPos + 1] << 3) * 2;
													// The approach starts only when the target is
													// farther than range and the roll passes. It sets
													// action 2 plus facing and flag 524288, and marks
													// the command as 25 while moving.
													if (Math.abs(targetX - actorX) > range && roll < chance) {
														this.blockState = 1;
														actor.act.subAct = actor.facing + 2;
														actor.flags |= 524288;
														script[actor.scriptPos] = 25;
														actor.moveTimer = script[actor.scriptPos + 2];
														running = 0;
														break;
													}

													actor.act.subAct = (actor.facing & 1) + 0;
													actor.flags &= -524289;
													actor.scriptPos += 4;
													break;
												}
												case 26:
												case 27: {
													// Same layout and moveTimer handling as 24 and 25,
													// but it triggers when the target is closer than
													// range, with blockState 2 throughout.
													if (actor.moveTimer > 0) {
														this.blockState = 2;
														--actor.moveTimer;
														this.updateMovement(actor);
														if (actor.moveTimer <= 0) {
															script[actor.scriptPos] = 26;
															actor.scriptPos += 4;
															this.blockState = 0;
															actor.act.subAct = actor.facing + 0;
															actor.flags &= -524289;
														}

														running = 0;
														break;
													}

													short chance = script[actor.scriptPos + 3];
													int roll = this.randomBelow(100);
													int targetX = target.posX;
													int actorX = actor.posX;
													int range = (script[actor.scriptPos + 1] << 3) * 2;
													if (Math.abs(targetX - actorX) < range && roll < chance) {
														this.blockState = 2;
														actor.act.subAct = actor.facing + 2;
														actor.flags |= 524288;
														script[actor.scriptPos] = 27;
														actor.moveTimer = script[actor.scriptPos + 2];
														running = 0;
														break;
													}

													actor.act.subAct = (actor.facing & 1) + 0;
													actor.flags &= -524289;
													actor.scriptPos += 4;
													break;
												}
												// Layout [41, near, width, chance, kind]. Two zones
												// on either side of the actor are tested against
												// playerFighter. With near 2 and width 3, x spans
												// posX-80..posX-32 and posX+32..posX+80, and y spans
												// posY - screenHeight to posY + 60.
												case 41: {
													int near = script[actor.scriptPos + 1] << 3;
													int width = script[actor.scriptPos + 2] << 3;
													int nearDistance = near * 2;
													int widthDistance = width * 2;
													int left = actor.posX - nearDistance - widthDistance;
													int right = actor.posX - nearDistance;
													int top = actor.posY - screenHeight;
													int bottom = actor.posY + 60;
													boolean inRange = isInsideRect(left, top, right, bottom, this.fighters.playerFighter);
													if (!inRange) {
														int start = actor.posX + nearDistance;
														inRange = isInsideRect(start, top, widthDistance + start, bottom, this.fighters.playerFighter);
													}

													if (inRange) {
														short chance = script[actor.scriptPos + 3];
														// attackBias widens the roll range, which lowers the
														// odds, and a success resets it to 0. Kinds: 0 →
														// action 10, 3 → action 15, 4 → action 20 only at
														// exactly full power. Kinds 1 and 2 jump, and only
														// from the idle pair.
														if (this.randomBelow(actor.attackBias + 100) < chance) {
															actor.attackBias = 0;
															if (script[actor.scriptPos + 4] == 0) {
																this.setAction(actor, 10);
															} else if (script[actor.scriptPos + 4] != 1 && script[actor.scriptPos + 4] != 2) {
																if (script[actor.scriptPos + 4] == 3) {
																	this.setAction(actor, 15);
																} else if (script[actor.scriptPos + 4] == 4 && actor.power == actor.maxPower) {
																	this.setAction(actor, 20);
																}
															} else if ((actor.act.subAct & 254) == 0) {
																if (script[actor.scriptPos + 4] == 1) {
																	if (actor.facing == 0) {
																		this.startJump(actor, actor.jumpHeight, 1);
																	} else {
																		this.startJump(actor, actor.jumpHeight, 2);
																	}
																} else {
																	this.startJump(actor, actor.jumpHeight, 0);
																}

																this.setAction(actor, 30);
															}

															// The turn ends on a successful roll even when the
															// chosen kind does nothing, such as kind 4 below
															// full power.
															running = 0;
														}
													}

													actor.scriptPos += 5;
													break;
												}
												// Same layout and outcomes as 41, but it triggers
												// when a probe box overlaps an effect with flag 512.
												// Here kind 4 accepts power >= maxPower, and kind 1
												// facing right passes direction 3.
												case 43: {
													ActorState probe = new ActorState();
													probe.posX = actor.posX;
													probe.posY = actor.posY;
													probe.flags = actor.flags;
													probe.boxTop = -actor.act.height;
													probe.boxBottom = actor.posY;
													int near = script[actor.scriptPos + 1] << 3;
													int width = script[actor.scriptPos + 2] << 3;
													int nearDistance = near * 2;
													int widthDistance = width * 2;
													// The probe edges are offsets from zero on the
													// facing side, not values derived from the actor's
													// own box as in command 23.
													if (actor.facing == 0) {
														int edge = -nearDistance;
														probe.boxLeft = edge - widthDistance;
														probe.boxRight = edge;
													} else {
														probe.boxLeft = nearDistance;
														probe.boxRight = nearDistance + widthDistance;
													}

													int hitIndex;
													if (this.effectCount > 0) {
														hitIndex = this.findHittingEffect(probe);
													} else {
														hitIndex = -1;
													}

													if (hitIndex >= 0 && (this.effects[hitIndex].flags & 512) != 0) {
														short chance = script[actor.scriptPos + 3];
														if (this.randomBelow(actor.attackBias + 100) < chance) {
															actor.attackBias = 0;
															if (script[actor.scriptPos + 4] == 0) {
																this.setAction(actor, 10);
															} else if (script[actor.scriptPos + 4] != 1 && script[actor.scriptPos + 4] != 2) {
																if (script[actor.scriptPos + 4] == 3) {
																	this.setAction(actor, 15);
																} else if (script[actor.scriptPos + 4] == 4 && actor.power >= actor.maxPower) {
																	this.setAction(actor, 20);
																}
															} else if ((actor.act.subAct & 254) == 0) {
																if (script[actor.scriptPos + 4] == 1) {
																	if (actor.facing == 0) {
																		this.startJump(actor, actor.jumpHeight, 1);
																	} else {
																		this.startJump(actor, actor.jumpHeight, 3);
																	}
																} else {
																	this.startJump(actor, actor.jumpHeight, 0);
																}

																this.setAction(actor, 30);
															}

															running = 0;
														}
													}

													actor.scriptPos += 5;
													break;
												}
												case 45:
													// Layout [45, value]: sets the percent chance used
													// by the block roll in action pair 34.
													actor.guardChance = script[actor.scriptPos + 1];
													actor.scriptPos += 2;
													break;
												case 60:
													// Layout [60, threshold, scriptId]. At or above
													// threshold health, the script continues. Below it,
													// the script switches to scriptId, reloaded next
													// turn, and the turn ends.
													if (actor.health >= script[actor.scriptPos + 1]) {
														actor.scriptPos += 3;
														running = 1;
													} else {
														if (actor.scriptId != script[actor.scriptPos + 2]) {
															actor.scriptId = script[actor.scriptPos + 2];
															actor.script = null;
														}

														running = 0;
													}
													break;
												case 63:
													if ((actor.act.flags & 1) == 0) {
														// The turn ends until the pose is finished.
														running = 0;
													} else {
														// Once the animation reports bit 1, the opcode is
														// rewritten to 60 in place. The command then either
														// skips 5 entries, if scriptId already matches, or
														// switches scripts.
														script[actor.scriptPos] = 60;
														if (actor.scriptId == script[actor.scriptPos + 2]) {
															actor.scriptPos += 5;
															running = 1;
														} else {
															actor.scriptId = script[actor.scriptPos + 2];
															actor.script = null;
															running = 0;
														}
													}
													break;
												default:
													break;
											}

											// end-of-script marker
											if (script[actor.scriptPos] == 32767) {
												actor.scriptPos = 0;
												running = 0;
											}
										}
									}
								}
							}
						}
					}
				}

				// Queued action state machine for actors with flag 65536 and without 16777216.
				// actionDelay holds back every state above 0.
				if ((actor.flags & 65536) != 0 && (actor.flags & 16777216) == 0) {
					if (actor.actionState > 0 && actor.actionDelay > 0) {
						--actor.actionDelay;
					} else {
						switch (actor.actionState) {
							case 0: {
								int side = actor.facing & 1;
								int reaction = actor.reactionType;
								// Reaction types 3, 5 and 7, and type 1, leave the state at 0.
								// Type 0 plays action 14 plus side and moves to 10. Any other type
								// jumps straight to the reset in state 100.
								if (reaction != 3 && reaction != 5 && reaction != 7) {
									switch (reaction) {
										case 0: {
											actor.actionState = 10;
											side += 14;
											actor.act.subAct = side;
											actionPlayer.runAction(actor.act, actor);
											break;
										}
										case 1:
											break;
										default:
											actor.actionState = 100;
											break;
									}
								}
								break;
							}
							case 10:
							case 15:
							case 20:
								this.resolveHits(actor);
								break;
							case 30:
								// State 30 waits for a landing with fallSpeed of at least 6, then
								// plays action 12 plus side and moves to 31.
								if ((actor.flags & 4194304) != 0 && actor.fallSpeed >= 6) {
									actor.act.subAct = (actor.facing & 1) + 12;
									actionPlayer.runAction(actor.act, actor);
									actor.actionState = 31;
									this.resolveHits(actor);
								}
								break;
							case 31:
								this.resolveHits(actor);
								break;
							case 90:
							case 100:
								// State 100 resets at once, while 90 waits for anim bit 1. The
								// reset clears 65600 (65536 plus 64) and hitId, and picks the
								// airborne action pair 10 or the idle pair 0.
								if (actor.actionState != 90 || (actor.act.flags & 1) != 0) {
									actor.act.flags &= Engine.invert(1);
									if ((actor.flags & 8388608) != 0) {
										actor.flags &= -8388609;
									}

									actor.actionState = 0;
									actor.hitId = -1;
									actor.flags &= Engine.invert(65600);
									if ((actor.flags & 393216) != 0) {
										actor.act.subAct = (actor.facing & 1) + 10;
									} else {
										actor.act.subAct = (actor.facing & 1) + 0;
									}

									actionPlayer.runAction(actor.act, actor);
								}
								break;
							default:
								break;
						}
					}
				}

				// Flag 1073741824 is dropped once the animation reports bit 1.
				if ((actor.flags & 1073741824) != 0 && (actor.act.flags & 1) != 0) {
					actor.flags &= -1073741825;
				}

				// Releases a held guard when the matching guard state has moved off 2, returning
				// the actor to idle.
				if ((actor.flags & 134217728) != 0) {
					if ((actor.flags & 1) != 0) {
						if (this.guardState != 2) {
							actor.flags &= -134217729;
							actor.act.subAct = (actor.facing & 1) + 0;
						}
					} else if (this.blockState != 2) {
						System.out.println("guard");
						actor.flags &= -134217729;
						actor.act.subAct = (actor.facing & 1) + 0;
					}
				}

				// The animation advances once per frame, after every state change above, so flags
				// it sets are read in the steps below.
				actionPlayer.runAction(actor.act, actor);
				if (pendingSound > 0) {
					soundPlayer.playEffect(pendingSound);
					pendingSound = 0;
				}

				// Animation flag 256 starts a cinematic, marking this actor so that only it keeps
				// updating. The flag is cleared so the cinematic starts only once.
				if ((actor.act.flags & 256) != 0) {
					this.cinematic = true;
					this.cinematicDuration = GameTables.configData[18];
					this.flashMode = 0;
					actor.act.flags &= -257;
					actor.flags |= 536870912;
				}

				if ((actor.act.flags & 1024) != 0) {
					// The effect is appended last, so its lifetime is set through effectCount - 1.
					this.spawnEffect(actor, actor.act.actGroup, actor.act.subAct, 26, actor.posX, actor.posY);
					this.effects[this.effectCount - 1].life = actor.act.copyLife;
				}

				// Projectile spawn driven by the GameTables.itemData row for itemId.
				// Columns 2 and 3 give the x and y offsets, 4 the speed, 5 the lifetime, and a
				// positive column 7 copies the actor's palette. Flag 512 marks projectiles from
				// actors with flag bit 1, which AI commands 23, 43 and case 1 look for.
				if ((actor.act.flags & 32) != 0) {
					this.spawnEffect(actor, GameTables.itemData[actor.act.itemId][0], GameTables.itemData[actor.act.itemId][1], 10, actor.posX, actor.posY + GameTables.itemData[actor.act.itemId][3]);
					this.effects[this.effectCount - 1].moveId = actor.act.subAct;
					if ((actor.flags & 1) != 0) {
						this.effects[this.effectCount - 1].flags |= 512;
					} else {
						this.effects[this.effectCount - 1].flags &= -513;
					}

					if ((actor.flags & 536870912) != 0) {
						this.effects[this.effectCount - 1].flags |= 2097152;
					}

					int[] animIndices = new int[]{14, 12, 16, 20};

					int animIndex;
					// The index of action & 254 within {14, 12, 16, 20} picks the damage column.
					// No match leaves index 4, so damageData rows are read up to index 4. Example:
					// action 17 → 16 → index 2.
					for (animIndex = 0; animIndex < 4 && (actor.act.subAct & 254) != animIndices[animIndex]; ++animIndex) {
					}

					this.effects[this.effectCount - 1].damage = GameTables.damageData[actor.index][animIndex];
					if (GameTables.itemData[actor.act.itemId][7] > 0) {
						this.effects[this.effectCount - 1].tint = actor.paletteIndex;
					}

					// Facing 0 places the projectile on the left and sends it toward negative x.
					if (actor.facing == 0) {
						this.effects[this.effectCount - 1].x -= GameTables.itemData[actor.act.itemId][2];
						this.effects[this.effectCount - 1].dx = -GameTables.itemData[actor.act.itemId][4];
					} else {
						this.effects[this.effectCount - 1].x += GameTables.itemData[actor.act.itemId][2];
						this.effects[this.effectCount - 1].dx = GameTables.itemData[actor.act.itemId][4];
					}

					this.effects[this.effectCount - 1].dy = 0;
					this.effects[this.effectCount - 1].life = GameTables.itemData[actor.act.itemId][5];
					actor.act.flags &= -33;
				}

				if (actor.act.offsetX != 0) {
					// The raw moveX is undone and only the part allowed by clampMove is reapplied.
					actor.posX -= actor.act.offsetX;
					int movedX = clampMove(actor, actor.act.offsetX);
					actor.posX += movedX;
				}

				if (actor.act.offsetY != 0) {
					actor.posY -= actor.act.offsetY;
					int movedY = clampToFloor(actor, actor.act.offsetY);
					// A vertical move fully blocked by clampToFloor resets the fighter before the
					// zero move is applied.
					if (movedY == 0) {
						resetFighter(actor);
					}

					actor.posY += movedY;
				}
			}
		}

		// fighters face each other unless busy with an action
		if ((this.fighters.playerFighter.flags & 65536) == 0) {
			// On a tie, playerFighter faces 0 and opponentFighter faces 1. The action's low bit is replaced
			// by the new facing.
			if (this.fighters.playerFighter.posX >= this.fighters.opponentFighter.posX) {
				this.fighters.playerFighter.facing = 0;
			} else {
				this.fighters.playerFighter.facing = 1;
			}

			this.fighters.playerFighter.act.subAct = (this.fighters.playerFighter.act.subAct & 254) + this.fighters.playerFighter.facing;
		}

		if ((this.fighters.opponentFighter.flags & 65536) == 0) {
			if (this.fighters.playerFighter.posX >= this.fighters.opponentFighter.posX) {
				this.fighters.opponentFighter.facing = 1;
			} else {
				this.fighters.opponentFighter.facing = 0;
			}

			this.fighters.opponentFighter.act.subAct = (this.fighters.opponentFighter.act.subAct & 254) + this.fighters.opponentFighter.facing;
		}

		// keep a minimum distance between the fighters
		int distance = Math.abs(this.fighters.playerFighter.posX - this.fighters.opponentFighter.posX);
		// Only a fighter busy with flag 65536 is pushed out, with playerFighter checked first.
		// Example: distance 14 gives overlap 6, so a playerFighter left of opponentFighter moves -6, subject
		// to clampMove.
		if (distance < 20) {
			int overlap = 20 - distance;
			if ((this.fighters.playerFighter.flags & 65536) != 0) {
				int push = this.fighters.playerFighter.posX < this.fighters.opponentFighter.posX ? -overlap : overlap;
				int movedX = clampMove(this.fighters.playerFighter, push);
				this.fighters.playerFighter.posX += movedX;
			} else if ((this.fighters.opponentFighter.flags & 65536) != 0) {
				int push = this.fighters.opponentFighter.posX < this.fighters.playerFighter.posX ? -overlap : overlap;
				int movedX = clampMove(this.fighters.opponentFighter, push);
				this.fighters.opponentFighter.posX += movedX;
			}
		}

		// Each frame both fighters gain 1 health and 8 power, capped at their maxima.
		if (this.gameMode == 2) {
			if (this.fighters.playerFighter.health < this.fighters.playerFighter.maxHealth) {
				++this.fighters.playerFighter.health;
			}

			if (this.fighters.opponentFighter.health < this.fighters.opponentFighter.maxHealth) {
				++this.fighters.opponentFighter.health;
			}

			this.fighters.playerFighter.power += 8;
			if (this.fighters.playerFighter.power >= this.fighters.playerFighter.maxPower) {
				this.fighters.playerFighter.power = this.fighters.playerFighter.maxPower;
			}

			this.fighters.opponentFighter.power += 8;
			if (this.fighters.opponentFighter.power >= this.fighters.opponentFighter.maxPower) {
				this.fighters.opponentFighter.power = this.fighters.opponentFighter.maxPower;
			}
		}

		// Key 14 fills playerFighter's power, key 16 fills opponentFighter's power, and key 12 drops both
		// fighters to 1 health.
		if ((IntroScreen.doneFlags & 2) != 0 || debugKeys) {
			if (input.isDown(14)) {
				this.fighters.playerFighter.power = this.fighters.playerFighter.maxPower;
			}

			if (input.isDown(16)) {
				this.fighters.opponentFighter.power = this.fighters.opponentFighter.maxPower;
			}

			if (input.isDown(12)) {
				this.fighters.playerFighter.health = 1;
				this.fighters.opponentFighter.health = 1;
			}
		}

		// camera follows the midpoint between the fighters
		int centerX = this.fighters.opponentFighter.posX > this.fighters.playerFighter.posX
				? this.fighters.playerFighter.posX + Math.abs(this.fighters.opponentFighter.posX - this.fighters.playerFighter.posX) / 2
				: this.fighters.opponentFighter.posX + Math.abs(this.fighters.opponentFighter.posX - this.fighters.playerFighter.posX) / 2;
		// With playerFighter flag 64 set, the focus is fixed at 480, half of the 960 used as the
		// scroll limit below.
		int focusX = (this.fighters.playerFighter.flags & 64) != 0 ? 480 : centerX;
		this.camera.centerCamera(focusX, this.fighters.playerFighter.posY);
		// Only the upper scroll bound is enforced here. Example: designWidth 320 caps cameraX at
		// 640.
		int maxScroll = 960 - Screen.designWidth;
		if (this.camera.cameraX > maxScroll) {
			this.camera.cameraX = maxScroll;
		}
	}
    /*
    * Advances one frame of a touch-driven fighting game. When menuShown is set, update runs a menu
    * state machine keyed by mode: title selection, a paged screen, options, help, credits,
    * download and fade transitions. Otherwise it runs gameplay keyed by phase: fight input with
    * command matching, quit handling and demo skipping. The static singletons (input, sound, screen,
    * locale, downloader, demo) carry state between frames. Each screen clears and rebuilds the input
    * button list when it is entered, and later frames poll those button ids. Transitions are begun
    * with actionTimer.start and then polled with actionTimer.update on later frames until they finish.
    */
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
    int quitPending;
    int quitRequested;

    /**
     * Called once per frame. The menu half always returns after its switch, so both halves never
     * run in the same frame. Several states act on the frame after a value is set, so one click
     * can take a few frames to show its effect.
     */
    public final void update() {
        // Shared flag for "leave this screen now" in options and help, and "skip was forced" in
        // the demo; in the fight loop it is still 0 when it is used as the fallback of the
        // auto-repeat test.
        int triggered = 0;
        if (this.menuShown) {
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
                        adManager.loadMediumOnUi();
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
                    if (titleMenu) {
                        for (int item = 0; item < 4; item++) {
                            if (input.isDown(keyCodes[item])) {
                                this.cursor = item;
                                hoverIndex = this.cursor;
                            }
                            if (input.justReleased(keyCodes[item])) {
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
                            }
                            if (input.justReleased(keyCodes[item])) {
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
                        if (titleMenu) {
                            // Maps the cursor to a menu action; the cursor loop only yields 0 to
                            // 3, which map to themselves, for example cursor 2 gives choice 2 and
                            // opens options.
                            int choice = (new int[]{0, 1, 2, 3, 4, 5, 7, 6, 0})[this.cursor];
                            if (choice == 0) {
                                mode = 80;
                                firstStage = 0;
                                // Holding button 7 as the first item is confirmed starts a special
                                // match instead: character 4, a new Fighter with 2000 hp,
                                // phase 700, and the extended menu switched off.
                                if (input.isDown(7)) {
                                    cardIndex[0] = 4;
                                    titleMenu = false;
                                    keyMap[1] = 0;
                                    firstStage = 0;
                                    fighters = new SpriteTemplate();
                                    fighters.playerFighter = new ActorState();
                                    fighters.playerFighter.health = 2000;
                                    roundIndex = 0;
                                    actionTimer.mode = 10;
                                    phase = 700;
                                    playing = true;
                                    switchScreen(8, false);
                                }
                            } else if (choice == 1) {
                                mode = 80;
                                firstStage = 1;
                            } else if (choice == 2) {
                                readVolume();
                                mode = 75;
                            } else if (choice == 3) {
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
                            adManager.retryBanner();
                            quitRequested = 0;
                            buildFightControls();
                            switchScreen(8, false);
                        } else if (this.cursor == 1) {
                            adManager.retryBanner();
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
                            adManager.retryBanner();
                            readVolume();
                            mode = 75;
                        } else if (this.cursor == 3) {
                            adManager.retryBanner();
                            adManager.loadBanner();
                            quitRequested = 0;
                            mode = 83;
                        } else if (this.cursor == 5) {
                            adManager.retryBanner();
                            adManager.loadBanner();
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
                        int step = optionsStep;
                        if (step != 0) {
                            if (step != 10) {
                                if (step != 80) {
                                    if (step != 90) {
                                        if (step != 95) {
                                            if (step == 100) {
                                                soundPlayer.play(musicTrack, true);
                                                adManager.retryBanner();
                                                triggered = 1;
                                            }
                                        } else {
                                            scaleFactors[1] += 0.2F;
                                            if (scaleFactors[1] > 1.5F) {
                                                optionsStep = 100;
                                            }
                                        }
                                    } else {
                                        // After the confirm animation, resources are unloaded and
                                        // sprites 0 to 5 and every sheet are set to null, so
                                        // nothing loaded under the old settings is kept.
                                        scaleFactors[0] += 0.2F;
                                        if (scaleFactors[0] > 1.5F) {
                                            optionsStep = 100;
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
                                    optionsStep = 95;
                                    // Sound and language are put back to the values saved for this
                                    // visit, and the music is stopped if sound was off.
                                    soundOn = savedSoundOn;
                                    if (!soundOn) {
                                        soundPlayer.stopAll();
                                        soundPlayer.setEnabled(false);
                                    } else {
                                        soundPlayer.setEnabled(true);
                                    }
                                    localeManager.setLocale(savedLocaleId);
                                    comboMultiplier = savedMultiplier;
                                }
                            } else if (input.justPressed(11)) {
                                // Settings are saved before the animation starts, and the screen
                                // text follows the language that was chosen: applyLocale(true)
                                // only for language 0.
                                startConfigSave();
                                optionsStep = 90;
                                soundPlayer.playEffect(26);
                                if (LocaleManager.localeId == 0) {
                                    screen.measureFont(true);
                                } else {
                                    screen.measureFont(false);
                                }
                            } else if (input.justPressed(12)) {
                                optionsStep = 80;
                                soundPlayer.playEffect(27);
                            } else {
                                if (titleMenu) {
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
                                        soundOn = true;
                                    }
                                    if (input.justPressed(10)) {
                                        soundOn = false;
                                    }
                                    if (!soundOn) {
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
                            optionsStep = 10;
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
                            if (titleMenu) {
                                switchScreen(1, true);
                                phase = 10;
                                return;
                            }
                            adManager.loadMediumOnUi();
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
                        startStory();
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
                        waitTicks = 5;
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
                                                    waitTicks = 30;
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
                            waitTicks = 3;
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
                        // posts 12 when Downloader.getResult() is 1, else 13, then moves on;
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
                                } else {
                                    uiHandler.sendEmptyMessage(13);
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
                // The quit click sets quitPending to 20, so the switch back to mode 1 happens on the
                // following frame.
                if (quitPending == 20) {
                    quitPending = 0;
                    switchScreen(1, false);
                    return;
                }
                if (!input.justPressed(1) && !input.justPressed(17)) {
                    ActorState player = fighters.playerFighter;
                    // Fighter input is read only while state bit 0x10000 and flag bit 1 are both
                    // clear.
                    if ((player.flags & 0x10000) == 0 && (player.stateFlags & 1) == 0) {
                        // Direction pressed this frame, relative to the side the opponent stands on
                        guardState = 0;
                        if (!input.isDown(21) && !input.isDown(11)) {
                            if (input.isDown(22) || input.isDown(13)) {
                                if (fighters.opponentFighter.facing == 0) {
                                    guardState = 1;
                                } else {
                                    guardState = 2;
                                }
                            }
                        } else if (fighters.opponentFighter.facing == 1) {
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
                                            this.comboBuffer[comboLength] = guardState;
                                            comboLength++;
                                        } else {
                                            for (int index = 0; index < this.comboBuffer.length - 1; index++) {
                                                this.comboBuffer[index] = this.comboBuffer[index + 1];
                                            }
                                            this.comboBuffer[2] = guardState;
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
                                        for (int command = 0; command < patternTable[cardIndex[0] - 1].length; command++) {
                                            for (int start = 0; start < 3; start++) {
                                                commandLength = patternTable[cardIndex[0] - 1][command].length;
                                                matched = 1;
                                                for (int pos = 2; pos < commandLength; pos++) {
                                                    if (this.comboBuffer[start] == patternTable[cardIndex[0] - 1][command][pos]) {
                                                        for (int offset = 1; offset < 5; offset++) {
                                                            int bufferIndex = start + offset;
                                                            if (bufferIndex >= 3) {
                                                                break;
                                                            }
                                                            int commandIndex = pos + offset;
                                                            if (commandIndex >= commandLength || this.comboBuffer[bufferIndex] != patternTable[cardIndex[0] - 1][command][commandIndex]) {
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
                                        startJump(player, player.jumpHeight, 1);
                                        return;
                                    }
                                    if (input.isDown(22) && input.isDown(19)) {
                                        startJump(player, player.jumpHeight, 2);
                                        return;
                                    }
                                    if (input.isDown(19)) {
                                        startJump(player, player.jumpHeight, 0);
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
                                if ((player.flags & 0x460000) == 0 && input.justReleased(7)) {
                                    setAction(player, 20);
                                }
                            }
                        }
                    }
                    return;
                }
                // Button 1 or 17 asks to quit: the sound plays now, and the exit happens on the
                // next frame through quitPending.
                quitRequested = 1;
                soundPlayer.playEffect(26);
                quitPending = 20;
                return;
            }
            // Of these tests only the last one matters, so only phase 3000 enters demo
            // handling.
            if (phase != 300 && phase != 2000 && phase == 3000) {
                DialogueRenderer current = dialogue;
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

    /*
    * Runs the game's per-frame logic as a nested state machine: updatePhase switches on phase, and each
    * phase keeps its own step counter (introScreenStep, round, selectStep, introFrame, menuState,
    * endState). Most steps last several frames because they poll actionTimer.update() for a finished
    * transition or call tickWait to count waitTicks down to zero. Static fields hold the shared
    * sound, touch, sprite and download services and the current music track. Instance fields carry
    * the match state (fighters, timers, chosen moves, card indices) from one call to the next.
    * drawNumber lays out score digits from a table it builds on first use, and releaseResources frees
    * cached images and drops that table so the next draw rebuilds it.
    */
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
    int roundStartStep;
    boolean flagA;
    /**
     * Menu screen code: 0 waits for a touch, 20 is the title, 50 the paged screen, 75 options,
     * 80/81 and 83/84 transitions, 85/86 the wait before the demo, 90 help, 95 credits, 100
     * download.
     */
    int menuState;
    /**
     * Interstitial sequence checked on every frame: 10 loads and shows the ad, then 20 returns to
     * state 0 on the next frame.
     */
    int exitStep;
    int dialogState;
    int selectedIndex;
    int selectStep;
    /**
     * Chosen move per player, 1-based; 0 means no move, and confirming is ignored while it is 0.
     *
     * chosenMoves and moveChoices are indexed by player (activePlayer, 0 or 1). moveChoices holds a
     * cell index, while chosenMoves holds a actorData row that is also used, minus one, as a
     * cellSpriteIds index.
     */
    int[] chosenMoves = new int[2];
    int pendingMove;
    /**
     * Index 0 to 8 of the last button pressed by each player, used to look up cellMoves.
     *
     * Index 0 to 8 of the last button pressed by each player, used to look up moveCosts.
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
    public final void updatePhase() {
        if (this.gameState == 0 || this.gameState == 3) {
            return;
        }
        // Interstitial sequence: 10 loads and shows it, 20 returns to state 0.
        switch (exitStep) {
            case 10:
                adManager.loadInterstitial();
                adManager.showInterstitialOnUi();
                exitStep = 20;
                break;
            case 0:
            default:
                break;
            case 20:
                setState(0);
                postUiTask();
                exitStep = 0;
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
                switch (introScreenStep) {
                    case 0:
                        musicTrack = 15;
                        soundPlayer.play(musicTrack, false);
                        // Step 0 runs once: it plays the intro track without the repeat flag,
                        // requests a banner and resets the intro screen.
                        adManager.loadBanner();
                        IntroScreen.resetState();
                        introScreenStep++;
                        break;
                    case 1:
                        if ((IntroScreen.doneFlags & 0x1) != 0) {
                            adManager.loadMediumAsync();
                            introScreenStep++;
                        }
                        break;
                    case 2:
                        introScreenStep = 40;
                        break;
                    // Step 10 waits for the menu key, then runs transition mode 8 in step 20. Step
                    // 30 sets mode 7 and falls into step 40.
                    case 10:
                        if (isMenuKeyDown()) {
                            actionTimer.start(8);
                            introScreenStep = 20;
                        }
                        break;
                    case 20:
                        if (actionTimer.update()) {
                            introScreenStep = 30;
                        }
                        break;
                    case 30:
                        actionTimer.start(7);
                        // fall through
                    case 40:
                        // Step 40 ends the intro: it loads an interstitial and switches to the
                        // title phase 10.
                        adManager.loadInterstitial();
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
                if (menuShown == false) {
                    resetRound();
                    phase = 18;
                }
                break;

            // Phase 18: round start sequence
            case 18: {
                // Set only by round steps 80 and 100, which hand over to the fight phase 20.
                int fightReady = 0;
                // From step 10 on, the fighters animate during the countdown.
                if (roundStartStep >= 10) {
                    updateEffects();
                    updateActors();
                }

                switch (roundStartStep) {
                    case 0:
                        // roundClock[0] starts at 16, so the first fight frame rolls it over and
                        // uses up one time unit at once. The time limit comes from configData[19] only
                        // when it is 1 to 99; otherwise the previous value stays.
                        roundResult = 0;
                        roundClock[0] = 16;
                        if (GameTables.configData[19] > 0 && GameTables.configData[19] < 100) {
                            roundClock[1] = GameTables.configData[19];
                        }
                        flagA = false;
                        resultStartTimer = 0;
                        roundStartStep = 5;
                        break;
                    case 5:
                        actionTimer.startWithFrame(18, 1);
                        roundStartStep = 6;
                        break;
                    case 6:
                        if (actionTimer.update()) {
                            roundStartStep = 10;
                        }
                        break;
                    case 10:
                        if (roundsPlayed > 0) {
                            roundStartStep = 15;
                        } else {
                            // Waits until neither fighter's body action has bits above bit 0,
                            // meaning action 0 or 1. Then the 0x40 flag is cleared on both frames
                            // and both bodies.
                            if (((fighters.playerFighter.act.subAct & 0xfe) == 0) && ((fighters.opponentFighter.act.subAct & 0xfe) == 0)) {
                                roundStartStep = 15;
                                fighters.playerFighter.flags &= ~0x40;
                                fighters.playerFighter.act.flags &= ~0x40;
                                fighters.opponentFighter.flags &= ~0x40;
                                fighters.opponentFighter.act.flags &= ~0x40;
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
                            waitTicks = 30;
                            roundStartStep = 16;
                        }
                        break;
                    case 16:
                        if (!tickWait()) {
                            roundStartStep = 20;
                        }
                        break;
                    case 20:
                        waitTicks = 15;
                        roundStartStep = 21;
                        soundPlayer.playEffect(17);
                        break;
                    case 21:
                        if (!tickWait()) {
                            roundStartStep = 80;
                        }
                        break;
                    case 80:
                    case 100:
                        // Runs on a single frame, because phase changes to 20 in this same call.
                        buildFightControls();
                        fightReady = 1;
                        break;
                    default:
                        break;
                }
                if (fightReady == 1) {
                    phase = 20;
                }
                break;
            }

            // Phase 20: fight; the round timer runs out when roundClock[1] drops below 0
            case 20:
                updateEffects();
                updateActors();

                // The timer runs only outside mode 2 while both fighters have health left.
                // configData[19] equal to 100 stops it.
                if ((gameMode != 2) && (fighters.playerFighter.health > 0) && (fighters.opponentFighter.health > 0)) {
                    if (GameTables.configData[19] != 100) {
                        // One time unit is used every 17 frames. With configData[19] = 30, the value
                        // goes below 0 on the 31st decrement, which comes at frame 1 + 17 * 30 =
                        // 511 of the fight.
                        roundClock[0]++;
                        if (roundClock[0] > 16) {
                            roundClock[0] = 0;
                            roundClock[1]--;
                        }
                        if (roundClock[1] < 0) {
                            roundClock[1] = 0;
                            // Bit 8 marks time out. Equal health adds bit 4. Otherwise both frames
                            // get stateFlags bit 1: health 40 against 25 gives 8 | 1 = 9, and 25
                            // against 40 gives 8 | 2 = 10.
                            int timeoutFlags = 8;
                            if (fighters.playerFighter.health == fighters.opponentFighter.health) {
                                timeoutFlags |= 4;
                            } else {
                                if (fighters.playerFighter.health > fighters.opponentFighter.health) {
                                    fighters.playerFighter.stateFlags |= 1;
                                    timeoutFlags |= 1;
                                } else if (fighters.playerFighter.health <= fighters.opponentFighter.health) {
                                    fighters.playerFighter.stateFlags |= 1;
                                    timeoutFlags |= 2;
                                }
                                if (fighters.opponentFighter.health > fighters.playerFighter.health) {
                                    fighters.opponentFighter.stateFlags |= 1;
                                    timeoutFlags |= 2;
                                } else if (fighters.opponentFighter.health <= fighters.opponentFighter.health) {
                                    fighters.opponentFighter.stateFlags |= 1;
                                    timeoutFlags |= 1;
                                }
                            }
                            roundResult = timeoutFlags;
                        }
                    }
                }

                // A nonzero result sets the effect start and end values, unlocks input, plays
                // track 7 and moves to phase 200. The values 1, 2 and 4 select effect 6 with a
                // 5-frame wait. Time-out values always include bit 8, so they select effect 0.
                if (roundResult > 0) {
                    adManager.requestCreateViews();
                    effectStartX = 0;
                    effectEndX = -100;
                    effectStartY = 100;
                    effectEndY = 0;
                    effectScaleA = 0.4f;
                    effectScaleB = 0.4f;
                    effectAlphaA = 0.5f;
                    effectAlphaB = 0.5f;
                    showControls = false;
                    this.phase = 200;
                    musicTrack = 7;
                    soundPlayer.play(musicTrack, false);
                    if ((roundResult == 1) || (roundResult == 2)) {
                        resultStep = 6;
                        waitTicks = 5;
                    } else if (roundResult == 4) {
                        resultStep = 6;
                        waitTicks = 5;
                    } else {
                        resultStep = 0;
                        tallyTotal = 0;
                    }
                }
                break;

            // Phase 30: move selection
            case 30:
                switch (selectStep) {

                    case 0:
                        // Step 0 runs once: it starts transition 16 and points the card sprite at
                        // column 13, on the row of the current move. Steps 5, 6 and 7 all wait for
                        // transitions before selection step 10.
                        selectStep = 5;
                        actionTimer.startWithFrame(16, 1);

                        cellA.actGroup = 13;
                        cellB.actGroup = 13;
                        cellA.subAct = (chosenMoves[activePlayer] - 1) * 2;
                        actionPlayer.runAction(cellA, null);
                        break;

                    case 5:
                        if (actionTimer.update()) {
                            selectStep = 10;
                        }
                        break;
                    case 6:
                        if (actionTimer.update()) {
                            selectStep++;
                        }
                        break;
                    case 7:
                        if (actionTimer.update()) {
                            selectStep = 10;
                        }
                        break;
                    case 10: {
                        // Only the first of the nine buttons found long-pressed is taken on a
                        // frame.
                        for (int i = 0; i < 9; i++) {
                            if (input.justReleased(keyCodes[i])) {
                                moveChoices[activePlayer] = i;
                                break;
                            }
                        }
                        if (input.justReleased(31)) {
                            soundPlayer.playEffect(26);
                            // Button 31 cycles comboMultiplier modulo multiplierCount. With multiplierCount 3 and a
                            // start of 1, it goes 2, 0, 1 and repeats.
                            comboMultiplier++;
                            comboMultiplier = comboMultiplier % multiplierCount;
                        }
                        boolean confirm = false;
                        // Button 29 is confirm. It resets zoom to 1 and is acted on after the move
                        // value below is applied.
                        if (input.justReleased(29)) {
                            zoom = 1.00f;
                            soundPlayer.playEffect(26);
                            confirm = true;
                        }
                        // The button's value decides the move: a positive value is taken as the
                        // move and moves the card row, 0 clears the move, and a negative value
                        // draws a random move.
                        int buttonMove = cellMoves[moveChoices[activePlayer]];
                        if (buttonMove > 0) {
                            chosenMoves[activePlayer] = buttonMove;
                            cellA.subAct = ((chosenMoves[activePlayer] - 1) * 2);
                        }
                        if (buttonMove == 0) {
                            chosenMoves[activePlayer] = 0;
                        }
                        if (buttonMove < 0) {
                            // 按了隨機鈕，進一步隨機
                            int bound = 4;

                            // The random move falls in 1 to bound; bound is 4, or 8 when keyMap[1]
                            // has bit 0x08.
                            if ((keyMap[1] & 0x08) != 0) {
                                bound = 8;
                            }

                            int randomMove = randomBelow(bound);
                            randomMove++;
                            // A draw equal to the current move is replaced with (move + 1) % bound
                            // + 1. With bound 4, current move 4 becomes 2 and current move 1
                            // becomes 3, so the same move never comes twice in a row.
                            if (randomMove == chosenMoves[activePlayer]) {
                                randomMove++;
                                randomMove = randomMove % bound;
                                randomMove++;
                            }
                            chosenMoves[activePlayer] = randomMove;
                            cellA.subAct = ((chosenMoves[activePlayer] - 1) * 2);
                        }
                        if ((confirm == true) && (chosenMoves[activePlayer] > 0)) {
                            if ((gameMode == 2) && (activePlayer == 0)) {
                                // in this mode the first player's pick is taken, then the second one chooses
                                pendingMove = 0;
                                // selectStep stays 10, so the second player chooses on the next
                                // frames with their own entries in chosenMoves and moveChoices.
                                roundStartStep = 10;
                                activePlayer++;
                                break;
                            }

                            // Both picks are copied to cardIndex for the card intro. Then track 6
                            // plays and a 5-frame wait leads into step 20.
                            cardIndex[0] = chosenMoves[0];
                            cardIndex[1] = chosenMoves[1];

                            musicTrack = 6;
                            soundPlayer.play(musicTrack, false);
                            waitTicks = 5;
                            this.selectStep = 20;
                            break;
                        }
                        // Button 30 opens the forfeit panel. It clears the touch engine and leaves
                        // only region 31, a 115 x 80 box at x 10 on the bottom edge, so the dialog
                        // can only be closed with it.
                        if (input.justReleased(30)) {
                            soundPlayer.playEffect(26);
                            selectedIndex = chosenMoves[activePlayer] - 1;
                            showControls = false;

                            Body item = new Body();
                            input.reset();
                            input.pointerCount = 0;
                            input.clearState();
                            item.reset();
                            item.flags = Integer.MIN_VALUE;
                            item.keyCode = 31;
                            item.width = 115;
                            item.height = 80;
                            item.x = 10;
                            // Places the region flush with the bottom of the design height.
                            item.y = Screen.designHeight - item.height;
                            input.addBody(item);
                            adManager.loadMediumOnUi();
                            dialogState = 0;
                            selectStep = 50;
                        }
                        break;
                    }
                    case 20:
                        // After the 5-frame wait it shows the interstitial, arms a 1-frame wait
                        // and starts transition 17. Step 21 lets that frame pass before polling
                        // the transition.
                        if (!tickWait()) {
                            adManager.showInterstitialOnUi();
                            waitTicks = 1;
                            selectStep = 21;
                            actionTimer.startWithFrame(17, 1);
                        }
                        break;
                    case 21:
                        if (!tickWait()) {
                            if (actionTimer.update()) {
                                selectStep++;
                            }
                        }
                        break;
                    case 22:
                        if (actionTimer.update()) {
                            selectStep = 30;
                        }
                        break;
                    case 30:
                        if (actionTimer.update()) {
                            selectStep = 100;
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
                                if (input.justReleased(31)) {
                                    dialogState = 100;
                                }
                                break;
                            case 100:
                                adManager.retryBanner();
                                dismissed = true;
                                break;
                        }
                        if (dismissed) {
                            initStageButtons();
                            selectStep = 10;
                        }
                        break;
                    }
                    case 40:
                        // Button 29 sends the reward task to the UI thread and arms a 15-frame
                        // wait. Button 30 restores the stage buttons and returns to selection.
                        if (input.justReleased(29)) {
                            adManager.resetInterstitialsShown();
                            adManager.activity.runOnUiThread(new ShowRewardTask(adManager));
                            waitTicks = 15;
                            selectStep = 41;
                        }
                        if (input.justReleased(30)) {
                            initStageButtons();
                            selectStep = 10;
                            break;
                        }
                        break;
                    case 41:
                        // A shown interstitial zeroes the wait, so the following tickWait returns
                        // false on the same frame and play goes to step 100. If not, after 15
                        // frames a 20-frame wait in step 45 leads back to selection.
                        if (adManager.getInterstitialsShown() > 0) {
                            waitTicks = 0;
                        }
                        if (!tickWait()) {
                            if (adManager.getInterstitialsShown() > 0) {
                                selectStep = 100;
                                break;
                            }
                            waitTicks = 20;
                            selectStep = 45;
                        }
                        break;
                    case 45:
                        if (!tickWait()) {
                            initStageButtons();
                            selectStep = 10;
                        }
                        break;
                    case 100:
                        // Opponent card: 10, or 20 in mode 2. Modes 0 and 1 replace it with a
                        // table entry for the current stage, so cardIndex[0] and playerCount must
                        // both be at least 1 there.
                        cardIndex[1] = 10;
                        if (gameMode == 2) {
                            cardIndex[1] += 10;
                        }
                        releaseResources(1);
                        playerCount = GameTables.configData[15];
                        // A positive configData[10] replaces the player's chosen card.
                        if (GameTables.configData[10] > 0) {
                            cardIndex[0] = GameTables.configData[10];
                        }
                        if (gameMode == 0) {
                            cardIndex[1] = GameTables.stageData[cardIndex[0] - 1][playerCount - 1];
                        } else if (gameMode == 1) {
                            cardIndex[1] = GameTables.sharedStageData[playerCount - 1];
                        }

                        releaseResources(1);
                        roundsPlayed = 0;
                        releaseResources(1);
                        // Runs only while hasStarted is false. It blanks the fighter template,
                        // clears its 99 by 3 pixel data, loads the map and state, then sets
                        // hasStarted so it is not repeated.
                        if (!hasStarted) {
                            this.fighters = new SpriteTemplate();
                            this.fighters.savedHealth = 0;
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
                                this.fighters.playTime[i] = 0;
                            }
                            for (int i = 0; i < 99; i++) {
                                for (int j = 0; j < 3; j++) {
                                    this.fighters.pixelData[i][j] = 0;
                                }
                            }
                            this.fighters.flagF = 0;
                            System.out.println("gData.Debug[24]:" + GameTables.configData[24]);
                            if ((GameTables.configData[24] != 0) || ((IntroScreen.doneFlags & 2) != 0)) {
                                debugKeys = true;
                            }
                            clearSprites();
                            loadMapData();
                            IntroScreen.resetState();
                            hasStarted = true;
                        }
                        startLevel(0);
                        counter = 0;
                        startVersus();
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
                            cellA.actGroup = 13;
                            cellB.actGroup = 13;
                            // Row for the player's card is odd, row for the opponent's card is
                            // even: cardIndex 3 gives row 5 for the player and row 4 for the
                            // opponent.
                            cellA.subAct = ((cardIndex[0] - 1) * 2) + 1;
                            cellB.subAct = ((cardIndex[1] - 1) * 2);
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
                        waitTicks = 40;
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
                        resetRound();
                        phase = 18;
                        break;
                }
                break;

            // Phase 200: round result
            case 200:
                // Waits for the result display to finish. In mode 0 two opponent wins call
                // startContinue; in modes 1 and 2 a single opponent win calls updateGameOver.
                if (updateBattlePhase()) {
                    if (gameMode == 0) {
                        if (fighters.opponentFighter.wins >= 2) {
                            startContinue();
                            break;
                        }
                    } else if (fighters.opponentFighter.wins > 0) {
                        updateGameOver();
                        break;
                    }

                    // Copies health, score, wins and bonus of both frames into the fighters
                    // template before the next stage or round.
                    fighters.savedHealth = fighters.playerFighter.health;
                    fighters.savedScores[0] = fighters.playerFighter.score;
                    fighters.savedScores[1] = fighters.opponentFighter.score;
                    fighters.savedWins[0] = fighters.playerFighter.wins;
                    fighters.savedWins[1] = fighters.opponentFighter.wins;
                    fighters.savedBonus[0] = fighters.playerFighter.bonus;
                    fighters.savedBonus[1] = fighters.opponentFighter.bonus;
                    // Wins needed for the match: 1 in mode 1, 2 in modes 0 and 2.
                    if (fighters.playerFighter.wins >= (gameMode == 1 ? 1 : 2)) {
                        if (gameMode == 0) {
                            // A negative entry at column playerCount calls startEnding. Otherwise
                            // playerCount is increased, and the same entry is read again as column
                            // playerCount - 1 to become the next opponent card.
                            if (GameTables.stageData[cardIndex[0] - 1][playerCount] < 0) {
                                startEnding();
                                break;
                            }
                        } else {
                            if (GameTables.sharedStageData[playerCount] < 0) {
                                startEnding();
                                break;
                            }
                        }
                        adManager.loadBanner();
                        playerCount++;
                        if (gameMode == 0) {
                            cardIndex[1] = GameTables.stageData[cardIndex[0] - 1][playerCount - 1];
                        } else {
                            cardIndex[1] = GameTables.sharedStageData[playerCount - 1];
                        }
                        // Mode 0 sets roundsPlayed to 0, so the next round start waits for both
                        // fighters to settle. Other modes increase it, which skips that wait.
                        if (gameMode == 0) {
                            roundsPlayed = 0;
                        } else {
                            roundsPlayed++;
                        }
                        startLevel(0);
                        startVersus();
                        showControls = false;
                        nextBackground();
                        break;
                    }
                    // No match win yet: the same stage replays, with startLevel(1) and round start
                    // again.
                    roundsPlayed++;
                    startLevel(1);
                    resetRound();
                    phase = 18;
                    break;
                }
                break;

            case 500: {
                // Step 0 arms a 15-frame wait, and step 10 counts it down.
                switch (endState) {
                    case 0:
                        endState = 10;
                        waitTicks = 15;
                        break;

                    case 10:
                        tickWait();
                        break;
                }
            }
            break;
            case 400:
                updateStory();
                break;

            case 700:
                // When the title menu reports it is done, the title phase 10 starts.
                if (updateTitleMenu()) {
                    switchScreen(1, true);
                    this.phase = 10;
                }
                break;

            case 9999:
                updateEnding();
                break;

            case 3000:
                break;
            case 1000:
                if (updateGameOver()) {
                    break;
                }
                break;
            case 800:
                // A 32-frame wait, then back to the title phase 10.
                switch (menuState) {
                    case 0:
                        menuState = 10;
                        waitTicks = 32;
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
                updateContinue();
            }
            break;
            default:
                break;
        }
    }

    /** Counts waitTicks down; true while frames are still left. */
    private boolean tickWait() {
        // waitTicks 5 gives true on five calls and false from the sixth on. Callers use
        // !tickWait() to act on the first false.
        if (waitTicks > 0) {
            waitTicks--;
            return true;
        }
        return false;
    }

    private void drawNumber(int rowY, int value) {
        // Counts decimal digits by repeated division by 10: 0 gives 1, 1234 gives 4, and -56 gives
        // 2, since the sign is not counted.
        int temp = value;
        int width = 1;
        while ((temp = temp / 10) != 0) {
            width++;
        }

        // column offsets for each digit count, one row per spacing
        if (digitTable == null) {
            // Row i holds j * digitSpacing[i] for j from 0 to 9; columns 10 and 11 stay 0.
            digitTable = new int[3][12];
            for (int i = 0; i < 3; i++) {
                int itemWidth = digitSpacing[i];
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
            // The first argument moves the number left by width times digitSpacing[0] from 160.
            // For spacing 8 and value 1234 it is 160 - 32 = 128.
            drawNumber(160 - digitTable[0][width], rowY, value, 0, 6);
        }
    }

    private void releaseResources(int resetMaps) {
        // Mode 1 also resets both pad states. Other values only free the images.
        if (resetMaps == 1) {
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

    /*
    * Draws one frame of the game onto a SurfaceView each time renderFrame is called, choosing what to
    * draw from the integer phase field and, within some phases, from sub-state fields such as
    * menuPhase, selectStep and comboCount. All drawing goes through static subsystems (screen,
    * imageBank, actionPlayer, dialogue) shared by every instance of the view. A frame is drawn only
    * when screen.lockCanvas succeeds, and it is drawn under the view's monitor. After the phase
    * layers, the frame advances a play-time counter, captures or restores an overlay snapshot, and
    * presents the result. When networkActive is set, which startSession does, each frame also
    * alternates between adManager's loadBannerOnUi and retryBannerOnUi and sets the matching screen
    * split ratio.
    */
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
     * Non-zero enables the per-frame banner load/retry switching at the end of renderFrame;
     * startSession sets it to 1.
     */
    int networkActive;
    /**
     * Reused as the split ratio given to Screen.setSplitRatio; renderFrame reloads it from
     * adManager.bannerPadding on each networked frame.
     */
    int splitRatio;


    /**
     * Draws and presents one frame. It locks the canvas, draws the layers for phase, then the
     * intro, notice and asset layers, then the play-time clock, the overlay snapshot, the final
     * overlay and the present call, and finally adjusts the split ratio. The method is
     * synchronized on this so it cannot interleave with other code holding the view's monitor. If
     * lockCanvas yields null, nothing at all happens that frame: no clock tick, no animTick
     * increment, no split ratio change.
     */
    public final void renderFrame() {
        if (gameStopped) {
            return;
        }
        synchronized (this) {
            if (screen.lockCanvas(this.holder) != null) {
                // Restoring the snapshot first makes the frame captured when snapshotState was 1 the
                // background that every later frame is drawn over.
                if (this.snapshotState == 2) {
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
                                screen.drawSprite(bitmap, tx * bmpW, 0);
                            }
                            BitmapWrapper license = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + this.blinkImageIds[this.blinkFrame]);
                            screen.drawSprite(license, (Screen.designWidth - license.getWidth()) / 2, 26);
                            dialogue.renderText();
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
                                screen.drawSprite(tile, (Screen.designWidth - tile.getWidth()) >> 1, (Screen.designHeight - tile.getHeight()) >> 1);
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
                            if (this.continueCountdown <= 10) {
                                // The countdown is drawn as half-scale digit images at offset
                                // bigImageThreshold + 20 + digit; e.g. a count of 7 draws image
                                // offset 27 at numX + 20, y 71.
                                int tempCount = this.continueCountdown;
                                int numX = columnW / 2 - 40 + 10;
                                int tens = tempCount / 10;
                                int ones = tempCount % 10;
                                Screen.drawSpriteScaled(ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 20 + ones), numX + 20, 71, 0.5f, 0.5f);
                                if (tens > 0) {
                                    Screen.drawSpriteScaled(ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 20 + tens), numX, 71, 0.5f, 0.5f);
                                }
                            }
                            drawSpriteLayer(this.cellA, columnW / 2 + 40, Screen.designHeight - 20 - 35, 5, GameTables.actorData[this.cardIndex[0]][13]);
                            // On the step where continueStep is 24 a full-screen near-white fill
                            // covers everything drawn so far, except actionTimer, which is
                            // rendered after it.
                            if (this.continueStep == 24) {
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
                                    screen.drawSprite(wordBg, (screenWidth - wordBg.getWidth()) / 2, 240);
                                }
                                BitmapWrapper title = ImageRenderer.getImage(210);
                                if (title != null) {
                                    screen.drawSprite(title, (screenWidth - title.getWidth()) / 2, 40);
                                }
                                // The sprite action is advanced here with no actor before the
                                // layer is drawn at the bottom centre of the screen.
                                actionPlayer.runAction(this.cellA, null);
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
                                            screen.drawSprite(pattern, col * 128, row * 128);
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
                                                    if (dialogue.outlineStyle == 3) {
                                                        // The colour keeps only the RGB bits and ORs in
                                                        // Screen.alphaMask, so the current alpha applies to
                                                        // the shadow as well as to the text.
                                                        Screen.textPaint.setColor(dialogue.borderColor & 0xffffff | Screen.alphaMask);
                                                        int shadowY = y + 1;
                                                        Screen.drawTextRange(text, start, length, lineX, shadowY);
                                                        Screen.drawTextRange(text, start, length, lineX + 1, shadowY);
                                                    } else if (dialogue.outlineStyle == 6) {
                                                        Screen.textPaint.setColor(dialogue.borderColor & 0xffffff | Screen.alphaMask);
                                                        Screen.drawTextRange(text, start, length, lineX, y - 1);
                                                        int outlineX = lineX - 1;
                                                        Screen.drawTextRange(text, start, length, outlineX, y);
                                                        int outlineY = y + 1;
                                                        Screen.drawTextRange(text, start, length, outlineX, outlineY);
                                                        Screen.drawTextRange(text, start, length, lineX, outlineY);
                                                        Screen.drawTextRange(text, start, length, lineX + 1, outlineY);
                                                    }
                                                    Screen.textPaint.setColor(0xffffff & textColor | Screen.alphaMask);
                                                    Screen.drawTextRange(text, start, length, lineX, y);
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
                                        screen.drawSprite(overlay, (Screen.designWidth - overlay.getWidth()) / 2, (Screen.designHeight - overlay.getHeight()) / 2);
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
                            screen.drawSprite(bg, 0, 0);
                            BitmapWrapper phoneImg = ImageRenderer.getImage(209);
                            if (phoneImg != null) {
                                screen.drawSprite(phoneImg, 20, 25 - (phoneImg.getHeight() / 2));
                            }
                            // A positive chosenMoves value for the active player selects the
                            // actorData row for the sprite layer and, through column 15 plus 40, the
                            // image drawn near the bottom edge.
                            if (this.chosenMoves[this.activePlayer] > 0) {
                                actionPlayer.runAction(this.cellA, null);
                                drawSpriteLayer(this.cellA, 98, 275, 5, GameTables.actorData[this.chosenMoves[this.activePlayer]][13]);
                                BitmapWrapper pic = ImageRenderer.getImage(GameTables.actorData[this.chosenMoves[this.activePlayer]][15] + 40);
                                if (pic != null) {
                                    screen.drawSprite(pic, 98 - (pic.getWidth() / 2), screenHeight - 28);
                                }
                            }
                            for (int i = 0; i < 9; i++) {
                                int imgIndex = this.iconIds[i];
                                // A cell whose sprite id is 220 and which the active player has
                                // chosen is drawn with the sprite at index chosenMoves - 1 instead;
                                // e.g. chosenMoves 3 shows cellSpriteIds[2].
                                if (this.moveChoices[this.activePlayer] == i && imgIndex == 220) {
                                    imgIndex = this.iconIds[this.chosenMoves[this.activePlayer] - 1];
                                }
                                BitmapWrapper cellImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + imgIndex);
                                screen.drawSprite(cellImg, this.cellXTable[i], this.cellYTable[i]);
                                if (this.cellFlags[i] > 0) {
                                    BitmapWrapper overlay = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 221);
                                    screen.drawSprite(overlay, this.cellXTable[i], this.cellYTable[i]);
                                }
                            }
                            int lastMove = this.moveChoices[0];
                            // When gameMode is 2 during player 1's turn, player 0's pick is
                            // redrawn 4 pixels up and left, provided that pick is one of cells 0
                            // to 4.
                            if (this.gameMode == 2 && this.activePlayer == 1 && lastMove >= 0 && lastMove <= 4) {
                                BitmapWrapper partnerImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + this.iconIds[this.chosenMoves[0] - 1]);
                                screen.drawSprite(partnerImg, this.cellXTable[lastMove] - 4, this.cellYTable[lastMove] - 4);
                            }
                            // Player 0's cursor uses image offset 61 and player 1's uses offset
                            // 62. Each is drawn 7 pixels right of its chosen cell, and player 1's
                            // cursor appears only when activePlayer is 1.
                            if (this.selectStep < 20) {
                                BitmapWrapper cursorImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 61);
                                int firstCell = this.moveChoices[0];
                                screen.drawSprite(cursorImg, this.cellXTable[firstCell] + 7, this.cellYTable[firstCell]);
                                if (this.activePlayer == 1) {
                                    BitmapWrapper playerImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 62);
                                    int secondCell = this.moveChoices[1];
                                    screen.drawSprite(playerImg, this.cellXTable[secondCell] + 7, this.cellYTable[secondCell]);
                                }
                            } else if (this.cursorScale > 1.0f || this.selectStep >= 20) {
                                BitmapWrapper cursorImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 61);
                                int firstCell = this.moveChoices[0];
                                screen.drawSprite(cursorImg, this.cellXTable[firstCell] + 7, this.cellYTable[firstCell]);
                                if (this.activePlayer == 1) {
                                    BitmapWrapper playerImg = ImageRenderer.getImage(ImageRenderer.bigImageThreshold + 62);
                                    screen.drawSprite(playerImg, this.cellXTable[this.moveChoices[1]] + 7, this.cellYTable[this.moveChoices[1]]);
                                }
                            }
                            // selectStep 40 dims everything below y 50 at alpha 180 and shows the
                            // locked-role prompt with two buttons. 45 shows the playback-failed
                            // message. Any other state draws the normal buttons and score label.
                            if (this.selectStep == 40) {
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
                            } else if (this.selectStep == 45) {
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
                                String multiplierText = " X 1";
                                if (this.comboMultiplier == 2) {
                                    multiplierText = " X 1.5";
                                } else if (this.comboMultiplier == 3) {
                                    multiplierText = " X 2";
                                } else if (this.comboMultiplier == 4) {
                                    multiplierText = " X 3";
                                }
                                Screen.drawTextShadow(scoreLabel + multiplierText, scoreX, scoreY, Screen.makeColor(75, 75, 75));
                                // State 50 darkens the whole screen at alpha 220 and shows one
                                // item picture chosen by selectedIndex, which must be 0 to 8;
                                // index 8 maps to image 0.
                                if (this.selectStep == 50) {
                                    Screen.setAlpha(220);
                                    Screen.fillRectColor(0, 0, screenWidth, screenHeight, 0);
                                    Screen.setAlpha(255);
                                    Screen.drawSpriteScaled(ImageRenderer.getImage(53), 0, 0, 0.8f, 0.8f);
                                    int[] itemIds = {111, 112, 113, 114, 115, 116, 117, 118, 0};
                                    BitmapWrapper selectedItem = ImageRenderer.getImage(itemIds[this.selectedIndex]);
                                    screen.drawSprite(selectedItem, 10, 80);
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
                            drawVersus();
                        } else if (this.phase >= 18) {
                            drawFrame();
                            dialogue.renderText();
                        }
                    }
                    if (this.phase == 18) {
                        // Phase 18 is timed by round: below 5 the screen is blacked out, 16
                        // shows the stage card, 21 a centred banner, and the rest of 16 to 79 and
                        // all other counts only render actionTimer.
                        if (this.roundStartStep < 5) {
                            Screen.fillRectColor(0, 0, Screen.designWidth, Screen.designHeight, 0);
                        } else if (this.roundStartStep >= 16 && this.roundStartStep < 80) {
                            if (this.roundStartStep == 16) {
                                BitmapWrapper stageImg = ImageRenderer.getImage(14);
                                if (LocaleManager.localeId == 0 && stageImg != null) {
                                    int offsetX = (screenWidth - stageImg.getWidth()) / 2;
                                    int offsetY = (Screen.designHeight - stageImg.getHeight()) / 2;
                                    // Two-digit stage numbers shift the card 40 pixels left and
                                    // place the number at offset 198; one-digit numbers shift it
                                    // 30 pixels and use offset 148. The number shown is roundsPlayed
                                    // + 1.
                                    if (this.roundsPlayed + 1 >= 10) {
                                        offsetX -= 40;
                                        int drawY = offsetY - 3;
                                        screen.drawSprite(stageImg, offsetX, drawY);
                                        drawNumber(this.roundsPlayed + 1, offsetX + 198, drawY);
                                    } else {
                                        offsetX -= 30;
                                        int drawY = offsetY - 3;
                                        screen.drawSprite(stageImg, offsetX, drawY);
                                        drawNumber(this.roundsPlayed + 1, offsetX + 148, drawY);
                                    }
                                } else {
                                    int offsetY;
                                    if (stageImg != null) {
                                        int offsetX = (screenWidth - stageImg.getWidth()) / 2;
                                        offsetY = (Screen.designHeight - stageImg.getHeight()) / 2;
                                        screen.drawSprite(stageImg, offsetX, offsetY - 3);
                                    } else {
                                        offsetY = 0;
                                    }
                                    // The number position is fixed from the screen centre rather
                                    // than from the card; e.g. width 480 with a one-digit stage
                                    // gives 240 - 40 - 30 - 22 = 148.
                                    int numberX = screenWidth / 2 - 40;
                                    if (this.roundsPlayed + 1 < 10) {
                                        numberX -= 30;
                                    } else {
                                        numberX -= 6;
                                    }
                                    numberX -= 22;
                                    drawNumber(this.roundsPlayed + 1, numberX, offsetY - 3);
                                    this.actionTimer.render();
                                }
                            } else {
                                if (this.roundStartStep == 21) {
                                    BitmapWrapper banner = ImageRenderer.getImage(8);
                                    if (banner != null) {
                                        screen.drawSprite(banner, (Screen.designWidth - banner.getWidth()) / 2, (Screen.designHeight - banner.getHeight()) / 2);
                                    }
                                }
                                this.actionTimer.render();
                            }
                        } else {
                            this.actionTimer.render();
                        }
                    } else if (this.phase == 5) {
                        if (introScreenStep >= 10) {
                            this.actionTimer.render();
                        } else if (introScreenStep != 0) {
                            IntroScreen.drawIntro(screen, imageBank);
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
                    if (this.menuShown) {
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
                this.fighters.playTime[3]++;
                if (this.fighters.playTime[3] > 16) {
                    this.fighters.playTime[3] = 0;
                    this.fighters.playTime[0]++;
                }
                if (this.fighters.playTime[0] > 59) {
                    this.fighters.playTime[0] = 0;
                    this.fighters.playTime[1]++;
                }
                if (this.fighters.playTime[1] > 59) {
                    this.fighters.playTime[1] = 0;
                    this.fighters.playTime[2]++;
                }
                if (this.fighters.playTime[2] > 99) {
                    this.fighters.playTime[2] = 99;
                }
                // The snapshot is taken after this frame's layers but before prepareFrame and
                // drawOverlay, so the final overlay is not part of the saved background.
                if (this.snapshotState == 1) {
                    Screen.copyMainToOverlay();
                    this.snapshotState = 2;
                }
                Screen.prepareFrame();
                drawHud();
                screen.presentFrame();
                // Incremented after presenting, so the next frame sees the new parity.
                animTick++;
                if (this.networkActive != 0) {
                    // bannerPadding is copied each frame and used as the split ratio whenever the
                    // load call is active or the banner is still loading.
                    this.splitRatio = this.adManager.bannerPadding;
                    // The elapsed whole seconds are taken modulo 60, so a switch needs more than
                    // 10 of them. E.g. 11 000 ms since the last switch qualifies, but 65 000 ms
                    // gives 5 and waits. Each switch resets lastSwitchTime.
                    if ((System.currentTimeMillis() - lastSwitchTime) / 1000L % 60L > 10L) {
                        if (!(AdManager.initialized && this.adManager.mediumVisible)) {
                            // A load state of 3 or more selects the retry call with a zero split;
                            // lower states select the load call and keep the splitRatio split.
                            if (this.adManager.bannerLoadState >= 3) {
                                this.adManager.retryBannerOnUi();
                                Screen.setSplitRatio(0);
                            } else {
                                this.adManager.loadBannerOnUi();
                                Screen.setSplitRatio(this.splitRatio);
                            }
                            lastSwitchTime = System.currentTimeMillis();
                        }
                    }
                    // While a visible banner is still loading (state 1 or 2) the split stays at
                    // splitRatio and the method returns early. Once it has reached 3, the retry call
                    // runs and the split is cleared to 0 like the non-banner path.
                    if (AdManager.initialized && this.adManager.bannerLoadState != 0 && this.adManager.bannerVisible) {
                        if (this.adManager.bannerLoadState < 3) {
                            Screen.setSplitRatio(this.splitRatio);
                            return;
                        }
                        this.adManager.retryBannerOnUi();
                    }
                    Screen.setSplitRatio(0);
                }
            }
        }
    }


    /**
     * Turns on the networked part of renderFrame. It sets the split ratio to 36, shows the medium
     * view immediately, and starts the switch timer so the first automatic switch comes after more
     * than 10 seconds. adManager must already be assigned, because it is dereferenced here.
     */
    private void startSession() {
        this.splitRatio = 36;
        this.networkActive = 1;
        lastSwitchTime = System.currentTimeMillis();
        Screen.setSplitRatio(this.splitRatio);
        this.adManager.loadBannerOnUi();
    }

    /**
     * Performs no teardown. renderFrame guards against a missing surface only through lockCanvas
     * returning null, which skips the whole frame.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }
}

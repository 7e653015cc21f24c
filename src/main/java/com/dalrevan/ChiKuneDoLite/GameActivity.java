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

public final class GameActivity extends SurfaceView implements SurfaceHolder.Callback {

    static boolean pendingReset;
    public static boolean engineReady;
    public static boolean featureFlag;
    public static boolean paused;
    public static String siteUrl = "http://android.studio.example/";
    static boolean keyHeld;
    static boolean debugOverlay;
    static byte musicTrack = 18;
    static byte stageByte;
    static byte pageFlag;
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
    static byte[] mapData;
    static int shakeTicks;
    static int shakeAmount;
    static int pendingMode;
    static boolean soundMuted;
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
    static LocaleManager localeManager = new LocaleManager();
    /**
     * Plain 24-bit RGB values with no alpha byte in the top eight bits.
     */
    public static final int[] buttonColors = {
        0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF
    };
    static SoundPlayer soundPlayer = new SoundPlayer();
    static Engine input = new Engine();
    static Screen canvas = new Screen();
    static GameClock keyInput = new GameClock();
    static ImageRenderer imageBank = new ImageRenderer();
    static GameTables dataTables = new GameTables();
    static ActionPlayer spriteRenderer = new ActionPlayer();
    static DialogueRenderer battle = new DialogueRenderer();
    /**
     * Built from RGB components through Screen.makeColor; highlightColor repeats this yellow, and
     * colorKey repeats bgColor.
     */
    public static final int colorYellow = Screen.makeColor(250, 216, 0);
    public static final int bgColor = Screen.makeColor(179, 44, 0);
    public static final int highlightColor = Screen.makeColor(250, 216, 0);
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
    int cameraLeft;
    int cameraTop;
    int cameraRight;
    int cameraBottom;
    int healTarget;
    int levelCount;
    int nextState;
    int cardX0;
    int cardX1;
    int[] stageMap;
    private SurfaceHolder holder;
    ChiKuneDo game;
    public ProgressDialog progressDialog;

    /**
     * Starts at 1, which surfaceCreated treats as the only state in which the loop thread may be
     * started.
     */
    public int gameState = 1;
    public boolean needsRedraw = false;
    boolean dirty = false;
    int counter = 0;
    public int frameDelay = 150;
    /**
     * Computed once during field initialization: 150 * 12 / 100 = 18; later changes to frameDelay
     * leave it at 18.
     */
    final int margin = (frameDelay * 12) / 100;
    ColorFilter colorFilter = null;
    /**
     * Created during field initialization, before the constructor body runs, so the handler
     * receives a view whose constructor has not finished yet.
     */
    private Handler uiHandler = new DownloadMessageHandler(this);
    byte difficulty = 3;
    byte playerCount2 = 3;
    int hitCount3 = 0;
    int menuIndex = 0;
    int frameCount2 = 0;
    int subState = 0;
    int countdown = 0;
    int waitCounter = 0;
    String message = "";
    int scoreA = 0;
    int comboIndex = 0;
    int hitCount = 0;
    boolean fastForward = false;
    int hitCount2 = 0;
    int missCount = 0;
    int elapsedTicks = 0;
    int fightCount = 0;
    int stageIndex = 0;
    float[] scaleFactors = {1.0f, 1.0f};
    int comboMultiplier = 1;
    int lives = 3;
    SpriteTransition actionTimer = new SpriteTransition();
    Random random = new Random();
    private int phase = 0;
    boolean pressed = false;
    StringBuffer debugBuffer = new StringBuffer(32);
    byte[] keyMap = new byte[]{1, 0, 0, 3, 1, 2, 0, 0};
    byte[] cellFlags = new byte[16];
    int rowCount = 10;
    int colCount = 0;
    boolean hasBonus = false;
    boolean isFirstStage = true;
    boolean showHelp = false;
    ActState player = new ActState();
    /**
     * The array starts with four null slots; sprites (128) and effects (64) likewise start empty,
     * and spriteCount/effectCount track how many slots are in use.
     */
    ActState[] enemies = new ActState[4];
    TileMap camera = new TileMap();
    TileMap rightPad = new TileMap();
    int shotCount = 0;
    short[] shortTable = new short[4];
    short[][] shortTable2 = new short[4][];
    int spriteCount = 0;
    ActorState[] sprites = new ActorState[128];
    SpriteTemplate fighters = new SpriteTemplate();
    int effectCount = 0;
    SpriteState[] effects = new SpriteState[64];
    int[] cardIndex = new int[2];
    int freezeTimer = 0;
    int roundCount = 0;
    int bonusCount = 0;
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
     */
    final int[] bossIds = {
        8, 2, 4, 6, 1, 5, 7, 3
    };
    final int[] faceFrames = {
        0, 0x20000, 0x40000, 0x80000, 0, 0x40000, 0x80000, 0x20000
    };
    final int[] faceAnimIds = new int[] {
        9, 9, 9, 9, 10, 10, 10, 10
    };
    final int tileSize = 38;
    /**
     * faceDx and faceDy form parallel unit offsets: indices 0–3 are the four diagonals (-1,-1),
     * (1,-1), (1,1), (-1,1), and 4–7 are up, down, left and right.
     */
    final int[] faceDx = {
        -1, 1, 1, -1, 0, 0, -1, 1
    };
    final int[] faceDy = {
        -1, -1, 1, 1, -1, 1, 0, 0
    };
    int frameTick = 0;
    boolean showStatus = false;
    boolean lockInput = false;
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
    int fadeStep = 0;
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
    final int[] menuColors = { 0x54, 0x55, 0x56, 0x55 };
    int menuHover = 0;
    int menuPress = 0;
    boolean menuEnabled = true;
    final int menuItems = 10;
    int mode = 0;
    int introStep = 0;
    int optionC = 0;
    int stageNumber = 5;
    int cursor = 0;
    int animTick2 = 0;
    int lives2 = 2;
    int delayTicks = 12;
    byte bonusLevel = 0;
    int pageCount = 0;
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
     * Runs parallel to spawnYTable: twelve slots in three rows at y 60, 130 and 200, with columns
     * 68 apart (248 - 180 = 68, matching blockSize); the middle row is shifted 20 to the left.
     */
    final int[] spawnXTable = {
        180, 248, 316, 384,
        160, 228, 296, 364,
        180, 248, 316, 384
    };
    final int[] spawnYTable = {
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
    final int[] keyCodesAlt = {
        1, 2, 3, 4, 5, 6, 7, 8, -1
    };
    ActState cellA = new ActState();
    ActState cellB = new ActState();
    int introFrame = 0;
    int roundTimer = 0;
    int gridX = 0;
    int gridY = 0;
    int gridCount = 0;
    final int gridPad = 1 + 2;
    final int gridOffset = 0;
    int frameCount = 8 + 1;
    /**
     * Offset by 110 from ImageRenderer.bigImageThreshold, so it moves whenever that threshold
     * changes.
     */
    int frameIndex = ImageRenderer.bigImageThreshold + 110;
    int currentFrame = 0;
    boolean cinematic = false;
    int cinematicStep = 0;
    int cinematicDuration = 0;
    int selCount = 0;
    final int screenWidthRef = 640 + 8;
    final int[] rowShiftA = {
        24, 23, 24, 24, 23, 24, 23, 24
    };
    final int[] rowShiftB = {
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
    int[] stageArr = {0, 0, 0};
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
    final int[] patternLens = {7, 7, 5};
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
    int initState = 0;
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
    AdManager controlPanel;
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
        controlPanel = ChiKuneDo.instance.director;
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

    final void showProgress() {
        // Uses the game field as the dialog owner, so game must be non-null before this is called.
        progressDialog = new ProgressDialog(game);
        // The four-argument ProgressDialog.show creates an indeterminate dialog with an empty
        // title.
        progressDialog = ProgressDialog.show(game, "", "Loading...", true);
        // The dialog stays on screen while an EmptyThread bound to this view runs separately from
        // the caller.
        Thread thread = new EmptyThread(this);
        thread.start();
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
        canvas.initialize(game.screenWidth, game.screenHeight);
        canvas.resetViewport();
        // Locale 0 measures fonts with the true flag, and every other locale uses false.
        if (LocaleManager.localeId == 0) {
            canvas.measureFont(true);
        } else {
            canvas.measureFont(false);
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

    private void startGameThread() {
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
                scoreA = touchX;
                int touchY = (int)(Screen.scaleY * dy);
                comboIndex = touchY;

                if (eventType == MotionEvent.ACTION_DOWN || eventType == MotionEvent.ACTION_POINTER_DOWN) {
                    // Down events update only the pointer that triggered them, while move events
                    // update every pointer.
                    if (i == pointerIdx) {
                        if (showStatus) {
                            message += "(" + i + ")DOWN:" + touchX + "," + touchY + "," + dx + "," + dy;
                        }
                        // These reset on each press; waitCounter and menuIndex keep the x where
                        // the press began.
                        frameCount2 = 0;
                        subState = 0;
                        countdown = 0;
                        waitCounter = touchX;
                        menuIndex = touchX;
                        input.setPointer(i, touchX, touchY, GameClock.getNow(), 1);
                    }
                }

                if (eventType == MotionEvent.ACTION_MOVE) {
                    if (showStatus) {
                        message += "(" + i + ")MOVE:" + touchX + "," + touchY + "," + dx + "," + dy;
                    }
                    // countdown holds the horizontal change since the last stored x in subState,
                    // and subState then takes the new x.
                    int deltaX = touchX - subState;
                    countdown = deltaX;
                    subState = touchX;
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
                        frameCount2 = touchX + 1;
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
    private void buildPauseMenu() {
        // Set before the areas are rebuilt; buildResumeMenu clears it again.
        lockInput = true;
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
    private void buildResumeMenu() {
        lockInput = false;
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
        // Resets both scale factors, hitCount and the copied stage/locale values before reading
        // the audio stream.
        scaleFactors[1] = 1.0f;
        scaleFactors[0] = 1.0f;
        hitCount = 0;
        fastForward = isFirstStage;
        hitCount2 = LocaleManager.localeId;
        int current = ChiKuneDo.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        missCount = current;
        int max = ChiKuneDo.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Guards the division below against a device reporting no volume steps.
        if (max <= 0) max = 1;
        stageIndex = max;
        // Integer step per volume level; a maximum of 15 gives 231 / 15 = 15.
        fightCount = 231 / max;
        int maxCapped = stageIndex;
        // At or above the maximum the value is pinned to 230; otherwise, for example, volume 7
        // with a step of 15 gives 105.
        if (current >= maxCapped) {
            elapsedTicks = 230;
        } else {
            elapsedTicks = current * fightCount;
        }
    }

}

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {

    private static int keysLatched = 0;

    private static int keysPressed = 0;

    private static int keysReleased = 0;

    private static int keysPrevious = 0;

    private static int keysDown = 0;

    private static boolean paused = false;

    private static long tickStartTime;

    private static long lastTickTime;

    private static int tickCount;

    static int[] stateValues = new int[8];

    static int stateIndex = 0;

    private static boolean pendingFlag = false;

    private static Sprite activeSprite;

    private static int[][] colorTable = {
        {16777215, 8017462, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215},
        {16768329, 5521158, 16768329, 16768329, 16768329, 16768329, 16768329, 16768329},
        {16777215, 11441523, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215},
        {11441523, 11441523, 11441523, 11441523, 11441523, 11441523, 11441523, 11441523}
    };

    private static boolean jackpotShown = false;

    private static int itemCount;

    private static boolean choiceLeft = true;

    private static int lastKey2;

    private static int[][] buttonLayout = {
        {26, 27, 28, 29, 17, 10, 30, 31, 32, 33, 5, 11, 3, 3, 0, 0, 0, 0},
        {12, 13, 14, 15, 17, 10, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}
    };

    private static int menuIndex = 0;

    static boolean exitRequested = false;

    private static boolean hidden = false;

    private static long lastTimeMs;

    private static long elapsedMs;

    private static long prevTimeMs;

    private static long frameDeltaMs;

    static int frameCounter2 = 0;

    public static Graphics screenGraphics = null;

    private static boolean dirty = false;

    private static int scrollOffset2 = 0;

    private static Graphics backupGraphics = null;

    public static Image background;

    public static Graphics backBuffer;

    public static Graphics savedGraphics;

    public static int transitionFrames = -1;

    private static boolean secondaryFlag = false;

    private static int boardOffsetX;

    private static int boardOffsetY;

    private static int boardSize;

    private static int clipHeight;

    private static int entryCount;

    private static int counter;

    private static int[] entryOffsets;

    private static byte[][] entryCache;

    private static InputStream dataStream;

    private static String[] itemLabels;

    static String[] labels;

    private static String[] hints;

    public static int bestProgress = 0;

    public static int currentProgress;

    public static boolean finished;

    static boolean bonusWon = false;

    private static int holdTimer = 0;

    private static int selectedRow = 0;

    private static boolean scrollFlag = false;

    private static int scrollStep = -15;

    private static boolean slotsReady = false;

    private static int cursorX = 0;

    private static int cursorY = 0;

    private static byte[][] slotTexts = new byte[10][4];

    private static int[] slotX = new int[10];

    private static int[] slotY = new int[10];

    private static byte[] dataA;

    private static byte[] dataB;

    private static byte[] keyBuffer3;

    private static byte[] keyBuffer4;

    private static byte[] keyBuffer5;

    private static byte[][] cellBuffers = new byte[4][4];

    private static byte[] keyBuffer6;

    private static byte[] randomBuffer = new byte[4];

    private static byte[] keyBuffer7 = new byte[4];

    private static byte[] keyBuffer8 = new byte[4];

    private static byte[] iconBytes = new byte[4];

    private static byte[] keyBuffer10 = new byte[4];

    private static byte[] messageBuf = new byte[4];

    private static boolean needsRedraw = false;

    public static int currentLevel = 0;

    public static byte difficulty = 1;

    private static int currentSound = 0;

    private static int selectionTotal = 0;

    private static int tempo = 0;

    private static int counterTarget = 0;

    public static int scoreValue = 0;

    public static int selectedSlot = 0;

    private static int frameCounter = 0;

    private static byte lastKey = 0;

    private static byte cellMode = 0;

    private static byte spinMode = 0;

    private static boolean retryAllowed;

    private static long lastPressTime = 0L;

    private static byte activeIndex = 1;

    private static int selectedPhase = 0;

    private static boolean introDone = false;

    private static boolean allowSkip = true;

    private static int pressCounter = 0;

    private static String statusText = "";

    private static String textB = "";

    private static String textBottom = "";

    private static String textD = "";

    private static boolean dirty2 = false;

    private static boolean showBar = true;

    private static boolean hintEnabled = true;

    private static int layoutCompact = 4;

    private static int layoutWide = 5;

    private static int modeMask = 15;

    private static int flagEnabled = 16;

    private static int flagBold = 32;

    private static int flagHighlight = 64;

    private static byte[] cardBytesA = new byte[4];

    private static byte[] cardBytesB = new byte[4];

    private static int[] selectedRow2 = new int[3];

    private static byte[] statusBytes = new byte[4];

    private static int bestIndex = -1;

    private static int worstIndex = -1;

    private static boolean wasMenu;

    private static int lastIndex = -1;

    private static boolean continueGame = true;

    private static int animProgress = 0;

    private static int lastPage;

    private static int cachedIndex;

    private static Image labelImage;

    private static Graphics labelGraphics;

    private static String labelText = "";

    private static int pageCount;

    private static int[] historyIds = new int[8];

    private static int historyPos = 0;

    private static byte[] keyBuffer11 = new byte[4];

    private static byte[] keyBuffer12 = new byte[4];

    private static int comboCounter = 0;

    private static int pendingCount = 0;

    private static int repeatCount = 0;

    private static int streakCount = 0;

    private static byte[] currentValues = null;

    private static byte[] defaultValues = null;

    private static boolean[] filled = new boolean[30];

    private static boolean[] columnDone = new boolean[3];

    private static int columnCount = 3;

    private static int moveCount = 0;

    private static boolean pending;

    private static boolean isDirty = false;

    private static boolean isScrolling = false;

    private static boolean cursorMoved = false;

    private static int scrollOffset = 0;

    private static boolean[] reelLocked = new boolean[3];

    private static byte[] pattern = {1, 2, 1, 2, 1};

    private static int ticks;

    private static byte[] tempBytes = null;

    private static boolean isFinished = false;

    private static int highlightX = -1;

    private static int highlightY = -1;

    private static int highlightW = -1;

    private static int highlightH = -1;

    private static int hoverIndex = 0;

    private static int[] otherIndices = {0, 0};

    private static boolean bonusPending = false;

    private static boolean bonusAwarded = false;

    private static int pendingReelStop = -3;

    private static int heldReel = 0;

    private static boolean canSpin = true;

    private static boolean isFullMode = true;

    private static boolean lastSpinState;

    private static boolean showResult;

    private static int animPhase;

    private static boolean readyForInput;

    private static byte[] cursorBuffer = new byte[4];

    private static int rowIndex = 1;

    private static int columnIndex = 1;

    private static int[] reelStopX = {34, 70, 105, 140, 50, 87, 124, 26, 69, 106, 149};

    private static int[] reelStopY = {147, 146, 146, 147, 162, 162, 161, 175, 175, 175, 175};

    static int selectionIndex = 0;

    private static int focusRow = 0;

    private static byte[] patternBytes = null;

    private static int markerX;

    private static int markerY;

    private static boolean[][] cellFlags = {
        {false, false, false, false},
        {false, false, false},
        {false, false, false, false}
    };

    private static byte[] cellCodes = null;

    private static int prevColumn = 0;

    private static int prevRow = 0;

    private static int currentCharacter = 0;

    private static boolean hasHighlight = false;

    private static int cellState;

    private static byte[] buttonBuffer = new byte[4];

    private static boolean pressConsumed = false;

    private static int prevRowSel = 0;

    private static int prevColSel = 0;

    private static int dragStartX;

    private static int dragStartY;

    private static int dragEndX;

    private static int dragEndY;

    private static int dragThreshold = 13;

    private static int animSteps = 0;

    private static int blinkIndex = 0;

    private static int nextState;

    private static int actionDelay;

    private static byte[] cycleTable = {-1, 4, 5, 6, 6, 5, 4};

    private static int cycleIndex = 0;

    private static int[] cycleValues = new int[5];

    private static int reelStep = 0;

    private static boolean menuOpen = true;

    private static boolean tickerOn = true;

    private static boolean audioReady = true;

    private static boolean nameVisible = true;

    private static boolean exitPending = false;

    private static boolean inputEnabled = true;

    private static boolean fullRedraw = false;

    private static int fadeLevel = 0;

    private static boolean pendingDone = false;

    private static byte[] fadeBuffer = null;

    private static int stepIndex = 1;

    private static int randomSeed;

    private static int lastChoice;

    public static Sprite fontSheet = null;

    private static Sprite bgImage = null;

    private static Sprite cursorImage = null;

    private static Sprite fontSmall = null;

    private static Sprite headerFont = null;

    public static Sprite frameSprites = null;

    public static Sprite iconLayer = null;

    private static Sprite hudLayerL = null;

    private static Sprite hudLayerM = null;

    private static Sprite checkIcon = null;

    private static Sprite hudLayerO = null;

    public static Sprite iconSheet = null;

    private static Sprite titleLayer = null;

    private static Sprite loadingLayerQ = null;

    private static Sprite loadingLayerR = null;

    static Sprite activeButton = null;

    private static Sprite hudLayerS = null;

    private static Sprite hudLayerT = null;

    private static Sprite frameImage = null;

    private static Sprite buttonImage = null;

    private static Sprite arrowImage = null;

    static Sprite textFont2 = null;

    private static Sprite hudLayerX = null;

    private static Sprite arrowSprite = null;

    private static Sprite boardSprite = null;

    private static Sprite frameSprite = null;

    private static Sprite backdropImage = null;

    private static Sprite fadeSprite = null;

    private static Sprite sideLayer = null;

    private static Sprite barSprites = null;

    private static Sprite hudLayerF = null;

    private static Sprite badgeImage = null;

    private static Sprite emblemImage = null;

    private static Sprite footerImage = null;

    private static Sprite headerImage = null;

    private static Sprite hudLayerK = null;

    private static Sprite cursorSprite = null;

    private static Entity currentSlot = null;

    private static Entity enemyUnit = null;

    public static Entity[] cardSprites = null;

    private static boolean musicOn = true;

    private static byte[] keyBuffer13 = new byte[4];

    private static byte[] downArrowPattern = new byte[4];

    private static byte[] resultBuffer = new byte[4];

    private static byte[] randomBuf = new byte[4];

    private static byte[] keyBuffer15 = new byte[4];

    private static int clickState;

    private static int[] currentRows;

    private static int menuId;

    private static int menuStackSize;

    private static int[] savedMenuIds = new int[8];

    private static int[] savedSelections = new int[8];

    private static int[] savedScrollRows = new int[8];

    private static int[] levelRows = {67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77};

    private static int[] mainMenuRows = {2, 3, 6, 4, 5, 7, 8, 9};

    private static int[] shortMenuRows = {2, 3, 6, 4, 7, 8, 9};

    private static int[] optionRows = {24, 0, 25, 26, 27, 28};

    private static int[] confirmRows = {51, 50};

    private static int[] buyRows = {12, 13, 104};

    private static int[] buyRowsShort = {12, 13};

    private static int lastShown = 0;

    private static int lastResult = 0;

    private static boolean firstEntry = true;

    private static boolean slidingOut = false;

    private static int pageIndex = 0;

    private static String[] pageText = null;

    private static Player[] players;

    private static byte[][] soundData;

    private static int[] loopCounts;

    private static int[] priorities;

    private static int activeSound = -1;

    private static int lastSelected = -1;

    private static boolean loaded = false;

    private static int[] indexBuf = {0};

    private static int[][] patternTable = {
        {1024, 2, 8, 128, 512},
        {1024, 4, 8, 128, 512},
        {1024, 8, 8, 128, 512}
    };

    private static int[] retryCounts = new int[3];

    private static boolean[] patternDone = new boolean[3];

    public GameCanvas() {
        setFullScreenMode(true);
        new Thread(this).start();
        GameData.init();
    }

    protected void keyPressed(int keyCode) {
        keysPressed |= mapKeyToMask(keyCode);
        keysLatched |= keysPressed;
    }

    protected void keyReleased(int keyCode) {
        keysReleased |= mapKeyToMask(keyCode);
    }

    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    public static void clearKeyState() {
        keysLatched = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysPrevious = 0;
        keysDown = 0;
    }

    // Soft keys and digit keys map by key code; anything else by its game action.
    private int mapKeyToMask(int keyCode) {
        int gameAction = getGameAction(keyCode);

        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                if (gameAction == 1) {
                    return 16384;
                }
                if (gameAction == 2) {
                    return 4096;
                }
                if (gameAction == 5) {
                    return 8192;
                }
                if (gameAction == 6) {
                    return 32768;
                }
                if (gameAction == 8) {
                    return 65536;
                }
                return 0;
        }
    }

    static void drawLabels(int firstIndex, int secondIndex) {
        if (paused) {
            return;
        }

        String leftLabel = (firstIndex != -1) ? labels[firstIndex] : "";
        String rightText = (secondIndex != -1) ? labels[secondIndex] : "";

        if (!paused) {
            int savedMode = fontSheet.getStyle();
            fontSheet.setStyle(9);
            if (leftLabel != "") {
                hudLayerL.drawFrame(screenGraphics, 0, 0, 208, 0);
                fontSheet.drawString(screenGraphics, leftLabel, 16, 208, 33);
            }
            if (rightText != "") {
                hudLayerL.drawFrame(screenGraphics, 1, 176, 208, 0);
                fontSheet.drawString(screenGraphics, rightText, 160, 208, 33);
            }
            fontSheet.setStyle(savedMode);
        }
    }

}

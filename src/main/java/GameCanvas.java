import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.UnsupportedEncodingException;
import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

/**
 * The whole game runs inside this Canvas. One frame thread repaints about every 83 ms, and each
 * paint runs the update and then the paint of the current screen state. Screens live in stateStack
 * (handleState); the show itself runs as sub-states in historyIds (setState) under screen state 9.
 * All state is static and shared.
 */
public class GameCanvas extends Canvas implements Runnable {


    /**
     * Keys pressed and not yet released, in the bit layout of mapKeyToMask. A key stays here until
     * paint processes its release.
     */
    private static int keysLatched = 0;

    /**
     * Presses reported since the last paint; cleared at the end of every paint.
     */
    private static int keysPressed = 0;

    /**
     * Releases reported since the last paint; cleared together with keysPressed.
     */
    private static int keysReleased = 0;

    /**
     * Keys pressed and released within the same frame, so that a quick tap still stays latched for
     * one frame.
     */
    private static int keysPrevious = 0;

    /**
     * This frame's presses only. isKeyDown reads nothing else, so a press is seen on one frame.
     */
    private static int keysDown = 0;

    private static boolean paused = false;

    private static long startTime;

    private static long lastFrameTime;

    /**
     * Last screen state painted. A change sets transitionFrames so the back buffer is rebuilt for
     * the new screen.
     */
    private static int currentState;

    /**
     * Screen state stack, with stateStack[stackTop] as the current screen. Most screen changes
     * replace the top entry. The page screens 10 and 11 are pushed on top and popped again by
     * handleBack. Eight entries deep.
     */
    static int[] stateStack = new int[8];

    static int stackTop = 0;

    private static boolean soundEnabled = false;

    private static SpriteSheet patternTile;

    /**
     * Colours for drawBorderedPanel, one row per style. Column 0 is the fill, columns 1 to 3 the
     * three top lines, columns 5 and 4 the two bottom lines, and columns 6 and 7 the outer and
     * inner side lines.
     */
    private static int[][] colorTable = {
        {16777215, 8017462, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215},
        {16768329, 5521158, 16768329, 16768329, 16768329, 16768329, 16768329, 16768329},
        {16777215, 11441523, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215},
        {11441523, 11441523, 11441523, 11441523, 11441523, 11441523, 11441523, 11441523}
    };

    private static boolean jackpotShown = false;

    private static int itemCount;

    /**
     * Which button of the yes/no prompt is selected. drawPrompt flips it on left or right and
     * returns it.
     */
    private static boolean choiceLeft = true;

    /**
     * Current x of the prompt's sliding cursor. 0 means not placed yet, and the first draw puts
     * the cursor straight on its target.
     */
    private static int lastKey2;

    /**
     * Nine-slice layouts for drawNineSlice. Entries 0 to 3 are the corner frames, 4 and 5 the edge
     * insets, and 6 to 9 the left, top, right and bottom edge frames. Entry 11 is the edge tile
     * step, 12 and 13 are the fill insets, and 16 onward are the fill colours picked by
     * colorIndex.
     */
    private static int[][] buttonLayout = {
        {26, 27, 28, 29, 17, 10, 30, 31, 32, 33, 5, 11, 3, 3, 0, 0, 0, 0},
        {12, 13, 14, 15, 17, 10, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}
    };

    /**
     * Frames the page screens still redraw their text for. showNotify sets it to 3 so a page
     * reappears after the screen was hidden.
     */
    private static int repaintFrames = 0;

    /**
     * Ends the frame loop in run, which then stops sound and destroys the MIDlet.
     */
    static boolean exitRequested = false;

    /**
     * Set between hideNotify and showNotify. While it is set, the frame loop neither repaints nor
     * advances game time.
     */
    private static boolean hidden = false;

    private static long lastTimeMs;

    /**
     * Game time in ms. It grows only while the screen is visible and by at most 300 ms per frame,
     * so splash and loading timings pause while hidden.
     */
    private static long elapsedMs;

    private static long prevTimeMs;

    private static long frameDeltaMs;

    /**
     * Visible-frame counter that drives blinking and pulsing.
     */
    static int frameCounter2 = 0;

    /**
     * Graphics of the current paint. Screens point it at backBuffer to draw the static layer, then
     * restore it from savedGraphics.
     */
    public static Graphics screenGraphics = null;

    /**
     * Set to open the in-game pause on the next paint.
     */
    private static boolean dirty = false;

    /**
     * Music resume counter. 0 means nothing pending, and hideNotify sets 1 after pausing the
     * music. On visible frames it counts up, and music resumes at 4. The pause sub-state sets 5,
     * which the counting skips.
     */
    private static int scrollOffset2 = 0;

    private static Graphics overlayGraphics = null;

    /**
     * 176x208 image holding the current screen's static layer. Screens redraw it through
     * backBuffer when transitionFrames is positive and otherwise just blit it.
     */
    public static Image background;

    public static Graphics backBuffer;

    public static Graphics savedGraphics;

    /**
     * Back buffer refresh counter. A positive value makes the next paint redraw the static layer
     * into background. Every paint then decrements it, so it reaches 0 on that same paint. The
     * two-pass loops that test for 0 then draw their extra parts into both the screen and the
     * buffer. Later paints see a negative value and only blit the image.
     */
    public static int transitionFrames = -1;

    private static boolean secondaryFlag = false;

    /**
     * Clip saved by saveClip and restored by restoreClip. There is only one slot, so the calls
     * must not nest.
     */
    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    /**
     * Number of offsets in the open library, one more than its number of entries.
     */
    private static int entryCount;

    /**
     * In streaming mode, the first entry not yet read past.
     */
    private static int counter;

    private static int[] entryOffsets;

    /**
     * Bytes of each entry of the open library, or null in streaming mode.
     */
    private static byte[][] entryCache;

    private static InputStream dataStream;

    /**
     * In-game texts from /strings.s, read through getText and indexed by messageId.
     */
    private static String[] itemLabels;

    /**
     * Menu and screen texts from /menu.s. The menu arrays hold indices into this array.
     */
    static String[] labels;

    /**
     * Texts from /playersdata.s: names, occupations, bluff chances and four numbers per level (see
     * setupCharacter and lookupStringInt).
     */
    private static String[] hints;

    /**
     * Highest level unlocked, 0 to 10. Level select only allows entries up to this value.
     */
    public static int bestProgress = 0;

    public static int currentProgress;

    /**
     * Set by updateStage once the amount won reaches the level's target.
     */
    public static boolean finished;

    /**
     * Set by main menu entry 2 and cleared by entry 3. It selects the level-based flow (level
     * select, level targets, record 1) over a single show (record 2).
     */
    static boolean bonusWon = false;

    /**
     * Frames the "level locked" text stays on the level select screen.
     */
    private static int keyRepeatTimer = 0;

    /**
     * Reel currently sliding in on the result screen, or -1 once all five are in place.
     */
    private static int revealIndex = 0;

    private static boolean revealActive = false;

    /**
     * X of the sliding reel; -15 starts it just left of the screen.
     */
    private static int revealX = -15;

    private static boolean revealMode = false;

    private static int cursorX = 0;

    private static int cursorY = 0;

    /**
     * Animation cursors {animation, frame, tick, finished} of the ten confetti pieces on the
     * result screen.
     */
    private static byte[][] slotTexts = new byte[10][4];

    private static int[] slotX = new int[10];

    private static int[] slotY = new int[10];

    /**
     * Opening animation of a ball that holds a value (0 or more); dataB is used for negative
     * values.
     */
    private static byte[] dataA;

    private static byte[] dataB;

    private static byte[] tableAnim;

    private static byte[] lightAnim;

    private static byte[] arrowAnim;

    /**
     * Vote card animations of sub-state 18. Frame 6 counts as revealed, and the contestant's name
     * then shows under the card.
     */
    private static byte[][] revealAnims = new byte[4][4];

    private static byte[] flashAnim;

    private static byte[] pointerAnim = new byte[4];

    private static byte[] moreArrowAnim = new byte[4];

    private static byte[] coinAnim = new byte[4];

    private static byte[] iconBytes = new byte[4];

    private static byte[] keyBuffer10 = new byte[4];

    private static byte[] messageBuf = new byte[4];

    /**
     * Chooses the dialogue backdrop over the studio backdrop in drawSelection.
     */
    private static boolean dialogueActive = false;

    /**
     * Contestant named by ##E. It is set by the vote, and on the board it is reused for the side
     * whose turn the band announces.
     */
    public static int eliminatedPlayer = 0;

    /**
     * Stage of the current show, not a setting. 1 and 2 select the roundOne or roundTwo data, 3 is
     * the talk before the board, and 4 is set before the final fade. Every new show starts at 1.
     */
    public static byte difficulty = 1;

    /**
     * Value of ##$ and the amount finally won. -2 shows the fixed text instead of a dollar amount.
     */
    private static int firstAmount = 0;

    private static int secondAmount = 0;

    private static int thirdAmount = 0;

    /**
     * Index into itemLabels of the message box text; -1 hides the box.
     */
    private static int messageId = 0;

    /**
     * Contestant index 0 to 3, where 3 is the player.
     */
    public static int currentPlayer = 0;

    /**
     * Position in Formation.activeOrder of the contestant in turn; -1 before the first turn.
     */
    public static int selectedSlot = 0;

    /**
     * Palette used for backdrops and reel slots; each sub-state sets it.
     */
    private static int panelMode = 0;

    /**
     * Progress counter inside the current sub-state. Each sub-state gives it its own meaning.
     */
    private static byte step = 0;

    private static byte turnCount = 0;

    /**
     * Position in activeOrder of the contestant highlighted in sub-state 17.
     */
    private static byte cursorSlot = 0;

    private static boolean allRevealed;

    /**
     * System time at which a sub-state phase started; used for the 700 and 900 ms delays.
     */
    private static long stateStart = 0L;

    /**
     * Whose card is active, and where the speech arrow points. drawMessage maps the values 0 to 6
     * to arrow frames.
     */
    static byte activeIndex = 1;

    private static int dealerX = 0;

    private static boolean talkStarted = false;

    /**
     * True once the round-title overlay has faded out.
     */
    private static boolean popupDismissed = true;

    private static int variant = 0;

    /**
     * Value of ##&.
     */
    private static String statusText = "";

    /**
     * Value of ##%; firstOpponentName fills ##! and thirdOpponentName fills ##+.
     */
    private static String secondOpponentName = "";

    private static String firstOpponentName = "";

    private static String thirdOpponentName = "";

    /**
     * Set when a ball opening finishes. It limits the step advance in drawItemIcon to once per
     * reveal.
     */
    private static boolean hintShown = false;

    /**
     * Draws the animated "more" arrow under the message box.
     */
    private static boolean showBar = true;

    /**
     * shouldShowHint lets the pause open only while this is set. It is cleared during the side
     * choice and on game over.
     */
    private static boolean canSkip = true;

    /**
     * Card flags. The low four bits (modeMask) hold layoutCompact or layoutWide, which double as
     * the ball count, 4 or 5. flagEnabled shows the name tags, flagBold picks the bold text
     * pointer, and flagHighlight is passed for the eliminated card.
     */
    private static int layoutCompact = 4;

    private static int layoutWide = 5;

    private static int modeMask = 15;

    private static int flagEnabled = 16;

    private static int flagBold = 32;

    private static int flagHighlight = 64;

    /**
     * Match and mismatch marks drawn above claimed balls.
     */
    private static byte[] matchMarkAnim = new byte[4];

    private static byte[] mismatchMarkAnim = new byte[4];

    private static int[] selectedRow2 = new int[3];

    private static byte[] statusBytes = new byte[4];

    /**
     * Slots with the lowest (bestIndex) and highest (worstIndex) hand sums found by the last
     * drawTable call.
     */
    private static int bestIndex = -1;

    private static int worstIndex = -1;

    private static boolean wasMenu;

    private static int lastIndex = -1;

    /**
     * Draws the speech arrow under the message box.
     */
    private static boolean showDealer = true;

    /**
     * Opening state of the message box, 0 to 100. It is reset whenever the sub-state changes.
     */
    private static int animProgress = 0;

    private static int lastPage;

    /**
     * messageId whose text labelImage currently holds; -1 forces a redraw.
     */
    private static int cachedIndex;

    /**
     * Shared 157x56 off-screen image holding the current message or card text.
     */
    private static Image labelImage;

    private static Graphics labelGraphics;

    private static String labelText = "";

    /**
     * Last sub-state painted. A change sets transitionFrames so the back buffer is rebuilt.
     */
    private static int lastState;

    /**
     * Sub-state stack of the show, run under screen state 9, with historyIds[historyPos] as the
     * current sub-state. Pause (1), the round-title fade (26) and pages (27) are pushed above the
     * sub-state they interrupt and pop themselves. All other changes replace the top entry.
     */
    private static int[] historyIds = new int[8];

    private static int historyPos = 0;

    private static byte[] keyBuffer11 = new byte[4];

    private static byte[] keyBuffer12 = new byte[4];

    /**
     * Presses seen on the contestant screen. It starts at 3, so the first press moves on.
     */
    private static int comboCounter = 0;

    /**
     * Width of the bar in sub-state 5; it grows to 300.
     */
    private static int barWidth = 0;

    /**
     * Highlighted cell of the two-column value list. cursorRow runs 0 to 4 within the visible
     * rows.
     */
    private static int cursorCol = 0;

    private static int cursorRow = 0;

    /**
     * The player's claims being edited. It is the contestant's own roundOneClaims or
     * roundTwoClaims array, so edits change the contestant's data directly.
     */
    private static byte[] currentValues = null;

    /**
     * The player's real balls for the round. resetSelection copies them into currentValues.
     */
    private static byte[] defaultValues = null;

    /**
     * One flag per entry of the 30-entry value list, set where that value cannot be chosen.
     */
    private static boolean[] filled = new boolean[30];

    private static boolean[] swapped = new boolean[3];

    /**
     * Number of swap slots: 2 on stage 1 and 3 on stage 2.
     */
    private static int reelCount = 3;

    private static int slotCursor = 0;

    /**
     * Makes sub-state 13 show every hand instead of the swap panel.
     */
    private static boolean viewingHands;

    private static boolean pickingCard = false;

    private static boolean confirming = false;

    /**
     * Result of the last prompt; true means the left button.
     */
    private static boolean confirmed = false;

    /**
     * First visible row of the value list, 0 to 10.
     */
    private static int scrollOffset = 0;

    private static boolean[] slotDecided = new boolean[3];

    /**
     * Kind of each position in the player's row. 1 marks a swap slot drawn on the upper line, 2 a
     * fixed ball drawn lower. resetSelection rewrites it for each round.
     */
    private static byte[] pattern = {1, 2, 1, 2, 1};

    private static int pointerSlideX;

    /**
     * Claims of the contestant being revealed. -2 entries show as the fixed text instead of an
     * amount.
     */
    private static byte[] targetCards = null;

    /**
     * Set just before drawCardFull so that it records the card's rectangle in the highlight
     * fields; cleared once recorded.
     */
    private static boolean isFinished = false;

    private static int highlightX = -1;

    private static int highlightY = -1;

    private static int highlightW = -1;

    private static int highlightH = -1;

    private static int turnsDone = 0;

    /**
     * The two contestants among 0 to 2 that were not eliminated.
     */
    private static int[] otherLevels = {0, 0};

    /**
     * All reels are filled and the last result was shown. Fire then starts the final fade.
     */
    private static boolean bonusPending = false;

    private static boolean bonusAwarded = false;

    /**
     * Value of the pick heading for the bin. -3 means none and -2 is the empty cell.
     */
    private static int pendingReelStop = -3;

    /**
     * Reel whose ball is still opening, or -1.
     */
    private static int heldReel = 0;

    /**
     * True while it is the player's turn on the board; otherwise the opponent picks by itself.
     */
    private static boolean canSpin = true;

    /**
     * Marks which pick of a turn comes next. When true, the pick goes to pendingReelStop; when
     * false, it fills the next reel and hands the turn to the other side. The value toggles on
     * every pick, so each side picks twice per turn.
     */
    private static boolean isFullMode = true;

    /**
     * Value of isFullMode when the board last settled. A difference means a pick is still being
     * shown.
     */
    private static boolean lastSpinState;

    private static boolean showResultPanel;

    /**
     * Board timer. After a pick lands it counts 1 to 8, then on to 18, where the turn settles and
     * input reopens. After a reset it starts at 18 and runs to 48 while the turn band shows.
     */
    private static int animPhase;

    /**
     * The board accepts a pick. It is cleared by every pick.
     */
    private static boolean readyForInput;

    private static byte[] cursorBuffer = new byte[4];

    /**
     * Board cursor cell; it starts on the middle cell of the middle row.
     */
    private static int rowIndex = 1;

    private static int columnIndex = 1;

    /**
     * Screen position of each of the 11 board cells, indexed by row * 3 + (row > 0 ? 1 : 0) +
     * column. Row 0 is cells 0 to 3, row 1 is cells 4 to 6 and row 2 is cells 7 to 10. cellLocked,
     * cellCodes and reelStopY use the same numbering.
     */
    private static int[] reelStopX = {34, 70, 105, 140, 50, 87, 124, 26, 69, 106, 149};

    private static int[] reelStopY = {147, 146, 146, 147, 162, 162, 161, 175, 175, 175, 175};

    /**
     * Sum of the filled reels (see updatePayoutTotal).
     */
    static int currentPayout = 0;

    /**
     * Reels filled so far, 0 to 5.
     */
    private static int pickCount = 0;

    /**
     * Five reels. -1 is empty, -2 is the empty cell's value, and anything else indexes
     * Formation.thresholds.
     */
    private static byte[] reelSymbols = null;

    /**
     * Drawn position of the board cursor, gliding toward its cell; 0 means place it directly.
     */
    private static int targetX;

    private static int targetY;

    /**
     * Ragged board of 4, 3 and 4 cells. A cell is locked once its ball has been taken, and the
     * cursor movement passes over locked cells.
     */
    private static boolean[][] cellLocked = {
        {false, false, false, false},
        {false, false, false},
        {false, false, false, false}
    };

    /**
     * Value index held by each of the 11 cells, with -2 in the one cell left over after dealing.
     */
    private static byte[] cellCodes = null;

    private static int prevColumn = 0;

    private static int prevRow = 0;

    private static int opponent = 0;

    /**
     * Set once all five reels are filled; the board stops taking picks.
     */
    private static boolean demoMode = false;

    /**
     * Result of the last pick for the opponent's reaction. 0 and 1 are the opponent's side, 2 and
     * 3 the player's; the even values mean the cell held a value.
     */
    private static int slotState;

    private static byte[] buttonBuffer = new byte[4];

    /**
     * Set once the ball just shown has finished opening.
     */
    private static boolean pressConsumed = false;

    private static int pickRow = 0;

    private static int pickCol = 0;

    /**
     * Position of the flying ball and its destination.
     */
    private static int curX;

    private static int curY;

    private static int destX;

    private static int destY;

    /**
     * Pixels the flying ball moves per frame.
     */
    private static int dragThreshold = 13;

    /**
     * Frames the picked cell blinks before the ball starts moving.
     */
    private static int animSteps = 0;

    private static int blinkIndex = 0;

    /**
     * Sound track waiting to play, and the frames left until it plays; -1 means none.
     */
    private static int pendingEvent;

    private static int eventDelay;

    /**
     * Palettes cycled on the next reel slot, one step every other frame; -1 means panelMode.
     */
    private static byte[] cycleTable = {-1, 4, 5, 6, 6, 5, 4};

    private static int cycleIndex = 0;

    private static int[] rankBuffer = new int[5];

    private static int reelStep = 0;

    /**
     * Set while the player picks a side in sub-state 24; chooseFirst is the highlighted side.
     */
    private static boolean choosing = true;

    private static boolean chooseFirst = true;

    private static boolean opponentChoice = true;

    private static boolean playerChoice = true;

    private static boolean choiceMade = false;

    private static boolean won = true;

    /**
     * Set before re-entering sub-state 12, so that resetSlots is skipped.
     */
    private static boolean resuming = false;

    /**
     * Strength of the round-title fade, 0 to 100.
     */
    private static int fadeLevel = 0;

    /**
     * Set once the round-title fade has run. Sub-states check it to show or clear the title
     * overlay.
     */
    private static boolean intermission = false;

    private static byte[] fadeBuffer = null;

    /**
     * Loading step, counted from 1.
     */
    private static int stepIndex = 1;

    /**
     * Base for the frame index of characters with no partner in their half. It advances by 2 with
     * each new cast.
     */
    private static int randomSeed;

    /**
     * Progress bar segment last shown; -1 forces an update.
     */
    private static int lastChoice;

    public static SpriteSheet textFont = null;

    private static SpriteSheet messageFont = null;

    private static SpriteSheet cursorImage = null;

    private static SpriteSheet moreArrow = null;

    private static SpriteSheet headerFont = null;

    public static SpriteSheet frameSprites = null;

    public static SpriteSheet iconLayer = null;

    private static SpriteSheet softKeyBars = null;

    private static SpriteSheet pressKeyIcon = null;

    private static SpriteSheet newLabel = null;

    private static SpriteSheet loadingBar = null;

    public static SpriteSheet iconSheet = null;

    private static SpriteSheet titleLayer = null;

    private static SpriteSheet secondSplash = null;

    private static SpriteSheet firstSplash = null;

    static SpriteSheet activeButton = null;

    private static SpriteSheet panelSprites = null;

    private static SpriteSheet studioBackdrop = null;

    private static SpriteSheet dialogueBackdrop = null;

    private static SpriteSheet tableSprite = null;

    private static SpriteSheet ballSprites = null;

    static SpriteSheet textFont2 = null;

    private static SpriteSheet jackpotFont = null;

    private static SpriteSheet arrowSprite = null;

    private static SpriteSheet boardSprite = null;

    private static SpriteSheet frameSprite = null;

    private static SpriteSheet coinSprite = null;

    private static SpriteSheet roundTitles = null;

    private static SpriteSheet highlightImage = null;

    private static SpriteSheet barSprites = null;

    private static SpriteSheet studioLights = null;

    private static SpriteSheet confettiSprite = null;

    private static SpriteSheet secondBodies = null;

    private static SpriteSheet firstBodies = null;

    private static SpriteSheet secondHeads = null;

    private static SpriteSheet firstHeads = null;

    private static SpriteSheet cursorSprite = null;

    private static Widget host = null;

    private static Widget enemyUnit = null;

    /**
     * Four contestants: 0 to 2 are the opponents and 3 is the player.
     */
    public static Widget[] contestants = null;

    /**
     * Selects the main menu that has entry 5 and loads the "new" label.
     */
    private static boolean moreGamesOn = true;

    private static byte[] downArrowAnim = new byte[4];

    private static byte[] upArrowAnim = new byte[4];

    private static byte[] resultBuffer = new byte[4];

    private static byte[] freeCellAnim = new byte[4];

    private static byte[] loadingBarAnim = new byte[4];

    /**
     * Index into menuItems. menuItems holds label numbers, which handleInput also uses as action
     * codes.
     */
    private static int menuSelection;

    private static int[] menuItems;

    private static int menuId;

    /**
     * Depth of the menu stacks; pushMenu saves at most seven levels.
     */
    private static int menuDepth;

    private static int[] menuIdStack = new int[8];

    private static int[] menuSelectionStack = new int[8];

    private static int[] menuItemStack = new int[8];

    /**
     * Label numbers of the eleven levels, 0 to 10.
     */
    private static int[] levelMenu = {67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77};

    private static int[] mainMenuFull = {2, 3, 6, 4, 5, 7, 8, 9};

    private static int[] mainMenuShort = {2, 3, 6, 4, 7, 8, 9};

    private static int[] pauseMenu = {24, 0, 25, 26, 27, 28};

    /**
     * Label 51 comes first and label 50 second. handleInput treats 50 as the confirming entry.
     */
    private static int[] yesNoMenu = {51, 50};

    /**
     * Entry 104 appears only outside the show.
     */
    private static int[] settingsMenu = {12, 13, 104};

    private static int[] settingsMenuShort = {12, 13};

    /**
     * State of drawSlide. Setting both to 0 starts the slide again.
     */
    private static int transitionX = 0;

    private static int transitionY = 0;

    private static boolean firstEntry = true;

    private static boolean openingVertical = false;

    private static int pageIndex = 0;

    private static String[] pages = null;

    /**
     * One Player per track. It is created when the track starts and released when the track stops.
     */
    private static Player[] players;

    /**
     * Raw data of each track from /sound; track 5 is never loaded.
     */
    private static byte[][] soundData;

    private static int[] loopCounts;

    /**
     * A lower number outranks a higher one (see startSound).
     */
    private static int[] priorities;

    private static int currentTrack = -1;

    /**
     * Track paused by pauseMusic and restarted by resumeMusic.
     */
    private static int lastSelected = -1;

    private static boolean loaded = false;

    private static int[] indexBuf = {0};

    /**
     * Key sequences in mapKeyToMask bits: '#', then '1', '2' or '3', then '3', '7' and '9'.
     */
    private static int[][] patternTable = {
        {1024, 2, 8, 128, 512},
        {1024, 4, 8, 128, 512},
        {1024, 8, 8, 128, 512}
    };

    /**
     * Number of keys of each sequence matched so far.
     */
    private static int[] patternStep = new int[3];

    private static boolean[] patternDone = new boolean[3];

    /**
     * Starts the frame thread. stateStack[0] is 0, so the first paint begins loading.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        new Thread(this).start();
        GameData.init();
    }

    protected void keyPressed(int keyCode) {
        keysPressed |= mapKeyToMask(keyCode);
        // Presses also go into keysLatched, so paint's bookkeeping sees keys that are held.
        keysLatched |= keysPressed;
    }

    protected void keyReleased(int keyCode) {
        keysReleased |= mapKeyToMask(keyCode);
    }

    /**
     * True on the one frame on which any key in mask was pressed.
     */
    public static boolean isKeyDown(int mask) {
        return (keysDown & mask) != 0;
    }

    /**
     * Called before every state change, so the key that caused the change is not seen again by the
     * new state.
     */
    public static void clearKeys() {
        keysLatched = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysPrevious = 0;
        keysDown = 0;
    }

    // Soft keys and digit keys map by key code; anything else by its game action.
    private int mapKeyToMask(int keyCode) {
        // Digit keys '0' to '9' give bits 1 to 512, '#' gives 1024 and '*' gives 2048. Soft key -6
        // gives 131072 and soft key -7 gives 262144. Game actions map as UP 16384, LEFT 4096,
        // RIGHT 8192, DOWN 32768 and FIRE 65536; anything else gives 0. A digit that is also a
        // game action reports its digit bit. Combined masks used elsewhere: 65568 is fire or '5',
        // 196640 is soft key -6, fire or '5', 16388 is up or '2', 33024 is down or '8', 4112 is
        // left or '4', 8256 is right or '6'.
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

    /**
     * Draws the soft key captions: labels[firstIndex] on the left and labels[secondIndex] on the
     * right, with -1 for none. Nothing is drawn while paused, and the font palette is restored
     * afterwards.
     */
    static void drawLabels(int firstIndex, int secondIndex) {
        if (paused) {
            return;
        }

        String leftLabel = (firstIndex != -1) ? labels[firstIndex] : "";
        String rightLabel = (secondIndex != -1) ? labels[secondIndex] : "";

        if (!paused) {
            int savedPalette = textFont.getPalette();
            textFont.setPalette(9);
            if (leftLabel != "") {
                softKeyBars.paintFrame(screenGraphics, 0, 0, 208, 0);
                textFont.drawString(screenGraphics, leftLabel, 16, 208, 33);
            }
            if (rightLabel != "") {
                softKeyBars.paintFrame(screenGraphics, 1, 176, 208, 0);
                textFont.drawString(screenGraphics, rightLabel, 160, 208, 33);
            }
            textFont.setPalette(savedPalette);
        }
    }

	// action: 0 = enter, 1 = update, 2 = paint, 3 = leave
	static void handleState(int state, int action) {
		// painting a newly shown state forces one redraw of the back buffer
		if (action == 2 && currentState != state) {
			transitionFrames = 1;
			currentState = state;
		}
		// Screen states: 0 first load, 1 loading, 2 splash, 3 sound question, 4 title, 5 main
		// menu, 6 name entry, 7 show loading, 8 contestants, 9 the show, 10 and 11 pages, 12 level
		// select. 13 and 16 are level-end messages, 14 and 17 yes/no menus, 15 a message, 18 to 20
		// ScreenRefs screens, and 21 the Loader screen.
		switch (state) {
			case 0: {
				if (action == 1) {
					try {
						if (background == null) {
							// The background image is made once and shared by every screen as its
							// back buffer.
							background = Image.createImage(176, 208);
							backBuffer = background.getGraphics();
						}
						// State 0 loads only what the loading screen itself draws. Load failures
						// are ignored, and the loading screen follows anyway.
						loadLibrary("/g");
						titleLayer = loadBundle(null, false, 0, false);
						loadingBar = loadBundle(null, false, 1, false);
						headerFont = loadBundle(null, false, 2, false);
						headerFont.charMap = readEntry(3, null);

						resetLibrary();
					} catch (Exception ex) {
					}
					clearKeys();
					// Screen change pattern used throughout: clear keys, leave the current state,
					// replace the stack top, enter the new state. Leave runs before the top is
					// replaced, so it still acts on its own state.
					handleState(stateStack[stackTop], 3);
					stateStack[stackTop] = 1;
					handleState(1, 0);
				} else if (action == 3) {

				}
				break;
			}
			case 1: {
				if (action == 1) {
					updateProgressBar(10);
					// One loading step runs each time the bar's segment animation finishes, so the
					// bar moves before each blocking load.
					if (isFlagSet(loadingBarAnim)) {
						// The splash follows only after at least 3 s of game time and all loading
						// steps.
						if (elapsedMs - startTime > 3000L && stepIndex >= 10) {
							clearKeys();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 2;
							handleState(2, 0);
							setAnim(loadingBarAnim, 0);
						}
						stopSound();
						switch (stepIndex) {
							case 1:
								initSounds();
								break;
							case 2:
								loadLibrary("/fn");
								textFont = loadBundle(null, false, 0, false);
								textFont.charMap = readEntry(1, null);
								resetLibrary();
								break;
							case 3:
								labels = readStrings("/menu.s");
								hints = readStrings("/playersdata.s");
								break;
							case 4:
								loadLibrary("/menu");
								break;
							case 6:
								cursorImage = loadBundle(null, false, 0, false);
								frameSprites = loadBundle(null, false, 1, false);
								setAnim(keyBuffer12, 0);
								iconLayer = loadBundle(null, false, 5, false);
								moreArrow = loadBundle(null, false, 2, false);
								setAnim(moreArrowAnim, 0);
								softKeyBars = loadBundle(null, false, 3, false);
								iconSheet = loadBundle(null, false, 4, false);

                                ScreenRefs.backdrop = loadBundle(null, false, 6, false);
								patternTile = loadBundle(null, false, 9, false);
								for (int index = 0; index < patternTile.frameCount; index++)
									patternTile.prepareFrame(index, 0, -1, -1);
								break;
							case 7:
								pressKeyIcon = loadBundle(null, false, 7, false);
								if (moreGamesOn && !SaveData.extraSeen)
									newLabel = loadBundle(null, false, 8, false);
								resetLibrary();
								setAnim(coinAnim, 0);
								setAnim(iconBytes, 1);
								setAnim(keyBuffer10, 2);
								break;
							case 8:
								activeButton = loadRootSprite();
								loadLibrary("/l");
								firstSplash = loadBundle(null, false, 0, false);
								secondSplash = loadBundle(null, false, 1, false);
								resetLibrary();
								break;
						}
						// Steps 5, 9 and 10 have no work, and the index stops at 10.
						if (stepIndex < 10) stepIndex++;
						System.gc();
					}
				} else if (action == 2) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);

					titleLayer.paintFrame(screenGraphics, 0, 88, 104, 0);
					drawProgressBar(158, true);
				} else if (action == 0) {
					// Start of the minimum loading time.
					startTime = elapsedMs;
					lastChoice = -1;
				} else if (action == 3) {
					titleLayer = null;
					SaveData.saveOrLoad(false, 4);
					Loader.load(GloftGOBA.instance);
					moreGamesOn = Loader.musicEnabled;
					SaveData.saveOrLoad(false, 1);
					SaveData.saveOrLoad(false, 2);
				}
				break;
			}
			case 2: {
				if (action == 1) {
					// Splash timeline in game time: first image until 1 s, second until 2 s, label
					// 17 until 5 s and label 18 until 8 s; then the sound question follows.
					if (elapsedMs - lastFrameTime > 8000L) {
						clearKeys();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 3;
						handleState(3, 0);
					}
				} else if (action == 2) {
                    int labelIndex;
                    String text;
					textFont.setPalette(7);
					SpriteSheet.setTargetGraphics(screenGraphics);
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					if (elapsedMs - lastFrameTime > 2000L) {
						if (elapsedMs - lastFrameTime > 5000L)
							labelIndex = 18;
						else
							labelIndex = 17;
						text = labels[labelIndex];
						textFont.drawWrappedText(text, textFont.wrapText(text, 156, 0), 88, 104, 0, -1, 3, true);
					} else if (elapsedMs - lastFrameTime > 1000L)
						secondSplash.paintFrame(screenGraphics, 0, 88, 104, 0);
					else
						firstSplash.paintFrame(screenGraphics, 0, 88, 104, 0);
				} else if (action == 0)
					lastFrameTime = elapsedMs;
				else if (action == 3) {
					firstSplash = null;
					secondSplash = null;
				}
				break;
			}
			case 3: {
				if (action == 1)
					handleInput();
				else if (action == 2) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					drawMenuRows(screenGraphics, 0, 76, 176, 112);

					drawLabels(41, -1);
				} else if (action == 0) {
					// The sound question is yes/no menu 8.
					setMenu(8);
				}
				break;
			}
			case 4: {
				if (action == 1) {
					if (isKeyDown(65568)) {
						clearKeys();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 5;
						handleState(5, 0);
					}
				} else if (action == 2) {
					if (transitionFrames > 0) {
						savedGraphics = screenGraphics;
						screenGraphics = backBuffer;
						activeButton.setPalette(0);
						activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
						fillPattern(screenGraphics, 0, 174, 176, 20, 16777215, 70);
						screenGraphics = savedGraphics;
					}
					screenGraphics.drawImage(background, 0, 0, 0);
					transitionFrames--;
					drawIcon(screenGraphics, 32, 182, 1);
				} else if (action == 0) {
					// Title music is track 0.
					resetMenuTo(1);
					startSound(0, false);
					SaveData.saveOrLoad(false, 3);
				} else {
					// Reached by the leave action, which also resets startTime.
					startTime = System.currentTimeMillis();
					if (action == 3)
						activeButton.setPalette(1);
				}
				break;
			}
			case 5: {
				if (action == 1)
					handleInput();
				else if (action == 2) {
					boolean slideDone;
					// Menu screens first play drawSlide on the live screen. When it ends,
					// transitionFrames is set to 1 so that the panel and its rows go into the back
					// buffer on the next frame.
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(0);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 74, 168, 116);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(0);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 74, 168, 116, 0);
							drawLabels(41, -1);
							screenGraphics = savedGraphics;
						}

						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawMenuRows(screenGraphics, 0, 76, 176, 112);
					}
				} else if (action == 0) {
					resetMenuTo(1);
					setAnim(loadingBarAnim, 0);
					setAnim(downArrowAnim, 1);
					setAnim(upArrowAnim, 0);
					// Other states drop activeButton, so screens reload it on entry. A failed load
					// is ignored.
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					activeButton.setPalette(0);
				} else if (action == 3)
					activeButton.setPalette(1);
				break;
			}
			case 6: {
				if (action == 1) {
					// handleKey returns 3 once the name is confirmed. The level-based mode goes to
					// level select, and a single show goes straight to loading.
					if (MultiTapInput.handleKey() == 3) {
						if (bonusWon) {
							SaveData.saveOrLoad(true, 5);
							clearKeys();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 12;
							handleState(12, 0);
						} else {
							clearKeys();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 7;
							handleState(7, 0);
						}
					}
				} else if (action == 2) {
					if (transitionFrames > 0) {
						savedGraphics = screenGraphics;
						screenGraphics = backBuffer;
						activeButton.setPalette(1);
						activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
						drawFramePanel(screenGraphics, 20, 24, 136, 160, 0);
						MultiTapInput.drawCaptions();
						screenGraphics = savedGraphics;
					}

					screenGraphics.drawImage(background, 0, 0, 0);
					transitionFrames--;
					MultiTapInput.drawEntry();
				} else if (action == 0) {
					// Name entry restarts from its first state every time.
					MultiTapInput.state = 0;
					MultiTapInput.commitTimer = 0;
					setAnim(MultiTapInput.iconAnim, 4);
				} else if (action == 3) {
				}
				break;
			}
			case 7: {
				if (action == 1) {
					updateProgressBar(11);
					if (isFlagSet(loadingBarAnim)) {
						stopSound();
						switch (stepIndex) {
							case 1:
								lastSelected = -1;
								if (activeButton == null) {
									try {
										activeButton = loadRootSprite();
									} catch (Exception ex) {
									}
								}
								// Every new show starts at stage 1.
								difficulty = 1;
								itemLabels = readStrings("/strings.s");
								stepIndex++;
								break;
							case 2: {
								loadLibrary("/fn");
								textFont2 = loadBundle(null, false, 2, false);
								textFont2.charMap = readEntry(3, null);
								jackpotFont = loadBundle(null, false, 4, false);
								// jackpotFont reuses textFont2's character map, and messageFont
								// reuses textFont's.
								jackpotFont.charMap = textFont2.charMap;
								messageFont = loadBundle(null, false, 5, false);
								messageFont.charMap = textFont.charMap;
								resetLibrary();
								stepIndex++;
								break;
							}
							case 3: {
								loadLibrary("/ig2");
								roundTitles = loadBundle(null, false, 1, false);
								host = new Widget();
								host.kind = 0;
								host.mainImage = loadBundle(null, false, 0, false);
								host.poseAnim = new byte[4];
								setAnim(host.poseAnim, 0);
								enemyUnit = new Widget();
								setAnim(host.altPaletteData, 7);
								resetLibrary();
								stepIndex++;
								break;
							}
							case 4: {
								loadLibrary("/ig");
								panelSprites = loadBundle(null, false, 2, false);
								dialogueBackdrop = loadBundle(null, false, 0, false);
								studioBackdrop = loadBundle(null, false, 1, false);
								arrowSprite = loadBundle(null, false, 4, false);
								boardSprite = loadBundle(null, false, 5, false);
								coinSprite = loadBundle(null, false, 3, false);
								stepIndex++;
								resetLibrary();
								break;
							}
							case 5: {
								loadLibrary("/ig3");
								tableSprite = loadBundle(null, false, 0, false);
								setAnim(tableAnim = new byte[4], 0);
								setAnim(keyBuffer11, 0);
								ballSprites = loadBundle(null, false, 1, false);
								dataA = new byte[4];
								dataB = new byte[4];
								highlightImage = loadBundle(null, false, 4, false);
								barSprites = loadBundle(null, false, 5, false);
								studioLights = loadBundle(null, false, 2, false);
								setAnim(lightAnim = new byte[4], 0);
								arrowAnim = new byte[4];
								confettiSprite = loadBundle(null, false, 6, false);
								cursorSprite = loadBundleRaw(null, false, 3, false, false);
								resetLibrary();
								stepIndex++;
								break;
							}
							case 6: {
								contestants = new Widget[4];
								contestants[0] = new Widget();
								contestants[1] = new Widget();
								contestants[2] = new Widget();
								contestants[3] = new Widget();
								stepIndex++;
								break;
							}
							case 7: {
								loadLibrary("/ig4");
								firstBodies = loadBundle(null, false, 0, false);
								firstHeads = loadBundle(null, false, 2, false);
								stepIndex++;
								break;
							}
							case 8: {
								secondBodies = loadBundle(null, false, 1, false);
								secondHeads = loadBundleRaw(null, false, 3, false, false);

								stepIndex++;
								break;
							}
							case 9: {
								// In the level-based mode the three opponents come from the
								// level's numbers in hints; otherwise they are random.
								if (bonusWon)
									for (int slot = 0; slot < 3; slot++)
										setupCharacter(slot, lookupStringInt(currentProgress, slot));
								else {
									// pick three distinct random characters, not all from the same half
									int placed = 0;
									while (placed < 3) {
										for (int target = placed;;) {
											int candidate = Formation.randomInt(16);
											int taken = 0;
											for (int other = 0; other < target; other++) {
												if (contestants[other].characterId == candidate) {
													taken = 1;
													break;
												}
											}
											if (taken == 0) {

												if (target == 2) {
													if (contestants[0].characterId < 8 && contestants[1].characterId < 8) {
														// Example: candidate 3 with two first-half
														// characters already placed becomes 11.
														candidate = 8 + candidate % 8;
													} else if (contestants[0].characterId >= 8 && contestants[1].characterId >= 8) {
														candidate %= 8;
													}
												}
												setupCharacter(target, candidate);
												placed++;
												break;
											}
										}
									}
								}

								// Slot 3 is the player, named by the text entry and drawn without
								// a portrait.
								contestants[3].name = MultiTapInput.confirmedText;
								contestants[3].occupation = "";
								contestants[3].mainImage = null;
								contestants[3].bluffChance = 10;
								contestants[3].bluffMargin = 10;
								stepIndex++;
								break;
							}
							case 10: {
								flashAnim = new byte[4];
								frameSprite = loadBundle(null, false, 4, false);
								resetLibrary();
								stepIndex++;
								break;
							}
							case 11: {
								stepIndex++;
								break;
							}
						}
						System.gc();
						// After step 11 the contestant screen follows.
						if (stepIndex > 11) {
							clearKeys();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 8;
							handleState(8, 0);
						}
					}
				} else if (action == 2) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 176, 208);
					// false selects the percent over 11 steps.
					drawProgressBar(104, false);
				} else if (action == 0) {
					stepIndex = 1;
					stopSound();
					initSounds();
					firstAmount = 0;
					lastChoice = -1;
				} else if (action == 3) {
					setAnim(loadingBarAnim, 0);
				}
				break;
			}
			case 8: {
				if (action == 1) {
					advanceAnim(frameSprites, keyBuffer12, true);
					// Any of soft key -6, fire or '5' counts.
					if (isKeyDown(196640)) {
						comboCounter++;
						if (comboCounter == 4) {
							clearKeys();
							handleState(stateStack[stackTop], 3);
							stateStack[stackTop] = 9;
							handleState(9, 0);
						}
					}
				} else if (action == 2) {
					if (transitionFrames > 0) {
						savedGraphics = screenGraphics;
						screenGraphics = backBuffer;
						activeButton.setPalette(1);
						activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
						drawLabelImage(54);
						// Three cards 55 px apart, each portrait clipped to its card.
						for (int slot = 0; slot < 3; slot++) {
							int rowY = 16 + slot * 55;
							int cardY = rowY + 3;
							screenGraphics.setClip(16, cardY + 3, 51, 48);
							fillPattern(screenGraphics, 15, cardY, 53, 51, 16777215, 100);
							contestants[slot].drawIcon(screenGraphics, 7, cardY + 4, 20, true);
							screenGraphics.setClip(0, 0, 176, 208);
							frameSprites.paintFrame(screenGraphics, 27, 15, cardY, 0);
							textFont.setPalette(6);
							rowY++;
							drawFramePanel(screenGraphics, 70, rowY + 2, 103, 52, 0);
							textFont.drawString(screenGraphics, labels[56], 79, rowY + 10, 4);
							textFont.drawString(screenGraphics, labels[59], 79, rowY + 9 + 20, 4);
							textFont.setPalette(0);
							drawPanel(screenGraphics, 79, rowY + 9 + 9, 86, false, true);
							textFont.drawString(screenGraphics, contestants[slot].name, 79, rowY + 10 + 10, 4);
							drawPanel(screenGraphics, 79, rowY + 10 + 27, 86, false, true);
							textFont.drawString(screenGraphics, contestants[slot].occupation, 79, rowY + 9 + 30, 4);
						}
						drawLabels(46, -1);
						screenGraphics = savedGraphics;
					}
					screenGraphics.drawImage(background, 0, 0, 0);
					transitionFrames--;
					drawIcon(screenGraphics, 32, 186, 1);
				} else if (action == 0) {
					comboCounter = 3;

					startSound(7, true);
				} else if (action == 3) {
					textFont.setPalette(0);
					// activeButton is released here; the screens that need it reload it.
					activeButton = null;
				}
				break;
			}
			case 9: {
				if (action == 1) {
					// The show's sub-state runs both its update and its paint here, inside the
					// update action. The paint action of state 9 stays empty, so the sub-state
					// chain draws exactly once per frame.
					setState(historyIds[historyPos], 1);
					setState(historyIds[historyPos], 2);
					// Key sequences 1 and 2 end the show at once as a win or a loss (see
					// advancePattern). 0x19 is the result sub-state 25.
					if (advancePattern(1) || advancePattern(2)) {
						if (bonusWon) {
							updateStage(firstAmount);
						}
						clearKeys();
						setState(historyIds[historyPos], 3);
						historyIds[historyPos] = 0x19;
						setState(0x19, 0);
					}
				} else if (action == 2) {
				} else if (action == 0) {
					// Entering the show resets the sub-state stack to sub-state 0 (enter, leave,
					// enter again). Sub-state 0 deals in its enter and moves to sub-state 2 on its
					// first update.
					historyPos = 0;
					historyIds[historyPos] = 0x0;
					setState(0x0, 0);
					clearKeys();
					setState(historyIds[historyPos], 3);
					historyIds[historyPos] = 0x0;
					setState(0x0, 0);
				} else if (action == 3) {
				}
				break;
			}
			case 10: {
				if (action == 1)
					handleBack(false);
				else if (action == 2)
					drawPages();
				else if (action == 0)
					splitTextPages(23);
				else if (action == 3)
					pages = null;
				break;
			}
			case 11: {
				if (action == 1)
					handleBack(false);
				else if (action == 2)
					drawPages();
				else if (action == 0) {
					pageIndex = 0;
					splitTextPages(22);
				} else if (action == 3)
					pages = null;
				break;
			}
			case 12: {
				if (action == 1) {
					handleInput();
					// The chosen level follows the highlight.
					currentProgress = menuSelection;
					if (keyRepeatTimer > 0)
						keyRepeatTimer--;
					// Select on a locked level shows label 91 for 16 frames instead of the level
					// text; up or down clears it.
					if (isKeyDown(196640) && menuSelection > bestProgress && keyRepeatTimer <= 0)
						keyRepeatTimer = 0x10;
					else if (isKeyDown(49412))
						keyRepeatTimer = 0;

					// Key sequence 0 unlocks all levels.
					if (advancePattern(0)) {
						bestProgress = 10;
					}
				} else if (action == 2) {
					String text;
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 10, 168, 168);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);

							drawFramePanel(screenGraphics, 4, 10, 168, 168, 0);
							screenGraphics.setClip(14, 20, 176, 208);
							iconSheet.paintFrame(screenGraphics, 55, 14, 19, 0);
							screenGraphics.setClip(0, 0, 176, 208);
							iconSheet.paintFrame(screenGraphics, 56, 14, 152, 0);
							drawLabels(46, 45);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						SpriteSheet.setTargetGraphics(screenGraphics);
						textFont.setPalette(3);
						if (menuSelection > bestProgress && keyRepeatTimer > 0) {
							text = labels[91];
							textFont.drawWrappedText(text, textFont.wrapText(text, 140, 0), 88, 162, 0, -1, 3, false);
						} else {
							// Labels 78 to 88 describe levels 0 to 10.
							text = labels[78 + menuSelection];
							textFont.drawWrappedText(text, textFont.wrapText(text, 140, 0), 88, 162, 0, -1, 3, false);
						}
						drawMenuRows(screenGraphics, 0, 40, 176, 108);
					}
				} else if (action == 0) {
					finished = false;
					currentProgress = bestProgress;
					// Levels run from 0 to 10.
					if (currentProgress >= 11) {
						currentProgress = 10;
					}
					resetMenuTo(6);
					menuSelection = currentProgress;
					setAnim(loadingBarAnim, 0);
					setAnim(downArrowAnim, 1);
					setAnim(upArrowAnim, 0);

					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					transitionX = 0;
					transitionY = 0;
				}
				break;
			}
			case 13: {
				if (action == 1) {
					if (isKeyDown(65568)) {
						clearKeys();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 12;
						handleState(12, 0);
						initSounds();
					}
				} else if (action == 2) {
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 48, 168, 112);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 48, 168, 112, 0);
							textFont.setPalette(3);
							textFont.drawString(screenGraphics, labels[89], 88, 104, 3);

							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						textFont.setPalette(2);
						// The prompt shows on 3 frames out of every 6.
						if (frameCounter2 % 6 >= 3) {
							textFont.drawString(screenGraphics, labels[92], 88, 134, 3);
						}
					}
				} else if (action == 0) {
					// Finishing the highest unlocked level unlocks the next one, capped at 10;
					// progress is saved as record 1.
					if (finished && currentProgress == bestProgress) {
						bestProgress++;
					}
					if (bestProgress >= 10) bestProgress = 10;
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}

					firstEntry = true;
					transitionX = 0;
					transitionY = 0;
					SaveData.saveOrLoad(true, 1);
				} else if (action == 3) {
				}
				break;
			}
			case 14: {
				if (action == 1)
					handleInput();
				else if (action == 2) {
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 38, 168, 132);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 38, 168, 132, 0);
							drawLabels(41, -1);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawMenuRows(screenGraphics, 0, 40, 176, 128);
					}
				} else if (action == 0) {
					resetMenuTo(7);
					menuSelection = 1;
					setAnim(loadingBarAnim, 0);
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}

					}
					firstEntry = true;
					transitionX = 0;
					transitionY = 0;
				} else if (action == 3) {
				}
				break;
			}
			case 15: {
				if (action == 1) {
					if (isKeyDown(196640)) {
						initSounds();
						clearKeys();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 5;
						handleState(5, 0);
						startSound(0, false);
					}
				} else if (action == 2) {
					final boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 48, 168, 112);
						if (isSlideDone()) transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 48, 168, 112, 0);
							drawLabels(41, -1);
							textFont.setPalette(3);
							final String text = labels[110];
							textFont.drawWrappedText(text, textFont.wrapText(text, 148, 0), 88, 104, 0, -1, 3, false);

							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
					}
				} else if (action == 0) {
					setAnim(loadingBarAnim, 0);
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					transitionX = 0;
					transitionY = 0;
					menuSelection = 1;
				} else if (action == 3) {
				}
				break;
			}
			case 16: {
				if (action == 1) {
					if (isKeyDown(65568)) {
						clearKeys();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 12;
						handleState(12, 0);
						initSounds();
					}
				} else if (action == 2) {
					final boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}

						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 48, 168, 112);
						if (isSlideDone()) transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 48, 168, 112, 0);
							textFont.setPalette(3);
							textFont.drawString(screenGraphics, labels[102], 88, 104, 3);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						textFont.setPalette(2);
						if (frameCounter2 % 6 >= 3) {
							textFont.drawString(screenGraphics, labels[92], 88, 134, 3);
						}
					}
				} else if (action == 0) {
					if (finished && currentProgress == bestProgress) {
						bestProgress++;
					}
					if (bestProgress >= 10) bestProgress = 10;
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					transitionX = 0;
					transitionY = 0;
					SaveData.saveOrLoad(true, 1);
				} else if (action == 3) {
				}
				break;
			}
			case 17: {
				if (action == 1) {
					handleInput();
				} else if (action == 2) {
					boolean slideDone;
					if (!(slideDone = isSlideDone())) {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							screenGraphics = savedGraphics;
						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawSlide(screenGraphics, 4, 74, 168, 116);
						if (isSlideDone())
							transitionFrames = 1;
					} else {
						if (transitionFrames > 0) {
							savedGraphics = screenGraphics;
							screenGraphics = backBuffer;
							activeButton.setPalette(1);
							activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);
							drawFramePanel(screenGraphics, 4, 74, 168, 116, 0);
							drawLabels(41, -1);
							screenGraphics = savedGraphics;

						}
						screenGraphics.drawImage(background, 0, 0, 0);
						transitionFrames--;
						drawMenuRows(screenGraphics, 0, 76, 176, 112);
					}
				} else if (action == 0) {
					resetMenuTo(9);
					setAnim(loadingBarAnim, 0);
					if (activeButton == null) {
						try {
							activeButton = loadRootSprite();
						} catch (Exception ex) {
						}
					}
					firstEntry = true;
					transitionX = 0;
					transitionY = 0;
					menuSelection = 1;
				} else if (action == 3) {
				}
				break;
			}
			case 18: {
				if (action == 1) {
					ScreenRefs.update();
				} else if (action == 2) {
					ScreenRefs.paint();
				} else if (action == 0) {
					ScreenRefs.resetScreen();
				} else if (action == 3) {
				}
				break;
			}
			case 19: {
				if (action == 1) {
					ScreenRefs.update();
				} else if (action == 2) {
					ScreenRefs.paint();
				} else if (action == 0) {
					ScreenRefs.resetScreen();
				} else if (action == 3) {
				}
				break;
			}
			case 20: {
				if (action == 1) {
					ScreenRefs.update();
				} else if (action == 2) {
					ScreenRefs.paint();
				} else if (action == 0) {
					ScreenRefs.resetScreen();
				} else if (action == 3) {
				}
				break;
			}
			case 21: {
				if (action == 1) {
					// Turns the pressed key into an index for Loader.isAllowed. '0' to '9' give 1
					// to 10, up 21, down 32, left 23, right 24, soft key -7 26, and soft key -6,
					// fire or '5' 25; no key gives 0.
					int keyIndex = 0;
					if (isKeyDown(1))
						keyIndex = 1;
					else if (isKeyDown(2))
						keyIndex = 2;
					else if (isKeyDown(4))
						keyIndex = 3;
					else if (isKeyDown(8))
						keyIndex = 4;
					else if (isKeyDown(16))
						keyIndex = 5;
					else if (isKeyDown(32))
						keyIndex = 6;
					else if (isKeyDown(64))
						keyIndex = 7;
					else if (isKeyDown(128))
						keyIndex = 8;
					else if (isKeyDown(256))
						keyIndex = 9;
					else if (isKeyDown(512))
						keyIndex = 10;
					else if (isKeyDown(16384))
						keyIndex = 21;
					else if (isKeyDown(32768))
						keyIndex = 32;
					else if (isKeyDown(4096))
						keyIndex = 23;
					else if (isKeyDown(8192))
						keyIndex = 24;
					else if (isKeyDown(262144))
						keyIndex = 26;
					else if (isKeyDown(196640))
						keyIndex = 25;
					// Returns to the main menu once Loader allows it.
					if (Loader.isAllowed(keyIndex)) {
						clearKeys();
						handleState(stateStack[stackTop], 3);
						stateStack[stackTop] = 5;
						handleState(5, 0);
						startSound(0, false);
					}
				} else if (action == 2) {

					Loader.draw(screenGraphics);
				} else if (action == 0) {
					// Seeing this screen hides the "new" label; this is saved in record 4.
					SaveData.extraSeen = true;
					SaveData.saveOrLoad(true, 4);
					Loader.setPrompt(labels[29]);
				} else if (action == 3) {
				}
				break;
			}
		}
	}

   static byte[] createFourBytes() {
      return new byte[4];
   }

   // The fourth byte of an animation cursor is set once the animation has run through.
   static boolean isFlagSet(byte[] cursor) {
      return (cursor[3] & 255) != 0;
   }

   static void advanceCell(SpriteSheet sheet, byte[] cursor) {
      advanceAnim(sheet, cursor, false);
   }

   // Steps an animation cursor {animation, frame, tick, finished}; wraps to the first frame when loop is set.
   static void advanceAnim(SpriteSheet sheet, byte[] cursor, boolean loop) {
      int animation = cursor[0] & 255;
      int frame = cursor[1] & 255;
      int tick = cursor[2] & 255;
      tick++;
      int frameCount = sheet.getFrameCount(animation);
      int frameDuration = sheet.getFrameDuration(animation, frame);
      // The finished flag is cleared on every call and raised only on the call where the last
      // frame's duration runs out. Without loop the frame then stays on the last one. If that
      // frame's duration is above one tick, the flag is clear again on the calls in between.
      cursor[3] = 0;
      if (tick >= frameDuration) {
         tick = 0;
         if (++frame >= frameCount) {
            if (loop) {
               frame = 0;
            } else {
               frame--;
            }
            cursor[3] = 1;
         }
      }
      cursor[0] = (byte)animation;
      cursor[1] = (byte)frame;
      cursor[2] = (byte)tick;
   }

   /**
    * Restarts the current animation. setAnim also chooses which animation plays.
    */
   private static void resetAnim(byte[] cursor) {
      cursor[1] = 0;
      cursor[2] = 0;
      cursor[3] = 0;
   }

   static void setAnim(byte[] cursor, int animation) {
      cursor[0] = (byte)animation;
      cursor[1] = 0;
      cursor[2] = 0;
      cursor[3] = 0;
   }

   /**
    * animationOffset shifts the animation number, so one cursor can drive a parallel set of
    * animations.
    */
   private static void drawCellAt(Graphics g, SpriteSheet sheet, byte[] cursor, int x, int y, int flags, int animationOffset) {
      sheet.paintAnimFrame(g, animationOffset + (cursor[0] & 255), cursor[1] & 255, x, y, 0);
   }

   static void drawAnim(Graphics g, SpriteSheet sheet, byte[] cursor, int x, int y, int flags) {
      sheet.paintAnimFrame(g, cursor[0] & 255, cursor[1] & 255, x, y, flags);
   }

   // Replaces the ## placeholders of a text with the current values.
   private static String getText(int index) {
      // Every '}' becomes '$' before placeholders are filled.
      String text = itemLabels[index].replace('}', '$');
      // Each pass replaces the first "##" with its value. Markers without a value are replaced by
      // nothing.
      int position = text.indexOf("##");

      try {
         while (position != -1) {
            StringBuffer buffer = new StringBuffer().append(text.substring(0, text.indexOf(placeholderKey(text, position))));
            String key = placeholderKey(text, position).trim();
            String value = "";
            if (key.equals("##E")) {
               value = contestants[eliminatedPlayer].name;
            } else if (key.equals("##?")) {
               value = contestants[3].name;
            } else if (key.equals("##%")) {
               value = secondOpponentName;
            } else if (key.equals("##!")) {
               value = firstOpponentName;
            } else if (key.equals("##+")) {
               value = thirdOpponentName;
            } else if (key.equals("##&")) {
               value = statusText;
            } else if (key.equals("##$")) {
               // -2 shows the fixed text instead of a dollar amount.
               value = firstAmount == -2 ? "^8A KILLER^0" : "$".concat(formatWithCommas(firstAmount));
            } else if (key.equals("##(")) {
               value = secondAmount == -2 ? "^8A KILLER^0" : "$".concat(formatWithCommas(secondAmount));
            } else if (key.equals("##@")) {
               value = thirdAmount == -2 ? "^8A KILLER^0" : "$".concat(formatWithCommas(thirdAmount));
            }

            // Keys are three characters long, and the text resumes right after the key.
            text = buffer.append(value).append(text.substring(text.indexOf(placeholderKey(text, position)) + 3)).toString();
            position = text.indexOf("##");
         }
      } catch (Exception e) {
      }

      return text;
   }

   private static String placeholderKey(String text, int position) {
      // charAt throws when "##" ends the text; getText catches this and returns the text built so
      // far.
      char marker = text.charAt(position + 2);
      String key;
      switch(marker) {
      case '!':
         key = "##!";
         break;
      case '#':
         key = "###";
         break;
      case '$':
         key = "##$";
         break;
      case '%':
         key = "##%";
         break;
      case '&':
         key = "##&";
         break;
      case '(':
         key = "##(";
         break;
      case '*':
         key = "##*";
         break;
      case '+':
         key = "##+";
         break;
      case '/':
         key = "##/";
         break;
      case '?':
         key = "##?";
         break;
      case '@':
         key = "##@";
         break;
      default:
         key = String.valueOf(new StringBuffer().append("##").append(marker));
      }

      return key;
   }

   /**
    * Groups digits by threes: 1234567 gives "1,234,567" and 123456 gives "123,456". Each comma
    * inserted lengthens the text, which the position formula takes into account.
    */
   private static String formatWithCommas(int value) {
      String text = String.valueOf(value);
      int length = text.length();
      int groups = length / 3;
      if (length % 3 == 0) {
         groups--;
      }

      if (length % 3 >= 0) {
         for (int group = 0; group < groups; group++) {
            text = new StringBuffer().append(text.substring(0, length - group - (group + 1) * 3)).append(",")
                    .append(text.substring(length - group - (group + 1) * 3, length)).toString();
            length++;
         }
      }

      return text;
   }

   /**
    * White side bands, black borders and the four corner frames of arrowSprite. The corners always
    * go to screenGraphics, not g.
    */
   private static void drawFrame(Graphics g, int x, int y, int width, int height) {
      g.setColor(16777215);
      g.fillRect(x + 1, y + 8, 12, height);
      g.fillRect(x + width - 2, y + 8, 12, height);
      g.setColor(0);
      g.fillRect(x + 2 + 8, y, width - 4, 1);
      g.fillRect(x + 2 + 8, y + height + 1 + 11, width - 4, 1);
      g.fillRect(x, y + 2 + 4, 1, height - 4 + 4);
      g.fillRect(x + width - 1 + 11, y + 2 + 4, 1, height - 4 + 4);
      arrowSprite.setPalette(0);
      arrowSprite.paintFrame(screenGraphics, 0, x, y, 0);
      arrowSprite.paintFrame(screenGraphics, 1, x + width, y, 0);
      arrowSprite.paintFrame(screenGraphics, 2, x, y + height + 4, 0);
      arrowSprite.paintFrame(screenGraphics, 3, x + width, y + height + 4, 0);
   }

   /**
    * A state below 0 draws only softKeyBars frame 10. State 0 draws a black border, and 1 and 2
    * use the other two palettes. The bottom pointer frame depends on whether sub-state 13 is
    * running, and a negative cost shows "Killer".
    */
   private static void drawCardFace(Graphics g, int cost, int x, int top, int state) {
      if (state > -1) {
         g.setColor(16777215);
         g.fillRect(x + 4, 95, 29, 17);
         g.fillRect(x + 1, 98, 35, 11);
         if (state != 0 && state != -1) {
            if (state == 1) {
               arrowSprite.setPalette(1);
               g.setColor(505607);
            } else {
               arrowSprite.setPalette(2);
               g.setColor(16751616);
            }
         } else {
            arrowSprite.setPalette(0);
            g.setColor(0);
         }

         g.fillRect(x + 2 + 8, 94, 22, 1);
         g.fillRect(x + 2 + 5, 112, 22, 1);
         g.fillRect(x, 100, 1, 6);
         g.fillRect(x + 26 - 1 + 11, 100, 1, 6);
         arrowSprite.paintFrame(screenGraphics, 0, x, 94, 0);
         arrowSprite.paintFrame(screenGraphics, 1, x + 26, 94, 0);
         arrowSprite.paintFrame(screenGraphics, 2, x, 104, 0);
         arrowSprite.paintFrame(screenGraphics, 3, x + 26, 104, 0);
         if (historyIds[historyPos] == 13) {
            arrowSprite.paintFrame(screenGraphics, 6, x + 5, 111, 0);
         } else {
            arrowSprite.paintFrame(screenGraphics, 7, x + 5, 111, 0);
         }

         if (cost < 0) {
            textFont.setPalette(11);
            textFont.drawString(screenGraphics, "Killer", x + 26 - 9, 98, 1);
         } else {
            textFont2.drawString(screenGraphics, formatCost((byte)cost), x + 26 - 9, 98, 1);
         }
      } else {
         softKeyBars.paintFrame(screenGraphics, 10, x + 5, 104, 0);
      }

   }

   private static void fillRectColor(int x, int y, int width, int height, int color) {
      screenGraphics.setColor(color);
      screenGraphics.fillRect(x, y, width, height);
   }

   // pattern 16777215 tiles a texture, 16776960 draws vertical lines, 16711680 horizontal lines.
   private static void fillPattern(Graphics g, int x, int y, int width, int height, int color, int pattern) {
      // Only patterns 16777215, 16711680 and 16776960 draw tiles or lines. Any other value fills
      // solid with color from 90 upward and draws nothing below 90.
      if (pattern != 16777215 && pattern != 16711680 && pattern != 16776960) {
         if (pattern >= 90) {
            fillColorRect(g, x, y, width, height, color);
         }
      } else if (pattern != 16777215) {
         int oldColor = g.getColor();
         g.setColor(color);
         if (pattern == 16776960) {
            for(int lineX = x; lineX < x + width; lineX += 3) {
               g.fillRect(lineX, y, 1, height);
            }
         }

         if (pattern == 16711680) {
            for(int lineY = y; lineY < y + height; lineY += 3) {
               g.fillRect(x, lineY, width, 1);
            }
         }

         g.setColor(oldColor);
      } else {
         // The tile path clips to the rectangle and restores the caller's clip afterwards.
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.setClip(x, y, width, height);
         int palette = 2;
         // Tile palette: 0 for black, 1 for white, 2 for any other colour.
         if (color == 0) {
            palette = 0;
         } else if (color == 16777215) {
            palette = 1;
         }

         patternTile.setPalette(palette);
         int tileWidth = patternTile.getFrameWidth(0);
         int tileHeight = patternTile.getFrameHeight(0);
         // One extra column and row cover a partial tile at the edge; the clip trims it.
         int columns = width / tileWidth + 1;
         int rows = height / tileHeight + 1;

         for(int column = 0; column < columns; ++column) {
            for(int row = 0; row < rows; ++row) {
               patternTile.paintFrame(g, 0, x + column * tileWidth, y + row * tileHeight, 0);
            }
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   /**
    * An 8 px bordered panel; dark selects style 0, anything else style 1.
    */
   static void drawPanel(Graphics g, int x, int y, int width, boolean dark, boolean highlighted) {
      drawBorderedPanel(g, x, y, width, 8, dark ? 0 : 1);
   }

   /**
    * style indexes colorTable (0 to 3). frameSprites uses palette 1 + style % 2 while drawing and
    * palette 0 afterwards.
    */
   static void drawBorderedPanel(Graphics g, int x, int y, int width, int height, int style) {
      frameSprites.setPalette(1 + style % 2);
      g.setColor(colorTable[style][0]);
      g.fillRect(x + 12, y + 2, width - 24 + 1, height - 1);
      g.fillRect(x, y + 7, 12, height - 14 + 1);
      g.fillRect(x + width - 12, y + 7, 13, height - 14 + 1);
      g.setColor(colorTable[style][1]);
      g.drawLine(x + 12, y, x + (width - 12), y);
      g.setColor(colorTable[style][2]);
      g.drawLine(x + 12, y + 1, x + (width - 12), y + 1);
      g.setColor(colorTable[style][3]);
      g.drawLine(x + 12, y + 2, x + (width - 12), y + 2);
      g.setColor(colorTable[style][5]);
      g.drawLine(x + 12, y + height + 1, x + (width - 12), y + height + 1);
      g.setColor(colorTable[style][4]);
      g.drawLine(x + 12, y + height + 2, x + (width - 12), y + height + 2);
      g.setColor(colorTable[style][6]);
      g.drawLine(x, y + 7, x, y + height - 7);
      g.setColor(colorTable[style][7]);
      g.drawLine(x + 1, y + 7, x + 1, y + height - 7);
      g.setColor(colorTable[style][6]);
      g.drawLine(x + width, y + 7, x + width, y + height - 7);
      g.setColor(colorTable[style][7]);
      g.drawLine(x + width - 1, y + 7, x + width - 1, y + height - 7);
      frameSprites.paintFrame(g, 6, x, y, 0);
      frameSprites.paintFrame(g, 7, x + width, y, 0);
      frameSprites.paintFrame(g, 9, x, y + height, 0);
      frameSprites.paintFrame(g, 10, x + width, y + height, 0);
      frameSprites.setPalette(0);
   }

   /**
    * Non-negative indices go through Formation.thresholds; negative ones show only "$".
    */
   private static String formatCost(byte index) {
      return index >= 0 ? formatMoney(Formation.thresholds[index], true) : "$";
   }

   /**
    * Only the last three digits are split off, e.g. 25000 gives "25,000". withSign adds "$". After
    * renderFrame sets jackpotShown, one call returns "$ " with a space and clears the flag.
    */
   public static String formatMoney(int amount, boolean withSign) {
      String digits = Integer.toString(amount);
      String text;
      if (amount >= 1000) {
         String lastThree = digits.substring(digits.length() - 3, digits.length());
         String head = digits.substring(0, digits.length() - 3);
         text = new StringBuffer().append(head).append(",").append(lastThree).toString();
      } else {
         text = digits;
      }

      if (withSign) {
         if (jackpotShown) {
            jackpotShown = false;
            return "$ ".concat(text);
         }

         return "$".concat(text);
      }

      return text;
   }

   /**
    * Draws the player's row of balls. Kind 2 positions go on the lower line at y 196 and take
    * values 1 and 2 in order. Kind 1 positions go at y 184 and take values 0 and 3, then 4 on
    * stage 2. With animate the balls open one after another: itemCount counts those opened, and
    * the next starts when the previous opening finishes.
    */
   private static void drawChoices(boolean showIcons, boolean animate) {
      byte[] icons = null;
      byte[] slotKinds = new byte[]{1, 2, 1, 2, 1};
      boardSprite.paintFrame(screenGraphics, 4, 88, 203, 0);
      if (difficulty == 1) {
         icons = contestants[3].roundOneBalls;
         slotKinds[2] = 2;
         slotKinds[3] = 1;
      } else if (difficulty == 2) {
         icons = contestants[3].roundTwoBalls;
      }

      int count = icons.length;
      // Even spacing: with 5 balls the gap is (176 - 130) / 5 = 9 and the left edge (176 - 175) /
      // 2 = 0, plus 5 on stage 1.
      int gap = (176 - count * 26) / count;
      int left = (176 - (gap * count + count * 26)) / 2 + (difficulty == 1 ? 5 : 0);
      int separatorIndex = 1;
      if (!animate) {
         // Without animate the opened count restarts, so the next animated call starts from the
         // first ball.
         itemCount = 0;
      }

      int revealIndex = 0;
      int iconIndex = 0;

      for (int slot = 0; slot < count; slot++) {
         int slotX = left + gap * slot + slot * 26;
         if (slotKinds[slot] == 2) {
            // The backing highlight is drawn into both screen and back buffer, and only on the
            // rebuild frame.
            if (transitionFrames == 0) {
               for(int pass = 0; pass < 2; ++pass) {
                  if (pass == 1) {
                     savedGraphics = screenGraphics;
                     screenGraphics = backBuffer;
                  }

                  drawHighlight(slotX, 196, 1);
                  drawLabelIcon(2, icons[separatorIndex], slotX, 196, false);
                  if (pass == 1) {
                     screenGraphics = savedGraphics;
                  }
               }
            }

            ++separatorIndex;
         } else {
            if (transitionFrames == 0) {
               for(int pass = 0; pass < 2; ++pass) {
                  if (pass == 1) {
                     savedGraphics = screenGraphics;
                     screenGraphics = backBuffer;
                  }

                  drawHighlight(slotX, 184, 1);
                  if (pass == 1) {
                     screenGraphics = savedGraphics;
                  }
               }
            }

            if (!showIcons) {
               drawLabelIcon(0, icons[slot], slotX, 184, false);
            } else {
               if (animate && revealIndex >= itemCount) {
                  if (revealIndex == itemCount) {
                     drawLabelIcon(1, icons[iconIndex], slotX, 184, false);
                     if (icons[iconIndex] > -1 && isFlagSet(dataA) || icons[iconIndex] <= -1 && isFlagSet(dataB)) {
                        ++itemCount;
                        setAnim(dataA, 0);
                        setAnim(dataB, 1);
                     }
                  } else {
                     drawLabelIcon(0, icons[iconIndex], slotX, 184, false);
                  }
               } else {
                  drawLabelIcon(2, icons[iconIndex], slotX, 184, false);
               }

               ++revealIndex;
            }

            iconIndex += 3;
            if (iconIndex >= 6 && difficulty == 2) {
               iconIndex = 4;
            }
         }
      }

   }

   private static void drawSlot(int animation, int value, int x, int y, int palette) {
      y -= 22;
      int oldPalette = barSprites.getPalette();
      barSprites.setPalette(palette);
      barSprites.paintAnimFrame(screenGraphics, animation, 0, x, y, 0);
      barSprites.setPalette(oldPalette);
   }

   /**
    * Lifts by 22 px like drawSlot.
    */
   private static void drawHighlight(int x, int y, int mode) {
      y -= 22;
      barSprites.setPalette(panelMode);
      barSprites.blendPalette(panelMode, 100);
      barSprites.paintAnimFrame(screenGraphics, 1, 1, x, y, 0);
      barSprites.blendPalette(panelMode, 100);
   }

   // Shows a yes/no question; returns true while the left choice is selected.
   private static boolean drawPrompt(Graphics g, String message, int style) {
      // Left (4112) and right (8256) both toggle the selection.
      if (isKeyDown(8256)) {
         choiceLeft = !choiceLeft;
      } else if (isKeyDown(4112)) {
         choiceLeft = !choiceLeft;
      }

      int leftLabel = 50;
      int rightLabel = 51;
      int leftButton = 0;
      int rightButton = 1;
      if (style == 1) {
         leftLabel = 63;
         rightLabel = 62;
         leftButton = 2;
         rightButton = 3;
      }

      // Pulse palette runs 0, 1, 2, 3, 2, 1 over 12 frames.
      int pulse = 3 - Math.abs(frameCounter2 / 2 % 6 - 3);
      headerFont.setPalette(0);
      drawFramePanel(g, 10, 18, 156, 38, 0);
      textFont.setPalette(7);

      try {
         // Encodes the text as UTF-8, falling back to the platform's default encoding.
         textFont.drawWrappedText(message.getBytes("UTF-8"), textFont.wrapText(message, 136, 0), 88, 37, 0, -1, 3, false);
      } catch (UnsupportedEncodingException e) {
         textFont.drawWrappedText(message.getBytes(), textFont.wrapText(message, 136, 0), 88, 37, 0, -1, 3, false);
      }

      if (choiceLeft) {
         highlightImage.setPalette(pulse);
      } else {
         highlightImage.setPalette(0);
      }

      highlightImage.paintFrame(g, leftButton, 38, 72, 0);
      headerFont.drawString(g, labels[leftLabel], 38, 72, 3);
      if (!choiceLeft) {
         highlightImage.setPalette(pulse);
      } else {
         highlightImage.setPalette(0);
      }

      highlightImage.paintFrame(g, rightButton, 138, 72, 0);
      headerFont.drawString(g, labels[rightLabel], 138, 72, 3);
      advanceAnim(boardSprite, cursorBuffer, true);
      // The buttons sit 50 px either side of the centre. The cursor slides 25 px a frame, and its
      // animation restarts while it moves.
      int targetX = 88 + (choiceLeft ? -50 : 50);
      if (lastKey2 == 0) {
         lastKey2 = targetX;
      }

      // Slide the cursor toward the selected choice.
      if (lastKey2 > targetX) {
         lastKey2 -= 25;
         if (lastKey2 < targetX) {
            lastKey2 = targetX;
         }

         resetAnim(cursorBuffer);
      } else if (lastKey2 < targetX) {
         lastKey2 += 25;
         if (lastKey2 > targetX) {
            lastKey2 = targetX;
         }

         resetAnim(cursorBuffer);
      }

      drawAnim(g, boardSprite, cursorBuffer, lastKey2, 83, 0);
      return choiceLeft;
   }

   /**
    * The "press key" prompt, always drawn at x 32.
    */
   private static void drawIcon(Graphics g, int x, int y, int flags) {
      advanceAnim(pressKeyIcon, iconBytes, true);
      drawAnim(g, pressKeyIcon, iconBytes, 32, y, 0);
   }

   static void drawFramePanel(Graphics g, int x, int y, int width, int height, int style) {
      drawNineSlice(g, x, y, width, height, 0, 0);
   }

   /**
    * Edge tiles start inset from each corner and repeat every tile step. The loop runs one step
    * past the count so that the run reaches the far corner.
    */
   private static void drawNineSlice(Graphics g, int x, int y, int width, int height, int layout, int colorIndex) {
      x--;
      g.setColor(buttonLayout[layout][colorIndex + 16]);
      g.fillRect(x + buttonLayout[layout][12], y + buttonLayout[layout][13], width - (buttonLayout[layout][12] << 1) + 1, height - (buttonLayout[layout][13] << 1) + 1);

      int columns = (width - (buttonLayout[layout][4] << 1)) / buttonLayout[layout][11];
      int column;
      for(column = 0; column <= columns; ++column) {
         iconSheet.paintFrame(g, buttonLayout[layout][7], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y, 0);
         iconSheet.paintFrame(g, buttonLayout[layout][9], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y + height, 0);
      }

      --column;
      iconSheet.paintFrame(g, buttonLayout[layout][7], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y, 0);
      iconSheet.paintFrame(g, buttonLayout[layout][9], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y + height, 0);

      int rows = (height - (buttonLayout[layout][5] << 1)) / buttonLayout[layout][11];
      int row;
      for(row = 0; row <= rows; ++row) {
         iconSheet.paintFrame(g, buttonLayout[layout][6], x, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
         iconSheet.paintFrame(g, buttonLayout[layout][8], x + width, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
      }

      --row;
      iconSheet.paintFrame(g, buttonLayout[layout][6], x, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
      iconSheet.paintFrame(g, buttonLayout[layout][8], x + width, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
      iconSheet.paintFrame(g, buttonLayout[layout][0], x, y, 0);
      iconSheet.paintFrame(g, buttonLayout[layout][1], x + width, y, 0);
      iconSheet.paintFrame(g, buttonLayout[layout][2], x, y + height, 0);
      iconSheet.paintFrame(g, buttonLayout[layout][3], x + width, y + height, 0);
   }

   /**
    * Draws nothing while the alpha byte of argb is below 90. From 90 up it fills the whole screen
    * with g's current colour.
    */
   private static void drawOverlay(Graphics g, int x, int y, int width, int height, int argb) {
      if (argb >>> 24 < 90) {
         return;
      }

      fillColorRect(g, 0, 0, 176, 208, g.getColor());
   }

   /**
    * Loads entry 0 of /s and then drops the library.
    */
   static SpriteSheet loadRootSprite() {
      loadLibrary("/s");
      SpriteSheet sheet = loadBundle(null, false, 0, false);
      resetLibrary();
      return sheet;
   }

   private static void fillColorRect(Graphics g, int x, int y, int width, int height, int color) {
      int oldColor = g.getColor();
      g.setColor(color);
      g.fillRect(x, y, width, height);
      g.setColor(oldColor);
   }

   public void hideNotify() {
      if (!hidden) {
         try {
            // Music is paused only once per hide, and only when no resume is pending. A failure is
            // ignored, so the hidden flag is still set.
            if (scrollOffset2 == 0) {
               pauseMusic();
               scrollOffset2 = 1;
            }
         } catch (Exception e) {
         }

         hidden = true;
         // If the show allows the pause, it opens on the next paint.
         if (shouldShowHint()) {
            dirty = true;
         }

      }
   }
    // key state
 // bits set while held
    // state stack
    // frame timing
  // general frame counter
    // saved clip rectangle
    // open input stream when doing streaming reads
    // displayed values counting up toward counterTarget and currentPayout
    // layout flags of a card

    public void showNotify() {
        // repaintFrames 3 makes a page screen redraw its text on return.
        repaintFrames = 3;
        if (!hidden) return;

        hidden = false;

        if (shouldShowHint()) dirty = true;
        // The yes/no menus 5, 8 and 11 return to their first entry, as does the pause sub-state.
        if (menuId == 5 || menuId == 11 || menuId == 8) {
            menuSelection = 0;
        }
        if (stateStack[stackTop] == 9 && historyIds[historyPos] == 1) {
            menuSelection = 0;
        }

        // Keys seen while hidden are dropped.
        clearKeys();
        System.gc();
    }

    public void run() {
        lastTimeMs = System.currentTimeMillis();
        prevTimeMs = lastTimeMs;
        while (!exitRequested) {
            if (!hidden) {
                // After a hide, music resumes on the third visible frame as the counter goes from
                // 1 to 4. A value of 5, set by the pause sub-state, is skipped.
                if (scrollOffset2 < 4 && scrollOffset2 >= 1) {
                    scrollOffset2++;
                    if (scrollOffset2 >= 4) resumeMusic();
                }
                // serviceRepaints waits for paint, so the update and paint of a frame finish
                // before the frame wait starts.
                repaint();
                serviceRepaints();
                // wait out the rest of the 83 ms frame
                for (long now = System.currentTimeMillis(); now - lastTimeMs <= 83
                        && now >= lastTimeMs; now = System.currentTimeMillis()) {
                    // The loop condition also ends the wait if the clock goes backwards.
                    try { Thread.sleep(1L); } catch (Exception e) {}
                }
                lastTimeMs = System.currentTimeMillis();
                frameDeltaMs = lastTimeMs - prevTimeMs;
                // The frame delta is capped at 300 ms, so a stall does not jump the game clock.
                if (frameDeltaMs > 300) frameDeltaMs = 300;
                prevTimeMs = lastTimeMs;
                elapsedMs += frameDeltaMs;
                frameCounter2++;
            }
            // A request in Session.exitRequest ends the loop on the next pass, even while hidden.
            if (Session.exitRequest != null) {
                exitRequested = true;
            }
        }
        stopSound();
        GloftGOBA.instance.destroyApp(true);
    }
    /**
     * Used before pushing the pause, so the key that opened it is not seen.
     */
    private static void refresh() {
        paused = true;
        clearKeys();
        paused = false;
    }
    private static void saveClip(Graphics gc) {
        clipX = gc.getClipX();
        clipY = gc.getClipY();
        clipWidth = gc.getClipWidth();
        clipHeight = gc.getClipHeight();
    }

    private static void restoreClip(Graphics gc) {
        gc.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void paint(Graphics g) {
        SpriteSheet.setTargetGraphics(g);

        screenGraphics = g;

        // dirty is raised by hideNotify, showNotify and the right soft key. It is acted on here,
        // on the frame thread, between an update and the next.
        if (dirty) {
            dirty = false;
            if (shouldShowHint()) {
                refresh();
                // The pause is pushed above the current sub-state, so its resume entry (label 24)
                // pops back to the interrupted one.
                historyPos++;
                historyIds[historyPos] = 1;
                setState(1, 0);
            }
        }
        // Update runs before paint, and each call reads stateStack again, so a state entered
        // during the update is the one painted.
        handleState(stateStack[stackTop], 1);
        handleState(stateStack[stackTop], 2);

        if (isKeyDown(0x40000) && shouldShowHint()) {
            dirty = true;
        }

        // Key bookkeeping for the next frame happens in this order. First, keys that went down and
        // up within the previous frame are dropped from keysLatched. Then taps pressed and
        // released before this paint are kept latched for one more frame, and released keys are
        // removed. keysDown takes only this frame's presses, so isKeyDown sees each press on
        // exactly one frame, and holding a key never repeats it.
        keysLatched    &= ~keysPrevious;
        keysPrevious    = keysPressed & keysReleased;
        keysLatched    &= ~keysReleased;
        keysLatched    |= keysPrevious;
        keysDown         = keysPressed;
        keysPressed  = 0;
        keysReleased = 0;

        // error message overlay at the top of the screen
        if (GloftGOBA.errorText != null && GloftGOBA.errorText.length() > 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 12);
            g.setColor(0xFF00FF);
            g.drawString(GloftGOBA.errorText, 0, 0, 0);
        }
    }

    /**
     * Every call in this class passes a null path, so only the read of subIndex from the library
     * opened by loadLibrary takes place.
     */
    private static SpriteSheet loadBundle(String bundlePath, boolean keepAll,
                                  int subIndex, boolean releaseAll) {
        // load entry table if given
        if (bundlePath != null) {
            closeStream();
            try {
                dataStream = openResource(bundlePath);
                entryCount  = dataStream.read() & 0xFF;
                entryCount |= (dataStream.read() & 0xFF) << 8;
                entryOffsets = new int[entryCount];
                for (int i = 0; i < entryCount; i++) {
                    entryOffsets[i]  = dataStream.read() & 0xFF;
                    entryOffsets[i] |= (dataStream.read() & 0xFF) << 8;
                    entryOffsets[i] |= (dataStream.read() & 0xFF) << 16;
                    entryOffsets[i] |= (dataStream.read() & 0xFF) << 24;
                }
                if (keepAll) {
                    entryCache = new byte[entryCount][];
                    for (int i = 0; i < entryCount - 1; i++) {
                        int size = entryOffsets[i + 1] - entryOffsets[i];
                        if (size > 0) {
                            entryCache[i] = new byte[size];
                            dataStream.read(entryCache[i]);
                        }
                    }
                    System.gc();
                } else {
                    counter = 0; // streaming mode: start reading from entry 0
                }
            } catch (Exception e) {
                // silently swallow
            } finally {
                closeInput();
            }
            System.gc();
        }

        // read the requested entry
        byte[] data = readEntry(subIndex, null);

        // release everything, or evict the consumed entry from the cache
        if (releaseAll) closeStream();
        else if (subIndex >= 0 && subIndex < entryCount - 1 && entryCache != null) {
            entryCache[subIndex] = null;
        }

        // data is null when the entry is missing or was already read.
        SpriteSheet result = new SpriteSheet();
        result.load(data, 0);
        return result;
    }
    private static SpriteSheet loadBundleRaw(String bundlePath, boolean keepAll,
                                         int subIndex, boolean unused,
                                         boolean releaseAll) {
        // ignores its arguments and loads entry 3 of the current bundle
        return loadBundle(null, false, 3, false);
    }
    private static void closeStream() {
        // releases the open stream and the entry tables.
        if (dataStream != null) {
            try { dataStream.close(); dataStream = null; } catch (Exception e) {}
        }
        entryOffsets = null;
        entryCache = null;
        entryCount = 0;
        System.gc();
    }

    private static byte[] readEntry(int subIndex, byte[] unused) {
        // reads one entry. cached mode pulls from entryCache, streaming mode
        // reads forward and skips if request is behind cursor.
        byte[] data = null;
        // Only indices 0 to entryCount - 2 are entries, because the last offset marks the end of
        // the data. An index out of that range, or an entry whose two offsets are equal, gives
        // null. Example: offsets {0, 100, 100, 250} hold a 100-byte entry 0, an empty entry 1 and
        // a 150-byte entry 2.
        if (subIndex < 0 || subIndex >= entryCount - 1) return null;

        int size = entryOffsets[subIndex + 1] - entryOffsets[subIndex];
        if (size == 0) return null;

        if (entryCache == null) {
            try {
                // In streaming mode the stream only moves forward. counter is the first entry not
                // yet passed; an entry behind it returns null, and the bytes of entries ahead of
                // it are skipped using the offset difference.
                if (subIndex < counter) return null;
                int skip = entryOffsets[subIndex] - entryOffsets[counter];
                if (skip > 0) dataStream.skip(skip);
                data = new byte[size];
                dataStream.read(data);
                counter = subIndex + 1;
            } catch (Exception e) {}
            System.gc();
            return data;
        } else {
            data = entryCache[subIndex];
            return data;
        }
    }
    private static void loadLibrary(String path) {
        // Drops the previous library first, so only one library's entries are held at a time.
        resetLibrary();

        try {
            dataStream  = openResource(path);
            // Library layout: a 16-bit little-endian entry count, then that many 32-bit
            // little-endian offsets, then the entry bytes back to back.
            entryCount  = dataStream.read() & 0xFF;
            entryCount |= (dataStream.read() & 0xFF) << 8;
            // entry offsets, 4 bytes each
            entryOffsets = new int[entryCount];
            for (int i = 0; i < entryCount; i++) {
                entryOffsets[i]  = dataStream.read() & 0xFF;
                entryOffsets[i] |= (dataStream.read() & 0xFF) << 8;
                entryOffsets[i] |= (dataStream.read() & 0xFF) << 16;
                entryOffsets[i] |= (dataStream.read() & 0xFF) << 24;
            }
            // payload cache
            entryCache = new byte[entryCount][];
            // Every entry is read into entryCache up front. The stream can then close in finally,
            // and readEntry serves entries from memory in any order.
            for (int i = 0; i < entryCount - 1; i++) {
                int size = entryOffsets[i + 1] - entryOffsets[i];
                if (size > 0) {
                    entryCache[i] = new byte[size];
                    dataStream.read(entryCache[i]);
                }
            }
        } catch (Exception e) {
            GloftGOBA.reportError(e.getMessage() + " Library " + path + " Can not be loaded.");
            return;
        } finally {
            closeInput();
        }
    }
    private static void resetLibrary() {
        // clears the entryOffsets table and payload cache, closes the
        // current stream, and forces GC.
        entryOffsets = null;
        entryCache  = null;
        entryCount  = 0;
        if (dataStream != null) {
            try { dataStream.close(); } catch (Exception e) {}
            dataStream = null;
        }
        System.gc();
    }

    private static void closeInput() {
        // best-effort close of the open stream.
        if (dataStream != null) {
            try { dataStream.close(); } catch (Exception e) {}
        }
        dataStream = null;
    }

    /**
     * Absolute resource path inside the jar. A missing resource leaves dataStream null, and the
     * caller's reads fail into its catch block.
     */
    private static InputStream openResource(String path) {
        // closes whatever stream is currently open, then opens the named resource.
        closeInput();
        return dataStream = (new String()).getClass().getResourceAsStream(path);
    }
    private static String[] readStrings(String path) {
        // format: 2 bytes LE entry count, then per entry: 2 bytes LE length + UTF-8 bytes.
        // on any exception (truncated file, missing resource), returns whatever was loaded.
        String[] result = null;
        int i = 0;
        try {
            dataStream = openResource(path);

            // 2-byte LE count
            byte[] header = new byte[2];
            dataStream.read(header);
            result = new String[(header[0] & 0xFF) | ((header[1] & 0xFF) << 8)];

            // each entry: 2-byte LE length, then UTF-8 payload
            for (i = 0; i < result.length; i++) {
                byte[] lenBuf = new byte[2];
                dataStream.read(lenBuf);
                byte[] payload = new byte[(lenBuf[0] & 0xFF) | ((lenBuf[1] & 0xFF) << 8)];
                dataStream.read(payload);
                result[i] = new String(payload, "UTF-8");
            }
        } catch (Exception e) {
            // partial or null result returned
        } finally {
            closeInput();
        }
        return result;
    }
    /**
     * Marks the level finished when stage reaches the level's target amount (entry 3 of its hints
     * block).
     */
    private static void updateStage(int stage) {
        if (stage >= lookupStringInt(currentProgress, 3)) {
            finished = true;
        }
    }
    /**
     * Restarts a confetti piece with one of two animations, at x 20 to 155 and y 20 to 187.
     */
    private static void resetSlot(int slot) {
        resetAnim(slotTexts[slot]);
        setAnim(slotTexts[slot], Formation.randomInt(2));
        slotX[slot] = Formation.randomInt(136) + 20;
        slotY[slot] = Formation.randomInt(168) + 20;
    }
    /**
     * Reveal starts with reel 0 just off the left edge, and both count-ups start at 0.
     */
    private static void initResultScreen() {
        revealIndex = 0;
        revealActive = false;
        revealX = -15;
        setAnim(dataA, 0);
        setAnim(dataB, 1);
        revealMode = true;
        cursorY = 0;
        cursorX = 0;
        if (activeButton == null) {
            try { activeButton = loadRootSprite(); } catch (Exception e) {}
        }
        for (int i = 0; i < 10; i++) {
            resetSlot(i);
        }
        transitionFrames = 1;
    }
    private static void renderResults() {
        if (transitionFrames > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;

                    if (activeButton == null) {
                        try { activeButton = loadRootSprite(); } catch (Exception e) {}
                    }
                    activeButton.setPalette(1);
                    activeButton.paintFrame(screenGraphics, 0, 88, 104, 0);


            screenGraphics = savedGraphics;
        }

        screenGraphics.drawImage(background, 0, 0, 0);
        transitionFrames--;

        // slot animations
        if (revealIndex == (-1) && (bonusWon && finished ||
                                        !bonusWon && won)) {
            // Confetti shows only after all reels are in place and the show was won (in the level
            // mode, once the target was reached). Finished pieces restart elsewhere.
            for (int i = 0; i < 10; i++) {
                    if (!isFlagSet(slotTexts[i])) {
                        advanceAnim(confettiSprite, slotTexts[i], false);
                        drawAnim(screenGraphics, confettiSprite, slotTexts[i], slotX[i], slotY[i], 0);
                    } else {
                        // slot done — assign a fresh value for re-entry
                        resetSlot(i);
                    }
            }
        }

        // count the displayed value up toward its target
        if (cursorX < firstAmount) {
            // Reaches the target in about 30 frames, stepping a thirtieth of it each frame (1 per
            // frame below 30) and clamped at the target. Example: 45000 rises 1500 a frame.
            if (firstAmount < 30) cursorX++;
            else cursorX += (firstAmount / 30);
            if (cursorX > firstAmount) cursorX = firstAmount;
        }

        if (transitionFrames == 0) {
            for (int f = 0; f < 2; f++) {
                if (f == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                drawFramePanel(screenGraphics, 9, 35, 158, 26, 0);
                textFont.setPalette(2);
                textFont.drawString(screenGraphics, labels[109], 24, 50, 6);
                if (f == 1) screenGraphics = savedGraphics;
            }
        }
        // cursorY, counting toward currentPayout, is drawn at y 50. cursorX, counting toward
        // firstAmount, is drawn at y 20 in label 106's panel.
        textFont2.drawString(screenGraphics, formatMoney(cursorY, true), 119, 50, 6);

        // same count-up for the payout
        if (cursorY < currentPayout) {
            if (currentPayout < 30) cursorY++;
            else cursorY += (currentPayout / 30);
            if (cursorY > currentPayout) cursorY = currentPayout;
        }

        if (transitionFrames == 0) {
            for (int f = 0; f < 2; f++) {
                if (f == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                drawFramePanel(screenGraphics, 29, 5, 118, 26, 0);
                textFont.setPalette(2);
                textFont.drawString(screenGraphics, labels[106], 44, 20, 6);
                if (f == 1) screenGraphics = savedGraphics;
            }
        }
        textFont2.drawString(screenGraphics, formatMoney(cursorX, true), 104, 20, 6);

        if (transitionFrames == 0) {
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                fillPattern(screenGraphics, 4, 80, 168, 84, 0xFFFFFF, 50);
                iconSheet.paintFrame(screenGraphics, 59, 1, 70, 0);
                if (pass == 1) screenGraphics = savedGraphics;
            }
        }
        // Reels up to revealIndex are drawn, and all five once it is -1. Even-numbered reels sit
        // 30 px lower than odd ones.
        for (int ix = 0; ix <= (revealIndex == (-1)? 4 : revealIndex); ix++) {
            if (reelSymbols[ix] != (-1)) {
                if (revealIndex != (-1) && ix == revealIndex) {
                    // The current reel is drawn at revealX while it slides in; sub-state 25 moves
                    // revealX.
                    if (revealX == (-15)) revealActive = true;
                    if (revealActive) {
                        drawIcon(0, reelSymbols[ix], revealX, 160 + (((ix + 1) % 2) * 30), false);
                    } else {
                        drawIcon(1, reelSymbols[ix], 15 + ix * 30, (160 + (((ix + 1) % 2) * 30)) - 6, false);
                        if (reelSymbols[ix] == (-2)) {
                            if (isFlagSet(dataB)) revealActive = true;
                        } else if (reelSymbols[ix] >= 0 && isFlagSet(dataA)) {
                            revealActive = true;
                        }
                    }
                } else {
                    drawIcon(2, reelSymbols[ix], 15 + (ix * 30), (160 + (((ix + 1) % 2) * 30)) - 6, false);
                }
            }
        }
        drawIcon(screenGraphics, 32, 173, 1);
    }
    /**
     * The tag is drawn 70 px above the ball and 10 px to its right. A negative value shows
     * "Killer", and isRight picks the pointer frame.
     */
    private static void drawNameTag(int value, int x, int y, boolean isRight) {
        y -= 70;
        x += 10;
        fillRectColor(x - 15 + 5, y, 30, 12, 0xFFFFFF);

        drawFrame(screenGraphics, x - 15, y, 30, 0);
        String name  = "Killer";
        if (value >= 0) {
            String txt = formatCost((byte) value);
            textFont2.drawString(screenGraphics, txt, x + 5, y + 2, 0x01);
        } else {
            textFont.setPalette(11);
            textFont.drawString(screenGraphics, name, x + 5, y + 3, 0x01);
            textFont.setPalette(0);
        }
        if (isRight) {
            arrowSprite.paintFrame(screenGraphics, 6, x, y + 12 - 1, 0);
            return;
        }
        arrowSprite.paintFrame(screenGraphics, 7, x + 5, y + 12 - 1, 0);
    }
    /**
     * Base 63, plus 29 for the wide layout, then 14 without text or 51 with it. Examples: compact
     * without text 77, wide with text 143.
     */
    private static int computeSlotHeight(int flags, boolean spread) {
        int h = 63;
        if ((flags & modeMask) == layoutWide) h += 29;
        if (spread) return h + 30 + 14 + 7;
        return h + 14;
    }
    private static void startMarkAnims() {
        setAnim(matchMarkAnim, 2);
        setAnim(mismatchMarkAnim, 4);
    }
    private static void advanceMarkAnims() {
        advanceAnim(cursorSprite, matchMarkAnim, false);

        advanceAnim(cursorSprite, mismatchMarkAnim, false);
    }
    /**
     * Always draws at x 0 and not condensed.
     */
    private static void drawCard(int cardId, int x, int y, boolean highlighted,
                                  String text, int props, int[] pickIndex,
                                  int[] ballValues, int[] dealOffsets) {
        drawCardFull(cardId, 0, y, highlighted, text, props, pickIndex, ballValues, dealOffsets, false);
    }
    private static void drawCardFull(int cardId, int x, int y, boolean highlighted,
                                      String text, int props, int[] pickIndex,
                                      int[] ballValues, int[] dealOffsets,
                                      boolean condensed) {
        int h = 63;
        int panelFrame = 57;
        int boxColor;
        int payout;

        if (condensed) panelFrame = 69;

        payout = 0;

        // Wide cards include the fifth ball in the printed total.
        if ((props & modeMask) == layoutWide) {
            h = 92;
            panelFrame = 58;
            if (condensed) panelFrame = 70;
            if (ballValues[4] >= 0) {
                payout = Formation.thresholds[ballValues[4]];
            }
        }

        // Total of the card's balls; negative entries count as nothing.
        for (int i = 0; i < 4; i++) {
            if (ballValues[i] >= 0) payout += Formation.thresholds[ballValues[i]];
        }

        boxColor = 0xFFFFFF;

        if (highlighted) boxColor = 0xF5C947;

        fillPattern(screenGraphics, x + 4, y + 2, 176, h, boxColor, 70);

        screenGraphics.setClip(x + 2, y + 2, 86, h);

        int compactIconShift = 0;
        int wideIconShift = 0;
        if (condensed) {
            compactIconShift = -5;
            wideIconShift = -8;
            if ((props & modeMask) == layoutCompact) {
                screenGraphics.setClip(0, y + 5 + 6, 176, 40);
            }
        }
        if ((props & modeMask) == layoutWide) {
            contestants[cardId].drawIcon(screenGraphics, x + (-10), y + 5 + 19 + wideIconShift + 6, 20, true);
        } else {
            contestants[cardId].drawIcon(screenGraphics, x + (-10), y + 5 + 6 + compactIconShift, 20, true);
        }

        screenGraphics.setClip(0, 0, 176, 208);

        iconSheet.paintFrame(screenGraphics, panelFrame, x, y, 0);
        textFont.setPalette(0);
        textFont.drawString(screenGraphics, contestants[cardId].name, x + 16, y + 3, 0x14);

        if ((props & modeMask) == layoutWide) {
            // WIDE: 5 icons (2 in the first row, 3 below)
            int colSpacing = 40;

            int yGap = 35;
            int idleY = 78;

            if (condensed) {
                yGap = 30;
                idleY = 74;
            }

            // Wide layout: balls 0 and 1 at x+78 and x+118, then balls 2 to 4 one row lower at
            // x+58, x+98 and x+138.
            int iconX = x + 78;
            int colY = y + idleY;
            // draw icons
            for (int i = 0; i < 5; i++) {
                drawIcon(pickIndex[i], ballValues[i], iconX, colY, false);
                iconX += colSpacing;
                if (i == 1) {
                    iconX = (x + 78) - (colSpacing / 2);
                    colY = y + idleY + yGap;
                }
            }
            // overlays
            iconX = x + 78;
            colY = y + idleY;
            for (int i = 0; i < 5; i++) {
                // A hidden ball gets a name tag when flagEnabled is set; otherwise the printed
                // total is suppressed.
                if (pickIndex[i] == 0) {
                    if ((flagEnabled & props) != 0) {
                        drawNameTag(ballValues[i], iconX, colY, i != 4);
                    } else {
                        payout = -1; // suppress the payout number
                    }

                } else if (pickIndex[i] == 1) {
                    // dealOffsets 1 shows the match mark and 0 the mismatch mark. The mark is
                    // animated while the ball opens (state 1) and a still frame once it is open
                    // (state 2).
                    if (dealOffsets != null) {
                        if (dealOffsets[i] == 1) {
                            cursorSprite.setPalette(1);
                            drawAnim(screenGraphics, cursorSprite,
                                    matchMarkAnim, iconX + 18, colY - 50, 0);
                            cursorSprite.setPalette(0);
                        } else if (dealOffsets[i] == 0) {
                            drawAnim(screenGraphics, cursorSprite,
                                    mismatchMarkAnim, iconX + 18, colY - 50, 0);
                        }
                    }
                } else if (pickIndex[i] == 2 && dealOffsets != null) {
                    if (dealOffsets[i] == 1) {
                        cursorSprite.setPalette(1);
                        cursorSprite.paintAnimFrame(3, 0, iconX + 18, colY - 50, 0);
                        cursorSprite.setPalette(0);
                    } else if (dealOffsets[i] == 0) {
                        cursorSprite.paintAnimFrame(5, 0, iconX + 18, colY - 50, 0);
                    }
                }
                iconX += colSpacing;
                if (i == 1) {
                    iconX = (x + 78) - (colSpacing / 2);
                    colY = y + idleY + yGap;
                }
            }
        } else {
            // SIMPLE: 4-slot single row
            int colY = 84;
            if (condensed) colY = 75;
            // Compact layout: four balls 30 px apart, starting at x+52.
            int iconX = x + 52;
            int iconY = y + colY;

            // draw icons
            for (int i = 0; i < 4; i++) {
                drawIcon(pickIndex[i], ballValues[i], iconX, iconY, false);
                iconX += 30;
            }

            iconX = x + 52;
            iconY = y + colY;
            for (int i = 0; i < 4; i++) {
                if (pickIndex[i] == 0) {
                    if ((flagEnabled & props) != 0) {
                        drawNameTag(ballValues[i], iconX, iconY, i != 3);
                    } else {
                        payout = -1;
                    }
                } else if (pickIndex[i] == 1) {
                    if (dealOffsets != null) {
                        if (dealOffsets[i] == 1) {
                            cursorSprite.setPalette(1);
                            drawAnim(screenGraphics, cursorSprite,
                                    matchMarkAnim, iconX + 18, iconY - 50, 0);
                            cursorSprite.setPalette(0);
                        } else if (dealOffsets[i] == 0) {
                            drawAnim(screenGraphics, cursorSprite,
                                    mismatchMarkAnim, iconX + 18, iconY - 50, 0);
                        }
                    }
                } else if (pickIndex[i] == 2 && dealOffsets != null) {
                    if (dealOffsets[i] == 1) {
                        cursorSprite.setPalette(1);
                        cursorSprite.paintAnimFrame(3, 0, iconX + 18, iconY - 50, 0);
                        cursorSprite.setPalette(0);
                    } else if (dealOffsets[i] == 0) {
                        cursorSprite.paintAnimFrame(5, 0, iconX + 18, iconY - 50, 0);
                    }
                }
                iconX += 30;
            }
        }

        // blinking outline with a rounded lower-left corner
        if (highlighted && (frameCounter2 / 2) % 2 == 0) {
            // The outline blinks, two frames on and two off.
            screenGraphics.setColor(0xFFAE00);
            screenGraphics.drawLine(x, y, 176, y);
            screenGraphics.drawLine(x, y, x, y + h - 3);
            screenGraphics.drawLine(x + 1, y + h - 2, x + 1, y + h);
            screenGraphics.drawLine(x + 2, y + h + 1, x + 2, y + h + 1);
            screenGraphics.drawLine(x + 3, y + h + 2, x + 3, y + h + 2);
            screenGraphics.drawLine(x + 4, y + h + 3, x + 4, y + h + 3);

            screenGraphics.drawLine(x + 5, y + h + 4, x + 5 + 2, y + h + 4);
            screenGraphics.drawLine(x + 5 + 3, y + h + 5, 176, y + h + 5);
        }

        int compactPayoutShift = 0;
        int widePayoutShift = 0;
        if (condensed) {
            compactPayoutShift = -11;
            widePayoutShift = -11;
        }

        if (payout >= 0) {
            if ((props & modeMask) == layoutWide) {
                textFont.drawString(screenGraphics, "^6$" + formatMoney(payout, false), x + 46, y + 3 + 77 + widePayoutShift + 6, 0x18);
            } else {
                textFont.drawString(screenGraphics, "^6$" + formatMoney(payout, false), x + 46, y + 3 + 55 + compactPayoutShift, 0x18);
            }
        }

        if (text != null) {
            // The text box height is the wrapped line count times the line height, plus 10.
            short[] lines = textFont.wrapText(text, 157, 0);
            int boxH = textFont.getLineCount(text, lines) * textFont.getLineHeight() + 10;
            fillRectColor(x + 5 + 5, y + h + 14, 157, boxH, 0xFFFFFF);

            drawFrame(screenGraphics, x + 5, y + h + 14, 157, boxH - 12);
            if ((flagBold & props) != 0) {
                arrowSprite.paintFrame(screenGraphics, 8, x + 5 + 20, y + h + 14 + 1, 0);
            } else {
                arrowSprite.paintFrame(screenGraphics, 4, x + 5 + 20, y + h + 14 + 2, 2);
            }

            // The card text is rendered into labelImage only when it differs from labelText.
            drawWrappedText(screenGraphics, textFont, text, lines, x + 5 + 5, y + h + 14 + 4, 4, !text.equals(labelText), 0);

            // Forces drawMessage to redraw labelImage, since the card text has replaced its
            // contents.
            cachedIndex = -1;
        }

        // Records the card rectangle once, for the highlight fill in drawLevelScreen.
        if (isFinished) {
            highlightX = x;
            highlightY = y;
            highlightW = 176;
            highlightH = h + 4;
            isFinished = false;

        }
    }
//倒计时
    //资源图片
 // 文本字体
    //卡片
 // 场上卡片	


    private static void resetSlots() {
        // Clears the row markers and restarts the status animation.
        for (int index= 0; index < 3; index++) {
            selectedRow2[index] = -1;
        }
        setAnim(statusBytes, 0);
    }

    /**
     * mode 0 is the target choice (sub-state 17), 2 each contestant's claim (12) and 3 the reveal
     * (20). Modes 1 and 3 show real balls; the others show claims. Only the active contestant's
     * card is drawn, but every contestant still in the game counts toward bestIndex and
     * worstIndex.
     */
    private static void drawTable(Graphics graphics,int mode) {
        advanceAnim(GameCanvas.frameSprite, GameCanvas.statusBytes, true);
        activeIndex = (byte) selectedSlot;
        int layout = layoutCompact;
        if (difficulty != 1) {
            layout = layoutWide;
        }
        if (GameCanvas.transitionFrames > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            panelMode=2;
            drawSelection();
            int labelOffset = 60;
            if (historyIds[historyPos] == 17) {
                labelOffset = 64;
            }
            if (historyIds[historyPos] == 12) {
                drawTitle(labelOffset);
            } else if (3 != mode) {
                drawTitle(labelOffset);
            }
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
        GameCanvas.transitionFrames--;

        int[] by=new int[5];
        int[] ballValues= new int[5];
        int[] ballMarks= new int[5];
        if (3 != mode) {
            ballMarks = null;
        }
        int mark1;
        int mark2;
        int mark3;
        // mark1 to mark3 are the ball positions whose state follows the turn order: the claimed
        // positions in mode 3 and the fixed ones otherwise.
        if (layout == layoutCompact) {
            if (mode == 3) {
                for (int n = 0; n < 5; n++) {
                    by[n] = 2;
                }
                mark1 = 0;
                mark2 = 3;
                mark3 = 3;
            } else {
                for (int n = 0; n < 5; n++) {
                    by[n] = 0;
                }
                mark1 = 1;
                mark2 = 2;
                mark3 = 2;
            }
        } else if (mode == 3) {
            for (int n = 0; n < 5; n++) {
                by[n] = 2;
            }
            mark1 = 2;
            mark2 = 3;
            mark3 = 4;
        } else {
            for (int n = 0; n < 5; n++) {
                by[n] = 0;
            }
            mark1 = 0;
            mark2 = 1;
            mark3 = 1;
        }

        // The card starts at y 54, or 39 for the wide layout, and at 84 in mode 3.
        int rowY = 54;
        if (layout == layoutWide) {
            rowY -= 15;
        }
        if (3 == mode) {
            rowY = 84;
        }

        int maxSum = 0;
        int minSum = 99999999;
        int maxRowY = 0;
        int minRowY = 0;
        int spareRowY = 0;

        worstIndex = -1;
        bestIndex = -1;

        for (int slot = 0; slot < 3; slot++) {
            byte card = Formation.activeOrder[slot];
            if (contestants[card].inGame) {
                if (layout == layoutCompact) {
                    ballValues[1] = contestants[card].roundOneBalls[1];
                    ballValues[2] = contestants[card].roundOneBalls[2];
                    if (ballMarks != null) {
                        ballMarks[1] = 3;
                        ballMarks[2] = 3;
                        if (contestants[card].roundOneBalls[0] == contestants[card].roundOneClaims[0]) {
                            ballMarks[0] = 1;
                        } else {
                            ballMarks[0] = 0;
                        }
                        if (contestants[card].roundOneBalls[3] == contestants[card].roundOneClaims[3]) {
                            ballMarks[3] = 1;
                        } else {
                            ballMarks[3] = 0;
                        }
                    }
                    if (mode == 1 || mode == 3) {
                        ballValues[0] = contestants[card].roundOneBalls[0];
                        ballValues[3] = contestants[card].roundOneBalls[3];
                    } else {
                        ballValues[0] = contestants[card].roundOneClaims[0];
                        ballValues[3] = contestants[card].roundOneClaims[3];
                    }
                } else {
                    ballValues[0] = contestants[card].roundTwoBalls[1];
                    ballValues[1] = contestants[card].roundTwoBalls[2];
                    if (ballMarks != null) {
                        ballMarks[0] = 3;
                        ballMarks[1] = 3;
                        if (contestants[card].roundTwoBalls[0] == contestants[card].roundTwoClaims[0]) {
                            ballMarks[2] = 1;
                        } else {
                            ballMarks[2] = 0;
                        }
                        if (contestants[card].roundTwoBalls[3] == contestants[card].roundTwoClaims[3]) {
                            ballMarks[3] = 1;
                        } else {
                            ballMarks[3] = 0;
                        }
                        if (contestants[card].roundTwoBalls[4] == contestants[card].roundTwoClaims[4]) {
                            ballMarks[4] = 1;
                        } else {
                            ballMarks[4] = 0;
                        }
                    }
                    if (mode == 1 || mode == 3) {
                        ballValues[2] = contestants[card].roundTwoBalls[0];
                        ballValues[3] = contestants[card].roundTwoBalls[3];
                        ballValues[4] = contestants[card].roundTwoBalls[4];
                    } else {
                        ballValues[2] = contestants[card].roundTwoClaims[0];
                        ballValues[3] = contestants[card].roundTwoClaims[3];
                        ballValues[4] = contestants[card].roundTwoClaims[4];
                    }
                }

                // Ball states follow the turn: open (2) before the active slot, opening (1) at it
                // and closed (0) after it. Mode 0 opens the followed positions and adds tags and
                // the bold pointer; mode 1 opens everything.
                int flags = layout;
                if (mode == 1) {
                    for (int n = 0; n < 5; n++) {
                        by[n] = 2;
                    }
                } else if (mode == 0) {
                    for (int n = 0; n < 5; n++) {
                        by[n] = 0;
                    }
                    by[mark1] = 2;
                    by[mark2] = 2;
                    by[mark3] = 2;
                    flags = flags | flagEnabled;
                    flags = flags | flagBold;
                } else if (activeIndex > slot) {
                    by[mark1] = 2;
                    by[mark2] = 2;
                    by[mark3] = 2;
                    flags |= flagEnabled;
                } else if (activeIndex == slot) {
                    by[mark1] = 1;
                    by[mark2] = 1;
                    by[mark3] = 1;
                    // Tags on the active card appear 700 ms after the phase started.
                    if (System.currentTimeMillis() - stateStart > 700) {
                        flags |= flagEnabled;
                    }
                } else {
                    by[mark1] = 0;
                    by[mark2] = 0;
                    by[mark3] = 0;
                }

                int slotY = rowY;
                if (activeIndex == slot) {
                    String label = null;
                    if (3 == mode || 1 == mode) {
                        label = null;
                    } else if (0 == mode) {
                        label =getText(contestants[card].lineId);
                    } else {
                        label = getText(messageId);
                    }
                    if ((!(label == null)) && (!(slotY == rowY))) {
                        drawCard(card, 0, slotY, true, null, flags, by, ballValues, ballMarks);
                    } else {
                        drawCard(card, 0, slotY, true, label, flags, by, ballValues, ballMarks);
                    }
                    // Only the active card moves the row down.
                    rowY += computeSlotHeight(flags, label != null);
                }

                int sum = 0;
                // layout doubles as the ball count: 4 compact, 5 wide.
                for (int n = 0; n < layout; n++) {
                    if (ballValues[n] >= 0) {
                        sum += Formation.thresholds[ballValues[n]];
                    }
                }

                // worstIndex takes the highest sum, with later slots winning ties. bestIndex takes
                // the lowest, with earlier slots winning ties.
                if (sum >= maxSum) {
                    maxRowY = slotY + computeSlotHeight(flags, false);
                    maxSum = sum;
                    worstIndex = slot;
                }

                if (sum < minSum) {
                    minRowY = slotY + computeSlotHeight(flags, false);
                    minSum = sum;
                    bestIndex = slot;
                }
            }
        }

        if (mode == 0 && activeIndex >= 0) {
            advanceAnim(iconSheet, upArrowAnim, true);
            advanceAnim(iconSheet, downArrowAnim, true);
            if (layout == layoutCompact) {
                drawAnim(graphics, iconSheet, upArrowAnim, 83, rowY - 126, 0);
            } else {
                drawAnim(graphics, iconSheet, upArrowAnim, 83, rowY - 150, 0);
            }
            drawAnim(graphics, iconSheet, downArrowAnim, 83, rowY + 12, 0);
        }

        // Marks appear on the active card when it holds the highest or lowest sum; statusBytes
        // drives their frame.
        if (0 == mode) {
            int frame = statusBytes[1] & 0xff;
            if (worstIndex == activeIndex) {
                if (layout == layoutCompact) {
                    frameSprite.paintAnimFrame(screenGraphics, 0, frame, 45, maxRowY - 40, 0);
                } else {
                    frameSprite.paintAnimFrame(screenGraphics, 0, frame, 45, maxRowY - 40 + 6, 0);
                }
            }
            if (bestIndex == activeIndex) {
                if (layout == layoutCompact) {
                    frameSprite.paintAnimFrame(screenGraphics, 1, frame, 45, minRowY - 40, 0);
                } else {
                    frameSprite.paintAnimFrame(screenGraphics, 1, frame, 45, minRowY - 40 + 6, 0);
                }
            }
        }
    }

    private static void advanceTick() {
        GameCanvas.step++;
    }

    /**
     * Plain ball frames.
     */
    private static void drawIcon(int type, int param, int x, int y, boolean condition) {
        drawItemIcon(type, param, x, y, condition, 0, 0);
    }

    /**
     * Uses ball frames 19 further on and animations 9 further on.
     */
    private static void drawLabelIcon(int type, int param, int x, int y, boolean condition) {
        drawItemIcon(type, param, x, y, false, 19, 9);
    }

    //绘制ITEM图标动画
    private static void drawItemIcon(int type, int param, int x, int y, boolean condition, int frameOffset, int cellOffset) {
        switch (type) {
            case 0:
                if (condition) {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 0 + frameOffset, x, y - 22, 0);
                } else {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 1 + frameOffset, x, y - 22, 0);
                }
                break;
            case 1:
                if (param > -1) {
                    advanceAnim(GameCanvas.ballSprites, GameCanvas.dataA, false);
                    if (((GameCanvas.dataA)[1] & 0xff) == 1
                            && ((GameCanvas.dataA)[2] & 0xff) == 0) {
                        startSound(-1, false);
                    }
                    if (isFlagSet(GameCanvas.dataA)) {
                        GameCanvas.ballSprites.paintFrame(screenGraphics, 15 + frameOffset, x, y - 22, 0);
                        String str = formatCost((byte) param);
                        textFont2.drawString(screenGraphics, str, x + 22 - 8, y - 8 - 50, 1);
                        // The first finished opening while sub-state 7 runs advances step, once.
                        if (!(hintShown)) {
                            if (historyIds[historyPos] == 7) {
                                advanceTick();
                            }
                            hintShown = true;
                        }
                    } else {
                        drawCellAt(screenGraphics, GameCanvas.ballSprites, GameCanvas.dataA, x, y - 22, 0, cellOffset);
                        if (((GameCanvas.dataA)[1] & 0xff) == 4) {
                            String str = formatCost((byte) param);
                            textFont2.drawString(screenGraphics, str, x + 22 - 8, y - 8 - 50, 1);
                        }
                    }
                } else {
                    advanceAnim(GameCanvas.ballSprites, GameCanvas.dataB, false);
                    if (((GameCanvas.dataA)[1] & 0xff) == 1
                            && ((GameCanvas.dataA)[2] & 0xff) == 0) {
                        startSound(-1, false);
                    }
                    if (isFlagSet(GameCanvas.dataB)) {
                        GameCanvas.ballSprites.paintFrame(screenGraphics, 10 + frameOffset, x, y - 22, 0);
                        if (!(hintShown)) {
                            if (historyIds[historyPos] == 7) {
                                advanceTick();
                            }
                            hintShown = true;
                        }
                    } else {
                        drawCellAt(screenGraphics, GameCanvas.ballSprites, GameCanvas.dataB, x,
                                y - 22, 0, cellOffset);
                    }
                }
                break;
            case 2:
                if (param > -1) {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 15 + frameOffset, x, y - 22, 0);
                    String str = formatCost((byte) param);
                    textFont2.drawString(screenGraphics, str, x + 22 - 8, y - 8 - 50, 1);
                } else {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 10 + frameOffset, x, y - 22, 0);
                }
                break;
            case 3:
                if (condition) {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 17 + frameOffset, x, y - 22, 0);
                } else {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 18 + frameOffset, x, y - 22, 0);
                }
                break;
            case 4:
                if (condition) {
                    advanceAnim(GameCanvas.ballSprites, GameCanvas.dataA, false);
                    drawCellAt(screenGraphics, GameCanvas.ballSprites, GameCanvas.dataA, x, y - 22,
                            0, cellOffset);
                } else {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 16 + frameOffset, x, y - 22, 0);
                }
                break;
            case 5:
                if (condition) {
                    advanceAnim(GameCanvas.ballSprites, GameCanvas.dataB, false);
                    drawCellAt(screenGraphics, GameCanvas.ballSprites, GameCanvas.dataB, x, y - 22,
                            0, cellOffset);
                } else {
                    GameCanvas.ballSprites.paintFrame(screenGraphics, 11 + frameOffset, x, y - 22, 0);
                }
                break;
            default:
                break;
        }
    }

    //绘制选择框
    private static void drawSelection() {
        // The backdrop palette follows panelMode.
        wasMenu = dialogueActive;
        lastIndex = panelMode;
        if (dialogueActive) {
            dialogueBackdrop.setPalette(panelMode);
            dialogueBackdrop.paintFrame(screenGraphics, 0, 88, 104, 0);
        } else {
            studioBackdrop.setPalette(panelMode);
            studioBackdrop.paintFrame(screenGraphics, 0, 88, 104, 0);
        }

    }

    /**
     * With redraw the text is first rendered into labelImage (157x56). Every call then blits that
     * image, clipped to the text's lines, so text is laid out only when it changes. The clip width
     * is 167 - margin, and 10 less when margin is above 30.
     */
    private static void drawWrappedText(Graphics g, SpriteSheet font, String text, short[] lines,
            int x, int y, int anchor, boolean redraw, int margin) {
        if (text == null || text.length() == 0) {
            return;
        }

        Graphics oldGraphics = SpriteSheet.getTargetGraphics();
        if (redraw) {
            if (labelImage == null) {
                labelImage = Image.createImage(157, 56);
                labelGraphics = labelImage.getGraphics();
                cachedIndex = -1;
            }
            cachedIndex=messageId;
            labelText = text;
            labelGraphics.setColor(0xFFFFFF);
            labelGraphics.fillRect(0, 0, 157, 56);
            // The sprite target is switched here and restored at the end.
            SpriteSheet.setTargetGraphics(labelGraphics);
            font.drawWrappedText(text, lines, 0, 0, 0, -1, anchor, false);
        }

        saveClip(g);
        int lineCount = font.getLineCount(text, lines);
        int lineHeight = font.getLineHeight();

        if (margin > 30) {
            g.setClip(x, y, 167 - margin - 10, lineHeight * lineCount);
        } else {
            g.setClip(x, y, 167 - margin, lineHeight * lineCount);
        }

        g.drawImage(labelImage, x, y, Graphics.TOP | Graphics.LEFT);
        restoreClip(g);
        SpriteSheet.setTargetGraphics(oldGraphics);
    }


    /**
     * The message box sits above y 45 + offsetY and grows upward with its line count.
     */
    private static void drawMessage(int offsetY, int margin) {
        Widget widget;
        // A new sub-state replays the box animation.
        if (historyIds[historyPos] != lastPage) {
            lastPage = historyIds[historyPos];
            animProgress = 0;
        }
        // On a new message the host changes pose according to the group his current pose is in.
        // Poses 2 to 4, 10, 11 and 12 to 16 wait for their animation to finish.
        if (messageId != cachedIndex) {
            widget = host;
            widget.bluffs = true;
            switch (widget.poseAnim[0]) {
                case 0:
                case 1:
                case 8:
                case 9:
                    setAnim(widget.poseAnim, 8);
                    break;
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                    if (isFlagSet(widget.poseAnim)) {
                        setAnim(widget.poseAnim, 6);
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    setAnim(widget.poseAnim, 6);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    if (isFlagSet(widget.poseAnim)) {
                        setAnim(widget.poseAnim, 8);
                    }
                    break;
            }
        }
        if (messageId == -1) {
            return;
        }
        String text = getText(messageId);
        // With margin 0: row width 171, box width 155, and text wrapped to 145 px.
        int rowWidth = 176 - 5 - margin; // 行宽度
        int boxWidth = rowWidth - 16;
        int boxX = margin + 5;
        short[] lines = messageFont.wrapText(text, boxWidth - 10, 0);
        int lineCount = messageFont.getLineCount(text, lines);
        int lineHeight = messageFont.getLineHeight();
        int totalHeight = lineHeight * lineCount;
        // The box bottom stays at 45 + offsetY whatever the line count.
        int boxY = 45
                - totalHeight + offsetY;
        if (animProgress < 100) {
            // animProgress jumps straight to 100, so the box is drawn full on its first frame.
            animProgress += 100;
            if (animProgress >= 100) {
                fillRectColor(boxX + 8, boxY, boxWidth, totalHeight + 11,
                        0xffffff);
                drawFrame(screenGraphics, boxX, boxY - 1, boxWidth,
                        totalHeight);
            } else {
                int animX = boxX + boxWidth * (100 - animProgress) / 200;
                int animW = boxWidth * animProgress / 100;
                int animY = boxY + totalHeight * (100 - animProgress) / 100;
                int animH = totalHeight * animProgress / 100;
                fillRectColor(animX + 8, animY, animW, animH + 11,
                        0xffffff);
                drawFrame(screenGraphics, animX, animY - 1, animW,
                        animH);
                return;
            }
        } else {
            fillRectColor(boxX + 8, boxY, boxWidth, totalHeight + 11,
                    16777215);
            drawFrame(screenGraphics, boxX, boxY - 1, boxWidth, totalHeight);
        }
        if (showDealer) {
            int arrowFrame = -1;
            // The arrow frame and x follow activeIndex; 3 and any other value draw no arrow.
            switch (activeIndex) {
                case 0:
                    arrowFrame = 4;
                    break;
                case 1:
                    arrowFrame = 4;
                    break;
                case 2:
                    arrowFrame = 5;
                    break;
                case 4:
                    arrowFrame = 4;
                    break;
                case 5:
                    arrowFrame = 5;
                    break;
                case 6:
                    arrowFrame = 5;
                    break;
                default:
                    break;
            }
            int arrowX = 73;
            if (activeIndex == 2 || activeIndex == 5) {
                arrowX = 68;
            } else if (activeIndex == 6) {
                arrowX = 118;
            } else if (activeIndex == 4) {
                arrowX = 128;
            }
            if (arrowFrame >= 0) {
                arrowSprite.paintFrame(screenGraphics, arrowFrame, arrowX, boxY + 10 + totalHeight, 0);
            }
        }
        // Re-renders the text when the message changed or no image exists yet.
        boolean shouldRedraw = messageId != cachedIndex || labelImage == null;
        drawWrappedText(screenGraphics, messageFont, text, lines, margin + 13, boxY + 5, 20, shouldRedraw, margin);
        if (showBar) {
            advanceAnim(GameCanvas.moreArrow, GameCanvas.moreArrowAnim, true);
            drawAnim(screenGraphics, GameCanvas.moreArrow, GameCanvas.moreArrowAnim, 158 - margin, boxY + 5 + totalHeight, 0);
        }
    }

    /**
     * Whether the pause may open. Inside the show this requires canSkip, a sub-state other than 1,
     * 13, 25, 26 or 27, and no title overlay on screen. Sub-state 23 also qualifies once all votes
     * are revealed.
     */
    private static boolean shouldShowHint() {
        if (canSkip && stateStack[stackTop] == 9
                && historyIds[historyPos] != 13 && historyIds[historyPos] != 26 && historyIds[historyPos] != 25 && historyIds[historyPos] != 1 && historyIds[historyPos] != 27
                && (!intermission || popupDismissed)) {
            return true;
        } else if (stateStack[stackTop] == 9
                && historyIds[historyPos] == 23 && allRevealed) {
            return true;
        }
        return false;
    }

    // op: 0 enters the state, 1 updates it, 2 draws it, 3 leaves it
    // leaves a show: the fade flags go back to their values at start-up
    private static void endRound() {
        intermission = false;
        popupDismissed = true;
    }

    // the round-title fade starts from a clean key state
    private static void prepareTransition() {
        clearKeys();
        intermission = false;
        popupDismissed = false;
    }

    // restarts the ball-opening animations for the next player's reveal
    private static void resetRound() {
        setAnim(dataA, 0);
        setAnim(dataB, 1);
        hintShown = false;
    }

    // the host's face in the speech bubble is animated while the hands are revealed
    private static void tickRound() {
        advanceCell(host.mainImage, host.poseAnim);
    }

    // the board shows whose side is picking, as renderFrame does after each pick
    private static void refreshBoard() {
        lastSpinState = isFullMode;
    }

    // Bin or Win starts with an empty jackpot
    private static void resetPayout() {
        currentPayout = 0;
    }

    /**
     * Show sub-states, with the same action codes as handleState.
     */
    private static void setState(int id, int op) {
        if (op == 2 && lastState != id) {
            transitionFrames = 1;
            lastState = id;
        }
        switch (id) {
            case 0:
                // Sub-state 0 deals in its enter and moves to the intro talk (sub-state 2) on its
                // first update.
                if (op == 1) {
                    clearKeys();
                    setState(historyIds[historyPos], 3);
                    historyIds[historyPos] = 2;
                    setState(2, 0);
                    return;
                } else if (op == 0) {
                    Formation.drawTurnOrder();
                    Formation.fillAmounts(1);
                    Formation.initDeck();
                    Formation.initHands();
                    Formation.chooseBluffersRoundOne();
                    Formation.initPlayers();
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 1:
                if (op == 1) {
                    // While paused, any track still playing is stopped, except track 9.
                    if (9 != currentTrack && isPlaying(currentTrack) && players != null && currentTrack >= 0 && currentTrack < players.length && players[currentTrack] != null) {
                        try {
                            players[currentTrack].stop();
                            Thread.sleep(50L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    handleInput();
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        fillColorRect(screenGraphics = backBuffer, 0, 0, 176, 208, 0);
                        drawFramePanel(screenGraphics, 4, 46, 168, 111, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMenuRows(screenGraphics, 0, 43, 176, 100);
                    drawLabels(41, -1);
                    return;
                } else if (op == 0) {
                    resetMenuTo(3);
                    // Music is paused only when no hide already holds it. The value 5 keeps the
                    // frame loop from resuming it while the pause shows.
                    if (scrollOffset2 == 0) {
                        pauseMusic();
                    }
                    scrollOffset2 = 5;
                    return;
                } else if (op == 3) {
                    overlayGraphics = null;
                    dirty = false;
                    // Leaving the pause restarts the remembered track.
                    resumeMusic();
                    return;
                } else {
                    return;
                }
            case 2:
                if (op == 1) {
                    // Intro jingle 14 is followed by track 1 once it stops.
                    if (soundEnabled && currentTrack == 14 && players[14].getState() != 400) {
                        stopSound();
                        startSound(1, false);
                    }
                    if (System.currentTimeMillis() - stateStart > 900L && !talkStarted) {
                        talkStarted = true;
                    }
                    if (isKeyDown(196640)) {
                        transitionFrames = 1;
                        // Intro messages 129 and 130, then the round intro.
                        if (++messageId > 130) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 4;
                            setState(4, 0);
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    host.paint(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    talkStarted = false;
                    dialogueActive = true;
                    activeIndex = 4;
                    showDealer = true;
                    setAnim(host.poseAnim, 12);
                    stateStart = System.currentTimeMillis();
                    setAnim(moreArrowAnim, 0);
                    messageId = 129;
                    showBar = true;
                    startSound(14, true);
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 4:
                if (op == 1) {
                    // On stages above 1 the updates drive the title overlay until it has faded.
                    if (difficulty > 1 && intermission && !popupDismissed) {
                        updateIntermission();
                        return;
                    }
                    if (isKeyDown(196640)) {
                        // Stage 3 does not step messages here.
                        if (difficulty != 3) {
                            messageId++;
                        }
                        // Stage 1 shows message 131 only; stage 2 shows 215 and 216.
                        if (messageId > 131 && difficulty == 1 || messageId > 216 && difficulty == 2) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 5;
                            setState(5, 0);
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    host.paint(screenGraphics, 88, 114, 0, false);
                    drawLabels(44, 47);
                    if (difficulty > 1 && intermission && !popupDismissed) {
                        drawIntermission();
                    }
                    return;
                } else if (op == 0) {
                    if (difficulty == 1) {
                        messageId = 131;
                    } else {
                        showBar = true;
                        messageId = 215;
                    }
                    dialogueActive = true;
                    currentPlayer = 0;
                    activeIndex = 4;
                    setAnim(host.poseAnim, 4);
                    return;
                } else if (op == 3) {
                    talkStarted = false;
                    intermission = false;
                    popupDismissed = false;
                    return;
                } else {
                    return;
                }
            case 5:
                if (op == 1) {
                    if (step != 0) {
                        advanceAnim(host.mainImage, host.poseAnim, talkStarted);
                    }
                    advanceAnim(tableSprite, tableAnim, true);
                    advanceAnim(studioLights, lightAnim, true);
                    if (isFlagSet(lightAnim)) {
                        int palette = studioLights.getPalette();
                        palette++;
                        if (palette >= studioLights.paletteCount) {
                            palette = 0;
                        }
                        studioLights.setPalette(palette);
                    }
                    if (isFlagSet(flashAnim) && difficulty == 1) {
                        resetAnim(flashAnim);
                        Formation.randomInt(8);
                        Formation.randomInt(8);
                    }
                    // From step 2 onward, every other frame the value list scrolls up one row; it
                    // starts at cursorRow 4 and scrollOffset 9.
                    if (frameCounter2 % 2 == 0 && step > 1) {
                        if (--cursorRow < 0) {
                            cursorRow = 0;
                            scrollOffset--;
                        }
                        if (scrollOffset < 0) {
                            scrollOffset = 0;
                            cursorRow = 0;
                        }
                    }
                    switch (step) {
                        case 4:
                            // Grows 20 a frame, capped at 300.
                            if (barWidth <= 300) {
                                barWidth += 20;
                                break;
                            }
                            barWidth = 300;
                            break;
                        default:
                            break;
                    }
                    if (isKeyDown(196640)) {
                        step++;
                        transitionFrames = 1;
                        switch (step) {
                            case 0:
                                showDealer = false;
                                dealerX = 148;
                                break;
                            case 1:
                                messageId++;
                                // Stage 1 jumps to step 2 with the host in view and moves on after
                                // step 4. Stage 2 moves on after step 1.
                                if (difficulty == 1) {
                                    showDealer = true;
                                    setAnim(host.poseAnim, 3);
                                    talkStarted = false;
                                    dialogueActive = true;
                                    barWidth = 300;
                                    step++;
                                    break;
                                }
                                startSound(-1, false);
                                break;
                            case 3:
                                step++;
                                // falls through
                            case 4:
                                startSound(-1, false);
                                messageId = 136;
                                break;
                            case 6:
                                step++;
                                break;
                            default:
                                break;
                        }
                        if (step > 4 && difficulty == 1) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 6;
                            setState(6, 0);
                            return;
                        }
                        if (step > 1 && difficulty == 2) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 6;
                            setState(6, 0);
                        }
                    }
                    return;
                } else if (op == 2) {
                    switch (step) {
                        case 0:
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                tableSprite.paintFrame(screenGraphics, 4, 88, 104, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawAnim(screenGraphics, tableSprite, tableAnim, 88, 104, 0);
                            drawAnim(screenGraphics, studioLights, lightAnim, 88, 104, 0);
                            if (difficulty != 1 && !isFlagSet(arrowAnim)) {
                                drawAnim(screenGraphics, arrowSprite, arrowAnim, 88, 104, 0);
                                advanceAnim(arrowSprite, arrowAnim, true);
                            }
                            break;
                        case 1:
                            if (difficulty == 1) {
                                if (transitionFrames > 0) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                    drawSelection();
                                    screenGraphics = savedGraphics;
                                }
                                screenGraphics.drawImage(background, 0, 0, 0);
                                transitionFrames--;
                                drawAnim(screenGraphics, host.mainImage, host.poseAnim, dealerX, 114, 0);
                                break;
                            }
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                tableSprite.paintFrame(screenGraphics, 4, 88, 104, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawAnim(screenGraphics, tableSprite, tableAnim, 88, 104, 0);
                            drawAnim(screenGraphics, studioLights, lightAnim, 88, 104, 0);
                            if (!isFlagSet(arrowAnim)) {
                                drawAnim(screenGraphics, arrowSprite, arrowAnim, 88, 104, 0);
                                advanceAnim(arrowSprite, arrowAnim, true);
                            }
                            break;
                        case 2:
                        case 3:
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                drawSelection();
                                drawSideBar(true);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            activeIndex = 6;
                            drawItems(true);
                            drawAnim(screenGraphics, host.mainImage, host.poseAnim, dealerX, 114, 0);
                            break;
                        case 4:
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                tableSprite.paintFrame(screenGraphics, 4, 88, 104, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawAnim(screenGraphics, tableSprite, tableAnim, 88, 104, 0);
                            drawAnim(screenGraphics, studioLights, lightAnim, 88, 104, 0);
                            if (!isFlagSet(arrowAnim)) {
                                drawAnim(screenGraphics, arrowSprite, arrowAnim, 88, 104, 0);
                                advanceAnim(arrowSprite, arrowAnim, true);
                            }
                            break;
                        default:
                            break;
                    }
                    drawMessage(0, 0);
                    activeIndex = -1;
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    transitionFrames = 1;
                    Formation.fillCodeRanges();
                    cursorRow = 4;
                    scrollOffset = 9;
                    dialogueActive = false;
                    showDealer = false;
                    talkStarted = true;
                    panelMode = 2;
                    dealerX = 148;
                    if (difficulty == 1) {
                        messageId = 132;
                        showBar = true;
                    } else {
                        messageId = 217;
                        showBar = true;
                    }
                    setAnim(flashAnim, 0);
                    currentPlayer = 0;
                    step = 0;
                    activeIndex = 4;
                    setAnim(dataA, 0);
                    setAnim(dataB, 1);
                    if (difficulty == 1) {
                        setAnim(arrowAnim, 19);
                    } else {
                        setAnim(arrowAnim, 20);
                    }
                    setAnim(host.poseAnim, 4);
                    stateStart = System.currentTimeMillis();
                    startSound(-1, true);
                    startSound(-1, true);
                    return;
                } else if (op == 3) {
                    panelMode = 0;
                    setAnim(host.poseAnim, 0);
                    popupDismissed = false;
                    startSound(-1, true);
                    return;
                } else {
                    return;
                }
            case 6:
                if (op == 1) {
                    if (difficulty == 1 && intermission && !popupDismissed) {
                        updateIntermission();
                        return;
                    }
                    if (messageId > 139 && lastTimeMs - stateStart > 900L && !talkStarted) {
                        setAnim(host.poseAnim, 3);
                        stateStart = lastTimeMs;
                        activeIndex = 6;
                        talkStarted = true;
                    }
                    // Waits until the row's balls have opened: 2 on stage 1, 3 otherwise.
                    if (step == 1 && (itemCount < 2 || itemCount < 3 && difficulty != 1)) {
                        return;
                    }
                    if (isKeyDown(196640)) {
                        // On stage 1 the messages run to 139, then the round-title fade is pushed.
                        if (difficulty == 1 && dialogueActive && ++messageId > 139) {
                            setAnim(host.poseAnim, 3);
                            activeIndex = 6;
                            stateStart = lastTimeMs;
                            prepareTransition();
                            dialogueActive = false;
                            historyPos++;
                            historyIds[historyPos] = 26;
                            setState(26, 0);
                        }
                        if (!dialogueActive) {
                            step++;
                        }
                        // After message 140, a further press ends the reveal and moves to
                        // sub-state 9.
                        if (messageId == 140 && step > 1) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 9;
                            setState(9, 0);
                            return;
                        }
                    } else if (messageId > 139 && dialogueActive) {
                        // Without a press, once past message 139 the dialogue closes and the
                        // reveal starts.
                        dialogueActive = false;
                        showBar = false;
                        step++;
                        messageId = 140;
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        panelMode = 3;
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    if (messageId > 139) {
                        activeIndex = 6;
                        if (transitionFrames == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                fillPattern(screenGraphics, 0, 0, 176, 208, 0, 40);
                                drawTitle(65);
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                        if (transitionFrames == 0) {
                            if (transitionFrames == 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    if (pass == 1) {
                                        savedGraphics = screenGraphics;
                                        screenGraphics = backBuffer;
                                    }
                                    // The host's face changes 900 ms into talking.
                                    if (talkStarted && lastTimeMs - stateStart > 900L) {
                                        host.drawLabel(screenGraphics, 143, 114, true);
                                    } else {
                                        host.paintWithPalette(screenGraphics, 143, 114, 0, true);
                                    }
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                    }
                                }
                            }
                        } else {
                            saveClip(screenGraphics);
                            screenGraphics.setClip(135, 74, 28, 35);
                            if (talkStarted) {
                                host.drawLabel(screenGraphics, 143, 114, true);
                            } else {
                                host.paintWithPalette(screenGraphics, 143, 114, 0, true);
                            }
                            restoreClip(screenGraphics);
                        }
                        if (step == 0) {
                            showBar = false;
                            drawChoices(false, false);
                        } else if (step == 1) {
                            drawChoices(true, true);
                        } else if (step > 1) {
                            drawChoices(true, false);
                        } else if (step < 0) {
                            showBar = false;
                            drawChoices(false, false);
                        }
                    } else {
                        host.paint(screenGraphics, 88, 114, 0, true);
                        if (messageId < 147) {
                            showBar = true;
                        } else {
                            showBar = false;
                        }
                    }
                    drawMessage(0, 0);
                    if (transitionFrames == 0) {
                        for (int pass = 0; pass < 2; pass++) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }
                            drawLabels(-1, 47);
                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                    // The select caption appears only after the balls have opened.
                    if (step != 1 || itemCount >= 2 && (itemCount >= 3 || difficulty == 1)) {
                        drawLabels(44, -1);
                    }
                    if (difficulty == 1 && intermission && !popupDismissed) {
                        drawIntermission();
                    }
                    return;
                } else if (op == 0) {
                    stateStart = lastTimeMs;
                    // Returning from the title fade keeps the current messages.
                    if (intermission) {
                        return;
                    }
                    if (difficulty == 1) {
                        messageId = 137;
                        showDealer = true;
                        setAnim(host.poseAnim, 1);
                        activeIndex = 4;
                    } else {
                        dialogueActive = false;
                        showDealer = true;
                        messageId = 140;
                        setAnim(host.poseAnim, 3);
                        activeIndex = 6;
                    }
                    // Stage 1 starts at step -1 (talk first) and stage 2 at step 0.
                    step = -1;
                    if (difficulty == 2) {
                        step++;
                    }
                    setAnim(dataA, 0);
                    setAnim(dataB, 1);
                    Formation.copyClaimsRoundOne();
                    startSound(2, true);
                    return;
                } else if (op == 3) {
                    currentPlayer = -1;
                    selectedSlot = -1;
                    turnCount = 0;
                    dialogueActive = true;
                    showBar = true;
                    showDealer = true;
                    return;
                } else {
                    return;
                }
            case 9:
                if (op == 1) {
                    showDealer = true;
                    activeIndex = 4;
                    if (!talkStarted) {
                        messageId = 141;
                        dialogueActive = true;
                        talkStarted = true;
                    }
                    // Shows message 141 once; the next press moves to the turns (sub-state 12).
                    if (isKeyDown(196640) && ++messageId > 141) {
                        stateStart = System.currentTimeMillis();
                        resuming = false;
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 12;
                        setState(12, 0);
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    host.paint(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    stateStart = System.currentTimeMillis();
                    dialogueActive = true;
                    showBar = false;
                    talkStarted = false;
                    showDealer = true;
                    activeIndex = 4;
                    messageId = 141;
                    statusText = contestants[3].occupation;
                    setAnim(host.poseAnim, 13);
                    intermission = false;
                    popupDismissed = false;
                    startSound(15, true);
                    return;
                } else if (op == 3) {
                    selectedSlot = -1;
                    turnCount = 1;
                    return;
                } else {
                    return;
                }
            case 11:
                if (op == 1) {
                    if (isKeyDown(196640)) {
                        if (difficulty != 3) {
                            messageId++;
                        }
                        if (messageId == 141) {
                            stateStart = System.currentTimeMillis();
                        }
                        resuming = false;
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 12;
                        setState(12, 0);
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    host.paint(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    talkStarted = false;
                    activeIndex = 4;
                    setAnim(host.poseAnim, 0);
                    resetAnim(enemyUnit.poseAnim);
                    setAnim(host.altPaletteData, 7);
                    messageId = 141;
                    stateStart = System.currentTimeMillis();
                    return;
                } else if (op == 3) {
                    selectedSlot = -1;
                    turnCount = 0;
                    Formation.updateCount = 0;
                    currentPlayer = 0;
                    dialogueActive = true;
                    hintShown = true;
                    stateStart = System.currentTimeMillis();
                    return;
                } else {
                    return;
                }
            case 12:
                if (op == 1) {
                    if (currentPlayer < 3) {
                        advanceAnim(contestants[currentPlayer].bodySprite, contestants[currentPlayer].poseAnim, true);
                    }
                    if (isKeyDown(196640)) {
                        resuming = true;
                        stateStart = System.currentTimeMillis();
                        // After the last opponent slot (2) comes the player's own turn (13);
                        // otherwise the next opponent.
                        if (selectedSlot == 2) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 13;
                            setState(13, 0);
                        } else {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 12;
                            setState(12, 0);
                        }
                    }
                    activeIndex = (byte) selectedSlot;
                    return;
                } else if (op == 2) {
                    drawTable(screenGraphics, 2);
                    drawLabels(46, 47);
                    playPendingSound();
                    return;
                } else if (op == 0) {
                    if (!resuming) {
                        resetSlots();
                    }
                    setAnim(dataA, 0);
                    setAnim(dataB, 1);
                    showDealer = true;
                    // Moves to the next slot, passing over one contestant who is out.
                    if (++selectedSlot <= 2) {
                        currentPlayer = Formation.activeOrder[selectedSlot];
                    }
                    if (!contestants[currentPlayer].inGame && ++selectedSlot <= 2) {
                        currentPlayer = Formation.activeOrder[selectedSlot];
                    }
                    panelMode = 0;
                    step = 0;
                    if (difficulty == 1) {
                        // Stage 1 uses messages 75 to 79 and stage 2 messages 85 to 89.
                        messageId = 75 + Formation.randomInt(5);
                    } else {
                        messageId = 85 + Formation.randomInt(5);
                    }
                    activeIndex = 0;
                    // Past slot 2, or when the next contestant is the player, the player's turn
                    // follows.
                    if (selectedSlot > 2) {
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 13;
                        setState(13, 0);
                        return;
                    }
                    if (currentPlayer == 3) {
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 13;
                        setState(13, 0);
                        return;
                    }
                    if (difficulty == 1) {
                        Formation.planFirst();
                    } else {
                        Formation.planSecond();
                    }
                    // Amounts of the claims, with -2 for a missing claim. Stage 1 uses claims 0
                    // and 3; stage 2 uses claims 0, 3 and 4.
                    int missing = 0;
                    if ((difficulty == 2 ? contestants[currentPlayer].roundTwoClaims[0] : contestants[currentPlayer].roundOneClaims[0]) >= 0) {
                        firstAmount = Formation.thresholds[difficulty == 2 ? contestants[currentPlayer].roundTwoClaims[0] : contestants[currentPlayer].roundOneClaims[0]];
                    } else {
                        missing++;
                        firstAmount = -2;
                    }
                    if ((difficulty == 2 ? contestants[currentPlayer].roundTwoClaims[4] : contestants[currentPlayer].roundOneClaims[3]) >= 0) {
                        if (difficulty == 2) {
                            thirdAmount = Formation.thresholds[difficulty == 2 ? contestants[currentPlayer].roundTwoClaims[4] : contestants[currentPlayer].roundOneClaims[3]];
                        } else {
                            secondAmount = Formation.thresholds[difficulty == 2 ? contestants[currentPlayer].roundTwoClaims[4] : contestants[currentPlayer].roundOneClaims[3]];
                        }
                    } else if (difficulty == 2) {
                        missing++;
                        thirdAmount = -2;
                    } else {
                        missing++;
                        secondAmount = -2;
                    }
                    if (difficulty == 2) {
                        if (contestants[currentPlayer].roundTwoClaims[3] >= 0) {
                            secondAmount = Formation.thresholds[contestants[currentPlayer].roundTwoClaims[3]];
                        } else {
                            missing++;
                            secondAmount = -2;
                        }
                    }
                    // Each character has six poses starting at frameIndices[0] * 6. Two or more
                    // missing claims use pose 4, one missing uses pose 3, none uses pose 0.
                    if (missing > 1) {
                        setAnim(contestants[currentPlayer].poseAnim, contestants[currentPlayer].frameIndices[0] * 6 + 4);
                    } else if (missing > 0) {
                        setAnim(contestants[currentPlayer].poseAnim, contestants[currentPlayer].frameIndices[0] * 6 + 3);
                    } else {
                        setAnim(contestants[currentPlayer].poseAnim, contestants[currentPlayer].frameIndices[0] * 6);
                    }
                    // turnCount stops at 3.
                    if (++turnCount > 3) {
                        turnCount--;
                    }
                    dialogueActive = false;
                    showBar = false;
                    startSound(2, true);
                    // Schedules a sound when a fixed ball of the contestant is worth 20000 or
                    // more.
                    scheduleSound(2, Formation.activeOrder[selectedSlot]);
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 13:
                if (op == 1) {
                    // In the hands view, the right soft key leaves, and down and up cycle through
                    // the contestants still in the game.
                    if (viewingHands) {
                        if (isKeyDown(262144)) {
                            viewingHands = false;
                            transitionFrames = 1;
                            return;
                        }
                        if (isKeyDown(33024)) {
                            do {
                                if (++selectedSlot >= 3) {
                                    selectedSlot = 0;
                                }
                            } while (!contestants[Formation.activeOrder[selectedSlot]].inGame);
                            return;
                        }
                        if (isKeyDown(16388)) {
                            do {
                                if (--selectedSlot < 0) {
                                    selectedSlot = 2;
                                }
                            } while (!contestants[Formation.activeOrder[selectedSlot]].inGame);
                            return;
                        }
                    } else {
                        // The right soft key opens the hands view at the first contestant still in
                        // the game.
                        if (!pickingCard && isKeyDown(262144)) {
                            viewingHands = true;
                            selectedSlot = 0;
                            while (!contestants[Formation.activeOrder[selectedSlot]].inGame) {
                                selectedSlot++;
                            }
                            transitionFrames = 1;
                        } else if (!pickingCard) {
                            advanceAnim(boardSprite, pointerAnim, true);
                            if (!isAllChecked()) {
                                if (isKeyDown(196640)) {
                                    transitionFrames = 1;
                                    // The first press opens the confirmation prompt and the second
                                    // acts on it. The left button (confirmed) keeps the slot's
                                    // default value; the other button opens the value list.
                                    if (!confirming) {
                                        choiceLeft = true;
                                        confirming = true;
                                    } else {
                                        choiceLeft = true;
                                        confirming = false;
                                        if (confirmed) {
                                            swapped[slotCursor] = false;
                                            slotDecided[slotCursor] = true;
                                            if (slotCursor == 0) {
                                                // Slot 0 is value 0; slots 1 and 2 are values 3 and
                                                // 4.
                                                currentValues[slotCursor] = defaultValues[slotCursor];
                                            } else {
                                                currentValues[slotCursor + 2] = defaultValues[slotCursor + 2];
                                            }
                                            // Slot count: 2 on stage 1, 3 on stage 2.
                                            if (++slotCursor > (difficulty == 1 ? 1 : 2)) {
                                                slotCursor = 0;
                                            }
                                        } else {
                                            scrollOffset = 0;
                                            cursorCol = 0;
                                            cursorRow = 0;
                                            pickingCard = true;
                                            // filled is rebuilt from scratch each time the list
                                            // opens.
                                            for (int card = 0; card < filled.length; card++) {
                                                filled[card] = false;
                                            }
                                            // mark every card already held by a player or chosen for another slot
                                            for (int card = 0; card < filled.length; card++) {
                                                int code = Formation.codeRanges[card];
                                                for (int player = 0; player < 4; player++) {
                                                    if (contestants[player].inGame) {
                                                        byte[] hand;
                                                        if (difficulty == 1) {
                                                            hand = contestants[player].roundOneBalls;
                                                        } else {
                                                            hand = contestants[player].roundTwoBalls;
                                                        }
                                                        int from = 1;
                                                        int to = 3;
                                                        if (player == 3) {
                                                            from = 0;
                                                            to = hand.length;
                                                        }
                                                        for (int pos = from; pos < to; pos++) {
                                                            if (hand[pos] == code) {
                                                                filled[card] = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                for (int pos = 0; pos < currentValues.length; pos++) {
                                                    if (pos != 1 && pos != 2) {
                                                        int slot = 0;
                                                        if (pos > 2) {
                                                            slot = pos - 2;
                                                        }
                                                        if (slot != slotCursor && slotDecided[slot] && currentValues[pos] == code) {
                                                            filled[card] = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // Moves the cursor off a value that cannot be chosen.
                                            moveCursor(1);
                                            transitionFrames = 1;
                                        }
                                    }
                                } else if (isKeyDown(4112) && !confirming) {
                                    if (--slotCursor < 0) {
                                        slotCursor = difficulty == 1 ? 1 : 2;
                                    }
                                } else if (isKeyDown(8256) && !confirming) {
                                    if (++slotCursor > (difficulty == 1 ? 1 : 2)) {
                                        slotCursor = 0;
                                    }
                                }
                            } else if (isKeyDown(196640)) {
                                // With every slot decided, a press moves on to sub-state 16 when
                                // confirmed, or starts the selection over.
                                if (confirmed) {
                                    clearKeys();
                                    setState(historyIds[historyPos], 3);
                                    historyIds[historyPos] = 16;
                                    setState(16, 0);
                                } else {
                                    resetSelection();
                                }
                            }
                        } else {
                            advanceAnim(boardSprite, pointerAnim, true);
                            advanceAnim(iconSheet, upArrowAnim, true);
                            advanceAnim(iconSheet, downArrowAnim, true);
                            if (isKeyDown(262144)) {
                                swapped[slotCursor] = false;
                                pickingCard = false;
                                transitionFrames = 1;
                            } else if (isKeyDown(196640)) {
                                pickingCard = false;
                                transitionFrames = 1;
                                swapped[slotCursor] = true;
                                slotDecided[slotCursor] = true;
                                int target;
                                // Value position of the slot: 0 and 3, then 4 on stage 2.
                                if ((target = slotCursor * 3) >= 6 && difficulty == 2) {
                                    target = 4;
                                }
                                // List entry index = 2 * absolute row + column.
                                currentValues[target] = (byte) Formation.codeRanges[2 * (cursorRow + scrollOffset) + cursorCol];
                                int startSlot = slotCursor;
                                // Moves to the next undecided slot, stopping once it comes back
                                // round to the start.
                                do {
                                    if (++slotCursor > (difficulty == 1 ? 1 : 2)) {
                                        slotCursor = 0;
                                    }
                                } while (startSlot != slotCursor && slotDecided[slotCursor]);
                            } else if (isKeyDown(16388)) {
                                if (--cursorRow < 0) {
                                    cursorRow = 0;
                                    scrollOffset--;
                                }
                                if (scrollOffset < 0) {
                                    scrollOffset = 0;
                                    cursorRow = 0;
                                }
                                moveCursor(-1);
                            } else if (isKeyDown(33024)) {
                                // Five visible rows scroll to an offset of at most 10: fifteen
                                // rows, thirty values.
                                if (++cursorRow > 4) {
                                    cursorRow = 4;
                                    scrollOffset++;
                                }
                                if (scrollOffset > 10) {
                                    cursorRow = 4;
                                    scrollOffset = 10;
                                }
                                moveCursor(1);
                            } else if (isKeyDown(12368)) {
                                // Left or right switches column, and switches back if the other
                                // column's value is taken.
                                cursorCol = (cursorCol + 1) % 2;
                                if (filled[2 * (cursorRow + scrollOffset) + cursorCol]) {
                                    cursorCol = (cursorCol + 1) % 2;
                                }
                            }
                        }
                        // The host's pose changes 900 ms into the phase.
                        if (System.currentTimeMillis() - stateStart > 900L && !talkStarted) {
                            setAnim(host.poseAnim, 5);
                            talkStarted = true;
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        panelMode = 3;
                        drawSelection();
                        fillPattern(screenGraphics, 0, 0, 176, 208, 0, 40);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    if (viewingHands) {
                        if (transitionFrames == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                activeIndex = (byte) selectedSlot;
                                int layout = layoutCompact;
                                if (difficulty != 1) {
                                    layout = layoutWide;
                                }
                                panelMode = 2;
                                drawSelection();
                                drawTitle(60);
                                int[] states = new int[5];
                                int[] cards = new int[5];
                                int[] marks = new int[5];
                                int firstHidden;
                                int secondHidden;
                                int thirdHidden;
                                if (layout == layoutCompact) {
                                    for (int pos = 0; pos < 5; pos++) {
                                        states[pos] = 0;
                                    }
                                    firstHidden = 1;
                                    secondHidden = 2;
                                    thirdHidden = 2;
                                } else {
                                    for (int pos = 0; pos < 5; pos++) {
                                        states[pos] = 0;
                                    }
                                    firstHidden = 0;
                                    secondHidden = 1;
                                    thirdHidden = 1;
                                }
                                // Condensed cards are stacked 18 px tighter than their height.
                                int y = 16;
                                for (int slot = 0; slot < 3; slot++) {
                                    byte player = Formation.activeOrder[slot];
                                    if (contestants[player].inGame) {
                                        if (layout == layoutCompact) {
                                            cards[1] = contestants[player].roundOneBalls[1];
                                            cards[2] = contestants[player].roundOneBalls[2];
                                            marks[1] = 3;
                                            marks[2] = 3;
                                            if (contestants[player].roundOneBalls[0] == contestants[player].roundOneClaims[0]) {
                                                marks[0] = 1;
                                            } else {
                                                marks[0] = 0;
                                            }
                                            if (contestants[player].roundOneBalls[3] == contestants[player].roundOneClaims[3]) {
                                                marks[3] = 1;
                                            } else {
                                                marks[3] = 0;
                                            }
                                            cards[0] = contestants[player].roundOneClaims[0];
                                            cards[3] = contestants[player].roundOneClaims[3];
                                        } else {
                                            cards[0] = contestants[player].roundTwoBalls[1];
                                            cards[1] = contestants[player].roundTwoBalls[2];
                                            marks[0] = 3;
                                            marks[1] = 3;
                                            if (contestants[player].roundTwoBalls[0] == contestants[player].roundTwoClaims[0]) {
                                                marks[2] = 1;
                                            } else {
                                                marks[2] = 0;
                                            }
                                            if (contestants[player].roundTwoBalls[3] == contestants[player].roundTwoClaims[3]) {
                                                marks[3] = 1;
                                            } else {
                                                marks[3] = 0;
                                            }
                                            if (contestants[player].roundTwoBalls[4] == contestants[player].roundTwoClaims[4]) {
                                                marks[4] = 1;
                                            } else {
                                                marks[4] = 0;
                                            }
                                            cards[2] = contestants[player].roundTwoClaims[0];
                                            cards[3] = contestants[player].roundTwoClaims[3];
                                            cards[4] = contestants[player].roundTwoClaims[4];
                                        }
                                        states[firstHidden] = 2;
                                        states[secondHidden] = 2;
                                        states[thirdHidden] = 2;
                                        int flags = layout | flagEnabled;
                                        drawCardFull(player, 0, y, false, null, flags, states, cards, marks, true);
                                        y += computeSlotHeight(flags, false);
                                        y -= 18;
                                    }
                                }
                                drawLabels(-1, 45);
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                    } else {
                        int palette = textFont.getPalette();
                        int total = 0;
                        byte[] hand;
                        if (difficulty == 1) {
                            hand = contestants[3].roundOneBalls;
                        } else {
                            hand = contestants[3].roundTwoBalls;
                        }
                        // Sum of the player's real balls.
                        for (int pos = 0; pos < hand.length; pos++) {
                            if (hand[pos] >= 0) {
                                total += Formation.thresholds[hand[pos]];
                            }
                        }
                        if (transitionFrames == 0) {
                            if (transitionFrames == 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    if (pass == 1) {
                                        savedGraphics = screenGraphics;
                                        screenGraphics = backBuffer;
                                    }
                                    host.paint(screenGraphics, 143, 114, 0, true);
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                    }
                                }
                            }
                        } else {
                            saveClip(screenGraphics);
                            screenGraphics.setClip(135, 74, 28, 35);
                            if (!pickingCard) {
                                host.paint(screenGraphics, 143, 114, 0, true);
                            }
                            restoreClip(screenGraphics);
                        }
                        if (!confirming && !isAllChecked() && !pickingCard && transitionFrames == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                drawFramePanel(screenGraphics, 5, 60, 110, 30, 0);
                                textFont.setPalette(1);
                                textFont.drawString(screenGraphics, labels[52], 19, 72, 4);
                                textFont.setPalette(7);
                                textFont.drawString(screenGraphics, formatMoney(total, true), 97, 72, 8);
                                textFont.setPalette(palette);
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                        int count = currentValues.length;
                        // Same spacing as drawChoices.
                        int gap = (176 - count * 26) / count;
                        int left = (176 - (gap * count + count * 26)) / 2 + (difficulty == 1 ? 5 : 0);
                        int chosenPos = 1;
                        int handPos = 0;
                        int slotIndex = 0;
                        for (int pos = 0; pos < count; pos++) {
                            int x = left + gap * pos + pos * 26;
                            if (pattern[pos] == 2) {
                                if (transitionFrames == 0) {
                                    for (int pass = 0; pass < 2; pass++) {
                                        if (pass == 1) {
                                            savedGraphics = screenGraphics;
                                            screenGraphics = backBuffer;
                                        }
                                        drawHighlight(x, 196, 1);
                                        drawLabelIcon(2, currentValues[chosenPos], x, 196, false);
                                        if (pass == 1) {
                                            screenGraphics = savedGraphics;
                                        }
                                    }
                                }
                                chosenPos++;
                            } else {
                                if (transitionFrames == 0) {
                                    for (int pass = 0; pass < 2; pass++) {
                                        if (pass == 1) {
                                            savedGraphics = screenGraphics;
                                            screenGraphics = backBuffer;
                                        }
                                        drawHighlight(x, 184, 1);
                                        if (pass == 1) {
                                            screenGraphics = savedGraphics;
                                        }
                                    }
                                }
                                if (pickingCard) {
                                    if (transitionFrames == 0) {
                                        for (int pass = 0; pass < 2; pass++) {
                                            if (pass == 1) {
                                                savedGraphics = screenGraphics;
                                                screenGraphics = backBuffer;
                                            }
                                            drawLabelIcon(2, difficulty == 1 ? contestants[3].roundOneBalls[handPos] : contestants[3].roundTwoBalls[handPos], x, 184,
                                                    false);
                                            if (pass == 1) {
                                                screenGraphics = savedGraphics;
                                            }
                                        }
                                    }
                                } else {
                                    drawLabelIcon(2, difficulty == 1 ? contestants[3].roundOneBalls[handPos] : contestants[3].roundTwoBalls[handPos], x, 184, false);
                                }
                                if (slotCursor == slotIndex && !pickingCard) {
                                    arrowSprite.paintAnimFrame(screenGraphics, 22, frameCounter2 / 3 % 2, x, 162, 0);
                                }
                                slotIndex++;
                                handPos += 3;
                                if (handPos >= 6) {
                                    handPos = 4;
                                }
                            }
                        }
                        // Pointer position of the slot: 3 positions per slot on stage 1, 2 on
                        // stage 2.
                        int cursorPos = slotCursor * (difficulty == 1 ? 3 : 2);
                        int slot = 0;
                        if (!pickingCard) {
                            int cardPos = 0;
                            for (int pos = 0; pos < count; pos++) {
                                int x = left + gap * pos + pos * 26;
                                if (pattern[pos] == 1) {
                                    if (slotDecided[slot]) {
                                        if (swapped[slot]) {
                                            drawCardFace(screenGraphics, currentValues[cardPos], x + 1, 94, 2);
                                        } else {
                                            drawCardFace(screenGraphics, currentValues[cardPos], x + 1, 94, 1);
                                        }
                                    } else {
                                        drawCardFace(screenGraphics, currentValues[cardPos], x + 1, 94, -1);
                                    }
                                    slot++;
                                    cardPos += 3;
                                    if (cardPos >= 6) {
                                        cardPos = 4;
                                    }
                                }
                            }
                        }
                        if (pickingCard) {
                            drawSideBar(false);
                            drawItems(false);
                        }
                        if (!pickingCard) {
                            if (!isAllChecked()) {
                                messageId = 168;
                                drawLabels(41, 118);
                                if (confirming) {
                                    messageId = -1;
                                } else {
                                    messageId = 168;
                                    int cursorSlotX = left + gap * cursorPos + cursorPos * 26;
                                    // The pointer slides 25 px a frame, and its animation restarts
                                    // while it moves.
                                    if (pointerSlideX > cursorSlotX) {
                                        if ((pointerSlideX -= 25) < cursorSlotX) {
                                            pointerSlideX = cursorSlotX;
                                        }
                                        resetAnim(pointerAnim);
                                    } else if (pointerSlideX < cursorSlotX) {
                                        if ((pointerSlideX += 25) > cursorSlotX) {
                                            pointerSlideX = cursorSlotX;
                                        }
                                        resetAnim(pointerAnim);
                                    }
                                    drawAnim(screenGraphics, boardSprite, pointerAnim, cursorSlotX + 12, 148, 0);
                                }
                            } else if (isAllChecked()) {
                                // Once every slot is decided, prompt 143 asks for confirmation.
                                confirmed = drawPrompt(screenGraphics, getText(143), 0);
                                drawLabels(41, 118);
                                messageId = -1;
                            } else {
                                drawLabels(-1, 118);
                            }
                        } else {
                            messageId = 142;
                            drawLabels(41, 45);
                        }
                        if (pickingCard) {
                            if (transitionFrames == 0) {
                                for (int pass = 0; pass < 2; pass++) {
                                    if (pass == 1) {
                                        savedGraphics = screenGraphics;
                                        screenGraphics = backBuffer;
                                    }
                                    String text = getText(messageId);
                                    textFont.setPalette(7);
                                    drawFramePanel(screenGraphics, 10, 18, 156, 38, 0);
                                    textFont.setPalette(7);
                                    SpriteSheet.setTargetGraphics(screenGraphics);
                                    try {
                                        textFont.drawWrappedText(text.getBytes("UTF-8"), textFont.wrapText(text, 136, 0), 88, 37, 0, -1, 3, false);
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                        SpriteSheet.setTargetGraphics(screenGraphics);
                                    }
                                }
                            }
                        } else {
                            activeIndex = 6;
                            drawMessage(0, 0);
                        }
                        if (transitionFrames == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                drawTitle(65);
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                        if (confirming) {
                            confirmed = drawPrompt(screenGraphics, getText(142), 1);
                        }
                    }
                    return;
                } else if (op == 0) {
                    viewingHands = false;
                    Formation.fillCodeRanges();
                    messageId = 142;
                    dialogueActive = false;
                    setAnim(pointerAnim, 0);
                    setAnim(dataA, 0);
                    setAnim(dataB, 1);
                    resetSelection();
                    setAnim(host.poseAnim, 5);
                    showDealer = true;
                    // give the three opponents distinct lines
                    int player = 0;
                    while (player < 3) {
                        while (true) {
                            boolean duplicate = false;
                            contestants[player].lineId = Formation.pickLine(contestants[player]);
                            for (int other = 0; other < player; other++) {
                                if (contestants[other].lineId == contestants[player].lineId) {
                                    duplicate = true;
                                    break;
                                }
                            }
                            if (!duplicate) {
                                player++;
                                break;
                            }
                        }
                    }
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 16:
                if (op == 1) {
                    if (isKeyDown(196640)) {
                        // Messages 144 and 145; 145 changes pose and music. After that comes the
                        // target choice (sub-state 17).
                        if (++messageId > 145) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 17;
                            setState(17, 0);
                            return;
                        }
                        if (messageId == 145) {
                            setAnim(host.poseAnim, 15);
                            startSound(17, true);
                            showBar = false;
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    host.paint(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    activeIndex = 4;
                    showBar = true;
                    messageId = 144;
                    setAnim(host.poseAnim, 14);
                    // Names for ##%, ##! and ##+.
                    secondOpponentName = contestants[1].name;
                    firstOpponentName = contestants[0].name;
                    thirdOpponentName = contestants[2].name;
                    startSound(16, true);
                    return;
                } else if (op == 3) {
                    showBar = false;
                    return;
                } else {
                    return;
                }
            case 17:
                if (op == 1) {
                    advanceAnim(contestants[0].bodySprite, contestants[0].poseAnim, true);
                    advanceAnim(contestants[1].bodySprite, contestants[1].poseAnim, true);
                    advanceAnim(contestants[2].bodySprite, contestants[2].poseAnim, true);
                    advanceAnim(boardSprite, pointerAnim, true);
                    // Up and down pass over one contestant who is out.
                    if (isKeyDown(16388)) {
                        if (--cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                        if (!contestants[Formation.activeOrder[cursorSlot]].inGame && --cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                    } else if (isKeyDown(33024)) {
                        if (++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                        if (!contestants[Formation.activeOrder[cursorSlot]].inGame && ++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                    }
                    selectedSlot = cursorSlot;
                    currentPlayer = Formation.activeOrder[cursorSlot];
                    activeIndex = (byte) currentPlayer;
                    if (isKeyDown(196640)) {
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 18;
                        setState(18, 0);
                    }
                    return;
                } else if (op == 2) {
                    drawTable(screenGraphics, 0);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    resetSlots();
                    turnCount = 0;
                    int slot = -1;
                    do {
                        slot++;
                    } while (!contestants[Formation.activeOrder[slot]].inGame);
                    selectedSlot = slot;
                    cursorSlot = (byte) slot;
                    currentPlayer = Formation.activeOrder[selectedSlot];
                    turnCount = 1;
                    selectedSlot = -1;
                    // Random starting poses for the three opponents.
                    setAnim(contestants[0].poseAnim, contestants[0].frameIndices[0] * 6 + 4 + Formation.randomInt(2));
                    setAnim(contestants[1].poseAnim, contestants[1].frameIndices[0] * 6 + 2 + Formation.randomInt(2));
                    setAnim(contestants[2].poseAnim, contestants[2].frameIndices[0] * 6 + 1 + Formation.randomInt(3));
                    setAnim(pointerAnim, 0);
                    messageId = 126;
                    showDealer = true;
                    dialogueActive = false;
                    panelMode = 2;
                    Formation.chooseBluffersRoundTwo();
                    startSound(-1, true);
                    startSound(-1, true);
                    return;
                } else if (op == 3) {
                    panelMode = 0;
                    startSound(-1, true);
                    return;
                } else {
                    return;
                }
            case 18:
                if (op == 1) {
                    switch (step) {
                        case 1:
                            // Each flipped vote card animates until it finishes.
                            advanceAnim(frameSprite, revealAnims[0], false);
                            break;
                        case 2:
                            advanceAnim(frameSprite, revealAnims[1], false);
                            break;
                        case 3:
                            if (difficulty == 1) {
                                advanceAnim(frameSprite, revealAnims[2], false);
                            }
                            break;
                        default:
                            break;
                    }
                    if (isKeyDown(196640)) {
                        // Each press flips the next vote. Forcing frame 6 marks the previous card
                        // as revealed so its name shows. The last vote plays the elimination
                        // sound: 6 for the player, 11 for an opponent.
                        switch (++step) {
                            case 1:
                                startSound(10, true);
                                messageId++;
                                break;
                            case 2:
                                startSound(10, true);
                                messageId++;
                                revealAnims[0][1] = 6;
                                break;
                            case 3:
                                if (difficulty != 1) {
                                    showBar = false;
                                    if (eliminatedPlayer == 3) {
                                        startSound(6, true);
                                    } else {
                                        startSound(11, true);
                                    }
                                } else {
                                    startSound(10, true);
                                }
                                messageId++;
                                revealAnims[1][1] = 6;
                                break;
                            case 4:
                                if (difficulty == 1) {
                                    if (eliminatedPlayer == 3) {
                                        startSound(6, true);
                                    } else {
                                        startSound(11, true);
                                    }
                                    showBar = false;
                                    messageId++;
                                    revealAnims[2][1] = 6;
                                }
                                break;
                            default:
                                break;
                        }
                        // Stage 2 moves on after three votes, stage 1 after four.
                        if (difficulty == 2 && step >= 4) {
                            if ((revealAnims[2][1] & 0xff) == 6) {
                                clearKeys();
                                setState(historyIds[historyPos], 3);
                                historyIds[historyPos] = 19;
                                setState(19, 0);
                            }
                        } else {
                            if (step >= 5 && (revealAnims[3][1] & 0xff) == 6) {
                                clearKeys();
                                setState(historyIds[historyPos], 3);
                                historyIds[historyPos] = 19;
                                setState(19, 0);
                            }
                        }
                    }
                    if (difficulty == 1 && step >= 4) {
                        advanceAnim(frameSprite, revealAnims[3], false);
                    }
                    if (difficulty == 2 && step >= 3) {
                        advanceAnim(frameSprite, revealAnims[2], false);
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        drawSelection();
                        fillPattern(screenGraphics, 0, 0, 176, 208, 0, 30);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    int count;
                    if (difficulty == 1) {
                        count = 4;
                    } else {
                        count = 3;
                    }
                    drawMessage(0, 0);
                    int offset = 29;
                    if (difficulty == 1) {
                        offset = 0;
                    }
                    host.paint(screenGraphics, 88, 114, 0, true);
                    int[] order = difficulty == 1 ? Formation.roundOneVotes : Formation.roundTwoVotes;
                    for (int pos = 0; pos < count; pos++) {
                        // Once all votes are revealed, cards not naming the eliminated contestant
                        // switch palette.
                        if (allRevealed && eliminatedPlayer != order[pos]) {
                            frameSprite.setPalette(1);
                        }
                        drawAnim(screenGraphics, frameSprite, revealAnims[pos], 3 + pos * 42 + offset, 158, 0);
                        frameSprite.setPalette(0);
                        if ((revealAnims[pos][1] & 0xff) == 6) {
                            String name = contestants[order[pos]].name;
                            if (order[pos] == 3) {
                                // The player's name is cut to three letters plus "." when it is 28
                                // px or wider.
                                textFont.measure(name);
                                if (SpriteSheet.lastWidth >= 28) {
                                    name = new StringBuffer().append(name.substring(0, 3)).append(".").toString();
                                }
                            }
                            textFont.drawString(screenGraphics, name, 24 + pos * 42 + offset, 170, 3);
                            textFont.setPalette(0);
                            if (pos == count - 1) {
                                allRevealed = true;
                            }
                        }
                    }
                    iconSheet.paintFrame(48, 88, 206, 0);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    allRevealed = false;
                    // The eliminated contestant is out of the game from here on.
                    eliminatedPlayer = Formation.pickEliminated(difficulty);
                    step = 0;
                    messageId = 146;
                    setAnim(host.poseAnim, 0);
                    for (int pos = 0; pos < 4; pos++) {
                        setAnim(revealAnims[pos], 0);
                    }
                    activeIndex = 5;
                    dialogueActive = true;
                    showBar = true;
                    contestants[eliminatedPlayer].inGame = false;
                    stopSound();
                    return;
                } else if (op == 3) {
                    currentPlayer = eliminatedPlayer;
                    setAnim(host.altPaletteData, 7);
                    stopSound();
                    if (eliminatedPlayer == 3) {
                        startSound(4, true);
                    }
                    return;
                } else {
                    return;
                }
            case 19:
                if (op == 1) {
                    if (eliminatedPlayer < 3) {
                        advanceAnim(contestants[eliminatedPlayer].bodySprite, contestants[eliminatedPlayer].poseAnim, true);
                    }
                    // The coin animation runs from step 3. Its sound plays on the first tick of
                    // the second-to-last frame.
                    if (step >= 3 && !isFlagSet(coinAnim)) {
                        advanceAnim(coinSprite, coinAnim, false);
                        int frameBeforeLast = coinSprite.getFrameCount(coinAnim[0] & 0xff) - 1 - 1;
                        if ((coinAnim[1] & 0xff) == frameBeforeLast && (coinAnim[2] & 0xff) == 0) {
                            startSound(12, true);
                        }
                    }
                    // From step 4 the game over menu takes input.
                    if (step >= 4) {
                        handleInput();
                        return;
                    }
                    if (isKeyDown(196640)) {
                        setAnim(dataA, 0);
                        setAnim(dataB, 1);
                        switch (++step) {
                            case 0:
                                firstAmount = targetCards[0] == -2 ? -2 : Formation.thresholds[targetCards[0]];
                                secondAmount = targetCards[3] == -2 ? -2 : Formation.thresholds[targetCards[3]];
                                if (difficulty == 2) {
                                    thirdAmount = targetCards[4] == -2 ? -2 : Formation.thresholds[targetCards[4]];
                                    return;
                                }
                                break;
                            case 3:
                                transitionFrames = 1;
                                scheduleSound(1, eliminatedPlayer);
                                messageId = 154;
                                setAnim(coinAnim, 0);
                                return;
                            // An eliminated opponent leads to the reveal of the others (sub-state
                            // 20). An eliminated player gets game over menu 10 with its second
                            // entry selected.
                            case 4:
                                transitionFrames = 1;
                                if (eliminatedPlayer < 3) {
                                    clearKeys();
                                    setState(historyIds[historyPos], 3);
                                    historyIds[historyPos] = 20;
                                    setState(20, 0);
                                    return;
                                }
                                canSkip = false;
                                resetMenuTo(10);
                                menuSelection = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (eliminatedPlayer < 3) {
                        drawLevelScreen();
                        return;
                    }
                    drawMainScreen();
                    return;
                } else if (op == 0) {
                    showDealer = false;
                    hintShown = false;
                    dialogueActive = false;
                    showBar = true;
                    panelMode = 3;
                    activeIndex = 1;
                    currentPlayer = eliminatedPlayer;
                    // Steps start at 1.
                    step = 1;
                    if (difficulty == 1) {
                        messageId = 151 + Formation.randomInt(3);
                    } else {
                        messageId = 155 + Formation.randomInt(3);
                    }
                    setAnim(dataA, 0);
                    setAnim(dataB, 1);
                    activeIndex = 0;
                    setAnim(enemyUnit.poseAnim, 1);
                    setAnim(contestants[eliminatedPlayer].poseAnim, contestants[eliminatedPlayer].frameIndices[0] * 6 + 4);
                    if (difficulty == 1) {
                        targetCards = contestants[eliminatedPlayer].roundOneClaims;
                    } else if (difficulty == 2) {
                        targetCards = contestants[eliminatedPlayer].roundTwoClaims;
                    }
                    firstAmount = targetCards[0] == -2 ? -2 : Formation.thresholds[targetCards[0]];
                    secondAmount = targetCards[3] == -2 ? -2 : Formation.thresholds[targetCards[3]];
                    if (difficulty == 2) {
                        thirdAmount = targetCards[4] == -2 ? -2 : Formation.thresholds[targetCards[4]];
                    }
                    return;
                } else if (op == 3) {
                    showDealer = false;
                    return;
                } else {
                    return;
                }
            case 20:
                if (op == 1) {
                    tickRound();
                    // After the title fade, stage 2 re-deals for round two and returns to the
                    // intro talk (sub-state 4), while stage 3 goes to the board talk (sub-state
                    // 21).
                    if (intermission && difficulty == 2) {
                        Formation.sumClaims();
                        Formation.drawTurnOrder();
                        Formation.shuffle();
                        Formation.copyClaimsRoundTwo();
                        showDealer = true;
                        panelMode = 0;
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 4;
                        setState(4, 0);
                        return;
                    }
                    if (intermission && difficulty == 3) {
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 21;
                        setState(21, 0);
                        return;
                    }
                    advanceAnim(contestants[Formation.activeOrder[selectedSlot]].bodySprite, contestants[Formation.activeOrder[selectedSlot]].poseAnim, true);
                    advanceAnim(contestants[0].bodySprite, contestants[0].poseAnim, true);
                    advanceAnim(contestants[1].bodySprite, contestants[1].poseAnim, true);
                    advanceAnim(contestants[2].bodySprite, contestants[2].poseAnim, true);
                    if (isKeyDown(196640)) {
                        switch (++step) {
                            case 1:
                                // The second press shows whether the contestant bluffed (panelMode
                                // 1) or not.
                                if (contestants[Formation.activeOrder[selectedSlot]].bluffs) {
                                    panelMode = 1;
                                    break;
                                }
                                panelMode = 0;
                                break;
                            default:
                                break;
                        }
                        // The third press moves to the next contestant. After the last, the title
                        // fade for the next stage is pushed.
                        if (step >= 2) {
                            turnsDone++;
                            selectedSlot++;
                            hintShown = false;
                            step = 1;
                            cachedIndex = -1;
                            messageId = 151 + Formation.randomInt(3);
                            showBar = false;
                            resetAnim(dataA);
                            resetAnim(dataB);
                            resetRound();
                            if (difficulty == 1 && selectedSlot < 2 || difficulty == 1 && selectedSlot < 1) {
                                if (!contestants[Formation.activeOrder[selectedSlot]].inGame) {
                                    selectedSlot++;
                                }
                            } else if (turnsDone > 1 || difficulty != 1) {
                                if (difficulty == 2) {
                                    prepareTransition();
                                    difficulty = 3;
                                    historyPos++;
                                    historyIds[historyPos] = 26;
                                    setState(26, 0);
                                    return;
                                }
                                prepareTransition();
                                difficulty = 2;
                                historyPos++;
                                historyIds[historyPos] = 26;
                                setState(26, 0);
                                return;
                            }
                            if (difficulty == 1) {
                                targetCards = contestants[Formation.activeOrder[selectedSlot]].roundOneClaims;
                            } else if (difficulty == 2) {
                                targetCards = contestants[Formation.activeOrder[selectedSlot]].roundTwoClaims;
                            }
                            firstAmount = targetCards[0] == -2 ? -2 : Formation.thresholds[targetCards[0]];
                            secondAmount = targetCards[3] == -2 ? -2 : Formation.thresholds[targetCards[3]];
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (!intermission) {
                        drawTable(screenGraphics, 3);
                        drawMessage(0, 0);
                        drawLabels(46, 47);
                    }
                    return;
                } else if (op == 0) {
                    resetSlots();
                    resetRound();
                    if (!intermission) {
                        hintShown = false;
                        dialogueActive = false;
                        collectOtherLevels();
                        activeIndex = 1;
                        turnsDone = 0;
                        panelMode = 0;
                        selectedSlot = 0;
                        if (difficulty == 1) {
                            messageId = 151 + Formation.randomInt(3);
                        } else {
                            messageId = 155 + Formation.randomInt(3);
                        }
                        step = 1;
                        setAnim(dataA, 0);
                        setAnim(dataB, 1);
                        int slot = -1;
                        do {
                            slot++;
                        } while (!contestants[Formation.activeOrder[slot]].inGame);
                        selectedSlot = slot;
                        if (difficulty == 1) {
                            targetCards = contestants[Formation.activeOrder[selectedSlot]].roundOneClaims;
                        } else if (difficulty == 2) {
                            targetCards = contestants[Formation.activeOrder[selectedSlot]].roundTwoClaims;
                        }
                        firstAmount = targetCards[0] == -2 ? -2 : Formation.thresholds[targetCards[0]];
                        secondAmount = targetCards[3] == -2 ? -2 : Formation.thresholds[targetCards[3]];
                        if (difficulty == 2) {
                            thirdAmount = targetCards[4] == -2 ? -2 : Formation.thresholds[targetCards[4]];
                        }
                        setAnim(contestants[0].poseAnim, contestants[0].frameIndices[0] * 6);
                        setAnim(contestants[1].poseAnim, contestants[1].frameIndices[0] * 6);
                        setAnim(contestants[2].poseAnim, contestants[2].frameIndices[0] * 6);
                    }
                    showBar = true;
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 21:
                if (op == 1) {
                    if (intermission && !popupDismissed) {
                        updateIntermission();
                        return;
                    }
                    if (isKeyDown(196640)) {
                        // Messages 169 to 171, then the board (sub-state 22).
                        if (++messageId > 171) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 22;
                            setState(22, 0);
                            return;
                        }
                        if (messageId == 171) {
                            showBar = false;
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(8, 0);
                    host.paint(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    if (intermission && !popupDismissed) {
                        drawIntermission();
                    }
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    activeIndex = 4;
                    showBar = true;
                    messageId = 169;
                    setAnim(host.poseAnim, 0);
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 22:
                if (op == 1) {
                    // Returning from the title fade goes straight to the message sub-state 23.
                    if (intermission) {
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 23;
                        setState(23, 0);
                        return;
                    }
                    advanceAnim(contestants[opponent].bodySprite, contestants[opponent].poseAnim, true);
                    if (canSpin) {
                        advanceAnim(boardSprite, cursorBuffer, true);
                    } else {
                        advanceAnim(boardSprite, pointerAnim, true);
                    }
                    prevColumn = columnIndex;
                    prevRow = rowIndex;
                    // With every reel done, fire pushes the final title fade with stage 4.
                    if (bonusPending && isKeyDown(196640)) {
                        prepareTransition();
                        setAnim(buttonBuffer, 0);
                        difficulty = 4;
                        pressConsumed = false;
                        historyPos++;
                        historyIds[historyPos] = 26;
                        setState(26, 0);
                    }
                    if (!demoMode) {
                        if (canSpin) {
                            // The player's pick locks the cell. The first pick of a turn goes to
                            // pendingReelStop; the second fills reel pickCount and passes the
                            // turn.
                            if (isKeyDown(65568) && !demoMode && readyForInput) {
                                readyForInput = false;
                                startBallMove();
                                setAnim(buttonBuffer, 0);
                                pressConsumed = false;
                                if (!cellLocked[rowIndex][columnIndex]) {
                                    cellLocked[rowIndex][columnIndex] = true;
                                    if (!isFullMode) {
                                        reelSymbols[pickCount] = cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex];
                                        heldReel = pickCount;
                                        hintShown = false;
                                        resetAnim(dataA);
                                        resetAnim(dataB);
                                        pickCount++;
                                        canSpin = !canSpin;
                                        pickRow = 0;
                                        // Filling all five reels ends picking.
                                        if (pickCount >= reelSymbols.length) {
                                            demoMode = true;
                                        }
                                    } else {
                                        pendingReelStop = cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex];
                                    }
                                    scheduleSound(0, 0);
                                    isFullMode = !isFullMode;
                                    updatePayoutTotal();
                                    moveRow(1);
                                    if (demoMode) {
                                        canSpin = true;
                                        transitionFrames = 1;
                                        showDealer = false;
                                        pendingReelStop = cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex];
                                        return;
                                    }
                                }
                            } else {
                                // Right, left, up and down move the cursor over cells that are
                                // still free.
                                if (isKeyDown(8256)) {
                                    moveColumn(1, false);
                                    return;
                                }
                                if (isKeyDown(4112)) {
                                    moveColumn(-1, false);
                                    return;
                                }
                                if (isKeyDown(16388)) {
                                    moveRow(-1);
                                    return;
                                }
                                if (isKeyDown(33024)) {
                                    moveRow(1);
                                    return;
                                }
                            }
                        } else if (!demoMode && pressConsumed && readyForInput) {
                            // The opponent picks by itself three frames after its previous ball
                            // has opened, following the same two-pick rule.
                            if (++pickRow % 3 == 0 && pickRow < 3) {
                                if (Formation.randomInt(2) == 0) {
                                    moveColumn(1, false);
                                } else {
                                    moveColumn(-1, false);
                                }
                                Formation.randomInt(2);
                                moveRow(-1);
                            }
                            if (pickRow >= 3) {
                                startBallMove();
                                pickRow = 0;
                                cellLocked[rowIndex][columnIndex] = true;
                                if (!isFullMode) {
                                    canSpin = !canSpin;
                                    reelSymbols[pickCount] = cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex];
                                    heldReel = pickCount;
                                    hintShown = false;
                                    resetAnim(dataA);
                                    resetAnim(dataB);
                                    pickCount++;
                                } else {
                                    pendingReelStop = cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex];
                                }
                                scheduleSound(0, 0);
                                isFullMode = !isFullMode;
                                updatePayoutTotal();
                                moveRow(1);
                                pressConsumed = false;
                                readyForInput = false;
                            }
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (intermission) {
                        return;
                    }
                    renderFrame();
                    return;
                } else if (op == 0) {
                    targetX = 0;
                    targetY = 0;
                    resetGame();
                    // Messages 174 to 177.
                    messageId = 174 + Formation.randomInt(4);
                    activeIndex = 0;
                    if (dialogueActive) {
                        intermission = false;
                        popupDismissed = false;
                    }
                    dialogueActive = false;
                    showBar = false;
                    setAnim(dataA, 0);
                    setAnim(dataB, 1);
                    setAnim(resultBuffer, 4);
                    refreshBoard();
                    panelMode = 2;
                    setAnim(resultBuffer, lastSpinState ? 4 : 5);
                    // Studio sprites are dropped for the board.
                    tableSprite = null;
                    studioLights = null;
                    System.gc();
                    resetPayout();
                    stopSound();
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 23:
                if (op == 1) {
                    if (intermission && !popupDismissed) {
                        updateIntermission();
                        return;
                    }
                    // Messages 190 to 192, then sub-state 24.
                    if (isKeyDown(196640) && ++messageId > 192) {
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 24;
                        setState(24, 0);
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    host.paint(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    if (intermission && !popupDismissed) {
                        drawIntermission();
                    }
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    activeIndex = 4;
                    showBar = true;
                    messageId = 190;
                    setAnim(host.poseAnim, 16);
                    if (intermission) {
                        popupDismissed = false;
                    }
                    startSound(18, true);
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 24:
                if (op == 1) {
                    dialogueActive = false;
                    advanceAnim(contestants[opponent].bodySprite, contestants[opponent].poseAnim, true);
                    advanceAnim(boardSprite, cursorBuffer, true);
                    // During the side choice (step -1), the right soft key returns to the
                    // opponent's line.
                    if (step == -1 && isKeyDown(262144)) {
                        messageId = contestants[opponent].lineId;
                        step = 0;
                        choosing = false;
                        canSkip = true;
                        clearKeys();
                        return;
                    }
                    if (isKeyDown(196640)) {
                        resetAnim(dataB);
                        resetAnim(dataA);
                        choiceMade = true;
                        // Step 0 opens the choice (step -1), confirming the choice jumps to the
                        // step 4 result, other steps advance by one, and step 5 ends.
                        if (step == 0) {
                            step = -1;
                            choosing = true;
                            messageId = 194;
                            canSkip = false;
                        } else if (step == -1) {
                            playerChoice = chooseFirst;
                            step = 4;
                            choosing = false;
                            canSkip = true;
                        } else {
                            step++;
                        }
                        if (choosing && (step == 0 || step == 3)) {
                            choosing = !choosing;
                            if (chooseFirst) {
                                statusText = getText(108);
                            } else {
                                statusText = getText(107);
                            }
                            playerChoice = chooseFirst;
                            opponentChoice = Formation.randomDecision();
                            messageId = 196 + Formation.randomInt(4);
                            showDealer = true;
                            if (opponentChoice) {
                                setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 1);
                            } else {
                                setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 3);
                            }
                        } else if (step == 2 && !choosing) {
                            step++;
                        }
                        if (step == 1) {
                            messageId = 195;
                            setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 5);
                            showDealer = false;
                        } else if (step == 3) {
                            showDealer = false;
                            messageId = 210;
                        } else if (step == 4) {
                            // Track 7 plays when both chose true; track 13 plays otherwise.
                            if (opponentChoice && playerChoice) {
                                if (opponentChoice && playerChoice) {
                                    startSound(7, false);
                                }
                            } else {
                                startSound(13, false);
                            }
                            messageId = -1;
                            // both sides picking the same way splits the jackpot
                            if (playerChoice && opponentChoice) {
                                // Example: 50001 gives 25000, and 1 gives 0, raised to 1.
                                if ((firstAmount = currentPayout >> 1) <= 0) {
                                    firstAmount = 1;
                                }
                            } else {
                                firstAmount = currentPayout;
                            }
                            // Both true, or the player false with the opponent true, count as won.
                            // The player true alone, or both false, lose.
                            if (playerChoice && opponentChoice) {
                                setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6);
                                messageId = 204;
                                won = true;
                            } else if (!playerChoice && opponentChoice) {
                                setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 4);
                                messageId = 208;
                                won = true;
                            } else if (playerChoice && !opponentChoice) {
                                setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6);
                                messageId = 202;
                                won = false;
                            } else if (!playerChoice && !opponentChoice) {
                                setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 4);
                                messageId = 206;
                                won = false;
                            }
                            showDealer = true;
                        }
                        if (step == 5) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 25;
                            setState(25, 0);
                            // A win checks the level target, records the score and saves record 1
                            // (level mode) or record 2.
                            if (won) {
                                updateStage(firstAmount);
                                ScreenRefs.recordScore(contestants[3].name, firstAmount);
                                if (bonusWon) {
                                    SaveData.saveOrLoad(true, 1);
                                    return;
                                }
                                SaveData.saveOrLoad(true, 2);
                                return;
                            }
                        }
                    } else if (choosing) {
                        messageId = 194;
                        // Left and right both toggle the highlighted side.
                        if (isKeyDown(8256)) {
                            chooseFirst = !chooseFirst;
                        }
                        if (isKeyDown(4112)) {
                            chooseFirst = !chooseFirst;
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        drawSelection();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    if (choosing) {
                        drawFramePanel(screenGraphics, 10, 30, 156, 40, 0);
                        String text = "";
                        if (messageId != -1) {
                            text = getText(messageId);
                        }
                        textFont.setPalette(7);
                        try {
                            textFont.drawWrappedText(text.getBytes("UTF-8"), textFont.wrapText(text, 136, 0), 25, 40, 0, -1, 4, false);
                        } catch (UnsupportedEncodingException e) {
                        }
                        int palette = textFont.getPalette();
                        drawBackImage(88, 0);
                        textFont.setPalette(0);
                        textFont.drawString(screenGraphics, formatMoney(currentPayout, true), 88, 6, 1);
                        textFont.setPalette(palette);
                    }
                    panelSprites.setPalette(1);
                    panelSprites.paintFrame(screenGraphics, 1, 88, 138, 0);
                    panelSprites.setPalette(0);
                    if (!choosing) {
                        screenGraphics.setClip(29, 48, 35, 40);
                        contestants[opponent].drawIcon(screenGraphics, 13, 46, 20, true);
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawRect(29, 48, 35, 40);
                        if (step < 4) {
                            drawLabel(contestants[opponent].name, 9, 93);
                            drawLabel(contestants[opponent].occupation, 9, 109);
                            drawLabel(contestants[3].name, 96, 93);
                        }
                        drawFramePanel(screenGraphics, 95, 56, 71, 30, 0);
                        textFont.setPalette(7);
                        textFont.drawString(screenGraphics, "JACKPOT", 130, 64, 1);
                        textFont.setPalette(7);
                        textFont.drawString(screenGraphics, formatMoney(currentPayout, true), 130, 72, 1);
                    }
                    if (choosing) {
                        fillPattern(screenGraphics, 0, 132, 176, 60, 16777215, 45);
                        panelSprites.paintFrame(screenGraphics, 3, 23, 134, 0);
                        panelSprites.paintFrame(screenGraphics, 3, 118, 134, 0);
                        drawIcon(4, 0, 16, 208, true);
                        drawIcon(5, 0, 126, 208, true);
                        drawAnim(screenGraphics, boardSprite, cursorBuffer, chooseFirst ? 28 : 138, 173, 0);
                    } else {
                        panelSprites.paintFrame(screenGraphics, 3, 25, 134, 0);
                        panelSprites.paintFrame(screenGraphics, 3, 139, 134, 0);
                        if (step >= 3) {
                            fillPattern(screenGraphics, 0, 132, 176, 60, 16777215, 45);
                        }
                        if (step < 4) {
                            drawIcon(0, 0, 16, 208, false);
                            drawIcon(0, 0, 126, 208, false);
                        } else {
                            if (opponentChoice) {
                                drawIcon(4, 0, 16, 208, true);
                            } else {
                                drawIcon(5, 0, 16, 208, true);
                            }
                            if (playerChoice) {
                                drawIcon(4, 0, 126, 208, true);
                            } else {
                                drawIcon(5, 0, 126, 208, true);
                            }
                        }
                    }
                    if (!choosing) {
                        drawMessage(-10, 0);
                    }
                    if (step == 1 && !choosing) {
                        drawPrompt(screenGraphics, getText(195), 0);
                    }
                    if (step == -1) {
                        drawLabels(46, 45);
                        return;
                    }
                    drawLabels(46, 47);
                    return;
                } else if (op == 0) {
                    dialogueActive = false;
                    showBar = false;
                    activeIndex = 0;
                    panelMode = 2;
                    step = -1;
                    choosing = true;
                    step = 0;
                    choosing = false;
                    opponentChoice = Formation.randomDecision();
                    contestants[opponent].lineId = 196 + Formation.randomInt(4);
                    messageId = contestants[opponent].lineId;
                    showDealer = true;
                    if (opponentChoice) {
                        setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 1);
                    } else {
                        setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 3);
                    }
                    setAnim(dataA, 5);
                    setAnim(dataB, 4);
                    setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 1);
                    stopSound();
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 25:
                if (op == 1) {
                    // After each reel opens, it slides 20 px a frame to x 15 + index * 30. After
                    // reel 4, track 7 plays and revealIndex becomes -1.
                    if (revealMode && revealActive && revealIndex != -1 && reelSymbols[revealIndex] != -1 && (revealX += 20) > 15 + revealIndex * 30) {
                        revealX = 15 + revealIndex * 30;
                        if (revealIndex < 4) {
                            revealIndex++;
                            revealX = -15;
                        } else {
                            startSound(7, false);
                            revealIndex = -1;
                        }
                    }
                    if (isKeyDown(196640)) {
                        // Message 211 jumps to 213. Past 214, the result screen appears first, and
                        // a later press leaves it.
                        if (messageId == 211) {
                            messageId += 2;
                        } else if (messageId > 212) {
                            messageId++;
                        }
                        if (messageId == 214) {
                            showBar = false;
                        }
                        if (messageId > 214) {
                            // The first time past 214 shows the result screen (revealMode). The
                            // next time goes to ScreenRefs screen 20.
                            if (!revealMode) {
                                endRound();
                                initResultScreen();
                                stopSound();
                                if (bonusWon && finished || !bonusWon && won) {
                                    startSound(3, true);
                                    return;
                                }
                                startSound(4, true);
                                return;
                            }
                            revealMode = false;
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 20;
                            handleState(20, 0);
                            for (int pos = 0; pos < 5; pos++) {
                                ScreenRefs.shownAmounts[pos] = 0;
                            }
                        } else if (messageId == 212) {
                            // A loss (message 212) ends the show: the level mode returns to menu
                            // screen 14, and a single show goes to ScreenRefs 20.
                            endRound();
                            if (bonusWon) {
                                clearKeys();
                                handleState(stateStack[stackTop], 3);
                                stateStack[stackTop] = 14;
                                handleState(14, 0);
                                return;
                            }
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 20;
                            handleState(20, 0);
                            for (int pos = 0; pos < 5; pos++) {
                                ScreenRefs.shownAmounts[pos] = 0;
                            }
                        }
                    }
                    return;
                } else if (op == 2) {
                    // The update may already have left the show for screen 14 or 20; the paint of
                    // that frame then only clears the screen.
                    if (stateStack[stackTop] != 14 && stateStack[stackTop] != 20) {
                        if (revealMode) {
                            renderResults();
                        } else {
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                drawSelection();
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawMessage(10, 0);
                            host.paint(screenGraphics, 88, 114, 0, true);
                        }
                        drawLabels(44, -1);
                        return;
                    }
                    fillColorRect(screenGraphics, 0, 0, 176, 208, 0);
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    activeIndex = 4;
                    panelMode = 0;
                    setAnim(host.poseAnim, 0);
                    if (won) {
                        messageId = 211;
                        startSound(-1, true);
                        showBar = true;
                        return;
                    }
                    messageId = 212;
                    startSound(4, true);
                    showBar = false;
                    return;
                } else if (op == 3) {
                    activeButton = null;
                    return;
                } else {
                    return;
                }
            case 26:
                if (op == 1) {
                    // Fade rises 8 a frame up to 60, then 2 a frame: from 0 that is 8 frames to
                    // 64, then 18 more to 100. At 100 the overlay pops itself, and the interrupted
                    // sub-state resumes with intermission set.
                    if (fadeLevel <= 98) {
                        if (fadeLevel < 60) {
                            fadeLevel += 8;
                        } else {
                            fadeLevel += 2;
                        }
                    } else {
                        intermission = true;
                        popupDismissed = false;
                        resetAnim(fadeBuffer);
                        setAnim(fadeBuffer, 1);
                        setState(historyIds[historyPos], 3);
                        // Pops: the entry becomes -1 and historyPos moves down.
                        historyIds[historyPos--] = -1;
                    }
                    // The title animation starts only past 60.
                    if (!isFlagSet(fadeBuffer) && fadeLevel > 60) {
                        advanceAnim(roundTitles, fadeBuffer, false);
                    }
                    return;
                } else if (op == 2) {
                    fillColorRect(screenGraphics, 0, 0, 176, 208, 0);
                    // Overlay alpha follows fadeLevel; 100 gives 255.
                    drawOverlay(screenGraphics, 0, 0, 176, 208, fadeLevel * 255 / 100 << 24);
                    roundTitles.blendPalette(0, 100);
                    if (fadeLevel > 60) {
                        drawAnim(screenGraphics, roundTitles, fadeBuffer, 88, 20, 0);
                    }
                    if (isFlagSet(fadeBuffer)) {
                        // Title frame for the stage: difficulty - 1.
                        roundTitles.paintFrame(screenGraphics, difficulty - 1, 88, 104, 0);
                    }
                    return;
                } else if (op == 0) {
                    variant = Formation.randomInt(2);
                    stateStart = System.currentTimeMillis();
                    fadeLevel = 0;
                    setAnim(fadeBuffer = new byte[4], 0);
                    stopSound();
                    return;
                } else if (op == 3) {
                    overlayGraphics = null;
                    // At leave, historyPos still points at this fade, so historyPos - 1 is the
                    // sub-state below it. Music 2 restarts unless that sub-state is 23.
                    if (historyIds[historyPos - 1] != 23) {
                        startSound(2, true);
                    }
                    return;
                } else {
                    return;
                }
            case 27:
                if (op == 1) {
                    handleBack(true);
                    return;
                } else if (op == 2) {
                    drawPages();
                    return;
                } else if (op == 0) {
                    splitTextPages(22);
                    return;
                } else if (op == 3) {
                    pages = null;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }
  // screen positions of the 11 slots (rows of 4, 3 and 4)

  private static void drawBackImage(int left, int top) {
    // Draws softKeyBars frame 2 at the top centre.
    softKeyBars.paintFrame(screenGraphics, 2, 88, 0, 0);
  }

  private static void drawTitle(int labelId) {
    int palette = textFont.getPalette();
    textFont.setPalette(7);
    textFont.drawString(screenGraphics, labels[labelId], 88, 6, 1);
    textFont.setPalette(palette);
  }

  /**
   * Caption centred on softKeyBars frame 11.
   */
  private static void drawLabel(String text, int x, int y) {
    softKeyBars.paintFrame(screenGraphics, 11, x, y, 0);
    textFont.setPalette(0);
    textFont.drawString(screenGraphics, text, x
        + softKeyBars.getFrameWidth(11) / 2, y + 2, 1);
  }

  static void drawLabelImage(int labelId) {
    int palette = textFont.getPalette();
    drawBackImage(88, 0);
    textFont.setPalette(0);
    textFont.drawString(screenGraphics, labels[labelId], 88, 6, 1);
    textFont.setPalette(palette);
  }

  /**
   * Stage 1 uses pattern {1, 2, 2, 1, 1} and 2 slots; stage 2 uses {1, 2, 1, 2, 1} and 3 slots.
   * Every slot is undecided again.
   */
  private static void resetSelection() {
    scrollOffset = 0;
    confirmed = false;
    cursorCol = 0;
    cursorRow = 0;
    pattern[0] = 1;
    pattern[1] = 2;
    pattern[2] = 1;
    pattern[3] = 2;
    pattern[4] = 1;
    if (difficulty == 1) {
      defaultValues = contestants[3].roundOneBalls;
      currentValues = contestants[3].roundOneClaims;
      reelCount = 2;
      pattern[2] = 2;
      pattern[3] = 1;
    } else if (difficulty == 2) {
      reelCount = 3;
      defaultValues = contestants[3].roundTwoBalls;
      currentValues = contestants[3].roundTwoClaims;
    }
    for (int i = 0; i < reelCount; i++) {
      swapped[i] = false;
      slotDecided[i] = false;
    }
    // start again from the default values
    for (int i = 0; i < currentValues.length; i++) {
      currentValues[i] = defaultValues[i];
    }
    for (int i = 0; i < filled.length; i++) {
      filled[i] = false;
    }
    slotCursor = 0;
    pickingCard = false;
    transitionFrames = 1;
  }

  /**
   * singleColumn is the narrow list drawn during the intro. Columns are 70 px apart and rows 21 px
   * apart, with five rows visible.
   */
  private static void drawSideBar(boolean singleColumn) {
    int columns = 2;
    if (singleColumn) {
      columns = 1;
      drawNineSlice(screenGraphics, 6, 60, 90, 120, 0, 1);
    } else {
      if (transitionFrames == 0) {
        // draw once on screen and once into the back buffer
        for (int c = 0; c < 2; c++) {
          if (c == 1) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
          }
          drawNineSlice(screenGraphics, 6, 60, 160, 120, 0, 1);
          if (c == 1)
            screenGraphics = savedGraphics;
        }
      }
    }

    textFont.setPalette(0);
    for (int visibleRow = 0; visibleRow < 5; visibleRow++) {
      for (int column = 0; column < columns; column++) {
        int x = 45 + column * 70;
        int y = 76 + visibleRow * 21;
        if (!singleColumn) {
          if (transitionFrames == 0) {
            for (int c = 0; c < 2; c++) {
              if (c == 1) {
                savedGraphics = screenGraphics;
                screenGraphics = backBuffer;
              }
              iconSheet.paintFrame(38, x, y, 0);
              if (c == 1)
                screenGraphics = savedGraphics;
            }
          }
        } else {
          iconSheet.paintFrame(38, x, y, 0);
        }
      }
    }
    if (singleColumn) {
      drawScrollTrack(6, 60, 90, 120);
    } else
      drawScrollTrack(6, 60, 160, 120);
  }

  /**
   * The cursor cell uses frame 39, and taken values use frame 68 and palette 12.
   */
  private static void drawItems(boolean singleColumn) {
    int i = 2;
    if (singleColumn)
      i = 1;
    textFont.setPalette(10);
    for (int visibleRow = 0; visibleRow < 5; visibleRow++) {
      for (int column = 0; column < i; column++) {
        int X = 45 + column * 70;
        int Y = 76 + visibleRow * 21;
        if (!singleColumn) {
          SpriteSheet.setTargetGraphics(screenGraphics);
          if (visibleRow == cursorRow && column == cursorCol) {
            iconSheet.paintFrame(39, X, Y, 0);
          } else if (filled[(visibleRow + scrollOffset) * i
              + column])
            iconSheet.paintFrame(68, X, Y, 0);
        }
        if (singleColumn) {
          if (visibleRow + scrollOffset == 0 && column == 0)
            iconSheet.paintAnimFrame(2, frameCounter2 / 2 % 2,
                X, Y + 2, 0);
        }
        if (!singleColumn && filled[(visibleRow + scrollOffset)
            * i + column]) {
          textFont.setPalette(12);
          textFont.drawString(
              screenGraphics,
              formatCost((byte) Formation.codeRanges[i
                  * (visibleRow + scrollOffset) + column]),
              X,
              Y + 2, 3);
          textFont.setPalette(10);
        } else
          textFont.drawString(
              screenGraphics,
              formatCost((byte) Formation.codeRanges[i
                  * (visibleRow + scrollOffset) + column]),
              X,
              Y + 2, 3);
      }
    }
    // scroll position in percent
    int value = (cursorRow + scrollOffset)
        * 100 / (Formation.codeRanges.length / 2);
    int X;
    int Y;
    if (singleColumn)
      drawScrollThumb(6, 60, 90, 120, value);
    else {
      X = 45 + 70 * cursorCol;
      Y = 76 + 21 * cursorRow;
      advanceAnim(boardSprite, cursorBuffer, true);
      drawAnim(screenGraphics, boardSprite, cursorBuffer, X, Y + 5, 0);
      drawScrollThumb(6, 60, 160, 120, value);
    }
  }

  /**
   * The track runs from y 80 to 160, 9 px left of the box's right edge.
   */
  private static void drawScrollTrack(int left, int top, int boxWidth, int boxHeight) {
    int trackX = boxWidth + 6 - 15;
    screenGraphics.setColor(8145157);
    screenGraphics.fillRect(trackX - 2, 80, 5, 80);

    iconSheet.paintFrame(42, trackX, 80, 0);
    iconSheet.paintFrame(43, trackX, 160, 0);
  }

  private static void drawScrollThumb(int left, int top, int boxWidth, int boxHeight, int percent) {
    int thumbX = boxWidth + 6 - 15;
    // percent 0 to 100 maps to y 80 to 160. With 30 values, row 7 gives 7 * 100 / 15 = 46 and y
    // 116.
    int thumbY = 80 + percent * 80 / 100;
    iconSheet.paintFrame(41, thumbX, thumbY, 0);
  }

  /**
   * True once every swap slot of the stage is decided.
   */
  private static boolean isAllChecked() {
    int slot;

    int slotCount = GameCanvas.difficulty == 1 ? 2 : 3;
    for (slot = 0; slot < slotCount; slot++) {
      if (!slotDecided[slot]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Moves off values that cannot be chosen: first to the other column of the row, then a row in
   * direction, scrolling at the edges. At the top or bottom of the list it turns round.
   */
  private static void moveCursor(int direction) {
    if (filled[2 * (cursorRow + scrollOffset)
        + cursorCol])
      if (!filled[2 * (cursorRow + scrollOffset)
          + (cursorCol + 1) % 2]) {
        cursorCol = (cursorCol + 1) % 2;
      } else {
        cursorRow = cursorRow + direction;
        if (cursorRow < 0) {
          cursorRow = 0;
          scrollOffset--;
          if (scrollOffset < 0) {
            scrollOffset = 0;
            moveCursor(-direction);
            return;
          }
        } else if (cursorRow >= 5) {
          cursorRow = 4;
          scrollOffset++;
          if (scrollOffset > 10) {
            scrollOffset = 10;
            moveCursor(-direction);
            return;
          }
        }
        moveCursor(direction);
      }
  }

  /**
   * After step 3 only the game over menu is drawn.
   */
  private static void drawMainScreen() {
    if (step > 3) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 176, 208);
      drawMenuRows(screenGraphics, 0, 40, 176, 128);
      drawLabels(41, -1);
      return;
    }
    if (transitionFrames > 0) {
      savedGraphics = screenGraphics;
      screenGraphics = backBuffer;
      drawSelection();
      if (step <= 3) {
        fillPattern(screenGraphics, 0, 0, 176, 208, 0, 16777215);
      }
      screenGraphics = savedGraphics;
    }
    screenGraphics.drawImage(background, 0, 0, 0);
    transitionFrames--;
    int valueCount = currentValues.length;
    int gap = (176 - valueCount * 26) / valueCount;
    int startX = (176 - (gap * valueCount + valueCount * 26)) / 2 + (GameCanvas.difficulty == 1 ? 5 : 0);
    for (int reel = 0; reel < valueCount; reel++) {
      int valueIndex = reel;
      // with five reels the middle two are shown swapped
      if (valueCount == 5) {
        if (reel == 2)
          valueIndex = 3;
        else if (reel == 3)
          valueIndex = 2;
      }
      int i = startX + gap * reel + reel * 26;
      if (pattern[reel] != 2 && step < 3) {
        if (step <= 1) {
          drawHighlight(i, 184, 1);
          drawLabelIcon(0,
              GameCanvas.difficulty == 1 ? contestants[3].roundOneBalls[valueIndex]
                  : contestants[3].roundTwoBalls[valueIndex], i, 184, false);
        } else {
          playPendingSound();
          drawHighlight(i, 184, 1);
          drawLabelIcon(1,
              GameCanvas.difficulty == 1 ? contestants[3].roundOneBalls[valueIndex]
                  : contestants[3].roundTwoBalls[valueIndex], i, 184, false);
        }
      } else {
        drawHighlight(i, 196, 1);
        drawLabelIcon(2,
            GameCanvas.difficulty == 1 ? contestants[3].roundOneBalls[valueIndex]
                : contestants[3].roundTwoBalls[valueIndex], i, 196, false);
      }
    }
    if (step >= 3) {
      drawAnim(screenGraphics, coinSprite, coinAnim, 88, 104, 0);
    }
    if (step <= 3) {
      drawMessage(0, 0);
      drawLabels(46, 47);
    }
  }

  /**
   * Shows the eliminated contestant's hand. Steps up to 1 keep the claims closed, step 2 opens
   * them with marks, and steps 3 and 4 show them open with the highlight and the coin.
   */
  private static void drawLevelScreen() {

    if (transitionFrames > 0) {
      savedGraphics = screenGraphics;
      screenGraphics = backBuffer;
      drawSelection();
      fillPattern(screenGraphics, 0, 0, 176, 208, 0, 40);
      screenGraphics = savedGraphics;
    }
    screenGraphics.drawImage(background, 0, 0, 0);
    transitionFrames--;

    int[] ballStates = new int[5];
    int[] ballValues = new int[5];
    int[] aint3 = new int[5];

    int i;
    if (difficulty == 1) {
      i = layoutCompact;
    } else {
      i = layoutWide;
    }

    int firstTurned, lastTurned;
    if (i == layoutCompact) {
      firstTurned = 0;
      lastTurned = 3;
      Formation.costCount = 3;
    } else {
      firstTurned = 2;
      lastTurned = 4;
    }
    for (int k = 0; k < 5; k++) {
      ballStates[k] = 2;
    }
    // aint3: 1 where the value is back at its saved one, 0 where not, 3 for fixed slots
    if (i == layoutCompact) {
      ballValues[0] = contestants[eliminatedPlayer].roundOneBalls[0];
      ballValues[1] = contestants[eliminatedPlayer].roundOneBalls[1];
      ballValues[2] = contestants[eliminatedPlayer].roundOneBalls[2];
      ballValues[3] = contestants[eliminatedPlayer].roundOneBalls[3];
      aint3[1] = 3;
      aint3[2] = 3;
      if (contestants[eliminatedPlayer].roundOneBalls[0] == contestants[eliminatedPlayer].roundOneClaims[0])
        aint3[0] = 1;
      else
        aint3[0] = 0;

      if (contestants[eliminatedPlayer].roundOneBalls[3] == contestants[eliminatedPlayer].roundOneClaims[3])
        aint3[3] = 1;
      else
        aint3[3] = 0;
    } else {
      ballValues[0] = contestants[eliminatedPlayer].roundTwoBalls[1];
      ballValues[1] = contestants[eliminatedPlayer].roundTwoBalls[2];
      ballValues[2] = contestants[eliminatedPlayer].roundTwoBalls[0];
      ballValues[3] = contestants[eliminatedPlayer].roundTwoBalls[3];
      ballValues[4] = contestants[eliminatedPlayer].roundTwoBalls[4];
      aint3[0] = 3;
      aint3[1] = 3;
      if (contestants[eliminatedPlayer].roundTwoBalls[0] == contestants[eliminatedPlayer].roundTwoClaims[0])
        aint3[2] = 1;
      else
        aint3[2] = 0;
      if (contestants[eliminatedPlayer].roundTwoBalls[3] == contestants[eliminatedPlayer].roundTwoClaims[3])
        aint3[3] = 1;
      else
        aint3[3] = 0;
      if (contestants[eliminatedPlayer].roundTwoBalls[4] == contestants[eliminatedPlayer].roundTwoClaims[4])
        aint3[4] = 1;
      else
        aint3[4] = 0;
    }
    switch (step) {
      case -1:
      case 0:
      case 1: {
        ballStates[firstTurned] = 0;
        ballStates[3] = 0;
        ballStates[lastTurned] = 0;
        startMarkAnims();
        drawCard(eliminatedPlayer, 0, 84, false, null,
            i, ballStates, ballValues,
            null);
        break;
      }
      case 2: {
        ballStates[firstTurned] = 1;
        ballStates[3] = 1;
        ballStates[lastTurned] = 1;
        advanceMarkAnims();
        drawCard(eliminatedPlayer, 0, 84, false, null,
            i, ballStates, ballValues,
            aint3);
        break;
      }
      case 3:
      case 4: {
        ballStates[firstTurned] = 2;
        ballStates[3] = 2;
        ballStates[lastTurned] = 2;
        isFinished = true;

        drawCard(eliminatedPlayer, 0, 84, false, null,
            i
                | flagHighlight,
            ballStates, ballValues,
            aint3);

        fillPattern(screenGraphics, highlightX, highlightY, highlightW, highlightH, 0,
            16777215);

        drawAnim(screenGraphics, coinSprite, coinAnim, 88, 104, 0);
        break;
      }
      default:
        break;
    }

    drawMessage(0, 0);
    drawLabels(46, 47);
  }

  /**
   * Collects the two contestants among 0 to 2 other than the eliminated one.
   */
  private static void collectOtherLevels() {
    int count = 0;
    for (int level = 0; level < 3; level++) {
      if (eliminatedPlayer != level) {
        otherLevels[count] = level;
        count++;
      }
    }
  }

  /**
   * 0 and 1 when the opponent is picking, 2 and 3 for the player; the even values mean the cell
   * held a value.
   */
  private static void updateSlotState() {
    if (!canSpin) {
      if (cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex] >= 0) {
        slotState = 0;
        return;
      }
      slotState = 1;
      return;
    }
    if (cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex] >= 0) {
      slotState = 2;
      return;
    }
    slotState = 3;
  }

  // tries up to ten random slots for a free one
  private static void pickFreeSlot() {
    int tries = 0;
    do {
      pickRow = Formation.randomInt(cellLocked.length);
      pickCol = Formation.randomInt(cellLocked[pickRow].length);
      if (!cellLocked[pickRow][pickCol]) {
        resetAnim(freeCellAnim);
        setAnim(freeCellAnim, 18);
        tries = 10;
      } else {
        tries++;
      }
    } while (tries < 10);
  }

  /**
   * The ball starts 20 px left of and 25 px below the cell. While canSpin is set it flies to (74,
   * 208). Otherwise it flies to the reel slot at x 3 + pickCount * 34, raised 10 px for reels 1
   * and 3 and 16 px for reel 2. Ten blink frames come first.
   */
  private static void startBallMove() {
    blinkIndex = rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex;
    curX = reelStopX[blinkIndex] - 20;
    curY = reelStopY[blinkIndex] + 25;
    if (canSpin) {
      destX = 74;
      destY = 208;
    } else {
      int offset = 0;
      int column;
      if ((column = pickCount) != 1 && column != 3) {
        if (column == 2) {
          offset = 16;
        }
      } else {
        offset = 10;
      }
      destX = 3 + column * 34;
      destY = 182 - offset;
    }
    animSteps = 10;
  }

  private static boolean isAtTarget() {
    if (curX == destX && curY == destY) {
      return true;
    }
    return false;
  }

  /**
   * Kind 0 follows a board pick. On the player's side an empty cell gives 8 and a value of 40000
   * or more gives 6; on the other side an empty cell gives 6 and 20000 or more gives 8. Kind 1
   * plays 13 unless the contestant's claims all match. Kind 2 plays 7 when a fixed ball is worth
   * 20000 or more.
   */
  private static void scheduleSound(int kind, int level) {
    pendingEvent = -1;
    eventDelay = 0;
    switch (kind) {
      case 0: {
        byte content = cellCodes[rowIndex * 3 + (rowIndex > 0 ? 1 : 0) + columnIndex];
        if (canSpin) {
          if (content < 0) {
            pendingEvent = 8;
            return;
          }
          if (Formation.thresholds[content] >= 40000) {
            pendingEvent = 6;
            return;
          }
          pendingEvent = -1;
          eventDelay = 12;
          return;
        }
        if (content < 0) {
          pendingEvent = 6;
          return;
        }
        if (Formation.thresholds[content] >= 20000) {
          pendingEvent = 8;
          return;
        }
        break;
      }
      case 1:
        eventDelay = 8;
        if (difficulty == 1) {
          if (contestants[level].roundOneBalls[0] == contestants[level].roundOneClaims[0]
              && contestants[level].roundOneBalls[3] == contestants[level].roundOneClaims[3]) {
            break;
          }
          pendingEvent = 13;
          return;
        }
        if (contestants[level].roundTwoBalls[0] == contestants[level].roundTwoClaims[0]
            && contestants[level].roundTwoBalls[3] == contestants[level].roundTwoClaims[3]
            && contestants[level].roundTwoBalls[4] == contestants[level].roundTwoClaims[4]) {
          break;
        }
        pendingEvent = 13;
        return;
      case 2:
        eventDelay = 8;
        if (difficulty == 1) {
          if (contestants[level].roundOneBalls[1] >= 0 && contestants[level].roundOneBalls[2] >= 0
              && (Formation.thresholds[contestants[level].roundOneBalls[1]] >= 20000
                  || Formation.thresholds[contestants[level].roundOneBalls[2]] >= 20000)) {
            pendingEvent = 7;
          }
        } else if (contestants[level].roundTwoBalls[1] >= 0 && contestants[level].roundTwoBalls[2] >= 0
            && (Formation.thresholds[contestants[level].roundTwoBalls[1]] >= 20000
                || Formation.thresholds[contestants[level].roundTwoBalls[2]] >= 20000)) {
          pendingEvent = 7;
        }
        eventDelay = 10;
        break;
      default:
        break;
    }
  }

  // shows the scheduled event once its delay has run out
  private static void playPendingSound() {
    if (pendingEvent >= 0 && --eventDelay <= 0) {
      startSound(pendingEvent, false);
      pendingEvent = -1;
    }
  }

// This part of the game canvas class covers the frame rendering, the reel and cell
// movement, the payout and the reset and fade logic.

    private static int center;
    private static int size;

    
    /**
     * Board paint. The static layer holds the title, the opponent's name, the reel slots and the
     * bin. Drawn over it each frame are the portrait, the turn reaction, the result panel, the
     * jackpot, the reels, the free cells, the flying ball and the band.
     */
    private static void renderFrame() {
                if (transitionFrames > 0) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;

                    drawSelection();

                    if (!GameCanvas.demoMode) {
                        if (panelMode == 2) {
                            textFont.setPalette(7);
                            textFont.drawString(screenGraphics, labels[65], 88, 6, 1);
                        }
                        else {
                            textFont.setPalette(7);
                            textFont.drawString(screenGraphics, labels[61], 88, 6, 1);
                        }
                    }

                    textFont.setPalette(7);
                    textFont.drawString(screenGraphics, contestants[opponent].name, 20, 6, 1);

                    if (!GameCanvas.demoMode) {
                        if (panelMode != 2) {
                            textFont.drawString(screenGraphics, "PLEASE WAIT...", 136, 65, 1);
                            boardSprite.paintFrame(screenGraphics, 5, 131, 80, 0);
                        }
                    }

                    for (int slot = 0; slot < 5; ++slot) {
                        int lift = 0;
                        if (slot == 1 || slot == 3) {
                            lift = 10;
                        }
                        else if (slot == 2) {
                            lift = 16;
                        }
                        
                        // Reel slots are raised 10 px for reels 1 and 3 and 16 px for reel 2, plus
                        // GameData.reelOffsets.
                        drawSlot(3 + slot * 2, 0, 3 + slot * 34, 160 - lift + GameData.reelOffsets[slot], panelMode);
                    }

                    panelSprites.paintFrame(screenGraphics, 2, 88, 138, 0);

                    screenGraphics = savedGraphics;
                }

                screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);

                --transitionFrames;

                screenGraphics.setClip(2, 16, 35, 40);
                contestants[opponent].drawIcon(screenGraphics, -14, 14, 20, true);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-1);
                screenGraphics.drawRect(2, 16, 35, 40);

                int payoutPrev = currentPayout;

                if (!GameCanvas.bonusAwarded) {
                    // After the ball lands and a pick is still being shown, 8 frames pass, then
                    // the opponent reacts by slotState. 0 gives messages 187 to 189, 1 gives 184
                    // to 186, 2 gives 181 to 183 and 3 gives 178 to 180.
                    if (isAtTarget() && animPhase <= 8) {
                        if (lastSpinState != isFullMode) {
                            ++animPhase;
                            if (animPhase > 8) {
                                transitionFrames = 0;
                                if (slotState == 0) {
                                    setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 4);
                                    messageId = 183 + 4 + Formation.randomInt(3);
                                }
                                else if (slotState == 1) {
                                    setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6);
                                    messageId = 180 + 4 + Formation.randomInt(3);
                                }
                                else if (slotState == 2) {
                                    setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6);
                                    messageId = 177 + 4 + Formation.randomInt(3);
                                }
                                else {
                                    setAnim(contestants[opponent].poseAnim, contestants[opponent].frameIndices[0] * 6 + 4);
                                    messageId = 174 + 4 + Formation.randomInt(3);
                                }
                                cachedIndex = -1;
                                updatePayoutTotal();

                                if (!GameCanvas.canSpin && GameCanvas.isFullMode && panelMode == 2) {
                                    GameCanvas.showResultPanel = false;
                                }
                            }
                        }
                    }
                }

                if (lastSpinState == isFullMode) {
                    playPendingSound();
                }

                // From 9 to 18 the turn settles: at 18 the palette, panel and lastSpinState update
                // and input reopens. After a reset, the count from 18 to 48 shows the band
                // instead.
                if (animPhase > 8) {
                    ++animPhase;
                    if (animPhase == 18) {
                        setAnim(GameCanvas.resultBuffer, isFullMode ? 4 : 5);

                        lastSpinState = isFullMode;
                        transitionFrames = 0;
                        if (GameCanvas.isFullMode) {
                            if (GameCanvas.canSpin) {
                                if (panelMode != 2) {
                                    ++transitionFrames;
                                    panelMode = 2;
                                }
                            }
                            else {
                                if (GameCanvas.reelSymbols[4] == -1 && GameCanvas.panelMode != 3) {
                                    ++transitionFrames;
                                    panelMode = 3;
                                }
                            }

                            if (panelMode == 2) {
                                showResultPanel = true;
                            }
                            
                        }

                        if (!GameCanvas.demoMode) {
                            readyForInput = true;
                        }
                        animPhase = 0;
                    }
                    else if (animPhase == 48) {
                        GameCanvas.readyForInput = true;
                        animPhase = 0;
                    }
                }

                if (!GameCanvas.demoMode && showResultPanel) {
                    if (transitionFrames == 0) {
                        for (int pass = 0; pass < 2; ++pass) {
                            if (pass == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = GameCanvas.backBuffer;
                            }

                            // Result panel text 172 or 173, chosen by lastSpinState.
                            frameSprites.paintFrame(screenGraphics, lastSpinState ? 23 : 24, 136, 70, 0);

                            textFont.setPalette(6);
                            textFont.drawString(screenGraphics, itemLabels[lastSpinState ? 172 : 173], 136, 65, 1);

                            if (pass == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }

                    advanceAnim(frameSprites, GameCanvas.resultBuffer, true);

                    drawAnim(screenGraphics, frameSprites, GameCanvas.resultBuffer, 136, 70, 0);
                }

                if (transitionFrames == 0 || payoutPrev != currentPayout) {
                    if (transitionFrames == 0) {
                        for (int buffer = 0; buffer < 2; ++buffer) {
                            if (buffer == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }

                            frameSprites.paintFrame(screenGraphics, 26, 48, 68, 3);

                            textFont.setPalette(7);

                            textFont.drawString(screenGraphics, "JACKPOT", 20, 63, 1);

                            textFont.setPalette(0);
                            jackpotFont.setPalette(1);

                            // formatMoney puts a space after "$" for this one call.
                            jackpotShown = true;
                            jackpotFont.drawString(screenGraphics, formatMoney(currentPayout, true), 44, 62, 4);

                            jackpotFont.setPalette(0);

                            if (buffer == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                }

                // While the player is to keep a pick, the next reel slot cycles palettes.
                if (!lastSpinState && !GameCanvas.isFullMode && GameCanvas.canSpin) {
                    if (!GameCanvas.demoMode) {
                        if (GameCanvas.readyForInput) {
                            if (frameCounter2 % 2 == 0) {
                                if (++cycleIndex >= cycleTable.length) cycleIndex = 0;
                            }
                            int slotPalette = cycleTable[cycleIndex];
                            if (slotPalette < 0) slotPalette = panelMode;

                            for (int pick = 0; pick < 5; ++pick) {
                                if (pickCount == pick) {
                                    int pickLift = 0;
                                    if (pick == 1 || pick == 3) {
                                        pickLift = 10;
                                    }
                                    else if (pick == 2) {
                                        pickLift = 16;
                                    }

                                    drawSlot(3 + pick * 2, 0, 3 + pick * 34, 160 - pickLift + GameData.reelOffsets[pick], slotPalette);
                                }
                            }
                        }
                    }
                }

                // Pulsing bin prompt on the player's turn.
                if (panelMode == 2 && !GameCanvas.demoMode && GameCanvas.isFullMode && lastSpinState && GameCanvas.readyForInput) {
                    int pulsePalette = 2 + (3 - Math.abs(frameCounter2 / 2 % 6 - 3));
                    panelSprites.setPalette(pulsePalette);
                    panelSprites.paintFrame(screenGraphics, 16, 88, 138, 0);

                    panelSprites.setPalette(0);
                }


                for (int reel = 0; reel < 5; ++reel) {
                    int lift = 0;
                    if (reel == 1 || reel == 3) {
                        lift = 8;
                    }
                    else if (reel == 2) {
                        lift = 14;
                    }

                    if (GameCanvas.reelSymbols[reel] != -1) {
                        // The reel being kept shows its opening once the ball has landed. When it
                        // finishes, the press is consumed and heldReel is cleared.
                        if (isFullMode && heldReel == reel) {
                            if (isAtTarget()) {
                                drawLabelIcon(1, GameCanvas.reelSymbols[reel], 5 + reel * 34, 160 - lift + 4 + GameData.reelOffsets[reel], false);
                                if (GameCanvas.reelSymbols[reel] == -2) {
                                    if (isFlagSet(GameCanvas.dataB)) {
                                        GameCanvas.pressConsumed = true;
                                        GameCanvas.heldReel = -1;
                                    }
                                }
                                else {
                                    if (isFlagSet(GameCanvas.dataA)) {
                                        GameCanvas.pressConsumed = true;
                                        GameCanvas.heldReel = -1;
                                    }
                                }

                                // When the fifth reel finishes opening, the last cell is locked
                                // and the turn settles once.
                                if (reel == 4 && !bonusAwarded) {
                                    if (pressConsumed) {
                                        bonusAwarded = true;

                                        GameCanvas.cellLocked[GameCanvas.rowIndex][GameCanvas.columnIndex] = true;
                                        updateSlotState();
                                        isFullMode = !isFullMode;
                                        pressConsumed = false;
                                    }
                                }
                            }
                            
                        }
                        else {
                                drawLabelIcon(2, GameCanvas.reelSymbols[reel], 5 + reel * 34, 160 - lift + 4 + GameData.reelOffsets[reel], false);
                        }

                    }
                }


                // Free cells are drawn as closed balls.
                for (int boardRow = 0; boardRow < cellLocked.length; ++boardRow) {
                    for (int column = 0; column < GameCanvas.cellLocked[boardRow].length; ++column) {
                        if (!GameCanvas.cellLocked[boardRow][column]) {
                            int cell;
                            cell = boardRow * 3 + (boardRow > 0 ? 1 : 0) + column;
                            
                            panelSprites.paintFrame(screenGraphics, 0, GameCanvas.reelStopX[cell], GameCanvas.reelStopY[cell], 0);
                        }
                    }
                }

                // A sparkle runs on a random free cell, and a new cell is picked when it ends.
                if (!isFlagSet(freeCellAnim)) {
                    int cell = pickRow * 3 + (pickRow > 0 ? 1 : 0) + pickCol;
                    advanceAnim(ballSprites, freeCellAnim, false);
                    drawAnim(screenGraphics, ballSprites, freeCellAnim, GameCanvas.reelStopX[cell], GameCanvas.reelStopY[cell], 3);
                }
                else {
                    pickFreeSlot();
                }

                // Bin animation for the ball just binned.
                if (!GameCanvas.isFullMode && pendingReelStop != -3 && pressConsumed) {
                    advanceAnim(panelSprites, buttonBuffer, false);
                    drawAnim(screenGraphics, panelSprites, buttonBuffer, 88, 138, 0);

                    if (pendingReelStop == -2) {
                        if (isFlagSet(buttonBuffer)) {
                            pendingReelStop = -3;
                        }
                    }
                    else {
                        if (isFlagSet(buttonBuffer)) {
                            pendingReelStop = -3;
                        }
                    }
                }

                if (GameCanvas.bonusPending) {
                    drawLabels(44, 47);
                }
                else {
                    drawLabels(-1, 47);
                }

                int cell = GameCanvas.rowIndex * 3 + (GameCanvas.rowIndex > 0 ? 1 : 0) + GameCanvas.columnIndex;

                int cellX = GameCanvas.reelStopX[cell];
                int cellY = GameCanvas.reelStopY[cell];

                // The cursor glides 25 px a frame across and 10 px down or up.
                if (GameCanvas.targetX == 0) {
                    GameCanvas.targetX = cellX;
                }
                if (GameCanvas.targetX > cellX) {
                    GameCanvas.targetX -= 25;
                    if (GameCanvas.targetX < cellX) GameCanvas.targetX = cellX;
                    resetAnim(GameCanvas.cursorBuffer);
                }
                else if (GameCanvas.targetX < cellX) {
                    GameCanvas.targetX += 25;
                    if (GameCanvas.targetX > cellX) GameCanvas.targetX = cellX;
                    resetAnim(GameCanvas.cursorBuffer);
                }
                if (GameCanvas.targetY == 0) {
                    GameCanvas.targetY = cellY;
                }
                if (GameCanvas.targetY > cellY) {
                    GameCanvas.targetY -= 10;
                    if (GameCanvas.targetY < cellY) GameCanvas.targetY = cellY;
                    resetAnim(GameCanvas.cursorBuffer);
                }
                else if (GameCanvas.targetY < cellY) {
                    GameCanvas.targetY += 10;
                    if (GameCanvas.targetY > cellY) GameCanvas.targetY = cellY;
                    resetAnim(GameCanvas.cursorBuffer);
                }

                if (!GameCanvas.demoMode) {
                    if (GameCanvas.canSpin) {
                        if (readyForInput) {
                            drawAnim(screenGraphics, boardSprite, GameCanvas.cursorBuffer, GameCanvas.targetX, GameCanvas.targetY + 5, 0);
                        }
                    }
                }

                // The binned ball opens at the bin once it arrives. In demoMode its end sets
                // message 219 and bonusPending.
                if (!GameCanvas.isFullMode) {
                    if (GameCanvas.pendingReelStop != -3) {
                        if (!GameCanvas.pressConsumed) {
                            if (isAtTarget()) {
                                screenGraphics.setClip(68, 118, 40, 90);

                                drawIcon(1, GameCanvas.pendingReelStop, 74, 208, false);

                                screenGraphics.setClip(0, 0, 176, 208);

                                if (GameCanvas.pendingReelStop == -2) {
                                    if (isFlagSet(GameCanvas.dataB)) {
                                        GameCanvas.pressConsumed = true;

                                        if (GameCanvas.demoMode) {
                                            GameCanvas.messageId = 183 + 4 + 32;
                                            GameCanvas.bonusPending = true;
                                        }
                                    }
                                }
                                else {
                                    if (isFlagSet(GameCanvas.dataA)) {
                                        GameCanvas.pressConsumed = true;

                                        if (GameCanvas.demoMode) {
                                            GameCanvas.messageId = 183 + 4 + 32;
                                            GameCanvas.bonusPending = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                int dx = GameCanvas.destX - GameCanvas.curX;
                int dy = GameCanvas.destY - GameCanvas.curY;

                // Approximate distance between the current and the destination point
                int ax = Math.abs(dx);
                int ay = Math.abs(dy);
                int distance = Math.min(ax, ay);
                // Estimates sqrt(dx * dx + dy * dy) without multiplying, as max + min - min/2 -
                // min/4 + min/16. Example: dx 30, dy 40 gives 70 - 15 - 7 + 1 = 49, against an
                // exact 50.
                distance = ax + ay - (distance >> 1) - (distance >> 2) + (distance >> 4);

                if (distance != 0) {
                    if (animSteps > 0) {
                        --animSteps;

                        panelSprites.paintFrame(screenGraphics, 0, GameCanvas.reelStopX[blinkIndex], GameCanvas.reelStopY[blinkIndex], 0);

                        // The picked cell shows a green ring on alternate pairs of frames during
                        // the ten blink steps.
                        if (animSteps / 2 % 2 == 0) {
                            screenGraphics.setColor(0x00FF00);
                            screenGraphics.drawArc(GameCanvas.reelStopX[blinkIndex] - 26 / 2, GameCanvas.reelStopY[blinkIndex] - 26 / 2 + 1, 26, 26, 0, 360);
                        }
                    }
                    else {
                        if (distance <= dragThreshold) {
                            curX = GameCanvas.destX;
                            curY = GameCanvas.destY;
                        }
                        else {
                            // Example: dx 30, dy 40 and distance 49 move 13 * 30 / 49 = 7 px
                            // across and 13 * 40 / 49 = 10 px down.
                            curX += dragThreshold * dx / distance;
                            curY += dragThreshold * dy / distance;
                        }

                        drawIcon(0, GameCanvas.pendingReelStop, GameCanvas.curX, GameCanvas.curY, false);
                    }
                }

                // Band height ramps up over frames 19 to 22, holds, and ramps down over 44 to 47.
                // At full height it shows text 300 and the projected payout.
                if (GameCanvas.animPhase > 18 && GameCanvas.animPhase < 48) {
                        int bandPercent = 100;
                        if (GameCanvas.animPhase < 18 + 5) {
                            bandPercent = bandPercent * (GameCanvas.animPhase - 18) / 5;
                        }
                        else if (GameCanvas.animPhase > 48 - 5) {
                            bandPercent = bandPercent * (48 - GameCanvas.animPhase) / 5;
                        }

                        screenGraphics.setClip(0, 0, 176, 208);

                        int y;

                        y = 104;

                        int h = 50 * bandPercent / 100;
                        fillPattern(screenGraphics, 0, y - h / 2, 176, h, 0, 100);

                        if (bandPercent == 100) {
                            // Sets the contestant for ##E in text 300: the player (3) on the
                            // player's turn, else the opponent.
                            if (GameCanvas.canSpin) {
                                eliminatedPlayer = 3;
                            }
                            else {
                                eliminatedPlayer = opponent;
                            }

                            
                                textFont.setPalette(7);
                                String heading = getText(300);
                                textFont.drawString(screenGraphics, heading, 88, 97, Graphics.VCENTER | Graphics.HCENTER);

                                String payoutText = "^2" + formatMoney(calculatePayout(), true);
                                textFont.drawString(screenGraphics, payoutText, 88, 97 + 14, Graphics.VCENTER | Graphics.HCENTER);
                        }
                }
                else {
                        showDealer = false;

                        // Otherwise the message is drawn in a box narrowed by 38 px.
                        drawMessage(0, 38);
                }

    }

    /**
     * Wraps vertically, clamps the column to the new row's length, and steps along the row when
     * the landing cell is locked.
     */
    private static void moveRow(int n) {
        if (rowIndex + n > cellLocked.length - 1) rowIndex = 0;
        else if (rowIndex + n < 0) rowIndex = cellLocked.length - 1;
        else rowIndex += n;

        if (GameCanvas.columnIndex > cellLocked[GameCanvas.rowIndex].length - 1) GameCanvas.columnIndex = GameCanvas.cellLocked[GameCanvas.rowIndex].length - 1;
        // Leaving row 1 from its right-hand cell lands on the last cell of the new row.
        if (GameCanvas.prevRow == 1 && GameCanvas.columnIndex > 1) GameCanvas.columnIndex = GameCanvas.cellLocked[GameCanvas.rowIndex].length - 1;

        GameCanvas.prevColumn = GameCanvas.columnIndex;
        GameCanvas.prevRow = GameCanvas.rowIndex;

        if (GameCanvas.cellLocked[GameCanvas.rowIndex][GameCanvas.columnIndex]) moveColumn(n, false);
    }
    

    private static int calculatePayout() {
        // Projected total for the turn band. Known reels add their threshold value, and empty
        // reels take the largest values still on unlocked cells. Each -2 divides everything summed
        // before it by 10, so its position matters: {20000, -2, 5000} gives 2000 + 5000 = 7000.
        int payout = 0;
        int i, j, k, code;

        int lastKnown = -1;
        
        for (k = 0; k < 5; ++k) {
            rankBuffer[k] = 0;
        }

        for (k = 0; k < 5; ++k) {
            if (reelSymbols[k] == -2) {
                rankBuffer[k] = -2;
                lastKnown = k;
            }
            else if (reelSymbols[k] == -1) {
                // Fill an empty reel with the best values still available on the board
                for (i = 0; i < cellLocked.length; ++i) {
                    for (j = 0; j < cellLocked[i].length; ++j) {
                        if (!cellLocked[i][j]) {
                            code = cellCodes[i * 3 + (i > 0 ? 1 : 0) + j];
                            if (code >= 0) {
                                for (int pos = lastKnown + 1; pos <= k; ++pos) {
                                    if (rankBuffer[pos] == Formation.thresholds[code]) {
                                        break;
                                    }
                                    else {
                                        if (rankBuffer[pos] < Formation.thresholds[code]) {
                                            for (int shift = pos; shift < k; ++shift) {
                                                rankBuffer[shift + 1] = rankBuffer[shift];
                                            }
                                            rankBuffer[pos] = Formation.thresholds[code];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else {
                rankBuffer[k] = Formation.thresholds[reelSymbols[k]];
                lastKnown = k;
            }
        }
         
        for (int rank = 0; rank < 5; ++rank) {
            if (rankBuffer[rank] == -2) {
                payout /= 10;
            }
            else if (rankBuffer[rank] == -1) ;
            else payout += rankBuffer[rank];
        }

        return payout;
    }

    /**
     * Wraps horizontally and passes over locked cells. Landing on a locked cell in the starting
     * column moves to another row instead.
     */
    private static void moveColumn(int dx, boolean skip) {
        if (columnIndex + dx > cellLocked[rowIndex].length - 1) columnIndex = 0;
        else if (columnIndex + dx < 0) columnIndex = cellLocked[rowIndex].length - 1;
        else columnIndex += dx;

        if (cellLocked[rowIndex][columnIndex] && !skip) moveColumn(dx, true);
        else if (cellLocked[rowIndex][columnIndex] && skip && prevColumn != columnIndex) moveColumn(dx, true);
        else if (cellLocked[rowIndex][columnIndex] && skip && prevColumn == columnIndex) moveRow(dx);
    }

    /**
     * Sets up a new board: empty reels, all cells free, and the two hands dealt over the cells.
     */
    private static void resetGame() {
        int i, j, k;

        demoMode = false;
        bonusPending = false;

        rowIndex = 1;
        columnIndex = 1;
        pickCount = 0;

        setAnim(cursorBuffer, 0);
        setAnim(pointerAnim, 1);

        reelSymbols = new byte[5];
        for (k = 0; k < 5; ++k) reelSymbols[k] = -1;

        byte dealt[] = new byte[10];

        cellCodes = new byte[11];
        for (i = 0; i < 11; ++i) cellCodes[i] = -1;

        for (i = 0; i < cellLocked.length; ++i) {
            for (j = 0; j < cellLocked[i].length; ++j) {
                cellLocked[i][j] = false;
            }
        }

        int next = 0;
        // The opponent is the first contestant still in the game, searching from index 0.
        do {
            opponent = next;
            next++;
        } while (!contestants[opponent].inGame);

        int count = 0;
        // Interleaves the opponent's five roundTwoBalls with the player's five, ten values in all.
        for (int reel = 0; reel < 5; ++reel) {
            dealt[count++] =  contestants[opponent].roundTwoBalls[reel];
            dealt[count++] =  contestants[3].roundTwoBalls[reel];
        }

        i = 0;
        // Scatters the ten dealt values over random cells that are still -1. Eleven cells hold ten
        // values, so at least one cell stays at -1; the next loop turns the first such cell into
        // -2.
        do {
            int n = Formation.randomInt(11);
            if (cellCodes[n] == -1) cellCodes[n] = dealt[i++];
        } while (i <= 9);
        for (i = 0; i <= 10; ++i) {
            if (cellCodes[i] == -1) {
                cellCodes[i] = -2;
                break;
            }
        }


        // The board starts on the player's first pick, with the band phase at 18 and input closed
        // until the band ends.
        dialogueActive = true;
        canSpin = true;
        isFullMode = true;
        pendingEvent = -1;
        showResultPanel = true;
        animPhase = 18;
        readyForInput = false;

        lastSpinState = canSpin;

        bonusAwarded = false;
    }

    private static void updatePayoutTotal() {
        int payout = 0;

        // Same summing as calculatePayout, but only over filled reels: {10000, -2, 30000, -1, -1}
        // gives 10000 / 10 + 30000 = 31000.
        for (int n = 0; n < 5; ++n) {
            if (reelSymbols[n] == -2) {
                payout /= 10;
            }
            else if (reelSymbols[n] == -1) ;
            else {
                payout += Formation.thresholds[reelSymbols[n]];
            }
        }

        // Update total.
        currentPayout = payout;
        // Once all reels are filled, 50000 or more schedules track 8 at once, and the winnings are
        // at least 1.
        if (GameCanvas.demoMode) {
            if (currentPayout >= 50000) {
                pendingEvent = 8;
                eventDelay = 0;
            }
            if (currentPayout <= 0) currentPayout = 1;
            firstAmount = currentPayout;
        }
    }

    /**
     * Fades the title overlay out by 20 a step; below 20 it is marked dismissed.
     */
    private static void updateIntermission() {
        if (fadeLevel >= 20 && !GameCanvas.popupDismissed) {
            fadeLevel -= 20;
        }
        else {
            GameCanvas.popupDismissed = true;
        }

        if (!isFlagSet(GameCanvas.fadeBuffer)) advanceAnim(GameCanvas.roundTitles, GameCanvas.fadeBuffer, false);
    }

    /**
     * Alpha is 255 * fadeLevel / 100; e.g. 60 gives 153.
     */
    private static void drawIntermission() {
        int argb = 0x00000000;
        int alpha = 255 * fadeLevel / 100;
        argb |= alpha << 24;
        drawOverlay(screenGraphics, 0, 0, 176, 208, argb);
    }

    /**
     * Per-level numbers start at hints entry 71, four per level: entries 0 to 2 are the three
     * characters and entry 3 the target amount. Level 2's target is hints[82]. A non-numeric entry
     * makes parseInt throw.
     */
    static int lookupStringInt(int level, int entry) {
        return Integer.parseInt(hints[71 + level * 4 + entry]);
    }

    /**
     * Characters 0 to 7 use the first body and head sheets, and 8 to 15 the second. Names come
     * from hints 7 to 22 or 23 to 38, occupations from hints 39 + id, and bluff chances from hints
     * 55 + id.
     */
    private static void setupCharacter(int slot, int contestant) {
        int sameGroupSlot = -1;
        if (slot == 0) {
            if (randomSeed == 0) {
                randomSeed = Formation.randomInt(16);
            }
            else {
                randomSeed += 2;
            }
        }

        for (int j = 0; j < slot; ++j) {
            if (contestants[j].characterId / 8 == contestant / 8) {
                sameGroupSlot = j;
                break;
            }
        }

        int titleOffset = 0;
        if (contestant >= 8) {
            contestants[slot].bodySprite = secondBodies;
            contestants[slot].headSprite = secondHeads;
            titleOffset = 16;
        }
        else {
            contestants[slot].bodySprite = firstBodies;
            contestants[slot].headSprite = firstHeads;
            titleOffset = 0;
        }

        // Pick a title that no other character uses yet
        int taken;
        // Draws random names until one differs from the earlier slots and from the player.
        do {
            contestants[slot].name = hints[7 + titleOffset + Formation.randomInt(16)];
            taken = 0;
            for (int other = 0; other < slot; ++other) {
                if (contestants[slot].name.equals(contestants[other].name)) taken = 1;
            }
            if (contestants[slot].name.equals(contestants[3].name)) taken = 1;
        } while (taken != 0);
        contestants[slot].characterId = contestant;
        contestants[slot].occupation = hints[39 + contestant];

        contestants[slot].bluffChance = Integer.parseInt(hints[55 + contestant]);

        contestants[slot].bluffMargin = 10;
        contestants[slot].focusIndex = 0;

        int n3 = contestant % 8;

        int nX;
        if (sameGroupSlot != -1) {
            nX = contestants[sameGroupSlot].frameIndices[0];
            // A second character from the same half takes its partner's frame index with the
            // lowest bit flipped (4 and 5 swap), and the next head palette.
            nX = (nX / 2 << 1) + (nX + 1) % 2;

            contestants[slot].frameIndices[0] = nX;
            contestants[slot].frameIndices[1] = nX;

            contestants[slot].headPalette = (contestants[sameGroupSlot].headPalette + 1) % 6;
        }
        else {
            // Without a partner, the index comes from randomSeed.
            n3 = randomSeed % 8;

            contestants[slot].frameIndices[0] = n3;
            contestants[slot].frameIndices[1] = n3;

            contestants[slot].headPalette = Formation.randomInt(6);
        }

    
        contestants[slot].frameOffsets[2] = n3;

        nX = Formation.randomInt(5);
        contestants[slot].frameIndices[3] = nX;

        int frameOffset = Formation.randomInt(4);
         
        contestants[slot].frameOffsets[3] = frameOffset;

        contestants[slot].altPaletteData = new byte[4];
        contestants[slot].poseAnim = new byte[4];
        setAnim(contestants[slot].poseAnim, contestants[slot].frameIndices[0] * 6);
    }

    /**
     * Maps the step to one of ten segments: stepIndex * 9 / stepCount, e.g. step 5 of 10 gives 4.
     * The segment animation restarts on each change and uses animation 1 on the final step.
     */
    private static void updateProgressBar(int stepCount) {
        int segment = stepIndex * 9 / stepCount;
        if (lastChoice != segment) {
            if (stepIndex == stepCount) setAnim(loadingBarAnim, 1);
            else setAnim(loadingBarAnim, 0);

            lastChoice = segment;
        }
    }

    /**
     * Ten 16 px segments from x 10: filled before lastChoice, animated at it, empty after it. The
     * percent uses 10 or 11 steps.
     */
    private static void drawProgressBar(int y, boolean tenSteps) {
        Graphics g = screenGraphics;
        int x;

        x = 10;
        for (int segment = 0; segment < 10; ++segment) {
            if (segment < lastChoice) {
                loadingBar.paintFrame(g, 4, x, y, 0);
            }
            else if (segment == lastChoice) {
                drawAnim(g, loadingBar, loadingBarAnim, x, y, 0);
                advanceAnim(loadingBar, loadingBarAnim, false);
            }
            else {
                loadingBar.paintFrame(g, 0, x, y, 0);
            }

            x += 16;

        }

        headerFont.setPalette(2);
        headerFont.drawString(g, "" + (stepIndex * 100 / (tenSteps ? 10 : 11)) + "%", 88, y + 16, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Drops the show's data so the next show reloads it, and resets GameData's loaded markers to
     * -1.
     */
    static void unloadResources() {
        lastState = -1;
        scrollOffset2 = 0;
        firstBodies = null;
        firstHeads = null;
        secondBodies = null;
        secondHeads = null;
        stopSound();
        if (contestants != null) {
            for (int index = 0; index <= 3; index++) {
                contestants[index] = null;
            }
        }
        ballSprites = null;
        tableSprite = null;
        studioLights = null;
        coinSprite = null;
        dialogueBackdrop = null;
        studioBackdrop = null;
        host = null;
        statusText = "";
        hintShown = false;
        talkStarted = false;
        stateStart = 0L;
        activeIndex = 1;
        dealerX = 0;
        itemLabels = null;
        messageFont = null;
        panelSprites = null;
        textFont2 = null;
        jackpotFont = null;
        arrowSprite = null;
        boardSprite = null;
        frameSprite = null;
        roundTitles = null;
        highlightImage = null;
        barSprites = null;
        confettiSprite = null;
        cursorSprite = null;
        for (int index = 0; index <= 3; index++) {
            GameData.loadedSprites[index] = -1;
            GameData.loadedPalettes[index] = -1;
        }
        for (int index = 0; index <= 2; index++) {
            GameData.loadedSounds[index] = -1;
        }
        for (int index = 0; index <= 3; index++) {
            GameData.loadedImages[index] = -1;
        }
        for (int index = 0; index <= 3; index++) {
            GameData.loadedFonts[index] = -1;
        }
        System.gc();
    }

    private static void unloadLevelSprites() {
        roundTitles = null;
        tableSprite = null;
        studioLights = null;
        firstBodies = null;
        secondBodies = null;
        host.mainImage = null;
        dialogueBackdrop = null;
        studioBackdrop = null;
        System.gc();
    }

    // Opens a submenu, remembering the current one so it can be restored.
    private static void pushMenu(int id) {
        clearKeys();
        // At most seven levels are saved; deeper pushes change the menu without saving the current
        // one.
        if (menuDepth < menuSelectionStack.length - 1) {
            menuIdStack[menuDepth] = menuId;
            menuSelectionStack[menuDepth] = menuSelection;
            menuItemStack[menuDepth] = menuItems[menuSelection];
            menuDepth++;
        }
        setMenu(id);
    }

    /**
     * Restores the menu id and its selection.
     */
    private static void popMenu() {
        clearKeys();
        if (menuDepth > 0) {
            menuDepth--;
            menuId = menuIdStack[menuDepth];
            setMenu(menuIdStack[menuDepth]);
            menuSelection = menuSelectionStack[menuDepth];
        }
    }

    /**
     * Opens a menu with an empty menu stack.
     */
    private static void resetMenuTo(int id) {
        clearKeys();
        setMenu(id);
        menuDepth = 0;
    }

    /**
     * The selection goes back to the first entry. Inside the show the settings menu omits entry
     * 104.
     */
    private static void setMenu(int menuId) {
        int[] items = null;
        menuSelection = 0;
        GameCanvas.menuId = menuId;
        switch (menuId) {
            case 1:
                items = moreGamesOn ? mainMenuFull : mainMenuShort;
                break;
            case 2:
                if (stateStack[stackTop] == 9) {
                    items = settingsMenuShort;
                    break;
                }
                items = settingsMenu;
                break;
            case 3:
                items = pauseMenu;
                break;
            case 4:
            case 5:
            case 8:
            case 10:
            case 13:
                items = yesNoMenu;
                break;
            case 6:
                items = levelMenu;
                break;
            case 7:
            case 9:
            case 11:
            case 12:
                items = yesNoMenu;
                break;
            default:
                break;
        }
        menuItems = items;
    }

    /**
     * Menu input: down and up move with wrap-around, and select acts on the highlighted label
     * number.
     */
    private static void handleInput() {
        advanceAnim(cursorImage, resultBuffer, false);
        if (menuId == 3 || menuId == 1 || menuId == 6) {
            advanceAnim(iconSheet, downArrowAnim, true);
            advanceAnim(iconSheet, upArrowAnim, true);
        }
        int length = menuItems.length;
        // Level select offers only the unlocked levels.
        if (menuId == 6) {
            length = bestProgress + 1;
        }
        if (isKeyDown(33024)) {
            resetAnim(resultBuffer);
            if (++menuSelection >= length) {
                menuSelection = 0;
            }
            startSound(-1, false);
            return;
        }
        if (isKeyDown(16388)) {
            resetAnim(resultBuffer);
            if (--menuSelection < 0) {
                menuSelection = length - 1;
            }
            startSound(-1, false);
            return;
        }
        if (isKeyDown(196640)) {
            int previousMenu = menuId;
            // Game over menu 10: the second entry starts a new show and the first returns to the
            // main menu; both drop the show's data.
            if (menuId == 10) {
                unloadResources();
                if (menuSelection == 1) {
                    clearKeys();
                    handleState(stateStack[stackTop], 3);
                    stateStack[stackTop] = 7;
                    handleState(7, 0);
                } else {
                    clearKeys();
                    handleState(stateStack[stackTop], 3);
                    stateStack[stackTop] = 5;
                    handleState(5, 0);
                    startSound(0, false);
                }
                showBar = true;
                canSkip = true;
            } else if (menuId == 6) {
                if (menuSelection <= bestProgress) {
                    clearKeys();
                    handleState(stateStack[stackTop], 3);
                    stateStack[stackTop] = 7;
                    handleState(7, 0);
                }
            } else {
                switch (menuItems[menuSelection]) {
                    case 0:
                        pushMenu(13);
                        break;
                    case 2:
                        // Entry 2 starts the level mode, loading career record 1 or starting a new
                        // career.
                        GameData.activeData = GameData.modeOneData;
                        GameData.activeExtra = GameData.modeOneExtra;
                        bonusWon = true;
                        if (SaveData.hasRecord(1)) {
                            SaveData.saveOrLoad(false, 1);
                            MultiTapInput.confirmedText = "";
                            MultiTapInput.pendingText = "";
                        } else {
                            SaveData.resetCareer();
                            MultiTapInput.confirmedText = "";
                            MultiTapInput.pendingText = "";
                        }
                        clearKeys();
                        handleState(stateStack[stackTop], 3);
                        stateStack[stackTop] = 6;
                        handleState(6, 0);
                        break;
                    case 3:
                        GameData.activeData = GameData.modeTwoData;
                        GameData.activeExtra = GameData.modeTwoExtra;
                        bonusWon = false;
                        MultiTapInput.confirmedText = "";
                        MultiTapInput.pendingText = "";
                        clearKeys();
                        handleState(stateStack[stackTop], 3);
                        stateStack[stackTop] = 6;
                        handleState(6, 0);
                        if (SaveData.hasRecord(2)) {
                            SaveData.saveOrLoad(false, 2);
                            break;
                        }
                        SaveData.resetPlayer();
                        break;
                    case 4:
                        // The page screens are pushed over the menu and popped by handleBack.
                        stackTop++;
                        stateStack[stackTop] = 11;
                        handleState(11, 0);
                        break;
                    case 5:
                        clearKeys();
                        handleState(stateStack[stackTop], 3);
                        stateStack[stackTop] = 21;
                        handleState(21, 0);
                        stopSound();
                        break;
                    case 6:
                        clearKeys();
                        handleState(stateStack[stackTop], 3);
                        stateStack[stackTop] = 18;
                        handleState(18, 0);
                        break;
                    case 7:
                    case 26:
                        pushMenu(2);
                        break;
                    case 8:
                        stackTop++;
                        stateStack[stackTop] = 10;
                        handleState(10, 0);
                        break;
                    case 9:
                        pushMenu(5);
                        break;
                    case 12:
                        popMenu();
                        break;
                    case 13:
                        soundEnabled = !soundEnabled;
                        stopSound();
                        break;
                    case 24:
                        // The pause's resume entry (24) pops the pause sub-state.
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos--] = -1;
                        break;
                    case 25:
                        historyPos++;
                        historyIds[historyPos] = 27;
                        setState(27, 0);
                        break;
                    case 27:
                        pushMenu(4);
                        break;
                    case 28:
                        pushMenu(5);
                        break;
                    // Label 50 is the confirming entry; its effect depends on which yes/no menu is
                    // open.
                    case 50:
                        if (menuId == 5) {
                            exitRequested = true;
                            break;
                        }
                        if (menuId == 13) {
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 7;
                            handleState(7, 0);
                            break;
                        }
                        if (menuId == 4) {
                            unloadResources();
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 5;
                            handleState(5, 0);
                            startSound(0, false);
                            break;
                        }
                        if (menuId == 8) {
                            soundEnabled = true;
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 4;
                            handleState(4, 0);
                            break;
                        }
                        if (menuId == 9) {
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 12;
                            handleState(12, 0);
                            unloadResources();
                            break;
                        }
                        if (menuId == 7) {
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 7;
                            handleState(7, 0);
                            break;
                        }
                        if (menuId == 11) {
                            popMenu();
                            SaveData.clearSlot(1);
                            SaveData.clearSlot(2);
                            break;
                        }
                        if (menuId == 12) {
                            unloadResources();
                            clearKeys();
                            handleState(stateStack[stackTop], 3);
                            stateStack[stackTop] = 21;
                            handleState(21, 0);
                        }
                        break;
                    case 51:
                        if (menuId == 5) {
                            popMenu();
                            break;
                        }
                        if (menuId != 4 && menuId != 13) {
                            if (menuId == 7) {
                                clearKeys();
                                handleState(stateStack[stackTop], 3);
                                stateStack[stackTop] = 12;
                                handleState(12, 0);
                                unloadResources();
                                break;
                            }
                            if (menuId == 9) {
                                clearKeys();
                                handleState(stateStack[stackTop], 3);
                                stateStack[stackTop] = 6;
                                handleState(6, 0);
                                SaveData.clearSlot(1);
                                break;
                            }
                            if (menuId == 8) {
                                soundEnabled = false;
                                clearKeys();
                                handleState(stateStack[stackTop], 3);
                                stateStack[stackTop] = 4;
                                handleState(4, 0);
                                break;
                            }
                            if (menuId == 11) {
                                popMenu();
                                break;
                            }
                            if (menuId == 12) {
                                unloadResources();
                                clearKeys();
                                handleState(stateStack[stackTop], 3);
                                stateStack[stackTop] = 5;
                                handleState(5, 0);
                                startSound(0, false);
                            }
                            break;
                        }
                        popMenu();
                        break;
                    case 104:
                        pushMenu(11);
                        break;
                    default:
                        break;
                }
            }
            // Every menu except the sound question plays track 9 as a click.
            if (previousMenu != 8) {
                startSound(9, false);
                return;
            }
        } else if (isKeyDown(262144) && menuId == 6) {
            // The right soft key leaves level select for the main menu.
            clearKeys();
            handleState(stateStack[stackTop], 3);
            stateStack[stackTop] = 5;
            handleState(5, 0);
        }
    }

    /**
     * Visible rows: 3 for menus 1 and 2, 4 for menu 3, 5 otherwise; rows are 16 px apart.
     */
    private static void drawMenuRows(Graphics graphics, int x, int y, int width, int height) {
        if (menuId == 1) {
            y += 45;
            height -= 47;
        }
        if (menuId == 3) {
            y += 13;
            height -= 34;
        }
        int first = 0;
        int visibleCount;
        if (menuId != 6) {
            if (menuId == 1 || menuId == 2) {
                visibleCount = 3;
            } else if (menuId == 3) {
                visibleCount = 4;
            } else {
                visibleCount = 5;
            }
        } else {
            visibleCount = 5;
        }
        int last = menuItems.length < visibleCount ? menuItems.length : visibleCount;
        // keep the selection centred in the visible window when the list is longer than it
        if (menuItems.length > visibleCount) {
            // Example with 8 entries and 3 visible: selection 0 shows entries 0 to 2, selection 4
            // shows 3 to 5, and selection 7 shows 5 to 7.
            int half = visibleCount >> 1;
            if (menuSelection >= half && menuSelection <= menuItems.length - 1 - half) {
                last = (first = menuSelection - half) + last;
            } else if (menuSelection >= half) {
                last = menuItems.length;
                first = menuItems.length - visibleCount;
            }
        }
        int itemY;
        if (10 == menuId) {
            itemY = y + (height >> 1);
            textFont.setPalette(7);
            String text = labels[105];
            textFont.drawWrappedText(text, textFont.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, true);
        } else if (menuId != 5 && menuId != 4 && 13 != menuId) {
            if (menuId == 2) {
                headerFont.setPalette(1);
                headerFont.drawString(graphics, labels[7], 88, y + 24, 3);
                itemY = y + (height >> 1);
            } else if (menuId == 7) {
                itemY = y + (height >> 1);
                textFont.setPalette(3);
                String text = labels[90];
                textFont.drawWrappedText(text, textFont.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else if (menuId == 11) {
                itemY = y + (height >> 1);
                textFont.setPalette(3);
                String text = labels[103];
                textFont.drawWrappedText(text, textFont.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else if (menuId == 8) {
                itemY = y + 25;
                headerFont.setPalette(1);
                headerFont.drawString(graphics, labels[32], 88, y, 3);
            } else if (menuId == 12) {
                itemY = y + (height >> 1);
                textFont.setPalette(3);
                String text = labels[110];
                textFont.drawWrappedText(text, textFont.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else if (menuId == 9) {
                itemY = y + (height >> 1);
                textFont.setPalette(3);
                String text;
                int indexOf;
                // "###*" is replaced by the player's name
                if ((indexOf = (text = labels[99]).indexOf("###*")) != -1) {
                    text = new StringBuffer().append(text.substring(0, indexOf)).append(MultiTapInput.confirmedText)
                            .append(text.substring(indexOf + 4)).toString();
                }
                textFont.drawWrappedText(text, textFont.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else {
                itemY = y + 24;
            }
        } else {
            itemY = y + (height >> 1);
            headerFont.setPalette(1);
            headerFont.drawString(graphics, labels[31], 88, y + 24, 3);
        }
        if (menuId == 1) {
            if (menuSelection == 0) {
                drawAnim(graphics, iconSheet, downArrowAnim, 88, y + 12 - 14, 0);
            } else {
                if (last < menuItems.length) {
                    drawAnim(graphics, iconSheet, downArrowAnim, 88, y + height - 12, 0);
                }
                drawAnim(graphics, iconSheet, upArrowAnim, 88, y, 0);
            }
        } else if (menuId == 6) {
            if (first > 0) {
                drawAnim(graphics, iconSheet, upArrowAnim, 88, y + 12, 0);
            }
            if (last <= bestProgress) {
                drawAnim(graphics, iconSheet, downArrowAnim, 88, y + height - 12, 0);
            }
        } else if (menuId == 2) {
            if (first > 0) {
                drawAnim(graphics, iconSheet, upArrowAnim, 88, itemY - 12, 0);
            }
            if (last < menuItems.length) {
                if (stateStack[stackTop] == 9) {
                    drawAnim(graphics, iconSheet, downArrowAnim, 88, y + height - 12 + 8, 0);
                } else {
                    drawAnim(graphics, iconSheet, downArrowAnim, 88, y + height - 12, 0);
                }
            }
        } else if (menuId == 3) {
            drawAnim(graphics, iconSheet, upArrowAnim, 88, itemY - 12 - 2, 0);
            drawAnim(graphics, iconSheet, downArrowAnim, 88, y + height + 12 + 6, 0);
        }
        if (menuId == 1) {
            // the first main menu entry is drawn apart as a header
            int headerY = itemY - 45;
            if (menuSelection != 0) {
                iconSheet.paintFrame(graphics, 25, 91, headerY, 0);
                textFont.setPalette(1);
            } else {
                iconSheet.paintFrame(graphics, 21, 91, headerY, 0);
                drawAnim(graphics, cursorImage, resultBuffer, 33, headerY, 0);
                drawAnim(graphics, cursorImage, resultBuffer, 143, headerY, 0);
                textFont.setPalette(6);
            }
            textFont.drawString(graphics, labels[menuItems[0]], 88, headerY, 3);
            // Main menu entry 0 is drawn as a header, and the list then starts at entry 1.
            if (first == 0) {
                first = 1;
                last = 4;
            }
        }
        if (menuId == 1) {
            itemY -= 12;
        }
        for (int index = first; index < last; index++) {
            if (menuSelection != index) {
                textFont.setPalette(1);
                if (menuId == 6 && index > bestProgress) {
                    iconSheet.paintFrame(graphics, 23, 91, itemY, 0);
                } else {
                    iconSheet.paintFrame(graphics, 22, 91, itemY, 0);
                }
                if (menuItems[index] == 5) {
                    textFont.setPalette(2);
                }
                if (menuId == 6 && index > bestProgress) {
                    textFont.setPalette(4);
                }
            } else {
                iconSheet.paintFrame(graphics, 20, 91, itemY, 0);
                drawAnim(graphics, cursorImage, resultBuffer, 33, itemY, 0);
                drawAnim(graphics, cursorImage, resultBuffer, 143, itemY, 0);
                textFont.setPalette(6);
            }
            // The "new" label blinks beside entry 5 until the Loader screen has been seen.
            if (!SaveData.extraSeen && menuItems[index] == 5 && frameCounter2 / 2 % 2 == 0) {
                newLabel.paintFrame(graphics, 0, 171, itemY, 0);
            }
            String text;
            if (menuItems[index] == 13) {
                text = new StringBuffer().append(labels[13]).append("  ").append(soundEnabled ? labels[15] : labels[16]).toString();
            } else {
                text = labels[menuItems[index]];
            }
            if (menuId == 6 && index > bestProgress) {
                iconSheet.paintFrame(graphics, 24, 88, itemY, 0);
            } else {
                textFont.drawString(graphics, text, 88, itemY, 3);
            }
            itemY += 16;
        }
    }

    /**
     * True once both phases of drawSlide have ended.
     */
    private static boolean isSlideDone() {
        if (!firstEntry && !openingVertical) {
            return true;
        }
        return false;
    }

    // Opens the menu panel: first a bar widens, then it grows vertically.
    private static void drawSlide(Graphics graphics, int x, int top, int width, int height) {
        int color = 11511071;
        if (transitionX == 0) {
            transitionX = 88;
        }
        if (GameCanvas.transitionY == 0) {
            GameCanvas.transitionY = top + (height >> 1);
        }
        if (firstEntry) {
            // The bar shrinks from 88 by 15 a frame down to 4, which takes six frames. The panel
            // then opens 15 px a frame from the centre up to top.
            if ((transitionX -= 15) < 4) {
                transitionX = 4;
                firstEntry = false;
                openingVertical = true;
            }
            fillPattern(screenGraphics, transitionX, GameCanvas.transitionY, 88 - transitionX << 1, 5, color, 80);
            drawAnim(graphics, cursorImage, resultBuffer, transitionX, GameCanvas.transitionY + 3, 0);
            drawAnim(graphics, cursorImage, resultBuffer, (88 - transitionX << 1) + transitionX, GameCanvas.transitionY + 3, 0);
        }
        if (openingVertical) {
            if ((GameCanvas.transitionY -= 15) < top) {
                GameCanvas.transitionY = top;
                firstEntry = false;
                openingVertical = false;
                resetAnim(resultBuffer);
            }
            if ((transitionX -= 15) > 0) {
                drawAnim(graphics, cursorImage, resultBuffer, transitionX, top + (height >> 1) + 3, 0);
                drawAnim(graphics, cursorImage, resultBuffer, (88 - transitionX << 1) + transitionX, top + (height >> 1) + 3, 0);
            }
            // The clip height is twice the distance from the centre, so the panel opens evenly up
            // and down.
            screenGraphics.setClip(-6, GameCanvas.transitionY, 183, top + (height >> 1) - GameCanvas.transitionY << 1);
            drawFramePanel(screenGraphics, 4, top, 168, height, 0);
            screenGraphics.setClip(0, 0, 176, 208);
        }
    }

    // Splits a text into pages at each '}'.
    private static void splitTextPages(int textId) {
        pageIndex = 0;
        String text = labels[textId];
        // Example: "a}b}c" gives the pages "a", "b" and "c"; text with no '}' gives one page.
        int count = 1;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '}') {
                count++;
            }
        }
        pages = new String[count];
        int page = 0;
        int indexOf;
        for (; (indexOf = text.indexOf("}", 0)) != -1; text = text.substring(indexOf + 1, text.length())) {
            pages[page++] = text.substring(0, indexOf);
        }
        pages[count - 1] = text;
        repaintFrames = 1;
    }

    /**
     * The right soft key pops the sub-state stack for an overlay, otherwise the screen stack. Left
     * and right turn pages with wrap-around.
     */
    private static void handleBack(boolean overlay) {
        if (isKeyDown(262144)) {
            clearKeys();
            if (overlay) {
                setState(historyIds[historyPos], 3);
                historyIds[historyPos--] = -1;
                startSound(-1, false);
                return;
            }
            handleState(stateStack[stackTop], 3);
            stateStack[stackTop--] = -1;
            startSound(-1, false);
            return;
        }
        if (isKeyDown(8256)) {
            if (++pageIndex >= pages.length) {
                pageIndex = 0;
            }
            repaintFrames = 1;
            return;
        }
        if (isKeyDown(4112)) {
            if (--pageIndex < 0) {
                pageIndex = pages.length - 1;
            }
            repaintFrames = 1;
        }
    }

    /**
     * Text is drawn only while repaintFrames is positive. The side arrows are redrawn every frame,
     * bouncing 1, 2, 3 and 2 px.
     */
    private static void drawPages() {
        if (repaintFrames > 0) {
            repaintFrames--;
            SpriteSheet.setTargetGraphics(screenGraphics);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            if (stateStack[stackTop] == 10) {
                int indexOf;
                // "##*" on the first page is replaced by the application version
                if (pageIndex == 0 && (indexOf = pages[pageIndex].indexOf("##*")) != -1) {
                    String text = new StringBuffer().append(pages[pageIndex].substring(0, indexOf))
                            .append(((MIDlet) GloftGOBA.instance).getAppProperty("MIDlet-Version")).toString();
                    // The first page is rewritten in place, so the version is inserted only once.
                    pages[pageIndex] = new StringBuffer().append(text).append(pages[pageIndex].substring(indexOf + 3, pages[pageIndex].length()))
                            .toString();
                }
                textFont.setPalette(7);
                textFont.drawString(pages[pageIndex], 88, 99, 3);
            } else {
                String text = pages[pageIndex];
                int spacing = textFont.getLineSpacing();
                // Line spacing is one less for pages and restored afterwards.
                textFont.setLineSpacing(spacing - 1);
                textFont.setPalette(7);
                textFont.drawWrappedText(text, textFont.wrapText(text, 156, 0), 88, 99, 0, -1, 3, true);
                textFont.setLineSpacing(spacing);
            }
            textFont.setPalette(4);
            textFont.drawString(new StringBuffer().append("(").append(pageIndex + 1).append("/").append(pages.length).append(")").toString(),
                    88, 188, 1);
            drawLabels(-1, 45);
        }
        int offset = 3 - Math.abs(frameCounter2 % 4 - 2);
        int arrowHeight = frameSprites.getFrameHeight(14);
        int arrowWidth = frameSprites.getFrameWidth(14);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(1, 104, arrowWidth + 2, arrowHeight);
        screenGraphics.fillRect(175 - arrowWidth - 2, 104, arrowWidth + 2, arrowHeight);
        frameSprites.paintFrame(screenGraphics, 14, offset, 104, 0);
        frameSprites.paintFrame(screenGraphics, 15, 176 - arrowWidth - offset, 104, 0);
    }

    // Picks the content type from the data's header: RIFF is wave, "#!AMR" is AMR, else MIDI.
    private static Player createPlayer(byte[] data) {
        try {
            String type = "audio/midi";
            if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
                type = "audio/x-wav";
            } else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
                type = "audio/amr";
            }
            return Manager.createPlayer(new ByteArrayInputStream(data), type);
        } catch (Exception e) {
            return null;
        }
    }
    private static int detectCooldown;
      // currently playing
      // sound to resume later
    
    private static void initSounds() {
        // The arrays are made only while no load has succeeded. Later calls reread the data of
        // tracks that have no player; track 5 is never read.
        if (!loaded) {
            loaded = false;
            currentTrack = -1;
            
            if (players != null) {
                for (int i = 0; i < players.length; i++) {
                    releaseSound(i);
                }
                players = null;
            }
            
            players = new Player[19];
            soundData= new byte[19][];
        }
        
        loadLibrary("/sound");
        
        try {
            int i;
            for (i = 0; i < 19; i++) {
                if (players[i] != null || 5 == i) {
                    continue;
                }
                
                GameCanvas.soundData[i] = readEntry(i, null);
            }
            
            loaded = true;
        } catch (Exception e) {
            loaded = false;
        }

        resetLibrary();

        // loop=-1, oneshot=1
        loopCounts = new int[19];
        priorities = new int[19];
        for (int i = 0; i < 19; i++) {
                loopCounts[i] = 1;
                priorities[i] = 2;
        }
        // Tracks 1 and 2 loop. Priorities: 0 for tracks 0 to 4, 1 for tracks 6 to 9, 12 and 13,
        // and 2 for the rest.
        loopCounts[1] = -1;
        loopCounts[2] = -1;
        for (int i = 0; i < 5; i++) {
                if (i >= 0) {
                        priorities[i] = 0;
                }
        }
        priorities[6] = 1;
        priorities[13] = 1;
        priorities[7] = 1;
        priorities[8] = 1;
        priorities[9] = 1;
        priorities[12] = 1;
    }

    /**
     * Closes the player and drops the track's data; negative or unknown indices do nothing.
     */
    private static void releaseSound(int index){
        if (index < 0)
            return;
        else if (players != null && index >= 0 && index < players.length && players[index] != null) {
            try {
                players[index].deallocate();
                players[index].close();
            } catch (Exception e) {
            }
            players[index] = null;
        }
        if (soundData != null && index >= 0 && index < soundData.length && soundData[index] != null) {
             soundData[index] = null;
        }
        return;
    }
        
    /**
     * Remembers the track only when it is actually playing.
     */
    private static void pauseMusic(){
        if (isPlaying(currentTrack))
            lastSelected = currentTrack;
        stopSound();
    }

    /**
     * Restarts the remembered track (nothing when it is -1) and clears the resume counter.
     */
    private static void resumeMusic(){
            startSound(lastSelected, false);
            lastSelected = -1;
            scrollOffset2 = 0;
    }

    /**
     * Stops and closes one player, then pauses 50 ms.
     */
    private static void stopSound(int index){
        if (players == null || index < 0 || index >= players.length || players[index] == null)
                return;
        try {
                players[index].stop();
            players[index].deallocate();
            players[index].close();
            players[index] = null;
            Thread.sleep(50L);
        } catch (Exception e) {
                e.printStackTrace();
            players[index].close();
                players[index] = null;
        }
        return;
    }
    
    /**
     * Does nothing before the sounds are loaded.
     */
    public static void stopSound () {
        if (!loaded)
                return;
        stopSound(currentTrack);
        currentTrack = -1;
    }
    
    // 400 is Player.STARTED
    private static boolean isPlaying(int index){
            if (players == null || index < 0 || index >= players.length || players[index] == null)
                    return false;
            try {
                    if (players[index].getState() != 400)
                            return false;
            } catch (Exception e) {
                    return false;
            }
            return true;
    }

    
    static void playSound (int track) {
        startSound(track, false);
    }

    /**
     * Negative tracks or sound off play nothing, and a track below 5 already playing is left
     * alone. flag1 is also forced when nothing plays, when the current track has a larger priority
     * number, or when it has stopped. Only with flag1 is the current track stopped and the new one
     * built from soundData and started; otherwise the request is dropped.
     */
    private static void startSound(int track, boolean flag1) {
        if (track < 0 || !soundEnabled)
            return;
        int currentIndex = GameCanvas.currentTrack;
        if (track < 5 && currentIndex == track)
            try {
                if (players[currentIndex].getState() == 400)
                    return;
            } catch (Exception e) { }
        if (currentIndex < 0)
            flag1 = true;
        else if (priorities[currentIndex] > priorities[track])
            flag1 = true;
        else
            try {
                if (players[currentIndex] == null || players[currentIndex].getState() != 400)
                    flag1 = true;
            } catch (Exception e) {
                flag1 = true;
            }
        if (currentIndex >= 0 && flag1 && currentIndex != track)
            stopSound(currentIndex);
        try {
            if (flag1) {
                if (currentIndex != track) {
                    players[track] = createPlayer(soundData[track]);
                    if (players[track] == null)
                        throw new Exception("Sound not created right");
                    GameCanvas.currentTrack = track;
                    try {
                        // 200 is Player.REALIZED
                        if (players[track].getState() != 200)
                            players[track].realize();
                    } catch (Exception exception1) {
                        players[track].realize();
                    }
                    players[track].prefetch();
                    try {
                        // VolumeControl levels run 0 to 100; 35 is used for every track.
                        VolumeControl volumecontrol = (VolumeControl) ((Controllable) players[track]).getControl("VolumeControl");
                        volumecontrol.setLevel(35);
                    } catch (Exception exception2) { }
                    players[track].setLoopCount(loopCounts[track]);
                }
                players[track].start();
                Thread.sleep(50L);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    
    // Advances the key sequence by one step; returns true once the whole sequence has been entered.
    private static boolean advancePattern(int sequence)
    {
        if (isKeyDown(patternTable[sequence][patternStep[sequence]]))
        {
            patternStep[sequence] ++;
            
            if (patternStep[sequence] == patternTable[sequence].length)
            {
                patternStep[sequence] = 0;
                patternDone[sequence] = true;
                switch (sequence)
                {
                    // Sequence 1 fills the reels with indices 5 to 9 and records a win; sequence 2
                    // fills them with -2, which sums to 0.
                    case 1:
                        won = true;
                        if (reelSymbols == null) {
                                reelSymbols = new byte[5];
                        }
                        
                        for(int i = 0; i < 5; i++) {
                                reelSymbols[i] = (byte) (i + 5);
                        }
                        
                        updatePayoutTotal();
                        updateStage(firstAmount = currentPayout);
                        ScreenRefs.recordScore(contestants[3].name, firstAmount);
                        if (bonusWon) {
                            SaveData.saveOrLoad(true, 1);
                            break;
                        }
                        SaveData.saveOrLoad(true, 2);
                        break;
                    case 2:
                        won = false;
                        if (reelSymbols == null) {
                                reelSymbols = new byte[5];
                        }
                        
                        for(int i = 0; i < 5; i++) {
                                reelSymbols[i] = -2;
                        }
                        
                        updatePayoutTotal();
                        firstAmount = currentPayout;
                        break;
                }

                return true;
            }
        }
        else if (keysDown != 0)
        {
            // Any other key resets the sequence, so its keys must come one after another.
            patternStep[sequence] = 0;
        }
        return false;
    }

    private static int currentItem = 0;
    private static int lastDelta = 0;
}

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private static int menuTop = 0;
    private static int menuScroll = 0;
    private static int menuItemCount = 0;
    private static boolean paused = false;
    private static long pauseStart;
    private static long pausedTime;
    static int[] screenStack = new int[8];
    static int screenDepth = 0;
    private static int itemCount;
    private static boolean repaintAll = true;
    private static int keyCode;
    private static int[][] layoutTable = {{26, 27, 28, 29, 17, 10, 30, 31, 32, 33, 5, 11, 3, 3, 0, 0, 0, 0},
            {12, 13, 14, 15, 17, 10, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}};
    private static int loadStep = 0;
    static boolean soundEnabled = false;
    private static long frameTime;
    static int tick = 0;
    public static Graphics screenGraphics = null;
    private static boolean menuLoaded = false;
    private static int menuDelay = 0;
    private static Graphics overlayGraphics = null;
    public static Image background;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    public static int transitionFrames = -1;
    private static boolean busy = false;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int textWidth;
    private static int textHeight;
    private static int[] lineOffsets;
    private static byte[][] textData;
    static String[] labels;
    private static String[] messages;
    public static boolean finished;
    static boolean bonusWon = false;
    private static int holdTimer = 0;
    private static int revealIndex = 0;
    private static boolean revealActive = false;
    private static int revealY = -15;
    private static boolean revealMode = false;
    private static int cursorY = 0;
    private static byte[] leftAnim;
    private static byte[] rightAnim;
    private static byte[] tableAnim;
    private static byte[] lightAnim;
    private static byte[] arrowAnim;
    private static byte[][] revealAnims = new byte[4][4];
    private static byte[] flashAnim;
    private static byte[] cursorAnim = new byte[4];
    private static byte[] introAnim = new byte[4];
    private static byte[] coinAnim = new byte[4];
    private static boolean dialogueActive = false;
    public static int eliminated = 0;
    public static byte difficulty = 1;
    private static int firstAmount = 0;
    private static int secondAmount = 0;
    private static int thirdAmount = 0;
    private static int messageId = 0;
    public static int currentPlayer = 0;
    public static int selectedSlot = 0;
    private static int panelMode = 0;
    private static byte step = 0;
    private static byte turnCount = 0;
    private static byte cursorSlot = 0;
    private static boolean allRevealed;
    private static long stateStart = 0L;
    private static byte speaker = 1;
    private static int dealerX = 0;
    private static boolean talkStarted = false;
    private static boolean popupDismissed = true;
    private static int variant = 0;
    private static String statusText = "";
    private static String secondName = "";
    private static String firstName = "";
    private static String thirdName = "";
    private static boolean hintShown = false;
    private static boolean showBar = true;
    private static boolean canSkip = true;
    private static int layoutCompact = 4;
    private static int layoutWide = 5;
    private static int layoutFlag = 16;
    private static boolean showDealer = true;
    private static int lastSelection;
    private static int lastState;
    private static int[] historyIds = new int[8];
    private static int historyPos = 0;
    private static int barWidth = 0;
    private static int cursorCol = 0;
    private static int cursorRow = 0;
    private static byte[] chosenCards = null;
    private static byte[] defaultCards = null;
    private static boolean[] cardTaken = new boolean[30];
    private static boolean[] swapped = new boolean[3];
    private static int slotCursor = 0;
    private static boolean viewingHands;
    private static boolean pickingCard = false;
    private static boolean confirming = false;
    private static boolean confirmed = false;
    private static int scrollOffset = 0;
    private static boolean[] slotDecided = new boolean[3];
    private static byte[] slotPattern = {1, 2, 1, 2, 1};
    private static int cursorX;
    private static byte[] targetCards = null;
    private static int turnsDone = 0;
    private static boolean bonusReady = false;
    private static int revealedCode = -3;
    private static int lastPick = 0;
    private static boolean playerTurn = true;
    private static boolean firstPick = true;
    private static boolean largeBoard;
    private static boolean inputReady;
    private static byte[] pointerAnim = new byte[4];
    private static int boardRow = 1;
    private static int boardCol = 1;
    static int jackpot = 0;
    private static int pickCount = 0;
    private static byte[] picks = null;
    private static int boardScrollX;
    private static int boardScrollY;
    private static boolean[][] cellOpened = {{false, false, false, false}, {false, false, false},
            {false, false, false, false}};
    private static byte[] cellCodes = null;
    private static int prevColumn = 0;
    private static int prevRow = 0;
    private static int opponent = 0;
    private static boolean boardFull = false;
    private static byte[] tapAnim = new byte[4];
    private static boolean opponentReady = false;
    private static int opponentDelay = 0;
    private static boolean choosing = true;
    private static boolean chooseFirst = true;
    private static boolean opponentChoice = true;
    private static boolean playerChoice = true;
    private static boolean choiceMade = false;
    private static boolean won = true;
    private static boolean resuming = false;
    private static int fadeLevel = 0;
    private static boolean intermission = false;
    private static byte[] titleAnim = null;
    public static SpriteSheet font = null;
    public static SpriteSheet icons = null;
    static SpriteSheet revealSprite = null;
    private static SpriteSheet panelSprite = null;
    private static SpriteSheet tableSprite = null;
    private static SpriteSheet arrowSprite = null;
    private static SpriteSheet cursorSprite = null;
    private static SpriteSheet cardSprite = null;
    private static SpriteSheet titleSprite = null;
    private static SpriteSheet lightSprite = null;

    // op: 0 enters the state, 1 updates it, 2 draws it, 3 leaves it
    private static void setState(int id, int op) {
        if (op == 2 && lastState != id) {
            transitionFrames = 1;
            lastState = id;
        }
        switch (id) {
            case 0:
                if (op == 1) {
                    clearKeys();
                    setState(historyIds[historyPos], 3);
                    historyIds[historyPos] = 2;
                    setState(2, 0);
                    return;
                } else if (op == 0) {
                    Formation.resetState();
                    Formation.setRound(1);
                    Formation.initDeck();
                    Formation.initHands();
                    Formation.initTable();
                    Formation.initPlayers();
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 1:
                if (op == 1) {
                    if (9 != currentTrack && isPlaying(currentTrack) && soundPlayers != null && currentTrack >= 0 && currentTrack < soundPlayers.length && soundPlayers[currentTrack] != null) {
                        try {
                            soundPlayers[currentTrack].stop();
                            Thread.sleep(50L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    shutdown();
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        fillArea(screenGraphics = backBuffer, 0, 0, 176, 208, 0);
                        drawStatusBox(screenGraphics, 4, 46, 168, 111, 0);
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMenuRows(screenGraphics, 0, 43, 176, 100);
                    drawLabels(41, -1);
                    return;
                } else if (op == 0) {
                    prepareScreen(3);
                    if (menuDelay == 0) {
                        initMenu();
                    }
                    menuDelay = 5;
                    return;
                } else if (op == 3) {
                    overlayGraphics = null;
                    menuLoaded = false;
                    releaseMenu();
                    return;
                } else {
                    return;
                }
            case 2:
                if (op == 1) {
                    if (musicEnabled && currentTrack == 14 && soundPlayers[14].getState() != 400) {
                        stopSound();
                        startSound(1, false);
                    }
                    if (System.currentTimeMillis() - stateStart > 900L && !talkStarted) {
                        talkStarted = true;
                    }
                    if (isKeyDown(196640)) {
                        transitionFrames = 1;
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    dealer.drawBody(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    talkStarted = false;
                    dialogueActive = true;
                    speaker = 4;
                    showDealer = true;
                    setAnim(dealer.anim, 12);
                    stateStart = System.currentTimeMillis();
                    setAnim(introAnim, 0);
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
                    if (difficulty > 1 && intermission && !popupDismissed) {
                        updateIntermission();
                        return;
                    }
                    if (isKeyDown(196640)) {
                        if (difficulty != 3) {
                            messageId++;
                        }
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    dealer.drawBody(screenGraphics, 88, 114, 0, false);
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
                    speaker = 4;
                    setAnim(dealer.anim, 4);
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
                        advanceAnim(dealer.sprite, dealer.anim, talkStarted);
                    }
                    advanceAnim(tableSprite, tableAnim, true);
                    advanceAnim(lightSprite, lightAnim, true);
                    if (isAnimDone(lightAnim)) {
                        int palette = lightSprite.getPalette();
                        palette++;
                        if (palette >= lightSprite.paletteCount) {
                            palette = 0;
                        }
                        lightSprite.setPalette(palette);
                    }
                    if (isAnimDone(flashAnim) && difficulty == 1) {
                        resetAnim(flashAnim);
                        Formation.randomBelow(8);
                        Formation.randomBelow(8);
                    }
                    if (tick % 2 == 0 && step > 1) {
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
                                if (difficulty == 1) {
                                    showDealer = true;
                                    setAnim(dealer.anim, 3);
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
                                tableSprite.drawFrame(screenGraphics, 4, 88, 104, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawAnim(screenGraphics, tableSprite, tableAnim, 88, 104, 0);
                            drawAnim(screenGraphics, lightSprite, lightAnim, 88, 104, 0);
                            if (difficulty != 1 && !isAnimDone(arrowAnim)) {
                                drawAnim(screenGraphics, arrowSprite, arrowAnim, 88, 104, 0);
                                advanceAnim(arrowSprite, arrowAnim, true);
                            }
                            break;
                        case 1:
                            if (difficulty == 1) {
                                if (transitionFrames > 0) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                    drawScreen();
                                    screenGraphics = savedGraphics;
                                }
                                screenGraphics.drawImage(background, 0, 0, 0);
                                transitionFrames--;
                                drawAnim(screenGraphics, dealer.sprite, dealer.anim, dealerX, 114, 0);
                                break;
                            }
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                tableSprite.drawFrame(screenGraphics, 4, 88, 104, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawAnim(screenGraphics, tableSprite, tableAnim, 88, 104, 0);
                            drawAnim(screenGraphics, lightSprite, lightAnim, 88, 104, 0);
                            if (!isAnimDone(arrowAnim)) {
                                drawAnim(screenGraphics, arrowSprite, arrowAnim, 88, 104, 0);
                                advanceAnim(arrowSprite, arrowAnim, true);
                            }
                            break;
                        case 2:
                        case 3:
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                drawScreen();
                                drawSideBar(true);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            speaker = 6;
                            drawItems(true);
                            drawAnim(screenGraphics, dealer.sprite, dealer.anim, dealerX, 114, 0);
                            break;
                        case 4:
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                tableSprite.drawFrame(screenGraphics, 4, 88, 104, 0);
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawAnim(screenGraphics, tableSprite, tableAnim, 88, 104, 0);
                            drawAnim(screenGraphics, lightSprite, lightAnim, 88, 104, 0);
                            if (!isAnimDone(arrowAnim)) {
                                drawAnim(screenGraphics, arrowSprite, arrowAnim, 88, 104, 0);
                                advanceAnim(arrowSprite, arrowAnim, true);
                            }
                            break;
                        default:
                            break;
                    }
                    drawMessage(0, 0);
                    speaker = -1;
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    transitionFrames = 1;
                    Formation.refillDeck();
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
                    speaker = 4;
                    setAnim(leftAnim, 0);
                    setAnim(rightAnim, 1);
                    if (difficulty == 1) {
                        setAnim(arrowAnim, 19);
                    } else {
                        setAnim(arrowAnim, 20);
                    }
                    setAnim(dealer.anim, 4);
                    stateStart = System.currentTimeMillis();
                    startSound(-1, true);
                    startSound(-1, true);
                    return;
                } else if (op == 3) {
                    panelMode = 0;
                    setAnim(dealer.anim, 0);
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
                    if (messageId > 139 && frameTime - stateStart > 900L && !talkStarted) {
                        setAnim(dealer.anim, 3);
                        stateStart = frameTime;
                        speaker = 6;
                        talkStarted = true;
                    }
                    if (step == 1 && (itemCount < 2 || itemCount < 3 && difficulty != 1)) {
                        return;
                    }
                    if (isKeyDown(196640)) {
                        if (difficulty == 1 && dialogueActive && ++messageId > 139) {
                            setAnim(dealer.anim, 3);
                            speaker = 6;
                            stateStart = frameTime;
                            prepareTransition();
                            dialogueActive = false;
                            historyPos++;
                            historyIds[historyPos] = 26;
                            setState(26, 0);
                        }
                        if (!dialogueActive) {
                            step++;
                        }
                        if (messageId == 140 && step > 1) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 9;
                            setState(9, 0);
                            return;
                        }
                    } else if (messageId > 139 && dialogueActive) {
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    if (messageId > 139) {
                        speaker = 6;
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
                                    if (talkStarted && frameTime - stateStart > 900L) {
                                        dealer.drawTalking(screenGraphics, 143, 114, true);
                                    } else {
                                        dealer.drawBodyAlt(screenGraphics, 143, 114, 0, true);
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
                                dealer.drawTalking(screenGraphics, 143, 114, true);
                            } else {
                                dealer.drawBodyAlt(screenGraphics, 143, 114, 0, true);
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
                        dealer.drawBody(screenGraphics, 88, 114, 0, true);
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
                    if (step != 1 || itemCount >= 2 && (itemCount >= 3 || difficulty == 1)) {
                        drawLabels(44, -1);
                    }
                    if (difficulty == 1 && intermission && !popupDismissed) {
                        drawIntermission();
                    }
                    return;
                } else if (op == 0) {
                    stateStart = frameTime;
                    if (intermission) {
                        return;
                    }
                    if (difficulty == 1) {
                        messageId = 137;
                        showDealer = true;
                        setAnim(dealer.anim, 1);
                        speaker = 4;
                    } else {
                        dialogueActive = false;
                        showDealer = true;
                        messageId = 140;
                        setAnim(dealer.anim, 3);
                        speaker = 6;
                    }
                    step = -1;
                    if (difficulty == 2) {
                        step++;
                    }
                    setAnim(leftAnim, 0);
                    setAnim(rightAnim, 1);
                    Formation.dealCommunity();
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
                    speaker = 4;
                    if (!talkStarted) {
                        messageId = 141;
                        dialogueActive = true;
                        talkStarted = true;
                    }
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    dealer.drawBody(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    stateStart = System.currentTimeMillis();
                    dialogueActive = true;
                    showBar = false;
                    talkStarted = false;
                    showDealer = true;
                    speaker = 4;
                    messageId = 141;
                    statusText = characters[3].description;
                    setAnim(dealer.anim, 13);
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    dealer.drawBody(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    talkStarted = false;
                    speaker = 4;
                    setAnim(dealer.anim, 0);
                    resetAnim(assistant.anim);
                    setAnim(dealer.faceAnim, 7);
                    messageId = 141;
                    stateStart = System.currentTimeMillis();
                    return;
                } else if (op == 3) {
                    selectedSlot = -1;
                    turnCount = 0;
                    Formation.dealCount = 0;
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
                        advanceAnim(characters[currentPlayer].idleSprite, characters[currentPlayer].anim, true);
                    }
                    if (isKeyDown(196640)) {
                        resuming = true;
                        stateStart = System.currentTimeMillis();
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
                    speaker = (byte) selectedSlot;
                    return;
                } else if (op == 2) {
                    drawTable(screenGraphics, 2);
                    drawLabels(46, 47);
                    drawHud();
                    return;
                } else if (op == 0) {
                    if (!resuming) {
                        resetSlots();
                    }
                    setAnim(leftAnim, 0);
                    setAnim(rightAnim, 1);
                    showDealer = true;
                    if (++selectedSlot <= 2) {
                        currentPlayer = Formation.activeOrder[selectedSlot];
                    }
                    if (!characters[currentPlayer].active && ++selectedSlot <= 2) {
                        currentPlayer = Formation.activeOrder[selectedSlot];
                    }
                    panelMode = 0;
                    step = 0;
                    if (difficulty == 1) {
                        messageId = 75 + Formation.randomBelow(5);
                    } else {
                        messageId = 85 + Formation.randomBelow(5);
                    }
                    speaker = 0;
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
                    int missing = 0;
                    if ((difficulty == 2 ? characters[currentPlayer].hardCards[0] : characters[currentPlayer].easyCards[0]) >= 0) {
                        firstAmount = Formation.thresholds[difficulty == 2 ? characters[currentPlayer].hardCards[0] : characters[currentPlayer].easyCards[0]];
                    } else {
                        missing++;
                        firstAmount = -2;
                    }
                    if ((difficulty == 2 ? characters[currentPlayer].hardCards[4] : characters[currentPlayer].easyCards[3]) >= 0) {
                        if (difficulty == 2) {
                            thirdAmount = Formation.thresholds[difficulty == 2 ? characters[currentPlayer].hardCards[4] : characters[currentPlayer].easyCards[3]];
                        } else {
                            secondAmount = Formation.thresholds[difficulty == 2 ? characters[currentPlayer].hardCards[4] : characters[currentPlayer].easyCards[3]];
                        }
                    } else if (difficulty == 2) {
                        missing++;
                        thirdAmount = -2;
                    } else {
                        missing++;
                        secondAmount = -2;
                    }
                    if (difficulty == 2) {
                        if (characters[currentPlayer].hardCards[3] >= 0) {
                            secondAmount = Formation.thresholds[characters[currentPlayer].hardCards[3]];
                        } else {
                            missing++;
                            secondAmount = -2;
                        }
                    }
                    if (missing > 1) {
                        setAnim(characters[currentPlayer].anim, characters[currentPlayer].pose[0] * 6 + 4);
                    } else if (missing > 0) {
                        setAnim(characters[currentPlayer].anim, characters[currentPlayer].pose[0] * 6 + 3);
                    } else {
                        setAnim(characters[currentPlayer].anim, characters[currentPlayer].pose[0] * 6);
                    }
                    if (++turnCount > 3) {
                        turnCount--;
                    }
                    dialogueActive = false;
                    showBar = false;
                    startSound(2, true);
                    selectActor(2, Formation.activeOrder[selectedSlot]);
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 13:
                if (op == 1) {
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
                            } while (!characters[Formation.activeOrder[selectedSlot]].active);
                            return;
                        }
                        if (isKeyDown(16388)) {
                            do {
                                if (--selectedSlot < 0) {
                                    selectedSlot = 2;
                                }
                            } while (!characters[Formation.activeOrder[selectedSlot]].active);
                            return;
                        }
                    } else {
                        if (!pickingCard && isKeyDown(262144)) {
                            viewingHands = true;
                            selectedSlot = 0;
                            while (!characters[Formation.activeOrder[selectedSlot]].active) {
                                selectedSlot++;
                            }
                            transitionFrames = 1;
                        } else if (!pickingCard) {
                            advanceAnim(cursorSprite, cursorAnim, true);
                            if (!isAllChecked()) {
                                if (isKeyDown(196640)) {
                                    transitionFrames = 1;
                                    if (!confirming) {
                                        repaintAll = true;
                                        confirming = true;
                                    } else {
                                        repaintAll = true;
                                        confirming = false;
                                        if (confirmed) {
                                            swapped[slotCursor] = false;
                                            slotDecided[slotCursor] = true;
                                            if (slotCursor == 0) {
                                                chosenCards[slotCursor] = defaultCards[slotCursor];
                                            } else {
                                                chosenCards[slotCursor + 2] = defaultCards[slotCursor + 2];
                                            }
                                            if (++slotCursor > (difficulty == 1 ? 1 : 2)) {
                                                slotCursor = 0;
                                            }
                                        } else {
                                            scrollOffset = 0;
                                            cursorCol = 0;
                                            cursorRow = 0;
                                            pickingCard = true;
                                            for (int card = 0; card < cardTaken.length; card++) {
                                                cardTaken[card] = false;
                                            }
                                            // mark every card already held by a player or chosen for another slot
                                            for (int card = 0; card < cardTaken.length; card++) {
                                                int code = Formation.codeRanges[card];
                                                for (int player = 0; player < 4; player++) {
                                                    if (characters[player].active) {
                                                        byte[] hand;
                                                        if (difficulty == 1) {
                                                            hand = characters[player].easyHand;
                                                        } else {
                                                            hand = characters[player].hardHand;
                                                        }
                                                        int from = 1;
                                                        int to = 3;
                                                        if (player == 3) {
                                                            from = 0;
                                                            to = hand.length;
                                                        }
                                                        for (int pos = from; pos < to; pos++) {
                                                            if (hand[pos] == code) {
                                                                cardTaken[card] = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                for (int pos = 0; pos < chosenCards.length; pos++) {
                                                    if (pos != 1 && pos != 2) {
                                                        int slot = 0;
                                                        if (pos > 2) {
                                                            slot = pos - 2;
                                                        }
                                                        if (slot != slotCursor && slotDecided[slot] && chosenCards[pos] == code) {
                                                            cardTaken[card] = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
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
                            advanceAnim(cursorSprite, cursorAnim, true);
                            advanceAnim(icons, iconAnimA, true);
                            advanceAnim(icons, iconAnimB, true);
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
                                if ((target = slotCursor * 3) >= 6 && difficulty == 2) {
                                    target = 4;
                                }
                                chosenCards[target] = (byte) Formation.codeRanges[2 * (cursorRow + scrollOffset) + cursorCol];
                                int startSlot = slotCursor;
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
                                cursorCol = (cursorCol + 1) % 2;
                                if (cardTaken[2 * (cursorRow + scrollOffset) + cursorCol]) {
                                    cursorCol = (cursorCol + 1) % 2;
                                }
                            }
                        }
                        if (System.currentTimeMillis() - stateStart > 900L && !talkStarted) {
                            setAnim(dealer.anim, 5);
                            talkStarted = true;
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        panelMode = 3;
                        drawScreen();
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
                                speaker = (byte) selectedSlot;
                                int layout = layoutCompact;
                                if (difficulty != 1) {
                                    layout = layoutWide;
                                }
                                panelMode = 2;
                                drawScreen();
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
                                int y = 16;
                                for (int slot = 0; slot < 3; slot++) {
                                    byte player = Formation.activeOrder[slot];
                                    if (characters[player].active) {
                                        if (layout == layoutCompact) {
                                            cards[1] = characters[player].easyHand[1];
                                            cards[2] = characters[player].easyHand[2];
                                            marks[1] = 3;
                                            marks[2] = 3;
                                            if (characters[player].easyHand[0] == characters[player].easyCards[0]) {
                                                marks[0] = 1;
                                            } else {
                                                marks[0] = 0;
                                            }
                                            if (characters[player].easyHand[3] == characters[player].easyCards[3]) {
                                                marks[3] = 1;
                                            } else {
                                                marks[3] = 0;
                                            }
                                            cards[0] = characters[player].easyCards[0];
                                            cards[3] = characters[player].easyCards[3];
                                        } else {
                                            cards[0] = characters[player].hardHand[1];
                                            cards[1] = characters[player].hardHand[2];
                                            marks[0] = 3;
                                            marks[1] = 3;
                                            if (characters[player].hardHand[0] == characters[player].hardCards[0]) {
                                                marks[2] = 1;
                                            } else {
                                                marks[2] = 0;
                                            }
                                            if (characters[player].hardHand[3] == characters[player].hardCards[3]) {
                                                marks[3] = 1;
                                            } else {
                                                marks[3] = 0;
                                            }
                                            if (characters[player].hardHand[4] == characters[player].hardCards[4]) {
                                                marks[4] = 1;
                                            } else {
                                                marks[4] = 0;
                                            }
                                            cards[2] = characters[player].hardCards[0];
                                            cards[3] = characters[player].hardCards[3];
                                            cards[4] = characters[player].hardCards[4];
                                        }
                                        states[firstHidden] = 2;
                                        states[secondHidden] = 2;
                                        states[thirdHidden] = 2;
                                        int flags = layout | layoutFlag;
                                        drawCard(player, 0, y, false, null, flags, states, cards, marks, true);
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
                        int palette = font.getPalette();
                        int total = 0;
                        byte[] hand;
                        if (difficulty == 1) {
                            hand = characters[3].easyHand;
                        } else {
                            hand = characters[3].hardHand;
                        }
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
                                    dealer.drawBody(screenGraphics, 143, 114, 0, true);
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                    }
                                }
                            }
                        } else {
                            saveClip(screenGraphics);
                            screenGraphics.setClip(135, 74, 28, 35);
                            if (!pickingCard) {
                                dealer.drawBody(screenGraphics, 143, 114, 0, true);
                            }
                            restoreClip(screenGraphics);
                        }
                        if (!confirming && !isAllChecked() && !pickingCard && transitionFrames == 0) {
                            for (int pass = 0; pass < 2; pass++) {
                                if (pass == 1) {
                                    savedGraphics = screenGraphics;
                                    screenGraphics = backBuffer;
                                }
                                drawStatusBox(screenGraphics, 5, 60, 110, 30, 0);
                                font.setPalette(1);
                                font.drawString(screenGraphics, labels[52], 19, 72, 4);
                                font.setPalette(7);
                                font.drawString(screenGraphics, formatAmount(total, true), 97, 72, 8);
                                font.setPalette(palette);
                                if (pass == 1) {
                                    screenGraphics = savedGraphics;
                                }
                            }
                        }
                        int count = chosenCards.length;
                        int gap = (176 - count * 26) / count;
                        int left = (176 - (gap * count + count * 26)) / 2 + (difficulty == 1 ? 5 : 0);
                        int chosenPos = 1;
                        int handPos = 0;
                        int slotIndex = 0;
                        for (int pos = 0; pos < count; pos++) {
                            int x = left + gap * pos + pos * 26;
                            if (slotPattern[pos] == 2) {
                                if (transitionFrames == 0) {
                                    for (int pass = 0; pass < 2; pass++) {
                                        if (pass == 1) {
                                            savedGraphics = screenGraphics;
                                            screenGraphics = backBuffer;
                                        }
                                        drawSlot(x, 196, 1);
                                        drawCardIcon(2, chosenCards[chosenPos], x, 196, false);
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
                                        drawSlot(x, 184, 1);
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
                                            drawCardIcon(2, difficulty == 1 ? characters[3].easyHand[handPos] : characters[3].hardHand[handPos], x, 184,
                                                    false);
                                            if (pass == 1) {
                                                screenGraphics = savedGraphics;
                                            }
                                        }
                                    }
                                } else {
                                    drawCardIcon(2, difficulty == 1 ? characters[3].easyHand[handPos] : characters[3].hardHand[handPos], x, 184, false);
                                }
                                if (slotCursor == slotIndex && !pickingCard) {
                                    arrowSprite.drawModule(screenGraphics, 22, tick / 3 % 2, x, 162, 0);
                                }
                                slotIndex++;
                                handPos += 3;
                                if (handPos >= 6) {
                                    handPos = 4;
                                }
                            }
                        }
                        int cursorPos = slotCursor * (difficulty == 1 ? 3 : 2);
                        int decided = 0;
                        if (!pickingCard) {
                            int cardPos = 0;
                            for (int pos = 0; pos < count; pos++) {
                                int x = left + gap * pos + pos * 26;
                                if (slotPattern[pos] == 1) {
                                    if (slotDecided[decided]) {
                                        if (swapped[decided]) {
                                            drawCardFace(screenGraphics, chosenCards[cardPos], x + 1, 94, 2);
                                        } else {
                                            drawCardFace(screenGraphics, chosenCards[cardPos], x + 1, 94, 1);
                                        }
                                    } else {
                                        drawCardFace(screenGraphics, chosenCards[cardPos], x + 1, 94, -1);
                                    }
                                    decided++;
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
                                    int targetX = left + gap * cursorPos + cursorPos * 26;
                                    if (cursorX > targetX) {
                                        if ((cursorX -= 25) < targetX) {
                                            cursorX = targetX;
                                        }
                                        resetAnim(cursorAnim);
                                    } else if (cursorX < targetX) {
                                        if ((cursorX += 25) > targetX) {
                                            cursorX = targetX;
                                        }
                                        resetAnim(cursorAnim);
                                    }
                                    drawAnim(screenGraphics, cursorSprite, cursorAnim, targetX + 12, 148, 0);
                                }
                            } else if (isAllChecked()) {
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
                                    font.setPalette(7);
                                    drawStatusBox(screenGraphics, 10, 18, 156, 38, 0);
                                    font.setPalette(7);
                                    try {
                                        font.drawWrapped(text.getBytes("UTF-8"), font.wrap(text, 136, 0), 88, 37, 0, -1, 3, false);
                                    } catch (UnsupportedEncodingException e) {
                                    }
                                    if (pass == 1) {
                                        screenGraphics = savedGraphics;
                                    }
                                }
                            }
                        } else {
                            speaker = 6;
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
                    Formation.refillDeck();
                    messageId = 142;
                    dialogueActive = false;
                    setAnim(cursorAnim, 0);
                    setAnim(leftAnim, 0);
                    setAnim(rightAnim, 1);
                    resetSelection();
                    setAnim(dealer.anim, 5);
                    showDealer = true;
                    // give the three opponents distinct lines
                    int player = 0;
                    while (player < 3) {
                        while (true) {
                            boolean duplicate = false;
                            characters[player].lineId = Formation.pickLine(characters[player]);
                            for (int other = 0; other < player; other++) {
                                if (characters[other].lineId == characters[player].lineId) {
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
                        if (++messageId > 145) {
                            clearKeys();
                            setState(historyIds[historyPos], 3);
                            historyIds[historyPos] = 17;
                            setState(17, 0);
                            return;
                        }
                        if (messageId == 145) {
                            setAnim(dealer.anim, 15);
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    dealer.drawBody(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    speaker = 4;
                    showBar = true;
                    messageId = 144;
                    setAnim(dealer.anim, 14);
                    secondName = characters[1].name;
                    firstName = characters[0].name;
                    thirdName = characters[2].name;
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
                    advanceAnim(characters[0].idleSprite, characters[0].anim, true);
                    advanceAnim(characters[1].idleSprite, characters[1].anim, true);
                    advanceAnim(characters[2].idleSprite, characters[2].anim, true);
                    advanceAnim(cursorSprite, cursorAnim, true);
                    if (isKeyDown(16388)) {
                        if (--cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                        if (!characters[Formation.activeOrder[cursorSlot]].active && --cursorSlot < 0) {
                            cursorSlot = 2;
                        }
                    } else if (isKeyDown(33024)) {
                        if (++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                        if (!characters[Formation.activeOrder[cursorSlot]].active && ++cursorSlot > 2) {
                            cursorSlot = 0;
                        }
                    }
                    selectedSlot = cursorSlot;
                    currentPlayer = Formation.activeOrder[cursorSlot];
                    speaker = (byte) selectedSlot;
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
                    } while (!characters[Formation.activeOrder[slot]].active);
                    selectedSlot = slot;
                    cursorSlot = (byte) slot;
                    currentPlayer = Formation.activeOrder[selectedSlot];
                    turnCount = 1;
                    selectedSlot = -1;
                    setAnim(characters[0].anim, characters[0].pose[0] * 6 + 4 + Formation.randomBelow(2));
                    setAnim(characters[1].anim, characters[1].pose[0] * 6 + 2 + Formation.randomBelow(2));
                    setAnim(characters[2].anim, characters[2].pose[0] * 6 + 1 + Formation.randomBelow(3));
                    setAnim(cursorAnim, 0);
                    messageId = 126;
                    showDealer = true;
                    dialogueActive = false;
                    panelMode = 2;
                    Formation.advanceTick();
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
                            advanceAnim(cardSprite, revealAnims[0], false);
                            break;
                        case 2:
                            advanceAnim(cardSprite, revealAnims[1], false);
                            break;
                        case 3:
                            if (difficulty == 1) {
                                advanceAnim(cardSprite, revealAnims[2], false);
                            }
                            break;
                        default:
                            break;
                    }
                    if (isKeyDown(196640)) {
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
                                    if (eliminated == 3) {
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
                                    if (eliminated == 3) {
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
                        advanceAnim(cardSprite, revealAnims[3], false);
                    }
                    if (difficulty == 2 && step >= 3) {
                        advanceAnim(cardSprite, revealAnims[2], false);
                    }
                    return;
                } else if (op == 2) {
                    if (transitionFrames > 0) {
                        savedGraphics = screenGraphics;
                        screenGraphics = backBuffer;
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, 176, 208);
                        drawScreen();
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
                    dealer.drawBody(screenGraphics, 88, 114, 0, true);
                    int[] order = difficulty == 1 ? Formation.seatOrderEasy : Formation.seatOrderHard;
                    for (int pos = 0; pos < count; pos++) {
                        if (allRevealed && eliminated != order[pos]) {
                            cardSprite.setPalette(1);
                        }
                        drawAnim(screenGraphics, cardSprite, revealAnims[pos], 3 + pos * 42 + offset, 158, 0);
                        cardSprite.setPalette(0);
                        if ((revealAnims[pos][1] & 0xff) == 6) {
                            String name = characters[order[pos]].name;
                            if (order[pos] == 3) {
                                font.measure(name);
                                if (SpriteSheet.lastWidth >= 28) {
                                    name = new StringBuffer().append(name.substring(0, 3)).append(".").toString();
                                }
                            }
                            font.drawString(screenGraphics, name, 24 + pos * 42 + offset, 170, 3);
                            font.setPalette(0);
                            if (pos == count - 1) {
                                allRevealed = true;
                            }
                        }
                    }
                    icons.paintFrame(48, 88, 206, 0);
                    drawLabels(44, 47);
                    return;
                } else if (op == 0) {
                    allRevealed = false;
                    eliminated = Formation.pickEliminated(difficulty);
                    step = 0;
                    messageId = 146;
                    setAnim(dealer.anim, 0);
                    for (int pos = 0; pos < 4; pos++) {
                        setAnim(revealAnims[pos], 0);
                    }
                    speaker = 5;
                    dialogueActive = true;
                    showBar = true;
                    characters[eliminated].active = false;
                    stopSound();
                    return;
                } else if (op == 3) {
                    currentPlayer = eliminated;
                    setAnim(dealer.faceAnim, 7);
                    stopSound();
                    if (eliminated == 3) {
                        startSound(4, true);
                    }
                    return;
                } else {
                    return;
                }
            case 19:
                if (op == 1) {
                    if (eliminated < 3) {
                        advanceAnim(characters[eliminated].idleSprite, characters[eliminated].anim, true);
                    }
                    if (step >= 3 && !isAnimDone(coinAnim)) {
                        advanceAnim(coinSprite, coinAnim, false);
                        int lastFrame = coinSprite.frameLength(coinAnim[0] & 0xff) - 1 - 1;
                        if ((coinAnim[1] & 0xff) == lastFrame && (coinAnim[2] & 0xff) == 0) {
                            startSound(12, true);
                        }
                    }
                    if (step >= 4) {
                        shutdown();
                        return;
                    }
                    if (isKeyDown(196640)) {
                        setAnim(leftAnim, 0);
                        setAnim(rightAnim, 1);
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
                                selectActor(1, eliminated);
                                messageId = 154;
                                setAnim(coinAnim, 0);
                                return;
                            case 4:
                                transitionFrames = 1;
                                if (eliminated < 3) {
                                    clearKeys();
                                    setState(historyIds[historyPos], 3);
                                    historyIds[historyPos] = 20;
                                    setState(20, 0);
                                    return;
                                }
                                canSkip = false;
                                prepareScreen(10);
                                pendingAction = 1;
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (eliminated < 3) {
                        drawRound();
                        return;
                    }
                    drawFinalRound();
                    return;
                } else if (op == 0) {
                    showDealer = false;
                    hintShown = false;
                    dialogueActive = false;
                    showBar = true;
                    panelMode = 3;
                    speaker = 1;
                    currentPlayer = eliminated;
                    step = 1;
                    if (difficulty == 1) {
                        messageId = 151 + Formation.randomBelow(3);
                    } else {
                        messageId = 155 + Formation.randomBelow(3);
                    }
                    setAnim(leftAnim, 0);
                    setAnim(rightAnim, 1);
                    speaker = 0;
                    setAnim(assistant.anim, 1);
                    setAnim(characters[eliminated].anim, characters[eliminated].pose[0] * 6 + 4);
                    if (difficulty == 1) {
                        targetCards = characters[eliminated].easyCards;
                    } else if (difficulty == 2) {
                        targetCards = characters[eliminated].hardCards;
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
                    if (intermission && difficulty == 2) {
                        Formation.clearHands();
                        Formation.resetState();
                        Formation.shuffle();
                        Formation.deal();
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
                    advanceAnim(characters[Formation.activeOrder[selectedSlot]].idleSprite, characters[Formation.activeOrder[selectedSlot]].anim, true);
                    advanceAnim(characters[0].idleSprite, characters[0].anim, true);
                    advanceAnim(characters[1].idleSprite, characters[1].anim, true);
                    advanceAnim(characters[2].idleSprite, characters[2].anim, true);
                    if (isKeyDown(196640)) {
                        switch (++step) {
                            case 1:
                                if (characters[Formation.activeOrder[selectedSlot]].highlighted) {
                                    panelMode = 1;
                                    break;
                                }
                                panelMode = 0;
                                break;
                            default:
                                break;
                        }
                        if (step >= 2) {
                            turnsDone++;
                            selectedSlot++;
                            hintShown = false;
                            step = 1;
                            lastSelection = -1;
                            messageId = 151 + Formation.randomBelow(3);
                            showBar = false;
                            resetAnim(leftAnim);
                            resetAnim(rightAnim);
                            resetRound();
                            if (difficulty == 1 && selectedSlot < 2 || difficulty == 1 && selectedSlot < 1) {
                                if (!characters[Formation.activeOrder[selectedSlot]].active) {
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
                                targetCards = characters[Formation.activeOrder[selectedSlot]].easyCards;
                            } else if (difficulty == 2) {
                                targetCards = characters[Formation.activeOrder[selectedSlot]].hardCards;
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
                        prepareRound();
                        speaker = 1;
                        turnsDone = 0;
                        panelMode = 0;
                        selectedSlot = 0;
                        if (difficulty == 1) {
                            messageId = 151 + Formation.randomBelow(3);
                        } else {
                            messageId = 155 + Formation.randomBelow(3);
                        }
                        step = 1;
                        setAnim(leftAnim, 0);
                        setAnim(rightAnim, 1);
                        int slot = -1;
                        do {
                            slot++;
                        } while (!characters[Formation.activeOrder[slot]].active);
                        selectedSlot = slot;
                        if (difficulty == 1) {
                            targetCards = characters[Formation.activeOrder[selectedSlot]].easyCards;
                        } else if (difficulty == 2) {
                            targetCards = characters[Formation.activeOrder[selectedSlot]].hardCards;
                        }
                        firstAmount = targetCards[0] == -2 ? -2 : Formation.thresholds[targetCards[0]];
                        secondAmount = targetCards[3] == -2 ? -2 : Formation.thresholds[targetCards[3]];
                        if (difficulty == 2) {
                            thirdAmount = targetCards[4] == -2 ? -2 : Formation.thresholds[targetCards[4]];
                        }
                        setAnim(characters[0].anim, characters[0].pose[0] * 6);
                        setAnim(characters[1].anim, characters[1].pose[0] * 6);
                        setAnim(characters[2].anim, characters[2].pose[0] * 6);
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(8, 0);
                    dealer.drawBody(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    if (intermission && !popupDismissed) {
                        drawIntermission();
                    }
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    speaker = 4;
                    showBar = true;
                    messageId = 169;
                    setAnim(dealer.anim, 0);
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 22:
                if (op == 1) {
                    if (intermission) {
                        clearKeys();
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos] = 23;
                        setState(23, 0);
                        return;
                    }
                    advanceAnim(characters[opponent].idleSprite, characters[opponent].anim, true);
                    if (playerTurn) {
                        advanceAnim(cursorSprite, pointerAnim, true);
                    } else {
                        advanceAnim(cursorSprite, cursorAnim, true);
                    }
                    prevColumn = boardCol;
                    prevRow = boardRow;
                    if (bonusReady && isKeyDown(196640)) {
                        prepareTransition();
                        setAnim(tapAnim, 0);
                        difficulty = 4;
                        opponentReady = false;
                        historyPos++;
                        historyIds[historyPos] = 26;
                        setState(26, 0);
                    }
                    if (!boardFull) {
                        if (playerTurn) {
                            if (isKeyDown(65568) && !boardFull && inputReady) {
                                inputReady = false;
                                playClick();
                                setAnim(tapAnim, 0);
                                opponentReady = false;
                                if (!cellOpened[boardRow][boardCol]) {
                                    cellOpened[boardRow][boardCol] = true;
                                    if (!firstPick) {
                                        picks[pickCount] = cellCodes[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                        lastPick = pickCount;
                                        hintShown = false;
                                        resetAnim(leftAnim);
                                        resetAnim(rightAnim);
                                        pickCount++;
                                        playerTurn = !playerTurn;
                                        opponentDelay = 0;
                                        if (pickCount >= picks.length) {
                                            boardFull = true;
                                        }
                                    } else {
                                        revealedCode = cellCodes[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                    }
                                    selectActor(0, 0);
                                    firstPick = !firstPick;
                                    updatePayout();
                                    moveRow(1);
                                    if (boardFull) {
                                        playerTurn = true;
                                        transitionFrames = 1;
                                        showDealer = false;
                                        revealedCode = cellCodes[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                        return;
                                    }
                                }
                            } else {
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
                        } else if (!boardFull && opponentReady && inputReady) {
                            if (++opponentDelay % 3 == 0 && opponentDelay < 3) {
                                if (Formation.randomBelow(2) == 0) {
                                    moveColumn(1, false);
                                } else {
                                    moveColumn(-1, false);
                                }
                                Formation.randomBelow(2);
                                moveRow(-1);
                            }
                            if (opponentDelay >= 3) {
                                playClick();
                                opponentDelay = 0;
                                cellOpened[boardRow][boardCol] = true;
                                if (!firstPick) {
                                    playerTurn = !playerTurn;
                                    picks[pickCount] = cellCodes[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                    lastPick = pickCount;
                                    hintShown = false;
                                    resetAnim(leftAnim);
                                    resetAnim(rightAnim);
                                    pickCount++;
                                } else {
                                    revealedCode = cellCodes[boardRow * 3 + (boardRow > 0 ? 1 : 0) + boardCol];
                                }
                                selectActor(0, 0);
                                firstPick = !firstPick;
                                updatePayout();
                                moveRow(1);
                                opponentReady = false;
                                inputReady = false;
                            }
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (intermission) {
                        return;
                    }
                    drawBoard();
                    return;
                } else if (op == 0) {
                    boardScrollX = 0;
                    boardScrollY = 0;
                    resetBoard();
                    messageId = 174 + Formation.randomBelow(4);
                    speaker = 0;
                    if (dialogueActive) {
                        intermission = false;
                        popupDismissed = false;
                    }
                    dialogueActive = false;
                    showBar = false;
                    setAnim(leftAnim, 0);
                    setAnim(rightAnim, 1);
                    setAnim(boardAnim, 4);
                    refreshBoard();
                    panelMode = 2;
                    setAnim(boardAnim, largeBoard ? 4 : 5);
                    tableSprite = null;
                    lightSprite = null;
                    System.gc();
                    resetCells();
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    drawMessage(0, 0);
                    dealer.drawBody(screenGraphics, 88, 114, 0, true);
                    drawLabels(44, 47);
                    if (intermission && !popupDismissed) {
                        drawIntermission();
                    }
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    speaker = 4;
                    showBar = true;
                    messageId = 190;
                    setAnim(dealer.anim, 16);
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
                    advanceAnim(characters[opponent].idleSprite, characters[opponent].anim, true);
                    advanceAnim(cursorSprite, pointerAnim, true);
                    if (step == -1 && isKeyDown(262144)) {
                        messageId = characters[opponent].lineId;
                        step = 0;
                        choosing = false;
                        canSkip = true;
                        clearKeys();
                        return;
                    }
                    if (isKeyDown(196640)) {
                        resetAnim(rightAnim);
                        resetAnim(leftAnim);
                        choiceMade = true;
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
                            messageId = 196 + Formation.randomBelow(4);
                            showDealer = true;
                            if (opponentChoice) {
                                setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 1);
                            } else {
                                setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 3);
                            }
                        } else if (step == 2 && !choosing) {
                            step++;
                        }
                        if (step == 1) {
                            messageId = 195;
                            setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 5);
                            showDealer = false;
                        } else if (step == 3) {
                            showDealer = false;
                            messageId = 210;
                        } else if (step == 4) {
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
                                if ((firstAmount = jackpot >> 1) <= 0) {
                                    firstAmount = 1;
                                }
                            } else {
                                firstAmount = jackpot;
                            }
                            if (playerChoice && opponentChoice) {
                                setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6);
                                messageId = 204;
                                won = true;
                            } else if (!playerChoice && opponentChoice) {
                                setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 4);
                                messageId = 208;
                                won = true;
                            } else if (playerChoice && !opponentChoice) {
                                setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6);
                                messageId = 202;
                                won = false;
                            } else if (!playerChoice && !opponentChoice) {
                                setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 4);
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
                            if (won) {
                                addWinnings(firstAmount);
                                ScoreTable.recordScore(characters[3].name, firstAmount);
                                if (bonusWon) {
                                    Effects.playEffect(true, 1);
                                    return;
                                }
                                Effects.playEffect(true, 2);
                                return;
                            }
                        }
                    } else if (choosing) {
                        messageId = 194;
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
                        drawScreen();
                        screenGraphics = savedGraphics;
                    }
                    screenGraphics.drawImage(background, 0, 0, 0);
                    transitionFrames--;
                    if (choosing) {
                        drawStatusBox(screenGraphics, 10, 30, 156, 40, 0);
                        String text = "";
                        if (messageId != -1) {
                            text = getText(messageId);
                        }
                        font.setPalette(7);
                        try {
                            font.drawWrapped(text.getBytes("UTF-8"), font.wrap(text, 136, 0), 25, 40, 0, -1, 4, false);
                        } catch (UnsupportedEncodingException e) {
                        }
                        int palette = font.getPalette();
                        drawBanner(88, 0);
                        font.setPalette(0);
                        font.drawString(screenGraphics, formatAmount(jackpot, true), 88, 6, 1);
                        font.setPalette(palette);
                    }
                    panelSprite.setPalette(1);
                    panelSprite.drawFrame(screenGraphics, 1, 88, 138, 0);
                    panelSprite.setPalette(0);
                    if (!choosing) {
                        screenGraphics.setClip(29, 48, 35, 40);
                        characters[opponent].drawPortrait(screenGraphics, 13, 46, 20, true);
                        screenGraphics.setClip(0, 0, 176, 208);
                        screenGraphics.setColor(-1);
                        screenGraphics.drawRect(29, 48, 35, 40);
                        if (step < 4) {
                            drawLabel(characters[opponent].name, 9, 93);
                            drawLabel(characters[opponent].description, 9, 109);
                            drawLabel(characters[3].name, 96, 93);
                        }
                        drawStatusBox(screenGraphics, 95, 56, 71, 30, 0);
                        font.setPalette(7);
                        font.drawString(screenGraphics, "JACKPOT", 130, 64, 1);
                        font.setPalette(7);
                        font.drawString(screenGraphics, formatAmount(jackpot, true), 130, 72, 1);
                    }
                    if (choosing) {
                        fillPattern(screenGraphics, 0, 132, 176, 60, 16777215, 45);
                        panelSprite.drawFrame(screenGraphics, 3, 23, 134, 0);
                        panelSprite.drawFrame(screenGraphics, 3, 118, 134, 0);
                        drawIcon(4, 0, 16, 208, true);
                        drawIcon(5, 0, 126, 208, true);
                        drawAnim(screenGraphics, cursorSprite, pointerAnim, chooseFirst ? 28 : 138, 173, 0);
                    } else {
                        panelSprite.drawFrame(screenGraphics, 3, 25, 134, 0);
                        panelSprite.drawFrame(screenGraphics, 3, 139, 134, 0);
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
                    speaker = 0;
                    panelMode = 2;
                    step = -1;
                    choosing = true;
                    step = 0;
                    choosing = false;
                    opponentChoice = Formation.randomDecision();
                    characters[opponent].lineId = 196 + Formation.randomBelow(4);
                    messageId = characters[opponent].lineId;
                    showDealer = true;
                    if (opponentChoice) {
                        setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 1);
                    } else {
                        setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 3);
                    }
                    setAnim(leftAnim, 5);
                    setAnim(rightAnim, 4);
                    setAnim(characters[opponent].anim, characters[opponent].pose[0] * 6 + 1);
                    stopSound();
                    return;
                } else if (op == 3) {
                    return;
                } else {
                    return;
                }
            case 25:
                if (op == 1) {
                    if (revealMode && revealActive && revealIndex != -1 && picks[revealIndex] != -1 && (revealY += 20) > 15 + revealIndex * 30) {
                        revealY = 15 + revealIndex * 30;
                        if (revealIndex < 4) {
                            revealIndex++;
                            revealY = -15;
                        } else {
                            startSound(7, false);
                            revealIndex = -1;
                        }
                    }
                    if (isKeyDown(196640)) {
                        if (messageId == 211) {
                            messageId += 2;
                        } else if (messageId > 212) {
                            messageId++;
                        }
                        if (messageId == 214) {
                            showBar = false;
                        }
                        if (messageId > 214) {
                            if (!revealMode) {
                                endRound();
                                clearTable();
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
                            setScreen(screenStack[screenDepth], 3);
                            screenStack[screenDepth] = 20;
                            setScreen(20, 0);
                            for (int pos = 0; pos < 5; pos++) {
                                ScoreTable.slotValues[pos] = 0;
                            }
                        } else if (messageId == 212) {
                            endRound();
                            if (bonusWon) {
                                clearKeys();
                                setScreen(screenStack[screenDepth], 3);
                                screenStack[screenDepth] = 14;
                                setScreen(14, 0);
                                return;
                            }
                            clearKeys();
                            setScreen(screenStack[screenDepth], 3);
                            screenStack[screenDepth] = 20;
                            setScreen(20, 0);
                            for (int pos = 0; pos < 5; pos++) {
                                ScoreTable.slotValues[pos] = 0;
                            }
                        }
                    }
                    return;
                } else if (op == 2) {
                    if (screenStack[screenDepth] != 14 && screenStack[screenDepth] != 20) {
                        if (revealMode) {
                            drawReveal();
                        } else {
                            if (transitionFrames > 0) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                                drawScreen();
                                screenGraphics = savedGraphics;
                            }
                            screenGraphics.drawImage(background, 0, 0, 0);
                            transitionFrames--;
                            drawMessage(10, 0);
                            dealer.drawBody(screenGraphics, 88, 114, 0, true);
                        }
                        drawLabels(44, -1);
                        return;
                    }
                    fillArea(screenGraphics, 0, 0, 176, 208, 0);
                    return;
                } else if (op == 0) {
                    dialogueActive = true;
                    showDealer = true;
                    speaker = 4;
                    panelMode = 0;
                    setAnim(dealer.anim, 0);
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
                    revealSprite = null;
                    return;
                } else {
                    return;
                }
            case 26:
                if (op == 1) {
                    if (fadeLevel <= 98) {
                        if (fadeLevel < 60) {
                            fadeLevel += 8;
                        } else {
                            fadeLevel += 2;
                        }
                    } else {
                        intermission = true;
                        popupDismissed = false;
                        resetAnim(titleAnim);
                        setAnim(titleAnim, 1);
                        setState(historyIds[historyPos], 3);
                        historyIds[historyPos--] = -1;
                    }
                    if (!isAnimDone(titleAnim) && fadeLevel > 60) {
                        advanceAnim(titleSprite, titleAnim, false);
                    }
                    return;
                } else if (op == 2) {
                    fillArea(screenGraphics, 0, 0, 176, 208, 0);
                    Graphics g = screenGraphics;
                    drawOverlay(g, 0, 0, 176, 208, 0 | fadeLevel * 255 / 100 << 24);
                    titleSprite.setAlpha(0, 100);
                    if (fadeLevel > 60) {
                        drawAnim(g, titleSprite, titleAnim, 88, 20, 0);
                    }
                    if (isAnimDone(titleAnim)) {
                        titleSprite.drawFrame(g, 0 + (difficulty - 1), 88, 104, 0);
                    }
                    return;
                } else if (op == 0) {
                    variant = Formation.randomBelow(2);
                    stateStart = System.currentTimeMillis();
                    fadeLevel = 0;
                    setAnim(titleAnim = new byte[4], 0);
                    stopSound();
                    return;
                } else if (op == 3) {
                    overlayGraphics = null;
                    if (historyIds[historyPos - 1] != 23) {
                        startSound(2, true);
                    }
                    return;
                } else {
                    return;
                }
            case 27:
                if (op == 1) {
                    scrollPage(true);
                    return;
                } else if (op == 2) {
                    drawPage();
                    return;
                } else if (op == 0) {
                    loadPage(22);
                    return;
                } else if (op == 3) {
                    pageText = null;
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }
}

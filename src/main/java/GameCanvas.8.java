import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This part of the game canvas class covers the frame rendering, the reel and cell
// movement, the payout and the reset and fade logic.
public class GameCanvas extends Canvas implements Runnable {
    private static boolean paused = false;
    private static long startTime;
    private static long lastFrameTime;
    private static boolean jackpotShown = false;
    private static long lastTimeMs;
    static int frameCounter2 = 0;
    public static Graphics screenGraphics = null;

    private static boolean dirty = false;
    
    private static int scrollOffset2 = 0;

    public static Image background;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    
    
    public static int transitionFrames = -1;

    private static int center;
    private static int size;

    private static int boardOffsetX;

    private static int boardOffsetY;
    private static int boardSize;
    private static int clipHeight;
    private static String[] itemLabels;
    static String[] labels;
    private static String[] hints;
    private static int holdTimer = 0;
    private static int selectedRow = 0;
    private static boolean keyLocked = false;
    private static byte[] dataA;
    private static byte[] dataB;
    private static byte[] randomBuffer = new byte[4];
    private static boolean needsRedraw = false;
    public static int currentLevel = 0;
    private static int currentSound = 0;
    private static int counterTarget = 0;
   
    private static int frameCounter = 0;
    private static byte lastKey = 0;
    private static boolean allowSkip = true;
    private static boolean continueGame = true;
    private static int cachedIndex;
    private static boolean bonusPending = false;
    private static boolean bonusAwarded = false;
    private static int pendingReelStop = -3;
    private static int heldReel = 0;

    private static boolean canSpin = true;
    private static boolean isFullMode = true;
    private static boolean lastSpinState;
    private static boolean showResultPanel;
    private static int animPhase;
    
    private static boolean readyForInput;
    
    private static byte[] cursorBuffer = new byte[4];
    private static int rowIndex = 1;
    private static int columnIndex = 1;
    private static int[] reelStopX = { 34, 70, 105, 140, 50, 87, 124, 26, 69, 106, 149 };
    private static int[] reelStopY = { 147, 146, 146, 147, 162, 162, 161, 175, 175, 175, 175 };
    static int currentPayout = 0;
    private static int focusRow = 0;
    private static byte[] reelSymbols = null;

    private static int targetX;
    private static int targetY;
    private static boolean[][] cellLocked = {
            { false, false, false, false },
            { false, false, false },
            { false, false, false, false} };
    private static byte[] cellCodes = null;
    private static int prevColumn = 0;
    private static int prevRow = 0;
    private static int currentCharacter = 0;
    
    private static boolean demoMode = false;

    private static int cellState;
    private static byte[] buttonBuffer = new byte[4];
    private static boolean pressConsumed = false;
    private static int prevRowSel = 0;
    private static int prevColSel = 0;
    private static int curX;
    private static int curY;
    private static int destX;
    private static int destY;
    private static int dragThreshold = 13;
    private static int animSteps = 0;
    private static int blinkIndex = 0;
    private static int nextState;
    private static int actionDelay;
    private static byte cycleTable[] = { -1, 4, 5, 6, 6, 5, 4 };
    private static int cycleIndex = 0;
    private static int[] rankBuffer = new int[5];

    private static int fadeLevel = 0;

    private static byte[] fadeBuffer = null;
    private static int stepIndex = 1;

    private static int randomSeed;
    private static int lastChoice;


    public static SpriteSheet textFont = null;
    private static SpriteSheet headerFont = null;
    public static SpriteSheet frameSprites = null;
    private static SpriteSheet hudLayerO = null;
    private static SpriteSheet hudLayerS = null;
    private static SpriteSheet arrowImage = null;
    private static SpriteSheet hudLayerX = null;
    private static SpriteSheet boardSprite = null;
    private static SpriteSheet fadeSprite = null;



    private static SpriteSheet emblemImage = null;
    private static SpriteSheet footerImage = null;
    private static SpriteSheet headerImage = null;

    private static SpriteSheet hudLayerK = null;
    public static Widget[] cardSprites = null;
   


    private static byte[] resultBuffer = new byte[4];
    private static byte[] randomBuf = new byte[4];

    private static byte[] keyBuffer15 = new byte[4];

    
    private static void renderFrame() {
                if (transitionFrames > 0) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;

                    drawSelection();

                    if (!GameCanvas.demoMode) {
                        if (frameCounter == 2) {
                            textFont.selectFrame(7);
                            textFont.drawString(screenGraphics, labels[65], 88, 6, 1);
                        }
                        else {
                            textFont.selectFrame(7);
                            textFont.drawString(screenGraphics, labels[61], 88, 6, 1);
                        }
                    }

                    textFont.selectFrame(7);
                    textFont.drawString(screenGraphics, cardSprites[currentCharacter].titleText, 20, 6, 1);

                    if (!GameCanvas.demoMode) {
                        if (frameCounter != 2) {
                            textFont.drawString(screenGraphics, "PLEASE WAIT...", 136, 65, 1);
                            boardSprite.drawFrame(screenGraphics, 5, 131, 80, 0);
                        }
                    }

                    for (int n2 = 0; n2 < 5; ++n2) {
                        int i = 0;
                        if (n2 == 1 || n2 == 3) {
                            i = 10;
                        }
                        else if (n2 == 2) {
                            i = 16;
                        }
                        
                        drawSlot(3 + n2 * 2, 0, 3 + n2 * 34, 160 - i + Layout.reelOffsets[n2], frameCounter);
                    }

                    hudLayerS.drawFrame(screenGraphics, 2, 88, 138, 0);

                    screenGraphics = savedGraphics;
                }

                screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);

                --transitionFrames;

                screenGraphics.setClip(2, 16, 35, 40);
                cardSprites[currentCharacter].drawIcon(screenGraphics, -14, 14, 20, true);
                screenGraphics.setClip(0, 0, 176, 208);
                screenGraphics.setColor(-1);
                screenGraphics.drawRect(2, 16, 35, 40);

                int payoutPrev = currentPayout;

                if (!GameCanvas.bonusAwarded) {
                    if (isAtTarget() && animPhase <= 8) {
                        if (lastSpinState != isFullMode) {
                            ++animPhase;
                            if (animPhase > 8) {
                                transitionFrames = 0;
                                if (cellState == 0) {
                                    setByteValue(cardSprites[currentCharacter].animState, cardSprites[currentCharacter].partFrames[0] * 6 + 4);
                                    counterTarget = 183 + 4 + Formation.randomBelow(3);
                                }
                                else if (cellState == 1) {
                                    setByteValue(cardSprites[currentCharacter].animState, cardSprites[currentCharacter].partFrames[0] * 6);
                                    counterTarget = 180 + 4 + Formation.randomBelow(3);
                                }
                                else if (cellState == 2) {
                                    setByteValue(cardSprites[currentCharacter].animState, cardSprites[currentCharacter].partFrames[0] * 6);
                                    counterTarget = 177 + 4 + Formation.randomBelow(3);
                                }
                                else {
                                    setByteValue(cardSprites[currentCharacter].animState, cardSprites[currentCharacter].partFrames[0] * 6 + 4);
                                    counterTarget = 174 + 4 + Formation.randomBelow(3);
                                }
                                cachedIndex = -1;
                                updatePayoutTotal();

                                if (!GameCanvas.canSpin && GameCanvas.isFullMode && frameCounter == 2) {
                                    GameCanvas.showResultPanel = false;
                                }
                            }
                        }
                    }
                }

                if (lastSpinState == isFullMode) {
                    applyPendingAction();
                }

                if (animPhase > 8) {
                    ++animPhase;
                    if (animPhase == 18) {
                        setByteValue(GameCanvas.resultBuffer, isFullMode ? 4 : 5);

                        lastSpinState = isFullMode;
                        transitionFrames = 0;
                        if (GameCanvas.isFullMode) {
                            if (GameCanvas.canSpin) {
                                if (frameCounter != 2) {
                                    ++transitionFrames;
                                    frameCounter = 2;
                                }
                            }
                            else {
                                if (GameCanvas.reelSymbols[4] == -1 && GameCanvas.frameCounter != 3) {
                                    ++transitionFrames;
                                    frameCounter = 3;
                                }
                            }

                            if (frameCounter == 2) {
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
                        for (int n2 = 0; n2 < 2; ++n2) {
                            if (n2 == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = GameCanvas.backBuffer;
                            }

                            frameSprites.drawFrame(screenGraphics, lastSpinState ? 23 : 24, 136, 70, 0);

                            textFont.selectFrame(6);
                            textFont.drawString(screenGraphics, itemLabels[lastSpinState ? 172 : 173], 136, 65, 1);

                            if (n2 == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }

                    advanceCellIndex(frameSprites, GameCanvas.resultBuffer, true);

                    drawCellAt(screenGraphics, frameSprites, GameCanvas.resultBuffer, 136, 70, 0);
                }

                if (transitionFrames == 0 || payoutPrev != currentPayout) {
                    if (transitionFrames == 0) {
                        for (int n2 = 0; n2 < 2; ++n2) {
                            if (n2 == 1) {
                                savedGraphics = screenGraphics;
                                screenGraphics = backBuffer;
                            }

                            frameSprites.drawFrame(screenGraphics, 26, 48, 68, 3);

                            textFont.selectFrame(7);

                            textFont.drawString(screenGraphics, "JACKPOT", 20, 63, 1);

                            textFont.selectFrame(0);
                            hudLayerX.selectFrame(1);

                            jackpotShown = true;
                            hudLayerX.drawString(screenGraphics, formatMoney(currentPayout, true), 44, 62, 4);

                            hudLayerX.selectFrame(0);

                            if (n2 == 1) {
                                screenGraphics = savedGraphics;
                            }
                        }
                    }
                }

                if (!lastSpinState && !GameCanvas.isFullMode && GameCanvas.canSpin) {
                    if (!GameCanvas.demoMode) {
                        if (GameCanvas.readyForInput) {
                            if (frameCounter2 % 2 == 0) {
                                if (++cycleIndex >= cycleTable.length) cycleIndex = 0;
                            }
                            int f = cycleTable[cycleIndex];
                            if (f < 0) f = frameCounter;

                            for (int n2 = 0; n2 < 5; ++n2) {
                                if (focusRow == n2) {
                                    int i = 0;
                                    if (n2 == 1 || n2 == 3) {
                                        i = 10;
                                    }
                                    else if (n2 == 2) {
                                        i = 16;
                                    }

                                    drawSlot(3 + n2 * 2, 0, 3 + n2 * 34, 160 - i + Layout.reelOffsets[n2], f);
                                }
                            }
                        }
                    }
                }

                if (frameCounter == 2 && !GameCanvas.demoMode && GameCanvas.isFullMode && lastSpinState && GameCanvas.readyForInput) {
                    int f = 2 + (3 - Math.abs(frameCounter2 / 2 % 6 - 3));
                    hudLayerS.selectFrame(f);
                    hudLayerS.drawFrame(screenGraphics, 16, 88, 138, 0);

                    hudLayerS.selectFrame(0);
                }


                for (int n2 = 0; n2 < 5; ++n2) {
                    int i = 0;
                    if (n2 == 1 || n2 == 3) {
                        i = 8;
                    }
                    else if (n2 == 2) {
                        i = 14;
                    }

                    if (GameCanvas.reelSymbols[n2] != -1) {
                        if (isFullMode && heldReel == n2) {
                            if (isAtTarget()) {
                                drawLabelIcon(1, GameCanvas.reelSymbols[n2], 5 + n2 * 34, 160 - i + 4 + Layout.reelOffsets[n2], false);
                                if (GameCanvas.reelSymbols[n2] == -2) {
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

                                if (n2 == 4 && !bonusAwarded) {
                                    if (pressConsumed) {
                                        bonusAwarded = true;

                                        GameCanvas.cellLocked[GameCanvas.rowIndex][GameCanvas.columnIndex] = true;
                                        computeLayout();
                                        isFullMode = !isFullMode;
                                        pressConsumed = false;
                                    }
                                }
                            }
                            
                        }
                        else {
                                drawLabelIcon(2, GameCanvas.reelSymbols[n2], 5 + n2 * 34, 160 - i + 4 + Layout.reelOffsets[n2], false);
                        }

                    }
                }


                for (int n2 = 0; n2 < cellLocked.length; ++n2) {
                    for (int i = 0; i < GameCanvas.cellLocked[n2].length; ++i) {
                        if (!GameCanvas.cellLocked[n2][i]) {
                            int n;
                            n = n2 * 3 + (n2 > 0 ? 1 : 0) + i;
                            
                            hudLayerS.drawFrame(screenGraphics, 0, GameCanvas.reelStopX[n], GameCanvas.reelStopY[n], 0);
                        }
                    }
                }

                if (!isFlagSet(randomBuf)) {
                    int n = prevRowSel * 3 + (prevRowSel > 0 ? 1 : 0) + prevColSel;
                    advanceCellIndex(arrowImage, randomBuf, false);
                    drawCellAt(screenGraphics, arrowImage, randomBuf, GameCanvas.reelStopX[n], GameCanvas.reelStopY[n], 3);
                }
                else {
                    pickRandomCell();
                }

                if (!GameCanvas.isFullMode && pendingReelStop != -3 && pressConsumed) {
                    advanceCellIndex(hudLayerS, buttonBuffer, false);
                    drawCellAt(screenGraphics, hudLayerS, buttonBuffer, 88, 138, 0);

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

                int n = GameCanvas.rowIndex * 3 + (GameCanvas.rowIndex > 0 ? 1 : 0) + GameCanvas.columnIndex;

                int dstX2 = GameCanvas.reelStopX[n];
                int dstY2 = GameCanvas.reelStopY[n];

                if (GameCanvas.targetX == 0) {
                    GameCanvas.targetX = dstX2;
                }
                if (GameCanvas.targetX > dstX2) {
                    GameCanvas.targetX -= 25;
                    if (GameCanvas.targetX < dstX2) GameCanvas.targetX = dstX2;
                    clearHighBytes(GameCanvas.cursorBuffer);
                }
                else if (GameCanvas.targetX < dstX2) {
                    GameCanvas.targetX += 25;
                    if (GameCanvas.targetX > dstX2) GameCanvas.targetX = dstX2;
                    clearHighBytes(GameCanvas.cursorBuffer);
                }
                if (GameCanvas.targetY == 0) {
                    GameCanvas.targetY = dstY2;
                }
                if (GameCanvas.targetY > dstY2) {
                    GameCanvas.targetY -= 10;
                    if (GameCanvas.targetY < dstY2) GameCanvas.targetY = dstY2;
                    clearHighBytes(GameCanvas.cursorBuffer);
                }
                else if (GameCanvas.targetY < dstY2) {
                    GameCanvas.targetY += 10;
                    if (GameCanvas.targetY > dstY2) GameCanvas.targetY = dstY2;
                    clearHighBytes(GameCanvas.cursorBuffer);
                }

                if (!GameCanvas.demoMode) {
                    if (GameCanvas.canSpin) {
                        if (readyForInput) {
                            drawCellAt(screenGraphics, boardSprite, GameCanvas.cursorBuffer, GameCanvas.targetX, GameCanvas.targetY + 5, 0);
                        }
                    }
                }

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
                                            GameCanvas.counterTarget = 183 + 4 + 32;
                                            GameCanvas.bonusPending = true;
                                        }
                                    }
                                }
                                else {
                                    if (isFlagSet(GameCanvas.dataA)) {
                                        GameCanvas.pressConsumed = true;

                                        if (GameCanvas.demoMode) {
                                            GameCanvas.counterTarget = 183 + 4 + 32;
                                            GameCanvas.bonusPending = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                int dstX = GameCanvas.destX - GameCanvas.curX;
                int dstY = GameCanvas.destY - GameCanvas.curY;

                int dx = dstX;
                int dy = dstY;

                // Approximate distance between the current and the destination point
                int ax = Math.abs(dx);
                int ay = Math.abs(dy);
                int dstZ = Math.min(ax, ay);
                dstZ = ax + ay - (dstZ >> 1) - (dstZ >> 2) + (dstZ >> 4);

                if (dstZ != 0) {
                    if (animSteps > 0) {
                        --animSteps;

                        hudLayerS.drawFrame(screenGraphics, 0, GameCanvas.reelStopX[blinkIndex], GameCanvas.reelStopY[blinkIndex], 0);

                        if (animSteps / 2 % 2 == 0) {
                            screenGraphics.setColor(0x00FF00);
                            screenGraphics.drawArc(GameCanvas.reelStopX[blinkIndex] - 26 / 2, GameCanvas.reelStopY[blinkIndex] - 26 / 2 + 1, 26, 26, 0, 360);
                        }
                    }
                    else {
                        if (dstZ <= dragThreshold) {
                            curX = GameCanvas.destX;
                            curY = GameCanvas.destY;
                        }
                        else {
                            curX += dragThreshold * dx / dstZ;
                            curY += dragThreshold * dy / dstZ;
                        }

                        drawIcon(0, GameCanvas.pendingReelStop, GameCanvas.curX, GameCanvas.curY, false);
                    }
                }

                if (GameCanvas.animPhase > 18 && GameCanvas.animPhase < 48) {
                        int transparency = 100;
                        if (GameCanvas.animPhase < 18 + 5) {
                            transparency = transparency * (GameCanvas.animPhase - 18) / 5;
                        }
                        else if (GameCanvas.animPhase > 48 - 5) {
                            transparency = transparency * (48 - GameCanvas.animPhase) / 5;
                        }

                        screenGraphics.setClip(0, 0, 176, 208);

                        int y;

                        y = 104;

                        int h = 50 * transparency / 100;
                        fillPattern(screenGraphics, 0, y - h / 2, 176, h, 0, 100);

                        if (transparency == 100) {
                            if (GameCanvas.canSpin) {
                                currentLevel = 3;
                            }
                            else {
                                currentLevel = currentCharacter;
                            }

                            
                                textFont.selectFrame(7);
                                String text1 = expandTemplate(300);
                                textFont.drawString(screenGraphics, text1, 88, 97, Graphics.VCENTER | Graphics.HCENTER);

                                String text3 = "^2" + formatMoney(calculatePayout(), true);
                                textFont.drawString(screenGraphics, text3, 88, 97 + 14, Graphics.VCENTER | Graphics.HCENTER);
                        }
                }
                else {
                        continueGame = false;

                        drawFooter(0, 38);
                }

    }

    private static void moveRow(int n) {
        if (rowIndex + n > cellLocked.length - 1) rowIndex = 0;
        else if (rowIndex + n < 0) rowIndex = cellLocked.length - 1;
        else rowIndex += n;

        if (GameCanvas.columnIndex > cellLocked[GameCanvas.rowIndex].length - 1) GameCanvas.columnIndex = GameCanvas.cellLocked[GameCanvas.rowIndex].length - 1;
        if (GameCanvas.prevRow == 1 && GameCanvas.columnIndex > 1) GameCanvas.columnIndex = GameCanvas.cellLocked[GameCanvas.rowIndex].length - 1;

        GameCanvas.prevColumn = GameCanvas.columnIndex;
        GameCanvas.prevRow = GameCanvas.rowIndex;

        if (GameCanvas.cellLocked[GameCanvas.rowIndex][GameCanvas.columnIndex]) moveColumn(n, false);
    }
    

    private static int calculatePayout() {
        int payout = 0;
        int i, j, k, n;

        int m = -1;
        
        for (k = 0; k < 5; ++k) {
            rankBuffer[k] = 0;
        }

        for (k = 0; k < 5; ++k) {
            if (reelSymbols[k] == -2) {
                rankBuffer[k] = -2;
            }
            else if (reelSymbols[k] == -1) {
                // Fill an empty reel with the best values still available on the board
                for (i = 0; i < cellLocked.length; ++i) {
                    for (j = 0; j < cellLocked[i].length; ++j) {
                        if (!cellLocked[i][j]) {
                            n = cellCodes[i * 3 + (i > 0 ? 1 : 0) + j];
                            if (n >= 0) {
                                for (int l = m + 1; l <= k; ++l) {
                                    if (rankBuffer[l] == Formation.thresholds[n]) {
                                        break;
                                    }
                                    else {
                                        if (rankBuffer[l] < Formation.thresholds[n]) {
                                            for (int l2 = l; l2 < k; ++l2) {
                                                rankBuffer[l2 + 1] = rankBuffer[l2];
                                            }
                                            rankBuffer[l] = Formation.thresholds[n];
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
                m = k;
            }
        }
         
        for (int e = 0; e < 5; ++e) {
            if (rankBuffer[e] == -2) {
                payout /= 10;
            }
            else if (rankBuffer[e] == -1) ;
            else payout += rankBuffer[e];
        }

        return payout;
    }

    private static void moveColumn(int dx, boolean skip) {
        if (columnIndex + dx > cellLocked[rowIndex].length - 1) columnIndex = 0;
        else if (columnIndex + dx < 0) columnIndex = cellLocked[rowIndex].length - 1;
        else columnIndex += dx;

        if (cellLocked[rowIndex][columnIndex] && !skip) moveColumn(dx, true);
        else if (cellLocked[rowIndex][columnIndex] && skip && prevColumn != columnIndex) moveColumn(dx, true);
        else if (cellLocked[rowIndex][columnIndex] && skip && prevColumn == columnIndex) moveRow(dx);
    }

    private static void resetGame() {
        int i, j, k;

        demoMode = false;
        bonusPending = false;

        rowIndex = 1;
        columnIndex = 1;
        focusRow = 0;

        setByteValue(cursorBuffer, 0);
        setByteValue(randomBuffer, 1);

        reelSymbols = new byte[5];
        for (k = 0; k < 5; ++k) reelSymbols[k] = -1;

        byte bonusBuffer[] = new byte[10];

        cellCodes = new byte[11];
        for (i = 0; i < 11; ++i) cellCodes[i] = -1;

        for (i = 0; i < cellLocked.length; ++i) {
            for (j = 0; j < cellLocked[i].length; ++j) {
                cellLocked[i][j] = false;
            }
        }

        int ix = 0;
        do {
            currentCharacter = ix;
            ix++;
        } while (!cardSprites[currentCharacter].visible);

        int xi = 0;
        for (int ki = 0; ki < 5; ++ki) {
            bonusBuffer[xi++] =  cardSprites[currentCharacter].frameB[ki];
            bonusBuffer[xi++] =  cardSprites[3].frameB[ki];
        }

        i = 0;
        do {
            int n = Formation.randomBelow(11);
            if (cellCodes[n] == -1) cellCodes[n] = bonusBuffer[i++];
        } while (i <= 9);
        for (i = 0; i <= 10; ++i) {
            if (cellCodes[i] == -1) {
                cellCodes[i] = -2;
                break;
            }
        }


        needsRedraw = true;
        canSpin = true;
        isFullMode = true;
        nextState = -1;
        showResultPanel = true;
        animPhase = 18;
        readyForInput = false;

        lastSpinState = canSpin;

        bonusAwarded = false;
    }

    private static void updatePayoutTotal() {
        int payout = 0;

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
        if (GameCanvas.demoMode) {
            if (currentPayout >= 50000) {
                nextState = 8;
                actionDelay = 0;
            }
            if (currentPayout <= 0) currentPayout = 1;
            currentSound = currentPayout;
        }
    }

    private static void updateFadeOut() {
        if (fadeLevel >= 20 && !GameCanvas.allowSkip) {
            fadeLevel -= 20;
        }
        else {
            GameCanvas.allowSkip = true;
        }

        if (!isFlagSet(GameCanvas.fadeBuffer)) advanceCellIndex(GameCanvas.fadeSprite, GameCanvas.fadeBuffer, false);
    }

    private static void drawFadeOverlay() {
        int argb = 0x00000000;
        int alpha = 255 * fadeLevel / 100;
        argb |= alpha << 24;
        drawOverlay(screenGraphics, 0, 0, 176, 208, argb);
    }

    static int lookupStringInt(int i, int n) {
        return Integer.parseInt(hints[71 + i * 4 + n]);
    }

    private static void setupCharacter(int i, int n) {
        int tgt = -1;
        if (i == 0) {
            if (randomSeed == 0) {
                randomSeed = Formation.randomBelow(16);
            }
            else {
                randomSeed += 2;
            }
        }

        for (int j = 0; j < i; ++j) {
            if (cardSprites[j].characterId / 8 == n / 8) {
                tgt = j;
                break;
            }
        }

        int m = 0;
        if (n >= 8) {
            cardSprites[i].primarySprite = emblemImage;
            cardSprites[i].secondarySprite = headerImage;
            m = 16;
        }
        else {
            cardSprites[i].primarySprite = footerImage;
            cardSprites[i].secondarySprite = hudLayerK;
            m = 0;
        }

        // Pick a title that no other character uses yet
        int k;
        do {
            cardSprites[i].titleText = hints[7 + m + Formation.randomBelow(16)];
            k = 0;
            for (int j2 = 0; j2 < i; ++j2) {
                if (cardSprites[i].titleText.equals(cardSprites[j2].titleText)) k = 1;
            }
            if (cardSprites[i].titleText.equals(cardSprites[3].titleText)) k = 1;
        } while (k != 0);
        cardSprites[i].characterId = n;
        cardSprites[i].subtitleText = hints[39 + n];

        cardSprites[i].rating = Integer.parseInt(hints[55 + n]);

        cardSprites[i].energy = 10;
        cardSprites[i].progress = 0;

        int n3 = n % 8;

        int nX;
        if (tgt != -1) {
            nX = cardSprites[tgt].partFrames[0];
            nX = (nX / 2 << 1) + (nX + 1) % 2;

            cardSprites[i].partFrames[0] = nX;
            cardSprites[i].partFrames[1] = nX;

            cardSprites[i].styleIndex = (cardSprites[tgt].styleIndex + 1) % 6;
        }
        else {
            n3 = randomSeed % 8;

            cardSprites[i].partFrames[0] = n3;
            cardSprites[i].partFrames[1] = n3;

            cardSprites[i].styleIndex = Formation.randomBelow(6);
        }

    
        cardSprites[i].partStyles[2] = n3;

        nX = Formation.randomBelow(5);
        cardSprites[i].partFrames[3] = nX;

        int verticesOffsetX = Formation.randomBelow(4);
         
        cardSprites[i].partStyles[3] = verticesOffsetX;

        cardSprites[i].effectState = new byte[4];
        cardSprites[i].animState = new byte[4];
        setByteValue(cardSprites[i].animState, cardSprites[i].partFrames[0] * 6);
    }

    private static void updateProgressBar(int n) {
        int index = stepIndex * 9 / n;
        if (lastChoice != index) {
            if (stepIndex == n) setByteValue(keyBuffer15, 1);
            else setByteValue(keyBuffer15, 0);

            lastChoice = index;
        }
    }

    private static void drawProgressBar(int y, boolean flag) {
        Graphics g = screenGraphics;
        int x;

        x = 10;
        for (int n = 0; n < 10; ++n) {
            if (n < lastChoice) {
                hudLayerO.drawFrame(g, 4, x, y, 0);
            }
            else if (n == lastChoice) {
                drawCellAt(g, hudLayerO, keyBuffer15, x, y, 0);
                advanceCellIndex(hudLayerO, keyBuffer15, false);
            }
            else {
                hudLayerO.drawFrame(g, 0, x, y, 0);
            }

            x += 16;

        }

        headerFont.selectFrame(2);
        headerFont.drawString(g, "" + (stepIndex * 100 / (flag ? 10 : 11)) + "%", 88, y + 16, Graphics.TOP | Graphics.HCENTER);
    }
}

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    // key state
    private static int keyState = 0; // bits set while held
    private static int keyPressedBits = 0;
    private static int keyReleasedBits = 0;
    private static int frameCounter3 = 0;
    private static int busy = 0;

    private static boolean paused = false;
    private static long startTime;
    private static long lastFrameTime;

    // state stack
    static int[] stateStack = new int[8];

    static int stackTop = 0;

    private static Sprite defaultFont;
    private static int itemCount;
    private static int menuIndex = 0;
    static boolean exitRequested = false;
    private static boolean hidden = false;

    // frame timing
    private static long lastTimeMs;
    private static long elapsedMs;
    private static long prevTimeMs;
    private static long frameDeltaMs;
    static int frameCounter2 = 0;  // general frame counter
    public static Graphics screenGraphics = null;

    private static boolean dirty = false;

    private static int scrollOffset2 = 0;

    public static Image background;

    public static Graphics backBuffer;

    public static Graphics savedGraphics;
    public static int transitionFrames = -1;

    // saved clip rectangle
    private static int boardOffsetX;
    private static int boardOffsetY;
    private static int boardSize;
    private static int clipHeight;

    private static int entryCount;
    private static int counter;
    private static int[] entryOffsets;
    private static byte[][] entryCache;

    // open input stream when doing streaming reads
    private static InputStream dataStream;

    static String[] labels;

    public static int currentProgress;
    public static boolean finished;

    static boolean bonusWon = false;
    private static int selectedRow = 0;
    private static boolean slotActive = false;
    private static int scrollStep = -15;
    private static boolean resultsShown = false;
    // displayed values counting up toward counterTarget and currentPayout
    private static int cursorX = 0;
    private static int cursorY = 0;
    private static byte[][] slotTexts = new byte[10][4];
    private static int[] slotX = new int[10];
    private static int[] slotY = new int[10];
    private static byte[] dataA;
    private static byte[] dataB;
    private static int counterTarget = 0;
    private static int resultCounter = 0;
    private static byte resultMode = 0;

    // layout flags of a card
    private static int layoutCompact = 4;
    private static int layoutWide = 5;
    private static int modeMask = 15;
    private static int tagFlag = 16;
    private static int hintFlag = 32;
    private static byte[] cardBytesA = new byte[4];
    private static byte[] cardBytesB = new byte[4];
    private static int cachedIndex;
    private static String labelText = "";
    private static int[] historyIds = new int[8];
    private static int historyPos = 0;
    private static boolean isFinished = false;
    private static int highlightX = -1;
    private static int highlightY = -1;
    private static int highlightW = -1;
    private static int highlightH = -1;
    static int currentPayout = 0;
    private static byte[] patternBytes = null;
    private static boolean patternActive = true;

    public static Sprite textFont = null;

    public static Sprite iconSheet = null;
    static Sprite activeButton = null;
    static Sprite textFont2 = null;

    private static Sprite arrowSprite = null;

    private static Sprite badgeImage = null;
    private static Sprite cursorSprite = null;

    public static Card[] cardSprites = null;
    private static int clickState;
    private static int menuId;

    public void showNotify() {
        menuIndex = 3;
        if (!hidden) return;

        hidden = false;

        if (shouldShowHint()) dirty = true;
        if (menuId == 5 || menuId == 11 || menuId == 8) {
            clickState = 0;
        }
        if (stateStack[stackTop] == 9 && historyIds[historyPos] == 1) {
            clickState = 0;
        }

        clearKeyState();
        System.gc();
    }

    public void run() {
        lastTimeMs = System.currentTimeMillis();
        prevTimeMs = lastTimeMs;
        while (!exitRequested) {
            if (!hidden) {
                if (scrollOffset2 < 4 && scrollOffset2 >= 1) {
                    scrollOffset2++;
                    if (scrollOffset2 >= 4) stopPending();
                }
                repaint();
                serviceRepaints();
                // wait out the rest of the 83 ms frame
                for (long now = System.currentTimeMillis(); now - lastTimeMs <= 83
                        && now >= lastTimeMs; now = System.currentTimeMillis()) {
                    try { Thread.sleep(1L); } catch (Exception e) {}
                }
                lastTimeMs = System.currentTimeMillis();
                frameDeltaMs = lastTimeMs - prevTimeMs;
                if (frameDeltaMs > 300) frameDeltaMs = 300;
                prevTimeMs = lastTimeMs;
                elapsedMs += frameDeltaMs;
                frameCounter2++;
            }
            if (Session.exitRequest != null) {
                exitRequested = true;
            }
        }
        stopCurrent();
        GloftGOBA.instance.destroyApp(true);
    }
    private static void refresh() {
        paused = true;
        clearKeyState();
        paused = false;
    }
    private static void saveClip(Graphics gc) {
        boardOffsetX = gc.getClipX();
        boardOffsetY = gc.getClipY();
        boardSize = gc.getClipWidth();
        clipHeight = gc.getClipHeight();
    }

    private static void restoreClip(Graphics gc) {
        gc.setClip(boardOffsetX, boardOffsetY, boardSize, clipHeight);
    }

    public void paint(Graphics g) {
        Sprite.setGraphics(g);

        screenGraphics = g;

        if (dirty) {
            dirty = false;
            if (shouldShowHint()) {
                refresh();
                historyPos++;
                historyIds[historyPos] = 1;
                setState(1, 0);
            }
        }
        handleState(stateStack[stackTop], 1);
        handleState(stateStack[stackTop], 2);

        if (isKeyDown(0x40000) && shouldShowHint()) {
            dirty = true;
        }

        keyState    &= ~frameCounter3;
        frameCounter3    = keyPressedBits & keyReleasedBits;
        keyState    &= ~keyReleasedBits;
        keyState    |= frameCounter3;
        busy         = keyPressedBits;
        keyPressedBits  = 0;
        keyReleasedBits = 0;

        // error message overlay at the top of the screen
        if (GloftGOBA.errorText != null && GloftGOBA.errorText.length() > 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 12);
            g.setColor(0xFF00FF);
            g.drawString(GloftGOBA.errorText, 0, 0, 0);
        }
    }

    private static Sprite loadBundle(String bundlePath, boolean keepAll,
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

        Sprite result = new Sprite();
        result.load(data, 0);
        return result;
    }
    private static Sprite loadBundleFlagged(String bundlePath, boolean keepAll,
                                         int subIndex, boolean unused,
                                         boolean releaseAll) {
        // ignores its arguments and loads entry 3 of the current bundle
        Sprite result = loadBundle(null, false, 3, false);
        return result;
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
        if (subIndex < 0 || subIndex >= entryCount - 1) return null;

        int size = entryOffsets[subIndex + 1] - entryOffsets[subIndex];
        if (size == 0) return null;

        if (entryCache == null) {
            try {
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
        resetLibrary();

        try {
            dataStream  = openResource(path);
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
    private static void updateStage(int stage) {
        if (stage >= lookupStringInt(currentProgress, 3)) {
            finished = true;
        }
    }
    private static void resetSlot(int slot) {
        setByteValue(slotTexts[slot]);
        advanceCell(slotTexts[slot], Formation.randomBelow(2));
        slotX[slot] = Formation.randomBelow(136) + 20;
        slotY[slot] = Formation.randomBelow(168) + 20;
    }
    private static void initResultScreen() {
        selectedRow = 0;
        slotActive = false;
        scrollStep = -15;
        advanceCell(dataA, 0);
        advanceCell(dataB, 1);
        resultsShown = true;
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
        if (selectedRow == (-1) && (bonusWon && finished ||
                                        !bonusWon && patternActive)) {
            for (int i = 0; i < 10; i++) {
                    if (!isFlagSet(slotTexts[i])) {
                        advanceCellIndex(badgeImage, slotTexts[i], false);
                        drawCell(screenGraphics, badgeImage, slotTexts[i], slotX[i], slotY[i], 0);
                    } else {
                        // slot done — assign a fresh value for re-entry
                        resetSlot(i);
                    }
            }
        }

        // count the displayed value up toward its target
        if (cursorX < counterTarget) {
            if (counterTarget < 30) cursorX++;
            else cursorX += (counterTarget / 30);
            if (cursorX > counterTarget) cursorX = counterTarget;
        }

        if (transitionFrames == 0) {
            for (int f = 0; f < 2; f++) {
                if (f == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                drawPanel(screenGraphics, 9, 35, 158, 26, 0);
                textFont.setPalette(2);
                textFont.drawString(screenGraphics, labels[109], 24, 50, 6);
                if (f == 1) screenGraphics = savedGraphics;
            }
        }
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
                drawPanel(screenGraphics, 29, 5, 118, 26, 0);
                textFont.setPalette(2);
                textFont.drawString(screenGraphics, labels[106], 44, 20, 6);
                if (f == 1) screenGraphics = savedGraphics;
            }
        }
        textFont2.drawString(screenGraphics, formatMoney(cursorX, true), 104, 20, 6);

        if (transitionFrames == 0) {
            for (int i = 0; i < 2; i++) {
                if (i == 1) {
                    savedGraphics = screenGraphics;
                    screenGraphics = backBuffer;
                }
                fillPattern(screenGraphics, 4, 80, 168, 84, 0xFFFFFF, 50);
                iconSheet.paintFrame(screenGraphics, 59, 1, 70, 0);
                if (i == 1) screenGraphics = savedGraphics;
            }
        }
        for (int ix = 0; ix <= (selectedRow == (-1)? 4 : selectedRow); ix++) {
            if (patternBytes[ix] != (-1)) {
                if (selectedRow != (-1) && ix == selectedRow) {
                    if (scrollStep == (-15)) slotActive = true;
                    if (slotActive) {
                        drawIcon(0, patternBytes[ix], scrollStep, 160 + (((ix + 1) % 2) * 30), false);
                    } else {
                        drawIcon(1, patternBytes[ix], 15 + ix * 30, (160 + (((ix + 1) % 2) * 30)) - 6, false);
                        if (patternBytes[ix] == (-2)) {
                            if (isFlagSet(dataB)) slotActive = true;
                        } else if (patternBytes[ix] >= 0 && isFlagSet(dataA)) {
                            slotActive = true;
                        }
                    }
                } else {
                    drawIcon(2, patternBytes[ix], 15 + (ix * 30), (160 + (((ix + 1) % 2) * 30)) - 6, false);
                }
            }
        }
        drawFrame(screenGraphics, 32, 173, 1);
    }
    private static void drawNameTag(int type, int x, int y, boolean isRight) {
        y -= 70;
        x += 10;
        fillRectColor(x - 15 + 5, y, 30, 12, 0xFFFFFF);

        drawBorder(screenGraphics, x - 15, y, 30, 0);
        String name  = "Killer";
        if (type >= 0) {
            String txt = formatCost((byte) type);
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
    private static int computeSlotHeight(int flags, boolean spread) {
        int h = 63;
        if ((flags & modeMask) == layoutWide) h += 29;
        if (spread) return h + 30 + 14 + 7;
        return h + 14;
    }
    private static void loadIcons() {
        advanceCell(cardBytesA, 2);
        advanceCell(cardBytesB, 4);
    }
    private static void drawLabels() {
        advanceCellIndex(cursorSprite, cardBytesA, false);

        advanceCellIndex(cursorSprite, cardBytesB, false);
    }
    private static void drawCard(int cardId, int x, int y, boolean highlighted,
                                  String text, int props, int[] pickIndex,
                                  int[] handProgress, int[] dealOffsets) {
        drawCardFull(cardId, 0, y, highlighted, text, props, pickIndex, handProgress, dealOffsets, false);
    }
    private static void drawCardFull(int cardId, int x, int y, boolean highlighted,
                                      String text, int props, int[] pickIndex,
                                      int[] handProgress, int[] dealOffsets,
                                      boolean flag2) {
        int h = 63;
        int iconY = 57;
        int boxColor;
        int payout;

        if (flag2) iconY = 69;

        payout = 0;

        if ((props & modeMask) == layoutWide) {
            h = 92;
            iconY = 58;
            if (flag2) iconY = 70;
            if (handProgress[4] >= 0) {
                payout = Formation.thresholds[handProgress[4]];
            }
        }

        for (int i = 0; i < 4; i++) {
            if (handProgress[i] >= 0) payout += Formation.thresholds[handProgress[i]];
        }

        boxColor = 0xFFFFFF;

        if (highlighted) boxColor = 0xF5C947;

        fillPattern(screenGraphics, x + 4, y + 2, 176, h, boxColor, 70);

        screenGraphics.setClip(x + 2, y + 2, 86, h);

        int txtX = 0;
        int txtY = 0;
        if (flag2) {
            txtX = -5;
            txtY = -8;
            if ((props & modeMask) == layoutCompact) {
                screenGraphics.setClip(0, y + 5 + 6, 176, 40);
            }
        }
        if ((props & modeMask) == layoutWide) {
            cardSprites[cardId].draw(screenGraphics, x + (-10), y + 5 + 19 + txtY + 6, 20, true);
        } else {
            cardSprites[cardId].draw(screenGraphics, x + (-10), y + 5 + 6 + txtX, 20, true);
        }

        screenGraphics.setClip(0, 0, 176, 208);

        iconSheet.paintFrame(screenGraphics, iconY, x, y, 0);
        textFont.setPalette(0);
        textFont.drawString(screenGraphics, cardSprites[cardId].name, x + 16, y + 3, 0x14);

        if ((props & modeMask) == layoutWide) {
            // WIDE: 5 icons (2 in the first row, 3 below)
            int colSpacing = 40;

            int yGap = 35;
            int idleY = 78;

            if (flag2) {
                yGap = 30;
                idleY = 74;
            }

            int iconX = x + 78;
            int colY = y + idleY;
            // draw icons
            for (int i = 0; i < 5; i++) {
                drawIcon(pickIndex[i], handProgress[i], iconX, colY, false);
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
                if (pickIndex[i] == 0) {
                    if ((tagFlag & props) != 0) {
                        drawNameTag(handProgress[i], iconX, colY, i != 4);
                    } else {
                        payout = -1; // suppress the payout number
                    }

                } else if (pickIndex[i] == 1) {
                    if (dealOffsets != null) {
                        if (dealOffsets[i] == 1) {
                            cursorSprite.setPalette(1);
                            drawCell(screenGraphics, cursorSprite,
                                    cardBytesA, iconX + 18, colY - 50, 0);
                            cursorSprite.setPalette(0);
                        } else if (dealOffsets[i] == 0) {
                            drawCell(screenGraphics, cursorSprite,
                                    cardBytesB, iconX + 18, colY - 50, 0);
                        }
                    }
                } else if (pickIndex[i] == 2 && dealOffsets != null) {
                    if (dealOffsets[i] == 1) {
                        cursorSprite.setPalette(1);
                        cursorSprite.paintAnim(3, 0, iconX + 18, colY - 50, 0);
                        cursorSprite.setPalette(0);
                    } else if (dealOffsets[i] == 0) {
                        cursorSprite.paintAnim(5, 0, iconX + 18, colY - 50, 0);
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
            if (flag2) colY = 75;
            int iconX = x + 52;
            int iconY2 = y + colY;

            // draw icons
            for (int i = 0; i < 4; i++) {
                drawIcon(pickIndex[i], handProgress[i], iconX, iconY2, false);
                iconX += 30;
            }

            iconX = x + 52;
            iconY2 = y + colY;
            for (int i = 0; i < 4; i++) {
                if (pickIndex[i] == 0) {
                    if ((tagFlag & props) != 0) {
                        drawNameTag(handProgress[i], iconX, iconY2, i != 3);
                    } else {
                        payout = -1;
                    }
                } else if (pickIndex[i] == 1) {
                    if (dealOffsets != null) {
                        if (dealOffsets[i] == 1) {
                            cursorSprite.setPalette(1);
                            drawCell(screenGraphics, cursorSprite,
                                    cardBytesA, iconX + 18, iconY2 - 50, 0);
                            cursorSprite.setPalette(0);
                        } else if (dealOffsets[i] == 0) {
                            drawCell(screenGraphics, cursorSprite,
                                    cardBytesB, iconX + 18, iconY2 - 50, 0);
                        }
                    }
                } else if (pickIndex[i] == 2 && dealOffsets != null) {
                    if (dealOffsets[i] == 1) {
                        cursorSprite.setPalette(1);
                        cursorSprite.paintAnim(3, 0, iconX + 18, iconY2 - 50, 0);
                        cursorSprite.setPalette(0);
                    } else if (dealOffsets[i] == 0) {
                        cursorSprite.paintAnim(5, 0, iconX + 18, iconY2 - 50, 0);
                    }
                }
                iconX += 30;
            }
        }

        // blinking outline with a rounded lower-left corner
        if (highlighted && (frameCounter2 / 2) % 2 == 0) {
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

        int townNameOffset = 0;
        int townTextOffset = 0;
        if (flag2) {
            townNameOffset = -11;
            townTextOffset = -11;
        }

        if (payout >= 0) {
            if ((props & modeMask) == layoutWide) {
                textFont.drawString(screenGraphics, "^6$" + formatMoney(payout, false), x + 46, y + 3 + 77 + townTextOffset + 6, 0x18);
            } else {
                textFont.drawString(screenGraphics, "^6$" + formatMoney(payout, false), x + 46, y + 3 + 55 + townNameOffset, 0x18);
            }
        }

        if (text != null) {
            short[] lines = textFont.wrapText(text, 157, 0);
            int boxH = textFont.getLineCount(text, lines) * textFont.getLineHeight() + 10;
            fillRectColor(x + 5 + 5, y + h + 14, 157, boxH, 0xFFFFFF);

            drawBorder(screenGraphics, x + 5, y + h + 14, 157, boxH - 12);
            if ((hintFlag & props) != 0) {
                arrowSprite.paintFrame(screenGraphics, 8, x + 5 + 20, y + h + 14 + 1, 0);
            } else {
                arrowSprite.paintFrame(screenGraphics, 4, x + 5 + 20, y + h + 14 + 2, 2);
            }

            drawWrappedText(screenGraphics, textFont, text, lines, x + 5 + 5, y + h + 14 + 4, 4, !text.equals(labelText), 0);

            cachedIndex = -1;
        }

        if (isFinished) {
            highlightX = x;
            highlightY = y;
            highlightW = 176;
            highlightH = h + 4;
            isFinished = false;

        }
    }

}

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas implements Runnable {
    private static int tickCount = 0;
    private static int stateCounter = 0;
    private static long startTime;
    private static int frameInterval;
    static int[] stateStack = new int[8];
    static int stateDepth = 0;
    private static boolean soundEnabled = false;
    private static int pendingState;
    private static int repaintFrames = 0;
    static boolean exitRequested = false;
    static int frameCounter = 0;
    public static Graphics screenGraphics = null;
    private static boolean initialized = false;
    private static int loadStep = 0;
    private static boolean interrupted = false;
    private static String[] dialogLines;
    static String[] texts;
    public static int unlockedLevels = 0;
    static boolean modeOneSelected = false;
    private static boolean loaded = false;
    private static int scrollOffset = -15;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int offsetTimer = 0;
    private static long timerStart = 0L;
    private static byte speedFactor = 1;
    private static int score = 0;
    private static boolean gameOver = false;
    private static String messageText = "";
    private static boolean messageShown = false;
    private static boolean needsReload = true;
    private static int currentLevel;
    private static int[] overlayStack = new int[8];
    private static int overlayDepth = 0;
    public static Sprite font = null;
    private static Sprite hudSprite = null;
    private static Sprite cursorSprite = null;
    private static Sprite titleFont = null;
    public static Sprite arrowSprite = null;
    private static Sprite newIconSprite = null;
    public static Sprite menuSprite = null;
    private static Sprite effectSprite = null;
    private static Sprite itemSprite = null;
    private static Sprite iconSprite = null;
    private static Sprite bonusSprite = null;
    private static Sprite tileSprite = null;
    static Sprite gameSprite = null;
    private static Sprite enemySprite = null;
    private static Sprite bossSprite = null;
    private static Sprite bulletSprite = null;
    private static Sprite explosionSprite = null;
    private static Sprite panelSprite = null;
    private static Sprite ballSprite = null;
    private static Sprite shadowSprite = null;
    private static Sprite digitSprite = null;
    private static Sprite frameSprite = null;
    private static Sprite starSprite = null;
    private static Sprite backgroundSprite = null;
    private static Sprite foregroundSprite = null;
    private static Sprite cloudSprite = null;
    private static Sprite skySprite = null;
    private static Sprite particleSprite = null;
    private static Layer currentLayer = null;
    public static Layer[] layers = null;
    private static boolean showExtraItem = true;
    private static byte[] downArrowAnim = new byte[4];
    private static byte[] upArrowAnim = new byte[4];
    private static byte[] cursorAnim = new byte[4];
    private static int menuSelection;
    private static int[] menuItems;
    private static int menuId;
    private static int menuDepth;
    private static int[] menuIdStack = new int[8];
    private static int[] menuSelectionStack = new int[8];
    private static int[] menuItemStack = new int[8];
    private static int[] levelMenu = {67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77};
    private static int[] mainMenuFull = {2, 3, 6, 4, 5, 7, 8, 9};
    private static int[] mainMenuShort = {2, 3, 6, 4, 7, 8, 9};
    private static int[] pauseMenu = {24, 0, 25, 26, 27, 28};
    private static int[] yesNoMenu = {51, 50};
    private static int[] settingsMenu = {12, 13, 104};
    private static int[] settingsMenuShort = {12, 13};
    private static int transitionX = 0;
    private static int transitionY = 0;
    private static boolean openingHorizontal = true;
    private static boolean openingVertical = false;
    private static int pageIndex = 0;
    private static String[] pages = null;

    static void unloadResources() {
        currentLevel = -1;
        loadStep = 0;
        foregroundSprite = null;
        skySprite = null;
        backgroundSprite = null;
        cloudSprite = null;
        stopSound();
        if (layers != null) {
            for (int index = 0; index <= 3; index++) {
                layers[index] = null;
            }
        }
        tileSprite = null;
        bonusSprite = null;
        frameSprite = null;
        panelSprite = null;
        iconSprite = null;
        itemSprite = null;
        currentLayer = null;
        messageText = "";
        messageShown = false;
        gameOver = false;
        timerStart = 0L;
        speedFactor = 1;
        score = 0;
        dialogLines = null;
        hudSprite = null;
        effectSprite = null;
        gameSprite = null;
        enemySprite = null;
        bossSprite = null;
        bulletSprite = null;
        explosionSprite = null;
        ballSprite = null;
        shadowSprite = null;
        digitSprite = null;
        starSprite = null;
        particleSprite = null;
        for (int index = 0; index <= 3; index++) {
            Resources.loadedSprites[index] = -1;
            Resources.loadedPalettes[index] = -1;
        }
        for (int index = 0; index <= 2; index++) {
            Resources.loadedSounds[index] = -1;
        }
        for (int index = 0; index <= 3; index++) {
            Resources.loadedImages[index] = -1;
        }
        for (int index = 0; index <= 3; index++) {
            Resources.loadedFonts[index] = -1;
        }
        System.gc();
    }

    private static void unloadLevelSprites() {
        ballSprite = null;
        bonusSprite = null;
        frameSprite = null;
        foregroundSprite = null;
        backgroundSprite = null;
        currentLayer.data = null;
        iconSprite = null;
        itemSprite = null;
        System.gc();
    }

    // Opens a submenu, remembering the current one so it can be restored.
    private static void pushMenu(int id) {
        clearKeys();
        if (menuDepth < menuSelectionStack.length - 1) {
            menuIdStack[menuDepth] = menuId;
            menuSelectionStack[menuDepth] = menuSelection;
            menuItemStack[menuDepth] = menuItems[menuSelection];
            menuDepth++;
        }
        setMenu(id);
    }

    private static void popMenu() {
        clearKeys();
        if (menuDepth > 0) {
            menuDepth--;
            menuId = menuIdStack[menuDepth];
            setMenu(menuIdStack[menuDepth]);
            menuSelection = menuSelectionStack[menuDepth];
        }
    }

    private static void resetMenu(int id) {
        clearKeys();
        setMenu(id);
        menuDepth = 0;
    }

    private static void setMenu(int menuId) {
        int[] items = null;
        menuSelection = 0;
        GameCanvas.menuId = menuId;
        switch (menuId) {
            case 1:
                items = showExtraItem ? mainMenuFull : mainMenuShort;
                break;
            case 2:
                if (stateStack[stateDepth] == 9) {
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

    private static void updateMenu() {
        updateAnim(cursorSprite, cursorAnim, false);
        if (menuId == 3 || menuId == 1 || menuId == 6) {
            updateAnim(menuSprite, downArrowAnim, true);
            updateAnim(menuSprite, upArrowAnim, true);
        }
        int length = menuItems.length;
        if (menuId == 6) {
            length = unlockedLevels + 1;
        }
        if (isKeyPressed(33024)) {
            resetAnim(cursorAnim);
            if (++menuSelection >= length) {
                menuSelection = 0;
            }
            playSound(-1, false);
            return;
        }
        if (isKeyPressed(16388)) {
            resetAnim(cursorAnim);
            if (--menuSelection < 0) {
                menuSelection = length - 1;
            }
            playSound(-1, false);
            return;
        }
        if (isKeyPressed(196640)) {
            int previousMenu = menuId;
            if (menuId == 10) {
                unloadResources();
                if (menuSelection == 1) {
                    clearKeys();
                    handleState(stateStack[stateDepth], 3);
                    stateStack[stateDepth] = 7;
                    handleState(7, 0);
                } else {
                    clearKeys();
                    handleState(stateStack[stateDepth], 3);
                    stateStack[stateDepth] = 5;
                    handleState(5, 0);
                    playSound(0, false);
                }
                needsReload = true;
            } else if (menuId == 6) {
                if (menuSelection <= unlockedLevels) {
                    clearKeys();
                    handleState(stateStack[stateDepth], 3);
                    stateStack[stateDepth] = 7;
                    handleState(7, 0);
                }
            } else {
                switch (menuItems[menuSelection]) {
                    case 0:
                        pushMenu(13);
                        break;
                    case 2:
                        GameData.activeData = GameData.modeOneData;
                        GameData.activeExtra = GameData.modeOneExtra;
                        modeOneSelected = true;
                        if (SaveData.hasSlot(1)) {
                            SaveData.loadSlot(false, 1);
                            PlayerInfo.name = "";
                            PlayerInfo.title = "";
                        } else {
                            SaveData.resetSlotOne();
                            PlayerInfo.name = "";
                            PlayerInfo.title = "";
                        }
                        clearKeys();
                        handleState(stateStack[stateDepth], 3);
                        stateStack[stateDepth] = 6;
                        handleState(6, 0);
                        break;
                    case 3:
                        GameData.activeData = GameData.modeTwoData;
                        GameData.activeExtra = GameData.modeTwoExtra;
                        modeOneSelected = false;
                        PlayerInfo.name = "";
                        PlayerInfo.title = "";
                        clearKeys();
                        handleState(stateStack[stateDepth], 3);
                        stateStack[stateDepth] = 6;
                        handleState(6, 0);
                        if (SaveData.hasSlot(2)) {
                            SaveData.loadSlot(false, 2);
                            break;
                        }
                        SaveData.resetSlotTwo();
                        break;
                    case 4:
                        stateDepth++;
                        stateStack[stateDepth] = 11;
                        handleState(11, 0);
                        break;
                    case 5:
                        clearKeys();
                        handleState(stateStack[stateDepth], 3);
                        stateStack[stateDepth] = 21;
                        handleState(21, 0);
                        stopSound();
                        break;
                    case 6:
                        clearKeys();
                        handleState(stateStack[stateDepth], 3);
                        stateStack[stateDepth] = 18;
                        handleState(18, 0);
                        break;
                    case 7:
                    case 26:
                        pushMenu(2);
                        break;
                    case 8:
                        stateDepth++;
                        stateStack[stateDepth] = 10;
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
                        handleOverlay(overlayStack[overlayDepth], 3);
                        overlayStack[overlayDepth--] = -1;
                        break;
                    case 25:
                        overlayDepth++;
                        overlayStack[overlayDepth] = 27;
                        handleOverlay(27, 0);
                        break;
                    case 27:
                        pushMenu(4);
                        break;
                    case 28:
                        pushMenu(5);
                        break;
                    case 50:
                        if (menuId == 5) {
                            exitRequested = true;
                            break;
                        }
                        if (menuId == 13) {
                            clearKeys();
                            handleState(stateStack[stateDepth], 3);
                            stateStack[stateDepth] = 7;
                            handleState(7, 0);
                            break;
                        }
                        if (menuId == 4) {
                            unloadResources();
                            clearKeys();
                            handleState(stateStack[stateDepth], 3);
                            stateStack[stateDepth] = 5;
                            handleState(5, 0);
                            playSound(0, false);
                            break;
                        }
                        if (menuId == 8) {
                            soundEnabled = true;
                            clearKeys();
                            handleState(stateStack[stateDepth], 3);
                            stateStack[stateDepth] = 4;
                            handleState(4, 0);
                            break;
                        }
                        if (menuId == 9) {
                            clearKeys();
                            handleState(stateStack[stateDepth], 3);
                            stateStack[stateDepth] = 12;
                            handleState(12, 0);
                            unloadResources();
                            break;
                        }
                        if (menuId == 7) {
                            clearKeys();
                            handleState(stateStack[stateDepth], 3);
                            stateStack[stateDepth] = 7;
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
                            handleState(stateStack[stateDepth], 3);
                            stateStack[stateDepth] = 21;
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
                                handleState(stateStack[stateDepth], 3);
                                stateStack[stateDepth] = 12;
                                handleState(12, 0);
                                unloadResources();
                                break;
                            }
                            if (menuId == 9) {
                                clearKeys();
                                handleState(stateStack[stateDepth], 3);
                                stateStack[stateDepth] = 6;
                                handleState(6, 0);
                                SaveData.clearSlot(1);
                                break;
                            }
                            if (menuId == 8) {
                                soundEnabled = false;
                                clearKeys();
                                handleState(stateStack[stateDepth], 3);
                                stateStack[stateDepth] = 4;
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
                                handleState(stateStack[stateDepth], 3);
                                stateStack[stateDepth] = 5;
                                handleState(5, 0);
                                playSound(0, false);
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
            if (previousMenu != 8) {
                playSound(9, false);
                return;
            }
        } else if (isKeyPressed(262144) && menuId == 6) {
            clearKeys();
            handleState(stateStack[stateDepth], 3);
            stateStack[stateDepth] = 5;
            handleState(5, 0);
        }
    }

    private static void drawMenu(Graphics graphics, int x, int y, int width, int height) {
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
            font.setPalette(7);
            String text = texts[105];
            font.drawWrappedText(text, font.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, true);
        } else if (menuId != 5 && menuId != 4 && 13 != menuId) {
            if (menuId == 2) {
                titleFont.setPalette(1);
                titleFont.drawString(graphics, texts[7], 88, y + 24, 3);
                itemY = y + (height >> 1);
            } else if (menuId == 7) {
                itemY = y + (height >> 1);
                font.setPalette(3);
                String text = texts[90];
                font.drawWrappedText(text, font.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else if (menuId == 11) {
                itemY = y + (height >> 1);
                font.setPalette(3);
                String text = texts[103];
                font.drawWrappedText(text, font.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else if (menuId == 8) {
                itemY = y + 25;
                titleFont.setPalette(1);
                titleFont.drawString(graphics, texts[32], 88, y, 3);
            } else if (menuId == 12) {
                itemY = y + (height >> 1);
                font.setPalette(3);
                String text = texts[110];
                font.drawWrappedText(text, font.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else if (menuId == 9) {
                itemY = y + (height >> 1);
                font.setPalette(3);
                String text;
                int indexOf;
                // "###*" is replaced by the player's name
                if ((indexOf = (text = texts[99]).indexOf("###*")) != -1) {
                    text = new StringBuffer().append(text.substring(0, indexOf)).append(PlayerInfo.name)
                            .append(text.substring(indexOf + 4)).toString();
                }
                font.drawWrappedText(text, font.wrapText(text, 153, 0), 88, y + 24, 0, -1, 3, false);
            } else {
                itemY = y + 24;
            }
        } else {
            itemY = y + (height >> 1);
            titleFont.setPalette(1);
            titleFont.drawString(graphics, texts[31], 88, y + 24, 3);
        }
        if (menuId == 1) {
            if (menuSelection == 0) {
                drawAnim(graphics, menuSprite, downArrowAnim, 88, y + 12 - 14, 0);
            } else {
                if (last < menuItems.length) {
                    drawAnim(graphics, menuSprite, downArrowAnim, 88, y + height - 12, 0);
                }
                drawAnim(graphics, menuSprite, upArrowAnim, 88, y, 0);
            }
        } else if (menuId == 6) {
            if (first > 0) {
                drawAnim(graphics, menuSprite, upArrowAnim, 88, y + 12, 0);
            }
            if (last <= unlockedLevels) {
                drawAnim(graphics, menuSprite, downArrowAnim, 88, y + height - 12, 0);
            }
        } else if (menuId == 2) {
            if (first > 0) {
                drawAnim(graphics, menuSprite, upArrowAnim, 88, itemY - 12, 0);
            }
            if (last < menuItems.length) {
                if (stateStack[stateDepth] == 9) {
                    drawAnim(graphics, menuSprite, downArrowAnim, 88, y + height - 12 + 8, 0);
                } else {
                    drawAnim(graphics, menuSprite, downArrowAnim, 88, y + height - 12, 0);
                }
            }
        } else if (menuId == 3) {
            drawAnim(graphics, menuSprite, upArrowAnim, 88, itemY - 12 - 2, 0);
            drawAnim(graphics, menuSprite, downArrowAnim, 88, y + height + 12 + 6, 0);
        }
        if (menuId == 1) {
            // the first main menu entry is drawn apart as a header
            int headerY = itemY - 45;
            if (menuSelection != 0) {
                menuSprite.paintFrame(graphics, 25, 91, headerY, 0);
                font.setPalette(1);
            } else {
                menuSprite.paintFrame(graphics, 21, 91, headerY, 0);
                drawAnim(graphics, cursorSprite, cursorAnim, 33, headerY, 0);
                drawAnim(graphics, cursorSprite, cursorAnim, 143, headerY, 0);
                font.setPalette(6);
            }
            font.drawString(graphics, texts[menuItems[0]], 88, headerY, 3);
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
                font.setPalette(1);
                if (menuId == 6 && index > unlockedLevels) {
                    menuSprite.paintFrame(graphics, 23, 91, itemY, 0);
                } else {
                    menuSprite.paintFrame(graphics, 22, 91, itemY, 0);
                }
                if (menuItems[index] == 5) {
                    font.setPalette(2);
                }
                if (menuId == 6 && index > unlockedLevels) {
                    font.setPalette(4);
                }
            } else {
                menuSprite.paintFrame(graphics, 20, 91, itemY, 0);
                drawAnim(graphics, cursorSprite, cursorAnim, 33, itemY, 0);
                drawAnim(graphics, cursorSprite, cursorAnim, 143, itemY, 0);
                font.setPalette(6);
            }
            if (!SaveData.extraSeen && menuItems[index] == 5 && frameCounter / 2 % 2 == 0) {
                newIconSprite.paintFrame(graphics, 0, 171, itemY, 0);
            }
            String text;
            if (menuItems[index] == 13) {
                text = new StringBuffer().append(texts[13]).append("  ").append(soundEnabled ? texts[15] : texts[16]).toString();
            } else {
                text = texts[menuItems[index]];
            }
            if (menuId == 6 && index > unlockedLevels) {
                menuSprite.paintFrame(graphics, 24, 88, itemY, 0);
            } else {
                font.drawString(graphics, text, 88, itemY, 3);
            }
            itemY += 16;
        }
    }

    private static boolean isTransitionDone() {
        if (!openingHorizontal && !openingVertical) {
            return true;
        }
        return false;
    }

    // Opens the menu panel: first a bar widens, then it grows vertically.
    private static void drawTransition(Graphics graphics, int x, int top, int width, int height) {
        int color = 11511071;
        if (transitionX == 0) {
            transitionX = 88;
        }
        if (GameCanvas.transitionY == 0) {
            GameCanvas.transitionY = top + (height >> 1);
        }
        if (openingHorizontal) {
            if ((transitionX -= 15) < 4) {
                transitionX = 4;
                openingHorizontal = false;
                openingVertical = true;
            }
            fillBar(screenGraphics, transitionX, GameCanvas.transitionY, 88 - transitionX << 1, 5, color, 80);
            drawAnim(graphics, cursorSprite, cursorAnim, transitionX, GameCanvas.transitionY + 3, 0);
            drawAnim(graphics, cursorSprite, cursorAnim, (88 - transitionX << 1) + transitionX, GameCanvas.transitionY + 3, 0);
        }
        if (openingVertical) {
            if ((GameCanvas.transitionY -= 15) < top) {
                GameCanvas.transitionY = top;
                openingHorizontal = false;
                openingVertical = false;
                resetAnim(cursorAnim);
            }
            if ((transitionX -= 15) > 0) {
                drawAnim(graphics, cursorSprite, cursorAnim, transitionX, top + (height >> 1) + 3, 0);
                drawAnim(graphics, cursorSprite, cursorAnim, (88 - transitionX << 1) + transitionX, top + (height >> 1) + 3, 0);
            }
            screenGraphics.setClip(-6, GameCanvas.transitionY, 183, top + (height >> 1) - GameCanvas.transitionY << 1);
            drawPanel(screenGraphics, 4, top, 168, height, 0);
            screenGraphics.setClip(0, 0, 176, 208);
        }
    }

    // Splits a text into pages at each '}'.
    private static void loadPages(int textId) {
        pageIndex = 0;
        String text = texts[textId];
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

    private static void updatePages(boolean overlay) {
        if (isKeyPressed(262144)) {
            clearKeys();
            if (overlay) {
                handleOverlay(overlayStack[overlayDepth], 3);
                overlayStack[overlayDepth--] = -1;
                playSound(-1, false);
                return;
            }
            handleState(stateStack[stateDepth], 3);
            stateStack[stateDepth--] = -1;
            playSound(-1, false);
            return;
        }
        if (isKeyPressed(8256)) {
            if (++pageIndex >= pages.length) {
                pageIndex = 0;
            }
            repaintFrames = 1;
            return;
        }
        if (isKeyPressed(4112)) {
            if (--pageIndex < 0) {
                pageIndex = pages.length - 1;
            }
            repaintFrames = 1;
        }
    }

    private static void drawPages() {
        if (repaintFrames > 0) {
            repaintFrames--;
            Sprite.setGraphics(screenGraphics);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 176, 208);
            if (stateStack[stateDepth] == 10) {
                int indexOf;
                // "##*" on the first page is replaced by the application version
                if (pageIndex == 0 && (indexOf = pages[pageIndex].indexOf("##*")) != -1) {
                    String text = new StringBuffer().append(pages[pageIndex].substring(0, indexOf))
                            .append(((MIDlet) GloftGOBA.instance).getAppProperty("MIDlet-Version")).toString();
                    pages[pageIndex] = new StringBuffer().append(text).append(pages[pageIndex].substring(indexOf + 3, pages[pageIndex].length()))
                            .toString();
                }
                font.setPalette(7);
                font.drawText(pages[pageIndex], 88, 99, 3);
            } else {
                String text = pages[pageIndex];
                int spacing = font.getLineSpacing();
                font.setLineSpacing(spacing - 1);
                font.setPalette(7);
                font.drawWrappedText(text, font.wrapText(text, 156, 0), 88, 99, 0, -1, 3, true);
                font.setLineSpacing(spacing);
            }
            font.setPalette(4);
            font.drawText(new StringBuffer().append("(").append(pageIndex + 1).append("/").append(pages.length).append(")").toString(),
                    88, 188, 1);
            setSoftKeys(-1, 45);
        }
        int offset = 3 - Math.abs(frameCounter % 4 - 2);
        int arrowHeight = arrowSprite.getFrameHeight(14);
        int arrowWidth = arrowSprite.getFrameWidth(14);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(1, 104, arrowWidth + 2, arrowHeight);
        screenGraphics.fillRect(175 - arrowWidth - 2, 104, arrowWidth + 2, arrowHeight);
        arrowSprite.paintFrame(screenGraphics, 14, offset, 104, 0);
        arrowSprite.paintFrame(screenGraphics, 15, 176 - arrowWidth - offset, 104, 0);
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
}

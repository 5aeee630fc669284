import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable   
{
    private static boolean paused = false;
    private static long startTime;
    static int[] stateStack = new int[8];
    static int stackTop = 0;
    public static Graphics screenGraphics = null;
    private static boolean dirty = false;
    private static int scrollOffset2 = 0;
    public static Image background;
    public static Graphics backBuffer;
    public static Graphics savedGraphics;
    public static int transitionFrames = -1;//倒计时
    private static boolean flagJ = false;
    private static byte[][] entryCache;
    private static InputStream dataStream;
    private static String[] hints;
    private static boolean flagK = false;
    private static byte[] dataA;
    private static byte[] dataB;
    private static byte[] keyBuffer7 = new byte[4];
    private static boolean needsRedraw = false;
    public static byte difficulty = (byte) 1;
    private static int counterTarget = 0;
    public static int selectedSlot = 0;
    private static int frameCounter = 0;
    private static byte lastKey = (byte) 0;
    private static long lastPressTime = 0;
    private static byte activeIndex = (byte) 1;
    private static boolean allowSkip = true;
    private static boolean dirty2 = false;
    private static boolean showBar = true;
    private static boolean hintEnabled = true;
    private static int layoutCompact = 4;
    private static int layoutWide = 5;
    private static int flagEnabled = 16;
    private static int flagBold = 32;
    private static int[] selectedRow2 = new int[3];
    private static byte[] statusBytes = new byte[4];
    private static int worstIndex = -1;
    private static int bestIndex = -1;
    private static boolean wasMenu;
    private static int lastIndex = -1;
    private static boolean continueGame = true;
    private static int animProgress = 0;
    private static int lastPage;
    private static int cachedIndex;
    private static Image labelImage;
    private static Graphics labelGraphics;
    private static String labelText = "";
    private static int[] historyIds = new int[8];
    private static int historyPos = 0;
    private static boolean retryAllowed = false;
    private static boolean pendingDone = false;
    //资源图片
    private static SpriteSheet bgImage = null;
    private static SpriteSheet fontSmall = null;
    public static SpriteSheet iconSheet = null;
    private static SpriteSheet hudLayerT = null;
    private static SpriteSheet frameImage = null;
    private static SpriteSheet arrowImage = null;
    static SpriteSheet textFont2 = null; // 文本字体
    private static SpriteSheet arrowSprite = null;
    private static SpriteSheet frameSprite = null;
    //卡片
    private static Widget currentSlot = null;
    public static Widget[] cardSprites = null; // 场上卡片	

    private static byte[] keyBuffer13 = new byte[4];

    private static byte[] downArrowPattern = new byte[4];


    private static void resetSlots() {
        for (int index= 0; index < 3; index++) {
            selectedRow2[index] = -1;
        }
        setByteValue(statusBytes, 0);
    }

    private static void paintPanel(Graphics graphics,int mode) {
        advanceCellIndex(GameCanvas.frameSprite, GameCanvas.statusBytes, true);
        activeIndex = (byte) selectedSlot;
        int layout = layoutCompact;
        if (difficulty != 1) {
            layout = layoutWide;
        }
        if (GameCanvas.transitionFrames > 0) {
            savedGraphics = screenGraphics;
            screenGraphics = backBuffer;
            frameCounter=2;
            drawSelection();
            int labelOffset = 60;
            if (historyIds[historyPos] == 17) {
                labelOffset = 64;
            }
            if (historyIds[historyPos] == 12) {
                drawNamedLabel(labelOffset);
            } else if (3 != mode) {
                drawNamedLabel(labelOffset);
            }
            screenGraphics = savedGraphics;
        }
        screenGraphics.drawImage(GameCanvas.background, 0, 0, 0);
        GameCanvas.transitionFrames--;

        int[] by=new int[5];
        int[] ac= new int[5];
        int[] ab= new int[5];
        if (3 != mode) {
            ab = null;
        }
        int mark1;
        int mark2;
        int mark3;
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
            if (cardSprites[card].visible) {
                if (layout == layoutCompact) {
                    ac[1] = cardSprites[card].frameA[1];
                    ac[2] = cardSprites[card].frameA[2];
                    if (ab != null) {
                        ab[1] = 3;
                        ab[2] = 3;
                        if (cardSprites[card].frameA[0] == cardSprites[card].frameC[0]) {
                            ab[0] = 1;
                        } else {
                            ab[0] = 0;
                        }
                        if (cardSprites[card].frameA[3] == cardSprites[card].frameC[3]) {
                            ab[3] = 1;
                        } else {
                            ab[3] = 0;
                        }
                    }
                    if (mode == 1 || mode == 3) {
                        ac[0] = cardSprites[card].frameA[0];
                        ac[3] = cardSprites[card].frameA[3];
                    } else {
                        ac[0] = cardSprites[card].frameC[0];
                        ac[3] = cardSprites[card].frameC[3];
                    }
                } else {
                    ac[0] = cardSprites[card].frameB[1];
                    ac[1] = cardSprites[card].frameB[2];
                    if (ab != null) {
                        ab[0] = 3;
                        ab[1] = 3;
                        if (cardSprites[card].frameB[0] == cardSprites[card].frameD[0]) {
                            ab[2] = 1;
                        } else {
                            ab[2] = 0;
                        }
                        if (cardSprites[card].frameB[3] == cardSprites[card].frameD[3]) {
                            ab[3] = 1;
                        } else {
                            ab[3] = 0;
                        }
                        if (cardSprites[card].frameB[4] == cardSprites[card].frameD[4]) {
                            ab[4] = 1;
                        } else {
                            ab[4] = 0;
                        }
                    }
                    if (mode == 1 || mode == 3) {
                        ac[2] = cardSprites[card].frameB[0];
                        ac[3] = cardSprites[card].frameB[3];
                        ac[4] = cardSprites[card].frameB[4];
                    } else {
                        ac[2] = cardSprites[card].frameD[0];
                        ac[3] = cardSprites[card].frameD[3];
                        ac[4] = cardSprites[card].frameD[4];
                    }
                }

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
                    if (System.currentTimeMillis() - lastPressTime > 700) {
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
                        label =expandTemplate(cardSprites[card].anchorX);
                    } else {
                        label = expandTemplate(counterTarget);
                    }
                    if ((!(label == null)) && (!(slotY == rowY))) {
                        drawItemIconCard(card, 0, slotY, true, null, flags, by, ac, ab);
                    } else {
                        drawItemIconCard(card, 0, slotY, true, label, flags, by, ac, ab);
                    }
                    rowY += computeSlotHeight(flags, label != null);
                }

                int sum = 0;
                for (int n = 0; n < layout; n++) {
                    if (ac[n] >= 0) {
                        sum += Formation.thresholds[ac[n]];
                    }
                }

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
            advanceCellIndex(iconSheet, downArrowPattern, true);
            advanceCellIndex(iconSheet, keyBuffer13, true);
            if (layout == layoutCompact) {
                drawCell(graphics, iconSheet, downArrowPattern, 83, rowY - 126, 0);
            } else {
                drawCell(graphics, iconSheet, downArrowPattern, 83, rowY - 150, 0);
            }
            drawCell(graphics, iconSheet, keyBuffer13, 83, rowY + 12, 0);
        }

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
        GameCanvas.lastKey++;
    }

    private static void drawIcon(int type, int param, int x, int y, boolean condition) {
        drawItemIcon(type, param, x, y, condition, 0, 0);
    }

    private static void drawLabelIcon(int type, int param, int x, int y, boolean condition) {
        drawItemIcon(type, param, x, y, false, 19, 9);
    }

    //绘制ITEM图标动画
    private static void drawItemIcon(int type, int param, int x, int y, boolean condition, int yOffset, int cellOffset) {
        switch (type) {
            case 0:
                if (condition) {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 0 + yOffset, x, y - 22, 0);
                } else {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 1 + yOffset, x, y - 22, 0);
                }
                break;
            case 1:
                if (param > -1) {
                    advanceCellIndex(GameCanvas.arrowImage, GameCanvas.dataA, false);
                    if (((GameCanvas.dataA)[1] & 0xff) == 1
                            && ((GameCanvas.dataA)[2] & 0xff) == 0) {
                        startSound(-1, false);
                    }
                    if (isFlagSet(GameCanvas.dataA)) {
                        GameCanvas.arrowImage.paintFrame(screenGraphics, 15 + yOffset, x, y - 22, 0);
                        String str = formatValue((byte) param);
                        textFont2.drawString(screenGraphics, str, x + 22 - 8, y - 8 - 50, 1);
                        if (!(dirty2)) {
                            if (historyIds[historyPos] == 7) {
                                advanceTick();
                            }
                            dirty2 = true;
                        }
                    } else {
                        drawCellAt(screenGraphics, GameCanvas.arrowImage, GameCanvas.dataA, x, y - 22, 0, cellOffset);
                        if (((GameCanvas.dataA)[1] & 0xff) == 4) {
                            String str = formatValue((byte) param);
                            textFont2.drawString(screenGraphics, str, x + 22 - 8, y - 8 - 50, 1);
                        }
                    }
                } else {
                    advanceCellIndex(GameCanvas.arrowImage, GameCanvas.dataB, false);
                    if (((GameCanvas.dataA)[1] & 0xff) == 1
                            && ((GameCanvas.dataA)[2] & 0xff) == 0) {
                        startSound(-1, false);
                    }
                    if (isFlagSet(GameCanvas.dataB)) {
                        GameCanvas.arrowImage.paintFrame(screenGraphics, 10 + yOffset, x, y - 22, 0);
                        if (!(dirty2)) {
                            if (historyIds[historyPos] == 7) {
                                advanceTick();
                            }
                            dirty2 = true;
                        }
                    } else {
                        drawCellAt(screenGraphics, GameCanvas.arrowImage, GameCanvas.dataB, x,
                                y - 22, 0, cellOffset);
                    }
                }
                break;
            case 2:
                if (param > -1) {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 15 + yOffset, x, y - 22, 0);
                    String str = formatValue((byte) param);
                    textFont2.drawString(screenGraphics, str, x + 22 - 8, y - 8 - 50, 1);
                } else {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 10 + yOffset, x, y - 22, 0);
                }
                break;
            case 3:
                if (condition) {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 17 + yOffset, x, y - 22, 0);
                } else {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 18 + yOffset, x, y - 22, 0);
                }
                break;
            case 4:
                if (condition) {
                    advanceCellIndex(GameCanvas.arrowImage, GameCanvas.dataA, false);
                    drawCellAt(screenGraphics, GameCanvas.arrowImage, GameCanvas.dataA, x, y - 22,
                            0, cellOffset);
                } else {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 16 + yOffset, x, y - 22, 0);
                }
                break;
            case 5:
                if (condition) {
                    advanceCellIndex(GameCanvas.arrowImage, GameCanvas.dataB, false);
                    drawCellAt(screenGraphics, GameCanvas.arrowImage, GameCanvas.dataB, x, y - 22,
                            0, cellOffset);
                } else {
                    GameCanvas.arrowImage.paintFrame(screenGraphics, 11 + yOffset, x, y - 22, 0);
                }
                break;
            default:
                break;
        }
    }

    //绘制选择框
    private static void drawSelection() {
        wasMenu = needsRedraw;
        lastIndex = frameCounter;
        if (needsRedraw) {
            frameImage.selectAnimation(frameCounter);
            frameImage.paintFrame(screenGraphics, 0, 88, 104, 0);
        } else {
            hudLayerT.selectAnimation(frameCounter);
            hudLayerT.paintFrame(screenGraphics, 0, 88, 104, 0);
        }

    }

    private static void drawWrappedText(Graphics g, SpriteSheet font, String text, short[] pos,
            int x, int y, int color, boolean redraw, int margin) {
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
            cachedIndex=counterTarget;
            labelText = text;
            labelGraphics.setColor(0xFFFFFF);
            labelGraphics.fillRect(0, 0, 157, 56);
            SpriteSheet.setTargetGraphics(labelGraphics);
            font.drawWrappedString(text, pos, 0, 0, 0, -1, color, false);
        }

        saveClip(g);
        int lineCount = font.countLines(text, pos);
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


    private static void drawProgressBar(int x, int y) {
        Widget widget;
        if (historyIds[historyPos] != lastPage) {
            lastPage = historyIds[historyPos];
            animProgress = 0;
        }
        if (counterTarget != cachedIndex) {
            widget = currentSlot;
            widget.enabled = true;
            switch (widget.paletteData[0]) {
                case 0:
                case 1:
                case 8:
                case 9:
                    setByteValue(widget.paletteData, 8);
                    break;
                case 2:
                case 3:
                case 4:
                case 10:
                case 11:
                    if (isFlagSet(widget.paletteData)) {
                        setByteValue(widget.paletteData, 6);
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    setByteValue(widget.paletteData, 6);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    if (isFlagSet(widget.paletteData)) {
                        setByteValue(widget.paletteData, 8);
                    }
                    break;
            }
        }
        if (counterTarget == -1) {
            return;
        }
        String text = expandTemplate(counterTarget);
        int rowWidth = 176 - 5 - y; // 行宽度
        int lineWidth = rowWidth - 16;
        int rowStep = y + 5;
        short[] widths = bgImage.breakLines(text, lineWidth - 10, 0);
        int lineCount = bgImage.countLines(text, widths);
        int lineHeight = bgImage.getLineHeight();
        int totalHeight = lineHeight * lineCount;
        int rowY = 45
                - totalHeight + x;
        if (animProgress < 100) {
            animProgress += 100;
            if (animProgress >= 100) {
                fillRectColor(rowStep + 8, rowY, lineWidth, totalHeight + 11,
                        0xffffff);
                drawFrame(screenGraphics, rowStep, rowY - 1, lineWidth,
                        totalHeight);
            } else {
                int animX = rowStep + lineWidth * (100 - animProgress) / 200;
                int animW = lineWidth * animProgress / 100;
                int animY = rowY + totalHeight * (100 - animProgress) / 100;
                int animH = totalHeight * animProgress / 100;
                fillRectColor(animX + 8, animY, animW, animH + 11,
                        0xffffff);
                drawFrame(screenGraphics, animX, animY - 1, animW,
                        animH);
                return;
            }
        } else {
            fillRectColor(rowStep + 8, rowY, lineWidth, totalHeight + 11,
                    16777215);
            drawFrame(screenGraphics, rowStep, rowY - 1, lineWidth, totalHeight);
        }
        if (continueGame) {
            int arrowFrame = -1;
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
                arrowSprite.paintFrame(screenGraphics, arrowFrame, arrowX, rowY + 10 + totalHeight, 0);
            }
        }
        boolean shouldRedraw = counterTarget != cachedIndex || labelImage == null;
        drawWrappedText(screenGraphics, bgImage, text, widths, y + 13, rowY + 5, 20, shouldRedraw, y);
        if (showBar) {
            advanceCellIndex(GameCanvas.fontSmall, GameCanvas.keyBuffer7, true);
            drawCell(screenGraphics, GameCanvas.fontSmall, GameCanvas.keyBuffer7, 158 - y, rowY + 5 + totalHeight, 0);
        }
    }

    private static boolean shouldShowHint() {
        if (hintEnabled && stateStack[stackTop] == 9
                && historyIds[historyPos] != 13 && historyIds[historyPos] != 26 && historyIds[historyPos] != 25 && historyIds[historyPos] != 1 && historyIds[historyPos] != 27
                && (!pendingDone || allowSkip)) {
            return true;
        } else if (stateStack[stackTop] == 9
                && historyIds[historyPos] == 23 && retryAllowed) {
            return true;
        }
        return false;
    }

}

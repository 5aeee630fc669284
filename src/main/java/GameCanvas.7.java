import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
  private static int menuIndex = 0;
  private static int menuTop = 0;
  private static int detailRow;

  private static int[][] details = new int[][] {
      { 26, 27, 28, 29, 17, 10, 30, 31, 32, 33, 5, 11, 3, 3, 0, 0, 0, 0 },
      { 12, 13, 14, 15, 17, 10, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077 }
  };

  private static int detailCol = 0;
  static boolean pauseThread = false;
  private static long time;
  static int ticks = 0;

  public static Graphics g = null;
  private static int valueIndex = 0;
  public static Image backImg;
  public static Graphics backGraphics;
  public static Graphics frontGraphics;

  public static int transitionFrames = -1;
  private static int x;
  private static int y;
  private static int w;
  static String[] labels;

  private static boolean deleted = false;

  private static byte[] events = new byte[4];
  public static int currentLevel = 0;
  public static byte difficulty = 1;
  private static byte lastKey = 0;
  private static int layoutCompact = 4;
  private static int layoutWide = 5;
  private static int flagHighlight = 64;
  private static int cursorCol = 0;
  private static int cursorRow = 0;
  private static byte[] currentValues = null;
  private static byte[] defaultValues = null;
  private static boolean[] filled = new boolean[30];
  private static boolean[] reelChecked = new boolean[3];
  private static int reelCount = 3;
  private static int reelIndex = 0;
  private static boolean reelsStopped = false;
  private static boolean confirmed = false;
  private static int scrollOffset = 0;
  private static boolean[] reelLocked = new boolean[3];
  private static byte[] pattern = new byte[] { 1, 2, 1, 2, 1 };
  private static boolean isFinished = false;
  private static int highlightX = -1;
  private static int highlightY = -1;
  private static int highlightW = -1;
  private static int highlightH = -1;
  private static int[] otherLevels = new int[] { 0, 0 };
  private static boolean playerSide = true;
  private static byte[] buff3 = new byte[4];
  private static int slotRow = 1;
  private static int slotCol = 1;
  // screen positions of the 11 slots (rows of 4, 3 and 4)
  private static int[] slotX = new int[] { 34, 70, 105, 140, 50, 87, 124, 26, 69, 106, 149 };
  private static int[] slotY = new int[] { 147, 146, 146, 147, 162, 162, 161, 175, 175, 175, 175 };
  private static int targetColumn = 0;
  private static boolean[][] slotUsed = new boolean[][] { { false, false, false, false }, { false, false, false },
      { false, false, false, false } };
  private static byte[] slotContents = null;
  private static int slotState;
  private static int pickRow = 0;
  private static int pickCol = 0;
  private static int moveX;
  private static int moveY;
  private static int targetX;
  private static int targetY;
  private static int moveSteps = 0;
  private static int slotIndex = 0;
  private static int pendingEvent;
  private static int eventDelay;

  public static SpriteSheet digitImage = null;
  private static SpriteSheet labelImage = null;
  public static SpriteSheet iconImage = null;
  private static SpriteSheet cursorImage = null;
  private static SpriteSheet resultImage = null;
  public static Widget[] widgets = null;

  private static byte[] pickAnim = new byte[4];

  private static void drawBackImage(int left, int top) {
    labelImage.drawFrame(g, 2, 88, 0, 0);
  }

  private static void fillRect(int i) {
    int palette = digitImage.getPalette();
    digitImage.setPalette(7);
    digitImage.drawString(g, labels[i], 88, 6, 1);
    digitImage.setPalette(palette);
  }

  private static void drawLabelBack(String text, int x, int y) {
    labelImage.drawFrame(g, 11, x, y, 0);
    digitImage.setPalette(0);
    digitImage.drawString(g, text, x
        + labelImage.frameWidth(11) / 2, y + 2, 1);
  }

  static void drawLabelImage(int i) {
    int palette = digitImage.getPalette();
    drawBackImage(88, 0);
    digitImage.setPalette(0);
    digitImage.drawString(g, labels[i], 88, 6, 1);
    digitImage.setPalette(palette);
  }

  private static void resetReels() {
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
      defaultValues = widgets[3].compactValues;
      currentValues = widgets[3].compactCopy;
      reelCount = 2;
      pattern[2] = 2;
      pattern[3] = 1;
    } else if (difficulty == 2) {
      reelCount = 3;
      defaultValues = widgets[3].wideValues;
      currentValues = widgets[3].wideCopy;
    }
    for (int i = 0; i < reelCount; i++) {
      reelChecked[i] = false;
      reelLocked[i] = false;
    }
    // start again from the default values
    for (int i = 0; i < currentValues.length; i++) {
      currentValues[i] = defaultValues[i];
    }
    for (int i = 0; i < filled.length; i++) {
      filled[i] = false;
    }
    reelIndex = 0;
    reelsStopped = false;
    transitionFrames = 1;
  }

  private static void drawGrid(boolean flag) {
    int i = 2;
    if (flag) {
      i = 1;
      drawSliderHighlight(g, 6, 60, 90, 120, 0, 1);
    } else {
      if (transitionFrames == 0) {
        // draw once on screen and once into the back buffer
        for (int c = 0; c < 2; c++) {
          if (c == 1) {
            frontGraphics = g;
            g = backGraphics;
          }
          drawSliderHighlight(g, 6, 60, 160, 120, 0, 1);
          if (c == 1)
            g = frontGraphics;
        }
      }
    }

    digitImage.setPalette(0);
    for (int j = 0; j < 5; j++) {
      for (int k = 0; k < i; k++) {
        int X = 45 + k * 70;
        int Y = 76 + j * 21;
        if (!flag) {
          if (transitionFrames == 0) {
            for (int c = 0; c < 2; c++) {
              if (c == 1) {
                frontGraphics = g;
                g = backGraphics;
              }
              iconImage.paintFrame(38, X, Y, 0);
              if (c == 1)
                g = frontGraphics;
            }
          }
        } else {
          iconImage.paintFrame(38, X, Y, 0);
        }
      }
    }
    if (flag) {
      Scroll_1(6, 60, 90, 120);
    } else
      Scroll_1(6, 60, 160, 120);
  }

  private static void paintPc(boolean flag) {
    int i = 2;
    if (flag)
      i = 1;
    digitImage.setPalette(10);
    for (int j = 0; j < 5; j++) {
      for (int k = 0; k < i; k++) {
        int X = 45 + k * 70;
        int Y = 76 + j * 21;
        if (!flag) {
          SpriteSheet.setTarget(g);
          if (j == cursorRow && k == cursorCol) {
            iconImage.paintFrame(39, X, Y, 0);
          } else if (filled[(j + scrollOffset) * i
              + k])
            iconImage.paintFrame(68, X, Y, 0);
        }
        if (flag) {
          if (j + scrollOffset == 0 && k == 0)
            iconImage.paintAnimFrame(2, ticks / 2 % 2,
                X, Y + 2, 0);
        }
        if (!flag && filled[(j + scrollOffset)
            * i + k]) {
          digitImage.setPalette(12);
          digitImage.drawString(
              g,
              showPrice((byte) Formation.codeRanges[i
                  * (j + scrollOffset) + k]),
              X,
              Y + 2, 3);
          digitImage.setPalette(10);
        } else
          digitImage.drawString(
              g,
              showPrice((byte) Formation.codeRanges[i
                  * (j + scrollOffset) + k]),
              X,
              Y + 2, 3);
      }
    }
    // scroll position in percent
    int value = (cursorRow + scrollOffset)
        * 100 / (Formation.codeRanges.length / 2);
    int X;
    int Y;
    if (flag)
      drawProgressBar(6, 60, 90, 120, value);
    else {
      X = 45 + 70 * cursorCol;
      Y = 76 + 21 * cursorRow;
      advanceCellIndex(cursorImage, buff3, true);
      drawCell(g, cursorImage, buff3, X, Y + 5, 0);
      drawProgressBar(6, 60, 160, 120, value);
    }
  }

  private static void Scroll_1(int flag1, int flag2, int flag3, int flag4) {
    int flag6 = flag3 + 6 - 15;
    g.setColor(8145157);
    g.fillRect(flag6 - 2, 80, 5, 80);

    iconImage.paintFrame(42, flag6, 80, 0);
    iconImage.paintFrame(43, flag6, 160, 0);
  }

  private static void drawProgressBar(int i, int j, int k, int l, int n) {
    int i1 = k + 6 - 15;
    int j2 = 80 + n * 80 / 100;
    iconImage.paintFrame(41, i1, j2, 0);
  }

  private static boolean isAllChecked() {
    int flag;

    int i = GameCanvas.difficulty == 1 ? 2 : 3;
    for (flag = 0; flag < i; flag++) {
      if (!reelLocked[flag]) {
        return false;
      }
    }
    return true;
  }

  private static void moveCursor(int i) {
    if (filled[2 * (cursorRow + scrollOffset)
        + cursorCol])
      if (!filled[2 * (cursorRow + scrollOffset)
          + (cursorCol + 1) % 2]) {
        cursorCol = (cursorCol + 1) % 2;
      } else {
        cursorRow = cursorRow + i;
        if (cursorRow < 0) {
          cursorRow = 0;
          scrollOffset--;
          if (scrollOffset < 0) {
            scrollOffset = 0;
            moveCursor(-i);
            return;
          }
        } else if (cursorRow >= 5) {
          cursorRow = 4;
          scrollOffset++;
          if (scrollOffset > 10) {
            scrollOffset = 10;
            moveCursor(-i);
            return;
          }
        }
        moveCursor(i);
      }
  }

  private static void drawMainScreen() {
    if (lastKey > 3) {
      g.setColor(0);
      g.fillRect(0, 0, 176, 208);
      drawPanel(g, 0, 40, 176, 128);
      drawLabels(41, -1);
      return;
    }
    if (transitionFrames > 0) {
      frontGraphics = g;
      g = backGraphics;
      drawBackground();
      if (lastKey <= 3) {
        fillPattern(g, 0, 0, 176, 208, 0, 16777215);
      }
      g = frontGraphics;
    }
    g.drawImage(backImg, 0, 0, 0);
    transitionFrames--;
    int l = currentValues.length;
    int i1 = (176 - l * 26) / l;
    int k = (176 - (i1 * l + l * 26)) / 2 + (GameCanvas.difficulty == 1 ? 5 : 0);
    for (int i2 = 0; i2 < l; i2++) {
      int i3 = i2;
      // with five reels the middle two are shown swapped
      if (l == 5) {
        if (i2 == 2)
          i3 = 3;
        else if (i2 == 3)
          i3 = 2;
      }
      int i = k + i1 * i2 + i2 * 26;
      if (pattern[i2] != 2 && lastKey < 3) {
        if (lastKey <= 1) {
          drawButton(i, 184, 1);
          drawLabelIcon(0,
              GameCanvas.difficulty == 1 ? widgets[3].compactValues[i3]
                  : widgets[3].wideValues[i3], i, 184, false);
        } else {
          firePendingEvent();
          drawButton(i, 184, 1);
          drawLabelIcon(1,
              GameCanvas.difficulty == 1 ? widgets[3].compactValues[i3]
                  : widgets[3].wideValues[i3], i, 184, false);
        }
      } else {
        drawButton(i, 196, 1);
        drawLabelIcon(2,
            GameCanvas.difficulty == 1 ? widgets[3].compactValues[i3]
                : widgets[3].wideValues[i3], i, 196, false);
      }
    }
    if (lastKey >= 3) {
      drawCell(g, resultImage, events, 88, 104, 0);
    }
    if (lastKey <= 3) {
      drawTopBar(0, 0);
      drawLabels(46, 47);
    }
  }

  private static void drawLevelScreen() {

    if (transitionFrames > 0) {
      frontGraphics = g;
      g = backGraphics;
      drawBackground();
      fillPattern(g, 0, 0, 176, 208, 0, 40);
      g = frontGraphics;
    }
    g.drawImage(backImg, 0, 0, 0);
    transitionFrames--;

    int[] aint1 = new int[5];
    int[] aint2 = new int[5];
    int[] aint3 = new int[5];

    int i;
    if (difficulty == 1) {
      i = layoutCompact;
    } else {
      i = layoutWide;
    }

    int i1, j1;
    if (i == layoutCompact) {
      i1 = 0;
      j1 = 3;
      Formation.costCount = 3;
    } else {
      i1 = 2;
      j1 = 4;
    }
    for (int k = 0; k < 5; k++) {
      aint1[k] = 2;
    }
    // aint3: 1 where the value is back at its saved one, 0 where not, 3 for fixed slots
    if (i == layoutCompact) {
      aint2[0] = widgets[currentLevel].compactValues[0];
      aint2[1] = widgets[currentLevel].compactValues[1];
      aint2[2] = widgets[currentLevel].compactValues[2];
      aint2[3] = widgets[currentLevel].compactValues[3];
      aint3[1] = 3;
      aint3[2] = 3;
      if (widgets[currentLevel].compactValues[0] == widgets[currentLevel].compactCopy[0])
        aint3[0] = 1;
      else
        aint3[0] = 0;

      if (widgets[currentLevel].compactValues[3] == widgets[currentLevel].compactCopy[3])
        aint3[3] = 1;
      else
        aint3[3] = 0;
    } else {
      aint2[0] = widgets[currentLevel].wideValues[1];
      aint2[1] = widgets[currentLevel].wideValues[2];
      aint2[2] = widgets[currentLevel].wideValues[0];
      aint2[3] = widgets[currentLevel].wideValues[3];
      aint2[4] = widgets[currentLevel].wideValues[4];
      aint3[0] = 3;
      aint3[1] = 3;
      if (widgets[currentLevel].wideValues[0] == widgets[currentLevel].wideCopy[0])
        aint3[2] = 1;
      else
        aint3[2] = 0;
      if (widgets[currentLevel].wideValues[3] == widgets[currentLevel].wideCopy[3])
        aint3[3] = 1;
      else
        aint3[3] = 0;
      if (widgets[currentLevel].wideValues[4] == widgets[currentLevel].wideCopy[4])
        aint3[4] = 1;
      else
        aint3[4] = 0;
    }
    switch (lastKey) {
      case -1:
      case 0:
      case 1: {
        aint1[i1] = 0;
        aint1[3] = 0;
        aint1[j1] = 0;
        loadIcons();
        drawCard(currentLevel, 0, 84, false, null,
            i, aint1, aint2,
            null);
        break;
      }
      case 2: {
        aint1[i1] = 1;
        aint1[3] = 1;
        aint1[j1] = 1;
        drawMatchMarks();
        drawCard(currentLevel, 0, 84, false, null,
            i, aint1, aint2,
            aint3);
        break;
      }
      case 3:
      case 4: {
        aint1[i1] = 2;
        aint1[3] = 2;
        aint1[j1] = 2;
        isFinished = true;

        drawCard(currentLevel, 0, 84, false, null,
            i
                | flagHighlight,
            aint1, aint2,
            aint3);

        fillPattern(g, highlightX, highlightY, highlightW, highlightH, 0,
            16777215);

        drawCell(g, resultImage, events, 88, 104, 0);
        break;
      }
      default:
        break;
    }

    drawTopBar(0, 0);
    drawLabels(46, 47);
  }

  private static void collectOtherLevels() {
    int count = 0;
    for (int level = 0; level < 3; level++) {
      if (currentLevel != level) {
        otherLevels[count] = level;
        count++;
      }
    }
  }

  private static void updateSlotState() {
    if (!playerSide) {
      if (slotContents[slotRow * 3 + (slotRow > 0 ? 1 : 0) + slotCol] >= 0) {
        slotState = 0;
        return;
      }
      slotState = 1;
      return;
    }
    if (slotContents[slotRow * 3 + (slotRow > 0 ? 1 : 0) + slotCol] >= 0) {
      slotState = 2;
      return;
    }
    slotState = 3;
  }

  // tries up to ten random slots for a free one
  private static void pickFreeSlot() {
    int tries = 0;
    do {
      pickRow = Formation.randomInt(slotUsed.length);
      pickCol = Formation.randomInt(slotUsed[pickRow].length);
      if (!slotUsed[pickRow][pickCol]) {
        resetAnim(pickAnim);
        startAnim(pickAnim, 18);
        tries = 10;
      } else {
        tries++;
      }
    } while (tries < 10);
  }

  private static void startMove() {
    slotIndex = slotRow * 3 + (slotRow > 0 ? 1 : 0) + slotCol;
    moveX = slotX[slotIndex] - 20;
    moveY = slotY[slotIndex] + 25;
    if (playerSide) {
      targetX = 74;
      targetY = 208;
    } else {
      int offset = 0;
      int column;
      if ((column = targetColumn) != 1 && column != 3) {
        if (column == 2) {
          offset = 16;
        }
      } else {
        offset = 10;
      }
      targetX = 3 + column * 34;
      targetY = 182 - offset;
    }
    moveSteps = 10;
  }

  private static boolean isMoveDone() {
    if (moveX == targetX && moveY == targetY) {
      return true;
    }
    return false;
  }

  private static void scheduleEvent(int kind, int level) {
    pendingEvent = -1;
    eventDelay = 0;
    switch (kind) {
      case 0: {
        byte content = slotContents[slotRow * 3 + (slotRow > 0 ? 1 : 0) + slotCol];
        if (playerSide) {
          if (content < 0) {
            pendingEvent = 8;
            return;
          }
          if (Formation.cardValues[content] >= 40000) {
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
        if (Formation.cardValues[content] >= 20000) {
          pendingEvent = 8;
          return;
        }
        break;
      }
      case 1:
        eventDelay = 8;
        if (difficulty == 1) {
          if (widgets[level].compactValues[0] == widgets[level].compactCopy[0]
              && widgets[level].compactValues[3] == widgets[level].compactCopy[3]) {
            break;
          }
          pendingEvent = 13;
          return;
        }
        if (widgets[level].wideValues[0] == widgets[level].wideCopy[0]
            && widgets[level].wideValues[3] == widgets[level].wideCopy[3]
            && widgets[level].wideValues[4] == widgets[level].wideCopy[4]) {
          break;
        }
        pendingEvent = 13;
        return;
      case 2:
        eventDelay = 8;
        if (difficulty == 1) {
          if (widgets[level].compactValues[1] >= 0 && widgets[level].compactValues[2] >= 0
              && (Formation.cardValues[widgets[level].compactValues[1]] >= 20000
                  || Formation.cardValues[widgets[level].compactValues[2]] >= 20000)) {
            pendingEvent = 7;
          }
        } else if (widgets[level].wideValues[1] >= 0 && widgets[level].wideValues[2] >= 0
            && (Formation.cardValues[widgets[level].wideValues[1]] >= 20000
                || Formation.cardValues[widgets[level].wideValues[2]] >= 20000)) {
          pendingEvent = 7;
        }
        eventDelay = 10;
        break;
      default:
        break;
    }
  }

  // shows the scheduled event once its delay has run out
  private static void firePendingEvent() {
    if (pendingEvent >= 0 && --eventDelay <= 0) {
      showEvent(pendingEvent, false);
      pendingEvent = -1;
    }
  }
}

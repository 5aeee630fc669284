import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
   private static boolean paused = false;
   private static long startTime;
   private static long lastFrameTime;
   private static SpriteSheet defaultFont;
   private static boolean jackpotShown = false;
   private static int itemCount;
   private static boolean choiceLeft = true;
   private static int lastKey2;
   private static int[][] buttonLayout = new int[][]{{26, 27, 28, 29, 17, 10, 30, 31, 32, 33, 5, 11, 3, 3, 0, 0, 0, 0},
           {12, 13, 14, 15, 17, 10, 16, 17, 18, 19, 6, 11, 1, 1, 5, 13, 11573077}};
   private static boolean hidden = false;
   static int frameCounter2 = 0;
   public static Graphics screenGraphics = null;
   private static boolean dirty = false;
   private static int scrollOffset2 = 0;
   public static Graphics backBuffer;
   public static Graphics savedGraphics;
   public static int transitionFrames = -1;
   private static InputStream dataStream;
   private static String[] itemLabels;
   static String[] labels;
   private static byte[] dataA;
   private static byte[] dataB;
   private static byte[] iconBytes = new byte[4];
   public static int currentLevel = 0;
   public static byte difficulty = 1;
   private static int currentSound = 0;
   private static int selectionTotal = 0;
   private static int tempo = 0;
   private static int frameCounter = 0;
   private static String statusText = "";
   private static String textB = "";
   private static String textBottom = "";
   private static String textD = "";
   private static int[] historyIds = new int[8];
   private static int historyPos = 0;
   private static byte[] cursorBuffer = new byte[4];
   public static SpriteSheet textFont = null;
   private static SpriteSheet headerFont = null;
   public static SpriteSheet frameSprites = null;
   private static SpriteSheet hudLayerL = null;
   private static SpriteSheet hudLayerM = null;
   public static SpriteSheet iconSheet = null;
   static SpriteSheet textFont2 = null;
   private static SpriteSheet arrowSprite = null;
   private static SpriteSheet boardSprite = null;
   private static SpriteSheet highlightImage = null;
   private static SpriteSheet barSprites = null;
   public static Widget[] cardSprites = null;

   static byte[] createFourBytes() {
      return new byte[4];
   }

   // The fourth byte of an animation cursor is set once the animation has run through.
   static boolean isNextToWall(byte[] cursor) {
      return (cursor[3] & 255) != 0;
   }

   static void advanceCell(SpriteSheet sheet, byte[] cursor) {
      advanceCellIndex(sheet, cursor, false);
   }

   // Steps an animation cursor {animation, frame, tick, finished}; wraps to the first frame when loop is set.
   static void advanceCellIndex(SpriteSheet sheet, byte[] cursor, boolean loop) {
      int animation = cursor[0] & 255;
      int frame = cursor[1] & 255;
      int tick = cursor[2] & 255;
      tick++;
      int frameCount = sheet.getFrameCount(animation);
      int frameDuration = sheet.getFrameDuration(animation, frame);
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

   private static void clearHighBytes(byte[] cursor) {
      cursor[1] = 0;
      cursor[2] = 0;
      cursor[3] = 0;
   }

   static void setByteValue(byte[] cursor, int animation) {
      cursor[0] = (byte)animation;
      cursor[1] = 0;
      cursor[2] = 0;
      cursor[3] = 0;
   }

   private static void drawCellAt(Graphics g, SpriteSheet sheet, byte[] cursor, int x, int y, int flags, int animationOffset) {
      sheet.drawAnimFrame(g, animationOffset + (cursor[0] & 255), cursor[1] & 255, x, y, 0);
   }

   static void drawCell(Graphics g, SpriteSheet sheet, byte[] cursor, int x, int y, int flags) {
      sheet.drawAnimFrame(g, cursor[0] & 255, cursor[1] & 255, x, y, flags);
   }

   // Replaces the ## placeholders of a text with the current values.
   private static String expandTemplate(int index) {
      String text = itemLabels[index].replace('}', '$');
      int position = text.indexOf("##");

      try {
         while (position != -1) {
            StringBuffer buffer = new StringBuffer().append(text.substring(0, text.indexOf(placeholderKey(text, position))));
            String key = placeholderKey(text, position).trim();
            String value = "";
            if (key.equals("##E")) {
               value = cardSprites[currentLevel].titleText;
            } else if (key.equals("##?")) {
               value = cardSprites[3].titleText;
            } else if (key.equals("##%")) {
               value = textB;
            } else if (key.equals("##!")) {
               value = textBottom;
            } else if (key.equals("##+")) {
               value = textD;
            } else if (key.equals("##&")) {
               value = statusText;
            } else if (key.equals("##$")) {
               value = currentSound == -2 ? "^8A KILLER^0" : "$".concat(formatWithCommas(currentSound));
            } else if (key.equals("##(")) {
               value = selectionTotal == -2 ? "^8A KILLER^0" : "$".concat(formatWithCommas(selectionTotal));
            } else if (key.equals("##@")) {
               value = tempo == -2 ? "^8A KILLER^0" : "$".concat(formatWithCommas(tempo));
            }

            text = buffer.append(value).append(text.substring(text.indexOf(placeholderKey(text, position)) + 3)).toString();
            position = text.indexOf("##");
         }
      } catch (Exception e) {
      }

      return text;
   }

   private static String placeholderKey(String text, int position) {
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
      arrowSprite.drawSprite(screenGraphics, 0, x, y, 0);
      arrowSprite.drawSprite(screenGraphics, 1, x + width, y, 0);
      arrowSprite.drawSprite(screenGraphics, 2, x, y + height + 4, 0);
      arrowSprite.drawSprite(screenGraphics, 3, x + width, y + height + 4, 0);
   }

   private static void drawStatusBox(Graphics g, int cost, int x, int top, int state) {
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
         arrowSprite.drawSprite(screenGraphics, 0, x, 94, 0);
         arrowSprite.drawSprite(screenGraphics, 1, x + 26, 94, 0);
         arrowSprite.drawSprite(screenGraphics, 2, x, 104, 0);
         arrowSprite.drawSprite(screenGraphics, 3, x + 26, 104, 0);
         if (historyIds[historyPos] == 13) {
            arrowSprite.drawSprite(screenGraphics, 6, x + 5, 111, 0);
         } else {
            arrowSprite.drawSprite(screenGraphics, 7, x + 5, 111, 0);
         }

         if (cost < 0) {
            textFont.setPalette(11);
            textFont.drawString(screenGraphics, "Killer", x + 26 - 9, 98, 1);
         } else {
            textFont2.drawString(screenGraphics, formatCost((byte)cost), x + 26 - 9, 98, 1);
         }
      } else {
         hudLayerL.drawSprite(screenGraphics, 10, x + 5, 104, 0);
      }

   }

   private static void fillRectColor(int x, int y, int width, int height, int color) {
      screenGraphics.setColor(color);
      screenGraphics.fillRect(x, y, width, height);
   }

   // pattern 16777215 tiles a texture, 16776960 draws vertical lines, 16711680 horizontal lines.
   private static void fillPattern(Graphics g, int x, int y, int width, int height, int color, int pattern) {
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
         int clipX = g.getClipX();
         int clipY = g.getClipY();
         int clipWidth = g.getClipWidth();
         int clipHeight = g.getClipHeight();
         g.setClip(x, y, width, height);
         int palette = 2;
         if (color == 0) {
            palette = 0;
         } else if (color == 16777215) {
            palette = 1;
         }

         defaultFont.setPalette(palette);
         int tileWidth = defaultFont.getFrameWidth(0);
         int tileHeight = defaultFont.getFrameHeight(0);
         int columns = width / tileWidth + 1;
         int rows = height / tileHeight + 1;

         for(int column = 0; column < columns; ++column) {
            for(int row = 0; row < rows; ++row) {
               defaultFont.drawSprite(g, 0, x + column * tileWidth, y + row * tileHeight, 0);
            }
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
      }
   }

   static void drawPanel(Graphics g, int x, int y, int width, boolean dark, boolean highlighted) {
      drawBorderedPanel(g, x, y, width, 8, dark ? 0 : 1);
   }

   static void drawBorderedPanel(Graphics g, int x, int y, int width, int height, int style) {
      frameSprites.setPalette(1 + style % 2);
      g.setColor(palettes[style][0]);
      g.fillRect(x + 12, y + 2, width - 24 + 1, height - 1);
      g.fillRect(x, y + 7, 12, height - 14 + 1);
      g.fillRect(x + width - 12, y + 7, 13, height - 14 + 1);
      g.setColor(palettes[style][1]);
      g.drawLine(x + 12, y, x + (width - 12), y);
      g.setColor(palettes[style][2]);
      g.drawLine(x + 12, y + 1, x + (width - 12), y + 1);
      g.setColor(palettes[style][3]);
      g.drawLine(x + 12, y + 2, x + (width - 12), y + 2);
      g.setColor(palettes[style][5]);
      g.drawLine(x + 12, y + height + 1, x + (width - 12), y + height + 1);
      g.setColor(palettes[style][4]);
      g.drawLine(x + 12, y + height + 2, x + (width - 12), y + height + 2);
      g.setColor(palettes[style][6]);
      g.drawLine(x, y + 7, x, y + height - 7);
      g.setColor(palettes[style][7]);
      g.drawLine(x + 1, y + 7, x + 1, y + height - 7);
      g.setColor(palettes[style][6]);
      g.drawLine(x + width, y + 7, x + width, y + height - 7);
      g.setColor(palettes[style][7]);
      g.drawLine(x + width - 1, y + 7, x + width - 1, y + height - 7);
      frameSprites.drawSprite(g, 6, x, y, 0);
      frameSprites.drawSprite(g, 7, x + width, y, 0);
      frameSprites.drawSprite(g, 9, x, y + height, 0);
      frameSprites.drawSprite(g, 10, x + width, y + height, 0);
      frameSprites.setPalette(0);
   }

   private static String formatCost(byte index) {
      return index >= 0 ? formatMoney(Formation.thresholds[index], true) : "$";
   }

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

   private static void drawSlots(boolean showIcons, boolean animate) {
      byte[] icons = null;
      byte[] slotKinds = new byte[]{1, 2, 1, 2, 1};
      boardSprite.drawSprite(screenGraphics, 4, 88, 203, 0);
      if (difficulty == 1) {
         icons = cardSprites[3].frameA;
         slotKinds[2] = 2;
         slotKinds[3] = 1;
      } else if (difficulty == 2) {
         icons = cardSprites[3].frameB;
      }

      int count = icons.length;
      int gap = (176 - count * 26) / count;
      int left = (176 - (gap * count + count * 26)) / 2 + (difficulty == 1 ? 5 : 0);
      int separatorIndex = 1;
      if (!animate) {
         itemCount = 0;
      }

      int revealIndex = 0;
      int iconIndex = 0;

      for (int slot = 0; slot < count; slot++) {
         int slotX = left + gap * slot + slot * 26;
         if (slotKinds[slot] == 2) {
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
                     if (icons[iconIndex] > -1 && isNextToWall(dataA) || icons[iconIndex] <= -1 && isNextToWall(dataB)) {
                        ++itemCount;
                        setByteValue(dataA, 0);
                        setByteValue(dataB, 1);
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
      barSprites.drawAnimFrame(screenGraphics, animation, 0, x, y, 0);
      barSprites.setPalette(oldPalette);
   }

   private static void drawHighlight(int x, int y, int mode) {
      y -= 22;
      barSprites.setPalette(frameCounter);
      barSprites.blendPalette(frameCounter, 100);
      barSprites.drawAnimFrame(screenGraphics, 1, 1, x, y, 0);
      barSprites.blendPalette(frameCounter, 100);
   }

   // Shows a yes/no question; returns true while the left choice is selected.
   private static boolean runDialog(Graphics g, String message, int style) {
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

      int pulse = 3 - Math.abs(frameCounter2 / 2 % 6 - 3);
      headerFont.setPalette(0);
      drawFramePanel(g, 10, 18, 156, 38, 0);
      textFont.setPalette(7);

      try {
         textFont.drawWrappedText(message.getBytes("UTF-8"), textFont.wrapText(message, 136, 0), 88, 37, 0, -1, 3, false);
      } catch (UnsupportedEncodingException e) {
         textFont.drawWrappedText(message.getBytes(), textFont.wrapText(message, 136, 0), 88, 37, 0, -1, 3, false);
      }

      if (choiceLeft) {
         highlightImage.setPalette(pulse);
      } else {
         highlightImage.setPalette(0);
      }

      highlightImage.drawSprite(g, leftButton, 38, 72, 0);
      headerFont.drawString(g, labels[leftLabel], 38, 72, 3);
      if (!choiceLeft) {
         highlightImage.setPalette(pulse);
      } else {
         highlightImage.setPalette(0);
      }

      highlightImage.drawSprite(g, rightButton, 138, 72, 0);
      headerFont.drawString(g, labels[rightLabel], 138, 72, 3);
      advanceCellIndex(boardSprite, cursorBuffer, true);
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

         clearHighBytes(cursorBuffer);
      } else if (lastKey2 < targetX) {
         lastKey2 += 25;
         if (lastKey2 > targetX) {
            lastKey2 = targetX;
         }

         clearHighBytes(cursorBuffer);
      }

      drawCell(g, boardSprite, cursorBuffer, lastKey2, 83, 0);
      return choiceLeft;
   }

   private static void drawIcon(Graphics g, int x, int y, int flags) {
      advanceCellIndex(hudLayerM, iconBytes, true);
      drawCell(g, hudLayerM, iconBytes, 32, y, 0);
   }

   static void drawFramePanel(Graphics g, int x, int y, int width, int height, int style) {
      drawNineSlice(g, x, y, width, height, 0, 0);
   }

   private static void drawNineSlice(Graphics g, int x, int y, int width, int height, int layout, int colorIndex) {
      x--;
      g.setColor(buttonLayout[layout][colorIndex + 16]);
      g.fillRect(x + buttonLayout[layout][12], y + buttonLayout[layout][13], width - (buttonLayout[layout][12] << 1) + 1, height - (buttonLayout[layout][13] << 1) + 1);

      int columns = (width - (buttonLayout[layout][4] << 1)) / buttonLayout[layout][11];
      int column;
      for(column = 0; column <= columns; ++column) {
         iconSheet.drawSprite(g, buttonLayout[layout][7], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y, 0);
         iconSheet.drawSprite(g, buttonLayout[layout][9], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y + height, 0);
      }

      --column;
      iconSheet.drawSprite(g, buttonLayout[layout][7], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y, 0);
      iconSheet.drawSprite(g, buttonLayout[layout][9], x + buttonLayout[layout][4] + buttonLayout[layout][11] * column, y + height, 0);

      int rows = (height - (buttonLayout[layout][5] << 1)) / buttonLayout[layout][11];
      int row;
      for(row = 0; row <= rows; ++row) {
         iconSheet.drawSprite(g, buttonLayout[layout][6], x, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
         iconSheet.drawSprite(g, buttonLayout[layout][8], x + width, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
      }

      --row;
      iconSheet.drawSprite(g, buttonLayout[layout][6], x, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
      iconSheet.drawSprite(g, buttonLayout[layout][8], x + width, y + buttonLayout[layout][5] + buttonLayout[layout][11] * row, 0);
      iconSheet.drawSprite(g, buttonLayout[layout][0], x, y, 0);
      iconSheet.drawSprite(g, buttonLayout[layout][1], x + width, y, 0);
      iconSheet.drawSprite(g, buttonLayout[layout][2], x, y + height, 0);
      iconSheet.drawSprite(g, buttonLayout[layout][3], x + width, y + height, 0);
   }

   private static void drawOverlay(Graphics g, int x, int y, int width, int height, int argb) {
      int alpha;
      if ((alpha = argb >>> 24) < 90) {
         return;
      }

      fillColorRect(g, 0, 0, 176, 208, g.getColor());
   }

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
            if (scrollOffset2 == 0) {
               checkCurrent();
               scrollOffset2 = 1;
            }
         } catch (Exception e) {
         }

         hidden = true;
         if (shouldShowHint()) {
            dirty = true;
         }

      }
   }
}

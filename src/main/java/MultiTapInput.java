/**
 * Runs a five-letter multi-tap name entry followed by two further stages. The caller invokes
 * handleKey once per frame and drawEntry to render. Both share static state: state (0 typing, 1 a
 * two-way choice held in secondAvatar, 2 confirm, 3 finished), confirmedText, and pendingText,
 * which is confirmedText plus the letter still cycling. In stage 0 number keys cycle letters from
 * keyChars. A letter is committed when another key is pressed, when commitTimer runs out, or when
 * a stage change happens. handleKey returns the stage, and returns 3 once the entry is done.
 */
public final class MultiTapInput extends GameCanvas {
    
    /**
     * Bounce offset for the arrow sprites. Stepped on even frames by arrowStep, it runs
     * 0,1,2,3,2,1,0,1 and so on.
     */
    private static int arrowOffset = 0;
    private static int arrowStep = 1;
    static byte state = 0;
    static boolean secondAvatar = false;
    static String confirmedText = "";
    static String pendingText = "";
    /**
     * Row of keyChars being cycled. dropPending sets it to -1 so the next press never counts as a
     * repeat.
     */
    private static int lastKey;
    private static int charIndex;
    /**
     * Frames left before the cycling letter is committed. Each press sets it to 20, and 0 means no
     * letter is pending.
     */
    public static int commitTimer;
    // Characters cycled through by repeated presses of each numeric key
    private static char[][] keyChars;
    /**
     * Four-byte animation state for iconSheet. It is advanced on every handleKey call and drawn in
     * stage 2.
     */
    static byte[] iconAnim;
    
    static int handleKey() {
        // With mask 262144 in stage 0, an empty or all-space entry leaves the screen and resets
        // everything. Otherwise the last character is deleted.
        if (isKeyDown(262144) && state == 0) {
            if (pendingText.trim().length() == 0) {
                GameCanvas.clearKeys();
                // The current top state is passed handleState(...,3) before its slot is
                // overwritten with 5, so the old state is notified and not state 5.
                GameCanvas.handleState(GameCanvas.stateStack[GameCanvas.stackTop], 3);
                GameCanvas.stateStack[GameCanvas.stackTop] = 5;
                GameCanvas.handleState(5, 0);
                GameCanvas.playSound(-1);
                // Clears all entry fields so that the next visit starts blank.
                MultiTapInput.secondAvatar = false;
                MultiTapInput.confirmedText = "";
                MultiTapInput.pendingText = "";
                MultiTapInput.lastKey = 0;
                MultiTapInput.charIndex = 0;
                MultiTapInput.commitTimer = 0;
                return MultiTapInput.state;
            }
            // Deleting also throws away any cycling letter. For example, confirmed "A" with
            // pending "Ab" leaves both as "A".
            MultiTapInput.confirmedText = MultiTapInput.pendingText = MultiTapInput.pendingText.substring(0, MultiTapInput.pendingText.length() - 1);
            dropPending();
        }
        GameCanvas.advanceAnim(GameCanvas.iconSheet, iconAnim, true);
        // Masks 4 to 512 select keyChars rows 2 to 9. A later check wins when several are down,
        // and rows 0 and 1 are never selected here.
        int keyIndex = -1;
        if (state == 0) {
            if (isKeyDown(4)) {
                keyIndex = 2;
            }
            if (isKeyDown(8)) {
                keyIndex = 3;
            }
            if (isKeyDown(16)) {
                keyIndex = 4;
            }
            if (isKeyDown(32)) {
                keyIndex = 5;
            }
            if (isKeyDown(64)) {
                keyIndex = 6;
            }
            if (isKeyDown(128)) {
                keyIndex = 7;
            }
            if (isKeyDown(256)) {
                keyIndex = 8;
            }
            if (isKeyDown(512)) {
                keyIndex = 9;
            }
            if (keyIndex >= 0) {
                // A repeat press of the same key wraps around its row. On key 7, {P,Q,R,S},
                // charIndex 3 becomes (3+1)%4=0, giving P. A different key first commits the
                // pending letter.
                if (keyIndex == MultiTapInput.lastKey) {
                    MultiTapInput.charIndex = (MultiTapInput.charIndex + 1) % MultiTapInput.keyChars[MultiTapInput.lastKey].length;
                }
                else {
                    commitLetter();
                    MultiTapInput.charIndex = 0;
                }
                MultiTapInput.lastKey = keyIndex;
                char shown = MultiTapInput.keyChars[MultiTapInput.lastKey][MultiTapInput.charIndex];
                // The entry is capped at 5 letters, so at the cap the pending text stays
                // unchanged. The first letter stays uppercase and later ones are lowercased.
                // Pressing 2 then 3 gives confirmed "A" and pending "Ad".
                if (MultiTapInput.confirmedText.length() < 5) {
                    if (MultiTapInput.confirmedText.length() != 0) {
                        shown = Character.toLowerCase(shown);
                    }
                    MultiTapInput.commitTimer = 20;
                    MultiTapInput.pendingText = MultiTapInput.confirmedText + shown;
                }
            }
            else if (MultiTapInput.commitTimer > 0 && (--MultiTapInput.commitTimer == 0 || isKeyDown(8192))) {
                commitLetter();
            }
        }
        else if (state == 1 && (isKeyDown(8256) || isKeyDown(4112))) {
            MultiTapInput.secondAvatar = !MultiTapInput.secondAvatar;
        }
        // Steps back one stage. Stage 0 is not handled here because mask 262144 is handled above.
        if (isKeyDown(16384) || isKeyDown(262144)) {
            if (state == 1) {
                MultiTapInput.state = 0;
            }
            else if (state == 2) {
                MultiTapInput.state = 1;
            }
        }
        if (isKeyDown(32768)) {
            // Leaving stage 0 needs at least one non-space character. The pending letter is
            // committed first so that it is not lost.
            if (pendingText.trim().length() >= 1 && state == 0) {
                commitLetter();
                MultiTapInput.state = 1;
            }
            else if (state == 1) {
                MultiTapInput.state = 2;
            }
        }
        // The stage tests run in sequence against the updated state. One call can therefore pass
        // more than one stage if several masks report down.
        if ((isKeyDown(131072) && pendingText.trim().length() >= 1) || (isKeyDown(196640) && state == 1) || (isKeyDown(196640) && state == 2)) {
            if (state == 0) {
                MultiTapInput.state = 1;
                commitLetter();
            }
            else if (state == 1) {
                MultiTapInput.state = 2;
            }
            else if (state == 2) {
                MultiTapInput.state = 3;
                return 3;
            }
        }
        return MultiTapInput.state;
    }
    
    /**
     * Draws label image 55 and two captions, each centred horizontally at x 87, using the MIDP
     * HCENTER|TOP anchor (17).
     */
    static void drawCaptions() {
        drawLabelImage(55);
        textFont.setPalette(9);
        textFont.drawString(GameCanvas.screenGraphics, GameCanvas.labels[56], 87, 32, 17);
        textFont.drawString(GameCanvas.screenGraphics, GameCanvas.labels[57], 87, 65, 17);
    }
    
    static void drawEntry() {
        // Each panel is highlighted only in its own stage.
        drawPanel(GameCanvas.screenGraphics, 43, 44, 90, state == 0, true);
        drawBorderedPanel(GameCanvas.screenGraphics, 58, 82, 60, 50, (state == 1) ? 0 : 1);
        // Centres a frame on a 176-pixel width. A 40-pixel frame gives x = (176-40)/2 = 68.
        final int buttonX = (176 - GameCanvas.iconSheet.getFrameWidth(60)) / 2;
        final int iconX = (176 - GameCanvas.iconSheet.getFrameWidth(63)) / 2;
        final int iconY = 142 + GameCanvas.iconSheet.getFrameHeight(63) / 2;
        if (state != 2) {
            GameCanvas.iconSheet.paintFrame(GameCanvas.screenGraphics, 60, buttonX, 142, 0);
            GameCanvas.iconSheet.paintFrame(GameCanvas.screenGraphics, 63, iconX, iconY, 0);
        }
        else {
            GameCanvas.iconSheet.paintFrame(GameCanvas.screenGraphics, 61, buttonX, 142, 0);
            drawAnim(GameCanvas.screenGraphics, GameCanvas.iconSheet, iconAnim, iconX, iconY, 0);
        }
        GameCanvas.textFont.setPalette(0);
        // While typing, the width includes the cycling letter so that the whole string is centred
        // on x 86. SpriteSheet.lastWidth holds the width from the latest measure call. A width of
        // 30 gives left 71 and right 101.
        if (MultiTapInput.state == 0) {
            GameCanvas.textFont.measure(MultiTapInput.pendingText);
        }
        else {
            GameCanvas.textFont.measure(MultiTapInput.confirmedText);
        }
        final int textWidth = SpriteSheet.lastWidth;
        final int textLeft = 86 - textWidth / 2;
        final int textRight = 86 + textWidth / 2;
        // Only the committed text is drawn here with a LEFT|TOP anchor (20). The cycling letter is
        // drawn separately.
        GameCanvas.textFont.drawString(GameCanvas.screenGraphics, MultiTapInput.confirmedText, textLeft, 46, 20);
        if (MultiTapInput.state == 0) {
            // The cursor blinks on even frames and only while there is room for another letter.
            boolean showCursor = MultiTapInput.frameCounter2 % 2 == 0 && MultiTapInput.confirmedText.length() < 5;
            String cursorText;
            int screenX;
            // With nothing pending, the dash cursor sits one dash-width past the right edge of the
            // text.
            if (MultiTapInput.commitTimer == 0) {
                cursorText = "-";
                GameCanvas.textFont.measure("-");
                screenX = textRight + SpriteSheet.lastWidth;
            }
            else {
                // The pending letter is the last character of pendingText, right-anchored at
                // textRight. Its highlight is shown every frame rather than blinking.
                cursorText = MultiTapInput.pendingText.substring(MultiTapInput.pendingText.length() - 1);
                screenX = textRight;
                if (MultiTapInput.confirmedText.length() < 5) {
                    showCursor = true;
                }
            }
            if (showCursor) {
                // Identity check: only the literal marks the empty cursor slot
                if (cursorText == "-") {
                    // Draws the empty slot as a 5-pixel vertical line.
                    GameCanvas.screenGraphics.setColor(0);
                    GameCanvas.screenGraphics.drawLine(screenX, 48, screenX, 52);
                }
                else {
                    GameCanvas.textFont.measure(cursorText);
                    final int letterWidth = SpriteSheet.lastWidth;
                    // The box spans screenX-letterWidth+1 to screenX, so it sits exactly behind
                    // the right-anchored letter.
                    GameCanvas.screenGraphics.setColor(14991961);
                    GameCanvas.screenGraphics.fillRect(screenX - letterWidth + 1, 47, letterWidth, 7);
                }
            }
            if (cursorText != "-") {
                // Anchor 24 is RIGHT|TOP, so the letter ends at screenX.
                GameCanvas.textFont.drawString(GameCanvas.screenGraphics, cursorText, screenX, 46, 24);
            }
            // The arrows are the same in both cases. Only the labels change once some non-space
            // text exists.
            if (pendingText.trim().length() >= 1) {
                GameCanvas.frameSprites.paintFrame(GameCanvas.screenGraphics, 15, 30 + arrowOffset, 44, 0);
                GameCanvas.frameSprites.paintFrame(GameCanvas.screenGraphics, 14, 140 - arrowOffset, 44, 0);
                GameCanvas.drawLabels(46, 121);
            }
            else {
                GameCanvas.frameSprites.paintFrame(GameCanvas.screenGraphics, 15, 30 + arrowOffset, 44, 0);
                GameCanvas.frameSprites.paintFrame(GameCanvas.screenGraphics, 14, 140 - arrowOffset, 44, 0);
                GameCanvas.drawLabels(-1, 45);
            }
        }
        else if (state == 1) {
            // In stage 1 the arrows sit at y 97 and bounce in the opposite sense to stage 0.
            GameCanvas.frameSprites.paintFrame(GameCanvas.screenGraphics, 15, 131 - arrowOffset, 97, 0);
            GameCanvas.frameSprites.paintFrame(GameCanvas.screenGraphics, 14, 38 + arrowOffset, 97, 0);
            GameCanvas.drawLabels(46, 45);
        }
        else if (state == 2) {
            GameCanvas.drawLabels(46, 45);
        }
        // Each choice paints two iconLayer frames layered at the same spot.
        if (MultiTapInput.secondAvatar) {
            GameCanvas.iconLayer.paintFrame(GameCanvas.screenGraphics, 1, 88, 107, 0);
            GameCanvas.iconLayer.paintFrame(GameCanvas.screenGraphics, 2, 88, 107, 0);
        }
        else {
            GameCanvas.iconLayer.paintFrame(GameCanvas.screenGraphics, 0, 88, 107, 0);
            GameCanvas.iconLayer.paintFrame(GameCanvas.screenGraphics, 3, 88, 107, 0);
        }
        // The bounce advances only on even frames, so the arrows move at half the frame rate.
        if (GameCanvas.frameCounter2 % 2 == 0) {
            if ((arrowOffset += arrowStep) < 1) {
                arrowStep = 1;
            }
            else if (arrowOffset > 2) {
                arrowStep = -1;
            }
        }
    }
    
    private static void dropPending() {
        MultiTapInput.commitTimer = 0;
        MultiTapInput.lastKey = -1;
        MultiTapInput.charIndex = 0;
        MultiTapInput.pendingText = MultiTapInput.confirmedText;
    }
    
    private static void commitLetter() {
        MultiTapInput.confirmedText = MultiTapInput.pendingText;
        dropPending();
    }
    
    static {
        MultiTapInput.charIndex = 0;
        MultiTapInput.commitTimer = 0;
        MultiTapInput.keyChars = new char[][] { { ' ' }, { '.', ',', '-' }, { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' }, { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' } };
        MultiTapInput.iconAnim = GameCanvas.createFourBytes();
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * The high-score table: the five best won shows, best first, kept in record 3 of SaveData. Its screen is
 * main state 18 (from the main menu) and 20 (after a show); 19 is the same screen, though nothing enters it.
 */
final class ScreenRefs {

    /** /menu entry 6: frame 0 is the screen's backdrop. */
    static SpriteSheet backdrop;

    static String[] names = {"", "", "", "", ""};

    static int[] amounts = new int[5];

    /** The amounts as shown: they count up to amounts[] while the screen is open. */
    static int[] shownAmounts = new int[5];

    /** The row of the score just recorded, or -1. */
    private static int newRow = -1;

    /** Puts a won show in the table if it is among the five best, and saves the table. */
    static void recordScore(String name, int amount) {
        // Starts below the table and moves up while the amount beats the row above. A tie stays
        // below the older score. With amounts {900, 500, 300, 200, 100}, 400 lands in row 2.
        int row = 5;
        while (row > 0 && amount > amounts[row - 1]) {
            row--;
        }
        // Row 5 means the amount beats none of the five: the table is left unchanged and nothing
        // is saved.
        if (row == 5) {
            return;
        }
        // Shifts rows down from the new row; the old row 4 drops off.
        for (int below = 4; below > row; below--) {
            names[below] = names[below - 1];
            amounts[below] = amounts[below - 1];
        }
        names[row] = name;
        amounts[row] = amount;
        newRow = row;
        SaveData.saveOrLoad(true, 3);
    }

    static void resetScreen() {
        for (int row = 0; row < 5; row++) {
            shownAmounts[row] = 0;
        }
    }

    /** Counts the amounts up; OK or back leaves: to the main menu, or after a won career level to its result screen. */
    static void update() {
        for (int row = 0; row < 5; row++) {
            // Moves a quarter of the remaining gap, rounded up. A gap of 100 gains 25 and a gap of
            // 1 gains 1, so the count lands exactly on the amount.
            shownAmounts[row] += (amounts[row] - shownAmounts[row] + 3) / 4;
        }
        if (GameCanvas.isKeyDown(196640) || GameCanvas.isKeyDown(262144)) {
            // State 20 is the screen entered after a show; only then is the highlight cleared and
            // the show's resources unloaded.
            boolean afterShow = GameCanvas.stateStack[GameCanvas.stackTop] == 20;
            int next = 5;
            if (afterShow) {
                newRow = -1;
                GameCanvas.unloadResources();
                if (GameCanvas.bonusWon && GameCanvas.finished) {
                    // A won career level goes to 16 when currentProgress is 10, otherwise to 13.
                    next = GameCanvas.currentProgress == 10 ? 16 : 13;
                }
            }
            GameCanvas.clearKeys();
            // The old state is sent event 3 before the stack top is replaced and the new state
            // gets event 0.
            GameCanvas.handleState(GameCanvas.stateStack[GameCanvas.stackTop], 3);
            GameCanvas.stateStack[GameCanvas.stackTop] = next;
            GameCanvas.handleState(next, 0);
            if (afterShow && next == 5) {
                GameCanvas.playSound(0);
            }
        }
    }

    static void paint() {
        Graphics g = GameCanvas.screenGraphics;
        SpriteSheet font = GameCanvas.textFont;
        // While transitionFrames is positive, the backdrop is redrawn into the back buffer.
        // screenGraphics points there so that drawLabels draws into it too, then it is put back.
        if (GameCanvas.transitionFrames > 0) {
            GameCanvas.screenGraphics = GameCanvas.backBuffer;
            backdrop.paintFrame(GameCanvas.backBuffer, 0, 88, 104, 0);
            GameCanvas.drawFramePanel(GameCanvas.backBuffer, 4, 10, 168, 168, 0);
            font.setPalette(3);
            font.drawString(GameCanvas.backBuffer, GameCanvas.labels[6], 88, 28, 3);
            GameCanvas.drawLabels(46, -1);
            GameCanvas.screenGraphics = g;
        }
        g.drawImage(GameCanvas.background, 0, 0, 0);
        // Counts down on every frame, so it goes below zero once the transition ends.
        GameCanvas.transitionFrames--;
        for (int row = 0; row < 5; row++) {
            int y = 56 + row * 26;
            font.setPalette(row == newRow ? 6 : 1);
            font.drawString(g, new StringBuffer().append(row + 1).append(". ").append(names[row]).toString(), 14, y, 6);
            font.drawString(g, GameCanvas.formatMoney(shownAmounts[row], true), 162, y, 10);
        }
    }
}

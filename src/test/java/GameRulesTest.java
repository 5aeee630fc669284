/*
 * Drives the running MIDlet through the Game harness to check rules that depend on live state: all
 * four Split or Steal outcomes, a finished ball reveal, the Bluff prompt on the back buffer,
 * multi-tap name entry, the resource readers on short or missing files, and saves read back after
 * a restart. Each test starts its own game and keeps it in the shared field, so end() closes it
 * even when an assertion fails. Fields and methods are reached by class and member name through
 * get, set and call.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.junit.After;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/** Rules that need the running MIDlet: Split or Steal, multi-tap, the resource readers, saves across a restart. */
public class GameRulesTest {
    /**
     * The game of the current test; assigned before anything else is done, so end() can close it.
     */
    private Game game;

    @After
    public void end() throws Exception {
        // A test can fail before Game.start returns, and closing a null game would throw and hide
        // that failure.
        if (game != null) {
            game.close();
        }
    }

    /**
     * Starts a game and enters a quick-game show under the typed name "2"; the career tests pass
     * true to toShow instead.
     */
    private Game show() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        game.toShow(false, "2");
        return game;
    }

    /** Split or Steal, all four ways, on a $10,001 jackpot: the messages, who wins and how much. */
    @Test(timeout = 30000)
    public void splitOrStealOutcomes() throws Exception {
        show();
        // Only a double split shares the jackpot: 10001 / 2 = 5000 in integer division, and the
        // odd dollar is lost.
        Object[][] cases = {
            // you split, opponent splits, message, won, amount
            {true, true, 204, true, 5000},
            {false, true, 208, true, 10001},
            {true, false, 202, false, 10001},
            {false, false, 206, false, 10001},
        };
        for (Object[] c : cases) {
            // The rigged random value fixes the opponent's choice for the row: 50 makes him split,
            // 10 makes him steal.
            game.set("Formation", "random", new Game.Rigged((Boolean) c[1] ? 50 : 10));
            game.set("GameCanvas", "currentPayout", 10001);
            // The four rows run in one game, so each row jumps straight back to state 24, the one
            // JobsTest reaches with playTo(24, ...), and writes 24 into the history slot at
            // historyPos so the recorded state agrees.
            int[] stack = (int[]) game.get("GameCanvas", "historyIds");
            game.call("GameCanvas", "setState", game.inner(), 3);
            stack[game.num("historyPos")] = 24;
            game.call("GameCanvas", "setState", 24, 0);
            // The first FIRE opens the choice between the two balls.
            game.press(Game.FIRE);
            // chooseFirst is true when split is highlighted; one RIGHT moves to the other ball
            // when that is not the wanted one.
            if ((Boolean) game.get("GameCanvas", "chooseFirst") != (Boolean) c[0]) {
                game.press(Game.RIGHT);
            }
            game.press(Game.FIRE);
            String what = "you " + (c[0] == Boolean.TRUE ? "split" : "steal") + ", opponent " + (c[1] == Boolean.TRUE ? "splits" : "steals");
            assertEquals(what, c[2], game.num("messageId"));
            assertEquals(what, c[3], game.get("GameCanvas", "won"));
            assertEquals(what, c[4], game.num("firstAmount"));
        }
    }

    /** A turned ball stays turned: every ball that advances the shared reveal cursor after its end sees it finished. */
    @Test(timeout = 30000)
    public void aFinishedRevealStaysFinished() throws Exception {
        show();
        Object balls = game.get("GameCanvas", "ballSprites");
        for (int anim : new int[] {0, 9}) {
            // Each animation gets a fresh 4-byte cursor, so the first run's finished flag cannot
            // carry into the second.
            byte[] cursor = new byte[4];
            game.call("GameCanvas", "setAnim", cursor, anim);
            // Forty steps run the reveal past its end; the three extra steps below then act as
            // three balls sharing the cursor.
            for (int call = 0; call < 40; call++) {
                game.call("GameCanvas", "advanceAnim", balls, cursor, false);
            }
            for (int ball = 0; ball < 3; ball++) {
                game.call("GameCanvas", "advanceAnim", balls, cursor, false);
                assertTrue("anim " + anim + ", ball " + ball, (Boolean) game.call("GameCanvas", "isFlagSet", cursor));
            }
        }
    }

    /** Choosing Bluff: the prompt above the list of values is drawn on the back buffer too, so it stays shown. */
    @Test(timeout = 30000)
    public void theBluffPromptStaysShown() throws Exception {
        // State 13 is round one's ball screen; FIRE, RIGHT and FIRE pick Bluff, and 20 frames let
        // it draw.
        show().playTo(13, 40);
        game.press(Game.FIRE, Game.RIGHT, Game.FIRE);
        game.frames(20);
        int[] header = new int[156 * 38];
        ((javax.microedition.lcdui.Image) game.get("GameCanvas", "background")).getRGB(header, 0, 156, 10, 18, 156, 38);
        int prompt = 0;
        for (int pixel : header) {
            // The mask drops the alpha byte, so only the colour is compared; more than 50 matches
            // means the prompt is there.
            prompt += (pixel & 0xFFFFFF) == 0xD46A00 ? 1 : 0;
        }
        assertTrue("prompt pixels: " + prompt, prompt > 50);
    }

    private String typed() {
        return (String) game.get("MultiTapInput", "pendingText");
    }

    /** Multi-tap: repeats cycle (and wrap), a pause or RIGHT or another key commits, 5 letters at most, RSK deletes. */
    @Test(timeout = 30000)
    public void multiTapSpellsTheName() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        game.selectRow(3);
        // Row 3 is the quick game; outer state 6 is name entry.
        game.until("name entry", () -> game.outer() == 6, 5);
        // Three taps on key 2 step through its letters to C.
        game.press('2', '2', '2');
        assertEquals("C", typed());
        assertEquals("not yet committed", "", game.get("MultiTapInput", "confirmedText"));
        // Twenty-one frames without a key are pause enough to commit the pending letter.
        game.frames(21);
        assertEquals("committed after a pause", "C", game.get("MultiTapInput", "confirmedText"));
        // After the first letter, key 2 starts a lower-case a; key 3 commits it and starts d.
        game.press('2', '3');
        assertEquals("the first letter upper case, then lower case", "Cad", typed());
        assertEquals("another key commits", "Ca", game.get("MultiTapInput", "confirmedText"));
        // Five taps on the four-letter key 7 wrap back round to p.
        game.press('7', '7', '7', '7', '7');
        assertEquals("PQRS wraps", "Cadp", typed());
        // RIGHT commits p, 9 starts w, RIGHT commits w; the 4s would make a sixth letter and are
        // ignored.
        game.press(Game.RIGHT, '9', Game.RIGHT, '4', '4');
        assertEquals("5 letters at most", "Cadpw", typed());
        game.press(Game.RSK);
        assertEquals("Cadp", typed());
        // RSK removes only the pending t; the committed letters stay.
        game.press('8', Game.RSK);
        assertEquals("RSK deletes the letter being typed", "Cadp", typed());
        game.press(Game.DOWN, Game.FIRE, Game.FIRE);
        game.until("contestants", () -> game.outer() == 8, 200);
        assertEquals("Cadp", Game.read(game.player(3), "name"));
    }

    /** A cut-short or missing string file or library: no crash, what is there is read, a missing library is reported. */
    @Test(timeout = 30000)
    public void readersOnShortOrMissingFiles() throws Exception {
        game = Game.start();
        byte[] strings = {3, 0, 2, 0, 'H', 'i', 3, 0, (byte) 0xC2, (byte) 0xA3, '5'};
        byte[] library = {3, 0, 0, 0, 0, 0, 3, 0, 0, 0, 7, 0, 0, 0, 1, 2, 3, 4, 5};
        // A null parent means only this override answers; any other name returns null, which the
        // readers see as a missing file.
        ClassLoader files = new ClassLoader(null) {
            @Override
            public InputStream getResourceAsStream(String name) {
                // Names are matched without the leading slash, so the data comes back only if the
                // readers drop it from "/short.s" and "/short".
                return name.equals("short.s") ? new ByteArrayInputStream(strings)
                        : name.equals("short") ? new ByteArrayInputStream(library) : null;
            }
        };
        ClassLoader resources = MIDletResourceLoader.classLoader;
        // The loader is static and shared, so the finally block restores it for later tests even
        // when an assertion fails.
        MIDletResourceLoader.classLoader = files;
        try {
            // The cut-short file still yields an entry, empty, where its data runs out.
            assertArrayEquals(new String[] {"Hi", "\u00a35", ""}, (String[]) game.call("GameCanvas", "readStrings", "/short.s"));
            assertNull(game.call("GameCanvas", "readStrings", "/missing.s"));
            game.call("GameCanvas", "loadLibrary", "/short");
            assertArrayEquals("the whole first entry", new byte[] {1, 2, 3}, (byte[]) game.call("GameCanvas", "readEntry", 0, null));
            game.call("GameCanvas", "loadLibrary", "/missing");
            assertNull(game.call("GameCanvas", "readEntry", 0, null));
            assertTrue("reported: " + game.get("GloftGOBA", "errorText"), ((String) game.get("GloftGOBA", "errorText")).contains("/missing"));
        } finally {
            MIDletResourceLoader.classLoader = resources;
        }
    }

    /** A career level won (cheat) and its high score, saved, are there again after the phone restarts the game. */
    @Test(timeout = 30000)
    public void savesAreReadBackAfterARestart() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        game.toShow(true, "2R66R66");
        // The # 2 3 7 9 cheat wins the level at once and lands on result state 25.
        game.press(Game.HASH, '2', '3', '7', '9');
        game.until("result", () -> game.inner() == 25, 5);
        int won = game.num("firstAmount");
        game.pressUntil("high scores", Game.FIRE, () -> game.outer() == 20, 10);
        game.press(Game.FIRE);
        assertEquals("level passed", 13, game.outer());
        // The first game is closed before the second one starts, so its saves must already be
        // stored.
        game.close();

        game = Game.start(false);
        game.toMainMenu(false);
        // One career level was passed, so bestProgress is 1; the list opens on menuSelection 1,
        // which is level 2.
        assertEquals(1, game.num("bestProgress"));
        assertEquals("Ann", ((String[]) game.get("ScreenRefs", "names"))[0]);
        assertEquals(won, ((int[]) game.get("ScreenRefs", "amounts"))[0]);
        game.selectRow(2);
        game.typeName("2");
        game.until("level list", () -> game.outer() == 12, 5);
        assertEquals("opens on level 2", 1, game.num("menuSelection"));
    }
}

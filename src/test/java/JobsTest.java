import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/** One test per job a player can do, played with keys through the MIDlet. */
public class JobsTest {
    private Game game;

    /**
     * Runs even when an assertion fails, so a MIDlet still running from one test never carries
     * into the next.
     */
    @After
    public void end() throws Exception {
        // The field stays null when Game.start() threw, and there is nothing to close then.
        if (game != null) {
            game.close();
        }
    }

    /**
     * Every test that begins at the main menu sets the field here, so end() can close it. The flag
     * picks the sound prompt's answer: soundOnAndOff passes true and expects sound on.
     */
    private Game mainMenu() throws Exception {
        game = Game.start();
        game.toMainMenu(false);
        return game;
    }

    /**
     * The canvas's text table, read by index; entries 17, 22 and 29 are checked below.
     */
    private String[] labels() {
        return (String[]) game.get("GameCanvas", "labels");
    }

    /** Loading, splash, sound prompt and title screen lead to the main menu with its first row selected. */
    @Test(timeout = 30000)
    public void startReachesMainMenu() throws Exception {
        game = Game.start();
        // A limit of 200 is given only where the game loads (start, contestants); plain screen
        // changes get 5.
        game.until("splash", () -> game.outer() == 2, 200);
        assertEquals("the splash text", "Golden Balls: the game of trust, bluff and big money.", labels()[17]);
        game.toMainMenu(false);
        assertEquals(1, game.menu());
        assertEquals("career row first", 2, game.row());
        assertNull("no library failed to load", game.get("GloftGOBA", "errorText"));
    }

    /** The sound prompt's Yes turns sound on; Options > Sound turns it off again and back to the menu. */
    @Test(timeout = 30000)
    public void soundOnAndOff() throws Exception {
        game = Game.start();
        game.toMainMenu(true);
        assertEquals(true, game.get("GameCanvas", "soundEnabled"));
        // selectRow takes a row's id as row() reports it (career is 2, options 7), not its
        // position on screen.
        game.selectRow(7);
        assertEquals("options", 2, game.menu());
        game.selectRow(13);
        assertEquals(false, game.get("GameCanvas", "soundEnabled"));
        game.selectRow(12);
        assertEquals("back in the main menu", 1, game.menu());
    }

    /** Career: name, level list, loading; the level's own three contestants; the show starts. */
    @Test(timeout = 30000)
    public void careerGameStarts() throws Exception {
        mainMenu().selectRow(2);
        game.until("name entry", () -> game.outer() == 6, 5);
        game.typeName("2");
        game.until("level list", () -> game.outer() == 12, 5);
        game.press(Game.FIRE);
        game.until("contestants", () -> game.outer() == 8, 200);
        // The career path sets bonusWon and the quick game leaves it false, so this flag tells the
        // two apart.
        assertEquals(true, game.get("GameCanvas", "bonusWon"));
        for (int slot = 0; slot < 3; slot++) {
            // The expected id comes from the game's own level table, lookupStringInt(level, slot),
            // so the check follows whatever the data defines for level 0.
            assertEquals("level 1 contestant " + slot, game.call("GameCanvas", "lookupStringInt", 0, slot),
                    Game.read(game.player(slot), "characterId"));
        }
        game.press(Game.FIRE);
        game.until("show", () -> game.outer() == 9 && game.inner() == 2, 5);
    }

    /** Quick game: three distinct random contestants, not all from one half of the 16; the show starts. */
    @Test(timeout = 30000)
    public void quickGameStarts() throws Exception {
        mainMenu().selectRow(3);
        game.until("name entry", () -> game.outer() == 6, 5);
        game.typeName("2");
        game.until("contestants", () -> game.outer() == 8, 200);
        assertEquals(false, game.get("GameCanvas", "bonusWon"));
        int[] ids = new int[3];
        for (int slot = 0; slot < 3; slot++) {
            ids[slot] = (Integer) Game.read(game.player(slot), "characterId");
            // Ids index the 16 characters; id / 8 gives the half, 0 for ids 0 to 7 and 1 for ids 8
            // to 15.
            assertTrue(ids[slot] >= 0 && ids[slot] < 16);
        }
        assertTrue("distinct " + Arrays.toString(ids), ids[0] != ids[1] && ids[1] != ids[2] && ids[0] != ids[2]);
        assertFalse("not all from one half " + Arrays.toString(ids), ids[0] / 8 == ids[1] / 8 && ids[1] / 8 == ids[2] / 8);
        game.press(Game.FIRE);
        game.until("show", () -> game.outer() == 9, 5);
    }

    /** Multi-tap name entry becomes your name in the show; RSK on an empty name goes back to the menu. */
    @Test(timeout = 30000)
    public void nameEntry() throws Exception {
        mainMenu().selectRow(3);
        game.until("name entry", () -> game.outer() == 6, 5);
        // RSK with nothing typed leaves name entry, so quick game has to be chosen again.
        game.press(Game.RSK);
        assertEquals("RSK with no name: main menu", 5, game.outer());
        game.selectRow(3);
        game.until("name entry", () -> game.outer() == 6, 5);
        game.typeName("2R66R66");
        game.until("contestants", () -> game.outer() == 8, 200);
        // Seat 3 is yours: the other tests read your balls and your vote at index 3.
        assertEquals("Ann", Game.read(game.player(3), "name"));
    }

    /** The level list opens on the furthest unlocked level, goes no further, and starts the chosen one. */
    @Test(timeout = 30000)
    public void levelChoice() throws Exception {
        game = Game.start();
        game.until("loading", () -> game.outer() == 1, 5);
        // The progress is set while still loading and stored before the menu, so the level list
        // finds it already saved.
        game.set("GameCanvas", "bestProgress", 2);
        game.call("SaveData", "saveOrLoad", true, 1);
        game.toMainMenu(false);
        game.selectRow(2);
        game.typeName("2");
        game.until("level list", () -> game.outer() == 12, 5);
        // Both values are zero-based: bestProgress 2 is level 3.
        assertEquals("opens on level 3", 2, game.num("menuSelection"));
        game.press(Game.DOWN);
        // DOWN past the furthest unlocked level wraps to the first, so a locked level can never be
        // selected.
        assertEquals("level 4 is locked: wraps to level 1", 0, game.num("menuSelection"));
        game.press(Game.DOWN);
        game.press(Game.FIRE);
        game.until("contestants", () -> game.outer() == 8, 200);
        assertEquals(1, game.num("currentProgress"));
        assertEquals("level 2's first contestant", game.call("GameCanvas", "lookupStringInt", 1, 0),
                Game.read(game.player(0), "characterId"));
    }

    /** The contestants' cards: names (not yours, not twice) and their occupations; OK starts the show. */
    @Test(timeout = 30000)
    public void meetTheContestants() throws Exception {
        mainMenu().toShow(false, "2");
        String[] hints = (String[]) game.get("GameCanvas", "hints");
        for (int slot = 0; slot < 3; slot++) {
            Object p = game.player(slot);
            String name = (String) Game.read(p, "name");
            // Typing "2" gives your name "A", which no opponent may share.
            assertTrue("a name", name.length() > 0 && !name.equals("A"));
            // Occupations start at hints[39], one per character id.
            assertEquals("occupation", hints[39 + (Integer) Game.read(p, "characterId")], Game.read(p, "occupation"));
            for (int other = 0; other < slot; other++) {
                assertNotEquals(name, Game.read(game.player(other), "name"));
            }
        }
    }

    /** Round 1 (4 balls each), claims, your vote counts for the player you chose, round 2 (5 balls each). */
    @Test(timeout = 30000)
    public void roundsOneAndTwo() throws Exception {
        mainMenu().toShow(false, "2");
        game.playTo(13, 40);
        int killers = 0;
        for (int p = 0; p < 4; p++) {
            for (byte b : game.balls(p, "roundOneBalls")) {
                // -2 is the killer code here and in RulesTest.
                killers += b == -2 ? 1 : 0;
            }
        }
        assertEquals("4 killers among the 16 balls", 4, killers);
        game.playTo(17, 20);
        byte[] mine = game.balls(3, "roundOneBalls"), claimed = game.balls(3, "roundOneClaims");
        // Only slots 0 and 3 are compared: they are the hidden balls. Slots 1 and 2 are the front
        // row, which is always claimed as it is.
        assertTrue("told the truth", mine[0] == claimed[0] && mine[3] == claimed[3]);
        int out = ((byte[]) game.get("Formation", "activeOrder"))[2];
        game.voteOff(out);
        // Votes are stored by voter, so index 3 is yours.
        assertEquals("your vote", out, ((int[]) game.get("Formation", "roundOneVotes"))[3]);
        assertFalse("player " + out + " is out", game.inGame(out));
        game.playTo(13, 60);
        assertEquals("round 2", 2, game.num("difficulty"));
        for (int p = 0; p < 4; p++) {
            if (p != out) {
                for (byte b : game.balls(p, "roundTwoBalls")) {
                    // A round-two slot holds either a cash code (0 or more) or the killer (-2);
                    // any other value would be a ball left undealt.
                    assertTrue("player " + p + " holds 5 balls", b >= 0 || b == -2);
                }
            }
        }
        game.playTo(17, 20);
        byte[] order = (byte[]) game.get("Formation", "activeOrder");
        // The player already out may still sit in activeOrder, so the first slot that is not him
        // is taken.
        int out2 = order[0] != out ? order[0] : order[1];
        game.voteOff(out2);
        assertFalse("player " + out2 + " is out", game.inGame(out2));
        game.playTo(21, 40);
    }

    /** Voted off: the host speaks, then the "play again?" menu, on Yes; OK starts a new show, which pauses. */
    @Test(timeout = 30000)
    public void votedOffPlayAgain() throws Exception {
        mainMenu().toShow(false, "2");
        game.playTo(17, 60);
        game.voteOff(3);
        assertFalse(game.inGame(3));
        game.pressUntil("your balls revealed", Game.FIRE, () -> game.inner() == 19, 20);
        game.frames(2);
        assertEquals("the host speaks", 19, game.num("lastPage"));
        game.pressUntil("play again menu", Game.FIRE, () -> game.menu() == 10, 20);
        // 50 is the Yes row, also checked in the retry menu.
        assertEquals(50, game.row());
        game.press(Game.FIRE);
        game.until("a new show loading", () -> game.outer() == 7, 5);
        game.until("contestants", () -> game.outer() == 8, 200);
        game.press(Game.FIRE);
        game.playTo(4, 5);
        game.press(Game.RSK);
        game.frames(1);
        assertEquals("the new show pauses", 1, game.inner());
    }

    /** Plays a quick game to Bin or Win, voting out opponents. */
    private void toBinOrWin() throws Exception {
        mainMenu().toShow(false, "2");
        game.playTo(17, 60);
        // Order is read once, before either vote; order[1] is the second opponent voted off.
        byte[] order = (byte[]) game.get("Formation", "activeOrder");
        game.voteOff(order[0]);
        game.playTo(17, 60);
        game.voteOff(order[1]);
        game.playTo(22, 60);
    }

    /** Bin or Win: 11 balls, you and the finalist take turns; 5 balls are won; on to Split or Steal. */
    @Test(timeout = 30000)
    public void binOrWin() throws Exception {
        toBinOrWin();
        byte[] board = (byte[]) game.get("GameCanvas", "cellCodes");
        assertEquals(11, board.length);
        // reelSymbols lists the balls won in turn, -1 while not yet won; slot 4 filled means all
        // five are won.
        game.pressUntil("5 balls won", Game.FIRE, () -> ((byte[]) game.get("GameCanvas", "reelSymbols"))[4] != -1, 400);
        int opened = 0;
        for (boolean[] row : (boolean[][]) game.get("GameCanvas", "cellLocked")) {
            for (boolean cell : row) {
                opened += cell ? 1 : 0;
            }
        }
        // Of the 11 cells, 5 binned and 5 won leave one unopened.
        assertEquals("5 binned and 5 won", 10, opened);
        assertEquals("the jackpot", game.num("currentPayout"), game.num("firstAmount"));
        game.playTo(23, 100);
        assertEquals(4, game.num("difficulty"));
    }

    /** Split or Steal: you steal, the opponent splits (forced): you take the whole jackpot. */
    @Test(timeout = 30000)
    public void splitOrSteal() throws Exception {
        toBinOrWin();
        game.playTo(23, 500);
        // Rigged(50) replaces the show's random source, so the opponent splits every time and
        // message 208 is certain.
        game.set("Formation", "random", new Game.Rigged(50));
        game.playTo(24, 10);
        game.press(Game.FIRE);
        assertEquals("choosing", true, game.get("GameCanvas", "choosing"));
        // RIGHT moves the choice to steal before FIRE confirms it.
        game.press(Game.RIGHT, Game.FIRE);
        assertEquals("you stole, the opponent split", 208, game.num("messageId"));
        game.pressUntil("result", Game.FIRE, () -> game.inner() == 25, 10);
        assertEquals(game.num("currentPayout"), game.num("firstAmount"));
        assertEquals(true, game.get("GameCanvas", "won"));
    }

    /** Results after a win (cheat): the winnings count up, then the high-score table, then the menu. */
    @Test(timeout = 30000)
    public void results() throws Exception {
        mainMenu().toShow(false, "2R66R66");
        // # 2 3 7 9 ends the show as a win, which the results screen needs.
        game.press(Game.HASH, '2', '3', '7', '9');
        game.until("result", () -> game.inner() == 25, 5);
        int won = game.num("firstAmount");
        game.pressUntil("results screen", Game.FIRE, () -> (Boolean) game.get("GameCanvas", "revealMode"), 5);
        // Lets the winnings count up before moving on.
        game.frames(60);
        game.pressUntil("high scores", Game.FIRE, () -> game.outer() == 20, 5);
        // The table counts up too; shownAmounts is only read after these frames.
        game.frames(40);
        assertEquals("Ann", ((String[]) game.get("ScreenRefs", "names"))[0]);
        assertEquals(won, ((int[]) game.get("ScreenRefs", "shownAmounts"))[0]);
        game.press(Game.FIRE);
        assertEquals(5, game.outer());
    }

    /** A lost career level (cheat) offers a retry; Yes replays the same level. */
    @Test(timeout = 30000)
    public void retryCareerLevel() throws Exception {
        mainMenu().toShow(true, "2");
        // Career mode (true), so losing at once offers the retry menu.
        game.press(Game.HASH, '3', '3', '7', '9');
        game.until("result", () -> game.inner() == 25, 5);
        game.pressUntil("retry menu", Game.FIRE, () -> game.outer() == 14, 5);
        assertEquals(7, game.menu());
        assertEquals("Yes selected", 50, game.row());
        game.press(Game.FIRE);
        game.until("contestants", () -> game.outer() == 8, 200);
        assertEquals(0, game.num("currentProgress"));
    }

    /** RSK pauses the show; Resume returns to it; Main menu > Yes leaves it. */
    @Test(timeout = 30000)
    public void pauseMenu() throws Exception {
        mainMenu().toShow(false, "2");
        game.playTo(4, 5);
        game.press(Game.RSK);
        game.frames(1);
        assertEquals("paused", 1, game.inner());
        assertEquals(3, game.menu());
        game.press(Game.FIRE);
        assertEquals("resumed", 4, game.inner());
        game.press(Game.RSK);
        game.frames(1);
        game.selectRow(27);
        assertEquals(4, game.menu());
        game.press(Game.DOWN, Game.FIRE);
        assertEquals("main menu", 5, game.outer());
        assertEquals(1, game.menu());
    }

    /** Help pages turn with RIGHT and LEFT (wrapping); RSK goes back to the main menu. */
    @Test(timeout = 30000)
    public void help() throws Exception {
        mainMenu().selectRow(4);
        assertEquals(11, game.outer());
        String[] pages = (String[]) game.get("GameCanvas", "pages");
        // Help is one label split on "}", one page per piece.
        assertEquals(labels()[22].split("}").length, pages.length);
        game.press(Game.RIGHT);
        assertEquals(1, game.num("pageIndex"));
        game.press(Game.LEFT, Game.LEFT);
        // From page 1, two LEFT presses pass page 0 and wrap to the last page.
        assertEquals("wraps", pages.length - 1, game.num("pageIndex"));
        game.press(Game.RSK);
        assertEquals(5, game.outer());
        assertEquals(1, game.menu());
    }

    /** About shows the MIDlet version in place of ##*; RSK goes back. */
    @Test(timeout = 30000)
    public void about() throws Exception {
        mainMenu().selectRow(8);
        assertEquals(10, game.outer());
        game.frames(1);
        String first = ((String[]) game.get("GameCanvas", "pages"))[0];
        assertEquals("Golden Balls v1.0.0", first);
        game.press(Game.RSK);
        assertEquals(5, game.outer());
    }

    /** The high-score table from the main menu counts up to the saved scores; OK goes back. */
    @Test(timeout = 30000)
    public void highScores() throws Exception {
        mainMenu();
        // Scores are recorded directly, lower one first; the table must still put Bob on top.
        game.call("ScreenRefs", "recordScore", "Ann", 5000);
        game.call("ScreenRefs", "recordScore", "Bob", 9000);
        game.selectRow(6);
        assertEquals(18, game.outer());
        game.frames(30);
        assertEquals("Bob", ((String[]) game.get("ScreenRefs", "names"))[0]);
        // The table always has five rows, with 0 in the unused ones.
        assertArrayEquals(new int[] {9000, 5000, 0, 0, 0}, (int[]) game.get("ScreenRefs", "shownAmounts"));
        game.press(Game.FIRE);
        assertEquals(5, game.outer());
    }

    /** More games: the stand-in page with its prompt; leaving it returns to the menu and clears NEW. */
    @Test(timeout = 30000)
    public void moreGames() throws Exception {
        mainMenu().selectRow(5);
        assertEquals(21, game.outer());
        assertEquals(labels()[29], game.get("Loader", "prompt"));
        game.press(Game.FIRE);
        assertEquals(5, game.outer());
        assertEquals(true, game.get("SaveData", "extraSeen"));
        // Leaving the page stores the seen flag, so record 4 exists afterwards.
        assertEquals(true, game.call("SaveData", "hasRecord", 4));
    }

    /** Options > delete saved data > Yes empties the career and the table. */
    @Test(timeout = 30000)
    public void deleteSaves() throws Exception {
        mainMenu();
        game.set("GameCanvas", "bestProgress", 3);
        game.call("SaveData", "saveOrLoad", true, 1);
        game.call("ScreenRefs", "recordScore", "Ann", 5000);
        game.selectRow(7);
        // 104 is the delete row; it opens confirmation menu 11, where DOWN then FIRE answers Yes,
        // as in exit and pause.
        game.selectRow(104);
        assertEquals(11, game.menu());
        game.press(Game.DOWN, Game.FIRE);
        assertEquals("back in options", 2, game.menu());
        assertEquals(false, game.call("SaveData", "hasRecord", 1));
        assertEquals(false, game.call("SaveData", "hasRecord", 3));
        assertEquals(0, game.num("bestProgress"));
        assertEquals(0, ((int[]) game.get("ScreenRefs", "amounts"))[0]);
    }

    /** Exit > Yes ends the game loop and destroys the MIDlet. */
    @Test(timeout = 30000)
    public void exit() throws Exception {
        mainMenu().press(Game.UP);
        // UP from the first row wraps to the last row, exit (9).
        assertEquals(9, game.row());
        game.press(Game.FIRE);
        assertEquals(5, game.menu());
        game.press(Game.DOWN, Game.FIRE);
        assertEquals(true, game.get("GameCanvas", "exitRequested"));
        Thread loop = game.release();
        // The join is bounded, so a loop that fails to stop fails the test instead of hanging it.
        loop.join(5000);
        assertFalse("the game loop ended", loop.isAlive());
        assertNull("the MIDlet was destroyed", game.get("GloftGOBA", "canvas"));
    }

    /** # 1 3 7 9 in the level list unlocks all levels; # 3 3 7 9 in a show loses it at once. */
    @Test(timeout = 30000)
    public void cheats() throws Exception {
        mainMenu().selectRow(2);
        game.typeName("2");
        game.until("level list", () -> game.outer() == 12, 5);
        game.press(Game.HASH, '1', '3', '7', '9');
        // The cheat unlocks through level index 10. UP from level 1 then wraps to that last
        // unlocked level.
        assertEquals(10, game.num("bestProgress"));
        game.press(Game.UP, Game.FIRE);
        game.until("contestants", () -> game.outer() == 8, 200);
        assertEquals("the last level", 10, game.num("currentProgress"));
        game.press(Game.FIRE);
        game.until("the host's welcome", () -> game.inner() == 2, 5);
        game.press(Game.HASH, '3', '3', '7', '9');
        game.until("result", () -> game.inner() == 25, 5);
        assertEquals(false, game.get("GameCanvas", "won"));
        // 212 marks a show lost by the cheat; 208 in splitOrSteal marks a steal against a split.
        assertEquals(212, game.num("messageId"));
    }
}

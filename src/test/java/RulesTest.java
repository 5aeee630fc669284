/*
 * Checks the show's rules without a running MIDlet: each test sets the game's static state by hand
 * and calls Formation and GameCanvas methods directly. newPlayers resets the four contestants
 * before every test. newShow seeds Formation's random source and runs round one's setup steps in
 * the game's order, and roundTwo marks a player out and deals round two. Random rules are repeated
 * over SHOWS seeds, and every failure message names its seed, so that show can be replayed.
 * Private members are reached with Game.field and Game.call.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Before;
import org.junit.Test;

/**
 * The show's rules (Formation, Bin or Win, texts), called directly on the game's classes. Where a rule is random,
 * it is checked over many seeded shows.
 */
public class RulesTest {
    /**
     * Each seed from 0 to 1999 is one reproducible show.
     */
    private static final int SHOWS = 2000;

    @Before
    public void newPlayers() {
        // All this state is static, so without the reset one test's contestants, round or
        // eliminated player would carry into the next.
        GameCanvas.contestants = new Widget[4];
        for (int p = 0; p < 4; p++) {
            GameCanvas.contestants[p] = new Widget();
            GameCanvas.contestants[p].bluffChance = 50;
            GameCanvas.contestants[p].bluffMargin = 10;
        }
        GameCanvas.difficulty = 1;
        GameCanvas.eliminatedPlayer = 0;
        GameCanvas.activeIndex = 1;
    }

    /** In-game state 0 for a given seed: seats, round 1's 16 balls dealt, claims copied from the balls. */
    private static void newShow(long seed) throws Exception {
        // A seeded Random in the static field makes every draw below repeat exactly for the same
        // seed; set takes null because the field is static.
        Game.field(Formation.class, "random").set(null, new Random(seed));
        // A previous seed's roundTwo left one player out, so every player is put back in.
        for (Widget w : GameCanvas.contestants) {
            w.inGame = true;
        }
        // roundTwo leaves difficulty at 2, so round one is set again before the deal.
        GameCanvas.difficulty = 1;
        Formation.drawTurnOrder();
        Formation.fillAmounts(1);
        Formation.initDeck();
        Formation.initHands();
        Formation.chooseBluffersRoundOne();
        Formation.initPlayers();
        Formation.copyClaimsRoundOne();
    }

    /** Round 2 after player out left: the new deal, claims copied, who bluffs decided. */
    private static void roundTwo(int out) {
        // The player is marked out and recorded before the shuffle, whose new deal must give that
        // player nothing.
        GameCanvas.contestants[out].inGame = false;
        GameCanvas.eliminatedPlayer = out;
        GameCanvas.difficulty = 2;
        Formation.shuffle();
        Formation.copyClaimsRoundTwo();
        Formation.chooseBluffersRoundTwo();
    }

    private static int amount(int code) {
        // Maps a cash ball code to dollars; a killer's -2 must never be passed here, since a
        // negative index throws ArrayIndexOutOfBoundsException.
        return Formation.thresholds[code];
    }

    /** Round 1: 12 distinct cash balls ($75,000 down to $10, four from the top twelve) and 4 killers, 4 per player. */
    @Test
    public void roundOneDraws12CashAnd4KillersAndDeals4Each() throws Exception {
        for (long seed = 0; seed < SHOWS; seed++) {
            newShow(seed);
            List<Integer> amounts = new ArrayList<>();
            int killers = 0, top = 0;
            for (byte code : Formation.codeSlots) {
                if (code == -2) {
                    killers++;
                } else {
                    assertTrue("a cash ball " + code, code >= 0 && code < 65);
                    assertFalse("amounts differ", amounts.contains(amount(code)));
                    amounts.add(amount(code));
                    // Codes below 12 are the twelve top amounts, $10,000 or more.
                    top += code < 12 ? 1 : 0;
                }
            }
            assertEquals("killers, seed " + seed, 4, killers);
            assertEquals("cash balls of $10,000 or more", 4, top);
            byte[] dealt = new byte[16];
            for (int p = 0; p < 4; p++) {
                // Player p's four balls lie at 4 * ((p + 1) % 4) in codeSlots: player 3 at 0 to 3,
                // player 0 at 4 to 7, player 1 at 8 to 11, player 2 at 12 to 15.
                System.arraycopy(GameCanvas.contestants[p].roundOneBalls, 0, dealt, 4 * ((p + 1) % 4), 4);
            }
            assertArrayEquals("the 16 balls, 4 each", Formation.codeSlots, dealt);
        }
    }

    /** Round 2: the survivors' 12 balls, 2 new cash balls (amounts not seen in round 1) and 1 killer, 5 each. */
    @Test
    public void roundTwoDealsTheSurvivorsBallsTwoNewCashAndAKiller() throws Exception {
        for (long seed = 0; seed < SHOWS; seed++) {
            newShow(seed);
            // seed % 3 votes off players 0, 1 and 2 in turn; player 3, you, is never taken out
            // here.
            int out = (int) (seed % 3);
            // The survivors' round one balls are gathered before roundTwo, which overwrites the
            // hands.
            List<Integer> pool = new ArrayList<>();
            for (int p = 0; p < 4; p++) {
                for (byte b : GameCanvas.contestants[p].roundOneBalls) {
                    if (p != out) {
                        pool.add((int) b);
                    }
                }
            }
            // A copy taken before the deal, to show the deal leaves the voted-off player's round
            // two slots as they were.
            byte[] outBalls = GameCanvas.contestants[out].roundTwoBalls.clone();
            roundTwo(out);
            List<Integer> dealt = new ArrayList<>();
            for (int p = 0; p < 4; p++) {
                if (p != out) {
                    for (byte b : GameCanvas.contestants[p].roundTwoBalls) {
                        dealt.add((int) b);
                    }
                }
            }
            assertArrayEquals("nothing for the player voted off", outBalls, GameCanvas.contestants[out].roundTwoBalls);
            for (Integer b : pool) {
                // b is an Integer, so remove(Object) is called and drops one matching value, not
                // the element at index b.
                assertTrue("the survivors' balls are dealt again, seed " + seed, dealt.remove(b));
            }
            // Three survivors hold 5 balls each, 15 in all; removing the 12 old balls leaves 3 new
            // ones.
            assertEquals("3 new balls " + dealt, 3, dealt.size());
            // Integer.valueOf also picks remove(Object), which removes the killer rather than an
            // index.
            assertTrue("one new killer " + dealt, dealt.remove(Integer.valueOf(-2)));
            for (int code : dealt) {
                for (byte old : Formation.codeSlots) {
                    // old < 0 skips round one's killers before amount is used, which a negative
                    // code would make fail.
                    assertTrue("a new amount", old < 0 || amount(old) != amount(code));
                }
            }
            assertNotEquals("two different new balls", dealt.get(0), dealt.get(1));
        }
    }

    /**
     * The opponents' claims: the front row is told as it is; a hidden ball is claimed as itself, as a cash ball or
     * as a killer, never as a ball someone shows; and claiming leaves the balls the player really holds alone.
     */
    @Test
    public void claimsNameBallsNobodyShowsAndLeaveTheRealBallsAlone() throws Exception {
        for (long seed = 0; seed < SHOWS; seed++) {
            newShow(seed);
            for (int round = 1; round <= 2; round++) {
                if (round == 2) {
                    // Round two runs on the same seed with player seed % 3 out.
                    roundTwo((int) (seed % 3));
                }
                byte[][] held = new byte[4][];
                for (int p = 0; p < 4; p++) {
                    // Copies of the hands before planning, so a plan that altered a real ball
                    // would be caught.
                    held[p] = (round == 1 ? GameCanvas.contestants[p].roundOneBalls : GameCanvas.contestants[p].roundTwoBalls).clone();
                }
                for (int slot = 0; slot < 3; slot++) {
                    if (GameCanvas.contestants[Formation.activeOrder[slot]].inGame) {
                        // selectedSlot tells planFirst and planSecond which of the three seats in
                        // activeOrder is being planned.
                        GameCanvas.selectedSlot = slot;
                        if (round == 1) {
                            Formation.planFirst();
                        } else {
                            Formation.planSecond();
                        }
                    }
                }
                for (int p = 0; p < 3; p++) {
                    Widget w = GameCanvas.contestants[p];
                    if (!w.inGame) {
                        continue;
                    }
                    String where = "round " + round + ", player " + p + ", seed " + seed;
                    byte[] balls = round == 1 ? w.roundOneBalls : w.roundTwoBalls, claims = round == 1 ? w.roundOneClaims : w.roundTwoClaims;
                    assertArrayEquals("the balls held, " + where, held[p], balls);
                    for (int b = 0; b < claims.length; b++) {
                        // Balls 1 and 2 are the front row on show and must be claimed exactly as
                        // held.
                        if (b == 1 || b == 2) {
                            assertEquals("front row, " + where, balls[b], claims[b]);
                            continue;
                        }
                        assertTrue("a ball, " + where, claims[b] == -2 || claims[b] >= 0 && claims[b] < 65);
                        for (int q = 0; q < 4; q++) {
                            byte[] shown = round == 1 ? GameCanvas.contestants[q].roundOneBalls : GameCanvas.contestants[q].roundTwoBalls;
                            // Killers are exempt, since more than one killer can be in play; any
                            // cash claim must differ from every other in-game player's front row.
                            assertTrue("not a ball on show, " + where, q == p || !GameCanvas.contestants[q].inGame
                                    || claims[b] < 0 || claims[b] != shown[1] && claims[b] != shown[2]);
                        }
                    }
                }
            }
        }
    }

    /**
     * An opponent weighs his claims against the average of the front rows and of the hidden claims told before his
     * turn (counted twice), whoever spoke last.
     */
    @Test
    public void claimsWeighTheClaimsToldBeforeWhoeverSpoke() throws Exception {
        for (long seed = 0; seed < SHOWS; seed++) {
            for (int round = 1; round <= 2; round++) {
                // Claims are recorded per speaker, 0 or 1, and per player, so the two replays of a
                // seed can be compared.
                byte[][][] told = new byte[2][4][];
                for (int speaker = 0; speaker < 2; speaker++) {
                    newShow(seed);
                    if (round == 2) {
                        roundTwo((int) (seed % 3));
                    }
                    // The same seed is replayed with activeIndex 0 and then 1; the claims must not
                    // depend on it.
                    GameCanvas.activeIndex = (byte) speaker;
                    for (int slot = 0; slot < 3; slot++) {
                        Widget w = GameCanvas.contestants[Formation.activeOrder[slot]];
                        if (w.inGame && w.bluffs) {
                            GameCanvas.selectedSlot = slot;
                            // Computed before planning, because planFirst and planSecond rewrite
                            // this player's own claims.
                            int expected = average(round, slot);
                            if (round == 1) {
                                Formation.planFirst();
                            } else {
                                Formation.planSecond();
                            }
                            assertEquals("the average, round " + round + ", seed " + seed, expected,
                                    Game.field(Formation.class, "averageCost").get(null));
                        }
                    }
                    for (int p = 0; p < 4; p++) {
                        told[speaker][p] = claims(p, round).clone();
                    }
                }
                assertArrayEquals("the same claims whoever spoke, round " + round + ", seed " + seed, told[0], told[1]);
            }
        }
    }

    private static byte[] claims(int player, int round) {
        return round == 1 ? GameCanvas.contestants[player].roundOneClaims : GameCanvas.contestants[player].roundTwoClaims;
    }

    /** The front rows' amounts, and twice the hidden claims of the players before slot's in turn order; then +10%. */
    private static int average(int round, int slot) {
        int before = 0;
        // before becomes this player's position in turnOrder; only players ahead of it have told
        // their hidden claims.
        while (Formation.turnOrder[before] != Formation.activeOrder[slot]) {
            before++;
        }
        long sum = 0;
        int count = 0;
        for (int j = 0; j < 4; j++) {
            if (round == 2 && !GameCanvas.contestants[Formation.turnOrder[j]].inGame) {
                continue;
            }
            byte[] c = claims(Formation.turnOrder[j], round);
            // The k loop passes twice: each front ball counts once, on the pass where b == k,
            // while hidden balls of earlier players count on both passes, so twice. Killers add
            // nothing but still count; in round one an earlier player adds 6 entries, any other 2.
            for (int k = 1; k <= 2; k++) {
                for (int b = 0; b < c.length; b++) {
                    if (b == k || j < before && (b == 0 || b >= 3)) {
                        sum += c[b] >= 0 ? amount(c[b]) : 0;
                        count++;
                    }
                }
            }
        }
        // count is never zero, since each in-game player adds at least 2 front-row entries.
        int average = (int) (sum / count);
        // Adds 10 for each whole hundred: 12,345 gives 12,345 + 10 * 123 = 13,575.
        return average + 10 * (average / 100);
    }

    /**
     * The vote (4 votes in round 1, 3 in round 2, yours last): the player out has more votes than anyone else,
     * ties are broken by moving an opponent's vote, nobody votes for himself or for the player already out, and
     * your vote stays where you cast it.
     */
    @Test
    public void voteOutThePlayerWithMostVotesAndBreakTies() throws Exception {
        for (long seed = 0; seed < SHOWS; seed++) {
            newShow(seed);
            // Every opponent gets his round one claims before the vote.
            for (int slot = 0; slot < 3; slot++) {
                GameCanvas.selectedSlot = slot;
                Formation.planFirst();
            }
            for (int round = 1; round <= 2; round++) {
                if (round == 2) {
                    roundTwo(GameCanvas.eliminatedPlayer);
                }
                // activeIndex holds the player your vote goes to: activeOrder[seed % 3], or the
                // next seat when that player is already out.
                int mine = Formation.activeOrder[(int) (seed % 3)];
                if (!GameCanvas.contestants[mine].inGame) {
                    mine = Formation.activeOrder[(int) ((seed + 1) % 3)];
                }
                GameCanvas.activeIndex = (byte) mine;
                int out = Formation.pickEliminated(round);
                int[] votes = round == 1 ? Formation.roundOneVotes : Formation.roundTwoVotes;
                int[] count = new int[4];
                // The votes array is packed: in round two the out player casts no vote, so pos
                // only moves for voters still in.
                int pos = 0;
                String where = "round " + round + ", seed " + seed + ", votes " + Arrays.toString(votes);
                for (int voter = 0; voter < 4; voter++) {
                    if (round == 2 && voter == GameCanvas.eliminatedPlayer) {
                        continue;
                    }
                    int vote = votes[pos++];
                    assertNotEquals("voter " + voter + " for himself, " + where, voter, vote);
                    assertTrue("a vote for a player in the game, " + where, GameCanvas.contestants[vote].inGame);
                    count[vote]++;
                }
                // Your vote is cast last, so it is the final entry.
                assertEquals("your vote, " + where, mine, votes[pos - 1]);
                for (int p = 0; p < 4; p++) {
                    // The player out needs strictly more votes than each other player.
                    assertTrue("most votes for player " + out + ", " + where, p == out || count[p] < count[out]);
                }
                if (out == 3) {
                    // With you voted out, there is no round two to check.
                    break;
                }
                GameCanvas.eliminatedPlayer = out;
            }
        }
    }

    private static void won(int... codes) throws Exception {
        // Unused reel slots hold -1, meaning not yet won.
        byte[] reels = new byte[5];
        for (int i = 0; i < 5; i++) {
            reels[i] = (byte) (i < codes.length ? codes[i] : -1);
        }
        Game.field(GameCanvas.class, "reelSymbols").set(null, reels);
    }

    private static int jackpot() throws Exception {
        // updatePayoutTotal leaves its result in the static currentPayout.
        Game.call(GameCanvas.class, "updatePayoutTotal");
        return GameCanvas.currentPayout;
    }

    /**
     * Bin or Win: the jackpot adds the balls won in turn and a killer divides what is there by 10; with all 5 won it
     * is at least $1. The "max jackpot" shown adds the best balls left on the board to the balls won.
     */
    @Test
    public void aKillerDividesTheBinOrWinJackpot() throws Exception {
        Formation.fillAmounts(1);
        Game.field(GameCanvas.class, "demoMode").set(null, false);
        // Codes 0 and 1 are $75,000 and $50,000.
        won(0, 1);
        assertEquals(125000, jackpot());
        // The killer cuts $125,000 to $12,500, then code 35 adds $1,000.
        won(0, 1, -2, 35);
        assertEquals("$125,000 / 10 + $1,000", 13500, jackpot());
        // A killer on an empty jackpot leaves 0, then code 64 adds $10.
        won(-2, 64);
        assertEquals(10, jackpot());
        // $10 / 10 = 1, then 1 / 10 = 0 in integer division.
        won(64, -2, -2);
        assertEquals(0, jackpot());
        Game.field(GameCanvas.class, "demoMode").set(null, true);
        // The same 10, 1, 0 run with two more killers ends at 0, raised to $1 because all five
        // balls are won.
        won(64, -2, -2, -2, -2);
        assertEquals("all 5 won: at least $1", 1, jackpot());
        // demoMode is static, so it is set back for the cases below and for later tests.
        Game.field(GameCanvas.class, "demoMode").set(null, false);

        Game.field(GameCanvas.class, "cellCodes").set(null, new byte[] {0, 1, 2, 3, 64, -2, 10, 11, 12, 13, 14});
        boolean[][] opened = (boolean[][]) Game.field(GameCanvas.class, "cellLocked").get(null);
        for (boolean[] row : opened) {
            // Every cell is closed first; only the cells marked true below count as opened.
            Arrays.fill(row, false);
        }
        opened[0][0] = true;
        won(0);
        // The won ball plus the best four cash balls still closed fill the five slots.
        assertEquals("max: $75,000 + $50,000 + $25,000 + $20,000 + $11,000", 181000, Game.call(GameCanvas.class, "calculatePayout"));
        opened[1][1] = true;
        won(0, -2);
        // With two balls won, $75,000 / 10 = $7,500 plus the three best closed balls gives
        // $102,500.
        assertEquals("max: $75,000 / 10 + $50,000 + $25,000 + $20,000", 102500, Game.call(GameCanvas.class, "calculatePayout"));
    }

    /** Host texts: every placeholder filled, "}" as "$", amounts with commas, a killer named; unknown ones dropped. */
    @Test
    public void templatesFillTheirPlaceholders() throws Exception {
        GameCanvas.contestants[1].name = "Dave";
        GameCanvas.contestants[3].name = "Ann";
        // The first template takes its names from player 1, who is out, and player 3, you.
        GameCanvas.eliminatedPlayer = 1;
        Game.field(GameCanvas.class, "itemLabels").set(null, new String[] {
            "##E and ##? share ##$ (##(, ##@)", "##% ##! ##+ ##& ##x.", "}5 and ##$ and ##$", "ends in ##"});
        // Amounts of 1,000 or more get commas, 999 does not; -2 as an amount is written as the
        // killer text.
        String[][] cases = {{"10", "-2", "75000"}, {"1000", "189000", "999"}};
        String[] expected = {"Dave and Ann share $10 (^8A KILLER^0, $75,000)", "Dave and Ann share $1,000 ($189,000, $999)"};
        for (int i = 0; i < cases.length; i++) {
            Game.field(GameCanvas.class, "firstAmount").set(null, Integer.parseInt(cases[i][0]));
            Game.field(GameCanvas.class, "secondAmount").set(null, Integer.parseInt(cases[i][1]));
            Game.field(GameCanvas.class, "thirdAmount").set(null, Integer.parseInt(cases[i][2]));
            assertEquals(expected[i], Game.call(GameCanvas.class, "getText", 0));
        }
        for (String[] f : new String[][] {{"secondOpponentName", "a"}, {"firstOpponentName", "b"}, {"thirdOpponentName", "c"}, {"statusText", "d"}}) {
            Game.field(GameCanvas.class, f[0]).set(null, f[1]);
        }
        // The four strings fill their placeholders in order, and the unknown ##x is dropped,
        // leaving "d .".
        assertEquals("a b c d .", Game.call(GameCanvas.class, "getText", 1));
        // "}" becomes "$", and both ##$ take firstAmount, still $1,000 from the last case.
        assertEquals("$5 and $1,000 and $1,000", Game.call(GameCanvas.class, "getText", 2));
        // A bare "##" at the end is left as it is.
        assertEquals("ends in ##", Game.call(GameCanvas.class, "getText", 3));
        assertEquals("$75,000", GameCanvas.formatMoney(75000, true));
        assertEquals("999", GameCanvas.formatMoney(999, false));
    }
}

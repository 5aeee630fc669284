/*
 * Runs the money-code side of a four-contestant bluffing game. A table maps codes to cash amounts,
 * and codes are drawn into sixteen slots. They are dealt four per contestant in round one and
 * reshuffled five per remaining contestant in round two. Bluffing contestants among 0–2 may
 * rewrite their hidden claims from statistics on the claims weighed so far, and every contestant
 * then scores the others so that one can be voted out. All state is static and is shared with
 * GameCanvas through its contestants array, selectedSlot, difficulty and activeIndex. fillAmounts
 * must run before initDeck and fillCodeRanges, which read the emptied slots and the band limits it
 * sets.
 */
import java.util.Random;

public final class Formation extends GameCanvas {
    /**
     * Codes 0–64 hold strictly falling amounts, while codes 65–99 keep the filler value 10.
     * Because of this, codeForAmount can return codes up to 99.
     */
    public static int[] thresholds; // Montant associé à chaque code (100 éléments).
    /**
     * Filled by initDeck with twelve codes in random slots, the other four marked -2. initHands
     * then hands the slots out in blocks of four.
     */
    public static byte[] codeSlots; // Les 16 codes tirés (-1 libre, -2 sans code).
    /**
     * Built by shuffle from twelve round-one codes, two fresh codes and one -2. The array is then
     * permuted in place while it is being dealt.
     */
    public static byte[] shuffledCodes; // Les 15 codes à distribuer.
    /**
     * Three runs of ten: codes 0–9, then ten codes from firstBoundary, then ten from
     * secondBoundary.
     */
    public static int[] codeRanges = new int[30]; // Codes retenus pour chaque tranche de montants (30 entrées).
    /**
     * After drawTurnOrder, seats 0–2 hold a shuffle of contestants 0–2 and seat 3 holds contestant
     * 3.
     */
    public static byte[] turnOrder; // Ordre des joueurs. Initial {-1,-1,-1,-1}.
    /**
     * initPlayers fills slots 0–2 with turnOrder minus contestant 3, keeping the seat order. It
     * does not write slot 3.
     */
    public static byte[] activeOrder; // Ordre des joueurs autres que le joueur 3.
    public static byte[] defaultOrder; // Trois entrées, initialement -1.
    /**
     * Set by weighClaims to the plain mean of the counted claim slots, then raised by bluffMargin
     * percent of itself.
     */
    private static int averageCost; // Montant moyen.
    private static int maxCost; // Montant maximal.
    private static int minCost; // Montant minimal.
    /**
     * Both margins are recomputed together at the end of weighClaims and read by planFirst and
     * planSecond.
     */
    private static int upperMargin; // Écart entre le montant maximal et le montant moyen.
    private static int lowerMargin; // Écart entre le montant moyen et le montant minimal.
    /**
     * planFirst and planSecond add one for each hidden claim they replace. Only the static
     * initializer sets it to zero.
     */
    public static int updateCount; // Nombre de codes ajustés.
    /**
     * pickEliminated writes one entry per voter and then overwrites the last entry with
     * GameCanvas.activeIndex. Its tie-break may rewrite one more entry.
     */
    public static int[] roundOneVotes; // Partenaires choisis pour les 4 codes.
    /**
     * Three entries, because in round two the eliminated player casts no vote.
     */
    public static int[] roundTwoVotes; // Partenaires choisis pour les 5 codes.
    /**
     * fillAmounts sets these limits to 12 and 36. initDeck, fillCodeRanges and pickEliminated use
     * them as band limits.
     */
    private static int firstBoundary; // Premier code de la deuxième tranche.
    private static int secondBoundary; // Premier code de la troisième tranche.
    private static int cashCodeCount; // Nombre de codes utilisés.
    /**
     * Contestant indices: [0] has the highest visible total, [1] is a remaining middle contestant,
     * and [2] has the lowest total (or is the middle one when the lowest total is 100 or less).
     * guessAmount picks one of them as its model.
     */
    private static byte[] extremeIndices; // Joueurs au total le plus fort, moyen et le plus faible.
    private static int sumCost; // Montant total.
    /**
     * Incremented even for negative codes, so an absent claim pulls averageCost down as if its
     * amount were zero.
     */
    static int costCount; // Nombre de montants comptés.
    /**
     * Counts the seats already walked in weighClaims. Seats whose count is below playersBefore
     * also contribute their hidden claims.
     */
    private static int processedCount; // Nombre de joueurs déjà parcourus.
    private static int maxCostSeen; // Montant maximum rencontré.
    /**
     * Starts at 75000, the largest amount in the table, so the first claim counted replaces it.
     */
    private static int minCostSeen; // Montant minimum rencontré.
    /**
     * Indexed by contestant. Only visible claims, at positions 1 and 2, are added here.
     */
    private static int[] playerTotals; // Total des montants de chaque joueur.
    /**
     * Every random draw in the class goes through this single generator via randomInt.
     */
    private static Random random; // Générateur pseudo-aléatoire.

    static {
        thresholds = new int[100];
        codeSlots = new byte[16];
        shuffledCodes = new byte[15];
        turnOrder = new byte[] { -1, -1, -1, -1 };
        activeOrder = new byte[] { -1, -1, -1, -1 };
        defaultOrder = new byte[] { -1, -1, -1 };
        final byte[] array = { 0, 1, 2, 10, 17, 58, 88, 99 };
        averageCost = 0;
        maxCost = 0;
        minCost = 0;
        upperMargin = 0;
        lowerMargin = 0;
        updateCount = 0;
        roundOneVotes = new int[4];
        roundTwoVotes = new int[3];
        firstBoundary = 0;
        secondBoundary = 0;
        cashCodeCount = 0;
        extremeIndices = new byte[3];
        sumCost = 0;
        costCount = 0;
        processedCount = 0;
        maxCostSeen = 0;
        minCostSeen = 75000;
        playerTotals = new int[4];
        random = new Random();
    }

    /**
     * Resets the sixteen drawn slots and the fifteen round-two codes to -1, the free marker that
     * initDeck looks for. It then rebuilds the amount table. Codes 0–64 get strictly falling
     * amounts from 75000 down to 10. It also fixes three drawing bands: codes 0–11 (10000 and up),
     * 12–35 (9500 to 1000) and 36–64 (950 to 10). cashCodeCount = 65 ends the drawable range.
     */
    public static void fillAmounts(final int round) {
        for (int i = 0; i < 16; ++i) {
            codeSlots[i] = -1;
        }
        for (int j = 0; j < 15; ++j) {
            shuffledCodes[j] = -1;
        }
        // Codes 65–99 keep this filler. It matters to codeForAmount: that method scans down from
        // 99, so any amount of 10 or less stops at code 99.
        for (int k = 0; k < Formation.thresholds.length; ++k) {
            Formation.thresholds[k] = 10;
        }
        Formation.thresholds[0] = 75000;
        Formation.thresholds[1] = 50000;
        Formation.thresholds[2] = 25000;
        Formation.thresholds[3] = 20000;
        Formation.thresholds[4] = 19000;
        Formation.thresholds[5] = 18000;
        Formation.thresholds[6] = 16000;
        Formation.thresholds[7] = 15000;
        Formation.thresholds[8] = 14000;
        Formation.thresholds[9] = 12000;
        Formation.thresholds[10] = 11000;
        Formation.thresholds[11] = 10000;
        firstBoundary = 12;
        Formation.thresholds[12] = 9500;
        Formation.thresholds[13] = 9000;
        Formation.thresholds[14] = 8500;
        Formation.thresholds[15] = 8000;
        Formation.thresholds[16] = 7500;
        Formation.thresholds[17] = 7000;
        Formation.thresholds[18] = 6500;
        Formation.thresholds[19] = 6000;
        Formation.thresholds[20] = 5500;
        Formation.thresholds[21] = 5000;
        Formation.thresholds[22] = 4000;
        Formation.thresholds[23] = 3000;
        Formation.thresholds[24] = 2500;
        Formation.thresholds[25] = 2000;
        Formation.thresholds[26] = 1800;
        Formation.thresholds[27] = 1700;
        Formation.thresholds[28] = 1600;
        Formation.thresholds[29] = 1500;
        Formation.thresholds[30] = 1400;
        Formation.thresholds[31] = 1300;
        Formation.thresholds[32] = 1250;
        Formation.thresholds[33] = 1200;
        Formation.thresholds[34] = 1100;
        Formation.thresholds[35] = 1000;
        secondBoundary = 36;
        Formation.thresholds[36] = 950;
        Formation.thresholds[37] = 900;
        Formation.thresholds[38] = 850;
        Formation.thresholds[39] = 800;
        Formation.thresholds[40] = 750;
        Formation.thresholds[41] = 700;
        Formation.thresholds[42] = 650;
        Formation.thresholds[43] = 600;
        Formation.thresholds[44] = 550;
        Formation.thresholds[45] = 500;
        Formation.thresholds[46] = 450;
        Formation.thresholds[47] = 400;
        Formation.thresholds[48] = 350;
        Formation.thresholds[49] = 300;
        Formation.thresholds[50] = 250;
        Formation.thresholds[51] = 200;
        Formation.thresholds[52] = 150;
        Formation.thresholds[53] = 100;
        Formation.thresholds[54] = 90;
        Formation.thresholds[55] = 80;
        Formation.thresholds[56] = 75;
        Formation.thresholds[57] = 70;
        Formation.thresholds[58] = 60;
        Formation.thresholds[59] = 50;
        Formation.thresholds[60] = 40;
        Formation.thresholds[61] = 30;
        Formation.thresholds[62] = 25;
        Formation.thresholds[63] = 20;
        Formation.thresholds[64] = 10;
        // One past the last code set above. Draws use randomInt(cashCodeCount) to stay within the
        // listed amounts.
        cashCodeCount = 65;
    }

    /**
     * Walks down from code 99 while the amount exceeds that code's value, and returns the first
     * code worth at least the amount. Among codes 0–64 that is the smallest listed amount covering
     * it. Example: 10200 passes 9500 (code 12) and 10000 (code 11) and stops at code 10, worth
     * 11000. Amounts above 75000 end at code 0. Amounts of 10 or less, negative ones included,
     * stop at once on code 99.
     */
    private static byte codeForAmount(final int cash) {
        int code = 100;
        while (--code >= 1 && cash > Formation.thresholds[code]) {}
        return (byte)code;
    }

    /**
     * Makes up an amount for a hidden claim that has no code, for the contestant at
     * turnOrder[selectedSlot]. Its bluffChance picks a model contestant: 20 or 30 follow
     * extremeIndices[2], 40 or 50 follow extremeIndices[1], and 60 follows extremeIndices[0]. All
     * three are set by the weighClaims call that precedes it. The model's two visible claims in
     * the current round give a base, which is then moved up or down by 10 percent plus a random 0
     * to bluffMargin-1 percent. Any other bluffChance leaves the base, and so the result, at 0.
     */
    private static int guessAmount() {
        int change = 0;
        int claimed = 0;
        final int bluffChance = GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].bluffChance;
        final int spread = GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].bluffMargin;
        int base = 0;
        int leftCash = 0;
        int rightCash = 0;
        switch (bluffChance) {
            case 20:
            case 30:
                if (GameCanvas.difficulty == 1) {
                    // A negative code (-1 or -2) carries no amount, so that side stays 0.
                    if (GameCanvas.contestants[Formation.extremeIndices[2]].roundOneClaims[1] >= 0) {
                        leftCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[2]].roundOneClaims[1]];
                    }
                    if (GameCanvas.contestants[Formation.extremeIndices[2]].roundOneClaims[2] >= 0) {
                        rightCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[2]].roundOneClaims[2]];
                    }
                }
                else {
                    if (GameCanvas.contestants[Formation.extremeIndices[2]].roundTwoClaims[1] >= 0) {
                        leftCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[2]].roundTwoClaims[1]];
                    }
                    if (GameCanvas.contestants[Formation.extremeIndices[2]].roundTwoClaims[2] >= 0) {
                        rightCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[2]].roundTwoClaims[2]];
                    }
                }
                // Takes the larger of the two visible amounts. It is 0 if the model shows no
                // codes.
                base = ((leftCash > rightCash) ? leftCash : rightCash);
                break;
            case 40:
            case 50:
                if (GameCanvas.difficulty == 1) {
                    if (GameCanvas.contestants[Formation.extremeIndices[1]].roundOneClaims[1] >= 0) {
                        leftCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[1]].roundOneClaims[1]];
                    }
                    if (GameCanvas.contestants[Formation.extremeIndices[1]].roundOneClaims[2] >= 0) {
                        rightCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[1]].roundOneClaims[2]];
                    }
                }
                else {
                    if (GameCanvas.contestants[Formation.extremeIndices[1]].roundTwoClaims[1] >= 0) {
                        leftCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[1]].roundTwoClaims[1]];
                    }
                    if (GameCanvas.contestants[Formation.extremeIndices[1]].roundTwoClaims[2] >= 0) {
                        rightCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[1]].roundTwoClaims[2]];
                    }
                }
                // A bluffMargin of 25 or more keeps the larger amount, as the other models do. A
                // narrower margin falls through to the smaller-amount rule below. Example: 0 and
                // 5000 give 5000, and 8000 and 5000 also give 5000.
                if (spread >= 25) {
                    base = ((leftCash > rightCash) ? leftCash : rightCash);
                    break;
                }
                // Le plus petit des deux montants non nuls.
                base = ((leftCash > rightCash) ? ((rightCash == 0) ? leftCash : rightCash) : ((leftCash == 0) ? rightCash : leftCash));
                break;
            case 60:
                if (GameCanvas.difficulty == 1) {
                    if (GameCanvas.contestants[Formation.extremeIndices[0]].roundOneClaims[1] >= 0) {
                        leftCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[0]].roundOneClaims[1]];
                    }
                    if (GameCanvas.contestants[Formation.extremeIndices[0]].roundOneClaims[2] >= 0) {
                        rightCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[0]].roundOneClaims[2]];
                    }
                }
                else {
                    if (GameCanvas.contestants[Formation.extremeIndices[0]].roundTwoClaims[1] >= 0) {
                        leftCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[0]].roundTwoClaims[1]];
                    }
                    if (GameCanvas.contestants[Formation.extremeIndices[0]].roundTwoClaims[2] >= 0) {
                        rightCash = Formation.thresholds[GameCanvas.contestants[Formation.extremeIndices[0]].roundTwoClaims[2]];
                    }
                }
                base = ((leftCash > rightCash) ? leftCash : rightCash);
                break;
        }
        // Integer division drops the remainder. A base of 250 gives 2 per percent, and a base
        // under 100 gives 0, in which case the claim equals the base.
        final int onePercent = base / 100;
        // Example: base 20000 and bluffMargin 15 give onePercent 200 and a change of 2000 to 4800,
        // that is, 10 to 24 percent.
        change = onePercent * 10 + onePercent * randomInt(spread);
        // randomInt(4) % 2 is 0 for draws 0 and 2, so raising and lowering come up equally often.
        if (randomInt(4) % 2 == 0) {
            claimed = base + change;
        }
        else {
            // When the change exceeds the base the result is negative, and codeForAmount then
            // returns 99.
            claimed = base - change;
        }
        return claimed;
    }

    /**
     * Makes each hidden claim, meaning every index except 1 and 2, differ from the earlier entries
     * of the same array. It must also differ from positions 1 and 2 of every contestant's
     * current-round claims. A negative claim falls back to the held ball at that index, or becomes
     * -2 if that ball is also negative. A colliding code steps one code at a time towards bigger
     * amounts. After it passes below 0 it is reset to 0 and climbs instead. The step returns to -1
     * after each code that ends unique.
     */
    private static void fixDuplicates(final byte[] claimed, final byte[] held) {
        int shift = -1;
        int i = 0;
        // Un code en double est décalé jusqu'à devenir unique.
        while (i < claimed.length) {
            if (i == 1 || i == 2) {
                ++i;
                continue;
            }
            if (claimed[i] < 0) {
                if (held[i] < 0) {
                    claimed[i] = -2;
                    ++i;
                    continue;
                }
                claimed[i] = held[i];
            }
            // Codes at or beyond cashCodeCount become code 0, the 75000 amount. This includes the
            // 99 that codeForAmount gives for amounts of 10 or less.
            if (claimed[i] >= Formation.cashCodeCount) {
                claimed[i] = 0;
            }
            int unique = 1;
            for (int j = 0; j < i; ++j) {
                if (claimed[j] == claimed[i]) {
                    unique = 0;
                    break;
                }
            }
            // Visible claims of all four contestants are checked, so a hidden code may not repeat
            // any code already shown in this round.
            for (int k = 0; k < 4; ++k) {
                byte[] shown;
                if (GameCanvas.difficulty == 1) {
                    shown = GameCanvas.contestants[k].roundOneClaims;
                }
                else {
                    shown = GameCanvas.contestants[k].roundTwoClaims;
                }
                if (shown[1] == claimed[i] || shown[2] == claimed[i]) {
                    unique = 0;
                    break;
                }
            }
            if (unique != 0) {
                shift = -1;
                ++i;
            }
            else {
                // Example: a colliding code 5 becomes 4, then 3, and so on. When 0 still collides
                // it becomes -1, is reset to 0 with step +1, and is tried again as 0, then 1, 2
                // and upward.
                claimed[i] += shift;
                if (claimed[i] < 0) {
                    claimed[i] = 0;
                    shift = 1;
                }
            }
        }
    }

    /**
     * Lets a bluffing contestant rewrite its two hidden round-one claims, at positions 0 and 3. It
     * returns at once unless activeOrder[selectedSlot] bluffs. Otherwise it locates that
     * contestant in turnOrder and calls weighClaims, which sets the average, the margins and the
     * extremes. An absent hidden code is replaced by the code of a guessAmount result. A code
     * worth less than averageCost is raised by lowerMargin plus bluffMargin percent of
     * upperMargin, and a code at or above the average stays. fixDuplicates then runs on the
     * round-one claims of turnOrder[selectedSlot].
     */
    static void planFirst() {
        if (!GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].bluffs) {
            return;
        }
        // With the order drawTurnOrder builds, contestant 3 sits last, so activeOrder and
        // turnOrder agree on slots 0–2.
        boolean humanBefore = false;
        int i = -1;
        // The loop needs the contestant to be present in turnOrder and stops at its seat. When
        // contestant 3 is in seat 3, it is never met first, and humanBefore stays false.
        do {
            ++i;
            if (Formation.turnOrder[i] == 3) {
                humanBefore = true;
            }
        } while (Formation.turnOrder[i] != Formation.activeOrder[GameCanvas.selectedSlot]);
        // The argument equals the seat index unless contestant 3 sits ahead. weighClaims counts
        // hidden claims only for seats below it and leaves that seat out of the extremes.
        weighClaims(humanBefore ? (GameCanvas.selectedSlot + 1) : GameCanvas.selectedSlot);
        // Despite its name, selectedIndex holds the contestant's bluffMargin, used here as a
        // percentage of upperMargin.
        final int selectedIndex = GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].bluffMargin;
        final int marginStep = Formation.upperMargin / 100;
        // Example: an upperMargin of 12000 gives 120 per percent, and a bluffMargin of 10 makes
        // the raise 1200.
        final int raise = marginStep * selectedIndex;
        final byte leftClaim = GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].roundOneClaims[0];
        final byte rightClaim = GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].roundOneClaims[3];
        if (leftClaim < 0) {
            GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].roundOneClaims[0] = codeForAmount(guessAmount());
            final int updateCount = Formation.updateCount;
            Formation.updateCount = updateCount + 1;
        }
        else if (Formation.thresholds[leftClaim] < Formation.averageCost) {
            // Example: averageCost 8000, lowerMargin 7000 (minimum 1000) and a raise of 1200 turn
            // a 2000 claim into 10200. codeForAmount rounds that up to code 10, worth 11000.
            final int raised = Formation.thresholds[leftClaim] + Formation.lowerMargin + raise;
            GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].roundOneClaims[0] = codeForAmount(raised);
            final int updateCount2 = Formation.updateCount;
            Formation.updateCount = updateCount2 + 1;
        }
        if (rightClaim < 0) {
            GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].roundOneClaims[3] = codeForAmount(guessAmount());
            final int updateCount3 = Formation.updateCount;
            Formation.updateCount = updateCount3 + 1;
        }
        else if (Formation.thresholds[rightClaim] < Formation.averageCost) {
            final int raised = Formation.thresholds[rightClaim] + Formation.lowerMargin + raise;
            GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].roundOneClaims[3] = codeForAmount(raised);
            final int updateCount4 = Formation.updateCount;
            Formation.updateCount = updateCount4 + 1;
        }
        // The contestant here is turnOrder[selectedSlot]. It is the same as
        // activeOrder[selectedSlot] whenever contestant 3 sits in seat 3.
        fixDuplicates(GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundOneClaims, GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundOneBalls);
    }

    /**
     * Does the same for three hidden round-two claims, at positions 0, 3 and 4, after weighing the
     * round-two claims. The bluff check reads activeOrder[selectedSlot], while every claim read
     * and write goes to turnOrder[selectedSlot]. An absent hidden code takes a guessed amount, a
     * code below averageCost is raised, and fixDuplicates finishes.
     */
    static void planSecond() {
        if (!GameCanvas.contestants[Formation.activeOrder[GameCanvas.selectedSlot]].bluffs) {
            return;
        }
        boolean humanAhead = false;
        int i = -1;
        do {
            ++i;
            if (Formation.turnOrder[i] == 3) {
                humanAhead = true;
            }
        } while (Formation.turnOrder[i] != Formation.activeOrder[GameCanvas.selectedSlot]);
        weighClaims(humanAhead ? (GameCanvas.selectedSlot + 1) : GameCanvas.selectedSlot);
        final int selectedIndex = GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].bluffMargin;
        final int marginUnit = Formation.upperMargin / 100;
        final int raise = marginUnit * selectedIndex;
        final byte firstClaim = GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[0];
        final byte fourthClaim = GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[3];
        final byte fifthClaim = GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[4];
        if (firstClaim < 0) {
            GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[0] = codeForAmount(guessAmount());
            final int updateCount = Formation.updateCount;
            Formation.updateCount = updateCount + 1;
        }
        else if (Formation.thresholds[firstClaim] < Formation.averageCost) {
            final int raised = Formation.thresholds[firstClaim] + Formation.lowerMargin + raise;
            GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[0] = codeForAmount(raised);
            final int updateCount2 = Formation.updateCount;
            Formation.updateCount = updateCount2 + 1;
        }
        if (fourthClaim < 0) {
            GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[3] = codeForAmount(guessAmount());
            final int updateCount3 = Formation.updateCount;
            Formation.updateCount = updateCount3 + 1;
        }
        else if (Formation.thresholds[fourthClaim] < Formation.averageCost) {
            final int raised = Formation.thresholds[fourthClaim] + Formation.lowerMargin + raise;
            GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[3] = codeForAmount(raised);
            final int updateCount4 = Formation.updateCount;
            Formation.updateCount = updateCount4 + 1;
        }
        if (fifthClaim < 0) {
            GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[4] = codeForAmount(guessAmount());
            final int updateCount5 = Formation.updateCount;
            Formation.updateCount = updateCount5 + 1;
        }
        else if (Formation.thresholds[fifthClaim] < Formation.averageCost) {
            // Example: a claim worth 500, with averageCost 3000, lowerMargin 2500 and a raise of
            // 600, becomes 3600. That rounds up to code 22, worth 4000.
            final int raised = Formation.thresholds[fifthClaim] + Formation.lowerMargin + raise;
            GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims[4] = codeForAmount(raised);
            final int updateCount6 = Formation.updateCount;
            Formation.updateCount = updateCount6 + 1;
        }
        fixDuplicates(GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoClaims, GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].roundTwoBalls);
    }

    /**
     * Sets every seat's five round-two claims to its dealt round-two balls, or to -1 for a
     * contestant out of the game. turnOrder must hold valid contestant indices, since each entry
     * indexes contestants.
     */
    static void copyClaimsRoundTwo() {
        for (int i = 0; i <= 3; ++i) {
            for (int j = 0; j <= 4; ++j) {
                if (!GameCanvas.contestants[Formation.turnOrder[i]].inGame) {
                    GameCanvas.contestants[Formation.turnOrder[i]].roundTwoClaims[j] = -1;
                }
                else {
                    GameCanvas.contestants[Formation.turnOrder[i]].roundTwoClaims[j] = GameCanvas.contestants[Formation.turnOrder[i]].roundTwoBalls[j];
                }
            }
        }
    }

    /**
     * Sets every seat's four round-one claims equal to its round-one balls, with no check for
     * contestants out of the game.
     */
    static void copyClaimsRoundOne() {
        for (int i = 0; i <= 3; ++i) {
            for (int j = 0; j <= 3; ++j) {
                GameCanvas.contestants[Formation.turnOrder[i]].roundOneClaims[j] = GameCanvas.contestants[Formation.turnOrder[i]].roundOneBalls[j];
            }
        }
    }

    /**
     * Gathers the claim statistics that planFirst, planSecond and guessAmount read. Seats are
     * walked in turnOrder. Each seat's visible claims (positions 1 and 2) are counted and also
     * build its playerTotals entry. Seats below playersBefore add their hidden claims too. Round
     * one counts every seat, and round two skips contestants out of the game. The results are
     * averageCost, maxCost, minCost, both margins and the extremeIndices, with the seat at index
     * playersBefore left out of the extremes.
     */
    private static void weighClaims(final int playersBefore) {
        Formation.minCostSeen = 75000;
        Formation.maxCostSeen = 0;
        Formation.costCount = 0;
        Formation.sumCost = 0;
        Formation.processedCount = 0;
        for (int i = 0; i <= 3; ++i) {
            Formation.playerTotals[i] = 0;
        }
        for (int j = 0; j <= 3; ++j) {
            // The hidden-claim block sits inside this k loop, so a seat below playersBefore has
            // each hidden claim added twice. In round one such a seat adds 6 to costCount; in
            // round two it adds 8. Any other counted seat adds 2.
            for (int k = 1; k <= 2; ++k) {
                if (GameCanvas.difficulty == 1) {
                    final int position = j;
                    final int front = k;
                    if (Formation.processedCount < playersBefore) {
                        if (GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[0] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[0]];
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[0]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[0]];
                            }
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[0]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[0]];
                            }
                        }
                        ++Formation.costCount;
                        if (GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[3] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[3]];
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[3]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[3]];
                            }
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[3]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[3]];
                            }
                        }
                        ++Formation.costCount;
                    }
                    if (GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[front] >= 0) {
                        Formation.sumCost += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[front]];
                        if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[front]] > Formation.maxCostSeen) {
                            Formation.maxCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[front]];
                        }
                        if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[front]] < Formation.minCostSeen) {
                            Formation.minCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[front]];
                        }
                        // Only visible amounts reach playerTotals, so the extremes rank
                        // contestants by the codes they have shown.
                        Formation.playerTotals[Formation.turnOrder[position]] += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[position]].roundOneClaims[front]];
                    }
                    ++Formation.costCount;
                }
                else {
                    if (!GameCanvas.contestants[Formation.turnOrder[j]].inGame) {
                        continue;
                    }
                    final int ball = k;
                    final int seat = j;
                    if (Formation.processedCount < playersBefore) {
                        if (GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[0] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[0]];
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[0]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[0]];
                            }
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[0]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[0]];
                            }
                        }
                        ++Formation.costCount;
                        if (GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[3] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[3]];
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[3]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[3]];
                            }
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[3]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[3]];
                            }
                        }
                        ++Formation.costCount;
                        if (GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[4] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[4]];
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[4]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[4]];
                            }
                            if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[4]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[4]];
                            }
                        }
                        ++Formation.costCount;
                    }
                    if (GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[ball] >= 0) {
                        Formation.sumCost += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[ball]];
                        if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[ball]] > Formation.maxCostSeen) {
                            Formation.maxCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[ball]];
                        }
                        if (Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[ball]] < Formation.minCostSeen) {
                            Formation.minCostSeen = Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[ball]];
                        }
                        Formation.playerTotals[Formation.turnOrder[seat]] += Formation.thresholds[GameCanvas.contestants[Formation.turnOrder[seat]].roundTwoClaims[ball]];
                    }
                    ++Formation.costCount;
                }
            }
            ++Formation.processedCount;
        }
        // The seat at index playersBefore is skipped. Both comparisons are strict, so on equal
        // totals the earlier seat wins. If every total is 0, extremeIndices[0] keeps its previous
        // value.
        int highest = 0;
        int lowest = 150000;
        for (int l = 0; l <= 3; ++l) {
            if (l != playersBefore) {
                if (Formation.playerTotals[Formation.turnOrder[l]] > highest) {
                    Formation.extremeIndices[0] = Formation.turnOrder[l];
                    highest = Formation.playerTotals[Formation.turnOrder[l]];
                }
                if (Formation.playerTotals[Formation.turnOrder[l]] < lowest) {
                    Formation.extremeIndices[2] = Formation.turnOrder[l];
                    lowest = Formation.playerTotals[Formation.turnOrder[l]];
                }
            }
        }
        // Takes the last seat that is neither skipped nor the highest or lowest contestant. When
        // no seat qualifies, the entry keeps its previous value.
        for (int other = 0; other <= 3; ++other) {
            if (other != playersBefore && Formation.extremeIndices[2] != Formation.turnOrder[other] && Formation.extremeIndices[0] != Formation.turnOrder[other]) {
                Formation.extremeIndices[1] = Formation.turnOrder[other];
            }
        }
        // A lowest total of 100 or less, such as a contestant showing no codes, is replaced by the
        // middle contestant as guessAmount's low model.
        if (lowest <= 100) {
            Formation.extremeIndices[2] = Formation.extremeIndices[1];
        }
        // Example: a sum of 48000 over 12 counted slots gives 4000. A bluffMargin of 20 raises it
        // to 4000 + 20 × 40 = 4800. In round one costCount is at least 8, since every seat adds at
        // least 2.
        Formation.averageCost = Formation.sumCost / Formation.costCount;
        Formation.averageCost += GameCanvas.contestants[Formation.turnOrder[GameCanvas.selectedSlot]].bluffMargin * (Formation.averageCost / 100);
        Formation.maxCost = Formation.maxCostSeen;
        Formation.minCost = Formation.minCostSeen;
        // If no claim was counted, minCost stays 75000 and lowerMargin comes out negative.
        Formation.upperMargin = Formation.maxCost - Formation.averageCost;
        Formation.lowerMargin = Formation.averageCost - Formation.minCost;
    }

    /**
     * Draws a fresh turn order. Seats 0–2 receive contestants 0, 1 and 2 in random order through
     * rejection sampling, and seat 3 holds contestant 3.
     */
    static void drawTurnOrder() {
        final int n = 0;
        final int n2 = 0;
        for (int i = 0; i <= 3; ++i) {
            Formation.turnOrder[i] = -1;
        }
        final int reserved = randomInt(4);
        Formation.turnOrder[reserved] = -2;
        int j = n;
        // Place les joueurs 0 à 2 dans un ordre aléatoire, sans doublon.
        while (j <= 2) {
            // A drawn contestant already seated is rejected and redrawn. The loop ends once all
            // three contestants are placed.
            final byte drawn = (byte)randomInt(3);
            boolean used = false;
            for (int seat = 0; seat <= 3; ++seat) {
                if (Formation.turnOrder[seat] == drawn) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                Formation.turnOrder[j] = drawn;
                ++j;
            }
        }
        Formation.turnOrder[3] = 3;
    }

    /**
     * Fills codeRanges with three runs of ten consecutive codes, starting at 0, firstBoundary and
     * secondBoundary. After fillAmounts these are codes 0–9, 12–21 and 36–45. If it runs before
     * fillAmounts, both boundaries are 0 and all three runs repeat codes 0–9.
     */
    static void fillCodeRanges() {
        int i = 0;
        for (int j = 0; j < 30; ++j) {
            Formation.codeRanges[j] = -1;
        }
        for (int k = 0; k < 10; ++k) {
            Formation.codeRanges[k] = 0 + k;
        }
        for (int l = 0; l < 10; ++l) {
            Formation.codeRanges[l + 10] = firstBoundary + l;
        }
        while (i < 10) {
            Formation.codeRanges[i + 20] = secondBoundary + i;
            ++i;
        }
    }

    /**
     * Decides bluffing for contestants 0–2 from their four round-one balls.
     */
    static void chooseBluffersRoundOne() {
        chooseBluffers(1);
    }

    /**
     * Splits the sixteen slots into consecutive blocks of four. Slots 0–3 go to contestant 3, 4–7
     * to contestant 0, 8–11 to contestant 1 and 12–15 to contestant 2. initDeck places its twelve
     * codes in random slots, so any hand can hold a mix of codes and -2 entries.
     */
    static void initHands() {
        for (int i = 0; i <= 3; ++i) {
            GameCanvas.contestants[3].roundOneBalls[i] = Formation.codeSlots[i];
        }
        for (int j = 0; j <= 3; ++j) {
            GameCanvas.contestants[0].roundOneBalls[j] = Formation.codeSlots[j + 4];
        }
        for (int k = 0; k <= 3; ++k) {
            GameCanvas.contestants[1].roundOneBalls[k] = Formation.codeSlots[k + 8];
        }
        for (int l = 0; l <= 3; ++l) {
            GameCanvas.contestants[2].roundOneBalls[l] = Formation.codeSlots[l + 12];
        }
    }

    /**
     * Builds the round-two pool and deals it. The pool is the round-one codes of contestants still
     * in the game, plus two fresh codes and one -2. These are dealt five to each contestant in the
     * game, and the one that is out is skipped. The copy loop relies on exactly one contestant
     * being out: its 13 steps are 4 per remaining contestant plus 1 to pass the missing one.
     */
    static void shuffle() {
        int sourceBall = 0;
        int source = 0;
        int copied = 0;
        // Recopie les codes des joueurs visibles.
        for (int step = 0; step < 13; ++step) {
            if (GameCanvas.contestants[source].inGame) {
                Formation.shuffledCodes[copied] = GameCanvas.contestants[source].roundOneBalls[sourceBall];
                ++copied;
                // A contestant in the game takes four steps, one per ball, before source moves on.
                // One out of the game takes a single step.
                if (++sourceBall != 4) {
                    continue;
                }
                sourceBall = 0;
            }
            ++source;
        }
        // Index 12 is reached when all four contestants are in the game. Setting it to -1 also
        // means the first extra code is compared against -1.
        Formation.shuffledCodes[12] = -1;
        int extra = 12;
        // Ajoute deux codes dont le montant n'est pas déjà tiré.
        while (extra <= 13) {
            final byte code = (byte)randomInt(Formation.cashCodeCount);
            boolean taken = false;
            for (int slot = 0; slot < 16; ++slot) {
                // A code is rejected when a drawn slot already holds its amount. Codes 0–64 all
                // have distinct amounts, so this rejects codes already in codeSlots.
                if (Formation.codeSlots[slot] >= 0 && Formation.thresholds[Formation.codeSlots[slot]] == Formation.thresholds[code]) {
                    taken = true;
                    break;
                }
            }
            // The second extra code must also differ from the first, which is now stored at index
            // 12.
            if (!taken && code != Formation.shuffledCodes[12]) {
                Formation.shuffledCodes[extra] = code;
                ++extra;
            }
        }
        // Index 14 is the single -2 added to the pool. Dealt hands may hold more -2 entries copied
        // over from round one.
        Formation.shuffledCodes[14] = -2;
        int left = 15;
        int owner = 0;
        int ball = 0;
        int dealt = 0;
        // Mélange les codes et les distribue par cinq aux joueurs visibles.
        do {
            if (GameCanvas.contestants[owner].inGame) {
                // A partial Fisher–Yates shuffle: pick comes from the undealt range dealt to 14.
                // Its code is swapped into position dealt and handed to the current ball, so each
                // of the 15 codes is dealt exactly once.
                final int pick = dealt + (byte)randomInt(left);
                final byte swap = Formation.shuffledCodes[dealt];
                Formation.shuffledCodes[dealt] = Formation.shuffledCodes[pick];
                GameCanvas.contestants[owner].roundTwoBalls[ball] = Formation.shuffledCodes[pick];
                Formation.shuffledCodes[pick] = swap;
                --left;
                ++dealt;
                if (++ball == 5) {
                    ball = 0;
                    ++owner;
                }
            }
            else {
                // A contestant out of the game is skipped without using a code. Dealing all 15
                // codes takes three contestants in the game.
                ++owner;
                ball = 0;
            }
        } while (dealt < 15);
    }

    /**
     * Decides bluffing for contestants 0–2 from their five round-two balls.
     */
    static void chooseBluffersRoundTwo() {
        chooseBluffers(2);
    }

    /**
     * Places twelve distinct codes into random free slots of codeSlots: four from codes 0–11, four
     * from 12–35, two from 36–45 and two from 36–64. It then marks the four slots still empty as
     * -2. A slot is picked before its code is drawn, and an occupied slot is simply redrawn. The
     * slots must have been reset to -1 by fillAmounts.
     */
    static void initDeck() {
        byte code = 0;
        int placed = 0;
        // Needs at least twelve slots at -1, or the loop cannot finish.
        while (placed < 12) {
            final byte slot = (byte)randomInt(16);
            if (Formation.codeSlots[slot] != -1) {
                continue;
            }
            // Tire un code de la tranche voulue qui n'est pas encore utilisé.
            while (true) {
                if (placed >= 0 && placed <= 3) {
                    code = (byte)randomInt(firstBoundary);
                }
                else if (placed >= 4 && placed <= 7) {
                    code = (byte)(randomInt(secondBoundary - firstBoundary) + firstBoundary);
                }
                else if (placed >= 8 && placed <= 9) {
                    code = (byte)(randomInt(10) + secondBoundary);
                }
                else if (placed >= 10 && placed <= 11) {
                    code = (byte)(randomInt(cashCodeCount - secondBoundary) + secondBoundary);
                }
                boolean present = false;
                for (int j = 0; j < 16; ++j) {
                    if (Formation.codeSlots[j] == code) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    break;
                }
            }
            boolean sameAmount = false;
            for (int k = 0; k < 16; ++k) {
                if (Formation.codeSlots[k] >= 0 && Formation.codeSlots[k] != code && Formation.thresholds[Formation.codeSlots[k]] == Formation.thresholds[code]) {
                    sameAmount = true;
                    break;
                }
            }
            // On rejection the slot stays free, and a new slot and code are drawn.
            if (!sameAmount) {
                Formation.codeSlots[slot] = code;
                ++placed;
            }
        }
        // Slots still at -1 become -2, the marker that chooseBluffers counts and pickEliminated
        // penalises.
        for (int pass = 0; pass < 4; ++pass) {
            for (int index = 0; index < 16; ++index) {
                if (Formation.codeSlots[index] == -1) {
                    Formation.codeSlots[index] = -2;
                }
            }
        }
    }

    /**
     * Returns 0 for a bound of 0 or less. Otherwise it returns the absolute value of the next
     * random int, reduced modulo bound.
     */
    final static int randomInt(final int bound) {
        if (bound > 0) {
            return Math.abs(Formation.random.nextInt()) % bound;
        }
        return 0;
    }

    /**
     * Copies turnOrder into activeOrder without contestant 3, keeping the seat order. Example:
     * turnOrder {2, 0, 1, 3} gives activeOrder {2, 0, 1} with slot 3 left at its initial -1.
     */
    static void initPlayers() {
        int next = 0;
        for (int i = 0; i <= 3; ++i) {
            if (Formation.turnOrder[i] != 3) {
                Formation.activeOrder[next] = Formation.turnOrder[i];
                ++next;
            }
        }
    }

    /**
     * Adds up the amounts of current-round claims for contestants 0–2: four claims in round one
     * and five otherwise. Negative codes are skipped, and the totals are kept in a local array.
     */
    static void sumClaims() {
        final int[] totals = new int[3];
        for (int i = 0; i <= 2; ++i) {
            if (GameCanvas.difficulty == 1) {
                for (int j = 0; j <= 3; ++j) {
                    if (GameCanvas.contestants[i].roundOneClaims[j] > -1) {
                        totals[i] += Formation.thresholds[GameCanvas.contestants[i].roundOneClaims[j]];
                    }
                }
            }
            else {
                for (int k = 0; k <= 4; ++k) {
                    if (GameCanvas.contestants[i].roundTwoClaims[k] > -1) {
                        totals[i] += Formation.thresholds[GameCanvas.contestants[i].roundTwoClaims[k]];
                    }
                }
            }
        }
    }

    /**
     * Sets the bluffs flag of contestants 0–2 who are still in the game. A hand with two or more
     * -2 entries among its 4 (round one) or 5 (round two) balls always bluffs. Otherwise the
     * contestant bluffs when randomInt(100) is at most its bluffChance, so a bluffChance of 30
     * succeeds on 31 of the draws 0–99. Contestants out of the game keep their previous flag.
     */
    private static void chooseBluffers(final int n) {
        int ballCount;
        if (n == 1) {
            ballCount = 4;
        }
        else {
            ballCount = 5;
        }
        for (int i = 0; i <= 2; ++i) {
            if (GameCanvas.contestants[i].inGame) {
                byte[] held;
                if (n == 1) {
                    held = GameCanvas.contestants[i].roundOneBalls;
                }
                else {
                    held = GameCanvas.contestants[i].roundTwoBalls;
                }
                int killers;
                int ball;
                for (killers = 0, ball = 0; ball < ballCount; ++ball) {
                    if (held[ball] == -2) {
                        ++killers;
                    }
                }
                if (killers >= 2) {
                    GameCanvas.contestants[i].bluffs = true;
                }
                else {
                    GameCanvas.contestants[i].bluffs = (randomInt(100) <= GameCanvas.contestants[i].bluffChance);
                }
            }
        }
    }

    /**
     * Gives each character its own block of five consecutive numbers, starting at 220. For
     * example, characterId 2 yields 230 to 234.
     */
    static int pickLine(final Widget sprite) {
        return 220 + 5 * sprite.characterId + randomInt(5);
    }

    /**
     * Returns true on rolls 35–99, which is 65 chances in 100. The chance rises to 80 in 100
     * (rolls 20–99) when bonusWon is set and lookupStringInt(currentProgress, 3) is at most
     * currentPayout.
     */
    static boolean randomDecision() {
        final int roll = randomInt(100);
        if (GameCanvas.bonusWon) {
            if (GameCanvas.lookupStringInt(GameCanvas.currentProgress, 3) <= GameCanvas.currentPayout) {
                return roll >= 20;
            }
            return roll >= 35;
        }
        else {
            return roll >= 35;
        }
    }

    /**
     * Runs the vote that puts one contestant out. It fills scores[voter][candidate] with each
     * voter's estimate of a candidate's hand, built from the candidate's current claims. Codes the
     * voter holds adjust the hidden claims, and -2 entries are penalised. Each voter then picks a
     * low-scoring rival with some randomness, and the last vote is replaced by activeIndex. The
     * votes are tallied, and a tie is settled at random, with one stored vote rewritten. Votes
     * land in roundOneVotes or roundTwoVotes, and the chosen player index is returned.
     */
    static int pickEliminated(int round) {
        // In round two, a turn that falls on a contestant out of the game moves one step to the
        // next, wrapping from 3 back to 0. Only one step is taken.
        if (round == 2 && !GameCanvas.contestants[GameCanvas.activeIndex].inGame && ++GameCanvas.activeIndex == 3) {
            GameCanvas.activeIndex = 0;
        }
        int voteCount;
        if (round == 1) {
            voteCount = 4;
        }
        else {
            voteCount = 3;
        }
        // Score de chaque joueur (ligne) face à chaque autre joueur (colonne).
        final int[][] scores = new int[4][4];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                // In round two the eliminated player's column gets 1000000 in every row, its own
                // included. That is far above any score the claims can reach, so voters do not
                // choose that player.
                if (round == 2 && GameCanvas.eliminatedPlayer == i) {
                    scores[j][i] = 1000000;
                }
                else if (i != j) {
                    final int voter = j;
                    final int candidate = i;
                    int score = 0;
                    // claimed is a working copy, so the candidate's real claims stay untouched.
                    // voterBalls, however, is the voter's actual array, so the writes to it below
                    // change that contestant's balls.
                    final int[] claimed = new int[(round == 1) ? 4 : 5];
                    int[] hiddenPositions;
                    if (round == 1) {
                        hiddenPositions = new int[2];
                        hiddenPositions[0] = 0;
                        hiddenPositions[1] = 3;
                    }
                    else {
                        hiddenPositions = new int[3];
                        hiddenPositions[0] = 0;
                        hiddenPositions[1] = 3;
                        hiddenPositions[2] = 4;
                    }
                    byte[] candidateClaims;
                    if (round == 1) {
                        candidateClaims = GameCanvas.contestants[candidate].roundOneClaims;
                    }
                    else {
                        candidateClaims = GameCanvas.contestants[candidate].roundTwoClaims;
                    }
                    byte[] voterBalls;
                    if (round == 1) {
                        voterBalls = GameCanvas.contestants[voter].roundOneBalls;
                    }
                    else {
                        voterBalls = GameCanvas.contestants[voter].roundTwoBalls;
                    }
                    for (int k = 0; k < claimed.length; ++k) {
                        claimed[k] = candidateClaims[k];
                    }
                    // Traite le premier code en double.
                    for (int l = 0; l < claimed.length; ++l) {
                        if (claimed[l] >= 0) {
                            int duplicated = 0;
                            for (int m = l + 1; m < claimed.length; ++m) {
                                if (claimed[l] == claimed[m]) {
                                    duplicated = 1;
                                }
                            }
                            if (duplicated != 0) {
                                // In round two, three equal hidden codes set claim 4 to -2 when
                                // the repeated code is below firstBoundary, or to code
                                // cashCodeCount-1 (worth 10) otherwise. Any other duplicate moves
                                // claim 4, if it holds a code, to a random code between its own
                                // and 64.
                                if (round != 1) {
                                    if (claimed[0] == claimed[3] && claimed[3] == claimed[4]) {
                                        if (claimed[l] < Formation.firstBoundary) {
                                            claimed[4] = -2;
                                        }
                                        else {
                                            claimed[4] = Formation.cashCodeCount - 1;
                                        }
                                    }
                                    else if (claimed[4] >= 0) {
                                        claimed[4] += randomInt(Formation.cashCodeCount - claimed[4]);
                                    }
                                }
                                // If the voter holds the candidate's claim-0 code at its own
                                // position 0, the voter's ball 3 becomes -2 and handling stops.
                                // The same happens with positions 3 and 0 swapped.
                                if (voterBalls[0] == claimed[0]) {
                                    voterBalls[3] = -2;
                                    break;
                                }
                                if (voterBalls[3] == claimed[3]) {
                                    voterBalls[0] = -2;
                                    break;
                                }
                                // Otherwise claim 0 counts as -2, and claim 3 moves to a random
                                // code between its own and 64. If that lands on an amount of 4000
                                // or more, it is redrawn from codes 12–64.
                                claimed[0] = -2;
                                if (claimed[3] >= 0) {
                                    claimed[3] += randomInt(Formation.cashCodeCount - claimed[3]);
                                    if (Formation.thresholds[claimed[3]] >= 4000) {
                                        claimed[3] = Formation.firstBoundary + randomInt(Formation.cashCodeCount - Formation.firstBoundary);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // When a hidden claim matches a voter ball worth 20000 or more (codes 0–3),
                    // the candidate's claim at that ball's own index is set to -2.
                    for (int ball = 0; ball < voterBalls.length; ++ball) {
                        for (int h = 0; h < hiddenPositions.length; ++h) {
                            if (voterBalls[ball] >= 0 && claimed[hiddenPositions[h]] == voterBalls[ball] && Formation.thresholds[voterBalls[ball]] >= 20000) {
                                claimed[ball] = -2;
                            }
                        }
                    }
                    // variants holds claimed.length + 1 copies of the claims: row 0, then one row
                    // per claim.
                    final int[][] variants = new int[claimed.length + 1][claimed.length];
                    for (int copy = 0; copy < variants.length; ++copy) {
                        System.arraycopy(claimed, 0, variants[copy], 0, claimed.length);
                    }
                    // For claim c, row c+1 is cleared to -1 when row 0's entry c is already
                    // negative, and otherwise keeps only entries equal to claimed[c]. In every
                    // other row, row 0 included, entries equal to claimed[c] become -1. Row 0
                    // changes while this loop runs, so later claims see the updated row.
                    for (int claim = 0; claim < claimed.length; ++claim) {
                        for (int v = 0; v < variants.length; ++v) {
                            for (int col = 0; col < variants[v].length; ++col) {
                                if (variants[0][claim] < 0 && claim + 1 == v) {
                                    variants[v][col] = -1;
                                }
                                else if (claim + 1 == v) {
                                    if (variants[v][col] != claimed[claim]) {
                                        variants[v][col] = -1;
                                    }
                                }
                                else if (variants[v][col] == claimed[claim]) {
                                    variants[v][col] = -1;
                                }
                            }
                        }
                    }
                    for (int line = 1; line <= claimed.length; ++line) {
                        final int[] filtered = variants[line];
                        boolean uniform = true;
                        boolean repeated = false;
                        // Cherche une valeur répétée, sinon vérifie si la ligne est uniforme.
                        Label_search:
                        for (int first = 0; first < filtered.length; ++first) {
                            for (int second = first; second < filtered.length; ++second) {
                                if (filtered[second] != -1 && first != second && filtered[second] == filtered[first]) {
                                    repeated = true;
                                    break Label_search;
                                }
                                if (filtered[second] != filtered[first]) {
                                    uniform = false;
                                }
                            }
                        }
                        // A row with a repeated code, or with all entries equal, clears each claim
                        // whose row entry is a code of 0 or more that also equals one of the
                        // numbers in hiddenPositions.
                        if (repeated || uniform) {
                            for (int index = 0; index < claimed.length; ++index) {
                                if (variants[line][index] >= 0 && contains(hiddenPositions, variants[line][index])) {
                                    claimed[index] = -1;
                                }
                            }
                        }
                    }
                    // Scans claims worth 40000 or more whose code also equals a number in
                    // hiddenPositions. The first such claim is kept. The second is cleared to -1,
                    // and on a coin flip every remaining such claim has its code shifted right by
                    // one, after which the scan stops.
                    int bigCount = 0;
                    for (int pos = 0; pos < claimed.length; ++pos) {
                        final int code = claimed[pos];
                        if (code >= 0 && Formation.thresholds[code] >= 40000 && contains(hiddenPositions, code)) {
                            if (bigCount > 0) {
                                claimed[pos] = -1;
                                final boolean halve = randomInt(2) == 0;
                                for (int other = 0; other < claimed.length && halve; ++other) {
                                    final int otherCode = claimed[other];
                                    if (otherCode >= 0 && Formation.thresholds[otherCode] >= 40000 && contains(hiddenPositions, otherCode)) {
                                        claimed[other] >>= 1;
                                    }
                                }
                                break;
                            }
                            ++bigCount;
                        }
                    }
                    // Chaque code absent coûte une pénalité croissante.
                    int penalty = -10000;
                    // Candidate 3's penalties start at 0 instead of -10000 and still fall by 15000
                    // per absent code.
                    if (candidate == 3) {
                        penalty = 0;
                    }
                    // Example: claims worth 18000, -2, -2 and 9500 score 18000 - 10000 - 25000 +
                    // 9500 = -7500 for contestants 0–2. For contestant 3 they score 18000 + 0 -
                    // 15000 + 9500 = 12500. Entries of -1 add nothing.
                    for (int slot = 0; slot < claimed.length; ++slot) {
                        if (claimed[slot] == -2) {
                            score += penalty;
                            penalty -= 15000;
                        }
                        else if (claimed[slot] != -1) {
                            score += Formation.thresholds[claimed[slot]];
                        }
                    }
                    scores[voter][candidate] = score;
                }
            }
        }
        int[] votes;
        if (round == 1) {
            votes = Formation.roundOneVotes;
        }
        else {
            votes = Formation.roundTwoVotes;
        }
        int cast = 0;
        // Voters are taken in index order, skipping the eliminated player in round two.
        // votes[cast] therefore matches the voter index only up to that player.
        for (int voter = 0; voter < 4; ++voter) {
            if (round != 2 || GameCanvas.eliminatedPlayer != voter) {
                final int[] voterScores = scores[voter];
                final int jitter = 40;
                int choice = -1;
                for (int candidate = 0; candidate < voterScores.length; ++candidate) {
                    // The first rival becomes choice. A later rival replaces it when choice's
                    // score, scaled by a random 61 to 140 percent, exceeds the rival's score.
                    // Example: with choice at 10000 and a rival at 9000, the switch happens
                    // whenever the factor is 91 or more.
                    if (candidate != voter && (choice < 0 || voterScores[choice] * (100 - randomInt(80) + jitter) / 100 > voterScores[candidate])) {
                        choice = candidate;
                    }
                }
                votes[cast] = choice;
                ++cast;
            }
        }
        // The last slot is overwritten with activeIndex, replacing the vote of the last voter
        // taken.
        votes[voteCount - 1] = GameCanvas.activeIndex;
        // Décompte des votes pour chaque joueur.
        final int[] tally = new int[4];
        final int[] leaders = new int[voteCount];
        for (int p = 0; p < 4; ++p) {
            tally[p] = 0;
        }
        // leaders first holds a copy of the votes for counting. It is then reused as the list of
        // players sharing the top count.
        System.arraycopy(votes, 0, leaders, 0, voteCount);
        for (int v = 0; v < voteCount; ++v) {
            ++tally[leaders[v]];
        }
        // Starts from player 0 and scans upward: an equal count joins the list, and a higher count
        // restarts it. Example: tallies {1, 2, 0, 2} give most = 2 with leaders 1 and 3.
        int tied = 1;
        int most = tally[0];
        leaders[0] = 0;
        for (int p = 1; p < 4; ++p) {
            if (most == tally[p]) {
                ++tied;
                leaders[tied - 1] = p;
            }
            else if (most < tally[p]) {
                tied = 1;
                most = tally[p];
                leaders[0] = p;
            }
        }
        if (tied > 1) {
            // A four-way tie is possible only in round one, with one vote each. A random player is
            // chosen. The first slot from 0 to voteCount-2 that is not that player's own and not
            // already voting for it is rewritten to it.
            if (tied == 4) {
                final int chosen = leaders[randomInt(tied)];
                for (int v = 0; v < voteCount - 1; ++v) {
                    if (v != chosen && votes[v] != chosen) {
                        votes[v] = chosen;
                        return chosen;
                    }
                }
                return chosen;
            }
            // In a three-way tie, the vote stored at index 2 decides. The first earlier slot whose
            // voter is not that player, and which has not already voted for it, is rewritten to
            // it. In round two the slot index is raised by one at or after eliminatedPlayer to
            // give the voter index.
            if (tied == 3) {
                final int thirdVote = votes[2];
                for (int w = 0; w < voteCount - 1; ++w) {
                    if (w + (round == 2 && w >= GameCanvas.eliminatedPlayer ? 1 : 0) != thirdVote && votes[w] != thirdVote) {
                        votes[w] = thirdVote;
                        return thirdVote;
                    }
                }
                return thirdVote;
            }
            // In a two-way tie, one leader is drawn at random, and the first slot not already
            // voting for it is rewritten to it. If that slot's voter is the leader itself, the
            // vote instead moves to the first player after the leader, wrapping past 3, that
            // differs from the current vote.
            final int out = leaders[randomInt(tied)];
            for (int u = 0; u < voteCount - 1; ++u) {
                if (votes[u] != out) {
                    if (u != out) {
                        votes[u] = out;
                        return out;
                    }
                    int other = out;
                    do {
                        other = (other + 1) % 4;
                    } while (votes[u] == other);
                    votes[u] = other;
                    return out;
                }
            }
            return out;
        }
        // A single leader is returned with the votes left as cast.
        return leaders[0];
    }

    /**
     * Reports whether value occurs anywhere in values, scanning from the start.
     */
    private static boolean contains(final int[] values, final int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }
}

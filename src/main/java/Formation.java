import java.util.Random;

public final class Formation extends GameCanvas {
    public static int[] thresholds; // Montant associé à chaque code (100 éléments).
    public static byte[] codeSlots; // Les 16 codes tirés (-1 libre, -2 sans code).
    public static byte[] shuffledCodes; // Les 15 codes à distribuer.
    public static int[] codeRanges = new int[30]; // Codes retenus pour chaque tranche de montants (30 entrées).
    public static byte[] turnOrder; // Ordre des joueurs. Initial {-1,-1,-1,-1}.
    public static byte[] activeOrder; // Ordre des joueurs autres que le joueur 3.
    public static byte[] defaultOrder; // Trois entrées, initialement -1.
    private static int averageCost; // Montant moyen.
    private static int maxCost; // Montant maximal.
    private static int minCost; // Montant minimal.
    private static int upperMargin; // Écart entre le montant maximal et le montant moyen.
    private static int lowerMargin; // Écart entre le montant moyen et le montant minimal.
    public static int updateCount; // Nombre de codes ajustés.
    public static int[] partnerTable; // Partenaires choisis pour les 4 codes.
    public static int[] partnerTableAlt; // Partenaires choisis pour les 5 codes.
    private static int firstBoundary; // Premier code de la deuxième tranche.
    private static int secondBoundary; // Premier code de la troisième tranche.
    private static int costLimit; // Nombre de codes utilisés.
    private static byte[] extremeIndices; // Joueurs au total le plus fort, moyen et le plus faible.
    private static int sumCost; // Montant total.
    static int costCount; // Nombre de montants comptés.
    private static int processedCount; // Nombre de joueurs déjà parcourus.
    private static int maxCostSeen; // Montant maximum rencontré.
    private static int minCostSeen; // Montant minimum rencontré.
    private static int[] teamTotals; // Total des montants de chaque joueur.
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
        partnerTable = new int[4];
        partnerTableAlt = new int[3];
        firstBoundary = 0;
        secondBoundary = 0;
        costLimit = 0;
        extremeIndices = new byte[3];
        sumCost = 0;
        costCount = 0;
        processedCount = 0;
        maxCostSeen = 0;
        minCostSeen = 75000;
        teamTotals = new int[4];
        random = new Random();
    }

    public static void setRound(final int n) {
        for (int i = 0; i < 16; ++i) {
            codeSlots[i] = -1;
        }
        for (int j = 0; j < 15; ++j) {
            shuffledCodes[j] = -1;
        }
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
        costLimit = 65;
    }

    private static byte expandTemplate(final int n) {
        int n2 = 100;
        while (--n2 >= 1 && n > Formation.thresholds[n2]) {}
        return (byte)n2;
    }

    private static int refresh() {
        int n = 0;
        int n2 = 0;
        final int n3 = GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameCounter;
        final int n4 = GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].selectedIndex;
        int n5 = 0;
        int n6 = 0;
        int n7 = 0;
        switch (n3) {
            case 20:
            case 30:
                if (GameCanvas.difficulty == 1) {
                    if (GameCanvas.cardSprites[Formation.extremeIndices[2]].frameC[1] >= 0) {
                        n6 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[2]].frameC[1]];
                    }
                    if (GameCanvas.cardSprites[Formation.extremeIndices[2]].frameC[2] >= 0) {
                        n7 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[2]].frameC[2]];
                    }
                }
                else {
                    if (GameCanvas.cardSprites[Formation.extremeIndices[2]].frameD[1] >= 0) {
                        n6 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[2]].frameD[1]];
                    }
                    if (GameCanvas.cardSprites[Formation.extremeIndices[2]].frameD[2] >= 0) {
                        n7 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[2]].frameD[2]];
                    }
                }
                n5 = ((n6 > n7) ? n6 : n7);
                break;
            case 40:
            case 50:
                if (GameCanvas.difficulty == 1) {
                    if (GameCanvas.cardSprites[Formation.extremeIndices[1]].frameC[1] >= 0) {
                        n6 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[1]].frameC[1]];
                    }
                    if (GameCanvas.cardSprites[Formation.extremeIndices[1]].frameC[2] >= 0) {
                        n7 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[1]].frameC[2]];
                    }
                }
                else {
                    if (GameCanvas.cardSprites[Formation.extremeIndices[1]].frameD[1] >= 0) {
                        n6 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[1]].frameD[1]];
                    }
                    if (GameCanvas.cardSprites[Formation.extremeIndices[1]].frameD[2] >= 0) {
                        n7 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[1]].frameD[2]];
                    }
                }
                if (n4 >= 25) {
                    n5 = ((n6 > n7) ? n6 : n7);
                    break;
                }
                // Le plus petit des deux montants non nuls.
                n5 = ((n6 > n7) ? ((n7 == 0) ? n6 : n7) : ((n6 == 0) ? n7 : n6));
                break;
            case 60:
                if (GameCanvas.difficulty == 1) {
                    if (GameCanvas.cardSprites[Formation.extremeIndices[0]].frameC[1] >= 0) {
                        n6 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[0]].frameC[1]];
                    }
                    if (GameCanvas.cardSprites[Formation.extremeIndices[0]].frameC[2] >= 0) {
                        n7 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[0]].frameC[2]];
                    }
                }
                else {
                    if (GameCanvas.cardSprites[Formation.extremeIndices[0]].frameD[1] >= 0) {
                        n6 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[0]].frameD[1]];
                    }
                    if (GameCanvas.cardSprites[Formation.extremeIndices[0]].frameD[2] >= 0) {
                        n7 = Formation.thresholds[GameCanvas.cardSprites[Formation.extremeIndices[0]].frameD[2]];
                    }
                }
                n5 = ((n6 > n7) ? n6 : n7);
                break;
        }
        final int n8 = n5 / 100;
        n = n8 * 10 + n8 * randomInt(n4);
        if (randomInt(4) % 2 == 0) {
            n2 = n5 + n;
        }
        else {
            n2 = n5 - n;
        }
        return n2;
    }

    private static void fixDuplicates(final byte[] array, final byte[] array2) {
        int n = -1;
        int i = 0;
        // Un code en double est décalé jusqu'à devenir unique.
        while (i < array.length) {
            if (i == 1 || i == 2) {
                ++i;
                continue;
            }
            if (array[i] < 0) {
                if (array2[i] < 0) {
                    array[i] = -2;
                    ++i;
                    continue;
                }
                array[i] = array2[i];
            }
            if (array[i] >= Formation.costLimit) {
                array[i] = 0;
            }
            int n2 = 1;
            for (int j = 0; j < i; ++j) {
                if (array[j] == array[i]) {
                    n2 = 0;
                    break;
                }
            }
            for (int k = 0; k < 4; ++k) {
                byte[] array3;
                if (GameCanvas.difficulty == 1) {
                    array3 = GameCanvas.cardSprites[k].frameC;
                }
                else {
                    array3 = GameCanvas.cardSprites[k].frameD;
                }
                if (array3[1] == array[i] || array3[2] == array[i]) {
                    n2 = 0;
                    break;
                }
            }
            if (n2 != 0) {
                n = -1;
                ++i;
            }
            else {
                array[i] += n;
                if (array[i] < 0) {
                    array[i] = 0;
                    n = 1;
                }
            }
        }
    }

    static void planFirst() {
        if (!GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].enabled) {
            return;
        }
        boolean b = false;
        int i = -1;
        do {
            ++i;
            if (Formation.turnOrder[i] == 3) {
                b = true;
            }
        } while (Formation.turnOrder[i] != Formation.activeOrder[GameCanvas.selectedSlot]);
        resetSlot(b ? (GameCanvas.selectedSlot + 1) : GameCanvas.selectedSlot);
        final int n = 0;
        final int n2 = 0;
        final int n3 = 0;
        final int selectedIndex = GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].selectedIndex;
        final int n4 = Formation.upperMargin / 100;
        final int n5 = 0;
        final int n6 = 0;
        final int n7 = n4 * selectedIndex;
        final byte b2 = GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].frameC[0];
        final byte b3 = GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].frameC[3];
        if (b2 < 0) {
            final int refresh = refresh();
            GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].frameC[0] = expandTemplate(refresh);
            final int updateCount = Formation.updateCount;
            Formation.updateCount = updateCount + 1;
        }
        else if (Formation.thresholds[b2] < Formation.averageCost) {
            final int n8 = Formation.thresholds[b2] + Formation.lowerMargin + n7;
            GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].frameC[0] = expandTemplate(n8);
            final int updateCount2 = Formation.updateCount;
            Formation.updateCount = updateCount2 + 1;
        }
        if (b3 < 0) {
            final int refresh2 = refresh();
            GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].frameC[3] = expandTemplate(refresh2);
            final int updateCount3 = Formation.updateCount;
            Formation.updateCount = updateCount3 + 1;
        }
        else if (Formation.thresholds[b3] < Formation.averageCost) {
            final int n9 = Formation.thresholds[b3] + Formation.lowerMargin + n7;
            GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].frameC[3] = expandTemplate(n9);
            final int updateCount4 = Formation.updateCount;
            Formation.updateCount = updateCount4 + 1;
        }
        fixDuplicates(GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameC, GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameA);
    }

    static void planSecond() {
        if (!GameCanvas.cardSprites[Formation.activeOrder[GameCanvas.selectedSlot]].enabled) {
            return;
        }
        boolean b = false;
        int i = -1;
        do {
            ++i;
            if (Formation.turnOrder[i] == 3) {
                b = true;
            }
        } while (Formation.turnOrder[i] != Formation.activeOrder[GameCanvas.selectedSlot]);
        resetSlot(b ? (GameCanvas.selectedSlot + 1) : GameCanvas.selectedSlot);
        final int n = 0;
        final int n2 = 0;
        final int n3 = 0;
        final int selectedIndex = GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].selectedIndex;
        final int n4 = Formation.upperMargin / 100;
        final int n5 = 0;
        final int n6 = 0;
        final int n7 = 0;
        final int n8 = n4 * selectedIndex;
        final byte b2 = GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[0];
        final byte b3 = GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[3];
        final byte b4 = GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[4];
        if (b2 < 0) {
            final int refresh = refresh();
            GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[0] = expandTemplate(refresh);
            final int updateCount = Formation.updateCount;
            Formation.updateCount = updateCount + 1;
        }
        else if (Formation.thresholds[b2] < Formation.averageCost) {
            final int n9 = Formation.thresholds[b2] + Formation.lowerMargin + n8;
            GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[0] = expandTemplate(n9);
            final int updateCount2 = Formation.updateCount;
            Formation.updateCount = updateCount2 + 1;
        }
        if (b3 < 0) {
            final int refresh2 = refresh();
            GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[3] = expandTemplate(refresh2);
            final int updateCount3 = Formation.updateCount;
            Formation.updateCount = updateCount3 + 1;
        }
        else if (Formation.thresholds[b3] < Formation.averageCost) {
            final int n10 = Formation.thresholds[b3] + Formation.lowerMargin + n8;
            GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[3] = expandTemplate(n10);
            final int updateCount4 = Formation.updateCount;
            Formation.updateCount = updateCount4 + 1;
        }
        if (b4 < 0) {
            final int refresh3 = refresh();
            GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[4] = expandTemplate(refresh3);
            final int updateCount5 = Formation.updateCount;
            Formation.updateCount = updateCount5 + 1;
        }
        else if (Formation.thresholds[b4] < Formation.averageCost) {
            final int n11 = Formation.thresholds[b4] + Formation.lowerMargin + n8;
            GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD[4] = expandTemplate(n11);
            final int updateCount6 = Formation.updateCount;
            Formation.updateCount = updateCount6 + 1;
        }
        fixDuplicates(GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameD, GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].frameB);
    }

    static void deal() {
        for (int i = 0; i <= 3; ++i) {
            for (int j = 0; j <= 4; ++j) {
                if (!GameCanvas.cardSprites[Formation.turnOrder[i]].visible) {
                    GameCanvas.cardSprites[Formation.turnOrder[i]].frameD[j] = -1;
                }
                else {
                    GameCanvas.cardSprites[Formation.turnOrder[i]].frameD[j] = GameCanvas.cardSprites[Formation.turnOrder[i]].frameB[j];
                }
            }
        }
    }

    static void dealCommunity() {
        for (int i = 0; i <= 3; ++i) {
            for (int j = 0; j <= 3; ++j) {
                GameCanvas.cardSprites[Formation.turnOrder[i]].frameC[j] = GameCanvas.cardSprites[Formation.turnOrder[i]].frameA[j];
            }
        }
    }

    private static void resetSlot(final int n) {
        Formation.minCostSeen = 75000;
        Formation.maxCostSeen = 0;
        Formation.costCount = 0;
        Formation.sumCost = 0;
        Formation.processedCount = 0;
        for (int i = 0; i <= 3; ++i) {
            Formation.teamTotals[i] = 0;
        }
        for (int j = 0; j <= 3; ++j) {
            for (int k = 1; k <= 2; ++k) {
                if (GameCanvas.difficulty == 1) {
                    final int n2 = j;
                    final int n3 = k;
                    if (Formation.processedCount < n) {
                        if (GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[0] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[0]];
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[0]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[0]];
                            }
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[0]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[0]];
                            }
                        }
                        ++Formation.costCount;
                        if (GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[3] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[3]];
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[3]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[3]];
                            }
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[3]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[3]];
                            }
                        }
                        ++Formation.costCount;
                    }
                    if (GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[n3] >= 0) {
                        Formation.sumCost += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[n3]];
                        if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[n3]] > Formation.maxCostSeen) {
                            Formation.maxCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[n3]];
                        }
                        if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[n3]] < Formation.minCostSeen) {
                            Formation.minCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[n3]];
                        }
                        Formation.teamTotals[Formation.turnOrder[n2]] += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n2]].frameC[n3]];
                    }
                    ++Formation.costCount;
                }
                else {
                    if (!GameCanvas.cardSprites[Formation.turnOrder[j]].visible) {
                        continue;
                    }
                    final int n4 = k;
                    final int n5 = j;
                    if (Formation.processedCount < n) {
                        if (GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[0] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[0]];
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[0]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[0]];
                            }
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[0]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[0]];
                            }
                        }
                        ++Formation.costCount;
                        if (GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[3] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[3]];
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[3]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[3]];
                            }
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[3]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[3]];
                            }
                        }
                        ++Formation.costCount;
                        if (GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[4] >= 0) {
                            Formation.sumCost += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[4]];
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[4]] > Formation.maxCostSeen) {
                                Formation.maxCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[4]];
                            }
                            if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[4]] < Formation.minCostSeen) {
                                Formation.minCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[4]];
                            }
                        }
                        ++Formation.costCount;
                    }
                    if (GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[n4] >= 0) {
                        Formation.sumCost += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[n4]];
                        if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[n4]] > Formation.maxCostSeen) {
                            Formation.maxCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[n4]];
                        }
                        if (Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[n4]] < Formation.minCostSeen) {
                            Formation.minCostSeen = Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[n4]];
                        }
                        Formation.teamTotals[Formation.turnOrder[n5]] += Formation.thresholds[GameCanvas.cardSprites[Formation.turnOrder[n5]].frameD[n4]];
                    }
                    ++Formation.costCount;
                }
            }
            ++Formation.processedCount;
        }
        int n6 = 0;
        int n7 = 150000;
        for (int l = 0; l <= 3; ++l) {
            if (l != n) {
                if (Formation.teamTotals[Formation.turnOrder[l]] > n6) {
                    Formation.extremeIndices[0] = Formation.turnOrder[l];
                    n6 = Formation.teamTotals[Formation.turnOrder[l]];
                }
                if (Formation.teamTotals[Formation.turnOrder[l]] < n7) {
                    Formation.extremeIndices[2] = Formation.turnOrder[l];
                    n7 = Formation.teamTotals[Formation.turnOrder[l]];
                }
            }
        }
        for (int n8 = 0; n8 <= 3; ++n8) {
            if (n8 != n && Formation.extremeIndices[2] != Formation.turnOrder[n8] && Formation.extremeIndices[0] != Formation.turnOrder[n8]) {
                Formation.extremeIndices[1] = Formation.turnOrder[n8];
            }
        }
        if (n7 <= 100) {
            Formation.extremeIndices[2] = Formation.extremeIndices[1];
        }
        Formation.averageCost = Formation.sumCost / Formation.costCount;
        Formation.averageCost += GameCanvas.cardSprites[Formation.turnOrder[GameCanvas.selectedSlot]].selectedIndex * (Formation.averageCost / 100);
        Formation.maxCost = Formation.maxCostSeen;
        Formation.minCost = Formation.minCostSeen;
        Formation.upperMargin = Formation.maxCost - Formation.averageCost;
        Formation.lowerMargin = Formation.averageCost - Formation.minCost;
    }

    static void resetState() {
        final int n = 0;
        final int n2 = 0;
        for (int i = 0; i <= 3; ++i) {
            Formation.turnOrder[i] = -1;
        }
        final int n3 = randomInt(4);
        Formation.turnOrder[n3] = -2;
        int j = n;
        // Place les joueurs 0 à 2 dans un ordre aléatoire, sans doublon.
        while (j <= 2) {
            final byte turnOrder = (byte)randomInt(3);
            boolean used = false;
            for (int n5 = 0; n5 <= 3; ++n5) {
                if (Formation.turnOrder[n5] == turnOrder) {
                    used = true;
                    break;
                }
            }
            if (!used) {
                Formation.turnOrder[j] = turnOrder;
                ++j;
            }
        }
        Formation.turnOrder[3] = 3;
    }

    static void refillDeck() {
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

    static void initTable() {
        resetState(1);
    }

    static void initHands() {
        for (int i = 0; i <= 3; ++i) {
            GameCanvas.cardSprites[3].frameA[i] = Formation.codeSlots[i];
        }
        for (int j = 0; j <= 3; ++j) {
            GameCanvas.cardSprites[0].frameA[j] = Formation.codeSlots[j + 4];
        }
        for (int k = 0; k <= 3; ++k) {
            GameCanvas.cardSprites[1].frameA[k] = Formation.codeSlots[k + 8];
        }
        for (int l = 0; l <= 3; ++l) {
            GameCanvas.cardSprites[2].frameA[l] = Formation.codeSlots[l + 12];
        }
    }

    static void shuffle() {
        int i = 0;
        int j = 0;
        int k = 0;
        // Recopie les codes des joueurs visibles.
        for (int step = 0; step < 13; ++step) {
            if (GameCanvas.cardSprites[j].visible) {
                Formation.shuffledCodes[k] = GameCanvas.cardSprites[j].frameA[i];
                ++k;
                if (++i != 4) {
                    continue;
                }
                i = 0;
            }
            ++j;
        }
        Formation.shuffledCodes[12] = -1;
        int n4 = 12;
        // Ajoute deux codes dont le montant n'est pas déjà tiré.
        while (n4 <= 13) {
            final byte b = (byte)randomInt(Formation.costLimit);
            boolean taken = false;
            for (int n6 = 0; n6 < 16; ++n6) {
                if (Formation.codeSlots[n6] >= 0 && Formation.thresholds[Formation.codeSlots[n6]] == Formation.thresholds[b]) {
                    taken = true;
                    break;
                }
            }
            if (!taken && b != Formation.shuffledCodes[12]) {
                Formation.shuffledCodes[n4] = b;
                ++n4;
            }
        }
        Formation.shuffledCodes[14] = -2;
        int l = 15;
        int n12 = 0;
        int n11 = 0;
        int n3 = 0;
        // Mélange les codes et les distribue par cinq aux joueurs visibles.
        do {
            if (GameCanvas.cardSprites[n12].visible) {
                final int n14 = n3 + (byte)randomInt(l);
                final byte b3 = Formation.shuffledCodes[n3];
                Formation.shuffledCodes[n3] = Formation.shuffledCodes[n14];
                GameCanvas.cardSprites[n12].frameB[n11] = Formation.shuffledCodes[n14];
                Formation.shuffledCodes[n14] = b3;
                --l;
                ++n3;
                if (++n11 == 5) {
                    n11 = 0;
                    ++n12;
                }
            }
            else {
                ++n12;
                n11 = 0;
            }
        } while (n3 < 15);
    }

    static void advanceTick() {
        resetState(2);
    }

    static void initDeck() {
        byte b = 0;
        int i = 0;
        while (i < 12) {
            final byte b2 = (byte)randomInt(16);
            if (Formation.codeSlots[b2] != -1) {
                continue;
            }
            // Tire un code de la tranche voulue qui n'est pas encore utilisé.
            while (true) {
                if (i >= 0 && i <= 3) {
                    b = (byte)randomInt(firstBoundary);
                }
                else if (i >= 4 && i <= 7) {
                    b = (byte)(randomInt(secondBoundary - firstBoundary) + firstBoundary);
                }
                else if (i >= 8 && i <= 9) {
                    b = (byte)(randomInt(10) + secondBoundary);
                }
                else if (i >= 10 && i <= 11) {
                    b = (byte)(randomInt(costLimit - secondBoundary) + secondBoundary);
                }
                boolean present = false;
                for (int j = 0; j < 16; ++j) {
                    if (Formation.codeSlots[j] == b) {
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
                if (Formation.codeSlots[k] >= 0 && Formation.codeSlots[k] != b && Formation.thresholds[Formation.codeSlots[k]] == Formation.thresholds[b]) {
                    sameAmount = true;
                    break;
                }
            }
            if (!sameAmount) {
                Formation.codeSlots[b2] = b;
                ++i;
            }
        }
        for (int n15 = 0; n15 < 4; ++n15) {
            for (int n16 = 0; n16 < 16; ++n16) {
                if (Formation.codeSlots[n16] == -1) {
                    Formation.codeSlots[n16] = -2;
                }
            }
        }
    }

    final static int randomInt(final int n) {
        if (n > 0) {
            return Math.abs(Formation.random.nextInt()) % n;
        }
        return 0;
    }

    static void initPlayers() {
        int n = 0;
        for (int i = 0; i <= 3; ++i) {
            if (Formation.turnOrder[i] != 3) {
                Formation.activeOrder[n] = Formation.turnOrder[i];
                ++n;
            }
        }
    }

    static void clearHands() {
        final int[] array = new int[3];
        for (int i = 0; i <= 2; ++i) {
            if (GameCanvas.difficulty == 1) {
                for (int j = 0; j <= 3; ++j) {
                    if (GameCanvas.cardSprites[i].frameC[j] > -1) {
                        final int[] array2 = array;
                        final int n = i;
                        array2[n] += Formation.thresholds[GameCanvas.cardSprites[i].frameC[j]];
                    }
                }
            }
            else {
                for (int k = 0; k <= 4; ++k) {
                    if (GameCanvas.cardSprites[i].frameD[k] > -1) {
                        final int[] array3 = array;
                        final int n2 = i;
                        array3[n2] += Formation.thresholds[GameCanvas.cardSprites[i].frameD[k]];
                    }
                }
            }
        }
    }

    private static void resetState(final int n) {
        int n2;
        if (n == 1) {
            n2 = 4;
        }
        else {
            n2 = 5;
        }
        for (int i = 0; i <= 2; ++i) {
            if (GameCanvas.cardSprites[i].visible) {
                byte[] array;
                if (n == 1) {
                    array = GameCanvas.cardSprites[i].frameA;
                }
                else {
                    array = GameCanvas.cardSprites[i].frameB;
                }
                int k;
                int n3;
                for (k = 0, n3 = 0; n3 < n2; ++n3) {
                    if (array[n3] == -2) {
                        ++k;
                    }
                }
                if (k >= 2) {
                    GameCanvas.cardSprites[i].enabled = true;
                }
                else {
                    GameCanvas.cardSprites[i].enabled = (randomInt(100) <= GameCanvas.cardSprites[i].frameCounter);
                }
            }
        }
    }

    static int pickLine(final Widget sprite) {
        return 220 + 5 * sprite.anchorY + randomInt(5);
    }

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

    static int pickEliminated(int n) {
        if (n == 2 && !GameCanvas.cardSprites[GameCanvas.activeIndex].visible && ++GameCanvas.activeIndex == 3) {
            GameCanvas.activeIndex = 0;
        }
        int n2;
        if (n == 1) {
            n2 = 4;
        }
        else {
            n2 = 3;
        }
        // Score de chaque joueur (ligne) face à chaque autre joueur (colonne).
        final int[][] array = new int[4][4];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                if (n == 2 && GameCanvas.currentLevel == i) {
                    array[j][i] = 1000000;
                }
                else if (i != j) {
                    final int n4 = j;
                    final int n5 = i;
                    int n9 = 0;
                    final int[] array2 = new int[(n == 1) ? 4 : 5];
                    int[] array3;
                    if (n == 1) {
                        array3 = new int[2];
                        array3[0] = 0;
                        array3[1] = 3;
                    }
                    else {
                        array3 = new int[3];
                        array3[0] = 0;
                        array3[1] = 3;
                        array3[2] = 4;
                    }
                    byte[] array4;
                    if (n == 1) {
                        array4 = GameCanvas.cardSprites[n5].frameC;
                    }
                    else {
                        array4 = GameCanvas.cardSprites[n5].frameD;
                    }
                    byte[] array5;
                    if (n == 1) {
                        array5 = GameCanvas.cardSprites[n4].frameA;
                    }
                    else {
                        array5 = GameCanvas.cardSprites[n4].frameB;
                    }
                    for (int k = 0; k < array2.length; ++k) {
                        array2[k] = array4[k];
                    }
                    // Traite le premier code en double.
                    for (int l = 0; l < array2.length; ++l) {
                        if (array2[l] >= 0) {
                            int n10 = 0;
                            for (int n11 = l + 1; n11 < array2.length; ++n11) {
                                if (array2[l] == array2[n11]) {
                                    n10 = 1;
                                }
                            }
                            if (n10 != 0) {
                                if (n != 1) {
                                    if (array2[0] == array2[3] && array2[3] == array2[4]) {
                                        if (array2[l] < Formation.firstBoundary) {
                                            array2[4] = -2;
                                        }
                                        else {
                                            array2[4] = Formation.costLimit - 1;
                                        }
                                    }
                                    else if (array2[4] >= 0) {
                                        array2[4] += randomInt(Formation.costLimit - array2[4]);
                                    }
                                }
                                if (array5[0] == array2[0]) {
                                    array5[3] = -2;
                                    break;
                                }
                                if (array5[3] == array2[3]) {
                                    array5[0] = -2;
                                    break;
                                }
                                array2[0] = -2;
                                if (array2[3] >= 0) {
                                    array2[3] += randomInt(Formation.costLimit - array2[3]);
                                    if (Formation.thresholds[array2[3]] >= 4000) {
                                        array2[3] = Formation.firstBoundary + randomInt(Formation.costLimit - Formation.firstBoundary);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    for (int n13 = 0; n13 < array5.length; ++n13) {
                        for (int n14 = 0; n14 < array3.length; ++n14) {
                            if (array5[n13] >= 0 && array2[array3[n14]] == array5[n13] && Formation.thresholds[array5[n13]] >= 20000) {
                                array2[n13] = -2;
                            }
                        }
                    }
                    final int[][] array10 = new int[array2.length + 1][array2.length];
                    for (int n15 = 0; n15 < array10.length; ++n15) {
                        System.arraycopy(array2, 0, array10[n15], 0, array2.length);
                    }
                    for (int n16 = 0; n16 < array2.length; ++n16) {
                        for (int n17 = 0; n17 < array10.length; ++n17) {
                            for (int n18 = 0; n18 < array10[n17].length; ++n18) {
                                if (array10[0][n16] < 0 && n16 + 1 == n17) {
                                    array10[n17][n18] = -1;
                                }
                                else if (n16 + 1 == n17) {
                                    if (array10[n17][n18] != array2[n16]) {
                                        array10[n17][n18] = -1;
                                    }
                                }
                                else if (array10[n17][n18] == array2[n16]) {
                                    array10[n17][n18] = -1;
                                }
                            }
                        }
                    }
                    for (int n19 = 1; n19 <= array2.length; ++n19) {
                        final int[] array11 = array10[n19];
                        boolean b2 = true;
                        boolean repeated = false;
                        // Cherche une valeur répétée, sinon vérifie si la ligne est uniforme.
                        Label_search:
                        for (int n23 = 0; n23 < array11.length; ++n23) {
                            for (int n21 = n23; n21 < array11.length; ++n21) {
                                if (array11[n21] != -1 && n23 != n21 && array11[n21] == array11[n23]) {
                                    repeated = true;
                                    break Label_search;
                                }
                                if (array11[n21] != array11[n23]) {
                                    b2 = false;
                                }
                            }
                        }
                        if (repeated || b2) {
                            for (int n24 = 0; n24 < array2.length; ++n24) {
                                if (array10[n19][n24] >= 0 && contains(array3, array10[n19][n24])) {
                                    array2[n24] = -1;
                                }
                            }
                        }
                    }
                    int n25 = 0;
                    for (int n26 = 0; n26 < array2.length; ++n26) {
                        final int n27 = array2[n26];
                        if (n27 >= 0 && Formation.thresholds[n27] >= 40000 && contains(array3, n27)) {
                            if (n25 > 0) {
                                array2[n26] = -1;
                                final boolean b4 = randomInt(2) == 0;
                                for (int n28 = 0; n28 < array2.length && b4; ++n28) {
                                    final int n29 = array2[n28];
                                    if (n29 >= 0 && Formation.thresholds[n29] >= 40000 && contains(array3, n29)) {
                                        array2[n28] >>= 1;
                                    }
                                }
                                break;
                            }
                            ++n25;
                        }
                    }
                    // Chaque code absent coûte une pénalité croissante.
                    int o = -10000;
                    if (n5 == 3) {
                        o = 0;
                    }
                    for (int n29 = 0; n29 < array2.length; ++n29) {
                        if (array2[n29] == -2) {
                            n9 += o;
                            o -= 15000;
                        }
                        else if (array2[n29] != -1) {
                            n9 += Formation.thresholds[array2[n29]];
                        }
                    }
                    array[n4][n5] = n9;
                }
            }
        }
        int[] array14;
        if (n == 1) {
            array14 = Formation.partnerTable;
        }
        else {
            array14 = Formation.partnerTableAlt;
        }
        int n30 = 0;
        for (int n31 = 0; n31 < 4; ++n31) {
            if (n != 2 || GameCanvas.currentLevel != n31) {
                final int[] array15 = array[n31];
                final int n34 = 40;
                int n35 = -1;
                for (int n36 = 0; n36 < array15.length; ++n36) {
                    if (n36 != n31 && (n35 < 0 || array15[n35] * (100 - randomInt(80) + n34) / 100 > array15[n36])) {
                        n35 = n36;
                    }
                }
                array14[n30] = n35;
                ++n30;
            }
        }
        array14[n2 - 1] = GameCanvas.activeIndex;
        // Décompte des votes pour chaque joueur.
        final int[] array17 = new int[4];
        final int[] array19 = new int[n2];
        for (int n41 = 0; n41 < 4; ++n41) {
            array17[n41] = 0;
        }
        System.arraycopy(array14, 0, array19, 0, n2);
        for (int n42 = 0; n42 < n2; ++n42) {
            ++array17[array19[n42]];
        }
        int n44 = 1;
        int n45 = array17[0];
        array19[0] = 0;
        for (int n46 = 1; n46 < 4; ++n46) {
            if (n45 == array17[n46]) {
                ++n44;
                array19[n44 - 1] = n46;
            }
            else if (n45 < array17[n46]) {
                n44 = 1;
                n45 = array17[n46];
                array19[0] = n46;
            }
        }
        if (n44 > 1) {
            if (n44 == 4) {
                final int n50 = array19[randomInt(n44)];
                for (int n51 = 0; n51 < n2 - 1; ++n51) {
                    if (n51 != n50 && array14[n51] != n50) {
                        array14[n51] = n50;
                        return n50;
                    }
                }
                return n50;
            }
            if (n44 == 3) {
                final int n52 = array14[2];
                for (int n53 = 0; n53 < n2 - 1; ++n53) {
                    if (n53 + (n == 2 && n53 >= GameCanvas.currentLevel ? 1 : 0) != n52 && array14[n53] != n52) {
                        array14[n53] = n52;
                        return n52;
                    }
                }
                return n52;
            }
            final int n56 = array19[randomInt(n44)];
            for (int n54 = 0; n54 < n2 - 1; ++n54) {
                if (array14[n54] != n56) {
                    if (n54 != n56) {
                        array14[n54] = n56;
                        return n56;
                    }
                    int n55 = n56;
                    do {
                        n55 = (n55 + 1) % 4;
                    } while (array14[n54] == n55);
                    array14[n54] = n55;
                    return n56;
                }
            }
            return n56;
        }
        return array19[0];
    }

    private static boolean contains(final int[] array, final int n) {
        for (int i = 0; i < array.length; ++i) {
            if (array[i] == n) {
                return true;
            }
        }
        return false;
    }
}

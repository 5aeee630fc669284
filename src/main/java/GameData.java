/** Plain game data that only GameCanvas sets or reads. */
final class GameData {

    /** The main menu points these at the career pair (mode one) or the quick-play pair (mode two); nothing reads them. */
    static Object activeData, activeExtra, modeOneData, modeOneExtra, modeTwoData, modeTwoExtra;

    /** Indices of loaded resources; unloadResources sets them to -1 (none); nothing reads them. */
    static int[] loadedSprites = new int[4], loadedPalettes = new int[4], loadedSounds = new int[3],
            loadedImages = new int[4], loadedFonts = new int[4];

    /** Extra y offsets of the five win slots in Bin or Win. */
    static int[] reelOffsets = new int[5];

    /** Called by the GameCanvas constructor; the data above needs no setting up. */
    static void init() {
    }
}

/*
 * Holds one character's data: sprite sheets, a head palette, per-round byte arrays, name and
 * occupation strings, and bluff settings. The drawing methods share the poseAnim array. paint goes
 * through paintWithPalette, which advances poseAnim on mainImage and then draws it. drawIcon draws
 * either a fixed body frame or the same poseAnim animation on bodySprite, then draws the head on
 * top.
 */
import javax.microedition.lcdui.Graphics;

public final class Widget {
    
    SpriteSheet mainImage;
    SpriteSheet bodySprite;
    SpriteSheet headSprite;
    int headPalette;
    public int lineId;
    public int characterId;
    byte[] roundOneBalls;
    byte[] roundTwoBalls;
    byte[] roundOneClaims;
    byte[] roundTwoClaims;
    byte[] poseAnim;
    byte[] altPaletteData;
    String name;
    String occupation;
    int bluffChance = 0;
    int bluffMargin;
    int focusIndex;
    int kind;
    int[] frameIndices;
    int[] frameOffsets;
    public boolean inGame;
    public boolean bluffs;
    
    /**
     * The round-one arrays hold 4 entries and the round-two arrays hold 5. The sprite sheets stay
     * null until assigned, and every drawing method needs them.
     */
    Widget() {
        this.mainImage = null;
        this.bodySprite = null;
        this.headSprite = null;
        this.bluffMargin = 0;
        this.focusIndex = 0;
        this.inGame = true;
        this.bluffs = false;
        this.name = "";
        this.occupation = "";
        this.roundOneBalls = new byte[4];
        this.roundTwoBalls = new byte[5];
        this.roundOneClaims = new byte[4];
        this.roundTwoClaims = new byte[5];
        this.poseAnim = new byte[4];
        this.altPaletteData = new byte[4];
        this.frameIndices = new int[4];
        this.frameOffsets = new int[4];
    }
    
    final void drawIcon(final Graphics graphics, final int x, final int y, final int anchor, final boolean highlighted) {
        if (!highlighted) {
            // The body frame is frameIndices[1]*13, so index 2 draws body frame 26. The head uses
            // frameIndices[1] directly.
            this.bodySprite.paintFrame(graphics, this.frameIndices[1] * 13, x, y, 0);
        }
        else {
            GameCanvas.drawAnim(graphics, this.bodySprite, this.poseAnim, x, y, 0);
        }
        // The palette is set immediately before painting because it is state held by the sheet.
        this.headSprite.setPalette(this.headPalette);
        this.headSprite.paintFrame(graphics, this.frameIndices[1], x, y, 0);
    }
    
    final void paint(final Graphics g, final int x, final int y, final int anchor, final boolean highlighted) {
        this.paintWithPalette(g, x, y, 0, highlighted);
    }
    
    final void paintWithPalette(final Graphics graphics, final int x, final int y, final int anchor, final boolean highlighted) {
        // poseAnim advances one step on each call, so calling this once per frame plays the
        // animation.
        GameCanvas.advanceCell(this.mainImage, this.poseAnim);
        this.drawLabel(graphics, x, y, highlighted);
    }
    
    final void drawLabel(final Graphics g, final int x, final int y, final boolean highlighted) {
        GameCanvas.drawAnim(g, this.mainImage, this.poseAnim, x, y, 0);
    }
}

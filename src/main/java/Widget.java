import javax.microedition.lcdui.Graphics;

public final class Widget {
    
    SpriteSheet mainImage;
    SpriteSheet altImage;
    SpriteSheet textFont;
    int fontStyle;
    public int anchorX;
    public int anchorY;
    byte[] frameA;
    byte[] frameB;
    byte[] frameC;
    byte[] frameD;
    byte[] paletteData;
    byte[] altPaletteData;
    String titleText;
    String subtitleText;
    int frameCounter = 0;
    int selectedIndex;
    int focusIndex;
    int kind;
    int[] frameIndices;
    int[] frameOffsets;
    public boolean visible;
    public boolean enabled;
    
    Widget() {
        this.mainImage = null;
        this.altImage = null;
        this.textFont = null;
        this.selectedIndex = 0;
        this.focusIndex = 0;
        this.visible = true;
        this.enabled = false;
        this.titleText = "";
        this.subtitleText = "";
        this.frameA = new byte[4];
        this.frameB = new byte[5];
        this.frameC = new byte[4];
        this.frameD = new byte[5];
        this.paletteData = new byte[4];
        this.altPaletteData = new byte[4];
        this.frameIndices = new int[4];
        this.frameOffsets = new int[4];
    }
    
    final void drawIcon(final Graphics graphics, final int x, final int y, final int anchor, final boolean highlighted) {
        if (!highlighted) {
            this.altImage.paintFrame(graphics, this.frameIndices[1] * 13, x, y, 0);
        }
        else {
            GameCanvas.drawAnim(graphics, this.altImage, this.paletteData, x, y, 0);
        }
        this.textFont.setPalette(this.fontStyle);
        this.textFont.paintFrame(graphics, this.frameIndices[1], x, y, 0);
    }
    
    final void paint(final Graphics g, final int x, final int y, final int anchor, final boolean highlighted) {
        this.paintWithPalette(g, x, y, 0, highlighted);
    }
    
    final void paintWithPalette(final Graphics graphics, final int x, final int y, final int anchor, final boolean highlighted) {
        GameCanvas.advanceCell(this.mainImage, this.paletteData);
        this.drawLabel(graphics, x, y, highlighted);
    }
    
    final void drawLabel(final Graphics g, final int x, final int y, final boolean highlighted) {
        GameCanvas.drawAnim(g, this.mainImage, this.paletteData, x, y, 0);
    }
}

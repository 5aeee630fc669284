import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The game's sprite and font class, with placeholder art: a frame draws nothing but has its size,
// animations step through frames for a number of game ticks, and a font draws its text with the
// device font in the colour of its current palette ("^" and a digit switch the palette).
// Entry format (bytes): font style (Font style | size), frame count, (width, height) per frame,
// animation count, per animation (length, then (frame, ticks) per step), palette count, (r, g, b) per palette.
public final class SpriteSheet {

    private static Graphics target;
    static int lastWidth;

    byte[] charMap;
    int frameCount;
    int paletteCount;
    private int palette;
    private int spacing;
    private byte[] frames;
    private byte[][] anims;
    private int[] colors;
    private Font font;

    void load(byte[] data, int offset) {
        int style = data[offset++];
        font = Font.getFont(Font.FACE_PROPORTIONAL, style & 7, style & 24);
        frameCount = data[offset++] & 255;
        frames = new byte[frameCount * 2];
        System.arraycopy(data, offset, frames, 0, frames.length);
        offset += frames.length;
        anims = new byte[data[offset++] & 255][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new byte[(data[offset++] & 255) * 2];
            System.arraycopy(data, offset, anims[i], 0, anims[i].length);
            offset += anims[i].length;
        }
        paletteCount = data[offset++] & 255;
        colors = new int[paletteCount];
        for (int i = 0; i < paletteCount; i++, offset += 3) {
            colors[i] = (data[offset] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset + 2] & 255;
        }
    }

    void prepareFrame(int frame, int palette, int unused1, int unused2) {
    }

    static void setTargetGraphics(Graphics g) {
        target = g;
    }

    static Graphics getTargetGraphics() {
        return target;
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    int getPalette() {
        return palette;
    }

    void blendPalette(int palette, int percent) {
    }

    int getFrameWidth(int frame) {
        return frames[frame * 2] & 255;
    }

    int getFrameHeight(int frame) {
        return frames[frame * 2 + 1] & 255;
    }

    int getFrameCount(int anim) {
        return anims[anim].length / 2;
    }

    int getFrameDuration(int anim, int aframe) {
        return anims[anim][aframe * 2 + 1] & 255;
    }

    // A backdrop (a frame the size of the screen, drawn at its centre) is a plain fill in the colour
    // of the current palette, so that it still covers what was drawn before it.
    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        int w = frames[frame * 2] & 255;
        int h = frames[frame * 2 + 1] & 255;
        if (w >= 176 && h >= 208 && paletteCount > 0) {
            g.setColor(colors[palette]);
            g.fillRect(x - w / 2, y - h / 2, w, h);
        }
    }

    void paintFrame(int frame, int x, int y, int flags) {
        paintFrame(target, frame, x, y, flags);
    }

    void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        paintFrame(g, anims[anim][aframe * 2] & 255, x, y, flags);
    }

    void paintAnimFrame(int anim, int aframe, int x, int y, int flags) {
        paintAnimFrame(target, anim, aframe, x, y, flags);
    }

    // Width of a text without its ^ palette codes.
    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            if (c == '^' && i + 1 < to && Character.isDigit(s.charAt(i + 1))) {
                i++;
            } else {
                w += font.charWidth(c);
            }
        }
        return w;
    }

    void measure(String s) {
        lastWidth = width(s, 0, s.length());
    }

    // Draws s[from, to) placed by the anchor; ^ codes switch the palette and it stays switched.
    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width(s, from, to) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width(s, from, to);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);
        int start = from;
        for (int i = from; i <= to; i++) {
            boolean code = i + 1 < to && s.charAt(i) == '^' && Character.isDigit(s.charAt(i + 1));
            if (i == to || code) {
                if (i > start) {
                    g.setColor(colors[palette]);
                    g.drawSubstring(s, start, i - start, x, y, Graphics.TOP | Graphics.LEFT);
                    x += font.substringWidth(s, start, i - start);
                }
                if (code) {
                    palette = s.charAt(++i) - '0';
                    start = i + 1;
                }
            }
        }
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        int saved = palette;
        drawLine(g, s, 0, s.length(), x, y, anchor);
        palette = saved;
    }

    void drawString(String s, int x, int y, int anchor) {
        drawString(target, s, x, y, anchor);
    }

    // Splits a text into lines no wider than maxWidth: {start, end} of each line.
    short[] wrapText(String s, int maxWidth, int unused) {
        int len = s.length();
        short[] lines = new short[len * 2 + 2];
        int n = 0;
        int start = 0;
        int space = -1;
        for (int i = 0; i <= len; i++) {
            if (i == len || s.charAt(i) == '\n') {
                lines[n++] = (short) start;
                lines[n++] = (short) i;
                start = i + 1;
                space = -1;
            } else if (s.charAt(i) == ' ') {
                space = i;
            } else if (width(s, start, i + 1) > maxWidth && i > start) {
                lines[n++] = (short) start;
                lines[n++] = (short) (space > start ? space : i);
                start = space > start ? space + 1 : i;
                space = -1;
            }
        }
        short[] result = new short[n];
        System.arraycopy(lines, 0, result, 0, n);
        return result;
    }

    int getLineCount(String s, short[] lines) {
        return lines.length / 2;
    }

    int getLineHeight() {
        return font.getHeight() + spacing;
    }

    int getLineSpacing() {
        return spacing;
    }

    void setLineSpacing(int spacing) {
        this.spacing = spacing;
    }

    // Draws lines first..last (-1: to the end) on the target; the anchor places each line
    // horizontally and the whole block vertically.
    void drawWrappedText(String s, short[] lines, int x, int y, int first, int last, int anchor, boolean unused) {
        if (last < 0) {
            last = lines.length / 2;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= (last - first) * getLineHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= (last - first) * getLineHeight();
        }
        int saved = palette;
        for (int i = first; i < last; i++, y += getLineHeight()) {
            drawLine(target, s, lines[i * 2], lines[i * 2 + 1], x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
        }
        palette = saved;
    }

    void drawWrappedText(byte[] utf8, short[] lines, int x, int y, int first, int last, int anchor, boolean unused) {
        try {
            drawWrappedText(new String(utf8, "UTF-8"), lines, x, y, first, last, anchor, unused);
        } catch (Exception e) {
        }
    }
}

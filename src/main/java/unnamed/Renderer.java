package unnamed;

import javax.microedition.lcdui.Graphics;

// Renderer: rectangle helpers on short[]{x, y, w, h}: translucent panel, frame, scrolled text.
public final class Renderer {

    public static final void drawPanel(Graphics g, short[] rect, int fillArgb, int borderRgb) {
        GraphicsUtil.fillAlpha(g, rect[0], rect[1], rect[2], rect[3], fillArgb);
        g.setColor(borderRgb);
        g.drawRect(rect[0], rect[1], rect[2] - 1, rect[3] - 1);
    }

    // a frame just outside the rectangle
    public static final void drawFrame(Graphics g, short[] rect, int rgb) {
        g.setColor(rgb);
        g.drawRect(rect[0] - 1, rect[1] - 1, rect[2] + 1, rect[3] + 1);
    }

    // wrapped text in the rectangle from y + scrollY; returns the text height
    public static final int drawScrollText(Graphics g, String s, int scrollY, short[] rect, int anchor, int color,
                                           int outline) {
        return TextRenderer.drawScrollingText(g, s, scrollY, rect[0], rect[1], rect[2], rect[3], anchor, color,
                outline);
    }
}

package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// TextRenderer: multi-line text wrapped to a box and scrolled vertically ('|' and '&' break lines).
public final class TextRenderer {

    // lines from y + scroll, clipped to the box, centred when anchor has HCENTER; returns the text height.
    // The full-screen clip is restored.
    public static final int drawScrollingText(Graphics g, String s, int scroll, int x, int y, int w, int h,
                                              int anchor, int color, int stroke) {
        Font f = g.getFont();
        String[] lines = Draw.wrapText(s.replace('&', '|'), f, w - 2);
        int lh = f.getHeight();
        boolean centred = (anchor & Graphics.HCENTER) != 0;
        g.setClip(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            int ly = y + scroll + i * lh;
            if (ly + lh > y && ly < y + h) {
                Draw.drawText(g, lines[i], centred ? x + w / 2 : x + 1, ly,
                        centred ? Graphics.HCENTER | Graphics.TOP : Graphics.TOP | Graphics.LEFT, color, stroke);
            }
        }
        g.setClip(0, 0, 320, 240);
        return lines.length * lh;
    }
}

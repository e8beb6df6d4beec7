/*
 * Loads PNG resources by name and draws text for the game screens. drawText puts one-pixel outline
 * copies under a string; drawLines, drawTextInWidth, TextRenderer and GraphicsUtil.drawDialog
 * build on it. drawNumber draws digit strings from a strip image of equal glyph cells. wrapText
 * splits a string into lines that fit a pixel width, and the drawing helpers then draw those
 * lines. Several helpers change the Graphics colour or clip and do not put them back.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draw: GameCanvas's drawing helpers: images, outlined text, bitmap numbers, word wrapping.
public final class Draw {

    // "/NAME.png"; null when it cannot be loaded
    public static final Image loadImage(String name) {
        try {
            // The path is absolute from the jar root, so "title" loads "/title.png". Only
            // IOException is caught, and callers such as Animation.read store the null result as
            // it is.
            return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
        } catch (IOException ex) {
            return null;
        }
    }

    // outline >= 0: four offset copies in that colour under the text
    public static final void drawText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        // The four copies are shifted one pixel left, right, down and up, never diagonally.
        if (outline >= 0) {
            g.setColor(outline);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        // The Graphics colour stays set to color after the call.
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // one line per Fonts.lineHeight on GameCanvas.screenGraphics
    public static final void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        Graphics g = GameCanvas.screenGraphics;
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * Fonts.lineHeight, anchor, color, outline);
        }
    }

    // strip = `cells` equal glyphs: 0-9, then '/', '%', '+', '-', ':', '.'; other characters leave a gap
    public static final void drawNumber(Graphics g, Image strip, String s, int x, int y, int anchor, int cells) {
        int cw = strip.getWidth() / cells;
        int ch = strip.getHeight();
        // The width counts every character, skipped ones too, so the string keeps the same
        // footprint and anchor position whatever glyphs the strip holds.
        int w = s.length() * cw;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= ch / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= ch;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cell = "0123456789/%+-:.".indexOf(c);
            // With cells = 10 only the digits draw. A 16-cell strip covers every listed symbol.
            if (cell < 0 || cell >= cells) {
                continue;
            }
            g.drawRegion(strip, cell * cw, 0, cw, ch, 0, x + i * cw, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // one line clipped to the box; a horizontal marquee when it is wider; the full-screen clip is restored
    public static final void drawTextInWidth(Graphics g, String s, int x, int y, int w, int h, int color,
                                             int outline) {
        int sw = g.getFont().stringWidth(s);
        int tx = x;
        if (sw > w) {
            // Triangle wave stepping one pixel every 30 ms. For sw = 100 and w = 80, range = 50
            // and the offset swings between 35 and -15. The text slides left until its end sits 15
            // px inside the box, then back until it starts 15 px in.
            int range = sw - w + 30;
            tx -= (int) (Math.abs(System.currentTimeMillis() / 30L % (2L * range) - range) - 15L);
        }
        g.setClip(x, y, w, h);
        drawText(g, s, tx, y, Graphics.TOP | Graphics.LEFT, color, outline);
        // The clip becomes the whole 320x240 screen, not the clip the caller had.
        g.setClip(0, 0, 320, 240);
    }

    // word wrap to maxW pixels; '|' forces a line break
    public static final String[] wrapText(String s, Font f, int maxW) {
        Vector lines = new Vector();
        int len = s.length();
        int start = 0;
        // Using <= len means an empty string, or one ending in '|', still yields a last, empty
        // line.
        while (start <= len) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = len;
            }
            int lineStart = start;
            int space = -1;
            int width = 0;
            for (int i = start; i < end; i++) {
                char c = s.charAt(i);
                width += f.charWidth(c);
                // The check i > lineStart keeps at least one character on each line, so a single
                // character wider than maxW sits alone.
                if (width > maxW && i > lineStart) {
                    // Example with 6 px characters and maxW 30: "ab cd ef" overflows at the space
                    // at index 5 (width 36). The result is "ab cd" and then "ef", and the space is
                    // dropped.
                    if (c == ' ') {
                        lines.addElement(s.substring(lineStart, i));
                        lineStart = i + 1;
                    } else if (space > lineStart) {
                        // Breaks at the last space on the line and drops that space.
                        lines.addElement(s.substring(lineStart, space));
                        lineStart = space + 1;
                    } else {
                        // No space on the line, so the word is split and character i starts the
                        // next line.
                        lines.addElement(s.substring(lineStart, i));
                        lineStart = i;
                    }
                    space = -1;
                    // Width restarts as the carried-over text up to and including character i.
                    width = f.substringWidth(s, lineStart, i + 1 - lineStart);
                } else if (c == ' ') {
                    space = i;
                }
            }
            lines.addElement(s.substring(lineStart, end));
            start = end + 1;
        }
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }
}

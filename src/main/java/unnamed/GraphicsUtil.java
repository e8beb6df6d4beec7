/*
 * Shared helpers for game code and menus. The first group is random integers and fixed-point
 * trigonometry from a 256-step sine table scaled by 16384, plus a nearest-angle search over that
 * table. The next is box intersection and alpha-blended fills drawn from translucent tiles cached
 * per colour. drawDialog wraps its message with Draw.wrapText and frames it with
 * Renderer.drawPanel, which in turn calls fillAlpha. The save format is a signed 16-bit count
 * followed by that many shorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GraphicsUtil: random numbers, angle maths (256 steps a turn, y down), box overlap, translucent fills,
// the prompt box, and the short-array format of the saves.
public final class GraphicsUtil {
    private static final Random rnd = new Random();
    // sin of i/256 turn, scaled by 16384
    private static final int[] SIN = new int[256];
    private static final int TILE = 32;
    private static final Hashtable tiles = new Hashtable();
    private static final short[] dialogRect = new short[4];

    static {
        for (int i = 0; i < 256; i++) {
            // Rounds half up, so SIN[0] = 0, SIN[64] = 16384 and SIN[192] = -16384.
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 16384 + 0.5);
        }
    }

    // lo..hi inclusive
    public static final int random(int lo, int hi) {
        // hi must be at least lo, since nextInt rejects a bound of zero or less. random(3, 3)
        // always returns 3.
        return lo + rnd.nextInt(hi - lo + 1);
    }

    public static final int cos(int len, int angle) {
        // Adding a quarter turn (64) reads the sine table as cosine, and & 255 wraps negative
        // angles. For example cos(100, 0) = 100 and sin(100, 64) = 100, which points down the
        // screen. The int product overflows once |len| exceeds 131071.
        return len * SIN[(angle + 64) & 255] >> 14;
    }

    public static final int sin(int len, int angle) {
        return len * SIN[angle & 255] >> 14;
    }

    // the angle 0..255 whose direction is nearest to (dx, dy)
    public static final int angle(int dx, int dy) {
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; a++) {
            // Checks all 256 angles for the largest dot product, using long to avoid overflow. (0,
            // 10) gives 64, (-5, 0) gives 128, and (0, 0) gives 0.
            long dot = (long) dx * SIN[(a + 64) & 255] + (long) dy * SIN[a];
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static final int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    // boxes {left, top, right, bottom} intersect
    public static final boolean overlaps(short[] a, short[] b) {
        // The comparisons are strict, so boxes that only share an edge do not overlap.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    // fill with an ARGB colour, alpha blended: tiles of a translucent image made once per colour
    public static final void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        Integer key = new Integer(argb);
        Image tile = (Image) tiles.get(key);
        if (tile == null) {
            int[] px = new int[TILE * TILE];
            for (int i = 0; i < px.length; i++) {
                px[i] = argb;
            }
            tile = Image.createRGBImage(px, TILE, TILE, true);
            // A tile is kept for every distinct colour ever used, and the cache is never emptied.
            tiles.put(key, tile);
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so the last partial tiles are cut at the
        // rectangle. The caller's clip is then restored.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += TILE) {
            for (int tx = x; tx < x + w; tx += TILE) {
                g.drawImage(tile, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    // centred box with the wrapped message; ok bottom-left, cancel bottom-right, null = no label
    public static final void drawDialog(Graphics g, String msg, String ok, String cancel, int color, int outline) {
        g.setClip(0, 0, 320, 240);
        // A 260 px wrap width leaves 10 px of padding on each side of the 280 px wide panel.
        String[] lines = Draw.wrapText(msg, g.getFont(), 260);
        int lh = g.getFont().getHeight();
        dialogRect[0] = 20;
        dialogRect[2] = 280;
        // The height is set before the top, because the top is derived from it. Three 16 px lines
        // give a height of 64 and a top of 120 - 32 = 88.
        dialogRect[3] = (short) (lines.length * lh + 16);
        dialogRect[1] = (short) (120 - dialogRect[3] / 2);
        Renderer.drawPanel(g, dialogRect, 0xD0292429, 0xABE53C);
        for (int i = 0; i < lines.length; i++) {
            Draw.drawText(g, lines[i], 160, dialogRect[1] + 8 + i * lh, Graphics.HCENTER | Graphics.TOP, color,
                    outline);
        }
        if (ok != null) {
            Draw.drawText(g, ok, 0, 240 - lh, Graphics.TOP | Graphics.LEFT, color, outline);
        }
        if (cancel != null) {
            Draw.drawText(g, cancel, 320, 240 - lh, Graphics.TOP | Graphics.RIGHT, color, outline);
        }
    }

    // s16 count, then the shorts
    public static final short[] readShorts(DataInputStream in) throws IOException {
        // A negative count throws NegativeArraySizeException.
        short[] v = new short[in.readShort()];
        for (int i = 0; i < v.length; i++) {
            v[i] = in.readShort();
        }
        return v;
    }

    public static final void writeShorts(short[] v, DataOutputStream out) throws IOException {
        // writeShort keeps only the low 16 bits, so the length must stay at most 32767 for
        // readShorts to read it back.
        out.writeShort(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeShort(v[i]);
        }
    }
}

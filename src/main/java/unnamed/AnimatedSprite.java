package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one action of a sprite set (SpriteSet) at a position; the set may be null or
 * released, then the sprite draws nothing and never finishes.
 * State bits: 1 = a frame was entered by the last setAnimation/update, 4 = the action has played
 * to its end, 8 = hold the last frame instead of looping.
 */
public class AnimatedSprite {

    public SpriteSet data;

    // screen position for paint, world position for draw(g, suit)
    public int x;

    public int y;

    // -1 = faces left: frames and boxes are mirrored; 0 = faces right
    public int mirror;

    // 1 = drawn unmirrored (effects)
    public int drawMode;

    public int animId;

    public int frame;

    // body box of the current frame relative to the anchor (the feet)
    public short[] frameRect = new short[4];

    private int ticks;

    private int state;

    public AnimatedSprite(SpriteSet set, int x, int y, int action) {
        data = set;
        this.x = x;
        this.y = y;
        setAnimation(action);
    }

    public AnimatedSprite(SpriteSet set, int x, int y) {
        this(set, x, y, 0);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setAnimation(int id) {
        animId = id;
        frame = 0;
        ticks = 0;
        state = 1;
        getBox(1, frameRect);
    }

    // one tick: move to the next frame when the current one has shown its ticks
    public final void update() {
        state &= ~1;
        if (data == null || data.actions == null) {
            return;
        }
        // Each frame row is {ticks, body box x1 y1 x2 y2, attack box x1 y1 x2 y2, then 6 words per
        // part}; word 0 is how many update calls the frame stays.
        short[][] frames = data.actions[animId];
        // A frame with 0 or 1 ticks advances on every update.
        if (++ticks < frames[frame][0]) {
            return;
        }
        ticks = 0;
        if (frame + 1 < frames.length) {
            frame++;
        } else {
            // Bit 4 is set each time the last frame has shown its ticks. When bit 8 holds the
            // frame, bit 1 is not set again, so an attack frame is not re-entered.
            state |= 4;
            if ((state & 8) != 0) {
                return;
            }
            frame = 0;
        }
        state |= 1;
        getBox(1, frameRect);
    }

    public final boolean hasState(int bits) {
        return (state & bits) != 0;
    }

    public final void setState(int bits) {
        state |= bits;
    }

    public final void clearState(int bits) {
        state &= ~bits;
    }

    // kind 1 = body, 2 = attack box; false (and out = {0,0,0,0}) when the frame has none
    public final boolean getBox(int kind, short[] out) {
        out[0] = out[1] = out[2] = out[3] = 0;
        if (data == null || data.actions == null) {
            return false;
        }
        short[] f = data.actions[animId][frame];
        // Any kind other than 1 reads the attack box at words 5..8.
        int k = kind == 1 ? 1 : 5;
        // A box of zero width or height counts as no box.
        if (f[k] == f[k + 2] || f[k + 1] == f[k + 3]) {
            return false;
        }
        // Mirroring negates and swaps the x edges so x1 < x2 still holds; {-8,-32,6,0} becomes
        // {-6,-32,8,0}.
        if (mirror != 0) {
            out[0] = (short) -f[k + 2];
            out[2] = (short) -f[k];
        } else {
            out[0] = f[k];
            out[2] = f[k + 2];
        }
        out[1] = f[k + 1];
        out[3] = f[k + 3];
        return true;
    }

    // draws at the screen position x, y
    public final void paint(Graphics g) {
        drawAt(g, x, y, null);
    }

    // draws at the world position x, y; suit = part substitution table (copySuitInfo) or null
    public final void draw(Graphics g, short[] suit) {
        drawAt(g, x - Camera.viewX, y - Camera.viewY, suit);
    }

    private void drawAt(Graphics g, int px, int py, short[] suit) {
        if (data == null || data.actions == null) {
            return;
        }
        short[] f = data.actions[animId][frame];
        // Effects (drawMode 1) are never flipped, even when facing left.
        boolean flip = mirror != 0 && drawMode != 1;
        for (int i = 9; i < f.length; i += 6) {
            int a = f[i];
            // The high byte of the suit entry for the part's slot is added to its anim index, only
            // when the result stays inside data.anims.
            if (suit != null && f[i + 5] >= 0 && a + (suit[f[i + 5]] >> 8) < data.anims.length) {
                a += suit[f[i + 5]] >> 8;
            }
            Animation anim = data.pool[data.anims[a]];
            int dx = f[i + 2];
            int transform = f[i + 4];
            if (flip) {
                // The part's left edge moves to the mirror of its right edge. Transform bit 2 is
                // toggled for the mirrored image.
                dx = -dx - anim.getWidth(f[i + 1]);
                transform ^= 2;
            }
            anim.drawFrame(g, f[i + 1], px + dx, py + f[i + 3], 20, transform);
        }
    }

    public final void release() {
        data = null;
    }
}

package unnamed;

// Camera: the view onto the world (all static). viewX/viewY = world pixel at the screen's top-left; the view is
// centred on focusX/focusY and kept inside the map (centred when the map is smaller than the screen).
public final class Camera {
    public static int viewX;
    public static int viewY;

    // the point the camera aims at (world px)
    public static int focusX;
    public static int focusY;

    // true: the view does not move
    public static boolean locked;

    // earthquake: actors call applyShake(shakeAmount) every tick while it runs
    public static boolean shaking;
    public static int shakeAmount;

    // when set, this actor's centerCamera() replaces the hero's
    public static Entity followTarget;

    // the view rect {x1, y1, x2, y2} plus a margin; actors inside it are activated
    public static final short[] viewRange = new short[4];

    private static final int MARGIN = 32;

    private static boolean following;

    // centre the view on (cx, cy) at once
    public static final void setPosition(int cx, int cy) {
        focusX = cx;
        focusY = cy;
        moveTo(cx - 160, cy - 120);
    }

    // true: glide one step toward the focus (called every frame of normal play); false: jump to the focus
    public static final void setFollow(boolean on) {
        following = on;
        if (!on) {
            moveTo(focusX - 160, focusY - 120);
            return;
        }
        if (locked) {
            return;
        }
        int dx = clamp(focusX - 160, MapRenderer.map.width, 320) - viewX;
        int dy = clamp(focusY - 120, MapRenderer.map.height, 240) - viewY;
        moveTo(viewX + dx / 4 + (dx > 0 ? 1 : dx < 0 ? -1 : 0), viewY + dy / 4 + (dy > 0 ? 1 : dy < 0 ? -1 : 0));
    }

    // after the focus changed (Entity.centerCamera): while not following the view jumps to it; while
    // following, the next setFollow(true) glides there
    static final void track() {
        if (!following) {
            moveTo(focusX - 160, focusY - 120);
        }
    }

    private static void moveTo(int x, int y) {
        if (locked) {
            return;
        }
        viewX = clamp(x, MapRenderer.map.width, 320);
        viewY = clamp(y, MapRenderer.map.height, 240);
        viewRange[0] = (short) (viewX - MARGIN);
        viewRange[1] = (short) (viewY - MARGIN);
        viewRange[2] = (short) (viewX + 320 + MARGIN);
        viewRange[3] = (short) (viewY + 240 + MARGIN);
    }

    private static int clamp(int v, int size, int screen) {
        if (size <= screen) {
            return (size - screen) / 2;
        }
        if (v < 0) {
            return 0;
        }
        return v > size - screen ? size - screen : v;
    }
}

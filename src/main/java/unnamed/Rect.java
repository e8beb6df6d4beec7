package unnamed;

// Rect: a screen rectangle for the menu text helpers (UiLayout.drawScrollingText).
public final class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    /**
     * No checks are made, so width and height may be zero or negative.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

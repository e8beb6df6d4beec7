package unnamed;

// Music: music state; muted is set while a boss dies; the tick rate (frames per beat) sets the jump-hold window.
public final class Music {
    public static boolean muted = false;
    private static final int TICK_RATE = 2;

    public static final int getTickRate() {
        return TICK_RATE;
    }
}

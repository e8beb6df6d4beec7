package unnamed;

// Logger: debug output; counts the active actor shells and reports failed checks.
public final class Logger {
    public static boolean enabled = false;
    public static int activeCount = 0;

    public static final void countActivation() {
        activeCount++;
    }

    public static final void check(boolean ok, String msg) {
        if (!ok) {
            log(new StringBuffer("CHECK FAILED: ").append(msg).toString());
        }
    }

    public static final void log(String msg) {
        System.out.println(msg);
    }
}

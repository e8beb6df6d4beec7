package unnamed;

// Flags2: settings switches: soundEnabled = music on; enabled = the settings-menu toggle of GameMenu.
public final class Flags2 {
    public static boolean soundEnabled = false;
    public static boolean enabled = true;
}

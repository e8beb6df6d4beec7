package unnamed;

// Settings: settings switches: soundEnabled = music on; enabled = the settings-menu toggle of GameMenu.
public final class Settings {
    /**
     * Music starts off. Both switches are static and shared by every caller.
     */
    public static boolean soundEnabled = false;
    public static boolean enabled = true;
}

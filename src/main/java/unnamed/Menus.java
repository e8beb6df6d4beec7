package unnamed;

// Menus: which extra menu is shown (-1 = none); GameMenu hides/shows it with Settings.enabled.
public final class Menus {
    public static int shown = -1;

    public static final void hide() {
        shown = -1;
    }

    public static final void show(int id) {
        // Any id is accepted; -1 is reserved for none.
        shown = id;
    }
}

package unnamed;

// InputState: the input-state singleton GameCanvas keeps (GameCanvas.inputState).
public final class InputState {
    private static InputState instance;

    public static final InputState getInstance() {
        if (instance == null) {
            instance = new InputState();
        }
        return instance;
    }
}

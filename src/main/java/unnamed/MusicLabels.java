/*
 * Holds a fixed two-element array of label strings, picked by index.
 */
package unnamed;

public final class MusicLabels {
    public static final String[] options = { "\u97f3\u4e50\u5f00", "T\u1eaft nh\u1ea1c" };
}

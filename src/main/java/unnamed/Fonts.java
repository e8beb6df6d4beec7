package unnamed;

import javax.microedition.lcdui.Font;

// Fonts: the game's fonts, text colours, button labels and text anchors (all set at class init).
public class Fonts {

    public static final Font primary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font secondary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static final Font tertiary = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Both line height and wide glyph width come from the primary font.
     */
    public static final short lineHeight = (short) primary.getHeight();
    // width of one wide (CJK-sized) glyph: as wide as the font is high
    public static final int charWidth = primary.getHeight();
    // [0] accept, [1] back
    public static final String[] buttonLabels = {"Ch\u1ea5p nh\u1eadn", "Quay l\u1ea1i"};
    // text colours by style colour index (0 is white, drawn without the table)
    public static final int[] colorTable = {0xFFFFFF, 0xFFFF00, 0x40FF40, 0xFF9030, 0x40D0FF, 0xFF4040};
    // text anchors by layout index: top left/centre/right, bottom left/centre/right
    public static final int[] anchors = {20, 17, 24, 36, 33, 40};
}

/*
 * Loads form layouts and label strings from a binary resource and draws form items from them.
 * Sprites are centred in an item's rectangle. Text is drawn inside the rectangle with an optional
 * outline, vertical scrolling, or a horizontal back-and-forth marquee. Constructing an instance
 * fills the static tables, so it must happen before any static accessor or draw call. Every drawn
 * position subtracts offsetX and offsetY from the stored coordinates.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class UiLayout
{
    /**
     * Subtracted from stored x when drawing; the constructor sets it to -52, so items appear 52
     * pixels further right.
     */
    public static int offsetX;

    /**
     * Subtracted from stored y; set to -16, which shifts items 16 pixels down.
     */
    public static int offsetY;

    public static short[][][] layoutData;

    private static String[] labels;

    /**
     * Holds each label's own list of shorts, read alongside the label text.
     */
    private static short[][] labelParams;

    /**
     * Filled by the first constructor call only; later calls skip loading because the first entry
     * is already set.
     */
    private static SpriteSet[] sprites = new SpriteSet[20];
    private static Animation[] animations = new Animation[20];

    private static AnimatedSprite focusSprite;
    private static short currentState;

    private static AnimatedSprite hoverSprite;

    /**
     * Vertical scroll position in pixels for mode-1 text. It goes negative while the text scrolls
     * up and is reset to the box height once the text has passed.
     */
    public static int scrollOffset = 0;
    /**
     * The text id the current scroll belongs to; a different id restarts the scroll.
     */
    public static int scrollItemId = 0;

    /**
     * Milliseconds a mode-1 text stays still before it starts scrolling.
     */
    private static int scrollDelay = 1500;
    private static long scrollStartTime;
    private static int selected;

    /**
     Cấu trúc mỗi phần tử layout (18 short):
     2. Trạng thái, < 0 là không vẽ
     3. Index của hoạt ảnh
     9. rectx
     10. recty
     11. rectw
     12. recth
     13. commandId 
     14. Flags (kiểu vẽ chữ)
     15. iconId
     16. labelId
     */
    public UiLayout()
    {
        String imgsrc = "/bin/uiform.bin";
        
        try 
        {
            // The resource holds the strings first and the layouts after, so these reads must stay
            // in this order. If the resource is missing or too short, the exception is printed and
            // the tables keep whatever was already set.
            DataInputStream ds = new DataInputStream("".getClass().getResourceAsStream(imgsrc));
            // Đọc chuỗi
            readStrings(ds);
            // Đọc layout
            readLayouts(ds);

            ds.close();
        }
        catch(Exception e) 
        {
            e.printStackTrace();
        }

        if (sprites[0] == null) 
        {
            SpriteSet.loadAnimations("/bin/uires.bin", new int[1], sprites, animations);
            focusSprite = new AnimatedSprite(sprites[0],0,0,0);
            hoverSprite = new AnimatedSprite(sprites[0],0,0,0);
        }

        // Set on every construction, after loading.
        offsetX = -52;
        offsetY = -16;
    }

    private static void readStrings(DataInputStream ds) throws IOException
    {
        // Each label is stored as a count, that many shorts, then a UTF string.
        short labelCount = ds.readShort();
        labels = new String[labelCount];
        labelParams = new short[labelCount][];
        for(int i = 0; i < labelCount; i++)
        {
            short paramCount = ds.readShort();
            labelParams[i] = new short[paramCount];
            for(int j = 0; j < paramCount; j++)
            {
                labelParams[i][j] = ds.readShort();
            }
            String label = ds.readUTF();
            labels[i] = label;
        }
    }

    //Đọc thông số layout
    private static void readLayouts(DataInputStream ds) throws IOException
    {
        // Each item is a fixed 18 shorts with no length prefix.
        short formCount = ds.readShort();
        layoutData = new short[formCount][][];
        for(int i = 0; i < formCount; i++)
        {
            short itemCount = ds.readShort();
            layoutData[i] = new short[itemCount][];
            for(int j = 0; j < itemCount; j++)
            {
                layoutData[i][j] = new short[18];
                for(int k = 0; k < 18; k++)
                {
                    layoutData[i][j][k] = ds.readShort();
                }
            }
        }
    }

    /**
     * A value below zero in field 2 hides the item in drawSprite.
     */
    public static final void setState(int formId, int itemId, short state)
    {
        layoutData[formId][itemId][2] = state;
    }

    public static final void setSpriteIndex(int formId, int itemId, short index)
    {
        layoutData[formId][itemId][3] = index;
    }

    /**
     * Returns a new array copied from fields 9 to 12 (x, y, width, height), so callers may change
     * it without touching the layout.
     */
    public static final short[] getBounds(int formId, int itemId)
    {
        short[] bounds = new short[4];
        System.arraycopy(layoutData[formId][itemId], 9, bounds, 0, 4);
        return bounds;
    }

    /**
     * Field 13 is passed through GameCanvas.getAnchor.
     */
    public static final short getTextAnchor(int formId, int itemId)
    {
        return (short) GameCanvas.getAnchor(layoutData[formId][itemId][13]);
    }


    public static final short getIconId(int formId, int itemId)
    {
        return layoutData[formId][itemId][15];
    }

    public static final short getLabelId(int formId, int itemId)
    {
        return layoutData[formId][itemId][16];
    }

    public static final void drawSprite(Graphics g, int formId, int itemId)
    {
        // Draws the item's sprite centred in its rectangle, using field 3 as the animation, unless
        // field 2 is negative; itemId -1 only prints a message. Example: x 10 and width 20 with
        // offsetX -52 give x = 10 + 10 + 52 = 72.
        if (itemId == -1)
        {
            System.out.println("uiD\u1eef li\u1ec7u \u0111\u00e3 \u0111\u01b0\u1ee3c x\u00f3a");
            return;
        }
        else if (layoutData[formId][itemId][2] >= 0)
        {
            currentState = layoutData[formId][itemId][3];
            short[] bounds;
            int x = 0;
            int y = 0;
            bounds = getBounds(formId, itemId);
            x = bounds[0] + bounds[2] / 2 - offsetX;
            y = bounds[1] + bounds[3] / 2 - offsetY;
            focusSprite.x = x;
            focusSprite.y = y;
            focusSprite.setAnimation(currentState);
            // The shared animation table is pointed at this class's animations before update and
            // paint use it.
            SpriteSet.animationTable = animations;
            focusSprite.update();
            focusSprite.paint(g);
        }
    }


    public static final void drawHoverSprite(Graphics g, int formId, int itemId)
    {
        // Uses field 16, not field 3, as the hover sprite's animation; a negative value draws
        // nothing.
        currentState = getLabelId(formId,itemId);
        {
            if (currentState < 0)
            {
                return;
            }
            int x = 0;
            int y = 0;
            short[] bounds;
            bounds = getBounds(formId, itemId);
            x = bounds[0] + bounds[2] / 2 - offsetX;
            y = bounds[1] + bounds[3] / 2 - offsetY;
            hoverSprite.x = x;
            hoverSprite.y = y;
            // setAnimation is called only when the id changes, so an unchanged hover keeps its
            // current animation state across frames.
            if (hoverSprite.animId != currentState)
            {
                hoverSprite.setAnimation(currentState);
            }
            SpriteSet.animationTable = animations;
            hoverSprite.update();
            hoverSprite.paint(g);
        }
    }
 
    public static final void drawText(Graphics g, String s, int formId, int itemId, int anchor, int color, int stroke, int textId)
    {
        short[] bounds = getBounds(formId, itemId);

        // Field 14 selects the style: 0 is a single-line marquee clipped to the rectangle, 1 is
        // multi-line vertical scrolling, and any other value is a single line with an optional
        // outline and a marquee when the text is too wide.
        switch (layoutData[formId][itemId][14])
        {
            case 0:
                drawScrollingText(g, s, new Rect(bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3]), color, stroke);
                return;
            case 1: // text auto chạy
                if (scrollItemId != textId)
                {
                    scrollOffset = 0;
                    scrollItemId = textId;
                    scrollStartTime = System.currentTimeMillis();
                }
                int height = TextRenderer.drawScrollingText(g, s, scrollOffset, bounds[0] - offsetX, bounds[1] - offsetY, bounds[2], bounds[3], anchor, color, stroke);
                // After scrollDelay milliseconds, and only when the rendered height exceeds the
                // box, the text moves up one pixel per call.
                if (System.currentTimeMillis() - scrollStartTime >= (long)scrollDelay && height > bounds[3])
                {
                    scrollOffset--;
                }
                // Once the text has scrolled fully out of the top, it restarts from the box
                // bottom. Example: height 60 in a 40-pixel box scrolls from 0 down to -61, then
                // jumps to 40.
                if (-scrollOffset > height)
                {
                    scrollOffset = bounds[3];
                }
                return;
            default:
                int x1 = 0;
                int y1 = 0;
                bounds = getBounds(formId, itemId);
                Font f = g.getFont();
                int w = f.stringWidth(s);
                boolean autoScroll;
                int clipX = 0;
                int clipY = 0;
                int clipW = 0;
                int clipH = 0;
                // Text counts as too wide when it exceeds the box by more than one 'w' character;
                // the current clip is saved so it can be restored.
                if (autoScroll = w > bounds[2] + f.charWidth('w'))
                {
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipW = g.getClipWidth();
                    clipH = g.getClipHeight();
                }
                // A centred top anchor draws the text centred with a 1-pixel top margin and never
                // scrolls. The saved clip then needs no restore, because it was never changed.
                if (anchor == (Graphics.HCENTER | Graphics.TOP))
                {
                    x1 = bounds[0] + bounds[2] / 2 - offsetX;
                    y1 = bounds[1] - offsetY + 1;
                    autoScroll = false;
                }
                else
                {
                    x1 = bounds[0] + 2 - offsetX;
                    y1 = bounds[1] + 2 - offsetY;
                    if (autoScroll)
                    {
                        // The clip is the box width and a fixed 40 pixels high.
                        g.setClip(x1, y1,bounds[2], 40);
                        // The shift is a triangle wave. With t = ms / 30 and w = overflow + 30,
                        // shift = |t mod 2w - w| - 15. The text therefore moves between 15 pixels
                        // right and w - 15 pixels left of its base over 2w steps of 30 ms.
                        // Example: an overflow of 50 gives w 80, a range from +15 to -65, and a
                        // period of 4.8 seconds.
                        w = w - bounds[2] + 30;
                        x1 = (int)(x1 - (Math.abs((long)(System.currentTimeMillis() / 30L) % (2L * w) - (long)w) - 15L));
                    }
                }
                // A non-negative stroke colour draws the text four times, offset one pixel in each
                // direction, then the main colour on top, producing an outline.
                if (stroke>=0)
                {
                    g.setColor(stroke);

                    g.drawString(s, x1 + 1, y1, anchor);
                    g.drawString(s, x1 - 1, y1, anchor);
                    g.drawString(s, x1, y1 + 1, anchor);
                    g.drawString(s, x1, y1 - 1, anchor);
                }
                g.setColor(color);
                g.drawString(s, x1, y1, anchor);
                if (autoScroll)
                {
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                return;
        }
    }

    /**
     Vẽ khung text tự chạy
     */
    public static final void drawScrollingText(Graphics g, String s, Rect rect, int color, int stroke)
    {
        // Draws s on one line at the top-left of rect. When s is wider than rect plus one 'w'
        // width, it scrolls with the same triangle wave as drawText, clipped to all of rect, and
        // the previous clip is restored afterwards.
        if (s == null || s == "")
        {
            return;
        }
        Font f = g.getFont();
        int w = f.stringWidth(s);
        int x = rect.x;
        boolean autoScroll;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        if (autoScroll = w > rect.width + f.charWidth('w'))
        {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
        }
        if (autoScroll)
        {
            g.setClip(rect.x, rect.y, rect.width, rect.height);
            w = w - rect.width + 30;
            x -= (int)((Math.abs((long)(System.currentTimeMillis() / 30L) % (2L * w) - (long)w)) - 15L);
        }
        g.setColor(color);
        g.drawString(s, x, rect.y, Graphics.TOP | Graphics.LEFT);
        if (autoScroll)
        {
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

 
    /**
     * Stores the index in the static selected field; passing the current value again changes
     * nothing.
     */
    public static final void setSelected(int i)
    {
        if (selected != i)
        {
            selected = i;
        }
    }
}

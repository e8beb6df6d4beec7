/*
 * Holds the static state for screen effects drawn around the world: up to six panels that grow
 * from their centre and shrink away when closed, a screen shake, a white flash, a rising boss HP
 * number, menu sparkles and debug overlays. Each panel slot is spread across parallel arrays
 * indexed by slot, with id 0 marking a free slot. drawPanels both advances and draws the panels,
 * so they animate only while it is called. updateEffects must run before the world is drawn,
 * because it applies a random translate to the screen graphics, and drawFront removes that offset
 * before the overlays.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// Effects: the animated panels behind menus and dialogs, screen shake, the boss flash and HP number,
// the main-menu sparkles and the debug toggles (fps, tile grid, body boxes).
public final class Effects {
    public static int panelColor = 0xD0292429;
    public static int menuPanelId;
    public static int taskPanelId;
    public static int rewardPanelId;
    // the newest panel has finished opening
    public static boolean panelsReady = false;
    public static boolean effectsReady = true;
    public static int flashTicks;
    public static int shakeTicks;
    public static boolean slowMotion = false;
    public static boolean soundOn = false;
    public static boolean showFps = false;
    public static boolean showGrid = false;
    public static boolean showBounds = false;

    private static final int MAX_PANELS = 6;
    /**
     * A panel of size s is drawn at s/12 of its width and height; at speed 3 it opens fully in 4
     * draws.
     */
    private static final int STEPS = 12;
    // per slot: id (0 = free), rect, style, colour, speed, size 0..STEPS, direction (1 opening, -1 closing)
    private static final int[] panelIds = new int[MAX_PANELS];
    private static final short[][] panelRects = new short[MAX_PANELS][4];
    private static final int[] panelStyles = new int[MAX_PANELS];
    private static final int[] panelColors = new int[MAX_PANELS];
    private static final int[] panelSpeeds = new int[MAX_PANELS];
    private static final int[] panelSizes = new int[MAX_PANELS];
    private static final int[] panelDirs = new int[MAX_PANELS];
    private static final short[] drawRect = new short[4];
    private static int lastPanelId = 0;
    private static int shakePower;
    private static int bossHp;
    private static int bossHpTicks;
    private static int menuTicks;
    private static long fpsTime;
    private static int frames;
    private static int fps;
    private static final int[] SPARK_X = {40, 92, 150, 205, 262, 300};
    private static final int[] SPARK_Y = {40, 96, 28, 72, 112, 50};

    // opens a panel growing from its centre; returns its id
    public static final int createPanel(int x, int y, int w, int h, int style, int argb, int speed) {
        // If every slot is in use, the loop stops at the last slot and the new panel replaces
        // whatever was there.
        int s = 0;
        while (s < MAX_PANELS - 1 && panelIds[s] != 0) {
            s++;
        }
        // Ids count up from 1, so 0 never names a panel, and lastPanelId always names the newest
        // one.
        panelIds[s] = ++lastPanelId;
        panelRects[s][0] = (short) x;
        panelRects[s][1] = (short) y;
        panelRects[s][2] = (short) w;
        panelRects[s][3] = (short) h;
        panelStyles[s] = style;
        panelColors[s] = argb;
        panelSpeeds[s] = speed;
        panelSizes[s] = 0;
        panelDirs[s] = 1;
        panelsReady = false;
        return lastPanelId;
    }

    // shrinks the panel, then frees it
    public static final void closePanel(int id) {
        for (int s = 0; s < MAX_PANELS; s++) {
            // The id != 0 test stops a call with 0 from matching the free slots.
            if (panelIds[s] == id && id != 0) {
                panelDirs[s] = -1;
                // panelsReady only follows the newest panel, so closing an older one leaves it
                // unchanged.
                if (id == lastPanelId) {
                    panelsReady = false;
                }
            }
        }
    }

    public static final void removePanel(int id) {
        for (int s = 0; s < MAX_PANELS; s++) {
            if (panelIds[s] == id && id != 0) {
                panelIds[s] = 0;
                if (id == lastPanelId) {
                    panelsReady = false;
                }
            }
        }
    }

    public static final void clearPanels() {
        for (int s = 0; s < MAX_PANELS; s++) {
            panelIds[s] = 0;
        }
        panelsReady = false;
    }

    // advances the open/close animations and draws the panels
    public static final void drawPanels(Graphics g) {
        g.setClip(0, 0, 320, 240);
        for (int s = 0; s < MAX_PANELS; s++) {
            if (panelIds[s] == 0) {
                continue;
            }
            // A closing panel shrinks by its speed on each draw: at speed 4, a full panel goes 12,
            // 8, 4, 0 and is freed on the third draw.
            panelSizes[s] += panelDirs[s] * panelSpeeds[s];
            if (panelSizes[s] >= STEPS) {
                panelSizes[s] = STEPS;
                // Ready is set only when the newest panel reaches full size while opening, not
                // when a closing one is clamped.
                if (panelIds[s] == lastPanelId && panelDirs[s] > 0) {
                    panelsReady = true;
                }
            } else if (panelSizes[s] <= 0) {
                panelIds[s] = 0;
                continue;
            }
            short[] r = panelRects[s];
            // Example: a 200-px-wide panel at size 6 is 100 px wide and starts at x + 50, so it
            // stays centred on its final rect.
            int w = r[2] * panelSizes[s] / STEPS;
            int h = r[3] * panelSizes[s] / STEPS;
            // The first steps are skipped because they would give a width or height of 0 or 1.
            if (w > 1 && h > 1) {
                drawRect[0] = (short) (r[0] + (r[2] - w) / 2);
                drawRect[1] = (short) (r[1] + (r[3] - h) / 2);
                drawRect[2] = (short) w;
                drawRect[3] = (short) h;
                // Style 1 passes 0xFFCC00 as the second colour; every other style passes 0xABE53C.
                Renderer.drawPanel(g, drawRect, panelColors[s], panelStyles[s] == 1 ? 0xFFCC00 : 0xABE53C);
            }
        }
    }

    // start of drawWorld: effect timers; a running shake offsets the world drawing
    public static final void updateEffects() {
        if (shakeTicks > 0) {
            shakeTicks--;
            // The offset is random in both axes on each tick and adds to the current translation;
            // drawFront takes it off again.
            GameCanvas.screenGraphics.translate(GraphicsUtil.random(-shakePower, shakePower),
                    GraphicsUtil.random(-shakePower, shakePower));
        }
        if (flashTicks > 0) {
            flashTicks--;
        }
        if (bossHpTicks > 0) {
            bossHpTicks--;
        }
    }

    // after the map, before the actors: the debug tile grid
    public static final void drawBack(Graphics g) {
        if (showGrid) {
            g.setColor(0x404040);
            // Starting at -(viewX & 15) puts the lines on 16-px tile edges: with viewX 37 the
            // first line falls at -5, which is world x 32.
            for (int x = -(Camera.viewX & 15); x < 320; x += 16) {
                g.drawLine(x, 0, x, 240);
            }
            for (int y = -(Camera.viewY & 15); y < 240; y += 16) {
                g.drawLine(0, y, 320, y);
            }
        }
    }

    // after the actors and the HUD: ends the shake offset, draws the flash, the HP number, body boxes and fps
    public static final void drawFront(Graphics g) {
        // Translating by the negative of the current translation brings the origin back to 0, 0,
        // which undoes the shake offset.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 320, 240);
        if (showBounds) {
            g.setColor(0x00FF00);
            // Walks the linked active list through activeNext until it reaches -1.
            for (int i = GameCanvas.activeHead; i >= 0; i = GameCanvas.activeNext[i]) {
                Entity a = GameCanvas.actors[i];
                if (a.sprite != null && a.sprite.getBox(1, drawRect)) {
                    int x = (a.posX >> 8) - Camera.viewX;
                    int y = (a.posY >> 8) - Camera.viewY;
                    // The box is {x1, y1, x2, y2} relative to the feet, so its size is x2 - x1 by
                    // y2 - y1.
                    g.drawRect(x + drawRect[0], y + drawRect[1], drawRect[2] - drawRect[0], drawRect[3] - drawRect[1]);
                }
            }
        }
        if (flashTicks > 0) {
            GraphicsUtil.fillAlpha(g, 0, 0, 320, 240, 0x80FFFFFF);
        }
        if (bossHpTicks > 0) {
            // bossHpTicks counts down from 20, so the number rises from y 90 to y 71 as it fades.
            Draw.drawText(g, String.valueOf(bossHp), 160, 70 + bossHpTicks, Graphics.HCENTER | Graphics.TOP,
                    0xFF3000, 0);
        }
        if (showFps) {
            frames++;
            long now = System.currentTimeMillis();
            // fps becomes the number of frames counted over the last second or more; it is only
            // counted while showFps is on.
            if (now - fpsTime >= 1000L) {
                fps = frames;
                frames = 0;
                fpsTime = now;
            }
            Draw.drawText(g, new StringBuffer("FPS ").append(fps).toString(), 2, 200, Graphics.TOP | Graphics.LEFT,
                    0xFFFFFF, 0);
        }
    }

    // main menu: twinkling sparkles over the cover picture
    public static final void drawMenuEffects(Graphics g) {
        menuTicks++;
        g.setColor(0xFFFFFF);
        for (int i = 0; i < SPARK_X.length; i++) {
            // Each sparkle runs a 24-tick cycle, offset by 7 ticks per index. It shows for the
            // first 12 ticks, with its arms growing to 6 px and shrinking back: t = 8 gives r = 4.
            int t = (menuTicks + i * 7) % 24;
            if (t < 12) {
                int r = t < 6 ? t : 12 - t;
                g.drawLine(SPARK_X[i] - r, SPARK_Y[i], SPARK_X[i] + r, SPARK_Y[i]);
                g.drawLine(SPARK_X[i], SPARK_Y[i] - r, SPARK_X[i], SPARK_Y[i] + r);
            }
        }
    }

    // no screen effect running
    public static final boolean checkEffects() {
        // The boss HP number does not count as a running effect.
        return shakeTicks == 0 && flashTicks == 0;
    }

    public static final void reset() {
        flashTicks = 0;
        shakeTicks = 0;
        bossHpTicks = 0;
        slowMotion = false;
    }

    // a boss enters: a short flash and its HP shown
    public static final void showBossHp(int value) {
        bossHp = value;
        // The boss entry gives a 2-tick flash and shows the number for 20 ticks.
        bossHpTicks = 20;
        flashTicks = 2;
    }

    // the screen shakes in place of the device: strength in pixels, duration in ms
    public static final void vibrate(int strength, int ms) {
        shakePower = strength;
        // One tick stands for 50 ms: 500 ms gives 10 ticks, and anything under 50 ms gives 0, so
        // no shake.
        shakeTicks = ms / 50;
    }

    public static final void setSoundOn(boolean on) {
        soundOn = on;
        // Settings.soundEnabled is kept equal to soundOn.
        Settings.soundEnabled = on;
        if (on) {
            SoundPlayer.play(0);
        } else {
            SoundPlayer.stop();
        }
    }

    // debug: all toggles off, effects stopped
    public static final void clear() {
        showFps = false;
        showGrid = false;
        showBounds = false;
        // reset() also stops the shake, the flash and the boss number, and turns off slowMotion.
        reset();
    }
}

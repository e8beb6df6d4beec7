/*
 * Checks map loading and drawing by reading pixels of the host screen and the hero's public Entity
 * fields. The tests run in name order on one booted game: the first starts a new game from the
 * main menu, and the later ones switch maps with load, which teleports. The colour constants are
 * the flat colours the tiles render in, and the pixel checks assume a 320 × 240 view from which
 * the camera's viewX and viewY are subtracted.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Behind the purchase check a new game loads map 0 (tiles, hero, HUD, minimap); other maps load
 *  through teleport; the world map 17 hides the HUD; collision types and the camera's map edges. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    private static final String GC = "unnamed.GameCanvas";
    private static final int SKY = 0x203060, GROUND = 0x7A5230, WALL = 0x606060, PLATFORM = 0xC8A040;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot("game.CMIDlet");
    }

    /**
     * Reads a public Entity field of the hero, returning booleans as 0 or 1. Positions are fixed
     * point with 8 fraction bits, so callers shift by 8 to get pixels.
     */
    private static int hero(String field) throws Exception {
        Field f = Host.cls("unnamed.Entity").getField(field);
        return f.getType() == boolean.class ? (f.getBoolean(Host.get(GC, "heroActor")) ? 1 : 0)
                : f.getInt(Host.get(GC, "heroActor"));
    }

    /**
     * Counts pixels of one colour in the half-open box [x1, x2) × [y1, y2) of a screen Host.W
     * pixels wide.
     */
    private static int count(int[] screen, int rgb, int x1, int y1, int x2, int y2) {
        int n = 0;
        for (int y = y1; y < y2; y++) {
            for (int x = x1; x < x2; x++) {
                n += screen[y * Host.W + x] == rgb ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Teleports on the game's thread, waits for gameplay on the target map, then runs 15 frames so
     * the hero lands and the camera settles.
     */
    private static void load(int map, int x, int y) throws Exception {
        Host.sync(() -> Host.call(GC, "teleport", map, x, y, 0, true));
        Host.until(() -> Host.getInt(GC, "scene") == 4 && Host.getInt(GC, "currentMap") == map, 400);
        Host.frames(15);
    }

    @Test
    public void a_newGameShowsLoadingTipThenMap0WithHeroHudAndMinimap() throws Exception {
        Host.until(() -> Host.getInt(GC, "scene") == 2, 300);
        Host.set(GC, "startingNewGame", true);
        // Scene 3 is the loading screen; it must appear within 10 frames of the flag.
        Host.until(() -> Host.getInt(GC, "scene") == 3, 10);
        int last = -1;
        boolean tip = false;
        while (Host.getInt(GC, "scene") == 3) {
            int p = Host.getInt(GC, "loadProgress");
            // The percentage may fall back to 0, but otherwise must never decrease.
            assertTrue("the percentage only counts up: " + last + " -> " + p, p >= last || p == 0);
            last = p;
            // More than 20 pixels of the tip title's colour inside its box count as the title
            // being drawn on that frame.
            tip |= count(Host.screen(), 0x9B57FA, 100, 40, 220, 62) > 20; // "Mẹo game"
            Host.frames(1);
        }
        assertTrue("the tip title was drawn", tip);
        assertTrue("counted to 100 (last " + last + ")", last >= 99);
        Host.until(() -> Host.getInt(GC, "scene") == 4, 10);
        Host.frames(10);
        assertEquals(0, Host.getInt(GC, "currentMap"));
        // The start point (48, 207) has the feet one pixel above the top of ground row 13: 13 × 16
        // = 208.
        assertEquals("hero's start", 48, hero("posX") >> 8);
        assertEquals("feet on the floor", 207, hero("posY") >> 8);
        assertEquals(1, hero("onGround"));
        // the map from its tiles: wall column 0, sky, platform row 9, ground row 13
        assertEquals(WALL, Host.pixel(8, 120));
        assertEquals(SKY, Host.pixel(150, 120));
        assertEquals(PLATFORM, Host.pixel(265, 146));
        assertEquals(GROUND, Host.pixel(150, 218));
        assertEquals("the hero's sprite", 0x3060E0, Host.pixel(40, 190));
        // HUD: the ui panel and the full hp bar at the top left; the minimap at the top right
        assertEquals(0x404040, Host.pixel(10, 10));
        assertEquals(0xD02020, Host.pixel(72, 18));
        assertEquals("minimap ground", 0x283828, Host.pixel(310, 5));
        assertEquals("minimap: wall column 0 white", 0xFFFFFF, Host.pixel(270, 20));
        assertEquals("minimap: platform yellow", 0xFFFF00, Host.pixel(295, 29));
        assertEquals("minimap: the hero's marker", 0xFFA800, Host.pixel(275, 34));
        assertEquals("tishi at the bottom", 0x304060, Host.pixel(160, 235));
        assertEquals("\u0110\u1ec9nh H\u1ecfa Di\u1ec7m S\u01a1n", ((String[]) Host.get(GC, "mapNames"))[0].trim());
        assertTrue("the map name is drawn at the right", count(Host.screen(), 0xFA9A5A, 200, 55, 320, 80) > 20);
    }

    @Test
    public void b_startActionLoadsMap4WithTheHeroAtThePoint() throws Exception {
        // The hero appears at y 264 and falls to 271, the pixel above the platform below.
        load(4, 232, 264);
        assertEquals(232, hero("posX") >> 8);
        assertEquals("on the platform under 264", 271, hero("posY") >> 8);
        assertEquals(1, hero("onGround"));
        int vx = Host.getInt("unnamed.Camera", "viewX"), vy = Host.getInt("unnamed.Camera", "viewY");
        // 232 − 160 = 72 puts the hero in the middle of the 320-pixel width. Centring on y 271
        // would give 151, so the view is clamped at 80, the bottom limit of this map.
        assertEquals("camera on the hero", 72, vx);
        assertEquals("clamped to the bottom edge (30x20 map)", 80, vy);
        // A world point is drawn at its position minus the view offset.
        assertEquals(0x3060E0, Host.pixel(232 - vx - 8, 250 - vy));
        assertEquals(PLATFORM, Host.pixel(200 - vx, 273 - vy));
    }

    @Test
    public void c_worldMap17HidesHudAndIsCentred() throws Exception {
        load(17, 48, 144);
        assertTrue("HUD hidden", Host.getBool(GC, "hideHud"));
        assertEquals("world-map action", 38, hero("action"));
        // Map 17 is smaller than the view, 288 × 192 against 320 × 240, so the camera goes
        // negative (−16, −24) and leaves black margins on each side.
        assertEquals((288 - 320) / 2, Host.getInt("unnamed.Camera", "viewX"));
        assertEquals((192 - 240) / 2, Host.getInt("unnamed.Camera", "viewY"));
        assertEquals("black margin", 0, Host.pixel(8, 120));
        assertEquals("field tile, no HUD", 0x50A050, Host.pixel(20, 30));
        assertEquals("field tile, no minimap", 0x50A050, Host.pixel(300, 30));
        assertEquals("no bottom bar", 0, Host.pixel(160, 236));
    }

    @Test
    public void d_collisionTypesAndCameraEdges() throws Exception {
        load(0, 48, 207);
        Object map = Host.get("unnamed.MapRenderer", "map");
        java.lang.reflect.Method type = map.getClass().getMethod("getTileType", int.class, int.class);
        // Each triple is column, row and expected type: 17 is the one-way platform on row 9,
        // columns 10 to 16, and 10 is solid (block, walls, ground). 0 is empty, which also holds
        // for columns −1 and 40 and row 15, all outside the 40 × 15 map.
        int[][] cells = {{10, 9, 17}, {16, 9, 17}, {9, 9, 0}, {17, 9, 0}, {30, 11, 10}, {31, 12, 10}, {0, 3, 10},
                {39, 3, 10}, {5, 13, 10}, {5, 14, 10}, {5, 12, 0}, {-1, 3, 0}, {40, 3, 0}, {5, 15, 0}};
        for (int[] c : cells) {
            assertEquals("tile " + c[0] + "," + c[1], c[2], type.invoke(map, c[0], c[1]));
        }
        // actorSlots maps a record to its active slot; a negative value means that actor is not
        // active.
        assertTrue("the old man (record 3, x 136) is active in view", slot(3) >= 0);
        // dropped above the one-way platform / the solid block, the hero lands on top of it
        for (int[] drop : new int[][]{{176, 143}, {496, 175}}) {
            Host.sync(() -> {
                Host.cls("unnamed.Entity").getField("posX").setInt(Host.get(GC, "heroActor"), drop[0] << 8);
                Host.cls("unnamed.Entity").getField("posY").setInt(Host.get(GC, "heroActor"), 100 << 8);
                return null;
            });
            // Waits until the feet reach the line, then runs 5 more frames to prove the hero stays
            // on it rather than falling through.
            Host.until(() -> hero("posY") >> 8 >= drop[1], 100);
            Host.frames(5);
            assertEquals(drop[1], hero("posY") >> 8);
            assertEquals(1, hero("onGround"));
        }
        // the camera glides to the right edge of the 40x15 map and stops there; the scrolled back buffer
        // shows the block (cols 30-31, rows 11-12) and the right wall
        Host.sync(() -> {
            Host.cls("unnamed.Entity").getField("posX").setInt(Host.get(GC, "heroActor"), 560 << 8);
            return null;
        });
        // The camera moves in steps, so 40 frames give it time to reach the right edge. On the
        // 640-pixel-wide map that edge is 640 − 320 = 320.
        Host.frames(40);
        assertEquals(320, Host.getInt("unnamed.Camera", "viewX"));
        assertEquals(0, Host.getInt("unnamed.Camera", "viewY"));
        // Screen x 170 plus view 320 is world x 490, column 30, and y 190 is row 11, so this pixel
        // is the block; x 316 is world 636, the right wall column 39.
        assertEquals(WALL, Host.pixel(170, 190));
        assertEquals(WALL, Host.pixel(316, 120));
        assertEquals(SKY, Host.pixel(150, 120));
        assertTrue("out of the view range the old man is deactivated", slot(3) < 0);
    }

    private static int slot(int record) throws Exception {
        return ((short[]) Host.get(GC, "actorSlots"))[record];
    }
}

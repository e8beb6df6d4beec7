/*
 * Drives one booted game through map events in name order, so each test starts where the last one
 * left the hero, scene and map. All game state is read and written by reflection through Host, and
 * actions are timed in painted frames. Positions are fixed-point, with eight fraction bits. Flags
 * live in PlayerStats.flags, and each test checks how a given event kind clears or keeps them.
 */
package game;

import static game.Host.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** Map events: dialog, question, cutscene, countdown, exits, world map, conditions, flag kinds. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EventTest {
    /**
     * Class names passed to Host, which resolves them in the MIDlet's class loader.
     */
    static final String GC = "unnamed.GameCanvas", PS = "unnamed.PlayerStats";

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot("game.CMIDlet");
        until(() -> scene() == 2, 300);
        // Both flags are set to 7 before the new game starts, so the sum of 7 checked below means
        // flag 2 became 0 while flag 24 kept 7.
        flags()[2] = flags()[24] = 7; // kinds 1 and 0
        set(GC, "startingNewGame", true);
        until(() -> scene() == 4, 600);
        assertEquals("new game clears kind 1, keeps 0", 7, flags()[2] + flags()[24]);
    }

    static short[] flags() throws Exception { return (short[]) get(PS, "flags"); }
    static int scene() throws Exception { return getInt(GC, "scene"); }
    static boolean on(String f) throws Exception { return getBool(GC, f); }
    static Object hero() throws Exception { return get(GC, "heroActor"); }
    /**
     * Searches the object's class first, then each superclass, and returns the first declared
     * match.
     */
    static Field f(Object o, String n) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try { Field x = c.getDeclaredField(n); x.setAccessible(true); return x; } catch (NoSuchFieldException e) { }
        }
    }
    /**
     * Drops the eight fraction bits: a posX of 25600 gives px 100.
     */
    static int x(Object a) throws Exception { return f(a, "posX").getInt(a) >> 8; }
    static int y() throws Exception { return f(hero(), "posY").getInt(hero()) >> 8; }
    static void pos(int x, int y) throws Exception {
        // Both coordinates are written in one sync, so no frame sees a half-moved hero; the two
        // frames after it let the game react.
        sync(() -> { f(hero(), "posX").setInt(hero(), x << 8); f(hero(), "posY").setInt(hero(), y << 8); return 0; });
        frames(2);
    }
    // holds a key until a trigger fires (for an exit: until the hero is on that map)
    static void walk(int key, int map) throws Exception {
        keyDown(key);
        // Leaving scene 4 is the sign that some trigger fired.
        until(() -> scene() != 4, 150);
        keyUp(key);
        if (map >= 0) until(() -> getInt(GC, "currentMap") == map && scene() == 4, 400);
    }
    static void key(int k) throws Exception {
        press(k);
        // Stops after 30 frames if neither menu panels become ready nor gameplay resumes.
        until(() -> getBool("unnamed.Effects", "panelsReady") || scene() == 4, 30);
        frames(1);
    }
    static long count(int colour, int y0, int y1) {
        // Stream indices run from y0 * W to y1 * W exclusive, so rows 184 to 231 give indices
        // 58880 to 74239.
        return Arrays.stream(screen(), y0 * W, y1 * W).filter(c -> c == colour).count();
    }

    @Test
    public void a_npcDialogWithPortraitColoursPagesAndQuestionBranches() throws Exception {
        hold(RIGHT, 20);
        int before = pixel(32, 160);
        key(FIRE);
        assertNotEquals("portrait", before, pixel(32, 160));
        for (int c : new int[] {0xFF9030, 0xFFFF00, 0xFFFFFF}) assertTrue("colour " + c, count(c, 184, 232) > 20);
        key(FIRE);
        assertTrue("second page", getInt(GC, "textStart") > 0);
        key(FIRE);
        assertEquals(2, ((String[]) get(GC, "options")).length);
        // DOWN moves to the second option, whose continuation is dialog 2.
        key(DOWN);
        key(FIRE);
        assertEquals("'no' continuation", 2, getInt(GC, "dialogIndex"));
        key(FIRE);
        for (int i = 0; i < 4; i++) key(FIRE);
        assertEquals("'yes' continuation", 1, getInt(GC, "dialogIndex"));
        // At most four more pages, stopping early once gameplay resumes.
        for (int i = 0; i < 4 && scene() != 4; i++) key(FIRE);
        assertEquals(1, flags()[2]);
        key(FIRE);
        assertEquals("then it says something else", 3, getInt(GC, "dialogIndex"));
        key(FIRE);
    }

    @Test
    public void b_cutsceneCountdownAndTownPortalRefused() throws Exception {
        pos(350, 207);
        int view = getInt("unnamed.Camera", "viewX");
        walk(RIGHT, -1);
        until(() -> scene() == 19, 100);
        assertTrue("camera panned", getInt("unnamed.Camera", "viewX") > view + 60);
        // actorSlots maps actor 7 to its index in actors.
        Object boy = ((Object[]) get(GC, "actors"))[((short[]) get(GC, "actorSlots"))[7]];
        until(() -> scene() != 19, 100);
        assertTrue("cutscene moved actor 7", x(boy) < 560);
        // Dismisses dialogs and popups until gameplay resumes with no effect running.
        for (int i = 0; i < 300 && (scene() != 4 || get(PS, "effectSource") != null); i++) {
            if (scene() == 15 || on("popupVisible")) press(FIRE); else frames(1);
        }
        assertEquals("scripted move", 440, x(boy));
        long t = ((Number) get(GC, "counter")).longValue();
        int hx = x(hero());
        hold(LEFT, 10);
        assertTrue("control is back", x(hero()) < hx);
        // The counter must have dropped by about 500, with 100 either way allowed.
        assertEquals("counts down", t - 500, ((Number) get(GC, "counter")).longValue(), 100);

        Object item = call("unnamed.Entry", "create", (short) 1, (short) 6); // Về bản đồ
        sync(() -> hero().getClass().getMethod("addBagItem", item.getClass()).invoke(hero(), item));
        // Opens the bag menu, moves to the item and tries to use it; the map refuses.
        for (int k : new int[] {SOFT2, RIGHT, RIGHT, FIRE, FIRE, FIRE}) press(k);
        assertEquals("Chú ý: Trước mắt không thể sử dụng được Hồi Thành Quyển", get(GC, "popupText"));
        for (int i = 0; i < 4 && scene() != 4; i++) press(SOFT2);
    }

    @Test
    public void c_exitsBackAndWorldMap() throws Exception {
        pos(580, 207);
        flags()[2] = 5;
        walk(RIGHT, 1);
        // Sums x with the offset of y from 207, so on the ground at y 207 this checks x is 120.
        assertEquals("hero at the entry", 120, x(hero()) + y() - 207);
        // Flag 10 must be cleared while flag 2 keeps 5.
        assertEquals("map load clears kind 2, keeps 1", 5, flags()[10] + flags()[2]);
        until(() -> on("popupVisible"), 30);
        press(FIRE);
        assertFalse("arrival stops the countdown", on("countdownActive"));
        short[] st = (short[]) f(hero(), "stats").get(hero());
        short hp = st[0];
        // A negative kind makes find look up actor record 8 instead of a kind.
        Object enemy = EnemyTest.find(-8); // the first one, beside him
        HeroTest.put(enemy, 150, 207);
        EnemyTest.strike(enemy);
        until(() -> st[0] < hp, 20);
        frames(20);
        assertEquals("a hit on arrival leaves him on map 1", 1, getInt(GC, "currentMap"));
        pos(48, 207);
        walk(LEFT, 0);
        assertEquals(570, x(hero()));
        pos(48, 207);
        // A second exit leftward from map 0 leads to map 17, the world map.
        walk(LEFT, 17);
        int wx = x(hero()), wy = y();
        hold(RIGHT, 8);
        hold(DOWN, 8);
        assertTrue("moves on the world map", x(hero()) > wx && y() > wy);
        pos(200, 144);
        walk(RIGHT, 4);
    }

    @Test
    public void d_triggerConditions() throws Exception {
        flags()[3] = 1;
        // kind, a, b, result; flag 3 is 1, quest 0 status 0, answer 0
        int[][] cases = {{0, 0, 0, 1}, {1, 3, 1, 1}, {1, 3, 0, 0}, {2, 3, 1, 0}, {3, 0, 0, 1}, {4, 0, 0, 0}, {5, 0, 1, 0}};
        // Each row gives kind, a, b and the expected result of PlayerStats.test; kind 1 with a = 3
        // holds for b = 1 but not b = 0, since flag 3 is 1.
        for (int[] c : cases) assertEquals(Arrays.toString(c), c[3] == 1, call(PS, "test", c[0], c[1], c[2]));
    }
}

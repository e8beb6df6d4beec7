package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero on map 0 of a new game: moves, attacks, spells, damage, level-up, pause, death. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // c_ (dying) ends the game
public class HeroTest {
    static final String GC = "unnamed.GameCanvas";

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot("game.CMIDlet");
        Host.until(() -> Host.getInt(GC, "scene") == 2, 300);
        Host.set(GC, "startingNewGame", true);
        Host.until(() -> Host.getInt(GC, "scene") == 4, 600);
    }

    static Object hero() throws Exception {
        return Host.get(GC, "heroActor");
    }

    /** Entity's field (or the money); fields, as the JVM's accessor for a 16th Method.invoke fails. */
    static Field fld(Object o, String name) throws Exception {
        Field f = (name.equals("money") ? o.getClass() : Host.cls("unnamed.Entity")).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object of(Object o, String name) throws Exception {
        return fld(o, name).get(o);
    }

    static int hi(Object o, String name) throws Exception {
        return ((Number) of(o, name)).intValue();
    }

    static int hi(String name) throws Exception {
        return hi(hero(), name);
    }

    static short[] stats() throws Exception {
        return (short[]) of(hero(), "stats");
    }

    /** Calls a method of the hero in a frame. */
    static Object on(String name, Object... args) throws Exception {
        for (Method m : hero().getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return Host.sync(() -> m.invoke(hero(), args));
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** An actor at world px (x, y), facing right. */
    static void put(Object a, int x, int y) throws Exception {
        Host.sync(() -> {
            fld(a, "posX").setInt(a, x << 8);
            fld(a, "posY").setInt(a, y << 8);
            fld(a, "mode").setInt(a, hi(a, "mode") & ~1);
            return null;
        });
    }

    static void place(int x, int y) throws Exception {
        put(hero(), x, y);
        Host.until(() -> hi("phase") == 0 && hi("posY") >> 8 == y, 60);
    }

    @Test
    public void a_walksRunsJumpsCrouchesDropsAndWallsStopHim() throws Exception {
        place(100, 207);
        Host.hold(Host.RIGHT, 20);
        int x = hi("posX");
        assertTrue("walks", x >> 8 > 150);
        Host.until(() -> hi("action") == 2 && hi("posX") > x, 5); // runs on after a long walk
        Host.until(() -> hi("phase") == 0, 60);

        Host.press(Host.UP);
        Host.until(() -> hi("posY") >> 8 < 190, 10);
        Host.until(() -> hi("posY") >> 8 == 207 && hi("phase") == 0, 60); // lands

        Host.press(Host.DOWN);
        Host.until(() -> hi("phase") == 9 && hi("action") == 13, 30); // crouches
        Host.press(Host.UP);
        Host.until(() -> hi("phase") == 0, 30);

        place(440, 207); // the 2-tile block at x 480
        Host.hold(Host.RIGHT, 30);
        assertEquals("the wall stops him", 480 - 12, hi("posX") >> 8);
        assertTrue("camera", Host.getInt("unnamed.Camera", "viewX") > 200);

        place(200, 143); // on the one-way platform of row 9
        Host.frames(5);
        assertEquals("on the platform", 143, hi("posY") >> 8);
        Host.press(Host.DOWN);
        Host.until(() -> hi("phase") == 9, 10);
        Host.press(Host.DOWN);
        Host.until(() -> hi("posY") >> 8 == 207, 60);
    }

    @Test
    public void b_fireCombosAndSpellsCostMagic() throws Exception {
        place(100, 207);
        for (int a = 18; a <= 20; a++) { // the combo
            Host.keyDown(Host.FIRE);
            int action = a;
            Host.until(() -> hi("action") == action, 12);
            Host.keyUp(Host.FIRE);
        }
        Host.until(() -> hi("phase") == 0, 60);

        stats()[2] = 100;
        Host.press('9');
        assertEquals("spell of key 9", 44, hi("action"));
        assertTrue("costs MP", stats()[2] < 100);
        Host.until(() -> hi("phase") == 0, 60);
        stats()[2] = 0;
        Host.press('7');
        assertTrue(of(hero(), "messageQueue").toString().contains("Thi\u1ebfu ph\u00e9p thu\u1eadt"));
        assertEquals(0, hi("phase"));
    }

    @Test
    public void c_damageLevelUpPauseDeathAndRevive() throws Exception {
        place(100, 207);
        short[] s = stats();
        // damage = power - defence, at least 1, then invincible a while
        int hp = s[0];
        on("tryAct", s[5] + 7);
        assertEquals(hp - 7, s[0]);
        assertEquals(false, on("tryAct", 50));
        Host.until(() -> hi("invincibleTimer") == 0, 30);
        on("tryAct", 0);
        assertEquals(hp - 8, s[0]);

        // level-up at the EXP threshold: stats grow, HP refills, EXP carries over
        int need = s[11];
        int maxHp = s[1];
        s[35] = (short) (need + 3);
        Host.until(() -> s[19] == 2, 5);
        assertTrue(s[1] > maxHp && s[0] == s[1] && s[11] > need);
        assertEquals(3, s[35]);
        assertEquals("2", of(hero(), "levelText"));

        Host.press('0');
        assertEquals(7, Host.getInt(GC, "scene")); // pause menu
        Host.press(Host.FIRE); // "Tiếp tục trò chơi"
        assertEquals(4, Host.getInt(GC, "scene"));

        // with a Tiên Đan (bag key 4129) he revives
        on("addBagItem", Host.call("unnamed.Entry", "create", (short) 1, (short) 33));
        Host.until(() -> hi("invincibleTimer") == 0, 30);
        on("tryAct", 30000);
        Host.frames(3);
        assertEquals(s[1], s[0]);
        assertTrue(((String) Host.get(GC, "popupText")).contains("Ti\u00ean \u0110an"));
        assertEquals(4, Host.getInt(GC, "scene"));

        // without one, "Bạn đã chết"; a key leads to the main menu
        Host.until(() -> hi("invincibleTimer") == 0 && hi("phase") == 0, 60);
        on("tryAct", 30000);
        Host.until(() -> Host.getInt(GC, "scene") == 23, 120);
        Host.frames(2);
        assertTrue(Host.colours() > 1);
        Host.press(Host.FIRE);
        assertEquals(2, Host.getInt(GC, "scene"));
    }
}

/*
 * Checks that a game saved at the save stone comes back after the MIDlet restarts, that starting a
 * new game over a save wipes it, and that writing and then reading both save stores gives the same
 * hero. The methods run in name order and depend on each other: a_ leaves a save in the record
 * stores, b_ restarts over it, and c_ expects b_'s game to reach scene 4. Game state is reached by
 * reflection, through Host and the local get and call helpers, which search the superclass chain.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving at the save stone (CL_GAME_TL/RL), Continue after a restart of the MIDlet, New Game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static final String GC = "unnamed.GameCanvas", SM = "unnamed.SaveManager", PS = "unnamed.PlayerStats";
    private static final String MIDLET = "game.CMIDlet";

    /**
     * Boots the MIDlet once for the whole class, so every test shares one host and its record
     * stores.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Host.boot(MIDLET);
    }

    // ---- instance members of game objects (reached through the MIDlet's class loader) ----
    private static Object get(Object o, String name) throws Exception {
        // The loop has no exit condition. It ends when some class in the chain declares the field,
        // or it rethrows NoSuchFieldException once the class with no superclass has also failed.
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Takes the first declared method with a matching name and argument count, searching the
     * subclass first. Argument types are not compared, so overloads with the same arity are not
     * told apart.
     */
    private static Object call(Object o, String name, Object... args) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object hero() throws Exception {
        return Host.get(GC, "heroActor");
    }

    /**
     * The entry's short record. The tests read index 1 (type), 2 (count), 3 (uid) and 4 of it.
     */
    private static short[] info(Object entry) throws Exception {
        return (short[]) get(entry, "info");
    }

    private static void toMenu() throws Exception {
        // Scene 2 is the main menu. The three extra frames let it finish its first updates before
        // any key is pressed.
        Host.until(() -> Host.getInt(GC, "scene") == 2, 400);
        Host.frames(3);
    }

    /**
     * Status of the q-th quest slot, taken from the static ItemSlot.all array.
     */
    private static int questStatus(int q) throws Exception {
        return (Short) get(((Object[]) Host.get("unnamed.ItemSlot", "all"))[q], "status");
    }

    private static boolean dialogText() {
        // Compares exact RGB values, so the prompt is detected only if at least one pixel is drawn
        // in that colour unblended.
        return Arrays.stream(Host.screen()).anyMatch(p -> p == 0xD0D59B); // GameCanvas's prompt colour
    }

    // what was saved, compared after Continue
    private static int map, x, y, flag, uid;
    private static short stored;
    private static long money;
    private static short[] stats, skill;

    @Test
    public void a_savedAtTheStoneAndContinuedAfterRestart() throws Exception {
        toMenu();
        assertFalse(Host.getBool(GC, "saveExists"));
        // The game starts at once, with no new-game prompt, because no save exists yet.
        Host.set(GC, "startingNewGame", true); // behind the purchase check
        Host.until(() -> Host.getInt(GC, "scene") == 4, 800);
        // money, an item, equipment, a skill, a quest, a flag and the map change
        Host.sync(() -> {
            Object h = hero();
            call(h, "addMoney", 1234);
            call(h, "addBagItem", Host.call("unnamed.Entry", "create", (short) 1, (short) 8));
            Object sword = Host.call("unnamed.Entry", "create", (short) 0, (short) 3);
            call(h, "addItem", sword);
            uid = info(sword)[3];
            Host.set("unnamed.Navigator", "storedWeapon", (short) uid); // the second hero's weapon
            call(h, "switchSuit", 1, false); // saved as the second hero
            info(((Object[]) get(h, "equippedSlots"))[0])[4] = 3;
            Object q = ((Object[]) Host.get("unnamed.ItemSlot", "all"))[0];
            q.getClass().getField("status").setShort(q, (short) 99);
            byte[] kinds = (byte[]) Host.get(PS, "flagKinds");
            // Finds the first flag of kind 1, skipping index 23. If no such flag exists, the loop
            // runs off the array and throws.
            for (flag = 0; kinds[flag] != 1 || flag == 23; flag++) {
            }
            ((short[]) Host.get(PS, "flags"))[flag] = 77;
            Host.call(GC, "putSavedState", 0, 9, 3, new short[] {1, 2, 3}); // an actor state kept for map 9
            Host.call(GC, "teleport", 4, 400, 287, 0, true); // into map 4, at its save stone
            return null;
        });
        // The teleport completes over several frames, so the test waits for both the scene and the
        // map to change.
        Host.until(() -> Host.getInt(GC, "scene") == 4 && Host.getInt(GC, "currentMap") == 4, 800);
        Host.frames(3);
        Host.press(Host.FIRE); // the save stone: SAVE, then a message
        // hasSave turns true only after the save stone's SAVE step has written the store.
        Host.until(() -> (Boolean) Host.call(SM, "hasSave"), 40);
        // The expected values are captured after the save, so they match what was written.
        Host.sync(() -> {
            Object h = hero();
            map = Host.getInt(GC, "currentMap");
            x = (Integer) get(h, "posX");
            y = (Integer) get(h, "posY");
            money = (Long) get(h, "money");
            stats = ((short[]) get(h, "stats")).clone();
            skill = info(((Object[]) get(h, "equippedSlots"))[0]).clone();
            stored = (Short) Host.get("unnamed.Navigator", "storedWeapon");
            Host.set(GC, "showCredits", true);
            Host.call(SM, "saveGame", "CL_GAME_CF", 1); // (a game end would write it)
            return null;
        });
        assertEquals(4, map);

        // Statics are reset, so every value checked below must have come back through the record
        // stores.
        Host.restart(MIDLET); // quit and start again: new statics, the record stores stay
        toMenu();
        assertTrue("CL_GAME_CF read on entering the menu", Host.getBool(GC, "showCredits"));
        // With a save present, the cursor must start on this label.
        assertEquals("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i",
                ((String[]) Host.get(GC, "mainMenuItems"))[Host.getInt(GC, "menuIndex")]);
        Host.press(Host.FIRE);
        // The loading screen has to appear within 20 waits, before scene 4.
        Host.until(() -> Host.getInt(GC, "scene") == 3, 20); // the loading screen
        Host.until(() -> Host.getInt(GC, "scene") == 4, 800);
        Object h = hero();
        assertEquals(map, Host.getInt(GC, "currentMap"));
        assertEquals(x, get(h, "posX"));
        assertEquals(y, get(h, "posY"));
        assertEquals(money, get(h, "money"));
        assertArrayEquals(stats, (short[]) get(h, "stats"));
        // Bag items are keyed by 0x1000 | type, which gives "4104" for type 8. The count at index
        // 2 is 1.
        assertEquals(1, info(((Hashtable<?, ?>) get(h, "bagItems")).get(String.valueOf(0x1000 | 8)))[2]);
        assertEquals(3, info(((Hashtable<?, ?>) get(h, "equipItems")).get(String.valueOf(uid)))[1]);
        // This also covers the value 4 = 3 written into the first skill slot before saving.
        assertArrayEquals(skill, info(((Object[]) get(h, "equippedSlots"))[0]));
        assertEquals(99, questStatus(0));
        assertEquals(77, ((short[]) Host.get(PS, "flags"))[flag]);
        assertArrayEquals(new short[] {1, 2, 3},
                (short[]) ((Hashtable<?, ?>) Host.get(GC, "savedStates")).get(String.valueOf(9 << 24 | 3)));
        assertEquals(stored, Host.get("unnamed.Navigator", "storedWeapon"));
        // Switching suits swaps the weapon and the skill slots, so these checks cover restored
        // data that the second hero does not show.
        Host.sync(() -> call(h, "switchSuit", 0, false)); // back to the first hero: his own weapon and skills
        assertEquals(stored, ((short[]) get(h, "stats"))[20]);
        assertEquals(((short[][]) Host.get("unnamed.GameData", "heroes"))[0][3],
                info(((Object[]) get(h, "equippedSlots"))[0])[1]);
    }

    @Test
    public void b_newGameOverASaveAsksThenGivesAFreshHero() throws Exception {
        Host.restart(MIDLET);
        toMenu();
        // A save from a_ is still in the stores, so the menu starts on index 1. UP moves to the
        // new-game entry.
        assertEquals(1, Host.getInt(GC, "menuIndex"));
        Host.press(Host.UP);
        Host.press(Host.FIRE); // refused by the purchase check: no prompt
        // The purchase check blocks the entry, so neither the flag nor the prompt appears.
        assertFalse(Host.getBool(GC, "confirmingNewGame"));
        assertFalse(dialogText());
        Host.set(GC, "confirmingNewGame", true); // what "Chơi" does behind the check when a save exists
        Host.frames(3);
        assertTrue("the prompt \"Chơi mới sẽ bị xóa dữ liệu cũ\" waits", dialogText());
        // Confirming the prompt deletes the save and starts from map 0 with an empty hero.
        Host.press(Host.FIRE);
        Host.until(() -> Host.getInt(GC, "scene") == 4, 800);
        assertFalse((Boolean) Host.call(SM, "hasSave"));
        Object h = hero();
        assertEquals(0, Host.getInt(GC, "currentMap"));
        assertEquals(0L, get(h, "money"));
        assertNull(((Hashtable<?, ?>) get(h, "bagItems")).get(String.valueOf(0x1000 | 8)));
        assertEquals(0, questStatus(0));
    }

    @Test
    public void c_storesWrittenThenReadGiveTheSameHero() throws Exception {
        // Relies on b_'s new game reaching scene 4 in the same run.
        Host.until(() -> Host.getInt(GC, "scene") == 4, 800);
        Host.sync(() -> {
            Object h = hero();
            call(h, "addMoney", 99);
            call(h, "addBagItem", Host.call("unnamed.Entry", "create", (short) 1, (short) 2));
            call(h, "addItem", Host.call("unnamed.Entry", "create", (short) 0, (short) 9));
            // Both stores are written from the live hero, then read back. load fills
            // SaveManager.gameData, not the hero, so the two can be compared field by field.
            assertTrue((Boolean) Host.call(SM, "saveGame", "CL_GAME_TL", 1));
            assertTrue((Boolean) Host.call(SM, "saveGame", "CL_GAME_RL", 1));
            assertTrue((Boolean) Host.call(SM, "load", "CL_GAME_TL", 1));
            assertTrue((Boolean) Host.call(SM, "load", "CL_GAME_RL", 1));
            Object d = Host.get(SM, "gameData");
            for (String f : new String[] {"posX", "posY", "money"}) {
                assertEquals(f, get(h, f), get(d, f));
            }
            assertArrayEquals((short[]) get(h, "stats"), (short[]) get(d, "stats"));
            for (String table : new String[] {"bagItems", "equipItems"}) {
                // Key sets must be equal. Each entry's info array is then compared by key.
                Hashtable<?, ?> a = (Hashtable<?, ?>) get(h, table), b = (Hashtable<?, ?>) get(d, table);
                assertEquals(a.keySet(), b.keySet());
                for (Object k : a.keySet()) {
                    assertArrayEquals(table + " " + k, info(a.get(k)), info(b.get(k)));
                }
            }
            Object[] s = (Object[]) get(h, "equippedSlots"), t = (Object[]) get(d, "equippedSlots");
            // Iterates over the hero's slot count, assuming gameData has at least as many slots.
            for (int i = 0; i < s.length; i++) {
                assertArrayEquals(info(s[i]), info(t[i]));
                assertArrayEquals((short[]) get(s[i], "extraFields"), (short[]) get(t[i], "extraFields"));
            }
            return null;
        });
    }
}

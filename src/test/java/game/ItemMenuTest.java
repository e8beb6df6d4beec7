/*
 * Drives the in-game menu, the pause-menu shop, the exchange screen and the item rules through
 * simulated key presses on the host. It reads and writes game fields by reflection to set up and
 * check each case. The helper f walks a class's fields upward, m calls public methods through
 * method handles, and run puts a body on the host's sync call. open brings the game to scene 4,
 * opens the menu and picks a page. give, seed and direct stat writes arrange the hero before the
 * keys are pressed. All tests share one booted MIDlet, so each one leaves the game in scene 4 or
 * the menu for the next test's open to recover from.
 */
package game;

import static org.junit.Assert.*;

import java.lang.invoke.*;
import java.lang.reflect.*;
import java.util.*;
import org.junit.*;

/** In-game menu (F2, scene 20), pause-menu shop, exchange, item rules. */
public class ItemMenuTest {
    static final String GC = "unnamed.GameCanvas", GM = "unnamed.GameMenu";
    /**
     * One-letter aliases for the host key codes, so key sequences such as p(R, 2) stay short.
     */
    static final int F = Host.FIRE, B = Host.SOFT2, L = Host.LEFT, R = Host.RIGHT, D = Host.DOWN;

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot("game.CMIDlet");
    }

    /**
     * Searches the runtime class first, then each superclass, so inherited private fields are
     * found. If no class declares n, the walk passes Object to a null class and ends in a
     * NullPointerException.
     */
    static Object f(Object o, String n) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass())
            for (Field x : c.getDeclaredFields())
                if (x.getName().equals(n)) {
                    // Needed because most of the game's fields are private.
                    x.setAccessible(true);
                    return x.get(o);
                }
    }

    // method handles: Method.invoke fails on MIDlet classes
    static Object m(Object o, String n, Object... a) throws Throwable {
        // A String argument is taken as a class name and its method is invoked unbound, as a
        // static call; any other object binds the handle to that instance. Only the name and the
        // argument count are matched, so of two overloads with the same count the first one
        // getMethods lists is used.
        for (Method x : (o instanceof String ? Host.cls((String) o) : o.getClass()).getMethods())
            if (x.getName().equals(n) && x.getParameterCount() == a.length) {
                MethodHandle h = MethodHandles.publicLookup().unreflect(x);
                // invokeWithArguments unboxes the arguments to the parameter types, so a boxed
                // Short reaches a short parameter.
                return (o instanceof String ? h : h.bindTo(o)).invokeWithArguments(a);
            }
        throw new NoSuchMethodException(n);
    }

    /**
     * Lets lambdas throw checked exceptions and assertion errors alike.
     */
    interface Body { void run() throws Throwable; }

    static void run(Body b) throws Exception {
        // Any Throwable from the body, including a failed assertion, is wrapped in an Exception to
        // fit the host call; the lambda returns null because the body yields no value.
        Host.sync(() -> { try { b.run(); } catch (Throwable t) { throw new Exception(t); } return null; });
    }

    static Object hero() throws Exception { return Host.get(GC, "heroActor"); }
    static short[] st() throws Exception { return (short[]) f(hero(), "stats"); }
    static long money() throws Exception { return (Long) f(hero(), "money"); }
    static int scene() throws Exception { return Host.getInt(GC, "scene"); }
    static int state() throws Exception { return Host.getInt(GM, "state"); }
    static boolean flag(String n) throws Exception { return Host.getBool(GM, n); }
    /**
     * Calls a no-argument method on the EquipSlots singleton, which holds the cursor of the list
     * pages.
     */
    static Object sl(String n) throws Throwable { return m(Host.get("unnamed.EquipSlots", "instance"), n); }
    static Hashtable bag() throws Exception { return (Hashtable) f(hero(), "bagItems"); }
    static int i(Object o) { return ((Number) o).intValue(); }
    /**
     * Builds an item through the static Entry.create(short, short); the tests pass 1 for bag
     * stacks and 0 for the weapon and the armour.
     */
    static Object entry(int k, int id) throws Throwable { return m("unnamed.Entry", "create", (short) k, (short) id); }

    /**
     * Presses k n[0] times, or once when no count is given; a count of zero or less presses
     * nothing, so open(-1) moves no page.
     */
    static void p(int k, int... n) throws Exception {
        for (int i = 0; i < (n.length > 0 ? n[0] : 1); i++) Host.press(k);
    }

    /**
     * Adds one entry, then overwrites its stack count in info[2]. The bag is keyed by the string
     * of 4096 | id, so id 11 is stored under "4107".
     */
    static void give(int id, int n) throws Exception {
        run(() -> { m(hero(), "addBagItem", entry(1, id)); ((short[]) f(bag().get("" + (4096 | id)), "info"))[2] = (short) n; });
    }

    /**
     * Returns 0 when the hero holds no stack of that id.
     */
    static int bag(int id) throws Exception {
        Object e = bag().get("" + (4096 | id));
        return e == null ? 0 : ((short[]) f(e, "info"))[2];
    }

    /**
     * Reaches gameplay from wherever the previous test stopped, opens the menu with SOFT2 on its
     * first page (state 0), moves right idx times and enters that page.
     */
    static void open(int idx) throws Exception {
        Host.until(() -> scene() >= 2, 300);
        // Each SOFT2 backs out of one menu level. On the main menu (scene 2) a new game is forced
        // by setting startingNewGame, which is then waited out until scene 4.
        for (int i = 0; i < 6 && scene() != 4 && scene() != 2; i++) p(B);
        if (scene() == 2) {
            Host.set(GC, "startingNewGame", true);
            Host.until(() -> scene() == 4, 600);
        }
        // Gives the new scene a few frames before the menu key is sent.
        Host.frames(3);
        p(B);
        assertEquals(0, state());
        p(R, idx);
        if (idx >= 0) p(F);
    }

    /**
     * Leaves the F2 menu, then reaches the shop through the '0' pause menu: the first '0' and FIRE
     * continue the game, the second '0' and DOWN pick the shop, which is menu state 11.
     */
    static void shop() throws Exception {
        open(-1);
        p(B);
        p('0');
        p(F); // Tiếp tục trò chơi
        assertEquals(4, scene());
        p('0');
        p(D); // Cửa hàng tùy thân
        p(F);
        assertEquals(11, state());
    }

    /**
     * The settings page (5) keeps its own settingsRow; the other pages use the EquipSlots cursor.
     */
    static int row(int page) throws Throwable {
        return page == 5 ? Host.getInt(GM, "settingsRow") : i(sl("getCurrentIndex"));
    }

    @Test
    public void everyPageOpensMovesShowsAndGoesBack() throws Throwable {
        open(-1);
        give(0, 2);
        give(3, 1);
        // The six pages open states 1, 2, 3, 4, 5 and 7 in turn. Each must draw at least one pixel
        // of 0xD6FF00.
        for (int i = 0; i < 6; i++) {
            p(F);
            assertEquals(new int[]{1, 2, 3, 4, 5, 7}[i], state());
            assertTrue(Arrays.stream(Host.screen()).anyMatch(p -> p == 0xD6FF00));
            int r = row(i);
            p(D);
            // DOWN must move the row one step with a wrap of 3: a row of 2 becomes 0. Page 0 is
            // excluded as well as the forge page.
            if (i > 0 && i != 3) assertEquals((r + 1) % 3, row(i) % 3); // forge: left/right
            p(B);
            assertEquals(0, state());
            p(R);
        }
        p(B);
        assertEquals(4, scene());
    }

    @Test
    public void shopBuysIntoBagOrLacksMoney() throws Exception {
        shop();
        // Adding the negative of the balance brings money to exactly 0, so the two FIRE presses
        // reach the insufficient-funds flag.
        run(() -> m(hero(), "addMoney", (int) -money()));
        p(F, 2);
        assertTrue(flag("insufficientFunds"));
        p(B, 2);
        run(() -> m(hero(), "addMoney", 1000));
        int n = bag(0);
        p(F);
        // Two RIGHT presses raise the quantity to three; the balance goes from 1000 to 940, so the
        // three units cost 60.
        p(R, 2);
        p(F);
        assertTrue(flag("buyDone"));
        assertEquals(940, money());
        assertEquals(n + 3, bag(0));
        p(B, 2);
        assertEquals(4, scene());
    }

    @Test
    public void foodRaisesHpAndMpWithItsMessage() throws Exception {
        open(-1);
        give(0, 1);
        give(3, 1);
        // HP (stats[0]) and MP (stats[2]) are set low so the food's +50 and +30 land at 60 and 35
        // without reaching a cap.
        run(() -> { st()[0] = 10; st()[2] = 5; });
        p(B);
        open(2);
        Vector<?> q = (Vector<?>) f(hero(), "messageQueue");
        // Emptied so the contains checks see only the messages the food posts.
        q.clear();
        p(F, 4);
        assertEquals(60, st()[0]);
        assertEquals(35, st()[2]);
        assertTrue(q.contains("Sinh m\u1ec7nh + 50") && q.contains("Tinh l\u1ef1c + 30"));
    }

    @Test
    public void equipWeaponChangesAttackFromItsLevel() throws Throwable {
        shop();
        run(() -> m(hero(), "addMoney", 800));
        p(L); // Thiết kiếm, level 5
        p(F, 3);
        p(B);
        // At level 1 the weapon's level requirement blocks the equip; raising the level to 5 later
        // lets the same FIRE succeed.
        run(() -> m(hero(), "setLevel", 1));
        open(1);
        p(F);
        // Walks down the list, at most nine rows, until the attack preview statDeltas[2] reads 10,
        // which marks the bought weapon.
        for (int i = 0; i < 9 && ((short[]) Host.get(GM, "statDeltas"))[2] != 10; i++) p(D);
        p(F);
        assertTrue(flag("levelBlocked"));
        p(F);
        run(() -> m(hero(), "setLevel", 5));
        int atk = st()[4];
        p(F);
        assertEquals(atk + 10, st()[4]);
    }

    @Test
    public void sellingGivesMoneyButNotForMaterials() throws Throwable {
        open(-1);
        run(() -> m(hero(), "addItem", entry(0, 7)));
        give(11, 3);
        p(B);
        open(2);
        p(R);
        // The expected balance is the current money plus the item's sell value, getValue(true),
        // read before the sale.
        long money = money() + i(m(sl("currentItem"), "getValue", true));
        p(F, 2);
        assertEquals(money, money());
        // Moves to the material stack; its sale is refused and the count of 3 is unchanged.
        p(R, 2);
        p(F);
        assertTrue(flag("sellBlocked"));
        assertEquals(3, bag(11));
    }

    /**
     * Finds the smallest seed whose first nextInt(100) is below 90 exactly when success is wanted,
     * then puts it into the game's shared Random. The test relies on the next forge roll being
     * that first draw.
     */
    static void seed(boolean success) throws Exception {
        long s = 0;
        while ((new Random(s).nextInt(100) < 90) != success) s++;
        ((Random) Host.get("unnamed.GraphicsUtil", "rnd")).setSeed(s);
    }

    @Test
    public void forgeUsesAGemRaisesLevelOrFailsWithPenalty() throws Throwable {
        open(-1);
        give(8, 2);
        p(B);
        int atk = st()[4];
        open(3);
        // The first weapon the forge page offers; its level is read through the same object after
        // each forge.
        Object w = ((Object[]) Host.get(GM, "gemWeapons"))[0];
        seed(true);
        p(F);
        assertTrue(flag("forgeDone"));
        assertEquals(2, i(m(w, "getLevel")));
        assertEquals(1, bag(8));
        // A success raises the level from 1 to 2, uses one of the two gems and adds 2 to attack
        // (stats[4]).
        assertEquals(atk + 2, st()[4]);
        p(F);
        // The second forge fails: a confirm prompt appears, the last gem is already spent, and
        // declining the scene-24 charge resets the level to 1 and attack to its start.
        seed(false);
        p(F);
        assertTrue(flag("forgeConfirm"));
        assertEquals(0, bag(8));
        p(F); // Chấp nhận: SMS charge point 5, unpaid
        assertEquals(24, scene());
        assertEquals(5, i(Host.get("unnamed.SmsGame", "item")));
        p(F);
        p(B); // Quay lại: the penalty
        assertEquals(0, state());
        assertEquals(1, i(m(w, "getLevel")));
        assertEquals(atk, st()[4]);
    }

    @Test
    public void aSkillPointRaisesASkill() throws Throwable {
        open(4);
        // stats[36] holds the unspent skill points; with none, the raise is refused.
        run(() -> st()[36] = 0);
        p(F);
        assertTrue(flag("skillNoPoints"));
        p(F);
        run(() -> st()[36] = 1);
        // The info array is read once and checked after the press, so the check relies on the game
        // raising skill[4] in that same array.
        short[] skill = (short[]) f(sl("currentItem"), "info");
        int lv = skill[4];
        p(F);
        assertEquals(lv + 1, skill[4]);
        assertEquals(0, st()[36]);
        while (state() != 0) p(B);
    }

    @Test
    public void backToTheMainMenuAfterItsConfirm() throws Exception {
        open(5);
        // Two DOWN presses reach the return-to-main-menu row of the settings page; its confirm
        // then lands on scene 2.
        p(D, 2);
        p(F);
        assertTrue(flag("returnConfirm"));
        p(F);
        assertEquals(2, scene());
    }

    @Test
    public void exchangeTakesTenMaterialsForMoney() throws Exception {
        open(-1);
        p(B);
        give(11, 25);
        // Opens the exchange directly by pushing menu state 13 and switching to scene 20, with no
        // key path.
        run(() -> { m(GM, "pushState", 13); m(GC, "setScene", 20); });
        Host.frames(2);
        long money = money();
        // Two FIRE presses per exchange: 25 becomes 15, then 5, and the 5 left are too few for a
        // third, so money rises by 3 × 50 = 150.
        p(F, 6); // 25, 15, 5
        assertEquals(5, bag(11));
        assertEquals(money + 150, money());
        p(B);
        assertEquals(4, scene());
    }

    @Test
    public void itemRulesStackingBonusesPricesForgeLevels() throws Exception {
        open(-1);
        run(() -> {
            Object h = hero(), w = entry(0, 0), armour = entry(0, 8);
            // Two id-1 entries stack into one count of 2 and id 4 gives 1, so 2 × 10 + 1 = 21.
            for (int id : new int[]{1, 1, 4}) m(h, "addBagItem", entry(1, id));
            assertEquals(21, bag(1) * 10 + bag(4));
            // The buy price is 800, the sell price half of that, and a material (id 11) sells for
            // 0.
            assertEquals(800, i(m(entry(0, 1), "getValue", false)));
            assertEquals(400, i(m(entry(0, 1), "getValue", true)));
            assertEquals(0, i(m(entry(1, 11), "getValue", false)));
            m(h, "setLevel", 5);
            // Takes off whatever is equipped under the key held in stats[21], so the armour's
            // effect is measured from a clean set of stats.
            m(h, "unequipItem", ((Hashtable) f(h, "equipItems")).get("" + st()[21]));
            short[] before = st().clone();
            m(h, "addItem", armour);
            m(h, "equipItem", armour);
            // The armour adds 50 to stats[1] and 10 to stats[5]; unequipping must restore every
            // stat exactly.
            assertEquals(before[1] + 50, st()[1]);
            assertEquals(before[5] + 10, st()[5]);
            m(h, "unequipItem", armour);
            assertArrayEquals(before, st());
            // Nine upgrades take the weapon from level 1 to 10, the maximum. Attack bonus goes
            // from 5 to 23, 2 per level, and the success chance at level 10 is 30.
            for (int k = 1; k < 10; k++) {
                assertFalse((Boolean) m(w, "isMaxed"));
                m(w, "upgrade");
            }
            assertTrue((Boolean) m(w, "isMaxed"));
            assertEquals(23, ((short[]) m(w, "getBonuses"))[4]);
            assertEquals(30, i(m(w, "getSuccessChance", 10)));
            m(w, "resetLevel");
            assertEquals(1, i(m(w, "getLevel")));
            assertEquals(5, ((short[]) m(w, "getBonuses"))[4]);
        });
    }
}

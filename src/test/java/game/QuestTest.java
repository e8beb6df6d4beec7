/*
 * Tests the quest flow: taking quests from the chief's task menu (scene 14), the quest log,
 * meeting an objective, handing in and the rewards. It uses EventTest's helpers for positioning,
 * keys, pixel counts and flags, where f returns a Field to read with get. The tests run in name
 * order and build on one another: the first accepts quest 0, and the second accepts quest 1, meets
 * its objective and hands it in. The third applies reward types directly, and the last hands in
 * the boss quest and switches heroes.
 */
package game;

import static game.EventTest.*;
import static game.Host.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.*;
import org.junit.runners.MethodSorters;

/** Quests: the chief's task menu (scene 14), quest log (F1), objective, hand-in, rewards. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {
    @BeforeClass
    public static void boot() throws Exception {
        EventTest.boot();
        // Story flag 2 is set at boot so the chief offers his task list.
        flags()[2] = 1; // agreed to help
    }

    static short[] stats() throws Exception { return (short[]) f(hero(), "stats").get(hero()); }
    /**
     * Quest state from ItemSlot.all: these tests see 1 after accepting, 99 once the objective is
     * met, and 100 after hand-in.
     */
    static int status(int q) throws Exception {
        Object o = ((Object[]) get("unnamed.ItemSlot", "all"))[q];
        return f(o, "status").getShort(o);
    }
    /**
     * Stands the hero at the chief; two FIRE presses reach the task menu, and DOWN moves to the
     * second quest.
     */
    static void chief(boolean second) throws Exception {
        pos(224, 143);
        key(FIRE);
        key(FIRE);
        assertEquals(14, scene());
        if (second) key(DOWN);
    }
    /**
     * SOFT1 opens the quest log (menu state 6); its rows are read before SOFT2 closes it again.
     */
    static String[][] log() throws Exception {
        press(SOFT1);
        assertEquals(6, getInt("unnamed.GameMenu", "state"));
        String[][] rows = (String[][]) get("unnamed.GameMenu", "listRows");
        press(SOFT2);
        return rows;
    }

    @Test
    public void a_giverListAcceptIntroAndQuestLog() throws Exception {
        chief(false);
        // The list must draw more than 20 white and more than 20 0xFFFF pixels in rows 90 to 140.
        assertTrue("list colours", count(0xFFFFFF, 90, 140) > 20 && count(0xFFFF, 90, 140) > 20);
        key(FIRE);
        assertEquals("Nhận nhiệm vụ này?", get(GC, "acceptPrompt"));
        key(FIRE);
        assertEquals(1, status(0));
        assertTrue("intro", on("showingQuestIntro") && count(0xFFFF00, 80, 160) > 50);
        key(FIRE);
        key(SOFT2);
        assertArrayEquals(new String[] {"Diệt Yêu vương (chưa hoàn thành)",
                "Yêu vương chiếm giữ Hạ Sơn Lâm Đạo.|Hãy đánh bại nó.", "Tiền + 600,Kinh nghiệm + 200,Cơm nắmx3"},
                log()[0]);
    }

    @Test
    public void b_objectiveThenHandInShowsAndAppliesReward() throws Exception {
        chief(true);
        // Accepts the second quest and dismisses its intro and the menu.
        for (int k : new int[] {FIRE, FIRE, FIRE, SOFT2}) key(k);
        pos(580, 207);
        walk(RIGHT, 1);
        pos(940, 207); // the chest
        // FIRE at the chest meets the objective, which sets status 99 and shows a popup.
        press(FIRE);
        until(() -> on("popupVisible"), 20);
        assertEquals(99, status(1));
        press(FIRE);
        pos(48, 207);
        walk(LEFT, 0);

        chief(true);
        short[] st = stats().clone();
        // The stats and the top 50 screen rows are copied before hand-in, to detect the reward and
        // the HUD redraw.
        int[] hud = Arrays.copyOf(screen(), 50 * W);
        key(FIRE);
        assertEquals(100, status(1));
        assertTrue("finish text", on("showingQuestDone") && count(0xFFFF00, 80, 160) > 50);
        key(FIRE);
        assertTrue(on("showingReward"));
        key(FIRE);
        // The hand-in adds 5 to stats[4] and 50 to stats[1].
        assertEquals(st[4] + 5, stats()[4]);
        assertEquals(st[1] + 50, stats()[1]);
        assertFalse("HUD", Arrays.equals(hud, Arrays.copyOf(screen(), 50 * W)));
        key(FIRE);
        assertTrue("completed", on("showingCompleted"));
        key(FIRE);
        key(UP);
        assertTrue("greyed", count(0x7D7D7D, 90, 140) > 20);
        key(SOFT2);
        // With quest 1 handed in, the log holds a single row.
        assertEquals(1, log().length);
    }

    @Test
    public void c_eachRewardTypeIsApplied() throws Exception {
        Object q = ((Object[]) get("unnamed.ItemSlot", "all"))[0];
        // The loop below checks only the stat named by rewardType1.
        f(q, "rewardType2").setShort(q, (short) -32768);
        // Pairs of stat index and amount; {14, 300} must raise stats[14] by exactly 300.
        for (int[] k : new int[][] {{1, 7}, {3, 6}, {4, 5}, {5, 4}, {14, 300}, {19, 2}, {35, 9}}) {
            int before = stats()[k[0]];
            f(q, "rewardType1").setShort(q, (short) k[0]);
            f(q, "rewardValue1").setInt(q, k[1]);
            sync(() -> call(PS, "claimQuestReward", 0));
            assertEquals("type " + k[0], before + k[1], stats()[k[0]]);
        }
        Object rice = call("unnamed.Entry", "create", (short) 1, (short) 1);
        assertEquals("item x3", 21, hero().getClass().getMethod("getItemCount", rice.getClass()).invoke(hero(), rice));
    }

    @Test
    public void d_bossHandInBringsTheSecondHeroWhoSwitchesOnKey0() throws Exception {
        Object boss = ((Object[]) get("unnamed.ItemSlot", "all"))[0];
        // Status 99 marks the boss quest as ready to hand in without fighting.
        f(boss, "status").setShort(boss, (short) 99);
        chief(false);
        for (int k : new int[] {FIRE, FIRE, FIRE}) key(k); // hand in
        press(SOFT2); // the chief's script goes on
        // Up to 200 steps: FIRE answers each dialogue (scene 15) or popup, and otherwise one frame
        // passes. The loop ends in scene 4 once no effect source remains.
        for (int i = 0; i < 200 && (scene() != 4 || get(PS, "effectSource") != null); i++) {
            if (scene() == 15 || on("popupVisible")) press(FIRE); else frames(1);
        }
        assertEquals(1, flags()[22]);
        // The second hero's weapon is held apart in storedWeapon until the heroes switch.
        short spear = (Short) get("unnamed.Navigator", "storedWeapon");
        Object item = ((java.util.Hashtable<?, ?>) f(hero(), "equipItems").get(hero())).get(String.valueOf(spear));
        short[][] heroes = (short[][]) get("unnamed.GameData", "heroes");
        assertEquals(((short[][]) get("unnamed.GameData", "startItems"))[1][0], ((short[]) f(item, "info").get(item))[1]);
        short sword = stats()[20];
        // Switches to hero 1 and back to 0. stats[37] is the active hero; the equipped weapon
        // stats[20] and storedWeapon trade places, and the first skill slot matches the hero's
        // table.
        for (int hero = 1; hero >= 0; hero--) { // key 0 (the pause opens too) switches, and back
            press('0');
            key(FIRE);
            int h = hero;
            until(() -> stats()[37] == h && f(hero(), "phase").getInt(hero()) == 0, 60);
            assertEquals(h == 1 ? spear : sword, stats()[20]);
            assertEquals(h == 1 ? sword : spear, get("unnamed.Navigator", "storedWeapon"));
            Object skill = ((Object[]) f(hero(), "equippedSlots").get(hero()))[0];
            assertEquals(heroes[h][3], ((short[]) f(skill, "info").get(skill))[1]);
        }
        // On map 2 the switch is refused with a message, and the active hero stays 0.
        sync(() -> call(GC, "teleport", 2, 100, 207, 0, true)); // a map without flag 1
        until(() -> getInt(GC, "currentMap") == 2 && scene() == 4, 600);
        press('0');
        assertTrue(((java.util.Vector<?>) f(hero(), "messageQueue").get(hero())).contains("Không thể đổi vai chính ở chỗ này"));
        key(FIRE);
        frames(20);
        assertEquals(0, stats()[37]);
    }
}

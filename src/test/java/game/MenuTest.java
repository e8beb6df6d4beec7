/*
 * Exercises each main-menu item with key presses as a user would, checking game fields and screen
 * pixels. boot hooks the emulator's message listener to collect the URLs the game hands to the
 * host. It also watches the logo scene until the main menu appears, recording each distinct logo
 * image and whether the top-left pixel stayed white. select moves to a named item with RIGHT, and
 * lastLink reads and clears the collected links. The tests run in name order on one MIDlet, so the
 * quit test, which ends the MIDlet, sorts last.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The main menu's jobs, each tried with keys as a user would. Quit runs last (name order): it ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static final String GC = "unnamed.GameCanvas", RL = "unnamed.ResourceLoader";
    /** URLs the game handed to the host (platformRequest). */
    private static final List<String> links = new ArrayList<>();
    /** The images shown while the logos ran (scene 0), and whether each logo frame was on white. */
    private static final List<Object> logos = new ArrayList<>();
    /**
     * Stays true only while every sampled logo frame has a white top-left pixel.
     */
    private static boolean onWhite = true;

    @BeforeClass
    public static void boot() throws Exception {
        // The listener runs on another thread; it keeps the last space-separated word of each
        // message, which is taken to be the URL.
        Message.addListener((level, title, text, t) -> {
            synchronized (links) {
                links.add(text.substring(text.lastIndexOf(' ') + 1));
            }
        });
        Host.boot("game.CMIDlet");
        // The predicate is polled until scene 2 shows up; each poll in scene 0 adds a logo image
        // not seen before.
        Host.until(() -> {
            Object logo = Host.get(GC, "backgroundImage");
            if (Host.getInt(GC, "scene") == 0 && logo != null) {
                if (!logos.contains(logo)) {
                    logos.add(logo);
                }
                onWhite &= Host.pixel(0, 0) == 0xFFFFFF;
            }
            return Host.getInt(GC, "scene") == 2;
        }, 300); // three logos, 20 frames each
    }

    private static String item() throws Exception {
        return ((String[]) Host.get(GC, "mainMenuItems"))[Host.getInt(GC, "menuIndex")];
    }

    /** Waits for the main menu, then moves to the item named. */
    private static void select(String name) throws Exception {
        Host.until(() -> Host.getInt(GC, "scene") == 2, 300);
        // At most nine RIGHT presses; if the name is never reached, the assertion below fails.
        for (int i = 0; i < 9 && !item().equals(name); i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals(name, item());
    }

    /** The last URL handed to the host (it reports it from another thread). */
    private static String lastLink() throws Exception {
        // Polls up to 40 times, 50 ms apart, for about 2 seconds. It clears the list so the next
        // call sees only newer links and returns null if none arrived.
        for (int i = 0; i < 40; i++) {
            synchronized (links) {
                if (!links.isEmpty()) {
                    String last = links.get(links.size() - 1);
                    links.clear();
                    return last;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void logosLeadToMainMenuWhereNewGameIsRefused() throws Exception {
        assertEquals("logo_1..3 in turn", 3, logos.size());
        assertTrue("on white", onWhite);
        select("Ch\u01a1i");
        // Scans a 60 × 21 pixel box under the menu for any white pixel.
        boolean name = false; // the selected item's name, in white at the bottom centre
        for (int x = 130; x < 190; x++) {
            for (int y = 205; y < 226; y++) {
                name |= Host.pixel(x, y) == 0xFFFFFF;
            }
        }
        assertTrue(name);
        Host.press(Host.FIRE);
        Host.frames(10);
        // FIRE on the first item does not set startingNewGame, so no loading scene follows.
        assertFalse(Host.getBool(GC, "startingNewGame"));
        assertEquals("still on the main menu (a new game would load, scene 3)", 2, Host.getInt(GC, "scene"));
    }

    @Test
    public void menuCyclesThroughItemsSkippingEmptyOnes() throws Exception {
        select("Ch\u01a1i");
        List<String> seen = new ArrayList<>();
        // Alternating RIGHT and DOWN, seven presses go through all seven items and come back to
        // the first, so both keys step forward one item. LEFT and UP below step back.
        for (int i = 0; i < 7; i++) {
            Host.press(i % 2 == 0 ? Host.RIGHT : Host.DOWN);
            seen.add(item());
        }
        assertEquals(Arrays.asList("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i", "C\u00e1c tr\u00f2 ch\u01a1i kh\u00e1c",
                "Tr\u1ee3 gi\u00fap", "\u0110\u00f3ng", "Tho\u00e1t", "V\u1eadt ph\u1ea9m n\u00ean c\u00f3", "Ch\u01a1i"), seen);
        Host.press(Host.LEFT);
        assertEquals("V\u1eadt ph\u1ea9m n\u00ean c\u00f3", item());
        Host.press(Host.UP);
        assertEquals("Tho\u00e1t", item());
    }

    @Test
    public void continueWithoutSaveSaysSoUntilAKey() throws Exception {
        select("Ti\u1ebfp t\u1ee5c tr\u00f2 ch\u01a1i");
        Host.press(Host.FIRE);
        assertTrue(Host.getBool(GC, "showingNoSave"));
        // Any key ('7' here) hides the no-save notice and leaves the menu in place.
        Host.press('7');
        assertFalse(Host.getBool(GC, "showingNoSave"));
        assertEquals(2, Host.getInt(GC, "scene"));
    }

    @Test
    public void helpTurnsPagesOfSevenLinesAndGoesBack() throws Exception {
        select("Tr\u1ee3 gi\u00fap");
        Host.press(Host.FIRE);
        assertEquals(9, Host.getInt(GC, "scene"));
        // The help text after wrapping: one string per screen line.
        String[] lines = (String[]) Host.get(GC, "textLines");
        assertEquals("\u0110I\u1ec0U KHI\u1ec2N", lines[0]); // the keys page
        assertEquals("'||' leaves an empty line", "", lines[1]);
        Font f = (Font) Host.get("unnamed.Fonts", "primary");
        for (String line : lines) {
            // Each line must fit 300 pixels of the primary font and keep no '|' break marker.
            assertTrue("wrapped to 300 px: " + line, f.stringWidth(line) <= 300 && line.indexOf('|') < 0);
        }
        // Removing every '|' and space from the source and every space from the lines must give
        // the same text, so wrapping only drops breaks and spaces.
        String text = ((String[]) Host.get(RL, "helpTexts"))[0].replaceAll("[| ]", "");
        assertEquals("only breaks and spaces dropped", text, String.join("", lines).replace(" ", ""));
        // Pages of seven lines, rounded up: 15 lines give 14 / 7 + 1 = 3 pages.
        int pages = (lines.length - 1) / 7 + 1;
        assertTrue(pages >= 2);
        Host.press(Host.RIGHT);
        assertEquals(1, Host.getInt(GC, "helpPage"));
        // More RIGHT presses than there are pages; the page must stop at the last one, and the
        // same number of LEFT presses stop at 0.
        for (int i = 0; i < pages; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals("stops at the last page", pages - 1, Host.getInt(GC, "helpPage"));
        for (int i = 0; i < pages; i++) {
            Host.press(Host.LEFT);
        }
        assertEquals(0, Host.getInt(GC, "helpPage"));
        Host.press(Host.SOFT2);
        assertEquals(2, Host.getInt(GC, "scene"));
    }

    @Test
    public void creditsScrollAndGoBack() throws Exception {
        select("\u0110\u00f3ng");
        Host.press(Host.FIRE);
        assertEquals(10, Host.getInt(GC, "scene"));
        Host.frames(40);
        int[] before = Host.screen();
        // sceneTicks must keep rising while the credits show; the screen hashes before and after
        // must also differ.
        int ticks = Host.getInt(GC, "sceneTicks");
        Host.frames(5);
        assertTrue("scrolls", Host.getInt(GC, "sceneTicks") > ticks);
        assertNotEquals(Arrays.hashCode(before), Arrays.hashCode(Host.screen()));
        Host.press(Host.SOFT2);
        assertEquals(2, Host.getInt(GC, "scene"));
    }

    @Test
    public void moreGamesShowsTheStandInScreenUntilAKey() throws Exception {
        select("C\u00e1c tr\u00f2 ch\u01a1i kh\u00e1c");
        Host.press(Host.FIRE);
        assertEquals(24, Host.getInt(GC, "scene"));
        Host.frames(5);
        assertEquals("waits for a key", 24, Host.getInt(GC, "scene"));
        Host.press(Host.DOWN);
        assertEquals(2, Host.getInt(GC, "scene"));
    }

    @Test
    public void itemListChoosesAndOpensLinks() throws Exception {
        select("V\u1eadt ph\u1ea9m n\u00ean c\u00f3");
        Host.press(Host.FIRE);
        assertTrue(Host.getBool(GC, "showingMoreGames"));
        // listItems alternates a name and its URL, so it holds pairs.length / 2 entries. With 8
        // strings, DOWN gives index 1 and two UP presses give 0, then 3.
        String[] pairs = (String[]) Host.get(RL, "listItems");
        Host.frames(30);
        assertTrue("the info text scrolls", Host.getInt(GC, "counter") > 10);
        Host.press(Host.DOWN);
        assertEquals(1, Host.getInt(GC, "moreGamesIndex"));
        Host.press(Host.UP);
        Host.press(Host.UP);
        assertEquals("wraps to the last", pairs.length / 2 - 1, Host.getInt(GC, "moreGamesIndex"));
        Host.press(Host.FIRE);
        // FIRE on the last entry hands its URL, the final string, to the host.
        assertEquals(pairs[pairs.length - 1], lastLink());
        assertTrue("stays open", Host.getBool(GC, "showingMoreGames"));
        Host.press(Host.SOFT2);
        assertFalse(Host.getBool(GC, "showingMoreGames"));
        assertEquals(2, Host.getInt(GC, "scene"));
    }

    @Test
    public void pauseShowsWhenHiddenAndAnyKeyResumes() throws Exception {
        Host.until(() -> Host.getInt(GC, "scene") == 2, 300);
        Object canvas = Host.get("game.CMIDlet", "gameScreen");
        // Hiding then showing the canvas must leave the game paused.
        canvas.getClass().getMethod("hideNotify").invoke(canvas); // as the host does when it covers the MIDlet
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        Host.frames(2);
        assertTrue(Host.getBool(GC, "paused"));
        Host.press('1');
        assertFalse(Host.getBool(GC, "paused"));
        assertEquals(2, Host.getInt(GC, "scene"));
    }

    @Test
    public void quitAsksThenShowsTheListThenExits() throws Exception {
        select("Tho\u00e1t");
        Host.press(Host.FIRE);
        assertEquals(8, Host.getInt(GC, "scene"));
        // SOFT2 on the quit prompt (scene 8) cancels back to the main menu.
        Host.press(Host.SOFT2);
        assertEquals(2, Host.getInt(GC, "scene"));
        select("Tho\u00e1t");
        Host.press(Host.FIRE);
        // The second FIRE confirms; the list is shown while the scene stays 8.
        Host.press(Host.FIRE);
        assertTrue("the list before leaving", Host.getBool(GC, "showingMoreGames"));
        assertEquals(8, Host.getInt(GC, "scene"));
        // Emptied so lastLink returns only the link this FIRE produces.
        synchronized (links) {
            links.clear();
        }
        int chosen = Host.getInt(GC, "moreGamesIndex");
        Host.keyDown(Host.FIRE);
        // The URL of the chosen entry sits at index 2 × chosen + 1.
        assertEquals(((String[]) Host.get(RL, "listItems"))[2 * chosen + 1], lastLink());
        // The MIDlet clears its instance when it ends; this waits up to about 5 seconds for that.
        for (int i = 0; i < 100 && Host.get("game.CMIDlet", "instance") != null; i++) {
            Thread.sleep(50);
        }
        assertEquals("the MIDlet ended", null, Host.get("game.CMIDlet", "instance"));
    }
}

package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Boots the game: the logos lead to the main menu, where "Chơi" (New Game) is refused in an emulator. */
public class MenuTest {
    private static final String GC = "unnamed.GameCanvas";

    @BeforeClass
    public static void boot() throws Exception {
        Host.boot("game.CMIDlet");
    }

    @Test
    public void logosLeadToMainMenuWhereNewGameIsRefused() throws Exception {
        Host.until(() -> Host.getInt(GC, "scene") == 2, 300); // three logos, 20 frames each
        Host.frames(3);
        assertTrue("the menu is drawn", Host.colours() > 1);
        for (int i = 0; i < 9 && Host.getInt(GC, "menuIndex") != 0; i++) {
            Host.press(Host.UP);
        }
        assertEquals("Ch\u01a1i", ((String[]) Host.get(GC, "mainMenuItems"))[Host.getInt(GC, "menuIndex")]);

        Host.press(Host.FIRE);
        Host.frames(10);
        assertFalse(Host.getBool(GC, "startingNewGame"));
        assertEquals("still on the main menu (a new game would load, scene 3)", 2, Host.getInt(GC, "scene"));
    }
}

package unnamed;

import game.CMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

// SmsGame: STAND-IN for the SMS billing / publisher module (not shipped). It answers "not paid": every charge
// point the game asks about (0..5) is offered, nothing is bought or unlocked (only a test's own call may set
// bought[]/unlocked[]). A purchase request opens scene 24, which says the item is not bought; a key goes back.
public final class SmsGame {
    // charge point offered
    public static boolean[] valid = {true, true, true, true, true, true};
    public static boolean[] bought = new boolean[6];
    // 2: revive offer when the hero is dead
    public static boolean[] unlocked = new boolean[6];
    // 1: show the channel notice (scene 26) after the logos
    public static int channelFlag = 0;
    public static String[] noticeTexts = {"Phi\u00ean b\u1ea3n n\u00e0y kh\u00f4ng c\u00f3 thanh to\u00e1n qua tin nh\u1eafn."};
    public static byte moreGamesItem = 0;
    public static String helpLink = null;
    // the user backed out of a purchase (the stand-in never reports it)
    public static boolean exitPending = false;

    private static byte item;
    private static int fromScene;
    private static boolean keyReleased;
    private static final short[] box = new short[4];

    public SmsGame() {
        loadStatus();
    }

    public static final void loadStatus() {
        // the stand-in keeps no purchase records: nothing is ever bought, so there is nothing to read
    }

    // the channel notice was accepted: it is not shown again
    public static final void loadChannel() {
        channelFlag = 0;
    }

    // purchase request for a charge point: the purchase screen (scene 24)
    public static final void selectItem(byte id, boolean confirm) {
        item = id;
        fromScene = GameCanvas.scene;
        keyReleased = false;
        GameCanvas.setScene(24);
    }

    // scene 24 input (raw key code, 0 = none held): after a release, any key goes back
    public static final void handleKey(int keyCode) {
        if (keyCode == 0) {
            keyReleased = true;
        } else if (keyReleased) {
            KeyInput.clear();
            GameCanvas.setScene(fromScene);
        }
    }

    // scene 24 screen, centred on (x, y)
    public static final void paint(Graphics g, short x, short y) {
        int lh = g.getFont().getHeight();
        box[0] = (short) (x - 150);
        box[1] = (short) (y - lh * 2);
        box[2] = 300;
        box[3] = (short) (lh * 3 + 12);
        g.setClip(0, 0, 320, 240);
        Renderer.drawPanel(g, box, 0xD0292429, 0xABE53C);
        Draw.drawText(g, new StringBuffer("V\u1eadt ph\u1ea9m ").append(item).append(" ch\u01b0a \u0111\u01b0\u1ee3c mua.")
                .toString(), x, box[1] + 6, Graphics.HCENTER | Graphics.TOP, 0xFFFFFF, 0);
        Draw.drawText(g, "Nh\u1ea5n ph\u00edm b\u1ea5t k\u1ef3 \u0111\u1ec3 quay l\u1ea1i", x, box[1] + 6 + lh * 2,
                Graphics.HCENTER | Graphics.TOP, 0xFFCC00, 0);
    }

    // hands the link to the host
    public static final void openLink(String url, boolean exitAfter) {
        try {
            CMIDlet.instance.platformRequest(url);
        } catch (ConnectionNotFoundException ex) {
        }
    }
}

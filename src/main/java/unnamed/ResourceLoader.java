/*
 * Loads text resources: help and about strings from one binary resource, a switch byte from
 * another, and an optional item list that also sets the label of main-menu entry 8. Each text
 * resource is an int count followed by that many UTF strings, and this is done twice for two
 * arrays. isBlocked combines a check against SmsGame slot 0 with an environment probe and the
 * switch byte. init runs the three loads in order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceLoader {

    public static String[] helpTexts;
    public static String[] aboutTexts;
    private static String helpAboutPath = "/bin/help_about.bin";
    private static boolean switchEnabled = true;
    private static String listPath = "/bin/list.bin";
    public static String[] listItems;
    public static String[] listShowInfo;
    public static boolean listLoaded = false;

    public static final void init() {
        // A read failure is printed and leaves any array not yet filled as null, and later loading
        // still goes ahead.
        DataInputStream dis = new DataInputStream("1".getClass().getResourceAsStream(helpAboutPath));
        try {
            int i = dis.readInt();
            helpTexts = new String[i];
            System.out.println("helps len =" + i);
            for (int j = 0; j < i; j++) {
                helpTexts[j] = dis.readUTF();
                System.out.println("helps[" + j + "]=" + helpTexts[j]);
            }
            i = dis.readInt();
            aboutTexts = new String[i];
            System.out.println("strAbout len =" + i);
            for (int j = 0; j < aboutTexts.length; j++) {
                aboutTexts[j] = dis.readUTF();
                System.out.println("strAbout[" + j + "]=" + aboutTexts[j]);
            }
            dis.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            dis = new DataInputStream("".getClass().getResourceAsStream("/bin/switch.bin"));
            // Any byte other than '9' keeps the switch on; a missing resource or read error leaves
            // its default of true.
            switchEnabled = (dis.readByte() == '9') ? false : true;
        } catch (Exception ex) {
            System.out.println(">>ERROR! ！！！！Import test file exceptions! ! ! ! Check this file");
        }
        loadList();
    }

    // Detects desktop or emulator environments by probing known classes and a fixed heap size
    private static boolean isEmulator() {
        // Each later probe runs only if no earlier one matched, and a failed class lookup is
        // ignored, leaving the flag unchanged.
        boolean detected = false;
        try {
            if (Class.forName(new String(new byte[]{'j', 'a', 'v', 'a', '.', 'a', 'p', 'p', 'l', 'e', 't', '.', 'A', 'p', 'p', 'l', 'e', 't'})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException ex) {
        }
        try {
            if (!detected && Class.forName(new String(new byte[]{'e', 'm', 'u', 'l', 'a', 't', 'o', 'r', '.', 'E', 'm', 'u', 'l', 'a', 't', 'o', 'r'})) != null) {
                detected = true;
            }
        } catch (ClassNotFoundException exception) {
        }
        if ((detected == false) && (Runtime.getRuntime().totalMemory() == 8000000)) {
            detected = true;
        }
        return detected;
    }

    private static boolean loadList() {
        InputStream in = "".getClass().getResourceAsStream(listPath);
        // A missing list blanks menu entry 8 and marks the list as not loaded.
        if (in == null) {
            GameCanvas.mainMenuItems[8] = "";
            listLoaded = false;
            return false;
        }         
        DataInputStream dis = new DataInputStream(in);
        try {
            int i = dis.readInt();
            // A zero or negative count returns false without changing listLoaded or the menu
            // label.
            if (i <= 0) {
                dis.close();
                return false;
            }
            listItems = new String[i];
            System.out.println("list len =" + i);
            for (int j = 0; j < i; j++) {
                listItems[j] = dis.readUTF();
                System.out.println("helps[" + j + "]=" + listItems[j]);
            }
            i = dis.readInt();
            listShowInfo = new String[i];
            System.out.println("listShowInfo =" + i);
            for (int j = 0; j < listShowInfo.length; j++) {
                listShowInfo[j] = dis.readUTF();
                System.out.println("listShowInfo[" + j + "]=" + listShowInfo[j]);
            }
            dis.close();
            // Menu entry 8 gets its label only after both arrays have been read in full.
            GameCanvas.mainMenuItems[8] = "Vật phẩm nên có";
            listLoaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            listLoaded = false;
        }
        return listLoaded;
    }

    public static final boolean isBlocked() {
        // If SmsGame slot 0 is valid but not bought, openLink is called and false is returned;
        // otherwise false is returned only when the environment probe matches and the switch is
        // on, and true in all other cases.
        if (SmsGame.valid[0] && !SmsGame.bought[0]) {
            SmsGame.openLink(null, true);
            return false;
        }
        if (isEmulator() && switchEnabled) {
            return false;
        }
        return true;
    }
}

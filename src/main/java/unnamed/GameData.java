package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

// GameData: the item, equipment and skill tables, the heroes' start data and the shop lists (/bin/items.bin).
public final class GameData {

    // per kind (0 equipment, 1 bag item, 2 skill), one row per definition
    public static short[][] ids;
    public static String[][] names;
    public static String[][] texts;
    public static String[][] suits;
    public static short[][][] attrs;
    public static short[][][] bonuses;
    public static short[][][] steps;

    // [hero] = {job, -, -, skill 0 id, -, skill 1 id}
    public static short[][] heroes;
    // [hero] = start equipment ids
    public static short[][] startItems;
    // [job] = equipment ids the job can use
    public static short[][] jobItems;
    // [skill subtype][6] = base MP cost (+20)
    public static short[][] items;
    // skill rows (= attrs[2]): [2] next skill id, [6] max level
    public static short[][] table;
    // forge success % by the level reached
    public static short[] chances;
    public static short[] shopEquip;
    public static short[] shopItems;
    public static short[] materials;

    public static final void init() {
        try {
            DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/bin/items.bin"));
            ids = new short[3][];
            names = new String[3][];
            texts = new String[3][];
            suits = new String[3][];
            attrs = new short[3][][];
            bonuses = new short[3][][];
            steps = new short[3][][];
            for (int k = 0; k < 3; k++) {
                int n = in.readShort();
                ids[k] = new short[n];
                names[k] = new String[n];
                texts[k] = new String[n];
                suits[k] = new String[n];
                attrs[k] = new short[n][];
                bonuses[k] = new short[n][];
                steps[k] = new short[n][];
                for (int i = 0; i < n; i++) {
                    ids[k][i] = in.readShort();
                    names[k][i] = in.readUTF();
                    texts[k][i] = in.readUTF();
                    suits[k][i] = in.readUTF();
                    attrs[k][i] = GraphicsUtil.readShorts(in);
                    bonuses[k][i] = GraphicsUtil.readShorts(in);
                    steps[k][i] = GraphicsUtil.readShorts(in);
                }
            }
            table = attrs[2];
            heroes = readRows(in);
            startItems = readRows(in);
            jobItems = readRows(in);
            items = readRows(in);
            chances = GraphicsUtil.readShorts(in);
            shopEquip = GraphicsUtil.readShorts(in);
            shopItems = GraphicsUtil.readShorts(in);
            materials = GraphicsUtil.readShorts(in);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static short[][] readRows(DataInputStream in) throws IOException {
        short[][] rows = new short[in.readShort()][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = GraphicsUtil.readShorts(in);
        }
        return rows;
    }

    // table row of definition id of that kind
    public static final int row(int kind, int id) {
        short[] list = ids[kind];
        for (int i = 0; i < list.length; i++) {
            if (list[i] == id) {
                return i;
            }
        }
        return -1;
    }
}

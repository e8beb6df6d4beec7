package unnamed;

import java.io.DataInputStream;

// SpriteDefs: the global sprite/definition/question tables and the current map's actor records and cutscenes
// (/bin/common.bin, /bin/defs.bin, /bin/questions.bin, /bin/actors.bin).
public class SpriteDefs {

    private static SpriteDefs instance;

    // sprite sets (AniData) by id and the image-set pool they draw from
    public static int spriteCount;
    public static SpriteSet[] resourceSlots;
    public static Animation[] animations;
    // [map] = sprite set ids the map's actors use
    public static short[][] spriteRefs;
    // tile sets in map.bin
    public static int tileCount;
    public static short dialogSpriteIndex;
    public static short defaultIndex;

    // questions (scene 18): text, signs (pos, type, value), options; the answers
    public static String[] textSets;
    public static short[][] signTables;
    public static String[][] optionSets;
    public static int[] selectionState;
    // [style] = {colour index (0 white, else Fonts.colorTable), font 0/1/2}
    public static short[][] charStyles;

    // current map: flags tested by GameCanvas.hasFlag, actor records of 55 shorts
    public static int flagMask;
    public static int actorCount;
    public static short[] actorData;
    public static int[] actorOffsets;

    // current map's cutscenes: duration in steps, members, and per member keyframes {step, action, x, y}
    public static int groupCount;
    public static short[] stepCounts;
    public static short[] groupSizes;
    public static short[][] groupIds;
    public static short[][][] scriptData;

    public static final SpriteDefs getInstance() {
        if (instance == null) {
            instance = new SpriteDefs();
        }
        return instance;
    }

    /**
     * Paths resolve from the class path root, so they start with '/'. A missing file gives a null
     * stream, and the first read then throws; each loader catches that and prints it.
     */
    private static DataInputStream open(String path) {
        return new DataInputStream("".getClass().getResourceAsStream(path));
    }

    public final void loadCommon() {
        try {
            DataInputStream in = open("/bin/common.bin");
            spriteCount = in.readShort();
            resourceSlots = new SpriteSet[spriteCount];
            animations = new Animation[in.readShort()];
            tileCount = in.readShort();
            dialogSpriteIndex = in.readShort();
            defaultIndex = in.readShort();
            // The map count is a signed byte, so at most 127 maps fit. A larger count reads as
            // negative and the array allocation throws.
            spriteRefs = new short[in.readByte()][];
            for (int i = 0; i < spriteRefs.length; i++) {
                spriteRefs[i] = GraphicsUtil.readShorts(in);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadTables() {
        try {
            DataInputStream in = open("/bin/defs.bin");
            int n = in.readShort();
            ActorDefs.kinds = new short[n];
            ActorDefs.traits = new short[n];
            for (int i = 0; i < n; i++) {
                ActorDefs.kinds[i] = in.readShort();
                ActorDefs.traits[i] = in.readShort();
            }
            charStyles = new short[in.readShort()][];
            for (int i = 0; i < charStyles.length; i++) {
                // Array initialisers run left to right, so the colour index is read before the
                // font.
                charStyles[i] = new short[]{in.readShort(), in.readShort()};
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void loadTexts() {
        try {
            DataInputStream in = open("/bin/questions.bin");
            int n = in.readShort();
            textSets = new String[n];
            signTables = new short[n][];
            optionSets = new String[n][];
            selectionState = new int[n];
            for (int i = 0; i < n; i++) {
                textSets[i] = in.readUTF();
                signTables[i] = GraphicsUtil.readShorts(in);
                // The option count is a signed byte, so there can be at most 127 options per
                // question.
                optionSets[i] = new String[in.readByte()];
                for (int j = 0; j < optionSets[i].length; j++) {
                    optionSets[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // s8 maps, s32 offset[maps+1] (from the end of the table); per map: s16 flagMask, s16 actors,
    // actors x 55 shorts, s16 groups, per group s16 steps, s16 members, per member s16 actor + shorts keyframes
    public final void loadMapScript(int map) {
        try {
            DataInputStream in = open("/bin/actors.bin");
            // The table holds one more offset than there are maps. Offsets count from the end of
            // the table, so one skip from here lands on the map's block. With 3 maps, the 1 + 16
            // header bytes are read first and then offsets[map] bytes are skipped.
            int[] offsets = new int[in.readByte() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = in.readInt();
            }
            in.skipBytes(offsets[map]);
            flagMask = in.readShort();
            actorCount = in.readShort();
            // Records are 55 shorts each at fixed strides: actor 2 starts at 110.
            actorData = new short[actorCount * 55];
            actorOffsets = new int[actorCount];
            for (int i = 0; i < actorData.length; i++) {
                actorData[i] = in.readShort();
            }
            for (int i = 0; i < actorCount; i++) {
                actorOffsets[i] = i * 55;
            }
            groupCount = in.readShort();
            stepCounts = new short[groupCount];
            groupSizes = new short[groupCount];
            groupIds = new short[groupCount][];
            scriptData = new short[groupCount][][];
            for (int g = 0; g < groupCount; g++) {
                stepCounts[g] = in.readShort();
                groupSizes[g] = in.readShort();
                groupIds[g] = new short[groupSizes[g]];
                scriptData[g] = new short[groupSizes[g]][];
                for (int m = 0; m < groupSizes[g]; m++) {
                    groupIds[g][m] = in.readShort();
                    scriptData[g][m] = GraphicsUtil.readShorts(in);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These run after the try, so they are reallocated even when reading throws. They are
        // sized by whatever actorCount then holds.
        GameCanvas.actorSlots = new short[actorCount];
        GameCanvas.actorZones = new long[actorCount];
    }
}

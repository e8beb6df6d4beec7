package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite set (AniData): actions made of frames, each frame a list of parts drawn from the
 * Animation pool, plus the loader of animation.bin / uires.bin.
 * File: shorts-table of sets, the set blocks, shorts-table of Animation blobs, the blobs
 * (table = s16 n, s32 offset[n+1] relative to the end of the table; an empty block = no set).
 * Set block: shorts suitInfo, shorts anims (pool indices), u8 actionCount,
 * per action u8 frameCount, per frame shorts {ticks, body x1,y1,x2,y2, attack x1,y1,x2,y2,
 * then 6 per part: anim (index into anims), module, dx, dy, transform, suit slot (-1 none)}.
 */
public class SpriteSet {

    // the pool the callers selected last (sets draw from the pool they were loaded with)
    public static Animation[] animationTable;

    // sets every map needs: heroes, projectiles, sparks, portraits, item icons, skill flash, spell effect
    private static final int[] COMMON_SETS = {0, 1, 9, 10, 12, 13, 28, 62};

    public short[] suitInfo;

    public short[] anims;

    public short[][][] actions;

    public Animation[] pool;

    public SpriteSet() {
    }

    /**
     * Sets the map's sprite ids and COMMON_SETS as bits, then reads the bits back. The result is
     * ascending and free of duplicates. Example: refs {70, 5, 5} gives {0, 1, 5, 9, 10, 12, 13,
     * 28, 62, 70}.
     */
    public static final int[] loadIndices(int map) {
        long[] marks = new long[SpriteDefs.spriteCount / 64 + 1];
        short[] refs = SpriteDefs.spriteRefs[map];
        for (int i = 0; i < refs.length; i++) {
            // % binds tighter than <<, so this shifts by id mod 64: id 70 sets bit 6 of marks[1].
            marks[refs[i] / 64] |= 1L << refs[i] % 64;
        }
        for (int i = 0; i < COMMON_SETS.length; i++) {
            marks[COMMON_SETS[i] / 64] |= 1L << COMMON_SETS[i] % 64;
        }
        int[] temp = new int[SpriteDefs.spriteCount];
        int count = 0;
        for (int i = 0; i < SpriteDefs.spriteCount; i++) {
            if ((marks[i / 64] & 1L << i % 64) != 0L) {
                temp[count++] = i;
            }
        }
        int[] ids = new int[count];
        System.arraycopy(temp, 0, ids, 0, count);
        return ids;
    }

    // loads the sets ids (ascending) into out[] and the Animations they use into imagesOut[];
    // sets and Animations that are loaded and not released are kept
    public static final void loadAnimations(String path, int[] ids, SpriteSet[] out, Animation[] imagesOut) {
        try {
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream(path));
            int[] start = readTable(dis);
            int pos = 0;
            long[] used = new long[imagesOut.length / 64 + 1];
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                // Equal start offsets mean an empty block. out[id] is left as it was and adds no
                // Animations.
                if (start[id + 1] == start[id]) {
                    continue;
                }
                if (out[id] == null) {
                    out[id] = new SpriteSet();
                }
                // A set that still has actions is kept, not re-read. pos moves only on a read, so
                // the skip spans every passed block. The stream only moves forward, which is why
                // ids must ascend.
                if (out[id].actions == null) {
                    dis.skipBytes(start[id] - pos);
                    out[id].read(dis);
                    pos = start[id + 1];
                }
                // Kept sets are re-pointed at this pool too, and their Animations are marked so
                // they load.
                out[id].pool = imagesOut;
                out[id].markUsed(used);
            }
            // The last start offset is the end of the last set block. Skipping to it reaches the
            // Animation table.
            dis.skipBytes(start[start.length - 1] - pos);
            start = readTable(dis);
            pos = 0;
            for (int i = 0; i < start.length - 1; i++) {
                // An Animation loads only if a loaded set uses it and it is absent or its images
                // were dropped.
                if ((used[i / 64] & 1L << i % 64) != 0L && (imagesOut[i] == null || imagesOut[i].images == null)) {
                    dis.skipBytes(start[i] - pos);
                    imagesOut[i] = Animation.read(dis);
                    pos = start[i + 1];
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static int[] readTable(DataInputStream dis) throws IOException {
        int[] start = new int[dis.readShort() + 1];
        for (int i = 0; i < start.length; i++) {
            start[i] = dis.readInt();
        }
        return start;
    }

    private void read(DataInputStream dis) throws IOException {
        suitInfo = GraphicsUtil.readShorts(dis);
        anims = GraphicsUtil.readShorts(dis);
        actions = new short[dis.readUnsignedByte()][][];
        for (int a = 0; a < actions.length; a++) {
            actions[a] = new short[dis.readUnsignedByte()][];
            for (int f = 0; f < actions[a].length; f++) {
                actions[a][f] = GraphicsUtil.readShorts(dis);
            }
        }
    }

    /**
     * Every anims entry must be below bits.length * 64.
     */
    public final void markUsed(long[] bits) {
        for (int i = 0; i < anims.length; i++) {
            bits[anims[i] / 64] |= 1L << anims[i] % 64;
        }
    }

    /**
     * The object stays in its slot. With actions null, the next loadAnimations reads it again.
     */
    public final void release() {
        suitInfo = null;
        anims = null;
        actions = null;
        pool = null;
    }

    // the default part substitution table; callers write suit[slot] = variant << 8
    public final short[] copySuitInfo() {
        short[] suit = new short[suitInfo.length];
        System.arraycopy(suitInfo, 0, suit, 0, suit.length);
        return suit;
    }
}

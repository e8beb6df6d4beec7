package unnamed;

/**
 * The current map (one instance, refilled by GameCanvas from /bin/map.bin): tile layers, the
 * collision layer, the tile tables of both layers and the tile sets (Animations) they draw from.
 */
public class TileMap {

    private static TileMap instance;

    // tile sets loaded now (bit per layerAnimations index); owned by GameCanvas
    public static long[] visitedMask;

    // tile sets by global id (SpriteDefs.tileCount of them)
    public static Animation[] layerAnimations;

    public static byte tileW;

    public static byte tileH;

    public int cols;

    public int rows;

    // px
    public short width;

    public short height;

    // layers drawn per cell: base and overlay
    public int layerCount = 2;

    // cols*rows cells: tile index into the layer's tile table, -1 = empty
    public byte[] baseLayer;

    public byte[] overlayLayer;

    // cols*rows collision types: 0 empty, 10 solid, 17 one-way platform
    public byte[] tilesC;

    // tile table pairs: tiles[2t] = frame entry, [2t+1] = transform; frames[2e] = tile set id, [2e+1] = module
    public byte[] baseTiles;

    public byte[] baseFrames;

    public byte[] overlayTiles;

    public byte[] overlayFrames;

    public int pathCount;

    public int objectCount;

    public short[] pathIds;

    public short[] objectIds;

    public short[][] pathNodes;

    public short[][] objectNodes;

    private byte[][] collision;

    public static final TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
            layerAnimations = new Animation[SpriteDefs.tileCount];
        }
        return instance;
    }

    // builds the row grid getTileType reads from tilesC
    public final void rebuildCollision() {
        collision = new byte[rows][cols];
        for (int row = 0; row < rows; row++) {
            System.arraycopy(tilesC, row * cols, collision[row], 0, cols);
        }
    }

    // collision type of a cell, 0 outside the map
    public final int getTileType(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return 0;
        }
        return collision[row][col] & 0xFF;
    }
}

/*
 * Scrolls a tile map through a wrap-around back buffer and copies the visible 320x240 window to
 * the screen, and also draws a zoomable minimap with coloured entity markers. initStatic must run
 * before any drawing because it creates the buffer, and loadScene decides whether the scene uses a
 * scaled view with its own width and height. update redraws only the tile columns and rows that
 * newly enter the window, using the static tile bounds it keeps between calls, and draw then
 * copies the buffer in up to four pieces where the window crosses the buffer edge. For the
 * minimap, updateMiniMapImage sets the layout, drawMiniMap sets the view bounds that addMarker
 * filters against, and drawMarkers empties the marker stack.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    public static TileMap map;
    private static int bufferWidth;
    private static int bufferHeight;
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    private static int minTileX;
    private static int maxTileX;
    private static int minTileY;
    private static int maxTileY;
    public static boolean active;
    private static boolean scaledView;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Width and height pairs per scene index, read by loadScene at index*2 and index*2+1; there
     * are 22 scenes, indexes 7 and 10 give 464 by 256 and the rest give 464 by 320.
     */
    private static short[] screenSizes = {464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 256, 464, 320, 464, 320, 464, 256, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320, 464, 320};
    private static int tileSpanY;
    private static int tileSpanX;
    /**
     * Layer numbers compared against the layer loop counter in redrawTiles to pick which map array
     * a tile comes from.
     */
    private static byte layerBase = 0;
    private static byte layerOverlay = 1;
    private static byte layerObject = 2;
    /**
     * While true, draw copies the back buffer to the screen; when false it paints tiles straight
     * to the screen through drawLayerSprites.
     */
    private static boolean fullRedraw = true;
    private int miniMapHeight = 50;
    private int miniMapWidth = 50;
    private int mapOriginX = 0;
    private int mapOriginY = 0;
    public static byte zoom = 2;
    private static short halfCols = 0;
    private static short halfRows = 0;
    private static short visibleRows = 0;
    private static short visibleCols = 0;
    private static boolean clampCols = false;
    private static boolean clampRows = false;
    private Image miniMapImage = null;
    private static int viewMinCol;
    private static int viewMaxCol;
    private static int viewMinRow;
    private static int viewMaxRow;
    /**
     * Marker stack of {x, y, colour} entries; addMarker pre-increments markerCount and refuses
     * once it reaches 30, so the highest slot used is 29.
     */
    private int[][] markers = new int[30][3];
    public int markerCount = 0;

    public MapRenderer(TileMap aMap) {
        map = aMap;
    }

    /**
     * The scaled view is chosen only when canvas flag 2 or 4 is set; for example index 7 reads
     * entries 14 and 15, giving a 464 by 256 view.
     */
    public static final void loadScene(int index) {
        if (GameCanvas.hasFlag((byte) 2) || GameCanvas.hasFlag((byte) 4)) {
            scaledView = true;
            viewWidth = screenSizes[index * 2];
            viewHeight = screenSizes[index * 2 + 1];
        } else {
            scaledView = false;
        }
    }

    public static final void initStatic() {
        // 336x272 is exactly 21 by 17 tiles of 16 pixels, which matches the 21 columns and 17 rows
        // that update keeps in the buffer, one more of each than the 320x240 screen needs.
        bufferWidth = 336;
        bufferHeight = 272;
        bufferImage = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = bufferImage.getGraphics();
        tileSpanY = 15;
        tileSpanX = 20;
    }

    /**
     * Converts the pixel scroll position to a tile window of 21 columns by 17 rows and redraws
     * either the whole window when forced or only the strip that came into view. For example,
     * moving from x=160 (window 10..30) to x=176 (window 11..31) redraws only column 31, whose
     * buffer slot 496 % 336 = 160 is the one column 10 used.
     */
    public final void update(int x, int y, boolean force) {
        if (scaledView) {
            // Maps the map's scroll range onto the view's range; with map.width 960 and viewWidth
            // 464, x=640 becomes 640*144/640 = 144.
            x = x * (viewWidth - 320) / (map.width - 320);
            y = y * (viewHeight - 240) / (map.height + 1 - 240);
        }
        int tileXNew = x / 16;
        int tileYNew = y / 16;
        int x2New = tileXNew + 20;
        // The extra +1 makes the window 17 rows tall, while x2New = tileXNew + 20 gives 21
        // columns.
        int y2New = tileYNew + 15 + 1;
        if (force) {
            // After a forced redraw the stored bounds equal the new ones, so the incremental
            // checks below find nothing to do.
            redrawTiles(tileXNew, tileYNew, x2New, y2New);
            minTileX = tileXNew;
            minTileY = tileYNew;
            maxTileX = x2New;
            maxTileY = y2New;
        }
        if (minTileX != tileXNew || maxTileX != x2New) {
            int xMin;
            int xMax;
            // Scrolling right redraws from one past the old right column to the new one; scrolling
            // left redraws from the new left column to one before the old left column.
            if (minTileX < tileXNew) {
                xMin = maxTileX + 1;
                xMax = x2New;
            } else {
                xMin = tileXNew;
                xMax = minTileX - 1;
            }
            // The column strip covers the new rows; any row change is then drawn across the new
            // columns by the next block.
            redrawTiles(xMin, tileYNew, xMax, y2New);
            minTileX = tileXNew;
            maxTileX = x2New;
        }
        if (minTileY != tileYNew || maxTileY != y2New) {
            int yMin;
            int yMax;
            if (minTileY < tileYNew) {
                yMin = maxTileY + 1;
                yMax = y2New;
            } else {
                yMin = tileYNew;
                yMax = minTileY - 1;
            }
            redrawTiles(tileXNew, yMin, x2New, yMax);
            minTileY = tileYNew;
            maxTileY = y2New;
        }
    }

    // Draws the given tile range into the wrap-around back buffer
    private void redrawTiles(int xMin, int yMin, int xMax, int yMax) {
        // Clamps the range to the map, then places each tile at its world position modulo the
        // buffer size, so tile column 25 (world x 400) lands at buffer x 64. Base and overlay
        // tiles are drawn; the object layer draws nothing.
        int tileIndex = 0;
        if (xMin < 0) {
            xMin = 0;
        }
        if (yMin < 0) {
            yMin = 0;
        }
        if (xMax >= map.cols) {
            xMax = map.cols - 1;
        }
        if (yMax >= map.rows) {
            yMax = map.rows - 1;
        }
        // The first row's world y may exceed the buffer height, which the modulo below handles;
        // afterwards the subtraction at the row's end keeps it below the buffer height.
        int worldY = yMin << 4;

        for (int tileY = yMin; tileY <= yMax; ++tileY) {
            int screenY = worldY % bufferHeight;
            int worldX = xMin << 4;

            for (int tileX = xMin; tileX <= xMax; ++tileX) {
                int screenX = worldX % bufferWidth;
                for (int layer = 0; layer < map.layerCount; ++layer) {           
                    int mapIndex = map.cols * tileY + tileX;                          
                    if (layer == layerBase) {
                        // Bytes below -1 are read as unsigned tile numbers (-2 becomes 254); -1
                        // stays negative and means there is no tile.
                        if ((tileIndex = map.baseLayer[mapIndex]) < -1) {
                            tileIndex &= 0xFF;
                        }                                        
                    } else if (layer == layerOverlay) {
                        if ((tileIndex = map.overlayLayer[mapIndex]) < -1) {
                            tileIndex &= 0xFF;
                        }                          
                    } else if (layer == layerObject) {
                       tileIndex = map.getTileType(tileX, tileY);
                    }
                    if (tileIndex >= 0) {
                        if (layer == layerBase) {
                            // Each tile entry is two bytes, a definition offset read unsigned and
                            // a flip value; the offset picks a two-byte record of frame-set id and
                            // frame number, and anchor 20 is Graphics.TOP|Graphics.LEFT.
                            int offset = map.baseTiles[tileIndex << 1] & 0xFF;
                            byte flip = map.baseTiles[(tileIndex << 1) + 1];
                            int idx = offset << 1;
                            byte frameSetId = map.baseFrames[idx++];
                            int frameId = map.baseFrames[idx] & 0xFF;                         
                            TileMap.layerAnimations[frameSetId].drawFrame(bufferGraphics, frameId, screenX, screenY, 20, flip);
                        } else if (layer == layerOverlay && !scaledView) {
                            int offset = map.overlayTiles[tileIndex << 1] & 0xFF;
                            byte flip = map.overlayTiles[(tileIndex << 1) + 1];
                            int idx = offset << 1;
                            byte frameSetId = map.overlayFrames[idx++];
                            int frameId = map.overlayFrames[idx] & 0xFF;
                            TileMap.layerAnimations[frameSetId].drawFrame(bufferGraphics, frameId, screenX, screenY, 20, flip);
                        }
                    } else if (layer == layerBase) {
                        // An empty base cell is painted black so that content from a tile drawn
                        // earlier in the same wrapped slot does not show through.
                        bufferGraphics.setColor(0);
                        bufferGraphics.setClip(screenX, screenY, 16, 16);
                        bufferGraphics.fillRect(screenX, screenY, 16, 16);
                    }
                }
                worldX += 16;
                // Wrapping here keeps worldX within the buffer width, so the modulo above only
                // matters for the first column.
                if (worldX >= bufferWidth) {
                    worldX -= bufferWidth;
                }
            }
            worldY += 16;
            if (worldY >= bufferHeight) {
                worldY -= bufferHeight;
            }
        }
    }

    /**
     * Finds the buffer rectangle for the window and copies it, splitting where it crosses the
     * buffer's right or bottom edge. For example, drawX1=100 gives drawX2 = 420 % 336 = 84, which
     * is not greater than 100, so the copy wraps: 236 pixels from x=100 go to screen x 0 and 84
     * pixels from x=0 go to screen x 236.
     */
    public final void draw(Graphics g, int cursorX, int cursorY) {
        int origCursorY = cursorY;
        int drawY1 = cursorY;
        int drawY2 = 0;
        int drawX1 = cursorX;
        int drawX2 = cursorX + 320;
        if (scaledView) {
            drawX1 = cursorX * (viewWidth - 320) / (map.width - 320);
            drawY1 = cursorY * (viewHeight - 240) / (map.height - 240);
            drawX2 = (drawX1 + 320) % bufferWidth;
            drawX1 %= bufferWidth;
        } else {
            drawX2 = (drawX1 + 320) % bufferWidth;
            drawX1 %= bufferWidth;
        }
        if (!scaledView) {
            drawY2 = (drawY1 + 240) % bufferHeight;
            drawY1 %= bufferHeight;
        } else {
            // The scaled view stops at viewHeight-240 and leaves drawY2 at 0, so the copy takes
            // the two-piece branch with a second piece of zero height.
            if (drawY1 >= viewHeight - 240) {
                drawY1 = viewHeight - 240;
            } else {
                drawY2 = (drawY1 + 240) % bufferHeight;
            }
        }       
        if (active) {
            if (!fullRedraw) {
                // Splits the pixel position into a tile coordinate and an offset within the tile,
                // for example cursorX 200 gives column 12 and offset 8.
                short boardY = (short) (origCursorY / 16);
                short boardX = (short) (cursorX / 16);
                byte offsetY = (byte) (origCursorY % 16);
                byte offsetX = (byte) (cursorX % 16);
                drawLayerSprites(g, boardX, boardY, offsetX, offsetY);
            } else if (drawX2 > drawX1) {
                if (drawY2 > drawY1) {
                    drawBufferPart(g, drawX1, drawY1, 320, 240, 0, 0);
                } else {
                    // The window crosses the buffer's bottom edge: the upper piece is 240-drawY2
                    // (equal to 272-drawY1) rows tall and starts at drawY1, and the rest comes
                    // from buffer row 0.
                    drawBufferPart(g, drawX1, drawY1, 320, 240 - drawY2, 0, 0);
                    drawBufferPart(g, drawX1, 0, 320, drawY2, 0, 240 - drawY2);
                }
            } else {
                if (drawY2 > drawY1) {
                    drawBufferPart(g, drawX1, drawY1, 320 - drawX2, 240, 0, 0);
                    drawBufferPart(g, 0, drawY1, drawX2, 240, 320 - drawX2, 0);
                } else {
                    // Both edges are crossed, so the window is built from the four corner pieces
                    // of the buffer.
                    drawBufferPart(g, drawX1, drawY1, 320 - drawX2, 240 - drawY2, 0, 0);
                    drawBufferPart(g, drawX1, 0, 320 - drawX2, drawY2, 0, 240 - drawY2);
                    drawBufferPart(g, 0, drawY1, drawX2, 240 - drawY2, 320 - drawX2, 0);
                    drawBufferPart(g, 0, 0, drawX2, drawY2, 320 - drawX2, 240 - drawY2);
                }
            }
        }
        
        if (scaledView && active) {
            // Overlay tiles are placed using the unscaled cursor position, so they move at full
            // map speed while the buffered base layer moves at the scaled speed.
            short boardY = (short) (origCursorY / 16);
            short boardX = (short) (cursorX / 16);
            byte offsetY = (byte) (origCursorY % 16);
            byte offsetX = (byte) (cursorX % 16);
            drawLayerSprites(g, boardX, boardY, offsetX, offsetY);
        }
        // drawBufferPart leaves a partial clip behind, so the full-screen clip is restored for
        // later drawing.
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Paints tiles straight to the target graphics over tileSpanY+1 rows and tileSpanX+1 columns
     * (16 by 21) from the given tile position, skipping negative indices and stopping at the map's
     * right and bottom edges. Each tile is moved left and up by the offset within the tile.
     */
    private static void drawLayerSprites(Graphics g, int board_x, int board_y, int offsetX, int offsetY) {
        int idx = 0;
        int boardYMax = board_y + tileSpanY;
        int boardXMax = board_x + tileSpanX;
        for (int row = board_y; row <= boardYMax; ++row) {
            if (row >= 0) {
                if (row >= map.rows) {
                    break;
                }
            } else {
                continue;
            }
            for (int col = board_x; col <= boardXMax; ++col) {
                if (col >= 0) {
                    if (col >= map.cols) {
                        break;
                    }
                } else {
                    continue;
                }
                int drawX = (col - board_x) * TileMap.tileW - offsetX;
                int drawY = (row - board_y) * TileMap.tileH - offsetY;
                // Every value except -1 is masked to 0..255; masking leaves values 0..127
                // unchanged, so this matches the test in redrawTiles.
                if ((idx = map.baseLayer[row * map.cols + col]) != -1) {
                    idx &= 0xFF;
                }
                // The base layer is skipped in the scaled view because the buffer already holds it
                // there.
                if (!scaledView && idx >= 0) {
                    byte defIndex = map.baseTiles[idx << 1];
                    byte flip = map.baseTiles[(idx << 1) + 1];
                    int frameIdx = defIndex << 1;
                    byte frameSetId = map.baseFrames[frameIdx++];
                    byte frameId = map.baseFrames[frameIdx];
                    TileMap.layerAnimations[frameSetId].drawFrame(g, frameId, drawX, drawY, 20, flip);
                }
                if ((idx = map.overlayLayer[row * map.cols + col]) != -1) {
                    idx &= 0xFF;
                }
                if (idx >= 0) {
                    int defIndex = map.overlayTiles[idx << 1] & 0xFF;
                    byte flip = map.overlayTiles[(idx << 1) + 1];
                    int frameIdx = defIndex << 1;
                    byte frameSetId = map.overlayFrames[frameIdx++];
                    int frameId = map.overlayFrames[frameIdx] & 0xFF;
                    TileMap.layerAnimations[frameSetId].drawFrame(g, frameId, drawX, drawY, 20, flip);
                }
            }
        }
    }

    private static void drawBufferPart(Graphics g, int sourceX, int sourceY, int width, int height, int destX, int destY) {
        // Clips to the destination rectangle and draws the whole buffer shifted so that (sourceX,
        // sourceY) lands on (destX, destY); copying source (100, 0) to (0, 0) draws the image at x
        // = -100.
        g.setClip(destX, destY, width, height);
        g.drawImage(bufferImage, destX - sourceX, destY - sourceY, 20);
    }

    public final void updateMiniMapImage() {
        // Loads the frame image once, then works out how many tiles fit at the current zoom and
        // centres that grid in the minimap box at the top-right corner. At zoom 2 that is 25
        // columns and (50-2)/2 = 24 rows, so mapOriginX = 320-25-24 = 271 and mapOriginY = 25-24 =
        // 1. It must run before drawMiniMap, which uses the image and these sizes.
        if (miniMapImage == null) {
            miniMapImage = Draw.loadImage("smallmap");
        }
        int _miniMapWidth = miniMapWidth;
        int _miniMapHeight = miniMapHeight;
        visibleCols = (short) (_miniMapWidth / zoom);
        visibleRows = (short) ((_miniMapHeight - 2) / zoom);
        // Clamping records that the whole map fits, which drawMiniMap and updateZoom both check.
        if (visibleRows > map.rows) {
            visibleRows = (short) map.rows;
            clampRows = true;
        } else {
            clampRows = false;
        }
        if (visibleCols > map.cols) {
            visibleCols = (short) map.cols;
            clampCols = true;
        } else {
            clampCols = false;
        }
        halfCols = (short) (visibleCols / 2);
        halfRows = (short) (visibleRows / 2);
        mapOriginX = 320 - _miniMapWidth / 2 - halfCols * zoom;
        mapOriginY = _miniMapHeight / 2 - halfRows * zoom;
    }

    public final void drawMiniMap(int objX, int objY, Graphics g) {
        int x0 = 0;
        int y0 = 0;
        // Fills the box through GraphicsUtil.fillAlpha and then draws the frame image anchored at
        // its top-right corner (anchor 24 is Graphics.TOP|Graphics.RIGHT).
        GraphicsUtil.fillAlpha(g, 320 - miniMapWidth, 0, miniMapWidth, miniMapHeight, -2010569687);
        g.drawImage(miniMapImage, 320, 0, 24);
        if (clampRows) {
            viewMinRow = 0;
            viewMaxRow = map.rows;
        } else {
            // Centres the view on the object's tile row and clamps it to the map; objY 80 gives
            // row 5, and 5-12 = -7 is clamped to row 0.
            y0 = objY / 16 - halfRows;
            if (y0 < 0) {
                viewMinRow = 0;
            } else if (y0 < map.rows - visibleRows) {
                viewMinRow = y0;
            } else {
                viewMinRow = map.rows - visibleRows;
            }
            viewMaxRow = viewMinRow + visibleRows;
        }
        if (clampCols) {
            viewMinCol = 0;
            viewMaxCol = map.cols;
        } else {
            x0 = objX / 16 - halfCols;
            if (x0 < 0) {
                viewMinCol = 0;
            } else if (x0 < map.cols - visibleCols) {
                viewMinCol = x0;
            } else {
                viewMinCol = map.cols - visibleCols;
            }
            viewMaxCol = viewMinCol + visibleCols;
        }
        int y;
        int x;
        // Each row is scanned from right to left over max-min+1 tiles; type 10 is drawn white and
        // type 17 yellow, and every other type is skipped one tile at a time.
        for (y = viewMaxRow - viewMinRow; y >= 0; --y) {
            x = viewMaxCol - viewMinCol;
            while (x >= 0) {
                int wall = map.getTileType(viewMinCol + x, viewMinRow + y);
                int tmpX = 1;
                // Runs of equal tiles are merged into a single rectangle
                switch (wall) {
                    case 10:
                        // Extends the run to the left while the type repeats; afterwards x sits
                        // one column left of the run, which is where the rectangle starts, and
                        // addMarker applies the same -1 column shift so markers line up.
                        while (map.getTileType(viewMinCol + x - tmpX, viewMinRow + y) == 10 && x - tmpX - viewMinCol >= 0) {
                            ++tmpX;
                        }
                        x -= tmpX;
                        g.setColor(0x00FFFFFF);
                        break;
                    case 17:
                        while (map.getTileType(viewMinCol + x - tmpX, viewMinRow + y) == 17 && x - tmpX - viewMinCol >= 0) {
                            ++tmpX;
                        }
                        x -= tmpX;
                        g.setColor(0x00FFFF00);
                        break;
                    default:
                        --x;
                        continue;
                }
                // One rectangle covers the run: tmpX*zoom pixels wide and one tile (zoom pixels)
                // tall.
                g.fillRect(mapOriginX + x * zoom, mapOriginY + y * zoom, tmpX * zoom, zoom);
            }
        }
    }

    public final void addMarker(Entity entity, int color) {
        // A negative colour means no marker is added.
        if (color < 0) {
            return;
        }
        // Positions carry 8 fractional bits, so posX 40960 gives pixel 160 and tile 10; entities
        // outside the bounds from the last drawMiniMap are ignored.
        int entityX = (entity.posX >> 8) / 16;
        int entityY = (entity.posY >> 8) / 16;
        if (entityX < viewMinCol || entityX > viewMaxCol || entityY < viewMinRow || entityY > viewMaxRow) {
            return;
        }
        ++markerCount;
        // When the stack is full the increment is undone and the marker is dropped.
        if (markerCount >= markers.length) {
            --markerCount;
            return;
        }
        markers[markerCount][0] = mapOriginX + (entityX - viewMinCol - 1) * zoom;
        markers[markerCount][1] = mapOriginY + (entityY - viewMinRow) * zoom;
        markers[markerCount][2] = color;
    }

    public final void drawMarkers(Graphics g) {
        // Draws from the top of the stack down to slot 0, each marker zoom wide and zoom+2 tall
        // and raised 2 pixels; it leaves markerCount at -1, so the next addMarker starts again at
        // slot 0.
        while (markerCount >= 0) {
            g.setColor(markers[markerCount][2]);
            g.fillRect(markers[markerCount][0], markers[markerCount][1] - 2, zoom, zoom + 2);
            markerCount--;
        }
    }

    public final void updateZoom() {
        // Does nothing when the whole map already fits; otherwise it toggles between zoom 2 and 1,
        // moving to 1 only for maps wider than 60 columns, and recomputes the layout.
        if (clampCols) {
            return;
        }
        if (zoom == 2 && 60 < map.cols) {
            zoom = 1;
            updateMiniMapImage();
        } else if (zoom == 1) {
            zoom = 2;
            updateMiniMapImage();
        }
    }

    public static final void prepareWorldMap() {
        // Clears the whole buffer to black with a full clip, so the next forced update draws onto
        // a blank buffer.
        bufferGraphics.setColor(0);
        bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
        bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map rendering, tile loading, camera and collision detection.
 *
 * Tile layer indices (used by getTile):
 *   0 = base terrain
 *   1 = collision layer
 *   2 = event layer
 *   3 = object layer
 *   4 = overlay object layer (read instead of layer 3 when smoothScroll is set)
 *
 * Decoration offsets (drawShadow):
 *   Each entry in decorOffsets[i] lists the Y-distances (in pixels above the marker)
 *   at which successive decoration sprites are drawn.
 *   decorOffsets[i].length == decorCounts[i].
 */
public final class MapRenderer extends GameState {

    GameCanvas game;
    Renderer   loader;
    Actor      actors;

    // -----------------------------------------------------------------------
    // Images
    // tileImages [0..247] : tile_0 entries, tile_1 entries at 100, tile_2 entries at 180
    // objectImages        : sprites of the object layers
    // -----------------------------------------------------------------------
    Image[] tileImages;
    /**
     * Slots 0 to 32 come from loadStage 0. Slots 33 to 42 hold the front parts and the animated
     * extra, from loadStage 1.
     */
    Image[] objectImages;
    Image[] backgroundImages;

    // -----------------------------------------------------------------------
    // Loop indices
    // -----------------------------------------------------------------------
    int loopIndex;
    /**
     * loopIndex and innerIndex are shared fields. A method looping on them must not call another
     * method that loops on them too.
     */
    int innerIndex;

    // -----------------------------------------------------------------------
    // Camera offsets (based on main-window geometry)
    // -----------------------------------------------------------------------
    int cameraRightOffset;
    int cameraLeftOffset;
    int cameraTopOffset;
    int cameraBottomOffset;

    int animationPhase;
    int scrollAnimation;
    int scrollOffset;
    int tileImageBase;
    int lastLoadedMap = -1;
    int stage;
    int lastState = -1;
    int mapTheme;
    int lastMobMapCheck;      // mob index the overlay layer was built for
    int mobEntryOffset;
    int mobRow;
    int lastMobMap;
    int viewOffsetX;
    int viewOffsetY;
    int frameDelay;
    int frameCount;

    // Palette row index and second style value read per map in drawBackground
    int styleA;
    int styleB;

    int dragDistance;
    int cameraDelta;

    boolean viewLocked;
    boolean outdoorView;

    // -----------------------------------------------------------------------
    // Tile hit-boxes (loaded from data file at startup)
    // tileHitboxes[tile][field]
    // fields: 0 = X offset, 1 = Y offset, 2 = width, 3 = height
    // -----------------------------------------------------------------------
    int[][] tileHitboxes;

    // -----------------------------------------------------------------------
    // Scratch (not re-entrant)
    // -----------------------------------------------------------------------
    int[] hitBox       = new int[4];  // reusable AABB scratch
    int[] cameraPos    = new int[2];  // camera x (left edge) and y (bottom edge) in map pixels
    int[] cameraTarget = new int[2];  // camera target position
    int[] savedTarget  = new int[2];  // camera target saved while another spot is shown

    // -----------------------------------------------------------------------
    // Marker decoration lookup tables
    // decorCounts[i]  = number of decoration sprites for frame i
    // decorOffsets[i] = pixel Y-distances above the marker where each sprite is drawn
    // -----------------------------------------------------------------------
    int[] decorCounts   = { 0, 1, 2, 2, 1 };
    /**
     * Rows are chosen by animState % 5, so there must be exactly five, one for each decorCounts
     * entry.
     */
    int[][] decorOffsets = new int[][] {
        {},
        { 25 },
        { 25, 18 },
        { 18, 11 },
        { 11 }
    };
    int[] scratchA = new int[16];
    int[] scratchB = new int[10];

    /**
     * Each row holds the two colours given to drawGradient, and styleA selects the row.
     */
    int[][]  palette;
    byte[][] overlayLayer;

    // -----------------------------------------------------------------------
    // Construction
    // -----------------------------------------------------------------------
    public MapRenderer() {
        int[] frameHeights = { 19, 20, 21, 21, 20 };
        palette = new int[][] {
            { 4615423, 16777215 },
            { 16482816, 13226239 },
            { 0, 6779046 }
        };
    }

    // -----------------------------------------------------------------------
    // Camera offsets (based on main-window geometry)
    // -----------------------------------------------------------------------
    public final void initCameraOffsets(GameCanvas canvas) {
        game = canvas;
        loader     = game.data;
        actors     = game.game;
        // Horizontal offsets put the player 16 px left or right of centre. Vertical offsets are
        // added to the player's y to get the bottom edge. For example, an areaW of 176 gives 72
        // and 104.
        cameraLeftOffset   = (game.areaW  >> 1) - 16;
        cameraRightOffset  = (game.areaW  >> 1) + 16;
        cameraTopOffset    = (game.areaH >> 1) + 16;
        cameraBottomOffset = (game.areaH >> 1) - 48;
    }

    // -----------------------------------------------------------------------
    // Parse the tile hit-box table
    // -----------------------------------------------------------------------
    public final void loadTileTable() {
        game.loadDataFile();

        byte[] hitboxData = loader.readEntry(6);
        int    flatIdx    = 0;   // flat data position

        this.tileHitboxes = new int[34][4];

        // Reads 34 × 4 = 136 bytes in row order.
        for (loopIndex = 0; loopIndex < 34; loopIndex++) {
            for (innerIndex = 0; innerIndex < 4; innerIndex++) {
                // Width and height entries are reduced by one
                int offset = (innerIndex >= 2) ? -1 : 0;
                // Bytes are signed, so stored values above 127 come out negative.
                tileHitboxes[loopIndex][innerIndex] = hitboxData[flatIdx++] + offset;
            }
        }
    }

    // -----------------------------------------------------------------------
    // Coordinate conversions
    // -----------------------------------------------------------------------

    /** Convert tile-column index to pixel X. */
    public final int tileToPixelX(int tileX) { return tileX << 4; }

    /** Convert tile-row index to pixel Y. */
    public final int tileToPixelY(int tileY) { return tileY << 4; }

    /** Convert pixel X to tile-column index. */
    public final int pixelToTileX(int pixelX) { return pixelX / 16; }

    /** Convert pixel Y to tile-row index. */
    public final int pixelToTileY(int pixelY) { return pixelY / 16; }

    /**
     * Return the tile value at a pixel position on the given layer.
     * Returns -1 when the position is out of bounds.
     */
    public final int getTileAtPixel(int pixelX, int pixelY, int layer) {
        // Integer division truncates toward zero, so negative pixels are tested as they are.
        if (pixelX < 0 || pixelToTileX(pixelX) >= (this.mapWidth) ||
            pixelY < 0 || pixelToTileY(pixelY) >= (this.mapHeight)) {
            return -1;
        }
        return getTile(pixelToTileX(pixelX), pixelToTileY(pixelY), layer);
    }

    /**
     * Return the tile value at column/row on the specified layer.
     *
     * layer 0 : base terrain
     *       1 : collision layer
     *       2 : event layer
     *       3 : object layer
     *       4 : overlay object layer
     *
     * tileX in [0, mapWidth), tileY in [0, mapHeight); -1 otherwise.
     */
    public final int getTile(int tileX, int tileY, int layer) {
        // Layers are indexed [row][col]. Layers 1 to 4 return raw signed bytes, and only layer 0
        // is masked.
        if (tileX < 0 || tileX >= (this.mapWidth) ||
            tileY < 0 || tileY >= (this.mapHeight)) {
            return -1;
        }

        switch (layer) {
            case 0: return  getBaseTile(tileY, tileX);
            case 1: return  collisionLayer[tileY][tileX];
            case 2: return  eventLayer[tileY][tileX];
            case 3: return  objectLayer[tileY][tileX];
            case 4: return  overlayLayer[tileY][tileX];
            default: return -1;
        }
    }

    // -----------------------------------------------------------------------
    // Collision helpers
    // -----------------------------------------------------------------------

    /**
     * Return true if the collision-layer tile at pixel (pixelX, pixelY) belongs to
     * the class floorType. Classes 2, 3, 4 and 7 depend on the facing wallSide
     * (64 or any other value).
     */
    public final boolean matchesTileClass(int pixelX, int pixelY, int wallSide, int floorType) {
        boolean result = false;
        // An out-of-range position gives -1, which matches no class, so the result is false.
        int tile = getTileAtPixel(pixelX, pixelY, 1);

        switch (floorType) {
            case 0:
                if (tile == 0 ||
                    tile == 25 ||
                    tile == 26) {
                    result = true;
                }
                break;
            case 1:
                if (tile == 1 || tile == 3 ||
                    tile == 2 || tile == 4 ||
                    tile == 8 || tile == 9 || tile == 10 || tile == 11 ||
                    tile == 12 || tile == 13 || tile == 14 || tile == 15 ||
                    tile == 16 || tile == 17 ||
                    tile == 23 || tile == 24) {
                    result = true;
                }
                break;
            case 5:
                if (tile == 8) { result = true; }
                break;
            case 6:
                if (tile == 9) { result = true; }
                break;
        }

        // Classes 0, 1, 5 and 6 do not depend on wallSide and return here. Classes 2, 3, 4 and 7
        // are decided below.
        if (result) return result;

        if (wallSide == 64) {
            switch (floorType) {
                case 4:
                    if (tile == 20) { result = true; }
                    break;
                case 2:
                    if (tile == 2 || tile == 3 || tile == 16 || tile == 20) {
                        result = true;
                    }
                    break;
                case 7:
                    if (tile == 25) { result = true; }
                    break;
                case 3:
                    if (tile == 5 || tile == 6 || tile == 24 || tile == 22) {
                        result = true;
                    }
                    break;
            }
        } else {
            switch (floorType) {
                case 4:
                    if (tile == 19) { result = true; }
                    break;
                case 2:
                    if (tile == 4 || tile == 3 || tile == 17 || tile == 19) {
                        result = true;
                    }
                    break;
                case 7:
                    if (tile == 26) { result = true; }
                    break;
                case 3:
                    if (tile == 7 || tile == 6 || tile == 23 || tile == 21) {
                        result = true;
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Check the bottom edge of box against the tile class floorType.
     * Class 0 requires both bottom corners to match; classes 1-3 check the
     * bottom-left corner when side == 256 and the bottom-right corner when side == 64.
     */
    public final boolean checkCollision(int[] box, int side, int floorType) {
        boolean result = false;

        // Checks the bottom edge only (box[3]). Any class other than 0 to 3 gives false.
        switch (floorType) {
            case 0:
                if (matchesTileClass(box[0], box[3], side, 0) &&
                    matchesTileClass(box[2], box[3], side, 0)) {
                    result = true;
                }
                break;
            case 1:
            case 2:
            case 3:
                // A side value other than 256 or 64 gives false for classes 1 to 3.
                if (side == 256 && matchesTileClass(box[0], box[3], side, floorType) ||
                    side ==  64 && matchesTileClass(box[2], box[3], side, floorType)) {
                    result = true;
                }
                break;
        }

        return result;
    }

    /**
     * Return the object-layer tile (layer 3) at (pixelX, pixelY) if it overlaps box.
     * When smoothScroll is set the overlay layer (4) is read instead.
     * Returns -1 if no collision.
     */
    public final int findCollidingTile(int[] box, int pixelX, int pixelY) {
        int tileValue = 0;

        int tileX = pixelToTileX(pixelX);
        int tileY = pixelToTileY(pixelY);

        if (tileY < 0 || tileY >= (this.mapHeight) ||
            tileX < 0 || tileX >= (this.mapWidth)) {
            return -1;
        }

        if (!smoothScroll) {
            tileValue = getTile(tileX, tileY, 3);
        } else {
            tileValue = getTile(tileX, tileY, 4);
        }

        // Any value of 0 or more is used as a row of tileHitboxes, which has 34 rows.
        if (tileValue > -1) {
            // Adding 16 here cancels the -16 in computeHitBox. For example, tile (2,3) gives an
            // origin of (32,48) plus the tile's offsets, and types 15 and 31 start one tile higher
            // at y 32.
            computeHitBox(hitBox, tileValue,
                          tileToPixelX(tileX) + 16,
                          tileToPixelY(tileY) + 16);
            if (GameCanvas.intersects(box, hitBox)) {
                return tileValue;
            }
        }

        return -1;
    }

    /**
     * Scan the tile at (pixelX, pixelY) and the one to its left for a type-13 or
     * type-15 object that overlaps box. Returns the matching tile type, otherwise
     * the last object-layer value read (or -1).
     */
    public final int findNearbyTrigger(int[] box, int pixelX, int pixelY) {
        int tileX     = pixelToTileX(pixelX);
        int tileY     = pixelToTileY(pixelY);
        int tileValue = -1;

        // Scans one row only, at columns tileX - 1 and tileX.
        for (int row = tileY; row < tileY + 1; row++) {
            for (int col = tileX - 1; col < tileX + 1; col++) {
                if (row < 0 || row >= (this.mapHeight) ||
                    col < 0 || col >= (this.mapWidth)) {
                    continue;
                }
                tileValue = getTile(col, row, 3);
                if (tileValue == 13 || tileValue == 15) {
                    computeHitBox(hitBox, tileValue,
                                  tileToPixelX(col) + 16,
                                  tileToPixelY(row) + 16);
                    if (GameCanvas.intersects(box, hitBox)) {
                        return tileValue;
                    }
                }
            }
        }

        // Returns the value at tileX when that cell is in range. It returns -1 only when both
        // cells are out of range.
        return tileValue;
    }

    /**
     * Populate box[4] with the effective AABB for tileValue placed at (originX, originY).
     * Tile types 15 and 31 are anchored one tile higher than the others.
     */
    private void computeHitBox(int[] box, int hazardIdx, int originX, int originY) {
        // box layout is 0 = left, 1 = top, 2 = right, 3 = bottom.
        switch (hazardIdx) {
            case 15:
            case 31:
                box[0] = originX - 16;
                box[1] = originY - 32;
                break;
            default:
                box[0] = originX - 16;
                box[1] = originY - 16;
                break;
        }

        // Widths and heights were stored minus one, so box[2] and box[3] are inclusive edges. For
        // example, a stored width of 16 covers x..x+15.
        box[0] += this.tileHitboxes[hazardIdx][0];
        box[1] += this.tileHitboxes[hazardIdx][1];
        box[2]  = box[0] + this.tileHitboxes[hazardIdx][2];
        box[3]  = box[1] + this.tileHitboxes[hazardIdx][3];
    }

    // -----------------------------------------------------------------------
    // Tile image loading
    // stepIndex: 0 = allocate, 1 = first table of tile_0, 2 = second table of tile_0,
    //            3 = tile_1, 4 = tile_2
    // -----------------------------------------------------------------------
    public final void loadTileImages(int stepIndex) {
        int i;

        // Steps must run in order 0 to 4. Step 0 allocates the array and resets the table counter.
        // Step 1 leaves the pack open for step 2, which closes it.
        if (stepIndex == 0) {
            // Initialise: open the archive and allocate the tile-image array
            game.loadDataFile();
            loader.loadBank(8, 0);

            this.tileImages = null;
            this.tileImages = new Image[248];
            // Each step uses the next table. For example, stage 2 reads tables 20, 21, 22 and 23.
            tileImageBase   = stage * 10;
            return;
        }

        if (stepIndex == 1) {
            game.loadImageSet("tile_0");
            loader.loadTable(tileImageBase, 0);
            for (i = 0; loader.table[0][i] != loader.endMarker; i++) {
                tileImages[loader.table[0][i]] = loader.getImage(loader.table[0][i]);
            }
            tileImageBase++;
            return;
        }

        if (stepIndex == 2) {
            // Same pack, next table
            loader.loadTable(tileImageBase, 0);
            for (i = 0; loader.table[0][i] != loader.endMarker; i++) {
                tileImages[loader.table[0][i]] = loader.getImage(loader.table[0][i]);
            }
            tileImageBase++;
            loader.closePack();
            return;
        }

        if (stepIndex >= 3 && stepIndex <= 4) {
            game.loadImageSet(new StringBuffer().append("tile_").append(stepIndex - 2).toString());
            loader.loadTable(tileImageBase, 0);
            for (i = 0; loader.table[0][i] != loader.endMarker; i++) {
                if (stepIndex == 3) {
                    // tile_1 images go from slot 100 and tile_2 images from slot 180. With 248
                    // slots, tile_2 ids must stay below 68.
                    tileImages[100 + loader.table[0][i]] = loader.getImage(loader.table[0][i]);
                } else {
                    tileImages[180 + loader.table[0][i]] = loader.getImage(loader.table[0][i]);
                }
            }
            tileImageBase++;
            loader.closePack();
        }
    }

    // -----------------------------------------------------------------------
    // Object image loading
    // loadStage: 0 = images 0-32, 1 = images 33-42
    // stage == 1 substitutes alternative images for some slots
    // -----------------------------------------------------------------------
    public final void loadObjectImages(int loadStage, int stage) {
        int i;

        // loadStage 0 allocates the array and must run before loadStage 1. The pack stays open
        // until loadStage 1 closes it.
        if (loadStage == 0) {
            game.loadImageSet("object");
            this.objectImages = null;
            System.gc();

            this.objectImages = new Image[43];
            for (i = 0; i < 33; i++) {
                int idx = i;
                // Pack images 43 to 47 replace slots 1, 7, 10, 11 and 15 when stage is 1.
                if (stage == 1) {
                    switch (i) {
                        case  1: idx = 43; break;
                        case  7: idx = 44; break;
                        case 10: idx = 45; break;
                        case 11: idx = 46; break;
                        case 15: idx = 47; break;
                    }
                }
                this.objectImages[i] = loader.getImage(idx);
            }
        } else if (loadStage == 1) {
            for (i = 0; i < 10; i++) {
                int idx = i;
                // When stage is 1, slots 37 and 39 receive pack images 48 and 49.
                if (stage == 1) {
                    switch (i) {
                        case 4: idx = 15; break;
                        case 6: idx = 16; break;
                    }
                }
                this.objectImages[33 + i] = loader.getImage(33 + idx);
            }
            loader.closePack();
            System.gc();
        }
    }

    // -----------------------------------------------------------------------
    // Background rendering
    // -----------------------------------------------------------------------
    public final void drawBackground(Graphics g, int mapIndex, int originX, int originY, boolean useSkyGradient) {
        // The images are loaded per call and released at the end, so nothing is kept between
        // calls.
        backgroundImages = game.loadImages(new StringBuffer().append("bg_")
                                   .append(game.disp_first_time ? "1" : "0").toString());
        game.loadDataFile();
        loader.loadBank(2, 0);

        // Determine map theme
        if (mapIndex <= 14) {
            // Only maps 0 to 14 have a theme entry. Theme 1 changes mob types in loadMap.
            loader.loadTable(20, 0);
            mapTheme = loader.table[0][mapIndex];
        } else {
            mapTheme = 0;
        }

        // Select table group and index offset
        int g1, dir;
        // Maps 0 to 18, 19 to 43 and 44 and up use table groups 0, 1 and 2 at a rebased index. For
        // example, map 50 reads tables 42, 12 and 32 at index 6.
        if (mapIndex <= 18) {
            g1 = dir = 0;
        } else if (mapIndex < 44) {
            g1  = 1;
            dir = -19;
        } else {
            g1  = 2;
            dir = -44;
        }

        loader.loadTable(40 + g1, 0);
        int variant = loader.table[0][mapIndex + dir];

        loader.loadTable(10 + g1, 0);
        this.styleA = loader.table[0][mapIndex + dir];

        loader.loadTable(30 + g1, 0);
        this.styleB = loader.table[0][mapIndex + dir];

        if (useSkyGradient) {
            loader.resetClip(g);
            loader.fillScreen(g, 16777215);
            // styleA selects the palette row, so it must be 0, 1 or 2.
            loader.drawGradient(g, game.p1, originY - game.hh, game.ww, originY, palette[this.styleA][0], palette[this.styleA][1], 4096, game.hh);
        } else {
            loader.fillScreen(g, 0);
            // This path clips to the panel, inset 2 px at the sides and 15 px at the top.
            g.setClip(game.p1 + 2, game.p2 + 15, game.ww - 4, originY - 15);
            loader.drawGradient(g, game.p1, originY - game.hh, game.ww, originY, 255, 16777215, 4096, game.hh);
        }

        // Sprite records of 3 entries: imageId, xOffset, yOffset
        loader.loadTable(6 + game.random(3), 0);
        // Each record is imageId, x, y. Y is subtracted, so positive values go upward. Anchor 36
        // is Graphics BOTTOM|LEFT.
        for (loopIndex = 0; loader.table[0][loopIndex] != loader.endMarker; loopIndex += 3) {
            loader.drawImage(g, backgroundImages[loader.table[0][loopIndex]], originX + loader.table[0][loopIndex + 1], originY - loader.table[0][loopIndex + 2], 36);
        }

        // Two more sprite tables for the selected variant
        for (loopIndex = 0; loopIndex < 2; loopIndex++) {
            // Each variant owns tables variant*2 and variant*2 + 1.
            loader.loadTable(variant * 2 + loopIndex, 0);
            for (innerIndex = 0; loader.table[0][innerIndex] != loader.endMarker; innerIndex += 3) {
                loader.drawImage(g, backgroundImages[loader.table[0][innerIndex]], originX + loader.table[0][innerIndex + 1], originY - loader.table[0][innerIndex + 2], 36);
            }
        }

        loader.resetClip(g);
        backgroundImages = (Image[]) null;
        System.gc();
    }

    // -----------------------------------------------------------------------
    // Base tile drawing
    // -----------------------------------------------------------------------

    /**
     * Draw the base tile at (row, col) with its bottom-left at screen position (x, y).
     * mode == 0 : first pass
     * mode == 1 : second pass
     */
    private void drawObject(Graphics g, int row, int col, int x, int y, int mode, int animFrame) {
        // The caller passes the bottom edge. Moving up 16 px gives the top-left corner, which
        // suits anchor 20 (Graphics TOP|LEFT).
        y -= 16;
        int anchor = 20;

        int tile = getBaseTile(row, col);

        if (mode == 0) {
            // Tiles in this list are skipped in pass 0. Most of them are drawn in pass 1 instead.
            switch (tile) {
                // Not drawn in this pass
                case  2: case  4: case  5: case  7: case  8:
                case 10: case 12: case 14: case 15: case 17:
                case 18: case 20: case 21: case 22: case 23:
                case 24: case 25: case 26: case 27: case 28:
                case 30: case 31: case 33: case 41: case 43:
                case 51: case 53: case 77: case 79: case 80:
                case 86: case 87: case 89: case 98: case 100:
                case 102: case 104: case 105: case 107: case 108:
                case 110: case 112: case 114: case 115: case 117:
                case 118: case 120: case 121: case 122: case 123:
                case 124: case 125: case 127: case 128: case 130:
                case 137: case 139: case 141: case 143: case 144:
                case 146: case 147: case 149: case 150: case 151:
                case 153: case 154: case 156: case 157: case 159:
                case 160: case 174: case 176: case 177: case 179:
                case 189: case 196: case 198: case 208: case 210:
                case 214: case 217: case 228: case 230: case 238:
                case 240: case 244: case 246:
                    break;

                // Draw the tile to the left instead
                case 67: case 170: case 190:
                    // Neighbour reads are not bounds-checked, so these tiles must not sit on a map
                    // edge column. A neighbour of 0 draws nothing.
                    if (getBaseTile(row, col - 1) > 0) {
                        loader.drawImage(g, tileImages[getBaseTile(row, col - 1) - 1], x, y, anchor);
                    }
                    break;

                // Draw the tile to the right instead
                case 68: case 180: case 200:
                    if (getBaseTile(row, col + 1) > 0) {
                        loader.drawImage(g, tileImages[getBaseTile(row, col + 1) - 1], x, y, anchor);
                    }
                    break;

                // Depends on the two tiles above
                case 69:
                    // Copies the left neighbour when a left-copying tile is one or two rows above,
                    // and the right neighbour when a right-copying tile is. Otherwise pass 0 draws
                    // nothing here.
                    if (getBaseTile(row - 1, col) == 67  || getBaseTile(row - 1, col) == 170 || getBaseTile(row - 1, col) == 190 ||
                        getBaseTile(row - 2, col) == 67  || getBaseTile(row - 2, col) == 170 || getBaseTile(row - 2, col) == 190) {
                        if (getBaseTile(row, col - 1) > 0) {
                            loader.drawImage(g, tileImages[getBaseTile(row, col - 1) - 1], x, y, anchor);
                            break;
                        }
                    } else if ((getBaseTile(row - 1, col) == 68  || getBaseTile(row - 1, col) == 180 || getBaseTile(row - 1, col) == 200) ||
                               (getBaseTile(row - 2, col) == 68  || getBaseTile(row - 2, col) == 180 || getBaseTile(row - 2, col) == 200)) {
                        if (getBaseTile(row, col + 1) > 0) {
                            loader.drawImage(g, tileImages[getBaseTile(row, col + 1) - 1], x, y, anchor);
                            break;
                        }
                    }
                    break;

                // Draw the tile above instead
                case 131: case 133: case 134: case 136: case 161: case 162:
                case 164: case 165: case 166: case 168: case 171: case 172:
                case 173: case 186: case 187: case 188:
                    // Reads row - 1 without a bounds check, so these tiles must not sit in row 0.
                    if (getBaseTile(row - 1, col) > 0) {
                        loader.drawImage(g, tileImages[getBaseTile(row - 1, col) - 1], x, y, anchor);
                    }
                    break;

                default:
                    // Base tile t uses tileImages[t - 1]. Callers pass only tiles greater than 0.
                    loader.drawImage(g, tileImages[tile - 1], x, y, anchor);
                    break;
            }

        } else if (mode == 1) {
            switch (tile) {
                // Right-aligned one tile further right
                case 2: case 5: case 8: case 12: case 15:
                case 18: case 22: case 25: case 28: case 31:
                case 41: case 51: case 67: case 77: case 87:
                case 98: case 102: case 105: case 108: case 112:
                case 115: case 118: case 122: case 125: case 128:
                case 131: case 134: case 137: case 141: case 144:
                case 147: case 151: case 154: case 161: case 162:
                case 166: case 170: case 174: case 177: case 186:
                case 190: case 196: case 208: case 228: case 238:
                    // Anchor 24 (Graphics TOP|RIGHT) at x + 16 lines the image's right edge up
                    // with this tile's right edge, so wider images spread left.
                    x += 16;
                    anchor = 24;
                    break;

                // Drawn at TOP|LEFT. Tiles here that are missing from the pass-0 skip list, such
                // as 84, 67 and 68, appear in both passes.
                case 4: case 7: case 10: case 14: case 17:
                case 20: case 21: case 23: case 24: case 26:
                case 27: case 30: case 33: case 43: case 53:
                case 68: case 79: case 80: case 84: case 86:
                case 89: case 100: case 104: case 107: case 110:
                case 114: case 117: case 120: case 121: case 123:
                case 124: case 127: case 130: case 133: case 136:
                case 139: case 143: case 146: case 149: case 150:
                case 153: case 156: case 160: case 164: case 165:
                case 168: case 171: case 172: case 173: case 176:
                case 179: case 180: case 187: case 188: case 198:
                case 200: case 210: case 230: case 240:
                    break;

                // Draws the left half of _small, bottom-centred on the tile's top edge. It is
                // raised 2 px when animFrame % 4 is 2 or 3.
                case 61:
                    // Two-frame animated icon
                    loader.drawRegion(g, game._small, x + 8, y - (animFrame % 4 < 2 ? 0 : 2),
                             33, 0, 0,
                             game._small.getWidth() / 2, game._small.getHeight(), 0);
                    return;

                // Centred horizontally on the tile
                case 69: case 157: case 159: case 189:
                case 214: case 217: case 244: case 246:
                    // Anchor 17 (Graphics TOP|HCENTER) at x + 8 centres the image on the tile.
                    x += 8;
                    anchor = 17;
                    break;

                default:
                    // Every other tile has no pass-1 part.
                    return;
            }

            loader.drawImage(g, tileImages[tile - 1], x, y, anchor);
        }
    }

    // -----------------------------------------------------------------------
    // Object drawing
    // -----------------------------------------------------------------------

    /**
     * Draw the object stored at (row, col) of tileLayer with its bottom-left at
     * screen position (screenX, screenY).
     *
     * mode == 0 : object sprite
     * mode == 1 : front part drawn in the second pass
     *
     * animFrame: animation tick used for animated objects.
     */
    private void drawTileLayer(Graphics g, int row, int col, int screenX, int screenY,
                               int mode, int animFrame, byte[][] tileLayer) {
        // In Graphics anchor bits, 33 is BOTTOM|HCENTER, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
        // With col2 set to 8 or 16, they centre the sprite on the tile or line it up with the
        // tile's right edge. screenY is the tile's bottom edge.
        int anchor = 20;
        int row2   = 0;   // vertical pixel shift
        int col2   = 0;   // horizontal pixel shift
        int srcCol = 0;   // index into objectImages

        int tile = tileLayer[row][col];

        if (mode == 0) {
            switch (tile) {

                case 0: case 1:
                    // Object types 0 and 1 use images 0 and 1 directly.
                    srcCol = tileLayer[row][col];
                    col2   = 8;
                    anchor = 33;
                    row2   = 0;
                    break;

                case 2:
                    // Two pieces: the upper one is drawn here, the lower one below
                    srcCol = 3;
                    anchor = 36;
                    row2   = 0;
                    // Taller stacks repeat this: image 2 is the top, image 3 fills each tile below
                    // it, and srcCol 3 draws the lowest piece. Type 2 is two tiles high, 6 is
                    // three and 12 is four.
                    loader.drawImage(g, objectImages[2], screenX, screenY - 16, anchor);
                    break;

                case 3:
                    srcCol = 4;
                    col2   = 16;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 4:
                    srcCol = 7;
                    col2   = 8;
                    anchor = 33;
                    row2   = 0;
                    break;

                case 5:
                    srcCol = 8;
                    col2   = 8;
                    anchor = 33;
                    row2   = 0;
                    break;

                case 6:
                    // Three pieces
                    srcCol = 3;
                    anchor = 36;
                    loader.drawImage(g, objectImages[2], screenX, screenY - 32, anchor);
                    loader.drawImage(g, objectImages[3], screenX, screenY - 16, anchor);
                    break;

                case 7:
                    srcCol = 9;
                    col2   = 16;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 8:
                    srcCol = 10;
                    col2   = 16;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 9:
                    // col2 is 0 with anchor 33, so the sprite is centred on the tile's left edge
                    // and covers col - 1 as well.
                    srcCol = 11;
                    anchor = 33;
                    row2   = 0;
                    break;

                case 10:
                    srcCol = 12;
                    anchor = 33;
                    row2   = 0;
                    break;

                case 11:
                    srcCol = 15;
                    col2   = 16;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 12:
                    // Four pieces
                    srcCol = 3;
                    anchor = 36;
                    loader.drawImage(g, objectImages[2], screenX, screenY - 48, anchor);
                    loader.drawImage(g, objectImages[3], screenX, screenY - 32, anchor);
                    loader.drawImage(g, objectImages[3], screenX, screenY - 16, anchor);
                    break;

                case 13:
                    srcCol = 17;
                    anchor = 36;
                    row2   = 0;
                    break;

                case 15:
                    // 2-frame animation driven by animFrame
                    col2 = 8;
                    // Shows frame 0 when animFrame % 4 is 0 or 1, and frame 1 when it is 2 or 3.
                    // animFrame must not be negative, or the source x becomes negative.
                    loader.drawRegion(g, objectImages[19], screenX + col2, screenY,
                             33,
                             objectImages[19].getWidth() / 2 * (animFrame % 4 < 2 ? 0 : 1), 0,
                             objectImages[19].getWidth() / 2, objectImages[19].getHeight(), 0);
                    return;

                case 16:
                    srcCol = 5;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 17:
                    srcCol = 6;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 18:
                    srcCol = 13;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 19:
                    srcCol = 14;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 20:
                    srcCol = 16;
                    col2   = 16;
                    anchor = 40;
                    row2   = 0;
                    break;

                case 21:
                    srcCol = 20;
                    col2   = 16;
                    row2   = 11;
                    anchor = 40;
                    break;

                case 22:
                    srcCol = 21;
                    row2   = 11;
                    anchor = 33;
                    break;

                // Tile t uses objectImages[t - 1]. All of these fall within slots 0..32 from
                // loadStage 0.
                case 23:
                case 24:
                case 25:
                case 26:
                case 29:
                case 30: {
                    // 4-frame animated sprites
                    int spriteId = tileLayer[row][col] - 1;
                    col2 = 8;
                    // animFrame % 11 in 0..7 holds frame 0, then values 8, 9 and 10 show frames 1,
                    // 2 and 3.
                    loader.drawRegion(g, objectImages[spriteId], screenX + col2, screenY, 33,
                             objectImages[spriteId].getWidth() / 4 * (animFrame % 11 < 8 ? 0 : animFrame % 11 - 7), 0,
                             objectImages[spriteId].getWidth() / 4, objectImages[spriteId].getHeight(), 0);
                    return;
                }

                case 27: {
                    // 3-frame animated sprite
                    int spriteId = tileLayer[row][col] - 1;
                    col2 = 8;
                    // animFrame % 10 in 0..7 holds frame 0, then 8 and 9 show frames 1 and 2.
                    loader.drawRegion(g, objectImages[spriteId], screenX + col2, screenY, 33,
                             objectImages[spriteId].getWidth() / 3 * (animFrame % 10 < 8 ? 0 : animFrame % 10 - 7), 0,
                             objectImages[spriteId].getWidth() / 3, objectImages[spriteId].getHeight(), 0);
                    return;
                }

                case 28: {
                    // 4-frame looping sprite
                    int spriteId = tileLayer[row][col] - 1;
                    col2 = 8;
                    // Cycles through frames 0, 1, 2, 3 on every tick.
                    loader.drawRegion(g, objectImages[spriteId], screenX + col2, screenY, 33,
                             objectImages[spriteId].getWidth() / 4 * (animFrame % 4), 0,
                             objectImages[spriteId].getWidth() / 4, objectImages[spriteId].getHeight(), 0);
                    return;
                }

                case 31: {
                    // 2-frame animated sprite
                    int spriteId = tileLayer[row][col] - 1;
                    col2 = 8;
                    row2 = 8;
                    // Raised 8 px. Shows frame 0 for animFrame % 6 in 0..2 and frame 1 for 3..5.
                    loader.drawRegion(g, objectImages[spriteId], screenX + col2, screenY - row2, 33,
                             objectImages[spriteId].getWidth() / 2 * (animFrame % 6 < 3 ? 0 : 1), 0,
                             objectImages[spriteId].getWidth() / 2, objectImages[spriteId].getHeight(), 0);
                    return;
                }

                case 32: {
                    // 3-frame animated sprite
                    int spriteId = tileLayer[row][col] - 1;
                    col2 = 8;
                    // animFrame % 5 in 0..2 holds frame 0, then 3 and 4 show frames 1 and 2.
                    loader.drawRegion(g, objectImages[spriteId], screenX + col2, screenY, 33,
                             objectImages[spriteId].getWidth() / 3 * (animFrame % 5 < 3 ? 0 : animFrame % 5 - 2), 0,
                             objectImages[spriteId].getWidth() / 3, objectImages[spriteId].getHeight(), 0);
                    return;
                }

                case 33: {
                    // 4-frame animated sprite
                    int spriteId = tileLayer[row][col] - 1;
                    col2 = 8;
                    // animFrame % 8 in 0..4 holds frame 0, then 5, 6 and 7 show frames 1, 2 and 3.
                    loader.drawRegion(g, objectImages[spriteId], screenX + col2, screenY, 33,
                             objectImages[spriteId].getWidth() / 4 * (animFrame % 8 < 5 ? 0 : animFrame % 8 - 4), 0,
                             objectImages[spriteId].getWidth() / 4, objectImages[spriteId].getHeight(), 0);
                    return;
                }

                default:
                    // No object to draw
                    return;
            }

            // ---- Common path: draw the object sprite ----
            loader.drawImage(g, objectImages[srcCol], screenX + col2, screenY - row2, anchor);

            // ---- Extra animated sprite on objects 21 and 22 (styleA == 2) ----
            if (styleA == 2) {
                // Slot 42 comes from loadStage 1, which must have run. Its second frame shows when
                // animFrame % 5 is 4, and anchor 3 is Graphics HCENTER|VCENTER.
                switch (tileLayer[row][col]) {
                    case 21:
                        loader.drawRegion(g, objectImages[42],
                                 screenX + col2 - 4, screenY - row2 - 175, 3,
                                 objectImages[42].getWidth() / 2 * (animFrame % 5 < 4 ? 0 : 1), 0,
                                 objectImages[42].getWidth() / 2, objectImages[42].getHeight(), 0);
                        break;
                    case 22:
                        loader.drawRegion(g, objectImages[42],
                                 screenX + col2, screenY - row2 - 158, 3,
                                 objectImages[42].getWidth() / 2 * (animFrame % 5 < 4 ? 0 : 1), 0,
                                 objectImages[42].getWidth() / 2, objectImages[42].getHeight(), 0);
                        break;
                }
            }

        } else if (mode == 1) {
            // ---- Front parts: images 33 and up ----
            srcCol = 33;
            col2   = 16;

            // Front-part slots by type: 3 → 33, 16 → 34, 17 → 35, 7 → 36, 8 → 37, 19 → 38, 11 →
            // 39, 18 → 40, 20 → 41.
            switch (tileLayer[row][col]) {
                case 0: case 1: case 2: case 4: case 5: case 6:
                case 9: case 10: case 12: case 13: case 15:
                    return;

                case 3:
                    anchor = 33;
                    break;

                case 7:
                    srcCol += 3;
                    anchor = 33;
                    break;

                case 8:
                    srcCol += 4;
                    anchor = 33;
                    break;

                case 11:
                    srcCol += 6;
                    anchor = 33;
                    break;

                // col2 becomes 0 with BOTTOM|LEFT, so the part starts at the tile's left edge.
                // Parts anchored at 33 are instead centred on its right edge.
                case 16:
                    anchor = 36;
                    srcCol++;
                    col2  -= 16;
                    break;

                case 17:
                    anchor = 36;
                    srcCol += 2;
                    col2  -= 16;
                    break;

                case 18:
                    anchor = 36;
                    srcCol += 7;
                    col2  -= 16;
                    break;

                case 19:
                    anchor = 36;
                    srcCol += 5;
                    col2  -= 16;
                    break;

                case 20:
                    anchor = 33;
                    srcCol += 8;
                    break;

                default:
                    return;
            }

            loader.drawImage(g, objectImages[srcCol], screenX + col2, screenY, anchor);
        }
    }

    // -----------------------------------------------------------------------
    // Camera
    // -----------------------------------------------------------------------

    /** Move camera position and target straight to the player. */
    public final void resetCamera() {
        // Both arrays get the forced position, so the next scrollCamera call has no gap to ease
        // across.
        computeCameraTarget(cameraPos, true);
        computeCameraTarget(cameraTarget, true);
    }

    /**
     * Compute the camera position for the player into pos, clamped to the map.
     * With force set, the vertical position is always recomputed.
     */
    private void computeCameraTarget(int[] pos, boolean force) {
        // Facing 64 (the value KEY_RIGHT sets) puts the player cameraLeftOffset px from the
        // view's left edge, which leaves more room on the right. Facing 256 mirrors this. Any
        // other facing leaves pos[0] unchanged.
        if (actors.players[0].facing == 64) {
            pos[0] = actors.players[0].x - cameraLeftOffset;
        } else if (actors.players[0].facing == 256) {
            pos[0] = actors.players[0].x - cameraRightOffset;
        }
        // The upper clamp runs before the lower one, so on a map narrower than areaW the
        // negative bound is replaced by 0 and the camera sits at the left edge.
        if (pos[0] > mapPixelWidth - game.areaW) {
            pos[0] = mapPixelWidth - game.areaW;
        }
        if (pos[0] < 0) {
            pos[0] = 0;
        }
        // When the map is shorter than the screen, the bottom edge is placed half the spare height
        // below the map. For example, a 128 px map on a 208 px screen gives 128 + 104 - 64 = 168,
        // which leaves 40 px above and below.
        if (isReady) {
            // With force set both branches run, and the second one wins, so a forced position is
            // always y + cameraBottomOffset. Without force, pos[1] keeps its old value while the
            // player's y stays between cameraPos[1] - cameraTopOffset and cameraPos[1] -
            // cameraBottomOffset. The test reads cameraPos even when pos is cameraTarget.
            if (force || actors.players[0].y < cameraPos[1] - cameraTopOffset) {
                pos[1] = actors.players[0].y + cameraTopOffset;
            }
            if (force || actors.players[0].y > cameraPos[1] - cameraBottomOffset) {
                pos[1] = actors.players[0].y + cameraBottomOffset;
            }
            if (pos[1] > mapPixelHeight) {
                pos[1] = mapPixelHeight;
                return;
            }
            if (pos[1] < game.areaH) {
                pos[1] = game.areaH;
                return;
            }
        } else {
            // Map lower than the screen: centre it vertically
            pos[1] = mapPixelHeight + (game.hh / 2 - mapPixelHeight / 2);
        }
    }

    /** Adjust the camera target for a look or focus command. */
    public final void handleCameraInput(int key) {
        // Looking up or down is honoured only in outdoor view. Left and right always apply and
        // also turn the player.
        if (key == GameCanvas.KEY_UP && outdoorView) {
            cameraTarget[1] = actors.players[0].y;
            return;
        }
        if (key == GameCanvas.KEY_DOWN && outdoorView) {
            // Since the target y is the view's bottom edge, this shows about a screen of ground
            // below the player, less the sprite height plus 23 px.
            cameraTarget[1] = actors.players[0].y + game.areaH - (actors.spriteSizes[0][3] + 23);
            return;
        }
        if (key == GameCanvas.KEY_LEFT) {
            actors.players[0].facing = 256;
            // Places the actor's x at areaW - width/2 from the view's left edge, so most of
            // the view lies to the player's left.
            cameraTarget[0] = actors.players[0].x - game.areaW + actors.spriteSizes[0][2] / 2;
            return;
        }
        if (key == GameCanvas.KEY_RIGHT) {
            actors.players[0].facing = 64;
            cameraTarget[0] = actors.players[0].x - actors.spriteSizes[0][2] / 2;
            return;
        }
        if (key == GameCanvas.KEY_RIGHT_SOFT) {
            // State 0 saves the current target and jumps to the marker. State 2 restores the saved
            // target. Every other state ignores the key.
            if (game.skillState == 0) {
                // Save the current target and centre on the marker tile
                savedTarget[0] = cameraTarget[0];
                savedTarget[1] = cameraTarget[1];
                // The marker's column is placed at mid-width. Half the view height is added to y
                // because y is the bottom edge.
                cameraTarget[0] = markerTile[0] * 16 - game.areaW / 2;
                cameraTarget[1] = markerTile[1] * 16 + game.areaH / 2;
                return;
            }
            if (game.skillState == 2) {
                cameraTarget[0] = savedTarget[0];
                cameraTarget[1] = savedTarget[1];
            }
        }
    }

    /** Move the camera position towards its target in decreasing steps. */
    private void scrollCamera(int mode) {
        // While the player moves in mode 0, a per-frame movement of 4 px or more is first added to
        // the camera in the facing direction. This keeps fast movement from outrunning the easing
        // below.
        if (mode == 0 && actors.players[0].state != 0) {
            dragDistance = GameCanvas.abs(actors.players[0].x - actors.players[0].prevX);
            if (dragDistance >= 4) {
                if (actors.players[0].facing == 64) {
                    cameraPos[0] += dragDistance;
                } else {
                    cameraPos[0] -= dragDistance;
                }
            }
        }
        // Each call moves the camera by a step that shrinks with the distance. For example, a gap
        // of 200 goes 136, 72, 40, 24, 16, 8, then snaps, so it takes seven calls. A gap of 8 or
        // less snaps at once.
        cameraDelta = cameraPos[0] - cameraTarget[0];
        if (GameCanvas.abs(cameraDelta) > 128) {
            cameraPos[0] += 64 * (cameraDelta > 0 ? -1 : 1);
        } else if (GameCanvas.abs(cameraDelta) > 64) {
            cameraPos[0] += 32 * (cameraDelta > 0 ? -1 : 1);
        } else if (GameCanvas.abs(cameraDelta) > 32) {
            cameraPos[0] += 16 * (cameraDelta > 0 ? -1 : 1);
        } else if (GameCanvas.abs(cameraDelta) > 8) {
            cameraPos[0] += 8 * (cameraDelta > 0 ? -1 : 1);
        } else if (GameCanvas.abs(cameraDelta) >= 0 && Math.abs(cameraDelta) <= 8) {
            cameraPos[0] = cameraTarget[0];
        }
        if (cameraPos[0] < 0) {
            cameraPos[0] = 0;
        } else if (cameraPos[0] > mapPixelWidth - game.areaW) {
            cameraPos[0] = mapPixelWidth - game.areaW;
        }
        // Vertical easing applies only outside mode 0 in outdoor view. Otherwise the y position
        // jumps straight to its target.
        if (mode != 0 && outdoorView) {
            cameraDelta = cameraPos[1] - cameraTarget[1];
            if (GameCanvas.abs(cameraDelta) > 128) {
                cameraPos[1] += 64 * (cameraDelta > 0 ? -1 : 1);
            } else if (GameCanvas.abs(cameraDelta) > 64) {
                cameraPos[1] += 32 * (cameraDelta > 0 ? -1 : 1);
            } else if (GameCanvas.abs(cameraDelta) > 32) {
                cameraPos[1] += 16 * (cameraDelta > 0 ? -1 : 1);
            } else if (GameCanvas.abs(cameraDelta) > 8) {
                cameraPos[1] += 8 * (cameraDelta > 0 ? -1 : 1);
            } else if (GameCanvas.abs(cameraDelta) >= 0 && Math.abs(cameraDelta) <= 8) {
                cameraPos[1] = cameraTarget[1];
            }
            if (cameraPos[1] < game.areaH) {
                cameraPos[1] = game.areaH;
            } else if (cameraPos[1] > mapPixelHeight) {
                cameraPos[1] = mapPixelHeight;
            }
        } else {
            cameraPos[1] = cameraTarget[1];
        }
        // skillState 3 returns to 0 only once both axes exactly equal the target.
        if (game.skillState == 3 && cameraPos[0] == cameraTarget[0] && cameraPos[1] == cameraTarget[1]) {
            game.skillState = 0;
        }
    }

    public final void updateCamera(int mode) {
        if (mode == 0) {
            // Only mode 0 follows the player. In other modes the target set by handleCameraInput
            // stays in place and is eased towards.
            computeCameraTarget(cameraTarget, false);
        }
        scrollCamera(mode);
    }

    /**
     * Scan the visible tiles from the bottom up for the first row that contains an
     * empty base tile and return its screen Y plus 16 (16 if there is none).
     */
    private int getClipH(int camX, int camY) {
        int height = game.hh;
        // screenY starts at the bottom edge of the lowest visible row. For example, camY 100 gives
        // row 6 (pixels 96..111) with its bottom at p4 + 12, and camY 96 gives row 5 with
        // its bottom at p4.
        int screenY = game.p4 + (camY % 16 > 0 ? 16 - camY % 16 : 0);
        int row = pixelToTileY(camY + (camY % 16 == 0 ? -16 : 0));
        while (screenY > game.p2) {
            int screenX = game.p1 - (camX % 16 > 0 ? camX % 16 : 0);
            int col = pixelToTileX(camX);
            while (screenX < game.p3) {
                if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth && baseLayer[row][col] == 0) {
                    height = screenY;
                    break;
                }
                screenX += 16;
                col++;
            }
            if (height != game.hh) {
                break;
            }
            screenY -= 16;
            row--;
        }
        // If no visible cell has base tile 0, the height is 0 and the method returns 16.
        if (height == game.hh) {
            height = 0;
        }
        return height + 16;
    }

    // -----------------------------------------------------------------------
    // Map-layer rendering
    // -----------------------------------------------------------------------

    /**
     * Render the visible part of the map for camera position (camX, camY).
     * pass == 0 : both base tile passes, hints and the object layer
     * pass == 1 : front parts of the object layer
     */
    private void drawMapLayers(Graphics g, int camX, int camY, int pass, int animFrame) {
        if (pass == 0) {
            // The base tiles are drawn twice, so parts drawn in pass 1 lie over every pass-0 tile.
            // Rows go bottom-up, so higher rows cover lower ones.
            for (loopIndex = 0; loopIndex < 2; loopIndex++) {
                int screenY = game.p4 + (camY % 16 > 0 ? 16 - camY % 16 : 0);
                int row = pixelToTileY(camY + (camY % 16 == 0 ? -16 : 0));
                while (screenY > game.p2) {
                    int screenX = game.p1 - (camX % 16 > 0 ? camX % 16 : 0);
                    int col = pixelToTileX(camX);
                    while (screenX < game.p3) {
                        if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
                            if (getBaseTile(row, col) > 0) {
                                drawObject(g, row, col, screenX, screenY, loopIndex, animFrame);
                            }
                            if (game.MenuPage == 6) {
                                // Marker and hints belong to row + 1 but are drawn while visiting
                                // row, at that row's bottom edge. The row < mapHeight - 1 guard
                                // keeps row + 1 inside the array.
                                if (actors.showMarker && row < mapHeight - 1 && row + 1 == markerTile[1] && col == markerTile[0] && loopIndex == 1
                                        && objectLayer[row + 1][col] <= 0) {
                                    drawShadow(g, screenX, screenY + 16, animFrame);
                                }
                                // Step hints show only while the player's state is 2 or 4. The
                                // count argument is the number drawn above the tile.
                                if (actors.players[0].state == 2 || actors.players[0].state == 4) {
                                    if (loopIndex == 1 && actors.players[0].facing == 64 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 8
                                            || actors.players[0].facing == 256 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 9) {
                                        drawStepHint(g, screenX, screenY + 16, animFrame, 5);
                                    }
                                    if (loopIndex == 1 && row < mapHeight - 1 && (collisionLayer[row + 1][col] == 16 || collisionLayer[row + 1][col] == 17)) {
                                        drawStepHint(g, screenX, screenY + 16, animFrame, 2);
                                    }
                                    if (loopIndex == 1 && actors.players[0].facing == 64 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 10
                                            || actors.players[0].facing == 256 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 13) {
                                        drawStepHint(g, screenX, screenY + 16, animFrame, 2);
                                    }
                                    if (loopIndex == 1 && actors.players[0].facing == 64 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 11
                                            || actors.players[0].facing == 256 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 14) {
                                        drawStepHint(g, screenX, screenY + 16, animFrame, 5);
                                    }
                                    if (loopIndex == 1 && actors.players[0].facing == 64 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 12
                                            || actors.players[0].facing == 256 && row < mapHeight - 1 && collisionLayer[row + 1][col] == 15) {
                                        drawStepHint(g, screenX, screenY + 16, animFrame, 8);
                                    }
                                }
                            }
                        }
                        screenX += 16;
                        col++;
                    }
                    screenY -= 16;
                    row--;
                }
            }

            // Object layer, extended below and to the right for tall and wide sprites
            int screenY = game.p4 + 160 + (camY % 16 > 0 ? 16 - camY % 16 : 0);
            // The scan starts 160 px (10 rows) below the view and runs 32 px past the right edge.
            // Sprites anchored at a tile's bottom, or at its right edge, reach up and left into
            // view from tiles that are themselves off-screen.
            int row = pixelToTileY(camY + 160 + (camY % 16 == 0 ? -16 : 0));
            while (screenY > game.p2) {
                int screenX = game.p1 - (camX % 16 > 0 ? camX % 16 : 0);
                int col = pixelToTileX(camX);
                while (screenX < game.p3 + 32) {
                    if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth) {
                        if (!smoothScroll && objectLayer[row][col] > -1) {
                            drawTileLayer(g, row, col, screenX, screenY, 0, animFrame, objectLayer);
                        } else if (smoothScroll && overlayLayer[row][col] > -1) {
                            drawTileLayer(g, row, col, screenX, screenY, 0, animFrame, overlayLayer);
                        }
                    }
                    screenX += 16;
                    col++;
                }
                screenY -= 16;
                row--;
            }

        } else if (pass == 1) {
            // The front parts need only 80 px (5 rows) below the view.
            int screenY = game.p4 + 80 + (camY % 16 > 0 ? 16 - camY % 16 : 0);
            int row = pixelToTileY(camY + 80 + (camY % 16 == 0 ? -16 : 0));
            while (screenY > game.p2) {
                int screenX = game.p1 - (camX % 16 > 0 ? camX % 16 : 0);
                int col = pixelToTileX(camX);
                while (screenX < game.p3 + 32) {
                    // Front parts always come from objectLayer, even when smoothScroll is set.
                    if (row >= 0 && row < mapHeight && col >= 0 && col < mapWidth && objectLayer[row][col] > -1) {
                        drawTileLayer(g, row, col, screenX, screenY, 1, animFrame, objectLayer);
                    }
                    screenX += 16;
                    col++;
                }
                screenY -= 16;
                row--;
            }
        }
    }

    /** Draw the number count and an animated arrow icon above the tile at (x, y). */
    private void drawStepHint(Graphics g, int x, int y, int animFrame, int count) {
        // The number sits 35 px above y, centred on the tile. The first arrow uses the first third
        // of images[17] and moves between -1 and +4 px.
        loader.drawText(g, new StringBuffer().append("").append(count).toString().getBytes(), x + 8, y - 32 - 3, 17, 1);
        loader.drawRegion(g, actors.images[17], x + 8, y - 16 + (animFrame % 4 < 2 ? -1 : 4), 33, 0, 0,
                 actors.images[17].getWidth() / 3, actors.images[17].getHeight(), 0);
        // Uses the middle third when animFrame % 4 is 2 or 3, and the last third otherwise.
        loader.drawRegion(g, actors.images[17], x + 8, y - 8, 3,
                 actors.images[17].getWidth() / 3 + (animFrame % 4 >= 2 ? 0 : actors.images[17].getWidth() / 3), 0,
                 actors.images[17].getWidth() / 3, actors.images[17].getHeight(), 0);
    }

    // -----------------------------------------------------------------------
    // Marker rendering
    // -----------------------------------------------------------------------

    /**
     * Draw the marker icon and its animated decorations at pixel (x, y).
     */
    private void drawShadow(Graphics g, int x, int y, int animState) {
        int i;

        // animState % 5 selects the row, so animState must not be negative. Frame 0 draws no
        // sprites, and frames 1 to 4 draw 1, 2, 2 and 1 at the listed heights.
        for (i = 0; i < decorCounts[animState % 5]; i++) {
            loader.drawRegion(g, game._small,
                     x + 8,
                     y - decorOffsets[animState % 5][i],
                     33,
                     0, 0, 12, 7, 0);
        }

        // Centred on the tile whose bottom edge is y.
        loader.drawImage(g, actors.images[1],
                 x + 8,
                 y - 8,
                 3);
    }

    // -----------------------------------------------------------------------
    // Entry point
    // pass == 0 : background, base tiles and objects
    // pass == 1 : front parts of objects
    // -----------------------------------------------------------------------
    public final void render(Graphics pictureBuffer, int pass, int animTick) {
        // Any exception, including a null layer before a map is loaded, ends the frame silently,
        // leaving whatever was already drawn.
        try {
            if (pass == 0) {
                // Outdoors, the background is filled only down to the height getClipH finds.
                // Indoors, the whole screen is filled with colour 0.
                if (outdoorView) {
                    game.fillBackground(pictureBuffer, game.p1, game.p2, game.ww,
                               getClipH(cameraPos[0], cameraPos[1]));
                } else {
                    loader.fillScreen(pictureBuffer, 0);
                }
                drawMapLayers(pictureBuffer, cameraPos[0], cameraPos[1], pass, animTick);

            } else if (pass == 1) {
                drawMapLayers(pictureBuffer, cameraPos[0], cameraPos[1], pass, animTick);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    // -----------------------------------------------------------------------
    // Map loading
    // -----------------------------------------------------------------------

    /**
     * Load map `mapIndex` (either "Map60/pxm_{NNNN}.pxm" or an entry of a "pxm_" pack,
     * as listed in "Map60/pxm.txt") with its mob and event overlays.
     *
     * mobIndex      : 0 = no mob overlay; otherwise row of "Map60/mob.txt"
     * eventIndex    : row of "Map60/mev.txt"
     * targetTile    : event value that identifies the entry/spawn point
     * smoothScroll  : true to keep objects in the overlay layer
     *
     * Returns true on success, false on failure.
     */
    public final boolean loadMap(int mapIndex, int mobIndex, int eventIndex,
                                 int targetTile, boolean smoothScroll) {
        // Layers are cleared first, so a failed load leaves them null rather than holding the
        // previous map.
        unloadMap();

        try {
            int i;                  // pack index of the map
            int label = 0;          // read offset in the loaded data
            String mapId = null;    // zero-padded map number string

            byte[] mapData    = null;
            byte[] mobData    = null;
            byte[] eventData  = null;

            // ---- Step 1: load the map data ----
            game.data.openTable("Map60/pxm.txt", 0);
            game.data.loadTable(mapIndex, 0);
            // Column 0 of the pxm.txt row is 0 for a standalone file. Otherwise it is the pack
            // number, and column 1 is the 1-based entry inside that pack.
            if ((i = loader.table[0][0]) == 0) {
                // Zero-pad the map number to 4 digits
                if (mapIndex < 10) {
                    // Pads to four digits, for example 7 becomes "0007" and 123 becomes "0123".
                    // Numbers of 1000 or more are used as they are.
                    mapId = new StringBuffer().append("000").append(mapIndex).toString();
                } else if (mapIndex < 100) {
                    mapId = new StringBuffer().append("00").append(mapIndex).toString();
                } else if (mapIndex < 1000) {
                    mapId = new StringBuffer().append("0").append(mapIndex).toString();
                } else {
                    mapId = new StringBuffer().append("").append(mapIndex).toString();
                }
                mapData = game.data.readFile(new StringBuffer().append("Map60/pxm_").append(mapId).append(".pxm").toString());
            } else {
                game.loadMap(new StringBuffer().append("pxm_").append(i).toString());
                mapData = loader.readEntry(loader.table[0][1] - 1);
                loader.closePack();
            }

            // Header: width and height in tiles, little-endian
            this.mapWidth  = ((mapData[3] & 0xFF) << 24)
                        | ((mapData[2] & 0xFF) << 16)
                        | ((mapData[1] & 0xFF) << 8)
                        |  (mapData[0] & 0xFF);
            // Header bytes 0..3 hold the width and 4..7 hold the height, least significant byte
            // first. For example, 0x28 0x00 0x00 0x00 is 40 tiles.
            mapPixelWidth = this.mapWidth * 16;
            this.mapHeight  = ((mapData[7] & 0xFF) << 24)
                        | ((mapData[6] & 0xFF) << 16)
                        | ((mapData[5] & 0xFF) << 8)
                        |  (mapData[4] & 0xFF);

            // Vertical scrolling only when the map is at least a screen high
            if (mapHeight < game.hh / 16) {
                // For example, a 208 px screen allows 13 rows, so a 12-row map does not scroll and
                // is centred instead.
                isReady = false;
            } else {
                isReady = true;
            }
            mapPixelHeight = this.mapHeight * 16;

            // ---- Step 2: allocate tile layers ----
            baseLayer      = new byte[mapHeight][mapWidth];
            collisionLayer = new byte[mapHeight][mapWidth];
            eventLayer     = new byte[mapHeight][mapWidth];
            objectLayer    = new byte[mapHeight][mapWidth];

            this.smoothScroll = smoothScroll;
            // The overlay is rebuilt only when smoothScroll is set and the mob row differs from
            // the last one built, or clearOverlay released it. Reloading with the same mobIndex
            // keeps the existing overlay contents.
            if (overlayLayer == null) {
                lastMobMapCheck = -1;
            }
            if (this.smoothScroll && lastMobMapCheck != mobIndex) {
                overlayLayer = null;
                overlayLayer = new byte[mapHeight][mapWidth];
            }

            // Base layer starts at byte 8, collision layer follows it
            for (loopIndex = 0; loopIndex < mapHeight; loopIndex++) {
                // The layout is an 8-byte header, then width*height base bytes, then width*height
                // collision bytes. For a 40×15 map, base data spans bytes 8..607 and collision
                // data spans 608..1207.
                int rowOffset = 8 + loopIndex * this.mapWidth;
                for (innerIndex = 0; innerIndex < this.mapWidth; innerIndex++) {
                    if (this.smoothScroll && lastMobMapCheck != mobIndex) {
                        overlayLayer[loopIndex][innerIndex] = -1;
                    }
                    // -1 marks an empty object cell. Event cells start at 0.
                    objectLayer[loopIndex][innerIndex] = -1;
                    // Values are stored as signed bytes. getBaseTile masks them back to 0..255,
                    // but collisionLayer reads them raw.
                    baseLayer[loopIndex][innerIndex] = (byte) (mapData[rowOffset + innerIndex] & 0xFF);
                    collisionLayer[loopIndex][innerIndex] = (byte) (mapData[rowOffset + mapWidth * mapHeight + innerIndex] & 0xFF);
                    eventLayer[loopIndex][innerIndex] = 0;
                }
            }

            // ---- Step 3: load mob overlay (optional) ----
            if (mobIndex != 0) {
                game.data.openTable("Map60/mob.txt", 0);
                game.data.loadTable(mobIndex, 0);
                game.loadMap("mob");
                // Table entries are 1-based, while readEntry takes a 0-based index.
                mobData = loader.readEntry(loader.table[0][0] - 1);
                loader.closePack();
            }

            label = 0;
            if (mobData != null) {
                // A record is a type byte, a count byte, then count (col, row) pairs. The loop
                // stops only when label equals the length exactly. A zero-length entry throws on
                // its first read, and the load then fails.
                do {
                    byte mobType = mobData[label++];
                    // Remap mob types when in map-theme 1
                    if (mapTheme == 1) {
                        // The remap runs before placement, so the collision shapes below follow
                        // the remapped type.
                        switch (mobType) {
                            case 34: mobType = 1;  break;
                            case 35: mobType = 4;  break;
                            case 36: mobType = 8;  break;
                            case 37: mobType = 9;  break;
                            case 38: mobType = 11; break;
                        }
                    }
                    int count = mobData[label++] & 0xFF;
                    for (loopIndex = 0; loopIndex < count; loopIndex++) {
                        // Pairs are stored as column first, then row.
                        int row = mobData[label + 1] & 0xFF;
                        int col = mobData[label]     & 0xFF;
                        objectLayer[row][col] = mobType;
                        if (this.smoothScroll && lastMobMapCheck != mobIndex) {
                            overlayLayer[row][col] = mobType;
                        }
                        label += 2;

                        // Set collision tiles covered by the object
                        switch (mobType) {
                            // These shapes write to rows above (down to row - 8) and to col - 1
                            // without bounds checks. A mob placed too near the top or left edge
                            // throws, and the whole load returns false. Types not listed here add
                            // no collision.
                            case 0: case 1: case 2: case 3:
                                collisionLayer[row][col] = 6;
                                collisionLayer[row - 1][col] = 3;
                                break;
                            case 4: case 5: case 6: case 7: case 8:
                                collisionLayer[row][col] = 6;
                                collisionLayer[row - 1][col] = 6;
                                collisionLayer[row - 2][col] = 3;
                                break;
                            // Each column is solid from one side only. 5 and 2 in col - 1 match
                            // classes 3 and 2 for wallSide 64, while 7 and 4 in col match them for
                            // any other side.
                            case 9: case 10:
                                collisionLayer[row][col] = 7;
                                collisionLayer[row][col - 1] = 5;
                                collisionLayer[row - 1][col] = 7;
                                collisionLayer[row - 1][col - 1] = 5;
                                collisionLayer[row - 2][col] = 4;
                                collisionLayer[row - 2][col - 1] = 2;
                                break;
                            case 11: case 12:
                                collisionLayer[row][col] = 6;
                                collisionLayer[row - 1][col] = 6;
                                collisionLayer[row - 2][col] = 6;
                                collisionLayer[row - 3][col] = 3;
                                break;
                            // 20 and 24 in col match classes 4 and 3 for wallSide 64. 19 and 23 in
                            // col - 1 match them for other sides.
                            case 16: case 17:
                                collisionLayer[row][col] = 24;
                                collisionLayer[row - 1][col] = 20;
                                collisionLayer[row][col - 1] = 23;
                                collisionLayer[row - 1][col - 1] = 19;
                                break;
                            case 18: case 19:
                                collisionLayer[row][col] = 24;
                                collisionLayer[row - 1][col] = 22;
                                collisionLayer[row - 2][col] = 22;
                                collisionLayer[row - 3][col] = 20;
                                collisionLayer[row][col - 1] = 23;
                                collisionLayer[row - 1][col - 1] = 21;
                                collisionLayer[row - 2][col - 1] = 21;
                                collisionLayer[row - 3][col - 1] = 19;
                                break;
                            case 20:
                                collisionLayer[row][col] = 6;
                                collisionLayer[row - 1][col] = 6;
                                collisionLayer[row - 2][col] = 6;
                                collisionLayer[row - 3][col] = 6;
                                break;
                            // Rows row to row - 3 are left as they are. 25 in col - 1 and 26 in
                            // col both match class 0, and they match class 7 for wallSide 64 and
                            // for other sides respectively.
                            case 21:
                                collisionLayer[row - 4][col] = 26;
                                collisionLayer[row - 5][col] = 26;
                                collisionLayer[row - 6][col] = 26;
                                collisionLayer[row - 7][col] = 26;
                                collisionLayer[row - 8][col] = 26;
                                collisionLayer[row - 4][col - 1] = 25;
                                collisionLayer[row - 5][col - 1] = 25;
                                collisionLayer[row - 6][col - 1] = 25;
                                collisionLayer[row - 7][col - 1] = 25;
                                collisionLayer[row - 8][col - 1] = 25;
                                break;
                            case 22:
                                collisionLayer[row - 4][col] = 26;
                                collisionLayer[row - 5][col] = 26;
                                collisionLayer[row - 6][col] = 26;
                                collisionLayer[row - 7][col] = 26;
                                collisionLayer[row - 4][col - 1] = 25;
                                collisionLayer[row - 5][col - 1] = 25;
                                collisionLayer[row - 6][col - 1] = 25;
                                collisionLayer[row - 7][col - 1] = 25;
                                break;
                        }
                    }
                } while (label != mobData.length);
            }

            // This is updated only after the overlay is filled, so the check above compares
            // against the previous build.
            if (this.smoothScroll && lastMobMapCheck != mobIndex) {
                lastMobMapCheck = mobIndex;
            }

            // ---- Step 4: load event overlay ----
            game.data.openTable("Map60/mev.txt", 0);
            game.data.loadTable(eventIndex, 0);
            game.loadMap("mev");
            eventData = loader.readEntry(loader.table[0][0] - 1);
            loader.closePack();

            label = 0;
            if (eventData != null) {
                do {
                    // Event records have the same type, count and (col, row) pair layout as mob
                    // records.
                    byte eventType = eventData[label++];
                    int count = eventData[label++] & 0xFF;
                    for (loopIndex = 0; loopIndex < count; loopIndex++) {
                        int tileX = eventData[label]     & 0xFF;   // column (x)
                        int tileY = eventData[label + 1] & 0xFF;   // row    (y)
                        eventLayer[tileY][tileX] = eventType;

                        // Record the entry position if this event matches
                        if (eventType == targetTile) {
                            startX = eventData[label] & 0xFF;
                            startY = eventData[label + 1] & 0xFF;
                            // Event types 16 and up place the start one row lower. If several
                            // cells match, the last one read wins.
                            if (targetTile >= 16) {
                                startY++;
                            }
                        }

                        label += 2;
                    }
                } while (label != eventData.length);
            }

        } catch (Exception e) {
            // On error, release the layers and report failure
            unloadMap();
            // Any exception, such as a bad index or missing data, ends the load here. Header
            // fields and isReady set before the failure keep their new values.
            return false;
        }

        System.gc();
        return true;
    }

    // -----------------------------------------------------------------------
    // Map unloading
    // -----------------------------------------------------------------------

    /** Release the map layers. */
    public final void unloadMap() {
        // overlayLayer is left alone here. Only clearOverlay releases it.
        objectLayer    = null;
        eventLayer     = null;
        collisionLayer = null;
        baseLayer      = null;
        System.gc();
    }

    /** Release the overlay object layer. */
    public final void clearOverlay() {
        this.overlayLayer = null;
        System.gc();
    }

    /**
     * Return the base tile (unsigned byte) at (row, col).
     */
    public final int getBaseTile(int row, int col) {
        // Masked to 0..255, so base tiles above 127 do not turn negative.
        return (baseLayer[row][col] & 0xFF);
    }
}

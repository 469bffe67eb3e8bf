import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap - Isometric tile map system
 * Handles map rendering, scrolling, and tile management
 */
public final class TileMap {
    
    // Constants
    private static final int TILE_WIDTH = 20;
    private static final int TILE_HEIGHT = 10;
    
    // Display state
    public static int viewHeight = 0;
    public static int tileCountX;
    public static int tileCountY;
    
    // Map data
    public static short[][] mapTiles;
    /**
     * Per tile id: [0] and [1] are height values chosen by variant, and [2] and [3] are pixel
     * offsets taken off the drawn position. [4] is 1 for tiles drawn in drawTiles and 0 for tiles
     * drawn in drawTileRange.
     */
    private static short[][] mapTileProperties;
    public static short level = 0;
    
    // Scroll position
    public static int scrollX;
    public static int scrollY;
    public static byte mode;
    
    // Horizontal map offset
    private static int offsetX;
    
    // Tile images
    public static Image[] tileImages;
    
    public static String resourcePath;
    
    // Sprite management
    private GameObj[] sprites = new GameObj[50];
    private static TileMap instance = null;
    
    // Render modes
    private static final int[] RENDER_MODES = {0, 1, 16, 4};
    
    // Tile occupancy tracking
    public static int[][] occupied = new int[15][2];
    public static int[][] slotTable = new int[8][3];

    public static void clearOccupied() {
        // Slots use -1 as free. Until this runs, the static array holds zeros, which read as a
        // taken slot at (0, 0).
        occupied = null;
        occupied = new int[15][2];
        for (int i = 0; i < occupied.length; i++) {
            occupied[i][0] = -1;
            occupied[i][1] = -1;
        }
    }
    
    /**
     * Only the first slot matching the cell is freed.
     */
    private static void releaseSlot(int x, int y) {
        for (int i = 0; i < occupied.length; i++) {
            if (occupied[i][0] == x && occupied[i][1] == y) {
                occupied[i][0] = -1;
                occupied[i][1] = -1;
                break;
            }
        }
    }

    // Camera/UI panning state
    private static int panX = 0;
    private static int panY = 0;
    private static int targetX = 0;
    private static int targetY = 0;

    
    // Markers (for world map UI)
    public static short markerCount = 0;
    public static short[][] markers = null;
    public static short[][] markerLinks = null;
    public static String[] str = null;
    public static short[][] obstacles = null;
    
    // Selection state
    public static int selectedIndex = 0;
    private static byte pulseSize = 15;
    /**
     * This starts at -1, which markers cannot index, so it must be set to a valid marker before
     * drawScreen or moveSelection runs. drawScreen re-centres on it every frame so the pan keeps
     * easing toward it.
     */
    public static int currentMarker = -1;
    private static byte pulseTimer = 0;
    
    // Camera panning history for world map
    private static int[][] panHistory = new int[4][2];


    /**
     * Private constructor for singleton
     */
    private TileMap() {
        // Calculate visible area height
        viewHeight = GameScreen2.screenHeight - 20 - 40 - 25;
    }
    
    /**
     * Get singleton instance
     */
    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }
    
    /**
     * Main render method
     */
    public final void paint(Graphics g) {
        // Draw solid tiles with sorting
        drawTiles(g, scrollX, scrollY, GameScreen2.screenWidth, viewHeight);
        
        // Draw selection indicator if target is selected
        if (EntityManager.target != null) {
            EntityManager.target.drawSelector(g, 0, 20);
        }
        
        // Calculate visible tile range for sprite rendering
        int leftTileX = (scrollY + (scrollX - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT;
        int rightTileX = (scrollY + viewHeight + (scrollX + GameScreen2.screenWidth - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT + 1;
        int topTileY = (scrollY - (scrollX + GameScreen2.screenWidth - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT;
        int bottomTileY = (scrollY + viewHeight - (scrollX - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT + 1;
        
        // Clamp to map bounds
        if (leftTileX < 0) leftTileX = 0;
        if (topTileY < 0) topTileY = 0;
        if (rightTileX > tileCountX) rightTileX = tileCountX;
        if (bottomTileY > tileCountY) bottomTileY = tileCountY;
        
        // Draw tiles and sprites in range
        drawTileRange(g, leftTileX, topTileY, rightTileX + 0, bottomTileY + 0);
        
        // Draw target health bar
        GameScreen.drawTargetHealthBar(g, 0, 20);
    }
    
    /**
     * Convert screen position to tile coordinate (difference axis)
     */
    public static int screenToTileX(int screenX, int screenY) {
        // offsetX is taken off the second argument, so that argument is the horizontal coordinate
        // and the first is the vertical one. The result matches the second map index as computed
        // in paint. Division truncates toward zero, so -5 gives 0, not -1.
        return (screenX - (screenY - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT;
    }
    
    /**
     * Convert screen position to tile coordinate (sum axis)
     */
    public static int screenToTileY(int screenX, int screenY) {
        // Same argument order as above; this result matches the first map index, like leftTileX in
        // paint.
        return (screenX + (screenY - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT;
    }
    
    /**
     * Draw tiles with proper isometric sorting
     */
    private void drawTiles(Graphics g, int scrollX, int scrollY, int width, int height) {
        // Calculate visible tile range
        int tileRangeX = (scrollY + (scrollX - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT;
        int tileRangeY = (scrollY - (scrollX - offsetX) * TILE_HEIGHT / TILE_WIDTH) / TILE_HEIGHT;
        
        // Add padding
        tileRangeX--;
        tileRangeY--;
        
        int baseX = (TILE_WIDTH * (tileRangeX - tileRangeY) >> 1) + offsetX - scrollX;
        int baseY = (TILE_HEIGHT * (tileRangeX + tileRangeY) >> 1) + TILE_HEIGHT - scrollY + 20;
        
        int rowCount = height / TILE_HEIGHT + 2;
        int columnCount = width / TILE_WIDTH + 2;
        
        for (int row = -1; row < rowCount; row++) {
            for (int col = -1; col < columnCount; col++) {
                // Each screen row holds two staggered tiles per column. Layer 1 is the neighbour
                // half a tile right and up. It is drawn first so the layer 0 tile, lower on
                // screen, overlaps it.
                for (int layer = 1; layer >= 0; layer--) {
                    int tileX = tileRangeX + col;
                    int tileY = tileRangeY - col - layer;
                    
                    // Bounds check
                    if (tileX < 0 || tileX >= tileCountX || 
                        tileY < 0 || tileY >= tileCountY) {
                        continue;
                    }
                    
                    // Extract tile data
                    int tileId = mapTiles[tileX][tileY] & 0x7FF;
                    int tileVariant = (mapTiles[tileX][tileY] >> 12) & 0xF;
                    
                    // Calculate screen position
                    int screenX = baseX + col * TILE_WIDTH - mapTileProperties[tileId][2] + layer * (TILE_WIDTH / 2);
                    int screenY = baseY - mapTileProperties[tileId][3] - layer * (TILE_HEIGHT / 2);
                    
                    // Draw if solid tile
                    if (tileId != 0 && mapTileProperties[tileId][4] == 1) {
                        drawTile(g, tileId, screenX, screenY, tileVariant);
                    }
                }
            }
            
            // One screen row down adds 1 to both tile indices, which is TILE_HEIGHT pixels: (x +
            // y) grows by 2, times TILE_HEIGHT / 2.
            baseY += TILE_HEIGHT;
            tileRangeX++;
            tileRangeY++;
        }
    }
    
    /**
     * Convert tile coordinates to screen X
     */
    public static int tileToScreenX(int tileX, int tileY) {
        // Shift binds looser than subtraction, so the index difference is halved and floored
        // before scaling: tileX - tileY = 3 gives 20 * 1 = 20. No scroll is applied.
        return TILE_WIDTH * (tileX - tileY >> 1) + offsetX;
    }
    
    /**
     * Convert tile coordinates to screen Y
     */
    public static int tileToScreenY(int tileX, int tileY) {
        // This also halves (tileX + tileY) before scaling, and the 5 is half of TILE_HEIGHT.
        // offsetX is not added here.
        return TILE_HEIGHT * (tileX + tileY >> 1) + 5;
    }
    
    /**
     * Set current level and load map data
     */
    public final void setLevel(short levelId) {
        try {
            level = levelId;
            
            // Load tile properties if not loaded
            if (mapTileProperties == null) {
                String propFile = "/r0.dat";
                loadTileProps(propFile);
            }
            
            // Load map data
            byte[] mapData = ResourceLoader.loadBytes(MapManager.mapBytes);
            loadMapData(mapData);
            
            // Set offset for center alignment
            offsetX = (TILE_WIDTH * (tileCountY >> 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Center the map on a position
     */
    public static void centerOn(int x, int y) {
        scrollX = x - (GameScreen2.screenWidth >> 1);
        scrollY = y - (viewHeight >> 1) - (TILE_HEIGHT);
    }
    
    /**
     * Load map data from byte array
     */
    private static boolean loadMapData(byte[] mapData) {
        try {
            tileImages = null;
            System.gc();
            // Images are indexed by tile id - 1 and sized by the property table. The properties
            // must therefore be loaded first, and every id in the map must be below their row
            // count. The old images are dropped and a collection is requested before the new array
            // is allocated.
            tileImages = new Image[mapTileProperties.length];
            
            ByteArrayInputStream bais = new ByteArrayInputStream(mapData);
            DataInputStream dis = new DataInputStream(bais);
            
            // Skip header fields
            dis.readUTF();
            dis.readByte();
            
            // Read dimensions
            tileCountX = dis.readInt();
            tileCountY = dis.readInt();
            dis.readInt();
            dis.readInt();
            
            // Initialize map array
            mapTiles = new short[tileCountX][tileCountY];
            
            // Load tiles
            for (int x = 0; x < tileCountX; x++) {
                for (int y = 0; y < tileCountY; y++) {
                    mapTiles[x][y] = dis.readShort();
                    int tileId = mapTiles[x][y] & 0x7FF;
                    
                    // Load tile image if not already loaded
                    if (tileId > 0 && (tileImages[tileId - 1] == null)) {
                        String imagePath = "/qqmap/f-" + tileId + ".png";
                        tileImages[tileId - 1] = ResourceLoader.loadImage(imagePath);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    
    /**
     * Load tile properties file
     */
    private void loadTileProps(String path) {
        try {
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            
            // Read dimensions
            int minTileId = dis.readInt();
            int maxTileId = dis.readInt();
            
            // Initialize properties array
            mapTileProperties = new short[minTileId][maxTileId];
            
            // Read properties
            for (int id = 0; id < minTileId; id++) {
                for (int prop = 0; prop < maxTileId; prop++) {
                    mapTileProperties[id][prop] = (short) dis.readInt();
                }
            }
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Draw a range of tiles with sprites
     */
    private void drawTileRange(Graphics g, int leftTileX, int topTileY, int rightTileX, int bottomTileY) {
        // Clamp to map bounds
        if (leftTileX < 0) leftTileX = 0;
        if (topTileY < 0) topTileY = 0;
        if (rightTileX > tileCountX) rightTileX = tileCountX;
        if (bottomTileY > tileCountY) bottomTileY = tileCountY;
        
        for (int tileX = leftTileX; tileX < rightTileX; tileX++) {
            for (int tileY = topTileY; tileY < bottomTileY; tileY++) {
                // Extract tile data
                int tileId = mapTiles[tileX][tileY] & 0x7FF;
                int tileVariant = (mapTiles[tileX][tileY] >> 12) & 0xF;
                // Sprites are only looked up on cells with bit 11 set, and flagTile only ever ORs
                // that bit in.
                int actorData = (mapTiles[tileX][tileY] >> 11) & 1;
                
                // Draw sprites at this tile position
                if (actorData != 0) {
                    int spriteCount = sprites.length;
                    
                    for (int i = 0; i < spriteCount; i++) {
                        GameObj sprite = null;
                        // A sprite is drawn on its target cell before that cell's tile, so a
                        // non-solid tile covers it. It is only drawn while 0 < y - scrollY <
                        // viewHeight + TILE_HEIGHT.
                        if ((sprite = sprites[i]) != null && 
                            tileX == sprite.tileY && 
                            tileY == sprite.tileX &&
                            sprite.y - scrollY + 20 < viewHeight + 20 + TILE_HEIGHT &&
                            sprite.y - scrollY + 20 > 20) {
                            sprite.render(g, 0, 20);
                        }
                    }
                }
                
                // Handle non-solid and empty tiles
                if (mapTileProperties[tileId][4] != 1 || tileId == 0) {
                    // An empty cell decides whether the rest of this column is drawn. The column
                    // stops at the bottom of the range. It also stops when the next cell is a
                    // non-solid tile lower than 2, or when any non-empty cell in this row from
                    // tileX to rightTileX is taller than 1. An empty next cell just moves on.
                    if (tileId == 0) {
                        // Empty tile: decide from the following tiles whether to stop this column
                        int nextY = tileY + 1;
                        if (nextY >= bottomTileY) break;
                        
                        int nextTileId = mapTiles[tileX][nextY] & 0x7FF;
                        if (nextTileId == 0) continue;
                        
                        if (mapTileProperties[nextTileId][4] == 0) {
                            int cliffHeight = ((mapTiles[tileX][nextY] >>> 12) & 0xF) == 1 ? 
                                mapTileProperties[nextTileId][1] : mapTileProperties[nextTileId][0];
                            
                            if (cliffHeight < 2) break;
                        } else {
                            int maxHeight = 0;
                            for (int checkX = tileX; checkX < rightTileX; checkX++) {
                                int checkTile = mapTiles[checkX][nextY - 1] & 0x7FF;
                                if (checkTile == 0) continue;
                                
                                maxHeight = tileVariant == 1 ? 
                                    mapTileProperties[checkTile][1] : 
                                    mapTileProperties[checkTile][0];
                                
                                if (maxHeight > 1) break;
                            }
                            if (maxHeight > 1) break;
                        }
                    }
                    
                    // Tile id 0 also reaches this test, so row 0 of the property table must not
                    // hold 0 in column 4, or tileImages[-1] would be read.
                    if (mapTileProperties[tileId][4] == 0) {
                        // Calculate screen position
                        int screenX;
                        if (tileVariant == 1) {
                            screenX = (TILE_WIDTH * (tileX - tileY) >> 1) + offsetX - 
                                      scrollX - 
                                      tileImages[tileId - 1].getWidth() + 
                                      mapTileProperties[tileId][2];
                        } else {
                            screenX = (TILE_WIDTH * (tileX - tileY) >> 1) + offsetX - 
                                      scrollX - 
                                      mapTileProperties[tileId][2];
                        }
                        
                        int screenY = (TILE_HEIGHT * (tileX + tileY) >> 1) + 
                                      TILE_HEIGHT - 
                                      scrollY - 
                                      mapTileProperties[tileId][3];
                        
                        screenX += 0;
                        screenY += 20;
                        
                        // Draw tile
                        if (screenY < viewHeight + 20) {
                            if (tileVariant == 1) {
                                // Flipped tile
                                RegionDrawer drawer = GraphicsFactory.create(g);
                                drawer.drawTransformed(tileImages[tileId - 1], screenX, screenY, 20, 1);
                            } else {
                                // Normal tile
                                g.drawImage(tileImages[tileId - 1], screenX, screenY, 20);
                            }
                        }
                        
                        // Handle multi-tile objects
                        short spriteHeight = (tileVariant == 1) ? 
                            mapTileProperties[tileId][1] : 
                            mapTileProperties[tileId][0];
                        
                        if (spriteHeight > 1) {
                            // A tile taller than one cell overlaps the columns to its left. Those
                            // columns are drawn again from the next row down, so their lower tiles
                            // come out in front of it. The new range ends before tileX, so each
                            // level of recursion covers strictly lower columns and always stops.
                            // Its start can fall below zero, which the clamp at the top of this
                            // method handles. Sprites in that range are drawn a second time.
                            drawTileRange(g, tileX - spriteHeight + 1, tileY + 1, tileX, bottomTileY);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Add a sprite to the map
     */
    public final void addActor(GameObj sprite) {
        int length = sprites.length;
        for (int i = 0; i < length; i++) {
            // The sprite goes into the first empty slot. With all 50 taken it is silently not
            // added, and duplicates are not checked.
            if (sprites[i] == null) {
                sprites[i] = sprite;
                break;
            }
        }
    }
    
    /**
     * Remove a sprite from the map
     */
    public final void removeActor(GameObj sprite) {
        int length = sprites.length;
        for (int i = 0; i < length; i++) {
            if (sprites[i] == sprite) {
                sprites[i] = null;
                // Faction 5 sprites hold an occupied slot at their target cell, which is released
                // here. clearActors does not release them.
                if (sprite.kind == 5) {
                    releaseSlot(sprite.tileY, sprite.tileX);
                }
                break;
            }
        }
    }
    
    /**
     * Mark a tile as holding sprites
     */
    public static void flagTile(int x, int y) {
        if (x < tileCountX && y < tileCountY && x >= 0 && y >= 0) {
            mapTiles[x][y] = (short)(mapTiles[x][y] | 0x800);
        }
    }
    
    /**
     * Whether a tile is walkable ground: a tile whose property 4 is 1
     */
    public static boolean isWalkable(int x, int y) {
        if (x < tileCountX && y < tileCountY && x >= 0 && y >= 0) {
            int tileId = mapTiles[x][y] & 0x7FF;
            if (tileId != 0 && mapTileProperties[tileId][4] == 1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Draw a transformed tile
     */
    private static void drawTile(Graphics g, int tileId, int x, int y, int mode) {
        // RENDER_MODES has four entries, so mode must be 0 to 3. Mode 0 draws directly with anchor
        // 20, Graphics.TOP | LEFT.
        int transformMode = RENDER_MODES[mode];
        
        if (transformMode == 0) {
            // Normal draw
            g.drawImage(tileImages[tileId - 1], x, y, 20);
        } else {
            // Transformed/mirrored draw
            RegionDrawer drawer = GraphicsFactory.create(g);
            drawer.drawTransformed(tileImages[tileId - 1], x, y, 20, transformMode);
        }
    }
    
    // === UI/Menu Functions ===
    
    /**
     * Handle world map input
     */
    public static void handleInput() {
        if (GameScreen2.consumeKey((byte) 18)) {
            // Clear world map data
            obstacles = null;
            str = null;
            markers = null;
            markerLinks = null;
            
            System.out.println("世界地图数据释放完毕。");
            GameScreen2.instance.setState((byte) 3);
            
            // In phase 3 with flags[3] set, only the flag is cleared. The GameScreen state and
            // menu cursor are left unchanged.
            if (GameData.currentPhase == 3 && GameScreen2.flags[3]) {
                GameScreen2.flags[3] = false;
            } else {
                GameScreen.getInstance().setState((byte) 0);
                GameScreen.getInstance().menu.selectedIndex = 6;
            }
        } else if (!GameScreen2.consumeKey((byte) 11) && !GameScreen2.consumeKey((byte) 2)) {
            if (!GameScreen2.consumeKey((byte) 13) && !GameScreen2.consumeKey((byte) 8)) {
                if (!GameScreen2.consumeKey((byte) 10) && !GameScreen2.consumeKey((byte) 4)) {
                    if (GameScreen2.consumeKey((byte) 12) || GameScreen2.consumeKey((byte) 6)) {
                        moveSelection((byte) 4);
                    }
                } else {
                    moveSelection((byte) 3);
                }
            } else {
                moveSelection((byte) 2);
            }
        } else {
            moveSelection((byte) 1);
        }
    }
    
    /**
     * Draw world map UI
     */
    public static void drawScreen(Graphics g) {
        // Center on current marker
        centerOnMarker(currentMarker);
        
        // Set clip for map area
        g.setClip(5, 5, GameScreen2.screenWidth - 10, GameScreen2.screenHeight - 10);
        g.setColor(0x00FF00);
        
        drawObstacles(g);
        
        // Draw all map markers
        for (byte markerIndex = 0; markerIndex < markerCount; markerIndex++) {
            g.setClip(5, 5, GameScreen2.screenWidth - 10, GameScreen2.screenHeight - 10);
            drawMarkerBox(g, markerIndex);
        }
        
        // Reset clip and draw UI
        g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
        drawFrame(g, 2, 2, GameScreen2.screenWidth - 4, GameScreen2.screenHeight - 4);
        drawSelection(g, selectedIndex);
        drawPulse(g, currentMarker);
        
        // Draw return button
        g.setColor(10255690);
        g.drawString("返回", GameScreen2.screenWidth - 36, GameScreen2.screenHeight - 22, 20);
    }
    
    /**
     * Draw UI frame
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(920069);
        g.drawRect(x - 1, y - 1, w + 3, h + 3);
        g.setColor(9466695);
        g.drawRect(x, y, w, h);
    }
    
    /**
     * Draw obstacle rectangles
     */
    private static void drawObstacles(Graphics g) {
        g.setColor(6431768);
        int length = obstacles.length;
        for (int i = 0; i < length; i++) {
            g.fillRect(panX + obstacles[i][0], panY + obstacles[i][1], 
                      obstacles[i][2], obstacles[i][3]);
        }
    }
    
    /**
     * Move selection cursor along the current marker's links
     * 
     * @param direction link direction, 1 to 4
     */
    private static void moveSelection(byte direction) {
        int nextMarker = -1;
        byte linkDirection = (byte)(direction - 1);
        
        // Check bounds
        if (linkDirection >= 0 && linkDirection < 4) {
            // In markerLinks rows, [1] indexes GameData.mapZoneNames. [2] to [5] are the
            // neighbours for directions 1 to 4, with -1 where there is none.
            short connection = markerLinks[currentMarker][linkDirection + 2];
            if (connection != -1) {
                nextMarker = connection;
            }
        }
        
        // No change if no valid target
        if (nextMarker == -1) {
            nextMarker = currentMarker;
        }
        
        // Center on new marker
        centerOnMarker(nextMarker);
        currentMarker = nextMarker;
    }
    
    /**
     * Center view on marker
     * 
     * @param markerIndex Index of marker to center on
     */
    private static void centerOnMarker(int markerIndex) {
        short x = markers[markerIndex][0];
        short y = markers[markerIndex][1];
        // The pan offset puts the marker at the centre of the framed area: width 240 and x = 300
        // give 113 - 300 = -187.
        targetX = x - (GameScreen2.screenWidth - 13) / 2;
        targetX *= -1;
        targetY = y - (GameScreen2.screenHeight - 13) / 2;
        targetY *= -1;
        smoothPan(targetX, targetY);
    }
    
    /**
     * Draw marker box with border
     */
    private static void drawMarkerBox(Graphics g, int index) {
        short x = markers[index][0];
        short y = markers[index][1];
        
        int boxX = (x - 9 + panX);
        int boxY = (y - 9 + panY);
        
        // Draw filled box
        g.setColor(0);
        g.fillRect(boxX, boxY, 17, 17);
        
        // Draw border
        g.setColor(8415039);
        g.drawRect(boxX, boxY, 17, 17);
        g.drawRect(x - 6 - 1 + panX, y - 6 - 1 + panY, 13, 13);
        g.setColor(2631720);
    }
    
    /**
     * Draw selection cursor
     */
    private static void drawSelection(Graphics g, int index) {
        short x = markers[index][0];
        short y = markers[index][1];
        
        int cursorX = (x - 6 + panX);
        int cursorY = (y - 6 + panY);
        
        g.setColor(16745529);
        g.fillRect(cursorX, cursorY, 13, 13);
    }
    
    /**
     * Draw pulsing marker border and location label
     */
    private static void drawPulse(Graphics g, int index) {
        // Update pulse timer
        if ((++pulseTimer & 0xF) == 15) {
            pulseTimer = 0;
        }
        
        // Calculate pulse size
        if (pulseTimer % 4 < 2) {
            pulseSize= 15;
        } else {
            pulseSize = 17;
        }
        
        // Get marker position
        short x = markers[index][0];
        short y = markers[index][1];
        
        // Draw pulse border
        g.setColor(16770873);
        g.drawRect(x - (pulseSize >> 1) - 1 + panX, 
                   y - (pulseSize >> 1) - 1 + panY, 
                   pulseSize, pulseSize);
        
        // Draw location label
        drawLabel(g, index);
    }
    
    /**
     * Draw location label with zone info
     */
    private static void drawLabel(Graphics g, int index) {
        int labelWidth = GameScreen2.screenWidth - 1;
        String locationName = str[index];
        String zoneInfo = locationName + "(" + GameData.mapZoneNames[markerLinks[index][1]] + ")";
        
        // Draw box background
        g.setColor(0);
        g.fillRect(0, 7, labelWidth, 22);
        g.setColor(8415039);
        g.drawRect(0, 7, labelWidth, 22);
        g.drawRect(2, 9, labelWidth - 4, 18);
        
        // Draw text
        g.setColor(15182943);
        // Anchor 17 is TOP | HCENTER, so the text is centred on the fixed x of 88, not on the
        // screen width.
        g.drawString(zoneInfo, 88, 9, 16 + 1);
    }

    
    /**
     * Reset sprite array
     */
    public final void clearActors() {
        sprites = new GameObj[50];
    }
    
    /**
     * Smooth panning with history averaging
     */
    private static final void smoothPan(int targetX, int targetY) {
        // Shift history
        int i;
        int last;
        for (i = 0, last = panHistory.length - 1; i < last; i++) {
            panHistory[i][0] = panHistory[i + 1][0];
            panHistory[i][1] = panHistory[i + 1][1];
        }
        
        // Add new position
        panHistory[last][0] = targetX;
        panHistory[last][1] = targetY;
        
        // Calculate average position
        int sumX = 0;
        int sumY = 0;
        
        for (i = 0; i <= last; i++) {
            sumX += panHistory[i][0];
            sumY += panHistory[i][1];
        }
        
        int avgX = sumX / (last + 1);
        int avgY = sumY / (last + 1);
        
        // Smooth current position
        panX = (avgX + panX) / 2;
        panY = (avgY + panY) / 2;
    }
}

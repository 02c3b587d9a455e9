/*
 * Keeps one group of maps in static state, loads each map's layers, doors, switches, hotspots and
 * chests from resource files, and draws the current map under a scrolling, shakeable camera. Setup
 * runs in order: initGroups creates the empty maps, then loadMaps, then the shared images and
 * animations (loadImages, buildFlagIds, buildTileIds, loadFlagImages, loadAnimations) before
 * bindTileResources hands them to the layers. Doors need loadDoorAnims before loadDoorData, and
 * chests need loadChestAnim and loadChestData before buildChests. Both append to the sprite layer
 * that loadMap created. Each frame, render draws the map at scrollX and scrollY, and update tests
 * the hero against hotspots, leaving its result in the static interactKind and exit fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
//  TileMap - World map renderer with layered tiles and sprites.
//  Each map group holds a fixed number of maps (mapsPerGroup).
//  Layers: 0=background, 1=ground tiles, 2=sprite layer,
//          3=foreground overlay, 4=collision tiles
//  Also handles camera, door/hotspot interaction, and chests.
// ============================================================
public final class TileMap {
    /**
     * Index into maps; current(), isTileAt, centerCamera and the camera helpers all read the map
     * at this index, so it must stay below the group's map count.
     */
    public static int currentMap;
    /**
     * Map count per group, indexed by group number. It sizes maps and bounds every per-group loop;
     * for example, group 2 has 9 maps, read from /map/2-0.map through /map/2-8.map.
     */
    public static final byte[] mapsPerGroup = new byte[]{6, 7, 9, 6, 4, 5, 4, 7, 2, 1};
    /**
     * Grid size and tile size from the map file header; computeSize multiplies them into
     * pixelWidth and pixelHeight.
     */
    private short mapRows;
    private short mapColumns;
    private short tileWidth;
    private short tileHeight;
    /**
     * Zero until computeSize runs. centerCamera clamps the scroll against these, so they must be
     * set before the camera follows anyone.
     */
    public int pixelWidth;
    public int pixelHeight;
    /**
     * Layer 2 is read with readSpriteLayer; render draws 0, 1, 2 and 3, and isTileAt and the debug
     * view read layer 4.
     */
    public ObjectLayer[] layers;
    private short flagIdCount;
    private short tileIdCount;
    private short layerCount;
    /**
     * Per-map id lists from the map header, merged across the group by buildFlagIds and
     * buildTileIds.
     */
    private short[] flagIds;
    private short[] tileIds;
    /**
     * Only one group is held at a time; initGroups replaces the array and releaseAll drops it.
     */
    private static TileMap[] maps;
    /**
     * World position of the view's top-left corner. render adds the shake offset to it for one
     * frame and takes it off again at the end.
     */
    public static int scrollX;
    public static int scrollY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Screen offset at which the followed point sits once the camera starts scrolling;
     * centerCamera and setCameraTarget use it.
     */
    public static int viewCenterX = 90;
    public static int viewCenterY = 200;
    public static int targetCenterX = 90;
    /**
     * Translates the flip value stored per tile or sprite into the transform passed to
     * Gfx.drawImage, swapping 1 and 2; a stored 1 is drawn with 2.
     */
    public static final int[] tileFlipOrder = new int[]{0, 2, 1, 3};
    private static boolean blinkOn;
    private static int shakeDuration = 8;
    /**
     * -1 means no shake; otherwise it counts frames from 0 up to shakeDuration.
     */
    public static int shakeFrames = -1;
    private static int shakeStrength;
    public static int shakeX;
    public static int shakeY;
    /**
     * Per-frame scratch for the tile loop in render: screen cell counters, the sub-tile scroll
     * remainder and the visible tile window.
     */
    private int tileColumn;
    private int tileRow;
    private int subTileX;
    private int subTileY;
    private int firstColumn;
    private int lastColumn;
    private int firstRow;
    private int lastRow;
    /**
     * Index k of uniqueTileIds matches tileAnims[k], and index k of uniqueFlagIds matches
     * flagImages[k]; bindTileResources relies on that pairing.
     */
    private static short[] uniqueFlagIds;
    private static short[] uniqueTileIds;
    private static Image[] tileImages;
    private static Image[] flagImages;
    private static Animation[] tileAnims;
    /**
     * 1 while moveCameraTowardTarget is still moving the focus, 2 once the focus equals the
     * target.
     */
    public static byte cameraMode;
    private static int targetX;
    private static int targetY;
    private static int focusX;
    private static int focusY;
    /**
     * Set by update: 0 for no overlap, 1 for a plain exit hotspot, 2 for a hotspot whose linked
     * gate has gateState 1, and 3 when it has gateState 0.
     */
    public static byte interactKind;
    /**
     * Destination of the last exit found by update, copied from hotspot fields 6, 8 and 7;
     * exitPending is set only for kind 1 and is not cleared here.
     */
    public static short exitId;
    public static int exitX;
    public static int exitY;
    public static boolean exitReversed;
    public static boolean exitPending;
    private static Animation doorAnim;
    private static Animation switchAnim;
    private Sprite[] doorSprites;
    private short doorCount;
    private Sprite[] switchSprites;
    private short switchCount;
    /**
     * One row per hotspot, as used here: 1 top edge, 2 left edge, 3 width, 4 height, 5 linked gate
     * id or -1, 6 exit id, 7 exit y, 8 exit x, 9 direction flag.
     */
    private short[][] hotspots;
    private short hotspotCount;
    /**
     * One row per chest across all groups; chestOpened[k] belongs to chestData[k].
     */
    private static short[][] chestData;
    public static boolean[] chestOpened;
    /**
     * This map's chest sprites in chestData file order, kept so refreshChests can rewrite them in
     * place.
     */
    private Sprite[] chestSprites;
    private static Animation chestAnim;

    /**
     * Creates mapsPerGroup[group] empty maps, resets the scroll to the origin and stores the view
     * size; loadMaps and the other loaders fill these maps afterwards.
     */
    public static final void initGroups(int x, int y, int width, int height, int group) {
        maps = new TileMap[mapsPerGroup[group]];
        for (int i = 0; i < mapsPerGroup[group]; i++) {
            maps[i] = new TileMap();
        }
        TileMap.scrollX = 0;
        TileMap.scrollY = 0;
        TileMap.viewWidth = width;
        TileMap.viewHeight = height;
    }

    /**
     * Throws if releaseAll has run or currentMap is outside the group.
     */
    public static final TileMap current() {
        return maps[currentMap];
    }

    /**
     * Door, switch and chest animations are kept, since their loaders reload only when null.
     */
    public static final void releaseAll() {
        // Until initGroups runs again, current() and every static helper that indexes maps will
        // throw.
        maps = null;
        tileImages = null;
        flagImages = null;
        tileAnims = null;
        uniqueFlagIds = null;
        uniqueTileIds = null;
    }

    /**
     * Draw order: shake offset, background layer 0, visible tiles of layer 1, the sprite layer,
     * the optional debug overlay, then enemies, boss and player, then foreground layer 3, and
     * finally the shake offset is removed. While either special is active, the map layers are
     * replaced by a full-screen fill.
     */
    public final void render(Graphics g, Hero player, Boss boss, Effect[] enemies) {
        if (shakeFrames != -1) {
            // Each axis gets its own random offset in the range from -shakeStrength to
            // shakeStrength.
            shakeX = Gfx.randomRange(-shakeStrength, shakeStrength);
            shakeY = Gfx.randomRange(-shakeStrength, shakeStrength);
            // shakeFrames counts up from 0. Once it reaches shakeDuration the shake ends and this
            // frame is drawn without offset, so a duration of 8 shakes seven frames.
            if (++shakeFrames >= shakeDuration) {
                shakeFrames = -1;
            } else {
                scrollX += shakeX;
                scrollY += shakeY;
            }
        }
        // Either flag set skips the map layers; the non-short-circuit | still reads both flags.
        if (!(GameCanvas.heroSpecialActive | GameCanvas.bossSpecialActive)) {
            layers[0].draw(g);

            int left = scrollX;
            int top = scrollY;
            int width = viewWidth;
            int height = viewHeight;
            int layer = 1;
            // The tile size is fixed at 24 here, whatever tileWidth the file gave. With scrollX
            // 100 and width 240, columns 4 to 14 are visible and subTileX is 4, so column 4 is
            // drawn at screen x -4.
            firstColumn = left / 24;
            lastColumn = (left + width) / 24;
            firstRow = top / 24;
            lastRow = (top + height) / 24;
            subTileX = left % 24;
            subTileY = top % 24;
            // Clamping keeps the indices inside the tiles array when the view reaches past an edge
            // of the map.
            if (firstColumn < 0) {
                firstColumn = 0;
            }
            if (firstRow < 0) {
                firstRow = 0;
            }
            if (lastColumn >= layers[layer].columns) {
                lastColumn = layers[layer].columns - 1;
            }
            if (lastRow >= layers[layer].rows) {
                lastRow = layers[layer].rows - 1;
            }
            g.setClip(0, 0, width, height);
            // Screen cells count from 0, so a tile's screen position depends only on its offset
            // from firstRow and firstColumn, minus the sub-tile remainder.
            tileRow = 0;
            for (int r = firstRow; r <= lastRow; r++) {
                tileColumn = 0;
                for (int c = firstColumn; c <= lastColumn; c++) {
                    // -1 marks an empty cell, which is not drawn.
                    if (layers[layer].tiles[r][c] != -1) {
                        Gfx.drawImage(
                            g,
                            layers[layer].tileImages[layers[layer].tiles[r][c]],
                            tileColumn * 24 - subTileX,
                            tileRow * 24 - subTileY,
                            20,
                            tileFlipOrder[layers[layer].flips[r][c]]
                        );
                    }
                    tileColumn++;
                }
                tileRow++;
            }
            g.setClip(0, 0, viewWidth, viewHeight);

            // onScreen is recomputed for every sprite. Animated sprites are drawn in every case,
            // while static ones are drawn only when both hasEffect and onScreen hold, at homeY
            // rather than y.
            ObjectLayer spriteLayer = layers[2];
            int i = 0;
            while (i < spriteLayer.count) {
                Sprite s = spriteLayer.sprites[i];
                // Animated sprites are tested with a box twice their width, starting halfWidth
                // left of x. Others are tested with their own width from x. Both boxes have their
                // bottom edge at y.
                if (s.animated) {
                    s.onScreen = Gfx.overlaps(
                        scrollX,
                        scrollY,
                        viewWidth,
                        viewHeight,
                        s.x - s.halfWidth,
                        s.y - s.height,
                        s.width << 1,
                        s.height
                    );
                } else {
                    s.onScreen = Gfx.overlaps(
                        scrollX,
                        scrollY,
                        viewWidth,
                        viewHeight,
                        s.x,
                        s.y - s.height,
                        s.width,
                        s.height
                    );
                }
                if (s.animated) {
                    s.draw(g);
                    // A live type 9 sprite in phase 1 also gets the cursor sprite, 5 pixels left
                    // and 105 above its base.
                    if (s.type == 9 && !s.dead && s.phase == 1) {
                        GameCanvas.currentCanvas
                            .cursorSprite
                            .draw(g, 6, s.x - scrollX - 5, s.y - scrollY - 105, false);
                    }
                } else if (s.hasEffect && s.onScreen) {
                    Gfx.drawImage(
                        g,
                        s.image,
                        s.x - scrollX,
                        s.homeY - scrollY,
                        36,
                        tileFlipOrder[s.facing]
                    );
                }
                i++;
            }

            // Debug view: layer 4 cells are shown as 12-pixel squares, one pass per cell value 0,
            // 1 and 2, each in its own color. The hotspot rectangles follow in the same color as
            // value-2 cells.
            if (GameCanvas.showDebug) {
                g.setColor(8947848);
                for (int y = 0; y < layers[4].rows; y++) {
                    for (int x = 0; x < layers[4].columns; x++) {
                        if (layers[4].cells[y][x] == 0) {
                            g.fillRect(x * 12 - scrollX, y * 12 - scrollY, 12, 12);
                        }
                    }
                }
                g.setColor(3355443);
                for (int y = 0; y < layers[4].rows; y++) {
                    for (int x = 0; x < layers[4].columns; x++) {
                        if (layers[4].cells[y][x] == 1) {
                            g.fillRect(x * 12 - scrollX, y * 12 - scrollY, 12, 12);
                        }
                    }
                }
                g.setColor(16776960);
                for (int y = 0; y < layers[4].rows; y++) {
                    for (int x = 0; x < layers[4].columns; x++) {
                        if (layers[4].cells[y][x] == 2) {
                            g.fillRect(x * 12 - scrollX, y * 12 - scrollY, 12, 12);
                        }
                    }
                }
                for (int spot = 0; spot < hotspotCount; spot++) {
                    g.fillRect(
                        hotspots[spot][2] - scrollX,
                        hotspots[spot][1] - scrollY,
                        hotspots[spot][3],
                        hotspots[spot][4]
                    );
                }
            }
            // Drawn at a fixed screen position, so it does not move with the scroll.
            if (GameCanvas.chaseActive) {
                GameCanvas.currentCanvas.chaseStoneSprite.draw(g, 60, 284, false);
            }
        } else if (Hero.endPhase >= 2) {
            flashScreen(g, 8388608, 16777215);
        } else {
            flashScreen(g, 0, 0);
        }
        // Enemies are drawn in array order, before the boss and the player, so the player ends up
        // on top; a null array would throw here.
        for (Effect enemy : enemies) {
            enemy.render(g);
        }
        if (boss != null) {
            boss.render(g);
        }
        player.render(g);
        // The overlay follows the characters so it covers them.
        if (!(GameCanvas.heroSpecialActive | GameCanvas.bossSpecialActive)) {
            layers[3].draw(g);
        }
        // shakeFrames has already been advanced. On the frame where it fell back to -1 no offset
        // was added, so none is taken off.
        if (shakeFrames != -1) {
            scrollX -= shakeX;
            scrollY -= shakeY;
        }
    }

    /**
     * blinkOn flips on every call, so successive frames alternate between color1 and color2.
     */
    private static final void flashScreen(Graphics g, int color1, int color2) {
        if (blinkOn) {
            blinkOn = false;
            g.setColor(color1);
        } else {
            blinkOn = true;
            g.setColor(color2);
        }
        g.fillRect(0, 0, viewWidth, viewHeight);
    }

    /**
     * Each axis is handled alone: zero near the start, pinned to the far edge near the end, and
     * otherwise the player sits at the view center offset. With viewWidth 240, viewCenterX 90 and
     * pixelWidth 600, x 50 gives 0, x 450 or more gives 360, and x 300 gives 210. A map narrower
     * than the view can yield a negative scroll.
     */
    public static final void centerCamera(int playerX, int playerY) {
        if (playerX <= viewCenterX) {
            scrollX = 0;
        } else if (playerX >= maps[currentMap].pixelWidth - viewWidth + viewCenterX) {
            scrollX = maps[currentMap].pixelWidth - viewWidth;
        } else {
            scrollX = playerX - viewCenterX;
        }
        if (playerY <= viewCenterY) {
            scrollY = 0;
        } else if (playerY >= maps[currentMap].pixelHeight - (viewHeight - viewCenterY)) {
            scrollY = maps[currentMap].pixelHeight - viewHeight;
        } else {
            scrollY = playerY - viewCenterY;
        }
    }

    /**
     * Starts the shake counter at 0; render applies the offset for duration minus one frames.
     */
    public static final void startShake(int strength, int duration) {
        shakeFrames = 0;
        shakeStrength = strength;
        shakeDuration = duration;
    }

    /**
     * Reads layer 4 of the current map. Coordinates outside the grid return false, so edge probes
     * never index out of range.
     */
    public static final boolean isTileAt(int row, int column, int tileType) {
        if (row < 0 || row >= maps[currentMap].layers[4].rows || column < 0
                || column >= maps[currentMap].layers[4].columns) {
            return false;
        }
        return maps[currentMap].layers[4].cells[row][column] == tileType;
    }

    /**
     * Layout: a UTF string and one further short are read and dropped. The rest is rows, columns,
     * tile width, tile height, the flag id count and ids, the tile id count and ids, then the
     * layer count and that many layers. Any exception is printed and swallowed, leaving the fields
     * read so far set and the rest unset.
     */
    private void loadMap(String path) {
        DataInputStream in = new DataInputStream(GameCanvas.openResourceStream(GameCanvas.class, path));
        try {
            in.readUTF();
            mapRows = in.readShort();
            mapColumns = in.readShort();
            tileWidth = in.readShort();
            tileHeight = in.readShort();
            in.readShort();
            flagIdCount = in.readShort();
            flagIds = new short[flagIdCount];
            int i = 0;
            for (i = 0; i < flagIdCount; i++) {
                flagIds[i] = in.readShort();
            }
            tileIdCount = in.readShort();
            tileIds = new short[tileIdCount];
            for (i = 0; i < tileIdCount; i++) {
                tileIds[i] = in.readShort();
            }
            layerCount = in.readShort();

            // Index 2 is always the sprite layer; render, update and appendSprites all reach
            // sprites through layers[2].
            layers = new ObjectLayer[layerCount];
            for (i = 0; i < layerCount; i++) {
                layers[i] = new ObjectLayer();
                switch (i) {
                    case 2 :
                        layers[i].readSpriteLayer(in);
                        break;
                    default:
                        layers[i].readLayer(in);
                }
            }
            in.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paths follow /map/<group>-<index>.map, so group 3 map 0 reads /map/3-0.map. initGroups must
     * have created the maps first.
     */
    public static final void loadMaps(int groupIndex) {
        for (int i = 0; i < mapsPerGroup[groupIndex]; i++) {
            maps[i].loadMap(
                new StringBuffer().append("/map/").append(groupIndex).append("-").append(i).append(".map").toString()
            );
        }
    }

    /**
     * The file holds an int count followed by that many images. The result becomes the tile image
     * set shared by every type-0 layer in bindTileResources.
     */
    public static final void loadImages(String path) {
        try {
            // A leading slash resolves from the resource root, so the anchor class
            // does not matter.
            DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream(path));
            int imageCount = in.readInt();
            tileImages = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                tileImages[i] = Animation.readImage(in);
            }
            in.close();
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects every map's flag ids, marks each later repeat as -1 and keeps the first occurrences
     * in order. For [3,5,3,7,5], entries 2 and 4 are marked, removedCount is 2, and the result is
     * [3,5,7]. A real id of -1 would also be dropped, since -1 is the marker.
     */
    public static final void buildFlagIds() {
        int index = 0;
        int totalIds = 0;
        int removedCount = 0;
        for (int i = 0; i < maps.length; i++) {
            totalIds += maps[i].flagIdCount;
        }
        short[] allFlags = new short[totalIds];
        for (int i = 0; i < maps.length; i++) {
            for (int j = 0; j < maps[i].flagIdCount; j++) {
                allFlags[index++] = maps[i].flagIds[j];
            }
        }
        // duplicates are marked -1 and counted when reached
        for (int i = 0; i < totalIds; i++) {
            if (allFlags[i] == -1) {
                removedCount++;
                continue;
            }
            for (int j = i + 1; j < totalIds; j++) {
                if (allFlags[j] == allFlags[i]) {
                    allFlags[j] = -1;
                }
            }
        }
        // removedCount holds the number of marked entries, so the survivors fit exactly.
        uniqueFlagIds = new short[totalIds - removedCount];
        int uidx = 0;
        for (int k = 0; k < totalIds; k++) {
            if (allFlags[k] != -1) {
                uniqueFlagIds[uidx++] = allFlags[k];
            }
        }
    }

    /**
     * Same merge as buildFlagIds, applied to the tile ids. The resulting order fixes the order of
     * tileAnims built by loadAnimations.
     */
    public static final void buildTileIds() {
        int i = 0;
        int j = 0;
        int removedCount = 0;
        int totalIds = 0;
        for (int k = 0; k < maps.length; k++) {
            totalIds += maps[k].tileIdCount;
        }
        short[] allIds = new short[totalIds];
        for (int k = 0; k < maps.length; k++) {
            for (int j2 = 0; j2 < maps[k].tileIdCount; j2++) {
                allIds[i++] = maps[k].tileIds[j2];
            }
        }
        for (i = 0; i < totalIds; i++) {
            if (allIds[i] == -1) {
                removedCount++;
                continue;
            }
            for (j = i + 1; j < totalIds; j++) {
                if (allIds[j] == allIds[i]) {
                    allIds[j] = -1;
                }
            }
        }
        uniqueTileIds = new short[totalIds - removedCount];
        int m = 0;
        for (int n = 0; n < totalIds; n++) {
            if (allIds[n] != -1) {
                uniqueTileIds[m++] = allIds[n];
            }
        }
    }

    /**
     * Loads one image per unique flag id, named "<id>.png", so id 12 becomes "12.png". With no
     * ids, flagImages is left as it was.
     */
    public static final void loadFlagImages(String path) {
        if (uniqueFlagIds.length > 0) {
            String[] fileNames = new String[uniqueFlagIds.length];
            for (int i = 0; i < uniqueFlagIds.length; i++) {
                fileNames[i] = new StringBuffer().append(uniqueFlagIds[i]).append(".png").toString();
            }
            flagImages = Gfx.loadImageSet(path, fileNames);
        }
    }

    /**
     * One animation per unique tile id, read from /mapAni/<id>.ani, at the same index as the id.
     */
    public static final void loadAnimations() {
        tileAnims = new Animation[uniqueTileIds.length];
        for (int i = 0; i < uniqueTileIds.length; i++) {
            tileAnims[i] = Animation.load(
                new StringBuffer().append("/mapAni/").append(uniqueTileIds[i]).append(".ani").toString()
            );
        }
    }

    /**
     * Needs loadImages, both id builders, loadFlagImages and loadAnimations first. A sprite or
     * state whose id matches nothing keeps its previous image or animation.
     */
    public static final void bindTileResources(int groupIndex) {
        for (int mapIndex = 0; mapIndex < mapsPerGroup[groupIndex]; mapIndex++) {
            TileMap t = maps[mapIndex];
            for (int layerIndex = 0; layerIndex < t.layerCount; layerIndex++) {
                // Type 0 layers share the group's tile images, type 1 layers get per-object images
                // or animations, and other types are left untouched.
                switch (t.layers[layerIndex].type) {
                    case 0:
                        t.layers[layerIndex].tileImages = tileImages;
                        break;
                    case 1:
                        ObjectLayer l = t.layers[layerIndex];
                        // Only the sprite layer uses the sprites array; other type-1 layers bind
                        // through their states array below.
                        if (layerIndex == 2) {
                            // sprite layer: animated sprites get an animation, static ones an image
                            for (int index = 0; index < l.count; index++) {
                                if (l.sprites[index].animated) {
                                    for (int k = 0; k < uniqueTileIds.length; k++) {
                                        if (l.sprites[index].type == uniqueTileIds[k]) {
                                            l.sprites[index].setAnimation(tileAnims[k]);
                                            break;
                                        }
                                    }
                                } else {
                                    for (int k = 0; k < uniqueFlagIds.length; k++) {
                                        if (l.sprites[index].type == uniqueFlagIds[k]) {
                                            Sprite s = l.sprites[index];
                                            Image image = flagImages[k];
                                            s.image = image;
                                            s.width = image.getWidth();
                                            s.height = image.getHeight();
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        // Animated states are reset to their start sequence, and their frame
                        // bookkeeping is recomputed from the bound animation.
                        for (int index = 0; index < l.count; index++) {
                            if (l.states[index].animated) {
                                for (int k = 0; k < uniqueTileIds.length; k++) {
                                    if (l.states[index].typeId == uniqueTileIds[k]) {
                                        AnimState aniState = l.states[index];
                                        aniState.animation = tileAnims[k];
                                        aniState.animIndex = aniState.startAnim;
                                        aniState.frame = 0;
                                        aniState.tick = 0;
                                        aniState.timer = 0;
                                        int animIndex = aniState.animIndex;
                                        int totalTickLength = 0;
                                        // frameTotal is the summed frame durations plus the frame
                                        // count; durations {2,3,1} give 6 + 3 = 9.
                                        for (int tr = 0; tr < aniState.animation.frameDurations[animIndex].length; tr++) {
                                            totalTickLength =
                                                totalTickLength + aniState.animation.frameDurations[animIndex][tr];
                                        }
                                        aniState.frameTotal = totalTickLength + aniState.animation.frameCells[animIndex].length;
                                        aniState.frameCount = aniState.animation.frameCells[aniState.animIndex].length;
                                        // An empty sequence leaves currentFrame at -1 rather than
                                        // calling frameAt.
                                        aniState.currentFrame =
                                            aniState.frameCount == 0 ? -1 : aniState.frameAt(aniState.animIndex, aniState.timer);
                                        // Modes 0 to 3 set the four flip combinations; any other
                                        // mode keeps the flags as they were.
                                        switch (aniState.mode) {
                                            case 0:
                                                aniState.flipX = false;
                                                aniState.flipY = false;
                                                break;
                                            case 1:
                                                aniState.flipX = true;
                                                aniState.flipY = false;
                                                break;
                                            case 2:
                                                aniState.flipX = false;
                                                aniState.flipY = true;
                                                break;
                                            case 3:
                                                aniState.flipX = true;
                                                aniState.flipY = true;
                                                break;
                                            default:
                                                break;
                                        }
                                        // Animated states get this fixed size whatever the
                                        // animation's frames measure; static states below take
                                        // their image's size.
                                        aniState.width = 240;
                                        aniState.height = 50;
                                        break;
                                    }
                                }
                            } else {
                                for (int k = 0; k < uniqueFlagIds.length; k++) {
                                    if (l.states[index].typeId == uniqueFlagIds[k]) {
                                        AnimState s = l.states[index];
                                        Image image = flagImages[k];
                                        s.image = image;
                                        s.width = image.getWidth();
                                        s.height = image.getHeight();
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Must follow loadMap; for example, 20 columns of 24-pixel tiles give a pixelWidth of 480.
     */
    public final void computeSize() {
        pixelWidth = mapColumns * tileWidth;
        pixelHeight = mapRows * tileHeight;
    }

    /**
     * The focus starts at the world point now under the view center; with scrollX 100 and
     * viewCenterX 90, focusX is 190.
     */
    public static final void setCameraTarget(int targetWorldX, int targetWorldY) {
        cameraMode = 1;
        focusX = scrollX + viewCenterX;
        focusY = scrollY + viewCenterY;
        targetX = targetWorldX;
        targetY = targetWorldY;
    }

    /**
     * Called once per step while cameraMode is 1. dist is Gfx.sqrt of the squared offset shifted
     * right by 6. Below 6 the focus snaps to the target; otherwise it moves dx/(dist/6). A dist of
     * 24 gives step 4 and covers a quarter of the offset, and a dist from 6 to 11 gives step 1 and
     * lands on the target.
     */
    public static final void moveCameraTowardTarget() {
        int dx = targetX - focusX;
        int dy = targetY - focusY;
        int step;
        int dist;
        if ((dist = Gfx.sqrt(dx * dx + dy * dy) >> 6) < 6) {
            focusX = targetX;
            focusY = targetY;
            cameraMode = 2;
        } else {
            step = dist / 6;
            focusX = focusX + (dx / step);
            focusY = focusY + (dy / step);
        }
        centerCamera(focusX, focusY);
        // The mode is re-derived from the actual focus, so it becomes 2 only when the focus
        // exactly equals the target.
        if (focusX == targetX && focusY == targetY) {
            cameraMode = 2;
        } else {
            cameraMode = 1;
        }
    }

    public final void update(Hero player) {
        // Kept while the hero is inactive (entering a door), else cleared every frame so only a
        // current overlap reports an interaction.
        if (!player.active || player.defeated) {
            return;
        }
        // Hotspot checks are skipped when the canvas map is 1 and this map index is 7, during
        // either special, and during a boss fight until the boss is defeated and
        // Gfx.elapsedFrames(10, 0) returns true.
        interactKind = 0;
        if (GameCanvas.currentMap != 1 || currentMap != 7) {
            if (!GameCanvas.heroSpecialActive && !GameCanvas.bossSpecialActive) {
                if (!GameCanvas.hasBoss || (Boss.bossDefeated && Gfx.elapsedFrames(10, 0))) {
                    // The player box runs from x minus halfWidth, with its bottom at y. The scan
                    // goes from the last hotspot to the first and each match overwrites the
                    // outputs, so the lowest-index overlapping hotspot decides the result.
                    for (int spot = hotspotCount - 1; spot >= 0; spot--) {
                        if (Gfx.overlaps(player.x - player.halfWidth, player.y - player.height, player.width,
                                player.height, hotspots[spot][2], hotspots[spot][1], hotspots[spot][3],
                                hotspots[spot][4])) {
                            if (hotspots[spot][5] == -1) {
                                interactKind = 1;
                                exitPending = true;
                                exitId = hotspots[spot][6];
                                exitX = hotspots[spot][8];
                                exitY = hotspots[spot][7];
                                // Field 8 feeds exitX and field 7 feeds exitY, and exitReversed is
                                // true only when field 9 is 0.
                                exitReversed = hotspots[spot][9] == 0;
                            } else {
                                // Field 5 names a gate: every type-101 sprite with that id is
                                // checked. Gate states other than 0 and 1 leave interactKind at 0.
                                for (int k = layers[2].count - 1; k >= 0; k--) {
                                    Sprite s;
                                    if ((s = layers[2].sprites[k]).type == 101) {
                                        if (s.id == hotspots[spot][5]) {
                                            if (s.gateState == 1) {
                                                interactKind = 2;
                                                exitId = hotspots[spot][6];
                                                exitX = hotspots[spot][8];
                                                exitY = hotspots[spot][7];
                                                exitReversed = hotspots[spot][9] == 0;
                                            } else if (s.gateState == 0) {
                                                interactKind = 3;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Loaded once and kept across releaseAll. Must run before loadDoorData, which hands these to
     * every door and switch.
     */
    public static final void loadDoorAnims() {
        if (doorAnim == null) {
            doorAnim = Animation.load("/mapAni/101.ani");
        }
        if (switchAnim == null) {
            switchAnim = Animation.load("/mapAni/100.ani");
        }
    }

    /**
     * Layout: a dropped short, then the door count, then a further dropped short if the count is
     * nonzero. Each door takes 10 shorts. The switch count follows in the same way, with 9 shorts
     * per switch. Last comes the hotspot count, the field count if nonzero, and the hotspot rows.
     * Only IOException is caught.
     */
    private void loadDoors(String filePath) {
        int i = 0;
        DataInputStream in = new DataInputStream(
            GameCanvas.openResourceStream(
                GameCanvas.class,
                filePath
            )
        );
        try {
            in.readShort();
            doorCount = in.readShort();
            if (doorCount != 0) {
                in.readShort();
            }
            doorSprites = new Sprite[doorCount];
            for (i = 0; i < doorCount; i++) {
                doorSprites[i] = new Sprite(true);
                doorSprites[i].id = in.readShort();
                // The second and third shorts are 12-pixel cells: a stored 5 becomes 60. The third
                // sets both homeY and x, so these two are always equal for doors.
                doorSprites[i].y = in.readShort() * 12;
                doorSprites[i].homeY = in.readShort() * 12;
                doorSprites[i].x = doorSprites[i].homeY;
                doorSprites[i].facing = in.readShort();
                doorSprites[i].gateState = in.readShort();
                // initialState keeps the gate state as loaded, alongside the gateState that play
                // can change.
                doorSprites[i].initialState = doorSprites[i].gateState;
                doorSprites[i].animId = in.readShort();
                doorSprites[i].flags = in.readShort();
                doorSprites[i].timerA = in.readShort();
                doorSprites[i].timerB = in.readShort();
                doorSprites[i].timerC = in.readShort();
                doorSprites[i].type = 101;
                doorSprites[i].setAnimation(doorAnim);
                doorSprites[i].setAction(doorSprites[i].animId, true);
            }

            switchCount = in.readShort();
            if (switchCount != 0) {
                in.readShort();
            }
            switchSprites = new Sprite[switchCount];
            int j;
            for (i = 0; i < switchCount; i++) {
                switchSprites[i] = new Sprite(true);
                switchSprites[i].id = in.readShort();
                switchSprites[i].y = in.readShort() * 12;
                switchSprites[i].homeY = in.readShort() * 12;
                switchSprites[i].x = switchSprites[i].homeY;
                switchSprites[i].facing = in.readShort();
                switchSprites[i].animId = in.readShort();
                switchSprites[i].flags = in.readShort();
                switchSprites[i].timerA = in.readShort();
                switchSprites[i].linkedDoorId = in.readShort();
                switchSprites[i].doorState = in.readShort();
                // A switch copies its doorState to every door with the matching id, so doors must
                // be read before switches.
                for (j = doorCount - 1; j >= 0; j--) {
                    if (switchSprites[i].linkedDoorId == doorSprites[j].id) {
                        doorSprites[j].doorState = switchSprites[i].doorState;
                    }
                }

                // type 100 marks switches and type 101 doors; update looks for 101 when resolving
                // a gated hotspot.
                switchSprites[i].setAnimation(switchAnim);
                switchSprites[i].type = 100;
                switchSprites[i].setAction(switchSprites[i].animId, true);
            }
            // Doors and switches join the sprite layer and the whole layer is re-sorted by depth.
            // The temporary arrays are dropped since the layer now holds them.
            appendSprites(doorSprites);
            appendSprites(switchSprites);

            Character.sortByDepth(layers[2].sprites);
            doorSprites = null;
            switchSprites = null;

            // With no hotspots the field count stays 0 and the array is empty. Field 1 is scaled
            // before field 4 is read, so the top edge is a pixel value when the raw height is
            // taken off: cell 10 with height 24 gives 120 - 24 = 96.
            hotspotCount = in.readShort();
            j = 0;
            if (hotspotCount != 0) {
                j = in.readShort();
            }
            hotspots = new short[hotspotCount][j];
            for (i = 0; i < hotspotCount; i++) {
                for (int j3 = 0; j3 < j; j3++) {
                    hotspots[i][j3] = in.readShort();
                    // positions are stored in 12-pixel cells; the top edge is moved up by the height
                    switch (j3) {
                        case 1:
                        case 2:
                        case 7:
                        case 8:
                            short[] sArr = hotspots[i];
                            sArr[j3] = (short) (sArr[j3] * 12);
                            break;
                        case 4:
                            hotspots[i][1] = (short) (hotspots[i][1] - hotspots[i][4]);
                            break;
                        default:
                            break;
                    }
                }
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Paths follow /door/<group>-<index>.dat. loadMap must have run, since loadDoors appends to
     * the existing sprite layer.
     */
    public static final void loadDoorData(int group) {
        for (int i = 0; i < mapsPerGroup[group]; i++) {
            maps[i].loadDoors(
                new StringBuffer().append("/door/").append(group).append("-").append(i).append(".dat").toString()
            );
        }
    }

    /**
     * Loaded once and kept across releaseAll. Must run before buildChests.
     */
    public static final void loadChestAnim() {
        if (chestAnim == null) {
            chestAnim = Animation.load("/mapAni/102.ani");
        }
    }

    /**
     * One file covers every group; buildChests and refreshChests filter rows by fields 1 and 2.
     * Each call replaces chestOpened with a fresh array, so any opened flags set before are lost.
     */
    public static final void loadChestData(String path) {
        DataInputStream in = new DataInputStream(
            GameCanvas.class.getResourceAsStream(path)
        );
        try {
            // Layout: a skipped short, the record count, the fields per record, then the records.
            // Each record needs at least 11 fields: id, group, map, x, y and six reward values.
            // chestOpened starts all false.
            in.readShort();
            int count = in.readShort();
            chestData = new short[count][];
            chestOpened = new boolean[count];
            int fields = in.readShort();
            for (int i = 0; i < count; i++) {
                chestData[i] = new short[fields];
                for (int j = 0; j < fields; j++) {
                    chestData[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Two passes over chestData, first counting and then collecting matches for this group and
     * map, keep the chests in file order. Each call appends another set of chest sprites and
     * re-sorts the layer; refreshChests rewrites existing ones in place instead.
     */
    public static final void buildChests(int group) {
        for (int i = 0; i < mapsPerGroup[group]; i++) {
            TileMap t = maps[i];
            int mapCount = 0;
            for (int k = 0; k < chestData.length; k++) {
                if (group == chestData[k][1] && i == chestData[k][2]) {
                    mapCount++;
                }
            }
            int[] idx = new int[mapCount];
            t.chestSprites = new Sprite[mapCount];
            int count = 0;
            for (int k2 = 0; k2 < chestData.length; k2++) {
                if (group == chestData[k2][1] && i == chestData[k2][2]) {
                    idx[count++] = k2;
                }
            }
            for (int k = 0; k < mapCount; k++) {
                t.chestSprites[k] = new Sprite(true);
                t.chestSprites[k].type = 102;
                t.chestSprites[k].setAnimation(chestAnim);
                // An opened chest has state 1 and plays sequence 2; otherwise it has state 0 and
                // plays sequence 0.
                t.chestSprites[k].gateState = (short) (chestOpened[idx[k]] ? 1 : 0);
                t.chestSprites[k].setAction(t.chestSprites[k].gateState == 0 ? 0 : 2, true);
                t.chestSprites[k].id = chestData[idx[k]][0];
                // Chest positions are read as pixels, unlike doors, which use 12-pixel cells.
                t.chestSprites[k].x = chestData[idx[k]][3];
                t.chestSprites[k].homeY = chestData[idx[k]][4];
                t.chestSprites[k].y = t.chestSprites[k].homeY;
                // The six reward values come from fields 5 to 10, which is why each record needs
                // at least 11 fields.
                t.chestSprites[k].rewards = new short[6];
                t.chestSprites[k].rewards[0] = chestData[idx[k]][5];
                t.chestSprites[k].rewards[1] = chestData[idx[k]][6];
                t.chestSprites[k].rewards[2] = chestData[idx[k]][7];
                t.chestSprites[k].rewards[3] = chestData[idx[k]][8];
                t.chestSprites[k].rewards[4] = chestData[idx[k]][9];
                t.chestSprites[k].rewards[5] = chestData[idx[k]][10];
            }
            t.appendSprites(t.chestSprites);
            Character.sortByDepth(maps[i].layers[2].sprites);
        }
    }

    /**
     * Rewrites the sprites made by buildChests in place from the current data and chestOpened,
     * without re-sorting. The match count must equal the one buildChests saw.
     */
    public static final void refreshChests(int group) {
        for (int i = 0; i < mapsPerGroup[group]; i++) {
            TileMap t = maps[i];
            int matchCount = 0;
            for (int k = 0; k < chestData.length; k++) {
                if (group == chestData[k][1] && i == chestData[k][2]) {
                    matchCount++;
                }
            }
            int[] idx = new int[matchCount];
            int count = 0;
            for (int k2 = 0; k2 < chestData.length; k2++) {
                if (group == chestData[k2][1] && i == chestData[k2][2]) {
                    idx[count++] = k2;
                }
            }
            // The k-th match again maps to chestSprites[k], because both this scan and buildChests
            // walk chestData in the same order.
            for (int k = 0; k < matchCount; k++) {
                t.chestSprites[k].type = 102;
                t.chestSprites[k].setAnimation(chestAnim);
                t.chestSprites[k].gateState = (short) (chestOpened[idx[k]] ? 1 : 0);
                t.chestSprites[k].setAction(t.chestSprites[k].gateState == 0 ? 0 : 2, true);
                t.chestSprites[k].id = chestData[idx[k]][0];
                t.chestSprites[k].x = chestData[idx[k]][3];
                t.chestSprites[k].homeY = chestData[idx[k]][4];
                t.chestSprites[k].y = t.chestSprites[k].homeY;
                t.chestSprites[k].rewards = new short[6];
                t.chestSprites[k].rewards[0] = chestData[idx[k]][5];
                t.chestSprites[k].rewards[1] = chestData[idx[k]][6];
                t.chestSprites[k].rewards[2] = chestData[idx[k]][7];
                t.chestSprites[k].rewards[3] = chestData[idx[k]][8];
                t.chestSprites[k].rewards[4] = chestData[idx[k]][9];
                t.chestSprites[k].rewards[5] = chestData[idx[k]][10];
            }
        }
    }

    /**
     * Replaces the sprite layer with a new array holding the old sprites first and then the added
     * ones, and sets count to the total; with 5 old and 3 added, the new ones land at 4 past the
     * old count, indexes 5 to 7. Sorting is left to the caller, and layers[2].sprites must not be
     * null.
     */
    private void appendSprites(Sprite[] added) {
        Sprite[] old = layers[2].sprites;
        layers[2].count = (short) (old.length + added.length);
        layers[2].sprites = new Sprite[layers[2].count];
        int i = 0;
        while (i < old.length) {
            layers[2].sprites[i] = old[i];
            i++;
        }
        for (i = 0; i < added.length; i++) {
            layers[2].sprites[i + old.length] = added[i];
        }
    }
}

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One layer of a TileMap room, read from the .map file (big-endian):
//   type 0, tile grid:  short rows, short columns, rows*columns x (short tile, byte flip),
//                       tile -1 = empty, 24-pixel tiles indexing the .mip images
//   type 1, objects:    short count, count x 6 shorts (typeId, animated, x, y, startAnim, mode)
//   type 2, collision:  short rows, short columns, rows*columns bytes (0 empty, 1 solid,
//                       2 grabbable ledge), 12-pixel cells
// The sprite layer (index 2) has its own record layout, see readSpriteLayer.
public final class ObjectLayer {
    public short type;
    public short rows;
    public short columns;
    public short[][] tiles;
    public byte[][] flips;
    public Image[] tileImages;
    public byte[][] cells;
    public short count;
    public Sprite[] sprites;
    public AnimState[] states;

    public final void readLayer(DataInputStream in) throws IOException {
        type = in.readShort();
        switch (type) {
            case 0:
                rows = in.readShort();
                columns = in.readShort();
                tiles = new short[rows][columns];
                flips = new byte[rows][columns];
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < columns; c++) {
                        tiles[r][c] = in.readShort();
                        flips[r][c] = in.readByte();
                    }
                }
                break;
            case 1:
                count = in.readShort();
                states = new AnimState[count];
                for (int i = 0; i < count; i++) {
                    AnimState s = states[i] = new AnimState();
                    s.typeId = in.readShort();
                    s.animated = in.readShort() != 0;
                    s.x = in.readShort();
                    s.y = in.readShort();
                    s.startAnim = in.readShort();
                    s.mode = in.readShort();
                }
                break;
            case 2:
                rows = in.readShort();
                columns = in.readShort();
                cells = new byte[rows][columns];
                for (int r = 0; r < rows; r++) {
                    in.readFully(cells[r]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Layout: short type (always 1), short count, short fields (6 or more), then count records
     * of that many shorts: kind/resource id, animated (0/1), x, y (bottom), facing (flip code
     * 0..3), id. Extra fields are skipped. Images and animations are bound later.
     */
    public final void readSpriteLayer(DataInputStream in) throws IOException {
        in.readShort();
        type = 1;
        count = in.readShort();
        int fields = in.readShort();
        short[] f = new short[fields < 6 ? 6 : fields];
        sprites = new Sprite[count];
        for (int i = 0; i < count; i++) {
            for (int k = 0; k < fields; k++) {
                f[k] = in.readShort();
            }
            Sprite s = sprites[i] = new Sprite(f[1] != 0);
            s.type = f[0];
            s.x = f[2];
            s.y = s.homeY = f[3];
            s.facing = f[4];
            s.id = f[5];
            s.hasEffect = true;
        }
    }

    /**
     * Draws a tile grid or an object layer in world coordinates, clipped to the view. Collision
     * layers are never drawn. Objects that matched no resource id are skipped.
     */
    public final void draw(Graphics g) {
        int left = TileMap.scrollX;
        int top = TileMap.scrollY;
        int width = TileMap.viewWidth;
        int height = TileMap.viewHeight;
        g.setClip(0, 0, width, height);
        if (type == 0) {
            int firstColumn = left < 0 ? 0 : left / 24;
            int firstRow = top < 0 ? 0 : top / 24;
            int lastColumn = Math.min((left + width) / 24, columns - 1);
            int lastRow = Math.min((top + height) / 24, rows - 1);
            for (int r = firstRow; r <= lastRow; r++) {
                for (int c = firstColumn; c <= lastColumn; c++) {
                    if (tiles[r][c] != -1) {
                        Gfx.drawImage(g, tileImages[tiles[r][c]], c * 24 - left, r * 24 - top, 20,
                            TileMap.tileFlipOrder[flips[r][c] & 3]);
                    }
                }
            }
        } else if (type == 1 && states != null) {
            for (int i = 0; i < count; i++) {
                AnimState s = states[i];
                if (!Gfx.overlaps(left, top, width, height, s.x, s.y, s.width, s.height)) {
                    continue;
                }
                if (s.animated && s.animation != null) {
                    if (s.frameCount > 0) {
                        s.timer = (s.timer + 1) % s.frameTotal;
                        s.currentFrame = s.frameAt(s.animIndex, s.timer);
                        Animation.draw(g, s.animation.frames, s.animation,
                            s.animation.frameCells[s.animIndex][s.currentFrame], s.x - left, s.y - top, s.flipX, -1);
                    }
                } else if (s.image != null) {
                    Gfx.drawImage(g, s.image, s.x - left, s.y - top, 20, TileMap.tileFlipOrder[s.mode & 3]);
                }
            }
        }
    }
}

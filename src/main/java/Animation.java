import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation read from a .ani file (big-endian):
 * u16 nImages, nImages x image block (see readImage);
 * u16 nFrames, nFrames x {u16 nCells, nCells x cell};
 * u16 nSeqs, nSeqs x {u16 nSteps, nSteps x {u16 frame, u16 dur}}.
 * A cell is u8 img, s16 sx, sy, w, h, dx, dy, u8 transform (Sprite.TRANS_*), u8 layer; (dx, dy)
 * is its top-left corner relative to the origin. A step shows its frame for dur + 1 ticks.
 */
public class Animation {
    /** Mirror (Sprite.TRANS_MIRROR) composed with each transform. */
    private static final int[] FLIP = {2, 3, 0, 1, 5, 4, 7, 6};

    public Image[] frames = new Image[0];
    /** cells[frame]: 9 shorts a cell: img, sx, sy, w, h, dx, dy, transform, layer. */
    public short[][] cells = new short[0][];
    /** [seq][step] -> frame. */
    public short[][] frameCells = new short[0][];
    /** [seq][step] -> extra ticks. */
    public short[][] frameDurations = new short[0][];

    /** Never throws: on a missing or bad file it prints the error and returns empty arrays. */
    public static Animation load(String path) {
        Animation a = new Animation();
        try {
            DataInputStream in = new DataInputStream(Animation.class.getResourceAsStream(path));
            Image[] images = new Image[in.readUnsignedShort()];
            for (int i = 0; i < images.length; i++) {
                images[i] = readImage(in);
            }
            short[][] cells = new short[in.readUnsignedShort()][];
            for (int f = 0; f < cells.length; f++) {
                short[] c = cells[f] = new short[in.readUnsignedShort() * 9];
                for (int i = 0; i < c.length; i += 9) {
                    c[i] = (short) in.readUnsignedByte();
                    for (int k = 1; k < 7; k++) {
                        c[i + k] = in.readShort();
                    }
                    c[i + 7] = (short) in.readUnsignedByte();
                    c[i + 8] = (short) in.readUnsignedByte();
                }
            }
            int seqs = in.readUnsignedShort();
            short[][] steps = new short[seqs][];
            short[][] durs = new short[seqs][];
            for (int s = 0; s < seqs; s++) {
                int n = in.readUnsignedShort();
                steps[s] = new short[n];
                durs[s] = new short[n];
                for (int k = 0; k < n; k++) {
                    steps[s][k] = (short) in.readUnsignedShort();
                    durs[s][k] = (short) in.readUnsignedShort();
                }
            }
            in.close();
            a.frames = images;
            a.cells = cells;
            a.frameCells = steps;
            a.frameDurations = durs;
        } catch (Exception e) {
            System.out.println("Animation " + path + ": " + e);
        }
        return a;
    }

    /** An image block: int len, then len bytes of PNG. */
    public static Image readImage(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return Image.createImage(b, 0, b.length);
    }

    /**
     * Draws the cells of frame frameId of a with images at origin (x, y), mirrored about the
     * origin when flip. layer below 0 draws every cell, otherwise only the cells of that layer.
     */
    public static void draw(Graphics g, Image[] images, Animation a, int frameId, int x, int y, boolean flip, int layer) {
        if (a == null || frameId < 0 || frameId >= a.cells.length) {
            return;
        }
        short[] c = a.cells[frameId];
        for (int i = 0; i < c.length; i += 9) {
            if (layer >= 0 && c[i + 8] != layer) {
                continue;
            }
            int t = c[i + 7];
            int dx = c[i + 5];
            if (flip) {
                dx = -dx - (t < 4 ? c[i + 3] : c[i + 4]);
                t = FLIP[t];
            }
            Gfx.drawRegion(g, images[c[i]], c[i + 1], c[i + 2], c[i + 3], c[i + 4], t, x + dx, y + c[i + 6], 20);
        }
    }

    /** The frame shown t ticks into sequence seq (the last one past its end, -1 if empty). */
    public int frameAt(int seq, int t) {
        short[] f = frameCells[seq];
        for (int k = 0; k < f.length; k++) {
            t -= frameDurations[seq][k] + 1;
            if (t < 0) {
                return f[k];
            }
        }
        return f.length == 0 ? -1 : f[f.length - 1];
    }
}

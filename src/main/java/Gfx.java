import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing, text, timer and math helpers shared by every screen. drawImage counts
 * GameCanvas.drawImageCount; every region drawn (drawRegion, transformed images, digits,
 * animation cells) counts GameCanvas.drawRegionCount.
 */
public class Gfx {
    private static final Random rnd = new Random();
    private static final int[] frameCount = new int[10];
    private static final long[] msStart = new long[10];
    private static int textColor;
    private static Font font12;
    private static Image fadeSource;
    private static Image[] fadeCache;

    /** The font used for text; every caller passes 12, so there is just one. */
    public static Font font(int size) {
        if (font12 == null) {
            font12 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        }
        return font12;
    }

    /** Loads "/" + name + ".png"; prints the error and returns null if that fails. */
    public static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            System.out.println("loadImage " + name + ": " + e);
            return null;
        }
    }

    /**
     * Reads a .pkg (u16 n; n x {UTF name; int len; len bytes PNG}) and returns the images
     * named in names, in that order; a name not in the package stays null.
     */
    public static Image[] loadImageSet(String path, String[] names) {
        Image[] out = new Image[names.length];
        try {
            DataInputStream in = new DataInputStream(Gfx.class.getResourceAsStream(path));
            for (int n = in.readUnsignedShort(); n > 0; n--) {
                String name = in.readUTF();
                Image img = Animation.readImage(in);
                for (int k = 0; k < names.length; k++) {
                    if (name.equals(names[k])) {
                        out[k] = img;
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("loadImageSet " + path + ": " + e);
        }
        return out;
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        if (img == null) {
            return;
        }
        g.drawImage(img, x, y, anchor);
        GameCanvas.drawImageCount++;
    }

    /** transform is a MIDP Sprite.TRANS_* value; 0 draws the plain image. */
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor, int transform) {
        if (transform == 0) {
            drawImage(g, img, x, y, anchor);
        } else if (img != null) {
            drawRegion(g, img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }

    /** Graphics.drawRegion; an empty region (w or h not above 0) draws nothing. */
    public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        if (img == null || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
        GameCanvas.drawRegionCount++;
    }

    /**
     * Draws value with digits, a strip of 10 equal glyphs 0-9, spacing pixels apart. The
     * anchor applies to the whole number. What flag meant is unknown; it is not used.
     */
    public static void drawNumber(Graphics g, Image digits, int value, int x, int y, int spacing, boolean flag, int anchor) {
        if (digits == null) {
            return;
        }
        String s = String.valueOf(value < 0 ? -value : value);
        int n = s.length();
        int gw = digits.getWidth() / 10;
        int h = digits.getHeight();
        int w = n * gw + (n - 1) * spacing;
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < n; i++) {
            drawRegion(g, digits, (s.charAt(i) - '0') * gw, 0, gw, h, 0, x + i * (gw + spacing), y, 20);
        }
    }

    /**
     * A copy of src with its alpha scaled by level/10 (level 10 or more returns src itself).
     * The copies of the last source are cached per level, since this runs every frame.
     */
    public static Image fadeImage(Image src, int level) {
        if (src == null || level >= 10) {
            return src;
        }
        if (level < 0) {
            level = 0;
        }
        if (src != fadeSource) {
            fadeSource = src;
            fadeCache = new Image[10];
        }
        if (fadeCache[level] == null) {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] px = new int[w * h];
            src.getRGB(px, 0, w, 0, 0, w, h);
            for (int i = 0; i < px.length; i++) {
                px[i] = ((px[i] >>> 24) * level / 10) << 24 | (px[i] & 0xFFFFFF);
            }
            fadeCache[level] = Image.createRGBImage(px, w, h, true);
        }
        return fadeCache[level];
    }

    /** Sets the colour of g and of the text drawn next. */
    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
        textColor = rgb;
    }

    /** Sets the colour of the text drawn next; what other meant is unknown, it is not used. */
    public static void setColorPair(int rgb, int other) {
        textColor = rgb;
    }

    public static void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        g.setFont(font(font));
        g.setColor(textColor);
        g.drawString(s, x, y, anchor);
    }

    /** s in outline colour one pixel left, right, up and down, then in fill colour on top. */
    public static void drawOutlinedString(Graphics g, int font, String s, int x, int y, int outline, int fill, int anchor) {
        g.setFont(font(font));
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(fill);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Timer slot: the first call starts it and returns false; later calls return true once ms
     * have passed, and then the slot starts over.
     */
    public static boolean elapsedMs(int ms, int slot) {
        long now = System.currentTimeMillis();
        if (msStart[slot] == 0) {
            msStart[slot] = now;
        } else if (now - msStart[slot] >= ms) {
            msStart[slot] = 0;
            return true;
        }
        return false;
    }

    /** Counts calls in slot; true on every n-th call, and the count starts over. */
    public static boolean elapsedFrames(int n, int slot) {
        if (++frameCount[slot] >= n) {
            frameCount[slot] = 0;
            return true;
        }
        return false;
    }

    /** 0 .. n-1; 0 when n is not above 0. */
    public static int random(int n) {
        return n <= 0 ? 0 : rnd.nextInt(n);
    }

    /** lo .. hi, both included. */
    public static int randomRange(int lo, int hi) {
        return lo + random(hi - lo + 1);
    }

    /** The square root with 6 fraction bits: floor(sqrt(n) * 64). Callers shift it >> 6. */
    public static int sqrt(int n) {
        return (int) Math.sqrt((double) n * 4096);
    }

    public static int abs(int n) {
        return Math.abs(n);
    }

    public static int min(int a, int b) {
        return Math.min(a, b);
    }

    /** Whether two rectangles (x, y, w, h) overlap. */
    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}

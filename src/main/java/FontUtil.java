/** Text metrics for the font Gfx.drawString draws with. */
public class FontUtil {
    public static int charWidth(char c, int font) {
        return Gfx.font(font).charWidth(c);
    }
}

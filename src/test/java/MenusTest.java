import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Main menu, settings, help, about, more games, exit; text wrapping and the Gfx timers. */
public class MenusTest extends GameHarness {
    private static GameCanvas c;
    private static final StringBuffer messages = new StringBuffer();

    /** The main menu: the first call starts the game as a player does (sound on), later calls go back to it. */
    static GameCanvas menu() throws Exception {
        if (GameMidlet.midlet == null || destroyed(GameMidlet.midlet)) midlet();   // as a passed check leaves it
        if (c == null) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable t) {
                    messages.append(text).append('\n');
                }
            });
            c = newGame();
            frames(c, 20);
            press(c, -7);                           // logo: right soft = sound on
            assertFalse(SoundPlayer.muted);
            assertEquals(50, state(c));
            assertNotNull(getStatic(SplashScreen.class, "music"));  // the splash plays its music
            for (int i = 0; i < 400 && state(c) == 50; i++) { frames(c, 1); Thread.sleep(10); }
            for (int i = 0; i < 200 && !((Boolean) get(c, "loadDone")).booleanValue(); i++) frames(c, 1);
            press(c, -5);
        } else {
            GameCanvas.currentCanvas = c;
            c.setState((byte) 3);
        }
        frames(c, 2);
        assertEquals(3, state(c));
        return c;
    }

    /** Down to the menu item, then confirm with the given key. */
    static void open(int item, int key) throws Exception {
        for (int i = 0; i < 7 && index() != item; i++) press(c, -2);
        assertEquals(item, index());
        press(c, key);
    }

    static int index() throws Exception { return num("menuIndex"); }

    static int num(String f) throws Exception { return ((Number) get(c, f)).intValue(); }

    static int px(int x, int y) {
        int[] p = new int[1];
        screen.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    static boolean has(int rgb, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (px(x, y) == rgb) return true;
        return false;
    }

    /** The menu label box (71..171, 216..245) shows a pixel of this colour. */
    static boolean labelHas(int rgb) { return has(rgb, 73, 218, 170, 244); }

    static GameMidlet midlet() {
        GameMidlet m = new GameMidlet();
        m.registerMidlet();
        return m;
    }

    static boolean destroyed(GameMidlet m) throws Exception {
        return ((Boolean) field(javax.microedition.midlet.MIDlet.class, "destroyed").get(m)).booleanValue();
    }

    static boolean heard(String url, int from) throws Exception {
        for (int i = 0; i < 50 && messages.indexOf(url, from) < 0; i++) Thread.sleep(20);
        return messages.indexOf(url, from) >= 0;
    }

    static String[] split(String s, int n) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod("splitText", String.class, int.class);
        m.setAccessible(true);
        return (String[]) m.invoke(null, s, n);
    }

    static String rep(int n) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < n; i++) b.append('\u6b66');
        return b.toString();
    }

    @Test
    public void mainMenuCyclesGreysLoadAndOpensItems() throws Exception {
        menu();
        GameCanvas.isFirstPlay = true;
        set(c, "hasSaveRecord", Boolean.FALSE);
        set(c, "menuIndex", Integer.valueOf(0));
        int[] seen = new int[7];
        for (int i = 0; i < 7; i++) { press(c, -2); seen[i] = index(); }
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 0}, seen);
        press(c, -1);
        assertEquals(6, index());
        for (int i = 0; i < 5; i++) press(c, -1);
        assertEquals(1, index());
        assertTrue(labelHas(0x333333));         // "载入记录" grey without a record
        assertFalse(labelHas(0xFFFFFF));
        press(c, -5);
        assertEquals(3, state(c));              // and it opens nothing
        GameCanvas.isFirstPlay = false;
        set(c, "hasSaveRecord", Boolean.TRUE);
        frames(c, 1);
        assertTrue(labelHas(0xFFFFFF));         // white with one
        GameCanvas.isFirstPlay = true;
        set(c, "hasSaveRecord", Boolean.FALSE);
        int[][] items = {{3, 6, -7}, {4, 7, -7}, {5, 8, -7}, {6, 52, -6}};
        for (int[] it : items) {
            open(it[0], it[0] == 3 ? -6 : -5);  // confirm or left soft
            assertEquals(it[1], state(c));
            press(c, it[2]);
            assertEquals(3, state(c));
        }
        open(0, -5);
        assertEquals(10, state(c));             // first play: the intro stage loads
        assertEquals(9, ((Number) getStatic(GameCanvas.class, "currentMap")).intValue());
    }

    @Test
    public void settingsToggleSoundFromMenuAndPause() throws Exception {
        menu();
        GameCanvas.isFirstPlay = true;
        set(c, "hasSaveRecord", Boolean.FALSE);
        SoundPlayer.muted = false;
        open(3, -5);
        assertEquals(6, state(c));
        assertTrue(px(65, 168) != 0 && px(65, 193) == 0);   // "开启" selected
        press(c, -2);
        assertTrue(SoundPlayer.muted);
        assertTrue(px(65, 168) == 0 && px(65, 193) != 0);   // "关闭" selected
        press(c, -7);
        assertEquals(3, state(c));              // back to the menu it came from
        open(0, -5);
        for (int i = 0; i < 300 && !((Boolean) get(c, "loadDone")).booleanValue(); i++) frames(c, 1);
        press(c, -5);
        assertEquals(5, state(c));
        frames(c, 2);
        assertNull(getStatic(SoundPlayer.class, "player"));    // muted: no music in play
        press(c, -6);                           // pause menu
        assertEquals(9, state(c));
        press(c, -2);                           // first play skips "重选关卡"
        press(c, -5);
        assertEquals(6, state(c));
        press(c, -1);
        assertFalse(SoundPlayer.muted);
        press(c, -7);
        assertEquals(9, state(c));              // back to the pause menu
        press(c, -7);
        frames(c, 2);
        assertEquals(5, state(c));
        assertEquals(3, ((Integer) getStatic(SoundPlayer.class, "current")).intValue());  // intro: boss track
        assertNotNull(getStatic(SoundPlayer.class, "player"));
        press(c, -6); press(c, -2); press(c, -2); press(c, -2);
        press(c, -5); press(c, -5);             // "回主菜单", yes
        assertEquals(3, state(c));
        assertNull(getStatic(SoundPlayer.class, "player"));
    }

    @Test
    public void helpTabsWrapAndScroll() throws Exception {
        menu();
        open(4, -5);
        assertEquals(7, state(c));
        String[] texts = (String[]) getStatic(GameCanvas.class, "helpTexts");
        String[] lines = (String[]) get(c, "creditsLines");
        StringBuffer all = new StringBuffer();
        for (String l : lines) {
            assertTrue(l, Gfx.font(12).stringWidth(l) <= 11 * 12 + 12);   // one kept punctuation at most
            all.append(l);
        }
        assertEquals(texts[0], all.toString());
        press(c, -3);                           // left wraps to the third tab
        assertEquals(2, num("helpIndex"));
        lines = (String[]) get(c, "creditsLines");
        assertEquals("\u7cfb\u7edf\u754c\u9762", lines[0]);
        assertTrue(lines.length > 13);
        assertEquals(0x8C6033, px(210, 71));    // scroll bar thumb at the top
        call(c, "keyPressed", -2);
        frames(c, 40);
        call(c, "keyReleased", -2);
        frames(c, 1);
        assertEquals(lines.length - 13, num("listTopIndex"));
        assertEquals(0x8C6033, px(210, 249));   // at the bottom
        assertTrue(px(210, 71) != 0x8C6033);
        press(c, -1);
        assertEquals(lines.length - 14, num("listTopIndex"));
        press(c, -4);
        press(c, -4);
        assertEquals(1, num("helpIndex"));
        assertEquals(0, num("listTopIndex"));
        assertTrue(((String[]) get(c, "creditsLines"))[0].startsWith("\u63a7\u5236"));
        press(c, -7);
        assertEquals(3, state(c));
    }

    @Test
    public void aboutShowsTitleVersionAndScrolls() throws Exception {
        menu();
        open(5, -5);
        assertEquals(8, state(c));
        assertTrue(has(0xFFFFFF, 60, 56, 180, 70) && has(0xFFFFFF, 100, 70, 140, 84));   // title, version
        int n = num("creditsLineCount");
        assertTrue(n > 12);
        for (int i = 0; i < n; i++) press(c, -2);
        assertEquals(n - 12, num("listTopIndex"));
        press(c, -1);
        assertEquals(n - 13, num("listTopIndex"));
        press(c, -7);
        assertEquals(3, state(c));
    }

    @Test
    public void moreGamesReachesPlatformRequest() throws Exception {
        menu();
        for (int i = 0; i < 7 && index() != 2; i++) press(c, -2);
        assertTrue(labelHas(0xFF0000));         // "更多游戏" in red
        int from = messages.length();
        press(c, -5);
        assertTrue(messages.toString(), heard("handle the following URL: http://portal.example/gcomm1/portal/spchannel.do?url=", from));
        assertEquals(3, state(c));
    }

    @Test
    public void exitBackConfirmAndEnd() throws Exception {
        menu();
        GameMidlet m = GameMidlet.midlet;
        open(6, -5);
        assertEquals(52, state(c));
        press(c, -6);
        assertEquals(3, state(c));              // left soft: back to the menu
        open(6, -5);
        press(c, -7);
        assertEquals(53, state(c));             // right soft: the confirm screen
        int from = messages.length();
        press(c, -7);
        assertEquals(4, state(c));
        assertTrue(destroyed(m));               // right soft: the MIDlet ends
        assertFalse(heard("portal.example", from));
        menu();
        m = GameMidlet.midlet;
        open(6, -5);
        press(c, -7);
        press(c, -6);                           // left soft: the website first, then the end
        assertTrue(heard("portal.example", from));
        assertEquals(4, state(c));
        assertTrue(destroyed(m));
        assertNull(get(c, "gameThread"));
    }

    @Test
    public void splitTextWrapsByDrawnWidthKeepingPunctuationAndCaret() throws Exception {
        passCheck();
        int k = 11 * 12 / FontUtil.charWidth('\u6b66', 12);  // full-width characters a line holds
        assertArrayEquals(new String[] {rep(k), rep(1)}, split(rep(k + 1), 11));
        // closing full-width punctuation stays on the full line, a half-width comma does not
        assertArrayEquals(new String[] {rep(k) + "\uff0c", rep(1)}, split(rep(k) + "\uff0c" + rep(1), 11));
        assertArrayEquals(new String[] {rep(k) + "\u3002", rep(1)}, split(rep(k) + "\u3002" + rep(1), 11));
        assertArrayEquals(new String[] {rep(k), "," + rep(1)}, split(rep(k) + "," + rep(1), 11));
        // '^' after the character that overflows keeps it on the line and is dropped
        assertArrayEquals(new String[] {rep(k) + "\u4e2d", "\u6587"}, split(rep(k) + "\u4e2d^\u6587", 11));
        // a new line ends a line; one at the start of a line adds no empty line
        assertArrayEquals(new String[] {rep(1), rep(2)}, split(rep(1) + "\n\n" + rep(2), 11));
        assertArrayEquals(new String[] {rep(k), rep(1)}, split(rep(k) + "\n" + rep(1), 11));
    }

    @Test
    public void timersFireEveryNthCallAndStartOver() throws Exception {
        boolean[] got = new boolean[6];
        for (int i = 0; i < 6; i++) got[i] = Gfx.elapsedFrames(3, 7);
        assertArrayEquals(new boolean[] {false, false, true, false, false, true}, got);
        for (int i = 1; i < 32; i++) assertFalse(Gfx.elapsedFrames(32, 7));
        assertTrue(Gfx.elapsedFrames(32, 7));
        for (int i = 1; i < 16; i++) assertFalse(Gfx.elapsedFrames(16, 7));   // reused back to back: counts from 0
        assertTrue(Gfx.elapsedFrames(16, 7));
        assertFalse(Gfx.elapsedMs(40, 8));      // the first call starts the slot
        assertFalse(Gfx.elapsedMs(40, 8));
        Thread.sleep(60);
        assertTrue(Gfx.elapsedMs(40, 8));
        assertFalse(Gfx.elapsedMs(40, 8));      // and it starts over
        assertFalse(Gfx.elapsedMs(40, 8));
        Thread.sleep(60);
        assertTrue(Gfx.elapsedMs(40, 8));
    }
}

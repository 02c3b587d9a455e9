import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class HeroTest extends GameHarness {
    static GameCanvas c;
    static Hero p;

    /** Once per class: logo (sound off), splash, loading, confirm: main menu. */
    static void boot() throws Exception {
        if (c != null) return;
        c = newGame();
        frames(c, 20);
        press(c, -7);
        for (int i = 0; i < 400 && state(c) == 50; i++) { frames(c, 1); Thread.sleep(10); }
        for (int i = 0; i < 200 && !((Boolean) get(c, "loadDone")); i++) frames(c, 1);
        press(c, -5);
        frames(c, 2);
        p = GameCanvas.player;
    }

    static Object invoke(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(c, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** A manual save at (x, y) in stage/room as the save point writes it, then 载入记录 from the menu. */
    static void play(int stage, int room, int x, int y) throws Exception {
        boot();
        c.setState((byte) 3);
        GameCanvas.isFirstPlay = false;
        Hero.deathPrompt = false;
        GameCanvas.currentMap = stage;
        TileMap.currentMap = room;
        p.x = x;
        p.y = y;
        invoke("saveGame", true);
        GameCanvas.hasSave = true;
        GameCanvas.savedX = x;
        GameCanvas.savedY = y;
        set(c, "hasSaveRecord", true);
        c.setState((byte) 3);
        assertEquals(1, ((Number) get(c, "menuIndex")).intValue());
        press(c, -5);
        assertEquals(10, state(c));
        for (int i = 0; i < 200 && !((Boolean) get(c, "loadDone")); i++) frames(c, 1);
        press(c, -5);
        assertEquals(5, state(c));
        frames(c, 3);
    }

    static void hold(int key, int n) throws Exception {
        call(c, "keyPressed", key);
        frames(c, n);
        call(c, "keyReleased", key);
    }

    /** Runs frames until the hero is back on the ground and idle (at most n). */
    static void settle(int n) throws Exception {
        for (int i = 0; i < n && !(p.state == 0 && p.landed); i++) frames(c, 1);
    }

    /** Presses key for one frame, then n frames; returns the highest point (smallest y) the feet reached. */
    static int peak(int key, int n) throws Exception {
        call(c, "keyPressed", key);
        frames(c, 1);
        call(c, "keyReleased", key);
        int top = p.y;
        for (int i = 0; i < n; i++) { frames(c, 1); top = Math.min(top, p.y); }
        return top;
    }

    static void tr(String m) throws Exception {
        System.out.println(m + " st=" + p.state + " sub=" + p.subState + " act=" + p.action + " fr=" + p.frame + " x=" + p.x + " y=" + p.y + " gY=" + p.groundY + " vy=" + p.velY + " L=" + p.landed + " fl=" + p.facingLeft);
    }

    /** Room 0-1: floor feet y 263, block cols 16-19 (x 192-239, top 228), ledge cols 29-36 (x 348-443) rows 13-14 (top 156). */
    static void room01(int x) throws Exception {
        play(0, 1, x, 261);
        setStatic(GameCanvas.class, "npcCount", 0);   // its two enemies would interrupt the moves
        p.facingLeft = false;
        settle(10);
    }

    @Test
    public void movesIdleRunWallJumpFallDoubleJumpHangClimb() throws Exception {
        room01(130);
        int f = p.frame;
        frames(c, 3);
        assertEquals(0, p.state);
        assertEquals(0, p.action);                      // idle, weapon 0
        assertNotEquals(f, p.frame);                    // and it plays
        assertEquals(263, p.y);
        call(c, "keyPressed", -3);                      // left against the facing: turns only
        frames(c, 1);
        assertTrue(p.facingLeft);
        assertEquals(130, p.x);
        assertEquals(1, p.action);
        frames(c, 2);
        call(c, "keyReleased", -3);
        frames(c, 1);
        assertEquals(114, p.x);                         // 8 a tick
        assertEquals(0, p.state);
        hold(-4, 12);                                   // turn, then run into the block
        assertEquals(184, p.x);
        assertEquals(263, p.y);                         // stopped, not lifted onto it
        call(c, "keyPressed", -4);
        peak(51, 0);                                    // 3: jump forward onto the block
        for (int i = 0; i < 30 && !(p.landed && p.y == 227); i++) frames(c, 1);
        assertEquals(227, p.y);
        for (int i = 0; i < 30 && p.y != 263; i++) frames(c, 1);   // runs off its far edge
        call(c, "keyReleased", -4);
        assertEquals(263, p.y);
        assertTrue(p.x > 240);
        settle(10);

        room01(300);
        p.facingLeft = true;
        int single = peak(-1, 12);
        settle(20);
        assertEquals(263 - 63, single);
        press(c, -1);
        for (int i = 0; i < 60 && p.velY <= 0; i++) frames(c, 1);  // to the top of the first jump
        int dbl = peak(-1, 12);
        assertTrue("double jump " + dbl, dbl < single - 40);
        settle(40);
        assertTrue(p.y == 263 || p.y == 227);

        room01(300);                                    // facing right, below the ledge's left end
        press(c, -1);
        for (int i = 0; i < 20 && p.state != 11; i++) frames(c, 1);
        assertEquals(11, p.state);
        assertEquals(10, p.action);
        assertEquals(352, p.x);                         // hands on the end cell (col 29)
        assertEquals(13 * 12 + 55, p.y);
        frames(c, 5);
        assertEquals(11, p.state);                      // hangs without falling
        press(c, -1);                                   // up climbs
        assertEquals(12, p.state);
        settle(30);
        assertEquals(155, p.y);                         // standing on the ledge
        assertTrue(p.x > 348 && p.x < 444);
        f = p.x;
        hold(-4, 12);                                   // walks off its right end and falls
        settle(30);
        assertEquals(263, p.y);
        assertTrue(p.x > 444 && p.x > f);
    }

    @Test
    public void hangRulesDropKickOffSideClimbAndWallKick() throws Exception {
        room01(480);                                    // right of the ledge, facing left
        hold(-3, 1);
        settle(5);
        assertTrue(p.facingLeft);
        peak(49, 0);                                    // 1: jump up-left
        for (int i = 0; i < 25 && p.state != 11; i++) frames(c, 1);
        assertEquals(11, p.state);
        assertEquals(36 * 12 + 8, p.x);                 // hands on the end cell (col 36)
        press(c, -2);                                  // down drops
        assertEquals(10, p.state);
        assertEquals(3, p.subState);
        settle(30);
        assertEquals(263, p.y);

        room01(480);
        hold(-3, 1);
        settle(5);
        peak(49, 0);
        for (int i = 0; i < 25 && p.state != 11; i++) frames(c, 1);
        int hx = p.x;
        press(c, 51);                                   // 3, away from the wall: kicks off
        assertFalse(p.facingLeft);
        assertEquals(10, p.state);
        frames(c, 6);
        assertTrue(p.x > hx + 20);
        settle(40);
        assertEquals(263, p.y);

        room01(480);
        hold(-3, 1);
        settle(5);
        peak(49, 0);
        for (int i = 0; i < 25 && p.state != 11; i++) frames(c, 1);
        press(c, 49);                                   // 1, toward the wall: climbs
        assertEquals(12, p.state);
        settle(30);
        assertEquals(155, p.y);

        room01(40);                                     // wall kick off the room's left wall
        call(c, "keyPressed", -3);
        peak(49, 0);
        for (int i = 0; i < 6; i++) frames(c, 1);
        assertEquals(20, p.x);                          // against the wall, in the air
        assertFalse(p.landed);
        call(c, "keyReleased", -3);
        press(c, -1);
        assertEquals(13, p.state);
        for (int i = 0; i < 10 && p.state == 13; i++) frames(c, 1);
        assertEquals(10, p.state);
        assertFalse(p.facingLeft);                      // turned away, pushed off
        int y0 = p.y;
        frames(c, 4);
        assertTrue(p.x > 40 && p.y < y0);
        settle(40);
        assertEquals(263, p.y);
    }

    @Test
    public void gravityWallsAndFalls() throws Exception {
        room01(40);                                     // rising and falling against a wall
        call(c, "keyPressed", -3);
        int top = peak(49, 30);
        call(c, "keyReleased", -3);
        assertEquals(20, p.x);
        assertEquals(263 - 63, top);                    // no stop in mid-air beside the wall
        settle(10);
        assertEquals(263, p.y);
        assertEquals(0, p.velY);

        room01(420);                                    // from the ledge top (jump there by hand)
        p.y = 155;
        frames(c, 2);
        assertEquals(155, p.y);                         // stands on the ledge, no fall through
        assertTrue(p.landed);
        hold(-4, 4);
        for (int i = 0; i < 12; i++) {
            frames(c, 1);
            assertTrue(p.y <= 263);                     // a 108 px fall never sinks into the floor
        }
        assertEquals(263, p.y);
        assertTrue(p.landed);
        hold(-4, 20);                                   // the right wall stops the run
        assertTrue(p.x <= 49 * 12 - 8);
    }

    @Test
    public void deathPromptYesRestoresNoSavesToStageSelect() throws Exception {
        room01(300);
        p.hurt(-p.maxHp);                               // what every damage source calls
        assertEquals(20, p.state);                      // knock-back
        assertTrue(p.defeated);
        boolean posed = false;
        for (int i = 0; i < 120 && !Hero.deathPrompt; i++) { frames(c, 1); posed |= p.state == 17; }
        assertTrue(posed);
        assertTrue(Hero.deathPrompt);
        frames(c, 2);
        assertEquals(5, state(c));
        press(c, -6);                                   // 是: from the checkpoint, full bars
        assertFalse(Hero.deathPrompt);
        assertFalse(p.defeated);
        assertEquals(p.maxHp, p.hp);
        assertEquals(p.maxStamina, p.stamina);
        assertEquals(300, p.x);
        assertEquals(1, TileMap.currentMap);
        settle(10);
        assertEquals(0, p.state);
        hold(-4, 3);
        assertTrue(p.x > 300);                          // plays on

        p.hurt(-p.maxHp);
        for (int i = 0; i < 120 && !Hero.deathPrompt; i++) frames(c, 1);
        press(c, -7);                                   // 否: saved, stage select
        assertFalse(Hero.deathPrompt);
        assertEquals(13, state(c));
        assertFalse(GameCanvas.hasSave);                // the save written is the automatic one
    }

    static int cursor() throws Exception {
        return ((Number) get(c, "pauseCursor")).intValue();
    }

    @Test
    public void pauseMenuItemsAndReturnFromBackground() throws Exception {
        room01(300);
        press(c, -6);                                   // left soft
        assertEquals(9, state(c));
        int x = p.x;
        frames(c, 5);
        assertEquals(x, p.x);                           // the game stands still
        press(c, -5);                                   // 继续游戏
        assertEquals(5, state(c));
        press(c, -6);
        press(c, -2);
        press(c, -2);
        assertEquals(2, cursor());
        press(c, -5);                                   // settings
        assertEquals(6, state(c));
        boolean muted = SoundPlayer.muted;
        press(c, -1);
        assertEquals(!muted, SoundPlayer.muted);
        press(c, -1);
        press(c, -7);
        assertEquals(9, state(c));                      // back to the pause menu
        press(c, -2);
        press(c, -5);                                   // help
        assertEquals(7, state(c));
        press(c, -7);
        assertEquals(9, state(c));
        press(c, -1);
        press(c, -1);
        assertEquals(1, cursor());
        press(c, -5);                                   // 重新选关: asks first
        assertEquals(9, state(c));
        assertTrue((Boolean) get(c, "showQuitConfirm"));
        press(c, -7);                                   // no
        assertEquals(9, state(c));
        assertFalse((Boolean) get(c, "showQuitConfirm"));
        press(c, -2);
        press(c, -2);
        press(c, -2);
        assertEquals(4, cursor());
        press(c, -5);                                   // 返回主菜单: asks, yes
        press(c, -5);
        assertEquals(3, state(c));

        room01(300);
        press(c, -6);
        press(c, -2);
        press(c, -5);
        press(c, -6);                                   // reselect stage, yes
        assertEquals(13, state(c));

        room01(300);
        setStatic(GameCanvas.class, "startupPhase", 2);  // what the check's own display switch leaves
        invoke("hideNotify");
        frames(c, 3);
        invoke("showNotify");
        frames(c, 1);
        assertEquals(9, state(c));                      // back from the background: paused
        press(c, -7);
        assertEquals(5, state(c));
        assertEquals(0, p.state);
    }

    static String[] shown() throws Exception {
        return new String[] {"" + p.upgradeLevels[0], "" + p.upgradeIndex[0], "" + p.upgradeLimits[0], "" + p.upgradeCosts[0]};
    }

    @Test
    public void skillMenuStatsPreviewAndUpgradeRules() throws Exception {
        room01(300);
        p.gold = 0;
        java.util.Arrays.fill(p.upgradeIndex, 0);
        press(c, -7);                                   // right soft
        assertEquals(14, state(c));
        AnimationSprite preview = (AnimationSprite) get(c, "skillAnimSprite");
        assertEquals(21, preview.animation);            // skill 0 previews combo steps 21..24
        frames(c, 12);
        assertTrue(preview.animation > 21);
        press(c, -2);
        press(c, -2);                                   // skill 2: pages 0/3, not learned
        assertFalse(p.upgradeUnlocked[2]);
        press(c, -5);
        assertFalse((Boolean) get(c, "showLevelUpPrompt"));
        assertEquals(13, preview.animation);
        press(c, -1);
        press(c, -1);
        press(c, -5);                                   // skill 0, learned: 是否升级
        assertTrue((Boolean) get(c, "showLevelUpPrompt"));
        press(c, -5);                                   // yes, without experience
        assertTrue(((Number) get(c, "learnCountdown")).intValue() < 0);   // 经验不足，无法学习
        assertEquals(0, p.upgradeIndex[0]);
        frames(c, 25);
        assertFalse((Boolean) get(c, "showLevelUpPrompt"));
        p.gold = 13000;
        press(c, -5);
        press(c, -7);                                   // no
        assertEquals(0, p.upgradeIndex[0]);
        press(c, -5);
        press(c, -5);                                   // yes: 4000 spent, 初级 to 中级
        assertEquals(9000, p.gold);
        assertEquals(1, p.upgradeIndex[0]);
        assertEquals(400, p.upgradeLimits[0]);
        press(c, -5);                                   // prompt stays for the next level
        assertEquals(1000, p.gold);
        assertEquals(2, p.upgradeIndex[0]);
        assertEquals(500, p.upgradeLimits[0]);
        assertTrue((Boolean) get(c, "cannotRelearn"));  // 此技能已不能再学习了
        press(c, -7);
        assertFalse((Boolean) get(c, "cannotRelearn"));
        press(c, -5);
        assertTrue((Boolean) get(c, "cannotRelearn"));
        assertEquals(1000, p.gold);
        press(c, -7);
        press(c, -7);
        assertEquals(5, state(c));
        p.upgradeLevels[3] = 3;
        p.gold = 20000;
        java.util.Arrays.fill(p.upgradeIndex, 0);
        p.startGame();                                  // cost rises with the level: 250 to 350
        assertTrue(p.upgradeUnlocked[3]);
        assertEquals(250, p.upgradeCosts[3]);
        assertTrue(p.buyUpgrade(3, 0));
        assertEquals(350, p.upgradeCosts[3]);
        assertEquals(1000, p.upgradeLimits[3]);
        assertFalse(p.buyUpgrade(3, 1));                // 20000 needed, 8000 left
        assertEquals(8000, p.gold);
        p.upgradeLevels[3] = 0;
    }

    static int pixel(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xFFFFFF;
    }
}

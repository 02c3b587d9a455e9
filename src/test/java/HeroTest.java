import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class HeroTest extends GameHarness {
    static GameCanvas c;
    static Hero p;

    /** Once per class: logo (sound on), splash, loading, confirm: main menu. */
    static void boot() throws Exception {
        if (c != null) return;
        c = toMenu(-7);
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

    static boolean flag(String name) throws Exception {
        return (Boolean) get(c, name);
    }

    /**
     * Room 0-1 through 载入记录 of a manual save at (x, 261), as the save point writes it. Floor: feet
     * y 263; block cols 16-19 (x 192-239, top 228); ledge rows 13-14 cols 29-36 (x 348-443, top 156).
     */
    static void room01(int x) throws Exception {
        boot();
        GameCanvas.isFirstPlay = false;
        Hero.deathPrompt = false;
        GameCanvas.currentMap = 0;
        TileMap.currentMap = 1;
        p.x = GameCanvas.savedX = x;
        p.y = GameCanvas.savedY = 261;
        invoke("saveGame", true);
        GameCanvas.hasSave = true;
        set(c, "hasSaveRecord", true);
        c.setState((byte) 3);
        press(c, -5);
        assertEquals(10, state(c));
        for (int i = 0; i < 200 && !flag("loadDone"); i++) frames(c, 1);
        press(c, -5);
        assertEquals(5, state(c));
        setStatic(GameCanvas.class, "enemyCount", 0); // its two enemies would interrupt the moves
        p.facingLeft = false;
        settle(12);
    }

    static void hold(int key, int n) throws Exception {
        call(c, "keyPressed", key);
        frames(c, n);
        call(c, "keyReleased", key);
    }

    /** Frames until the hero stands idle (at most n). */
    static void settle(int n) throws Exception {
        for (int i = 0; i < n && !(p.state == 0 && p.landed); i++) frames(c, 1);
    }

    /** Presses key for one frame, then n frames; returns the highest feet y reached. */
    static int peak(int key, int n) throws Exception {
        hold(key, 1);
        int top = p.y;
        for (int i = 0; i < n; i++) { frames(c, 1); top = Math.min(top, p.y); }
        return top;
    }

    /** Jumps at the ledge from below its left end (facing right) or right end (facing left). */
    static void hang(boolean fromRight) throws Exception {
        room01(fromRight ? 480 : 300);
        if (fromRight) hold(-3, 1);
        settle(5);
        peak(fromRight ? 49 : -1, 0);
        for (int i = 0; i < 25 && p.state != 11; i++) frames(c, 1);
        assertEquals(11, p.state);
        assertEquals(10, p.action);
        assertEquals(13 * 12 + 55, p.y);
        assertEquals(fromRight ? 36 * 12 + 8 : 30 * 12 - 8, p.x); // hands on the lip cell
    }

    @Test
    public void movesIdleRunWallJumpFallDoubleJump() throws Exception {
        room01(130);
        int f = p.frame;
        frames(c, 3);
        assertEquals(0, p.action); // idle of weapon 0, playing
        assertNotEquals(f, p.frame);
        assertEquals(263, p.y);
        call(c, "keyPressed", -3); // against the facing: turns only
        frames(c, 1);
        assertTrue(p.facingLeft);
        assertEquals(130, p.x);
        assertEquals(1, p.action);
        frames(c, 2);
        call(c, "keyReleased", -3);
        frames(c, 1);
        assertEquals(114, p.x);
        assertEquals(0, p.state);
        hold(-4, 12); // turn, then run into the block
        assertEquals(184, p.x);
        assertEquals(263, p.y); // stopped, not lifted onto it
        call(c, "keyPressed", -4);
        peak(51, 0); // 3: jump forward onto the block
        for (int i = 0; i < 30 && !(p.landed && p.y == 227); i++) frames(c, 1);
        assertEquals(227, p.y);
        for (int i = 0; i < 30 && p.y != 263; i++) frames(c, 1); // off its far edge
        call(c, "keyReleased", -4);
        assertEquals(263, p.y);
        assertTrue(p.x > 240);

        room01(300);
        p.facingLeft = true;
        int single = peak(-1, 12);
        settle(20);
        assertEquals(263 - 63, single);
        press(c, -1);
        for (int i = 0; i < 60 && p.velY <= 0; i++) frames(c, 1); // top of the first jump
        assertTrue(peak(-1, 12) < single - 40);
        settle(40);
        assertTrue(p.y == 263 || p.y == 227);
    }

    @Test
    public void hangClimbDropKickOffAndWallKick() throws Exception {
        hang(false);
        frames(c, 5);
        assertEquals(11, p.state); // hangs without falling
        press(c, -1); // up climbs
        assertEquals(12, p.state);
        settle(30);
        assertEquals(155, p.y); // standing on the ledge, 43 px in
        assertEquals(352 + 43, p.x);
        hold(-4, 12); // off its right end
        settle(30);
        assertEquals(263, p.y);
        assertTrue(p.x > 444);

        hang(true);
        press(c, -2); // down drops
        assertEquals(10, p.state);
        settle(30);
        assertEquals(263, p.y);

        hang(true);
        int x = p.x;
        press(c, 51); // 3, away from the wall: kicks off
        assertFalse(p.facingLeft);
        frames(c, 6);
        assertTrue(p.x > x + 20);
        settle(40);
        assertEquals(263, p.y);

        hang(false);
        x = p.x;
        press(c, 49); // 1, away from the wall: kicks off the same way
        assertTrue(p.facingLeft);
        frames(c, 6);
        assertTrue(p.x < x - 20);
        settle(40);
        assertEquals(263, p.y);

        hang(true);
        press(c, 49); // 1, toward the wall: climbs
        assertEquals(12, p.state);
        settle(30);
        assertEquals(155, p.y);
        assertEquals(440 - 43, p.x);

        room01(40); // wall kick off the room's left wall
        call(c, "keyPressed", -3);
        peak(49, 6);
        assertEquals(20, p.x); // against the wall, in the air
        assertFalse(p.landed);
        call(c, "keyReleased", -3);
        press(c, -1);
        assertEquals(13, p.state);
        for (int i = 0; i < 10 && p.state == 13; i++) frames(c, 1);
        assertFalse(p.facingLeft); // turned away, pushed off
        int y = p.y;
        frames(c, 4);
        assertTrue(p.x > 40 && p.y < y);
        settle(40);
        assertEquals(263, p.y);
    }

    @Test
    public void gravityWallsAndFalls() throws Exception {
        room01(40); // rising and falling while pressed to a wall
        call(c, "keyPressed", -3);
        int top = peak(49, 30);
        call(c, "keyReleased", -3);
        assertEquals(20, p.x);
        assertEquals(263 - 63, top); // no stop in mid-air beside the wall
        settle(10);
        assertEquals(263, p.y);

        room01(420);
        p.y = 155; // as if jumped onto the ledge
        frames(c, 2);
        assertEquals(155, p.y); // stands on it
        assertTrue(p.landed);
        hold(-4, 4);
        for (int i = 0; i < 12; i++) {
            frames(c, 1);
            assertTrue(p.y <= 263); // a 108 px fall never sinks into the floor
        }
        assertEquals(263, p.y);
        hold(-4, 20);
        assertTrue(p.x <= 49 * 12 - 8); // the right wall stops the run
    }

    @Test
    public void deathPromptYesRestoresNoSavesToStageSelect() throws Exception {
        room01(300);
        p.hurt(-p.maxHp); // what every damage source calls
        assertEquals(20, p.state); // knock-back
        boolean posed = false;
        for (int i = 0; i < 120 && !Hero.deathPrompt; i++) { frames(c, 1); posed |= p.state == 17; }
        assertTrue(posed && Hero.deathPrompt); // dead pose, then 是否从记录点开始游戏
        press(c, -6); // yes: from the checkpoint, full bars
        assertFalse(Hero.deathPrompt || p.defeated);
        assertEquals(p.maxHp, p.hp);
        assertEquals(p.maxStamina, p.stamina);
        assertEquals(300, p.x);
        assertEquals(1, TileMap.currentMap);
        settle(10);
        hold(-4, 3);
        assertTrue(p.x > 300); // plays on

        p.hurt(-p.maxHp);
        for (int i = 0; i < 120 && !Hero.deathPrompt; i++) frames(c, 1);
        press(c, -7); // no: saved, stage select
        assertFalse(Hero.deathPrompt);
        assertEquals(13, state(c));
        assertFalse(GameCanvas.hasSave); // the automatic save, not a manual one
    }

    static int cursor() throws Exception {
        return ((Number) get(c, "pauseCursor")).intValue();
    }

    @Test
    public void pauseMenuItemsAndReturnFromBackground() throws Exception {
        room01(300);
        press(c, -6);
        assertEquals(9, state(c));
        int x = p.x;
        hold(-4, 5);
        assertEquals(x, p.x); // the game stands still
        press(c, -5); // continue
        assertEquals(5, state(c));
        press(c, -6);
        press(c, -2);
        press(c, -2);
        press(c, -5); // settings
        assertEquals(6, state(c));
        boolean muted = SoundPlayer.muted;
        press(c, -1);
        assertEquals(!muted, SoundPlayer.muted);
        press(c, -1);
        press(c, -7);
        assertEquals(9, state(c));
        press(c, -2);
        press(c, -5); // help
        assertEquals(7, state(c));
        press(c, -7);
        assertEquals(9, state(c));
        press(c, -1);
        press(c, -1);
        assertEquals(1, cursor());
        press(c, -5); // reselect stage asks first
        assertTrue(flag("showQuitConfirm"));
        press(c, -7); // no
        assertEquals(9, state(c));
        assertFalse(flag("showQuitConfirm"));
        for (int i = 0; i < 3; i++) press(c, -2);
        assertEquals(4, cursor());
        press(c, -5); // back to the main menu, asks, yes
        press(c, -5);
        assertEquals(3, state(c));

        room01(300);
        press(c, -6);
        press(c, -2);
        press(c, -5);
        press(c, -6); // reselect stage, yes
        assertEquals(13, state(c));

        room01(300);
        setStatic(GameCanvas.class, "startupPhase", 2); // as the check's own display switch leaves it
        invoke("hideNotify");
        frames(c, 3);
        invoke("showNotify");
        frames(c, 1);
        assertEquals(9, state(c)); // back from the background: paused
        press(c, -7);
        assertEquals(5, state(c));
    }

    @Test
    public void skillMenuPreviewAndUpgradeRules() throws Exception {
        room01(300);
        p.gold = 0;
        java.util.Arrays.fill(p.upgradeIndex, 0);
        press(c, -7);
        assertEquals(14, state(c));
        AnimationSprite preview = (AnimationSprite) get(c, "skillAnimSprite");
        assertEquals(21, preview.sequence); // skill 0 previews combo steps 21..24
        frames(c, 12);
        assertTrue(preview.sequence > 21);
        press(c, -2);
        press(c, -2); // skill 2: pages 0/3, not learned
        assertEquals(13, preview.sequence);
        press(c, -5);
        assertFalse(flag("showLevelUpPrompt"));
        press(c, -1);
        press(c, -1);
        press(c, -5); // skill 0, learned: 是否升级
        assertTrue(flag("showLevelUpPrompt"));
        press(c, -5); // yes without experience: 经验不足，无法学习
        assertTrue(((Number) get(c, "learnCountdown")).intValue() < 0);
        frames(c, 25);
        assertFalse(flag("showLevelUpPrompt"));
        assertEquals(0, p.upgradeIndex[0]);
        p.gold = 13000;
        press(c, -5);
        press(c, -7); // no
        assertEquals(0, p.upgradeIndex[0]);
        press(c, -5);
        press(c, -5); // yes: 4000 spent, damage 300 to 400
        assertEquals(9000, p.gold);
        assertEquals(1, p.upgradeIndex[0]);
        assertEquals(400, p.skillDamage[0]);
        press(c, -5); // again: 8000, top level
        assertEquals(1000, p.gold);
        assertEquals(500, p.skillDamage[0]);
        assertTrue(flag("cannotRelearn")); // 此技能已不能再学习了
        press(c, -7);
        press(c, -5);
        assertTrue(flag("cannotRelearn"));
        assertEquals(1000, p.gold);
        press(c, -7);
        press(c, -7);
        assertEquals(5, state(c));

        p.upgradeLevels[3] = 3; // a skill learned from its pages: cost rises with the level
        p.gold = 20000;
        java.util.Arrays.fill(p.upgradeIndex, 0);
        p.startGame();
        assertTrue(p.upgradeUnlocked[3]);
        assertEquals(250, p.skillStaminaCost[3]);
        assertTrue(p.buyUpgrade(3, 0));
        assertEquals(350, p.skillStaminaCost[3]);
        assertEquals(1000, p.skillDamage[3]);
        assertFalse(p.buyUpgrade(3, 1)); // 20000 needed, 8000 left
        assertEquals(8000, p.gold);
        p.upgradeLevels[3] = 0;
    }
}

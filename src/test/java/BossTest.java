import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The first-play intro cinematic and the boss pairs. */
public class BossTest extends GameHarness {
    private GameCanvas c;

    /** Logo (sound on or off), splash, loading, confirm: the main menu. */
    private void menu(boolean sound) throws Exception {
        startDevice();
        setStatic(SplashScreen.class, "instance", null);   // a fresh MIDlet start loads the splash again
        try { RecordStore.deleteRecordStore("swordman"); } catch (Exception e) { }   // no record yet
        ((java.util.Random) getStatic(Gfx.class, "rnd")).setSeed(8);                 // repeatable fights
        c = toMenu(sound ? -7 : -6);
        assertEquals(3, state(c));
    }

    /** Down to a main menu item (the cursor starts on "载入记录" when a record exists), then confirm. */
    private void item(int k) throws Exception {
        for (int i = 0; i < 7 && ((Number) get(c, "menuIndex")).intValue() != k; i++) press(c, -2);
        press(c, -5);
    }

    /** The loading screen runs, then confirm starts play. */
    private void loaded() throws Exception {
        for (int i = 0; i < 300 && state(c) == 10; i++) { frames(c, 1); if (i % 10 == 9) press(c, -5); }
        assertEquals(5, state(c));
    }

    private void hold(int key, int n) throws Exception {
        call(c, "keyPressed", key);
        frames(c, n);
        call(c, "keyReleased", key);
        frames(c, 1);
    }

    /** Stage select from "载入记录" with a record that reached the stage, then its room by the debug '#'. */
    private Boss bossRoom(int stage, int room) throws Exception {
        menu(true);
        GameCanvas.isFirstPlay = false;
        GameCanvas.hasSave = false;
        set(c, "hasSaveRecord", true);
        setStatic(GameCanvas.class, "maxStageReached", stage);
        item(1);
        assertEquals(13, state(c));
        frames(c, 30);
        press(c, -5);
        loaded();
        int[] debug = {48, 56, 48, 56, 52, 54};
        for (int k : debug) press(c, k);                  // debug page 1: '#' steps to the next room
        for (int i = 0; i < 9 && TileMap.currentMap != room; i++) press(c, 35);
        for (int k : debug) press(c, k);
        for (int k : debug) press(c, k);                  // pages 2, 0: overlay off
        if (stage == 1) {                                 // walk out of room 5 into the boss room
            call(c, "keyPressed", -4);
            for (int i = 0; i < 300 && TileMap.currentMap == 5; i++) frames(c, 1);
            call(c, "keyReleased", -4);
        }
        assertEquals(room, TileMap.currentMap);
        assertTrue(GameCanvas.hasBoss);
        assertEquals(3, ((Integer) getStatic(SoundPlayer.class, "current")).intValue());  // boss music
        return c.boss;
    }

    @Test
    public void newGameRunsIntroCinematicToStage0() throws Exception {
        menu(true);
        GameCanvas.isFirstPlay = true;
        item(0);                                          // 开始游戏
        assertEquals(9, GameCanvas.currentMap);
        loaded();
        Boss pair = c.boss;
        assertTrue(GameCanvas.hasBoss && pair.type == 2 && pair.subBoss.type == 3);
        assertEquals(3, ((Integer) getStatic(SoundPlayer.class, "current")).intValue());
        boolean[] seen = new boolean[14];
        int maxPhase = 0, restrikes = 0, prevDrop = c.player.dropY, minPairY = 999;
        boolean darkAfterStrike = false, walkedIn = false;
        for (int i = 0; i < 1500 && GameCanvas.isFirstPlay; i++) {
            int cs = GameCanvas.cinematicState;
            frames(c, 1);
            seen[cs] = true;
            walkedIn |= cs == 0 && c.player.x == 110;
            maxPhase = Math.max(maxPhase, Hero.endPhase);
            if (c.player.dropY > prevDrop) restrikes++;
            prevDrop = c.player.dropY;
            if (cs == 7) minPairY = Math.min(minPairY, pair.y);
            darkAfterStrike |= cs >= 8 && GameCanvas.heroSpecialActive;
            if (cs == 10 && GameCanvas.cinematicState == 11) assertFalse(pair.active || pair.subBoss.active);
            if (i % 10 == 9 && (cs == 1 || cs == 6 || cs == 8)) press(c, -5);   // dialogue pages
        }
        for (int s = 0; s < 14; s++) assertTrue("cinematic " + s, seen[s]);
        assertTrue(walkedIn);
        assertTrue(minPairY < 100);                       // the pair rose above the hero and dived
        assertEquals(3, maxPhase);                        // the phoenix strike landed, once
        assertEquals(0, restrikes);
        assertFalse(darkAfterStrike);
        assertFalse(GameCanvas.isFirstPlay);
        assertEquals(0, GameCanvas.currentMap);
        loaded();                                         // stage 0 loads and plays
        assertFalse(GameCanvas.hasBoss || GameCanvas.heroSpecialActive);
        int x0 = c.player.x;
        hold(-4, 10);
        assertTrue(c.player.x > x0);
        RecordStore rs = RecordStore.openRecordStore("swordman", false);
        assertTrue(rs.getNumRecords() > 0);
        rs.closeRecordStore();
    }

    @Test
    public void newGameWithRecordAsksToOverwrite() throws Exception {
        menu(false);
        GameCanvas.isFirstPlay = false;
        set(c, "hasSaveRecord", true);
        setStatic(GameCanvas.class, "maxStageReached", 3);
        item(0);
        assertEquals(true, get(c, "overwriteConfirm"));
        press(c, -7);                                     // no
        assertEquals(3, state(c));
        assertEquals(false, get(c, "overwriteConfirm"));
        assertEquals(3, ((Integer) getStatic(GameCanvas.class, "maxStageReached")).intValue());
        press(c, -5);
        press(c, -6);                                     // yes: progress reset, intro starts
        assertEquals(10, state(c));
        assertTrue(GameCanvas.isFirstPlay);
        assertEquals(9, GameCanvas.currentMap);
        assertEquals(0, ((Integer) getStatic(GameCanvas.class, "maxStageReached")).intValue());
    }

    @Test
    public void bossPairOfStage1FallsToHitsAndOpensTheExit() throws Exception {
        Boss b = bossRoom(1, 6);
        assertTrue(b.type == 2 && b.subBoss.type == 3 && Boss.sharedHp == 30000);
        int prev = Boss.sharedHp;
        boolean normal = false, heavy = false, numbers = false;
        for (int i = 0; i < 900 && !Boss.bossDefeated; i++) {
            call(c, i % 4 < 2 ? "keyPressed" : "keyReleased", -5);
            frames(c, 1);
            numbers |= ((Integer) get(b, "hitEffectTimer")) > 0 || ((Integer) get(b.subBoss, "hitEffectTimer")) > 0;
            if (Boss.sharedHp < prev && !b.defeated) {
                int d = prev - Boss.sharedHp;                // one or both of the pair hit this tick
                normal |= d >= 300 && d < 330;
                heavy |= d >= 450 && d < 480;
            }
            prev = Boss.sharedHp;
        }
        call(c, "keyReleased", -5);
        assertTrue(normal && heavy && numbers);
        assertTrue(Boss.bossDefeated && b.defeated && b.subBoss.defeated && !b.active && !b.subBoss.active);
        assertTrue(((Integer) get(b, "spawnTick")) > 30); // the 30 clones went off one by one
        call(c, "keyPressed", -4);                        // the exit now finishes the stage
        for (int i = 0; i < 300 && state(c) == 5; i++) frames(c, 1);
        call(c, "keyReleased", -4);
        frames(c, 20);
        assertEquals(13, state(c));
        assertEquals(2, ((Integer) getStatic(GameCanvas.class, "maxStageReached")).intValue());
    }

    @Test
    public void bossPairOfStage8PatrolsDivesSpreadsAndHurts() throws Exception {
        Boss b = bossRoom(8, 1);
        assertTrue(b.type == 4 && b.subBoss.type == 5 && Boss.sharedHp == 80000);
        Hero p = c.player;
        boolean patrol = false, charge = false, dive = false, spread = false, bodyHurt = false, minionHurt = false;
        int x0 = b.x, lastHit = -9;
        for (int i = 0; i < 3000 && !(patrol && charge && dive && spread && bodyHurt && minionHurt); i++) {
            int hp = p.hp;
            frames(c, 1);
            String m = "";
            for (Object o : (Object[]) get(b, "minions")) m += ((EffectSprite) o).active ? "1" : "";
            patrol |= b.state == 14 && b.x != x0;
            charge |= b.state == 3;
            dive |= b.state == 22 && b.y < p.y - 100;
            spread |= b.state == 19 && m.length() == 5;
            if (p.hp < hp) {
                assertTrue("hit again on the next frame", i > lastHit + 1);   // the stun and a grace come between hits
                lastHit = i;
                bodyHurt |= b.state == 3 || b.subBoss.state == 3 || b.state == 22;
                minionHurt |= b.state == 19 && b.action == 3;   // the pair hovers; only minions fall
            }
        }
        assertFalse(p.defeated);
        assertTrue(patrol && charge && dive && spread);
        assertTrue(bodyHurt && minionHurt);
        assertEquals(80000, Boss.sharedHp);
    }

    @Test
    public void damageRulesSharedHealthAndDefeat() throws Exception {
        bossRoom(8, 1);
        Hero p = c.player;
        Boss b = c.boss, partner = b.subBoss;
        Hero.endPhase = 0;
        p.comboSet = 1;
        int stat = p.skillDamage[1];
        // Normal hit: the stat plus under a tenth; the hit reaction blocks hits for 4 ticks.
        p.criticalHit = false;
        int before = Boss.sharedHp;
        b.onHit(p, null);
        int d = before - Boss.sharedHp;
        assertTrue(d >= stat && d < stat + stat / 10 && d == (Integer) get(b, "damage"));
        assertEquals(false, get(b, "heavyHit"));
        assertTrue(b.state == 2 && b.action == b.hurtAction && !b.isReady());
        // A critical hit is half as much again; the partner drains the same pool.
        p.criticalHit = true;
        before = Boss.sharedHp;
        partner.onHit(p, null);
        d = before - Boss.sharedHp;
        assertTrue(d >= stat * 3 / 2 && d < stat * 3 / 2 + stat / 10);
        assertEquals(true, get(partner, "heavyHit"));
        // The phoenix strike uses stat 4; skill shots 100/101 use stats 2/3 and add to a hero hit.
        Hero.endPhase = 2;
        before = Boss.sharedHp;
        b.onHit(p, null);
        d = before - Boss.sharedHp;
        Hero.endPhase = 0;
        assertTrue(d >= p.skillDamage[4] && d < p.skillDamage[4] * 11 / 10);
        EffectSprite shot = new EffectSprite(null);
        shot.type = 101;
        p.criticalHit = false;
        before = Boss.sharedHp;
        b.onHit(p, shot);
        d = before - Boss.sharedHp;
        int shown = (Integer) get(b, "damage");
        assertTrue(shown >= p.skillDamage[3] && shown < p.skillDamage[3] * 11 / 10);
        assertTrue(d - shown >= stat && d - shown < stat + stat / 10);
        // At 0 both fall together; bossDefeated waits for the last of the 30 clones.
        Boss.sharedHp = 1;
        partner.onHit(p, null);
        frames(c, 1);
        assertTrue(b.defeated && partner.defeated && Boss.sharedHp == 0 && !Boss.bossDefeated);
        for (int i = 0; i < 120 && !Boss.bossDefeated; i++) frames(c, 1);
        assertTrue(Boss.bossDefeated && !b.active);
        // The one-hit cheat (2,4,6,8,0) sets the pool to 1; a new pair clears bossDefeated.
        GameCanvas.oneHitCheat = true;
        Boss again = new Boss((short) 4);
        again.configure();
        GameCanvas.oneHitCheat = false;
        assertTrue(Boss.sharedHp == 1 && !Boss.bossDefeated);
    }
}

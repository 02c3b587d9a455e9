import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

/** Combat and the debug keys in stage 1 room 0: enemy e0 (type 0) at x 360, e1 (type 1) at 480. */
public class CombatTest extends GameHarness {
    static GameCanvas c;
    static Hero p;

    /** Once: menu, 载入记录 (as with a record) to stage select, 2,0,1,2,1,2, down to stage 1, play. */
    static void boot() throws Exception {
        if (c != null) return;
        c = toMenu(-6);                                 // sound off
        GameCanvas.isFirstPlay = false;
        set(c, "hasSaveRecord", true);
        c.setState((byte) 3);
        press(c, -5);
        assertEquals(13, state(c));
        for (int k : new int[] {50, 48, 49, 50, 49, 50}) press(c, k);
        press(c, -2);
        press(c, -5);
        for (int i = 0; i < 200 && !((Boolean) get(c, "loadDone")); i++) frames(c, 1);
        press(c, -5);
        assertEquals(5, state(c));
        p = GameCanvas.player;
    }

    /** The room entered afresh with the hero at x, full bars, no experience, seeded randomness. */
    static void room(int x) throws Exception {
        boot();
        ((Random) getStatic(Gfx.class, "rnd")).setSeed(6);
        p.x = x;
        p.y = p.groundY = 260;
        p.facingLeft = false;
        p.hp = p.maxHp;
        p.stamina = p.maxStamina;
        p.gold = 0;
        p.comboSet = 0;
        p.upgradeUnlocked[2] = p.upgradeUnlocked[3] = p.upgradeUnlocked[4] = false;
        Method m = GameCanvas.class.getDeclaredMethod("startStageAt", int.class);
        m.setAccessible(true);
        m.invoke(c, 0);
        frames(c, 12);
    }

    static void hold(int key, int n) throws Exception {
        call(c, "keyPressed", key);
        frames(c, n);
        call(c, "keyReleased", key);
        frames(c, 1);
    }

    @Test
    public void comboKillsEnemyThenHurtAndSkillShot() throws Exception {
        room(36);                                       // behind the block, out of the enemies' sight
        // * switches the combo set and shows the tip; 7 casts nothing while locked.
        press(c, 42);
        assertEquals(1, p.comboSet);
        assertEquals(18, c.tipSprite.sequence);
        press(c, 42);
        press(c, 55);
        assertEquals(p.maxStamina, p.stamina);
        assertFalse(p.state == 3);
        p.upgradeUnlocked[2] = true;                    // nor without the stamina to pay
        p.stamina = 150;
        press(c, 55);
        assertTrue(p.state != 3 && p.stamina == 150);
        p.stamina = p.maxStamina;
        p.x = 260;
        Effect e0 = c.enemies[0], e1 = c.enemies[1];
        call(c, "keyPressed", -4);
        for (int i = 0; i < 60 && e0.x - p.x > 50; i++) frames(c, 1);
        call(c, "keyReleased", -4);
        // Held fire chains the combo steps, each hit shows its number and counts; e0 dies.
        call(c, "keyPressed", -5);
        Set<Integer> steps = new HashSet<Integer>();
        int shown = 0, maxCombo = 0;
        for (int i = 0; i < 60 && e0.hp > 0; i++) {
            frames(c, 1);
            steps.add(p.action);
            shown = Math.max(shown, ((Integer) get(e0, "damage")).intValue());
            maxCombo = Math.max(maxCombo, Hero.hitCombo);
        }
        call(c, "keyReleased", -5);
        assertTrue(steps.toString(), steps.contains(21) && steps.contains(22) && steps.contains(23));
        assertTrue(shown >= 300 && e0.hp == 0 && e0.defeated && maxCombo > 4);
        frames(c, 40);
        assertFalse(e0.active);
        assertEquals(450, p.gold);                       // three experience orbs flew in
        // e1 hurts the hero: the bar drops, he is stunned and blinks while invulnerable.
        for (int i = 0; i < 200 && p.hp == p.maxHp; i++) frames(c, 1);
        assertTrue(p.hp < p.maxHp && p.state == 2 && p.invulnerable);
        for (int i = 0; i < 20 && p.invulnerable; i++) frames(c, 1);
        assertFalse(p.invulnerable);
        // Unlocked and paid, 7 costs 200 stamina and its shot (type 100) hurts e1.
        for (int i = 0; i < 40 && p.state != 0; i++) frames(c, 1);
        press(c, 55);
        assertEquals(13, p.action);
        assertEquals(p.maxStamina - 200, p.stamina);
        for (int i = 0; i < 40 && e1.hp == 4000; i++) frames(c, 1);
        assertTrue(e1.hp <= 4000 - 700);
    }

    static int debugPage() throws Exception {
        return ((Integer) getStatic(GameCanvas.class, "debugPage")).intValue();
    }

    @Test
    public void debugKeys() throws Exception {
        room(36);
        setStatic(GameCanvas.class, "debugPage", 0);
        int[] seq = {48, 56, 48, 56, 52, 54};
        for (int k : seq) press(c, k);
        assertEquals(1, debugPage());
        press(c, 35);                                   // page 1: # steps to the next room
        assertEquals(1, TileMap.currentMap);
        for (int k : seq) press(c, k);
        assertEquals(2, debugPage());
        assertTrue((Boolean) getStatic(GameCanvas.class, "showDebug"));
        for (int k : seq) press(c, k);
        assertEquals(0, debugPage());
        press(c, 35);
        assertEquals(1, TileMap.currentMap);
        // 2,4,6,8,0: the next hit kills.
        room(36);
        GameCanvas.oneHitCheat = false;
        for (int k : new int[] {50, 52, 54, 56, 48}) press(c, k);
        assertEquals(1, c.enemies[0].hp);
        c.enemies[0].x = p.x + 30;
        hold(-5, 4);
        assertTrue(c.enemies[0].defeated);
    }

    static int dealt(Effect e, Hero hero, EffectSprite shot) {
        int hp = e.hp;
        e.stateTicks = 4;
        e.applyHit(hero, shot);
        return hp - e.hp;
    }

    static boolean within(int v, int base) {
        return v >= base && v <= base + base / 10;
    }

    @Test
    public void damageAndComboRules() throws Exception {
        room(36);
        Effect e = c.enemies[1];                           // 4000 hp
        int[] lim = p.skillDamage;
        Hero.hitCombo = 0;
        Hero.endPhase = 0;
        p.criticalHit = false;
        p.comboSet = 1;
        assertTrue(within(dealt(e, p, null), lim[1]));   // the combo set's damage plus up to a tenth
        assertEquals(2, e.state);
        assertFalse(e.isAlive());                       // no new hit for 4 ticks
        assertEquals(((Integer) get(e, "damage")).intValue(), 4000 - e.hp);
        p.criticalHit = true;
        assertTrue(within(dealt(e, p, null), lim[1] * 3 / 2));
        assertTrue((Boolean) get(e, "heavyHit"));
        EffectSprite shot = new EffectSprite(null);
        shot.type = 101;
        assertTrue(within(dealt(e, null, shot), lim[3]));
        shot.type = 100;
        assertTrue(within(dealt(e, null, shot), lim[2]));
        assertEquals(4, Hero.hitCombo);                 // every hit counts
        frames(c, 30);
        assertEquals(0, Hero.hitCombo);                 // and the count lapses without hits
        Hero.endPhase = 1;                               // the phoenix strike: stat 4, fatal here
        int before = e.hp;
        e.stateTicks = 4;
        e.applyHit(p, null);
        Hero.endPhase = 0;
        assertTrue(e.hp == 0 && before <= lim[4] + lim[4] / 10);
        assertTrue(e.defeated && e.state == 17 && !e.isAlive());
        boolean[] slots = (boolean[]) getStatic(GameCanvas.class, "effectActive");
        assertTrue(slots[0] && ((int[]) getStatic(GameCanvas.class, "effectCounts"))[0] == 3);
        // A tap starts step 0; a second tap before tick 4 of the step is not queued, so the chain
        // ends; inside ticks 4 to 8 it moves on to step 1.
        room(36);
        press(c, -5);
        assertEquals(21, p.action);
        press(c, -5);
        frames(c, 12);
        assertEquals(0, p.state);
        press(c, -5);
        frames(c, 2);
        press(c, -5);
        frames(c, 6);
        assertEquals(22, p.action);
    }

    @Test
    public void enemyStateMachine() throws Exception {
        room(36);
        Effect e0 = c.enemies[0], e1 = c.enemies[1];
        frames(c, 10);
        assertTrue(e0.state == 14 && e0.x == 360);      // the hero is out of sight: idle
        p.x = 250;
        frames(c, 3);
        assertTrue(e0.state == 4 && e0.facingLeft && e0.x < 360);   // seen: walks to him
        int hp = p.hp;
        for (int i = 0; i < 60 && e0.state != 3; i++) frames(c, 1);
        for (int i = 0; i < 20 && p.hp == hp; i++) frames(c, 1);
        assertTrue(within(hp - p.hp, e0.damageMelee));  // melee in reach
        for (int i = 0; i < 20 && e0.state == 3; i++) frames(c, 1);
        assertEquals(14, e0.state);                      // then a pause before the next attack
        frames(c, 15);
        assertEquals(14, e0.state);
        e0.frozen = true;                               // frozen during the hero's skills
        int x = e0.x;
        p.x = 150;
        frames(c, 20);
        assertTrue(e0.state == 14 && e0.x == x);
        e0.frozen = false;
        e0.stateTicks = 4;
        e0.applyHit(p, null);                           // hurt, then idle again when the action ends
        assertEquals(2, e0.state);
        for (int i = 0; i < 20 && e0.state == 2; i++) frames(c, 1);
        assertTrue(e0.state == 14 || e0.state == 4);
        e0.hp = 1;
        e0.stateTicks = 4;
        e0.applyHit(p, null);                           // death: the action plays, then it is gone
        assertTrue(e0.active && e0.state == 17);
        for (int i = 0; i < 30 && e0.active; i++) frames(c, 1);
        assertFalse(e0.active);
        // Type 1 also blasts (state 19) for damageBlast; type 0 never does.
        p.x = e1.x - 40;
        boolean blasted = false;
        for (int i = 0; i < 400 && !blasted; i++) {
            hp = p.hp;
            frames(c, 1);
            blasted = e1.state == 19 && p.hp < hp;
        }
        assertTrue(blasted && within(hp - p.hp, e1.damageBlast));
        assertEquals(0, e0.damageBlast);
    }

    @Test
    public void orbsAndShots() throws Exception {
        room(36);
        p.hp = p.maxHp - 2000;
        p.stamina = 0;
        p.gold = 9999800;
        Effect src = c.enemies[0];                         // far right of the hero
        GameCanvas.spawnEffects(src, (short) 10, 6);
        GameCanvas.spawnEffects(src, (short) 11, 6);
        GameCanvas.spawnEffects(src, (short) 12, 3);
        frames(c, 5);
        assertEquals(p.maxHp - 2000, p.hp);              // still flying
        frames(c, 60);
        boolean[] slots = (boolean[]) getStatic(GameCanvas.class, "effectActive");
        assertFalse(slots[0] || slots[1] || slots[2]);
        assertEquals(p.maxHp - 2000 + 6 * 200, p.hp);
        assertEquals(6 * 30, p.stamina);
        assertEquals(9999999, p.gold);                   // experience is capped
        // A boss minion (type 1) falling on the hero hurts him by a thirtieth and ends.
        EffectSprite m = new EffectSprite(null);
        m.launch(p.x, p.y - 120, false, (short) 1);
        int hp = p.hp;
        for (int i = 0; i < 30 && m.active; i++) m.update();
        assertTrue(!m.active && m.finished && hp - p.hp == p.maxHp / 30 && p.state == 2);
        // A type 2 shot aimed away flies straight and ends after 90 ticks; the next launch starts still.
        m.velX = 4;
        m.launch(p.x + 200, p.y - 100, false, (short) 2);
        for (int i = 0; i < 90; i++) m.update();
        assertTrue(m.active && m.y == p.y - 100);
        m.update();
        assertFalse(m.active);
        assertEquals(0, m.velX);
    }
}

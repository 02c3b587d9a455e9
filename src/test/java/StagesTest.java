/*
 * Checks stage select, loading, room exits, doors, stage completion, the ending and saved games by
 * writing a record, restarting the MIDlet and driving the canvas with keys. writeSave builds the
 * record field by field. boot resets every non-final static of the game classes to values captured
 * at the first boot, so each restart acts like a fresh process while the record store survives.
 * load chains writeSave, boot and enter. walkTo asserts the camera bounds on every frame, and
 * pixels reads back the emulated screen for drawing checks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Stage select, loading, rooms and camera, stage end, ending, saved game. */
public class StagesTest extends GameHarness {
    /**
     * Filled once, after the device starts on the first boot; every later boot writes these values
     * back.
     */
    static Map<Field, Object> initial;

    /** A (re)start of the MIDlet: statics as a fresh class load leaves them, RMS kept; on to the menu. */
    static GameCanvas boot() throws Exception {
        startDevice();
        String[] names = {"GameCanvas", "TileMap", "Hero", "Boss", "Character", "Effect", "Sprite", "SplashScreen",
                "SoundPlayer", "Gfx", "EffectSprite", "AnimationSprite", "Animation", "StoryText"};
        if (initial == null) {
            initial = new HashMap<Field, Object>();
            // Only static non-final fields of the listed classes are captured; setAccessible lets
            // private ones be read and later written back.
            for (String n : names)
                for (Field f : Class.forName(n).getDeclaredFields())
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initial.put(f, f.get(null));
                    }
        }
        // Writing the snapshot back undoes whatever earlier tests left in statics, for example
        // Boss.bossDefeated set to true in the boss test.
        for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, e.getValue());
        GameCanvas c = toMenu(-6); // sound off
        assertEquals(3, state(c));
        return c;
    }

    /** A record as saveGame writes it; group < 0 = no manual save position. */
    static void writeSave(int group, int room, int x, int y, int maxStage) throws Exception {
        startDevice();
        // Any old store is deleted, so the record added below is the only one.
        try { RecordStore.deleteRecordStore("swordman"); } catch (Exception e) { }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.writeShort(0); // not first play, no ending
        o.writeBoolean(group >= 0);
        // The position is written only when the flag is true: x and y as shorts, then group and
        // room as bytes. load compares group with GameCanvas.currentMap.
        if (group >= 0) { o.writeShort(x); o.writeShort(y); o.writeByte(group); o.writeByte(room); }
        o.writeByte(maxStage);
        o.writeInt(0);
        for (int i = 0; i < 5; i++) o.writeShort(i < 2 ? 3 : 0);
        o.writeShort(0x908); // hp level 9, stamina level 8
        // The length of the chest block is the resource's second short, read after skipping the
        // first; that many zero bytes follow.
        java.io.DataInputStream in = new java.io.DataInputStream(StagesTest.class.getResourceAsStream("/door/store.dat"));
        in.readShort();
        o.write(new byte[in.readShort()]); // no chest opened
        RecordStore s = RecordStore.openRecordStore("swordman", true);
        s.addRecord(b.toByteArray(), 0, b.size());
        s.closeRecordStore();
    }

    /** Menu "载入记录" → loading (or stage select) → play. */
    static GameCanvas load(int group, int room, int x, int y, int maxStage) throws Exception {
        writeSave(group, room, x, y, maxStage);
        GameCanvas c = boot();
        assertEquals(1, num(c, "menuIndex"));
        press(c, -5);
        // With no saved position, load stops at whatever the fire press led to, which is stage
        // select in the first test.
        if (group < 0) return c;
        enter(c);
        assertEquals(group, GameCanvas.currentMap);
        assertEquals(room, TileMap.currentMap);
        return c;
    }

    static void enter(GameCanvas c) throws Exception {
        assertEquals(10, state(c));
        // Waits up to 200 frames for loadDone, then fire leaves loading, and two frames let play
        // start.
        for (int i = 0; i < 200 && !(Boolean) get(c, "loadDone"); i++) frames(c, 1);
        press(c, -5);
        frames(c, 2);
        assertEquals(5, state(c));
    }

    static Hero hero(GameCanvas c) throws Exception {
        return (Hero) get(c, "player");
    }

    /** Holds left/right to x (re-pressing, then jumping when stuck); the camera stays inside the map. */
    static void walkTo(GameCanvas c, int tx) throws Exception {
        Hero p = hero(c);
        int key = tx > p.x ? -4 : -3, last = -1, stuck = 0, room = TileMap.currentMap;
        call(c, "keyPressed", key);
        // Stops on reaching tx, on leaving play, on a room change or after 400 frames, so walking
        // into an exit ends the walk.
        for (int i = 0; i < 400 && state(c) == 5 && TileMap.currentMap == room && (key == -4 ? p.x < tx : p.x > tx); i++) {
            frames(c, 1);
            TileMap m = TileMap.current();
            // The largest scroll allowed is the map size minus 240 in width and minus 320 in
            // height.
            assertTrue(TileMap.scrollX >= 0 && TileMap.scrollX <= m.pixelWidth - 240);
            assertTrue(TileMap.scrollY >= 0 && TileMap.scrollY <= m.pixelHeight - 320);
            // stuck counts frames without an x change. At 3, 19, 35 and so on the key is released
            // and pressed again; at 9, 25 and so on up is pressed to jump.
            stuck = p.x == last ? stuck + 1 : 0;
            last = p.x;
            if (stuck % 16 == 3) { call(c, "keyReleased", key); call(c, "keyPressed", key); }
            if (stuck % 16 == 9) press(c, -1);
        }
        call(c, "keyReleased", key);
    }

    static int[] pixels(int x, int y, int w, int h) {
        int[] px = new int[w * h];
        // Row by row with stride w, starting at (x, y) on the emulated screen.
        screen.getRGB(px, 0, w, x, y, w, h);
        return px;
    }

    static int num(GameCanvas c, String f) throws Exception {
        return ((Number) get(c, f)).intValue();
    }

    @Test
    public void stageSelectFollowsLinksLocksAndEntersAStage() throws Exception {
        GameCanvas c = load(-1, 0, 0, 0, 0); // record without a manual save
        assertEquals(13, state(c));
        assertEquals(0, GameCanvas.currentMap);
        // Each pair is a key and the stage the cursor must then show: from 0, down to 1, right to
        // 5, left back to 1, up twice to 0, then down to 1.
        int[][] moves = {{-2, 1}, {-4, 5}, {-3, 1}, {-1, 0}, {-1, 0}, {-2, 1}};
        for (int[] m : moves) { press(c, m[0]); assertEquals(m[1], GameCanvas.currentMap); }
        // Captured while stage 1 is still locked, for comparison after the unlock.
        int[] unknown = pixels(17, 21, 75, 20); // "？？？？"
        press(c, -5); // stage 1 not reached: locked message
        assertEquals(13, state(c));
        // A negative lockedTimer marks the locked message; it counts up to 0 within 16 frames, and
        // a down press in the meantime leaves the cursor at 1.
        assertTrue(num(c, "lockedTimer") < 0);
        press(c, -2); // arrows wait for the message
        assertEquals(1, GameCanvas.currentMap);
        frames(c, 16);
        assertEquals(0, num(c, "lockedTimer"));
        press(c, -7); // back to the menu and in again
        assertEquals(3, state(c));
        press(c, -5);
        assertEquals(13, state(c));
        for (int k : new int[] {50, 48, 49, 50, 49, 50}) press(c, k);
        assertEquals(8, num(c, "maxStageReached"));
        frames(c, 1);
        assertFalse(java.util.Arrays.equals(unknown, pixels(17, 21, 75, 20))); // the name now
        press(c, -2);
        press(c, -5);
        enter(c);
        assertEquals(1, GameCanvas.currentMap);
        assertEquals(0, TileMap.currentMap);
        assertEquals(36, hero(c).x); // startTiles[1]: row 22, col 3
        // The foot height must be row 22 of 12 px rows, 264, within 3 px.
        assertEquals(22 * 12, hero(c).groundY - hero(c).footOffset, 3);
    }

    @Test
    public void exitLoadsNextRoomCameraFollowsCloudsDrawn() throws Exception {
        // Stage 1, room 0, saved at x 36, the same start as entering from stage select.
        GameCanvas c = load(1, 0, 36, 261, 1);
        Hero p = hero(c);
        assertNotNull(get(c, "riverImage")); // map type 0: clouds and river
        int cx = ((int[]) get(c, "cloudX"))[1]; // cloud 2 at (cx, 80) over the sky
        assertNotEquals(pixels(cx - 4, 84, 1, 1)[0], pixels(cx + 4, 84, 1, 1)[0]);
        walkTo(c, 400);
        // The camera keeps the hero at viewCenterX: scrollX equals 400 minus viewCenterX, within
        // 12 px.
        assertEquals(400 - TileMap.viewCenterX, TileMap.scrollX, 12); // follows the hero
        walkTo(c, 700);
        assertEquals(1, TileMap.currentMap); // 1-0's exit → 1-1 at its arrival point
        assertEquals(36, p.x, 12);
        assertEquals(74 * 12, p.y - p.footOffset, 12);
        frames(c, 3);
        assertEquals(TileMap.current().pixelHeight - 320, TileMap.scrollY); // clamped to the bottom
        assertEquals(0, TileMap.scrollX);
    }

    @Test
    public void doorNeedsOpenDoorAndUp() throws Exception {
        GameCanvas c = load(0, 3, 150, 261, 0);
        walkTo(c, 345);
        frames(c, 10);
        assertEquals(3, TileMap.interactKind); // door 1 still closed: up only jumps
        press(c, -1);
        frames(c, 30);
        assertEquals(3, TileMap.currentMap);
        for (Sprite s : TileMap.current().layers[2].sprites) if (s.type == 101) s.gateState = 1; // as its switch leaves it
        walkTo(c, 350);
        frames(c, 20);
        assertEquals(2, TileMap.interactKind);
        assertEquals(3, TileMap.currentMap); // no move without up
        press(c, -1);
        for (int i = 0; i < 60 && TileMap.currentMap == 3; i++) frames(c, 1);
        assertEquals(4, TileMap.currentMap);
        assertEquals(36, hero(c).x);
    }

    @Test
    public void lastExitUnlocksNextStageSavesAndShowsStageSelect() throws Exception {
        GameCanvas c = load(0, 5, 500, 261, 0);
        walkTo(c, 720);
        // Walking into the exit at 720 ends the stage, and play gives way to stage select within
        // 60 frames.
        for (int i = 0; i < 60 && state(c) == 5; i++) frames(c, 1);
        assertEquals(13, state(c));
        assertEquals(1, num(c, "maxStageReached"));
        RecordStore s = RecordStore.openRecordStore("swordman", false);
        assertEquals(1, s.getNumRecords()); // the record is overwritten, not added
        s.closeRecordStore();
        c = boot(); // restart: stage 1 reached, no position
        press(c, -5);
        assertEquals(13, state(c));
        assertEquals(1, GameCanvas.currentMap);
    }

    @Test
    public void bossRoomExitOpensAfterBossThenEndingScrollsAndSaves() throws Exception {
        GameCanvas c = load(8, 1, 180, 285, 8);
        Hero p = hero(c);
        p.x = 570; // inside the exit while the boss lives
        frames(c, 15);
        assertEquals(0, TileMap.interactKind);
        assertEquals(5, state(c));
        // Setting the flag directly opens the exit the hero is already standing in, and the ending
        // (state 11) starts within 80 frames.
        Boss.bossDefeated = true;
        for (int i = 0; i < 80 && state(c) == 5; i++) frames(c, 1);
        assertEquals(11, state(c));
        assertTrue((Boolean) get(c, "endingUnlocked"));
        assertTrue(((String[]) get(c, "creditsLines"))[0].startsWith("\u9f99\u6728\u5c9b"));
        int y = num(c, "creditsY");
        frames(c, 5);
        // The credits move 2 px a frame, so 5 frames lower creditsY by 10.
        assertEquals(y - 10, num(c, "creditsY"));
        press(c, -7); // skip
        assertEquals(3, state(c));
        c = boot(); // saved: the ending puts the cursor on stage 0
        press(c, -5);
        assertEquals(13, state(c));
        assertEquals(0, GameCanvas.currentMap);
        assertTrue((Boolean) get(c, "endingUnlocked"));
    }

    @Test
    public void manualSaveSurvivesRestartAndLoadRecordResumesThere() throws Exception {
        GameCanvas c = load(0, 5, 300, 261, 0);
        Hero p = hero(c);
        p.gold = 4321;
        p.upgradeIndex[2] = p.upgradeLevels[3] = 2;
        // Expected back after the reload as maxHp 11000.
        p.hpLevel = 10;
        TileMap.chestOpened[4] = true; // 0-5's chest opened
        set(c, "maxStageReached", 2);
        walkTo(c, 336); // the save point
        press(c, -5);
        assertTrue((Boolean) get(c, "showSaveDialog"));
        press(c, -5);
        frames(c, 15);
        assertFalse((Boolean) get(c, "showSaveDialog"));
        int x = p.x, y = p.y;

        // Statics are reset but the record store is kept, so load record must resume at the manual
        // save.
        c = boot();
        assertFalse(GameCanvas.isFirstPlay);
        press(c, -5);
        enter(c);
        p = hero(c);
        assertEquals(0, GameCanvas.currentMap);
        assertEquals(5, TileMap.currentMap);
        assertEquals(x, p.x);
        assertEquals(y, p.y, 3);
        assertEquals(4321, p.gold);
        assertEquals(2, p.upgradeIndex[2]);
        assertEquals(2, p.upgradeLevels[3]);
        assertEquals(11000, p.maxHp);
        assertEquals(2, num(c, "maxStageReached"));
        // Each chest in room 0-5 must come back opened, with gateState 1, from chestOpened[4].
        for (Sprite s : TileMap.current().layers[2].sprites) if (s.type == 102) assertEquals(1, s.gateState);
    }

    @Test
    public void mapReadersAndCameraClampOnAShippedRoom() throws Exception {
        GameCanvas c = load(0, 1, 150, 261, 0);
        TileMap m = TileMap.current();
        // 25 by 14 cells of 24 px each.
        assertEquals(25 * 24, m.pixelWidth);
        assertEquals(14 * 24, m.pixelHeight);
        assertEquals(5, m.layers.length);
        ObjectLayer ground = m.layers[1];
        assertEquals(0, ground.type);
        // -1 marks an empty cell.
        assertEquals(-1, ground.tiles[5][5]);
        assertEquals(0, ground.tiles[11][5]);
        assertEquals(2, m.layers[4].type);
        assertTrue(TileMap.isTileAt(22, 10, 1)); // floor row 22
        assertFalse(TileMap.isTileAt(21, 10, 1));
        assertFalse(TileMap.isTileAt(28, 10, 1)); // outside the grid
        assertEquals(m.layers[2].count, m.layers[2].sprites.length);
        int kinds = 0;
        // Each type sets bit type & 31, so 102 lands on bit 6, and the expected mask has four
        // bits: 4, 6, 8 and 9.
        for (Sprite s : m.layers[2].sprites) kinds |= 1 << (s.type & 31);
        assertEquals((1 << 8) | (1 << 4) | (1 << 9) | (1 << (102 & 31)), kinds); // 3 placed + the chest
        assertNotNull(m.layers[0].states[0].image); // 1.png from the .pkg
        AnimState torch = m.layers[0].states[1]; // /mapAni/13.ani
        assertNotNull(torch.animation);
        // Each frame lasts its duration plus 1 tick, so frameAt must return i at the tick where
        // frame i starts, and the ticks must add up to frameTotal.
        int seq = torch.animIndex, t = 0;
        for (int i = 0; i < torch.frameCount; i++) {
            assertEquals(i, torch.frameAt(seq, t));
            t += torch.animation.frameDurations[seq][i] + 1;
        }
        assertEquals(t, torch.frameTotal);
        // Each row holds a target x and y and the expected scroll. The origin stays at 0. (5000,
        // 5000) clamps to 600-240 and 336-320. (300, 210) centres x on viewCenterX and gives a
        // scrollY of 10.
        int[][] cam = {{0, 0, 0, 0}, {5000, 5000, 600 - 240, 336 - 320}, {300, 210, 300 - TileMap.viewCenterX, 10}};
        for (int[] k : cam) { // clamped to the map, else centred
            TileMap.centerCamera(k[0], k[1]);
            assertEquals(k[2], TileMap.scrollX);
            assertEquals(k[3], TileMap.scrollY);
        }
    }
}

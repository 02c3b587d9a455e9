/*
 * Drives one shared canvas with key presses and frame steps to check chests, save points, skill
 * pages, pots, doors, switches, ladders, crumbling rock and scripted events in several rooms. boot
 * reaches the menu once. Each test then calls enter, which wipes the record store and chest flags,
 * goes through load record and stage select, and steps to the wanted room before clearing the
 * enemies. place, walkTo, press and frames then move the hero, and sprite finds objects by type in
 * layer 2. The fixed name order runs the tests a_ to g_, and the canvas and statics carry over
 * from one test to the next.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Map objects and story events in stage 0 rooms 1-4 and stage 1 room 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectsTest extends GameHarness {
    /**
     * Shared by every test and replaced when a_ calls boot again; enter expects it either at the
     * menu or in play.
     */
    static GameCanvas c;
    /**
     * Refreshed from GameCanvas.player by enter and after the reload in a_, so the helpers act on
     * the current hero.
     */
    static Hero p;

    @BeforeClass
    public static void boot() throws Exception {
        c = toMenu(-7);
        // State 3 is the menu state that enter requires before it loads.
        assertEquals(3, state(c));
    }

    /** A player with a finished intro and no manual save: menu, load record, stage select, then the debug keys step rooms. */
    static void enter(int stage, int room) throws Exception {
        // A previous test leaves the game in play (state 5), and these four presses bring it back
        // to the menu, which the next assert checks.
        if (state(c) == 5) { press(c, -6); press(c, -1); press(c, -5); press(c, -5); }
        assertEquals(3, state(c));
        // Deleting a store that does not exist throws; that exception is ignored, so each room
        // starts with no saved record.
        try { RecordStore.deleteRecordStore("swordman"); } catch (Exception e) { }
        // With these flags loading skips the intro and any saved position, and no chest counts as
        // opened.
        GameCanvas.isFirstPlay = false;
        GameCanvas.hasSave = false;
        java.util.Arrays.fill(TileMap.chestOpened, false);
        set(c, "hasSaveRecord", true);
        while (((Number) get(c, "menuIndex")).intValue() != 1) press(c, -2);
        // With the cursor on entry 1, fire leads to stage select, state 13.
        press(c, -5);
        assertEquals(13, state(c));
        // For any stage above 0 a single down press follows the number keys, so the cursor ends
        // one stage after 0, which is what g_ asks for.
        if (stage > 0) { for (int k : new int[]{50, 48, 49, 50, 49, 50}) press(c, k); press(c, -2); }
        press(c, -5);
        // Loading is state 10; once loadDone is set a fire press leaves it, and the 200-frame cap
        // turns a stuck load into a failed assert below.
        for (int i = 0; i < 200 && state(c) == 10; i++) { frames(c, 1); if (flag("loadDone")) press(c, -5); }
        assertEquals(5, state(c));
        p = GameCanvas.player;
        for (int k : new int[]{48, 56, 48, 56, 52, 54}) press(c, k);
        // The 35 key is pressed room times starting from room 0, so room 3 takes three presses;
        // currentMap is checked against room afterwards.
        for (int r = 0; r < room; r++) press(c, 35);
        for (int i = 0; i < 12; i++) press(c, new int[]{48, 56, 48, 56, 52, 54}[i % 6]);   // overlay off
        assertEquals(room, TileMap.currentMap);
        for (Effect e : c.enemies) { e.active = false; e.hp = 0; }                                // an empty room
    }

    /** Put the hero down at x (he falls to the floor below). */
    static void place(int x) throws Exception {
        p.x = x;
        p.y = 100;
        // Twenty frames are allowed for the fall to end before the caller walks.
        frames(c, 20);
    }

    static void walkTo(int tx) throws Exception {
        // Holds right (-4) or left (-3) toward tx until x reaches or passes it, for at most 200
        // frames. Unlike StagesTest.walkTo it never jumps, so a wall leaves the hero short of tx
        // without failing.
        int key = p.x < tx ? -4 : -3;
        call(c, "keyPressed", key);
        for (int i = 0; i < 200 && (key == -4 ? p.x < tx : p.x > tx); i++) frames(c, 1);
        call(c, "keyReleased", key);
        // Two frames after the release let the hero stop before the caller reads his position.
        frames(c, 2);
    }

    static Sprite sprite(int type) {
        // Returns the first match only, so a second sprite of the same type is never reached; if
        // none matches, the test fails.
        for (Sprite s : TileMap.current().layers[2].sprites) if (s.type == type) return s;
        throw new AssertionError("no sprite " + type);
    }

    static int num(String field) throws Exception {
        // The cast fails the test if the field is not numeric; flag does the same for booleans.
        return ((Number) get(c, field)).intValue();
    }

    static boolean flag(String field) throws Exception {
        return ((Boolean) get(c, field)).booleanValue();
    }

    @Test
    public void a_chestOpensOnceGivesRewardsAndStaysOpenAfterSaveAndRestart() throws Exception {
        enter(0, 1);
        place(330);
        walkTo(500);
        // From x 330 the hero walks to 500, where type 102 is the chest under test.
        Sprite chest = sprite(102);
        int maxHp = p.maxHp;
        // 53 is the action key for every interaction in these tests.
        press(c, 53);
        frames(c, 10);
        assertEquals(maxHp + 1100, p.maxHp);                 // reward 0: max health up, with its popup
        assertTrue(flag("showPopup"));
        assertTrue(TileMap.chestOpened[chest.id]);
        assertEquals(2, chest.action);
        // The second press closes the popup, and gold is checked only after 60 frames.
        press(c, 53);
        frames(c, 60);
        assertFalse(flag("showPopup"));
        assertTrue("orbs of reward 5 give experience", p.gold > 0);
        // A third press must change nothing, which proves the chest opens only once.
        press(c, 53);
        frames(c, 10);
        assertEquals("opens once", maxHp + 1100, p.maxHp);
        // save point: cursor on touch, "是否保存", yes saves with the position
        walkTo(420);
        Sprite save = sprite(9);
        assertEquals(1, save.phase);
        press(c, 53);
        assertTrue(flag("showSaveDialog"));
        press(c, 53);
        frames(c, 15);
        assertFalse(flag("showSaveDialog"));
        assertTrue(GameCanvas.hasSave);
        // Kept so the reload can be checked to restore this exact x.
        int savedX = p.x;
        // restart: statics as a new process has them, then load record resumes in room 1 with the chest open
        java.util.Arrays.fill(TileMap.chestOpened, false);
        GameCanvas.hasSave = false;
        // Clearing the splash instance and its tick counter lets boot run the splash again, as a
        // new process would.
        setStatic(SplashScreen.class, "instance", null);
        setStatic(SplashScreen.class, "logoTicks", Byte.valueOf((byte) 0));
        boot();
        assertEquals(1, num("menuIndex"));
        press(c, -5);
        for (int i = 0; i < 200 && state(c) == 10; i++) { frames(c, 1); if (flag("loadDone")) press(c, -5); }
        assertEquals(5, state(c));
        frames(c, 5);
        p = GameCanvas.player;
        assertEquals(1, TileMap.currentMap);
        assertEquals(savedX, p.x);
        assertEquals(maxHp + 1100, p.maxHp);
        // Action 2 and gateState 1 are the values of the chest after it opened.
        assertEquals(2, sprite(102).action);
        assertEquals(1, sprite(102).gateState);
    }

    @Test
    public void b_skillPageChestCompletesTheSet() throws Exception {
        enter(0, 3);
        place(280);
        p.upgradeLevels[2] = 2;                              // two of three pages already found
        walkTo(240);
        press(c, 53);
        frames(c, 10);
        assertTrue(flag("showPopup"));
        // The popup names index 2, the same index whose level went from 2 to 3.
        assertEquals(2, num("popupSkillIndex"));
        assertFalse(flag("popupAllLearned"));
        assertEquals(3, p.upgradeLevels[2]);
        press(c, 53);
        assertTrue("全部收齐 follows the page popup", flag("popupAllLearned"));
        press(c, 53);
        assertTrue("held for a moment", flag("showPopup"));
        // A press right away keeps the popup; after 16 frames the same press closes it, so closing
        // depends on elapsed time, not on the number of presses.
        frames(c, 16);
        press(c, 53);
        assertFalse(flag("showPopup"));
    }

    @Test
    public void c_potsBreakAndDropOrbsAndDistanceDoorOpensAndCloses() throws Exception {
        enter(0, 4);
        place(340);
        ((Character) p).hp = 100;
        p.stamina = 0;
        walkTo(455);
        frames(c, 40);
        assertFalse(sprite(4).active);
        assertFalse(sprite(5).active);
        assertFalse(sprite(6).active);
        assertEquals(3, sprite(6).action);                   // two-stage pot: cracked, then broken
        assertTrue(((Character) p).hp > 100);
        assertTrue(p.stamina > 0);
        Sprite door = sprite(101);
        // At x 470 the door (type 101) opens on nearness alone; back at 300 it closes within 30
        // frames, with both gateState and action back at 0.
        walkTo(470);
        frames(c, 8);
        assertEquals(1, door.gateState);
        walkTo(300);
        frames(c, 30);
        assertEquals(0, door.gateState);
        assertEquals(0, door.action);
        walkTo(470);
        frames(c, 8);
        press(c, -1);                                        // up at the open door: next room
        frames(c, 40);
        assertEquals(5, TileMap.currentMap);
    }

    @Test
    public void d_switchOpensDoorWithCameraPanThenBack() throws Exception {
        enter(0, 3);
        place(130);
        walkTo(100);
        // Walking to 100 touches the note, and contact alone shows its popup.
        assertTrue("the note (type 2) pops up", flag("showMessagePopup"));
        press(c, 53);
        assertFalse(flag("showMessagePopup"));
        // Leaving and coming back must not show the note again.
        walkTo(130);
        walkTo(100);
        assertFalse("once per stage load", flag("showMessagePopup"));
        Sprite door = sprite(101), sw = sprite(100);
        assertEquals(0, door.gateState);
        // The action key at the switch (type 100) starts the camera pan in mode 1.
        press(c, 53);
        assertEquals(1, TileMap.cameraMode);
        int scroll = TileMap.scrollX;
        // Mode 1 lasts until the camera has scrolled more than 100 px toward the door; mode 2
        // follows while the door animates with action 1.
        for (int i = 0; i < 100 && TileMap.cameraMode == 1; i++) frames(c, 1);
        assertTrue(TileMap.scrollX > scroll + 100);
        assertEquals(2, TileMap.cameraMode);
        assertEquals(1, door.action);
        // Within 30 frames the camera is back in mode 0 with scrollX no larger than the hero's x.
        for (int i = 0; i < 30 && TileMap.cameraMode != 0; i++) frames(c, 1);
        assertEquals(0, TileMap.cameraMode);
        assertTrue("camera back on the hero", TileMap.scrollX <= p.x);
        frames(c, 20);
        // Twenty more frames let the door finish opening and release the switch.
        assertEquals(1, door.gateState);
        assertFalse(sw.waitingForDoor);
        // At x 374 the hero stands in the open door, and up leads to room 4.
        place(374);
        press(c, -1);
        frames(c, 40);
        assertEquals(4, TileMap.currentMap);
    }

    @Test
    public void e_ladderCatchesAndReleasesAndRockCrumbles() throws Exception {
        enter(0, 2);
        place(556);
        // Up is held at x 556 until the state is 18, on the ladder, for at most 30 frames.
        call(c, "keyPressed", -1);
        for (int i = 0; i < 30 && p.state != 18; i++) frames(c, 1);
        call(c, "keyReleased", -1);
        assertEquals(18, p.state);
        int y = p.y;
        frames(c, 10);
        assertEquals("held by the ladder", y, p.y);
        press(c, -2);                                        // down: climbs down a step and holds again
        assertTrue(p.y > y);
        // Up to eight down steps, six frames apart, until y reaches 263, where the hero leaves the
        // ladder with state 0.
        for (int i = 0; i < 8 && p.y < 263; i++) { press(c, -2); frames(c, 6); }
        assertEquals(263, p.y);
        assertEquals(0, p.state);
        Sprite rock = sprite(12);
        int rockY = rock.y;
        place(300);
        // Walking onto the rock (type 12) from 300 to 355 starts its crumble.
        walkTo(355);
        assertTrue(rock.phase >= 1);
        int maxY = rockY;
        // maxY keeps the lowest point reached, so the drop is seen even if the rock is gone before
        // the loop ends.
        for (int i = 0; i < 60 && rock.active; i++) { frames(c, 1); maxY = Math.max(maxY, rock.y); }
        assertTrue("drops", maxY > rockY);
        assertFalse("and goes", rock.active);
        assertTrue("the hero falls into the pit", p.y > 263);
    }

    @Test
    public void f_dialogueTypesPagesThenNpcWalksOff() throws Exception {
        enter(0, 2);
        place(170);
        walkTo(140);
        // Walking to 140 starts the event; within 40 frames eventState reaches 3, the typed
        // dialogue.
        assertTrue(GameCanvas.eventState >= 1);
        for (int i = 0; i < 40 && GameCanvas.eventState != 3; i++) frames(c, 1);
        assertEquals(3, GameCanvas.eventState);
        frames(c, 3);
        int typed = num("textCharIndex");
        // Three frames after that only part of the page is typed, between 1 and 9 characters.
        assertTrue(typed > 0 && typed < 10);
        press(c, 53);                                        // completes the page
        assertTrue(flag("textLineLocked"));
        assertEquals(0, num("dialogIndex"));
        press(c, 53);                                        // next page
        assertEquals(1, num("dialogIndex"));
        assertFalse(flag("textLineLocked"));
        // Up to six more presses page through the rest; when the text ends, state 4 follows.
        for (int i = 0; i < 6 && GameCanvas.eventState == 3; i++) press(c, 53);
        assertEquals(4, GameCanvas.eventState);
        int npcX = num("eventTargetX");
        frames(c, 3);
        // A change in eventTargetX within 3 frames is how the NPC's walk-off is detected.
        assertTrue("the NPC walks off", num("eventTargetX") != npcX);
        for (int i = 0; i < 200 && GameCanvas.eventState != 0; i++) frames(c, 1);
        assertEquals(0, GameCanvas.eventState);
        assertTrue(flag("skillKeyEnabled"));
        walkTo(200);
        walkTo(140);
        assertEquals("once per stage load", 0, GameCanvas.eventState);
    }

    @Test
    public void g_walkPathEventEndsWithTheFinaleLine() throws Exception {
        // Stage 1, room 1, through the number keys and a down press in enter.
        enter(1, 1);
        place(160);
        walkTo(130);
        for (int i = 0; i < 60 && GameCanvas.eventState != 3; i++) frames(c, 1);
        for (int i = 0; i < 10 && GameCanvas.eventState == 3; i++) press(c, 53);
        assertEquals(4, GameCanvas.eventState);
        // The path can take up to 300 frames to walk before stepPhase reaches its last value, 5.
        for (int i = 0; i < 300 && num("stepPhase") != 5; i++) frames(c, 1);
        assertEquals("path walked, finale line shown", 5, num("stepPhase"));
        // Up to three presses dismiss the finale line; then the event ends within 200 frames.
        for (int i = 0; i < 3 && GameCanvas.eventState == 4; i++) press(c, 53);
        for (int i = 0; i < 200 && GameCanvas.eventState != 0; i++) frames(c, 1);
        assertEquals(0, GameCanvas.eventState);
    }
}

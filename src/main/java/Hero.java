/*
 * Drives the player character: update reads keys each tick and steps a state machine (idle,
 * running, stunned, acting, operating an object, airborne with sub-phases, hanging, climbing, wall
 * kick, knock-back, dead, getting up), then moves the hero, eases the camera lead, starts falls
 * and runs timers. render draws the shadow, key hint, ice sprites, shots, the screen-wide final
 * strike and the aura around the sprite. updateAnimation turns state, subState, phase and comboSet
 * into an animation, so nearly every state change is followed by a call to it. Combo attacks and
 * three stamina-costed specials go through tryAction, nextCombo and updateAction, and the hit
 * handlers stun, grant brief invulnerability and call hurt, which calls die once hp reaches zero.
 * Gold buys upgradeIndex steps that applyUpgrades turns into damage and stamina cost;
 * loadResources must run before startGame, and the static endPhase, auraActive and hitCombo
 * outlive a game, so startGame clears them itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hero extends Character {
    /**
     * Set by every hit handler and by the dying knock-back; update clears it after 9 ticks of
     * counter 0 and at the same moment zeroes the hurt border offsets.
     */
    public boolean invulnerable;
    /**
     * While set, states 0, 1 and 10 first offer the tick to touchedObject.handleHit, and render
     * shows the key hint; update clears it at the end of every input tick, so it holds only while
     * something keeps setting it.
     */
    public boolean pendingInput;
    /**
     * Read only while pendingInput is set or in states 7 and 18, where its handleHit, handleInput
     * and updateSprite are called.
     */
    public Sprite touchedObject;
    /**
     * Allows one double jump per jump: set at take-off unless facingLocked, and cleared as soon as
     * any jump key is seen in the air, whether or not a double jump starts.
     */
    private boolean jumpQueued;
    /**
     * Air steering mode: 0 steers freely, 1 forces velX to +airSpeed and 2 forces it to -airSpeed.
     */
    private byte moveMode;
    /**
     * Horizontal air speed, 6 in a normal jump and 12 while the wall kick animation runs.
     */
    private byte airSpeed;
    public static int baseHeight = 200;
    /**
     * Spent by specials in tryAction and clamped to 0..maxStamina by addStamina.
     */
    public int stamina;
    /**
     * Always staminaLevel times 150 when set here: the default level 8 gives 1200.
     */
    public int maxStamina;
    /**
     * addGold clamps it to 0..9999999; buyUpgrade subtracts directly, after checking the price.
     */
    public int gold;
    /**
     * applyUpgrades and addLevel unlock a category once upgradeLevels reaches this value.
     */
    public static final int[] UPGRADE_CAP = {3, 3, 3, 3, 3};
    /**
     * One row per category, one column per upgradeIndex value 0 to 2; applyUpgrades copies the
     * chosen column into skillDamage.
     */
    public static final int[][] SKILL_DAMAGE = {{300, 400, 500}, {400, 500, 600}, {700, 900, 1100}, {800, 1000, 1200}, {3000, 5000, 7000}};
    /**
     * Two prices per category, indexed by the level argument of buyUpgrade, so level must be 0 or
     * 1; category 4 costs 20000 and then 40000.
     */
    public static final int[][] UPGRADE_PRICES = {{4000, 8000}, {5000, 10000}, {8000, 16000}, {12000, 20000}, {20000, 40000}};
    /**
     * Categories 0 and 1 cost no stamina at any level; only 2 to 4 gate the specials.
     */
    public static final int[][] SKILL_STAMINA_COST = {{0, 0, 0}, {0, 0, 0}, {200, 300, 400}, {250, 350, 450}, {300, 400, 500}};
    /**
     * Starting values only: startGame calls applyUpgrades, which overwrites every entry from
     * SKILL_STAMINA_COST.
     */
    public int[] skillStaminaCost = {0, 0, 100, 100, 100};
    /**
     * Overwritten from SKILL_DAMAGE by applyUpgrades, the same as skillStaminaCost.
     */
    public int[] skillDamage = {600, 600, 600, 500, 600};
    /**
     * Counts toward UPGRADE_CAP per category: categories 0 and 1 start at the cap, 2 to 4 start at
     * 0 and need three addLevel calls each.
     */
    public int[] upgradeLevels = {3, 3, 0, 0, 0};
    /**
     * The column picked in SKILL_DAMAGE and SKILL_STAMINA_COST; it must stay within 0..2, and
     * isUpgradeMaxed treats 2 as the end.
     */
    public int[] upgradeIndex = {0, 0, 0, 0, 0};
    /**
     * tryAction reads entries 2, 3 and 4 to gate actions 1, 2 and 3; applyUpgrades recomputes 2 to
     * 4 at every start.
     */
    public boolean[] upgradeUnlocked = {true, true, true, true, true};
    /**
     * Each level is worth 1100 hp, so the default 9 gives 9900.
     */
    public int hpLevel = 9;
    public int staminaLevel = 8;
    /**
     * Redrawn on every tick of a combo action, true when Gfx.random(100) is below 15.
     */
    public boolean criticalHit;
    /**
     * 0 for the combo, 1 to 3 for the specials; it picks the branch of updateAction, the frame
     * resumed when the aura ends, and which frames update keeps attacking set through.
     */
    public byte actionType;
    /**
     * Set when a press lands inside the timing window during a combo step; the next step starts
     * only when the current animation ends.
     */
    private boolean comboQueued;
    /**
     * Index into the combo tables of the current comboSet, from 0 to 5; any hit resets it to 0.
     */
    private int comboStep;
    /**
     * Set when the last step of a combo ends; 5 ticks of counter 1 later, update resets comboStep
     * to 0.
     */
    private boolean hitPending;
    /**
     * Ticks since the current combo step started, compared with the 4..8 window of comboMinTime
     * and comboMaxTime.
     */
    private int comboTimer;
    private int[] comboLengths = {6, 6};
    /**
     * Forward lunge per combo step, negated when facing left; set 0 lunges 4 on steps 2 to 4, set
     * 1 up to 12 on its last step.
     */
    private static final byte[][] comboDirX = {{0, 0, 4, 4, 4, 0}, {0, 0, 4, 4, 8, 12}};
    /**
     * Both sets open the combo window at 4 ticks for every step.
     */
    private static final byte[][] comboMinTime = {{4, 4, 4, 4, 4, 4}, {4, 4, 4, 4, 4, 4}};
    /**
     * The window closes after 8 ticks, so a press on ticks 4 to 8 continues the combo and any
     * other tick restarts or is ignored.
     */
    private static final byte[][] comboMaxTime = {{8, 8, 8, 8, 8, 8}, {8, 8, 8, 8, 8, 8}};
    /**
     * Animation per combo step: set 0 uses 21 to 26 and set 1 uses 27 to 32; 26 also triggers the
     * ice sprites.
     */
    private static final byte[][] comboAnim = {{21, 22, 23, 24, 25, 26}, {27, 28, 29, 30, 31, 32}};
    /**
     * One row per map index in GameCanvas.currentMap; used only when there is no save.
     */
    private static short[][] startTiles = {{22, 15, 1}, {22, 3, 1}, {25, 3, 1}, {44, 1, 1}, {25, 6, 1}, {22, 2, 1}, {24, 2, 1}, {44, 2, 1}, {24, 2, 1}, {22, 0, 1}};
    /**
     * Distance of each ice pair from the hero in screen units, nearest pair first.
     */
    private static final byte[] SHOOT_OFFSETS = {40, 80, 120};
    /**
     * Three sprites sharing iceAnimation, drawn on the screen side of larger x, at screenX plus
     * the offset.
     */
    private AnimationSprite[] leftIceSprites;
    /**
     * Flipped copies drawn at screenX minus the offset; the third one finishing ends all ice
     * drawing in render.
     */
    private AnimationSprite[] rightIceSprites;
    /**
     * Counts the ticks spent in frames 9 to 25 of animation 26, so the pairs appear one after
     * another.
     */
    private int shotCounter;
    public AnimationSprite auraSprite;
    /**
     * Shot of action 2; while it is active tryAction accepts only the plain combo and comboSet
     * cannot be switched.
     */
    private EffectSprite lightShot;
    /**
     * Shot of action 1; while it is active or its finished flag is still set, tryAction starts
     * nothing.
     */
    private EffectSprite bigDamageShot;
    /**
     * Final strike progress: 0 idle, 1 images rising, 2 effects running, 3 strike due; update
     * resolves 3 and sets it back to 0.
     */
    public static int endPhase;
    /**
     * Screen y of the two rising images of the final strike, decreased by 28 each rendered frame.
     */
    public int dropY;
    /**
     * Cleared by startGame and every 25 input ticks through counter 2.
     */
    public static int hitCombo;
    public static boolean deathPrompt;
    /**
     * Marks the chase knock-back; while set, state 20 runs its own sequence ahead of the defeated
     * one.
     */
    private boolean dead;
    /**
     * Horizontal speed of the defeated bounces: 8 from die, then 2 after the first landing.
     */
    private int bounceSpeedX;
    /**
     * Upward launch speed of the defeated bounces, used negated: 9 from die, then 6.
     */
    private int bounceSpeedY;
    /**
     * Landings counted in the defeated sequence; the second one ends the bouncing.
     */
    private int bounceCount;
    /**
     * Set by hasWallBehind and cleared when a jump starts falling; while set, the opposite key
     * cannot cancel a forced drift.
     */
    private boolean wallKicked;
    /**
     * Set after a climb ends in a fall and cleared on landing; like wallKicked it keeps a forced
     * drift from being cancelled.
     */
    private boolean climbed;
    /**
     * Static, so every render and update checks the same flag; when it ends, render moves the
     * frame of the special onward.
     */
    private static boolean auraActive;
    /**
     * While true, the take-off does not queue a double jump; the end of a landing clears it.
     */
    public boolean facingLocked;
    /**
     * Horizontal slide of the hurt border, lowered by 2 each drawHurtBorder call and zeroed when
     * invulnerability ends.
     */
    private int bgOffsetX;
    /**
     * Vertical slide of the hurt border, handled like bgOffsetX.
     */
    private int bgOffsetY;
    /**
     * Tick counters for tickCounter: update uses index 0 for invulnerability and for the state 17
     * and cinematic waits, 1 for the combo reset, 2 for hitCombo and 4 for the end of
     * bigDamageShot.
     */
    private short[] counters = new short[5];
    /**
     * Drawn on the screen edges by drawHurtBorder.
     */
    private Image hurtImage;
    private Image shadowImage;
    /**
     * A copy of shadowImage faded once to level 12 in loadResources, used for state 3 so that
     * state needs no fade each frame.
     */
    private Image shadowFaded;
    /**
     * Jump phase in state 10: 0 take-off, 1 rising, 2 apex, 3 falling, 4 landing, 5 double jump
     * take-off, 6 double jump rising.
     */
    public int subState;
    /**
     * 0 or 1; it picks the combo tables, the idle and run animations and whether key 128 starts
     * action 1 or 2.
     */
    public int comboSet;
    /**
     * Set while an attack or special is landing; update clears it each input tick unless the aura,
     * the final strike or a held special frame still needs it.
     */
    public boolean attacking;
    /**
     * Animation id of entering a door; while it plays, update handles no input.
     */
    public int doorAction = 33;
    /**
     * Animation id used while operating an object in state 7.
     */
    public int pushAnim = 34;
    /**
     * Recomputed by updateAnimation as idleAction plus 1, so it follows comboSet.
     */
    public int runAnim = 1;

    /**
     * Needs loadResources first, since it uses lightShot, bigDamageShot and footOffset.
     * With the default levels, maxHp is 9*1100=9900 and maxStamina is 8*150=1200, both refilled.
     */
    public final void startGame() {
        // Static combo count from the previous game would otherwise carry over.
        hitCombo = 0;
        maxHp = hpLevel * 1100;
        maxStamina = staminaLevel * 150;
        hp = maxHp;
        stamina = maxStamina;
        defeated = false;
        invulnerable = false;
        bgOffsetY = 0;
        bgOffsetX = 0;
        active = true;
        dead = false;
        // -1 means no shake is running, which also lets update move the camera lead again.
        TileMap.shakeFrames = -1;
        // A save restores the exact position and puts the ground at the saved y.
        if (GameCanvas.hasSave) {
            x = GameCanvas.savedX;
            y = groundY = GameCanvas.savedY;
        } else {
            // Each startTiles row is tile row, tile column and a facing flag, where 0 faces left.
            // Map 0's {22, 15, 1} gives x=180 and y=264 plus footOffset, facing right.
            x = startTiles[GameCanvas.currentMap][1] * 12;
            y = groundY = startTiles[GameCanvas.currentMap][0] * 12 + footOffset;
            facingLeft = startTiles[GameCanvas.currentMap][2] == 0;
        }
        // Rebuilds unlocks, damage and stamina cost from upgradeLevels and upgradeIndex before any
        // action can read them.
        applyUpgrades();
        GameCanvas.heroSpecialActive = false;
        // Clears both shots so that tryAction is not blocked by a shot left from the previous
        // game.
        lightShot.active = false;
        bigDamageShot.active = false;
        endPhase = 0;
        // auraActive is static, so it is cleared here; otherwise an aura left from the previous
        // game would keep drawing.
        auraActive = false;
        // First play starts in the running state, since the cinematic walks the hero in;
        // resetState would put him in idle.
        if (GameCanvas.isFirstPlay) {
            state = 1;
            updateAnimation();
            return;
        }
        resetState();
    }

    /**
     * Categories 2 to 4 unlock only once upgradeLevels reaches the cap of 3; categories 0 and 1
     * keep their flag. upgradeIndex picks the column: at index 0, category 2 gets a damage of 700
     * and a stamina cost of 200.
     */
    private void applyUpgrades() {
        for (int i = 2; i < 5; ++i) {
            upgradeUnlocked[i] = upgradeLevels[i] >= UPGRADE_CAP[i];
        }
        for (int i = 0; i < 5; ++i) {
            // With upgradeIndex {0, 0, 1, 0, 2}, category 2 gets 900 damage and 300 cost and
            // category 4 gets 7000 and 500.
            skillDamage[i] = SKILL_DAMAGE[i][upgradeIndex[i]];
            skillStaminaCost[i] = SKILL_STAMINA_COST[i][upgradeIndex[i]];
        }
    }

    /**
     * Refills hp and stamina to their maxima.
     */
    public final void refillHpAndStamina() {
        hp = maxHp;
        stamina = maxStamina;
    }

    /**
     * Gold is left unchanged when too low; otherwise the price is taken, the index advances one
     * column and the tables are reapplied. Category 2 at level 0 costs 8000: with 10000 gold this
     * leaves 2000 and raises damage from 700 to 900 and cost from 200 to 300.
     */
    public final boolean buyUpgrade(int category, int level) {
        if (gold < UPGRADE_PRICES[category][level]) {
            return false;
        }
        gold -= UPGRADE_PRICES[category][level];
        upgradeIndex[category]++;
        applyUpgrades();
        return true;
    }

    public final boolean isUpgradeMaxed(int category) {
        // upgradeIndex 2 is the last column of the damage and cost tables.
        return upgradeIndex[category] >= 2;
    }

    /**
     * Unlike applyUpgrades this also recomputes the flag of categories 0 and 1; category 2 needs
     * three calls from 0 to reach the cap.
     */
    public final void addLevel(int category) {
        upgradeLevels[category]++;
        upgradeUnlocked[category] = upgradeLevels[category] >= UPGRADE_CAP[category];
    }

    /**
     * Raising the level also refills hp: one level from 9 gives a maxHp of 11000 and hp 11000.
     * Nothing changes while GameCanvas.isHashMismatchB() returns true.
     */
    public final void addHpLevel(int amount) {
        if (GameCanvas.isHashMismatchB()) {
            return;
        }
        hpLevel += amount;
        maxHp = hpLevel * 1100;
        hp = maxHp;
    }

    /**
     * One level from 8 gives a maxStamina of 1350, refilled at once.
     */
    public final void addStaminaLevel(int amount) {
        staminaLevel += amount;
        maxStamina = staminaLevel * 150;
        stamina = maxStamina;
    }

    /**
     * Draws in layers: shadow, hint and ice sprites first, then whatever paint draws, then shots,
     * final strike images and aura, and paintLayer(g, 2) last, on top of all of them.
     */
    public final void render(Graphics g) {
        if (active) {
            // The shadow uses groundY, not y, so it stays on the floor while the hero is in the
            // air.
            screenX = x - TileMap.scrollX;
            screenY = groundY - TileMap.scrollY;
            // The shadow shows only within 200 units of the ground; its fade level is 10 minus a
            // thirtieth of the height, so 90 units up gives level 7.
            if (!GameCanvas.enteringDoor && groundY - y < 200) {
                if (state == 3) {
                    Gfx.drawImage(g, shadowFaded, screenX, screenY, 3);
                } else {
                    Gfx.drawImage(g, Gfx.fadeImage(shadowImage, 10 - (groundY - y) / 30), screenX, screenY, 3);
                }
            }
            if (pendingInput) {
                // Key hint drawn above the hero's head
                switch (touchedObject.promptType) {
                    case 0: {
                        Gfx.setColor(g, 16711935);
                        // The hint is placed 20 units above the top of the hero, in screen
                        // coordinates.
                        Gfx.drawString(g, 12, "\u63095\u952e", x - TileMap.scrollX, y - TileMap.scrollY - height - 20, 0);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Animation 26 is step 5 of combo set 0. Between frames 9 and 25 it raises three ice
            // pairs. Pair i shows once shotCounter exceeds 6*i (ticks 1, 7 and 13), placed 40, 80
            // and 120 units to either side. The shake starts on frame 10.
            if (!paused && action == 26 && frame > 8 && frame < 26) {
                if (frame == 10) {
                    // Frame 10 can last several ticks, so the shake may be started again on each
                    // of them.
                    TileMap.startShake(4, 16);
                }
                shotCounter++;
                // Drawing stops once the third right ice sprite is done. resetIceSprites runs whenever
                // animation 26 starts, so shotCounter restarts at 0.
                if (!rightIceSprites[2].finished) {
                    for (int i = 0; i < 3; ++i) {
                        if (!rightIceSprites[i].finished && shotCounter > i * 6) {
                            rightIceSprites[i].draw(g, screenX - SHOOT_OFFSETS[i], screenY, false);
                        }
                        if (leftIceSprites[i].finished || shotCounter <= i * 6) continue;
                        leftIceSprites[i].draw(g, screenX + SHOOT_OFFSETS[i], screenY, false);
                    }
                }
            }
        }
        paint(g);
        if (!paused) {
            if (lightShot.active) {
                lightShot.draw(g);
            }
            if (bigDamageShot.active) {
                bigDamageShot.draw(g);
            }
            // endPhase 1 starts with dropY at screenHeight and rises 28 per frame. On first play,
            // shake and hit effects repeat below -700 and the strike fires below -2000.
            // Otherwise the thresholds are -120 and -1200, about (screenHeight+1200)/28 frames
            // after the start.
            if (endPhase > 0) {
                // The two images are anchored with 20 and 24, which match the TOP|LEFT and
                // TOP|RIGHT anchors of MIDP Graphics, so one hugs the left edge and one the right.
                Gfx.drawImage(g, GameCanvas.currentCanvas.phenixImage, 0, dropY, 20);
                Gfx.drawImage(g, GameCanvas.currentCanvas.phenixImage, GameCanvas.screenWidth, dropY, 24, 2);
                dropY -= 28;
                if (GameCanvas.isFirstPlay) {
                    if (dropY < -2000) {
                        endPhase = 3;
                    } else if (dropY < -700) {
                        GameCanvas.addHitEffect(Gfx.randomRange(40, 200) + TileMap.scrollX, Gfx.randomRange(100, 280) + TileMap.scrollY);
                        TileMap.startShake(2, 10);
                        endPhase = 2;
                    }
                } else if (dropY < -1200) {
                    endPhase = 3;
                } else if (dropY < -120) {
                    GameCanvas.addHitEffect(Gfx.randomRange(40, 200) + TileMap.scrollX, Gfx.randomRange(100, 280) + TileMap.scrollY);
                    TileMap.startShake(2, 10);
                    endPhase = 2;
                }
            }
            // When the aura finishes, each action resumes at a set frame: type 1 at 8, type 3 at
            // 13. Type 2 resumes at 2, and also drops attacking and calls
            // setEntitiesFrozen(false).
            if (auraActive) {
                // The aura is drawn 40 units above the feet and keeps playing over all the frames
                // that holdFrame is keeping still.
                auraSprite.draw(g, screenX, screenY - 40, false);
                if (auraSprite.finished) {
                    auraActive = false;
                    switch (actionType) {
                        case 1: {
                            frame = 8;
                            break;
                        }
                        case 2: {
                            attacking = false;
                            GameCanvas.currentCanvas.setEntitiesFrozen(false);
                            frame = 2;
                            break;
                        }
                        case 3: {
                            frame = 13;
                        }
                    }
                }
            }
        }
        // The second layer is drawn even when the hero is inactive, since this call sits outside
        // the active check.
        paintLayer(g, 2);
    }

    public final void update() {
        // First play bypasses all normal input, physics and timers; only the two cinematic stages
        // below move the hero.
        if (GameCanvas.isFirstPlay) {
            switch (GameCanvas.cinematicState) {
                case 0: {
                    // Walks 6 units right per tick and stops at 110 in pose 53.
                    x += 6;
                    if (x > 110) {
                        x = 110;
                        setAction(53, false);
                    }
                    // tickCounter is reached only while pose 53 plays, so counter 0 counts just
                    // those ticks and stage 1 starts 21 ticks after the pose begins.
                    if (action != 53 || !tickCounter(20, 0)) break;
                    GameCanvas.cinematicState = 1;
                    GameCanvas.eventFlag = true;
                    break;
                }
                case 7: {
                    // Stage 7 starts the type 3 action once while cinematicPan is set, and ends
                    // when endPhase reaches 3.
                    if (GameCanvas.cinematicPan && state != 3) {
                        GameCanvas.cinematicPan = false;
                        actionType = 3;
                        state = 3;
                        setAction(15, true);
                        GameCanvas.heroSpecialActive = true;
                        GameCanvas.currentCanvas.setEntitiesFrozen(true);
                        GameCanvas.currentCanvas.selectHitEffects();
                    }
                    if (state == 3) {
                        updateAction();
                    }
                    if (endPhase < 3) break;
                    attacking = false;
                    endPhase = 0;
                    GameCanvas.heroSpecialActive = false;
                    break;
                }
            }
            return;
        }
        // No input is handled while paused, during an event, or while doorAction plays.
        if (!paused && GameCanvas.eventState == 0 && action != doorAction) {
            // attacking stays set while the aura or final strike runs, and while a special is past
            // its hit frame: from frame 8 for type 1 and from frame 13 for type 3.
            if (!auraActive && endPhase == 0 && (actionType != 1 || frame < 8) && (actionType != 3 || frame < 13)) {
                attacking = false;
            }
            // Movement comes only from this tick's keys, so velX restarts at 0 every input tick.
            velX = 0;
            switch (state) {
                case 0: {
                    // An interaction that handleHit accepts takes the whole tick. After it, the
                    // first matching key wins: specials, then the combo, then the jump keys,
                    // horizontal keys and the combo set switch, so holding a special key beats a
                    // jump.
                    if (pendingInput && touchedObject.handleHit(this)) break;
                    if (GameCanvas.isKeyDown(128)) {
                        if (comboSet == 0) {
                            tryAction((byte) 1);
                        } else {
                            tryAction((byte) 2);
                        }
                        break;
                    }
                    if (GameCanvas.isKeyDown(512)) {
                        tryAction((byte) 3);
                        break;
                    }
                    if (GameCanvas.isConfirmPressed()) {
                        // tryAction(0) only picks the combo type; nextCombo then continues or
                        // restarts the combo and starts its animation.
                        tryAction((byte) 0);
                        nextCombo();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(4096)) {
                        startJump();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(2)) {
                        facingLeft = true;
                        startJump();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(8)) {
                        facingLeft = false;
                        startJump();
                        break;
                    }
                    // A press against the facing only turns the hero for that tick; from the next
                    // tick the same key moves him 8 units.
                    if (GameCanvas.isKeyPressed(16384)) {
                        if (facingLeft) {
                            velX = -8;
                        } else {
                            facingLeft = true;
                        }
                        state = 1;
                        updateAnimation();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(32768)) {
                        if (facingLeft) {
                            facingLeft = false;
                        } else {
                            velX = 8;
                        }
                        state = 1;
                        updateAnimation();
                        break;
                    }
                    if (!GameCanvas.isKeyDown(1024)) break;
                    // Switch between the two combo sets
                    if (!lightShot.active) {
                        if (comboSet == 0) {
                            comboSet = 1;
                        } else {
                            comboSet = 0;
                        }
                        // The new set starts at step 0 with a fresh timer, so a combo cannot jump
                        // between the two sets.
                        comboStep = 0;
                        comboTimer = 0;
                        updateAnimation();
                        GameCanvas.currentCanvas.selectHitEffects();
                        GameCanvas.currentCanvas.tipSprite.setAnimation(18, true);
                    }
                    break;
                }
                // Same priorities as idle, but a horizontal key here keeps running without
                // changing the animation, and no key at all returns to idle.
                case 1: {
                    if (pendingInput && touchedObject.handleHit(this)) break;
                    if (GameCanvas.isKeyDown(128)) {
                        if (comboSet == 0) {
                            tryAction((byte) 1);
                        } else {
                            tryAction((byte) 2);
                        }
                        break;
                    }
                    if (GameCanvas.isKeyDown(512)) {
                        tryAction((byte) 3);
                        break;
                    }
                    if (GameCanvas.isConfirmPressed()) {
                        tryAction((byte) 0);
                        nextCombo();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(4096)) {
                        startJump();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(2)) {
                        facingLeft = true;
                        startJump();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(8)) {
                        facingLeft = false;
                        startJump();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(16384)) {
                        if (facingLeft) {
                            velX = -8;
                        } else {
                            facingLeft = true;
                        }
                        break;
                    }
                    if (GameCanvas.isKeyPressed(32768)) {
                        if (facingLeft) {
                            facingLeft = false;
                        } else {
                            velX = 8;
                        }
                        break;
                    }
                    velX = 0;
                    state = 0;
                    updateAnimation();
                    break;
                }
                case 2: {
                    // Stun lasts as long as its animation; zeroing stateTicks here starts the
                    // grace period that canAct checks.
                    if (!actionDone) break;
                    stateTicks = 0;
                    state = 0;
                    updateAnimation();
                    break;
                }
                case 3: {
                    updateAction();
                    break;
                }
                // State 7 hands the side keys to the touched object and skips the normal move.
                // Releasing fire returns to idle, and every branch calls updateSprite.
                case 7: {
                    if (GameCanvas.isKeyPressed(4096)) {
                        startJump();
                        touchedObject.updateSprite();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(2)) {
                        facingLeft = true;
                        startJump();
                        touchedObject.updateSprite();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(8)) {
                        facingLeft = false;
                        startJump();
                        touchedObject.updateSprite();
                        break;
                    }
                    if (GameCanvas.isKeyPressed(16384)) {
                        touchedObject.handleInput(this, true);
                        break;
                    }
                    if (GameCanvas.isKeyPressed(32768)) {
                        touchedObject.handleInput(this, false);
                        break;
                    }
                    if (GameCanvas.isFireReleased()) {
                        state = 0;
                        updateAnimation();
                        touchedObject.updateSprite();
                        break;
                    }
                    setAction(pushAnim, false);
                    touchedObject.updateSprite();
                    break;
                }
                case 10: {
                    // Jump flow: take-off, rising, apex, falling, landing, then idle; a double
                    // jump goes 5 to 6 and rejoins at apex. Each step waits for actionDone,
                    // reachedApex or landed.
                    if (pendingInput && touchedObject.handleHit(this)) break;
                    switch (subState) {
                        case 0: {
                            if (!actionDone) break;
                            jumpQueued = !facingLocked;
                            // -21 launches the rise; a positive velY moves the hero down.
                            velY = -21;
                            subState = 1;
                            updateAnimation();
                            break;
                        }
                        case 1:
                        case 6: {
                            if (!reachedApex) break;
                            subState = 2;
                            updateAnimation();
                            break;
                        }
                        case 2: {
                            // The apex phase lasts while reachedApex stays true and gives way to
                            // the fall once it clears.
                            if (reachedApex) break;
                            wallKicked = false;
                            // Each fall starts at the normal air speed and with the wall kick mark
                            // cleared.
                            airSpeed = 6;
                            subState = 3;
                            updateAnimation();
                            break;
                        }
                        case 3: {
                            if (!landed) break;
                            velY = 0;
                            landed = false;
                            subState = 4;
                            updateAnimation();
                            break;
                        }
                        case 4: {
                            if (!actionDone) break;
                            facingLocked = false;
                            climbed = false;
                            state = 0;
                            updateAnimation();
                            break;
                        }
                        case 5: {
                            if (!actionDone) break;
                            velY = -21;
                            subState = 6;
                            updateAnimation();
                            break;
                        }
                    }
                    // No air steering or wall checks during either take-off or the landing.
                    if (subState == 0 || subState == 5 || subState == 4) break;
                    // In moveMode 0 the hero steers freely, but a press against the facing only
                    // turns him that tick. Modes 1 and 2 force a drift of airSpeed. During the
                    // fall (subState 3) the opposite key cancels that drift, except after a wall
                    // kick (wallKicked) or a climb (climbed).
                    switch (moveMode) {
                        case 0: {
                            if (GameCanvas.isKeyPressed(16384)) {
                                if (!facingLeft) {
                                    facingLeft = true;
                                    break;
                                }
                                velX = -airSpeed;
                                break;
                            }
                            if (!GameCanvas.isKeyPressed(32768)) break;
                            if (facingLeft) {
                                facingLeft = false;
                                break;
                            }
                            velX = airSpeed;
                            break;
                        }
                        case 1: {
                            if (!wallKicked && !climbed && subState == 3 && GameCanvas.isKeyPressed(16384)) {
                                moveMode = 0;
                                break;
                            }
                            velX = airSpeed;
                            break;
                        }
                        case 2: {
                            if (!wallKicked && !climbed && subState == 3 && GameCanvas.isKeyPressed(32768)) {
                                moveMode = 0;
                                break;
                            }
                            velX = -airSpeed;
                        }
                    }
                    // Check whether the hero runs into a wall he can grab
                    boolean wallHit = false;
                    if (!defeated) {
                        // The wall check covers the head row and the row below it on the side the
                        // hero faces, against this tick's velX.
                        tileY = (y - height) / 12;
                        if (facingLeft) {
                            leftColumn = (x - halfWidth + 1) / 12;
                            if (hitsWall(tileY, tileY + 1, leftColumn, 2, velX)) {
                                wallHit = true;
                            }
                        } else {
                            rightColumn = (x + halfWidth - 1) / 12;
                            if (hitsWall(tileY, tileY + 1, rightColumn, 2, velX)) {
                                wallHit = true;
                            }
                        }
                    }
                    // Without a wall to grab, a jump key in the air starts a wall kick if
                    // hasWallBehind finds a tile, or else the queued double jump; the queue is
                    // spent either way.
                    if (!wallHit) {
                        if (GameCanvas.isKeyDown(4096)) {
                            if (hasWallBehind()) {
                                airSpeed = 12;
                                state = 13;
                                updateAnimation();
                            } else if (jumpQueued) {
                                startDoubleJump();
                            }
                            jumpQueued = false;
                            break;
                        }
                        if (GameCanvas.isKeyDown(2)) {
                            if (hasWallBehind()) {
                                airSpeed = 12;
                                state = 13;
                                updateAnimation();
                            } else if (jumpQueued) {
                                facingLeft = true;
                                startDoubleJump();
                            }
                            jumpQueued = false;
                            break;
                        }
                        if (!GameCanvas.isKeyDown(8)) break;
                        if (hasWallBehind()) {
                            airSpeed = 12;
                            state = 13;
                            updateAnimation();
                        } else if (jumpQueued) {
                            facingLeft = false;
                            startDoubleJump();
                        }
                        jumpQueued = false;
                        break;
                    }
                    // A grab snaps the hero flush to the wall tile: facing left with wallTileX 10
                    // gives x 128, the body's left edge on the tile's right edge; facing right the
                    // tile's left edge is used, giving 11*12-8 = 124. y puts the head 5 units
                    // below the tile top.
                    airSpeed = 6;
                    if (facingLeft) {
                        x = wallTileX * 12 + halfWidth;
                        y = wallTileY * 12 + height + 5;
                    } else {
                        wallTileX++;
                        x = wallTileX * 12 - halfWidth;
                        y = wallTileY * 12 + height + 5;
                    }
                    state = 11;
                    updateAnimation();
                    break;
                }
                case 11: {
                    // Hanging still runs physics every tick while waiting for a key.
                    updatePhysics();
                    // A jump key, or a key toward the wall, climbs: 2 units toward the wall and 40
                    // up, then state 12.
                    if (GameCanvas.isKeyDown(4096)) {
                        if (facingLeft) {
                            x -= 2;
                        } else {
                            x += 2;
                        }
                        y -= 40;
                        state = 12;
                        updateAnimation();
                        break;
                    }
                    if (GameCanvas.isKeyDown(2)) {
                        if (facingLeft) {
                            x -= 2;
                            y -= 40;
                            state = 12;
                            updateAnimation();
                            break;
                        }
                        // A key away from the wall jumps off that way, lifted 30 units, with a
                        // forced drift that the fall cannot cancel after the jump starts.
                        y -= 30;
                        facingLeft = true;
                        moveMode = 2;
                        airSpeed = 6;
                        state = 10;
                        subState = 0;
                        updateAnimation();
                        break;
                    }
                    if (GameCanvas.isKeyDown(8)) {
                        if (facingLeft) {
                            y -= 30;
                            facingLeft = false;
                            moveMode = 1;
                            airSpeed = 6;
                            state = 10;
                            subState = 0;
                            updateAnimation();
                            break;
                        }
                        x += 2;
                        y -= 40;
                        state = 12;
                        updateAnimation();
                        break;
                    }
                    if (!GameCanvas.isKeyDown(8192)) break;
                    // Letting go falls straight into subState 3 at velY 12 with a 1 unit nudge and
                    // no double jump left.
                    velY = 12;
                    velX = facingLeft ? -1 : 1;
                    jumpQueued = false;
                    moveMode = 0;
                    state = 10;
                    subState = 3;
                    updateAnimation();
                    break;
                }
                case 12: {
                    // The climb moves the hero each tick spent on frames 0 to 2: 25 toward the
                    // wall and 15 up on frame 0, 8 more on frames 1 and 2, and 5 up on frame 2.
                    switch (frame) {
                        case 0: {
                            if (facingLeft) {
                                x -= 25;
                            } else {
                                x += 25;
                            }
                            y -= 15;
                            break;
                        }
                        case 1: {
                            if (facingLeft) {
                                x -= 8;
                                break;
                            }
                            x += 8;
                            break;
                        }
                        case 2: {
                            if (facingLeft) {
                                x -= 8;
                            } else {
                                x += 8;
                            }
                            y -= 5;
                        }
                    }
                    if (!actionDone) break;
                    jumpQueued = false;
                    // Ends in a fall with climbed set, so the opposite key cannot cancel the
                    // drift; with moveMode 0 there is no forced drift anyway.
                    climbed = true;
                    velY = 0;
                    moveMode = 0;
                    state = 10;
                    subState = 3;
                    updateAnimation();
                    break;
                }
                case 13: {
                    if (!actionDone) break;
                    // The kick reverses the facing and launches at -18 with a forced drift away
                    // from the wall, skipping the take-off.
                    velY = -18;
                    facingLeft = !facingLeft;
                    moveMode = facingLeft ? (byte) 2 : (byte) 1;
                    state = 10;
                    subState = 1;
                    updateAnimation();
                    break;
                }
                case 17: {
                    // After 21 ticks in this pose deathPrompt is set; this class never clears it.
                    if (!tickCounter(20, 0)) break;
                    deathPrompt = true;
                    break;
                }
                case 18: {
                    // Losing the touched object returns to idle, but the key checks below still
                    // run in the same tick.
                    if (!pendingInput) {
                        state = 0;
                        updateAnimation();
                    }
                    // Down drops 20 units to idle; a jump key lifts the hero 60 units before
                    // jumping, and the side keys move him 6 units per tick on the run animation.
                    if (GameCanvas.isKeyDown(8192)) {
                        y += 20;
                        state = 0;
                        updateAnimation();
                    } else if (GameCanvas.isKeyDown(4096)) {
                        y -= 60;
                        startJump();
                    } else if (GameCanvas.isKeyDown(2)) {
                        y -= 60;
                        facingLeft = true;
                        startJump();
                    } else if (GameCanvas.isKeyDown(8)) {
                        y -= 60;
                        facingLeft = false;
                        startJump();
                    } else if (GameCanvas.isKeyPressed(16384)) {
                        facingLeft = true;
                        velX = -6;
                        setAction(runAnim, false);
                    } else if (GameCanvas.isKeyPressed(32768)) {
                        facingLeft = false;
                        velX = 6;
                        setAction(runAnim, false);
                    } else {
                        setAction(idleAction, false);
                    }
                    updatePhysics();
                    break;
                }
                case 20: {
                    // The chase knock-back throws the hero 16 units per tick toward larger x,
                    // whatever his facing, launching at -18 when within 20 units of the ground and
                    // at -12 otherwise.
                    if (dead) {
                        switch (phase) {
                            case 0: {
                                if (!actionDone) break;
                                invulnerable = true;
                                comboStep = 0;
                                velY = groundY - y < 20 ? -18 : -12;
                                velX = 16;
                                phase = 1;
                                updateAnimation();
                                break;
                            }
                            case 1: {
                                velX = 16;
                                if (!reachedApex) break;
                                phase = 2;
                                updateAnimation();
                                break;
                            }
                            case 2: {
                                velX = 16;
                                if (!landed) break;
                                TileMap.startShake(6, 8);
                                phase = 3;
                                updateAnimation();
                                break;
                            }
                            case 3: {
                                // After the landing animation, an empty hp bar leads to the dead
                                // pose and anything else to getting up.
                                if (!actionDone) break;
                                dead = false;
                                if (hp <= 0) {
                                    state = 17;
                                    updateAnimation();
                                    break;
                                }
                                state = 21;
                                updateAnimation();
                            }
                        }
                        break;
                    }
                    // die() sets bounceSpeedY 9 and bounceSpeedX 8, so the first bounce launches at
                    // velY -9 and 8 per tick. The first landing relaunches at -6 and 2 with
                    // frameDelayMs at 100. The second landing goes straight to phase 3, and 60 ms
                    // is restored before state 17.
                    if (defeated) {
                        switch (phase) {
                            case 0: {
                                if (!actionDone) break;
                                velY = -bounceSpeedY;
                                velX = facingLeft ? bounceSpeedX : -bounceSpeedX;
                                phase = 1;
                                updateAnimation();
                                break;
                            }
                            case 1: {
                                velX = facingLeft ? bounceSpeedX : -bounceSpeedX;
                                if (!reachedApex) break;
                                phase = 2;
                                updateAnimation();
                                break;
                            }
                            case 2: {
                                velX = facingLeft ? bounceSpeedX : -bounceSpeedX;
                                if (!landed) break;
                                TileMap.startShake(4, 12);
                                ++bounceCount;
                                if (bounceCount == 2) {
                                    phase = 3;
                                    updateAnimation();
                                    break;
                                }
                                bounceSpeedY = 6;
                                bounceSpeedX = 2;
                                GameCanvas.frameDelayMs = 100;
                                velY = -bounceSpeedY;
                                phase = 1;
                                updateAnimation();
                                break;
                            }
                            case 3: {
                                velX = facingLeft ? bounceSpeedX : -bounceSpeedX;
                                if (!actionDone) break;
                                GameCanvas.frameDelayMs = 60;
                                state = 17;
                                updateAnimation();
                            }
                        }
                        break;
                    }
                    // Any other entry into state 20 plays the knock-back animation once and gets
                    // up.
                    if (!actionDone) break;
                    state = 21;
                    updateAnimation();
                    break;
                }
                case 21: {
                    // Getting up returns to idle once its animation ends.
                    if (!actionDone) break;
                    state = 0;
                    updateAnimation();
                }
            }
            if (state != 7) {
                // During a chase, the hero is kept inside the view: with scrollX 300, viewWidth
                // 240 and halfWidth 8, x stays within 308..532.
                if (GameCanvas.chaseActive) {
                    // Movement clamped to the visible screen area
                    int moveX = velX;
                    int left = TileMap.scrollX;
                    int right = TileMap.scrollX + TileMap.viewWidth;
                    blocked = false;
                    x += moveX;
                    if (x < halfWidth + left) {
                        x = halfWidth + left;
                    } else if (x > right - halfWidth) {
                        x = right - halfWidth;
                    }
                    findFloor();
                    // Standing on a ledge below its top edge pushes the hero out sideways, using
                    // bounds[0] plus bounds[2] as the ledge's right edge and bounds[0] as its left
                    // edge.
                    if (onLedge && y > floor.bounds[1]) {
                        if (moveX < 0) {
                            x = floor.bounds[0] + floor.bounds[2] + halfWidth;
                        } else if (moveX > 0) {
                            x = floor.bounds[0] - halfWidth;
                        }
                        blocked = true;
                    }
                    // Walls are checked from the head row to the foot row; the right column uses
                    // x+halfWidth-1, the last unit inside the body.
                    tileY = (y - height) / 12;
                    row = y / 12;
                    leftColumn = (x - halfWidth) / 12;
                    rightColumn = (x + halfWidth - 1) / 12;
                    if (moveX < 0) {
                        if (hitsWall(tileY, row, leftColumn, 1, moveX)) {
                            blocked = true;
                            // A hit to the left places the body's left edge on the right edge of
                            // the wall tile.
                            ++wallTileX;
                            x = wallTileX * 12 + halfWidth;
                        }
                    } else if (moveX > 0 && hitsWall(tileY, row, rightColumn, 1, moveX)) {
                        blocked = true;
                        x = wallTileX * 12 - halfWidth;
                    }
                    if (blocked) {
                        // A pushed-back hero may stand over a different floor, so it is looked up
                        // again.
                        findFloor();
                    }
                } else {
                    moveHorizontal(velX);
                }
            }
            // The camera lead eases 3 units per frame toward 140 when facingLeft and toward 100
            // otherwise; a full swing takes 14 frames. It moves only while no shake runs, and
            // targetCenterX holds the target.
            if (TileMap.shakeFrames == -1) {
                if (facingLeft) {
                    TileMap.targetCenterX = 140;
                    if ((TileMap.viewCenterX += 3) > TileMap.targetCenterX) {
                        TileMap.viewCenterX = TileMap.targetCenterX;
                    }
                } else {
                    TileMap.targetCenterX = 100;
                    if ((TileMap.viewCenterX -= 3) < TileMap.targetCenterX) {
                        TileMap.viewCenterX = TileMap.targetCenterX;
                    }
                }
            }
            // Outside hanging, climbing, wall kicks and state 18, a false landed starts a
            // fall at velY 9, unless the hero is already jumping or dying.
            if (state != 11 && state != 12 && state != 13 && state != 18) {
                dropBy(3);
                if (!landed && state != 10 && state != 20) {
                    velY = 9;
                    moveMode = 0;
                    state = 10;
                    subState = 3;
                    updateAnimation();
                }
            }
            // counters[0] advances only while invulnerable, so the window lasts 9 ticks after a
            // hit, which zeroes the counter.
            if (invulnerable && tickCounter(8, 0)) {
                invulnerable = false;
                bgOffsetY = 0;
                bgOffsetX = 0;
            }
            // Gives the final combo step 5 ticks before comboStep goes back to 0; until then
            // nextCombo refuses a new combo.
            if (hitPending && tickCounter(4, 1)) {
                hitPending = false;
                comboStep = 0;
            }
            if (GameCanvas.chaseActive) {
                if (!dead) {
                    screenX = x - TileMap.scrollX;
                    if (screenX <= 65) {
                        // hurt runs first: if it empties hp, die sets defeated, frameDelayMs and
                        // state 20, but the lines below still set dead, so the chase branch of
                        // state 20 runs and its phase 3 sends the hero to state 17.
                        hurt(-maxHp / 5);
                        dead = true;
                        state = 20;
                        phase = 0;
                        updateAnimation();
                    }
                }
            }
            if (lightShot.active) {
                lightShot.update();
            }
            if (bigDamageShot.active) {
                bigDamageShot.update();
            }
            // After bigDamageShot finishes, the pose stays on frame 8 with attacking off for 5
            // ticks of counter 4, then the cutscene ends.
            if (bigDamageShot.finished) {
                attacking = false;
                frame = 8;
                if (tickCounter(4, 4)) {
                    bigDamageShot.finished = false;
                    GameCanvas.heroSpecialActive = false;
                    GameCanvas.currentCanvas.setEntitiesFrozen(false);
                }
            }
            // endPhase 3 strikes every living enemy, and each boss only when ready and inside
            // the camera view, then ends the cutscene. First play returns from update earlier, so
            // there stage 7 only clears the flags.
            if (endPhase >= 3) {
                // Final strike hits everything on screen
                for (int i = GameCanvas.currentCanvas.enemies.length - 1; i >= 0; --i) {
                    if (!GameCanvas.currentCanvas.enemies[i].isAlive()) continue;
                    attacking = true;
                    GameCanvas.currentCanvas.enemies[i].applyHit(this, null);
                }
                if (GameCanvas.hasBoss) {
                    // Bosses are hit only when ready and overlapping the camera rectangle, tested
                    // through Character.hitsObject.
                    if (GameCanvas.currentCanvas.boss.isReady() && Character.hitsObject(TileMap.scrollX, TileMap.scrollY, TileMap.viewWidth, TileMap.viewHeight, GameCanvas.currentCanvas.boss, 1)) {
                        GameCanvas.currentCanvas.boss.onHit(this, null);
                    }
                    if (GameCanvas.currentCanvas.boss.subBoss != null && GameCanvas.currentCanvas.boss.subBoss.isReady() && Character.hitsObject(TileMap.scrollX, TileMap.scrollY, TileMap.viewWidth, TileMap.viewHeight, GameCanvas.currentCanvas.boss.subBoss, 1)) {
                        GameCanvas.currentCanvas.boss.subBoss.onHit(this, null);
                    }
                }
                attacking = false;
                endPhase = 0;
                GameCanvas.heroSpecialActive = false;
                GameCanvas.currentCanvas.setEntitiesFrozen(false);
            }
            // hitCombo goes back to 0 every 25 input ticks, whatever the combo is doing.
            if (tickCounter(24, 2)) {
                hitCombo = 0;
            }
            pendingInput = false;
            // comboTimer counts every input tick, in any state, so a long pause before the next
            // confirm press restarts the combo.
            ++comboTimer;
            ++stateTicks;
            // Catches an hp of 0 or less reached without hurt; states 20 and 17 are already dying
            // or dead.
            if (state != 20 && state != 17 && hp <= 0) {
                die();
            }
        }
    }

    private void startJump() {
        // No jump while entering a door or defeated; the forced drift follows the facing.
        if (!GameCanvas.enteringDoor && !defeated) {
            moveMode = facingLeft ? (byte) 2 : (byte) 1;
            airSpeed = 6;
            state = 10;
            subState = 0;
            updateAnimation();
        }
    }

    private void startDoubleJump() {
        moveMode = facingLeft ? (byte) 2 : (byte) 1;
        airSpeed = 6;
        // A small downward velY replaces the rise; subState 5 waits for its animation and then
        // launches at -21 again.
        velY = 3;
        subState = 5;
        updateAnimation();
    }

    /**
     * Looks one tile behind the hero at foot level for tile type 1. A hit also sets wallKicked,
     * which keeps the following forced drift from being cancelled.
     */
    private boolean hasWallBehind() {
        row = y / 12;
        if (facingLeft) {
            // The column checked is one past the body's edge on the side the hero faces.
            leftColumn = (x - halfWidth) / 12 - 1;
            if (TileMap.isTileAt(row, leftColumn, 1)) {
                wallKicked = true;
                return true;
            }
        } else {
            rightColumn = (x + halfWidth - 1) / 12 + 1;
            if (TileMap.isTileAt(row, rightColumn, 1)) {
                wallKicked = true;
                return true;
            }
        }
        return false;
    }

    private void updateAction() {
        // Object interactions stay live during actions, but here they do not stop the action.
        if (pendingInput) {
            touchedObject.handleHit(this);
        }
        switch (actionType) {
            case 0: {
                criticalHit = Gfx.random(100) < 15;
                for (int i = GameCanvas.currentCanvas.enemies.length - 1; i >= 0; --i) {
                    // Every living enemy touching the attack box is struck on every tick of the
                    // combo action.
                    Effect enemy = GameCanvas.currentCanvas.enemies[i];
                    if (enemy.isAlive() && collidesWith(0, 1, enemy)) {
                        attacking = true;
                        enemy.applyHit(this, null);
                    }
                }
                if (GameCanvas.hasBoss) {
                    if (GameCanvas.currentCanvas.boss.isReady() && collidesWith(0, 1, GameCanvas.currentCanvas.boss)) {
                        GameCanvas.currentCanvas.boss.onHit(this, null);
                    }
                    if (GameCanvas.currentCanvas.boss.subBoss != null && GameCanvas.currentCanvas.boss.subBoss.isReady() && collidesWith(0, 1, GameCanvas.currentCanvas.boss.subBoss)) {
                        GameCanvas.currentCanvas.boss.subBoss.onHit(this, null);
                    }
                }
                // Queue the next combo step when pressed inside the timing window
                if (!comboQueued && GameCanvas.isConfirmPressed() && comboStep != comboLengths[comboSet] - 1 && comboTimer <= comboMaxTime[comboSet][comboStep] && comboTimer >= comboMinTime[comboSet][comboStep]) {
                    comboQueued = true;
                    comboStep++;
                }
                break;
            }
            case 1: {
                // The aura starts on frame 7, and frames 8 and 9 are held while it plays. Frame 10
                // spawns bigDamageShot 50 units toward the facing and 30 up.
                if (!auraActive && frame == 7) {
                    attacking = true;
                    auraActive = true;
                    GameCanvas.heroSpecialActive = true;
                    TileMap.startShake(1, 4);
                }
                switch (frame) {
                    case 8:
                    case 9: {
                        holdFrame();
                        break;
                    }
                    case 10: {
                        frame = 11;
                        bigDamageShot.launch(x + (facingLeft ? -50 : 50), y - 30, facingLeft, (short) 100);
                        break;
                    }
                }
                break;
            }
            case 2: {
                // Action 2 starts its aura on frame 1 and launches lightShot when frame 9 is
                // reached.
                if (!auraActive && frame == 1) {
                    attacking = true;
                    auraActive = true;
                    TileMap.startShake(1, 4);
                }
                if (frame == 9) {
                    lightShot.launch(x + (facingLeft ? -50 : 50), y - 30, facingLeft, (short) 101);
                }
                break;
            }
            case 3: {
                if (!auraActive && frame == 12) {
                    attacking = true;
                    auraActive = true;
                    TileMap.startShake(1, 4);
                }
                if (frame > 12 && frame < 16) {
                    holdFrame();
                }
                // Frame 16 is skipped at once and starts the final strike with the images entering
                // from the bottom of the screen.
                if (frame == 16) {
                    frame = 17;
                    endPhase = 1;
                    dropY = GameCanvas.screenHeight;
                }
                break;
            }
        }
        // Every action ends here: the last combo step arms hitPending, a queued step starts the
        // next animation, and otherwise the hero runs or idles.
        if (actionDone) {
            if (action == comboAnim[comboSet][5]) {
                hitPending = true;
            }
            if (comboQueued) {
                // velX is negated when facingLeft, the same as walking, where facingLeft moves
                // toward lower x. Step 4 of set 1 lunges 8 units that way.
                velX = facingLeft ? -comboDirX[comboSet][comboStep] : comboDirX[comboSet][comboStep];
                comboTimer = 0;
                comboQueued = false;
                setAction(comboAnim[comboSet][comboStep], true);
                if (action == 26) {
                    resetIceSprites();
                    return;
                }
            } else {
                // 49152 is 16384 plus 32768, the two codes that steer left and right above.
                if (GameCanvas.isKeyPressed(49152)) {
                    state = 1;
                    updateAnimation();
                    return;
                }
                state = 0;
                updateAnimation();
            }
        }
    }

    private void tryAction(byte actionId) {
        // No action starts while bigDamageShot is active or finished. While lightShot is
        // active only the plain combo (0) is accepted.
        if (bigDamageShot.active || bigDamageShot.finished) {
            return;
        }
        if (lightShot.active) {
            if (actionId != 0) {
                return;
            }
            // A special pressed while lightShot flies is refused above; the combo goes ahead with
            // its effects reselected.
            actionType = 0;
            GameCanvas.currentCanvas.selectHitEffects();
        }
        switch (actionId) {
            case 0: {
                // Only the combo type is set here; nextCombo starts the animation.
                actionType = 0;
                GameCanvas.currentCanvas.selectHitEffects();
                return;
            }
            case 1: {
                // A special action needs its category unlocked and enough stamina. After
                // applyUpgrades, skillStaminaCost[2] is 200, so the default 1200 stamina pays for six
                // casts; the cost is taken before the action starts.
                if (!upgradeUnlocked[2] || stamina < skillStaminaCost[2]) return;
                actionType = 1;
                addStamina(-skillStaminaCost[2]);
                state = 3;
                setAction(13, true);
                GameCanvas.currentCanvas.setEntitiesFrozen(true);
                GameCanvas.currentCanvas.selectHitEffects();
                return;
            }
            case 2: {
                if (!upgradeUnlocked[3] || stamina < skillStaminaCost[3]) return;
                // Unlike actions 1 and 3, action 2 never sets heroSpecialActive in this class.
                actionType = 2;
                addStamina(-skillStaminaCost[3]);
                state = 3;
                setAction(14, true);
                GameCanvas.currentCanvas.setEntitiesFrozen(true);
                GameCanvas.currentCanvas.selectHitEffects();
                return;
            }
            case 3: {
                // Category 4 costs 300 at index 0, so the default 1200 stamina pays for four of
                // these.
                if (!upgradeUnlocked[4] || stamina < skillStaminaCost[4]) return;
                actionType = 3;
                addStamina(-skillStaminaCost[4]);
                state = 3;
                setAction(15, true);
                GameCanvas.heroSpecialActive = true;
                GameCanvas.currentCanvas.setEntitiesFrozen(true);
                GameCanvas.currentCanvas.selectHitEffects();
            }
        }
    }

    private void resetIceSprites() {
        // Called whenever animation 26 starts, so each pair shows again from its first frame.
        shotCounter = 0;
        for (int i = 0; i < 3; ++i) {
            rightIceSprites[i].setAnimation(0, true);
            leftIceSprites[i].setAnimation(0, true);
        }
    }

    /**
     * Hits land only on map type 0 with no final strike running. They also land only after more
     * than 5 updates since the last stun ended, which gives a short grace period; none lands
     * during a stun (state 2).
     */
    public final boolean canAct() {
        if (defeated) {
            return false;
        }
        if (TileMap.cameraMode == 0 && endPhase == 0) {
            // stateTicks counts input ticks since the last stun ended, so a hit on the sixth tick
            // or earlier is refused.
            return state != 2 && stateTicks > 5;
        }
        return false;
    }

    /**
     * The stun and invulnerability apply before the damage, even for an unlisted type, which
     * deals no damage. With 9900 maxHp a /30 hit takes 330. type 4 in the air and 5 on the
     * ground fall through to the /20 hit (495).
     */
    public final void onHitByBoss(Boss boss, boolean inAir) {
        if (!canAct()) {
            return;
        }
        state = 2;
        updateAnimation();
        invulnerable = true;
        comboStep = 0;
        // Zeroing counter 0 gives every new hit the full 9 ticks of invulnerability.
        counters[0] = 0;
        switch (boss.type) {
            case 0: {
                hurt(-maxHp / 30);
                return;
            }
            case 1: {
                hurt(-maxHp / 30);
                return;
            }
            case 2: {
                if (inAir) {
                    hurt(-maxHp / 50);
                    return;
                }
                hurt(-maxHp / 60);
                return;
            }
            case 3: {
                if (inAir) {
                    hurt(-maxHp / 30);
                    return;
                }
                hurt(-maxHp / 30);
                return;
            }
            case 4: {
                if (inAir) break;
                hurt(-maxHp / 20);
                return;
            }
            case 5: {
                if (inAir) {
                    hurt(-maxHp / 30);
                    return;
                }
                break;
            }
            default: {
                return;
            }
        }
        hurt(-maxHp / 20);
    }

    public final void onHitByEnemy(Effect enemy) {
        if (!canAct()) {
            return;
        }
        // Invulnerability and the combo reset apply in every state, even when no stun follows.
        invulnerable = true;
        comboStep = 0;
        counters[0] = 0;
        // Only idle, running and hanging heroes are stunned; other states keep moving but still
        // take damage. Idle turns toward the enemy, and a hanging hero is shifted one tile (12
        // units).
        hitReaction: do {
            switch (state) {
                case 0: {
                    // Turns toward the enemy: an enemy at lower x makes the hero face left.
                    facingLeft = x > enemy.x;
                    break;
                }
                case 1: {
                    state = 2;
                    updateAnimation();
                    break hitReaction;
                }
                case 11: {
                    if (facingLeft) {
                        // A hanging hero is moved 12 units away from the side he faces and then
                        // stunned like the idle case.
                        x += 12;
                        break;
                    }
                    x -= 12;
                    break;
                }
                default: {
                    break hitReaction;
                }
            }
            state = 2;
            updateAnimation();
        } while (false);
        // Only enemy states 3 and 19 deal damage: the base value plus a random extra of up to a
        // tenth of it.
        switch (enemy.state) {
            case 3: {
                // With damageMelee 200 the hit takes 200 plus Gfx.random(20).
                hurt(-enemy.damageMelee - Gfx.random(enemy.damageMelee / 10));
                return;
            }
            case 19: {
                hurt(-enemy.damageBlast - Gfx.random(enemy.damageBlast / 10));
                return;
            }
        }
    }

    /**
     * Every projectile stuns, but only types 0 to 3 deal damage: with 9900 maxHp, type 0 takes 247
     * and types 1 to 3 take 330.
     */
    public final void onHitByProjectile(EffectSprite shot) {
        if (!canAct()) {
            return;
        }
        state = 2;
        updateAnimation();
        invulnerable = true;
        comboStep = 0;
        counters[0] = 0;
        switch (shot.type) {
            case 0: {
                hurt(-maxHp / 40);
                return;
            }
            case 1: {
                hurt(-maxHp / 30);
                return;
            }
            case 2: {
                hurt(-maxHp / 30);
                return;
            }
            case 3: {
                hurt(-maxHp / 30);
            }
        }
    }

    /**
     * A fixed tenth of maxHp, 990 with the default levels, after the same stun and invulnerability
     * as the other hits.
     */
    public final void hitLight() {
        if (!canAct()) {
            return;
        }
        state = 2;
        updateAnimation();
        invulnerable = true;
        comboStep = 0;
        counters[0] = 0;
        hurt(-maxHp / 10);
    }

    /**
     * A positive amount heals, capped at maxHp; a defeated hero ignores both damage and healing,
     * and reaching 0 or less calls die.
     */
    public final void hurt(int amount) {
        if (defeated) {
            return;
        }
        hp += amount;
        if (hp >= maxHp) {
            hp = maxHp;
        }
        if (hp <= 0) {
            die();
        }
    }

    /**
     * Starts the defeated sequence of state 20 with two bounces and a frame delay of 100, which
     * that sequence sets back to 60 before the dead pose.
     */
    private void die() {
        hp = 0;
        defeated = true;
        bounceCount = 0;
        bounceSpeedY = 9;
        bounceSpeedX = 8;
        // Clearing dead makes state 20 take the defeated branch rather than the chase knock-back.
        dead = false;
        GameCanvas.frameDelayMs = 100;
        state = 20;
        phase = 0;
        updateAnimation();
    }

    /**
     * Clamps stamina to 0..maxStamina and does nothing once defeated.
     */
    public final void addStamina(int amount) {
        if (defeated) {
            return;
        }
        stamina += amount;
        if (stamina >= maxStamina) {
            stamina = maxStamina;
        }
        if (stamina <= 0) {
            stamina = 0;
        }
    }

    /**
     * Clamps gold to 0..9999999, so a negative amount cannot go below 0.
     */
    public final void addGold(int amount) {
        gold += amount;
        if (gold >= 9999999) {
            gold = 9999999;
        }
        if (gold <= 0) {
            gold = 0;
        }
    }

    /**
     * At the last step the press does nothing, which hitPending resolves 5 ticks later. Inside the
     * 4..8 window the combo advances and lunges; outside it restarts at step 0 with no lunge,
     * since update cleared velX this tick.
     */
    private void nextCombo() {
        if (comboStep == comboLengths[comboSet] - 1) {
            return;
        }
        if (comboTimer <= comboMaxTime[comboSet][comboStep] && comboTimer >= comboMinTime[comboSet][comboStep]) {
            ++comboStep;
            velX = facingLeft ? -comboDirX[comboSet][comboStep] : comboDirX[comboSet][comboStep];
        } else {
            comboStep = 0;
        }
        // Puts the hero in the action state, where updateAction runs the step.
        state = 3;
        setAction(comboAnim[comboSet][comboStep], true);
        if (action == 26) {
            resetIceSprites();
        }
        comboTimer = 0;
    }

    /**
     * Four lines under a 6 unit black background, each one unit shorter, filled to
     * barWidth*hp/maxHp: a 60 wide bar at 4950 of 9900 hp fills 30 units. Multiplying first keeps
     * the integer division from rounding away small values.
     */
    public final void drawHpBar(Graphics g, int x, int y, int barWidth, int barHeight) {
        g.setColor(0);
        g.fillRect(x, y, barWidth, 6);
        g.setColor(13492632);
        g.drawLine(x, ++y, x + barWidth * hp / maxHp, y);
        g.setColor(10862187);
        g.drawLine(x, ++y, x + barWidth * hp / maxHp - 1, y);
        g.drawLine(x, ++y, x + barWidth * hp / maxHp - 2, y);
        g.setColor(7310637);
        g.drawLine(x, ++y, x + barWidth * hp / maxHp - 3, y);
    }

    /**
     * Drawn the same way as the hp bar, from stamina over maxStamina.
     */
    public final void drawStaminaBar(Graphics g, int x, int y, int barWidth, int barHeight) {
        g.setColor(0);
        g.fillRect(x, y, barWidth, 6);
        g.setColor(8310516);
        g.drawLine(x, ++y, x + barWidth * stamina / maxStamina, y);
        g.setColor(4491977);
        g.drawLine(x, ++y, x + barWidth * stamina / maxStamina - 1, y);
        g.drawLine(x, ++y, x + barWidth * stamina / maxStamina - 2, y);
        g.setColor(26807);
        g.drawLine(x, ++y, x + barWidth * stamina / maxStamina - 3, y);
    }

    /**
     * Returns to idle with the idle animation of the current combo set.
     */
    public final void resetState() {
        state = 0;
        updateAnimation();
    }

    /**
     * Draws hurtImage once along each screen edge, each copy with its own transform code and
     * anchor; every call slides the copies 2 units further out through bgOffsetX and bgOffsetY,
     * until invulnerability ends and update zeroes them.
     */
    public final void drawHurtBorder(Graphics g) {
        int imageWidth = hurtImage.getWidth();
        int imageHeight = hurtImage.getHeight();
        Gfx.drawImage(g, hurtImage, bgOffsetX, 0, 20);
        Gfx.drawRegion(g, hurtImage, 0, 0, imageWidth, imageHeight, 5, 0, bgOffsetY, 20);
        Gfx.drawRegion(g, hurtImage, 0, 0, imageWidth, imageHeight, 2, GameCanvas.screenWidth - bgOffsetX, 0, 24);
        Gfx.drawRegion(g, hurtImage, 0, 0, imageWidth, imageHeight, 6, 0, GameCanvas.screenHeight - bgOffsetY, 36);
        bgOffsetX -= 2;
        bgOffsetY -= 2;
    }

    /**
     * Returns true on the call that takes the counter past limit, then restarts it: tickCounter(8,
     * 0) is true on the 9th call.
     */
    private boolean tickCounter(int limit, int index) {
        if (++counters[index] > limit) {
            counters[index] = 0;
            return true;
        }
        return false;
    }

    /**
     * Lets callers restart one of the update timers.
     */
    public final void resetCounter(int index) {
        counters[index] = 0;
    }

    /**
     * Must run before startGame. halfWidth is half of width, 8, and height 50 sets the head
     * row for tile checks. Map types other than 0 to 2 keep the previous footOffset.
     */
    public final void loadResources() {
        anim = Animation.load("/role.ani");
        hurtImage = Gfx.loadImage("ui/roleHurt");
        shadowImage = Gfx.loadImage("ui/roleShadow");
        // Made once here so render can reuse it in state 3.
        shadowFaded = Gfx.fadeImage(shadowImage, 12);
        rightIceSprites = new AnimationSprite[3];
        leftIceSprites = new AnimationSprite[3];
        for (int i = 0; i < 3; ++i) {
            // All six ice sprites share iceAnimation; only the right ones are flipped.
            leftIceSprites[i] = new AnimationSprite(GameCanvas.currentCanvas.iceAnimation);
            rightIceSprites[i] = new AnimationSprite(GameCanvas.currentCanvas.iceAnimation);
            rightIceSprites[i].flipped = true;
        }
        auraSprite = new AnimationSprite(GameCanvas.currentCanvas.auraAnimation);
        auraSprite.setAnimation(0, true);
        lightShot = new EffectSprite(GameCanvas.currentCanvas.lightAnimation);
        bigDamageShot = new EffectSprite(GameCanvas.currentCanvas.bigDamageAnimation);
        switch (GameCanvas.currentMapType) {
            case 0: {
                footOffset = -3;
                break;
            }
            case 1: {
                footOffset = -3;
                break;
            }
            case 2: {
                footOffset = -6;
            }
        }
        width = 16;
        halfWidth = width >> 1;
        height = 50;
        reach = 40;
    }

    /**
     * role.ani sequences per state: idle 0/2 and run 1/3 by comboSet, 4 stunned, 5-9 jump
     * (take-off, rising, apex, falling, landing), 10 hang, 11 climb, 12 wall kick, 13-15 specials,
     * 16 dead pose, 17-19 knock-back (start, airborne, landing), 20 getting up, 21-32 combos,
     * 33 door, 34 operating an object, 53 first-play pose.
     */
    public final void updateAnimation() {
        // The idle and run ids are refreshed here, so later code that reads idleAction or runAnim
        // follows the current combo set.
        idleAction = comboSet == 0 ? 0 : 2;
        runAnim = idleAction + 1;
        switch (state) {
            case 1:
                setAction(runAnim, true);
                break;
            case 2:
                setAction(4, true);
                break;
            case 7:
                setAction(pushAnim, true);
                break;
            case 10:
                // subState 0 to 4 map to animations 5 to 9; the double jump reuses 5 for its
                // take-off and 6 for its rise.
                setAction(subState == 5 ? 5 : subState == 6 ? 6 : 5 + subState, true);
                break;
            case 11:
            case 12:
            case 13:
                // Hanging, climbing and wall kick use animations 10, 11 and 12.
                setAction(state - 1, true);
                break;
            case 17:
                setAction(16, true);
                break;
            case 20:
                // Phase 0 starts the knock-back, phase 3 lands it, and phases 1 and 2 share the
                // airborne animation.
                setAction(phase == 0 ? 17 : phase == 3 ? 19 : 18, true);
                break;
            case 21:
                setAction(20, true);
                break;
            default:
                setAction(idleAction, true);
        }
    }

    /**
     * The held frames of the specials wait only while the aura plays; render moves the frame back
     * into the held range when the aura ends, so an unconditional hold would never end.
     */
    public final void holdFrame() {
        if (auraActive) {
            super.holdFrame();
        }
    }

    /** Airborne or held by an object: a climbable object (kinds 3 and 11) may latch. */
    public final boolean isClimbing() {
        return state == 10 || state == 18;
    }
}

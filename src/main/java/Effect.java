/*
 * Loads the enemy types and a stage's spawn tables, loads each needed animation once, then runs
 * each spawned enemy through an idle, walk, attack, hurt and dying state machine, once per think
 * call. The loaders must run in this order: loadTemplates, loadStageData, loadStageImages. spawn
 * then reads the shared templates and anims tables. applyHit is the only way damage comes in, and
 * drawDamageNumber shows it in a later pass.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Enemy. Templates come from /enemyAllRes/enemy.dat: short count, then 14 shorts per type: hp,
 * damageMelee, damageBlast (0 = no blast), width, height, speed, sight, reach, and the sequences
 * idle, walk, melee, blast, hurt, death of /enemyAllRes/e&lt;type&gt;.ani. Stage spawns come from
 * /enemyAllRes/s&lt;stage&gt;.dat: short rooms, then per room short n and n records of 4 shorts:
 * type, x, feet y, facing (1 = left). States: 14 idle, 4 walk, 3 melee, 19 blast, 2 hurt, 17 dying.
 */
public final class Effect extends Character {
    /**
     * Indexed [room][record]; each record holds type, x, feet y and facing.
     */
    public static short[][][] spawnData;
    private static short[][] templates;
    /**
     * Indexed by type; only types named in spawnData get loaded, so every other entry stays null.
     */
    private static Animation[] anims;
    public int damageMelee;
    public int damageBlast;
    private int speed;
    private int sight;
    private int walkAction;
    private int deathAction;
    private int cooldown;
    /**
     * Set once this attack has hurt the hero, so one melee or blast action lands at most one hit.
     */
    private boolean struck;
    private boolean heavyHit;
    private int damage;
    /**
     * 0 means no number is shown; otherwise it is the number's upward drift in pixels.
     */
    private int hitEffectTimer;

    private static DataInputStream open(String path) {
        return new DataInputStream(GameCanvas.openResourceStream(GameCanvas.class, path));
    }

    public static final void loadTemplates() {
        try {
            DataInputStream in = open("/enemyAllRes/enemy.dat");
            templates = new short[in.readShort()][14];
            for (int i = 0; i < templates.length; ++i) {
                for (int j = 0; j < 14; ++j) {
                    templates[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On a missing or bad file there are no enemy types at all.
            templates = new short[0][];
        }
    }

    public static final void loadStageData(int stage) {
        try {
            DataInputStream in = open("/enemyAllRes/s" + stage + ".dat");
            spawnData = new short[in.readShort()][][];
            for (int r = 0; r < spawnData.length; ++r) {
                spawnData[r] = new short[in.readShort()][4];
                for (int i = 0; i < spawnData[r].length; ++i) {
                    for (int j = 0; j < 4; ++j) {
                        spawnData[r][i][j] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback is 16 empty rooms, so room indexes 0 to 15 yield no spawns instead of a
            // null table.
            spawnData = new short[16][0][];
        }
    }

    public static final void loadStageImages(int stage) {
        // Sized from templates, so every type used in the stage data must be below the template
        // count.
        anims = new Animation[templates.length];
        for (int r = 0; r < spawnData.length; ++r) {
            for (int i = 0; i < spawnData[r].length; ++i) {
                int t = spawnData[r][i][0];
                if (anims[t] == null) {
                    anims[t] = Animation.load("/enemyAllRes/e" + t + ".ani");
                }
            }
        }
    }

    public static final void releaseAll() {
        spawnData = null;
        anims = null;
    }

    /** GameCanvas sets footOffset first. */
    public final void spawn(short[] rec) {
        type = rec[0];
        short[] t = templates[type];
        x = rec[1];
        // y and groundY start equal, so the enemy rests at the spawn height until the next
        // findFloor.
        y = groundY = rec[2] + footOffset;
        facingLeft = rec[3] != 0;
        hp = maxHp = t[0];
        damageMelee = t[1];
        damageBlast = t[2];
        width = t[3];
        height = t[4];
        halfWidth = width >> 1;
        speed = t[5];
        sight = t[6];
        reach = t[7];
        idleAction = t[8];
        walkAction = t[9];
        returnAction = t[10];
        spreadAction = t[11];
        hurtAction = t[12];
        deathAction = t[13];
        anim = anims[type];
        active = true;
        defeated = false;
        // 4 makes isAlive true at once; applyHit resets it to 0, so the enemy cannot be hit again
        // until four think calls have passed.
        stateTicks = 4;
        state = 14;
        setAction(idleAction, true);
    }

    public final boolean isAlive() {
        return active && !defeated && stateTicks >= 4;
    }

    public final void think() {
        // Counts even while frozen or inactive, so the hit grace period still runs out.
        ++stateTicks;
        if (frozen || !active) {
            return;
        }
        Hero p = GameCanvas.player;
        int dx = p.x - x;
        switch (state) {
            case 2:
                if (actionDone) {
                    state = 14;
                    updateAnimation();
                }
                break;
            case 3:
            case 19:
                // One hit per attack; the hero picks damageMelee or damageBlast by this state.
                if (!struck && collidesWith(0, 1, p)) {
                    struck = true;
                    p.onHitByEnemy(this);
                }
                // After an attack the enemy waits 20 think calls before it can attack again.
                if (actionDone) {
                    cooldown = 20;
                    state = 14;
                    updateAnimation();
                }
                break;
            case 17:
                if (actionDone) {
                    active = false;
                }
                break;
            default:
                // The hero counts as seen when not defeated, nearer than sight horizontally and
                // under 100 px away vertically.
                boolean seen = !p.defeated && Gfx.abs(dx) < sight && Gfx.abs(p.y - y) < 100;
                if (seen) {
                    facingLeft = dx < 0;
                }
                if (cooldown > 0) {
                    --cooldown;
                }
                // In range when the bodies plus reach meet; for example half widths 10 and 8 with
                // reach 20 give |dx| < 38.
                if (seen && Gfx.abs(dx) < halfWidth + p.halfWidth + reach) {
                    if (cooldown == 0) {
                        // With a blast, one attack in three on average is a blast, the rest are
                        // melee.
                        state = damageBlast > 0 && Gfx.random(3) == 0 ? (byte) 19 : (byte) 3;
                        struck = false;
                        updateAnimation();
                    } else if (state != 14) {
                        state = 14;
                        updateAnimation();
                    }
                } else if (seen) {
                    if (state != 4) {
                        state = 4;
                        setAction(walkAction, true);
                    }
                    moveHorizontal(facingLeft ? -speed : speed);
                } else if (state != 14) {
                    state = 14;
                    updateAnimation();
                }
        }
        // A walking enemy already probed its floor inside moveHorizontal.
        if (state != 4) {
            findFloor();
        }
        dropBy(3);
    }

    /**
     * Mirrors Boss.onHit: the hero's stat for the combo set (x3/2 on a random hit), stat 4 during
     * the final strike, stat 2 or 3 for the skill shots 100 and 101, each plus up to a tenth.
     */
    public final void applyHit(Hero hero, EffectSprite shot) {
        Hero p = GameCanvas.player;
        int dmg = 0;
        heavyHit = false;
        if (hero != null) {
            if (Hero.endPhase != 0) {
                // During the hero's final strike, stat 4 applies whatever the combo set.
                dmg = p.skillDamage[4] + Gfx.random(p.skillDamage[4] / 10);
            } else if (hero.criticalHit) {
                heavyHit = true;
                // For example, a stat of 40 gives 60 plus random(4), so 60 to 63.
                dmg = hero.skillDamage[hero.comboSet] * 3 / 2 + Gfx.random(hero.skillDamage[hero.comboSet] / 10);
            } else {
                dmg = hero.skillDamage[hero.comboSet] + Gfx.random(hero.skillDamage[hero.comboSet] / 10);
            }
        }
        if (shot != null && (shot.type == 100 || shot.type == 101)) {
            // Shot 100 adds stat 2 and shot 101 adds stat 3, on top of any melee damage.
            int i = shot.type - 98;
            dmg += p.skillDamage[i] + Gfx.random(p.skillDamage[i] / 10);
        }
        hp -= dmg;
        damage = dmg;
        hitEffectTimer = 1;
        stateTicks = 0;
        GameCanvas.addHitEffect(x, y - (height >> 1));
        ++Hero.hitCombo;
        // Each hit raises the shared combo count and restarts the hero's counter 2.
        p.resetCounter(2);
        if (hp <= 0) {
            hp = 0;
            defeated = true;
            state = 17;
            setAction(deathAction, true);
            // Type 12 is the orb sequence that EffectSprite turns into addGold on pickup.
            GameCanvas.spawnEffects(this, (short) 12, 3);
        } else {
            state = 2;
            updateAnimation();
        }
    }

    public final void render(Graphics g) {
        paint(g);
    }

    /** Overlay pass: the floating damage number, as Boss.render draws it. */
    public final void drawDamageNumber(Graphics g) {
        if (hitEffectTimer != 0) {
            // Anchor 17 is HCENTER|TOP; the number starts 10 px above the head and climbs by the
            // timer.
            Gfx.drawNumber(g, heavyHit ? GameCanvas.criticalHitImage : GameCanvas.hurtNumberImage, damage, x - TileMap.scrollX, y - TileMap.scrollY - height - 10 - hitEffectTimer, -1, false, 17);
            // The timer runs 1, 6, up to 41 and is then cleared, so the number shows for nine
            // draws.
            hitEffectTimer += 5;
            if (hitEffectTimer > 40) {
                hitEffectTimer = 0;
            }
        }
    }
}

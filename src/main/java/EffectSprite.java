import javax.microedition.lcdui.Graphics;

/**
 * Projectile, pickup orb or skill shot, by type: 1-3 boss minions (sequence 34+type of the boss
 * animation), 10-12 orbs giving health, stamina and experience (sequence type-10 of ball.ani),
 * 100/101 hero skill shots (sequence 0). facingLeft mirrors velX.
 */
public final class EffectSprite extends Character {
    public boolean finished;

    public EffectSprite(Animation a) {
        anim = a;
        active = false;
        width = 24;
        height = 24;
        halfWidth = 12;
    }

    /** Keeps velX/velY: the callers set them (orbs before, aimed minions after). */
    public final void launch(int x, int y, boolean facingLeft, short type) {
        this.x = x;
        this.y = y;
        this.facingLeft = facingLeft;
        this.type = type;
        active = true;
        finished = false;
        stateTicks = 0;
        if (type >= 100) {
            velX = 12;
            velY = 0;
            width = height = 80;
            halfWidth = 40;
        } else if (type < 10) {
            groundY = GameCanvas.player.groundY;
        }
        setAction(type >= 100 ? 0 : type >= 10 ? type - 10 : 34 + type, true);
    }

    public final void update() {
        if (paused || frozen) {
            return;
        }
        Hero p = GameCanvas.player;
        ++stateTicks;
        if (type >= 10 && type < 100 && stateTicks > 12) {
            // Orbs home in on the hero's middle once their pop is over.
            velX = 0;
            velY = 0;
            moveToward(p.x, p.y - (p.height >> 1), 12, 12);
            if (Gfx.abs(p.x - x) < 16 && Gfx.abs(p.y - (p.height >> 1) - y) < 16) {
                switch (type) {
                    case 10:
                        p.hurt(200);
                        break;
                    case 11:
                        p.addStamina(30);
                        break;
                    default:
                        p.addGold(150);
                }
                end();
            }
            return;
        }
        x += facingLeft ? -velX : velX;
        y += velY;
        if (type < 10) {
            if (type != 2) {
                ++velY;
            }
            if (collidesWith(0, 1, p)) {
                p.onHitByProjectile(this);
                end();
            } else if (type != 2 && y >= groundY || stateTicks > 90) {
                end();
            }
        } else if (type < 100) {
            velY += 2;
            velX = velX * 3 / 4;
        } else {
            Effect[] list = enemies;
            for (int i = list == null ? -1 : list.length - 1; i >= 0; --i) {
                if (list[i].isAlive() && collidesWith(0, 1, list[i])) {
                    list[i].applyHit(null, this);
                }
            }
            if (GameCanvas.hasBoss) {
                Boss b = GameCanvas.currentCanvas.boss;
                if (b.isReady() && collidesWith(0, 1, b)) {
                    b.onHit(null, this);
                }
                if (b.subBoss != null && b.subBoss.isReady() && collidesWith(0, 1, b.subBoss)) {
                    b.subBoss.onHit(null, this);
                }
            }
            if (stateTicks > 24) {
                end();
            }
        }
    }

    /** Clears the speeds too, so the next launch starts from rest unless its caller presets them. */
    private void end() {
        active = false;
        finished = true;
        velX = velY = 0;
    }

    public final void draw(Graphics g) {
        paint(g);
    }
}

import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor: position (x = centre, y = feet), box, physics against the collision layer
 * (12-px cells, values 1 and 2 solid) and platform objects, state, and the current action of its
 * Animation. A step of an action is shown for duration+1 ticks; the step advances in paint.
 */
public class Character {
    public int x;
    public int y;
    public int groundY;
    public int footOffset;
    public int width;
    public int halfWidth;
    public int height;
    public int screenX;
    public int screenY;
    public boolean onScreen;
    public int velX;
    public int velY;
    public boolean facingLeft;
    public boolean landed;
    public boolean reachedApex;
    public Sprite floor;
    public boolean onLedge;
    public boolean blocked;
    public int leftColumn;
    public int rightColumn;
    public int tileY;
    public int row;
    public int wallTileX;
    public int wallTileY;
    public byte state;
    public int action;
    public boolean actionDone;
    public int frame;
    private int tick;
    private boolean holding;
    public int phase;
    public Animation anim;
    public int animFrame = -1;
    public int stepCount;
    public int animLayer = -1;
    public int idleAction;
    public int returnAction;
    public int spreadAction;
    public int attackAction;
    public int hurtAction;
    public boolean active = true;
    public boolean visible = true;
    public boolean paused;
    public boolean frozen;
    public boolean defeated;
    public int stateTicks;
    public int hp;
    public int maxHp;
    public short type;
    /** Forward extension of box 0 while attacking (state 3 or 19). */
    public int reach;
    static Effect[] enemies;
    private static int bx;
    private static int by;
    private static int bw;
    private static int bh;

    /**
     * Gravity step: velY grows by g and y follows, stopping at groundY. reachedApex is true on the
     * tick the rise turns into a fall.
     */
    public void dropBy(int g) {
        boolean rising = velY < 0;
        velY += g;
        y += velY;
        reachedApex = rising && velY >= 0;
        if (y >= groundY) {
            y = groundY;
            velY = 0;
            landed = true;
        } else {
            landed = false;
        }
    }

    public final void moveHorizontal(int dx) {
        blocked = false;
        x += dx;
        findFloor();
        if (onLedge && y > floor.bounds[1]) {
            if (dx < 0) {
                x = floor.bounds[0] + floor.bounds[2] + halfWidth;
            } else if (dx > 0) {
                x = floor.bounds[0] - halfWidth;
            }
            blocked = true;
        }
        tileY = (y - height) / 12;
        row = y / 12;
        leftColumn = (x - halfWidth) / 12;
        rightColumn = (x + halfWidth - 1) / 12;
        if (dx < 0) {
            if (hitsWall(tileY, row, leftColumn, 1, dx)) {
                blocked = true;
                ++wallTileX;
                x = wallTileX * 12 + halfWidth;
            }
        } else if (dx > 0 && hitsWall(tileY, row, rightColumn, 1, dx)) {
            blocked = true;
            x = wallTileX * 12 - halfWidth;
        }
        if (blocked) {
            // The floor was probed inside the wall; probe again where the actor now stands, or it
            // would stand in the air beside the wall.
            findFloor();
        }
    }

    /**
     * Floor probe: groundY becomes the top of the first solid cell at or below the feet (less one
     * pixel, so the feet row stays free), or the top of a platform object under the actor.
     */
    public void findFloor() {
        leftColumn = (x - halfWidth) / 12;
        rightColumn = (x + halfWidth - 1) / 12;
        TileMap map = TileMap.current();
        int ground = 1 << 20;
        int rows = map.pixelHeight / 12;
        for (int r = (y + 1) / 12; r <= rows && ground == 1 << 20; ++r) {
            for (int c = leftColumn; c <= rightColumn; ++c) {
                if (TileMap.isTileAt(r, c, 1) || TileMap.isTileAt(r, c, 2)) {
                    ground = r * 12 - 1;
                    break;
                }
            }
        }
        floor = null;
        onLedge = false;
        Sprite[] sprites = map.layers[2].sprites;
        for (int i = sprites.length - 1; i >= 0; --i) {
            Sprite s = sprites[i];
            if (s == this || !s.active || !s.enabled || (s.type != 0 && (s.type != 12 || s.phase >= 3))) continue;
            int[] b = s.bounds;
            b[0] = s.x - s.halfWidth;
            b[1] = s.y - s.height;
            b[2] = s.width;
            b[3] = s.height;
            if (x + halfWidth <= b[0] || x - halfWidth >= b[0] + b[2] || y - height >= b[1] + b[3]) continue;
            floor = s;
            onLedge = true;
            if (y <= b[1] && b[1] < ground) {
                ground = b[1];
            }
        }
        groundY = ground;
    }

    /** For states without gravity (hanging, held by an object): keeps the floor data current. */
    public final void updatePhysics() {
        findFloor();
        velY = 0;
    }

    public final boolean hitsWall(int r0, int r1, int col, int tileType, int dx) {
        for (int r = r0; r <= r1; ++r) {
            if (TileMap.isTileAt(r, col, tileType)) {
                wallTileX = col;
                wallTileY = r;
                return true;
            }
        }
        return false;
    }

    public final void moveToward(int tx, int ty, int sx, int sy) {
        x = x < tx ? Math.min(x + sx, tx) : Math.max(x - sx, tx);
        y = y < ty ? Math.min(y + sy, ty) : Math.max(y - sy, ty);
    }

    /** Starts action id; with restart false an action already playing is left alone. */
    public void setAction(int id, boolean restart) {
        if (id == action && !restart) {
            return;
        }
        action = id;
        frame = 0;
        tick = 0;
        actionDone = false;
        holding = false;
        stepCount = anim != null && id >= 0 && id < anim.frameCells.length ? anim.frameCells[id].length : 0;
        animFrame = stepCount != 0 ? anim.frameCells[id][0] : -1;
    }

    /** Default state table (Boss and Effect): hurt, landing/attack, spread, knock-back, idle. */
    public void updateAnimation() {
        switch (state) {
            case 2:
                setAction(hurtAction, true);
                break;
            case 3:
                setAction(returnAction, true);
                break;
            case 19:
                setAction(spreadAction, true);
                break;
            case 20:
                setAction(phase == 0 ? hurtAction : attackAction, true);
                break;
            default:
                setAction(idleAction, true);
        }
    }

    /**
     * One tick of the current action. At its end actionDone is set while the last step stays for
     * one more tick (so logic keyed to step 0, like the climb, does not run again); then the
     * action loops.
     */
    public final void advanceFrame() {
        if (anim == null || action < 0 || action >= anim.frameCells.length || (stepCount = anim.frameCells[action].length) == 0) {
            return;
        }
        if (holding) {
            holding = false;
            return;
        }
        if (frame >= stepCount || ++tick > anim.frameDurations[action][frame]) {
            if (frame + 1 < stepCount) {
                ++frame;
                tick = 0;
            } else if (actionDone || frame >= stepCount) {
                frame = 0;
                tick = 0;
                actionDone = true;
            } else {
                actionDone = true;
            }
        }
        animFrame = anim.frameCells[action][frame];
    }

    /** Keeps the current step for the next tick. */
    public void holdFrame() {
        holding = true;
    }

    public void paint(Graphics g) {
        if (visible && active && stepCount != 0 && frame < stepCount) {
            animFrame = anim.frameCells[action][frame];
            Animation.draw(g, anim.frames, anim, animFrame, x - TileMap.scrollX, y - TileMap.scrollY, facingLeft, animLayer);
        }
        if (!frozen) {
            advanceFrame();
        }
    }

    public final void paintLayer(Graphics g, int layer) {
        if (visible && active && stepCount != 0 && frame < stepCount) {
            Animation.draw(g, anim.frames, anim, anim.frameCells[action][frame], x - TileMap.scrollX, y - TileMap.scrollY, facingLeft, layer);
        }
    }

    /** Box 1 is the body; box 0 also reaches forward by reach while attacking. */
    private static void box(Character c, int b) {
        bx = c.x - c.halfWidth;
        by = c.y - c.height;
        bw = c.width;
        bh = c.height;
        if (b == 0 && (c.state == 3 || c.state == 19)) {
            bw += c.reach;
            if (c.facingLeft) {
                bx -= c.reach;
            }
        }
    }

    public final boolean collidesWith(int myBox, int otherBox, Character o) {
        box(this, myBox);
        return hitsObject(bx, by, bw, bh, o, otherBox);
    }

    public static final boolean hitsObject(int x, int y, int w, int h, Character o, int box) {
        box(o, box);
        // Touching boxes count: an actor standing on an object (feet on its top) or stopped
        // against its side touches it.
        return x <= bx + bw && bx <= x + w && y <= by + bh && by <= y + h;
    }

    public static final void setEnemies(Effect[] list) {
        enemies = list;
    }

    /** Sorts in place by feet y, so lower objects are drawn later. */
    public static final void sortByDepth(Sprite[] list) {
        for (int i = 1; i < list.length; ++i) {
            Sprite s = list[i];
            int j = i - 1;
            while (j >= 0 && list[j].y > s.y) {
                list[j + 1] = list[j];
                --j;
            }
            list[j + 1] = s;
        }
    }
}

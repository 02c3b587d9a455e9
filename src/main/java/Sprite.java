import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Map object. type is the kind: 0 push block, 3/11 bar the hero hangs from, 4-6 pots, 7 trap,
 * 9 save point, 12 crumbling platform, 100 switch, 101 door, 102 chest. GameCanvas runs
 * the per-kind logic; this class answers the hero's touches. Door/switch sequences in
 * /mapAni/100.ani and 101.ani: 0 closed, 1 opening, 2 open, 3 closing.
 */
public class Sprite extends Character {
    public static Sprite activeDoor;
    public short id;
    public short[] rewards;
    public short gateState;
    public short initialState;
    public short doorState;
    public short linkedDoorId;
    public short animId;
    public short flags;
    public short timerA;
    public short timerB;
    public short timerC;
    public int homeY;
    public short facing;
    public boolean animated;
    public boolean hasEffect;
    public boolean dead;
    public Image image;
    public int counter;
    public boolean enabled = true;
    public boolean waitingForDoor;
    public int triggerAction;
    public int openingAction;
    public int openedAction;
    public int closingAction;
    public short triggeredState;
    public short restState;
    public int promptType = -1;
    public int[] bounds = new int[4];

    public Sprite(boolean animated) {
        this.animated = animated;
    }

    /**
     * Binds the animation and takes the box from the first frame of sequence 0. Doors and switches
     * also get their gate data here: TileMap has read every file field by now. flags is the
     * trigger distance in 16-px units (-1 never). Chests set gateState after this call.
     */
    public final void setAnimation(Animation a) {
        anim = a;
        setAction(action, true);
        if (stepCount != 0) {
            short[] c = a.cells[a.frameCells[action][0]];
            int left = 0;
            int right = 0;
            int top = 0;
            for (int i = 0; i + 8 < c.length; i += 9) {
                left = Math.min(left, c[i + 5]);
                right = Math.max(right, c[i + 5] + c[i + 3]);
                top = Math.min(top, c[i + 6]);
            }
            width = right - left;
            height = -top;
            halfWidth = width >> 1;
        }
        counter = flags;
        if (type == 101) {
            // A door with a trigger distance opens (1, then 2) while the hero is near and shuts (0)
            // after; one without (flags -1) waits for its switch, which plays 1, and stays open (2).
            boolean auto = flags != -1;
            triggerAction = auto ? 1 : -1;
            triggeredState = 1;
            openingAction = 2;
            openedAction = auto ? 2 : 1;
            closingAction = auto ? 0 : 2;
            restState = (short) (auto ? 0 : 1);
        } else {
            // Switches: TileMap sets type 100 only after this call.
            openingAction = 1;
            openedAction = 1;
            closingAction = 2;
            gateState = 1;
        }
    }

    public final void draw(Graphics g) {
        paint(g);
    }

    /** mode 0: horizontal distance from x; mode 1: the hero's feet within dist of the base too. */
    public final boolean isPlayerWithin(int dist, int mode) {
        Hero p = GameCanvas.player;
        return Math.abs(p.x - x) <= dist && (mode == 0 || Math.abs(p.y - y) <= dist);
    }

    /** Called while the hero touches this object; true skips the hero's own input this tick. */
    public final boolean handleHit(Hero hero) {
        promptType = (type == 102 ? action == 0 : type == 0 || type == 9 || type == 100) ? 0 : -1;
        switch (type) {
            case 0:
                if (hero.state == 7 || !GameCanvas.isConfirmDown()) break;
                hero.state = 7;
                hero.updateAnimation();
                return true;
            case 3:
            case 11:
                // Latches a falling hero whose head passes through the object's span this tick,
                // with the head put no higher than the top.
                int head = hero.y - hero.height;
                if (hero.state != 10 || hero.subState != 3 || head < y - height || head - hero.velY > y) break;
                if (head - hero.velY < y - height) {
                    hero.y = y - height + hero.height;
                }
                hero.velY = 0;
                hero.state = 18;
                hero.updateAnimation();
                return true;
            case 9:
                if (!GameCanvas.isConfirmDown()) break;
                phase = 2;
                return true;
            case 100:
                if (gateState != 1 || waitingForDoor || !GameCanvas.isConfirmDown()) break;
                Sprite[] list = TileMap.current().layers[2].sprites;
                for (int i = list.length - 1; i >= 0; --i) {
                    if (list[i].type == 101 && list[i].id == linkedDoorId) {
                        activeDoor = list[i];
                        waitingForDoor = true;
                        gateState = 0;
                        setAction(openingAction, true);
                        TileMap.setCameraTarget(activeDoor.x, activeDoor.y);
                        return true;
                    }
                }
                break;
            case 102:
                if (action != 0 || !GameCanvas.isConfirmDown()) break;
                setAction(1, true);
                return true;
        }
        return false;
    }

    /** Hero state 7: a side key pushes or pulls the block, and the hero moves with it. */
    public final void handleInput(Hero hero, boolean left) {
        int dx = left ? -4 : 4;
        int oldX = x;
        moveHorizontal(dx);
        if (blocked) {
            x = oldX;
            return;
        }
        hero.x += x - oldX;
        hero.setAction(hero.pushAnim, false);
    }

    /** Hero state 7: keeps the block on its floor. */
    public final void updateSprite() {
        findFloor();
        if (groundY < 1 << 20) {
            y = groundY;
        }
    }

    /** Falling objects (kind 12) find their floor first. */
    public final void dropBy(int g) {
        findFloor();
        super.dropBy(g);
    }
}

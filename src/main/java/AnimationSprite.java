import javax.microedition.lcdui.Graphics;

/**
 * Plays the sequences of an Animation, one tick per draw call. Sequences loop; finished is
 * true right after the draw that ended the last step and false again after the next draw.
 * Without an Animation (or with an empty sequence) it draws nothing and is always finished.
 */
public class AnimationSprite {
    public Animation anim;
    /** The current sequence. */
    public int sequence;
    public boolean finished;
    /** Mirrors every draw (XORed with the flip argument). */
    public boolean flipped;
    private int step;
    private int tick;

    public AnimationSprite() {
    }

    public AnimationSprite(Animation anim) {
        this.anim = anim;
    }

    public AnimationSprite(String path) {
        this(Animation.load(path));
    }

    /** Switches to sequence seq from its start; restart also restarts the current one. */
    public void setAnimation(int seq, boolean restart) {
        if (restart || seq != sequence) {
            sequence = seq;
            step = 0;
            tick = 0;
            finished = false;
        }
    }

    public void setSource(Animation a, int seq) {
        anim = a;
        setAnimation(seq, true);
    }

    /** Draws the current step at (x, y) and advances one tick. */
    public void draw(Graphics g, int x, int y, boolean flip) {
        if (anim == null || sequence < 0 || sequence >= anim.frameCells.length
                || anim.frameCells[sequence].length == 0) {
            finished = true;
            return;
        }
        short[] steps = anim.frameCells[sequence];
        if (step >= steps.length) {
            step = 0;
        }
        Animation.draw(g, anim.frames, anim, steps[step], x, y, flip ^ flipped, -1);
        finished = false;
        if (++tick > anim.frameDurations[sequence][step]) {
            tick = 0;
            if (++step >= steps.length) {
                step = 0;
                finished = true;
            }
        }
    }

    /** Switches to sequence seq (keeping its place if it is already current) and draws. */
    public void draw(Graphics g, int seq, int x, int y, boolean flip) {
        setAnimation(seq, false);
        draw(g, x, y, flip);
    }
}

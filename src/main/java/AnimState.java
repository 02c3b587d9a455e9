import javax.microedition.lcdui.Image;

// One entry of an object layer (ObjectLayer type 1): a static image or a looping tile
// animation placed at (x, y), top-left, in world pixels. TileMap.bindTileResources fills in
// the image or animation and the timing fields.
public final class AnimState {
    public short typeId;
    public boolean animated;
    public short startAnim;
    public short mode;
    public Animation animation;
    public int animIndex;
    public int frame;
    public int tick;
    public int timer;
    public int frameTotal;
    public int frameCount;
    public int currentFrame;
    public boolean flipX;
    public boolean flipY;
    public Image image;
    public int width;
    public int height;
    public int x;
    public int y;

    /**
     * Step index showing at tick t of the sequence, where step i lasts frameDurations[seq][i]+1
     * ticks. Durations {2,3,1}: ticks 0-2 give 0, 3-6 give 1, 7-8 give 2; later ticks keep the
     * last step.
     */
    public final int frameAt(int seq, int t) {
        short[] durations = animation.frameDurations[seq];
        for (int i = 0; i < durations.length; i++) {
            if ((t -= durations[i] + 1) < 0) {
                return i;
            }
        }
        return durations.length - 1;
    }
}

/**
 * Story text. Speaker ids index speakerNames; 0 is the hero, every other speaker shows the
 * stage's head image (head/headIds[map]). Every string must be non-empty.
 */
public class StoryText {
    public static String[] speakerNames = {"少侠", "老者", "神秘人"};

    /** Head per map 0..9: 1 uses /head/1.ani, 2 the boss pair's animation (maps 1, 8, 9). */
    public static byte[] headIds = {1, 2, 1, 1, 1, 1, 1, 1, 2, 2};

    /** The first-play cinematic on map 9: before the aura, after it, after the joint attack. */
    public static String[][] introTexts = {
        {"站住！此岛不许外人踏足，速速回头！", "我只是来寻人的，二位何必动手？", "多说无益，接招吧！", "既然如此，只好得罪了！"},
        {"好俊的功夫！可我们二人联手，你未必接得住。", "那就请赐教。"},
        {"今日暂且放你一马，岛上自有人收拾你！", "他们到底在守着什么？我得上岛看个究竟。"}
    };
    public static byte[][] introSpeakers = {
        {2, 0, 2, 0},
        {2, 0},
        {2, 0}
    };

    /** Dialogue of story events, by the event's text index. */
    public static String[][] eventTexts = {
        {"年轻人，前面的路不好走，多加小心。", "多谢老人家提醒。", "老夫先走一步了。"},
        {"你也是来找那神秘人的？他往山里去了。", "老人家可曾看清他的样子？", "一身黑衣，走得极快，你快追吧。"},
        {"你竟然追到了这里。", "你们究竟在岛上做什么？", "想知道？先闯过前面的机关再说！"},
        {"今天是腊八，喝碗热粥再赶路吧。", "多谢款待，喝完我就上路。"}
    };
    public static byte[][] eventSpeakers = {
        {1, 0, 1},
        {1, 0, 1},
        {2, 0, 2},
        {1, 0}
    };

    /** Shown after a walk-path event; one page only (its speaker is the hero). */
    public static String[] finaleText = {"他已经走远了，我得沿着这条路追下去。"};

    /** Notes shown in a popup, by the event's text index. */
    public static String[] notes = {
        "石碑上刻着：过此桥者，生死自负。",
        "墙上有一行小字：机关在左，切勿乱碰。",
        "地上留着一张纸条：宴设岛心，请君赴会。",
        "一块旧木牌：此地已废，闲人莫入。"
    };
}

/*
 * Runs the whole game on one MIDP canvas: a thread repaints at a fixed frame delay, and each paint
 * advances and draws the screen chosen by the static state byte. Key events set bits that paint
 * latches once per frame, so isKeyDown sees presses new since the last frame, and each state
 * change clears them. During play updateGameLogic moves hero, enemies, boss and map sprites, then
 * paintWorld draws the world, cut-scenes, story events and dialogs. Progress lives in one record
 * written by saveGame and read by loadGame. While startupPhase is below 1, a separate path
 * decrypts a bundled image and shows it first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Two constructors serve two paths: the no-argument one builds the game canvas and enters state
 * 51, while GameCanvas(MIDlet) builds the startup canvas that run and paint serve while
 * startupPhase is below 1. Most game state is static and read through the class, and currentCanvas
 * is used where code needs this instance's fields.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Filled from getWidth and getHeight in the game constructor, but many layouts still use fixed
	 * coordinates, such as the soft-key labels at x 23 and 217 and y 304, which assume a
	 * 240-pixel-wide screen.
	 */
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Target milliseconds per frame: run sleeps for whatever part of it paint did not use, and
	 * never less than 1 ms. Entering gameplay through setState(5) and answering the death prompt
	 * both set it back to 60.
	 */
	public static int frameDelayMs = 60;
	/**
	 * Time spent in repaint and serviceRepaints for the last frame; realTimeMs also includes the
	 * sleep that followed. Both are shown on debug pages 1 and 2.
	 */
	private long frameTimeMs;
	private long realTimeMs;

	/**
	 * The main loop in run keeps going while this is non-null, so stopGameThread and state 4 end
	 * it after the current frame. startGameThread creates a thread only when the field is null.
	 */
	private Thread gameThread;

	public static GameCanvas currentCanvas;

	/**
	 * Advances 0, 1, 2 and back to 0 each time debugPageKeys is entered. Page 1 shows frame timing
	 * and draw counts and enables the '#' room skip in gameplay; page 2 sets showDebug for the
	 * memory and load-time lines.
	 */
	private static int debugPage;
	public static boolean showDebug;

	/**
	 * Debug texts replaced by measured values: the map-switch time by the '#' room skip, the load
	 * time by both loaders, and the memory figures on every frame that showDebug is on.
	 */
	private static String mapSwitchTimeText = "msg1";
	private static String loadTimeText = "msg2";
	private static String totalMemoryText = "msg3";
	private static String freeMemoryText = "msg4";

	/**
	 * Zeroed at the start of each game frame in paint and shown on debug page 1.
	 */
	public static int drawRegionCount;
	public static int drawImageCount;

	// Cheat key sequences: element 0 is the match position, the rest are digit keys.
	private byte[] debugPageKeys = {1, 0, 8, 0, 8, 4, 6};
	private byte[] unlockStagesKeys = {1, 2, 0, 1, 2, 1, 2};
	private byte[] oneHitKeys = {1, 2, 4, 6, 8, 0};
	public static boolean oneHitCheat;
	/**
	 * Scratch mask built by keyMatch: every digit-key bit except the one the sequence expects
	 * next.
	 */
	private int keyMaskBits;

	private Image menuBackground;
	private Image menuBar;

	// mainMenuItems: "开始游戏", "载入记录", "更多游戏", "游戏设置", "游戏帮助", "关于", "退出游戏".
	private static final String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u8bb0\u5f55", "\u66f4\u591a\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};

	/**
	 * Index into mainMenuItems; DOWN and UP wrap around the seven entries, and setState(3) moves
	 * it to 0 on first play or to 1 when a record exists.
	 */
	private int menuIndex;
	/**
	 * While true, the main menu answers only the overwrite question, and accepting it wipes the
	 * stored progress through resetGameData before the new game starts.
	 */
	private boolean overwriteConfirm;

	/**
	 * Created once in step 75 of the first asset load and reused across stages; saving, loading
	 * and resetting all read and write its fields directly.
	 */
	public static Hero player;

	/**
	 * Rebuilt by loadStage for each room, one entry per record in Effect.spawnData for that room;
	 * enemyCount holds its length.
	 */
	public Effect[] enemies;
	public Boss boss;
	private static int enemyCount;

	/**
	 * Triplets of (stage, room, boss type), scanned from the last triplet backwards. findBossType
	 * matches the stage only, loadStage needs both stage and room: in stage 8 only room 1 gets a
	 * boss, and its type is 4.
	 */
	private static byte[] bossRooms = {1, 6, 2, 8, 1, 4, 9, 0, 2};

	public static boolean hasBoss;
	/**
	 * Set by findBossType during loading and read by loadStage when it builds the boss, so
	 * findBossType must run first.
	 */
	private static byte bossType;

	/**
	 * creditsY is the screen y of the first credit line and drops 2 pixels per frame;
	 * creditsStarted tells whether the story text or the staff list is scrolling.
	 */
	private int creditsY;
	private boolean creditsStarted;

	/**
	 * 0 while playing; 1 from the frame an exit is requested, when updateGameLogic returns early
	 * and paintWorld blacks out or ends the stage; 2 once the next room may be entered.
	 */
	private int transitionPhase;

	/**
	 * Set during the intro cut-scene and cleared when loading starts and when the death prompt
	 * shows.
	 */
	public static boolean heroSpecialActive;
	public static boolean bossSpecialActive;

	public Image phenixImage;

	public Animation auraAnimation;
	private Animation fireAnimation;
	public Animation lightAnimation;
	private Animation explosionAnimation;
	private Animation bigExplosionAnimation;
	public Animation bigDamageAnimation;
	public Animation deadAnimation;
	private Animation appearAnimation;
	public Animation iceAnimation;
	private Animation attack1Animation;
	private Animation attack2Animation;
	public Animation bloodAnimation;
	private Animation ballAnimation;

	public static Image hurtNumberImage;
	public static Image criticalHitImage;

	/**
	 * True from the start of the door action until the next room is entered; it blocks gate
	 * triggers and chase scrolling and makes an exit skip player.resetState.
	 */
	public static boolean enteringDoor;

	/**
	 * Pool of 20 particle groups with 6 sprites each: effectActive marks groups in use and
	 * effectCounts says how many sprites of a group spawnEffects launched. paintWorld draws and
	 * updates active sprites and frees a group once all of its sprites are inactive.
	 */
	private static EffectSprite[][] effectPool;
	private static boolean[] effectActive;
	private static int[] effectCounts;

	/**
	 * Story events read from /door/event.dat, one eventData row per event in pixels; eventDone
	 * stops an event firing twice and is cleared when a stage loads. Fields: 0 stage, 1 room, 2
	 * top y, 3 left x, 4 width, 5 height, 6 text index, 7 and 8 hero y and x, 9 and 10 target y
	 * and x, 11 kind, 12 side flag.
	 */
	private boolean[] eventDone;
	private short eventCount;
	private short[][] eventData;

	/**
	 * 0 while no event runs; 1 to 7 step an event through setup, opening bars, dialog, exit
	 * animation, closing bars, camera pan and completion, each step moving on when its condition
	 * is met in paintWorld.
	 */
	public static int eventState;
	private int eventTextIndex;
	private int eventIndex;
	/**
	 * Pairs of (tile row, tile column), each scaled by 12 to pixels. After the first appearance at
	 * the event target the walker shows at row 72 column 88 (y 864, x 1056), then finally at row
	 * 32 column 24 (y 384, x 288).
	 */
	private static final short[] walkPath = {0, 0, 72, 88, 32, 24};

	/**
	 * Even index into walkPath for the current position; stepPhase below selects appearing (0),
	 * pausing (1), the final appearance (4) and the closing dialog (5).
	 */
	private int stepIndex;
	private AnimationSprite walkSprite;
	/**
	 * Height of each black bar, shared by drawCurtainIn and drawCurtainOut; callers set it to 0 or
	 * half the screen before starting a new curtain.
	 */
	private int transitionHeight;

	/**
	 * Set when an event starts, from field 12 being 0, and used by drawDialog to swap the side on
	 * which speaker 0 is drawn.
	 */
	public static boolean eventFlag;

	/**
	 * Portrait for speaker 0; headImage is the current stage's portrait, used for every other
	 * speaker.
	 */
	private Image defaultHeadImage;
	private Image headImage;
	private AnimationSprite headSprite;
	private int eventTargetX;
	private int eventTargetY;
	private int stepPhase;

	/**
	 * Step of the first-play intro, 0 to 13, advanced by paintWorld; step 0 only keeps the curtain
	 * height and dialog index reset.
	 */
	public static int cinematicState;
	/**
	 * Top of the dialog bar; the text starts 7 pixels below it and the page cursor 51 below.
	 */
	private int bottomBarY = 204;
	/**
	 * During the intro, set once the aura has finished so that sparks rain over the screen, and
	 * again when the boss reaches action 17.
	 */
	public static boolean cinematicPan;

	/**
	 * Fifty falling-stone sprites; particleData holds four shorts per sprite. Built by
	 * loadStoneAnimations and dropped by releaseGameResources.
	 */
	private AnimationSprite[] fallingParticles;
	private short[] particleData;
	private Animation stoneAnimation;

	/**
	 * Mirrors the last setEntitiesFrozen argument; while true the chase camera stops scrolling.
	 */
	private boolean isSuspended;

	private Image smallHitImage;
	private Image smallNumImage;
	/**
	 * lastHitCombo detects a new combo value so the counter slides in again from the right edge;
	 * hitComboX is its current x.
	 */
	private int lastHitCombo;
	private int hitComboX;

	/**
	 * Pairs of (stage, room): isChaseStage matches the stage, isChaseRoom both, so with this table
	 * the chase is stage 0, room 0.
	 */
	private static final byte[] chaseRooms = {0, 0};

	/**
	 * Created only while loading a chase stage and dropped by releaseGameResources.
	 */
	public AnimationSprite chaseStoneSprite;
	public static boolean chaseActive;

	/**
	 * Two spark layers per slot that play together; slot i uses entries 3i to 3i+2 of hitEffects,
	 * and selectHitEffects swaps the animations they play.
	 */
	private AnimationSprite[] hitEffectSpritesA = new AnimationSprite[10];
	private AnimationSprite[] hitEffectSpritesB = new AnimationSprite[10];

	// Ten slots of (active, x, y).
	private static int[] hitEffects = new int[30];

	/**
	 * Background animation for the current map type, drawn first in every gameplay frame.
	 */
	private AnimationSprite mapAnimSprite;
	/**
	 * Screen x of the two clouds; they drift left and jump back to 500 once they pass -300.
	 */
	private int[] cloudX = {300, 100};
	private Image cloudImage1;
	private Image cloudImage2;
	private Image riverImage;
	private int riverScroll;

	/**
	 * UI images loaded by loadUiImages, indexed by the file suffix: exp0 to 2, item0 to 2, point0
	 * to 1, arrow0 to 2, choose0 to 2 and rect0 to 1.
	 */
	private Image[] expImages = new Image[3];
	private Image[] itemImages = new Image[3];
	private Image[] pointImages = new Image[2];
	private Image[] arrowImages = new Image[3];
	private Image[] chooseImages = new Image[3];
	private Image[] rectImages = new Image[2];
	private Image topFaceImage;
	private Image statusTopImage;
	private Image numberImage;
	private Image selectImage;

	/**
	 * Shared UI animation; each sprite below plays a fixed sequence of it: left key 0, right key
	 * 1, cursor 2, dialog bar 14, soft-key bar 15 and the tip 16 to 18.
	 */
	private Animation uiAnimation;
	public AnimationSprite tipSprite;
	private AnimationSprite leftKeySprite;
	private AnimationSprite rightKeySprite;
	public AnimationSprite cursorSprite;
	private AnimationSprite bottomBarSprite;
	private AnimationSprite softKeyBarSprite;

	/**
	 * When false the soft-key hint is hidden and the key is ignored in gameplay; popups, dialogs
	 * and events switch them off and turn them back on when they close.
	 */
	private boolean pauseKeyEnabled = true;
	private boolean skillKeyEnabled = true;

	/**
	 * Save-point dialog: showSaveDialog shows it, saveInProgress is set once the player accepts,
	 * and saveTimer counts frames of the saving message.
	 */
	private boolean showSaveDialog;
	private boolean saveInProgress;
	private short saveTimer;

	/**
	 * Chest reward popup: popupSkillIndex picks the item, popupAllLearned switches to the full-set
	 * message, and popupTimer keeps that message up for a minimum number of frames.
	 */
	private boolean showPopup = false;
	private boolean popupAllLearned = false;
	private int popupTimer;
	private int popupSkillIndex;

	/**
	 * Item names indexed by reward kind 0 to 4; itemEffectTexts covers only kinds 0 and 1, whose
	 * popup names the raised limit instead of a collected count.
	 */
	private static String[] itemNames = {"\u516b\u5b9d\u7ca5", "\u4e5d\u8f6c\u7d2b\u91d1\u4e39", "\u592a\u7384\u5251\u6cd5\u6b8b\u7ae0", "\u592a\u7384\u5fc3\u7ecf\u6b8b\u7ae0", "\u51e4\u51f0\u70c8\u7130\u6b8b\u7ae0"};
	private static String[] itemEffectTexts = {"\u6c14\u8840\u4e0a\u9650\u63d0\u5347", "\u5185\u529b\u4e0a\u9650\u63d0\u5347"};

	/**
	 * Skill menu state: skillIndex is 0 to 4, showLevelUpPrompt shows the upgrade panel,
	 * cannotRelearn the maxed-out notice, and learnCountdown is 0 while the prompt waits and
	 * negative while the not-enough-experience notice counts down.
	 */
	private int skillIndex;
	private boolean showLevelUpPrompt;
	private boolean cannotRelearn;
	private int learnCountdown;

	private static final String[] skillMenuNames = {"\u96ea\u5c71\u5251\u6cd5", "\u91d1\u4e4c\u5200\u6cd5", "\u592a\u7384\u5251\u6cd5", "\u592a\u7384\u5fc3\u7ecf", "\u51e4\u51f0\u70c8\u7130\u65a9"};
	private static final String[] statusLabels = {"\u6b8b\u7ae0", "\u72b6\u6001", "\u7b49\u7ea7", "\u4f24\u5bb3", "\u6d88\u8017"};
	private static final String[] learnedLabels = {"\u4e60\u5f97", "\u672a\u4e60\u5f97"};
	private static final String[] levelNames = {"\u521d\u7ea7", "\u4e2d\u7ea7", "\u9ad8\u7ea7"};
	private static final String[] skillDescriptions = {
		"\u96ea\u5c71\u6d3e\u4e03\u5341\u4e8c\u8def\u7edd\u6280\uff0c\u5c24\u5176\u4ee5\u96ea\u82b1\u516d\u51fa\u4e3a\u76db\uff0c\u865a\u4e2d\u6709\u5b9e\uff0c\u5b9e\u4e2d\u6709\u865a\uff0c\u5251\u5c16\u5251\u950b\u9f50\u7528\uff0c\u51cc\u5389\u523a\u51fa\u3002",
		"\u96ea\u5c71\u5251\u6cd5\u514b\u661f\uff0c\u53f2\u5a46\u5a46\u6240\u521b\uff0c\u517173\u62db\uff0c\u6bcf\u62db\u7686\u4e0e\u96ea\u5c71\u5251\u6cd5\u9488\u950b\u76f8\u5bf9\uff0c\u540d\u79f0\u867d\u602a\uff0c\u5200\u6cd5\u5374\u5f53\u771f\u5341\u5206\u7cbe\u5947\u3002",
		"\u674e\u767d\u4e00\u9996\u300a\u4fa0\u5ba2\u884c\u300b\u523b\u4e8e\u77f3\u58c1\u4e4b\u4e0a\uff0c\u5b57\u4f53\u884c\u4e91\u6d41\u6c34\uff0c\u5982\u5c0f\u4eba\u800d\u5251\u4e00\u822c\uff0c\u5728\u8bc6\u5b57\u7684\u4eba\u770b\u6765\uff0c\u4fbf\u53ea\u662f\u8bd7\u8bcd\u6ce8\u89e3\u800c\u5df2\u3002",
		"\u4e0e\u592a\u7384\u5251\u6cd5\u76f8\u8f85\u76f8\u6210\uff0c\u4fa0\u5ba2\u5c9b\u9f99\u5c9b\u4e3b\u3001\u6728\u5c9b\u4e3b\u4ee5\u4e3a\u56fe\u8c31\u4e43\u874c\u86aa\u6587\uff0c\u4e3a\u6b64\u8017\u5c3d\u5fc3\u8840\uff0c\u5374\u672a\u5f97\u771f\u6b63\u5965\u79d8\u3002",
		"\u4fa0\u5ba2\u5c71\u5e84\u4e00\u6d3e\u5185\u529f\uff0c\u53ec\u5524\u706b\u51e4\u711a\u70e7\u4e07\u7269\u3002\u987b\u5f97\u6452\u7edd\u4e00\u5207\u4fd7\u8651\u6742\u5ff5\uff0c\u4f46\u5341\u4e07\u4eba\u4e2d\u4e5f\u672a\u5fc5\u6709\u4e00\u4eba\u80fd\u505a\u5230\u3002"
	};
	/**
	 * Current skill description wrapped at 17 characters, rebuilt whenever skillIndex changes.
	 */
	private static String[] skillDescLines;

	private AnimationSprite skillAnimSprite;
	/**
	 * First hero animation sequence that previews each skill; skills 0 and 1 play four sequences
	 * in a row starting here.
	 */
	private static final byte[] skillAnimIndices = {21, 27, 13, 14, 15};
	/**
	 * lastSkillIndex of -1 forces the preview to restart; skillFrame is the offset within the
	 * skill's chain of sequences.
	 */
	private int lastSkillIndex;
	private int skillFrame;

	/**
	 * Story-note popup opened by event kind 2; everything stays frozen until the confirm key.
	 */
	private boolean showMessagePopup = false;
	private static String[] popupLines;

	private int helpIndex;
	// helpTitles: "简介", "规则", "操作".
	private static final String[] helpTitles = {"\u7b80\u4ecb", "\u89c4\u5219", "\u64cd\u4f5c"};
	private static final String[] helpTexts = {
		"\u6b66\u6797\u5404\u754c\u4eba\u58eb\u88ab\u5341\u5e74\u4e00\u6b21\u7684\u4fa0\u5ba2\u5c9b\u8d4f\u5584\u7f5a\u6076\u4ee4\u9080\u8bf7\uff0c\u767b\u5c9b\u54c1\u5c1d\u4ee4\u4eba\u95fb\u98ce\u4e27\u80c6\u7684\u814a\u516b\u7ca5\uff0c\u4e09\u5341\u5e74\u6765\u6240\u6709\u4e0a\u5c9b\u4e4b\u4eba\u65e0\u4e00\u8fd4\u8fd8\uff0c\u77f3\u7834\u5929\u6b64\u6b21\u5e94\u9080\u5b64\u8eab\u767b\u4e0a\u4fa0\u5ba2\u5c9b\u3002",
		"\u63a7\u5236\u4e3b\u89d2\u8eb2\u907f\u673a\u5173\uff0c\u6d88\u706d\u5371\u9669\uff0c\u63a2\u5bfb\u4fa0\u5ba2\u5c9b\u591a\u5e74\u6765\u7684\u79d8\u5bc6\u3002",
		"\u7cfb\u7edf\u754c\u9762\n\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2\uff1a\u5411\u4e0a\u9009\u62e9\n\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8\uff1a\u5411\u4e0b\u9009\u62e9\n\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4\uff1a\u5411\u5de6\u9009\u62e9\n\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6\uff1a\u5411\u53f3\u9009\u62e9\n\u5de6\u8f6f\u952e/\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684\u786e\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e\u5b9a\n\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\n  \n\u6e38\u620f\u754c\u9762\n\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e1/2/3\uff1a\u8df3/\u4e8c\u6bb5\u8df3\n\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4\uff1a\u5411\u5de6\u79fb\u52a8\n\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6\uff1a\u5411\u53f3\u79fb\u52a8\n\u4e94\u5411\u64cd\u7eb5\u6746\u952e\u7684\u786e\u8ba4\u952e/\u6570\u5b57\u952e5\uff1a\u786e\u5b9a/\u653b\u51fb\n\u6570\u5b57\u952e7/\u6570\u5b57\u952e9\uff1a\u6280\u80fd\n*\u952e\uff1a\u8f6c\u6362\u6b66\u5668\n\u5de6\u8f6f\u952e\uff1a\u8c03\u51fa\u4e2d\u65ad\u83dc\u5355\n\u53f3\u8f6f\u952e\uff1a\u8c03\u51fa\u6280\u80fd\u83dc\u5355"
	};

	/**
	 * First visible line on the help and about screens, which share creditsLines and
	 * creditsLineCount with the credits screen.
	 */
	private int listTopIndex;
	/**
	 * Pause menu cursor: setState(9) resets it to 0, while changeState(9) keeps it when returning
	 * from settings, help or the quit question.
	 */
	private int pauseCursor;
	// Pause menu labels: "继续游戏", "重选关卡", "游戏设置", "游戏帮助", "回主菜单".
	private String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u91cd\u9009\u5173\u5361", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"};

	private boolean showQuitConfirm;

	private Image soundImage;
	private Image ocImage;

	public static final byte[] bounceTable = {0, 1, 2, 3, 4, 3, 2, 1, 0};
	/**
	 * Incremented by run once per frame and set to 0 by every setState and changeState, so it
	 * counts frames spent on the current screen.
	 */
	public static int frameCounter;
	private long frameStartTime;

	/**
	 * Set when the canvas is hidden during play or when the pause key opens the menu; while true
	 * the music stays stopped, and showNotify turns it into the pause menu if gameplay was
	 * showing.
	 */
	private boolean pausedFromBackground;

	/**
	 * Width in pixels of each black column of the fade, 0 to 24 in steps of 2; it persists between
	 * calls, so a fade out starts from where the last fade in stopped.
	 */
	private static int fadeStep;

	/**
	 * Current screen id read by paint; prevState is the screen before the last setState and lets
	 * settings and help return to the menu that opened them.
	 */
	private static byte state;
	private static byte prevState;

	private Image logoImage;
	/**
	 * Which logo step runs: 0 waits and then loads logo_1, 1 waits, 2 moves on to the sound
	 * prompt.
	 */
	private byte logoIndex;

	/**
	 * Stage index: 0 to 8 for the nine stages on the stage map and 9 for the intro;
	 * TileMap.currentMap holds the room within the stage.
	 */
	public static int currentMap;
	/**
	 * Highest unlocked stage, 0 to 8; those icons are drawn bright and the value is written with
	 * every save.
	 */
	private static int maxStageReached;
	/**
	 * loadDone becomes true when loadStep reaches 100; loadStarted tells the first asset load
	 * after the sound prompt (true) from stage loads (false).
	 */
	private boolean loadDone;
	public boolean loadStarted;
	private long loadStartTime;

	private boolean stageAnimating;
	/**
	 * Loading progress in percent: the loaders jump it by 5 or 10 per frame, it then counts up one
	 * by one from 95 to 100, and the bar images are clipped by it.
	 */
	private static int loadStep;
	private Image loadUpImage;
	private Image loadDownImage;
	private Image loadingImage;
	private Image[] swordIcons;
	private Image[] swordIconsDim;
	private Image scrollBarImage;
	private Image nameFrameImage;
	private AnimationSprite newestStageMarker;
	private AnimationSprite backgroundSprite;
	private AnimationSprite stageCursorSprite;
	/**
	 * Shown on the stage map for unlocked stages, in the same order as stagePositions and
	 * mapLinks.
	 */
	private static final String[] stageNames = {
		"\u767b\u3000\u3000\u5c9b", "\u795e \u79d8 \u4eba", "\u8ffd\u3000\u3000\u8e2a", "\u673a\u5173\u91cd\u91cd",
		"\u4fa0 \u5ba2 \u884c", "\u5965\u3000\u3000\u79d8", "\u8d74\u3000\u3000\u5bb4", "\u814a \u516b \u7ca5", "\u5e9f\u3000\u3000\u589f"
	};

	/**
	 * 0, 1 or 2, from mapTypes; it chooses the music track, the tile and background files, and
	 * whether clouds and river are drawn.
	 */
	public static int currentMapType;
	/**
	 * Negative while the locked-stage notice shows: it starts at -1, counts down once per frame
	 * and returns to 0 after 15 frames, during which stage selection is blocked.
	 */
	private int lockedTimer;
	/**
	 * Map type for each stage, with index 9 for the intro.
	 */
	private static byte[] mapTypes = {1, 0, 2, 0, 2, 1, 0, 0, 1, 1};
	// Per stage: up, down, left, right neighbour on the stage map (-1 = none).
	private static byte[][] mapLinks = {
		{-1, 1, -1, -1},
		{0, 2, -1, 5},
		{1, 3, 6, 7},
		{2, -1, 4, -1},
		{6, 8, -1, 3},
		{-1, 7, 1, -1},
		{-1, 4, -1, 2},
		{5, -1, 2, -1},
		{4, -1, -1, -1}
	};

	/**
	 * Centre of each stage icon on the stage map, in pixels, used with anchor 3.
	 */
	private static short[][] stagePositions = {
		{139, 67}, {129, 110}, {135, 160}, {147, 214}, {98, 210},
		{179, 109}, {78, 156}, {185, 166}, {56, 246}
	};

	/**
	 * Thumb offset from the top of the scroll track, moved step by step from the previous top line
	 * rather than computed afresh.
	 */
	private int scrollThumbY;
	private int lastTopIndex;
	private String[] textLines;
	/**
	 * dialogIndex is the entry shown in the current dialog; when lastDialogIndex differs the entry
	 * is wrapped again, so callers set it to -1 before a new dialog.
	 */
	private int lastDialogIndex = -1;
	private int dialogIndex;
	/**
	 * Typewriter position: textLineIndex is the wrapped line, textCharIndex the last visible
	 * character; textLineLocked shows the page in full after confirm skipped the typing.
	 */
	private int textLineIndex;
	private int textCharIndex;
	private boolean textLineLocked;
	/**
	 * Wrapped lines for whichever text screen is active: the credits, help or about screen.
	 */
	private String[] creditsLines;
	private int creditsLineCount;

	/**
	 * hasSave means the record also holds a position; the save point writes it and automatic saves
	 * clear it. savedX and savedY hold that position once loaded.
	 */
	public static boolean hasSave;
	public static int savedX;
	public static int savedY;
	/**
	 * True until the intro is finished; it is written to and read from the record.
	 */
	public static boolean isFirstPlay = true;
	private static boolean endingUnlocked;
	/**
	 * Whether the record store holds any record, refreshed by checkSaveExists before every save
	 * and load; it chooses between setRecord and addRecord.
	 */
	private boolean hasSaveRecord;

	/**
	 * keysCurrent holds keys now held, keysNewDown gathers presses since the last frame and
	 * keysNewUp releases. paint copies them into keysDown (pressed this frame) and keysPressed
	 * (held this frame), which the isKey methods read.
	 */
	private static int keysNewDown;
	private static int keysDown;
	private static int keysCurrent;
	private static int keysPressed;
	private static int keysNewUp;

	/**
	 * Twenty strings filled by loadResources from the decrypted payload, then each passed through
	 * decodeText once, one per startup frame.
	 */
	private static String[] decodedStrings = new String[20];
	/**
	 * Fixed 1811-byte buffer filled by the static initializer; decryptPayload works on its whole
	 * length.
	 */
	private static byte[] payload = new byte[1811];
	/**
	 * Next decodedStrings entry that the startup paint will pass through decodeText.
	 */
	private int decodeIndex = 0;

	/**
	 * Startup timing: each shown startup frame adds frameIntervalMs to loopElapsed until it
	 * reaches loopLimit.
	 */
	private int frameIntervalMs;
	private long loopLimit;
	private static long loopElapsed;

	private static MIDlet midlet;
	private Image startupImage;

	/**
	 * Value the first payload byte must have for decryptPayload to accept it.
	 */
	private byte payloadMarker = 2;
	/**
	 * RC4 state and indices: initRc4State sets them up and rc4Process continues the key stream
	 * from where the last call stopped.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;

	/**
	 * SHA-1 chaining values, bit count of whole blocks and the partial block with its length;
	 * sha1Finish_reset must run before each new hash, since sha1Finish drops the buffers.
	 */
	private int sha1H0;
	private int sha1H1;
	private int sha1H2;
	private int sha1H3;
	private int sha1H4;
	private long sha1Length;
	private int sha1BufferLength;
	private byte[] sha1Buffer;
	private int[] sha1Words;

	/**
	 * 0 until the startup loop ends, 1 after markStarted, 2 after the first hideNotify that
	 * follows; getCurrentTime and openResourceStream return 0 and null while it is below 1.
	 */
	private static int startupPhase = 0;
	private static int guard0 = -72193853;
	private static long guard1 = 219427929;
	private static int guard2 = 19526;
	/**
	 * Compared by isHashMismatchC.
	 */
	private static long guard3 = -1757983097;
	private static int guard4 = 1335978771;
	private static long guard5 = 361202506;
	private static int guard6 = 286419467;
	private static long guard7 = 453901388;
	private static int guard8 = -1938074990;
	/**
	 * Compared by isHashMismatchA and isHashMismatchB.
	 */
	private static long guard9 = -4254608;
	private static int guard10 = -1422474870;
	private static long guard11 = -270746416;
	private static int guard12 = -656091305;
	private static long guard13 = 1429731422;
	private static int guard14 = -1938074990;
	private static long guard15 = 803252910;
	private static int guard16 = 2067394816;
	private static long guard17 = -779149751;
	private static int guard18 = 1430443195;
	private static long guard19 = 203828137;

	/**
	 * Reads the bundled payload once when the class loads; InputStream.read fills at most
	 * payload.length bytes in one call, the array keeps its fixed length, and any exception is
	 * dropped here.
	 */
	static
	{
		try
		{
			InputStream stream = "".getClass().getResourceAsStream("/_bb");
			stream.read(payload);
			stream.close();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Game canvas: full-screen mode is set before reading the size so the size covers the whole
	 * display; sound is initialised and state 51 entered before /12.dat is loaded.
	 */
	public GameCanvas()
	{
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();

		SoundPlayer.init();
		setState((byte)51);

		ResourceLoader.load("/12.dat");
		System.getProperty("microedition.locale").equals("en_US");
		System.getProperty("microedition.locale").equals("en-US");
	}

	/**
	 * Each call is one frame. While startupPhase is below 1 it only shows the startup image and
	 * decodes one string; otherwise it latches input, runs and draws the current screen, chooses
	 * the music, frees menu images after 300 frames and draws the debug overlay.
	 */
	protected final void paint(Graphics g)
	{
		if (startupPhase < 1)
		{
			// Twenty frames pass every entry of decodedStrings through decodeText exactly once;
			// later frames skip this step.
			if (decodeIndex < 20)
			{
				decodedStrings[decodeIndex] = decodeText(decodedStrings[decodeIndex]);
				decodeIndex++;
			}
			g.setColor(0);
			g.fillRect(0, 0, ((Canvas)this).getWidth(), ((Canvas)this).getHeight());
			g.setColor(0xFFFFFF);
			if (startupImage != null)
				g.drawImage(startupImage, ((Canvas)this).getWidth() / 2, ((Canvas)this).getHeight() / 2, 3);
			return;
		}
		// Cleared here so the debug page shows the counts of this frame only.
		drawRegionCount = 0;
		drawImageCount = 0;

		// Latching makes each press visible to isKeyDown for exactly one frame, whichever screen
		// reads it; keysPressed keeps held keys for the whole frame.
		keysDown = keysNewDown;
		keysPressed = keysCurrent;
		keysNewDown = 0;
		keysNewUp = 0;

		switch (state)
		{
			case 1:
			{
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (logoImage != null)
				{
					Gfx.drawImage(g, logoImage, screenWidth >> 1, screenHeight >> 1, 3);
				}
				// setState(1) starts at index 1 with logo_0 loaded; index 0 waits 1000 ms and
				// loads logo_1, index 1 waits 2500 ms, and index 2 leaves for the sound prompt
				// after two frames.
				switch (logoIndex)
				{
					case 0:
						if (Gfx.elapsedMs(1000, 0))
						{
							logoIndex = 1;
							try
							{
								logoImage = Image.createImage(new StringBuffer().append("/logo_").append(logoIndex).append(".png").toString());
							}
							catch (IOException e)
							{
								e.printStackTrace();
							}
						}
						break;
					case 1:
						if (Gfx.elapsedMs(2500, 0))
						{
							logoIndex = 2;
						}
						break;
					case 2:
						if (Gfx.elapsedFrames(2, 0))
						{
							logoImage = null;
							logoIndex = 1;
							setState((byte)2);
						}
						break;
				}
				// Keys pressed during the logos are discarded so they cannot answer the sound
				// prompt.
				clearKeyState();
				break;
			}
			case 2:
			{
				clearScreen(g);
				Gfx.drawImage(g, soundImage, screenWidth >> 1, screenHeight >> 1, 3);
				Gfx.setColor(g, 0xF4AB4D);
				// "是否开启声音"
				Gfx.drawString(g, 12, "\u662f\u5426\u5f00\u542f\u58f0\u97f3", screenWidth >> 1, screenHeight / 2 + soundImage.getHeight(), 17);
				// The left half of the OC image goes to the bottom-left corner (anchor 36) and its
				// right half to the bottom-right (anchor 40), under the two soft keys.
				Gfx.drawRegion(g, ocImage, 0, 0, ocImage.getWidth() / 2, ocImage.getHeight(), 0, 0, screenHeight, 36);
				Gfx.drawRegion(g, ocImage, ocImage.getWidth() / 2, 0, ocImage.getWidth() / 2, ocImage.getHeight(), 0, screenWidth, screenHeight, 40);

				// Bit 131072 (key code -6) or confirm turns sound on, bit 262144 (key code -7)
				// turns it off; both free the prompt images and start the first asset load.
				if (isKeyDown(131072) || isConfirmDown())
				{
					releaseSoundPrompt();
					SoundPlayer.muted = false;
					loadStarted = true;
					setState((byte)10);
				}
				else if (isKeyDown(262144))
				{
					releaseSoundPrompt();
					SoundPlayer.muted = true;
					loadStarted = true;
					setState((byte)10);
				}
				break;
			}
			case 3:
			{
				clearScreen(g);
				Gfx.drawImage(g, menuBackground, 0, 0, 20);

				drawPanelBox(g, 71, 216, 100, 29);

				// Load game is shown greyed while the intro is unfinished or no record exists,
				// matching case 1 below, which then does nothing.
				if (menuIndex == 1 && (isFirstPlay || !hasSaveRecord))
					Gfx.setColor(g, 0x333333);
				else
					Gfx.setColor(g, 0xFFFFFF);
				// Both strings are the same literal, and Java interns string literals, so this
				// reference test holds exactly when entry 2 is shown, which turns its label red.
				if (mainMenuItems[menuIndex] == "\u66f4\u591a\u6e38\u620f")
					Gfx.setColor(g, 0xFF0000);

				Gfx.drawString(g, 12, mainMenuItems[menuIndex], screenWidth >> 1, 222, 17);
				Gfx.drawImage(g, menuBar, screenWidth >> 1, 199, 17);
				Gfx.drawImage(g, menuBar, screenWidth >> 1, 248, 17, 1);

				if (overwriteConfirm)
				{
					// "是否覆盖已有记录" / "是" / "否"
					drawPanelBox(g, 40, screenHeight - 64, 160, 40);
					Gfx.setColor(g, 0xFFFFFF);
					Gfx.drawString(g, 12, "\u662f\u5426\u8986\u76d6\u5df2\u6709\u8bb0\u5f55", screenWidth >> 1, screenHeight - 50, 17);
					drawSoftKeys(g, "\u662f", "\u5426");
				}

				// The question is handled first and breaks out, so the arrows and confirm cannot
				// also act on the menu in this frame.
				if (overwriteConfirm)
				{
					if (isConfirmDown() || isKeyDown(131072))
					{
						overwriteConfirm = false;
						// resetGameData writes a fresh record; clearing hasSaveRecord afterwards
						// keeps it false until finishStage sets it at the end of the intro.
						resetGameData();
						hasSaveRecord = false;
						startNewGame();
					}
					else if (isKeyDown(262144))
					{
						overwriteConfirm = false;
						// changeState leaves prevState and menuIndex as they are, so the menu
						// shows the same entry again.
						changeState((byte)3);
					}
					break;
				}
				// DOWN (8192) and UP (4096) wrap: from the last entry DOWN goes to 0, from 0 UP
				// goes to 6.
				if (isKeyDown(8192))
				{
					if (++menuIndex >= mainMenuItems.length)
						menuIndex = 0;
					break;
				}
				if (isKeyDown(4096))
				{
					if (--menuIndex < 0)
						menuIndex = mainMenuItems.length - 1;
					break;
				}
				if (!isConfirmDown() && !isKeyDown(131072))
					break;

				switch (menuIndex)
				{
					// A first play starts at once; otherwise a new game only starts after the
					// overwrite question, and with no record nothing happens.
					case 0:
						if (isFirstPlay)
						{
							hasSaveRecord = true;
							startNewGame();
							break;
						}
						if (hasSaveRecord)
							overwriteConfirm = true;
						break;
					// A stored position resumes straight into stage loading; otherwise the stage
					// map opens on stage 0 after the ending or on the newest unlocked stage.
					case 1:
						if (hasSaveRecord && !isFirstPlay)
						{
							if (hasSave)
							{
								setState((byte)10);
							}
							else
							{
								if (endingUnlocked)
									currentMap = 0;
								else
									setCurrentMap(maxStageReached);
								setState((byte)13);
							}
						}
						break;
					case 2:
						SplashScreen.getInstance();
						SplashScreen.openWebsite();
						break;
					case 3:
						setState((byte)6);
						break;
					case 4:
						setState((byte)7);
						break;
					case 5:
						setState((byte)8);
						break;
					case 6:
						setState((byte)52);
						break;
				}
				break;
			}
			case 4:
				// Nulling the thread makes run leave its loop after this frame, then the MIDlet is
				// destroyed.
				gameThread = null;
				GameMidlet.midlet.notifyDestroyed();
				break;
			case 5:
				// Logic runs before drawing, so each frame shows the world after this frame's
				// updates.
				updateGameLogic();
				paintWorld(g);
				// While a room change is under way neither the skill menu, the room skip nor the
				// pause key is read.
				if (transitionPhase != 1)
				{
					if (skillKeyEnabled && isKeyDown(262144))
					{
						setState((byte)14);
					}
					// Debug room skip: '#' (2048) on debug page 1 moves to the next room of the
					// stage, wrapping at TileMap.mapsPerGroup, rebuilds enemies and puts the hero
					// at (200, 100).
					if (debugPage == 1 && isKeyDown(2048))
					{
						long startTime = System.currentTimeMillis();
						if (++TileMap.currentMap >= TileMap.mapsPerGroup[currentMap])
						{
							TileMap.currentMap = 0;
						}
						// In a chase room the view is pinned to the bottom of the map before the
						// camera centres on the hero.
						if (isChaseRoom())
						{
							TileMap.scrollY = TileMap.current().pixelHeight - TileMap.viewHeight;
							TileMap.centerCamera(player.x, TileMap.scrollY);
						}
						TileMap.current().computeSize();
						loadStage(TileMap.currentMap);
						player.x = 200;
						player.y = 100;
						// "换地图时间："
						mapSwitchTimeText = "\u6362\u5730\u56fe\u65f6\u95f4\uff1a" + (System.currentTimeMillis() - startTime);
					}
					if (pauseKeyEnabled && isKeyDown(131072))
					{
						// Setting the flag also stops the music while the pause menu shows.
						pausedFromBackground = true;
						setState((byte)9);
					}
				}
				break;
			case 6:
			{
				clearScreen(g);
				bottomBarSprite.draw(g, 0, 280, false);

				g.setColor(0);
				g.fillRect(0, 0, 240, 300);
				backgroundSprite.draw(g, 0, 0, false);

				drawSoftKeys(g, null, "\u8fd4\u56de");
				drawPanelBox(g, 61, 110, 120, 104);

				Gfx.setColor(g, 0xFFFFFF);
				// "声音设置"
				Gfx.drawString(g, 12, "\u58f0\u97f3\u8bbe\u7f6e", screenWidth >> 1, 122, 17);

				if (SoundPlayer.muted)
				{
					Gfx.drawImage(g, selectImage, screenWidth >> 1, 185, 17);
					Gfx.setColor(g, 0xFFFFFF);
					// "开启"
					Gfx.drawString(g, 12, "\u5f00\u542f", screenWidth >> 1, 160, 17);
					Gfx.setColor(g, 0);
					// "关闭"
					Gfx.drawString(g, 12, "\u5173\u95ed", screenWidth >> 1, 185, 17);
				}
				else
				{
					Gfx.drawImage(g, selectImage, screenWidth >> 1, 160, 17);
					Gfx.setColor(g, 0);
					Gfx.drawString(g, 12, "\u5f00\u542f", screenWidth >> 1, 160, 17);
					Gfx.setColor(g, 0xFFFFFF);
					Gfx.drawString(g, 12, "\u5173\u95ed", screenWidth >> 1, 185, 17);
				}

				// UP or DOWN (mask 12288 covers both) toggles sound; bit 262144 returns to the
				// screen that opened the settings without rerunning its setup.
				if (isKeyDown(12288))
					SoundPlayer.muted = !SoundPlayer.muted;
				else if (isKeyDown(262144))
					changeState(prevState);
				break;
			}
			case 7:
				drawHelp(g);
				break;
			case 8:
				drawAboutScreen(g);
				break;
			case 9:
				drawPauseMenu(g);
				break;
			case 10:
			{
				// First asset load after the sound prompt: one group of assets per frame so the
				// bar moves. The UI animation loads in step 5 because the HUD sprites of step 10
				// use it, and the hero must exist at step 75 before loadGame fills it at step 85.
				if (loadStarted)
				{
					switch (loadStep)
					{
						case 0:
							loadStartTime = System.currentTimeMillis();
							loadStep = 5;
							break;
						case 5:
							loadUiImages();
							menuBackground = Gfx.loadImage("ui/mb");
							menuBar = Gfx.loadImage("ui/ma");
							loadStep = 10;
							break;
						case 10:
							loadHudImages();
							loadStep = 15;
							break;
						case 15:
						case 20:
						case 25:
						case 30:
							// Each loadSprites call handles one of these steps and moves loadStep
							// on by 5, reaching 35 after step 30.
							loadSprites();
							break;
						case 35:
							defaultHeadImage = Gfx.loadImage("head/0");
							loadStep = 45;
							break;
						case 45:
							TileMap.loadChestAnim();
							TileMap.loadChestData("/door/store.dat");
							loadStep = 55;
							break;
						case 55:
							Effect.loadTemplates();
							loadStep = 65;
							break;
						case 65:
							loadDoorEvents();
							TileMap.loadDoorAnims();
							loadStep = 75;
							break;
						case 75:
							(player = new Hero()).loadResources();
							skillAnimSprite = new AnimationSprite(player.anim);
							loadStep = 85;
							break;
						case 85:
							loadGame();
							// "载入资源时间："
							loadTimeText = "\u8f7d\u5165\u8d44\u6e90\u65f6\u95f4\uff1a" + (System.currentTimeMillis() - loadStartTime);
							loadStep = 95;
							break;
					}
				}
				else
				{
					// Stage loads after the first one go through updateLoading.
					updateLoading();
				}

				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				Gfx.drawImage(g, loadDownImage, screenWidth >> 1, 60, 17);
				// The upper bar image is clipped to loadStep percent of its height: at 45 percent
				// an 80-pixel image shows its top 36 rows.
				Gfx.drawRegion(g, loadUpImage, 0, 0, loadUpImage.getWidth(), loadUpImage.getHeight() * loadStep / 100, 0, screenWidth >> 1, 60, 17);
				if (loadDone)
				{
					Gfx.setColor(g, 0);
					if (frameCounter % 8 < 4)
					{
						// "按确认键开始"
						Gfx.drawString(g, 12, "\u6309\u786e\u8ba4\u952e\u5f00\u59cb", screenWidth >> 1, screenHeight - 30, 17);
					}
				}
				else
				{
					Gfx.drawRegion(g, loadingImage, 0, 0, loadingImage.getWidth() * loadStep / 100, loadingImage.getHeight(), 0,
						(screenWidth - loadingImage.getWidth()) / 2, screenHeight - 20, 20);
					Gfx.setColor(g, 0);
					// "载入中..."
					Gfx.drawString(g, 12, "\u8f7d\u5165\u4e2d...", screenWidth >> 1, screenHeight - 30, 33);
				}
				// The last five percent is counted one per frame, so the bar finishes over five
				// frames after the real work ends.
				if (loadStep >= 95 && loadStep < 100)
				{
					loadStep++;
				}
				// loadDone is raised after this check, so confirm is accepted from the frame after
				// loadStep reaches 100; the first load leads to the main menu and a stage load
				// into gameplay.
				if (loadDone && isConfirmDown())
				{
					if (loadStarted)
					{
						loadStarted = false;
						setState((byte)3);
					}
					else
					{
						setState((byte)5);
					}
					// The bar images are dropped after use; setState(10) loads them again before
					// the next load.
					loadUpImage = null;
					loadDownImage = null;
					loadingImage = null;
					System.gc();
				}
				if (loadStep == 100)
				{
					loadDone = true;
				}
				break;
			}
			case 11:
				drawCredits(g);
				break;
			case 12:
				setState((byte)3);
				break;
			case 13:
			{
				clearScreen(g);
				bottomBarSprite.draw(g, 0, 280, false);
				backgroundSprite.draw(g, 0, 0, false);
				Gfx.drawImage(g, scrollBarImage, 0, 0, 20);
				drawSoftKeys(g, "\u8fdb\u5165", "\u8fd4\u56de");
				drawSwordSlots(g);
				stageCursorSprite.draw(g, stagePositions[currentMap][0], stagePositions[currentMap][1] + 7, false);
				// The marker for the newest stage is hidden after the ending or while the cursor
				// is already on it.
				if (!endingUnlocked && currentMap != maxStageReached)
				{
					newestStageMarker.draw(g, stagePositions[maxStageReached][0] - 4, stagePositions[maxStageReached][1] - 11, false);
				}
				Gfx.drawImage(g, nameFrameImage, 17, 21, 20);
				if (currentMap <= maxStageReached)
					Gfx.drawOutlinedString(g, 12, stageNames[currentMap], 54, 26, 0, 0xFFFFFF, 17);
				else
					Gfx.drawOutlinedString(g, 12, "\uff1f\uff1f\uff1f\uff1f", 54, 26, 0, 0xFFFFFF, 17);

				// Locked-stage notice: it shows while lockedTimer is negative, from -1 down to
				// -15, then lockedTimer returns to 0.
				if (lockedTimer < 0)
				{
					drawFrameBox(g, screenWidth - 84 - 10 >> 1, screenHeight >> 1, 94, 24);
					Gfx.setColor(g, 0xFFFFFF);
					// "此关卡未开启"
					Gfx.drawString(g, 12, "\u6b64\u5173\u5361\u672a\u5f00\u542f", screenWidth >> 1, (screenHeight >> 1) + 4, 17);
					if (lockedTimer-- <= -15)
						lockedTimer = 0;
				}

				// After a stage ends the stage map fades in from black; drawFadeTransition clears
				// the keys on every unfinished frame, so the navigation below sees nothing until
				// the fade is done.
				if (stageAnimating && drawFadeTransition(g, false))
				{
					stageAnimating = false;
				}
				else if (lockedTimer >= 0)
				{
					// Arrows follow mapLinks, and -1 means no neighbour: from stage 2 LEFT goes to
					// 6 and RIGHT to 7, while UP from stage 0 stays put. Locked stages can be
					// visited but not entered.
					if (isKeyDown(16384))
					{
						if (mapLinks[currentMap][2] >= 0)
							currentMap = mapLinks[currentMap][2];
					}
					else if (isKeyDown(32768))
					{
						if (mapLinks[currentMap][3] >= 0)
							currentMap = mapLinks[currentMap][3];
					}
					else if (isKeyDown(8192))
					{
						if (mapLinks[currentMap][1] >= 0)
							currentMap = mapLinks[currentMap][1];
					}
					else if (isKeyDown(4096))
					{
						if (mapLinks[currentMap][0] >= 0)
							currentMap = mapLinks[currentMap][0];
					}
					else if (!isConfirmDown() && !isKeyDown(131072))
					{
						// The right soft key returns to the main menu with hasSaveRecord set so
						// the load entry is enabled.
						if (isKeyDown(262144))
						{
							hasSaveRecord = true;
							changeState((byte)3);
						}
					}
					else if (currentMap <= maxStageReached)
					{
						currentMapType = mapTypes[currentMap];
						TileMap.currentMap = 0;
						setState((byte)10);
					}
					else
					{
						lockedTimer = -1;
					}
				}
				// Entering unlockStagesKeys here unlocks every stage by setting maxStageReached to
				// 8.
				if (keyMatch(unlockStagesKeys))
				{
					maxStageReached = 8;
				}
				break;
			}
			case 14:
			{
				clearScreen(g);
				Gfx.drawImage(g, statusTopImage, 0, 0, 20);
				Gfx.setColor(g, 0xFFFFFF);
				// "气血", "内力", "经验"
				Gfx.drawString(g, 12, "\u6c14\u8840   " + player.hp + "/" + player.maxHp, 100, 4, 20);
				Gfx.drawString(g, 12, "\u5185\u529b   " + player.stamina + "/" + player.maxStamina, 100, 21, 20);
				Gfx.drawString(g, 12, "\u7ecf\u9a8c   " + player.gold, 100, 38, 20);
				drawSkillList(g);
				drawSkillDetails(g);
				drawUpgradePanel(g);
				drawSkillButtons(g);

				// In the upgrade prompt, confirm buys the next level; a failed buy shows the
				// not-enough-experience notice, and reaching the top level closes the prompt and
				// shows the maxed-out notice.
				if (showLevelUpPrompt)
				{
					if (learnCountdown >= 0)
					{
						if (isConfirmDown() || isKeyDown(131072))
						{
							if (!player.buyUpgrade(skillIndex, player.upgradeIndex[skillIndex]))
								learnCountdown = -1;
							if (player.isUpgradeMaxed(skillIndex))
							{
								showLevelUpPrompt = false;
								cannotRelearn = true;
							}
						}
						else if (isKeyDown(262144))
						{
							showLevelUpPrompt = false;
						}
					}
					else if (learnCountdown-- < -20)
					{
						learnCountdown = 0;
						showLevelUpPrompt = false;
					}
				}
				else if (cannotRelearn)
				{
					if (isKeyDown(262144))
						cannotRelearn = false;
				}
				else
				{
					if (isConfirmDown() || isKeyDown(131072))
					{
						// Confirm on a maxed skill shows the maxed-out notice; on an unlocked
						// skill it opens the upgrade prompt; on a locked skill it does nothing.
						if (player.isUpgradeMaxed(skillIndex))
							cannotRelearn = true;
						else if (player.upgradeUnlocked[skillIndex])
							showLevelUpPrompt = true;
					}
					else if (isKeyDown(262144))
					{
						pausedFromBackground = false;
						changeState((byte)5);
					}
					else if (isKeyDown(4096))
					{
						// UP and DOWN wrap over the five skills, and each change wraps that
						// skill's description again.
						skillIndex--;
						if (skillIndex < 0)
							skillIndex = 4;
						loadSkillDescription();
					}
					else if (isKeyDown(8192))
					{
						skillIndex++;
						if (skillIndex >= 5)
							skillIndex = 0;
						loadSkillDescription();
					}
				}
				break;
			}
			case 50:
				SplashScreen.getInstance().drawSplash(g);
				break;
			case 51:
				SplashScreen.getInstance().drawLogo(g);
				break;
			case 52:
				SplashScreen.getInstance().drawExitPrompt(g);
				break;
			case 53:
				SplashScreen.getInstance().drawExitConfirm(g);
				break;
		}

		// Music plays only during gameplay without pause or death prompt: the map type chooses
		// tracks 0 to 2, and a boss room or chase uses track 3.
		if (!pausedFromBackground && !Hero.deathPrompt)
		{
			switch (state)
			{
				case 5:
					if (!hasBoss && !chaseActive)
					{
						switch (currentMapType)
						{
							case 0:
								SoundPlayer.play(0, -1, false);
								break;
							case 1:
								SoundPlayer.play(1, -1, false);
								break;
							case 2:
								SoundPlayer.play(2, -1, false);
								break;
						}
					}
					else
					{
						SoundPlayer.play(3, -1, false);
					}
					break;
				default:
					SoundPlayer.switchTo(-1);
					break;
			}
		}
		else
		{
			SoundPlayer.switchTo(-1);
		}

		// After 300 frames of play or of the stage map the menu images are dropped to save memory;
		// setState and changeState load them again when states 3 and 13 are entered.
		switch (state)
		{
			case 5:
				if (frameCounter > 300)
				{
					menuBackground = null;
					scrollBarImage = null;
				}
				break;
			case 13:
				if (frameCounter > 300)
				{
					menuBackground = null;
				}
				break;
		}

		// A garbage collection is requested every 100 frames.
		if (frameCounter % 100 == 0)
		{
			System.gc();
		}

		drawDebugOverlay(g);
	}

	/**
	 * Reads the two debug key sequences and draws the debug page that is enabled; it runs after
	 * every screen, so the sequences work anywhere.
	 */
	private void drawDebugOverlay(Graphics g)
	{
		if (keyMatch(debugPageKeys))
		{
			if (++debugPage > 2)
			{
				debugPage = 0;
			}
			showDebug = (debugPage == 2);
		}

		if (debugPage == 1)
		{
			Gfx.setColor(g, 0xFF0000);
			Gfx.drawString(g, 12, "MSPF: " + frameTimeMs, 2, screenHeight - 2 - 84, 20);
			Gfx.drawString(g, 12, "REAL: " + realTimeMs, 2, screenHeight - 2 - 70, 20);
			Gfx.drawString(g, 12, "drawImage: " + drawImageCount, 2, screenHeight - 2 - 56, 20);
			Gfx.drawString(g, 12, "drawRegion: " + drawRegionCount, 2, screenHeight - 2 - 42, 20);

			Gfx.setColorPair(0x00FF00, 255);
			// "版本：1.3.0", "地图：" + currentMap + " : " + room
			Gfx.drawString(g, 12, "\u7248\u672c\uff1a1.3.0", screenWidth - 5, 5, 24);
			Gfx.drawString(g, 12, "\u5730\u56fe\uff1a" + currentMap + " : " + TileMap.currentMap, screenWidth - 5, 20, 24);
		}

		// The assignment toggles oneHitCheat and the test sees its new value, so hit points are
		// cut to 1 only when the cheat is switched on.
		if (keyMatch(oneHitKeys) && (oneHitCheat = !oneHitCheat))
		{
			for (int i = 0; i < enemyCount; i++)
			{
				// An Effect is used as a Character here, so hp and maxHp are the Character fields.
				Character enemy = enemies[i];
				enemy.hp = 1;
				enemy.maxHp = 1;
			}
			if (hasBoss)
			{
				Boss.sharedHp = 1;
			}
		}

		if (showDebug)
		{
			Gfx.setColor(g, 0xFF0000);
			// "总内存：", "剩余内存："
			totalMemoryText = "\u603b\u5185\u5b58\uff1a" + Runtime.getRuntime().totalMemory();
			freeMemoryText = "\u5269\u4f59\u5185\u5b58\uff1a" + Runtime.getRuntime().freeMemory();
			Gfx.drawString(g, 12, "MSPF: " + frameTimeMs, 2, screenHeight - 2 - 84, 20);
			Gfx.drawString(g, 12, "REAL: " + realTimeMs, 2, screenHeight - 2 - 70, 20);
			Gfx.drawString(g, 12, freeMemoryText, 2, screenHeight - 2 - 14, 20);
			Gfx.drawString(g, 12, totalMemoryText, 2, screenHeight - 2 - 28, 20);
			Gfx.drawString(g, 12, loadTimeText, 2, screenHeight - 2 - 42, 20);
			Gfx.drawString(g, 12, mapSwitchTimeText, 2, screenHeight - 2 - 56, 20);
		}
	}

	/**
	 * Advances a key sequence whose element 0 is the position. With debugPageKeys the position
	 * starts at 1 and expects key 0 (bit 1 << 0); pressing 0, 8, 0, 8, 4, 6 in turn moves it to 7,
	 * equal to the length, so it resets to 1 and returns true. Any other digit resets the
	 * position; non-digit keys leave it.
	 */
	private boolean keyMatch(byte[] sequence)
	{
		keyMaskBits = 0;
		for (int i = 0; i < 10; i++)
		{
			if (i != sequence[sequence[0]])
			{
				keyMaskBits |= 1 << i;
			}
		}
		if (isKeyDown(1 << sequence[sequence[0]]))
		{
			sequence[0]++;
			if (sequence[0] >= sequence.length)
			{
				sequence[0] = 1;
				return true;
			}
		}
		else if (isKeyDown(keyMaskBits))
		{
			sequence[0] = 1;
		}
		return false;
	}

	/**
	 * Starts the intro: stage 9 with map type 1, the cut-scene at step 0 and the skill key off,
	 * then loads it through state 10; dropY is set to the screen height.
	 */
	private void startNewGame()
	{
		player.dropY = screenHeight;
		currentMap = 9;
		currentMapType = 1;
		cinematicState = 0;
		cinematicPan = false;
		TileMap.currentMap = 0;
		skillKeyEnabled = false;
		setState((byte)10);
	}

	/**
	 * Returns the boss type of the last triplet whose stage matches; stage 1 gives type 2 and
	 * stage 8 type 4, while a stage with no triplet returns false and keeps the old bossType.
	 */
	private static boolean findBossType()
	{
		for (int i = bossRooms.length - 3; i >= 0; i -= 3)
		{
			if (currentMap == bossRooms[i])
			{
				bossType = bossRooms[i + 2];
				return true;
			}
		}
		return false;
	}

	/**
	 * One gameplay logic step. Exits and doors run only when TileMap.cameraMode is 0; enemies, the
	 * boss and map sprites update every frame; then touches are found, story events start, and the
	 * camera follows the hero or the chase scroll.
	 */
	private void updateGameLogic()
	{
		// An exit request takes one whole frame: the phase goes to 1 and nothing else updates, so
		// paintWorld can black out the screen or end the stage.
		if (TileMap.exitPending)
		{
			if (!enteringDoor)
			{
				player.resetState();
			}
			transitionPhase = 1;
			TileMap.exitPending = false;
			return;
		}
		if (TileMap.cameraMode == 0)
		{
			switch (TileMap.interactKind)
			{
				// Kind 1 is a plain exit: once the blackout reaches phase 2 the hero is placed at
				// the exit point, facing as the exit says, and the target room is built.
				case 1:
					if (transitionPhase == 2)
					{
						player.x = TileMap.exitX;
						player.y = player.groundY = TileMap.exitY + player.footOffset;
						player.facingLeft = TileMap.exitReversed;
						startStageAt(TileMap.exitId);
						transitionPhase = 0;
					}
					break;
				// Kind 2 is a door: UP starts the door action with enemies and sprites frozen, its
				// end requests the exit, and phase 2 places the hero in the next room and
				// unfreezes everything.
				case 2:
					if (isKeyDown(4096))
					{
						enteringDoor = true;
						setEntitiesFrozen(true);
						player.setAction(player.doorAction, true);
					}

					if (enteringDoor)
					{
						if (player.actionDone)
						{
							TileMap.exitPending = true;
							player.active = false;
							player.frozen = true;
							player.actionDone = false;
						}
						if (transitionPhase == 2)
						{
							transitionPhase = 0;
							setEntitiesFrozen(false);
							enteringDoor = false;
							player.active = true;
							player.frozen = false;
							player.x = TileMap.exitX;
							player.y = player.groundY = TileMap.exitY + player.footOffset;
							startStageAt(TileMap.exitId);
						}
					}
					break;
			}

			// Hero and map only move while no room change runs.
			if (transitionPhase == 0)
			{
				player.update();
				TileMap.current().update(player);
			}
		}

		for (int i = 0; i < enemyCount; i++)
		{
			enemies[i].think();
		}
		if (hasBoss)
		{
			boss.update();
		}

		// Map sprites are scanned from last to first, so when several overlap the hero, the
		// highest index claims the touch this frame.
		for (int i = TileMap.current().layers[2].sprites.length - 1; i >= 0; i--)
		{
			Sprite sprite = TileMap.current().layers[2].sprites[i];
			if (sprite.paused || !sprite.enabled)
			{
				continue;
			}

			switch (sprite.type)
			{
				// Types 4 and 5 vanish once their hit action 1 has finished.
				case 4:
				case 5:
					if (sprite.active && sprite.actionDone && sprite.action == 1)
					{
						sprite.active = false;
						sprite.frozen = true;
					}
					break;
				// Type 6 takes two hits: after hit action 1 it shows action 2, and after action 3
				// it vanishes.
				case 6:
					if (sprite.active && sprite.actionDone && sprite.action == 1)
					{
						sprite.setAction(2, true);
					}
					if (sprite.active && sprite.actionDone && sprite.action == 3)
					{
						sprite.active = false;
						sprite.frozen = true;
					}
					break;
				case 7:
					if (sprite.active && sprite.action == 1 && sprite.actionDone)
					{
						sprite.active = false;
						sprite.frozen = true;
					}
					break;
				// Save point: phase 0 or 1 picks its idle or lit animation; a higher phase freezes
				// everything and opens the save dialog with the pause and skill keys off.
				case 9:
					if (sprite.phase <= 1)
					{
						sprite.setAction(sprite.phase, false);
					}
					else
					{
						GameCanvas canvas = currentCanvas;
						canvas.setAllFrozen(true);
						canvas.showSaveDialog = true;
						canvas.pauseKeyEnabled = false;
						canvas.skillKeyEnabled = false;
						canvas.saveInProgress = false;
						canvas.saveTimer = 0;
						clearKeyState();
					}
					break;
				// Falling block: about 16 frames in phase 1, then phase 2 starts in the same frame
				// and waits until its counter reaches 8, then it drops 10 pixels per frame in
				// phase 3, lands, waits 16 frames in phase 4 and is switched off. Each phase steps
				// the action by 3.
				case 12:
					if (sprite.phase == 1)
					{
						if (sprite.counter++ >= 15)
						{
							sprite.setAction(sprite.action + 3, false);
							sprite.phase = 2;
							sprite.counter = 0;
						}
					}
					if (sprite.phase == 2)
					{
						if (sprite.counter++ >= 8)
						{
							sprite.setAction(sprite.action + 3, false);
							sprite.phase = 3;
						}
					}
					if (sprite.phase == 3)
					{
						sprite.dropBy(10);
						if (sprite.landed)
						{
							sprite.setAction(sprite.action + 3, false);
							sprite.phase = 4;
							sprite.counter = 0;
						}
					}
					if (sprite.phase == 4)
					{
						if (sprite.counter++ >= 15)
						{
							sprite.active = false;
							sprite.frozen = true;
							sprite.phase = 5;
						}
					}
					break;
				case 100:
					// The trigger range grows 16 pixels per counter step plus one: a counter of 2
					// opens the gate within 48 pixels; -1 disables the trigger.
					if (!enteringDoor && sprite.gateState != 0 && sprite.counter != -1 && sprite.isPlayerWithin((sprite.counter + 1) << 4, 0))
					{
						sprite.setAction(sprite.openingAction, true);
						sprite.gateState = 0;
					}
					// When the open animation ends the gate starts closing; gateState becomes 1
					// unless a camera sequence is running.
					if (sprite.action == sprite.openedAction && sprite.actionDone)
					{
						if (TileMap.cameraMode != 1)
							sprite.gateState = 1;
						sprite.setAction(sprite.closingAction, true);
					}
					// While the camera moves to the gate (mode 1) it steps toward its target, and
					// on reaching mode 2 the active door plays its open action; the sequence ends
					// when the hero comes within 32 pixels.
					if (sprite.waitingForDoor)
					{
						if (TileMap.cameraMode == 1)
						{
							TileMap.moveCameraTowardTarget();
							if (TileMap.cameraMode == 2)
							{
								Sprite.activeDoor.setAction(Sprite.activeDoor.openedAction, true);
							}
						}
						else if (TileMap.cameraMode == 2 && sprite.isPlayerWithin(32, 1))
						{
							sprite.gateState = 1;
							sprite.waitingForDoor = false;
							TileMap.cameraMode = 0;
						}
					}
					break;
				case 101:
					// Here the range is counter times 16 pixels, and the gate goes through its
					// trigger, opening and closing actions before returning to restState.
					if (!enteringDoor && sprite.gateState != sprite.triggeredState && sprite.counter != -1 && sprite.isPlayerWithin(sprite.counter << 4, 0))
					{
						sprite.setAction(sprite.triggerAction, true);
						sprite.gateState = sprite.triggeredState;
					}
					if (sprite.action == sprite.triggerAction && sprite.actionDone)
					{
						sprite.setAction(sprite.openingAction, true);
					}
					if (sprite.action == sprite.openedAction && sprite.actionDone)
					{
						sprite.gateState = sprite.restState;
						sprite.setAction(sprite.closingAction, true);
					}
					break;
				case 102:
					// Once the chest's opening action ends it is recorded in TileMap.chestOpened,
					// which is saved, and each (kind, amount) pair of rewards is granted; a
					// negative kind is skipped.
					if (sprite.action == 1 && sprite.actionDone)
					{
						sprite.setAction(2, true);
						TileMap.chestOpened[sprite.id] = true;

						for (int j = 0; j < sprite.rewards.length; j += 2)
						{
							if (sprite.rewards[j] < 0)
							{
								continue;
							}

							// Kinds 0 and 1 raise the health or stamina level by the amount, kinds
							// 2 to 4 add one piece of that skill, and each shows the popup; when
							// several do, the last call sets the popup item. Kinds 5 to 7 spawn
							// effect groups of types 12, 10 and 11, with the amount as count.
							switch (sprite.rewards[j])
							{
								case 0:
									player.addHpLevel(sprite.rewards[j + 1]);
									currentCanvas.showSkillLearned(sprite.rewards[j]);
									break;
								case 1:
									player.addStaminaLevel(sprite.rewards[j + 1]);
									currentCanvas.showSkillLearned(sprite.rewards[j]);
									break;
								case 2:
								case 3:
								case 4:
									player.addLevel(sprite.rewards[j]);
									currentCanvas.showSkillLearned(sprite.rewards[j]);
									break;
								case 5:
									spawnEffects(sprite, (short)12, sprite.rewards[j + 1]);
									break;
								case 6:
									spawnEffects(sprite, (short)10, sprite.rewards[j + 1]);
									break;
								case 7:
									spawnEffects(sprite, (short)11, sprite.rewards[j + 1]);
									break;
							}
						}
					}
					break;
			}

			// Touch tests run while the hero has no pending touch; the first sprite that sets one
			// stops the tests for the remaining sprites of this frame.
			if (!player.pendingInput)
			{
				boolean collided = false;

				if (sprite.enabled)
				{
					switch (sprite.type)
					{
						// Type 0 counts only when the hero faces it: sprite to the left while
						// facing left, or to the right while facing right.
						case 0:
							if (Character.hitsObject(player.x - player.halfWidth, player.y - player.height, player.width, player.height, sprite, 0))
							{
								if (sprite.x < player.x && player.facingLeft)
								{
									player.touchedObject = sprite;
									collided = true;
								}
								else if (sprite.x > player.x && !player.facingLeft)
								{
									player.touchedObject = sprite;
									collided = true;
								}
							}
							break;
						case 1:
							// Type 1 is tested against the upper half of the hero's box.
							if (Character.hitsObject(player.x - player.halfWidth, player.y - player.height, player.width, player.height >> 1, sprite, 0))
							{
								player.touchedObject = sprite;
								collided = true;
							}
							break;
						// Type 2 touched while facing it sets phase 0; otherwise a 12 by 20 probe
						// just in front of the hero, facing the sprite, sets phase 1.
						case 2:
							if (Character.hitsObject(player.x - player.halfWidth, player.y - player.height, player.width, player.height, sprite, 0))
							{
								if (sprite.x < player.x && player.facingLeft)
								{
									player.touchedObject = sprite;
									sprite.phase = 0;
									collided = true;
									break;
								}
								if (sprite.x > player.x && !player.facingLeft)
								{
									player.touchedObject = sprite;
									sprite.phase = 0;
									collided = true;
									break;
								}
							}
							if ((player.x < sprite.x && !player.facingLeft || player.x > sprite.x && player.facingLeft)
								&& Character.hitsObject(player.facingLeft ? player.x - player.halfWidth : player.x + player.halfWidth, player.y - player.height, 12, 20, sprite, 1))
							{
								sprite.phase = 1;
								player.touchedObject = sprite;
								collided = true;
							}
							break;
						case 3:
						case 11:
							// Types 3 and 11 only count while the hero is climbing.
							if (sprite.collidesWith(0, 1, player) && player.isClimbing())
							{
								player.touchedObject = sprite;
								collided = true;
							}
							break;
						case 4:
							// Active types 4 and 5 react at once: hit action, a spark at their
							// middle and six particles of effect 10 or 11.
							if (sprite.active && sprite.collidesWith(0, 0, player))
							{
								player.touchedObject = sprite;
								sprite.setAction(1, true);
								addHitEffect(sprite.x, sprite.y - (sprite.height >> 1));
								spawnEffects(sprite, (short)10, 6);
								collided = true;
							}
							break;
						case 5:
							if (sprite.active && sprite.collidesWith(0, 0, player))
							{
								player.touchedObject = sprite;
								sprite.setAction(1, true);
								addHitEffect(sprite.x, sprite.y - (sprite.height >> 1));
								spawnEffects(sprite, (short)11, 6);
								collided = true;
							}
							break;
						case 6:
							// Type 6 reacts to its first touch only in action 0 and to its second
							// only in action 2, so the hit animations cannot be interrupted.
							if (sprite.active && sprite.collidesWith(0, 0, player) && sprite.action == 0)
							{
								player.touchedObject = sprite;
								sprite.setAction(1, true);
								sprite.phase = 1;
								addHitEffect(sprite.x, sprite.y - (sprite.height >> 1));
								collided = true;
							}
							else if (sprite.active && sprite.collidesWith(0, 0, player) && sprite.action == 2)
							{
								player.touchedObject = sprite;
								sprite.setAction(3, true);
								addHitEffect(sprite.x, sprite.y - (sprite.height >> 1));
								spawnEffects(sprite, (short)10, 6);
								collided = true;
							}
							break;
						case 7:
							// Type 7 starts its action on touch but does not claim the touch.
							if (sprite.active && Character.hitsObject(player.x - player.halfWidth, player.y - player.height, player.width, player.height, sprite, 0))
							{
								sprite.setAction(1, true);
							}
							break;
						case 9:
							// The save point's phase follows the overlap every frame: 1 while the
							// hero stands on it, 0 otherwise.
							if (Character.hitsObject(player.x - player.halfWidth, player.y - player.height, player.width, player.height, sprite, 0))
							{
								player.touchedObject = sprite;
								sprite.phase = 1;
								collided = true;
							}
							else
							{
								sprite.phase = 0;
							}
							break;
						case 12:
							// Type 12 is tested against the hero's box without its top 30 pixels
							// and only fires from phase 0, which starts the fall.
							if (Character.hitsObject(player.x - player.halfWidth, player.y - player.height + 30, player.width, player.height - 30, sprite, 0) && sprite.phase == 0)
							{
								player.touchedObject = sprite;
								sprite.phase = 1;
								collided = true;
							}
							break;
						case 100:
							if (Character.hitsObject(player.x - player.halfWidth, player.y - player.height, player.width, player.height, sprite, 0))
							{
								player.touchedObject = sprite;
								collided = true;
							}
							break;
						case 102:
							if (Character.hitsObject(player.x - player.halfWidth, player.y - player.height, player.width, player.height, sprite, 0))
							{
								player.touchedObject = sprite;
								collided = true;
							}
							break;
					}
				}
				player.pendingInput = collided;
			}
		}

		// Events are only tested while the hero stands on ground and no event runs, from the last
		// entry to the first, and the first match wins.
		if (player.landed && eventState == 0)
		{
			for (int i = eventCount - 1; i >= 0; i--)
			{
				// An event must be unfinished, belong to this stage and room, and overlap the
				// hero's box; its rectangle is x field 3, y field 2, width 4, height 5.
				if (eventDone[i] || currentMap != eventData[i][0] || TileMap.currentMap != eventData[i][1]
					|| !Gfx.overlaps(player.x - player.halfWidth, player.y - player.height,
						player.width, player.height,
						eventData[i][3], eventData[i][2],
						eventData[i][4], eventData[i][5]))
				{
					continue;
				}

				// Kind 2 shows a story note at once instead of a dialog and never runs again.
				if (eventData[i][11] == 2)
				{
					eventDone[i] = true;
					String message = StoryText.notes[eventData[i][6]];
					skillKeyEnabled = false;
					pauseKeyEnabled = false;
					popupLines = splitText(message, 12);
					showMessagePopup = true;
					setAllFrozen(true);
					break;
				}

				// Other kinds start the event sequence in paintWorld, with the boss paused until
				// it ends.
				eventIndex = i;
				eventState = 1;
				if (hasBoss)
				{
					boss.paused = true;
				}

				eventTextIndex = eventData[i][6];
				eventFlag = eventData[i][12] == 0;
				break;
			}
		}

		if (TileMap.cameraMode == 0)
		{
			if (chaseActive)
			{
				if (enteringDoor || isSuspended || Hero.deathPrompt)
				{
					return;
				}

				// The chase scrolls 2 pixels per frame while the hero moves right or stands, 1
				// while he moves left, and stops at the right edge of the map.
				if (player.velX >= 0)
					TileMap.scrollX += 2;
				else
					TileMap.scrollX++;

				if (TileMap.scrollX > TileMap.current().pixelWidth - screenWidth)
					TileMap.scrollX = TileMap.current().pixelWidth - screenWidth;
			}
			else if (eventState == 0)
			{
				// Outside a chase and an event the camera centres on the hero each frame.
				TileMap.centerCamera(player.x, player.y);
			}
		}
	}

	/**
	 * Draws one gameplay frame in layers: background, the map with its actors, the intro
	 * cut-scene, sparks, damage numbers, HUD, effects, combo counter, story events, popups, save
	 * dialog, exit blackout and death prompt. Later layers cover earlier ones.
	 */
	private void paintWorld(Graphics g)
	{
		mapAnimSprite.draw(g, screenWidth, screenHeight, false);

		// Map type 0 has parallax: the near cloud and the river move 2 pixels per frame and the
		// far cloud 1 while the hero moves right or stands still; all move 1 while he moves left.
		if (currentMapType == 0)
		{
			if (player.velX >= 0)
			{
				cloudX[0] -= 2;
				cloudX[1]--;
				riverScroll -= 2;
			}
			else
			{
				cloudX[0]--;
				cloudX[1]--;
				riverScroll--;
			}

			for (int i = 0; i < 2; i++)
			{
				if (cloudX[i] < -300)
				{
					cloudX[i] = 500;
				}
			}

			// Java's % keeps the sign, so riverScroll stays between -47 and 0, and six 48-pixel
			// tiles from there cover 288 pixels, more than the 240-pixel width.
			riverScroll %= 48;
			Gfx.drawImage(g, cloudImage1, cloudX[0], 40, 20);
			Gfx.drawImage(g, cloudImage2, cloudX[1], 80, 20);

			for (int i = 0; i < 6; i++)
			{
				Gfx.drawImage(g, riverImage, riverScroll + i * 48, screenHeight, 36);
			}
		}

		TileMap.current().render(g, player, boss, enemies);

		// Intro cut-scene, one step per state: dialog, aura and sparks, falling stones, the
		// bosses' entrance and dialogs, their attack, their exit and the hero's departure, then
		// the stage ends.
		if (isFirstPlay)
		{
			switch (cinematicState)
			{
				case 0:
					transitionHeight = 0;
					lastDialogIndex = -1;
					break;
				case 1:
					// The bars close in over 10 frames before the dialog bar appears; the dialog
					// returns true after its last entry.
					if (drawCurtainIn(g))
					{
						bottomBarSprite.draw(g, 0, bottomBarY, false);
						if (drawDialog(g, 3, 17, StoryText.introTexts[0], StoryText.introSpeakers[0], 18, bottomBarY + 7))
						{
							player.setAction(15, true);
							heroSpecialActive = true;
							cinematicState = 2;
						}
						cursorSprite.draw(g, 6, screenWidth / 2 - 17, bottomBarY + 51, false);
					}
					break;
				case 2:
					// At frame 15 of the special action the hero freezes on frame 16 and sets the
					// sparks to the fire animations.
					if (player.frame == 15)
					{
						player.frozen = true;
						player.frame = 16;
						player.actionType = 3;
						selectHitEffects();
					}
					if (player.frozen && !cinematicPan)
					{
						player.auraSprite.draw(g, player.x - TileMap.scrollX, player.y - TileMap.scrollY - player.height / 2, false);
						if (player.auraSprite.finished)
						{
							cinematicPan = true;
						}
					}
					if (cinematicPan)
					{
						// Sparks are placed in map coordinates at random screen spots, and after
						// 32 frames the hero moves again.
						addHitEffect(Gfx.randomRange(40, 200) + TileMap.scrollX, Gfx.randomRange(100, 280) + TileMap.scrollY);
						if (Gfx.elapsedFrames(32, 0))
						{
							cinematicState = 3;
							player.frozen = false;
							cinematicPan = false;
						}
					}
					drawCurtainOut(g, false);
					break;
				case 3:
					drawFallingParticles(g);
					if (player.action == 15 && player.actionDone)
					{
						player.setAction(player.idleAction, true);
						heroSpecialActive = false;
					}
					if (Gfx.elapsedFrames(32, 0))
					{
						cinematicState = 4;
						player.frozen = false;
						player.setAction(53, true);
					}
					break;
				case 4:
					if (Gfx.elapsedFrames(60, 0))
					{
						boss.setAction(17, true);
						boss.subBoss.setAction(34, true);
						boss.x = 60;
						boss.y = 108;
						boss.subBoss.x = 180;
						boss.subBoss.y = 108;
						cinematicState = 5;
					}
					drawFallingParticles(g);
					break;
				case 5:
					if (boss.action == 17 && boss.actionDone)
					{
						boss.setAction(0, true);
						boss.subBoss.setAction(18, true);
					}
					if (Gfx.elapsedFrames(16, 0))
					{
						cinematicState = 6;
						transitionHeight = 0;
						lastDialogIndex = -1;
					}
					drawFallingParticles(g);
					break;
				case 6:
					drawFallingParticles(g);
					if (drawCurtainIn(g))
					{
						bottomBarSprite.draw(g, 0, bottomBarY, false);

						if (drawDialog(g, 3, 17, StoryText.introTexts[1], StoryText.introSpeakers[1], 18, bottomBarY + 7))
						{
							cinematicState = 7;
							player.setAction(player.idleAction, true);
							boss.action = 16;
							boss.subBoss.action = 33;
							boss.state = 19;
							boss.subBoss.state = 19;
						}
						cursorSprite.draw(g, 6, screenWidth / 2 - 17, bottomBarY + 51, false);
					}
					break;
				case 7:
					drawFallingParticles(g);
					bossSpecialActive = true;
					drawCurtainOut(g, false);
					// The bosses only run their leader and minion logic while dropY is above -600
					// or below -2000.
					if (player.dropY > -600 || player.dropY < -2000)
					{
						boss.updateLeader();
						boss.updateMinions();
						boss.subBoss.updatePartner();
						boss.subBoss.updateMinions();
					}
					if (boss.action == 17)
					{
						cinematicPan = true;
					}
					// Action 4 sends both bosses back to their waiting state; action 0 restarts
					// the entrance and leads to the last dialog.
					if (boss.action == 4)
					{
						boss.state = 22;
						boss.action = 16;
						boss.subBoss.state = 22;
						boss.subBoss.action = 33;
					}
					if (boss.action == 0)
					{
						boss.setAction(17, true);
						boss.subBoss.setAction(34, true);
						boss.x = 60;
						boss.y = 108;
						boss.subBoss.x = 180;
						boss.subBoss.y = 108;
						cinematicState = 8;
						player.resetState();
						transitionHeight = 0;
						lastDialogIndex = -1;
					}
					break;
				case 8:
					drawFallingParticles(g);
					if (boss.action == 17 && boss.actionDone)
					{
						boss.setAction(0, true);
						boss.subBoss.setAction(18, true);
					}
					if (boss.action == 0 && drawCurtainIn(g))
					{
						bottomBarSprite.draw(g, 0, bottomBarY, false);
						if (drawDialog(g, 3, 17, StoryText.introTexts[2], StoryText.introSpeakers[2], 18, bottomBarY + 7))
						{
							cinematicState = 9;
						}
						cursorSprite.draw(g, 6, screenWidth / 2 - 17, bottomBarY + 51, false);
					}
					break;
				case 9:
					drawFallingParticles(g);
					if (drawCurtainOut(g, false))
					{
						cinematicState = 10;
						boss.setAction(16, true);
						boss.subBoss.setAction(33, true);
					}
					break;
				case 10:
					drawFallingParticles(g);
					// When the exit action ends both bosses are switched off and the hero is
					// replaced by the walk-away animation.
					if (boss.actionDone)
					{
						boss.active = false;
						boss.subBoss.active = false;
						walkSprite.setAnimation(5, true);
						player.active = false;
						cinematicState = 11;
					}
					break;
				case 11:
					drawFallingParticles(g);
					walkSprite.draw(g, 110, 264, false);
					if (walkSprite.finished)
					{
						cinematicState = 12;
					}
					break;
				case 12:
					drawFallingParticles(g);
					if (Gfx.elapsedFrames(16, 0))
					{
						cinematicState = 13;
					}
					break;
				case 13:
					drawFallingParticles(g);
					finishStage(g);
					break;
			}
			leftKeySprite.draw(g, 2, screenHeight - 30, false);
		}

		// Sparks use screen coordinates stored by addHitEffect, so they stay put when the camera
		// moves. A slot is freed, and both its sprites rewound, when layer B finishes.
		for (int slot = 0; slot < 10; slot++)
		{
			int base = slot * 3;
			if (hitEffects[base] == 0)
			{
				continue;
			}

			if (!hitEffectSpritesA[slot].finished)
			{
				hitEffectSpritesA[slot].draw(g, hitEffects[base + 1], hitEffects[base + 2], false);
			}

			if (!hitEffectSpritesB[slot].finished)
			{
				hitEffectSpritesB[slot].draw(g, hitEffects[base + 1], hitEffects[base + 2], false);
				if (hitEffectSpritesB[slot].finished)
				{
					hitEffects[base] = 0;
					hitEffectSpritesA[slot].setAnimation(0, true);
					hitEffectSpritesB[slot].setAnimation(0, true);
				}
			}
		}

		for (int i = 0; i < enemyCount; i++)
		{
			enemies[i].drawDamageNumber(g);
		}

		// Health and mana bars.
		player.drawHpBar(g, 2 + 31, 2 + 2 + 3, player.hpLevel * 12 + 4, 6);
		// Each bar is 12 pixels per level plus 4: at hpLevel 9 the health bar is 112 wide; the
		// stamina row is 12 pixels further right and 12 lower.
		player.drawStaminaBar(g, 2 + 31 + 12, 2 + 2 + 3 + 12, player.staminaLevel * 12 + 4, 6);
		// One point image per level, then an end cap: at hpLevel 9 the points start at x 33 and
		// the cap sits at x 141.
		for (int i = 0; i < player.hpLevel; i++)
		{
			Gfx.drawImage(g, pointImages[0], 2 + 31 + i * 12, 2 + 2, 20);
		}
		Gfx.drawImage(g, pointImages[1], 2 + 31 + player.hpLevel * 12, 2 + 2, 20);
		for (int i = 0; i < player.staminaLevel; i++)
		{
			Gfx.drawImage(g, pointImages[0], 2 + 31 + 12 + i * 12, 2 + 2 + 12, 20);
		}
		Gfx.drawImage(g, pointImages[1], 2 + 31 + 12 + player.staminaLevel * 12, 2 + 2 + 12, 20);

		// Experience bar.
		for (int i = 0; i < 8; i++)
		{
			// Eight experience segments 10 pixels apart starting at x 38, the end cap at 118 and
			// the label at 58; the gold value is drawn at x 68.
			Gfx.drawImage(g, expImages[0], 2 + 46 + (i - 1) * 10, 2 + 28, 20);
		}
		Gfx.drawImage(g, expImages[1], 2 + 46 + 70, 2 + 28, 20);
		Gfx.drawImage(g, expImages[2], 2 + 46 + 10, 2 + 28 + 2, 20);
		Gfx.drawNumber(g, numberImage, player.gold, 2 + 46 + 20, 2 + 28 + 3, 1, true, 20);

		Gfx.drawImage(g, topFaceImage, 2, 2, 20);

		// Sequence 18 plays once and then returns to 16 or 17, chosen by the current combo set.
		if (tipSprite.sequence == 18 && tipSprite.finished)
		{
			tipSprite.setAnimation(player.comboSet == 0 ? 16 : 17, false);
		}
		tipSprite.draw(g, 2, 2, false);

		Gfx.drawNumber(g, numberImage, player.hp, 2 + 28 + 1, 2 - 1, 0, true, 20);
		Gfx.drawNumber(g, numberImage, player.stamina, 2 + 28 + 11, 2 - 1 + 11, 0, true, 20);

		if (pauseKeyEnabled)
			leftKeySprite.draw(g, 2, screenHeight - 30, false);
		if (skillKeyEnabled)
			rightKeySprite.draw(g, screenWidth - 25, screenHeight - 30, false);

		if (player.invulnerable)
			player.drawHurtBorder(g);

		// Each active group draws and updates its sprites; when all of them are inactive the group
		// becomes free for spawnEffects.
		for (int i = 0; i < effectActive.length; i++)
		{
			if (!effectActive[i])
			{
				continue;
			}

			boolean allInactive = true;
			for (int j = 0; j < effectCounts[i]; j++)
			{
				if (effectPool[i][j].active)
				{
					effectPool[i][j].draw(g);
					effectPool[i][j].update();
				}
				allInactive = allInactive && !effectPool[i][j].active;
			}

			if (allInactive)
			{
				effectActive[i] = false;
			}
		}

		// The combo counter shows above 4 hits; a new value restarts it at the right edge, and it
		// slides 30 pixels per frame to x 200: 240, 210, then 200.
		if (Hero.hitCombo > 4)
		{
			if (Hero.hitCombo != lastHitCombo)
			{
				hitComboX = screenWidth;
			}

			Gfx.drawImage(g, smallHitImage, hitComboX, 80, 6);
			Gfx.drawNumber(g, smallNumImage, Hero.hitCombo, hitComboX, 80, 0, false, 10);

			hitComboX -= 30;
			if (hitComboX < 200)
			{
				hitComboX = 200;
			}
			lastHitCombo = Hero.hitCombo;
		}

		switch (eventState)
		{
			case 1:
			{
				clearScreen(g);
				skillKeyEnabled = false;

				// After a short black pause the hero is put at the event's position, the camera
				// centres between him and the target, and the bars start at half the screen
				// height.
				if (Gfx.elapsedFrames(1, 5))
				{
					player.x = eventData[eventIndex][8];
					player.groundY = player.y = eventData[eventIndex][7] + player.footOffset;
					player.state = 0;
					player.updateAnimation();

					eventTargetX = eventData[eventIndex][10];
					eventTargetY = eventData[eventIndex][9];
					TileMap.viewCenterX = 120;
					TileMap.centerCamera((player.x + eventTargetX) / 2, player.y);

					headSprite.flipped = eventData[eventIndex][12] == 0;
					player.facingLeft = !headSprite.flipped;
					transitionHeight = screenHeight >> 1;
					eventState = 2;
				}
				break;
			}
			case 2:
			{
				headSprite.draw(g, 0, eventTargetX - TileMap.scrollX + TileMap.shakeX, eventTargetY - TileMap.scrollY + TileMap.shakeY, false);
				TileMap.current().layers[3].draw(g);

				// The bars open from half the screen down to 50 pixels, 5 per frame: 160 becomes
				// 50 after 22 frames on a 320-pixel screen.
				if (drawCurtainOut(g, true) && Gfx.elapsedFrames(5, 5))
				{
					eventState = 3;
					lastDialogIndex = -1;
				}
				break;
			}
			case 3:
			{
				headSprite.draw(g, 0, eventTargetX - TileMap.scrollX + TileMap.shakeX, eventTargetY - TileMap.scrollY + TileMap.shakeY, false);
				TileMap.current().layers[3].draw(g);
				drawCurtainOut(g, true);

				bottomBarSprite.draw(g, 0, bottomBarY, false);
				if (drawDialog(g, 3, 17, StoryText.eventTexts[eventTextIndex], StoryText.eventSpeakers[eventTextIndex], 18, bottomBarY + 7))
				{
					// After the dialog the speaker turns round; a kind 1 event restarts the appear
					// animation for its walk.
					eventState = 4;
					headSprite.flipped = !headSprite.flipped;
					if (eventData[eventIndex][11] == 1)
					{
						stepPhase = 0;
						stepIndex = 0;
						walkSprite.setAnimation(5, true);
					}
				}
				cursorSprite.draw(g, 6, screenWidth / 2 - 17, bottomBarY + 51, false);
				leftKeySprite.draw(g, 2, screenHeight - 30, false);
				break;
			}
			case 4:
			{
				switch (eventData[eventIndex][11])
				{
					case 0:
						if (eventData[eventIndex][11] == 0)
						{
							headSprite.draw(g, 1, eventTargetX - TileMap.scrollX + TileMap.shakeX, eventTargetY - TileMap.scrollY + TileMap.shakeY, false);
							TileMap.current().layers[3].draw(g);
							drawCurtainOut(g, true);
							// Kind 0: the speaker walks off 6 pixels per frame and the event moves
							// on once he is 20 pixels past either screen edge; viewCenterX then
							// keeps the hero where he is on screen.
							eventTargetX += headSprite.flipped ? -6 : 6;

							if (eventTargetX - TileMap.scrollX < -20 || eventTargetX - TileMap.scrollX > screenWidth + 20)
							{
								eventState = 5;
								TileMap.viewCenterX = player.x - TileMap.scrollX;
							}
						}
						break;
					case 1:
						switch (stepPhase)
						{
							case 0:
								// The first appearance is at the event target and later ones at
								// walkPath points; when an appearance ends the index moves on 2
								// and the camera goes to the next point, or the walk jumps to its
								// final step.
								if (stepIndex == 0)
									walkSprite.draw(g, eventTargetX - TileMap.scrollX, eventTargetY - TileMap.scrollY, false);
								else
									walkSprite.draw(g, walkPath[stepIndex + 1] * 12 - TileMap.scrollX, walkPath[stepIndex] * 12 - TileMap.scrollY, false);

								if (walkSprite.finished)
								{
									stepPhase = 1;
									walkSprite.setAnimation(4, true);
									stepIndex += 2;

									if (stepIndex >= walkPath.length - 2)
									{
										stepPhase = 4;
										stepIndex = walkPath.length - 2;
									}
									else
										TileMap.centerCamera(walkPath[stepIndex + 1] * 12, walkPath[stepIndex] * 12);
								}
								break;
							case 1:
								if (walkSprite.finished)
								{
									headSprite.draw(g, 0, walkPath[stepIndex + 1] * 12 - TileMap.scrollX, walkPath[stepIndex] * 12 - TileMap.scrollY, false);
									TileMap.current().layers[3].draw(g);

									if (Gfx.elapsedFrames(10, 6))
									{
										stepPhase = 0;
										walkSprite.setAnimation(5, true);
									}
								}
								else
									walkSprite.draw(g, walkPath[stepIndex + 1] * 12 - TileMap.scrollX, walkPath[stepIndex] * 12 - TileMap.scrollY, false);
								break;
							case 4:
								if (walkSprite.finished)
								{
									if (Gfx.elapsedFrames(5, 6))
									{
										stepPhase = 5;
										lastDialogIndex = -1;
										TileMap.centerCamera(player.x, player.y);
									}
								}
								else
									walkSprite.draw(g, walkPath[stepIndex + 1] * 12 - TileMap.scrollX, walkPath[stepIndex] * 12 - TileMap.scrollY, false);
								break;
							case 5:
								bottomBarSprite.draw(g, 0, bottomBarY, false);
								if (drawDialog(g, 3, 17, StoryText.finaleText, new byte[] {0}, 18, bottomBarY + 7))
								{
									eventState = 5;
									stepPhase = 0;
								}
								cursorSprite.draw(g, 6, screenWidth / 2 - 17, bottomBarY + 51, false);
								leftKeySprite.draw(g, 2, screenHeight - 30, false);
								break;
						}
						break;
				}
				break;
			}
			case 5:
				if (drawCurtainOut(g, false))
				{
					eventState = 6;
				}
				break;
			case 6:
				// The camera's centre line slides 3 pixels per frame to 140 when the hero faces
				// left or 100 when he faces right, and the event moves on when it gets there.
				if (player.facingLeft)
					TileMap.targetCenterX = 140;
				else
					TileMap.targetCenterX = 100;

				if (TileMap.viewCenterX < TileMap.targetCenterX)
				{
					TileMap.viewCenterX += 3;
					if (TileMap.viewCenterX > TileMap.targetCenterX)
					{
						TileMap.viewCenterX = TileMap.targetCenterX;
						eventState = 7;
					}
				}
				else
				{
					TileMap.viewCenterX -= 3;
					if (TileMap.viewCenterX < TileMap.targetCenterX)
					{
						TileMap.viewCenterX = TileMap.targetCenterX;
						eventState = 7;
					}
				}
				TileMap.centerCamera(player.x, player.y);
				break;
			case 7:
				// Stage 1, room 7 ends the stage after its event; stageAnimating becomes true only
				// after the fade, and then the event is closed.
				if (currentMap == 1 && TileMap.currentMap == 7)
				{
					finishStage(g);
					if (stageAnimating)
					{
						eventState = 0;
						eventDone[eventIndex] = true;
						skillKeyEnabled = true;
						if (hasBoss)
						{
							boss.paused = false;
						}
					}
				}
				else
				{
					eventDone[eventIndex] = true;
					skillKeyEnabled = true;
					eventState = 0;
					if (hasBoss)
					{
						boss.paused = false;
					}
				}
				break;
		}

		if (showPopup)
		{
			drawPanelBox(g, 40, 106, 160, 45);
			// The full-set message names the skill key: 9 for item 4, 7 for the others.
			if (popupAllLearned)
			{
				Gfx.setColor(g, 0xFFFFFF);
				// "全部收齐", "使用数字键" + key + "可以使用此技能"
				Gfx.drawString(g, 12, itemNames[popupSkillIndex] + "\u5168\u90e8\u6536\u9f50", 120, 114, 17);
				Gfx.drawString(g, 12, "\u4f7f\u7528\u6570\u5b57\u952e" + (popupSkillIndex == 4 ? 9 : 7) + "\u53ef\u4ee5\u4f7f\u7528\u6b64\u6280\u80fd", 120, 127, 17);
			}
			else
			{
				int skill = popupSkillIndex;
				// Items 0 and 1 have their own icons; the three skill items share icon 2, and
				// their popup shows collected pieces against Hero.UPGRADE_CAP.
				int icon = popupSkillIndex >= 2 ? 2 : popupSkillIndex;
				Gfx.drawImage(g, itemImages[icon], 50, 116, 20);
				Gfx.setColor(g, 0xFFFFFF);
				// "得到", "总数" + collected + "/" + total
				Gfx.drawString(g, 12, "\u5f97\u5230" + itemNames[skill], 135, 114, 17);
				if (skill <= 1)
					Gfx.drawString(g, 12, itemEffectTexts[skill], 135, 127, 17);
				else
					Gfx.drawString(g, 12, "\u603b\u6570" + player.upgradeLevels[skill] + "/" + Hero.UPGRADE_CAP[skill], 135, 127, 17);
			}

			if (popupAllLearned)
			{
				// popupTimer decrements every frame, so the full-set message stays at least 17
				// frames before a key closes it.
				if (popupTimer-- <= 0 && hasKeyInput())
				{
					setAllFrozen(false);
					showPopup = false;
				}
			}
			else if (hasKeyInput())
			{
				// For skill items the first key checks whether the set is complete: if so the
				// full-set message follows, otherwise the popup closes.
				if (popupSkillIndex >= 2 && !popupAllLearned)
				{
					popupAllLearned = player.upgradeUnlocked[popupSkillIndex];
					if (popupAllLearned)
					{
						popupTimer = 16;
					}
					else
					{
						setAllFrozen(false);
						showPopup = false;
					}
				}
				else
				{
					setAllFrozen(false);
					showPopup = false;
				}
			}
		}

		if (showSaveDialog)
		{
			if (saveInProgress)
			{
				drawPanelBox(g, screenWidth - 120 >> 1, screenHeight - 30 >> 1, 120, 30);
				Gfx.setColor(g, 0xFFFFFF);
				// "保存中"
				Gfx.drawString(g, 12, "\u4fdd\u5b58\u4e2d", screenWidth >> 1, (screenHeight - 30 >> 1) + 7, 17);
			}
			else
			{
				drawPanelBox(g, screenWidth - 120 >> 1, screenHeight - 30 >> 1, 120, 30);
				Gfx.setColor(g, 0xFFFFFF);
				// "是否保存"
				Gfx.drawString(g, 12, "\u662f\u5426\u4fdd\u5b58", screenWidth >> 1, (screenHeight - 30 >> 1) + 7, 17);
				drawSoftKeys(g, "\u662f", "\u5426");
			}

			if (saveInProgress)
			{
				// The saving message stays 11 frames, saveTimer 0 to 10, before play resumes.
				if (saveTimer++ >= 10)
				{
					setAllFrozen(false);
					showSaveDialog = false;
					pauseKeyEnabled = true;
					skillKeyEnabled = true;
					saveInProgress = false;
					saveTimer = 0;
				}
			}
			else if (isConfirmDown() || isKeyDown(131072))
			{
				// Accepting refills health and stamina, then writes a save that includes the
				// position.
				clearKeyState();
				saveInProgress = true;
				player.refillHpAndStamina();
				saveGame(true);
			}
			else if (isKeyDown(262144))
			{
				clearKeyState();
				setAllFrozen(false);
				showSaveDialog = false;
				pauseKeyEnabled = true;
				skillKeyEnabled = true;
			}
		}

		if (showMessagePopup)
		{
			drawPopupMessage(g);
		}

		if (transitionPhase == 1)
		{
			// An exit id of -1 ends the stage; any other id blacks out the screen until the next
			// room can be entered.
			if (TileMap.exitId == -1)
			{
				finishStage(g);
			}
			else
			{
				clearScreen(g);
				if (Gfx.elapsedFrames(3, 9))
				{
					transitionPhase = 2;
				}
			}
		}

		// The death prompt covers the screen with both keys off. Either answer restores the last
		// save; the right soft key also rewrites it without a position and goes to the stage map.
		if (Hero.deathPrompt)
		{
			pauseKeyEnabled = false;
			skillKeyEnabled = false;
			heroSpecialActive = false;
			bossSpecialActive = false;
			clearScreen(g);
			drawPanelBox(g, 40, screenHeight >> 1, 160, 40);
			Gfx.setColor(g, 0xFFFFFF);
			// "是否从记录点开始游戏" / "是" / "否"
			Gfx.drawString(g, 12, "\u662f\u5426\u4ece\u8bb0\u5f55\u70b9\u5f00\u59cb\u6e38\u620f", screenWidth >> 1, screenHeight / 2 + 14, 17);
			drawSoftKeys(g, "\u662f", "\u5426");

			if (isConfirmDown() || isKeyDown(131072))
			{
				clearKeyState();
				Hero.deathPrompt = false;
				frameDelayMs = 60;
				pauseKeyEnabled = true;
				skillKeyEnabled = true;
				restoreSession();
				return;
			}
			if (isKeyDown(262144))
			{
				clearKeyState();
				Hero.deathPrompt = false;
				frameDelayMs = 60;
				pauseKeyEnabled = true;
				skillKeyEnabled = true;
				restoreSession();
				saveGame(false);
				setState((byte)13);
			}
		}
	}

	/**
	 * Two scrolls in a row: the ending text set by setState(11), then the staff list from the
	 * bottom, each 19 pixels per line and 2 pixels per frame, clipped above the bottom 30 pixels.
	 * With 4 lines on a 320-pixel screen the text starts at 290 and is gone after 203 frames.
	 */
	private void drawCredits(Graphics g)
	{
		clearScreen(g);
		Gfx.setColor(g, 0xFFFFFF);
		g.setClip(0, 0, screenWidth, screenHeight - 30);

		for (int i = 0; i < creditsLineCount; i++)
		{
			Gfx.drawString(g, 12, creditsLines[i], screenWidth >> 1, creditsY + i * 19, 17);
		}

		g.setClip(0, 0, screenWidth, screenHeight);

		if (creditsStarted)
		{
			if (creditsY < -19 * (creditsLineCount + 2))
			{
				// Finishing or skipping saves progress with endingUnlocked set and returns to the
				// main menu.
				saveGame(false);
				setState((byte)3);
			}
			else
			{
				creditsY -= 2;
			}
		}
		else
		{
			if (creditsY < -19 * (creditsLineCount + 2))
			{
				creditsY = screenHeight - 30;
				creditsStarted = true;
				creditsLines = splitText("\u5236\u4f5c\u4eba\uff1a\nAlder\n\u6e38\u620f\u8bbe\u8ba1\uff1a\nAlder\n\u7a0b\u5e8f\u8bbe\u8ba1\uff1a \n\u6668\u98ce\u3001\u6e05\u6cc9 \n\u5de5\u5177\u5f00\u53d1\uff1a\n\u77f3\u6865\n\u7f8e\u672f\u8bbe\u8ba1\uff1a\nredkite\u3001maplewood\u3001tanager\u30015f\u3001\u677e\u679c\u3001\u5c0f\u8349\u8393\u3001\u67f3\u67f3 \n\u6e38\u620f\u6d4b\u8bd5\uff1a\n\u4e91\u6735\u3001\u9752\u77f3\n\u6e56\u7554\u5c11\u5e74 \n\u76d1\u5236\uff1a\n333 \n\u5f00\u53d1\u5de5\u4f5c\u5ba4\u603b\u7ecf\u7406\uff1a\nBramble", 12);
				creditsLineCount = creditsLines.length;
			}
			else
			{
				creditsY -= 2;
			}
		}

		drawSoftKeys(g, null, "\u8df3\u8fc7");

		if (isKeyDown(262144))
		{
			saveGame(false);
			setState((byte)3);
		}
	}

	/**
	 * Fades to black, then leaves the stage. After the intro it saves, marks the game started and
	 * loads stage 0; after the newest stage it unlocks the next, and after stage 8 shows the
	 * ending credits; otherwise the stage map.
	 */
	private void finishStage(Graphics g)
	{
		TileMap.shakeFrames = -1;

		if (drawFadeTransition(g, true))
		{
			if (isFirstPlay)
			{
				isFirstPlay = false;
				stageAnimating = true;
				hasSaveRecord = true;
				transitionPhase = 0;
				fadeStep = 0;
				currentMap = 0;
				setCurrentMap(0);
				saveGame(false);
				setState((byte)10);
				return;
			}
			transitionPhase = 0;
			// maxStageReached only grows when the newest stage was cleared; replaying an older
			// stage leaves it as it is.
			if (currentMap == maxStageReached && ++maxStageReached > 8)
			{
				maxStageReached = 8;
				endingUnlocked = true;
				fadeStep = 0;
				currentMap = 0;
				setState((byte)11);
				return;
			}
			stageAnimating = true;
			saveGame(false);
			setState((byte)13);
		}
	}

	/**
	 * Keeps currentMapType in step with the chosen stage.
	 */
	private static void setCurrentMap(int mapIndex)
	{
		currentMap = mapIndex;
		currentMapType = mapTypes[currentMap];
	}

	/**
	 * Launches count particles from the first free group. If no group is free, group 0 is reused
	 * with its old count; count must stay within 6, the size of a group. Particle i starts with
	 * velocity (i - 20, -15 - 2i), so the first is (-20, -15), and even ones get a random offset.
	 */
	public static final void spawnEffects(Character source, short effectType, int count)
	{
		short slot = 0;
		for (int i = 0; i < effectActive.length; i++)
		{
			if (!effectActive[i])
			{
				slot = (short)i;
				effectActive[i] = true;
				effectCounts[i] = count;
				break;
			}
		}

		boolean facingRight = source.x <= player.x;
		for (int i = 0; i < effectCounts[slot]; i++)
		{
			effectPool[slot][i].velX = i - 20;
			effectPool[slot][i].velY = -15 - (i << 1);

			int offsetX = (i % 2 == 0) ? Gfx.randomRange(-10, 10) : 0;
			int offsetY = (i % 2 == 0) ? Gfx.random(10) : 0;

			effectPool[slot][i].launch(source.x + offsetX, source.y - offsetY - 50, facingRight, effectType);
		}
	}

	/**
	 * Stops every particle in every group, so a new room starts without leftover effects.
	 */
	private static void clearEffects()
	{
		for (int i = 0; i < effectActive.length; i++)
		{
			effectActive[i] = false;
			for (int j = 0; j < effectPool[i].length; j++)
			{
				effectPool[i][j].active = false;
			}
		}
	}

	/**
	 * Closes the bars 5 pixels per frame from transitionHeight and returns true once they are 50
	 * pixels high, 10 frames from 0.
	 */
	private boolean drawCurtainIn(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, transitionHeight);
		g.fillRect(0, screenHeight - transitionHeight, screenWidth, transitionHeight);
		transitionHeight += 5;
		if (transitionHeight >= 50)
		{
			transitionHeight = 50;
			return true;
		}
		return false;
	}

	/**
	 * Every 8th frame the screen shakes and between 6 and 11 stones start above the screen in free
	 * slots; each kind falls 16, 12 or 8 pixels per frame. A stone below the screen is freed but
	 * drawn once more.
	 */
	private void drawFallingParticles(Graphics g)
	{
		// Each particle uses four shorts: active, x, y, fall speed.
		if (frameCounter % 8 == 0)
		{
			TileMap.startShake(4, 10);
			for (int n = Gfx.randomRange(5, 10); n >= 0; n--)
			{
				for (int slot = 0; slot < 50; slot++)
				{
					int base = slot << 2;
					if (particleData[base] != 0)
					{
						continue;
					}
					particleData[base] = 1;
					particleData[base + 1] = (short)Gfx.randomRange(5, screenWidth - 10);
					particleData[base + 2] = (short)(-Gfx.random(30));
					int kind = Gfx.random(9);
					fallingParticles[slot].setAnimation(kind, true);
					if (kind == 0)
					{
						particleData[base + 3] = 16;
					}
					else if (kind > 4)
					{
						particleData[base + 3] = 8;
					}
					else
					{
						particleData[base + 3] = 12;
					}
					break;
				}
			}
		}

		for (int i = 0; i < 50; i++)
		{
			int base = i << 2;
			if (particleData[base] != 0)
			{
				particleData[base + 2] += particleData[base + 3];

				if (particleData[base + 2] > screenHeight)
				{
					particleData[base] = 0;
				}
				fallingParticles[i].draw(g, particleData[base + 1], particleData[base + 2], false);
			}
		}
	}

	/**
	 * Fifty sprites on one stone animation, with 200 shorts for their four fields each.
	 */
	private void loadStoneAnimations()
	{
		stoneAnimation = Animation.load("/stone.ani");
		fallingParticles = new AnimationSprite[50];
		particleData = new short[200];
		for (int i = 0; i < 50; i++)
		{
			fallingParticles[i] = new AnimationSprite(stoneAnimation);
		}
	}

	/**
	 * Opens the bars 5 pixels per frame; with isOpening they stop at 50 pixels, which keeps a
	 * letterbox, otherwise at 0.
	 */
	private boolean drawCurtainOut(Graphics g, boolean isOpening)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, transitionHeight);
		g.fillRect(0, screenHeight - transitionHeight, screenWidth, transitionHeight);
		transitionHeight -= 5;

		if (isOpening)
		{
			if (transitionHeight <= 50)
			{
				transitionHeight = 50;
				return true;
			}
		}
		else
		{
			if (transitionHeight <= 0)
			{
				transitionHeight = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads a header of three shorts, of which the first is skipped, then count rows of shorts.
	 * Positions are in 12-pixel tiles; reaching field 5 moves the top up by the height, so row 10
	 * with height 36 gives y 120 - 36 = 84.
	 */
	private void loadDoorEvents()
	{
		try
		{
			DataInputStream input = new DataInputStream(openResourceStream(GameCanvas.class, "/door/event.dat"));

			input.readShort();
			eventCount = input.readShort();
			short fields = input.readShort();

			eventData = new short[eventCount][fields];
			eventDone = new boolean[eventCount];

			for (int i = 0; i < eventCount; i++)
			{
				for (int j = 0; j < fields; j++)
				{
					eventData[i][j] = input.readShort();

					// Tile units are converted to pixels.
					switch (j)
					{
						case 2:
						case 3:
						case 7:
						case 8:
						case 9:
						case 10:
							eventData[i][j] *= 12;
							break;
						case 5:
							eventData[i][2] -= eventData[i][5];
							break;
					}
				}
			}
			input.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Freezes or releases enemies and map sprites only; the hero and the effects keep running,
	 * which door entry needs.
	 */
	public final void setEntitiesFrozen(boolean frozen)
	{
		isSuspended = frozen;
		for (int i = 0; i < enemyCount; i++)
		{
			enemies[i].frozen = frozen;
		}
		for (int i = 0; i < TileMap.current().layers[2].sprites.length; i++)
		{
			Sprite sprite = TileMap.current().layers[2].sprites[i];
			sprite.frozen = frozen;
			sprite.paused = frozen;
		}
	}

	/**
	 * Freezes or releases everything: hero, enemies, map sprites, every particle and the boss, for
	 * popups and dialogs.
	 */
	private void setAllFrozen(boolean frozen)
	{
		setEntitiesFrozen(frozen);
		player.paused = frozen;
		player.frozen = frozen;

		for (int i = 0; i < TileMap.current().layers[2].sprites.length; i++)
		{
			Sprite sprite = TileMap.current().layers[2].sprites[i];
			sprite.frozen = frozen;
			sprite.paused = frozen;
		}

		for (int i = 0; i < effectPool.length; i++)
		{
			for (int j = 0; j < effectPool[i].length; j++)
			{
				effectPool[i][j].paused = frozen;
				effectPool[i][j].frozen = frozen;
			}
		}

		if (hasBoss)
		{
			boss.paused = frozen;
			boss.frozen = frozen;
		}
	}

	/**
	 * True for any stage listed in chaseRooms, whatever the room; used to load the chase sprite.
	 */
	private static boolean isChaseStage()
	{
		for (int i = chaseRooms.length - 2; i >= 0; i -= 2)
		{
			if (currentMap == chaseRooms[i])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Also sets chaseActive, which is cleared first, so each room change recalculates it.
	 */
	private static boolean isChaseRoom()
	{
		chaseActive = false;
		for (int i = chaseRooms.length - 2; i >= 0; i -= 2)
		{
			if (currentMap == chaseRooms[i] && TileMap.currentMap == chaseRooms[i + 1])
			{
				chaseActive = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes map coordinates and stores them relative to the current scroll; when all 10 slots are
	 * busy the spark is dropped.
	 */
	public static final void addHitEffect(int x, int y)
	{
		for (int i = 0; i < 10; i++)
		{
			if (hitEffects[i * 3] == 0)
			{
				hitEffects[i * 3] = 1;
				hitEffects[i * 3 + 1] = x - TileMap.scrollX;
				hitEffects[i * 3 + 2] = y - TileMap.scrollY;
				return;
			}
		}
	}

	/**
	 * Frees all spark slots but leaves the sprites at their current frames.
	 */
	private static void clearHitEffects()
	{
		for (int i = 0; i < 10; i++)
		{
			hitEffects[i * 3] = 0;
		}
	}

	/**
	 * Picks spark animations for the hero's attack: action type 0 uses the two attack animations
	 * for combo set 0, otherwise fire and explosion; type 1 uses attack and big explosion; types 2
	 * and 3 fire and explosion.
	 */
	public final void selectHitEffects()
	{
		switch (player.actionType)
		{
			case 0:
				if (player.comboSet == 0)
				{
					for (int i = 0; i < 10; i++)
					{
						hitEffectSpritesA[i].setSource(attack1Animation, 0);
						hitEffectSpritesB[i].setSource(attack2Animation, 0);
					}
				}
				else
				{
					for (int i = 0; i < 10; i++)
					{
						hitEffectSpritesA[i].setSource(fireAnimation, 0);
						hitEffectSpritesB[i].setSource(explosionAnimation, 0);
					}
				}
				break;
			case 1:
				for (int i = 0; i < 10; i++)
				{
					hitEffectSpritesA[i].setSource(attack1Animation, 0);
					hitEffectSpritesB[i].setSource(bigExplosionAnimation, 0);
				}
				break;
			case 2:
				for (int i = 0; i < 10; i++)
				{
					hitEffectSpritesA[i].setSource(fireAnimation, 0);
					hitEffectSpritesB[i].setSource(explosionAnimation, 0);
				}
				break;
			case 3:
				for (int i = 0; i < 10; i++)
				{
					hitEffectSpritesA[i].setSource(fireAnimation, 0);
					hitEffectSpritesB[i].setSource(explosionAnimation, 0);
				}
				break;
		}
	}

	/**
	 * Loads the UI images and builds the sprites on the shared UI animation; loadHudImages depends
	 * on uiAnimation, so this must run first.
	 */
	private void loadUiImages()
	{
		uiAnimation = Animation.load("/ui/ui.ani");

		for (int i = 0; i < expImages.length; i++)
		{
			expImages[i] = Gfx.loadImage(new StringBuffer().append("ui/exp").append(i).toString());
		}
		for (int i = 0; i < itemImages.length; i++)
		{
			itemImages[i] = Gfx.loadImage(new StringBuffer().append("ui/item").append(i).toString());
		}
		for (int i = 0; i < pointImages.length; i++)
		{
			pointImages[i] = Gfx.loadImage(new StringBuffer().append("ui/point").append(i).toString());
		}
		for (int i = 0; i < arrowImages.length; i++)
		{
			arrowImages[i] = Gfx.loadImage(new StringBuffer().append("ui/arrow").append(i).toString());
		}
		for (int i = 0; i < expImages.length; i++)
		{
			chooseImages[i] = Gfx.loadImage(new StringBuffer().append("ui/choose").append(i).toString());
		}
		for (int i = 0; i < rectImages.length; i++)
		{
			rectImages[i] = Gfx.loadImage(new StringBuffer().append("ui/rect").append(i).toString());
		}

		topFaceImage = Gfx.loadImage("ui/topFace");
		statusTopImage = Gfx.loadImage("ui/top");
		numberImage = Gfx.loadImage("ui/num");
		selectImage = Gfx.loadImage("ui/select");

		leftKeySprite = new AnimationSprite(uiAnimation);
		leftKeySprite.setAnimation(0, true);

		rightKeySprite = new AnimationSprite(uiAnimation);
		rightKeySprite.setAnimation(1, true);

		bottomBarSprite = new AnimationSprite(uiAnimation);
		bottomBarSprite.setAnimation(14, true);

		softKeyBarSprite = new AnimationSprite(uiAnimation);
		softKeyBarSprite.setAnimation(15, true);

		cursorSprite = new AnimationSprite(uiAnimation);
		cursorSprite.setAnimation(2, true);

		tipSprite = new AnimationSprite(uiAnimation);
		tipSprite.setAnimation(16, false);
	}

	/**
	 * Every later reward overwrites the item; the popup freezes the game until it is closed.
	 */
	public final void showSkillLearned(int skillId)
	{
		popupSkillIndex = skillId;
		setAllFrozen(true);
		showPopup = true;
		popupAllLearned = false;
	}

	/**
	 * Five rows 16 pixels apart from y 77, with the highlight 3 pixels higher on the selected row;
	 * names of unlocked skills are white, others black.
	 */
	private void drawSkillList(Graphics g)
	{
		for (int i = 0; i < 5; i++)
		{
			Gfx.drawImage(g, chooseImages[0], 2, 77 + (i << 4), 20);
			if (i == skillIndex)
			{
				Gfx.drawImage(g, chooseImages[1], 2, 74 + (i << 4), 20);
			}

			if (player.upgradeUnlocked[i])
			{
				Gfx.setColor(g, 0xFFFFFF);
			}
			else
			{
				Gfx.setColor(g, 0);
			}

			Gfx.drawString(g, 12, skillMenuNames[i], 63, 77 + (i << 4), 17);
		}
	}

	private void drawSkillDetails(Graphics g)
	{
		for (int i = 0; i < 5; i++)
		{
			Gfx.drawImage(g, chooseImages[2], 132, 77 + (i << 4), 20);
		}

		// The details of the selected skill are white once it is unlocked, black before.
		if (player.upgradeUnlocked[skillIndex])
		{
			Gfx.setColor(g, 0xFFFFFF);
		}
		else
		{
			Gfx.setColor(g, 0);
		}

		for (int i = 0; i < 5; i++)
		{
			Gfx.drawString(g, 12, statusLabels[i], 137, 77 + (i << 4), 20);
		}

		Gfx.drawString(g, 12, player.upgradeLevels[skillIndex] + "/" + Hero.UPGRADE_CAP[skillIndex], 228, 77, 24);
		Gfx.drawString(g, 12, learnedLabels[player.upgradeUnlocked[skillIndex] ? 0 : 1], 228, 93, 24);

		if (player.upgradeUnlocked[skillIndex])
		{
			Gfx.drawString(g, 12, levelNames[player.upgradeIndex[skillIndex]], 228, 109, 24);
		}
		else
		{
			// "无"
			Gfx.drawString(g, 12, "\u65e0", 228, 109, 24);
		}

		Gfx.drawString(g, 12, "" + player.skillDamage[skillIndex], 228, 125, 24);
		Gfx.drawString(g, 12, "" + player.skillStaminaCost[skillIndex], 228, 141, 24);
	}

	/**
	 * The bottom bar changes with the mode: the upgrade question or the not-enough-experience
	 * notice, the maxed-out notice, or the description with a learn label for unlocked skills.
	 */
	private void drawSkillButtons(Graphics g)
	{
		bottomBarSprite.draw(g, 0, 254, false);
		if (showLevelUpPrompt)
		{
			if (learnCountdown >= 0)
			{
				drawSoftKeys(g, "\u662f", "\u5426");
				Gfx.setColor(g, 0xFFFFFF);
				// "是否升级"
				Gfx.drawString(g, 12, "\u662f\u5426\u5347\u7ea7", 120, 274, 17);
			}
			else
			{
				Gfx.setColor(g, 0xFFFFFF);
				// "经验不足，无法学习"
				Gfx.drawString(g, 12, "\u7ecf\u9a8c\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5b66\u4e60", 120, 274, 17);
			}
		}
		else if (cannotRelearn)
		{
			drawSoftKeys(g, null, "\u8fd4\u56de");
			// "此技能已不能再学习了"
			Gfx.drawString(g, 12, "\u6b64\u6280\u80fd\u5df2\u4e0d\u80fd\u518d\u5b66\u4e60\u4e86", 120, 274, 17);
		}
		else
		{
			if (player.upgradeUnlocked[skillIndex])
				drawSoftKeys(g, "\u5b66\u4e60", "\u8fd4\u56de");
			else
				drawSoftKeys(g, null, "\u8fd4\u56de");
			Gfx.setColor(g, 0xFFFFFF);

			for (int i = 0; i < skillDescLines.length; i++)
			{
				Gfx.drawString(g, 12, skillDescLines[i], 18, 260 + i * 14, 20);
			}
		}
	}

	/**
	 * The panel compares the current and next level side by side and reads index +1 of the level,
	 * damage and cost tables, so it relies on being open only while isUpgradeMaxed is false.
	 */
	private void drawUpgradePanel(Graphics g)
	{
		if (showLevelUpPrompt)
		{
			drawFrameBox(g, 4, 162, 232, 88);
			g.setColor(0x7D0000);
			g.fillRect(6, 175, 228, 13);
			g.setColor(0x362E2B);

			for (int i = 1; i < 4; i++)
			{
				g.fillRect(6, 175 + i * 16, 228, 13);
			}

			for (int i = 1; i < 4; i++)
			{
				Gfx.drawImage(g, arrowImages[i - 1], 133, 175 + i * 16 + 1, 20);
			}

			Gfx.setColor(g, 0xFFCC99);
			// "升级需要经验"
			Gfx.drawString(g, 12, "\u5347\u7ea7\u9700\u8981\u7ecf\u9a8c", 130, 174, 24);

			for (int i = 1; i < 4; i++)
			{
				Gfx.drawString(g, 12, statusLabels[i + 1] + "      ", 130, 174 + (i << 4), 24);
			}

			Gfx.drawString(g, 12, levelNames[player.upgradeIndex[skillIndex]], 130, 190, 24);
			Gfx.drawString(g, 12, "" + player.skillDamage[skillIndex], 130, 206, 24);
			Gfx.drawString(g, 12, "" + player.skillStaminaCost[skillIndex], 130, 222, 24);

			Gfx.drawString(g, 12, "" + Hero.UPGRADE_PRICES[skillIndex][player.upgradeIndex[skillIndex]], 144, 174, 20);
			Gfx.drawString(g, 12, levelNames[player.upgradeIndex[skillIndex] + 1], 144, 190, 20);
			Gfx.drawString(g, 12, "" + Hero.SKILL_DAMAGE[skillIndex][player.upgradeIndex[skillIndex] + 1], 144, 206, 20);
			Gfx.drawString(g, 12, "" + Hero.SKILL_STAMINA_COST[skillIndex][player.upgradeIndex[skillIndex] + 1], 144, 222, 20);
		}
		else
		{
			int animY = 240;

			// A new skill restarts the preview. Skills 0 and 1 chain four sequences, then skills 1
			// and 3 rest on sequence 2 and the others on 0; since every base index is 13 or more,
			// the idle sequence never matches and stays until the skill changes.
			if (lastSkillIndex != skillIndex)
			{
				lastSkillIndex = skillIndex;
				skillFrame = 0;
				skillAnimSprite.setAnimation(skillAnimIndices[skillIndex], true);
			}

			if (skillAnimSprite.sequence == skillAnimIndices[skillIndex] + skillFrame && skillAnimSprite.finished)
			{
				if ((skillIndex == 0 || skillIndex == 1) && skillFrame < 3)
				{
					skillFrame++;
					skillAnimSprite.setAnimation(skillAnimIndices[skillIndex] + skillFrame, true);
				}
				else if (skillIndex == 1 || skillIndex == 3)
				{
					skillAnimSprite.setAnimation(2, true);
				}
				else
				{
					skillAnimSprite.setAnimation(0, true);
				}
			}

			skillAnimSprite.draw(g, screenWidth >> 1, animY, false);
		}
	}

	/**
	 * Wraps the description of skillIndex at 17 characters.
	 */
	private void loadSkillDescription()
	{
		skillDescLines = splitText(skillDescriptions[skillIndex], 17);
	}

	/**
	 * Black box with a light inner border and a rect0 corner image in each corner, mirrored by the
	 * last argument; drawPanelBox is the same with rect1.
	 */
	private void drawFrameBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);
		g.fillRect(x, y, w, h);
		g.setColor(0xFFCC99);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.drawLine(x + 1, y - 2 + h, x - 2 + w, y - 2 + h);
		g.drawLine(x - 2 + w, y, x - 2 + w, y - 2 + h);

		Gfx.drawImage(g, rectImages[0], x, y, 20, 0);
		Gfx.drawImage(g, rectImages[0], x + w, y, 24, 2);
		Gfx.drawImage(g, rectImages[0], x, y + h, 36, 1);
		Gfx.drawImage(g, rectImages[0], x + w, y + h, 40, 3);
	}

	private void drawPanelBox(Graphics g, int x, int y, int w, int h)
	{
		g.setColor(0);
		g.fillRect(x, y, w, h);

		g.setColor(0xFFCC99);
		g.drawLine(x + 1, y + 1, x + w - 2, y + 1);
		g.drawLine(x + 1, y + 1, x + 1, y + h - 2);
		g.drawLine(x + 1, y - 2 + h, x - 2 + w, y - 2 + h);
		g.drawLine(x - 2 + w, y, x - 2 + w, y - 2 + h);

		Gfx.drawImage(g, rectImages[1], x, y, 20, 0);
		Gfx.drawImage(g, rectImages[1], x + w, y, 24, 2);
		Gfx.drawImage(g, rectImages[1], x, y + h, 36, 1);
		Gfx.drawImage(g, rectImages[1], x + w, y + h, 40, 3);
	}

	/**
	 * Labels sit at x 23 and 217 on the soft-key bar; a null left label hides the left part.
	 */
	private void drawSoftKeys(Graphics g, String leftText, String rightText)
	{
		if (leftText != null)
		{
			softKeyBarSprite.draw(g, 0, 303, false);
			Gfx.setColor(g, 0xFFFFFF);
			Gfx.drawString(g, 12, leftText, 23, 304, 17);
		}

		softKeyBarSprite.draw(g, 194, 303, false);
		Gfx.setColor(g, 0xFFFFFF);
		Gfx.drawString(g, 12, rightText, 217, 304, 17);
	}

	/**
	 * Height is 14 pixels per line plus 10, centred vertically; only confirm closes it, and it
	 * turns both keys back on.
	 */
	private void drawPopupMessage(Graphics g)
	{
		int panelHeight = 14 * popupLines.length;
		int panelY = screenHeight - panelHeight >> 1;
		drawPanelBox(g, screenWidth - 144 - 20 >> 1, panelY, 164, panelHeight + 10);

		Gfx.setColor(g, 0xFFFFFF);

		for (int i = 0; i < popupLines.length; i++)
		{
			Gfx.drawString(g, 12, popupLines[i], screenWidth >> 1, panelY + i * 14 + 5, 17);
		}

		cursorSprite.draw(g, 6, screenWidth / 2 - 17, panelY + panelHeight + 5, false);

		if (isConfirmDown())
		{
			skillKeyEnabled = true;
			pauseKeyEnabled = true;
			showMessagePopup = false;
			setAllFrozen(false);
			clearKeyState();
		}
	}

	/**
	 * Help screen: LEFT and RIGHT switch between three tabs, held DOWN and UP scroll one line per
	 * frame in a 13-line window, and the right soft key returns to the opener with
	 * changeState(prevState).
	 */
	private void drawHelp(Graphics g)
	{
		clearScreen(g);
		bottomBarSprite.draw(g, 0, 280, false);

		g.setColor(0);
		g.fillRect(0, 0, 240, 300);
		backgroundSprite.draw(g, 0, 0, false);
		drawPanelBox(g, 7, 12, 226, 26);

		for (int i = 0; i < helpTitles.length; i++)
		{
			if (i == helpIndex)
			{
				Gfx.setColor(g, 0xFFFFFF);
			}
			else
			{
				Gfx.setColor(g, 0xFFCC99);
			}
			Gfx.drawString(g, 12, helpTitles[i], 53 + i * 54, 17, 20);
		}

		drawPanelBox(g, 7, 50, 226, 230);

		int maxIndex = Gfx.min(creditsLineCount, listTopIndex + 13);
		Gfx.setColor(g, 0xFFFFFF);

		for (int i = listTopIndex; i < maxIndex; i++)
		{
			Gfx.drawString(g, 12, creditsLines[i], screenWidth >> 1, 67 + 14 * (i - listTopIndex), 17);
		}

		if (creditsLineCount > 13)
		{
			g.setColor(0xFFCC99);
			g.drawLine(212, 62, 212, 62);
			g.drawLine(211, 63, 213, 63);
			g.drawLine(210, 64, 214, 64);
			g.drawLine(210, 254, 214, 254);
			g.drawLine(211, 255, 213, 255);
			g.drawLine(212, 256, 212, 256);
			drawScrollBar(g, 211, 70, 180, listTopIndex, creditsLineCount, 13);
		}

		drawSoftKeys(g, null, "\u8fd4\u56de");

		int prevHelpIndex = helpIndex;

		if (isKeyDown(16384))
		{
			if (--helpIndex < 0)
			{
				helpIndex = 2;
			}
		}
		else if (isKeyDown(32768))
		{
			if (++helpIndex > 2)
			{
				helpIndex = 0;
			}
		}
		else if (isKeyPressed(8192))
		{
			listTopIndex++;
			if (listTopIndex + 13 >= creditsLineCount)
			{
				listTopIndex = creditsLineCount - 13;
				if (listTopIndex < 0)
				{
					listTopIndex = 0;
				}
			}
		}
		else if (isKeyPressed(4096))
		{
			if (--listTopIndex < 0)
			{
				listTopIndex = 0;
			}
		}
		else if (isKeyDown(262144))
		{
			changeState(prevState);
		}

		// A new tab rewraps its text at 11 characters and returns to the top.
		if (helpIndex != prevHelpIndex)
		{
			listTopIndex = 0;
			scrollThumbY = 0;
			creditsLines = splitText(helpTexts[helpIndex], 11);
			creditsLineCount = creditsLines.length;
		}
	}

	/**
	 * About screen: a 12-line window under the title and version; DOWN and UP move it one line per
	 * key press, and the right soft key returns to the main menu.
	 */
	private void drawAboutScreen(Graphics g)
	{
		clearScreen(g);
		bottomBarSprite.draw(g, 0, 280, false);

		g.setColor(0);
		g.fillRect(0, 0, 240, 300);
		backgroundSprite.draw(g, 0, 0, false);

		int maxIndex = Gfx.min(creditsLineCount, listTopIndex + 13 - 1);

		Gfx.setColor(g, 0xFFFFFF);
		// "侠客行-血战江湖", "1.0.0"
		Gfx.drawString(g, 12, "\u4fa0\u5ba2\u884c-\u8840\u6218\u6c5f\u6e56", screenWidth >> 1, 56, 17);
		Gfx.drawString(g, 12, "1.0.0", screenWidth >> 1, 70, 17);

		for (int i = listTopIndex; i < maxIndex; i++)
		{
			Gfx.drawString(g, 12, creditsLines[i], screenWidth >> 1, 60 + 14 * (i - listTopIndex + 2), 17);
		}

		if (creditsLineCount > 12)
		{
			g.setColor(0xFFCC99);
			g.drawLine(196, 92, 196, 92);
			g.drawLine(195, 93, 197, 93);
			g.drawLine(194, 94, 198, 94);
			g.drawLine(194, 254, 198, 254);
			g.drawLine(195, 255, 197, 255);
			g.drawLine(196, 256, 196, 256);
			drawScrollBar(g, 195, 100, 150, listTopIndex, creditsLineCount, 12);
		}

		drawSoftKeys(g, null, "\u8fd4\u56de");

		if (isKeyDown(8192))
		{
			listTopIndex++;
			if (listTopIndex + 13 - 1 >= creditsLineCount)
			{
				listTopIndex = creditsLineCount - 13 + 1;
				if (listTopIndex < 0)
				{
					listTopIndex = 0;
				}
			}
		}
		else if (isKeyDown(4096))
		{
			if (--listTopIndex < 0)
			{
				listTopIndex = 0;
			}
		}
		else if (isKeyDown(262144))
		{
			changeState((byte)3);
		}
	}

	/**
	 * Pause menu with five entries; during the intro entry 1 is greyed and skipped by the cursor,
	 * so DOWN from 0 goes to 2 and UP from 2 to 0.
	 */
	private void drawPauseMenu(Graphics g)
	{
		clearScreen(g);

		drawPanelBox(g, screenWidth - 126 >> 1, screenHeight - 104 >> 1, 126, 104);

		for (int i = 0; i < pauseMenuItems.length; i++)
		{
			Gfx.drawImage(g, chooseImages[0], screenWidth >> 1, (screenHeight - 104 >> 1) + 14 + (i << 4), 17);
			if (i == pauseCursor)
			{
				Gfx.drawImage(g, chooseImages[1], screenWidth >> 1, (screenHeight - 104 >> 1) + 14 + (i << 4) - 3, 17);
			}

			if (isFirstPlay && i == 1)
			{
				Gfx.setColor(g, 0x333333);
			}
			else
			{
				Gfx.setColor(g, 0xFFFFFF);
			}

			Gfx.drawString(g, 12, pauseMenuItems[i], screenWidth >> 1, (screenHeight - 104 >> 1) + 14 + (i << 4), 17);
		}

		if (showQuitConfirm)
		{
			drawPanelBox(g, 40, screenHeight - 64, 160, 40);
			switch (pauseCursor)
			{
				case 1:
					Gfx.setColor(g, 0xFFFFFF);
					// "是否放弃本关"
					Gfx.drawString(g, 12, "\u662f\u5426\u653e\u5f03\u672c\u5173", screenWidth >> 1, screenHeight - 50, 17);
					break;
				case 4:
					Gfx.setColor(g, 0xFFFFFF);
					// "是否确认回主菜单"
					Gfx.drawString(g, 12, "\u662f\u5426\u786e\u8ba4\u56de\u4e3b\u83dc\u5355", screenWidth >> 1, screenHeight - 50, 17);
					break;
			}
			drawSoftKeys(g, "\u662f", "\u5426");
		}
		else
		{
			drawSoftKeys(g, "\u786e\u5b9a", "\u8fd4\u56de");
		}

		if (showQuitConfirm)
		{
			if (isConfirmDown() || isKeyDown(131072))
			{
				showQuitConfirm = false;
				pausedFromBackground = false;
				// Abandoning the stage restores the last save, frees the stage, saves without a
				// position and opens the stage map; returning to the menu frees the stage only.
				switch (pauseCursor)
				{
					case 1:
						restoreSession();
						releaseGameResources();
						saveGame(false);
						setState((byte)13);
						break;
					case 4:
						releaseGameResources();
						hasSaveRecord = true;
						setState((byte)3);
						break;
				}
			}
			else if (isKeyDown(262144))
			{
				showQuitConfirm = false;
				pausedFromBackground = false;
				changeState((byte)9);
			}
		}
		else if (isKeyDown(8192))
		{
			if (++pauseCursor >= pauseMenuItems.length)
			{
				pauseCursor = 0;
			}
			if (isFirstPlay && pauseCursor == 1)
			{
				pauseCursor = 2;
			}
		}
		else if (isKeyDown(4096))
		{
			if (--pauseCursor < 0)
			{
				pauseCursor = pauseMenuItems.length - 1;
			}
			if (isFirstPlay && pauseCursor == 1)
			{
				pauseCursor = 0;
			}
		}
		else if (isKeyDown(262144))
		{
			pausedFromBackground = false;
			changeState((byte)5);
		}
		else if (isKeyDown(131072) || isConfirmDown())
		{
			switch (pauseCursor)
			{
				case 0:
					pausedFromBackground = false;
					changeState((byte)5);
					break;
				case 1:
				case 4:
					showQuitConfirm = true;
					break;
				// Settings and help are opened with setState, so prevState becomes 9 and they
				// return here with the cursor kept.
				case 2:
					setState((byte)6);
					break;
				case 3:
					setState((byte)7);
					break;
			}
		}
	}

	/**
	 * Frees the sound prompt images once they are no longer needed.
	 */
	private void releaseSoundPrompt()
	{
		soundImage = null;
		ocImage = null;
		System.gc();
	}

	/**
	 * Starts the game loop; a new thread is created only when none is stored.
	 */
	public final void startGameThread()
	{
		if (gameThread == null)
		{
			gameThread = new Thread(this);
		}
		gameThread.start();
	}

	public final void stopGameThread()
	{
		gameThread = null;
	}

	/**
	 * Startup path: while the canvas is shown, each frame takes at least 64 ms and adds 64 to
	 * loopElapsed, so the image stays for 32 shown frames; then startupPhase advances and the
	 * MIDlet takes over. Game path: repaint, then sleep what is left of frameDelayMs, at least 1
	 * ms: a 25 ms frame with a 60 ms delay sleeps 35 ms.
	 */
	public final void run()
	{
		if (startupPhase < 1)
		{
			while (loopElapsed < loopLimit)
			{
				if (((Displayable)this).isShown())
				{
					long start = System.currentTimeMillis();
					tick();
					((Canvas)this).repaint();
					((Canvas)this).serviceRepaints();
					int frameTime = (int)(System.currentTimeMillis() - start);
					if (frameTime < frameIntervalMs)
					{
						try
						{
							Thread.sleep(frameIntervalMs - frameTime);
						}
						catch (Exception sleepException)
						{
						}
					}
					loopElapsed += (long)frameIntervalMs;
				}
			}

			markStarted();
			try
			{
				destroyMidlet();
			}
			catch (Exception destroyException)
			{
			}
			return;
		}
		try
		{
			while (gameThread != null)
			{
				frameStartTime = System.currentTimeMillis();
				frameCounter++;
				((Canvas)this).repaint();
				((Canvas)this).serviceRepaints();
				frameTimeMs = System.currentTimeMillis() - frameStartTime;
				if (frameTimeMs >= frameDelayMs)
				{
					Thread.sleep(1L);
				}
				else
				{
					Thread.sleep(frameDelayMs - frameTimeMs);
				}
				realTimeMs = System.currentTimeMillis() - frameStartTime;
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * The first hide after startup only advances startupPhase to 2. Later hides during play mark
	 * the game as paused unless the death prompt shows, and stop the music.
	 */
	protected final void hideNotify()
	{
		if (startupPhase == 1)
		{
			startupPhase++;
			return;
		}
		if (!Hero.deathPrompt)
		{
			pausedFromBackground = true;
		}
		SoundPlayer.switchTo(-1);
	}

	/**
	 * Coming back to a game that was hidden during play opens the pause menu; keys held when the
	 * canvas was hidden are dropped.
	 */
	protected final void showNotify()
	{
		if (pausedFromBackground && state == 5)
		{
			setState((byte)9);
		}
		pausedFromBackground = false;
		clearKeyState();
	}

	/**
	 * Fills black columns 24 pixels apart, fadeStep wide, in rows 320 pixels tall with odd rows
	 * shifted 12 pixels; a screen under 320 pixels has no rows but the step still advances. Fading
	 * in returns true on the 13th call, when fadeStep passes 24; fading out from 24 also takes 13
	 * calls.
	 */
	private static boolean drawFadeTransition(Graphics g, boolean fadeIn)
	{
		int columns = screenWidth / 24 + 1;
		int rows = screenHeight / 320;
		g.setColor(0);
		for (int y = 0; y < rows; y++)
		{
			for (int x = 0; x < columns; x++)
			{
				g.fillRect(x * 24 - 12 * (y % 2), y * 320, fadeStep, 320);
			}
		}

		if (fadeIn)
		{
			fadeStep += 2;
			if (fadeStep > 24)
			{
				fadeStep = 24;
				return true;
			}
		}
		else
		{
			fadeStep -= 2;
			if (fadeStep < 0)
			{
				fadeStep = 0;
				return true;
			}
		}
		// Keys are dropped on every unfinished frame so input cannot act through a fade.
		clearKeyState();
		return false;
	}

	private static void clearScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Changes screen and runs its setup: loads images, resets cursors or wraps text. It records
	 * prevState, resets frameCounter and drops all keys so the new screen starts without leftover
	 * presses.
	 */
	public final void setState(byte newState)
	{
		prevState = state;
		state = newState;

		switch (newState)
		{
			case 1:
				logoIndex = 1;
				try
				{
					logoImage = Image.createImage("/logo_0.png");
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				break;
			case 2:
				soundImage = Gfx.loadImage("sound");
				ocImage = Gfx.loadImage("OC");
				break;
			case 3:
				if (menuBackground == null)
					menuBackground = Gfx.loadImage("ui/mb");

				if (isFirstPlay)
					menuIndex = 0;
				else if (hasSaveRecord)
					menuIndex = 1;
				break;
			case 5:
				clearEffects();
				pauseKeyEnabled = true;
				skillKeyEnabled = true;
				frameDelayMs = 60;
				break;
			case 7:
				helpIndex = 0;
				listTopIndex = 0;
				scrollThumbY = 0;
				creditsLines = splitText(helpTexts[0], 11);
				creditsLineCount = creditsLines.length;
				break;
			case 8:
				listTopIndex = 0;
				scrollThumbY = 0;
				creditsLines = splitText("\u8fdc\u5c71\u6e38\u620f\u7248\u6743\u6240\u6709\uff0c\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\u3002\n\u8fdc\u5c71\u6e38\u620f\u662f\u8fdc\u5c71\u7f51\u65d7\u4e0b\u77e5\u540d\u624b\u673a\u6e38\u620f\u54c1\u724c\u3002\n\u8fdc\u5c71\u7f51(Nasdaq: EXMP) \u662f\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u5148\u950b\u95e8\u6237\u548c\u4e2d\u56fd\u9886\u5148\u76842.5G\u65e0\u7ebf\u589e\u503c\u670d\u52a1\u63d0\u4f9b\u5546\u3002\nwww.yuanshan.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n010-55501234\nservice@yuanshan.example", 11);
				creditsLineCount = creditsLines.length;
				break;
			case 9:
				pauseCursor = 0;
				break;
			case 10:
				loadUpImage = Gfx.loadImage("loadUp");
				loadDownImage = Gfx.loadImage("loadDown");
				loadingImage = Gfx.loadImage("loading");
				loadStep = 0;
				loadDone = false;
				break;
			case 11:
				creditsStarted = false;
				creditsY = screenHeight - 30;
				creditsLines = splitText("\u9f99\u6728\u5c9b\u4e3b\u5b8c\u6210\u4e86\u6bd5\u751f\u5919\u613f\uff0c\u4e86\u65e0\u9057\u61be\u7684\u7ed3\u675f\u4e86\u4fa0\u5ba2\u5c9b\u4e09\u5341\u5e74\u6765\u7ed9\u6b66\u6797\u9020\u6210\u7684\u6050\u60e7\u3002\n\u800c\u77f3\u7834\u5929\u79bb\u5f00\u5c0f\u5c9b\u540e\uff0c\u662f\u5426\u80fd\u8fdc\u79bb\u6c5f\u6e56\u7eb7\u4e89\u5462\uff1f", 12);
				creditsLineCount = creditsLines.length;
				break;
			case 13:
				if (scrollBarImage == null)
					scrollBarImage = Gfx.loadImage("ui/sb");
				break;
			case 14:
				skillIndex = 0;
				lastSkillIndex = -1;
				loadSkillDescription();
				break;
		}

		frameCounter = 0;
		clearKeyState();
		System.gc();
	}

	/**
	 * Returns to a screen without running its setup or touching prevState, reloading only the menu
	 * images freed during play.
	 */
	public final void changeState(byte newState)
	{
		state = newState;

		switch (newState)
		{
			case 3:
				if (menuBackground == null)
					menuBackground = Gfx.loadImage("ui/mb");
				break;
			case 13:
				if (scrollBarImage == null)
					scrollBarImage = Gfx.loadImage("ui/sb");
				break;
		}

		frameCounter = 0;
		clearKeyState();
		System.gc();
	}

	/**
	 * Stage load, one step per frame: release the old stage, load the portrait, build the tile map
	 * in six steps, load enemy data and images, load the boss and build the room, then restore the
	 * save. Boss type is found before loadStage, which needs it.
	 */
	private void updateLoading()
	{
		switch (loadStep)
		{
			case 0:
				loadStartTime = getCurrentTime();
				loadStep = 1;
				break;
			case 1:
				releaseGameResources();
				heroSpecialActive = false;
				bossSpecialActive = false;
				loadStep = 5;
				break;
			case 5:
			{
				eventState = 0;
				headImage = Gfx.loadImage(new StringBuffer().append("head/").append(StoryText.headIds[currentMap]).toString());

				if (isFirstPlay)
				{
					loadStoneAnimations();
					for (int i = 0; i < 10; i++)
					{
						hitEffectSpritesA[i].setSource(fireAnimation, 0);
						hitEffectSpritesB[i].setSource(explosionAnimation, 0);
					}
				}
				clearHitEffects();
				loadStep = 15;
				break;
			}
			case 15:
			case 20:
			case 25:
			case 30:
			case 35:
			case 40:
			{
				int mapIndex = currentMap;
				switch (loadStep)
				{
					case 15:
					{
						// Without a stored position the stage starts in room 0; with one, loadGame
						// has already set the room.
						if (!hasSave)
							TileMap.currentMap = 0;

						setCurrentMap(mapIndex);

						if (currentMapType == 0)
						{
							cloudImage1 = Gfx.loadImage("cloud1");
							cloudImage2 = Gfx.loadImage("cloud2");
							riverImage = Gfx.loadImage("river");
						}

						mapAnimSprite = new AnimationSprite(new StringBuffer().append("/").append(currentMapType).append(".ani").toString());
						mapAnimSprite.setAnimation(0, true);
						loadStep = 20;
						break;
					}
					case 20:
					{
						if (isChaseStage())
						{
							chaseStoneSprite = new AnimationSprite("/chaseStone.ani");
							chaseStoneSprite.setAnimation(0, true);
						}
						loadStep = 25;
						break;
					}
					case 25:
					{
						TileMap.initGroups(0, 0, screenWidth, screenHeight, mapIndex);
						TileMap.loadMaps(mapIndex);
						loadStep = 30;
						break;
					}
					case 30:
					{
						TileMap.loadImages(new StringBuffer().append("/map/").append(currentMapType).append(".mip").toString());
						TileMap.buildFlagIds();
						TileMap.buildTileIds();
						loadStep = 35;
						break;
					}
					case 35:
					{
						TileMap.loadAnimations();
						TileMap.loadFlagImages(new StringBuffer().append("/map/").append(currentMapType).append(".pkg").toString());
						TileMap.bindTileResources(mapIndex);
						loadStep = 40;
						break;
					}
					case 40:
						TileMap.loadDoorData(mapIndex);
						TileMap.buildChests(mapIndex);
						TileMap.current().computeSize();
						if (isChaseRoom())
						{
							TileMap.scrollY = TileMap.current().pixelHeight - TileMap.viewHeight;
							TileMap.centerCamera(TileMap.scrollX, TileMap.scrollY);
						}
						loadStep = 45;
						break;
				}
				break;
			}
			case 45:
				Effect.loadStageData(currentMap);
				loadStep = 55;
				break;
			case 55:
				Effect.loadStageImages(currentMap);
				loadStep = 65;
				break;
			case 65:
				if (findBossType())
					Boss.loadAnimation(bossType);
				if (currentMap == 1)
					Boss.loadAnimation((byte)2);

				if (StoryText.headIds[currentMap] == 1)
					headSprite = new AnimationSprite("/head/1.ani");
				else
					headSprite = new AnimationSprite(Boss.bossAnim);

				loadStage(TileMap.currentMap);
				loadStep = 75;
				break;
			case 75:
				restoreSession();
				for (int i = 0; i < eventCount; i++)
				{
					eventDone[i] = false;
				}
				setAllFrozen(false);
				loadStep = 85;
				break;
			case 85:
				// "载入资源时间："
				loadTimeText = new StringBuffer().append("\u8f7d\u5165\u8d44\u6e90\u65f6\u95f4\uff1a").append(getCurrentTime() - loadStartTime).toString();
				loadStep = 95;
				break;
		}
	}

	/**
	 * First-load animation steps 15 to 30; step 20 also builds the 20 by 6 particle pool, and step
	 * 30 the 10 spark sprite pairs.
	 */
	private void loadSprites()
	{
		switch (loadStep)
		{
			case 15:
				deadAnimation = Animation.load("/e/eDead.ani");
				iceAnimation = Animation.load("/e/eIce.ani");
				attack1Animation = Animation.load("/e/eAttack1.ani");
				attack2Animation = Animation.load("/e/eAttack2.ani");
				loadStep = 20;
				break;
			case 20:
				bloodAnimation = Animation.load("/e/eBlood.ani");
				ballAnimation = Animation.load("/e/ball.ani");
				auraAnimation = Animation.load("/e/eJuQi.ani");

				effectPool = new EffectSprite[20][6];
				effectActive = new boolean[20];
				effectCounts = new int[20];

				for (int i = 0; i < effectPool.length; i++)
				{
					for (int j = 0; j < effectPool[i].length; j++)
					{
						effectPool[i][j] = new EffectSprite(ballAnimation);
					}
				}

				appearAnimation = Animation.load("/e/eAppear.ani");
				walkSprite = new AnimationSprite(appearAnimation);
				loadStep = 25;
				break;
			case 25:
				phenixImage = Gfx.loadImage("e/ePhenix");
				fireAnimation = Animation.load("/e/eHuoGuang.ani");
				lightAnimation = Animation.load("/e/eGuangQuan.ani");
				explosionAnimation = Animation.load("/e/eBaoZha.ani");
				loadStep = 30;
				break;
			case 30:
				bigExplosionAnimation = Animation.load("/e/eDaBaoZha.ani");
				bigDamageAnimation = Animation.load("/e/eDaShangHai.ani");

				for (int i = 0; i < 10; i++)
				{
					hitEffectSpritesA[i] = new AnimationSprite();
					hitEffectSpritesB[i] = new AnimationSprite();
				}

				smallHitImage = Gfx.loadImage("zhanSmall");
				smallNumImage = Gfx.loadImage("zhanSmallNum");
				hurtNumberImage = Gfx.loadImage("hurtNumber");
				criticalHitImage = Gfx.loadImage("criticalHitNumber");
				loadStep = 35;
				break;
		}
	}

	/**
	 * Drops stage-only data and asks for a garbage collection before the next stage loads.
	 */
	private void releaseGameResources()
	{
		chaseStoneSprite = null;
		fallingParticles = null;
		particleData = null;
		Effect.releaseAll();
		Boss.releaseAnimation();
		TileMap.releaseAll();
		System.gc();
	}

	/**
	 * Builds the actors of a room. A boss appears only when the stage and room match a bossRooms
	 * triplet, and enemies are spawned from that room's records, alternating footOffset -2 and 0.
	 */
	private void loadStage(int mapIndex)
	{
		hasBoss = false;
		for (int i = bossRooms.length - 3; i >= 0; i -= 3)
		{
			if (currentMap == bossRooms[i] && TileMap.currentMap == bossRooms[i + 1])
			{
				hasBoss = true;
				break;
			}
		}

		if (hasBoss)
		{
			boss = new Boss(bossType);
			boss.configure();
		}
		else
		{
			boss = null;
		}
		enemyCount = Effect.spawnData[mapIndex].length;
		enemies = new Effect[enemyCount];

		for (int i = 0; i < enemyCount; i++)
		{
			enemies[i] = new Effect();
			enemies[i].footOffset = (i % 2 == 0) ? -2 : 0;
			enemies[i].spawn(Effect.spawnData[mapIndex][i]);
		}
		Character.setEnemies(enemies);
	}

	/**
	 * Enters a room of the current stage: resets events, resizes the map, rebuilds actors, resets
	 * the hero's state and sparks, pins a chase view to the bottom, and clears effects.
	 */
	private void startStageAt(int index)
	{
		eventState = 0;
		TileMap.currentMap = index;
		TileMap.current().computeSize();

		loadStage(index);

		player.state = 0;
		player.updateAnimation();
		clearHitEffects();

		if (isChaseRoom())
		{
			TileMap.scrollY = TileMap.current().pixelHeight - TileMap.viewHeight;
			TileMap.centerCamera(player.x, TileMap.scrollY);
		}

		clearEffects();
		pauseKeyEnabled = true;
		skillKeyEnabled = true;
	}

	/**
	 * Loads the stage map images, nine bright and nine dim stage icons, and the marker, background
	 * and cursor sprites on the UI animation.
	 */
	private void loadHudImages()
	{
		scrollBarImage = Gfx.loadImage("ui/sb");
		nameFrameImage = Gfx.loadImage("ui/n");

		swordIcons = new Image[9];
		for (int i = 0; i < swordIcons.length; i++)
		{
			swordIcons[i] = Gfx.loadImage(new StringBuffer().append("ui/").append(i).toString());
		}

		swordIconsDim = new Image[9];
		for (int i = 0; i < swordIconsDim.length; i++)
		{
			swordIconsDim[i] = Gfx.loadImage(new StringBuffer().append("ui/h").append(i).toString());
		}

		newestStageMarker = new AnimationSprite(uiAnimation);
		newestStageMarker.setAnimation(19, true);

		backgroundSprite = new AnimationSprite(uiAnimation);
		backgroundSprite.setAnimation(20, true);

		stageCursorSprite = new AnimationSprite(uiAnimation);
		stageCursorSprite.setAnimation(21, true);
	}

	private void drawSwordSlots(Graphics g)
	{
		for (int i = 0; i < stageNames.length; i++)
		{
			if (i <= maxStageReached)
				Gfx.drawImage(g, swordIcons[i], stagePositions[i][0], stagePositions[i][1], 3);
			else
				Gfx.drawImage(g, swordIconsDim[i], stagePositions[i][0], stagePositions[i][1], 3);
		}
	}

	/**
	 * Thumb height is proportional with a minimum of 3 and moves by whole steps from the previous
	 * top line. With a 180-pixel track, 13 visible and 20 total lines the thumb is 117 high, and
	 * moving from 0 to 1 gives a step of (180 - 117 - 0) / 7 = 9. Nothing is drawn when all lines
	 * fit.
	 */
	private void drawScrollBar(Graphics g, int x, int y, int height, int topIndex, int totalCount, int visibleCount)
	{
		int thumbHeight = height * visibleCount / totalCount;
		if (thumbHeight < 3)
		{
			thumbHeight = 3;
		}

		int scrollRange = totalCount - visibleCount;
		if (scrollRange <= 0)
		{
			return;
		}

		if (topIndex - lastTopIndex > 0)
		{
			if (topIndex == scrollRange)
			{
				scrollThumbY = height - thumbHeight;
			}
			else
			{
				int step = (height - thumbHeight - scrollThumbY) / (scrollRange - lastTopIndex);
				scrollThumbY += step * (topIndex - lastTopIndex);
				if ((height - thumbHeight + scrollThumbY) % (scrollRange - topIndex) != 0)
				{
					scrollThumbY++;
				}
			}
		}

		if (topIndex - lastTopIndex < 0)
		{
			if (topIndex == 0)
			{
				scrollThumbY = 0;
			}
			else
			{
				int step = scrollThumbY / lastTopIndex;
				scrollThumbY -= step * (lastTopIndex - topIndex);
				if (scrollThumbY % topIndex != 0)
				{
					scrollThumbY--;
				}
			}
		}

		g.setColor(0xFFCC99);
		g.fillRect(x, y, 3, height);
		g.setColor(0x8C6033);
		g.fillRect(x - 1, y + scrollThumbY, 5, thumbHeight);

		lastTopIndex = topIndex;
	}

	/**
	 * Draws one dialog frame and returns true when confirm passes the last entry. The portrait and
	 * name box sit left when eventFlag differs from whether the speaker is nonzero. Text is
	 * wrapped at 17 characters and typed one character per frame, up to three lines per page.
	 */
	private boolean drawDialog(Graphics g, int startX, int startY, String[] lines, byte[] speakers, int textX, int textY)
	{
		byte speaker = speakers[dialogIndex];
		boolean drawLeft = eventFlag ^ speaker != 0;

		if (drawLeft)
			Gfx.drawImage(g, speaker == 0 ? defaultHeadImage : headImage, 0, textY - 7, 36);
		else
			Gfx.drawImage(g, speaker == 0 ? defaultHeadImage : headImage, screenWidth, textY - 7, 40, 2);

		int boxY = textY - 18;
		if (drawLeft)
		{
			drawFrameBox(g, 12, boxY, 75, 17);
			Gfx.setColor(g, 0xFFFFFF);
			Gfx.drawString(g, 12, StoryText.speakerNames[speaker], 50, boxY + 1, 17);
		}
		else
		{
			drawFrameBox(g, 140, boxY, 75, 17);
			Gfx.setColor(g, 0xFFFFFF);
			Gfx.drawString(g, 12, StoryText.speakerNames[speaker], 178, boxY + 1, 17);
		}

		if (lastDialogIndex != dialogIndex)
		{
			textLines = splitText(lines[dialogIndex], 17);
			textCharIndex = 0;
			textLineIndex = 0;
		}
		lastDialogIndex = dialogIndex;

		int lineCount = textLines.length;
		int lineLength = textLines[textLineIndex].length();

		// Up to three lines per page; the current line is typed out one character at a time.
		for (int line = textLineIndex / 3 * 3; line <= textLineIndex; line++)
		{
			Gfx.setColor(g, 0xFFFFFF);

			if (line >= textLineIndex && !textLineLocked && textCharIndex != lineLength - 1)
			{
				for (int j = 0; j <= textCharIndex; j++)
				{
					if (j == textCharIndex)
					{
						Gfx.setColor(g, 0x666666);
					}
					Gfx.drawString(g, 12, String.valueOf(textLines[line].charAt(j)), textX, textY + 14 * (line % 3), 20);
					textX += FontUtil.charWidth(textLines[line].charAt(j), 12);
				}
			}
			else
			{
				Gfx.drawString(g, 12, textLines[line], textX, textY + 14 * (line % 3), 20);
			}
		}

		// A finished line moves to the next one, except on the third line of a page, where
		// lineLength - 1 marks the page as complete until confirm.
		if (++textCharIndex >= lineLength)
		{
			textCharIndex = 0;
			if (textLineIndex % 3 == 2)
			{
				textCharIndex = lineLength - 1;
			}
			else
			{
				textLineIndex++;
			}

			if (textLineIndex >= lineCount)
			{
				textLineIndex = lineCount - 1;
				textCharIndex = lineLength - 1;
			}
		}

		if (isConfirmDown())
		{
			// While a page is still typing, confirm shows it in full; once it is complete, confirm
			// goes to the next page, then to the next entry, and after the last entry resets
			// dialogIndex to 0 and returns true.
			if (!textLineLocked
				&& (textLineIndex != lineCount - 1 || textLineIndex == lineCount - 1 && textCharIndex != lineLength - 1)
				&& (textLineIndex % 3 != 2 || textLineIndex % 3 == 2 && textCharIndex != lineLength - 1))
			{
				while (textLineIndex % 3 != 2 && textLineIndex < lineCount)
				{
					textLineIndex++;
				}
				if (textLineIndex >= lineCount)
				{
					textLineIndex = lineCount - 1;
				}
				textLineLocked = true;
			}
			else
			{
				textLineLocked = false;
				if (++textLineIndex >= lineCount)
				{
					textLineIndex = lineCount - 1;
					if (++dialogIndex >= lines.length)
					{
						dialogIndex = 0;
						return true;
					}
				}
			}
			textCharIndex = 0;
		}
		else if (!isKeyPressed(2048) && isKeyDown(131072))
		{
			setState((byte)9);
		}
		return false;
	}

	/**
	 * Wraps text at lineWidthChars times 12 pixels using FontUtil widths. A newline ends the line,
	 * and a newline at the start of a line is skipped. A character that does not fit starts the
	 * next line, unless it is followed by '^' or is closing punctuation, which stays on the line.
	 * The buffer holds length / width + 10 lines.
	 */
	private static final String[] splitText(String text, int lineWidthChars)
	{
		String currentLine = "";
		int maxPixels = lineWidthChars * 12;
		int totalLines = 0;
		int currentPixels = 0;
		int charWidth;
		int textLength = text.length();
		String[] lines = new String[textLength / lineWidthChars + 10];

		for (int i = 0; i < textLength; )
		{
			char currentChar = text.charAt(i);
			charWidth = FontUtil.charWidth(currentChar, 12);

			if (currentChar == '\n')
			{
				if (currentPixels == 0)
				{
					i++;
					continue;
				}
				currentPixels = 0;
				i++;
			}
			else if (currentPixels + charWidth <= maxPixels)
			{
				currentLine = new StringBuffer().append(currentLine).append(currentChar).toString();
				currentPixels += charWidth;
				i++;
				continue;
			}
			else
			{
				currentPixels = 0;
				// '^' keeps the preceding character on this line; closing punctuation is kept too.
				if (i + 1 < textLength && text.charAt(i + 1) == '^')
				{
					currentLine = new StringBuffer().append(currentLine).append(currentChar).toString();
					i += 2;
				}
				else if (currentChar == '\uff0c' || currentChar == '\uff01' || currentChar == '\u3002'
					|| currentChar == '\u2026' || currentChar == '\uff0f' || currentChar == '\uff1f'
					|| currentChar == '\u3001' || currentChar == '\uff1b' || currentChar == '\uff1a'
					|| currentChar == '\uff08' || currentChar == '\uff09' || currentChar == '\u3000'
					|| currentChar == '\u201c' || currentChar == '\u201d')
				{
					currentLine = new StringBuffer().append(currentLine).append(currentChar).toString();
					i++;
				}
			}

			lines[totalLines] = currentLine;
			totalLines++;
			currentLine = "";
		}

		if (!currentLine.equals(""))
		{
			lines[totalLines] = currentLine;
			totalLines++;
		}

		String[] result = new String[totalLines];
		for (int i = 0; i < totalLines; i++)
		{
			result[i] = lines[i];
		}
		return result;
	}

	/**
	 * During the intro only the hero is reset. Otherwise the record is reloaded, the hero restarts
	 * and the stored room, or room 0, is built again with its chests refreshed and the boss reset.
	 */
	private void restoreSession()
	{
		if (isFirstPlay)
		{
			player.startGame();
			return;
		}

		loadGame();
		if (!hasSave)
		{
			TileMap.currentMap = 0;
		}
		clearHitEffects();
		player.startGame();
		startStageAt(TileMap.currentMap);
		TileMap.refreshChests(currentMap);
		if (hasBoss)
		{
			boss.configure();
		}
	}

	/**
	 * Writes one record: three flags, the position and room when isManual, maxStageReached, gold,
	 * five pairs of skill level and pieces, the two bar levels, then chest flags from last to
	 * first. Without a position that is 20 bytes plus one per chest. loadGame must read the same
	 * order.
	 */
	private void saveGame(boolean isManual)
	{
		try
		{
			// The check opens and closes the same store; MicroEmulator keeps no open count, so it runs first.
			checkSaveExists();
			RecordStore store = RecordStore.openRecordStore("swordman", true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);

			out.writeBoolean(isFirstPlay);
			out.writeBoolean(endingUnlocked);
			// Any save that is not manual clears the stored position, so the next load starts from
			// the stage map.
			hasSave = isManual;
			out.writeBoolean(isManual);

			if (hasSave)
			{
				out.writeShort(player.x);
				out.writeShort(player.y);
				out.writeByte(currentMap);
				out.writeByte(TileMap.currentMap);
			}

			out.writeByte(maxStageReached);
			out.writeInt(player.gold);

			for (int i = 0; i < 5; i++)
			{
				out.writeByte(player.upgradeIndex[i]);
				out.writeByte(player.upgradeLevels[i]);
			}

			out.writeByte(player.hpLevel);
			out.writeByte(player.staminaLevel);

			for (int i = TileMap.chestOpened.length - 1; i >= 0; i--)
			{
				out.writeBoolean(TileMap.chestOpened[i]);
			}

			byte[] data = bytes.toByteArray();

			// An existing record is overwritten as record 1; otherwise a new record is added.
			if (hasSaveRecord)
				store.setRecord(1, data, 0, data.length);
			else
				store.addRecord(data, 0, data.length);

			out.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the record in the same order saveGame writes it. With no record it returns and leaves
	 * all values as they are; the hero must already exist.
	 */
	private void loadGame()
	{
		try
		{
			checkSaveExists();
			RecordStore store = RecordStore.openRecordStore("swordman", true);

			if (!hasSaveRecord)
			{
				store.closeRecordStore();
				return;
			}

			byte[] data = store.getRecord(1);
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);

			isFirstPlay = in.readBoolean();
			endingUnlocked = in.readBoolean();
			hasSave = in.readBoolean();

			if (hasSave)
			{
				savedX = in.readShort();
				savedY = in.readShort();
				currentMap = in.readByte();
				TileMap.currentMap = in.readByte();
			}

			maxStageReached = in.readByte();
			player.gold = in.readInt();

			for (int i = 0; i < 5; i++)
			{
				player.upgradeIndex[i] = in.readByte();
				player.upgradeLevels[i] = in.readByte();
			}

			player.hpLevel = in.readByte();
			player.staminaLevel = in.readByte();

			for (int i = TileMap.chestOpened.length - 1; i >= 0; i--)
			{
				TileMap.chestOpened[i] = in.readBoolean();
			}

			in.close();
			bytes.close();
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Opening with create set to true makes an empty store on first use; any record count above 0
	 * counts as a record.
	 */
	private void checkSaveExists()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore("swordman", true);
			hasSaveRecord = store.getNumRecords() != 0;
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Sets progress back to a new game (health level 9, stamina 8, the first two skill items at 3
	 * pieces) and writes it without a position.
	 */
	private void resetGameData()
	{
		hasSaveRecord = false;
		hasSave = false;
		isFirstPlay = true;
		endingUnlocked = false;
		maxStageReached = 0;
		player.gold = 0;

		for (int i = 0; i < 5; i++)
		{
			player.upgradeIndex[i] = 0;
			if (i < 2)
			{
				player.upgradeLevels[i] = 3;
			}
			else
			{
				player.upgradeLevels[i] = 0;
			}
		}

		player.hpLevel = 9;
		player.staminaLevel = 8;
		for (int i = TileMap.chestOpened.length - 1; i >= 0; i--)
		{
			TileMap.chestOpened[i] = false;
		}

		saveGame(false);
	}

	/**
	 * Digit keys 0 to 9 set bits 0 to 9, '*' and '#' bits 0x400 and 0x800, key codes -6 and -7
	 * bits 0x20000 and 0x40000. Game actions add UP 0x1000, DOWN 0x2000, LEFT 0x4000, RIGHT 0x8000
	 * and FIRE 0x10000. Only bits that were clear become presses: with 0x20 held, pressing 1 adds
	 * 0x02.
	 */
	protected final void keyPressed(int keyCode)
	{
		if (keyCode == -10)
		{
			return;
		}

		int prevKeys = keysCurrent;
		switch (keyCode)
		{
			case -7:
				keysCurrent |= 0x40000;
				break;
			case -6:
				keysCurrent |= 0x20000;
				break;
			case 35:
				keysCurrent |= 0x800;
				break;
			case 42:
				keysCurrent |= 0x400;
				break;
			case 48:
				keysCurrent |= 1;
				break;
			case 49:
				keysCurrent |= 2;
				break;
			case 50:
				keysCurrent |= 4;
				break;
			case 51:
				keysCurrent |= 8;
				break;
			case 52:
				keysCurrent |= 0x10;
				break;
			case 53:
				keysCurrent |= 0x20;
				break;
			case 54:
				keysCurrent |= 0x40;
				break;
			case 55:
				keysCurrent |= 0x80;
				break;
			case 56:
				keysCurrent |= 0x100;
				break;
			case 57:
				keysCurrent |= 0x200;
				break;
		}

		// Key codes -6 and -7 skip game-action mapping so they never also count as an arrow or
		// FIRE.
		if (keyCode != -6 && keyCode != -7)
		{
			switch (getGameAction(keyCode))
			{
				case 1:
					keysCurrent |= 0x1000;
					break;
				case 2:
					keysCurrent |= 0x4000;
					break;
				case 5:
					keysCurrent |= 0x8000;
					break;
				case 6:
					keysCurrent |= 0x2000;
					break;
				case 8:
					keysCurrent |= 0x10000;
					break;
			}
		}

		keysNewDown |= (keysCurrent ^ prevKeys) & ~prevKeys;
	}

	/**
	 * Clears the same bits as keyPressed sets; only bits that were set are recorded as releases.
	 */
	protected final void keyReleased(int keyCode)
	{
		if (keyCode == -10)
		{
			return;
		}

		int prevKeys = keysCurrent;
		switch (keyCode)
		{
			case -7:
				keysCurrent &= ~0x40000;
				break;
			case -6:
				keysCurrent &= ~0x20000;
				break;
			case 35:
				keysCurrent &= ~0x800;
				break;
			case 42:
				keysCurrent &= ~0x400;
				break;
			case 48:
				keysCurrent &= ~1;
				break;
			case 49:
				keysCurrent &= ~2;
				break;
			case 50:
				keysCurrent &= ~4;
				break;
			case 51:
				keysCurrent &= ~8;
				break;
			case 52:
				keysCurrent &= ~0x10;
				break;
			case 53:
				keysCurrent &= ~0x20;
				break;
			case 54:
				keysCurrent &= ~0x40;
				break;
			case 55:
				keysCurrent &= ~0x80;
				break;
			case 56:
				keysCurrent &= ~0x100;
				break;
			case 57:
				keysCurrent &= ~0x200;
				break;
		}

		if (keyCode != -6 && keyCode != -7)
		{
			switch (getGameAction(keyCode))
			{
				case 1:
					keysCurrent &= ~0x1000;
					break;
				case 2:
					keysCurrent &= ~0x4000;
					break;
				case 5:
					keysCurrent &= ~0x8000;
					break;
				case 6:
					keysCurrent &= ~0x2000;
					break;
				case 8:
					keysCurrent &= ~0x10000;
					break;
			}
		}

		keysNewUp |= (keysCurrent ^ prevKeys) & prevKeys;
	}

	/**
	 * True only in the frame the key went down, from the bits latched in paint.
	 */
	public static final boolean isKeyDown(int key)
	{
		return (keysDown & key) != 0;
	}

	/**
	 * True in every frame the key is held.
	 */
	public static final boolean isKeyPressed(int key)
	{
		return (keysPressed & key) != 0;
	}

	/**
	 * Drops every key state, including held keys, so a key must be released and pressed again to
	 * count.
	 */
	public static final void clearKeyState()
	{
		keysDown = 0;
		keysPressed = 0;
		keysNewDown = 0;
		keysCurrent = 0;
		keysNewUp = 0;
	}

	/**
	 * True for any new press or any key still held.
	 */
	private static boolean hasKeyInput()
	{
		return keysNewDown != 0 || keysCurrent != 0;
	}

	/**
	 * FIRE or digit 5 confirms.
	 */
	public static final boolean isConfirmDown()
	{
		return isKeyDown(65536) || isKeyDown(32);
	}

	public static final boolean isConfirmPressed()
	{
		return isKeyPressed(65536) || isKeyPressed(32);
	}

	/**
	 * True when neither FIRE nor digit 5 is held this frame.
	 */
	public static final boolean isFireReleased()
	{
		return !isConfirmPressed();
	}

	/**
	 * Standard RC4 key schedule; adding signed bytes and masking with 0xFF still gives the sum mod
	 * 256.
	 */
	private void initRc4State(byte[] key)
	{
		for (int i = 0; i < 256; i++)
		{
			rc4State[i] = (byte)i;
		}

		int j = 0;
		for (int k = 0; k < 256; k++)
		{
			j = j + rc4State[k] + key[k % key.length] & 0xFF;
			byte temp = rc4State[k];
			rc4State[k] = rc4State[j];
			rc4State[j] = temp;
		}

		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Walks the bytes from last to first, multiplying by 147 and XORing each signed byte; for one
	 * byte 0x31 it gives 147 * 147 ^ 49 = 21609 ^ 49 = 21592.
	 */
	private static final int hashString(String str)
	{
		byte[] bytes = str.getBytes();
		int h = 147;
		try
		{
			int i = bytes.length;
			while (i > 0)
			{
				i--;
				h = h * 147 ^ bytes[i];
			}
			return h;
		}
		catch (Exception e)
		{
			return h;
		}
	}

	/**
	 * Reports 0 until the startup path has finished.
	 */
	public static long getCurrentTime()
	{
		if (startupPhase >= 1)
		{
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * With a class it loads the name as given; without one it makes the name absolute before
	 * loading through this class. Returns null until startup has finished.
	 */
	public static InputStream openResourceStream(Class source, String name)
	{
		if (startupPhase >= 1)
		{
			if (source != null)
			{
				return source.getResourceAsStream(name);
			}
			if (!name.startsWith("/"))
			{
				name = new StringBuffer().append("/").append(name).toString();
			}
			return GameCanvas.class.getResourceAsStream(name);
		}
		return null;
	}

	/**
	 * Subtracts 1 from each character and XORs it with its index: a code unit 0x63 at index 2
	 * becomes 0x62 ^ 2 = 0x60.
	 */
	private String decodeText(String encoded)
	{
		char[] chars = new char[encoded.length()];
		encoded.getChars(0, encoded.length(), chars, 0);
		int xorValue = 0;

		for (int i = 0; i < chars.length; i++)
		{
			chars[i] = (char)(chars[i] - 1 ^ xorValue++);
		}

		return new String(chars);
	}

	/**
	 * Keeps i and j in fields, so several calls continue one key stream.
	 */
	private void rc4Process(byte[] input, int inputOffset, byte[] output, int outputOffset, int length)
	{
		int i = rc4I;
		int j = rc4J;

		for (int k = 0; k < length; k++)
		{
			i = i + 1 & 0xFF;
			j = j + rc4State[i] & 0xFF;

			byte temp = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = temp;

			output[outputOffset + k] = (byte)(input[inputOffset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xFF]);
		}

		rc4I = i;
		rc4J = j;
	}

	/**
	 * Sets the SHA-1 start values, zeroes the counts and allocates the block buffers that
	 * sha1Finish later drops.
	 */
	private final void sha1Finish_reset()
	{
		sha1H0 = 0x67452301;
		sha1H1 = 0xEFCDAB89;
		sha1H2 = 0x98BADCFE;
		sha1H3 = 0x10325476;
		sha1H4 = 0;
		sha1Length = 0L;
		sha1BufferLength = 0;
		sha1H4 = 0xC3D2E1F0;
		sha1Buffer = new byte[64];
		sha1Words = new int[80];
	}

	/**
	 * Big-endian: the high byte goes first.
	 */
	private static void writeInt32(byte[] buffer, int offset, int value)
	{
		buffer[offset] = (byte)(value >>> 24);
		buffer[offset + 1] = (byte)(value >>> 16);
		buffer[offset + 2] = (byte)(value >>> 8);
		buffer[offset + 3] = (byte)value;
	}

	/**
	 * One SHA-1 compression of 64 bytes: 16 big-endian words, expanded to 80, then four rounds of
	 * 20; the subtracted constants equal the standard round constants mod 2^32. Adds 512 to the
	 * bit count.
	 */
	private void sha1Block(byte[] block, int offset)
	{
		int[] w = sha1Words;

		for (int i = 0; i < 16; i++)
		{
			w[i] = block[offset] << 24
				| (block[offset + 1] & 0xFF) << 16
				| (block[offset + 2] & 0xFF) << 8
				| block[offset + 3] & 0xFF;
			offset += 4;
		}

		for (int i = 16; i < 80; i++)
		{
			int value = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = value << 1 | value >>> 31;
		}

		int a = sha1H0;
		int b = sha1H1;
		int c = sha1H2;
		int d = sha1H3;
		int e = sha1H4;

		int i;
		int temp;

		for (i = 0; i < 20; i++)
		{
			temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 0x5A827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; i < 40; i++)
		{
			temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; i < 60; i++)
		{
			temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 0x70E44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		for (; i < 80; i++)
		{
			temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 0x359D3E2A;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}

		sha1H0 += a;
		sha1H1 += b;
		sha1H2 += c;
		sha1H3 += d;
		sha1H4 += e;
		sha1Length += 512L;
	}

	/**
	 * Pads with 0x80, zeros and the bit length in the last 8 bytes. If 0x80 lands past byte 56 an
	 * extra block is needed: 1791 bytes leave 63 buffered, so 0x80 fills byte 63 and two blocks
	 * follow. A second call only writes the same digest again.
	 */
	private final void sha1Finish(byte[] outputBuffer, int outputOffset)
	{
		byte[] buffer = sha1Buffer;
		if (buffer != null)
		{
			int index = sha1BufferLength;
			long bitLen = sha1Length + (index << 3);
			buffer[index++] = (byte)-128;

			if (index > 56)
			{
				while (index < 64)
				{
					buffer[index++] = (byte)0;
				}
				sha1Block(buffer, 0);
				index = 0;
			}

			while (index < 56)
			{
				buffer[index++] = (byte)0;
			}

			writeInt32(buffer, 56, (int)(bitLen >> 32));
			writeInt32(buffer, 60, (int)bitLen);
			sha1Block(buffer, 0);

			sha1Buffer = null;
			sha1Words = null;
		}

		writeInt32(outputBuffer, outputOffset, sha1H0);
		writeInt32(outputBuffer, outputOffset + 4, sha1H1);
		writeInt32(outputBuffer, outputOffset + 8, sha1H2);
		writeInt32(outputBuffer, outputOffset + 12, sha1H3);
		writeInt32(outputBuffer, outputOffset + 16, sha1H4);
	}

	/**
	 * Finishes the hash into a new 20-byte array.
	 */
	private final byte[] sha1Digest()
	{
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Fills a partial buffer first, then hashes whole blocks straight from the input and keeps the
	 * rest. For 7 then 16 bytes nothing is hashed until sha1Finish, which pads at byte 23.
	 */
	private final void sha1Update(byte[] input, int offset, int length)
	{
		if (sha1BufferLength > 0)
		{
			int spaceLeft = 64 - sha1BufferLength;
			if (length >= spaceLeft)
			{
				System.arraycopy(input, offset, sha1Buffer, sha1BufferLength, spaceLeft);
				sha1Block(sha1Buffer, 0);
				sha1BufferLength = 0;
				offset += spaceLeft;
				length -= spaceLeft;
			}
		}

		for (; length >= 64; length -= 64)
		{
			sha1Block(input, offset);
			offset += 64;
		}

		System.arraycopy(input, offset, sha1Buffer, sha1BufferLength, length);
		sha1BufferLength += length;
	}

	/**
	 * Returns the current displayable only after startup; before that, or when none is set, null.
	 */
	public static Displayable getCurrentDisplayable()
	{
		return Display.getDisplay(midlet).getCurrent() == null
			? null
			: (startupPhase < 1 ? null : Display.getDisplay(midlet).getCurrent());
	}

	/**
	 * Moves startupPhase from 0 to 1, which switches paint, run and the resource helpers to the
	 * game path.
	 */
	private void markStarted()
	{
		startupPhase++;
	}

	/**
	 * Big-endian, the reverse of writeInt32.
	 */
	private static int readInt32(byte[] data, int offset)
	{
		return (data[offset] & 0xFF) << 24
			| (data[offset + 1] & 0xFF) << 16
			| (data[offset + 2] & 0xFF) << 8
			| data[offset + 3] & 0xFF;
	}

	/**
	 * Checks the marker and a minimum of 36 bytes, derives the RC4 key from SHA-1 of bytes 1 to 7
	 * plus the key, and decrypts from byte 8. The last 20 decrypted bytes must equal SHA-1 of the
	 * first 8 input bytes and the rest; then an inner length and a -1 field must follow. For 1811
	 * bytes, 1803 are decrypted, the digest sits at 1783 and 1775 bytes of content start at 8.
	 */
	private byte[] decryptPayload(byte[] key, byte[] input)
	{
		int length = input.length;
		if (length < 36 || input[0] != payloadMarker)
		{
			throw new IllegalArgumentException();
		}

		sha1Finish_reset();
		sha1Update(input, 1, 7);
		sha1Update(key, 0, key.length);
		initRc4State(sha1Digest());

		byte[] decrypted = new byte[length - 8];
		rc4Process(input, 8, decrypted, 0, length - 8);

		sha1Finish_reset();
		sha1Update(input, 0, 8);
		sha1Update(decrypted, 0, length - 28);
		byte[] digest = sha1Digest();

		for (int i = 0; i < 20; i++)
		{
			if (digest[i] != decrypted[length - 28 + i])
			{
				throw new IllegalArgumentException();
			}
		}

		int outputLength = readInt32(decrypted, 0);
		int checksum = readInt32(decrypted, 4);
		byte[] output = new byte[outputLength];

		if (checksum == -1)
		{
			System.arraycopy(decrypted, 8, output, 0, length - 36);
			return output;
		}

		throw new IllegalArgumentException();
	}

	/**
	 * Builds a 16-byte key from two decodeText results of 8 bytes each and decrypts the payload
	 * with it; any failure returns null.
	 */
	private byte[] loadPayloadKey()
	{
		try
		{
			byte[] keyBuffer = new byte[16];
			System.arraycopy(decodeText("b31f6h61").getBytes(), 0, keyBuffer, 0, 8);
			System.arraycopy(decodeText("796734a6").getBytes(), 0, keyBuffer, 8, 8);
			return decryptPayload(keyBuffer, payload);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Decrypts the payload, turns its first 80 bytes into 20 decimal strings of 4-byte big-endian
	 * numbers, and builds the startup image from the bytes after them. Any failure ends the
	 * MIDlet.
	 */
	private void loadResources()
	{
		try
		{
			payload = loadPayloadKey();

			int offset = 0;
			for (int i = 0; i < decodedStrings.length; i++)
			{
				decodedStrings[i] = new StringBuffer().append("")
					.append((payload[offset] & 0xFF) << 24
						| (payload[offset + 1] & 0xFF) << 16
						| (payload[offset + 2] & 0xFF) << 8
						| payload[offset + 3] & 0xFF).toString();
				offset += 4;
			}

			startupImage = Image.createImage(payload, 80, payload.length - 80);
			payload = null;

			if (startupImage == null)
			{
				midlet.notifyDestroyed();
			}
		}
		catch (Exception e)
		{
			payload = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws text in white over four black copies shifted one pixel up, left, right and down, which
	 * outlines it.
	 */
	private static final void DrawEffect(Graphics g, String text, int x, int y)
	{
		g.setColor(0);
		g.drawString(text, x, y - 1, 20);
		g.drawString(text, x - 1, y, 20);
		g.drawString(text, x + 1, y, 20);
		g.drawString(text, x, y + 1, 20);

		g.setColor(0xFFFFFF);
		g.drawString(text, x, y, 20);
	}

	/**
	 * Hands control to GameMidlet once the startup display has run.
	 */
	public void destroyMidlet() throws Exception
	{
		((GameMidlet)midlet).initMidlet();
		((GameMidlet)midlet).restoreScreen();
	}

	private void tick()
	{
	}

	/**
	 * Startup canvas: 64 ms per frame and a 2048 ms limit give 32 shown frames. The payload is
	 * decrypted before this canvas is made current, so the image is ready for the first paint.
	 */
	public GameCanvas(MIDlet midlet)
	{
		frameIntervalMs = 64;
		loopLimit = 2048L;
		loopElapsed = 0L;
		GameCanvas.midlet = midlet;
		loadResources();
		((Canvas)this).setFullScreenMode(true);
		Display.getDisplay(GameCanvas.midlet).setCurrent(this);
	}

	/**
	 * Starts a new thread on this canvas each time it is called.
	 */
	public void startThread()
	{
		new Thread(this).start();
	}

	/**
	 * Compares guard9 with the hash of decodedStrings[9] minus loopElapsed, so the result depends
	 * on loopElapsed, which is 2048 once the startup loop has run its 32 frames.
	 */
	public static boolean isHashMismatchA()
	{
		return guard9 != hashString(decodedStrings[9]) - loopElapsed;
	}

	public static boolean isHashMismatchB()
	{
		return guard9 != hashString(decodedStrings[9]) - loopElapsed;
	}

	public static boolean isHashMismatchC()
	{
		return guard3 != hashString(decodedStrings[3]) - loopElapsed;
	}
}

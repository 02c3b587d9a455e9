/*
 * Drives the game's opening screens: a timed splash animation with title music, a logo screen that
 * asks whether to play with sound, and a two-step exit prompt. Each draw method renders one frame
 * per call with the canvas Graphics. It loads its images on first use, reads keys from GameCanvas
 * and moves the canvas to another state through setState or changeState. Splash timing uses one
 * slot of the timers array, tested against GameCanvas.getCurrentTime by checkTimer and restarted
 * by resetTimer after each step. getInstance hands out one shared instance, while the music
 * player, sound choice and logo counter are static.
 */
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashScreen {
    /**
     * Index of the only slot in timers, used by every step of drawSplash.
     */
    private static final byte TITLE_TIMER = 0;

    /**
     * Frames of the splash: index 0 is the full-screen background and indexes 1 to 4 are drawn
     * centred over it.
     */
    private Image[] splashImages = new Image[5];
    private byte stepFlag = 0;
    private Image exitImage1;
    private Image exitImage2;
    private Image logoImage;
    /**
     * Current step of drawSplash, from 0 to 9, advanced by one each time that step's interval runs
     * out.
     */
    private int animStep = 0;
    private static Player music;
    /**
     * Start time of each timer slot. It starts at 0, so the first check in step 0 passes once
     * getCurrentTime reaches 3000.
     */
    private long[] timers = new long[1];
    /**
     * Frames counted by drawLogo. It is static, so the count carries over between instances.
     */
    private static byte logoTicks = 0;
    /**
     * Set by the player's choice on the logo screen; when false, drawSplash skips the music.
     */
    private static boolean soundEnabled = true;
    private static SplashScreen instance = null;

    public final void drawSplash(Graphics g) {
        // Any slot still null, including one whose load failed, is tried again on the next call.
        for (int i = 0; i < 5; i++) {
            if (splashImages[i] == null) {
                splashImages[i] = loadImage("/G/splashImage" + i + ".png");
            }
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        switch (animStep) {

            case 0: {
                    if (soundEnabled) {
                        if (music == null) {
                            music = loadMusic("/G/sound1.mid");
                        }
                        try {
                            // The state check keeps a player that is already running from being
                            // restarted on every frame.
                            if (music != null && music.getState() != Player.STARTED) {
                                music.setLoopCount(1);
                                music.start();
                            }
                        } catch (MediaException ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Step 0 shows only the white screen while the music plays, for 3000 ms of
                    // timer time.
                    if (checkTimer(3000, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 1;
                        // Returning right after the step changes means the new step is first drawn
                        // on the next call.
                        return;
                    }
                }
                break;
            case 1: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (checkTimer(1000, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 2;
                        return;
                    }
                }
                break;
            case 2: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    // Centres the overlay one pixel left of and six pixels above the screen
                    // centre; on a 240 by 320 screen the anchor is (119, 154).
                    g.drawImage(splashImages[1], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    if (checkTimer(80, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 3;
                        return;
                    }
                }
                break;
            // Steps 2 to 7 each last 80 ms and show overlays 1, 2, 3, 1, 2, 3, so the three frames
            // cycle twice.
            case 3: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(splashImages[2], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    if (checkTimer(80, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 4;
                        return;
                    }
                }
                break;
            case 4: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(splashImages[3], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    if (checkTimer(80, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 5;
                        return;
                    }
                }
                break;
            case 5: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(splashImages[1], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    if (checkTimer(80, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 6;
                        return;
                    }
                }
                break;
            case 6: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(splashImages[2], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    if (checkTimer(80, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 7;
                        return;
                    }
                }
                break;
            case 7: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(splashImages[3], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    if (checkTimer(80, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 8;
                        return;
                    }
                }
                break;
            // The last overlay is held for 2000 ms before the handoff in step 9.
            case 8: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(splashImages[4], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    g.setClip(0, 0, GameCanvas.screenWidth,
                            GameCanvas.screenHeight);
                    if (checkTimer(2000, TITLE_TIMER)) {
                        resetTimer(TITLE_TIMER);
                        animStep = 9;
                        return;
                    }
                }
                break;
            case 9: {
                    g.drawImage(splashImages[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(splashImages[4], (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - 6, Graphics.VCENTER | Graphics.HCENTER);
                    g.setClip(0, 0, GameCanvas.screenWidth,
                            GameCanvas.screenHeight);

                    // Hands the canvas to state 10. The music is closed, the images, logo and music
                    // references are then dropped, and keys are cleared so a press made during the
                    // splash does not carry into the next state.
                    GameCanvas.currentCanvas.loadStarted = true;
                    GameCanvas.currentCanvas.setState((byte) 10);

                    // release unused objects
                    splashImages = null;
                    logoImage = null;
                    if (music != null) {
                        music.close();
                    }
                    music = null;

                    // clear key state
                    GameCanvas.clearKeyState();
                }
                break;
        }
    }

    /**
     * Returns null when the resource can't be read, after printing the stack trace.
     */
    private static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Passes once timers[nTimer] + time is no longer greater than the current time. With a start
     * of 1000 and time 80, it fails at 1079 and passes at 1080. It zeroes the slot on success, so
     * callers follow it with resetTimer to start the next interval from now.
     */
    private boolean checkTimer(int time, byte nTimer) {
        if ((timers[nTimer] + time) > GameCanvas.getCurrentTime()) {
            return false;
        }
        this.timers[nTimer] = 0;
        return true;
    }

    private final void resetTimer(byte nTimer) {
        timers[nTimer] = GameCanvas.getCurrentTime();
    }

    /**
     * Until the counter reaches 20, the lower area of the logo is covered in black and no key is
     * read. From then on the counter is pinned at 30, so each later call increments it to 31 and
     * sets it back, and the keys stay live.
     */
    public final void drawLogo(Graphics g) {
        if (logoImage == null) {
            logoImage = loadImage("/G/mainlogo.png");
        }


        logoTicks++;
        g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        if (logoTicks < 20) {
            g.fillRect(0, 240, 240, 320);
        } else {
            logoTicks = 30;

            // Key 262144 or the confirm key picks sound on, key 131072 picks sound off. Either
            // choice sets both flags, moves the canvas to state 50 and clears the keys.
            if (GameCanvas.isKeyDown(262144) || GameCanvas.isConfirmDown()) {
                soundEnabled = true;
                SoundPlayer.muted = false;
                GameCanvas.currentCanvas.setState((byte) 50);
                GameCanvas.clearKeyState();
            }

            if (GameCanvas.isKeyDown(131072)) {
                soundEnabled = false;
                SoundPlayer.muted = true;
                GameCanvas.currentCanvas.setState((byte) 50);
                GameCanvas.clearKeyState();
            }
        }

        if (logoTicks > 100) {
            logoTicks = 0;
        }

    }

    /**
     * Created lazily on first call, then the same instance is returned each time.
     */
    public static SplashScreen getInstance() {
        if (instance == null) {
            instance = new SplashScreen();
        }
        return instance;
    }

    /**
     * Loads both exit images, so drawExitConfirm, which only draws exitImage2, needs this method
     * to have run at least once before. Key 131072 goes back through changeState to state 3, and
     * key 262144 moves on to state 53.
     */
    public final void drawExitPrompt(Graphics g) {
        if (exitImage1 == null) {
            exitImage1 = loadImage("/G/exit1.png");
            exitImage2 = loadImage("/G/exit2.png");
        }
        g.drawImage(exitImage1, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (GameCanvas.isKeyDown(131072)) {
            GameCanvas.currentCanvas.changeState((byte) 3);
            GameCanvas.clearKeyState();
        } else if (GameCanvas.isKeyDown(262144)) {
            GameCanvas.currentCanvas.setState((byte) 53);
            GameCanvas.clearKeyState();
            return;
        }
    }

    /**
     * Key 131072 opens the website and then goes to state 4. Key 262144 goes to state 4 without
     * opening it.
     */
    public final void drawExitConfirm(Graphics g) {
        g.drawImage(exitImage2, 0, 0, Graphics.TOP | Graphics.LEFT);

        if (GameCanvas.isKeyDown(131072)) {
            openWebsite();
            GameCanvas.currentCanvas.setState((byte) 4);
            GameCanvas.clearKeyState();
        } else if (GameCanvas.isKeyDown(262144)) {
            GameCanvas.currentCanvas.setState((byte) 4);
            GameCanvas.clearKeyState();
        }
    }

	/**
	 * Asks the platform through the registered MIDlet to open the link, so GameMidlet.midlet must
	 * be set first. A ConnectionNotFoundException is caught and nothing else is done.
	 */
	static void openWebsite()
	{
		try
		{
			GameMidlet.midlet.platformRequest("http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel");
		} catch (ConnectionNotFoundException ex)
		{
		}
	}

    private static Player loadMusic(String fullFilename) {
        Player player = null;
        try {
            // Loaded through the game's class, so the path must be absolute within the jar. If
            // createPlayer throws, null is returned; if realize or prefetch throws, the unprepared
            // player is returned.
            player = Manager.createPlayer(GameCanvas.class.getResourceAsStream(fullFilename),
                    "audio/midi");
            player.realize();
            player.prefetch();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return player;
    }
}

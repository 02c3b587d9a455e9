import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameMidlet extends MIDlet {

    public static int startCount = 0;
    public static GameMidlet midlet;

    protected final void startApp() {
        // Only the first start creates the canvas; later calls come after pauseApp and reuse
        // GameCanvas.currentCanvas.
        if (startCount == 0) {
            // start game canvas thread
            new GameCanvas(this).startThread(); // only call once ...
            startCount++;
        } else // currentCanvas already initialize at first time
        {
            showMainScreen();
        }
    }

    protected final void pauseApp() {
        // Pairs with startGameThread in showMainScreen, which restarts the thread on resume.
        GameCanvas.currentCanvas.stopGameThread();
    }

    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        notifyDestroyed();
    }

    /**
     * regist midlet static var - &gt; enable open web , set display
     * current-restore screen feature ...
     */
    public void registerMidlet() {
        midlet = this;
    }

    /**
     * when the app is resumed, restore game ...
     */
    public void showMainScreen() {
        if (GameCanvas.currentCanvas == null) {
            GameCanvas.currentCanvas = new GameCanvas(); // re-init new instance of GameCanvans
        }
        GameCanvas.currentCanvas.startGameThread();
        // Uses the static midlet rather than this, so registerMidlet must have run before a
        // resume.
        Display.getDisplay(GameMidlet.midlet).setCurrent(GameCanvas.currentCanvas);
    }

    public void initMidlet() {
        registerMidlet();
    }

    /**
     * restore game screen
     */
    public void restoreScreen() {
        showMainScreen();
    }
}

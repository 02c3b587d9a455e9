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
            new GameCanvas(this).startThread();
            startCount++;
        } else {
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
     * Keeps this MIDlet in the static midlet, which opening the website and showMainScreen use.
     */
    public void registerMidlet() {
        midlet = this;
    }

    /**
     * On resume: makes a new canvas if there is none, restarts the game thread and shows it.
     */
    public void showMainScreen() {
        if (GameCanvas.currentCanvas == null) {
            GameCanvas.currentCanvas = new GameCanvas();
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

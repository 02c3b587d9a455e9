/*
 * Starts the real MIDlet without /_bb and checks that the start is refused. The emulator must
 * report the failure through its message listener, and the startup phase and both static
 * references must stay unset.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class RefusedStartTest {
    /**
     * Collects every emulator message as "title: text" lines, so a failed assert prints all of
     * them.
     */
    private static final StringBuffer messages = new StringBuffer();

    /** The real start without /_bb: the check destroys the MIDlet and the emulator says so. */
    @Test
    public void startWithoutPayloadIsRefused() throws Exception {
        // Registered before startDevice, so the message raised during the start is captured.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.append(title).append(": ").append(text).append('\n');
            }
        });
        GameHarness.startDevice("GameMidlet");
        assertTrue(messages.toString(), messages.indexOf("Unable to start MIDlet") >= 0);
        assertEquals(0, ((Integer) GameHarness.getStatic(GameCanvas.class, "startupPhase")).intValue());
        assertNull(GameCanvas.currentCanvas);
        assertNull(GameMidlet.midlet);
    }
}

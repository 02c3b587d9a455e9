/*
 * Steps a new game through startup with frames and key presses, checking the state code after each
 * input.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void logoSplashLoadingThenMainMenu() throws Exception {
        GameCanvas c = newGame();
        assertEquals(51, state(c));
        frames(c, 20);
        press(c, -7);                       // right soft: sound on
        assertEquals(50, state(c));
        // Polls at most 400 frames, 10 ms apart, so a state stuck at 50 ends the loop and fails
        // the next assertion.
        for (int i = 0; i < 400 && state(c) == 50; i++) { frames(c, 1); Thread.sleep(10); }
        assertEquals(10, state(c));
        for (int i = 0; i < 200; i++) frames(c, 1);
        press(c, -5);                       // confirm
        frames(c, 3);
        assertEquals(3, state(c));
    }
}

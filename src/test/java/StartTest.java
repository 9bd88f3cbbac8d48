/*
 * Starts the emulated client and checks that it opens on the login form: its screen state, base
 * screen and string 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheLoginForm() throws Exception {
        Emulator.start();
        assertEquals(47, MainScreen.getState());
        assertSame(CwMidlet.authScreen, GameEngine.baseScreen);
        assertEquals("Log in", CwMidlet.getString(7));
    }
}

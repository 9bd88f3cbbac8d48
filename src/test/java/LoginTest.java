/*
 * Checks login against the server. A wrong password keeps the form (state 47), shows the server's
 * message and leaves no session id; the right one reaches the map with the session and the game
 * state filled in.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    @Test
    public void a_wrongPasswordBringsBackTheLoginFormWithTheServersMessage() throws Exception {
        Emulator.start();
        Emulator.logIn("player", "wrong1");
        Emulator.await(() -> GameEngine.getPopup() != null && Emulator.shownText().contains(CwMidlet.getString(64).split(" ")[0]));
        assertEquals(47, MainScreen.getState());
        assertEquals(null, CwMidlet.sessionId);
    }

    @Test
    public void b_loginReachesTheMap() throws Exception {
        Emulator.start();
        // a_ ends with its message popup still open, so FIRE closes it before the form is filled
        // again.
        Emulator.key(Emulator.FIRE);
        Emulator.logIn("player", "secret1");
        Emulator.await(() -> MainScreen.getState() == 2);
        assertTrue(CwMidlet.sessionId.startsWith("S"));
        assertEquals(2, CwMidlet.gameState.owned.length);
        assertEquals(20, CwMidlet.gameState.homeX);
    }
}

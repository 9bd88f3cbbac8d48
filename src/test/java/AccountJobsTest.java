/*
 * Drives the MIDlet in an emulator through account flows: registering, logging in, changing the
 * password, restarting and exiting. Each test presses keys and then waits on the popup text or on
 * MainScreen state, where 47 is the login form and 2 follows a successful login. The two helpers
 * wait for a popup's string id and fill a form field by field. The account persists from one test
 * to the next, so the tests only pass in their fixed order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/**
 * Names sort a, b, c, d, da, e, f, g. Later tests log in with word34, which only d sets, and b and
 * d type just the last field of forms that a and c filled.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AccountJobsTest {
    /**
     * Only the start of the text is compared, so whatever follows the string id's text does not
     * matter.
     */
    private static void awaitShown(int id) throws Exception {
        Emulator.await(() -> GameEngine.getPopup() != null && Emulator.shownText().startsWith(CwMidlet.getString(id)));
    }

    /**
     * Each text goes into the focused field, and DOWN moves focus to the next one; FIRE submits
     * after the last.
     */
    private static void fillForm(String... texts) throws Exception {
        for (String text : texts) {
            Emulator.type(text);
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void a_registerRefusesAnEmailWithoutAt() throws Exception {
        Emulator.start();
        for (int i = 0; i < 3; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        fillForm("newbie", "pass12", "pass12");
        // The email has no '@', so popup 333 shows and the state stays 47.
        fillForm("newbie.example.org");
        awaitShown(333);
        assertEquals(47, MainScreen.getState());
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void b_registerLogsTheNewPlayerIn() throws Exception {
        Emulator.start();
        Emulator.key(Emulator.UP);
        // Only the email is typed again; the name and passwords are kept from a.
        fillForm("newbie@example.org");
        Emulator.await(() -> MainScreen.getState() == 2);
        assertEquals("newbie", CwMidlet.loginName);
        assertTrue(CwMidlet.sessionId.startsWith("S"));
    }

    @Test
    public void c_changePasswordChecksTheRepeat() throws Exception {
        Emulator.start();
        Emulator.settle();
        Emulator.key('*');
        Emulator.choose(143);
        Emulator.await(() -> MainScreen.getState() == 47);
        // The repeat word35 differs from word34, so popup 172 shows and nothing changes until d
        // retypes the repeat.
        fillForm("newbie", "pass12", "word34", "word35");
        awaitShown(172);
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void d_changePassword() throws Exception {
        Emulator.start();
        Emulator.key(Emulator.UP);
        fillForm("word34");
        awaitShown(223);
        assertEquals(2, MainScreen.getState());
    }

    @Test
    public void da_refusedPasswordChangeThenLoggingInAgainReachesTheMap() throws Exception {
        Emulator.start();
        Emulator.settle();
        Emulator.key('*');
        Emulator.choose(143);
        Emulator.await(() -> MainScreen.getState() == 47);
        // wrong0 is not the current password, so popup 64 shows and the login below still uses
        // word34.
        fillForm("newbie", "wrong0", "word56", "word56");
        awaitShown(64);
        Emulator.key(Emulator.FIRE);
        Emulator.logIn("newbie", "word34");
        Emulator.await(() -> MainScreen.getState() == 2);
    }

    @Test
    public void e_restartBringsBackTheLoginForm() throws Exception {
        Emulator.start();
        Emulator.settle();
        Emulator.key('*');
        Emulator.choose(138);
        Emulator.await(() -> MainScreen.getState() == 47);
        // The restart drops the session but keeps the saved login name.
        assertEquals(null, CwMidlet.sessionId);
        assertEquals("newbie", CwMidlet.authScreen.getSetting("control.login"));
    }

    @Test
    public void f_forgottenPasswordTellsHowToGetItBack() throws Exception {
        Emulator.start();
        for (int i = 0; i < 4; i++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        awaitShown(9);
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void g_exitThenTheNextStartFillsInTheSavedLogin() throws Exception {
        Emulator.start();
        // The worker is kept so its running field can still be polled after the MIDlet is gone.
        NetworkThread worker = CwMidlet.pollWorker;
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        // the form's Exit tells the platform first and runs destroyApp after it: wait for its last step as well
        Emulator.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof CwMidlet)
                && !(Boolean) Emulator.field(NetworkThread.class, worker, "running"));
        // a new start has nothing in memory: the login has to come from the StateStore
        CwMidlet.loginName = null;
        CwMidlet.loginPassword = null;
        ((org.microemu.app.Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emulator.await(() -> MIDletBridge.getCurrentMIDlet() instanceof CwMidlet && MainScreen.getState() == 47);
        assertEquals("newbie", CwMidlet.authScreen.getSetting("control.login"));
        Emulator.logIn("newbie", "word34");
        Emulator.await(() -> MainScreen.getState() == 2);
    }
}

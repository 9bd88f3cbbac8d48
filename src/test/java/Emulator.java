import java.net.ServerSocket;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Test harness: starts the stand-in game server and CwMidlet headless in MicroEmulator once per JVM, and
 * presses keys through the emulator's display, as a player would.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static boolean started;

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server.GameServer.start(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "CwMidlet"});
        await(() -> MainScreen.getState() == 47);
    }

    public static void key(int code) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(150);
        display.keyReleased(code);
        Thread.sleep(150);
    }

    /** Chooses the command with this label on the current LCDUI screen, as the soft-key menu does. */
    public static void command(String label) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) ui).getCommand();
            if (c.getLabel().equals(label)) {
                display.commandAction(c, display.getCurrent());
                Thread.sleep(150);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** FIRE on the selected input of a form, the text in the editor that opens, then its confirm command. */
    public static void type(String text) throws Exception {
        key(FIRE);
        await(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form);
        ((TextField) ((Form) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()).get(0)).setString(text);
        command(CwMidlet.getString(385));
    }

    /** The words of the message popup the player sees now (MessageDialog's laid-out lines). */
    public static String shownText() throws Exception {
        java.lang.reflect.Field f = MessageDialog.class.getDeclaredField("lines");
        f.setAccessible(true);
        StringBuilder sb = new StringBuilder();
        collect((java.util.Vector<?>) f.get(null), sb);
        return sb.toString();
    }

    private static void collect(java.util.Vector<?> v, StringBuilder sb) {
        for (Object o : v) {
            if (o instanceof String) sb.append(o).append(' ');
            else if (o instanceof java.util.Vector) collect((java.util.Vector<?>) o, sb);
        }
    }

    /** Logs in from the login form: the login, the password, then the log-in link, by keys. */
    public static void logIn(String login, String password) throws Exception {
        type(login);
        key(DOWN);
        type(password);
        key(DOWN);
        key(FIRE);
    }

    public static void await(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }

    /** Holds a touch at (x, y), which the game reads as a held key, until the condition holds; then lifts it. */
    public static void touch(int x, int y, Condition until) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        try {
            await(until);
        } finally {
            display.pointerReleased(x, y);
            Thread.sleep(150);
        }
    }

    /** A static field of a class of the game, private or not: what a screen holds for the player. */
    public static Object field(Class<?> c, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}

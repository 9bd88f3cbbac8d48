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

    /** versions: the stand-in's newest client version, then the oldest it serves (none when left out). */
    public static synchronized void start(int... versions) throws Exception {
        if (started) return;
        started = true;
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        server.GameServer.start(port, versions);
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
    /** Chooses the entry with this command id in the option menu being shown, by DOWN keys and FIRE. */
    public static void choose(int id) throws Exception {
        java.lang.reflect.Field menu = GameEngine.class.getDeclaredField("menu");
        java.lang.reflect.Field ids = OptionMenu.class.getDeclaredField("optionIds");
        menu.setAccessible(true);
        ids.setAccessible(true);
        await(() -> menu.get(null) instanceof OptionMenu);
        int[] shown = (int[]) ids.get(null);
        int n = 0;
        while (shown[n] != id) n++;
        for (int i = 0; i < n; i++) key(DOWN);
        key(FIRE);
    }

    /** Closes the message popups on the map (a reply's message, a one-time hint) until none is shown or queued. */
    public static void settle() throws Exception {
        await(() -> {
            if (GameEngine.getPopup() != null) key(FIRE);
            return !MapScreen.hasFlag(131072) && GameEngine.getPopup() == null;
        });
    }

    /** On the base screen's CWML page, DOWN to the first link, button or icon with this id (and tag), then FIRE. */
    public static void link(int id, String tag) throws Exception {
        await(() -> page() != null && find(page(), id, tag) >= 0);
        CwmlTextLayout page = page();
        for (int n = 0; n < 80 && (Integer) field(CwmlTextLayout.class, page, "selectedIndex") != find(page, id, tag); n++)
            key(DOWN);
        key(FIRE);
    }

    private static CwmlTextLayout page() throws Exception {
        Object screen = GameEngine.baseScreen;
        for (java.lang.reflect.Field f : screen == null ? new java.lang.reflect.Field[0] : screen.getClass().getDeclaredFields())
            if (f.getType() == CwmlTextLayout.class) {
                f.setAccessible(true);
                Object page = f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : screen);
                if (page != null) return (CwmlTextLayout) page;
            }
        return null;
    }

    private static int find(CwmlTextLayout page, int id, String tag) throws Exception {
        java.util.Vector<?> items = (java.util.Vector<?>) field(CwmlTextLayout.class, page, "items");
        for (int i = 0; i < items.size(); i++) {
            Object c = items.get(i);
            int cid = c instanceof ButtonItem ? ((ButtonItem) c).commandId
                    : c instanceof MenuItem ? ((MenuItem) c).index : c instanceof ImageSprite ? ((ImageSprite) c).imageId : -1;
            String ctag = c instanceof ButtonItem ? ((ButtonItem) c).tag : c instanceof ImageSprite ? ((ImageSprite) c).name : null;
            if (cid == id && (tag == null || tag.equals(ctag))) return i;
        }
        return -1;
    }

    /** The words of link id on the page on screen, with the parts that a wrap split off it. */
    public static String linkText(int id) throws Exception {
        await(() -> page() != null && find(page(), id, null) >= 0);
        CwmlTextLayout page = page();
        MenuItem link = (MenuItem) ((java.util.Vector<?>) field(CwmlTextLayout.class, page, "items")).get(find(page, id, null));
        StringBuilder sb = new StringBuilder(link.text);
        java.util.Vector<?> parts = (java.util.Vector<?>) field(MenuItem.class, link, "children");
        for (int i = 0; parts != null && i < parts.size(); i++) sb.append(((MenuItem) parts.get(i)).text);
        return sb.toString();
    }

    /** The CWML text of the page on screen. */
    public static String pageText() throws Exception {
        CwmlTextLayout page = page();
        return page == null ? null : (String) field(CwmlTextLayout.class, page, "text");
    }

    public static void await(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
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
        return field(c, null, name);
    }

    public static Object field(Class<?> c, Object o, String name) throws Exception {
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Fills the text fields of the LCDUI form on screen in order (null keeps a field) and chooses the command. */
    public static void fill(String command, String... texts) throws Exception {
        await(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() instanceof Form);
        Form form = (Form) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        for (int i = 0, k = 0; i < form.size() && k < texts.length; i++) {
            if (!(form.get(i) instanceof TextField)) continue;
            if (texts[k] != null) ((TextField) form.get(i)).setString(texts[k]);
            k++;
        }
        command(command);
    }

    /** Logs in as the first player of this JVM: waits for the map and closes the first hint. */
    public static void enter(String login, String password) throws Exception {
        logIn(login, password);
        await(() -> MainScreen.getState() == 2 && GameEngine.getPopup() instanceof MessageDialog
                && ((MessageDialog) GameEngine.getPopup()).type == 1);
        key(SOFT_LEFT);
        await(() -> GameEngine.getPopup() == null);
    }

    /** From the map: the map menu (left soft key), then these entries by command id. */
    public static void menu(int... ids) throws Exception {
        await(() -> MainScreen.getState() == 2 && GameEngine.getPopup() == null);
        key(SOFT_LEFT);
        for (int id : ids) choose(id);
    }

    /** Whether a popup with words is shown: the busy bar (kind 3) that a request puts up does not count. */
    public static boolean told() {
        Screen popup = GameEngine.getPopup(); // read once: the engine may close it in between
        return popup instanceof MessageDialog && ((MessageDialog) popup).type != 3;
    }

    /** Waits for a popup that shows string id. */
    public static void awaitShown(int id) throws Exception {
        await(() -> GameEngine.getPopup() != null
                && shownText().replaceAll("\\s+", " ").contains(CwMidlet.getString(id).replaceAll("\\s+", " ").trim()));
    }
}

/*
 * Drives the running client through its info pages: a battle replay list, the high score pages,
 * help topics, one-time hints on the status page, and a jump from a replay to its fight on the
 * map. Only a_ and d_ log in. The other tests press keys from whatever screen the previous test
 * left, so the methods run in name order and each one leaves the client on the map (state 2).
 * page() flattens the text view into one string so that waits can match on visible words.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InfoJobsTest {
    /** The words of the page CwmlTextView shows (high scores, help). */
    private static String page() {
        StringBuilder sb = new StringBuilder();
        // lines is read without a null check, so a wait that may run before the view has content
        // tests CwmlTextView.lines != null first, as b_ does. Only String words inside Vector
        // lines are kept, each followed by a space, so "1. rival" matches across word boundaries.
        for (Object line : CwmlTextView.lines)
            if (line instanceof Vector)
                for (Object word : (Vector<?>) line) if (word instanceof String) sb.append(word).append(' ');
        return sb.toString();
    }

    private static void openStatus() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(46);
        // Opens the status page through command 46 of the left soft key menu and returns once
        // state 15 is reached. Any hint popup is left open so the caller can check it.
        Emulator.await(() -> MainScreen.getState() == 15);
    }

    @Test
    public void a_battleReplaysWithNoneShowTheMessage() throws Exception {
        Emulator.start();
        Emulator.logIn("player", "secret1");
        Emulator.await(() -> MainScreen.getState() == 2);
        Emulator.settle();
        Emulator.key('*');
        Emulator.choose(142);
        // The popup shows over the map. The test waits for text starting with string 275, then
        // asserts the state is still 2 rather than a replay list.
        Emulator.await(() -> GameEngine.getPopup() != null && Emulator.shownText().startsWith(CwMidlet.getString(275)));
        assertEquals(2, MainScreen.getState());
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void b_highScoresShowTheRangeAndPageOn() throws Exception {
        Emulator.start();
        Emulator.key('*');
        Emulator.choose(53);
        Emulator.await(() -> MainScreen.getState() == 40 && CwmlTextView.lines != null && page().contains("1. rival"));
        assertTrue(page().contains("2. player"));
        Emulator.key(Emulator.RIGHT); // from the link "Previous" to "Next"
        Emulator.key(Emulator.FIRE);
        // After FIRE on "Next", the new page has no "rival" line but still lists "2. player".
        Emulator.await(() -> !page().contains("rival"));
        assertTrue(page().contains("2. player"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.await(() -> MainScreen.getState() == 2);
    }

    @Test
    public void c_helpTopicsAreFetchedOnceThenCached() throws Exception {
        Emulator.start();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(141);
        // The help view is state 24, and it opens on topic 41.
        Emulator.await(() -> MainScreen.getState() == 24 && page().startsWith("Help 41"));
        Emulator.key(Emulator.FIRE); // the page's link to the next topic
        Emulator.await(() -> page().startsWith("Help 42"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.await(() -> MainScreen.getState() == 2);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(141);
        Emulator.await(() -> MainScreen.getState() == 24 && page().startsWith("Help 41"));
        assertEquals(4, CwmlTextView.topics.size()); // topics 41 and 42, each fetched once
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.await(() -> MainScreen.getState() == 2);
    }

    @Test
    public void d_hintsShowOnceAtTheirCountEvenAfterARestart() throws Exception {
        Emulator.start();
        // Three openings of the status page: i = 1 shows hint 490, i = 2 shows none, and i = 3
        // shows hint 491. Each hint therefore appears at its own count and is not repeated.
        for (int i = 1; i <= 3; i++) {
            openStatus();
            if (i == 2) assertNull(GameEngine.getPopup());
            else assertTrue(Emulator.shownText().startsWith(CwMidlet.getString(i == 1 ? 490 : 491)));
            Emulator.settle();
            Emulator.key(Emulator.SOFT_RIGHT);
            Emulator.await(() -> MainScreen.getState() == 2);
        }
        Emulator.key('*');
        // Command 138 leads back to the login form (state 47). After logging in as rival, a fourth
        // opening of status must show no hint, so the counts outlive the restart.
        Emulator.choose(138);
        Emulator.await(() -> MainScreen.getState() == 47);
        Emulator.logIn("rival", "rival");
        Emulator.await(() -> MainScreen.getState() == 2);
        Emulator.settle();
        openStatus();
        assertNull(GameEngine.getPopup());
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.await(() -> MainScreen.getState() == 2);
    }

    @Test
    public void e_battleReplaysShowTheFightAndJumpToIt() throws Exception {
        Emulator.start();
        Emulator.key('*');
        Emulator.choose(142);
        // The same command 142 that gave a_ only a message now opens the list (state 28) with one
        // match.
        Emulator.await(() -> MainScreen.getState() == 28 && BattleScreen.matches.length == 1);
        Emulator.key(Emulator.SOFT_LEFT);
        // Command 108 on that list returns to the map with the cursor at the fight, (22, 20).
        Emulator.choose(108);
        Emulator.await(() -> MainScreen.getState() == 2 && MapScreen.cursorX == 22 && MapScreen.cursorY == 20);
    }
}

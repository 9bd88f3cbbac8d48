/*
 * Drives the message screen (state 23) and the clan page (state 43) through the client's menus and
 * links, then checks the lists and game state the replies leave behind. Only a_ logs in, and every
 * later test picks up the screen, messages and clan membership the previous one left, so the name
 * order a_ to t_ is the script. The invitation is declined then accepted, the clan is left,
 * created, grown, shrunk and disbanded, and o_ restarts to log in as rival. channel and awaitPage
 * read the screen's private flags through field to know that a page has arrived.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 13: messages in each channel, writing, clan invitations and the clan. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessageJobsTest {
    /** Opens a message channel from the communication menu and waits for its page. */
    static void channel(int id) throws Exception {
        // Channel ids used here are 130 and 132, and entries 129, 131 and 133 of the same menu
        // lead to other pages.
        Emulator.menu(139, id);
        awaitPage();
    }

    /** Waits until the message screen has asked for its page and shows the reply. */
    static void awaitPage() throws Exception {
        // Both flags are static fields of BattleScreen, so field is passed null, and the Object it
        // returns is unboxed as Boolean. needsRefresh must be false and active true at the same
        // moment as state 23 with no popup, or the entries read next may still belong to the
        // previous page.
        Emulator.await(() -> MainScreen.getState() == 23 && GameEngine.getPopup() == null
                && !(Boolean) field(null, "needsRefresh") && (Boolean) field(null, "active"));
    }

    /**
     * Unlike answerYes, this waits until the popup is gone, so the next step sees the screen
     * beneath it.
     */
    static void closePopup() throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.await(() -> GameEngine.getPopup() == null);
    }

    /**
     * Waits for the question, then confirms it with the left soft key without waiting for the
     * outcome. Each caller then awaits the change the server reply makes.
     */
    static void answerYes() throws Exception {
        Emulator.await(Emulator::told);
        Emulator.key(Emulator.SOFT_LEFT);
    }

    /**
     * Returns to the map with the right soft key, the starting point most tests assume.
     */
    static void back() throws Exception {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.await(() -> MainScreen.getState() == 2);
    }

    @Test
    public void a_listMessages() throws Exception {
        // Only this test starts the client and logs in; the rest run on this session.
        Emulator.start();
        Emulator.enter("player", "secret1");
        channel(130);
        assertEquals(2, BattleScreen.entries.length);
        assertEquals("rival", BattleScreen.entries[1].sender);
        back();
    }

    @Test
    public void b_pageOlderAndNewer() throws Exception {
        channel(132);
        assertEquals(10, BattleScreen.entries.length);
        // Link 436 moves to a page of 2 entries headed by "News 1". Entry 437 of the chat menu
        // (link 439) then brings the 10-entry page back, ending with "News 2".
        Emulator.link(436, null);
        Emulator.await(() -> BattleScreen.entries.length == 2);
        assertEquals("News 1", BattleScreen.entries[0].text);
        Emulator.link(439, null); // the chat menu
        Emulator.choose(437);
        Emulator.await(() -> BattleScreen.entries.length == 10);
        assertEquals("News 2", BattleScreen.entries[9].text);
        back();
    }

    @Test
    public void c_deleteOne() throws Exception {
        channel(130);
        int id = BattleScreen.entries[1].id;
        // Link 54 takes the second entry's id as its argument. After the confirmation one entry
        // remains, and it carries flag 1.
        Emulator.link(54, String.valueOf(id));
        answerYes();
        Emulator.await(() -> BattleScreen.entries.length == 1);
        assertTrue(BattleScreen.entries[0].hasFlag((byte) 1));
        back();
    }

    @Test
    public void d_declineInvitation() throws Exception {
        channel(130);
        Emulator.link(388, null);
        Emulator.awaitShown(393);
        assertEquals(0, BattleScreen.entries.length);
        // Declining shows message 393, empties the list and leaves clanName empty. e_ then accepts
        // with link 387, and clanName becomes "Wolves".
        assertEquals("", CwMidlet.gameState.clanName);
        closePopup();
    }

    @Test
    public void e_acceptInvitation() throws Exception {
        channel(130);
        Emulator.link(387, null);
        Emulator.awaitShown(392);
        assertEquals("Wolves", CwMidlet.gameState.clanName);
        closePopup();
    }

    @Test
    public void f_clanMembers() throws Exception {
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43 && Emulator.pageText().contains("rival"));
        // The raw page text is checked, so the ~B and ~b markers around player are part of the
        // expected string.
        assertTrue(Emulator.pageText().contains("~Bplayer~b"));
    }

    @Test
    public void g_clanChannel() throws Exception {
        // f_ left the clan page open without going back, so this link is followed from there. It
        // opens the clan channel, whose screen title is string 426.
        Emulator.link(425, null);
        awaitPage();
        assertEquals("Welcome to channel 1", BattleScreen.entries[0].text);
        // title is an instance field, so the screen object held by CwMidlet is passed.
        assertEquals(CwMidlet.getString(426), field(CwMidlet.battleScreen, "title"));
        back();
    }

    @Test
    public void h_leaveClan() throws Exception {
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43 && Emulator.pageText().contains("rival"));
        Emulator.link(404, null);
        answerYes();
        Emulator.await(() -> MainScreen.getState() == 2);
        assertEquals("", CwMidlet.gameState.clanName);
    }

    @Test
    public void i_createClan() throws Exception {
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43);
        Emulator.type("Hawks");
        Emulator.link(398, null);
        Emulator.await(() -> MainScreen.getState() == 2);
        assertEquals("Hawks", CwMidlet.gameState.clanName);
        assertTrue(CwMidlet.gameState.clanLeader);
        // Creating "Hawks" makes the player leader and leaves gold at 5.
        assertEquals(5, CwMidlet.gameState.gold);
    }

    @Test
    public void j_invitePlayer() throws Exception {
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43 && Emulator.pageText().contains("player"));
        Emulator.link(412, null);
        Emulator.type("rival");
        Emulator.link(415, null);
        Emulator.awaitShown(397);
        closePopup();
    }

    @Test
    public void k_expelMember() throws Exception {
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43 && Emulator.pageText().contains("rival"));
        // Link 1 picks the second member, rival. Link 406 expels him, and after confirming,
        // message 428 appears; reopening the page must no longer list him.
        Emulator.link(1, null); // the second member, rival
        Emulator.link(406, null);
        answerYes();
        Emulator.awaitShown(428);
        closePopup();
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43 && Emulator.pageText().contains("player"));
        assertFalse(Emulator.pageText().contains("rival"));
        back();
    }

    @Test
    public void l_disbandClan() throws Exception {
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43 && Emulator.pageText().contains("player"));
        Emulator.link(402, null);
        answerYes();
        Emulator.await(() -> MainScreen.getState() == 2);
        assertEquals("", CwMidlet.gameState.clanName);
    }

    @Test
    public void m_deleteAll() throws Exception {
        channel(130);
        Emulator.link(212, null);
        answerYes();
        // Deleting everything returns to the map with entries null. Reopening the channel yields
        // an empty array, not null.
        Emulator.await(() -> MainScreen.getState() == 2 && BattleScreen.entries == null);
        channel(130);
        assertEquals(0, BattleScreen.entries.length);
        back();
    }

    @Test
    public void n_writingNeedsAverageLevel2() throws Exception {
        Emulator.menu(139, 129);
        Emulator.awaitShown(432);
        closePopup();
    }

    @Test
    public void o_writeToPlayer() throws Exception {
        // After the restart, writing is done as rival. The fill labelled with string 181 sets
        // recipient "player" and text "Hello", which then shows in channel 130 as "@player: Hello"
        // from rival.
        Emulator.menu(55, 138); // restart, then log in as rival, whose buildings average level 2
        Emulator.await(() -> MainScreen.getState() == 47);
        Emulator.logIn("rival", "rival");
        Emulator.menu(139, 129);
        Emulator.fill(CwMidlet.getString(181), "player", "Hello");
        channel(130);
        assertEquals("@player: Hello", BattleScreen.entries[0].text);
        assertEquals("rival", BattleScreen.entries[0].sender);
        back();
    }

    @Test
    public void p_writeToSupport() throws Exception {
        Emulator.menu(139, 131);
        Emulator.fill(CwMidlet.getString(181), "Help me");
        channel(130);
        assertEquals("Help me", BattleScreen.entries[0].text);
        back();
    }

    @Test
    public void q_writeInChannel() throws Exception {
        channel(132);
        Emulator.link(433, null);
        Emulator.fill(CwMidlet.getString(181), "Hi all");
        // There is no back here: r_ continues on this channel page.
        Emulator.await(() -> BattleScreen.entries[0].text.equals("Hi all"));
    }

    @Test
    public void r_reply() throws Exception {
        Emulator.link(52, null);
        Emulator.choose(441);
        // Replying passes null for the first field. The reply reaches channel 130 addressed to
        // herald.
        Emulator.fill(CwMidlet.getString(181), null, "Thanks");
        back();
        channel(130);
        assertEquals("@herald: Thanks", BattleScreen.entries[0].text);
        back();
    }

    @Test
    public void s_quote() throws Exception {
        channel(132);
        Emulator.link(52, null);
        Emulator.choose(440);
        // The new text is the field's current text plus "Agreed". The awaited "herald: Agreed"
        // means that text was "herald: ".
        Emulator.fill(CwMidlet.getString(181), InputForm.messageField.getString() + "Agreed");
        Emulator.await(() -> BattleScreen.entries[0].text.equals("herald: Agreed"));
        back();
    }

    @Test
    public void t_createClanNeedsFiveGems() throws Exception {
        Emulator.menu(55, 401);
        Emulator.await(() -> MainScreen.getState() == 43);
        Emulator.type("Foxes");
        Emulator.link(398, null);
        Emulator.awaitShown(164);
        // Message 164 offers gems; the right soft key declines, so no clan is made.
        Emulator.key(Emulator.SOFT_RIGHT); // no gems bought
        assertEquals("", CwMidlet.gameState.clanName);
        back();
    }

    /** A field of the message screen (null: a static one). */
    static Object field(Object o, String name) throws Exception {
        // The lookup is always on BattleScreen.class, so only that class's fields can be read.
        // setAccessible opens private ones.
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

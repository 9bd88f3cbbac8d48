/*
 * Exercises the item shop, the gem purchase and conversion pages, and the forum and update links,
 * in name order on one client. a_ starts it and logs in, later tests reuse the money, ranks and
 * gems left behind, and g_ restarts to log in as rival. The static listener collects the text of
 * every message the emulator raises, which is where the requests for the two links appear, so h_
 * and i_ wait on that buffer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 15: the card shop, buying gems by SMS, converting gems, the update and forum links; the stand-in knows a newer client. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopJobsTest {
    /** The URLs that MicroEmulator was asked to open (MIDlet.platformRequest). */
    static final StringBuffer requested = new StringBuffer();

    static {
        // Registered once when the class loads, and never cleared. Each text is appended with a
        // newline, so later contains checks also see requests made by earlier tests.
        org.microemu.app.ui.Message.addListener((level, title, text, error) -> requested.append(text).append('\n'));
    }

    /** Opens the item shop's list (map menu, command 106) and moves right to the entry with this rank id. */
    static void shop(int rankId) throws Exception {
        // The shop list is state 46. The loop that follows presses RIGHT until the current item
        // has the wanted id.
        Emulator.menu(106);
        Emulator.await(() -> MainScreen.getState() == 46);
        while (((Rank) ItemListCanvas.currentItem()).id != rankId) Emulator.key(Emulator.RIGHT);
    }

    /** In the item picker, moves right to this item and presses 3 (one more) as often as given, then confirms. */
    static void pick(int rankId, int count) throws Exception {
        // The picker is state 49.
        Emulator.await(() -> MainScreen.getState() == 49);
        while (((Rank) ItemListCanvas.currentItem()).id != rankId) Emulator.key(Emulator.RIGHT);
        // Each '3' adds one, so count 1 means a single press.
        for (int i = 0; i < count; i++) Emulator.key('3');
        Emulator.key(Emulator.FIRE);
    }

    @Test
    public void a_itemShop() throws Exception {
        // start is given the client's number, so the update link in i_ has a newer client to point
        // to.
        Emulator.start(59); // the stand-in knows of a client newer than this one (58)
        Emulator.enter("player", "secret1");
        shop(Rank.ITEM_SHOP.id);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(126);
        // Buying one of rank 2 grows rankIds to two with 2 at index 1, leaves money at 980, and
        // returns to the list with item 2 current.
        pick(2, 1);
        Emulator.await(() -> CwMidlet.gameState.rankIds.length == 2 && MainScreen.getState() == 46);
        assertEquals(2, CwMidlet.gameState.rankIds[1]);
        assertEquals(980, CwMidlet.gameState.money);
        assertEquals(2, ((Rank) ItemListCanvas.currentItem()).id);
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void b_smallChest() throws Exception {
        shop(Rank.SMALL_CHEST.id);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(126);
        // Confirmation 469 is accepted with the left soft key. The chest adds a third rank id and
        // leaves gold at 0.
        Emulator.awaitShown(469);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.await(() -> CwMidlet.gameState.rankIds.length == 3 && MainScreen.getState() == 46);
        assertEquals(0, CwMidlet.gameState.gold);
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void c_soldOutItemBuysNothing() throws Exception {
        shop(Rank.ITEM_SHOP.id);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(126);
        pick(3, 1);
        // Message 466 appears and nothing changes: three rank ids and 980 money, as b_ left them.
        Emulator.awaitShown(466);
        assertEquals(3, CwMidlet.gameState.rankIds.length);
        assertEquals(980, CwMidlet.gameState.money);
        Emulator.key(Emulator.SOFT_LEFT);
    }

    @Test
    public void d_bigChestNeedsGems() throws Exception {
        shop(Rank.BIG_CHEST.id);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(126);
        Emulator.awaitShown(469);
        Emulator.key(Emulator.SOFT_LEFT);
        // After confirmation 469, message 164 follows. Its left soft key opens the gem packs
        // (state 48, title string 486) without adding the chest.
        Emulator.awaitShown(164);
        Emulator.key(Emulator.SOFT_LEFT); // buy gems now: the gem packs
        Emulator.await(() -> MainScreen.getState() == 48);
        assertEquals(CwMidlet.getString(486), field(CwMidlet.paymentScreen, "title"));
        assertEquals(3, CwMidlet.gameState.rankIds.length);
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void e_buyGemsBySms() throws Exception {
        Emulator.menu(55, 42);
        Emulator.await(() -> MainScreen.getState() == 48);
        // Link 0 opens the first gem pack (title string 481), and link 1 pays. Messages 484 and
        // 482 follow, and gold and money stay at 0 and 980.
        Emulator.link(0, null); // the first gem pack
        Emulator.await(() -> MainScreen.getState() == 48 && CwMidlet.getString(481).equals(field(CwMidlet.paymentScreen, "title")));
        Emulator.link(1, null); // pay
        Emulator.awaitShown(484);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.awaitShown(482);
        assertEquals(0, CwMidlet.gameState.gold); // nothing is paid
        assertEquals(980, CwMidlet.gameState.money);
        Emulator.key(Emulator.SOFT_LEFT);
    }

    @Test
    public void f_convertMoreGemsThanOwned() throws Exception {
        Emulator.menu(55, 42);
        Emulator.await(() -> MainScreen.getState() == 48);
        // Link 2 opens the conversion field and link 3 submits 5 gems. Message 32 follows, then
        // the left key closes it and the right key leaves the page.
        Emulator.link(2, null);
        Emulator.type("5");
        Emulator.link(3, null);
        Emulator.awaitShown(32);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void g_convertGems() throws Exception {
        // rival holds 3 gems, so converting 2 leaves gold at 3 − 2 = 1 and money at 1200, back on
        // the map.
        Emulator.menu(55, 138); // restart, then log in as rival, who holds 3 gems
        Emulator.await(() -> MainScreen.getState() == 47);
        Emulator.logIn("rival", "rival");
        Emulator.menu(55, 42);
        Emulator.await(() -> MainScreen.getState() == 48);
        // replace drops every hyphen, so a label with its own hyphen would not match.
        assertEquals(CwMidlet.getString(477), Emulator.linkText(2).replace("-", "").trim()); // a wrap hyphenates it
        Emulator.link(2, null);
        Emulator.type("2");
        Emulator.link(3, null);
        Emulator.await(() -> CwMidlet.gameState.gold == 1);
        assertEquals(1200, CwMidlet.gameState.money);
        assertEquals(2, MainScreen.getState());
    }

    @Test
    public void h_forumLink() throws Exception {
        Emulator.menu(139, 133);
        Emulator.await(() -> requested.toString().contains("http://portal.example/forum/index.php?style=2"));
    }

    @Test
    public void i_updateLink() throws Exception {
        Emulator.menu(54);
        // The expected request is built from CwMidlet.partnerId, and the client stays on the map.
        Emulator.await(() -> requested.toString().contains("http://wap.portal.example/new/" + CwMidlet.partnerId + "/game.jad?d="));
        assertEquals(2, MainScreen.getState());
    }

    static Object field(Object o, String name) throws Exception {
        // Uses o's runtime class, so o must be non-null and declare the field itself.
        // getDeclaredField does not search superclasses.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}

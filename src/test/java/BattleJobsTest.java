/*
 * Drives the game client by emulator key presses and polls its screens and game state, one test
 * per step, in name order on one shared login. Because the client and server keep their state
 * between tests, each test starts on the screen and in the world the previous one left. The
 * helpers pair each key press with a wait on popups, list selection, lobby tier or player count,
 * so the next key goes only to a screen that has caught up. Tests a–f cover refreshing and quests,
 * g–l a created battle through its end, and m–q joining, refreshing, leaving, kicking and starting
 * alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Quests, the PvP lobby, turn battles and refreshing, played in order on one login: the quest world, then a
 * battle created in the lobby, started, waited through and left, then the rival's battle joined and left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleJobsTest {
    /**
     * Emulator.start returns at once after its first call, and the null session id check means the
     * login and the first-hint close run once per JVM; later tests reuse the client as left.
     */
    static void onMap() throws Exception {
        Emulator.start();
        if (CwMidlet.sessionId == null) {
            Emulator.logIn("player", "secret1");
            Emulator.await(() -> MainScreen.getState() == 2);
            ok(); // the first hint
        }
    }

    /** Waits for a message or question popup and answers it with FIRE (close / yes). */
    static void ok() throws Exception {
        // Type 3 is the busy bar a request puts up, so this waits past it and presses FIRE only on
        // a dialog that has words.
        Emulator.await(() -> GameEngine.getPopup() instanceof MessageDialog && ((MessageDialog) GameEngine.getPopup()).type != 3);
        Emulator.key(Emulator.FIRE);
    }

    static void await(String words) throws Exception {
        // Only waits: the words must appear in the popup's laid-out lines as Emulator.shownText
        // joins them, and callers close the popup with ok() afterwards.
        Emulator.await(() -> GameEngine.getPopup() instanceof MessageDialog && Emulator.shownText().contains(words));
    }

    /** In the list of quests or battle kinds: RIGHT to the one at this index, FIRE. */
    static void pickQuest(int index) throws Exception {
        Emulator.await(() -> GameEngine.getPopup() == CwMidlet.itemList && ItemListCanvas.currentItem() instanceof QuestInfo);
        for (int i = 0; i < index; i++) Emulator.key(Emulator.RIGHT);
        // Keys are handled asynchronously, so FIRE waits until the selection reaches the index;
        // for index 1 that is one RIGHT, then selectedIndex == 1.
        Emulator.await(() -> ItemListCanvas.selectedIndex == index);
        Emulator.key(Emulator.FIRE);
    }

    /** In the list of heroes: that many marked (FIRE, menu 90), then done (FIRE, 92). */
    static void pickHeroes(int heroes) throws Exception {
        // FIRE does not move the cursor, so each pass opens the menu on the hero under it. With
        // heroes 0 only FIRE and 92 run, which c_ uses to confirm with no hero marked.
        Emulator.await(() -> GameEngine.getPopup() == CwMidlet.itemList && ItemListCanvas.currentItem() instanceof ExtendedRecord);
        for (int i = 0; i < heroes; i++) {
            Emulator.key(Emulator.FIRE);
            Emulator.choose(90);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.choose(92);
    }

    /** Main menu (right soft key), PvP battles (147): the announcements, tier 4. */
    static void openBattles() throws Exception {
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(147);
        // The announcements are loaded once the tier is 4 and entries is non-null; link() then
        // searches that page.
        Emulator.await(() -> CwMidlet.battleScreen.getTier() == 4 && BattleScreen.entries != null);
    }

    static void awaitLobby(int players) throws Exception {
        // A null popup means no busy bar or message is in front of the lobby; the player count
        // guards against a lobby read before a join or kick is reflected.
        Emulator.await(() -> MainScreen.getState() == 23 && CwMidlet.battleScreen.getTier() == 5 && GameEngine.getPopup() == null
                && BattleScreen.entries != null && players(BattleScreen.entries) == players);
    }

    static int players(ChatMessage[] entries) {
        int n = 0;
        // Entries of kind 5 are counted as lobby players; p_ expects 2 and then 1 after the kick.
        for (ChatMessage m : entries) if (m.kind == 5) n++;
        return n;
    }

    @Test
    public void a_refreshAsksThenReloadsTheGameState() throws Exception {
        onMap();
        // The reference is kept so the wait below notices when the reload replaces the owned
        // array; a change made inside the same array would not be seen.
        ExtendedRecord[] before = CwMidlet.gameState.owned;
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(50);
        await(CwMidlet.getString(189));
        ok();
        Emulator.await(() -> CwMidlet.gameState.owned != before && GameEngine.getPopup() == null);
        assertEquals(2, CwMidlet.gameState.owned.length);
        assertEquals(2, MainScreen.getState());
    }

    @Test
    public void b_refusedQuestShowsTheMessageAndRefreshesByItself() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(51);
        // Quest index 1 is the one the server refuses; it still needs a hero marked to reach the
        // request.
        pickQuest(1); // the tower, marked done
        pickHeroes(1);
        await(CwMidlet.getString(60)); // the server refused
        // Captured only after the refusal message is up, so the new array awaited below comes from
        // the refresh that follows closing the message.
        ExtendedRecord[] before = CwMidlet.gameState.owned;
        ok();
        Emulator.await(() -> CwMidlet.gameState.owned != before && GameEngine.getPopup() == null); // "s" sent on its own
        assertEquals(1, CwMidlet.gameState.worldKind);
        assertEquals(2, MainScreen.getState());
    }

    @Test
    public void c_questAtHomeWithNoHeroChosenSaysSo() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(51);
        pickQuest(0);
        pickHeroes(0);
        // With no hero marked the client shows string 335 and stays in world kind 1.
        await(CwMidlet.getString(335));
        ok();
        assertEquals(1, CwMidlet.gameState.worldKind);
    }

    @Test
    public void d_questAtHomeEntersTheQuestWorld() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(51);
        pickQuest(0);
        pickHeroes(1);
        // World kind 2 is the quest world; menu kind 2 is checked next.
        Emulator.await(() -> CwMidlet.gameState.worldKind == 2 && MainScreen.getState() == 2);
        assertEquals(2, MainScreen.getMenuKind());
        assertEquals("Caves", CwMidlet.gameState.notice.label);
        ok(); // the hint on entering
    }

    @Test
    public void e_leaveTheQuestWorld() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_LEFT);
        // Command 88 runs in the quest world that d_ entered; string 338 is its confirmation.
        Emulator.choose(88);
        await(CwMidlet.getString(338));
        ok();
        Emulator.await(() -> CwMidlet.gameState.worldKind == 1 && MainScreen.getMenuKind() == 1);
        // Leaving puts the cursor back on the home cell.
        assertEquals(CwMidlet.gameState.homeX, MapScreen.cursorX);
    }

    @Test
    public void f_questsAtATownListed() throws Exception {
        onMap();
        // stepX is private, so it is read by reflection; 0 means the map has finished stepping
        // between cells.
        java.lang.reflect.Field step = MapScreen.class.getDeclaredField("stepX");
        step.setAccessible(true);
        // Moves vertically until y is 22, then horizontally until x is 24; each key waits for the
        // cursor to change and the step to end so the next key is not sent mid-step.
        while (MapScreen.cursorX != 24 || MapScreen.cursorY != 22) { // down, then right to the town
            int x = MapScreen.cursorX, y = MapScreen.cursorY;
            Emulator.key(y < 22 ? Emulator.DOWN : y > 22 ? Emulator.UP : x < 24 ? Emulator.RIGHT : Emulator.LEFT);
            Emulator.await(() -> (MapScreen.cursorX != x || MapScreen.cursorY != y) && step.getByte(null) == 0);
        }
        // Key '0' on the town cell opens state 16.
        Emulator.key('0');
        Emulator.await(() -> MainScreen.getState() == 16);
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(149);
        // State 41 is the town's quest list; its first entry is the quest d_ entered.
        Emulator.await(() -> MainScreen.getState() == 41 && ItemListCanvas.currentItem() instanceof QuestInfo);
        assertEquals("Caves", ((QuestInfo) ItemListCanvas.currentItem()).name);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.await(() -> MainScreen.getState() == 2);
    }

    @Test
    public void g_lobbyCreateOpensTheLobbyAsOwner() throws Exception {
        onMap();
        openBattles();
        // Link 150 on the announcements creates a battle, then asks for a quest and heroes like
        // the quest menu.
        Emulator.link(150, null);
        pickQuest(0);
        pickHeroes(1);
        awaitLobby(2); // the rival joins at once
        // The creator of the battle is its owner; m_ checks the opposite for a joiner.
        assertTrue(CwMidlet.battleScreen.isOwner);
    }

    @Test
    public void h_lobbyStartEntersTheBattle() throws Exception {
        onMap();
        // The client is still in the lobby from g_; link 452 starts the battle.
        Emulator.link(452, null);
        Emulator.await(() -> CwMidlet.gameState.worldKind == 3 && MainScreen.getState() == 2);
        assertTrue(CwMidlet.gameState.timerEnabled && CwMidlet.gameState.active);
        // Menu kind 3 is the battle's map menu, after 1 at home and 2 in the quest world.
        assertEquals(3, MainScreen.getMenuKind());
    }

    @Test
    public void i_endTurnWaitsForTheRival() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.choose(89);
        // After ending the turn the player is no longer active, but the turn timer keeps running
        // while the rival plays.
        Emulator.await(() -> !CwMidlet.gameState.active && GameEngine.getPopup() == null);
        assertTrue(CwMidlet.gameState.timerEnabled);
        assertEquals(3, CwMidlet.gameState.worldKind);
    }

    @Test
    public void j_waitingCountsDownAndPollsTheRivalsTurn() throws Exception {
        onMap();
        // The counter is read first, so the wait sees it go down by at least one tick.
        int left = CwMidlet.gameState.turnSecondsLeft;
        Emulator.await(() -> CwMidlet.gameState.turnSecondsLeft < left); // the 1-second timer
        // The explicit 30000 ms is needed because Emulator.await's default limit is 15000 ms.
        Emulator.await(() -> CwMidlet.gameState.active, 30000); // the 20-second spvp poll
        assertEquals(23, MapScreen.cursorX); // the view followed the rival's move, replayed from the log
        assertEquals(0, CwMidlet.gameState.playerMode); // after which the battle is over
    }

    @Test
    public void k_endTurnAfterTheBattleAsksToReload() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_LEFT);
        // The battle ended during j_, so this end-turn is the one refused.
        Emulator.choose(89); // the server answers 2: there is no turn left to end
        await(CwMidlet.getString(63));
        ok();
        await(CwMidlet.getString(344)); // the "s" reply: the battle is over
    }

    @Test
    public void l_leaveAfterTheBattle() throws Exception {
        onMap();
        // The battle's closing message is already up on entering; closing it returns home.
        assertTrue(Emulator.shownText().startsWith("Arena"));
        ok();
        Emulator.await(() -> CwMidlet.gameState.worldKind == 1 && MainScreen.getMenuKind() == 1 && MainScreen.getState() == 2);
        assertEquals(CwMidlet.gameState.homeX, MapScreen.cursorX);
        // Once home the turn timer is off again.
        assertFalse(CwMidlet.gameState.timerEnabled);
    }

    @Test
    public void m_lobbyJoinFromTheAnnouncement() throws Exception {
        onMap();
        openBattles();
        // Link 453 joins the rival's announced battle; joining picks only heroes, so there is no
        // pickQuest.
        Emulator.link(453, null);
        pickHeroes(1);
        awaitLobby(2);
        assertFalse(CwMidlet.battleScreen.isOwner);
    }

    @Test
    public void n_lobbyRefresh() throws Exception {
        onMap();
        // Kept so the wait below sees a fresh entries array from the refresh, not the one already
        // showing two players.
        ChatMessage[] before = BattleScreen.entries;
        Emulator.link(451, "-1"); // for a player who does not own the battle
        Emulator.await(() -> BattleScreen.entries != before);
        awaitLobby(2);
    }

    @Test
    public void o_lobbyLeave() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_RIGHT);
        // SOFT_RIGHT leaves the lobby back to the home map.
        Emulator.await(() -> MainScreen.getState() == 2 && GameEngine.getPopup() == null);
        assertEquals(1, CwMidlet.gameState.worldKind);
    }

    @Test
    public void p_lobbyKick() throws Exception {
        onMap();
        openBattles();
        Emulator.link(150, null);
        pickQuest(0);
        pickHeroes(1);
        awaitLobby(2);
        // Tag "2" picks the kick button of the rival's row.
        Emulator.link(451, "2"); // the rival's
        awaitLobby(1);
        // Entry 0 is not the player row here; the remaining player's row is at index 1.
        assertEquals("player", BattleScreen.entries[1].sender);
    }

    @Test
    public void q_lobbyStartAloneListsTheLobbyAgain() throws Exception {
        onMap();
        // Kept so the lobby reload that starting alone triggers is seen as a new array.
        ChatMessage[] before = BattleScreen.entries;
        Emulator.link(452, null);
        Emulator.await(() -> BattleScreen.entries != before);
        awaitLobby(1);
        // Starting with one player does not enter the battle world.
        assertEquals(1, CwMidlet.gameState.worldKind);
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.await(() -> MainScreen.getState() == 2);
    }
}

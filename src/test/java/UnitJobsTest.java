/*
 * Drives the emulated client through the keeper's hero, item, insurance, building and portal
 * commands, then checks the game state each one leaves. Every test calls loggedIn, which logs in
 * only once, so all tests share one session and world. Later tests rely on what earlier ones left,
 * such as the five heroes hired into the castle. Keys go through press, which waits in settle
 * until no request, busy dialog, hint or animation remains. choose finds a menu entry by its
 * command id through reflection, and pick steps a list to a given object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 11, played as "keeper" (whose first hero, level 10 with skill 4 at 5, may summon): summon ("re"),
 * hire ("h"), teleport to the portal ("tu"), items ("acard", the item list), insure / cancel / the insured
 * list / revive / dismiss ("sh", "uh", "rs", "d"), building upgrades ("b", "cb"), the portal ("dp", "bp", go
 * to it). Keeper's portal starts on its castle cell, where the heroes it hires stand. The tests run in name
 * order on one world.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class UnitJobsTest {
    /**
     * hero(2) starts one cell east of the castle at (21,20); after the summon it stands on
     * (20,20), the selected hero's cell, and the summon's action points are gone.
     */
    @Test
    public void a_summonBringsAHeroToTheSelectedHerosCell() throws Exception {
        loggedIn();
        ExtendedRecord summoned = hero(2);
        int ap = CwMidlet.gameState.actionPoints;
        press('#');
        press(Emulator.SOFT_LEFT);
        choose(97);
        pick(summoned);
        press(Emulator.FIRE);
        assertEquals(20, summoned.mapX);
        assertEquals(20, summoned.mapY);
        assertEquals(ap - CwMidlet.summonCost, CwMidlet.gameState.actionPoints);
    }

    /**
     * Relies on a: hero(2) already shares the selected hero's cell, so the client refuses and
     * shows string 286.
     */
    @Test
    public void b_summonOfAHeroOnTheSameCellIsRefused() throws Exception {
        loggedIn();
        press('#');
        press(Emulator.SOFT_LEFT);
        choose(97);
        pick(hero(2));
        press(Emulator.FIRE);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(286)));
    }

    /**
     * The card is the account's only one, so the client's list of unused cards ends empty;
     * hero(2)'s first rank is card 1 and hero(1) still has none.
     */
    @Test
    public void c_useItemAppliesACardToTheChosenHeroOnly() throws Exception {
        loggedIn();
        myHeroes();
        pick(hero(2));
        press(Emulator.FIRE);
        choose(124);
        press(Emulator.FIRE);
        assertEquals(0, CwMidlet.gameState.rankIds.length);
        assertEquals(1, hero(2).ranks[0].x);
        assertEquals(0, hero(1).ranks.length);
    }

    /**
     * The hired hero appears on the castle cell (20,20), and the money falls by exactly that
     * type's listed price.
     */
    @Test
    public void d_hireAddsTheChosenHeroInTheCastle() throws Exception {
        loggedIn();
        int gold = CwMidlet.gameState.money;
        hire(11);
        ExtendedRecord hired = hero(11);
        assertEquals(20, hired.mapX);
        assertEquals(20, hired.mapY);
        assertEquals(gold - CwMidlet.heroTypes[11].price, CwMidlet.gameState.money);
    }

    /**
     * After d the keeper owns three heroes, all on the castle cell; two type-0 hires make five, so
     * the third is refused with string 274 and the count stays five.
     */
    @Test
    public void e_hireIsRefusedWithFiveHeroesInTheCastle() throws Exception {
        loggedIn();
        hire(0);
        hire(0);
        assertEquals(5, CwMidlet.gameState.owned.length);
        hire(0);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(274)));
        assertEquals(5, CwMidlet.gameState.owned.length);
    }

    /**
     * The keeper's portal stands on the castle cell, where e left five heroes, so teleporting
     * there is refused with string 28.
     */
    @Test
    public void f_teleportIsRefusedWithFiveHeroesOnThePortal() throws Exception {
        loggedIn();
        statusMenu();
        choose(361);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(28)));
    }

    /**
     * hero(11) is the hero hired in d; entry 124, which applied a card in c, shows string 71 for
     * it instead.
     */
    @Test
    public void g_itemsCantBeUsedByAType11Hero() throws Exception {
        loggedIn();
        myHeroes();
        pick(hero(11));
        press(Emulator.FIRE);
        choose(124);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(71)));
    }

    /**
     * Card 1, applied in c, must still head hero(2)'s item list (state 46) after d and e added
     * heroes.
     */
    @Test
    public void h_itemsListsTheHerosCardsAfterOtherHeroesJoined() throws Exception {
        loggedIn();
        myHeroes();
        pick(hero(2));
        press(Emulator.FIRE);
        choose(128);
        assertEquals(46, MainScreen.getState());
        assertEquals(1, ((Rank) ItemListCanvas.currentItem()).id);
    }

    /**
     * hero(1) never received a card, so entry 128 shows string 470 rather than an empty list.
     */
    @Test
    public void i_itemsOfAHeroWithoutAnyShowAMessage() throws Exception {
        loggedIn();
        myHeroes();
        pick(hero(1));
        press(Emulator.FIRE);
        choose(128);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(470)));
    }

    /**
     * The expected price is scaleWithBonus of the type-1 price and 10, so the selected hero must
     * be the type-1 hero.
     */
    @Test
    public void j_insureMarksTheHeroAndTakesItsPrice() throws Exception {
        loggedIn();
        int gold = CwMidlet.gameState.money;
        press('#');
        press(Emulator.SOFT_LEFT);
        choose(103);
        press(Emulator.FIRE);
        assertTrue(MapScreen.getSelected().insured);
        assertEquals(gold - CwMidlet.scaleWithBonus(CwMidlet.heroTypes[1].price, 10), CwMidlet.gameState.money);
    }

    /**
     * A second insurance after j's goes over the cap and is refused with string 38.
     */
    @Test
    public void k_insureIsRefusedOverTheTemplesCap() throws Exception {
        loggedIn();
        myHeroes();
        pick(hero(2));
        press(Emulator.FIRE);
        choose(103);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(38)));
    }

    /**
     * The list (state 19) opens on j's insured hero; one RIGHT reaches the fallen hero, the very
     * object held in fallenHeroes.
     */
    @Test
    public void l_insuredHeroesListsInsuredAndFallenHeroes() throws Exception {
        loggedIn();
        statusMenu();
        choose(48);
        Emulator.await(() -> MainScreen.getState() == 19);
        assertTrue(((ExtendedRecord) ItemListCanvas.currentItem()).insured);
        press(Emulator.RIGHT);
        assertSame(CwMidlet.gameState.fallenHeroes[0], ItemListCanvas.currentItem());
    }

    /**
     * Once its insurance is cancelled, the hero leaves the list and the fallen hero's DataRecord
     * becomes the current item.
     */
    @Test
    public void m_cancelInsuranceFromTheInsuredList() throws Exception {
        loggedIn();
        statusMenu();
        choose(48);
        Emulator.await(() -> MainScreen.getState() == 19);
        ExtendedRecord insured = (ExtendedRecord) ItemListCanvas.currentItem();
        press(Emulator.FIRE);
        choose(104);
        press(Emulator.FIRE);
        assertFalse(insured.insured);
        assertTrue(ItemListCanvas.currentItem() instanceof DataRecord);
    }

    /**
     * With five heroes owned since e, reviving is refused with string 34; o frees a place and p
     * then revives.
     */
    @Test
    public void n_reviveIsRefusedWithTooManyHeroes() throws Exception {
        loggedIn();
        myHeroes();
        pick(CwMidlet.gameState.fallenHeroes[0]);
        press(Emulator.FIRE);
        choose(105);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(34)));
    }

    /**
     * The hero is fetched before the list opens, since dismissing removes it from owned; identity
     * is checked because another type-0 hero remains.
     */
    @Test
    public void o_dismissRemovesTheHero() throws Exception {
        loggedIn();
        ExtendedRecord dismissed = hero(0);
        myHeroes();
        pick(dismissed);
        press(Emulator.FIRE);
        choose(93);
        press(Emulator.FIRE);
        assertEquals(4, CwMidlet.gameState.owned.length);
        for (ExtendedRecord h : CwMidlet.gameState.owned) assertTrue(h != dismissed);
    }

    /**
     * The revived hero has type 3, the fallen record's type, and stands in the castle at x 20,
     * bringing the count back to five.
     */
    @Test
    public void p_reviveBringsTheFallenHeroBack() throws Exception {
        loggedIn();
        myHeroes();
        pick(CwMidlet.gameState.fallenHeroes[0]);
        press(Emulator.FIRE);
        choose(105);
        press(Emulator.FIRE);
        assertEquals(0, CwMidlet.gameState.fallenHeroes.length);
        assertEquals(5, CwMidlet.gameState.owned.length);
        assertEquals(20, hero(3).mapX);
    }

    /**
     * Named pa so it runs after p and before q: with m's cancellation and p's revival nothing is
     * insured or fallen, so string 37 is shown.
     */
    @Test
    public void pa_insuredHeroesWithNoneInsuredOrFallenShowsAMessage() throws Exception {
        loggedIn();
        statusMenu();
        choose(48);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(37)));
    }

    /**
     * Entry 148 lists the buildings; FIRE picks the first, entry 122 upgrades it, and the state
     * must then show building 1 with hours left.
     */
    @Test
    public void q_upgradeStartsTheBuildingsUpgrade() throws Exception {
        loggedIn();
        statusMenu();
        choose(148);
        press(Emulator.FIRE);
        choose(122);
        press(Emulator.FIRE);
        Emulator.await(() -> CwMidlet.gameState.upgradeBuilding == 1);
        assertTrue(CwMidlet.gameState.upgradeHours > 0);
    }

    /**
     * RIGHT picks the second building; with q's upgrade still running, the client refuses with
     * string 165.
     */
    @Test
    public void r_upgradeIsRefusedWhileAnotherRuns() throws Exception {
        loggedIn();
        statusMenu();
        choose(148);
        press(Emulator.RIGHT);
        press(Emulator.FIRE);
        choose(122);
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(165)));
    }

    /**
     * Cancelling from the first building's menu (entry 121) clears both the building and its
     * hours.
     */
    @Test
    public void s_cancelUpgradeStopsIt() throws Exception {
        loggedIn();
        statusMenu();
        choose(148);
        press(Emulator.FIRE);
        choose(121);
        press(Emulator.FIRE);
        Emulator.await(() -> CwMidlet.gameState.upgradeBuilding == 0);
        assertEquals(0, CwMidlet.gameState.upgradeHours);
    }

    /**
     * The await is the test's only check: the portal must become null.
     */
    @Test
    public void t_destroyPortalRemovesIt() throws Exception {
        loggedIn();
        statusMenu();
        choose(359);
        press(Emulator.FIRE);
        Emulator.await(() -> CwMidlet.gameState.portal == null);
    }

    /**
     * An empty x is refused with string 375; onMap closes that message, then x 25, east of the
     * castle at x 20, is refused with string 381 and t's removal still stands.
     */
    @Test
    public void u_buildPortalEastOfTheCastleOrWithoutACoordinateIsRefused() throws Exception {
        loggedIn();
        // y is typed negated, as the map shows it: -18 here becomes map y 18, which v checks.
        buildPortal("", "-18");
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(375)));
        onMap();
        buildPortal("25", "-18");
        assertTrue(Emulator.shownText().contains(CwMidlet.getString(381)));
        assertNull(CwMidlet.gameState.portal);
    }

    @Test
    public void v_buildPortalPlacesIt() throws Exception {
        loggedIn();
        int gold = CwMidlet.gameState.money;
        buildPortal("15", "-18");
        Emulator.await(() -> CwMidlet.gameState.portal != null);
        assertEquals(15, CwMidlet.gameState.portal.mapX);
        assertEquals(18, CwMidlet.gameState.portal.mapY);
        assertEquals(gold - 200, CwMidlet.gameState.money);
    }

    /**
     * The map returns in state 2 with the cursor on the portal v built.
     */
    @Test
    public void w_goToPortalMovesTheCursorThere() throws Exception {
        loggedIn();
        statusMenu();
        choose(360);
        Emulator.await(() -> MainScreen.getState() == 2);
        assertEquals(15, MapScreen.cursorX);
        assertEquals(18, MapScreen.cursorY);
    }

    /**
     * The confirmation must name the cost 1 right after string 376 and hold no raw '|' separator;
     * FIRE then moves hero(2) onto v's portal and takes one unit of gameState.gold.
     */
    @Test
    public void x_teleportSendsAHeroToThePortal() throws Exception {
        loggedIn();
        ExtendedRecord hero = hero(2);
        int gems = CwMidlet.gameState.gold;
        statusMenu();
        choose(361);
        pick(hero);
        press(Emulator.FIRE);
        assertTrue(Emulator.shownText().startsWith(CwMidlet.getString(376) + " 1 "));
        assertFalse(Emulator.shownText().contains("|"));
        press(Emulator.FIRE);
        assertEquals(15, hero.mapX);
        assertEquals(18, hero.mapY);
        assertEquals(gems - 1, CwMidlet.gameState.gold);
    }

    // ---- helpers ----

    /** Logged in as keeper, on the map with nothing selected. */
    private static void loggedIn() throws Exception {
        Emulator.start();
        // Login runs only when no session exists, so later tests keep the session and everything
        // earlier tests changed.
        if (CwMidlet.sessionId == null) {
            Emulator.logIn("keeper", "keeper1");
            Emulator.await(() -> MainScreen.getState() == 2);
        }
        onMap();
    }

    /** Back on the map with nothing selected. */
    private static void onMap() throws Exception {
        // settle comes first, so requests from the previous step finish before any key is sent to
        // leave a screen.
        settle();
        while (GameEngine.getPopup() != null) press(Emulator.FIRE);
        while (MainScreen.getState() != 2) press(Emulator.SOFT_RIGHT);
        if (MapScreen.selectedIndex != -1) press(Emulator.SOFT_RIGHT);
    }

    /** The first hero of this type. */
    private static ExtendedRecord hero(int type) {
        // Owned order decides which hero of a type is returned; a missing type fails the test
        // instead of returning null.
        for (ExtendedRecord h : CwMidlet.gameState.owned) if (h.type == type) return h;
        throw new AssertionError("no hero of type " + type);
    }

    /** Map menu, "Castle", then its menu (9). */
    private static void statusMenu() throws Exception {
        press(Emulator.SOFT_LEFT);
        choose(46);
        press(Emulator.SOFT_LEFT);
    }

    /** Map menu, "My heroes": the list of heroes and fallen heroes (state 14). */
    private static void myHeroes() throws Exception {
        press(Emulator.SOFT_LEFT);
        choose(45);
        assertEquals(14, MainScreen.getState());
    }

    /** Castle menu, "Hire hero", the type, "Hire". */
    private static void hire(int type) throws Exception {
        onMap();
        statusMenu();
        // The hire list is stepped RIGHT with no bound until its current MonsterStats has the
        // wanted typeId, so that type must be listed.
        choose(47);
        while (((MonsterStats) ItemListCanvas.currentItem()).typeId != type) press(Emulator.RIGHT);
        press(Emulator.FIRE);
        choose(118);
    }

    /** Castle menu, "Build portal", the coordinates, "Build". */
    private static void buildPortal(String x, String y) throws Exception {
        statusMenu();
        choose(358);
        Emulator.type(x);
        Emulator.key(Emulator.DOWN);
        Emulator.type(y);
        press(Emulator.SOFT_LEFT);
        choose(366);
    }

    /** In a list: RIGHT until this item is the current one. */
    private static void pick(Object item) throws Exception {
        // At most 20 RIGHT presses; if the item is not reached by then, assertSame fails instead
        // of looping on.
        for (int i = 0; i < 20 && ItemListCanvas.currentItem() != item; i++) press(Emulator.RIGHT);
        assertSame(item, ItemListCanvas.currentItem());
    }

    /** On the open menu: DOWN to the entry with this command id, then FIRE. */
    private static void choose(int id) throws Exception {
        // Reads the private static optionIds of OptionMenu and menu of GameEngine; menu is awaited
        // so that the ids read belong to an open menu.
        java.lang.reflect.Field ids = OptionMenu.class.getDeclaredField("optionIds");
        java.lang.reflect.Field menu = GameEngine.class.getDeclaredField("menu");
        ids.setAccessible(true);
        menu.setAccessible(true);
        Emulator.await(() -> menu.get(null) != null);
        int[] entries = (int[]) ids.get(null);
        int at = 0;
        while (at < entries.length && entries[at] != id) at++;
        assertTrue("no entry " + id + " in " + java.util.Arrays.toString(entries), at < entries.length);
        // DOWN counts from the first entry, so the menu must open with it highlighted; only the
        // final FIRE waits in settle.
        for (int i = 0; i < at; i++) Emulator.key(Emulator.DOWN);
        press(Emulator.FIRE);
    }

    /** A key, then {@link #settle}. */
    private static void press(int key) throws Exception {
        Emulator.key(key);
        settle();
    }

    /**
     * Waits until no request is queued, sent or shown as busy and no animation or map effect is due, closing
     * hint popups; checked twice, 100 ms apart, as the worker drops a task from its queue before it sends it.
     */
    private static void settle() throws Exception {
        // Closing a hint inside the check lets await clear hints as they appear; busy means a
        // type-3 MessageDialog, and flag 131072 counts only while the map is the base screen.
        Emulator.Condition quiet = () -> {
            if (hintShown()) Emulator.key(Emulator.FIRE);
            return CwMidlet.requestWorker.taskCount() == 0 && CwMidlet.requestWorker.activeTask == null
                    && !(GameEngine.getPopup() instanceof MessageDialog && ((MessageDialog) GameEngine.getPopup()).type == 3)
                    && (GameEngine.baseScreen != CwMidlet.mapScreen || !MapScreen.hasFlag(131072))
                    && PathMap.animMode == 0 && !hintShown();
        };
        do {
            Emulator.await(quiet);
            Thread.sleep(100);
        } while (!quiet.holds());
    }

    private static boolean hintShown() throws Exception {
        if (!(GameEngine.getPopup() instanceof MessageDialog)) return false;
        // Whitespace is stripped on both sides, so line wrapping in the shown text cannot hide a
        // match with strings 490 to 506.
        String shown = Emulator.shownText().replaceAll("\\s", "");
        for (int id = 490; id <= 506; id++)
            if (shown.contains(CwMidlet.getString(id).replaceAll("\\s", ""))) return true;
        return false;
    }
}

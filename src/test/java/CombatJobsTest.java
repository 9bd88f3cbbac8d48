/*
 * Plays map combat on a second account by keys: each test selects a unit by pressing FIRE on its
 * cell until that type is selected, walks the cursor, fires an attack, heal or spell or picks a
 * menu command, then waits in idle() for the request worker to empty and the path animation to
 * stop before checking hp, positions, action points, request type and map data. The tests share
 * one session in name order, so damage, moves and spent action points carry over: the points go
 * 30, 26, 21, 19, 16, 12, 7, then 5 and 3. The unit, stack, site and town lookups read game state
 * through selectChain and the mapData tables keyed by packPoint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Attacks, unit specials, towns and sites, captured towns (issue 10), played as the stand-in's veteran "rival":
 * an archer (type 1, ranged) at 20,20, a fighter (type 2, kept at home) at 21,20 and a healer (type 5) at
 * 21,21, with 30 action points; a foreign stack of two at 22,20, a site at 18,22 and a town at 24,22.
 * The tests run in order on one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatJobsTest {
    /**
     * Matched against ExtendedRecord.type in select() and unit().
     */
    private static final int ARCHER = 1, FIGHTER = 2, HEALER = 5;

    @Test
    public void a_attackOnAForeignStack() throws Exception {
        onMap();
        select(21, 20, FIGHTER);
        moveTo(22, 20);
        Emulator.key(Emulator.FIRE); // the stack's zone ("u"), then the attack ("a")
        // The attack is done once the first unit of the stack has 27 hp; the stack keeps both
        // units.
        Emulator.await(() -> stack().unit.hp == 27);
        idle();
        assertEquals(2, stack().count);
        assertEquals(28, unit(FIGHTER).hp);
        assertEquals(FIGHTER, CwMidlet.actionResult.fallenHero.type); // the reward record of the kept fighter
    }

    @Test
    public void b_healFromUnitMenu94() throws Exception {
        onMap();
        Emulator.key(Emulator.SOFT_LEFT);
        choose(94);
        // Command 94 switches the map to state 10, where the next FIRE picks the unit to heal.
        assertEquals(10, MainScreen.getState());
        moveTo(20, 20);
        Emulator.key(Emulator.FIRE); // "he" on the wounded archer
        Emulator.await(() -> unit(ARCHER).hp == 40);
        idle();
        // 30 points minus 4 for the heal.
        assertEquals(26, CwMidlet.gameState.actionPoints);
    }

    @Test
    public void c_massHealFromUnitMenu98() throws Exception {
        onMap();
        select(21, 21, HEALER);
        Emulator.key(Emulator.SOFT_LEFT);
        choose(98);
        // Command 98 sets state 11, the cell pick for the mass heal; it costs 5 points, 26 to 21.
        assertEquals(11, MainScreen.getState());
        moveTo(21, 20);
        Emulator.key(Emulator.FIRE); // "hm" on the fighter's cell
        Emulator.await(() -> unit(FIGHTER).hp == 30);
        idle();
        assertEquals(21, CwMidlet.gameState.actionPoints);
    }

    @Test
    public void d_spellFromUnitActionMenu101() throws Exception {
        onMap();
        select(20, 20, ARCHER);
        moveTo(22, 20);
        Emulator.key(Emulator.FIRE);
        choose(101); // "ca&t=1"
        Emulator.await(() -> stack().unit.hp == 23);
        idle();
        // The archer moved one cell toward the stack, from x 20 to 21, before casting; the spell
        // costs 2 points, 21 to 19.
        assertEquals(21, unit(ARCHER).mapX);
        assertEquals(19, CwMidlet.gameState.actionPoints);
    }

    @Test
    public void e_massSpellFromUnitActionMenu102() throws Exception {
        onMap();
        // The cursor is still on 22,20 from d_, and the archer stays selected.
        Emulator.key(Emulator.FIRE); // the route's end is still on the stack
        choose(102); // "ca&t=2"
        Emulator.await(() -> CwMidlet.gameState.actionPoints == 16);
        idle();
        // The mass spell hit both units of the stack, for 3 points, 19 to 16.
        assertEquals(19, CwMidlet.spot.members[0].hp);
        assertEquals(21, CwMidlet.spot.members[1].hp);
    }

    @Test
    public void f_healFromUnitActionMenu99() throws Exception {
        onMap();
        select(21, 21, HEALER);
        moveTo(22, 20);
        Emulator.key(Emulator.FIRE);
        choose(99);
        // Command 99 lists the stack's units; FIRE heals the first, for 4 points, 16 to 12.
        Emulator.await(() -> GameEngine.getPopup() == CwMidlet.itemList);
        Emulator.key(Emulator.FIRE); // the first unit of the stack, "he"
        Emulator.await(() -> CwMidlet.gameState.actionPoints == 12);
        idle();
        assertEquals(30, stack().unit.hp);
    }

    @Test
    public void g_massHealFromUnitActionMenu100() throws Exception {
        onMap();
        Emulator.key(Emulator.FIRE);
        choose(100); // "hm" with the stack's id
        Emulator.await(() -> CwMidlet.gameState.actionPoints == 7);
        idle();
        // Cursor and healer carry over from f_; the mass heal costs 5 points, 12 to 7.
        assertEquals(25, CwMidlet.spot.members[1].hp);
    }

    @Test
    public void h_siteMeleeIsRequestType39() throws Exception {
        onMap();
        select(21, 20, FIGHTER);
        moveTo(18, 22);
        Emulator.key(Emulator.FIRE); // "ac"
        // Site code 4 after the melee attack; the fighter ends at x 19.
        Emulator.await(() -> site().code == 4);
        idle();
        assertEquals(39, CwMidlet.requestWorker.requestType);
        assertEquals(19, unit(FIGHTER).mapX);
    }

    @Test
    public void i_siteRangedIsRequestType40() throws Exception {
        onMap();
        select(21, 20, ARCHER);
        moveTo(18, 22);
        Emulator.key(Emulator.FIRE); // "acm"
        // A second hit lowers the site code from 4 to 3; the ranged attack costs 2 points, 7 to 5.
        Emulator.await(() -> site().code == 3);
        idle();
        assertEquals(40, CwMidlet.requestWorker.requestType);
        assertEquals(5, CwMidlet.gameState.actionPoints);
    }

    @Test
    public void j_aHealerCannotAttackASite() throws Exception {
        onMap();
        select(21, 21, HEALER);
        moveTo(18, 22);
        Emulator.key(Emulator.FIRE);
        // String 187 refuses the healer's attack, and the site keeps code 3.
        Emulator.await(() -> GameEngine.getPopup() != null && Emulator.shownText().startsWith(CwMidlet.getString(187)));
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> GameEngine.getPopup() == null);
        assertEquals(3, site().code);
    }

    @Test
    public void k_townRangedIsRequestType25() throws Exception {
        onMap();
        select(19, 22, ARCHER);
        moveTo(24, 22);
        Emulator.key(Emulator.FIRE); // "acm"
        // The town's garrison drops to 2; the ranged attack costs 2 points, 5 to 3.
        Emulator.await(() -> town().garrison == 2);
        idle();
        assertEquals(25, CwMidlet.requestWorker.requestType);
        assertEquals(3, CwMidlet.gameState.actionPoints);
    }

    @Test
    public void l_townMeleeIsRequestType24() throws Exception {
        onMap();
        select(19, 22, FIGHTER);
        moveTo(24, 22);
        Emulator.key(Emulator.FIRE); // "ac"
        Emulator.await(() -> town().garrison == 1);
        idle();
        assertEquals(24, CwMidlet.requestWorker.requestType);
        // The fighter moves next to the town, to x 23, and the garrison drops to 1.
        assertEquals(23, unit(FIGHTER).mapX);
    }

    @Test
    public void m_aCapturedTownIsKept() throws Exception {
        onMap();
        // Kept to check that keeping the town costs the 40 gold the question names.
        int gold = CwMidlet.gameState.money;
        Emulator.key(Emulator.FIRE); // "ac" again: the last guard falls
        Emulator.await(() -> GameEngine.getPopup() != null
                && Emulator.shownText().startsWith(CwMidlet.getString(200) + "Lord Riverton" + CwMidlet.getString(201) + "40"));
        Emulator.key(Emulator.FIRE); // yes: keep it, "sc&s=1"
        // The town's name entry, key 301, becomes the account's login once it is kept.
        Emulator.await(() -> "rival".equals(CwMidlet.gameState.mapData.names.get(301)));
        assertEquals(gold - 40, CwMidlet.gameState.money);
        assertEquals(0, town().garrison);
    }

    @Test
    public void n_tooFewActionPointsShowMessage31() throws Exception {
        onMap();
        select(23, 22, FIGHTER);
        Emulator.key(Emulator.SOFT_LEFT);
        choose(94);
        // With 3 points left the heal from command 94 is refused with string 31, and the map stays
        // in state 2.
        Emulator.await(() -> GameEngine.getPopup() != null && Emulator.shownText().startsWith(CwMidlet.getString(31)));
        assertEquals(2, MainScreen.getState());
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> GameEngine.getPopup() == null);
    }

    /** Logs in as the rival once, and closes the first hint. */
    private static void onMap() throws Exception {
        // Logs in only when there is no session yet, once per JVM; Emulator.told skips the busy
        // bar so FIRE closes the first hint.
        Emulator.start();
        if (CwMidlet.sessionId != null) return;
        Emulator.logIn("rival", "rival");
        Emulator.await(() -> MainScreen.getState() == 2 && Emulator.told());
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> GameEngine.getPopup() == null);
    }

    /** Arrow keys, a cell at a time, each once the view has followed the cursor (keys wait till then). */
    private static void moveTo(int x, int y) throws Exception {
        // Moves horizontally first, then vertically, and waits for the scroll to end with the view
        // on the cursor before the next key.
        while (MapScreen.cursorX != x || MapScreen.cursorY != y) {
            int cx = MapScreen.cursorX, cy = MapScreen.cursorY;
            Emulator.key(x > cx ? Emulator.RIGHT : x < cx ? Emulator.LEFT : y > cy ? Emulator.DOWN : Emulator.UP);
            Emulator.await(() -> (MapScreen.cursorX != cx || MapScreen.cursorY != cy) && MapScreen.scrollPhase == 0
                    && MapScreen.viewX == MapScreen.cursorX && MapScreen.viewY == MapScreen.cursorY);
        }
    }

    /** Deselects, then 5 on the cell until the unit of this type is the selected one. */
    private static void select(int x, int y, int type) throws Exception {
        // SOFT_RIGHT clears any earlier selection, so the FIRE presses below start from none.
        if (MapScreen.selectedIndex != -1) {
            Emulator.key(Emulator.SOFT_RIGHT);
            Emulator.await(() -> MapScreen.selectedIndex == -1);
        }
        moveTo(x, y);
        // Each FIRE on the cell selects a unit there; the loop stops on the wanted type, and after
        // six presses without it throws.
        for (int i = 0; MapScreen.selectedIndex == -1 || MapScreen.getSelected().type != type; i++) {
            if (i == 6) throw new AssertionError("no unit of type " + type + " at " + x + "," + y);
            Emulator.key(Emulator.FIRE);
            Emulator.await(() -> MapScreen.selectedIndex != -1);
        }
    }

    /** Down to the entry with this command id in the open menu, then 5. */
    private static void choose(int id) throws Exception {
        // Unlike Emulator.choose, this also waits for the menu to close; an id not in the menu
        // runs past the array and throws ArrayIndexOutOfBoundsException.
        Emulator.await(() -> menuIds() != null);
        int[] ids = menuIds();
        int i = 0;
        while (ids[i] != id) i++;
        for (int k = 0; k < i; k++) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> menuIds() == null);
    }

    private static int[] menuIds() throws Exception {
        java.lang.reflect.Field menu = GameEngine.class.getDeclaredField("menu");
        java.lang.reflect.Field ids = OptionMenu.class.getDeclaredField("optionIds");
        menu.setAccessible(true);
        ids.setAccessible(true);
        // Both fields are read as static; null when no menu is open.
        return menu.get(null) == null ? null : (int[]) ids.get(null);
    }

    /** The reply is in and its animation has played. */
    private static void idle() throws Exception {
        // All four must hold together: animation stopped, no task running or queued, and no popup.
        Emulator.await(() -> PathMap.animMode == 0 && CwMidlet.requestWorker.activeTask == null
                && CwMidlet.requestWorker.taskCount() == 0 && GameEngine.getPopup() == null);
    }

    private static ExtendedRecord unit(int type) {
        // Returns the first unit of that type in selectChain.
        for (ExtendedRecord u : CwMidlet.selectChain)
            if (u.type == type) return u;
        throw new AssertionError("no unit of type " + type);
    }

    private static ItemSlot stack() {
        // Stacks, portals and towns are keyed by packPoint of the cell.
        return (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(22, 20));
    }

    private static ItemInfo site() {
        return (ItemInfo) CwMidlet.gameState.mapData.portals.get(CwMidlet.packPoint(18, 22));
    }

    private static DataBlock town() {
        return (DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(24, 22));
    }
}

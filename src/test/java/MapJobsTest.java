import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The map, its overview, units selected and moved, a foreign stack inspected, status and info pages. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapJobsTest {
    private static final int ABSENT = 0x1FF;

    /** Logged in as player on the map (once per JVM), the first hint closed. */
    private static void onMap() throws Exception {
        Emulator.start();
        if (CwMidlet.sessionId == null) {
            Emulator.logIn("player", "secret1");
            Emulator.await(() -> MainScreen.getState() == 2);
            closeHint();
        }
    }

    /** FIRE on the message popup the player is shown now. */
    private static void closeHint() throws Exception {
        Emulator.await(Emulator::told);
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> GameEngine.getPopup() == null);
    }

    /** Moves the map cursor cell by cell with the arrow keys, and waits for the view to follow. */
    private static void cursorTo(int x, int y) throws Exception {
        while (MapScreen.cursorX != x || MapScreen.cursorY != y) {
            int cx = MapScreen.cursorX, cy = MapScreen.cursorY;
            Emulator.key(x > cx ? Emulator.RIGHT : x < cx ? Emulator.LEFT : y > cy ? Emulator.DOWN : Emulator.UP);
            Emulator.await(() -> MapScreen.cursorX != cx || MapScreen.cursorY != cy);
        }
        // keys count again once the view has caught up with the cursor
        Emulator.await(() -> MapScreen.viewX == x && MapScreen.viewY == y && MapScreen.scrollPhase == 0);
    }

    @Test
    public void a_scrollingTheMapFetchesTheMissingTerrainUpToTheEdge() throws Exception {
        onMap();
        assertEquals(ABSENT, CwMidlet.getTileValue(44, 20));
        // a touch right of the centre is held as key 6: the cursor runs east past the portal to the map's edge
        Emulator.touch(GameEngine.width - 8, GameEngine.centerY, Emulator::told);
        assertTrue(Emulator.shownText().startsWith(CwMidlet.getString(12)));
        assertEquals(CwMidlet.gameState.maxX + 2, MapScreen.cursorX);
        Emulator.await(() -> CwMidlet.getTileValue(44, 20) != ABSENT); // block (5, 2) came with "c"
        assertTrue(CwMidlet.getTileValue(44, 20) <= 4);
        closeHint();
    }

    @Test
    public void b_theOverviewMapFetchesItsOwnTerrainAndJumpsThere() throws Exception {
        onMap();
        Emulator.key(35); // back to the first unit, at home
        Emulator.await(() -> MapScreen.cursorX == 20 && MainScreen.getState() == 2);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(ABSENT, CwMidlet.getTileValue(20, 44));
        Emulator.key(Emulator.SOFT_LEFT); // menu 0, its first entry: 52
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> MainScreen.getState() == 39);
        closeHint();
        for (int i = 0; i < 30 && CwMidlet.getTileValue(20, 44) == ABSENT; i++) Emulator.key(Emulator.DOWN); // frame south
        Emulator.await(() -> CwMidlet.getTileValue(20, 44) != ABSENT);
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> MainScreen.getState() == 2 && MapScreen.cursorY > 30);
        assertEquals(20, MapScreen.cursorX);
    }

    /** Opens menu 0 with the left soft key and chooses the entry with this command id. */
    private static void choose(int id) throws Exception {
        Emulator.key(Emulator.SOFT_LEFT);
        Emulator.await(() -> Emulator.field(GameEngine.class, "menu") != null);
        int[] ids = (int[]) Emulator.field(OptionMenu.class, "optionIds");
        while (ids[(Integer) Emulator.field(OptionMenu.class, "selected") % ids.length] != id) Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE);
    }

    private static String page() throws Exception {
        return Emulator.field(InfoScreen.class, "title") + ": " + Emulator.field(InfoScreen.class, "text");
    }

    @Test
    public void c_statusAndInfoPagesShowTheCastleTownMineAndPortal() throws Exception {
        onMap();
        Emulator.key(35); // back home, to the first unit
        Emulator.await(() -> MapScreen.cursorX == 20 && MapScreen.cursorY == 20 && MainScreen.getState() == 2);
        Emulator.key(Emulator.SOFT_RIGHT); // nothing selected
        choose(46);
        Emulator.await(() -> MainScreen.getState() == 15);
        closeHint();
        assertTrue(page(), page().startsWith(CwMidlet.getString(81) + ": " + CwMidlet.getString(152)));
        Emulator.key(Emulator.SOFT_RIGHT);
        cursorTo(24, 22);
        Emulator.key(48); // key 0 on the town: command 43
        Emulator.await(() -> MainScreen.getState() == 16);
        assertTrue(page(), page().contains(CwMidlet.getString(270) + "Lord Riverton"));
        Emulator.key(Emulator.SOFT_RIGHT);
        cursorTo(21, 23);
        GameEngine.setPendingCommand(119); // the mine's entry in menu 19
        Emulator.await(() -> MainScreen.getState() == 30);
        assertTrue(page(), page().startsWith(CwMidlet.getString(289) + ": " + CwMidlet.getString(270)));
        Emulator.key(Emulator.SOFT_RIGHT);
        cursorTo(18, 22);
        GameEngine.setPendingCommand(120); // the portal's entry in menu 25
        Emulator.await(() -> MainScreen.getState() == 44);
        assertTrue(page(), page().contains(CwMidlet.getString(270) + "Ruins"));
        Emulator.key(Emulator.SOFT_RIGHT);
    }

    @Test
    public void d_fireSelectsTheUnitAtTheCursorAndPoundTheNextWithMovesLeft() throws Exception {
        onMap();
        Emulator.key(35); // the first unit with moves: at home
        Emulator.await(() -> MapScreen.cursorX == 20 && MapScreen.cursorY == 20 && MainScreen.getState() == 2);
        Emulator.key(Emulator.SOFT_RIGHT); // nothing selected
        assertEquals(null, MapScreen.getSelected());
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> MapScreen.getSelected() != null);
        assertEquals(CwMidlet.selectChain[0].id, MapScreen.getSelected().id);
        Emulator.key(35);
        Emulator.await(() -> MapScreen.cursorX == 21 && MainScreen.getState() == 2);
        assertEquals(CwMidlet.selectChain[1].id, MapScreen.getSelected().id);
    }

    @Test
    public void e_actingOnAForeignStackReadsItsZoneWithUAndRunsTheActionAgain() throws Exception {
        onMap();
        ItemSlot stack = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(22, 20));
        assertEquals(2, stack.count);
        cursorTo(22, 20); // the selected unit stands next to the stack
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> CwMidlet.zoneCache.containsKey(CwMidlet.packPoint(22, 20)));
        assertEquals(2, ((SpotInfo) CwMidlet.zoneCache.get(CwMidlet.packPoint(22, 20))).members.length);
        // the pending command 1016 ran the attack with the zone read: its copy of the target is the stack's leader
        Emulator.await(() -> MapScreen.targetCopy.id == stack.unit.id && MainScreen.getState() == 2);
    }

    /** Moves the selected unit to (x, y): the route is drawn to the cursor, FIRE on its end sends "m". */
    private static ExtendedRecord moveSelectedTo(int x, int y, int steps) throws Exception {
        ExtendedRecord unit = MapScreen.getSelected();
        cursorTo(x, y);
        assertTrue(MapScreen.routeActive);
        assertEquals(steps, PathMap.pathLength);
        assertEquals(CwMidlet.packPointLong(x, y), PathMap.path[steps - 1]);
        Emulator.key(Emulator.FIRE);
        Emulator.await(() -> unit.mapX == x && unit.mapY == y && PathMap.animMode == 0 && MainScreen.getState() == 2);
        return unit;
    }

    @Test
    public void f_unitsWalkTheirRoutesAndKeepTheMovesTheReplyGives() throws Exception {
        onMap();
        Emulator.key(35); // the next unit with moves left: back to the one at home
        Emulator.await(() -> MapScreen.cursorX == 20 && MapScreen.cursorY == 20 && MainScreen.getState() == 2);
        assertEquals(0, moveSelectedTo(20, 16, 4).moves);
        closeHint();
        Emulator.key(35);
        Emulator.await(() -> MapScreen.cursorX == 21 && MapScreen.cursorY == 20 && MainScreen.getState() == 2);
        assertEquals(0, moveSelectedTo(21, 17, 3).moves);
    }

    @Test
    public void g_aUnitWithoutMovesLeftIsToldSo() throws Exception {
        onMap();
        cursorTo(21, 18); // next to the selected unit, which has spent its moves
        Emulator.key(Emulator.FIRE);
        Emulator.await(Emulator::told);
        assertEquals(CwMidlet.getString(30) + " ", Emulator.shownText());
        closeHint();
    }

    @Test
    public void h_poundWithNoUnitLeftToMoveSaysSo() throws Exception {
        onMap();
        Emulator.key(35);
        Emulator.await(Emulator::told);
        assertEquals(CwMidlet.getString(327) + " ", Emulator.shownText());
        closeHint();
    }
}

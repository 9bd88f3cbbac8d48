/*
 * Holds two kinds of map state. Each instance is a grid of bit-packed cell values addressed in
 * world coordinates through an origin, with a back buffer that swapBuffers exchanges. The static
 * side runs a FIFO of animation entries: queueEntry packs 13 slots, advanceQueue loads the next
 * one into the current and anim fields, and when nothing is left resetState clears them and
 * refreshes the map, status bar, hints and route. computePath flood-fills a square window around a
 * start tile and walks back from the end to fill the static path used by those entries and by
 * getPathAsVector.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class PathMap {
    /**
     * World coordinates of cells[0][0]; every accessor subtracts them, so x and y must lie within
     * the grid's width and height from here.
     */
    private int originX;
    private int originY;
    /**
     * Each int packs fields: bits 0-6 type, 7-11 count, 12-14 cell field, 15 owned, 16-20 health,
     * 29-31 flag.
     */
    private int[][] cells;
    private int[][] backCells;

    /**
     * Packed world cells of the current route; computePath and entries carrying path data replace
     * it.
     */
    public static long[] path;
    public static int pathLength = 0;
    /**
     * Set to the end tile on a found route; clearPath stores Integer.MAX_VALUE as the no-target
     * value.
     */
    public static long targetX = 0L;
    public static long targetY = 0L;
    public static int stepIndex = 0;
    public static boolean noRoute = false;
    public static boolean endTileFree = false;

    /**
     * currentIndex, currentFocus and currentEnd mirror slots 0 to 2 of the loaded entry and are
     * cleared by a full reset.
     */
    public static int currentIndex = -1;
    public static Long currentFocus = null;
    public static Long currentEnd = null;
    private static Hashtable entryTable = new Hashtable();
    /**
     * Set by any advance asked to refresh the view; resetState applies the battle result once and
     * clears it.
     */
    private static boolean refreshPending = false;
    public static MapObject animSource = null;
    private static Long startPacked = null;
    private static Long endPacked = null;
    public static MapObject animDest = null;
    public static Image[] effectFrames = null;
    /**
     * Slot 8 of the loaded entry, -1 when none is loaded.
     */
    public static short currentSpeed = -1;
    /**
     * Slot 9 of the loaded entry; while nonzero, special advances return early, and value 1
     * triggers the mine hint in resetState.
     */
    public static short animMode = 0;

    public static int animX;
    public static int animY;
    public static int endX;
    public static int endY;

    /**
     * Wrapped lines of the entry's two texts, parsed at width 64 and emptied on every load.
     */
    public static Vector primaryLog = new Vector();
    public static Vector secondaryLog = new Vector();
    /**
     * Reset to 0 whenever an entry is loaded.
     */
    public static int animTick = 0;

    /**
     * When set, a normal advance first removes the previous entry's linked objects with moves -1,
     * and a loaded entry whose end is off the cursor moves the cursor there.
     */
    public static boolean transitioning = false;
    /**
     * True after resetState(true); the next advance then reloads activeEntry instead of taking the
     * next queued one.
     */
    public static boolean pending = false;
    /**
     * FIFO of 13-slot entry vectors, appended by queueEntry and taken from the front by
     * advanceQueue.
     */
    private static Vector queue = new Vector();
    /**
     * The entry last taken from the queue; resetState never clears it.
     */
    private static Vector activeEntry = null;

    /**
     * backCells has the same size as cells so that swapBuffers can exchange them.
     */
    public PathMap(int width, int height) {
        cells = new int[width][height];
        backCells = new int[width][height];
    }

    /**
     * keepRoute false clears the loaded entry's fields and logs; either way the map is refreshed,
     * hint counters are checked, the route is recomputed, and pending ends up equal to keepRoute
     * unless the exit branch returns first.
     */
    public static void resetState(boolean keepRoute) {
        if (!keepRoute) {
            currentIndex = -1;
            currentFocus = null;
            currentEnd = null;
            animSource = null;
            startPacked = null;
            animDest = null;
            endPacked = null;
            effectFrames = null;
            currentSpeed = -1;
            primaryLog.removeAllElements();
            secondaryLog.removeAllElements();
            MapScreen.setFlag(8192);
        }
        // animMode from the finished entry is checked here, before it is zeroed below.
        if (animMode == 1) {
            // Counter 501 is bumped when an animation of mode 1 finishes with the cursor on a
            // mines tile.
            if (CwMidlet.gameState.mapData.mines.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                CwMidlet.hintCounter.add(501, 1);
            }
        }
        MainScreen.setState(2);
        animMode = 0;
        if (refreshPending) {
            MapScreen.applyBattleResult();
        }
        refreshPending = false;
        MapScreen.refreshMapArea(true);
        MapScreen.refreshStatusBar();
        // Counter 502 is bumped when the selected record has no moves left and menu kind is 1.
        if (MapScreen.getSelected() != null && MapScreen.getSelected().moves == 0 && 
            MainScreen.getMenuKind() == 1) {
            CwMidlet.hintCounter.add(502, 1);
        }
        if (CwMidlet.gameState.notice != null && 
            CwMidlet.gameState.notice.id == CwMidlet.defaultLevel) {
            boolean allRespected = true;
            // Counter 503 is bumped only when no region has moves above 0.
            for (ExtendedRecord region : CwMidlet.selectChain) {
                if (region.moves > 0) {
                    allRespected = false;
                    break;
                }
            }
            if (allRespected) {
                CwMidlet.hintCounter.add(503, 1);
            }
        }
        // routeActive takes the result of a fresh search from mapState's findPathToTarget.
        MapScreen.routeActive = MapScreen.mapState.findPathToTarget();
        // Pending state is applied only on a full reset, and the transition ends with it.
        if (transitioning && !keepRoute) {
            CwMidlet.applyPendingState();
            transitioning = false;
        }
        // With no owned units outside menu kind 1, the session is asked to exit and the early
        // return leaves pending unchanged.
        if (CwMidlet.gameState.owned.length == 0 && MainScreen.getMenuKind() != 1) {
            GameEngine.closePopup();
            MainScreen.askById(342);
            CwMidlet.requestWorker.queueExitSession(CwMidlet.sessionId);
            return;
        }
        pending = keepRoute;
    }

    /**
     * Parameters startPacked and endPacked shadow the statics. They fill slots 1 and 2, which
     * become currentFocus and currentEnd. The statics are loaded from slots 4 and 6.
     */
    public static void queueEntry(
        int index,
        Integer key1,
        Integer key2,
        Long startPacked,
        Long endPacked,
        MapObject link1,
        Long link1Packed,
        MapObject link2,
        Long link2Packed,
        Image[] images,
        int speed1,
        int speed2,
        StringBuffer text1,
        StringBuffer text2,
        Vector pathData
    ) {
        // Slot order is 0 index, 1 start, 2 end, 3 and 4 first link and its point, 5 and 6 second
        // link and its point, 7 images, 8 and 9 speeds, 10 and 11 texts, 12 path data;
        // advanceQueue reads by these positions, and slots 4 and 6 must not be null because it
        // unpacks them.
        Vector entry = new Vector();
        entry.addElement(new Integer(index));
        entry.addElement(startPacked);
        entry.addElement(endPacked);
        entry.addElement(link1);
        entry.addElement(link1Packed);
        entry.addElement(link2);
        entry.addElement(link2Packed);
        entry.addElement(images);
        // Both speeds are narrowed to short, so 40000 becomes -25536.
        entry.addElement(new Short((short) speed1));
        entry.addElement(new Short((short) speed2));
        entry.addElement(text1);
        entry.addElement(text2);
        entry.addElement(pathData);
        queue.addElement(entry);

        // Each non-null key maps to its link's point; a repeated key overwrites the earlier one.
        if (key1 != null) {
            entryTable.put(key1, link1Packed);
        }
        if (key2 != null) {
            entryTable.put(key2, link2Packed);
        }
    }

    public static void queueFromRecord(SessionState record) {
        // The end slot is always null here, so currentEnd is null for these entries; frameCount
        // lands in slot 8 and mode in slot 9, which becomes animMode.
        queueEntry(
            record.slot,
            record.sourceId,
            record.targetId,
            record.focus,
            null,
            record.source,
            record.sourcePos,
            record.target,
            record.targetPos,
            record.icons,
            record.frameCount,
            record.mode,
            record.sourceText,
            record.targetText,
            record.path
        );
    }

    /**
     * Only objects with moves -1 are removed. Owned ones are removed by id and the chain is
     * rebuilt; others are removed by their map point.
     */
    private static void handleLink(MapObject obj, Long point) {
        if (obj == null) {
            return;
        }
        if (obj.moves == -1) {
            if (obj.owned) {
                CwMidlet.gameState.removeUnitById(obj.id);
                CwMidlet.rebuildChain();
            } else {
                CwMidlet.gameState.removeStackUnit(point);
            }
        }
    }

    public static void startTransition(boolean immediate, boolean keepView, boolean flag) {
        // The flag is stored before advancing because advanceQueue reads transitioning for cleanup
        // and cursor moves.
        transitioning = flag;
        advanceQueue(immediate, keepView);
    }

    /**
     * Stores refreshView for the next resetState. A special advance does nothing more while
     * animMode is nonzero.
     */
    public static void advanceQueue(boolean isSpecial, boolean refreshView) {
        // refreshView can only set refreshPending, never clear it; resetState clears it.
        if (refreshView) {
            refreshPending = true;
        }
        if (isSpecial && animMode != 0) {
            return;
        }
        // Must run before the slots load: startPacked and endPacked still hold the previous
        // entry's points here.
        if (!isSpecial && transitioning) {
            handleLink(animSource, startPacked);
            handleLink(animDest, endPacked);
        }
        if (queue.size() > 0 || (activeEntry != null && pending)) {
            // A pending reload with an entry in hand keeps it; otherwise the queue head is taken.
            // For example, pending true and an empty queue reload the same entry.
            if (activeEntry == null || !pending) {
                activeEntry = (Vector) queue.firstElement();
                queue.removeElementAt(0);
            }
            // Cleared at once so each pending flag causes one reload.
            pending = false;
            currentIndex = ((Integer) activeEntry.elementAt(0)).intValue();
            currentFocus = (Long) activeEntry.elementAt(1);
            currentEnd = (Long) activeEntry.elementAt(2);
            animSource = (MapObject) activeEntry.elementAt(3);
            startPacked = (Long) activeEntry.elementAt(4);
            animX = CwMidlet.unpackX(startPacked.longValue());
            animY = CwMidlet.unpackY(startPacked.longValue());
            animDest = (MapObject) activeEntry.elementAt(5);
            endPacked = (Long) activeEntry.elementAt(6);
            endX = CwMidlet.unpackX(endPacked.longValue());
            endY = CwMidlet.unpackY(endPacked.longValue());
            effectFrames = (Image[]) activeEntry.elementAt(7);
            currentSpeed = ((Short) activeEntry.elementAt(8)).shortValue();
            animMode = ((Short) activeEntry.elementAt(9)).shortValue();
            animTick = 0;
            StringBuffer text = (StringBuffer) activeEntry.elementAt(10);
            // Both logs are emptied first, so a null text leaves its log empty.
            primaryLog.removeAllElements();
            secondaryLog.removeAllElements();
            if (text != null) {
                CwmlTextView.parseText(
                    text.toString(),
                    64,
                    0,
                    primaryLog,
                    false
                );
            }
            text = (StringBuffer) activeEntry.elementAt(11);
            if (text != null) {
                CwmlTextView.parseText(
                    text.toString(),
                    64,
                    0,
                    secondaryLog,
                    false
                );
            }
            Vector pathData = (Vector) activeEntry.elementAt(12);
            // A null path slot keeps the previous path, pathLength and stepIndex.
            if (pathData != null) {
                path = new long[pathData.size()];
                for (int i = 0; i < path.length; i++) {
                    path[i] = ((Long) pathData.elementAt(i)).longValue();
                }
                pathLength = path.length;
                stepIndex = 0;
            }
            // MainScreen state 37 is set for every loaded entry.
            MainScreen.setState(37);
            // resetState(true) sets pending, so after the cursor move the next advance reloads
            // this same entry.
            if (transitioning && (endX != MapScreen.cursorX || 
                endY != MapScreen.cursorY)) {
                resetState(true);
                MapScreen.moveCursorTo(endX, endY, false);
            }
        } else {
            // Queue drained and nothing pending: full reset.
            resetState(false);
        }
        MapScreen.refreshMapArea(true);
    }

    public static void clearPath() {
        path = null;
        pathLength = 0;
        noRoute = false;
        MapScreen.routeActive = false;
        // Integer.MAX_VALUE widened to long marks that no target is set.
        targetX = Integer.MAX_VALUE;
        targetY = Integer.MAX_VALUE;
        stepIndex = 0;
    }

    /**
     * Returns null when there is no path or noRoute is set. Both the one-cell path and the
     * unreachable case set noRoute.
     */
    public static Vector getPathAsVector() {
        // The copy keeps path order, one boxed Long per cell.
        Vector result = new Vector();
        if (path == null || noRoute) {
            return null;
        }
        for (long cell : path) {
            result.addElement(new Long(cell));
        }
        return result;
    }

    public final boolean findPathToTarget() {
        ExtendedRecord selected = MapScreen.getSelected();
        // Searches from the selected record's tile to the cursor, with its moves as the range.
        // No selection gives false.
        return selected != null ? computePath(
            selected.mapX,
            selected.mapY,
            MapScreen.cursorX,
            MapScreen.cursorY,
            selected.moves,
            true,
            0
        ) : false;
    }

    /**
     * range gives a window of 2*range+3 cells and at most range walk-back steps.
     * blocked adds the movement check, unit stacking limits and occupant blocking.
     */
    public final boolean computePath(
        int startX, int startY, int endX, int endY,
        int range, boolean blocked, int ownerId
    ) {
        // Every false return before the search therefore leaves path null and pathLength 0;
        // endTileFree keeps its previous value on those early returns.
        clearPath();
        // An inactive game refuses only blocked searches.
        if (!CwMidlet.gameState.active && blocked) {
            return false;
        }
        // Range 0 fails without setting noRoute.
        if (range == 0) {
            return false;
        }
        // In main state 2 this falls through: the centre is already labelled 0, so the fill never
        // finds the end and the call returns false with noRoute set.
        if (startX == endX && startY == endY && MainScreen.getState() != 2) {
            pathLength = 1;
            path = new long[pathLength];
            path[pathLength - 1] = CwMidlet.packPointLong(startX, startY);
            noRoute = true;
            return true;
        }

        int tileValue = CwMidlet.getTileValue(endX, endY);
        // True only when the end tile is not multiple and has no obstacle, occupant, marked marker
        // or feature. isOwned runs only if a marker exists there and needs the tile inside this
        // instance's grid.
        endTileFree = MapScreen.isImpassable(tileValue) ? false : 
            CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(endX, endY)) ? false :
            CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(endX, endY)) ? false :
            CwMidlet.gameState.mapData.mines.containsKey(CwMidlet.packPoint(endX, endY)) && isOwned(endX, endY) ? false :
            !CwMidlet.gameState.mapData.portals.containsKey(CwMidlet.packPoint(endX, endY));

        // Square search window centred on the start, with a one-cell border
        int gridSize = (range << 1) + 3;
        // Example: range 2 gives a 7x7 grid with centre 3, so relEnd must be 1..5, which keeps
        // the end within 2 cells of the start on each axis.
        byte[][] grid = new byte[gridSize][gridSize];
        int centerX = gridSize / 2;
        int centerY = gridSize / 2;
        // Grid index i maps to world x as baseX + i; start (10,10) with range 2 gives base (7,7).
        int baseX = startX - centerX;
        int baseY = startY - centerY;
        int relEndX = endX - baseX;
        int relEndY = endY - baseY;

        // Border cells are never expanded or labelled, so the neighbour scans below, the walk back
        // included, always stay inside the array.
        if (relEndX > gridSize - 2 || relEndY > gridSize - 2 || 
            relEndX < 1 || relEndY < 1) {
            return false;
        }

        for (int i = 0; i < gridSize; i++) {
            for (int j = 0; j < gridSize; j++) {
                // 127 marks unvisited; labels count steps from the start, which is 0.
                grid[i][j] = 127;
            }
        }
        grid[centerX][centerY] = 0;

        boolean found = false;
        boolean reachable = true;
        byte currentVal = 0;
        int neighborsFound = 0;

        // Flood fill: each pass marks free unvisited neighbours with the next distance
        while (true) {
            // Each pass scans the interior for cells labelled currentVal and labels their eight
            // neighbours, diagonals included, stopping as soon as the end is labelled.
            for (int i = 1; i < gridSize - 1 && !found; i++) {
                for (int j = 1; j < gridSize - 1 && !found; j++) {
                    if (grid[i][j] == currentVal) {
                        for (int di = -1; di < 2; di++) {
                            for (int dj = -1; dj < 2; dj++) {
                                if (di != 0 || dj != 0) {
                                    // The array read comes before the bounds test yet stays in
                                    // range because i and j run over 1..gridSize-2; the test keeps
                                    // the border unlabelled.
                                    if (grid[i + di][j + dj] == 127 && i + di > 0 && j + dj > 0
                                        && i + di < gridSize - 1 && j + dj < gridSize - 1) {
                                        int cellX = baseX + i + di;
                                        int cellY = baseY + j + dj;
                                        // Used only by the state 10 or 11 rule, which lets a full
                                        // tile be the destination.
                                        int isDestination = (relEndX == i + di && 
                                            relEndY == j + dj) ? 1 : 0;
                                        
                                        boolean isBlocked = MapScreen.isImpassable(
                                            CwMidlet.getTileValue(cellX, cellY)
                                        );
                                        
                                        if (!isBlocked) {
                                            int stackCount = 0;
                                            // Counts owned records standing on the cell; the count
                                            // matters only when blocked is set.
                                            for (int k = 0; k < CwMidlet.gameState.owned.length; k++) {
                                                if (CwMidlet.gameState.owned[k].mapX == cellX && 
                                                    CwMidlet.gameState.owned[k].mapY == cellY) {
                                                    stackCount++;
                                                }
                                            }
                                            
                                            // The cursor tile is always enterable
                                            boolean atCursor = false;
                                            if (blocked) {
                                                // With blocked, under 5 owned records the cell stays
                                                // open, while 5 or more close it except as the
                                                // destination in main state 10 or 11.
                                                if (stackCount < 5) {
                                                    if (cellX == MapScreen.cursorX && cellY == MapScreen.cursorY) {
                                                        atCursor = true;
                                                    }
                                                } else if (MainScreen.getState() == 10 || 
                                                    MainScreen.getState() == 11) {
                                                    if (isDestination == 0) {
                                                        isBlocked = true;
                                                    }
                                                } else {
                                                    isBlocked = true;
                                                }
                                            } else if (CwMidlet.gameState.mapData.stacks.containsKey(
                                                CwMidlet.packPoint(cellX, cellY)
                                            )) {
                                                // Without blocked, an occupied tile passes only if
                                                // the occupant's id equals ownerId and its count is
                                                // below 5.
                                                ItemSlot occupant = (ItemSlot)CwMidlet.gameState.mapData.stacks.get(
                                                    CwMidlet.packPoint(cellX, cellY)
                                                );
                                                if (ownerId != occupant.ownerId || occupant.count >= 5) {
                                                    isBlocked = true;
                                                }
                                            }
                                            
                                            // Towns block unless the cell is the cursor tile found
                                            // open above; with blocked, any stack entry blocks
                                            // too, so ownerId matters only without blocked.
                                            if (!atCursor) {
                                                if (CwMidlet.gameState.mapData.towns.containsKey(
                                                    CwMidlet.packPoint(cellX, cellY)
                                                )) {
                                                    isBlocked = true;
                                                } else if (blocked && 
                                                    CwMidlet.gameState.mapData.stacks.containsKey(
                                                        CwMidlet.packPoint(cellX, cellY)
                                                    )) {
                                                    isBlocked = true;
                                                }
                                            }
                                        }
                                        
                                        if (!isBlocked) {
                                            // New labels hold currentVal+1, so they are expanded
                                            // in the next pass, not this one.
                                            grid[i + di][j + dj] = (byte)(currentVal + 1);
                                            neighborsFound++;
                                            if (relEndX == i + di && relEndY == j + dj) {
                                                found = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    break;
                }
            }
            
            currentVal++;
            // The loop ends when the end is labelled or a pass labels nothing; in the second case
            // reachable is false.
            if (found || neighborsFound == 0) {
                reachable = found;
                break;
            }
            neighborsFound = 0;
        }

        // Walk back from the destination along decreasing distances
        Vector pathVector = new Vector();
        int x = relEndX;
        int y = relEndY;
        int nextX = x;
        int nextY = y;
        // bestVal carries over between steps, so each step compares against the current cell's
        // label.
        byte bestVal = grid[relEndX][relEndY];
        long bestCell = 0L;
        boolean success = false;
        
        pathVector.addElement(CwMidlet.packPoint(x, y));
        
        if (reachable) {
            // A route that needs more than range steps back ends without success and returns
            // false, with noRoute left false.
            for (int step = 0; step < range; step++) {
                for (int di = -1; di < 2; di++) {
                    for (int dj = -1; dj < 2; dj++) {
                        if (di != 0 || dj != 0) {
                            if (grid[x + di][y + dj] < bestVal || 
                                (grid[x + di][y + dj] == bestVal && 
                                Math.abs(di + dj) == 1)) {
                                bestVal = grid[x + di][y + dj];
                                nextX = x + di;
                                nextY = y + dj;
                                bestCell = CwMidlet.packPointLong(x + di, y + dj);
                                // Reaching the centre ends both loops through step = range + 1;
                                // the centre is the start and is not added.
                                if (centerX == nextX && centerY == nextY) {
                                    success = true;
                                    step = range + 1;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (!success) {
                    pathVector.addElement(new Long(bestCell));
                }
                x = nextX;
                y = nextY;
            }
            
            // range steps passed without reaching the centre.
            if (!success) {
                return false;
            }
            
            pathLength = pathVector.size();
            path = new long[pathLength];
            // Reversed and rebased to world coordinates. Example: start (10,10), range 1, end
            // (11,10) gives base (8,8), relEnd (3,2) and path [(11,10)].
            for (int i = 0; i < pathLength; i++) {
                // Filled back to front so path[0] is the first step and the last element is the
                // end.
                path[pathLength - i - 1] = CwMidlet.packPointLong(
                    baseX + CwMidlet.unpackX(((Long)pathVector.elementAt(i)).longValue()),
                    baseY + CwMidlet.unpackY(((Long)pathVector.elementAt(i)).longValue())
                );
            }
            targetX = endX;
            targetY = endY;
            return true;
        }
        
        // Reached only when the flood fill failed; noRoute marks the end as unreachable.
        noRoute = true;
        return false;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final void swapBuffers() {
        int[][] temp = cells;
        cells = backCells;
        backCells = temp;
    }

    public final int getOriginX() { return originX; }
    public final int getOriginY() { return originY; }

    public final void clearCell(int x, int y) {
        // Zeroing the whole int also makes hasUnitAt false.
        cells[x - originX][y - originY] = 0;
    }

    /**
     * bits is added unmasked, so callers must pass 0..31; 32 would carry into the cell field.
     */
    public final void setCount(int x, int y, int bits) {
        cells[x - originX][y - originY] = 
            (cells[x - originX][y - originY] & ~0xf80) + (bits << 7);
    }

    public final void setOwned(int x, int y) {
        // Nothing here clears this bit except clearCell.
        cells[x - originX][y - originY] = 
            cells[x - originX][y - originY] | 0x8000;
    }

    public final void setType(int x, int y, byte value) {
        // Only the low 7 bits of value are kept, so -1 stores 127.
        cells[x - originX][y - originY] = 
            (cells[x - originX][y - originY] & ~0x7f) + (value & 0x7f);
    }

    public final void setCellField(int x, int y, int value) {
        // value is cut to 3 bits, so 9 stores 1.
        cells[x - originX][y - originY] = 
            (cells[x - originX][y - originY] & ~0x7000) + ((value & 7) << 12);
    }

    public final void setHealth(int x, int y, short value) {
        // value is added unmasked after the shift, so it must be 0..31; a negative short turns the
        // high bits on.
        cells[x - originX][y - originY] = 
            (cells[x - originX][y - originY] & ~0x1f0000) + (value << 16);
    }

    public final int getCount(int x, int y) {
        return cells[x - originX][y - originY] >> 7 & 31;
    }

    public final short getHealth(int x, int y) {
        return (short)(cells[x - originX][y - originY] >> 16 & 31);
    }

    public final int getType(int x, int y) {
        return cells[x - originX][y - originY] & 127;
    }

    public final int getCellField(int x, int y) {
        return cells[x - originX][y - originY] >> 12 & 7;
    }

    public final boolean isCellFlagged(int x, int y) {
        // True only when the top three bits equal exactly 1, which is what setCellFlag(true)
        // writes.
        return (cells[x - originX][y - originY] >> 29 & 7) == 1;
    }

    public final void setCellFlag(int x, int y, boolean flag) {
        int value = flag ? 1 : 0;
        // Masking with 0x1fffffff clears bits 29-31 before the 0 or 1 is added.
        cells[x - originX][y - originY] = 
            (cells[x - originX][y - originY] & 0x1fffffff) + (value << 29);
    }

    public final boolean isOwned(int x, int y) {
        return (cells[x - originX][y - originY] & 0x8000) != 0;
    }

    public final boolean hasUnitAt(int x, int y) {
        // Any nonzero field counts, not just count.
        return cells[x - originX][y - originY] != 0;
    }

    public static short scaledValue(int value, int max) {
        // Maps value against max onto 0..31, the width of the 5-bit fields: 15 of 40 gives 465/40
        // = 11, and value equal to max gives 31.
        return max == 0 ? 0 : (short) (31 * value / max);
    }
}

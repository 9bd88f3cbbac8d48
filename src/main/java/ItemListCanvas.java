/*
 * Shows a horizontal strip of 32-pixel item cells under a title bar, with a scrolling rich-text
 * panel below it that describes the selected entry. Every piece of state is static and shared, so
 * only one list is live at a time. Each show or select method clears or replaces items, resets
 * scrollPos and selectedIndex, and sets title and the callerWaits, selectMode and showAll flags.
 * It then calls buildDetails and either switches MainScreen to a state or blocks in
 * GameEngine.showPopupAndWait until a command closes the popup. handleKey moves the selection and
 * edits counts, onResult dispatches soft-key and menu commands, reset picks the soft keys from
 * selectMode and the MainScreen state, and paint draws everything from the same statics.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListCanvas implements Screen {
    /**
     * The "~n" line-break markup for CwmlTextLayout text. initLayout builds it, so it stays null
     * until initLayout has run, and buildDetails appends it after almost every line.
     */
    private static String newline;
    /**
     * Index of the item drawn in the leftmost cell. paint moves it each frame so that
     * selectedIndex stays among the visible columns.
     */
    private static int scrollPos = 0;
    /**
     * Pixel metrics for the header, footer arrows and detail panel. initLayout fills them and
     * paint reads them, so initLayout must run before the first paint.
     */
    private static int leftMargin;
    private static int rightMargin;
    private static int topPadding;
    private static int headerHeight;
    private static int arrowWidth;
    private static int contentX;
    private static int arrowSize;
    private static int footerHeight;
    /**
     * Top edge of the detail text panel, below the header, the 32-pixel cell row and the footer
     * bar.
     */
    private static int contentY;
    /**
     * Holds mixed entry types: ExtendedRecord, DataRecord, MapObject, MonsterStats, Image,
     * QuestInfo or Rank. buildDetails and paint choose what to show with instanceof. setItems
     * replaces this reference with the caller's own vector.
     */
    private static Vector items = new Vector();
    /**
     * Per-entry amounts, kept parallel to items by selectUnits and buildSummary. setItems sets it
     * to null, so every reader must run only in selectMode or state 49.
     */
    private static int[] counts;
    /**
     * Position of the selected entry in items. Cancel (command 1002) sets it to -1, and then
     * currentItem returns null; this is how blocking callers see that the user backed out.
     */
    public static int selectedIndex = 0;
    /**
     * Result of the last checkRequirements call made by buildDetails for a MonsterStats entry. It
     * stays true for any other entry type.
     */
    public static boolean requirementsMet = true;
    /**
     * Has two uses. In selectUnits it caps how many entries command 90 may mark. Elsewhere it is
     * the list size shown after the slash in the footer counter.
     */
    private static int totalCount = 0;
    private static int pendingCount = 0;
    private static String title = null;
    private static Font titleFont;
    private static Font bodyFont;
    public static Font labelFont;
    /**
     * When set, loadCellItems lists every selectChain entry and also appends the fallen heroes,
     * whatever cell is given.
     */
    private static boolean showAll;
    /**
     * Marks lists whose entries carry a count in counts. paint greys out unmarked units, and reset
     * and onResult treat confirm differently.
     */
    private static boolean selectMode = false;
    private static int cellX;
    private static int cellY;
    /**
     * True while a caller is blocked in GameEngine.showPopupAndWait. Confirm and cancel then close
     * the popup instead of opening menus or setting state, and the route refresh at the end of
     * onResult is skipped.
     */
    private static boolean callerWaits = false;
    /**
     * Laid-out text for the selected entry. update, handleKey and paint all use it, and
     * buildDetails rebuilds it on every selection change.
     */
    private static CwmlTextLayout detailText;

    /**
     * Must run once before any list is shown, because buildDetails needs newline and the fonts,
     * and paint needs the metrics. It also discards the current list and selection.
     */
    public static final void initLayout() {
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        scrollPos = 0;
        leftMargin = 2;
        rightMargin = 5;
        topPadding = 2;
        // Header height is the title font height plus 4, so a 16-pixel font gives 20.
        headerHeight = titleFont.getHeight() + 4;
        arrowWidth = 6;
        contentX = leftMargin + 3;
        arrowSize = 5;
        // The footer must fit both a body-font line and the arrow triangles, which are (5 << 1) +
        // 1 = 11 pixels tall, so it takes the larger. A 12-pixel body font gives 12.
        footerHeight = Math.max(bodyFont.getHeight(), (arrowSize << 1) + 1);
        // The 32 is the cell-row height, matching cellSize in paint. With headerHeight 20 and
        // footerHeight 12 the panel starts at 2 + 32 + 20 + 12 + 2 = 68.
        contentY = topPadding + 32 + headerHeight + footerHeight + 2;
        items = new Vector();
        selectedIndex = 0;
        StringBuffer buf = new StringBuffer();
        buf.append('~').append('n');
        newline = buf.toString();
    }

    /**
     * The five action images are added so that list index i holds the entry currentType maps to i
     * + 1. paint compares buildType - 1 with the column, and buildDetails indexes buildingUpgrades by selectedIndex,
     * both relying on this order.
     */
    public final void showBuildings() {
        // Non-blocking: the list is driven through state 18, and onResult maps confirm in that
        // state to option menu 17.
        callerWaits = false;
        scrollPos = 0;
        selectedIndex = 0;
        items.removeAllElements();
        title = CwMidlet.getString(83);
        items.addElement(CwMidlet.getCachedImage(27));
        items.addElement(CwMidlet.getCachedImage(24));
        items.addElement(CwMidlet.getCachedImage(23));
        items.addElement(CwMidlet.getCachedImage(26));
        items.addElement(CwMidlet.getCachedImage(25));
        // Details are built before the state switch, so the panel already describes the first
        // building when the screen appears.
        buildDetails();
        MainScreen.setState(18);
    }

    /**
     * Lists the hireable types as MonsterStats entries. Those whose requirements pass are packed
     * at the front in array order, and the locked ones follow in array order. For example, types 0
     * to 3 with 1 and 3 locked give the order 0, 2, 1, 3.
     */
    public final void showAvailable() {
        callerWaits = false;
        scrollPos = 0;
        selectedIndex = 0;
        items.removeAllElements();
        title = CwMidlet.getString(80);
        int insertIdx = 0;
        for (int i = 0; i < CwMidlet.heroTypes.length; i++) {
            // The scan stops at the first heroTypes entry whose typeId exceeds 11, so entries
            // after it are never listed.
            if (CwMidlet.heroTypes[i].typeId > 11) {
                break;
            }
            // Passing null as the reason buffer makes checkRequirements only test, without
            // building any text.
            if (checkRequirements(i, (StringBuffer) null)) {
                items.insertElementAt(CwMidlet.heroTypes[i], insertIdx++);
            } else {
                items.addElement(CwMidlet.heroTypes[i]);
            }
        }
        // When nothing qualifies, the MainScreen state and the details are left as they were.
        if (!items.isEmpty()) {
            buildDetails();
            MainScreen.setState(17);
        }
    }

    /**
     * The argument is used as an index into heroTypes. The low two flag bits pick the level
     * that must reach requiredLevel: 2 checks secondLevel, 3 checks thirdLevel, any other value
     * checks mainLevel. Types 10 and 11 get one more check each. Reasons are appended to out only
     * when it is non-null, joined by a comma after an earlier reason.
     */
    private static boolean checkRequirements(int typeId, StringBuffer out) {
        // Because typeId here is an array index, the extra checks below compare ms.typeId against
        // 10 and 11, not the argument.
        MonsterStats ms = CwMidlet.heroTypes[typeId];
        boolean ok = true;
        if ((ms.flags & 3) == 2) {
            if (CwMidlet.gameState.mageTowerLevel < ms.requiredLevel) {
                if (out != null) {
                    out.append(CwMidlet.getString(283)).append(Integer.toString(ms.requiredLevel)).append(CwMidlet.getString(284));
                }
                ok = false;
            }
        } else if ((ms.flags & 3) == 3) {
            if (CwMidlet.gameState.templeLevel < ms.requiredLevel) {
                if (out != null) {
                    out.append(CwMidlet.getString(281)).append(Integer.toString(ms.requiredLevel)).append(CwMidlet.getString(282));
                }
                ok = false;
            }
        } else if (CwMidlet.gameState.barracksLevel < ms.requiredLevel) {
            ok = false;
            if (out != null) {
                out.append(CwMidlet.getString(279)).append(Integer.toString(ms.requiredLevel)).append(CwMidlet.getString(280));
            }
        }
        // For example, a type 11 entry with flag bits 2, whose mage tower and temple both fall
        // short, produces the mage-tower reason, a comma, then the temple reason.
        if (ms.typeId == 11 && CwMidlet.gameState.templeLevel < ms.requiredLevel) {
            if (out != null) {
                if (!ok) {
                    out.append(',');
                }
                out.append(CwMidlet.getString(281)).append(Integer.toString(ms.requiredLevel)).append(CwMidlet.getString(282));
            }
            ok = false;
        }
        if (ms.typeId == 10 && CwMidlet.gameState.barracksLevel < ms.requiredLevel) {
            if (out != null) {
                if (!ok) {
                    out.append(',');
                }
                out.append(CwMidlet.getString(279)).append(Integer.toString(ms.requiredLevel)).append(CwMidlet.getString(280));
            }
            ok = false;
        }
        return ok;
    }

    /**
     * Matches by reference (==), not equals, and removes only the first match. The selection is
     * clamped to the new end of the list, and the details are rebuilt for whatever is selected
     * then.
     */
    public final void removeItem(ExtendedRecord item) {
        int count = items.size();
        for (int i = 0; i < count; i++) {
            if (items.elementAt(i) == item) {
                items.removeElementAt(i);
                // Example: with 3 entries and entry 2 selected, removing it leaves 2 entries, and
                // the selection moves to 1.
                if (selectedIndex >= items.size()) {
                    selectedIndex = items.size() - 1;
                }
                if (count == 0) {
                    MainScreen.setState(2);
                }
                buildDetails();
                break;
            }
        }
        // Runs whether or not the item was found, so an empty list always returns MainScreen to
        // state 2.
        if (items.size() == 0) {
            MainScreen.setState(2);
        }
    }

    /**
     * selectedIndex must be a valid position, because Vector.removeElementAt throws
     * ArrayIndexOutOfBoundsException for -1 or an index past the end.
     */
    public final void removeCurrent() {
        items.removeElementAt(selectedIndex);
        if (selectedIndex >= items.size()) {
            selectedIndex = items.size() - 1;
        }
        // When the last entry goes, string 37 is shown instead of rebuilding the details for a
        // null item.
        if (items.size() == 0) {
            MainScreen.setState(2);
            MainScreen.showMessage(CwMidlet.getString(37));
        } else {
            buildDetails();
        }
    }

    /**
     * Drops the selected entry, puts item at the front and selects it. item is not searched for
     * first, so it should be the replacement for the selected entry.
     */
    public final void moveItemToFront(ExtendedRecord item) {
        items.removeElementAt(selectedIndex);
        items.insertElementAt(item, 0);
        selectedIndex = 0;
        buildDetails();
    }

    /**
     * Fills the list with every region and a zeroed counts array, then runs the command loop. The
     * result is read only after GameEngine.showPopupAndWait returns. It is the regions whose count
     * ended above zero, or null when the list is empty or the selection was cancelled. The
     * mapX and mapY arguments are kept in cellX and cellY.
     */
    public final Object selectUnits(int mapX, int mapY, int option, int count) {
        // Before any list state is touched, the method returns null with message 69 when
        // gameState.owned is empty.
        if (CwMidlet.gameState.owned.length == 0) {
            MainScreen.showMessageId(69);
            return null;
        }
        callerWaits = true;
        showAll = false;
        selectMode = true;
        cellX = mapX;
        cellY = mapY;
        title = CwMidlet.getString(336);
        // count becomes the cap that command 90 checks before marking another entry. Zero or less
        // means no cap.
        ItemListCanvas.totalCount = count;
        scrollPos = 0;
        selectedIndex = 0;
        items.removeAllElements();
        for (int i = 0; i < CwMidlet.selectChain.length; i++) {
            items.addElement(CwMidlet.selectChain[i]);
        }
        if (!items.isEmpty()) {
            // A fresh zeroed array each call, so marks from an earlier selection never carry over.
            counts = new int[items.size()];
            buildDetails();
            GameEngine.refreshDisplay();
        } else {
            buildDetails();
            MainScreen.setState(2);
        }
        // Blocks until a command calls GameEngine.closePopup. The counts and selectedIndex read
        // below are the ones left by those commands.
        GameEngine.showPopupAndWait(CwMidlet.itemList);
        // A selectedIndex of -1 means cancel (command 1002), even if some entries were marked.
        if (items.isEmpty() || selectedIndex < 0) {
            return null;
        }
        Vector result = new Vector();
        for (int i = 0; i < items.size(); i++) {
            if (counts[i] > 0) {
                result.addElement(items.elementAt(i));
            }
        }
        return result;
    }

    /**
     * Non-blocking. State 41 makes reset give the left soft key command 1000, so FIRE in handleKey
     * does not confirm here. The state is set before setQuestItems, which may move to state 2 for
     * a null list.
     */
    public final void showQuestList(QuestInfo[] list) {
        callerWaits = false;
        showAll = false;
        selectMode = false;
        title = CwMidlet.getString(348);
        MainScreen.setState(41);
        setQuestItems(list);
    }

    /**
     * Blocks until the popup closes. The result is the selected QuestInfo, or null when cancelled
     * or when the list was null or empty.
     */
    public final Object selectQuest(QuestInfo[] list) {
        callerWaits = true;
        showAll = false;
        selectMode = false;
        title = CwMidlet.getString(40);
        setQuestItems(list);
        GameEngine.showPopupAndWait(CwMidlet.itemList);
        return currentItem();
    }

    /**
     * The int title parameter hides the static field, so this.title is used to reach the field.
     * The showAll parameter is copied into the static through the class name for the same reason.
     */
    public final Object selectUnit(int mapX, int mapY, int title, boolean showAll) {
        callerWaits = true;
        ItemListCanvas.showAll = showAll;
        selectMode = false;
        cellX = mapX;
        cellY = mapY;
        this.title = CwMidlet.getString(title);
        loadCellItems();
        GameEngine.showPopupAndWait(CwMidlet.itemList);
        return currentItem();
    }

    /**
     * Each id is looked up in the rank catalog. The chosen Rank is returned after the popup
     * closes; null comes back when unitIds is empty or the user cancelled.
     */
    public final Rank pickRank(int[] unitIds) {
        callerWaits = true;
        selectMode = false;
        title = CwMidlet.getString(472);
        scrollPos = 0;
        selectedIndex = 0;
        totalCount = unitIds.length;
        items.removeAllElements();
        for (int i = 0; i < unitIds.length; i++) {
            items.addElement(CwMidlet.gameState.mapData.ranks.get(new Integer(unitIds[i])));
        }
        if (!items.isEmpty()) {
            buildDetails();
            GameEngine.refreshDisplay();
            GameEngine.showPopupAndWait(CwMidlet.itemList);
            return (Rank) currentItem();
        }
        // An empty id array never shows the popup; it just returns MainScreen to state 2.
        MainScreen.setState(2);
        return null;
    }

    /**
     * Rebuilds the list from every catalog rank with price of zero or more, in state 49, and
     * waits for the command loop. Inserting at index 0 reverses the Hashtable's enumeration order,
     * which itself is unspecified. The result has the form "id,count,id,count". Ranks 4 (count 2)
     * and 7 (count 1) give "4,2,7,1". It is empty when nothing was counted and null on cancel.
     */
    private String buildSummary(boolean cacheOnly) {
        callerWaits = true;
        selectMode = true;
        title = CwMidlet.getString(472);
        scrollPos = 0;
        selectedIndex = 0;
        Enumeration keys = CwMidlet.gameState.mapData.ranks.keys();
        items.removeAllElements();
        while (keys.hasMoreElements()) {
            Integer key = (Integer) keys.nextElement();
            Rank rank;
            // Ranks with a negative price are left out of the shop list.
            if ((rank = (Rank) CwMidlet.gameState.mapData.ranks.get(key)).price >= 0) {
                items.insertElementAt(rank, 0);
            }
        }
        ItemListCanvas.totalCount = items.size();
        // counts is sized to the filtered list, so its indices line up with items.
        counts = new int[items.size()];
        if (!items.isEmpty()) {
            // State 49 is set before buildDetails. That way Rank.describe gets true and string 467
            // is appended, and handleKey's 9/3 keys adjust counts.
            MainScreen.setState(49);
            buildDetails();
            GameEngine.refreshDisplay();
            GameEngine.showPopupAndWait(CwMidlet.itemList);
            if (items.isEmpty() || selectedIndex < 0) {
                return null;
            }
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < items.size(); i++) {
                if (counts[i] > 0) {
                    sb.append(((Rank) items.elementAt(i)).id);
                    // Each counted entry adds "id," then "count,". The trailing comma is cut
                    // below, so the string has no trailing separator.
                    sb.append(new StringBuffer(",").append(counts[i]).append(",").toString());
                }
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();
        }
        MainScreen.setState(2);
        return null;
    }

    /**
     * Blocks with showAll set, so the list holds every selectChain entry plus the fallen heroes,
     * not just those at the cell. Returns the selected entry, or null on cancel or an empty list.
     */
    public final Object showCell(int mapX, int mapY) {
        callerWaits = true;
        showAll = true;
        selectMode = false;
        cellX = mapX;
        cellY = mapY;
        title = CwMidlet.getString(285);
        loadCellItems();
        GameEngine.showPopupAndWait(CwMidlet.itemList);
        return currentItem();
    }

    /**
     * Non-blocking. mine decides whether every entry is shown (showAll) and chooses title 79 or
     * 78. State 14 is set before loadCellItems, so an empty result can still return to state 2.
     * Confirm in state 14 opens a menu that depends on the entry type.
     */
    public final void showCellChoice(boolean mine, int mapX, int mapY) {
        callerWaits = false;
        showAll = mine;
        selectMode = false;
        cellX = mapX;
        cellY = mapY;
        title = CwMidlet.getString(mine ? 79 : 78);
        MainScreen.setState(14);
        loadCellItems();
    }

    /**
     * The defaults are inserted in reverse so the list starts ITEM_SHOP, SMALL_CHEST, BIG_CHEST, followed by
     * the given ids in order.
     */
    public final void showRanksByIds(int[] unitIds, boolean addDefaults) {
        // Each id is looked up in the rank catalog in the given order and passed on to setItems.
        Vector list = new Vector();
        int count = unitIds.length;
        for (int idx = 0; idx < count; idx++) {
            list.addElement(CwMidlet.gameState.mapData.ranks.get(new Integer(unitIds[idx])));
        }
        if (addDefaults) {
            list.insertElementAt(Rank.BIG_CHEST, 0);
            list.insertElementAt(Rank.SMALL_CHEST, 0);
            list.insertElementAt(Rank.ITEM_SHOP, 0);
        }
        setItems(list);
    }

    /**
     * Shared by showRanksByIds and showHeroRanks. The caller's vector becomes items directly, so
     * later changes to that vector show up in the list. counts is cleared, which makes paint skip
     * the count overlay.
     */
    private final void setItems(Vector list) {
        callerWaits = false;
        selectMode = false;
        scrollPos = 0;
        selectedIndex = 0;
        counts = null;
        title = CwMidlet.getString(468);
        totalCount = list.size();
        items = list;
        if (!items.isEmpty()) {
            buildDetails();
            // State 46 turns on the "index/total" footer in paint and chooses the left soft key
            // per entry in reset.
            MainScreen.setState(46);
        } else {
            MainScreen.setState(2);
        }
    }

    /**
     * Each Point names a rank id in x and a time in seconds in y. seconds is set on the object
     * returned by copy(), not on the catalog entry fetched.
     */
    public final void showHeroRanks(Point[] entries) {
        Vector list = new Vector();
        for (int i = 0; i < entries.length; i++) {
            Rank rank;
            (rank = ((Rank) CwMidlet.gameState.mapData.ranks.get(new Integer(entries[i].x))).copy()).seconds = entries[i].y;
            list.addElement(rank);
        }
        setItems(list);
    }

    /**
     * Shows the contents of cell (cellX, cellY). When no cell slot exists there, or showAll is
     * set, regions at that cell are listed; with showAll, every region is listed. The entry
     * matching MapScreen.selectedIndex becomes the selection. Otherwise the slot decides: flags 1
     * shows slot.unit alone, and any other value shows zone entries.
     */
    private final void loadCellItems() {
        scrollPos = 0;
        selectedIndex = 0;
        items.removeAllElements();
        System.out.println("show cell unit");
        // Cells are keyed by the packed coordinate in both the stack table and the zone cache.
        Long cellKey = CwMidlet.packPoint(cellX, cellY);
        if (!CwMidlet.gameState.mapData.stacks.containsKey(cellKey) || showAll) {
            for (int idx = 0; idx < CwMidlet.selectChain.length; idx++) {
                if ((CwMidlet.selectChain[idx].mapX == cellX && CwMidlet.selectChain[idx].mapY == cellY) || showAll) {
                    // The entry whose selectChain index equals MapScreen.selectedIndex becomes the
                    // selection, so the map's current choice stays selected in the list.
                    if (idx == MapScreen.selectedIndex) {
                        selectedIndex = items.size();
                    }
                    items.addElement(CwMidlet.selectChain[idx]);
                }
            }
        } else {
            ItemSlot slot = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(cellKey);
            // The slot's ownerId is stored for buildDetails, which uses it to look up the owner's
            // name and description.
            MapScreen.stackOwnerId = slot.ownerId;
            if (slot.count != 1) {
                // The cached spot is reused only when it has members and sits at exactly this
                // cell.
                if (CwMidlet.spot.members.length != 0 && CwMidlet.spot.x == cellX && CwMidlet.spot.y == cellY) {
                    System.out.println("reuse");
                    for (int j = 0; j < CwMidlet.spot.members.length; j++) {
                        items.addElement(CwMidlet.spot.members[j]);
                    }
                } else {
                    Long key = CwMidlet.packPoint(cellX, cellY);
                    if (!CwMidlet.zoneCache.containsKey(key)) {
                        // If the cell's contents are not cached, a request is sent with 1007 and
                        // the method returns, leaving items empty and the details unchanged.
                        // onResult handles 1007 by calling loadCellItems again.
                        CwMidlet.requestWorker.requestStack(CwMidlet.sessionId, cellX, cellY, 1007);
                        return;
                    }
                    System.out.println("from cellunit");
                    // The cached SpotInfo is passed to the SpotInfo constructor, and the result
                    // becomes CwMidlet.spot, so a later call for the same cell takes the reuse
                    // branch.
                    CwMidlet.spot = new SpotInfo((SpotInfo) CwMidlet.zoneCache.get(key));
                    for (int j = 0; j < CwMidlet.spot.members.length; j++) {
                        items.addElement(CwMidlet.spot.members[j]);
                    }
                }
            } else {
                items.addElement(slot.unit);
            }
        }
        // Fallen heroes are appended after the cell entries. They appear as DataRecord entries,
        // drawn crossed out by paint.
        if (showAll) {
            for (int idx = 0; idx < CwMidlet.gameState.fallenHeroes.length; idx++) {
                items.addElement(CwMidlet.gameState.fallenHeroes[idx]);
            }
        }
        if (!items.isEmpty()) {
            buildDetails();
            GameEngine.refreshDisplay();
        } else {
            MainScreen.setState(2);
        }
    }

    /**
     * A null array returns to state 2. An empty array shows message 337 and leaves the state
     * unchanged.
     */
    private final void setQuestItems(QuestInfo[] list) {
        scrollPos = 0;
        selectedIndex = 0;
        items.removeAllElements();
        if (list == null) {
            MainScreen.setState(2);
            return;
        }
        int count = list.length;
        for (int idx = 0; idx < count; idx++) {
            items.addElement(list[idx]);
        }
        if (!items.isEmpty()) {
            buildDetails();
            GameEngine.refreshDisplay();
        } else {
            MainScreen.showMessage(CwMidlet.getString(337));
        }
    }

    /**
     * Lists insured selectChain entries first, then every fallen hero. It is non-blocking through
     * state 19, where confirm opens a unit menu or option menu 5.
     */
    public final void showInsured() {
        title = CwMidlet.getString(84);
        scrollPos = 0;
        selectedIndex = 0;
        items.removeAllElements();
        for (int i = 0; i < CwMidlet.selectChain.length; i++) {
            if (CwMidlet.selectChain[i].insured) {
                items.addElement(CwMidlet.selectChain[i]);
            }
        }
        for (int i = 0; i < CwMidlet.gameState.fallenHeroes.length; i++) {
            items.addElement(CwMidlet.gameState.fallenHeroes[i]);
        }
        if (!items.isEmpty()) {
            buildDetails();
            callerWaits = false;
            MainScreen.setState(19);
        } else {
            MainScreen.showMessage(CwMidlet.getString(37));
        }
    }

    /**
     * Rebuilds detailText for the current item. With no item only text
     * 347 is shown. ExtendedRecord is handled inside the MapObject branch, so that branch must
     * stay ahead of any other check that would match it.
     */
    public final void buildDetails() {
        // Uses currentItem, so a cleared list or a cancelled selection (-1) gets the 347 fallback
        // text.
        Object item = currentItem();
        StringBuffer sb = new StringBuffer();
        if (item == null) {
            sb.append(CwMidlet.getString(347));
        }
        if (item instanceof MapObject) {
            MapObject obj = (MapObject) item;
            CwmlTextLayout.appendColor(sb, 12);
            if (item instanceof ExtendedRecord) {
                // Records start with string 241 when insured and 240 otherwise, followed by the
                // type's label.
                sb.append(CwMidlet.getString(obj.insured ? 241 : 240)).append(CwMidlet.heroTypes[obj.type].label).append(newline);
                CwmlTextLayout.appendEndColor(sb);
            } else {
                String slotName;
                // Plain map objects take their label from the slot name of MapScreen.stackOwnerId,
                // which loadCellItems sets. When that name equals string 0, only the type label is
                // shown.
                if ((slotName = (String) CwMidlet.gameState.mapData.names.get(new Integer(MapScreen.stackOwnerId))).equals(CwMidlet.getString(0))) {
                    if ((CwMidlet.heroTypes[obj.type].flags & 64) != 0) {
                        CwmlTextLayout.appendColor(sb, 13);
                    }
                    sb.append(CwMidlet.heroTypes[obj.type].label);
                    if ((CwMidlet.heroTypes[obj.type].flags & 64) != 0) {
                        CwmlTextLayout.appendEndColor(sb);
                    }
                    // Builds the same "~n" markup as newline, one character at a time.
                    sb.append(new StringBuffer(String.valueOf(String.valueOf('~'))).append(String.valueOf('n')).toString());
                    CwmlTextLayout.appendEndColor(sb);
                } else {
                    // The ~B and ~b markup pair brackets the slot name. String 263 is prefixed
                    // only for insured objects.
                    sb.append(obj.insured ? CwMidlet.getString(263) : "").append(CwMidlet.heroTypes[obj.type].label).append(" ").append('~').append('B').append(slotName).append('~').append('b').append(newline);
                    CwmlTextLayout.appendEndColor(sb);
                    if (CwMidlet.gameState.mapData.descriptions.containsKey(new Integer(MapScreen.stackOwnerId))) {
                        sb.append(CwMidlet.getString(419));
                        sb.append((String) CwMidlet.gameState.mapData.descriptions.get(new Integer(MapScreen.stackOwnerId)));
                        CwmlTextLayout.appendNewline(sb);
                    }
                }
            }
            // Level line with image 16, shared by every MapObject kind.
            sb.append(CwMidlet.getString(244)).append(": ");
            CwmlTextLayout.appendImage(sb, 16);
            sb.append(" ").append(Integer.toString(obj.level)).append(newline);
            // The low two flag bits pick the stat block, the same encoding used in
            // checkRequirements: 2 is spell stats, 3 is heal stats, anything else is attack.
            switch (CwMidlet.heroTypes[obj.type].flags & 3) {
                case 2:
                    short spellPower = obj.spellPower;
                    sb.append(CwMidlet.getString(95)).append(": ");
                    CwmlTextLayout.appendImage(sb, 10);
                    sb.append(" ").append(spellPower).append(" ");
                    short spellCost = CwMidlet.spellCost;
                    CwmlTextLayout.appendImage(sb, 58);
                    sb.append(" ").append(spellCost).append(newline);
                    if (CwMidlet.isMassSpellUnlocked(CwMidlet.gameState.mageTowerLevel, obj.level)) {
                        sb.append(CwMidlet.getString(96)).append(": ");
                        CwmlTextLayout.appendImage(sb, 10);
                        // The mass-spell power shown is the spell power passed through
                        // CwMidlet.thirdOf.
                        sb.append(CwMidlet.thirdOf(spellPower)).append(" ");
                        CwmlTextLayout.appendImage(sb, 58);
                        sb.append(" ").append(CwMidlet.massSpellCost).append(newline);
                    }
                    if (CwMidlet.isSummonUnlocked(CwMidlet.gameState.mageTowerLevel, obj.level)) {
                        sb.append(CwMidlet.getString(97)).append(": ");
                        sb.append(" ");
                        CwmlTextLayout.appendImage(sb, 58);
                        sb.append(" ").append(Integer.toString(CwMidlet.summonCost)).append(newline);
                    }
                    break;
                case 3:
                    short healPower = obj.spellPower;
                    sb.append(CwMidlet.getString(94)).append(": ");
                    CwmlTextLayout.appendImage(sb, 55);
                    sb.append(" ").append(healPower).append(" ");
                    CwmlTextLayout.appendImage(sb, 58);
                    sb.append(Integer.toString(CwMidlet.healCost)).append(newline);
                    short healerAttack = obj.attack;
                    // obj.attack of zero enables the 98 line. A non-zero value is shown on the 247 line
                    // instead.
                    if (CwMidlet.isMassHealUnlocked(CwMidlet.gameState.templeLevel, obj.level) && healerAttack == 0) {
                        // The mass-heal power is the heal power passed through CwMidlet.halfOf.
                        int massHealPower = CwMidlet.halfOf(healPower);
                        sb.append(CwMidlet.getString(98)).append(": ");
                        CwmlTextLayout.appendImage(sb, 55);
                        sb.append(" ").append(massHealPower).append(" ");
                        CwmlTextLayout.appendImage(sb, 58);
                        sb.append(Integer.toString(CwMidlet.massHealCost)).append(newline);
                    }
                    if (healerAttack != 0) {
                        sb.append(CwMidlet.getString(247)).append(": ");
                        CwmlTextLayout.appendImage(sb, 10);
                        sb.append(" ").append(healerAttack).append(newline);
                    }
                    break;
                default:
                    short attack = obj.attack;
                    sb.append(CwMidlet.getString(247)).append(": ");
                    CwmlTextLayout.appendImage(sb, 10);
                    sb.append(" ").append(attack).append(newline);
            }
            short defense = obj.defense;
            sb.append(" ").append(CwMidlet.getString(248)).append(": ");
            CwmlTextLayout.appendImage(sb, 13);
            sb.append(" ").append(defense).append(newline);
            short maxHp = obj.maxHp;
            sb.append(CwMidlet.getString(245)).append(": ");
            CwmlTextLayout.appendImage(sb, 15);
            sb.append(" ").append(Integer.toString(obj.hp)).append("/").append(maxHp).append(newline);
            sb.append(CwMidlet.getString(246)).append(": ").append(Integer.toString(obj.moves)).append('/').append(Integer.toString(CwMidlet.heroTypes[obj.type].maxMoves)).append(newline);
            sb.append(CwMidlet.getString(209)).append(": ");
            // Integer division, so an armor value of 2550 is shown as 25%.
            sb.append(String.valueOf(obj.getArmor() / 100)).append("%").append(newline);
            if (item instanceof ExtendedRecord) {
                ExtendedRecord record = (ExtendedRecord) item;
                // The limit shown against record.experience is computed one level above the current one.
                int maxCount = CwMidlet.getExperienceForLevel(obj.level + 1, CwMidlet.heroTypes[obj.type].maxMoves, CwMidlet.heroTypes[obj.type].baseAttack, CwMidlet.heroTypes[obj.type].baseDefense, CwMidlet.heroTypes[obj.type].baseSpellPower);
                sb.append(CwMidlet.getString(242)).append(": ").append(new StringBuffer(String.valueOf(record.experience)).append("/").append(maxCount).toString()).append(newline);
                sb.append(CwMidlet.getString(250));
                sb.append(": ");
                CwmlTextLayout.appendImage(sb, 17);
                // Upkeep: the base value grown to the unit's level, as in CwMidlet.getTotalCost.
                sb.append(' ').append(CwMidlet.applyGrowth(CwMidlet.heroTypes[obj.type].upkeep, obj.level));
                sb.append(newline);
                CwmlTextLayout.appendImage(sb, 2);
                // Y is printed negated, so a record at mapY 7 shows as -7. Plain objects show the
                // map cursor position instead of their own.
                sb.append(" X: ").append(Integer.toString(record.mapX)).append(" Y: ").append(Integer.toString(-record.mapY)).append(newline);
            } else {
                CwmlTextLayout.appendImage(sb, 2);
                sb.append(" X: ").append(Integer.toString(MapScreen.cursorX)).append(" Y: ").append(Integer.toString(-MapScreen.cursorY)).append(newline);
            }
            if ((CwMidlet.heroTypes[obj.type].flags & 64) != 0) {
                CwmlTextLayout.appendColor(sb, 11);
                sb.append(CwMidlet.getString(308)).append(newline);
                CwmlTextLayout.appendEndColor(sb);
            }
            CwmlTextLayout.appendNewline(sb);
            // Each rank Point holds the catalog id in x and seconds in y. One icon is drawn, or
            // two when getIconId() is not -1.
            for (int i = 0; i < obj.ranks.length; i++) {
                int imageId;
                if ((imageId = ((Rank) CwMidlet.gameState.mapData.ranks.get(new Integer(obj.ranks[i].x))).getIconId()) != -1) {
                    CwmlTextLayout.appendImageSequence(sb, new int[]{((Rank) CwMidlet.gameState.mapData.ranks.get(new Integer(obj.ranks[i].x))).imageId, imageId}, "", false);
                } else {
                    CwmlTextLayout.appendImageSequence(sb, new int[]{((Rank) CwMidlet.gameState.mapData.ranks.get(new Integer(obj.ranks[i].x))).imageId}, "", false);
                }
                if (obj.owned) {
                    CwmlTextLayout.appendImage(sb, 12);
                    // formatDuration gets milliseconds, so 90 seconds is passed as 90000.
                    // Remaining times are listed only for owned objects.
                    sb.append(' ').append(CwMidlet.formatDuration(obj.ranks[i].y * 1000));
                    sb.append(' ');
                    CwmlTextLayout.appendNewline(sb);
                }
            }
        } else if (item instanceof MonsterStats) {
            MonsterStats obj = (MonsterStats) item;
            // Reset first so the public flag never keeps a value from a previous entry. It is then
            // overwritten by the check below.
            requirementsMet = true;
            CwmlTextLayout.appendColor(sb, 12);
            sb.append(obj.label).append(newline);
            CwmlTextLayout.appendEndColor(sb);
            StringBuffer reason = new StringBuffer();
            if (!(requirementsMet = checkRequirements(obj.typeId, reason))) {
                sb.append(CwMidlet.getString(278)).append((Object) reason);
                sb.append(newline);
            }
            // Price, upkeep and stats are shown only for types whose requirements pass. Locked
            // types show just the reason line and the description.
            if (requirementsMet) {
                sb.append(CwMidlet.getString(249)).append(": ").append(" ");
                CwmlTextLayout.appendImage(sb, 17);
                sb.append(new StringBuffer(" ").append(Integer.toString(obj.price)).toString());
                if (obj.gemPrice >= 0) {
                    sb.append(" ");
                    CwmlTextLayout.appendImage(sb, 14);
                    sb.append(new StringBuffer(" ").append(Integer.toString(obj.gemPrice)).toString());
                }
                sb.append(newline);
                sb.append(CwMidlet.getString(250)).append(": ");
                CwmlTextLayout.appendImage(sb, 17);
                sb.append(' ').append(Integer.toString(obj.upkeep)).append(newline);
                // Each of the three branches assigns level, so it is always set before the defense
                // and health lines below use it.
                int level;
                switch (obj.flags & 3) {
                    case 2:
                        // Spell power is grown from the hire level that the mage tower level
                        // yields.
                        int spellPower = CwMidlet.applyScaledGrowth((level = CwMidlet.getHireLevel(CwMidlet.gameState.mageTowerLevel)), obj.baseSpellPower);
                        sb.append(CwMidlet.getString(95)).append(": ");
                        CwmlTextLayout.appendImage(sb, 10);
                        sb.append(" ").append(spellPower).append(" ");
                        short spellCost = CwMidlet.spellCost;
                        CwmlTextLayout.appendImage(sb, 58);
                        sb.append(" ").append(spellCost).append(newline);
                        sb.append(CwMidlet.getString(96)).append(": ");
                        CwmlTextLayout.appendImage(sb, 10);
                        sb.append(CwMidlet.thirdOf(spellPower)).append(" ");
                        CwmlTextLayout.appendImage(sb, 58);
                        sb.append(" ").append(CwMidlet.massSpellCost).append(newline);
                        sb.append(CwMidlet.getString(97)).append(": ");
                        sb.append(" ");
                        CwmlTextLayout.appendImage(sb, 58);
                        sb.append(" ").append(Integer.toString(CwMidlet.summonCost)).append(newline);
                        break;
                    case 3:
                        int healPower = CwMidlet.applyScaledGrowth((level = CwMidlet.getHireLevel(CwMidlet.gameState.templeLevel)), obj.baseSpellPower);
                        sb.append(CwMidlet.getString(94)).append(": ");
                        CwmlTextLayout.appendImage(sb, 55);
                        sb.append(" ").append(healPower).append(" ");
                        CwmlTextLayout.appendImage(sb, 58);
                        sb.append(Integer.toString(CwMidlet.healCost)).append(newline);
                        // Healer attack grows from requiredLevel, not from the hire level, and a
                        // non-zero result hides the mass-heal line.
                        int healerAttack = CwMidlet.applyScaledGrowth(obj.requiredLevel, CwMidlet.heroTypes[obj.typeId].baseAttack);
                        if (CwMidlet.isMassHealUnlocked(CwMidlet.gameState.templeLevel, obj.requiredLevel) && healerAttack == 0) {
                            int massHealPower = CwMidlet.halfOf(healPower);
                            sb.append(CwMidlet.getString(98)).append(": ");
                            CwmlTextLayout.appendImage(sb, 55);
                            sb.append(" ").append(massHealPower).append(" ");
                            CwmlTextLayout.appendImage(sb, 58);
                            sb.append(Integer.toString(CwMidlet.massHealCost)).append(newline);
                        }
                        if (healerAttack != 0) {
                            sb.append(CwMidlet.getString(247)).append(": ");
                            CwmlTextLayout.appendImage(sb, 10);
                            sb.append(" ").append(healerAttack).append(newline);
                        }
                        break;
                    default:
                        int attack = CwMidlet.applyScaledGrowth((level = CwMidlet.getHireLevel(CwMidlet.gameState.barracksLevel)), obj.baseAttack);
                        sb.append(CwMidlet.getString(247)).append(": ");
                        CwmlTextLayout.appendImage(sb, 10);
                        sb.append(" ").append(attack).append(newline);
                }
                int defense = CwMidlet.applyScaledGrowth(level, obj.baseDefense);
                sb.append(" ").append(CwMidlet.getString(248)).append(": ");
                CwmlTextLayout.appendImage(sb, 13);
                sb.append(" ").append(defense).append(newline);
                sb.append(CwMidlet.getString(243)).append(": ").append(Integer.toString(obj.maxMoves)).append(newline);
                sb.append(CwMidlet.getString(244)).append(": ");
                CwmlTextLayout.appendImage(sb, 16);
                sb.append(" ").append(level).append(newline);
                sb.append(CwMidlet.getString(245)).append(": ");
                CwmlTextLayout.appendImage(sb, 15);
                sb.append(" ").append(Integer.toString(CwMidlet.applyRate(level, obj.baseHealth))).append(newline);
            }
            CwmlTextLayout.appendColor(sb, 11);
            // The description string is typeId + 314, so type 3 uses string 317.
            sb.append(newline).append(CwMidlet.getString(obj.typeId + 314)).append(newline);
            CwmlTextLayout.appendEndColor(sb);
        } else if (item instanceof DataRecord) {
            DataRecord record = (DataRecord) item;
            sb.append(CwMidlet.getString(251)).append(" ");
            sb.append(CwMidlet.heroTypes[record.type].label).append(newline);
            // Experience is shown against the amount needed for level + 1. This is the same
            // formula the ExtendedRecord branch uses.
            int max = CwMidlet.getExperienceForLevel(record.level + 1, CwMidlet.heroTypes[record.type].maxMoves, CwMidlet.heroTypes[record.type].baseAttack, CwMidlet.heroTypes[record.type].baseDefense, CwMidlet.heroTypes[record.type].baseSpellPower);
            sb.append(CwMidlet.getString(242)).append(": ").append(new StringBuffer(String.valueOf(record.experience)).append("/").append(max).toString()).append(newline);
            sb.append(CwMidlet.getString(244)).append(": ");
            CwmlTextLayout.appendImage(sb, 16);
            sb.append(" ").append(Integer.toString(record.level)).append(newline);
            sb.append(CwMidlet.getString(252)).append(": ").append(" ");
            CwmlTextLayout.appendImage(sb, 17);
            sb.append(new StringBuffer(" ").append(Integer.toString(record.cost)).toString());
            if (record.gemCost >= 0) {
                sb.append(" ");
                CwmlTextLayout.appendImage(sb, 14);
                sb.append(new StringBuffer(" ").append(Integer.toString(record.gemCost)).toString());
            }
            sb.append(newline);
        } else if (item instanceof Image) {
            // Only the action-menu images reach this branch, so unitType is 1 to 5 and buildingUpgrades
            // is indexed with unitType - 1. Given the list order, x equals unitType - 1.
            int unitType = currentType();
            String unitName = typeLabel(unitType);
            // The header shows the next level, one above getBuildingLevel. Cost and build time are
            // shown only while that next level is below 11.
            int level = CwMidlet.getBuildingLevel(unitType) + 1;
            CwmlTextLayout.appendColor(sb, 12);
            sb.append(unitName).append(" ").append(CwMidlet.getString(158)).append(" ").append(level).append(newline);
            CwmlTextLayout.appendEndColor(sb);
            // A running upgrade of this building replaces the cost lines with the time line from
            // InfoScreen.
            if (CwMidlet.gameState.upgradeBuilding == unitType && CwMidlet.gameState.upgradeHours >= 0) {
                sb.append(InfoScreen.getUpgradeTimeLine(CwMidlet.gameState.upgradeBuilding));
            } else if (level < 11) {
                sb.append(new StringBuffer(String.valueOf(CwMidlet.getString(161))).append(" ").append(CwMidlet.buildingUpgrades[unitType - 1].cost).append('~').append('n').toString());
                sb.append(new StringBuffer(String.valueOf(CwMidlet.getString(162))).append(" ").append(CwMidlet.buildingUpgrades[unitType - 1].buildTime).append(" ").append(CwMidlet.getString(272)).append('~').append('n').toString());
            }
            sb.append(newline);
            if (level >= 11) {
                sb.append(new StringBuffer(String.valueOf(CwMidlet.getString(273))).append('~').append('n').toString());
            } else {
                if (!CwMidlet.buildingUpgrades[selectedIndex].available) {
                    sb.append(newline);
                    CwmlTextLayout.appendColor(sb, 13);
                    sb.append(CwMidlet.getString(345)).append(CwMidlet.buildingUpgrades[selectedIndex].requirement).append(newline);
                    CwmlTextLayout.appendEndColor(sb);
                }
                CwmlTextLayout.appendColor(sb, 11);
                // Each action image gets its own description string, chosen by comparing it with
                // the cached images.
                if (item.equals(CwMidlet.getCachedImage(23))) {
                    sb.append(newline).append(CwMidlet.getString(257)).append(newline);
                } else if (item.equals(CwMidlet.getCachedImage(25))) {
                    sb.append(newline).append(CwMidlet.getString(261)).append(newline);
                } else if (item.equals(CwMidlet.getCachedImage(26))) {
                    sb.append(newline).append(CwMidlet.getString(258)).append(newline);
                } else if (item.equals(CwMidlet.getCachedImage(24))) {
                    sb.append(newline).append(CwMidlet.getString(259)).append(newline);
                } else if (item.equals(CwMidlet.getCachedImage(27))) {
                    sb.append(newline).append(CwMidlet.getString(260)).append(newline);
                }
                CwmlTextLayout.appendEndColor(sb);
            }
        } else if (item instanceof QuestInfo) {
            QuestInfo quest = (QuestInfo) item;
            StringBuffer nameBuf;
            (nameBuf = new StringBuffer()).append('~').append('B');
            nameBuf.append(quest.name);
            nameBuf.append('~').append('b');
            CwmlTextView.appendNewLine(nameBuf);
            sb.append((Object) nameBuf);
            StringBuffer descBuf;
            CwmlTextView.appendImage(descBuf = new StringBuffer(), 16);
            // The line after image 16 always shows a literal 0, followed by the quest description.
            descBuf.append(' ').append(0);
            CwmlTextView.appendNewLine(descBuf);
            descBuf.append(quest.description);
            sb.append((Object) descBuf);
        } else if (item instanceof Rank) {
            sb.append((Object) ((Rank) item).nameLine());
            // Passes true only in the shop-count state 49, which also adds string 467 below.
            sb.append((Object) ((Rank) item).describe(MainScreen.getState() == 49));
            if (MainScreen.getState() == 49) {
                CwmlTextLayout.appendNewline(sb);
                sb.append(CwMidlet.getString(467));
            }
        }
        detailText = new CwmlTextLayout(sb.toString());
        // Text is wrapped to the screen width minus the left content offset. setHost ties the
        // layout back to this screen.
        detailText.layout(GameEngine.width - contentX, 7, false);
        detailText.setHost(this);
    }

    /**
     * Each frame forwards held keys to the detail text so that it can scroll. It always returns
     * true.
     */
    public final boolean update() {
        if (detailText != null) {
            detailText.handleKeys();
        }
        return true;
    }

    public final void paint() {
        try {
            // With no text or no items nothing is drawn, not even the background, so the previous
            // frame stays on screen.
            if (detailText == null) {
                return;
            }
            int itemCount;
            if ((itemCount = items.size()) == 0) {
                return;
            }
            Graphics g;
            (g = GameCanvasView.graphics).setColor(0);
            g.fillRect(0, 0, GameEngine.width, GameEngine.height);
            g.setColor(2498048);
            g.fillRect(0, 0, GameEngine.width, headerHeight);
            int cellSize = 32;
            int cellGap = 1;
            // Column count and spacing: a 176-pixel screen gives 5 columns with gap (176 - 160) /
            // 4 = 4, so cells start at 0, 36, 72, 108 and 144.
            int columns = GameEngine.width / cellSize;
            int gap = (GameEngine.width - columns * cellSize) / (columns - 1);
            int selectedIdx = selectedIndex;
            // Keeps the selection visible. With 5 columns, scrollPos 0 and selection 6, scrollPos
            // becomes 2. Moving left onto or past scrollPos pins it to the selection.
            if (scrollPos + columns - 1 < selectedIdx) {
                scrollPos = selectedIdx - columns + 1;
            } else if (scrollPos >= selectedIdx) {
                scrollPos = selectedIdx;
            }
            // Building images and ranks are drawn on the plain black fill. Every other list gets
            // tiled ground behind the cells.
            if (currentItem() instanceof Image || currentItem() instanceof Rank) {
            } else {
                // The random source is seeded with scrollPos before the tiles are drawn, so the
                // same scroll offset gives the same seed on every frame.
                CwMidlet.seedRandom(scrollPos);
                MapScreen.drawOffsetY = headerHeight + 1;
                for (MapScreen.drawOffsetX = 0; MapScreen.drawOffsetX < GameEngine.width; MapScreen.drawOffsetX += 16) {
                    MapScreen.setTileIndex(0, 0);
                    MapScreen.drawFillTile(g, CwMidlet.getCachedImage(18), 1);
                    MapScreen.setTileIndex(0, 1);
                    MapScreen.drawFillTile(g, CwMidlet.getCachedImage(18), 1);
                }
            }
            g.setColor(16743680);
            g.setFont(titleFont);
            g.drawString(title, GameEngine.centerX, topPadding, Graphics.TOP | Graphics.HCENTER);
            InfoScreen.drawResourceBar();
            g.setColor(13279744);
            g.setFont(bodyFont);
            // The panel fills the space from contentY down to 20 pixels above the bottom, inset by
            // contentX on the left and rightMargin on the right.
            detailText.paint(g, contentX, contentY, GameEngine.width - contentX - rightMargin, GameEngine.height - contentY - 20);
            int scrollStart = scrollPos;
            int y = headerHeight + cellGap;
            // Computed from the scrollPos adjusted above, so the cursor lands on the selected
            // cell's column.
            int selectedOffsetX = (selectedIdx - scrollStart) * (gap + cellSize);
            for (int col = 0; col < columns; col++) {
                if (col + scrollStart >= itemCount) {
                    break;
                }
                int x = col * (gap + cellSize);
                Object item;
                if ((item = items.elementAt(col + scrollStart)) instanceof ExtendedRecord) {
                    MapScreen.drawUnit(((ExtendedRecord) item).type, x, y, true, ((ExtendedRecord) item).insured, Graphics.TOP | Graphics.LEFT);
                    // In select mode, units that are not marked get overlay image 61, tiled at
                    // offsets 0 and 16 in both directions to cover the cell.
                    if (selectMode && counts[col + scrollStart] == 0) {
                        for (int tx = 0; tx < 17; tx += 16) {
                            for (int ty = 0; ty < 17; ty += 16) {
                                GameCanvasView.graphics.drawImage(CwMidlet.getCachedImage(61), x + tx, y + ty, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        continue;
                    }
                    continue;
                } else if (item instanceof DataRecord) {
                    // Fallen heroes are drawn with several offset diagonal lines that form a thick
                    // cross over the cell.
                    MapScreen.drawUnit(((DataRecord) item).type, x, y, true, true, Graphics.TOP | Graphics.LEFT);
                    g.setColor(10485760);
                    g.drawLine(x, y, x + cellSize, y + cellSize);
                    g.drawLine(x, y + cellGap, x + cellSize, y + cellSize + cellGap);
                    g.drawLine(x + cellGap, y, x + cellGap + cellSize, y + cellSize);
                    g.drawLine(x, y + cellSize, x + cellSize, y);
                    g.drawLine(x, y + cellGap + cellSize, x + cellSize, y + cellGap);
                    g.drawLine(x - cellGap, y + cellSize, x + cellSize - cellGap, y);
                    continue;
                } else if (item instanceof MapObject) {
                    MapScreen.drawUnit(((MapObject) item).type, x, y, false, ((MapObject) item).insured, Graphics.TOP | Graphics.LEFT);
                    continue;
                } else {
                    if (item instanceof MonsterStats) {
                        MapScreen.drawUnit(((MonsterStats) item).typeId, x, y, true, false, Graphics.TOP | Graphics.LEFT);
                        MonsterStats ms = (MonsterStats) item;
                        boolean unlocked = true;
                        if ((ms.flags & 3) == 2) {
                            unlocked = CwMidlet.gameState.mageTowerLevel >= ms.requiredLevel;
                        } else if ((ms.flags & 3) == 3) {
                            unlocked = CwMidlet.gameState.templeLevel >= ms.requiredLevel;
                        } else if (CwMidlet.gameState.barracksLevel < ms.requiredLevel) {
                            unlocked = false;
                        }

                        if (!unlocked) {
                            for (int tx = 0; tx < 17; tx += 16) {
                                for (int ty = 0; ty < 17; ty += 16) {
                                    GameCanvasView.graphics.drawImage(CwMidlet.getCachedImage(61), x + tx, y + ty, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }

                    } else if (item instanceof Image) {
                        g.drawImage((Image) item, x, y, Graphics.TOP | Graphics.LEFT);
                        // The building being upgraded, whose upgradeBuilding minus 1 equals its
                        // list index, flashes image 42 during frames where frameCount % 20 is
                        // above 10.
                        if (CwMidlet.gameState.upgradeBuilding - 1 == col + scrollStart && CwMidlet.gameState.upgradeHours >= 0 && GameEngine.frameCount % 20 > 10) {
                            g.drawImage(CwMidlet.getCachedImage(42), x + 8, y + 8, Graphics.TOP | Graphics.LEFT);
                        }
                        // Indexed by list position, which matches buildingUpgrades only because
                        // showBuildings adds the images in that order.
                        if (!CwMidlet.buildingUpgrades[col + scrollStart].available) {
                            for (int tx = 0; tx < 17; tx += 16) {
                                for (int ty = 0; ty < 17; ty += 16) {
                                    GameCanvasView.graphics.drawImage(CwMidlet.getCachedImage(61), x + tx, y + ty, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            continue;
                        }
                        continue;
                    } else if (item instanceof QuestInfo) {
                        g.drawImage(CwMidlet.getCachedImage(49), x, y, Graphics.TOP | Graphics.LEFT);
                        if (((QuestInfo) item).completed) {
                            // Completed quests get image 5 anchored to the cell's bottom-right
                            // corner.
                            g.drawImage(CwMidlet.getCachedImage(5), x + cellSize, y + cellSize, Graphics.BOTTOM | Graphics.RIGHT);
                        }
                    } else if (item instanceof Rank) {
                        g.drawImage(CwMidlet.getImage(((Rank) item).imageId), x, y, Graphics.TOP | Graphics.LEFT);
                        if (((Rank) item).getIconId() != -1) {
                            g.drawImage(CwMidlet.getImage(((Rank) item).getIconId()), x, y, Graphics.TOP | Graphics.LEFT);
                        }
                        // The count is drawn only for positive counts in select mode, and only
                        // when counts exists.
                        if (!selectMode || counts == null || counts[col + scrollStart] <= 0) {
                            continue;
                        }
                        // selected amount, drawn with a one-pixel shadow in the cell's lower right corner
                        String countText = new StringBuffer(String.valueOf(counts[col + scrollStart])).toString();
                        int textWidth = g.getFont().stringWidth(countText);
                        int textHeight = g.getFont().getHeight();
                        g.setColor(0);
                        g.drawString(countText, x + CwMidlet.getImage(((Rank) item).imageId).getWidth() - textWidth - 1, y + CwMidlet.getImage(((Rank) item).imageId).getHeight() - textHeight - 1, 0);
                        g.setColor(16777215);
                        g.drawString(countText, x + CwMidlet.getImage(((Rank) item).imageId).getWidth() - textWidth, y + CwMidlet.getImage(((Rank) item).imageId).getHeight() - textHeight, 0);
                        continue;
                    }
                    continue;
                }
            }

            MapScreen.drawCursor(selectedOffsetX, y);
            int footerY;
            // The footer bar sits right under the cell row, and the arrows are centered vertically
            // in it.
            int indicatorY = (footerY = headerHeight + cellSize + cellGap) + footerHeight / 2;
            g.setColor(2498048);
            g.fillRect(0, footerY, GameEngine.width, footerHeight);
            // An arrow nudges outward by one pixel during half of each 10-frame cycle while more
            // items lie in its direction. It is grey at the end and coloured otherwise.
            int leftArrowX = leftMargin + arrowWidth + (scrollStart == 0 || GameEngine.frameCount % 10 <= 5 ? 0 : 1);
            int rightArrowX = GameEngine.width - 2 - arrowWidth - (scrollStart >= itemCount - columns || GameEngine.frameCount % 10 <= 5 ? 0 : 1);
            g.setColor(scrollStart == 0 ? 8421504 : 10485760);
            g.fillTriangle(leftArrowX - arrowWidth, indicatorY, leftArrowX, indicatorY - arrowSize - 1, leftArrowX, indicatorY + arrowSize + 1);
            g.setColor(scrollStart >= itemCount - columns ? 8421504 : 10485760);
            g.fillTriangle(rightArrowX, indicatorY - arrowSize, rightArrowX, indicatorY + arrowSize + 1, rightArrowX + arrowWidth, indicatorY);
            // The footer shows the 1-based position, string 295, then totalCount. With entry 3 of
            // 7 selected it reads 3, then the separator string, then 7.
            if (selectMode && totalCount > 0 || MainScreen.getState() == 46) {
                g.setColor(13279744);
                g.setFont(bodyFont);
                g.drawString(new StringBuffer(String.valueOf(selectedIndex + 1)).append(CwMidlet.getString(295)).append(totalCount).toString(), GameEngine.centerX, footerY, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(7363342);
            // The frame border stops 18 pixels above the bottom edge.
            g.drawRect(0, 0, GameEngine.width - 1, GameEngine.height - 18);
            g.drawLine(0, headerHeight, GameEngine.width, headerHeight);
        } catch (Throwable error) {
            CwMidlet.errorLogger.logError(new StringBuffer("ItemListCanvas ").append(error.getClass().getName()).append(error.getMessage()).toString(), error);
        }
    }

    /**
     * Null when the list is empty or the selection was cancelled to -1. Most show and select
     * methods rely on this to report no choice.
     */
    public static final Object currentItem() {
        if (items.isEmpty() || selectedIndex < 0) {
            return null;
        }
        return items.elementAt(selectedIndex);
    }

    /**
     * Maps the selected action image back to a building type with equals against the cached
     * images: 27 is 1, 24 is 2, 23 is 3, 26 is 4 and 25 is 5. Any non-image entry gives 0.
     */
    public static final int currentType() {
        if (currentItem() == null) {
            return 0;
        }
        if (currentItem().equals(CwMidlet.getCachedImage(23))) {
            return 3;
        }
        if (currentItem().equals(CwMidlet.getCachedImage(25))) {
            return 5;
        }
        if (currentItem().equals(CwMidlet.getCachedImage(26))) {
            return 4;
        }
        if (currentItem().equals(CwMidlet.getCachedImage(24))) {
            return 2;
        }
        if (currentItem().equals(CwMidlet.getCachedImage(27))) {
            return 1;
        }
        return 0;
    }

    /**
     * Building type t uses string 151 + t, so type 1 uses 152. Type 0 gives null.
     */
    public static final String typeLabel(int type) {
        if (type == 0) {
            return null;
        }
        return CwMidlet.getString(type - 1 + 152);
    }

    public final void onAction(int key) {
    }

    public final void handleKey(int keyCode, int gameAction, byte dx, byte dy) {
        // In state 49, keys 9 and 3 change only the count of the current entry. They return
        // before any navigation or popup handling.
        if (MainScreen.getState() == 49) {
            if (keyCode == Canvas.KEY_NUM9) {
                // Count decrements stop at 0.
                counts[selectedIndex]--;
                if (counts[selectedIndex] < 0) {
                    counts[selectedIndex] = 0;
                }
                return;
            }
            if (keyCode == Canvas.KEY_NUM3) {
                // The increment is applied first and taken back if the totals no longer fit.
                // Totals cover every entry with a positive count and an id of zero or more:
                // price times count against primaryFunds, and getGemPrice() times count against
                // secondaryFunds. Take price 30 and primaryFunds 100: a fourth press gives 120,
                // so the count stays at 3.
                counts[selectedIndex]++;
                int totalOver = 0;
                int totalExtraOver = 0;
                int i = 0;
                while (true) {
                    Rank rank;
                    if (i >= items.size()) {
                        // undo the increment when the selection no longer fits the available funds
                        if (totalOver > CwMidlet.gameState.money || totalExtraOver > CwMidlet.gameState.gold) {
                            counts[selectedIndex]--;
                        }
                        return;
                    }
                    if (counts[i] > 0 && (rank = (Rank) items.elementAt(i)).id >= 0) {
                        totalOver += rank.price * counts[i];
                        totalExtraOver += rank.getGemPrice() * counts[i];
                    }
                    i++;
                }
            }
        }
        // The detail text gets the key first. If it consumes the key, for example to scroll,
        // selection and confirm are not handled.
        if (detailText.navigate(keyCode, gameAction, dx, dy)) {
            return;
        }
        // FIRE confirms like command 1001, unless the left soft key is 1000. reset
        // sets 1000 where there is no confirm.
        if (gameAction == Canvas.FIRE && GameEngine.getLeftCommand() != 1000) {
            onResult(1001, (Component) null);
            return;
        }
        // Horizontal movement adds dx to x, clamped to the list bounds. Details are rebuilt only
        // when dx is non-zero.
        if (dx * dy == 0) {
            // Adding dx moves one cell per step. From the last entry a step right stays on the
            // last entry.
            if (items.size() != 0) {
                if ((selectedIndex += dx) < 0) {
                    selectedIndex = 0;
                } else if (selectedIndex >= items.size()) {
                    selectedIndex = items.size() - 1;
                }
            }
            if (dx != 0) {
                buildDetails();
                GameEngine.refreshDisplay();
            }
        }
    }

    public final void onResult(int key, Component source) {
        // Key 124 assumes the selected entry is an ExtendedRecord.
        if (key == 124) {
            MapScreen.useCard((ExtendedRecord) currentItem());
        } else if (key == 1001) {
            if (callerWaits) {
                if (selectMode) {
                    // In the shop-count state, confirm closes the popup once for each entry with a
                    // positive count, which ends the wait in buildSummary.
                    if (MainScreen.getState() == 49) {
                        if (MainScreen.getState() == 49) {
                            int[] entryCounts = counts;
                            int count = entryCounts.length;
                            for (int idx = 0; idx < count; idx++) {
                                if (entryCounts[idx] > 0) {
                                    GameEngine.closePopup();
                                }
                            }
                        } else if (((Rank) currentItem()).id == Rank.ITEM_SHOP.id) {
                            String summary;
                            if ((summary = buildSummary(false)) != null && summary.length() > 0) {
                                CwMidlet.requestWorker.queueBuyShopItems(CwMidlet.sessionId, summary);
                            }
                            MainScreen.setState(2);
                        } else {
                            // Other entries are chests. After a yes, the price is checked against
                            // gameState.gold. If gold falls short, the gem purchase offer is shown
                            // instead.
                            int price = ((Rank) currentItem()).price;
                            if (MainScreen.askYesNo(CwMidlet.getString(469)) == 1001) {
                                if (CwMidlet.gameState.gold >= price) {
                                    CwMidlet.requestWorker.queueBuyChest(CwMidlet.sessionId, price);
                                } else {
                                    MainScreen.offerGemPurchase();
                                }
                            }
                        }
                    } else {
                        MainScreen.showOptionMenu(20, MainScreen.getMenuKind());
                    }
                } else {
                    // For a plain blocking pick, the popup closes and the caller reads
                    // currentItem.
                    GameEngine.closePopup();
                }
            } else if (MainScreen.getState() == 14) {
                // In the non-blocking cell list, the menu depends on the entry type. For an
                // ExtendedRecord, the last argument is the inverse of showAll.
                if (items.elementAt(selectedIndex) instanceof ExtendedRecord) {
                    MainScreen.showMenuFor((ExtendedRecord) items.elementAt(selectedIndex), true, !showAll);
                } else if (items.elementAt(selectedIndex) instanceof DataRecord) {
                    MainScreen.showOptionMenu(5, MainScreen.getMenuKind());
                } else {
                    MainScreen.showOptionMenu(18, MainScreen.getMenuKind());
                }
            } else if (MainScreen.getState() == 19) {
                if (items.elementAt(selectedIndex) instanceof ExtendedRecord) {
                    MainScreen.showMenuFor((ExtendedRecord) items.elementAt(selectedIndex), true, false);
                } else if (items.elementAt(selectedIndex) instanceof DataRecord) {
                    MainScreen.showOptionMenu(5, MainScreen.getMenuKind());
                }
            } else if (MainScreen.getState() == 17) {
                MainScreen.showOptionMenu(16, MainScreen.getMenuKind());
            } else if (MainScreen.getState() == 18) {
                MainScreen.showOptionMenu(17, MainScreen.getMenuKind());
            } else if (MainScreen.getState() == 46) {
                MainScreen.showOptionMenu(30, MainScreen.getMenuKind());
            }
        } else if (key == 121) {
            // Asks to cancel the selected building's upgrade, naming it with typeLabel, and queues
            // the cancel after a yes.
            int type = currentType();
            String name = typeLabel(type);
            if (MainScreen.askYesNo(new StringBuffer(String.valueOf(CwMidlet.getString(199))).append(name).append("?").toString()) == 1001) {
                CwMidlet.getString(36);
                CwMidlet.requestWorker.queueCancelBuild(CwMidlet.sessionId, type);
            }
        } else if (key == 122) {
            // Only one build runs at a time. While a timer is left, the remaining time is shown
            // instead. The current item must be an action image, because buildingUpgrades is indexed with
            // type - 1.
            if (CwMidlet.gameState.upgradeHours > 0) {
                MainScreen.showMessage(new StringBuffer(String.valueOf(CwMidlet.getString(165))).append(typeLabel(CwMidlet.gameState.upgradeBuilding)).append(". ").append(CwMidlet.gameState.upgradeHours).append(CwMidlet.getString(166)).toString());
            } else {
                int type = currentType();
                String name = typeLabel(type);
                if (MainScreen.askYesNo(new StringBuffer(String.valueOf(CwMidlet.getString(197))).append(name).append(CwMidlet.getString(198)).append(CwMidlet.buildingUpgrades[type - 1].cost).append("?").toString()) == 1001) {
                    // The cost is compared with gameState.money only after the user agrees. If
                    // money falls short, message 163 is shown.
                    if (CwMidlet.buildingUpgrades[type - 1].cost > CwMidlet.gameState.money) {
                        MainScreen.showMessageId(163);
                    } else {
                        CwMidlet.getString(35);
                        CwMidlet.requestWorker.queueBuild(CwMidlet.sessionId, type);
                    }
                }
            }
        } else if (key == 1007) {
            // Reply to the stack request made in loadCellItems. By now the zone cache should hold
            // the cell, so the list fills.
            loadCellItems();
        } else if (key == 128) {
            // Shows the selected object's ranks through showHeroRanks, or message 470 when it has
            // none.
            if (((MapObject) currentItem()).ranks.length == 0) {
                MainScreen.showMessageId(470);
            } else {
                showHeroRanks(((MapObject) currentItem()).ranks);
            }
        } else if (key == 1002) {
            if (callerWaits) {
                // selectedIndex becomes -1 in both branches, so a later currentItem returns null.
                // When no caller waits, the state 14 cell list also clears
                // MapScreen.selectedIndex.
                selectedIndex = -1;
                GameEngine.closePopup();
            } else {
                selectedIndex = -1;
                if (MainScreen.getState() == 14) {
                    MapScreen.selectedIndex = -1;
                }
                MainScreen.setState(2);
            }
        } else if (key == 1008) {
            // Reads the stack under the map cursor, not the selected entry, and opens the compose
            // form addressed to its owner's name when one exists.
            int slotId = ((ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))).ownerId;
            String slotName;
            if ((slotName = (String) CwMidlet.gameState.mapData.names.get(new Integer(slotId))) != null) {
                CwMidlet.inputForm.openCompose(slotName, 0);
            }
        } else if (key == 126) {
            // Command 126 repeats the purchase handling used for confirm in select mode.
            if (MainScreen.getState() == 49) {
                int[] entryCounts = counts;
                int count = entryCounts.length;
                for (int idx = 0; idx < count; idx++) {
                    if (entryCounts[idx] > 0) {
                        GameEngine.closePopup();
                    }
                }
            } else if (((Rank) currentItem()).id == Rank.ITEM_SHOP.id) {
                String summary;
                if ((summary = buildSummary(false)) != null && summary.length() > 0) {
                    CwMidlet.requestWorker.queueBuyShopItems(CwMidlet.sessionId, summary);
                }
                MainScreen.setState(2);
            } else {
                int price = ((Rank) currentItem()).price;
                if (MainScreen.askYesNo(CwMidlet.getString(469)) == 1001) {
                    if (CwMidlet.gameState.gold >= price) {
                        CwMidlet.requestWorker.queueBuyChest(CwMidlet.sessionId, price);
                    } else {
                        MainScreen.offerGemPurchase();
                    }
                }
            }
        } else {
            int type;
            switch (key) {
                case 111:
                    // The help topic depends on the entry's type id: MapObject type, MonsterStats
                    // typeId in state 17, and otherwise an ExtendedRecord type.
                    if (items.elementAt(selectedIndex) instanceof MapObject) {
                        type = ((MapObject) items.elementAt(selectedIndex)).type;
                    } else if (MainScreen.getState() == 17) {
                        type = ((MonsterStats) items.elementAt(selectedIndex)).typeId;
                    } else {
                        type = ((ExtendedRecord) items.elementAt(selectedIndex)).type;
                    }
                    switch (type) {
                        case 0:
                            CwMidlet.textView.showTopic(55);
                            break;
                        case 1:
                            CwMidlet.textView.showTopic(64);
                            break;
                        case 2:
                            CwMidlet.textView.showTopic(1);
                            break;
                        case 3:
                            CwMidlet.textView.showTopic(3);
                            break;
                        case 4:
                            CwMidlet.textView.showTopic(43);
                            break;
                        case 5:
                            CwMidlet.textView.showTopic(11);
                            break;
                        case 6:
                            CwMidlet.textView.showTopic(65);
                            break;
                        case 7:
                            CwMidlet.textView.showTopic(2);
                            break;
                        case 8:
                            CwMidlet.textView.showTopic(34);
                            break;
                        case 9:
                            CwMidlet.textView.showTopic(6);
                            break;
                        case 10:
                            CwMidlet.textView.showTopic(49);
                            break;
                        case 11:
                            CwMidlet.textView.showTopic(0);
                            break;
                        case 12:
                            CwMidlet.textView.showTopic(16);
                            break;
                        case 13:
                            CwMidlet.textView.showTopic(17);
                            break;
                        case 14:
                            CwMidlet.textView.showTopic(18);
                            break;
                        case 15:
                            CwMidlet.textView.showTopic(19);
                            break;
                        case 16:
                            CwMidlet.textView.showTopic(20);
                            break;
                        case 17:
                            CwMidlet.textView.showTopic(21);
                            break;
                        case 18:
                            CwMidlet.textView.showTopic(22);
                            break;
                        case 19:
                            CwMidlet.textView.showTopic(23);
                            break;
                        case 20:
                            CwMidlet.textView.showTopic(24);
                            break;
                        case 21:
                            CwMidlet.textView.showTopic(25);
                            break;
                        case 22:
                            CwMidlet.textView.showTopic(26);
                            break;
                        case 23:
                            CwMidlet.textView.showTopic(27);
                            break;
                        case 24:
                            CwMidlet.textView.showTopic(28);
                            break;
                        case 25:
                            CwMidlet.textView.showTopic(29);
                            break;
                        case 26:
                            CwMidlet.textView.showTopic(30);
                            break;
                        case 27:
                            CwMidlet.textView.showTopic(31);
                            break;
                        case 28:
                            CwMidlet.textView.showTopic(32);
                            break;
                        case 29:
                            CwMidlet.textView.showTopic(33);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    if (key == 118) {
                        // Counts the selectChain entries whose map position equals the home cell.
                        int count = 0;
                        for (int idx = 0; idx < CwMidlet.selectChain.length; idx++) {
                            if (CwMidlet.selectChain[idx].mapX == CwMidlet.gameState.homeX && CwMidlet.selectChain[idx].mapY == CwMidlet.gameState.homeY) {
                                count++;
                            }
                        }
                        // Refused when five or more regions already sit at the home cell. Then the
                        // region total is checked against getMaxHeroes(mainLevel), then both
                        // costs, then the cooldown.
                        if (count >= 5) {
                            MainScreen.showMessageId(274);
                            return;
                        }
                        // The hero cap comes from getMaxHeroes of the barracks level and is
                        // compared with the whole selectChain length.
                        if (CwMidlet.selectChain.length >= CwMidlet.getMaxHeroes(CwMidlet.gameState.barracksLevel)) {
                            MainScreen.showMessage(CwMidlet.getString(33));
                        } else if (((MonsterStats) items.elementAt(selectedIndex)).price <= CwMidlet.gameState.money && ((MonsterStats) items.elementAt(selectedIndex)).gemPrice <= CwMidlet.gameState.gold) {
                            if (CwMidlet.gameState.getCooldown() > 0) {
                                MainScreen.showMessage(new StringBuffer(String.valueOf(CwMidlet.getString(168))).append(CwMidlet.formatTime(CwMidlet.gameState.getCooldown())).toString());
                            } else {
                                // State 2 is set before the hire request is queued.
                                MainScreen.setState(2);
                                CwMidlet.getString(20);
                                CwMidlet.requestWorker.queueHireHero(CwMidlet.sessionId, ((MonsterStats) items.elementAt(selectedIndex)).typeId);
                            }
                        } else {
                            MainScreen.offerGemPurchase();
                        }
                    } else if (key == 112) {
                        switch (currentType()) {
                            case 0:
                                // Building help for a non-building entry (type 0) throws a
                                // RuntimeException.
                                throw new RuntimeException("ID_HELP_BUILD can't resolve");
                            case 1:
                                CwMidlet.textView.showTopic(63);
                                break;
                            case 2:
                                CwMidlet.textView.showTopic(45);
                                break;
                            case 3:
                                CwMidlet.textView.showTopic(4);
                                break;
                            case 4:
                                CwMidlet.textView.showTopic(59);
                                break;
                            case 5:
                                CwMidlet.textView.showTopic(58);
                                break;
                            default:
                                break;
                        }
                    } else if (key == 97) {
                        MainScreen.setState(2);
                        MapScreen.trySummonHero();
                    } else if (key == 90) {
                        // toggle the current entry, refusing new ones once the allowed number is selected
                        if (counts[selectedIndex] == 0) {
                            int count = 0;
                            for (int idx = 0; idx < counts.length; idx++) {
                                if (counts[idx] > 0) {
                                    count++;
                                }
                            }
                            // With totalCount 2 and two entries already marked, marking a third
                            // does nothing. Unmarking is always allowed.
                            if (count >= totalCount && totalCount > 0) {
                                return;
                            }
                            pendingCount = count + 1;
                        } else {
                            pendingCount--;
                        }
                        // Counts here are only 0 or 1, unlike the shop's 9/3 keys which can go
                        // higher.
                        counts[selectedIndex] = counts[selectedIndex] > 0 ? 0 : 1;
                    } else if (key == 92) {
                        // Command 92 returns right after closing, skipping the route refresh
                        // below. Command 91 closes and then falls through to it.
                        GameEngine.closePopup();
                        return;
                    } else if (key == 91) {
                        GameEngine.closePopup();
                    }
            }
        }
        // Refreshes MapScreen.routeActive after a command when no caller waits. The early returns
        // above skip it.
        if (!callerWaits) {
            MapScreen.routeActive = MapScreen.mapState.findPathToTarget();
        }
    }

    /**
     * The right soft key always sends cancel (1002). In select mode the left key always sends
     * confirm (1001). Otherwise it depends on the state, where 1000 means no confirm, which also
     * disables FIRE in handleKey.
     */
    public final void reset() {
        GameEngine.setBottomRightImage(0, 1002);
        if (selectMode) {
            GameEngine.setBottomLeftImage(1, 1001);
            return;
        }
        switch (MainScreen.getState()) {
            case 14:
                GameEngine.setBottomLeftImage(1, 1001);
                break;
            case 17:
                GameEngine.setBottomLeftImage(1, 1001);
                break;
            case 18:
                GameEngine.setBottomLeftImage(1, 1001);
                break;
            case 19:
                GameEngine.setBottomLeftImage(1, 1001);
                break;
            case 41:
                GameEngine.setBottomLeftImage(-1, 1000);
                break;
            case 46:
                // In the rank list, confirm is offered only for entries with a negative id.
                // Catalog ranks get no confirm.
                if (currentItem() != null && ((Rank) currentItem()).id < 0) {
                    GameEngine.setBottomLeftImage(1, 1001);
                } else {
                    GameEngine.setBottomLeftImage(-1, 1000);
                }
                break;
            default:
                GameEngine.setBottomLeftImage(5, 1001);
                break;
        }
    }
}

/*
 * Runs the top-level game screen: it keeps the current screen state, turns numeric menu commands
 * into calls on the other screens and the request worker, builds the option menus, and shows
 * message and question popups. All of its state is static and shared by every caller: state picks
 * the base screen and changes what keys, paint, update and getSelectedUnit do; menuKind chooses
 * between two menu layouts; and bit 16 of flags holds a pending tile request. Until setState
 * leaves state 1, update only sizes the display once and paint only draws the splash. Commands
 * arrive in dispatchCommand, which runs an action, opens a menu built by showOptionMenu or
 * showMenuFor, or passes unknown ids to GameEngine.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * Only the constructor is an instance member that sets anything; the rest is class-wide, so every
 * MainScreen instance and static caller shares one state, menuKind and flags.
 */
public final class MainScreen extends GameEngine {
    /**
     * Bit flags for this screen; bit 16 is set by requestRedraw and cleared by update after the
     * tile request for the view is sent.
     */
    private static int flags = 0;
    /**
     * Stored by the constructor and used by dispatchCommand to shut down or restart the
     * application. A later construction replaces the earlier value.
     */
    private static CwMidlet midlet = null;
    /**
     * Current screen state number. It starts at 1, where update and paint handle only sizing and
     * the splash, and changes only through setState.
     */
    private static int state = 1;
    /**
     * Receives the value given to setState while MapScreen flag 32 is set, in place of state.
     */
    public static int deferredState = 1;
    /**
     * A value of 1 selects the full menu sets in showOptionMenu and the extra entries in showMenuFor.
     */
    private static int menuKind = 1;
    /**
     * Set once updateSize has run GameEngine.updateSize; nothing in this class clears it again.
     */
    private static boolean initialized = false;

    /**
     * Passes true to the GameEngine constructor and stores the midlet in the shared static field.
     */
    protected MainScreen(CwMidlet midlet) {
        super(true);
        MainScreen.midlet = midlet;
    }

    /**
     * Runs GameEngine.updateSize only on the first call; later calls do nothing while initialized
     * stays true.
     */
    protected static void updateSize() {
        if (!initialized) {
            GameEngine.updateSize();
            initialized = true;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns true while in state 1, after making sure the size is set. When a redraw was
     * requested, it asks for the tiles around the view, marks the map with flag 128 and returns
     * false, skipping GameEngine's update for that frame. In every other case GameEngine decides.
     */
    protected final boolean update() {
        if (state == 1) {
            updateSize();
            return true;
        }
        if ((flags & 16) != 0) {
            // The rectangle is centred on the view with a one-cell margin on each side: viewX 20
            // and viewCols 9 give 9/2 = 4, so columns 20-4-1 = 15 through 20+4+1 = 25; rows are
            // worked out the same way.
            CwMidlet.requestMissingTiles((short) (MapScreen.viewX - MapScreen.viewCols / 2 - 1),
                    (short) (MapScreen.viewY - MapScreen.viewRows / 2 - 1),
                    (short) (MapScreen.viewX + MapScreen.viewCols / 2 + 1),
                    (short) (MapScreen.viewY + MapScreen.viewRows / 2 + 1));
            // The bit is cleared here, so each requestRedraw produces a single tile request no
            // matter how many frames follow.
            flags &= ~16;
            MapScreen.setFlag(128);
            return false;
        }
        return super.update();
    }

    /**
     * In state 3 every key is dropped before GameEngine sees it.
     */
    protected final void handleKey(int keyCode) {
        if (state == 3) {
            return;
        }
        super.handleKey(keyCode);
    }

    /**
     * Asks with message 164. Only a 1001 result goes on, and it takes the same action as command
     * 42: paymentScreen.cancelSpending.
     */
    public static void offerGemPurchase() {
        if (askYesNo(CwMidlet.getString(164)) == 1001) {
            CwMidlet.paymentScreen.cancelSpending();
        }
    }

    /**
     * Runs the action for one menu command id. A case that returns has done its work. A case that
     * breaks (a declined prompt, or no town at the cursor for 110) leaves the switch and does
     * nothing. Ids not listed, and 111 outside state 2, go to GameEngine.dispatchCommand.
     */
    protected final void dispatchCommand(int command) {
        switch (command) {
            // Both exit commands call destroyApp before notifyDestroyed, so the midlet's own
            // shutdown runs before the platform is told the application has ended.
            case 10:
            case 144: {
                midlet.destroyApp(true);
                ((MIDlet) midlet).notifyDestroyed();
                return;
            }
            case 42: {
                CwMidlet.paymentScreen.cancelSpending();
                return;
            }
            case 43: {
                MapScreen.inspectCell();
                return;
            }
            case 44: {
                showError(CwMidlet.gameState.notice.note);
                return;
            }
            case 45: {
                // When selectChain and fallenHeroes are both empty, the player is first asked with
                // message 73. A 1001 answer shows the available list instead. Otherwise, and when
                // either array has entries, the choice for the cursor cell is opened.
                if (CwMidlet.selectChain.length + CwMidlet.gameState.fallenHeroes.length == 0) {
                    if (askYesNo(CwMidlet.getString(73)) == 1001) {
                        CwMidlet.itemList.showAvailable();
                        return;
                    }
                }
                CwMidlet.itemList.showCellChoice(true, MapScreen.cursorX, MapScreen.cursorY);
                return;
            }
            case 46: {
                InfoScreen.showStatus();
                return;
            }
            case 47: {
                CwMidlet.itemList.showAvailable();
                return;
            }
            case 48: {
                CwMidlet.itemList.showInsured();
                return;
            }
            case 50: {
                // While the game is inactive, a turn poll is queued at once with no prompt. While
                // it is active, a full update is queued only after message 189 gets a 1001 answer,
                // and any other answer breaks out with no request.
                if (!CwMidlet.gameState.active) {
                    CwMidlet.requestWorker.queueTurnPoll(CwMidlet.sessionId);
                    CwMidlet.getString(21);
                    return;
                }
                if (askYesNo(CwMidlet.getString(189)) == 1001) {
                    CwMidlet.requestWorker.requestUpdate(CwMidlet.sessionId);
                    CwMidlet.getString(21);
                    return;
                }
                break;
            }
            case 51: {
                MapScreen.startAdventure(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY);
                return;
            }
            case 52: {
                CwMidlet.worldMap.start();
                return;
            }
            case 53: {
                CwMidlet.textView.showHighScores();
                return;
            }
            case 54: {
                // The address is built from partnerId and the jad name, plus a random d parameter,
                // so repeated requests differ. A ConnectionNotFoundException is only printed, and
                // the command still ends normally.
                try {
                    ((MIDlet) CwMidlet.instance).platformRequest(new StringBuffer("http://wap.portal.example/new/").append(CwMidlet.partnerId).append("/").append("game.jad").append("?d=").append(CwMidlet.randomInt(5000)).toString());
                    return;
                } catch (ConnectionNotFoundException ex) {
                    ((Throwable) ex).printStackTrace();
                    return;
                }
            }
            case 55: {
                showOptionMenu(8, MainScreen.menuKind);
                return;
            }
            case 89: {
                if (!CwMidlet.gameState.active) {
                    CwMidlet.requestWorker.queueTurnPoll(CwMidlet.sessionId);
                    CwMidlet.getString(21);
                    return;
                }
                CwMidlet.requestWorker.queueEndTurn(CwMidlet.sessionId);
                CwMidlet.getString(86);
                return;
            }
            case 93: {
                ExtendedRecord target = getSelectedUnit();
                // The prompt is message 190 followed by the hero type's label, a space, the level
                // and a question mark. Dismissal is queued by the unit's id only on a 1001 answer.
                if (askYesNo(new StringBuffer(String.valueOf(CwMidlet.getString(190))).append(CwMidlet.heroTypes[target.type].label).append(" ").append(target.level).append("?").toString()) == 1001) {
                    CwMidlet.requestWorker.queueDismissHero(CwMidlet.sessionId, target.id);
                    CwMidlet.getString(22);
                    return;
                }
                break;
            }
            case 94: {
                // Without enough action points, message 31 is shown and the state does not change.
                if (CwMidlet.gameState.actionPoints < CwMidlet.healCost) {
                    showMessage(CwMidlet.getString(31));
                    return;
                }
                // The selected unit is focused first and the state is set to 10; then the result
                // of findPathToTarget is kept in MapScreen.routeActive.
                MapScreen.focusUnit(getSelectedUnit());
                setState(10);
                MapScreen.routeActive = MapScreen.mapState.findPathToTarget();
                return;
            }
            case 95: {
                MapScreen.focusUnit(getSelectedUnit());
                setState(12);
                return;
            }
            case 96: {
                MapScreen.focusUnit(getSelectedUnit());
                setState(13);
                return;
            }
            case 98: {
                // Works like command 94 but checks massHealCost, enters state 11, and shows the
                // same message 31 when points are short.
                if (CwMidlet.gameState.actionPoints < CwMidlet.massHealCost) {
                    showMessage(CwMidlet.getString(31));
                    return;
                }
                MapScreen.focusUnit(getSelectedUnit());
                setState(11);
                MapScreen.routeActive = MapScreen.mapState.findPathToTarget();
                return;
            }
            case 99: {
                // Commands 99 to 102 match the ids built by showUnitMenu: 99 and 100 for units
                // whose type bits are 3, and 101 and 102 for type bits 2.
                MapScreen.castHeal(1006);
                return;
            }
            case 100:
                MapScreen.castHeal(1014);
                return;
            case 101: {
                MapScreen.castSpell(1005);
                return;
            }
            case 102:
                MapScreen.castSpell(1015);
                return;
            case 103: {
                ExtendedRecord unit;
                // Insurance is only offered while the selected unit stands on the home cell;
                // anywhere else, message 39 is shown.
                if ((unit = getSelectedUnit()).mapX != CwMidlet.gameState.homeX || unit.mapY != CwMidlet.gameState.homeY) {
                    showMessage(CwMidlet.getString(39));
                    return;
                }
                // The count adds the fallen heroes to the insured entries in selectChain. For
                // example, 2 fallen and 1 insured give 3; if doubleValue(templeLevel) returns 3 or
                // less, message 38 is shown and no prompt appears.
                int count = CwMidlet.gameState.fallenHeroes.length;
                int idx = 0;
                while (idx < CwMidlet.selectChain.length) {
                    if (CwMidlet.selectChain[idx++].insured) {
                        ++count;
                    }
                }
                if (count >= CwMidlet.doubleValue(CwMidlet.gameState.templeLevel)) {
                    showMessage(CwMidlet.getString(38));
                    return;
                }
                StringBuffer message;
                (message = new StringBuffer()).append(new StringBuffer(String.valueOf(CwMidlet.getString(191))).append(CwMidlet.heroTypes[unit.type].label).append(" ").append(unit.level).append(CwMidlet.getString(192)).append(CwMidlet.scaleWithBonus(CwMidlet.heroTypes[unit.type].price, unit.level)).toString());
                CwmlTextView.appendImage(message, 17);
                message.append(new StringBuffer(", ").append(1).append(" ").toString());
                CwmlTextView.appendImage(message, 14);
                message.append(" ?");
                if (askYesNo(message.toString()) == 1001) {
                    // After a 1001 answer, the money and gold are checked again against the same
                    // price and the fixed 1. Any shortfall goes to offerGemPurchase and nothing is
                    // queued.
                    if (CwMidlet.scaleWithBonus(CwMidlet.heroTypes[unit.type].price, unit.level) > CwMidlet.gameState.money || 1 > CwMidlet.gameState.gold) {
                        offerGemPurchase();
                        return;
                    }
                    CwMidlet.requestWorker.queueInsureHero(CwMidlet.sessionId, unit.id);
                    CwMidlet.getString(23);
                    return;
                }
                break;
            }
            case 104: {
                ExtendedRecord target;
                // There are two sources for the target. A selected unit is cancelled by its id
                // with false; failing that, a DataRecord in the list is cancelled by its index
                // with true. If neither is present, or the answer is not 1001, the switch is left.
                if ((target = getSelectedUnit()) != null) {
                    if (askYesNo(new StringBuffer(String.valueOf(CwMidlet.getString(193))).append(CwMidlet.heroTypes[target.type].label).append(" ").append(target.level).append(CwMidlet.getString(194)).toString()) == 1001) {
                        CwMidlet.requestWorker.queueCancelInsurance(CwMidlet.sessionId, target.id, false);
                        CwMidlet.getString(24);
                        return;
                    }
                    break;
                }
                if (ItemListCanvas.currentItem() instanceof DataRecord) {
                    DataRecord record = (DataRecord) ItemListCanvas.currentItem();
                    if (askYesNo(new StringBuffer(String.valueOf(CwMidlet.getString(193))).append(CwMidlet.heroTypes[record.type].label).append(" ").append(record.level).append(CwMidlet.getString(194)).toString()) == 1001) {
                        CwMidlet.requestWorker.queueCancelInsurance(CwMidlet.sessionId, record.index, true);
                        CwMidlet.getString(24);
                        return;
                    }
                }
                break;
            }
            case 105: {
                // Expects the current list item to be a DataRecord. The job cap from getMaxHeroes
                // is checked before any prompt appears.
                DataRecord record = (DataRecord) ItemListCanvas.currentItem();
                if (CwMidlet.selectChain.length >= CwMidlet.getMaxHeroes(CwMidlet.gameState.barracksLevel)) {
                    showMessage(CwMidlet.getString(34));
                    return;
                }
                StringBuffer message;
                (message = new StringBuffer()).append(new StringBuffer(String.valueOf(CwMidlet.getString(195))).append(CwMidlet.heroTypes[record.type].label).append(" ").append(record.level).append(CwMidlet.getString(196)).append(record.cost).toString());
                CwmlTextView.appendImage(message, 17);
                // The record's gemCost follows its cost in gold. Both are checked again against the current state after the player
                // confirms.
                message.append(new StringBuffer(", ").append(record.gemCost).append(" ").toString());
                CwmlTextView.appendImage(message, 14);
                message.append(" ?");
                if (askYesNo(message.toString()) == 1001) {
                    if (record.cost > CwMidlet.gameState.money || record.gemCost > CwMidlet.gameState.gold) {
                        offerGemPurchase();
                        return;
                    }
                    // at most five jobs may run from the home position
                    int nearby = 0;
                    int idx = 0;
                    while (idx < CwMidlet.selectChain.length) {
                        int n;
                        // Counts the selectChain entries standing exactly on the home cell. For
                        // example, with five such entries the count reaches 5, message 274 is
                        // shown and no revive request is queued.
                        if (CwMidlet.selectChain[n = idx++].mapX == CwMidlet.gameState.homeX && CwMidlet.selectChain[n].mapY == CwMidlet.gameState.homeY) {
                            ++nearby;
                        }
                    }
                    if (nearby >= 5) {
                        showMessage(CwMidlet.getString(274));
                        return;
                    }
                    CwMidlet.requestWorker.queueReviveHero(CwMidlet.sessionId, record.index);
                    CwMidlet.getString(25);
                    return;
                }
                break;
            }
            case 106: {
                // Opens the rank list for the game state's rankIds, passing true.
                CwMidlet.itemList.showRanksByIds(CwMidlet.gameState.rankIds, true);
                return;
            }
            case 107: {
                // The state becomes 2 before focusing, so that getSelectedUnit reads from the map
                // afterwards. The current list item is cast to ExtendedRecord without a check.
                setState(2);
                MapScreen.focusUnit((ExtendedRecord) ItemListCanvas.currentItem());
                return;
            }
            case 109:
                CwMidlet.itemList.showCellChoice(false, MapScreen.cursorX, MapScreen.cursorY);
                return;
            case 110:
                // Checks in order: the home cell shows the status screen, then a town at the
                // cursor shows its info. Any other cell breaks out and shows nothing.
                if (MapScreen.cursorX == CwMidlet.gameState.homeX && MapScreen.cursorY == CwMidlet.gameState.homeY) {
                    InfoScreen.showStatus();
                    return;
                }
                // Towns are keyed by packPoint of the cell, so the same key is built again for the
                // lookup.
                if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                    InfoScreen.showTownInfo((DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY)));
                    return;
                }
                break;
            case 111: {
                // Only in state 2 does 111 open topic 60; in any other state GameEngine handles
                // the same command id.
                if (state == 2) {
                    CwMidlet.textView.showTopic(60);
                    return;
                }
                super.dispatchCommand(command);
                return;
            }
            case 113: {
                CwMidlet.textView.showTopic(12);
                return;
            }
            case 114: {
                CwMidlet.textView.showTopic(40);
                return;
            }
            case 115: {
                CwMidlet.textView.showTopic(8);
                return;
            }
            case 116: {
                CwMidlet.textView.showTopic(38);
                return;
            }
            case 119: {
                // Mines and portals are looked up by the packed cursor key and the entry is handed
                // to InfoScreen as ItemInfo.
                InfoScreen.showMineInfo((ItemInfo) CwMidlet.gameState.mapData.mines.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY)));
                return;
            }
            case 120: {
                InfoScreen.showPortalInfo((ItemInfo) CwMidlet.gameState.mapData.portals.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY)));
                return;
            }
            case 123: {
                CwMidlet.itemList.showCellChoice(false, MapScreen.cursorX, MapScreen.cursorY);
                return;
            }
            case 129: {
                // The name comes from the town at the cursor through its id, or else from the
                // owner of the stack there, or else stays empty. The compose form opens with it
                // and 0. Command 412 and menu 18 resolve the name the same way.
                String text = "";
                if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                    text = (String) CwMidlet.gameState.mapData.names.get(new Integer(((DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))).id));
                } else if (CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                    ItemSlot slot = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY));
                    text = (String) CwMidlet.gameState.mapData.names.get(new Integer(slot.ownerId));
                }
                CwMidlet.inputForm.openCompose(text, 0);
                return;
            }
            case 130: {
                CwMidlet.battleScreen.openTab(1);
                return;
            }
            case 131: {
                CwMidlet.inputForm.openPage(3, "", false);
                return;
            }
            case 132:
                CwMidlet.battleScreen.openTab(5);
                return;
            case 133: {
                try {
                    ((MIDlet) CwMidlet.instance).platformRequest("http://portal.example/forum/index.php?style=2");
                    return;
                } catch (ConnectionNotFoundException ex) {
                    ((Throwable) ex).printStackTrace();
                    return;
                }
            }
            case 134:
                CwMidlet.battleScreen.openTab(4);
                return;
            // Runs destroyApp and then startApp on the same midlet before showing the login form,
            // restarting the session without leaving the application.
            case 138: {
                midlet.destroyApp(true);
                midlet.startApp();
                CwMidlet.authScreen.showLoginForm();
                return;
            }
            case 139: {
                showOptionMenu(11, MainScreen.menuKind);
                return;
            }
            case 141:
                CwMidlet.textView.openHelp();
                return;
            case 142:
                CwMidlet.battleScreen.openTab(3);
                return;
            case 143: {
                CwMidlet.authScreen.showChangePasswordForm();
                return;
            }
            case 147:
                CwMidlet.battleScreen.openTab(6);
                return;
            case 148:
                CwMidlet.itemList.showBuildings();
                return;
            case 149: {
                // Queues the mission list request for the cursor cell's coordinates.
                CwMidlet.requestWorker.queueTownMissionList(CwMidlet.sessionId, MapScreen.cursorX, MapScreen.cursorY);
                CwMidlet.getString(41);
                return;
            }
            case 150: {
                MapScreen.createBattle();
                return;
            }
            case 151: {
                CwMidlet.battleScreen.openTab(6);
                return;
            }
            case 358: {
                CwMidlet.infoScreen.showPortalForm();
                return;
            }
            case 359:
                if (askYesNo(CwMidlet.getString(369)) == 1001) {
                    // The state returns to 2 before the destroy request is queued, and only after
                    // a 1001 answer to message 369.
                    setState(2);
                    CwMidlet.requestWorker.queueDestroyPortal(CwMidlet.sessionId);
                    return;
                }
                break;
            case 360: {
                setState(2);
                // Moves to the stored portal cell with false as the third argument, after setting
                // state 2.
                MapScreen.moveCursorTo(CwMidlet.gameState.portal.mapX, CwMidlet.gameState.portal.mapY, false);
                return;
            }
            case 361:
                MapScreen.tryTeleportHero();
                return;
            case 365:
                CwMidlet.inputForm.openPage(7, "", false);
                return;
            case 401:
                CwMidlet.clanScreen.rebuild(true);
                return;
            case 412: {
                String text = "";
                if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                    text = (String) CwMidlet.gameState.mapData.names.get(new Integer(((DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))).id));
                } else if (CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                    ItemSlot slot = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY));
                    text = (String) CwMidlet.gameState.mapData.names.get(new Integer(slot.ownerId));
                }
                CwMidlet.clanScreen.showNameDialog(text);
                return;
            }
            case 1017: {
                CwMidlet.tickTimers();
                return;
            }
            default:
                // Every id not handled above, including ones only GameEngine knows, goes to the
                // base class.
                super.dispatchCommand(command);
        }
    }

    /**
     * Type 3 dialog with empty text, shown through showPopup without waiting for it to close.
     */
    public static final void showBusy() {
        GameEngine.showPopup(new MessageDialog(3, ""));
    }

    /**
     * Unlike showMessage, this one waits in showPopupAndWait until the type 1 dialog is dismissed.
     */
    public static final void showNotice(int id) {
        String text = CwMidlet.getString(id);
        GameEngine.showPopupAndWait(new MessageDialog(1, text));
    }

    public static final int askById(int id) {
        return askYesNo(CwMidlet.getString(id));
    }

    /**
     * Blocks in showPopupAndWait and then returns the dialog's result; callers in this class go
     * ahead only when it equals 1001.
     */
    public static final int askYesNo(String text) {
        MessageDialog dialog;
        GameEngine.showPopupAndWait(dialog = new MessageDialog(2, text));
        return dialog.getResult();
    }

    public static final void showMessageId(int id) {
        showMessage(CwMidlet.getString(id));
    }

    /**
     * Does exactly what showMessageId does for the same id.
     */
    public static void displayHint(int id) {
        showMessageId(id);
    }

    /**
     * Type 1 dialog shown without waiting, so the caller continues at once.
     */
    public static final void showMessage(String text) {
        GameEngine.showPopup(new MessageDialog(1, text));
    }

    public static final void showErrorId(int id) {
        showError(CwMidlet.getString(id));
    }

    /**
     * Type 4 dialog without waiting; reached through showErrorId and command 44.
     */
    private static void showError(String text) {
        GameEngine.showPopup(new MessageDialog(4, text));
    }

    /**
     * The low two bits of the hero type's flags choose the entries. Type 2 gets 101, plus 102 when
     * the mass spell is unlocked; type 3 gets 99, plus 100 when mass heal is unlocked and
     * baseAttack is 0. Any other value yields an empty menu. The unlock checks read the level of
     * getSelectedUnit, not of the unit passed in. The ten-slot buffer is trimmed to the n ids
     * used.
     */
    public static final void showUnitMenu(ExtendedRecord unit) {
        int[] ids = new int[10];
        int n = 0;
        int type;
        if ((type = CwMidlet.heroTypes[unit.type].flags & 3) == 2) {
            ids[n++] = 101;
            if (CwMidlet.isMassSpellUnlocked(CwMidlet.gameState.mageTowerLevel, getSelectedUnit().level)) {
                ids[n++] = 102;
            }
        }
        if (type == 3) {
            ids[n++] = 99;
            if (CwMidlet.isMassHealUnlocked(CwMidlet.gameState.templeLevel, getSelectedUnit().level) && CwMidlet.heroTypes[getSelectedUnit().type].baseAttack == 0) {
                ids[n++] = 100;
            }
        }
        int[] result = new int[n];
        System.arraycopy(ids, 0, result, 0, n);
        GameEngine.showMenu(new OptionMenu(result));
    }

    /**
     * Entries are appended in a fixed order: build actions, enter, the full-menu entries, end turn
     * for other menu kinds, then 128, 124 and a help id. For example, with menuKind 1, canEnter
     * true, showBuild false and an uninsured unit, the menu is 107, 47, 93, 103, 128, 124, 111.
     * The most that can be added is 2 + 1 + 3 + 3 = 9 ids, which fits the ten slots.
     */
    public static final void showMenuFor(ExtendedRecord unit, boolean canEnter, boolean showBuild) {
        int[] ids = new int[10];
        int n = 0;
        if (showBuild) {
            int kind;
            if ((kind = CwMidlet.heroTypes[unit.type].flags & 3) == 2 && CwMidlet.isSummonUnlocked(CwMidlet.gameState.mageTowerLevel, getSelectedUnit().level)) {
                ids[n++] = 97;
            }
            if (kind == 3) {
                ids[n++] = 94;
                if (CwMidlet.isMassHealUnlocked(CwMidlet.gameState.templeLevel, getSelectedUnit().level) && CwMidlet.heroTypes[getSelectedUnit().type].baseAttack == 0) {
                    ids[n++] = 98;
                }
            }
        }
        if (canEnter) {
            ids[n++] = 107;
        }
        if (menuKind == 1) {
            ids[n++] = 47;
        }
        if (menuKind == 1) {
            ids[n++] = 93;
            // Shows 103 for an uninsured unit and 104 for an insured one, matching the insure and
            // cancel commands in dispatchCommand.
            if (!unit.insured) {
                ids[n++] = 103;
            } else {
                ids[n++] = 104;
            }
        }
        if (menuKind != 1) {
            ids[n++] = 89;
        }
        ids[n++] = 128;
        ids[n++] = 124;
        // State 19 replaces 111 with 116 as the last entry.
        if (state == 19) {
            ids[n++] = 116;
        } else {
            ids[n++] = 111;
        }
        int[] result = new int[n];
        System.arraycopy(ids, 0, result, 0, n);
        GameEngine.showMenu(new OptionMenu(result));
    }

    // variant 1 builds the full menu set, any other value the reduced one
    public static final void showOptionMenu(int menu, int variant) {
        // Each branch either sets ids and breaks to show an OptionMenu, or returns early: menus
        // 14, 19 and 25 may set a pending command, and menu 15 returns silently when there are no
        // matches. The reduced table has no cases 16, 17, 20 to 23, 27 or 30, so those numbers
        // throw there, and 24 throws in both tables.
        int[] ids;
        if (variant == 1) {
            switch (menu) {
                case 0: {
                    // Without a unit at the cursor, 54 and 43 are left out. With a unit, 54 is put
                    // first only when an update is available, giving 10 entries instead of 9.
                    ids = MapScreen.mapState.hasUnitAt(MapScreen.cursorX, MapScreen.cursorY) ? (CwMidlet.gameState.updateAvailable ? new int[]{54, 52, 43, 46, 45, 106, 51, 141, 139, 55} : new int[]{52, 43, 46, 45, 106, 51, 141, 139, 55}) : new int[]{52, 46, 45, 106, 51, 141, 139, 55};
                    break;
                }
                case 5:
                    ids = new int[]{47, 105, 104, 116};
                    break;
                case 8:
                    ids = new int[]{401, 42, 147, 53, 142, 143, 50, 138, 144};
                    break;
                case 9:
                    // A missing portal offers 358. A portal whose seconds are 0 offers 360, 361
                    // and 359. Any other seconds value leaves out 361.
                    if (CwMidlet.gameState.portal == null) {
                        ids = new int[]{47, 48, 148, 358, 115};
                    } else if (CwMidlet.gameState.portal.seconds == 0) {
                        ids = new int[]{47, 48, 148, 360, 361, 359, 115};
                    } else {
                        ids = new int[]{47, 48, 148, 360, 359, 115};
                    }
                    break;
                case 10:
                    ids = new int[]{129, 149, 115};
                    break;
                case 11:
                    // An empty clan name drops 134. clanName must not be null here.
                    if (CwMidlet.gameState.clanName.equals("")) {
                        ids = new int[]{132, 130, 129, 131, 133};
                    } else {
                        ids = new int[]{132, 134, 130, 129, 131, 133};
                    }
                    break;
                case 12:
                    ids = new int[]{210, 211, 212, 213, 113};
                    break;
                case 13:
                    ids = new int[]{213, 211};
                    break;
                case 14: {
                    // A selected map unit turns this menu into pending command 109; the home cell
                    // turns it into 110. Only other cells show the two-entry menu.
                    if (null != MapScreen.getSelected()) {
                        GameEngine.setPendingCommand(109);
                        return;
                    }
                    if (MapScreen.cursorX == CwMidlet.gameState.homeX && MapScreen.cursorY == CwMidlet.gameState.homeY) {
                        GameEngine.setPendingCommand(110);
                        return;
                    }
                    ids = new int[]{110, 109};
                    break;
                }
                case 15:
                    if (BattleScreen.matches.length == 0) {
                        return;
                    }
                    ids = new int[]{108, 114};
                    break;
                case 16:
                    if (ItemListCanvas.requirementsMet) {
                        ids = new int[]{118, 111};
                        break;
                    }
                    ids = new int[]{111};
                    break;
                case 17:
                    int type = ItemListCanvas.currentType();
                    // An upgrade running on this building type with hours left offers 121.
                    // Otherwise a building below level 10 whose upgrade entry at selectedIndex is
                    // recruitable offers 122. Every case ends with 51 and 112.
                    if (CwMidlet.gameState.upgradeBuilding == type && CwMidlet.gameState.upgradeHours > 0) {
                        ids = new int[]{121, 51, 112};
                    } else if (CwMidlet.getBuildingLevel(type) < 10 && CwMidlet.buildingUpgrades[ItemListCanvas.selectedIndex].recruitable) {
                        ids = new int[]{122, 51, 112};
                    } else {
                        ids = new int[]{51, 112};
                    }
                    break;
                case 18:
                    String text = "";
                    if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                        text = (String) CwMidlet.gameState.mapData.names.get(new Integer(((DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))).id));
                    } else if (CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                        ItemSlot slot = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY));
                        text = (String) CwMidlet.gameState.mapData.names.get(new Integer(slot.ownerId));
                    }
                    // A name equal to string 0 gets only 111. A clan leader with a non-empty clan
                    // name also gets 412 for a name found at the cursor.
                    if (text.equals(CwMidlet.getString(0))) {
                        ids = new int[]{111};
                    } else if (CwMidlet.gameState.clanName.length() > 0 && CwMidlet.gameState.clanLeader) {
                        ids = new int[]{129, 412, 111};
                    } else {
                        ids = new int[]{129, 111};
                    }
                    break;
                case 19: {
                    if (null != MapScreen.getSelected()) {
                        GameEngine.setPendingCommand(109);
                        return;
                    }
                    ids = new int[]{119, 109};
                    break;
                }
                case 20:
                    ids = new int[]{90, 92};
                    break;
				case 21:
					ids = new int[]{91, 117};
					break;
                case 22:
                    ids = new int[]{149, 115};
                    break;
                case 23:
                    ids = new int[]{366};
                    break;
                case 25:
                    if (null != MapScreen.getSelected()) {
                        GameEngine.setPendingCommand(109);
                        return;
                    }
                    ids = new int[]{120, 109};
                    break;
                case 26:
                    ids = new int[]{440, 441};
                    break;
                case 27:
                    ids = new int[]{150, 151};
                    break;
                case 28:
                    if (CwMidlet.gameState.clanName.equals("")) {
                        ids = new int[]{132, 130, 147};
                    } else {
                        ids = new int[]{132, 134, 130, 147};
                    }
                    break;
                case 29:
                    // The ids for this menu come straight from battleScreen.menuItems.
                    ids = CwMidlet.battleScreen.menuItems();
                    break;
                case 30:
                    ids = new int[]{126};
                    break;
                default:
                    throw new RuntimeException("Unknown menu type");
            }
        } else {
            switch (menu) {
                case 0: {
                    // In the reduced layout, menu 0 starts with 89 and has 44 instead of 46; 43
                    // appears only when a unit is at the cursor.
                    ids = MapScreen.mapState.hasUnitAt(MapScreen.cursorX, MapScreen.cursorY) ? new int[]{89, 44, 43, 45, 88, 141, 52, 139, 55} : new int[]{89, 44, 45, 88, 141, 52, 139, 55};
                    break;
                }
                case 5:
                    ids = new int[]{105, 104, 116};
                    break;
                case 8:
                    ids = new int[]{139, 401, 142, 143, 50, 138, 144};
                    break;
                case 9:
                    ids = new int[]{47, 148, 115};
                    break;
                case 10:
                    ids = new int[]{129, 115};
                    break;
                case 11:
                    if (CwMidlet.gameState.clanName.equals("")) {
                        ids = new int[]{132, 130, 129, 131, 133};
                    } else {
                        ids = new int[]{132, 134, 130, 129, 131, 133};
                    }
                    break;
                case 12:
                    ids = new int[]{210, 211, 212, 213, 113};
                    break;
                case 13:
                    ids = new int[]{213, 211};
                    break;
                case 14: {
                    if (null != MapScreen.getSelected()) {
                        GameEngine.setPendingCommand(109);
                        return;
                    }
                    if (MapScreen.cursorX == CwMidlet.gameState.homeX && MapScreen.cursorY == CwMidlet.gameState.homeY) {
                        GameEngine.setPendingCommand(110);
                        return;
                    }
                    ids = new int[]{110, 109};
                    break;
                }
                case 15:
                    if (BattleScreen.matches.length == 0) {
                        return;
                    }
                    ids = new int[]{108, 114};
                    break;
                case 18:
                    String text = "";
                    if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                        text = (String) CwMidlet.gameState.mapData.names.get(new Integer(((DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))).id));
                    } else if (CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY))) {
                        ItemSlot slot = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(MapScreen.cursorX, MapScreen.cursorY));
                        text = (String) CwMidlet.gameState.mapData.names.get(new Integer(slot.ownerId));
                    }
                    // In the reduced layout there is no clan-leader branch; 128 stays in both
                    // arrays and only 129 depends on the name.
                    if (text.equals(CwMidlet.getString(0))) {
                        ids = new int[]{128, 111};
                    } else {
                        ids = new int[]{129, 128, 111};
                    }
                    break;
                case 19: {
                    if (null != MapScreen.getSelected()) {
                        GameEngine.setPendingCommand(109);
                        return;
                    }
                    ids = new int[]{119, 109};
                    break;
                }
                case 25:
                    if (null != MapScreen.getSelected()) {
                        GameEngine.setPendingCommand(109);
                        return;
                    }
                    ids = new int[]{120, 109};
                    break;
                case 26:
                    ids = new int[]{440, 441};
                    break;
                case 28:
                    if (CwMidlet.gameState.clanName.equals("")) {
                        ids = new int[]{132, 130, 147};
                    } else {
                        ids = new int[]{132, 134, 130, 147};
                    }
                    break;
                case 29:
                    ids = CwMidlet.battleScreen.menuItems();
                    break;
                default:
                    // The menu number is appended straight after the text with no separator,
                    // unlike the full table's message.
                    throw new RuntimeException(new StringBuffer("Unknown menu type").append(menu).toString());
            }
        }
        // Reached only after one of the cases has set ids.
        GameEngine.showMenu(new OptionMenu(ids));
    }

    public static final void setMenuKind(int kind) {
        MainScreen.menuKind = kind;
    }

    /**
     * While MapScreen flag 32 is set, the new state is only stored in deferredState: state, the
     * base screen and the display stay as they are. Otherwise the state is stored, the matching
     * screen becomes GameEngine.baseScreen, and the display is refreshed. States 0 and 1 and any
     * unlisted number leave no base screen.
     */
    public static final void setState(int newState) {
        if (MapScreen.hasFlag(32)) {
            MainScreen.deferredState = newState;
            return;
        }
        state = newState;
        switch (newState) {
            case 0:
            case 1: {
                GameEngine.baseScreen = null;
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 25:
            case 26:
            case 31:
            case 33:
            case 34:
            case 35:
            case 37:
                GameEngine.baseScreen = CwMidlet.mapScreen;
                break;
            case 9:
            case 14:
            case 17:
            case 18:
            case 19:
            case 38:
            case 41:
            case 46:
                GameEngine.baseScreen = CwMidlet.itemList;
                break;
            case 15:
            case 16:
            case 30:
            case 42:
            case 44:
                GameEngine.baseScreen = CwMidlet.infoScreen;
                break;
            case 23:
            case 28:
                GameEngine.baseScreen = CwMidlet.battleScreen;
                break;
            case 24:
            case 40:
                GameEngine.baseScreen = CwMidlet.textView;
                break;
            case 39:
                GameEngine.baseScreen = CwMidlet.worldMap;
                break;
            case 43:
                GameEngine.baseScreen = CwMidlet.clanScreen;
                break;
            case 47: {
                GameEngine.baseScreen = CwMidlet.authScreen;
                break;
            }
            case 48: {
                GameEngine.baseScreen = CwMidlet.paymentScreen;
                break;
            }
            default:
                GameEngine.baseScreen = null;
                break;
        }
        GameEngine.refreshDisplay();
    }

    /**
     * Returns the value last applied by setState, not any deferred one.
     */
    public static final int getState() {
        return state;
    }

    public static final int getMenuKind() {
        return menuKind;
    }

    // the view area is invalidated on the next update
    public static final void requestRedraw() {
        flags |= 16;
    }

    /**
     * In state 2 the selected map unit is returned. In states 14 and 19 the current list item is
     * returned, but only if it is an ExtendedRecord. Everything else gives null: for example,
     * state 19 with a DataRecord as the current item returns null.
     */
    public static final ExtendedRecord getSelectedUnit() {
        if (state == 2) {
            return MapScreen.getSelected();
        }
        if (state != 14 && state != 19 || !(ItemListCanvas.currentItem() instanceof ExtendedRecord)) {
            return null;
        }
        return (ExtendedRecord) ItemListCanvas.currentItem();
    }

    /**
     * State 1 draws only the splash; every other state paints through GameEngine.
     */
    protected final void paint() {
        if (state == 1) {
            GameEngine.drawSplash();
            return;
        }
        super.paint();
    }
}

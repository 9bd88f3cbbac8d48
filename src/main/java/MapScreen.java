/*
 * Runs the adventure map screen: a cursor and a view move over a tile map, the terrain is kept
 * pre-rendered in mapBuffer, and units, towns, mines, portal sites, the route preview and queued
 * PathMap animations are drawn over it each frame. update polls the held key, steps the cursor
 * four pixels per frame, lets the drift follow the cursor and scrolls the view a whole tile at a
 * time through a five-step scroll sequence; paint then draws from mapState, which refreshMapArea
 * fills from CwMidlet.gameState.mapData and CwMidlet.selectChain. Key presses and menu commands
 * become requests on CwMidlet.requestWorker, after the acting and target units are snapshotted
 * into actorCopy and targetCopy; the show...Result methods later read those copies, queue PathMap
 * entries and start the transition. Almost all state is static and shared with other classes, and
 * the constructor must run before any other member, since it sizes the view, the tile grids and
 * the buffer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One instance holds only moveDirX and moveDirY, the direction of the scroll sequence in progress;
 * all other state is static, so cursorX, viewX, selectedIndex and the unit copies are read and
 * written directly by other classes.
 */
public final class MapScreen implements Screen {

	/** Effect codes waiting to be shown after the current one. */
	private static Vector pendingEffects = new Vector();

	/** The effect code currently shown. */
	private static int effectMode = 0;

	private static int frameCount = 0;

	private static int maxOffset = 64;

	/** The height of the font line in pixels. */
	public static int fontLineHeight = 0;

	/** The cursor x position. */
	public static int cursorX;

	/** The cursor y position. */
	public static int cursorY;

	/** The movement direction in the x axis. */
	private static byte stepX = 0;

	/** The movement direction in the y axis. */
	private static byte stepY = 0;

	/** The last prepared view x position. */
	private static int lastViewX = 0;

	/** The last prepared view y position. */
	private static int lastViewY = 0;

	/** The pixel offset in the x axis (sub-tile scroll). */
	private static int pixelOffsetX = 0;

	/** The pixel offset in the y axis (sub-tile scroll). */
	private static int pixelOffsetY = 0;

	/** The screen drift in the x axis. */
	private static byte driftX = 0;

	/** The screen drift in the y axis. */
	private static byte driftY = 0;

	/** The view x position. */
	public static int viewX;

	/** The view y position. */
	public static int viewY;

	/** The scroll direction in the x axis. */
	private int moveDirX;

	/** The scroll direction in the y axis. */
	private int moveDirY;

	/** The pending cursor x position. */
	private static int pendingX;

	/** The pending cursor y position. */
	private static int pendingY;

	/** The anchor position x. */
	public static int actorX;

	/** The anchor position y. */
	public static int actorY;

	/** The action target position x. */
	public static int actionX;

	/** The action target position y. */
	public static int actionY;

	/** The input flags bitmask. */
	private static int inputFlags = 0;

	/** The currently selected unit index (-1 if none). */
	public static int selectedIndex = -1;

	/** The repeat count for consecutive same-position units. */
	public static int selectedPawn = 0;

	public static int stackOwnerId = -1;

	/** Whether the defense text of the selected unit is queued with the next preview. */
	public static boolean defenseChanged = false;

	/** The map columns (viewing size). */
	public static int viewCols;

	/** The map rows (viewing size). */
	public static int viewRows;

	/** The map buffer image. */
	private static Image mapBuffer = null;

	/** The map buffer graphics. */
	private static Graphics mapGraphics = null;

	/** The map state. */
	public static PathMap mapState = null;

	/** Copy of the target unit. */
	public static MapObject targetCopy = new MapObject();

	/** Copy of the acting unit. */
	public static MapObject actorCopy = new MapObject();

	/** Copy of the attacked town. */
	private static DataBlock blockCopy = new DataBlock();

	/** Copy of the attacked site. */
	private static ItemInfo itemCopy = new ItemInfo();

	/** The stat bar. */
	private static CwmlTextLayout statBar;

	/** The info bar. */
	private static CwmlTextLayout infoBar;

	/** Whether to show the stat bar. */
	private static boolean showStatBar = true;

	/** The tile drawing offset x. */
	public static int drawOffsetX;

	/** The tile drawing offset y. */
	public static int drawOffsetY;

	/** Quarter tile index x. */
	private static int tileIndexX;

	/** Quarter tile index y. */
	private static int tileIndexY;

	/** The list of map tiles. */
	public static Image[] tileImages;

	/**
	 * Tile level per view cell plus a one-cell border. nextLevels and nextVisible are scratch
	 * arrays that shiftTileGrid swaps with tileLevels and tileVisible.
	 */
	private static int[][] tileLevels;
	/**
	 * Whether a bordered cell is near an own unit, from CwMidlet.isNearOwnUnit; redrawTiles fills
	 * a cell solid instead of drawing terrain when its entry is false.
	 */
	private static boolean[][] tileVisible;
	/**
	 * Scratch grid that shiftTileGrid fills with the next tile levels and then swaps in; between
	 * calls it holds the previous grid, which is overwritten before use.
	 */
	private static int[][] nextLevels;
	/**
	 * Scratch counterpart of tileVisible, swapped in the same way.
	 */
	private static boolean[][] nextVisible;
	/**
	 * With edgeScroll true, a view step copies the existing buffer over by one tile and
	 * redrawTiles paints only the uncovered border; with it false every cell is redrawn. It is not
	 * reassigned in this class.
	 */
	private static boolean edgeScroll = true;
	/**
	 * True when the last computePath from the selected unit to the cursor returned true. paint
	 * draws the route only while it is set, and handleMapTap acts on the route target only while
	 * it is set, clearing it before acting.
	 */
	public static boolean routeActive = false;

	/**
	 * Rank chosen in useCard; its id is sent with queueUseItem, and it stays set until the next
	 * useCard.
	 */
	public static Rank pendingCard = null;

	/** Scroll phase: 0 = idle, 1-5 = steps of the scroll sequence. */
	public static int scrollPhase = 0;

	/**
	 * Builds the view for the screen size and loads the terrain images. The counts are made odd so
	 * viewCols / 2 names a centre column: a 240 by 320 screen gives 240 / 32 + 3 = 10, bumped to
	 * 11 columns, and 320 / 32 + 3 = 13 rows.
	 */
	public MapScreen() {
		// Calculate map view size.
		viewCols = GameEngine.width / 32 + 3;
		if (viewCols % 2 == 0) {
			viewCols++;
		}

		viewRows = GameEngine.height / 32 + 3;
		if (viewRows % 2 == 0) {
			viewRows++;
		}

		// mapState covers the same view size; refreshMapArea sets its origin before filling it.
		mapState = new PathMap(viewCols, viewRows);

		// The tile grids carry a one-cell border on every side, so index [col + 1][row + 1] is
		// view cell (col, row) and redrawTiles can read neighbours at col and col + 2 without
		// bounds checks.
		tileLevels = new int[viewCols + 2][viewRows + 2];
		tileVisible = new boolean[viewCols + 2][viewRows + 2];
		nextLevels = new int[viewCols + 2][viewRows + 2];
		nextVisible = new boolean[viewCols + 2][viewRows + 2];
		// Load map images.
		tileImages = new Image[5];
		// Tile levels 0 and 1 share one sheet and levels 2 to 4 have their own; with five entries,
		// redrawTiles treats any level of 5 or more as terrain it cannot draw.
		tileImages[0] = tileImages[1] = CwMidlet.getImage(18);
		tileImages[2] = CwMidlet.getImage(19);
		tileImages[3] = CwMidlet.getImage(20);
		tileImages[4] = CwMidlet.getImage(21);

		// The buffer covers the whole view at 32 pixels per cell, for example 11 by 13 cells gives
		// 352 by 416 pixels, more than the screen, so the drift can move it without exposing an
		// edge.
		mapBuffer = Image.createImage(viewCols << 5, viewRows << 5);
		mapGraphics = mapBuffer.getGraphics();
		// Initialize font line height.
		fontLineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1;
	}

	/** Resets the cursor position and target state. */
	public static final void resetState() {
		driftX = 0;
		driftY = 0;
		stepX = 0;
		stepY = 0;
		inputFlags = 0;
		selectedIndex = -1;
		selectedPawn = 0;
		stackOwnerId = -1;
	}

	/**
	 * Dispatches command ids from menus, dialogs and stack requests; each id is handled by at most
	 * one branch and ids not listed are ignored.
	 */
	public final void onResult(int commandId, Component control) {
		if (commandId == 1001) {
			// 1001, the id of the left soft key set in reset, opens the unit menu for the selected
			// unit, or the option menu when nothing is selected.
			if (selectedIndex != -1) {
				MainScreen.showMenuFor(getSelected(), false, true);
				return;
			}
			MainScreen.showOptionMenu(0, MainScreen.getMenuKind());
			return;
		}
		if (commandId == 1002) {
			// In map state 2, 1002 first drops a selection and its route; only with nothing
			// selected does it open option menu 8. In the targeting states 10 to 13 it returns to
			// state 2 and clears the route.
			if (MainScreen.getState() == 2) {
				if (selectedIndex != -1) {
					selectedIndex = -1;
					PathMap.clearPath();
					refreshMapArea(false);
					buildStatusBar(cursorX, cursorY);
					return;
				}
				MainScreen.showOptionMenu(8, MainScreen.getMenuKind());
				return;
			}
			if (MainScreen.getState() == 10 || MainScreen.getState() == 11
					|| MainScreen.getState() == 12 || MainScreen.getState() == 13) {
				MainScreen.setState(2);
				PathMap.clearPath();
				return;
			}
			return;
		}
		// Both ids of each pair go to the same method, which tells the single from the mass
		// version by the id.
		if (commandId == 1005 || commandId == 1015) {
			castSpell(commandId);
			return;
		}
		if (commandId == 1006 || commandId == 1014) {
			castHeal(commandId);
			return;
		}
		if (commandId == 1016) {
			performPrimaryAction();
			return;
		}
		// Character literals are compared by their char codes, so these ids share the int range
		// with the numeric ones.
		if (commandId == 'a') {
			trySummonHero();
			return;
		}
		if (commandId == 361) {
			tryTeleportHero();
			return;
		}
		if (commandId == 145) {
			replayTurn();
			return;
		}
		// Leaving the session is queued only when the confirmation dialog answers 1001.
		if (commandId == 'X') {
			if (MainScreen.askById(338) == 1001) {
				CwMidlet.requestWorker.queueExitSession(CwMidlet.sessionId);
			}
			return;
		}
		if (commandId == '|') {
			useCard(getSelected());
			return;
		}
		// Shows the rank list of the selected unit, or message 470 when it has no ranks. This
		// branch and the '|' branch call members of getSelected() directly, so they expect a
		// selected unit.
		if (commandId == '\u0080') {
			if (getSelected().ranks.length == 0) {
				MainScreen.showMessageId(470);
				return;
			}
			CwMidlet.itemList.showHeroRanks(getSelected().ranks);
		}
	}

	public final void onAction(int action) {
	}

	/**
	 * Handles discrete key presses; cursor movement itself comes from update polling the held key.
	 * A press is ignored entirely while a cursor step is in progress, so actions always see whole
	 * cell coordinates.
	 */
	public final void handleKey(int keyCode, int gameAction, byte dx, byte dy) {
		if (stepX != 0 || stepY != 0) {
			return;
		}
		if (MainScreen.getState() == 2) {
			if (keyCode == Canvas.KEY_STAR) {
				MainScreen.showOptionMenu(8, MainScreen.getMenuKind());
				return;
			}
			// Operator precedence makes this (FIRE and not a soft key) or the 5 key, so a soft key
			// that maps to FIRE does not select.
			if (gameAction == Canvas.FIRE && !GameEngine.isSoftKey(keyCode, gameAction) || keyCode == Canvas.KEY_NUM5) {
				// Fire key or center key: treat as select action.
				handleMapTap();
				return;
			}
			// Key 0 opens the information for the cursor cell.
			if (keyCode == Canvas.KEY_NUM0) {
				inspectCell();
				return;
			}
			// The search starts after the current unit and wraps around. selectedPawn follows how
			// many consecutive list entries share a cell, which gives the pawn to highlight. The
			// start values cannot match a real cell.
			if (keyCode == Canvas.KEY_POUND) {
				// Jump to the next unit that can still move.
				ExtendedRecord selUnit = getSelected();
				int lastX = -1000000;
				int lastY = -1000000;
				if (selectedIndex != -1) {
					lastX = selUnit.mapX;
					lastY = selUnit.mapY;
				}
				int oldIndex = selectedIndex;
				boolean found = false;
				// With nothing selected the scan starts at the first unit, otherwise at the one
				// after the current selection, so repeated presses step through the units that
				// still have moves.
				int scanStart = selectedIndex == -1 ? 0 : selectedIndex + 1;
				for (int scan = scanStart; scan < CwMidlet.selectChain.length; scan++) {
					ExtendedRecord ex = CwMidlet.selectChain[scan];
					if (lastX == ex.mapX && lastY == ex.mapY) {
						selectedPawn++;
					} else {
						selectedPawn = 0;
					}
					lastX = ex.mapX;
					lastY = ex.mapY;
					if (CwMidlet.selectChain[scan].moves > 0) {
						selectedIndex = scan;
						found = true;
						break;
					}
				}
				// When the forward scan found nothing, the search wraps to the chain start and
				// runs up to and including the current unit, so a lone unit with moves stays
				// selected; with nothing selected this loop runs zero times. Example: five units,
				// unit 3 selected, only units 1 and 3 with moves: the first scan checks 4 and
				// fails, the wrap checks 0 and then selects 1.
				if (selectedIndex == oldIndex) {
					for (int scan = 0; scan < selectedIndex + 1; scan++) {
						ExtendedRecord ex = CwMidlet.selectChain[scan];
						if (lastX == ex.mapX && lastY == ex.mapY) {
							selectedPawn++;
						} else {
							selectedPawn = 0;
						}
						lastX = ex.mapX;
						lastY = ex.mapY;
						if (CwMidlet.selectChain[scan].moves > 0) {
							selectedIndex = scan;
							found = true;
							break;
						}
					}
				}
				// found stays false only when neither scan met a unit with moves; selectedIndex
				// then keeps its old value.
				if (!found) {
					MainScreen.showMessageId(327);
				}
				// With no unit selected, selectedPawn -1 highlights no pawn.
				if (selectedIndex == -1) {
					selectedPawn = -1;
					if (MainScreen.getMenuKind() == 1) {
						moveCursorTo(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, false);
					}
				} else {
					ExtendedRecord nextUnit = CwMidlet.selectChain[selectedIndex];
					moveCursorTo(nextUnit.mapX, nextUnit.mapY, false);
				}
				// After the cursor move, the map, status bar and route are rebuilt for the new
				// selection.
				refreshMapArea(true);
				refreshStatusBar();
				mapState.findPathToTarget();
				return;
			}
		}
		// Outside state 2, only the targeting states 10 and 11 act on a key, and only on FIRE or
		// 5, which go to handleMapTap; every other key returns unhandled.
		if (MainScreen.getState() != 10 && MainScreen.getState() != 11 || gameAction != Canvas.FIRE && keyCode != Canvas.KEY_NUM5) {
			if (dx == 0 && dy == 0 && keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
				return;
			}
			return;
		}
		handleMapTap();
	}

	public static final void refreshStatusBar() {
		buildStatusBar(cursorX, cursorY);
	}

	/**
	 * Rebuilds both text bars for cell (x, y). infoBar holds the top resource line; statBar holds
	 * the cell description, laid out as an optional first line of rank icons or a description from
	 * sb, then the stat line. Panels are tried in a fixed order: selected unit on the cell, home,
	 * portal countdown, town, mine, portal site, then any units, and only the first match is used.
	 * Any exception is logged and leaves the previous layouts in place.
	 */
	public static final void buildStatusBar(int x, int y) {
		try {
			StringBuffer sb = new StringBuffer();
			StringBuffer statText = new StringBuffer(32);
			StringBuffer infoText = new StringBuffer();
			statText.append('~').append('S');
			sb.append('~').append('S').append(" ");
			CwmlTextLayout.appendAlign(infoText, 1);
			infoText.append('~').append('S');
			// hasUnits is consulted only by the final fallback panel.
			boolean hasUnits = mapState.getCount(x, y) != 0;
			ExtendedRecord unit = getSelected();

			// Build info bar text
			if (MainScreen.getMenuKind() == 1) {
				// With menu kind 1 the info line shows player mode, gold and action points.
				CwmlTextLayout.appendImage(infoText, 17);
				infoText.append(' ').append(CwMidlet.gameState.playerMode).append(' ');
				CwmlTextLayout.appendImage(infoText, 14);
				infoText.append(' ').append(CwMidlet.gameState.gold).append(' ');
				CwmlTextLayout.appendImage(infoText, 58);
				infoText.append(' ').append(CwMidlet.gameState.actionPoints).append(' ');
			} else {
				// Other menu kinds show the notice value, the remaining stages and action points,
				// then a second line with the turn timer.
				infoText.append(' ').append(CwMidlet.gameState.notice.value).append(' ');
				// Remaining stages are the limit minus the stage, written over the limit: limit 10
				// at stage 3 shows 7/10.
				infoText.append(CwMidlet.gameState.notice.limit - CwMidlet.gameState.stage).append('/')
						.append(CwMidlet.gameState.notice.limit);
				CwmlTextLayout.appendImage(infoText, 58);
				infoText.append(' ').append(CwMidlet.gameState.actionPoints).append(' ');
				CwmlTextLayout.appendNewline(infoText);
				CwmlTextLayout.appendAlign(infoText, 1);
				CwmlTextLayout.appendImage(infoText, 12);
				// With the timer on, the absolute value of the seconds left is shown; otherwise
				// the number of turns left.
				if (CwMidlet.gameState.timerEnabled) {
					infoText.append(Math.abs(CwMidlet.gameState.turnSecondsLeft));
				} else {
					infoText.append(CwMidlet.gameState.turnsLeft);
				}
			}

			// Cleared here and set by each panel that gets filled, so paint hides the bottom bar
			// for cells with nothing to describe.
			showStatBar = false;

			// In state 0 no panel is built, only the info bar.
			if (MainScreen.getState() != 0) {
				if (unit != null && unit.mapX == x && unit.mapY == y) {
					// Unit info panel
					CwmlTextLayout.appendImage(statText, 15);
					statText.append(' ').append(Integer.toString(unit.hp)).append('/');
					statText.append(Integer.toString(unit.maxHp));
					statText.append(' ');
					CwmlTextLayout.appendImage(statText, 16);
					statText.append(' ').append(Integer.toString(unit.level)).append(' ');
					// The low two bits of the hero type flags pick the attack icon and value: kind
					// 3 shows icon 55 and the others icon 10; kinds 2 and 3 show spellPower and
					// kinds 0 and 1 attack. The same rule repeats for foreign stacks and own units
					// below.
					if ((CwMidlet.heroTypes[unit.type].flags & 3) == 3) {
						CwmlTextLayout.appendImage(statText, 55);
					} else {
						CwmlTextLayout.appendImage(statText, 10);
					}
					if ((CwMidlet.heroTypes[unit.type].flags & 3) != 3
							&& (CwMidlet.heroTypes[unit.type].flags & 3) != 2) {
						statText.append(' ').append(unit.attack).append(' ');
					} else {
						statText.append(' ').append(unit.spellPower).append(' ');
					}
					CwmlTextLayout.appendImage(statText, 13);
					statText.append(' ').append(unit.defense);
					statText.append(' ').append(CwMidlet.heroTypes[unit.type].label);
					Point[] ranks = unit.ranks;
					int rankCount = ranks.length;
					for (int i = 0; i < rankCount; i++) {
						// Rank icons go to sb, which becomes the first line of the stat bar; each
						// icon is looked up in mapData.ranks by the x of the rank point.
						CwmlTextLayout.appendImage(sb, ((Rank) CwMidlet.gameState.mapData.ranks.get(new Integer(ranks[i].x))).imageId);
						sb.append(' ');
					}
					showStatBar = true;
				} else if (CwMidlet.gameState != null && x == CwMidlet.gameState.homeX
						&& y == CwMidlet.gameState.homeY) {
					// Player stats panel
					statText.append(CwMidlet.getString(296));
					statText.append(": ").append(Integer.toString(CwMidlet.gameState.playerMode));
					statText.append(' ');
					CwmlTextLayout.appendImage(statText, 13);
					statText.append(' ').append(CwMidlet.timesTen(CwMidlet.gameState.wallsLevel));
					statText.append(' ');
					// The upgrade icon shows only while a building upgrade is set and its hours
					// are not negative.
					if (CwMidlet.gameState.upgradeBuilding != 0 && CwMidlet.gameState.upgradeHours >= 0) {
						CwmlTextLayout.appendImage(statText, 53);
					}
					showStatBar = true;
				} else if (CwMidlet.gameState != null && CwMidlet.gameState.portal != null
						&& x == CwMidlet.gameState.portal.mapX && y == CwMidlet.gameState.portal.mapY) {
					// Countdown info
					Countdown countdown = CwMidlet.gameState.portal;
					StringBuffer csb = new StringBuffer();
					csb.append(' ');
					csb.append(CwMidlet.getString(355));
					// The time icon and hours appear only while the countdown still has seconds
					// left; its strength is always shown.
					if (countdown.seconds > 0) {
						csb.append(' ');
						CwmlTextLayout.appendImage(csb, 53);
						csb.append(' ');
						csb.append(countdown.getHours()).append(' ');
					}
					csb.append(' ');
					CwmlTextLayout.appendImage(csb, 15);
					csb.append(' ');
					csb.append(countdown.strength).append(' ');
					statText.append((Object) csb);
					showStatBar = true;
				} else if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(x, y))) {
					// Town info
					DataBlock town = (DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(x, y));
					String text = (String) CwMidlet.gameState.mapData.descriptions.get(new Integer(town.id));
					if (text != null && text.length() > 0) {
						sb.append(CwMidlet.getString(419));
						sb.append(text);
					}
					text = (String) CwMidlet.gameState.mapData.names.get(new Integer(town.id));
					// A name equal to string 0 from CwMidlet.getString is left out, so the
					// garrison text starts the line.
					if (!text.equals(CwMidlet.getString(0))) {
						statText.append(text);
					}
					statText.append(' ').append(CwMidlet.getString(296));
					statText.append(": ").append(Integer.toString(town.garrison));
					statText.append(' ');
					CwmlTextLayout.appendImage(statText, 13);
					statText.append(' ').append(CwMidlet.timesTen(town.wallsLevel));
					statText.append(' ');
					CwmlTextLayout.appendImage(statText, 16);
					statText.append(' ').append(Integer.toString(town.level));
					statText.append(' ');
					showStatBar = true;
				} else if (CwMidlet.gameState.mapData.mines.containsKey(CwMidlet.packPoint(x, y))) {
					ItemInfo item = (ItemInfo) CwMidlet.gameState.mapData.mines.get(CwMidlet.packPoint(x, y));
					statText.append((Object) item.describe());
					showStatBar = true;
				} else if (CwMidlet.gameState.mapData.portals.containsKey(CwMidlet.packPoint(x, y))) {
					ItemInfo site = (ItemInfo) CwMidlet.gameState.mapData.portals.get(CwMidlet.packPoint(x, y));
					statText.append((Object) site.describe());
					String text = (String) CwMidlet.gameState.mapData.descriptions.get(new Integer(site.nameId));
					if (text != null && text.length() > 0) {
						sb.append(CwMidlet.getString(419));
						sb.append(text);
					}
					showStatBar = true;
				} else {
					if (hasUnits) {
						// A cell with units and a stacks entry is described from the stack's
						// listed unit; without one the units are taken to be own units from
						// selectChain.
						if (CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(x, y))) {
							// Foreign unit stack at position
							ItemSlot stack = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(x, y));
							String text = (String) CwMidlet.gameState.mapData.descriptions.get(new Integer(stack.ownerId));
							if (text != null && text.length() > 0) {
								sb.append(CwMidlet.getString(419));
								sb.append(text);
							}
							text = (String) CwMidlet.gameState.mapData.names.get(new Integer(stack.ownerId));
							if (!text.equals(CwMidlet.getString(0))) {
								statText.append(text);
							} else {
								// Hero types with flag 0x40 get their label wrapped in colour 13.
								if ((CwMidlet.heroTypes[stack.unit.type].flags & 0x40) != 0) {
									CwmlTextLayout.appendColor(statText, 13);
								}
								statText.append(CwMidlet.heroTypes[stack.unit.type].label);
								if ((CwMidlet.heroTypes[stack.unit.type].flags & 0x40) != 0) {
									CwmlTextLayout.appendEndColor(statText);
								}
							}
							statText.append(' ');
							CwmlTextLayout.appendImage(statText, 15);
							statText.append(' ').append(Integer.toString(stack.unit.hp));
							statText.append('/').append(Integer.toString(stack.unit.maxHp));
							statText.append(' ');
							CwmlTextLayout.appendImage(statText, 16);
							statText.append(' ').append(Integer.toString(stack.unit.level)).append(' ');
							if ((CwMidlet.heroTypes[stack.unit.type].flags & 3) == 3) {
								CwmlTextLayout.appendImage(statText, 55);
							} else {
								CwmlTextLayout.appendImage(statText, 10);
							}
							if ((CwMidlet.heroTypes[stack.unit.type].flags & 3) != 3
									&& (CwMidlet.heroTypes[stack.unit.type].flags & 3) != 2) {
								statText.append(' ').append(stack.unit.attack).append(' ');
							} else {
								statText.append(' ').append(stack.unit.spellPower).append(' ');
							}
							CwmlTextLayout.appendImage(statText, 13);
							statText.append(' ').append(stack.unit.defense);
							Point[] ranks = stack.unit.ranks;
							int rankCount = ranks.length;
							for (int i = 0; i < rankCount; i++) {
								CwmlTextLayout.appendImage(sb, ((Rank) CwMidlet.gameState.mapData.ranks.get(new Integer(ranks[i].x))).imageId);
							}
						} else {
							// Own unit at position
							int unitIndex = -1;
							// Only the first own unit on the cell is described, even when several
							// share it.
							for (int i = 0; i < CwMidlet.selectChain.length; i++) {
								if (CwMidlet.selectChain[i].mapX == x && CwMidlet.selectChain[i].mapY == y) {
									unitIndex = i;
									break;
								}
							}
							if (unitIndex != -1) {
								CwmlTextLayout.appendImage(statText, 15);
								statText.append(' ').append(Integer.toString(CwMidlet.selectChain[unitIndex].hp)).append('/');
								statText.append(Integer.toString(CwMidlet.selectChain[unitIndex].maxHp));
								statText.append(' ');
								CwmlTextLayout.appendImage(statText, 16);
								statText.append(' ').append(Integer.toString(CwMidlet.selectChain[unitIndex].level)).append(' ');
								if ((CwMidlet.heroTypes[CwMidlet.selectChain[unitIndex].type].flags & 3) == 3) {
									CwmlTextLayout.appendImage(statText, 55);
								} else {
									CwmlTextLayout.appendImage(statText, 10);
								}
								if ((CwMidlet.heroTypes[CwMidlet.selectChain[unitIndex].type].flags & 3) != 3
										&& (CwMidlet.heroTypes[CwMidlet.selectChain[unitIndex].type].flags & 3) != 2) {
									statText.append(' ').append(CwMidlet.selectChain[unitIndex].attack).append(' ');
								} else {
									statText.append(' ').append(CwMidlet.selectChain[unitIndex].spellPower).append(' ');
								}
								CwmlTextLayout.appendImage(statText, 13);
								statText.append(' ').append(CwMidlet.selectChain[unitIndex].defense);
								statText.append(' ').append(CwMidlet.heroTypes[CwMidlet.selectChain[unitIndex].type].label);
								Point[] ranks = CwMidlet.selectChain[unitIndex].ranks;
								int rankCount = ranks.length;
								for (int i = 0; i < rankCount; i++) {
									CwmlTextLayout.appendImage(sb, ((Rank) CwMidlet.gameState.mapData.ranks.get(new Integer(ranks[i].x))).imageId);
								}
							}
						}
						showStatBar = true;
					}
				}
			}
			// sb ends with a newline and is inserted in front, so its icons or description form
			// the top line and the stats the second; paint reserves two font lines for this bar.
			CwmlTextLayout.appendNewline(sb);
			statText.insert(0, (Object) sb);
			statBar = new CwmlTextLayout(statText.toString());
			// Both layouts wrap at the screen width.
			statBar.layout(GameEngine.width, 0, false);
			infoBar = new CwmlTextLayout(infoText.toString());
			infoBar.layout(GameEngine.width, 0, false);
		} catch (Throwable ex) {
			CwMidlet.errorLogger.logError((new StringBuffer("Make statBar"))
					.append(ex.getClass().getName()).toString(), ex);
		}
	}

	/**
	 * Attacks the foreign stack at (actionX, actionY) with the selected unit, returning silently
	 * when there is no stack there or no selection. Kind 2 units, and kind 3 units whose base
	 * attack is 0, get the unit menu instead of an attack.
	 */
	private static void performPrimaryAction() {
		if (!CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(actionX, actionY))) {
			return;
		}
		if (selectedIndex == -1) {
			return;
		}
		int kind = CwMidlet.heroTypes[getSelected().type].flags & 3;
		if (kind == 3 && CwMidlet.heroTypes[getSelected().type].baseAttack == 0) {
			MainScreen.showUnitMenu(getSelected());
			return;
		}
		if (kind == 2) {
			MainScreen.showUnitMenu(getSelected());
			return;
		}
		ItemSlot stack;
		stack = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(actionX, actionY));
		// A stack of more than one unit needs the cell's SpotInfo; when it is neither current nor
		// cached, the stack is requested with id 1016, the same id onResult maps back to this
		// method, and this call ends.
		if (stack.count > 1 && (CwMidlet.spot.x != actionX || CwMidlet.spot.y != actionY)) {
			Long key = CwMidlet.packPoint(actionX, actionY);
			if (!CwMidlet.zoneCache.containsKey(key)) {
				CwMidlet.requestWorker.requestStack(CwMidlet.sessionId, actionX, actionY, 1016);
				return;
			}
			// The cached entry is copied into CwMidlet.spot through the SpotInfo constructor.
			CwMidlet.spot = new SpotInfo((SpotInfo) CwMidlet.zoneCache.get(key));
		}
		MapObject target;
		// Only kind 1 attackers pick a defender from a multi-unit stack; other kinds always hit
		// the stack's listed unit.
		if (kind == 1 && stack.count > 1) {
			target = (MapObject) CwMidlet.itemList.selectUnit(actionX, actionY, 77, false);
		} else {
			target = stack.unit;
		}
		if (target != null) {
			// The check below asks question 307 when the attacker's hit points are at most the
			// target's defense scaled by the attacker's armor out of 10000, and answer 1002
			// cancels. Example: defense 20 and armor 2500 give 20 * 7500 / 10000 = 15, so an
			// attacker with 15 hp is asked. Kind 1 attackers are never asked.
			MapObject attacker = getSelected();
			// Ask before an attack the unit may not survive.
			if (kind != 1 && attacker.hp <= target.defense * (10000 - attacker.getArmor()) / 10000
					&& MainScreen.askById(307) == 1002) {
				return;
			}
			// The snapshots are taken before queuing, so showAttackResult later draws and labels
			// the units as they were when the order was sent.
			attacker.copyTo(actorCopy);
			target.copyTo(targetCopy);
			CwMidlet.requestWorker.queueAttack(CwMidlet.sessionId, actorCopy.id, target.id, PathMap.path, target.hp, target.moves);
		}
	}

	/**
	 * Sends a chosen group of units from (x, y) on a quest over two calls. With no quest list
	 * pending it requests one and returns; once CwMidlet.pendingQuests is set, a later call
	 * consumes it, lets the player pick a quest and units, and queues the entry. Cancelling either
	 * picker returns to state 2.
	 */
	public static void startAdventure(int x, int y) {
		if (CwMidlet.pendingQuests == null) {
			CwMidlet.requestWorker.queueMissionList(CwMidlet.sessionId, 51, CwMidlet.gameState.homeX, CwMidlet.gameState.homeY);
			CwMidlet.getString(41);
			return;
		}
		QuestInfo[] quests = CwMidlet.pendingQuests;
		// The list is cleared before use, so the next call starts with a fresh request.
		CwMidlet.pendingQuests = null;
		if (quests.length == 0) {
			MainScreen.showMessage(CwMidlet.getString(337));
			return;
		}
		QuestInfo q = (QuestInfo) CwMidlet.itemList.selectQuest(quests);
		if (q == null) {
			MainScreen.setState(2);
			return;
		}
		Vector units = (Vector) CwMidlet.itemList.selectUnits(x, y, 336, q.stage);
		if (units == null) {
			MainScreen.setState(2);
			return;
		}
		if (units.size() == 0) {
			MainScreen.showMessageId(335);
			MainScreen.setState(2);
			return;
		}
		// Unit ids are joined with commas in picker order, for example 12,15,20.
		String ids = String.valueOf(((MapObject) units.elementAt(0)).id);
		for (int i = 1; i < units.size(); i++) {
			ids = new StringBuffer(String.valueOf(ids))
					.append(",").append(String.valueOf(((MapObject) units.elementAt(i)).id))
					.toString();
		}
		CwMidlet.requestWorker.queueEnterWorld(CwMidlet.sessionId, q.id, ids);
	}

	/**
	 * Same two-call flow as startAdventure, using the battle mission list and units at the home
	 * cell; the chosen quest and ids go to queueCreateBattle.
	 */
	public static void createBattle() {
		if (CwMidlet.pendingQuests == null) {
			CwMidlet.requestWorker.queueBattleMissionList(CwMidlet.sessionId, 150);
			CwMidlet.getString(5);
			return;
		}
		QuestInfo[] quests = CwMidlet.pendingQuests;
		CwMidlet.pendingQuests = null;
		if (quests.length == 0) {
			MainScreen.showMessage(CwMidlet.getString(457));
			return;
		}
		QuestInfo q = (QuestInfo) CwMidlet.itemList.selectQuest(quests);
		if (q == null) {
			MainScreen.setState(2);
			return;
		}
		Vector units = (Vector) CwMidlet.itemList.selectUnits(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY,
				336, q.stage);
		if (units == null) {
			MainScreen.setState(2);
			return;
		}
		if (units.size() == 0) {
			MainScreen.showMessageId(335);
			MainScreen.setState(2);
			return;
		}
		String ids = String.valueOf(((MapObject) units.elementAt(0)).id);
		for (int i = 1; i < units.size(); i++) {
			ids = new StringBuffer(String.valueOf(ids))
					.append(",").append(String.valueOf(((MapObject) units.elementAt(i)).id))
					.toString();
		}
		CwMidlet.requestWorker.queueCreateBattle(CwMidlet.sessionId, q.id, ids);
		CwMidlet.pendingQuests = null;
	}

	/**
	 * Joins an existing battle with units picked at the home cell for the given stage; no quest
	 * list is fetched.
	 */
	public static void joinBattle(int heroId, int stage) {
		Vector units = (Vector) CwMidlet.itemList.selectUnits(
				CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, 336, stage);
		if (units == null) {
			MainScreen.setState(2);
			return;
		}
		if (units.size() == 0) {
			MainScreen.showMessageId(335);
			MainScreen.setState(2);
			return;
		}
		String ids = String.valueOf(((MapObject) units.elementAt(0)).id);
		for (int i = 1; i < units.size(); i++) {
			ids = new StringBuffer(String.valueOf(ids))
					.append(",").append(String.valueOf(((MapObject) units.elementAt(i)).id))
					.toString();
		}
		CwMidlet.requestWorker.queueJoinBattle(CwMidlet.sessionId, heroId, ids);
		CwMidlet.pendingQuests = null;
	}

	/**
	 * Replays the pending turn log as animations. Entries are walked from last to first and each
	 * becomes one or more SessionState records queued on PathMap, after which one transition plays
	 * them all. Kind 65 entries are moves; every other kind is treated as combat.
	 */
	public static void replayTurn() {
		for (int i = CwMidlet.pendingState.log.entries.length - 1; i >= 0; i--) {
			ItemRecord entry = CwMidlet.pendingState.log.entries[i];
			if (entry.kind == 65) {
				// Movement: compute the path and queue it.
				SessionState tran = new SessionState();
				tran.slot = entry.attackerId;
				tran.sourceId = new Integer(entry.attackerId);
				tran.targetId = null;
				tran.focus = CwMidlet.packPoint(entry.attackerX, entry.attackerY);
				tran.destination = null;
				MapObject mover = new MapObject();
				mover.hp = entry.attackerHp;
				mover.type = (byte) entry.attackerType;
				mover.level = (byte) entry.attackerLevel;
				mover.id = entry.attackerId;
				mover.insured = entry.attackerInsured;
				tran.source = mover;
				tran.sourcePos = CwMidlet.packPoint(entry.attackerX, entry.attackerY);
				tran.target = null;
				tran.targetPos = CwMidlet.packPoint(entry.defenderX, entry.defenderY);
				tran.icons = null;
				tran.frameCount = 0;
				tran.mode = 1;
				tran.sourceText = null;
				tran.targetText = null;
				// computePath fills PathMap's path, which getPathAsVector reads next, so the two
				// calls must stay in this order; the move limit 100 and the attacker id are passed
				// for the replayed unit.
				mapState.computePath(entry.attackerX, entry.attackerY, entry.defenderX, entry.defenderY, 100, false, entry.attackerId);
				tran.path = PathMap.getPathAsVector();
				PathMap.queueFromRecord(tran);
			} else {
				// Combat
				Image[] icons = new Image[2];

				SessionState tran = new SessionState();
				MapObject attacker = new MapObject();
				MapObject defender = new MapObject();
				attacker.hp = entry.attackerHp;
				attacker.type = (byte) entry.attackerType;
				attacker.level = (byte) entry.attackerLevel;
				attacker.id = entry.attackerId;
				// In replays the attacker is drawn as the other side and the defender as the
				// player's side.
				attacker.owned = false;
				attacker.insured = entry.attackerInsured;
				defender.hp = entry.defenderHp;
				defender.type = (byte) entry.defenderType;
				defender.level = (byte) entry.defenderLevel;
				defender.id = entry.defenderId;
				defender.owned = true;
				defender.insured = entry.defenderInsured;

				// Zero damage gives a null text, so no number floats over that side.
				StringBuffer targetText = buildNumberText(entry.defenderDamage);
				StringBuffer sourceText = buildNumberText(entry.attackerDamage);

				// Mark a side whose damage reaches its hit points as dead.
				if (entry.attackerDamage >= entry.attackerHp) {
					icons[0] = CwMidlet.getImage(35);
					attacker.moves = -1;
				}
				if (entry.defenderDamage >= entry.defenderHp) {
					icons[1] = CwMidlet.getImage(35);
					defender.moves = -1;
				}

				tran.source = attacker;
				tran.sourcePos = CwMidlet.packPoint(entry.attackerX, entry.attackerY);
				tran.sourceText = sourceText;
				tran.target = defender;
				tran.targetPos = CwMidlet.packPoint(entry.defenderX, entry.defenderY);
				tran.targetText = targetText;
				tran.destination = null;
				tran.focus = CwMidlet.packPoint(entry.attackerX, entry.attackerY);
				tran.sourceId = new Integer(entry.attackerId);
				tran.targetId = new Integer(entry.defenderId);
				tran.frameCount = 0;
				tran.mode = 3;
				tran.icons = null;

				PathMap.queueFromRecord(tran);

				// Special attack effect icons
				Image[] effectIcons = new Image[2];
				int effectFrames = 0;
				// The first matching flag among 8, 32 and 16 picks the effect sprite and its frame
				// count; a type with none of them gets no effect record.
				if ((CwMidlet.heroTypes[attacker.type].flags & 8) != 0) {
					effectIcons[1] = CwMidlet.getImage(60);
					effectFrames = 5;
				} else if ((CwMidlet.heroTypes[attacker.type].flags & 32) != 0) {
					effectIcons[1] = CwMidlet.getImage(45);
					effectFrames = 4;
				} else if ((CwMidlet.heroTypes[attacker.type].flags & 16) != 0) {
					effectIcons[1] = CwMidlet.getImage(50);
					effectFrames = 5;
				}
				if (effectFrames != 0) {
					tran = new SessionState();
					tran.source = attacker;
					tran.sourcePos = CwMidlet.packPoint(entry.attackerX, entry.attackerY);
					tran.target = defender;
					tran.targetPos = CwMidlet.packPoint(entry.defenderX, entry.defenderY);
					tran.destination = null;
					tran.focus = null;
					tran.sourceId = new Integer(entry.attackerId);
					tran.targetId = new Integer(entry.defenderId);
					tran.frameCount = effectFrames;
					tran.mode = 4;
					tran.icons = effectIcons;
					PathMap.queueFromRecord(tran);
				}

				// Death icons
				if (icons[0] != null || icons[1] != null) {
					tran = new SessionState();
					tran.source = attacker;
					tran.sourcePos = CwMidlet.packPoint(entry.attackerX, entry.attackerY);
					tran.sourceText = null;
					tran.target = defender;
					tran.targetPos = CwMidlet.packPoint(entry.defenderX, entry.defenderY);
					tran.targetText = null;
					tran.destination = null;
					tran.focus = null;
					tran.sourceId = new Integer(entry.attackerId);
					tran.targetId = new Integer(entry.defenderId);
					tran.frameCount = 3;
					tran.mode = 4;
					tran.icons = icons;
					PathMap.queueFromRecord(tran);
				}
			}
		}
		// Nothing plays until this call; the queued records run in the order added.
		PathMap.startTransition(true, true, true);
	}

	/**
	 * Summons another own unit to the selected unit's cell. With nothing selected, the unit shown
	 * by the item list is selected by id first.
	 */
	public static void trySummonHero() {
		if (selectedIndex == -1) {
			ExtendedRecord current = (ExtendedRecord) ItemListCanvas.currentItem();
			if (current == null) {
				return;
			}
			// The condition reduces to an id match, so the loop selects the chain entry with the
			// current item's id.
			for (int i = 0; i < CwMidlet.selectChain.length; i++) {
				if ((CwMidlet.selectChain[i].id == current.id
						|| CwMidlet.selectChain[i].mapX != current.mapX
						|| CwMidlet.selectChain[i].mapY != current.mapY)
						&& CwMidlet.selectChain[i].id == current.id) {
					selectedIndex = i;
					break;
				}
			}
		}
		refreshSelection();
		// Checks run in order: action points against summonCost, then at least one move left, then
		// fewer than five own units on the cell.
		if (CwMidlet.summonCost > CwMidlet.gameState.actionPoints) {
			MainScreen.showMessageId(31);
			MainScreen.setState(2);
			return;
		}
		if (getSelected().moves < 1) {
			MainScreen.showMessageId(30);
			MainScreen.setState(2);
			return;
		}
		int cellCount = 0;
		for (int i = 0; i < CwMidlet.selectChain.length; i++) {
			if (CwMidlet.selectChain[i].mapX == getSelected().mapX
					&& CwMidlet.selectChain[i].mapY == getSelected().mapY) {
				cellCount++;
			}
		}
		if (cellCount >= 5) {
			MainScreen.showMessageId(28);
			return;
		}
		// The player picks the unit to bring; picking one already on this cell shows message 286
		// and sends nothing.
		ExtendedRecord joinTarget = (ExtendedRecord) CwMidlet.itemList.showCell(getSelected().mapX,
				getSelected().mapY);
		if (joinTarget != null) {
			if (joinTarget.mapX == getSelected().mapX
					&& joinTarget.mapY == getSelected().mapY) {
				MainScreen.showMessageId(286);
				return;
			}
			// targetCopy holds the summoned unit for showSummonResult.
			joinTarget.copyTo(targetCopy);
			CwMidlet.requestWorker.queueSummonHero(CwMidlet.sessionId, getSelected().id, joinTarget.id);
		}
	}

	/**
	 * Teleports an own unit to the player's portal cell, refused when five or more own units
	 * already stand there.
	 */
	public static void tryTeleportHero() {
		int cellCount = 0;
		for (int i = 0; i < CwMidlet.selectChain.length; i++) {
			if (CwMidlet.selectChain[i].mapX == CwMidlet.gameState.portal.mapX
					&& CwMidlet.selectChain[i].mapY == CwMidlet.gameState.portal.mapY) {
				cellCount++;
			}
		}
		if (cellCount >= 5) {
			MainScreen.showMessageId(28);
			return;
		}
		ExtendedRecord unit = (ExtendedRecord) CwMidlet.itemList.selectUnit(0, 0, 383, true);
		if (unit != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(CwMidlet.getString(376)).append(' ');
			// The price comes from the portal's use count and is shown in the confirmation; gold
			// is compared only after the player accepts.
			sb.append(CwMidlet.getTeleportCost(CwMidlet.gameState.portal.uses)).append(' ');
			CwmlTextView.appendImage(sb, 14);
			if (MainScreen.askYesNo(sb.toString()) != 1001) {
				return;
			}
			unit.copyTo(targetCopy);
			if (CwMidlet.getTeleportCost(CwMidlet.gameState.portal.uses) > CwMidlet.gameState.gold) {
				MainScreen.showMessageId(32);
				MainScreen.setState(2);
				return;
			}
			CwMidlet.requestWorker.queueTeleportHero(CwMidlet.sessionId, unit.id);
		}
	}

	public static void useCard(ExtendedRecord unit) {
		// Units of type 11 cannot take a card; message 71 is shown instead.
		if (unit.type == 11) {
			MainScreen.showMessageId(71);
			return;
		}
		MainScreen.setState(2);
		// The picker may return null, which sends nothing but still leaves targetCopy updated.
		pendingCard = CwMidlet.itemList.pickRank(CwMidlet.gameState.rankIds);
		unit.copyTo(targetCopy);
		if (pendingCard != null) {
			CwMidlet.requestWorker.queueUseItem(CwMidlet.sessionId, unit.id, pendingCard.id);
		}
	}

	/**
	 * Heals at (actionX, actionY) with the selected unit; 1006 heals one unit and 1014 every unit
	 * of the cell. The route from the unit to the cursor is recomputed first so PathMap.path goes
	 * with the request. Any other command id ends in the exception at the end.
	 */
	public static void castHeal(int commandId) {
		// A town under the cursor refuses with message 187 before any cost check.
		if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(cursorX, cursorY))) {
			MainScreen.showMessageId(187);
			return;
		}
		if (PathMap.pathLength == 0) {
			routeActive = false;
		}
		mapState.computePath(getSelected().mapX, getSelected().mapY,
				cursorX, cursorY, getSelected().moves, true, 0);
		if (commandId == 1014) {
			if (CwMidlet.massHealCost > CwMidlet.gameState.actionPoints) {
				MainScreen.showMessageId(31);
				MainScreen.setState(2);
				return;
			}
		} else if (commandId == 1006 && CwMidlet.healCost > CwMidlet.gameState.actionPoints) {
			MainScreen.showMessageId(31);
			MainScreen.setState(2);
			return;
		}
		// An empty target cell ends the call quietly after the cost checks.
		if (mapState.getCount(actionX, actionY) == 0) {
			return;
		}
		if (commandId == 1014) {
			int ownerId;
			// For a mass heal on an own cell the owner id sent is -1 and targetCopy holds the
			// first own unit found there; on a foreign cell the stack's owner id and listed unit
			// are used.
			if (mapState.isOwned(actionX, actionY)) {
				ownerId = -1;
				for (int i = 0; i < CwMidlet.selectChain.length; i++) {
					if (CwMidlet.selectChain[i].mapX == actionX
							&& CwMidlet.selectChain[i].mapY == actionY) {
						CwMidlet.selectChain[i].copyTo(targetCopy);
						break;
					}
				}
			} else {
				ItemSlot stack = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(actionX, actionY));
				ownerId = stack.ownerId;
				stack.unit.copyTo(targetCopy);
			}
			CwMidlet.requestWorker.queueMassHeal(CwMidlet.sessionId, getSelected().id, PathMap.path, ownerId);
			return;
		}
		if (commandId == 1006) {
			if (mapState.isOwned(actionX, actionY)) {
				MapObject target = null;
				// A single own unit is found in selectChain; with several the player picks one.
				if (mapState.getCount(actionX, actionY) <= 1) {
					for (int i = 0; i < CwMidlet.selectChain.length; i++) {
						if (CwMidlet.selectChain[i].mapX == actionX
								&& CwMidlet.selectChain[i].mapY == actionY) {
							target = CwMidlet.selectChain[i];
							break;
						}
					}
				} else {
					target = (ExtendedRecord) CwMidlet.itemList.selectUnit(actionX, actionY, 74, false);
				}
				if (target != null) {
					target.copyTo(targetCopy);
					CwMidlet.requestWorker.queueHeal(CwMidlet.sessionId, getSelected().id, target.id,
							PathMap.path, target.hp, target.moves);
					return;
				}
			} else {
				ItemSlot stack = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(actionX, actionY));
				// Same SpotInfo fetch as performPrimaryAction, re-entering through onResult with
				// this command id.
				if (stack.count > 1 && (CwMidlet.spot.x != actionX
						|| CwMidlet.spot.y != actionY)) {
					Long key = CwMidlet.packPoint(actionX, actionY);
					if (!CwMidlet.zoneCache.containsKey(key)) {
						CwMidlet.requestWorker.requestStack(CwMidlet.sessionId, actionX, actionY, commandId);
						return;
					}
					CwMidlet.spot = new SpotInfo((SpotInfo) CwMidlet.zoneCache.get(key));
				}
				MapObject target;
				if (stack.count > 1) {
					target = (MapObject) CwMidlet.itemList.selectUnit(actionX, actionY, 74, false);
				} else {
					target = stack.unit;
				}
				if (target != null) {
					target.copyTo(targetCopy);
					CwMidlet.requestWorker.queueHeal(CwMidlet.sessionId, getSelected().id, target.id,
							PathMap.path, target.hp, target.moves);
					return;
				}
			}
			return;
		}
		throw new RuntimeException("Shouldn't get here");
	}

	/**
	 * Casts a spell on the stack at (actionX, actionY); 1005 targets one unit and 1015 the whole
	 * stack. The cost check comes first, then the stack lookup and the SpotInfo fetch for
	 * multi-unit stacks.
	 */
	public static void castSpell(int commandId) {
		if (commandId == 1015) {
			if (CwMidlet.massSpellCost > CwMidlet.gameState.actionPoints) {
				MainScreen.showMessageId(31);
				MainScreen.setState(2);
				return;
			}
		} else if (commandId == 1005 && CwMidlet.spellCost > CwMidlet.gameState.actionPoints) {
			MainScreen.showMessageId(31);
			MainScreen.setState(2);
			return;
		}
		if (!CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(actionX, actionY))) {
			return;
		}
		ItemSlot stack;
		stack = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(CwMidlet.packPoint(actionX, actionY));
		if (stack.count > 1 && (CwMidlet.spot.x != actionX || CwMidlet.spot.y != actionY)) {
			Long key = CwMidlet.packPoint(actionX, actionY);
			if (!CwMidlet.zoneCache.containsKey(key)) {
				CwMidlet.requestWorker.requestStack(CwMidlet.sessionId, actionX, actionY, commandId);
				return;
			}
			CwMidlet.spot = new SpotInfo((SpotInfo) CwMidlet.zoneCache.get(key));
		}
		if (commandId == 1015) {
			MapObject[] members;
			if (stack.count > 1) {
				members = CwMidlet.spot.members;
			} else {
				members = new MapObject[1];
				members[0] = stack.unit;
			}
			// Position-weighted sums of ids, hit points and moves of the stack.
			int idSum = 0;
			int hpSum = 0;
			int movesSum = 0;
			// Each sum weights member i by i + 1, so member order matters. Example: ids 7 and 9
			// give 1 * 7 + 2 * 9 = 25; hit points 10 and 4 give 10 + 8 = 18.
			for (int i = 0; i < members.length; i++) {
				idSum += (i + 1) * members[i].id;
				hpSum += (i + 1) * members[i].hp;
				movesSum += (i + 1) * members[i].moves;
			}
			// The first member stands for the stack in the result animation.
			members[0].copyTo(targetCopy);
			CwMidlet.requestWorker.queueCastMassSpell(CwMidlet.sessionId, getSelected().id, idSum, PathMap.path, hpSum, movesSum);
			return;
		}
		if (commandId == 1005) {
			MapObject target;
			// The single spell always hits the stack's listed unit; a null unit sends nothing.
			if ((target = stack.unit) != null) {
				target.copyTo(targetCopy);
				CwMidlet.requestWorker.queueCastSpell(CwMidlet.sessionId, getSelected().id, target.id, PathMap.path,
						target.hp, target.moves);
				return;
			}
			return;
		}
		throw new RuntimeException("Shouldn't get here");
	}

	/**
	 * inputFlags is a bit set of pending notices and one-shot requests read by update and paint;
	 * it is changed only by these methods and resetState.
	 */
	public static final void setFlag(int flag) {
		inputFlags |= flag;
	}

	public static final void clearFlag(int flag) {
		inputFlags &= ~flag;
	}

	/**
	 * True when any bit of flag is set.
	 */
	public static final boolean hasFlag(int flag) {
		if ((inputFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	/** Moves the cursor to the given cell, jumping there when it is far away. */
	public static final void moveCursorTo(int x, int y, boolean keepMap) {
		// Moves the cursor toward (x, y) and sets state 3 for the trip. A target more than 16
		// cells away in a straight line (squared distance over 256) is jumped to at once, with the
		// view recentred. Otherwise step directions are set and update walks the cursor, calling
		// back here with pendingX and pendingY on every cell it enters, until the cursor reaches
		// the target and state 2 is restored.
		MainScreen.setState(3);
		// Example: from (0, 0) to (12, 12) gives 144 + 144 = 288, above 256, so the cursor jumps.
		if ((cursorX - x) * (cursorX - x) + (cursorY - y) * (cursorY - y) > 256) {
			cursorX = x;
			cursorY = y;
			viewX = x;
			viewY = y;
			MainScreen.setState(2);
			MainScreen.requestRedraw();
			refreshMapArea(true);
			buildStatusBar(cursorX, cursorY);
			return;
		}
		// Arrival: motion stops, state 2 returns, flag 32 is cleared, and the map is refreshed
		// unless keepMap is set.
		if (cursorX == x && cursorY == y) {
			stepX = 0;
			stepY = 0;
			MainScreen.setState(2);
			clearFlag(32);
			if (!keepMap) {
				refreshMapArea(true);
				return;
			}
		} else {
			pendingX = x;
			pendingY = y;
			stepX = (byte) (pendingX == cursorX ? 0 : pendingX > cursorX ? 1 : -1);
			stepY = (byte) (pendingY == cursorY ? 0 : pendingY > cursorY ? 1 : -1);
			// Within one cell of the target the state becomes 4 instead of 3.
			if (Math.abs(pendingX - cursorX) <= 1 && Math.abs(pendingY - cursorY) <= 1) {
				MainScreen.setState(4);
			}
		}
	}

	/**
	 * Applies a finished battle: a defeated defender updates the player mode and adds the gold;
	 * beaten guards lead to the capture question for the town at (actionX, actionY), whose answer
	 * is sent either way.
	 */
	public static void applyBattleResult() {
		if (!CwMidlet.actionResult.defenderSurvived()) {
			CwMidlet.gameState.playerMode = CwMidlet.actionResult.mode;
			CwMidlet.gameState.gold += CwMidlet.actionResult.gold;
		}
		if (CwMidlet.actionResult.guardsBeaten()) {
			DataBlock town = (DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(actionX, actionY));
			CwMidlet.gameState.playerMode = CwMidlet.actionResult.mode;
			boolean accepted = MainScreen.askYesNo(new StringBuffer(String.valueOf(CwMidlet.getString(200)))
					.append(CwMidlet.gameState.mapData.names.get(new Integer(town.id))).append(CwMidlet.getString(201))
					.append(CwMidlet.actionResult.capturePrice).append(CwMidlet.getString(202)).toString()) == 1001;
			CwMidlet.requestWorker.queueTownCaptureAnswer(CwMidlet.sessionId, accepted);
		}
	}

	/**
	 * Starts the effect at once when none is showing and restarts GameEngine.frameCount at 1;
	 * otherwise the code waits in a first-in first-out queue. Flag 131072 stays set until update
	 * finds the queue empty.
	 */
	public static void queueEffect(int effect) {
		setFlag(131072);
		if (effectMode == 0) {
			effectMode = effect;
			GameEngine.frameCount = 1;
			return;
		}
		pendingEffects.addElement(new Integer(effect));
	}

	/**
	 * Advances one frame and returns false when this frame was taken by a dialog, a request or
	 * missing map data. Steps run in a fixed order: held-key polling, the once-only notices under
	 * flag 1, the flag 8192 group, single-shot flags, cursor stepping, view drift, the scroll
	 * sequence, the view step, then queued effects.
	 */
	public final boolean update() {
		if ((MainScreen.getState() == 10 || MainScreen.getState() == 11
				|| MainScreen.getState() == 2) && pixelOffsetX == 0 && pixelOffsetY == 0) {
			// The held key is read only when the cursor sits exactly on a cell, so direction
			// changes take effect at cell boundaries.
			int heldKey = GameCanvasView.getHeldKey();
			int gameAction = heldKey != 0 ? GameEngine.canvas.getGameAction(heldKey) : 0;
			GameEngine.computeKeyDirection(heldKey, gameAction);
			stepX = GameEngine.keyDx;
			stepY = GameEngine.keyDy;
			// The cursor may go two cells past the map bounds: with maxX 50, a step right from 52
			// reaches 53, which meets the limit and is refused with a message.
			if (stepX > 0 && cursorX + stepX >= CwMidlet.gameState.maxX + 3
					|| stepY > 0 && cursorY + stepY >= CwMidlet.gameState.maxY + 3
					|| stepX < 0 && cursorX + stepX <= CwMidlet.gameState.minX - 3
					|| stepY < 0 && cursorY + stepY <= CwMidlet.gameState.minY - 3) {
				resetInput(true);
			}
		}
		// Flag 1 runs the notice sequence, one notice per frame; each step returns false after
		// showing its dialog and is skipped next time by its own flag, and flag 1 is cleared once
		// all have passed.
		if (hasFlag(1) && GameEngine.current.autoLoop) {
			// The player key message waits until the map is idle in state 2 with no animation and
			// no popup, returning true until then, and is shown once.
			if (CwMidlet.playerKey != null && CwMidlet.playerKey.length() > 0) {
				if (MainScreen.getState() != 2 || PathMap.animMode != 0 || GameEngine.getPopup() != null) {
					return true;
				}
				MainScreen.showMessage(CwMidlet.playerKey);
				CwMidlet.playerKey = null;
			}
			// Upgrade codes 1 to 5 append strings 152 to 156 to string 271; other codes show
			// nothing but still set flag 256.
			if (!hasFlag(256) && CwMidlet.gameState.upgradeHours == -1) {
				switch (CwMidlet.gameState.upgradeBuilding) {
				case 1:
					MainScreen.showMessage((new StringBuffer(String.valueOf(CwMidlet.getString(271)))).append(CwMidlet.getString(152)).toString());
					break;
				case 2:
					MainScreen.showMessage((new StringBuffer(String.valueOf(CwMidlet.getString(271)))).append(CwMidlet.getString(153)).toString());
					break;
				case 3:
					MainScreen.showMessage((new StringBuffer(String.valueOf(CwMidlet.getString(271)))).append(CwMidlet.getString(154)).toString());
					break;
				case 4:
					MainScreen.showMessage((new StringBuffer(String.valueOf(CwMidlet.getString(271)))).append(CwMidlet.getString(155)).toString());
					break;
				case 5:
					MainScreen.showMessage((new StringBuffer(String.valueOf(CwMidlet.getString(271)))).append(CwMidlet.getString(156)).toString());
					break;
				default:
					break;
				}
				setFlag(256);
				return false;
			}
			// The attack report names the attacker and, when a building was destroyed, adds its
			// type label.
			if (!hasFlag(8) && CwMidlet.gameState.attackerName.length() != 0) {
				setFlag(8);

				StringBuffer text = new StringBuffer();

				text.append(CwMidlet.getString(231));
				text.append(" ").append(CwMidlet.gameState.attackerName).append('.');
				if (CwMidlet.gameState.destroyedBuilding != 0) {
					text.append(' ').append(CwMidlet.getString(232));
					text.append(ItemListCanvas.typeLabel(CwMidlet.gameState.destroyedBuilding)).append('.');
				}
				MainScreen.showMessage(text.toString());
				return false;
			}
			// Shown once per new last message id while there are unread messages; answer 1001
			// opens tab 1.
			if (!hasFlag(2) && CwMidlet.previousMessageId != CwMidlet.gameState.lastMessageId
					&& CwMidlet.gameState.unreadCount != 0) {
				setFlag(2);
				CwMidlet.previousMessageId = CwMidlet.gameState.lastMessageId;
				if (MainScreen.askById(221) == 1001) {
					CwMidlet.battleScreen.openTab(1);
				}
				return false;
			}
			if (hasFlag(2048)) {
				clearFlag(2048);
				if (MainScreen.askById(329) == 1001) {
					CwMidlet.battleScreen.openTab(3);
				}
				return false;
			}
			// Answer 1001 to question 377 ends the frame; any other answer lets the remaining
			// notices run in the same frame.
			if (hasFlag(262144)) {
				clearFlag(262144);
				if (MainScreen.askById(377) == 1001) {
					return false;
				}
			}
			if (hasFlag(4096)) {
				clearFlag(4096);
				if (MainScreen.getMenuKind() != 1) {
					return false;
				}
				if (MainScreen.askById(330) == 1001) {
					CwMidlet.battleScreen.openTab(3);
				}
				return false;
			}
			// Reached only when no notice took this frame.
			clearFlag(1);
		}
		// Flag 8192 groups follow-ups to an action result; 16384, 32768 and 65536 each end the
		// frame, while the new-rank display under 524288 lets the group continue. Flag 8192 is
		// cleared only once none of them is left.
		if (hasFlag(8192)) {
			if (hasFlag(16384)) {
				clearFlag(16384);
				CwMidlet.requestWorker.requestUpdate(CwMidlet.sessionId);
				PathMap.resetState(false);
				return false;
			}
			if (hasFlag(524288)) {
				clearFlag(524288);
				CwMidlet.itemList.showRanksByIds(new int[] { CwMidlet.actionResult.newRank.id }, false);
			}
			if (hasFlag(32768)) {
				clearFlag(32768);
				MainScreen.showMessageId(346);
				return false;
			}
			if (hasFlag(65536)) {
				clearFlag(65536);
				GameEngine.closePopup();
				String question = new StringBuffer(String.valueOf(CwMidlet.gameState.notice.enabled
						? CwMidlet.gameState.notice.label : CwMidlet.gameState.notice.name))
						.append(' ').append(CwMidlet.getString(344)).toString();
				if (MainScreen.askYesNo(question) == 1001) {
					CwMidlet.requestWorker.queueExitSession(CwMidlet.sessionId);
				}
				PathMap.resetState(false);
				return false;
			}
			clearFlag(8192);
		}
		// 16 asks question 63 and requests an update on 1001; 64 requests an update without
		// asking; 128 rebuilds the map, bar and terrain and lets the frame go on.
		if (hasFlag(16)) {
			clearFlag(16);
			if (MainScreen.askById(63) == 1001) {
				CwMidlet.requestWorker.requestUpdate(CwMidlet.sessionId);
			}
			return false;
		}
		if (hasFlag(64)) {
			clearFlag(64);
			CwMidlet.requestWorker.requestUpdate(CwMidlet.sessionId);
			return false;
		}
		if (hasFlag(128)) {
			clearFlag(128);
			refreshMapArea(true);
			buildStatusBar(cursorX, cursorY);
			resetScroll();
		}
		// Cursor stepping pauses in states 5 and 25.
		if ((stepX != 0 || stepY != 0) && MainScreen.getState() != 5 && MainScreen.getState() != 25) {
			// Cursor advances 4 pixels per frame.
			pixelOffsetX += stepX << 2;
			// At 4 pixels per frame a cell of 32 pixels takes eight frames.
			pixelOffsetY += stepY << 2;

			// Change cursor cell once a whole tile has been passed.
			boolean cursorAdvanced = false;
			// The offset wraps by a whole tile: 28 + 4 = 32 becomes 0 with cursorX one higher, so
			// the offset stays between -28 and 28.
			if (pixelOffsetX >= 32) {
				pixelOffsetX -= 32;
				cursorX++;
				cursorAdvanced = true;
			}

			if (pixelOffsetX <= -32) {
				pixelOffsetX += 32;
				cursorX--;
				cursorAdvanced = true;
			}

			if (pixelOffsetY >= 32) {
				pixelOffsetY -= 32;
				cursorY++;
				cursorAdvanced = true;
			}

			if (pixelOffsetY <= -32) {
				pixelOffsetY += 32;
				cursorY--;
				cursorAdvanced = true;
			}

			if (cursorAdvanced) {
				// Calculate new path for path view.
				if (selectedIndex != -1
						&& (MainScreen.getState() == 2
						|| MainScreen.getState() == 10
						|| MainScreen.getState() == 11
						|| MainScreen.getState() == 12
						|| MainScreen.getState() == 13)) {
					// On every cell change with a unit selected in the map or targeting states,
					// the route to the new cursor cell is recomputed and routeActive follows its
					// result.
					routeActive = mapState.computePath(getSelected().mapX, getSelected().mapY,
							cursorX, cursorY, getSelected().moves, true, 0);
				}

				// During a moveCursorTo trip (states 3 and 4) each new cell re-aims or ends the
				// trip; otherwise a step past the bounds stops quietly through resetInput(false).
				if (MainScreen.getState() != 3 && MainScreen.getState() != 4) {
					if (stepX > 0 && cursorX + stepX >= CwMidlet.gameState.maxX + 3
							|| stepY > 0 && cursorY + stepY >= CwMidlet.gameState.maxY + 3
							|| stepX < 0 && cursorX + stepX <= CwMidlet.gameState.minX - 3
							|| stepY < 0 && cursorY + stepY <= CwMidlet.gameState.minY - 3) {
						resetInput(false);
					}
				} else {
					moveCursorTo(pendingX, pendingY, true);
				}
			}
		}

		MapScreen cur = this;

		// Let the view drift towards the cursor.
		byte oldDriftX = driftX;
		// The drift before this frame is kept so phase 4 can detect a change of sign.
		byte oldDriftY = driftY;
		int distX;
		// distX is how far the cursor's pixel position is from the drifted view centre. The drift
		// closes it by 1 pixel when the gap is at most 8 and by 4 otherwise. Example: cursor one
		// cell right of viewX, offset 0, drift 0 gives 32, so driftX becomes 4.
		if ((distX = pixelOffsetX - driftX + (cursorX - viewX << 5)) > 0) {
			driftX += distX > 8 ? 4 : 1;
		} else if (distX < 0) {
			driftX -= distX < -8 ? 4 : 1;
		}
		int distY;
		if ((distY = pixelOffsetY - driftY + (cursorY - viewY << 5)) > 0) {
			driftY += distY > 8 ? 4 : 1;
		} else if (distY < 0) {
			driftY -= distY < -8 ? 4 : 1;
		}

		// dirX and dirY are the signs of the gaps measured before this frame's drift change.
		int dirX = distX == 0 ? 0 : distX > 0 ? 1 : -1;
		int dirY = distY == 0 ? 0 : distY > 0 ? 1 : -1;
		// Begin scroll sequence
		if (scrollPhase == 0 && (Math.abs(driftX) >= 16 || Math.abs(driftY) >= 16)) {
			// Once the drift reaches half a tile on an axis, the scroll sequence starts and
			// records the direction of each axis past that mark; the view itself steps only when
			// the drift reaches a whole tile, so phases 1 to 3 prepare the next view ahead of
			// time.
			cur.moveDirX = 0;
			cur.moveDirY = 0;
			if (Math.abs(driftX) >= 16) {
				cur.moveDirX = dirX;
			}
			if (Math.abs(driftY) >= 16) {
				cur.moveDirY = dirY;
			}
			scrollPhase = 1;
		}
		// Phases 1 to 3 run once each on consecutive frames; phase 4 waits for the view step,
		// which moves it to 5, or cancels when the drift changes sign; phase 5 redraws the
		// uncovered border and the sequence returns to 0.
		if (scrollPhase != 0) {
			switch (scrollPhase) {
			// A sign flip means the drift turned back before the step; the prepared grid is
			// dropped by reloading it for the current view, and the bar is rebuilt.
			case 4:
				if (CwMidlet.sign(driftX) != CwMidlet.sign(oldDriftX) && oldDriftX != 0
						|| CwMidlet.sign(driftY) != CwMidlet.sign(oldDriftY) && oldDriftY != 0) {
					scrollPhase = 0;
					shiftTileGrid(0, 0);
					buildStatusBar(cursorX, cursorY);
				}
				break;

			case 5:
				redrawTiles(cur.moveDirX, cur.moveDirY);
				break;

			// Fills mapState's other buffer for the view one step ahead, sets mapState's origin
			// back to the saved values and swaps back, so the shown buffer is untouched; lastViewX
			// and lastViewY record which view was prepared.
			case 1:
				int originX = mapState.getOriginX();
				int originY = mapState.getOriginY();
				mapState.swapBuffers();
				viewX += cur.moveDirX;
				viewY += cur.moveDirY;
				refreshMapArea(true);
				mapState.setOrigin(originX, originY);
				mapState.swapBuffers();
				lastViewX = viewX;
				lastViewY = viewY;
				viewX -= cur.moveDirX;
				viewY -= cur.moveDirY;
				break;

			// A cursor between cells is described as already in the cell it is heading into along
			// the scroll direction.
			case 2:
				buildStatusBar(cursorX + (pixelOffsetX != 0 ? cur.moveDirX : 0), cursorY + (pixelOffsetY != 0 ? cur.moveDirY : 0));
				break;

			// The view is moved only around the shiftTileGrid call, so the reloaded border cells
			// come from the next view.
			case 3:
				viewX += cur.moveDirX;
				viewY += cur.moveDirY;
				shiftTileGrid(cur.moveDirX, cur.moveDirY);
				viewX -= cur.moveDirX;
				viewY -= cur.moveDirY;
				break;

			default:
				break;
			}

			// Increment scroll phase
			if (scrollPhase != 4 && scrollPhase != 0) {
				// Phases 0 and 4 do not advance here; 4 advances only on the matching view step
				// below.
				scrollPhase++;
			}

			// If completed scroll, reset scroll phase
			if (scrollPhase == 6) {
				scrollPhase = 0;
			}
		}

		int viewStepX = 0;
		int viewStepY = 0;
		// The view steps one cell on an axis only once the drift reaches a full tile there.
		if (Math.abs(driftX) >= 32) {
			viewStepX = dirX;
		}
		if (Math.abs(driftY) >= 32) {
			viewStepY = dirY;
		}
		boolean areaReady;
		// If applicable, change view pos, adjust drift, and update screen.
		if (viewStepX != 0 || viewStepY != 0) {
			// A step in the prepared direction reuses the work: the buffer contents are shifted
			// one tile, and mapState's prepared buffer is swapped in when it was built for this
			// view. A step in any other direction rebuilds the map, terrain and bar from scratch
			// and cancels the sequence.
			if (viewStepX == cur.moveDirX && viewStepY == cur.moveDirY) {
				if (edgeScroll && (viewStepX != 0 || viewStepY != 0)) {
					// Example for a step right: the area from x 32, (viewCols - 1) * 32 pixels
					// wide, is copied to x 0, leaving the right column for phase 5 to paint.
					scrollMapBuffer(viewStepX == 1 ? 32 : 0, viewStepY == 1 ? 32 : 0,
							viewStepX == 0 ? viewCols << 5 : viewCols - 1 << 5,
							viewStepY == 0 ? viewRows << 5 : viewRows - 1 << 5,
							viewStepX == -1 ? 32 : 0, viewStepY == -1 ? 32 : 0);
				}
				viewX += viewStepX;
				viewY += viewStepY;
				// The view moved 32 pixels, so taking 32 from the drift keeps the drawn map in
				// place on screen.
				driftX -= viewStepX << 5;
				driftY -= viewStepY << 5;
				if (lastViewX == viewX && lastViewY == viewY) {
					mapState.swapBuffers();
				} else {
					refreshMapArea(true);
				}
				// The origin becomes the top-left cell of the new view.
				mapState.setOrigin(viewX - viewCols / 2, viewY - viewRows / 2);
				if (scrollPhase == 4) {
					scrollPhase++;
				}
			} else {
				viewX += viewStepX;
				viewY += viewStepY;
				driftX -= viewStepX << 5;
				driftY -= viewStepY << 5;
				buildStatusBar(cursorX, cursorY);
				resetScroll();
				refreshMapArea(true);
				scrollPhase = 0;
			}
			// A pending PathMap transition starts when the view arrives at its end cell.
			if (PathMap.pending && viewX == PathMap.endX && viewY == PathMap.endY) {
				PathMap.startTransition(false, true, true);
			}
			// Map data for the view plus a one-cell margin is requested from CwMidlet. While
			// requestMissingTiles reports true, update returns false and queued effects wait.
			if (CwMidlet.requestMissingTiles(viewX - viewCols / 2 - 1, viewY - viewRows / 2 - 1,
					viewX + viewCols / 2 + 1, viewY + viewRows / 2 + 1)) {
				areaReady = false;
			} else {
				areaReady = true;
			}
		} else {
			areaReady = true;
		}

		// Effects run only once the area is ready, no PathMap animation plays and no popup is
		// open.
		if (areaReady && PathMap.animMode == 0 && hasFlag(131072) && GameEngine.getPopup() == null) {
			if (MainScreen.getMenuKind() == 1) {
				// With menu kind 1 every effect waits for a frame count divisible by 5, then codes
				// 1, 2 and 4 add hint counters and other codes do nothing.
				if (GameEngine.frameCount % 5 != 0) {
					return areaReady;
				}
				switch (effectMode) {
				case 1:
					CwMidlet.hintCounter.add(493, 1);
					CwMidlet.hintCounter.add(494, 2);
					CwMidlet.hintCounter.add(495, 3);
					CwMidlet.hintCounter.add(496, 4);
					CwMidlet.hintCounter.add(497, 5);
					break;
				case 2:
					CwMidlet.hintCounter.add(498, 1);
					break;
				case 4:
					CwMidlet.hintCounter.add(492, 1);
					break;
				default:
					break;
				}
			} else {
				// Otherwise codes 3 and 4 wait for a frame divisible by 5 and code 5 runs at once.
				// Code 3 adds hint 505 on the default level and 500 otherwise, code 4 shows the
				// notice note, and code 5 adds hint 506 only on the default level.
				switch (effectMode) {
				case 3:
					if (GameEngine.frameCount % 5 == 0) {
						if (CwMidlet.gameState.notice.id == CwMidlet.defaultLevel) {
							CwMidlet.hintCounter.add(505, 1);
							break;
						}
						CwMidlet.hintCounter.add(500, 1);
						break;
					}
					return areaReady;
				case 4:
					if (GameEngine.frameCount % 5 == 0) {
						MainScreen.showMessage(CwMidlet.gameState.notice.note);
						break;
					}
					return areaReady;
				case 5:
					if (CwMidlet.gameState.notice.id == CwMidlet.defaultLevel) {
						CwMidlet.hintCounter.add(506, 1);
					}
					break;
				default:
					break;
				}
			}
			// After an effect has run, the next queued code takes its place, or flag 131072 is
			// cleared when none is left.
			if (pendingEffects.size() > 0) {
				effectMode = ((Integer) pendingEffects.elementAt(0)).intValue();
				pendingEffects.removeElementAt(0);
			} else {
				effectMode = 0;
				clearFlag(131072);
			}
		}
		return areaReady;
	}

	/**
	 * Animates the result of an attack on a unit. Up to four PathMap entries are queued in order:
	 * the clash (mode 3) with both damage texts, a special-attack effect chosen by the attacker's
	 * type flags, death icons for the fallen side, and, when there is text, a closing text entry;
	 * one transition then plays them. The attacker is placed at (actorX, actorY) and the target at
	 * (actionX, actionY).
	 */
	public static void showAttackResult(short targetDamage, short sourceDamage) {
		// actorCopy is drawn as the player's side and targetCopy as the other side.
		actorCopy.owned = true;
		targetCopy.owned = false;
		// A target damage of -10000 is turned into a derived value by buildUnitText.
		StringBuffer targetText = buildUnitText(false, targetDamage);
		StringBuffer sourceText = buildDamageText(sourceDamage);

		Image[] deathIcons = new Image[2];
		// Slot 0 of an icon pair is drawn on the attacker and slot 1 on the target.
		if (!CwMidlet.actionResult.attackerSurvived()) {
			deathIcons[0] = CwMidlet.getImage(35);
		}
		if (!CwMidlet.actionResult.defenderSurvived()) {
			deathIcons[1] = CwMidlet.getImage(35);
		}

		PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
				CwMidlet.packPoint(actionX, actionY), null, actorCopy, CwMidlet.packPoint(actorX, actorY), targetCopy,
				CwMidlet.packPoint(actionX, actionY), null, 0, 3, sourceText, targetText, null);
		Image[] effectIcons = new Image[2];
		StringBuffer effectText = null;
		int effectFrames = 0;

		if ((CwMidlet.heroTypes[actorCopy.type].flags & 8) != 0) {
			effectIcons[1] = CwMidlet.getImage(60);
			effectFrames = 5;
		} else if ((CwMidlet.heroTypes[actorCopy.type].flags & 32) != 0) {
			// Only flag 32 attackers float an extra number with the effect, derived from their
			// attack through CwMidlet.getRate.
			effectText = buildUnitText(false, CwMidlet.getRate(actorCopy.attack));
			effectIcons[1] = CwMidlet.getImage(45);
			effectFrames = 4;
		} else if ((CwMidlet.heroTypes[actorCopy.type].flags & 16) != 0) {
			effectIcons[1] = CwMidlet.getImage(50);
			effectFrames = 5;
		}
		if (effectFrames != 0) {
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
					CwMidlet.packPoint(actionX, actionY), null, actorCopy, CwMidlet.packPoint(actorX, actorY), targetCopy,
					CwMidlet.packPoint(actionX, actionY), effectIcons, effectFrames, 4, effectText, null, null);
		}
		if (deathIcons[0] != null || deathIcons[1] != null) {
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
					CwMidlet.packPoint(actionX, actionY), null, actorCopy, CwMidlet.packPoint(actorX, actorY), targetCopy,
					CwMidlet.packPoint(actionX, actionY), deathIcons, 3, 4, null, null, null);
		}

		StringBuffer defenseText = null;
		StringBuffer rewardText = null;
		// defenseChanged is consumed here: the text is built from the selected unit's level and
		// the flag is cleared, whether or not a unit is selected.
		if (defenseChanged) {
			MapObject selected = getSelected();
			if (selected != null) {
				defenseText = buildDefenseText(selected.level);
			}
			defenseChanged = false;
		}
		// A reward line appears only when the defender fell.
		if (!CwMidlet.actionResult.defenderSurvived()) {
			rewardText = buildStatusText(CwMidlet.actionResult.capturePrice, CwMidlet.actionResult.gold,
					CwMidlet.actionResult.hasNewRank() ? 1 : 0);
		}
		// The closing entry omits the attacker if it died and omits the target whenever a reward
		// line is shown.
		if (defenseText != null || rewardText != null) {
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
					CwMidlet.packPoint(actionX, actionY), null,
					CwMidlet.actionResult.attackerSurvived() ? actorCopy : null, CwMidlet.packPoint(actorX, actorY),
					rewardText != null ? null : targetCopy, CwMidlet.packPoint(actionX, actionY), null, 0, 4, defenseText, rewardText, null);
		}
		PathMap.startTransition(true, true, false);
	}

	/**
	 * Animates a spell result: the effect sprite (46 when close is set, else 50) over five frames
	 * with the damage on the target, then a death icon if the target fell and, when there is text,
	 * the closing entry. The caster's position is taken from the selected unit.
	 */
	public static void showSpellResult(boolean close, int targetDamage) {
		actorCopy.owned = true;
		targetCopy.owned = false;
		actorX = getSelected().mapX;
		actorY = getSelected().mapY;
		StringBuffer targetText = buildUnitText(false, targetDamage);
		Image[] effectIcons = new Image[2];
		effectIcons[1] = CwMidlet.getImage(close ? 46 : 50);
		PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
				CwMidlet.packPoint(actionX, actionY), null, actorCopy, CwMidlet.packPoint(actorX, actorY), targetCopy,
				CwMidlet.packPoint(actionX, actionY), effectIcons, 5, 4, null, targetText, null);
		Image[] deathIcons = new Image[2];
		if (!CwMidlet.actionResult.defenderSurvived()) {
			deathIcons[1] = CwMidlet.getImage(35);
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
					CwMidlet.packPoint(actionX, actionY), null, actorCopy, CwMidlet.packPoint(actorX, actorY), targetCopy,
					CwMidlet.packPoint(actionX, actionY), deathIcons, 3, 4, null, null, null);
		}

		StringBuffer defenseText = null;
		StringBuffer rewardText = null;
		if (defenseChanged) {
			MapObject selected = getSelected();
			if (selected != null) {
				defenseText = buildDefenseText(selected.level);
			}
			defenseChanged = false;
		}
		if (!CwMidlet.actionResult.defenderSurvived()) {
			rewardText = buildStatusText(CwMidlet.actionResult.capturePrice, CwMidlet.actionResult.gold,
					CwMidlet.actionResult.hasNewRank() ? 1 : 0);
		}
		if (defenseText != null || rewardText != null) {
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
					CwMidlet.packPoint(actionX, actionY), null, actorCopy, CwMidlet.packPoint(actorX, actorY),
					rewardText != null ? null : targetCopy, CwMidlet.packPoint(actionX, actionY), null, 0, 4, defenseText, rewardText, null);
		}
		PathMap.startTransition(true, true, false);
	}

	/**
	 * Animates an attack on a town. Without shiftPosition a mode 5 clash with both damage texts
	 * and the attacker's death icon is queued; with it a mode 6 entry with sprite 46 and only the
	 * town's number. There is no target unit; the town cell is passed as destination, and paint
	 * draws the town sprite itself for modes 5 and 6.
	 */
	public static void showTownAttackResult(boolean shiftPosition, short targetDamage, short sourceDamage) {
		StringBuffer defenseText = null;
		if (defenseChanged) {
			MapObject selected = getSelected();
			if (selected != null) {
				defenseText = buildDefenseText(selected.level);
			}
			defenseChanged = false;
		}
		actorCopy.owned = true;
		StringBuffer targetText = buildUnitText(false, targetDamage);
		if (!shiftPosition) {
			StringBuffer sourceText = buildDamageText(sourceDamage);

			Image[] images = new Image[2];
			if (!CwMidlet.actionResult.attackerSurvived()) {
				images[0] = CwMidlet.getImage(35);
			}
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), actorCopy,
					CwMidlet.packPoint(actorX, actorY), null,
					CwMidlet.packPoint(actionX, actionY), images, 3, 5, sourceText, targetText, null);
			if (defenseText != null) {
				PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY),
						CwMidlet.actionResult.attackerSurvived() ? actorCopy : null, CwMidlet.packPoint(actorX, actorY),
						null, CwMidlet.packPoint(actionX, actionY), null, 0, 4, defenseText, null, null);
			}
		} else {
			Image[] images = new Image[2];
			images[1] = CwMidlet.getImage(46);
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), actorCopy,
					CwMidlet.packPoint(actorX, actorY), null,
					CwMidlet.packPoint(actionX, actionY), images, 5, 6, null, targetText, null);
			if (defenseText != null) {
				PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), actorCopy,
						CwMidlet.packPoint(actorX, actorY), null,
						CwMidlet.packPoint(actionX, actionY), null, 0, 6, defenseText, null, null);
			}
		}
		PathMap.startTransition(true, true, false);
	}

	/**
	 * Same structure as showTownAttackResult for a portal site, with modes 7 and 8 and targetCopy
	 * as the defender, whose moves paint uses to pick the portal sprite. A death entry for the
	 * defender is added last.
	 */
	public static void showPortalAttackResult(boolean shiftPosition, short targetDamage, short sourceDamage) {
		StringBuffer defenseText = null;
		if (defenseChanged) {
			MapObject selected = getSelected();
			if (selected != null) {
				defenseText = buildDefenseText(selected.level);
			}
			defenseChanged = false;
		}
		actorCopy.owned = true;
		targetCopy.owned = false;
		StringBuffer targetText = buildUnitText(false, targetDamage);
		if (!shiftPosition) {
			StringBuffer sourceText = buildDamageText(sourceDamage);
			Image[] images = new Image[2];
			if (!CwMidlet.actionResult.attackerSurvived()) {
				images[0] = CwMidlet.getImage(35);
			}
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), actorCopy,
					CwMidlet.packPoint(actorX, actorY), targetCopy,
					CwMidlet.packPoint(actionX, actionY), images, 3, 7, sourceText, targetText, null);
			if (defenseText != null) {
				PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY),
						CwMidlet.actionResult.attackerSurvived() ? actorCopy : null, CwMidlet.packPoint(actorX, actorY),
						null, CwMidlet.packPoint(actionX, actionY), null, 0, 7, defenseText, null, null);
			}
		} else {
			Image[] images = new Image[2];
			images[1] = CwMidlet.getImage(46);
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), actorCopy,
					CwMidlet.packPoint(actorX, actorY), targetCopy,
					CwMidlet.packPoint(actionX, actionY), images, 5, 8, null, targetText, null);
			if (defenseText != null) {
				PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), actorCopy,
						CwMidlet.packPoint(actorX, actorY), null,
						CwMidlet.packPoint(actionX, actionY), null, 0, 8, defenseText, null, null);
			}
		}
		Image[] deathIcons = new Image[2];
		if (!CwMidlet.actionResult.defenderSurvived()) {
			deathIcons[1] = CwMidlet.getImage(35);
			PathMap.queueEntry(selectedIndex, new Integer(actorCopy.id), new Integer(targetCopy.id),
					CwMidlet.packPoint(actionX, actionY), null, actorCopy, CwMidlet.packPoint(actorX, actorY), targetCopy,
					CwMidlet.packPoint(actionX, actionY), deathIcons, 3, 8, null, null, null);
		}
		PathMap.startTransition(true, true, false);
	}

	public static void showHealResult(int targetDamage) {
		actorX = getSelected().mapX;
		actorY = getSelected().mapY;
		// The queued move stops one cell before the end of the route, except for a route of a
		// single cell.
		if (PathMap.pathLength > 1) {
			PathMap.pathLength--;
		}
		StringBuffer targetText = buildUnitText(false, targetDamage);
		Image[] images = new Image[2];
		images[1] = CwMidlet.getImage(39);
		// targetCopy takes the ownership of the healed cell so it is drawn as the right side.
		targetCopy.owned = mapState.isOwned(actionX, actionY);

		ExtendedRecord source = getSelected();
		// Healing on the healer's own cell queues no source unit, so no unit moves.
		if (actionX == source.mapX && actionY == source.mapY) {
			source = null;
		}

		PathMap.queueEntry(selectedIndex, new Integer(getSelected().id), new Integer(targetCopy.id),
				CwMidlet.packPoint(actionX, actionY), null, source,
				CwMidlet.packPoint(getSelected().mapX, getSelected().mapY),
				targetCopy, CwMidlet.packPoint(actionX, actionY), images, 3, 4, null, targetText, null);

		StringBuffer defenseText = null;

		if (defenseChanged) {
			MapObject selected = getSelected();
			if (selected != null) {
				defenseText = buildDefenseText(selected.level);
			}
			defenseChanged = false;
		}
		if (defenseText != null) {
			PathMap.queueEntry(selectedIndex, new Integer(getSelected().id), new Integer(targetCopy.id),
					CwMidlet.packPoint(actionX, actionY), null, getSelected(),
					CwMidlet.packPoint(getSelected().mapX, getSelected().mapY),
					targetCopy, CwMidlet.packPoint(actionX, actionY), null, 0, 4, defenseText, null, null);
		}
		PathMap.startTransition(true, false, false);
	}

	/**
	 * Plays sprite 51 for four frames on the selected unit's cell, with targetCopy, the summoned
	 * unit, as the only unit.
	 */
	public static void showSummonResult() {
		Image[] images = new Image[2];
		images[1] = CwMidlet.getImage(51);
		targetCopy.owned = true;
		actorCopy.owned = true;
		PathMap.queueEntry(selectedIndex, null, new Integer(targetCopy.id),
				CwMidlet.packPoint(getSelected().mapX, getSelected().mapY), null, null,
				CwMidlet.packPoint(getSelected().mapX, getSelected().mapY), targetCopy,
				CwMidlet.packPoint(getSelected().mapX, getSelected().mapY),
				images, 4, 4, null, null, null);
		PathMap.startTransition(true, false, false);
	}

	/**
	 * Same animation as showSummonResult, on the cell of the unit that took the card.
	 */
	public static void showCardResult(ExtendedRecord target) {
		Image[] images = new Image[2];
		images[1] = CwMidlet.getImage(51);
		targetCopy.owned = true;
		actorCopy.owned = true;
		PathMap.queueEntry(selectedIndex, null, new Integer(targetCopy.id),
				CwMidlet.packPoint(target.mapX, target.mapY), null, null,
				CwMidlet.packPoint(target.mapX, target.mapY), targetCopy,
				CwMidlet.packPoint(target.mapX, target.mapY), images, 4, 4, null, null, null);
		PathMap.startTransition(true, false, false);
	}

	/**
	 * Stops cursor motion at once. With refused set, the refusal message is shown and the map and
	 * status bar are refreshed.
	 */
	private static final void resetInput(boolean refused) {
		// Called with true when a held key pushes past the bounds while idle, and with false when
		// a step during movement does.
		if (refused) {
			MainScreen.showMessage(CwMidlet.getString(12));
		}
		pixelOffsetX = 0;
		pixelOffsetY = 0;
		stepX = 0;
		stepY = 0;
		if (refused) {
			MainScreen.requestRedraw();
			refreshMapArea(selectedIndex != -1);
			buildStatusBar(cursorX, cursorY);
		}
	}

	/**
	 * Draws one frame: the terrain buffer, then each view cell's sprite and route piece, then
	 * PathMap's current animation, the selected unit's marker, the cursor, the title of a
	 * targeting state and the two text bars. In move mode this method also advances the walk, and
	 * in every animation mode it ends each entry, so animations progress only while paint runs.
	 */
	public final void paint() {
		// The buffer is centred on screen and shifted by the drift.
		GameCanvasView.graphics.drawImage(mapBuffer, GameEngine.centerX - driftX, GameEngine.centerY - driftY, Graphics.HCENTER | Graphics.VCENTER);
		// Cursor position on screen.
		int cursorScreenX = GameEngine.centerX - 16 + pixelOffsetX - driftX + (cursorX - viewX << 5);
		// Example: cursor one cell right of viewX with offset 8 and drift 4 is drawn at centerX -
		// 16 + 8 - 4 + 32 = centerX + 20.
		int cursorScreenY = GameEngine.centerY - 16 + pixelOffsetY - driftY + (cursorY - viewY << 5);
		{
			int halfCols = viewCols / 2;
			int halfRows = viewRows / 2;
			int originX = viewX - halfCols;
			int originY = viewY - halfRows;
			// Cells are walked from the bottom row up and left to right within a row; their pixel
			// positions take the drift into account like the buffer.
			for (int row = viewRows - 1; row >= 0; row--) {
				for (int col = 0; col < viewCols; col++) {
					int cellX = GameEngine.centerX - 16 + (col - halfCols << 5) - driftX;
					int cellY = GameEngine.centerY - 16 + (row - halfRows << 5) - driftY;
					int mapX = col + originX;
					int mapY = row + originY;
					// Cells with neither a type nor a health value are left as bare terrain.
					if (mapState.getType(mapX, mapY) != 0 || mapState.getHealth(mapX, mapY) != 0) {
						boolean selected = false;
						int repeat = -1;
						// The selected unit blinks only while no animation plays, flag 32 is
						// clear, the state is not 5 or 25, and in state 7 only when it is not
						// itself the action target; repeat then marks its pawn.
						if (selectedIndex >= 0 && PathMap.animMode == 0
								&& getSelected().mapX == mapX && getSelected().mapY == mapY
								&& !hasFlag(32) && MainScreen.getState() != 5 && MainScreen.getState() != 25
								&& (MainScreen.getState() != 7 || getSelected().mapX != actionX
								|| getSelected().mapY != actionY)) {
							selected = true;
							repeat = selectedPawn;
						}
						// When the selected unit's cell holds a town entry, the unit's own data is
						// written over it before drawing.
						if (selected && mapState.getType(mapX, mapY) == 127 && getSelected() != null) {
							refreshSelection();
						}
						// The last argument enables the health and moves bars, so they appear only
						// on the centre cell and the selected unit's cell.
						drawCellSprite(cellX, cellY, mapState.getHealth(mapX, mapY), mapState.isOwned(mapX, mapY),
								mapState.getCellField(mapX, mapY), mapState.getCount(mapX, mapY), mapState.getType(mapX, mapY),
								selected, repeat, mapState.isCellFlagged(mapX, mapY),
								col == halfCols && row == halfRows
										|| getSelected() != null && mapX == getSelected().mapX && mapY == getSelected().mapY);
					}

					// Route display
					if (routeActive) {
						int cX = cellX;
						int cY = cellY;
						if ((MainScreen.getState() == 2 || MainScreen.getState() == 10
								|| MainScreen.getState() == 11) && PathMap.path.length != 0) {
							int searchIndex;
							// Linear search of the route for this cell; searchIndex equal to
							// pathLength means the cell is not on it.
							for (searchIndex = 0; searchIndex < PathMap.pathLength
									&& (CwMidlet.unpackX(PathMap.path[searchIndex]) != mapX
									|| CwMidlet.unpackY(PathMap.path[searchIndex]) != mapY); searchIndex++) {
							}
							if (searchIndex < PathMap.pathLength) {
								int offsetX;
								int offsetY;
								boolean straight;
								// The first route cell is joined to the selected unit's own cell,
								// later cells to the previous route cell.
								if (searchIndex == 0) {
									offsetX = getSelected().mapX - CwMidlet.unpackX(PathMap.path[searchIndex]);
									offsetY = getSelected().mapY - CwMidlet.unpackY(PathMap.path[searchIndex]);
									// straight is true for a straight step (same column or same row as
									// the previous cell). Straight steps use the piece at y 0 of
									// the route sheet and diagonal steps the piece at y 64.
									straight = !(getSelected().mapX != CwMidlet.unpackX(PathMap.path[searchIndex])
											&& getSelected().mapY != CwMidlet.unpackY(PathMap.path[searchIndex]));
								} else {
									offsetX = CwMidlet.unpackX(PathMap.path[searchIndex - 1])
											- CwMidlet.unpackX(PathMap.path[searchIndex]);
									offsetY = CwMidlet.unpackY(PathMap.path[searchIndex - 1])
											- CwMidlet.unpackY(PathMap.path[searchIndex]);
									straight = !(CwMidlet.unpackX(PathMap.path[searchIndex - 1]) != CwMidlet
											.unpackX(PathMap.path[searchIndex])
											&& CwMidlet.unpackY(PathMap.path[searchIndex - 1]) != CwMidlet
											.unpackY(PathMap.path[searchIndex]));
								}
								// Half a tile towards the previous step.
								offsetX <<= 4;
								offsetY <<= 4;
								// Example: a previous cell one to the left gives offsetX -16,
								// which selects ROT270 and draws the piece half a tile left,
								// between the two cells; a previous cell diagonally at (+1, +1)
								// gives ROT180.
								int direction = Sprite.TRANS_NONE;
								// The Sprite transforms rotate the base piece.
								if (offsetX > 0 && offsetY <= 0) {
									direction = Sprite.TRANS_ROT90;
								} else if (offsetY > 0 && offsetX >= 0) {
									direction = Sprite.TRANS_ROT180;
								} else if (offsetX < 0 && offsetY >= 0) {
									direction = Sprite.TRANS_ROT270;
								}

								// No connector is drawn for a one-cell route on the unit's own
								// cell.
								if (PathMap.pathLength != 1
										|| getSelected().mapX != CwMidlet.unpackX(PathMap.path[searchIndex])
										|| getSelected().mapY != CwMidlet.unpackY(PathMap.path[searchIndex])) {
									// Straight or diagonal segment.
									if (straight) {
										GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 0, 32, 32,
												direction, cX + offsetX, cY + offsetY, Graphics.LEFT | Graphics.TOP);
									} else {
										GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 64, 32, 32,
												direction, cX + offsetX, cY + offsetY, Graphics.LEFT | Graphics.TOP);
									}
								}
								// The last route cell shows an end piece: in states 10 and 11 the
								// piece at y 32, elsewhere y 160 when PathMap.endTileFree is set
								// and y 96 when not. Middle cells get a small filled dot.
								if (searchIndex == PathMap.pathLength - 1) {
									// End of the route.
									if (MainScreen.getState() != 10 && MainScreen.getState() != 11) {
										if (PathMap.endTileFree) {
											GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 160, 32, 32,
													Sprite.TRANS_NONE, cX, cY, Graphics.LEFT | Graphics.TOP);
										} else {
											GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 96, 32, 32,
													Sprite.TRANS_NONE, cX, cY, Graphics.LEFT | Graphics.TOP);
										}
									} else {
										GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 32, 32, 32,
												Sprite.TRANS_NONE, cX, cY, Graphics.LEFT | Graphics.TOP);
									}
								} else {
									GameCanvasView.graphics.setColor(3447348);
									GameCanvasView.graphics.fillArc(cX + 10 + 1, cY + 10 + 1, 10, 10, 0, 360);
								}
							}
						}
					}
				}
			}
			animation: {
				// While a transition waits to start, its source and end units are drawn still on
				// their cells.
				if (PathMap.pending) {
					int rx = GameEngine.centerX - 16 + (PathMap.animX - viewX << 5) - driftX;
					int ry = GameEngine.centerY - 16 + (PathMap.animY - viewY << 5) - driftY;

					int destX = GameEngine.centerX - 16 + (PathMap.endX - viewX << 5) - driftX;
					int destY = GameEngine.centerY - 16 + (PathMap.endY - viewY << 5) - driftY;

					short sourceHealth = 0;
					if (PathMap.animSource != null) {
						sourceHealth = PathMap.scaledValue(PathMap.animSource.hp, PathMap.animSource.maxHp);
					}
					short destHealth = 0;
					if (PathMap.animDest != null) {
						destHealth = PathMap.scaledValue(PathMap.animDest.hp, PathMap.animDest.maxHp);
					}

					if (PathMap.animSource != null) {
						drawCellSprite(rx, ry, sourceHealth, PathMap.animSource.owned, PathMap.animSource.moves, 0,
								PathMap.animSource.type, false, 0, PathMap.animSource.insured, true);
					}
					if (PathMap.animDest != null) {
						drawCellSprite(destX, destY, destHealth, PathMap.animDest.owned, PathMap.animDest.moves, 0,
								PathMap.animDest.type, false, 0, PathMap.animDest.insured, true);
					}
				} else if (PathMap.animMode != 0) {
					// animTick advances once per frame for the current entry; move mode adds a
					// second tick, so a walking unit covers 2 pixels per frame and a cell in 16
					// frames.
					PathMap.animTick++;
					if (PathMap.animMode == 1) {
						// Moving unit.
						PathMap.animTick++;
						int rx;
						int ry;
						while (true) {
							// At 32 ticks the unit lands on the next route cell, one move is spent
							// and the tick restarts.
							if (PathMap.animTick >= 32) {
								PathMap.animX = CwMidlet.unpackX(PathMap.path[PathMap.stepIndex]);
								PathMap.animY = CwMidlet.unpackY(PathMap.path[PathMap.stepIndex]);
								PathMap.stepIndex++;
								PathMap.animSource.moves--;
								PathMap.animTick = 0;
							}
							// The walk ends when the route runs out or the unit reaches
							// PathMap.endX and endY; advanceQueue moves to the next entry and
							// nothing is drawn for it this frame.
							if (PathMap.stepIndex > PathMap.pathLength - 1) {
								PathMap.advanceQueue(false, false);
								break animation;
							}
							if (PathMap.animX == PathMap.endX && PathMap.animY == PathMap.endY) {
								PathMap.advanceQueue(false, false);
								break animation;
							}
							// dirX and dirY give the unit's direction toward the next route cell,
							// scaled by the tick into pixels.
							int dirX = CwMidlet.unpackX(PathMap.path[PathMap.stepIndex]) - PathMap.animX;
							int dirY = CwMidlet.unpackY(PathMap.path[PathMap.stepIndex]) - PathMap.animY;
							rx = GameEngine.centerX - 16 - (viewX - PathMap.animX << 5) + PathMap.animTick * dirX;
							ry = GameEngine.centerY - 16 - (viewY - PathMap.animY << 5) + PathMap.animTick * dirY;
							// Positions that would put the unit off screen are skipped at once by
							// advancing the tick inside this loop, so an off-screen walk can
							// finish within one frame.
							if (rx >= 0 && rx <= GameEngine.width && ry >= 0 && ry <= GameEngine.height) {
								break;
							}
							PathMap.animTick++;
						}
						drawCellSprite(rx, ry, PathMap.scaledValue(PathMap.animSource.hp, PathMap.animSource.maxHp),
								PathMap.animSource.owned, PathMap.animSource.moves, 0, PathMap.animSource.type,
								false, 0, PathMap.animSource.insured, true);
					} else {
						int lungeX = 0;
						int lungeY = 0;
						// Lunge of the acting unit towards its target.
						if (PathMap.animMode == 3 || PathMap.animMode == 5 || PathMap.animMode == 7) {
							if (PathMap.animTick < 16) {
								lungeX = (PathMap.animX - viewX) * PathMap.animTick;
								lungeY = (PathMap.animY - viewY) * PathMap.animTick;
							} else {
								lungeX = (PathMap.animX - viewX) * (32 - PathMap.animTick);
								lungeY = (PathMap.animY - viewY) * (32 - PathMap.animTick);
							}
						}

						int rx = GameEngine.centerX - 16 + (PathMap.animX - viewX << 5) - lungeX;
						int ry = GameEngine.centerY - 16 + (PathMap.animY - viewY << 5) - lungeY;

						int destX = GameEngine.centerX - 16 + (PathMap.endX - viewX << 5);
						int destY = GameEngine.centerY - 16 + (PathMap.endY - viewY << 5);

						short sourceHealth = 0;
						if (PathMap.animSource != null) {
							sourceHealth = PathMap.scaledValue(PathMap.animSource.hp, PathMap.animSource.maxHp);
						}
						short destHealth = 0;
						if (PathMap.animDest != null) {
							destHealth = PathMap.scaledValue(PathMap.animDest.hp, PathMap.animDest.maxHp);
						}

						// Modes 5 and 6 draw a town at the end cell, or the home town when no town
						// is recorded there; a town's variant is level / 3 capped at 2.
						if (PathMap.animMode == 5 || PathMap.animMode == 6) {
							if (CwMidlet.gameState.mapData.towns.containsKey(PathMap.currentEnd)) {
								DataBlock town = (DataBlock) CwMidlet.gameState.mapData.towns.get(PathMap.currentEnd);
								// Town sprite variant is level/3 capped at 2. For example,
								// level 7 gives 2.
								drawCellSprite(destX, destY, 0, false, town.level / 3 > 2 ? 2 : town.level / 3, 0,
										127, false, 0, town.id == 0, false);
							} else {
								// The home variant divides the average stat by 3 twice before the
								// cap, so an average of 20 gives 6 and then variant 2.
								int homeLevel = CwMidlet.getAverageStat() / 3;
								drawCellSprite(destX, destY, 0, true, homeLevel / 3 > 2 ? 2 : homeLevel / 3, 0,
										127, false, 0, true, false);
							}
						} else if (PathMap.animMode == 7 || PathMap.animMode == 8) {
							// Modes 7 and 8 draw the portal site, variant 1 while the defender's
							// moves are positive.
							drawCellSprite(destX, destY, 0, false, PathMap.animDest.moves > 0 ? 1 : 0, 0, 64,
									false, 0, true, false);
						} else if (PathMap.animDest != null) {
							drawCellSprite(destX, destY, destHealth, PathMap.animDest.owned, PathMap.animDest.moves, 0,
									PathMap.animDest.type, false, 0, PathMap.animDest.insured, true);
						}

						if (PathMap.animSource != null) {
							drawCellSprite(rx, ry, sourceHealth, PathMap.animSource.owned, PathMap.animSource.moves, 0,
									PathMap.animSource.type, false, 0, PathMap.animSource.insured, true);
						}

						// Floating damage texts.
						if (PathMap.animMode != 3 && PathMap.animMode != 5 && PathMap.animMode != 7
								|| PathMap.animTick > 16) {
							// Texts rise 4 pixels plus one per tick, counted from tick 16 in lunge
							// modes: tick 20 in mode 3 lifts them 8 pixels.
							int rise = PathMap.animTick - (PathMap.animTick > 16 ? 16 : 0) + 4;
							if (PathMap.primaryLog.size() > 0) {
								CwmlTextView.drawLines(PathMap.primaryLog, rx - 16, ry - rise, 64, 64, 0, 0);
							}
							if (PathMap.secondaryLog.size() > 0) {
								CwmlTextView.drawLines(PathMap.secondaryLog, destX - 16, destY - rise, 64, 64, 0, 0);
							}
						}

						// Effect sprite frames.
						if (PathMap.effectFrames != null && (PathMap.animMode != 3 && PathMap.animMode != 5
								&& PathMap.animMode != 7 || PathMap.animTick > 16)) {
							// The effect frame cycles with the entry's speed, frame = tick modulo
							// currentSpeed.
							int frame = PathMap.animTick % PathMap.currentSpeed;
							if (PathMap.effectFrames[0] != null) {
								drawSpriteFrame(PathMap.effectFrames[0], frame, rx, ry, Graphics.LEFT | Graphics.TOP);
							}
							if (PathMap.effectFrames[1] != null) {
								drawSpriteFrame(PathMap.effectFrames[1], frame, destX, destY, Graphics.LEFT | Graphics.TOP);
							}
						}

						// If complete, advance.
						int lastTick = 16;
						if (PathMap.animMode == 3 || PathMap.animMode == 5 || PathMap.animMode == 7) {
							lastTick = 32;
						}
						if (PathMap.animTick == lastTick) {
							PathMap.advanceQueue(false, false);
						}
					}
				}
			}
		}

		if (selectedIndex != -1) {
			ExtendedRecord selUnit = getSelected();
			// A marker is drawn at the cursor only when a unit is selected, the cursor is off its
			// cell, no route is shown and flag 32 is clear.
			if ((MainScreen.getState() == 2 || MainScreen.getState() == 10 || MainScreen.getState() == 11)
					&& (selUnit.mapX != cursorX || selUnit.mapY != cursorY)
					&& !routeActive && !hasFlag(32)) {
				GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 128, 32, 32, Sprite.TRANS_NONE, cursorScreenX, cursorScreenY,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		drawCursor(cursorScreenX, cursorScreenY);
		// Targeting states 10 to 13 show their title at the top instead of the info bar.
		if (MainScreen.getState() == 10) {
			GameCanvasView.graphics.setColor(16777215);
			GameCanvasView.graphics.drawString(CwMidlet.getString(74), GameEngine.centerX, 0,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (MainScreen.getState() == 11) {
			GameCanvasView.graphics.setColor(16777215);
			GameCanvasView.graphics.drawString(CwMidlet.getString(75), GameEngine.centerX, 0,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (MainScreen.getState() == 12) {
			GameCanvasView.graphics.setColor(16777215);
			GameCanvasView.graphics.drawString(CwMidlet.getString(135), GameEngine.centerX, 0,
					Graphics.TOP | Graphics.HCENTER);
		}
		if (MainScreen.getState() == 13) {
			GameCanvasView.graphics.setColor(16777215);
			GameCanvasView.graphics.drawString(CwMidlet.getString(136), GameEngine.centerX, 0,
					Graphics.TOP | Graphics.HCENTER);
		}
		Graphics pg = GameCanvasView.graphics;
		try {
			// The info bar gets the top half of the screen; a failure while painting it is logged
			// and the frame goes on.
			if (infoBar != null && MainScreen.getState() != 10 && MainScreen.getState() != 11
					&& MainScreen.getState() != 12 && MainScreen.getState() != 13) {
				pg.setColor(10);
				infoBar.paint(pg, 0, 0, GameEngine.width, GameEngine.centerY);
			}
		} catch (Throwable ex) {
			CwMidlet.errorLogger.logError("Draw infoBar " + ex.getClass().getName(), ex);
		}

		if (statBar != null && showStatBar) {
			// The stat bar takes two font lines at the bottom, shown only when no soft key image
			// is present or the state is 10 or 11.
			if (!GameEngine.hasSoftKeyImage() || MainScreen.getState() == 11 || MainScreen.getState() == 10) {
				try {
					pg.setColor(CwmlTextLayout.palette[12]);
					statBar.paint(pg, 1, GameEngine.height - (fontLineHeight << 1), GameEngine.width, fontLineHeight << 1);
				} catch (Throwable ex) {
					CwMidlet.errorLogger.logError("Draw statBar " + ex.getClass().getName(), ex);
				}
			}
		}
	}

	/** Draws the rotating cursor at the given position. */
	public static final void drawCursor(int x, int y) {
		// Green while the game state is active, red otherwise. The two quarter arcs face each
		// other and turn 5 degrees per frame: frame 20 draws them from 100 and 280 degrees.
		if (CwMidlet.gameState.active) {
			GameCanvasView.graphics.setColor(65280);
		} else {
			GameCanvasView.graphics.setColor(16711680);
		}
		int startAngle = GameEngine.frameCount * 5 % 360;
		int oppositeAngle = (GameEngine.frameCount * 5 + 180) % 360;
		GameCanvasView.graphics.drawArc(x, y, 32, 32, startAngle, 90);
		GameCanvasView.graphics.drawArc(x, y, 32, 32, oppositeAngle, 90);
	}

	/**
	 * Shifts the tile grid by a movement direction and reuses tiles.
	 * Fills in border tiles that can't be reused.
	 */
	private static void shiftTileGrid(int dx, int dy) {
		// Builds the next tile grid for a view moved by (dx, dy) into the scratch arrays, then
		// swaps them in, so no arrays are allocated per scroll. A cell whose source after the
		// shift lies inside the old grid is copied; other cells, and every cell when dx and dy are
		// both 0, are read again from CwMidlet. Example: dx 1 moves each column one to the left
		// and reloads only the last column.
		int halfCols = viewCols / 2;
		int halfRows = viewRows / 2;

		for (int row = 0; row < viewRows + 2; row++) {
			for (int col = 0; col < viewCols + 2; col++) {
				if ((dx != 0 || dy != 0)
						&& !(col + dx < 0 || col + dx >= viewCols + 2
								|| row + dy < 0 || row + dy >= viewRows + 2)) {
					nextVisible[col][row] = tileVisible[col + dx][row + dy];
					nextLevels[col][row] = tileLevels[col + dx][row + dy];
				} else {
					// The -1 accounts for the border: grid column 0 is the map column just left of
					// the view.
					nextVisible[col][row] = CwMidlet.isNearOwnUnit(viewX - halfCols + col - 1, viewY - halfRows + row - 1);
					nextLevels[col][row] = CwMidlet.getTileValue(viewX - halfCols + col - 1, viewY - halfRows + row - 1);
				}
			}
		}

		// Switch old and new arrays
		int[][] newLevels = nextLevels;
		// After the swap the old grid serves as the scratch for the next call.
		boolean[][] newVisible = nextVisible;
		nextLevels = tileLevels;
		nextVisible = tileVisible;
		tileLevels = newLevels;
		tileVisible = newVisible;
	}

	/**
	 * Moves a rectangle of mapBuffer by a tile offset in place. With CwMidlet.platformOk set, the
	 * overlapping copy is split into 32 pixel strips ordered so that each strip is read before a
	 * later strip writes over it.
	 */
	private static void scrollMapBuffer(int srcX, int srcY, int w, int h, int destX, int destY) {
		if (!CwMidlet.platformOk) {
			// Without platformOk the whole area is copied in one copyArea call.
			mapGraphics.copyArea(srcX, srcY, w, h, destX, destY, Graphics.LEFT | Graphics.TOP);
			return;
		}
		// Copy in 32 pixel strips so source and destination never overlap.
		int stripW = 32;
		int stripH = 32;
		int shiftX = destX - srcX;
		int shiftY = destY - srcY;
		// A purely vertical shift copies full-width rows 32 pixels high; any horizontal shift
		// copies full-height columns 32 pixels wide.
		if (shiftX == 0) {
			stripW = w;
		} else {
			stripH = h;
		}
		// Strips are walked against the direction of the move: moving left or up starts at the low
		// end, moving right or down at the high end. Example: src x 32 to dest x 0 starts at x 32
		// and walks right.
		int walkX = destX < srcX ? 1 : -1;
		int partY = destY >= srcY && h > stripH ? srcY + h - stripH : srcY;
		int walkY = destY < srcY ? 1 : -1;
		for (int rowLeft = h; rowLeft > 0; rowLeft -= stripH) {
			int partX = destX >= srcX && w > stripW ? srcX + w - stripW : srcX;
			for (int colLeft = w; colLeft > 0; colLeft -= stripW) {
				int partW = colLeft > stripW ? stripW : colLeft;
				int partH = rowLeft > stripH ? stripH : rowLeft;
				if (partW < 0) {
					partW = 0;
				}
				if (partH < 0) {
					partH = 0;
				}
				try {
					mapGraphics.copyArea(partX, partY, partW, partH, partX + shiftX, partY + shiftY, Graphics.LEFT | Graphics.TOP);
				} catch (Throwable ex) {
					CwMidlet.errorLogger.logError("my copyarea " + ex.getClass().getName() + ex.getMessage(), ex);
				}
				// Walking backwards can step below the area start, so the last strip is clamped to
				// begin at srcX.
				if ((partX += stripW * walkX) < srcX) {
					partX = srcX;
				}
			}
			if ((partY += stripH * walkY) < srcY) {
				partY = srcY;
			}
		}
	}

	/**
	 * Redraws the map buffer tiles; with a scroll direction only the newly
	 * exposed border is drawn.
	 */
	private static final void redrawTiles(int dx, int dy) {
		// Paints view cells into mapBuffer from the tile grid, each cell as four 16 pixel quarters
		// chosen from its own level and its neighbours'. Without edgeScroll or a direction every
		// cell is painted; with a direction only the uncovered edge column, row or both.
		int halfCols = viewCols / 2;
		int halfRows = viewRows / 2;

		for (int row = 0; row < viewRows; row++) {
			for (int col = 0; col < viewCols; col++) {
				if (!edgeScroll
						|| dx == 0 && dy == 0
						|| col == 0 && dx == -1
						|| col == viewCols - 1 && dx == 1
						|| row == 0 && dy == -1
						|| row == viewRows - 1 && dy == 1) {
					Graphics g = mapGraphics;
					int mapX = viewX - halfCols + col;
					int mapY = viewY - halfRows + row;
					int py = row << 5;
					int px = col << 5;
					// Cells whose tileVisible entry is false, or whose terrain has not arrived yet
					// (0x1ff), are filled solid instead of drawn from the tile sheet.
					if (!tileVisible[col + 1][row + 1] || tileLevels[col + 1][row + 1] >= tileImages.length) {
						g.setColor(0);
						g.fillRect(px, py, 32, 32);
					} else {
						int tileIndex = tileLevels[col + 1][row + 1];
						// The random generator is seeded from the cell's map position, so a cell
						// gets the same random pieces each time it is painted: cell (3, 2) uses
						// seed 2003.
						CwMidlet.seedRandom(Math.abs(mapX + mapY * 1000));
						drawOffsetX = px;
						drawOffsetY = py;
						// Each quarter passes the neighbours on its own side: vertical is the cell
						// above or below, horizontal the cell left or right, diagonal the corner
						// cell; this first call is the top-left quarter.
						setTileIndex(0, 0);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileLevels[col + 1][row], tileLevels[col][row + 1], tileLevels[col][row]);
						setTileIndex(1, 0);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileLevels[col + 1][row], tileLevels[col + 2][row + 1], tileLevels[col + 2][row]);
						setTileIndex(0, 1);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileLevels[col + 1][row + 2], tileLevels[col][row + 1], tileLevels[col][row + 2]);
						setTileIndex(1, 1);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileLevels[col + 1][row + 2], tileLevels[col + 2][row + 1], tileLevels[col + 2][row + 2]);
					}
				}
			}
		}
	}

	/**
	 * Cancels any scroll sequence and reloads and repaints the whole terrain for the current view.
	 */
	public static final void resetScroll() {
		scrollPhase = 0;
		shiftTileGrid(0, 0);
		redrawTiles(0, 0);
	}

	/** Draws one 16x16 quarter tile from the tile sheet. */
	private static final void drawCornerTile(Graphics g, Image image, int column, int row) {
		// Sheet coordinates are in 16 pixel pieces. The target quarter inside the cell comes from
		// tileIndexX and tileIndexY set by setTileIndex.
		g.drawRegion(image, column << 4, row << 4, 16, 16, Sprite.TRANS_NONE,
				drawOffsetX + (tileIndexX << 4), drawOffsetY + (tileIndexY << 4), Graphics.LEFT | Graphics.TOP);
	}

	/** Draws a randomly varied fill quarter tile. */
	public static final void drawFillTile(Graphics g, Image image, int level) {
		// Fill pieces start at sheet column 8, with level 0 moved 3 further. When randomInt(10)
		// gives 0 the column moves one more, or two when the level is below 2 and randomInt(5)
		// also gives 0; the row is randomInt(2). Example: level 0 with no variation uses column
		// 11.
		drawCornerTile(g, image, 8 + (CwMidlet.randomInt(10) == 0
				? level < 2 ? CwMidlet.randomInt(5) == 0 ? 2 : 1 : 1 : 0) + (level == 0 ? 3 : 0),
				CwMidlet.randomInt(2));
	}

	/** Whether a neighbouring tile level needs a border against this one. */
	private static final boolean isEdge(int level, int other) {
		// Level 0 borders only against levels 3 and 4; level 1 borders against any other level
		// except 3 and 4; other levels border against any different level. Examples: isEdge(1, 2)
		// is true, isEdge(1, 4) false, isEdge(0, 2) false.
		if (level == 1 && (other == 3 || other == 4)) {
			return false;
		}
		if (level == 0) {
			if (other != 3 && other != 4) {
				return false;
			}
			return true;
		}
		if (level != other) {
			return true;
		}
		return false;
	}

	/** Draws a quarter tile choosing the border piece from its neighbours. */
	private static final void drawEdgeTile(Graphics g, Image image, int tile, int vertical, int horizontal,
			int diagonal) {
		// Level 0 and the other levels use different piece layouts. A quarter with borders on both
		// sides gets a corner piece, one side a straight edge, a differing diagonal alone an inner
		// corner, and no border a fill piece. tileIndexX and tileIndexY mirror the column and row
		// choice so each quarter faces its own side: the top-left quarter of a level 2 cell
		// bordered above and left uses column 2, row 0.
		if (tile == 0) {
			if (isEdge(0, vertical) && isEdge(0, horizontal)) {
				drawCornerTile(g, image, 1 - tileIndexX, 1 - tileIndexY);
			} else if (isEdge(0, vertical)) {
				drawCornerTile(g, image, 6 + CwMidlet.randomInt(2), 1 - tileIndexY);
			} else if (isEdge(0, horizontal)) {
				drawCornerTile(g, image, 5 - tileIndexX, CwMidlet.randomInt(2));
			} else {
				if (!isEdge(0, diagonal)) {
					drawFillTile(g, image, 0);
					return;
				}
				drawCornerTile(g, image, 3 - tileIndexX, 1 - tileIndexY);
			}
		} else {
			if (isEdge(tile, vertical) && isEdge(tile, horizontal)) {
				drawCornerTile(g, image, 2 + tileIndexX, tileIndexY);
				return;
			}
			if (isEdge(tile, vertical)) {
				if (tile == horizontal && (isEdge(tile, diagonal) || tile == diagonal)) {
					drawCornerTile(g, image, 6 + CwMidlet.randomInt(2), tileIndexY);
					return;
				}
				drawCornerTile(g, image, 1 - tileIndexX, tileIndexY);
				return;
			}
			if (isEdge(tile, horizontal)) {
				if (tile == vertical && (isEdge(tile, diagonal) || tile == diagonal)) {
					drawCornerTile(g, image, 4 + tileIndexX, CwMidlet.randomInt(2));
					return;
				}
				drawCornerTile(g, image, tileIndexX, 1 - tileIndexY);
				return;
			}
			if (isEdge(tile, diagonal) && tile == vertical && tile == horizontal) {
				drawCornerTile(g, image, tileIndexX, tileIndexY);
				return;
			}
			drawFillTile(g, image, tile);
		}
	}

	/**
	 * Sets which quarter of the cell drawCornerTile targets, 0 or 1 on each axis, times 16 pixels.
	 */
	public static final void setTileIndex(int x, int y) {
		tileIndexX = x;
		tileIndexY = y;
	}

	/**
	 * By use, type is the cell type, healthBar the health bar length in pixels, moves the moves
	 * or sprite variant, count the unit count, blink the blink flag and markedPawn the index of
	 * the highlighted pawn.
	 */
	private static final void drawCellSprite(int x, int y, int healthBar,
			boolean player, int moves, int count, int type, boolean blink,
			int markedPawn, boolean highlighted, boolean paintHP) {
		// With blink set the sprite shows only on frames whose count modulo 15 is below 7, so it
		// flashes; pawns and bars are still drawn every frame.
		if (!blink || blink && GameEngine.frameCount % 15 < 7) {
			if (type == 127) {
				// Town sprites: highlighted uses image 47, own towns image 7 plus the variant,
				// others image 36 plus the variant.
				int imageId = highlighted ? 47 : player ? moves + 7 : moves + 36;
				GameCanvasView.graphics.drawImage(CwMidlet.getImage(imageId), x, y, Graphics.LEFT | Graphics.TOP);
			} else if (type == 63) {
				GameCanvasView.graphics.drawRegion(CwMidlet.getImage(62), 0 + (player ? 0 : 32), 0, 32, 32,
						Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
			} else if (type == 64) {
				// Portal sprite columns: x 0 for own and 64 for others, plus 32 when moves is 0.
				GameCanvasView.graphics.drawRegion(CwMidlet.getImage(48),
						0 + (player ? 0 : 64) + (moves == 0 ? 32 : 0), 0, 32, 32, Sprite.TRANS_NONE, x, y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				drawUnit(type, x, y, player, highlighted, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Pawns appear for any cell of two or more units, and for towns, mines, portals and
		// blinking sprites with at least one; more than five show a single question mark, as a
		// garrisoned town's count of 8 does.
		if (count > 1 || type == 127 && count > 0 || type == 63 && count > 0
				|| type == 64 && count > 0 || blink && count > 0) {
			if (count > 5) {
				GameCanvasView.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				GameCanvasView.graphics.setColor(16776960);
				GameCanvasView.graphics.drawString("?", x + 32, y + 32, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				// One pawn per unit in the cell; the highlighted one is wider.
				int sx = x + 3;
				if (count > 0) {
					for (int pawn = 0; pawn < count; pawn++) {
						// Pawns are 3 pixels wide and 5 apart; the marked one is 4 wide, one line
						// taller, has 255 ORed into its colours, and pushes the next pawn one
						// pixel right.
						int col = markedPawn == pawn ? 255 : 0;
						int width = markedPawn == pawn ? 4 : 3;
						int pawnY = y + 32 - 5;
						if (markedPawn == pawn - 1) {
							sx++;
						}
						GameCanvasView.graphics.setColor(0xFFFF00 | col);
						if (width == 4) {
							GameCanvasView.graphics.drawLine(sx, pawnY - 1, width + sx, pawnY - 1);
						}
						GameCanvasView.graphics.drawLine(sx, pawnY, width + sx, pawnY);
						GameCanvasView.graphics.drawLine(sx, pawnY + 1, width + sx, pawnY + 1);
						GameCanvasView.graphics.setColor(0xFFCD00 | col);
						GameCanvasView.graphics.drawLine(sx, pawnY + 2, width + sx, pawnY + 2);
						GameCanvasView.graphics.setColor(col);
						GameCanvasView.graphics.drawLine(sx, pawnY + 3, width + sx, pawnY + 3);
						sx += 5;
					}
				}
			}
		}
		if (paintHP && type != 127 && type != 63 && type != 64 && !PathMap.transitioning) {
			// Health bar
			GameCanvasView.graphics.setColor(8912896);
			GameCanvasView.graphics.drawLine(x, y + 31, x + 32 - 1, y + 31);
			GameCanvasView.graphics.drawLine(x, y + 32, x + 32 - 1, y + 32);
			if (healthBar > 0) {
				GameCanvasView.graphics.setColor(16711680);
				GameCanvasView.graphics.drawLine(x, y + 31, x + healthBar, y + 31);
				GameCanvasView.graphics.drawLine(x, y + 32, x + healthBar, y + 32);
			}
			// Moves bar
			int segment = CwMidlet.heroTypes[type].maxMoves != 0 ? 35 / CwMidlet.heroTypes[type].maxMoves : 0;
			// Moves are segments spaced 35 / maxMoves pixels apart, light for moves left and grey
			// for the rest up to maxMoves: maxMoves 5 gives segments 7 pixels apart.
			GameCanvasView.graphics.setColor(14671823);
			int i;
			for (i = 0; i < moves; i++) {
				GameCanvasView.graphics.drawLine(x + i * segment, y + 33, x + i * segment + segment - 3, y + 33);
				GameCanvasView.graphics.drawLine(x + i * segment, y + 34, x + i * segment + segment - 3, y + 34);
			}
			GameCanvasView.graphics.setColor(8355679);
			for (; i < CwMidlet.heroTypes[type].maxMoves; i++) {
				GameCanvasView.graphics.drawLine(x + i * segment, y + 33, x + i * segment + segment - 3, y + 33);
				GameCanvasView.graphics.drawLine(x + i * segment, y + 34, x + i * segment + segment - 3, y + 34);
			}
		}
	}

	/**
	 * Opens the information for the cursor cell, checked in order: home, town, then mines, portal
	 * sites and the countdown portal, then plain units. A plain cell with units opens the unit
	 * choice; an empty plain cell does nothing.
	 */
	public static final void inspectCell() {
		boolean units = mapState.getCount(cursorX, cursorY) != 0;
		if (cursorX == CwMidlet.gameState.homeX && cursorY == CwMidlet.gameState.homeY) {
			if (units) {
				MainScreen.showOptionMenu(14, MainScreen.getMenuKind());
				return;
			}
			InfoScreen.showStatus();
			return;
		}
		DataBlock town;
		if ((town = (DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(cursorX, cursorY))) != null) {
			// A town holding units but no garrison opens option menu 14 like the home cell.
			if (units && town.garrison == 0) {
				MainScreen.showOptionMenu(14, MainScreen.getMenuKind());
				return;
			}
			InfoScreen.showTownInfo(town);
			return;
		}
		if (!CwMidlet.gameState.mapData.mines.containsKey(CwMidlet.packPoint(cursorX, cursorY))
				&& !CwMidlet.gameState.mapData.portals.containsKey(CwMidlet.packPoint(cursorX, cursorY))
				&& (CwMidlet.gameState.portal == null || CwMidlet.gameState.portal.mapX != cursorX
				|| CwMidlet.gameState.portal.mapY != cursorY)) {
			if (units) {
				CwMidlet.itemList.showCellChoice(false, cursorX, cursorY);
			}
		} else {
			ItemInfo item = (ItemInfo) CwMidlet.gameState.mapData.mines.get(CwMidlet.packPoint(cursorX, cursorY));
			if (item == null) {
				item = (ItemInfo) CwMidlet.gameState.mapData.portals.get(CwMidlet.packPoint(cursorX, cursorY));
			}
			if (CwMidlet.gameState.portal != null && CwMidlet.gameState.portal.mapX == cursorX
					&& CwMidlet.gameState.portal.mapY == cursorY) {
				// The countdown portal is described by a new ItemInfo of category 1 built from its
				// strength and hours, replacing any mine or site entry on the same cell.
				item = new ItemInfo();
				item.itemId = 0;
				item.code = CwMidlet.gameState.portal.strength;
				item.count = CwMidlet.gameState.portal.getHours();
				item.category = 1;
				item.mapX = cursorX;
				item.mapY = cursorY;
			}
			// With own units here, a selected unit opens the unit choice and otherwise the site
			// info is shown; with foreign units, mines open option menu 19 and portal sites menu
			// 25.
			if (units) {
				if (mapState.isOwned(cursorX, cursorY)) {
					if (getSelected() != null) {
						CwMidlet.itemList.showCellChoice(false, cursorX, cursorY);
						return;
					}
					if (item.category == 0) {
						InfoScreen.showMineInfo(item);
						return;
					}
					if (item.category == 1) {
						InfoScreen.showPortalInfo(item);
						return;
					}
				} else {
					if (item.category == 0) {
						MainScreen.showOptionMenu(19, MainScreen.getMenuKind());
						return;
					}
					if (item.category == 1) {
						MainScreen.showOptionMenu(25, MainScreen.getMenuKind());
						return;
					}
				}
			} else {
				if (item.category == 0) {
					InfoScreen.showMineInfo(item);
					return;
				}
				if (item.category == 1) {
					InfoScreen.showPortalInfo(item);
					return;
				}
			}
		}
	}

	/** Handles the select key on the map: selects, cycles or orders the selected unit. */
	private static final void handleMapTap() {
		// Four cases, by where the cursor is: nothing selected, on the selected unit, on the route
		// target while a route shows, or elsewhere. Every path that does not return early ends by
		// refreshing the map and the status bar.
		if (selectedIndex == -1) {
			for (int i = 0; i < CwMidlet.selectChain.length; i++) {
				ExtendedRecord unit;
				if ((unit = CwMidlet.selectChain[i]).mapX == cursorX && unit.mapY == cursorY) {
					selectedIndex = i;
					selectedPawn = 0;
					break;
				}
			}
			// No own unit on the cursor cell means the cell's information is opened instead.
			if (selectedIndex == -1) {
				inspectCell();
			}
		} else if (getSelected().mapX == cursorX && getSelected().mapY == cursorY) {
			// In the heal targeting states a tap on the healer's own cell heals that cell,
			// provided the unit has moves left.
			if (MainScreen.getState() == 10 || MainScreen.getState() == 11) {
				actionX = cursorX;
				actionY = cursorY;
				if (getSelected().moves == 0) {
					MainScreen.showMessageId(30);
					return;
				}
				castHeal(MainScreen.getState() == 10 ? 1006 : 1014);
				return;
			}
			// Cycle through the units in the same cell.
			if (selectedIndex == CwMidlet.selectChain.length - 1) {
				// Otherwise the tap cycles to the next unit of the same cell. Only the next chain
				// entry is checked, so units of one cell must be adjacent in selectChain; past the
				// last of them the selection is dropped.
				selectedIndex = -1;
				PathMap.clearPath();
			} else {
				int selX = getSelected().mapX;
				int selY = getSelected().mapY;
				ExtendedRecord next;
				if ((next = CwMidlet.selectChain[selectedIndex + 1]).mapX == selX && next.mapY == selY) {
					selectedIndex++;
					selectedPawn++;
				} else {
					selectedIndex = -1;
					PathMap.clearPath();
				}
			}
		} else if (cursorX == PathMap.targetX && cursorY == PathMap.targetY && routeActive) {
			// routeActive is cleared before anything else, so the same route is not acted on
			// twice.
			routeActive = false;
			if (CwMidlet.busy) {
				MainScreen.showMessageId(188);
				return;
			}
			actionX = cursorX;
			actionY = cursorY;
			// Order of checks: heal in states 10 and 11, a full own cell of five or more refuses
			// with message 28, then town, portal site, foreign stack, and finally a plain move.
			if (getSelected().moves != 0) {
				if (MainScreen.getState() == 10) {
					castHeal(1006);
				} else if (MainScreen.getState() == 11) {
					castHeal(1014);
				} else if (mapState.getCount(actionX, actionY) >= 5 && mapState.isOwned(actionX, actionY)) {
					MainScreen.showMessageId(28);
				} else if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(actionX, actionY))) {
					// The target cell is dropped from the route length before the town request;
					// the town check is repeated inside.
					PathMap.pathLength--;
					if (CwMidlet.gameState.mapData.towns.containsKey(CwMidlet.packPoint(actionX, actionY))) {
						int kind = CwMidlet.heroTypes[getSelected().type].flags & 3;
						DataBlock town;
						// An ungarrisoned town whose cell holds a stack is handled as an attack on
						// that stack.
						if ((town = (DataBlock) CwMidlet.gameState.mapData.towns.get(CwMidlet.packPoint(actionX, actionY))).garrison < 1
								&& CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(actionX, actionY))) {
							if (kind == 3 && CwMidlet.heroTypes[getSelected().type].baseAttack == 0) {
								MainScreen.showUnitMenu(getSelected());
							} else {
								performPrimaryAction();
							}
						} else if (kind == 3 && CwMidlet.heroTypes[getSelected().type].baseAttack == 0) {
							MainScreen.showMessageId(187);
						} else if (kind == 1 || kind == 2 || getSelected().hp > CwMidlet.timesTen(town.wallsLevel)
								|| town.garrison <= 0 || MainScreen.askById(307) != 1002) {
							getSelected().copyTo(actorCopy);
							blockCopy.id = town.id;
							blockCopy.garrison = town.garrison;
							blockCopy.level = town.level;
							blockCopy.label = town.label;
							// Kind 2 units attack with a spell, which needs spellCost action
							// points; others attack directly. blockCopy keeps the town for the
							// result.
							if (kind == 2) {
								if (CwMidlet.spellCost > CwMidlet.gameState.actionPoints) {
									MainScreen.showMessageId(31);
									MainScreen.setState(2);
								} else {
									CwMidlet.requestWorker.queueTownSpellAttack(CwMidlet.sessionId, actorCopy.id, town.id,
											PathMap.path, town.garrison);
								}
							} else {
								CwMidlet.requestWorker.queueTownAttack(CwMidlet.sessionId, actorCopy.id, town.id,
										PathMap.path, town.garrison);
							}
						}
					}
				} else if (CwMidlet.gameState.mapData.portals.containsKey(CwMidlet.packPoint(actionX, actionY))) {
					PathMap.pathLength--;
					if (CwMidlet.gameState.mapData.portals.containsKey(CwMidlet.packPoint(actionX, actionY))) {
						int kind = CwMidlet.heroTypes[getSelected().type].flags & 3;
						ItemInfo site;
						if ((site = (ItemInfo) CwMidlet.gameState.mapData.portals.get(CwMidlet.packPoint(actionX, actionY))) != null) {
							// showPortalAttackResult queues targetCopy as the defender, and paint
							// picks the portal sprite variant from its moves, 1 when the site
							// count is positive.
							targetCopy.moves = (byte) (site.count > 0 ? 1 : 0);
						}
						if (kind == 3 && CwMidlet.heroTypes[getSelected().type].baseAttack == 0) {
							MainScreen.showMessageId(187);
						} else {
							getSelected().copyTo(actorCopy);
							itemCopy.itemId = site.itemId;
							itemCopy.category = site.category;
							itemCopy.mapX = site.mapX;
							itemCopy.mapY = site.mapY;
							itemCopy.code = site.code;
							itemCopy.count = site.count;
							itemCopy.nameId = site.nameId;
							if (kind == 2) {
								if (CwMidlet.spellCost > CwMidlet.gameState.actionPoints) {
									MainScreen.showMessageId(31);
									MainScreen.setState(2);
								} else {
									CwMidlet.requestWorker.queuePortalSpellAttack(CwMidlet.sessionId, actorCopy.id, site.nameId,
											PathMap.path, site.code);
								}
							} else {
								CwMidlet.requestWorker.queuePortalAttack(CwMidlet.sessionId, actorCopy.id, site.nameId,
										PathMap.path, site.code);
							}
						}
					}
				} else if (CwMidlet.gameState.mapData.stacks.containsKey(CwMidlet.packPoint(actionX, actionY))) {
					PathMap.pathLength--;
					performPrimaryAction();
				} else {
					// A free target cell is a plain move along the route.
					CwMidlet.requestWorker.queueMove(CwMidlet.sessionId, getSelected().id, PathMap.path);
				}
			} else {
				MainScreen.showMessageId(30);
			}
		} else {
			if (CwMidlet.busy) {
				MainScreen.showMessageId(188);
				return;
			}
			// Tapping a cell that is not the route target explains why: no route, an inactive
			// game, or no moves left.
			if (PathMap.noRoute) {
				MainScreen.showMessageId(297);
			} else if (!CwMidlet.gameState.active) {
				MainScreen.showMessageId(76);
			} else {
				MainScreen.showMessageId(30);
			}
		}
		refreshMapArea(true);
		buildStatusBar(cursorX, cursorY);
	}

	/** Redraws the selected unit on top of its cell when it is in view. */
	private static void refreshSelection() {
		// Writes the selected unit into its cell so it is drawn instead of whichever unit
		// refreshMapArea chose. Nothing is done while that unit is the one being animated, or when
		// it lies outside the view.
		if (PathMap.animMode != 0 && PathMap.currentIndex == selectedIndex) {
			return;
		}
		int viewU = viewX - viewCols / 2;
		int viewV = viewY - viewRows / 2;
		ExtendedRecord selUnit;
		if ((selUnit = getSelected()) != null
				&& selUnit.mapX >= viewU && selUnit.mapX < viewU + viewCols
				&& selUnit.mapY >= viewV && selUnit.mapY < viewV + viewRows) {
			updateCell(selUnit.mapX, selUnit.mapY, selUnit.hp, selUnit.maxHp, selUnit.type, selUnit.moves, true, selUnit.insured);
		}
	}

	/**
	 * Fills the map state for the visible area. Should be called when
	 * the view position changes or entities move.
	 */
	public static final void refreshMapArea(boolean focus) {
		// Rebuilds mapState for the view from scratch. Layers are written in order, foreign
		// stacks, towns, mines, portal sites, own units, the home town and the countdown portal,
		// so a later layer overrides the type and variant of an earlier one on the same cell. With
		// focus set the selected unit is written last.
		int viewU = viewX - viewCols / 2;
		int viewV = viewY - viewRows / 2;
		mapState.setOrigin(viewU, viewV);
		for (int col = 0; col < viewCols; col++) {
			for (int row = 0; row < viewRows; row++) {
				int mapX = viewU + col;
				int mapY = viewV + row;
				mapState.clearCell(mapX, mapY);
				Long point = CwMidlet.packPoint(mapX, mapY);

				// Foreign unit stacks
				if (CwMidlet.gameState.mapData.stacks.containsKey(point)) {
					ItemSlot stack = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(point);
					// A single-unit stack at the focus of the running animation is left out, since
					// the animation draws that unit.
					if (PathMap.animMode == 0 || PathMap.currentFocus == null
							|| !PathMap.currentFocus.equals(point) || stack.count != 1) {
						updateCell(mapX, mapY, stack.unit.hp, stack.unit.maxHp, stack.unit.type, stack.unit.moves, false,
								stack.unit.insured);
						mapState.setCount(mapX, mapY, stack.count);
					}
				}

				// Towns
				if (CwMidlet.gameState.mapData.towns.containsKey(point)) {
					DataBlock town;
					// A garrisoned town's count is set to 8, which drawCellSprite shows as a
					// question mark.
					if ((town = (DataBlock) CwMidlet.gameState.mapData.towns.get(point)).garrison > 0) {
						mapState.setCount(mapX, mapY, 8);
					}
					// The variant is level / 3 capped at 2: level 4 gives 1 and level 9 gives 2.
					updateCell(mapX, mapY, 0, 0, (byte) 127, town.level / 3 > 2 ? 2 : town.level / 3, false, town.id == 0);
				}

				if (CwMidlet.gameState.mapData.mines.containsKey(point)) {
					updateCell(mapX, mapY, 0, 0, (byte) 63, 0, false, false);
				}

				if (CwMidlet.gameState.mapData.portals.containsKey(point)) {
					updateCell(mapX, mapY, 0, 0, (byte) 64,
							((ItemInfo) CwMidlet.gameState.mapData.portals.get(point)).count, false, false);
				}
			}
		}

		// Own units; only the first unit of a cell is drawn.
		int lastX = -1000005;
		// Start values that match no cell, so the first own unit always draws.
		int lastY = -1000005;
		for (int i = 0; i < CwMidlet.selectChain.length; i++) {
			ExtendedRecord unit;
			if ((PathMap.animMode == 0 || PathMap.currentIndex != i)
					&& (unit = CwMidlet.selectChain[i]).mapX >= viewU && unit.mapY >= viewV
					&& unit.mapX < viewU + viewCols && unit.mapY < viewV + viewRows) {
				// Every own unit in view adds to the cell count, but only the first of each run of
				// same-cell entries sets the sprite. The selected unit is skipped without updating
				// lastX, so the next unit of its cell draws instead. On a mine the mine sprite is
				// kept and the cell is only marked owned.
				mapState.setCount(unit.mapX, unit.mapY, mapState.getCount(unit.mapX, unit.mapY) + 1);
				if ((unit.mapX != lastX || unit.mapY != lastY) && i != selectedIndex) {
					if (mapState.getType(unit.mapX, unit.mapY) != 63) {
						updateCell(unit.mapX, unit.mapY, unit.hp, unit.maxHp, unit.type, unit.moves, true,
								unit.insured);
					} else {
						mapState.setOwned(unit.mapX, unit.mapY);
					}
					lastX = unit.mapX;
					lastY = unit.mapY;
				}
			}
		}

		// Home town
		if (MainScreen.getMenuKind() == 1 && CwMidlet.gameState.homeX >= viewU && CwMidlet.gameState.homeY >= viewV
				&& CwMidlet.gameState.homeX < viewU + viewCols && CwMidlet.gameState.homeY < viewV + viewRows
				&& (CwMidlet.gameState.homeX != actionX || CwMidlet.gameState.homeY != actionY
				|| MainScreen.getState() != 7)) {
			// Drawn only with menu kind 1, and not while state 7 targets the home cell itself.
			int homeLevel = CwMidlet.getAverageStat() / 3;
			updateCell(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, 0, 0, (byte) 127,
					homeLevel > 2 ? 2 : homeLevel, true, false);
			mapState.setType(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, (byte) 127);
		}

		// Countdown site
		if (MainScreen.getMenuKind() == 1 && CwMidlet.gameState.portal != null
				&& CwMidlet.gameState.portal.mapX >= viewU && CwMidlet.gameState.portal.mapY >= viewV
				&& CwMidlet.gameState.portal.mapX < viewU + viewCols
				&& CwMidlet.gameState.portal.mapY < viewV + viewRows) {
			updateCell(CwMidlet.gameState.portal.mapX, CwMidlet.gameState.portal.mapY, 0, 0, (byte) 64,
					CwMidlet.gameState.portal.seconds > 0 ? 1 : 0, true, false);
			mapState.setType(CwMidlet.gameState.portal.mapX, CwMidlet.gameState.portal.mapY, (byte) 64);
		}

		// With focus false the selected unit is not written over its cell.
		if (focus && selectedIndex != -1) {
			refreshSelection();
		}
	}

	/** Stores one map cell in the map state. */
	private static void updateCell(int x, int y, int hp,
			int maxHp, byte type, int moves, boolean owned,
			boolean highlighted) {
		// Towns and mines keep no health; the moves value doubles as the sprite variant for sites,
		// and this method only ever sets ownership, never clears it.
		if (type != 127 && type != 63) {
			mapState.setHealth(x, y, PathMap.scaledValue(hp, maxHp));
		}
		mapState.setCellField(x, y, moves);
		if (owned) {
			mapState.setOwned(x, y);
		}
		mapState.setType(x, y, type);
		mapState.setCellFlag(x, y, highlighted);
	}

	/**
	 * Selects the given unit and moves the cursor to it. When the unit is not in selectChain the
	 * selection and pawn keep their values.
	 */
	public static final void focusUnit(ExtendedRecord unit) {
		int repeat = -1;
		for (int i = 0; i < CwMidlet.selectChain.length; i++) {
			// selectedPawn becomes the zero-based position of the unit among the units on its cell.
			// For example, two earlier units there give 2.
			if (CwMidlet.selectChain[i].id != unit.id
					&& CwMidlet.selectChain[i].mapX == unit.mapX
					&& CwMidlet.selectChain[i].mapY == unit.mapY) {
				repeat++;
			} else if (CwMidlet.selectChain[i].id == unit.id) {
				selectedIndex = i;
				selectedPawn = repeat + 1;
				break;
			}
		}
		moveCursorTo(getSelected().mapX, getSelected().mapY, false);
	}

	private static void drawSpriteFrame(Image im, int frameId, int x, int y, int anchor) {
		int sx = frameId << 5; // 32 pixel wide frames
		// Frame n of a strip starts at x n * 32; a frame past the image width is reported and
		// skipped.
		if (im.getWidth() <= sx) {
			System.out.println("Error: No such frame! ");
			return;
		}
		try {
			GameCanvasView.graphics.drawRegion(im, sx, 0, 32, 32, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
			CwMidlet.errorLogger.logError("Draw spriteFrame " + e.getClass().getName() + e.getMessage(), e);
		}
	}

	/** Draws a unit image; types from 12 up use a single frame image. */
	public static final void drawUnit(int type, int x, int y, boolean player,
			boolean select, int anchor) {
		Image image;
		// Selected units of types below 12 are drawn from image 64; all others from image type +
		// 65.
		if (select && type < 12) {
			image = CwMidlet.getImage(64);
		} else {
			image = CwMidlet.getImage(type + 65);
		}
		// Multi-type sheets hold one row per type and two columns, own units at x 0 and others at
		// x 32: a foreign type 3 unit comes from (32, 96). Types 12 and up use the single frame at
		// (0, 0).
		int sx = player ? 0 : 32;
		int sy = type << 5;
		if (type >= 12) {
			sx = 0;
			sy = 0;
		}
		try {
			GameCanvasView.graphics.drawRegion(image, sx, sy, 32, 32, Sprite.TRANS_NONE, x, y, Graphics.LEFT | Graphics.TOP);
		} catch (Exception ex) {
			CwMidlet.errorLogger.logError(
				new StringBuffer("draw unitFrame ")
					.append(ex.getClass().getName())
					.append(ex.getMessage())
					.append(" Unitid: ")
					.append(type + 65).toString(),
				ex
			);
		}
	}

	/**
	 * Returns null when the chain is missing or empty or nothing is selected.
	 */
	public static final ExtendedRecord getSelected() {
		if (CwMidlet.selectChain == null) {
			return null;
		}
		if (CwMidlet.selectChain.length != 0 && selectedIndex >= 0) {
			return CwMidlet.selectChain[selectedIndex];
		}
		return null;
	}

	/**
	 * In the targeting states 10 to 13 the left soft key sends 1000 and the right shows image 0
	 * with 1002; otherwise both use image -1 with 1001 and 1002.
	 */
	public final void reset() {
		GameEngine.setBottomLeftImage(-1, 1001);
		if (MainScreen.getState() != 10 && MainScreen.getState() != 11 && MainScreen.getState() != 12
				&& MainScreen.getState() != 13) {
			GameEngine.setBottomRightImage(-1, 1002);
			GameEngine.setBottomLeftImage(-1, 1001);
			return;
		}
		GameEngine.setBottomLeftImage(-1, 1000);
		GameEngine.setBottomRightImage(0, 1002);
	}

	/**
	 * True for a count above one.
	 */
	public static final boolean isImpassable(int availCount) {
		if (availCount > 1) {
			return true;
		}
		return false;
	}

	/**
	 * Builds the reward line: the score part when score is non-zero, the gold part only for
	 * positive gold, and an icon for a new rank. Zero score, 5 gold and no rank give just the gold
	 * part with a leading space.
	 */
	private static StringBuffer buildStatusText(int score, int gold, int newRank) {
		StringBuffer ret = new StringBuffer();
		if (score != 0) {
			CwmlTextView.appendAlign(ret, 1);
			CwmlTextView.appendImage(ret, 59);
			CwmlTextView.appendColor(ret, 9);
			ret.append(' ');
			ret.append(String.valueOf(score));
		}
		if (gold > 0) {
			ret.append(' ');
			CwmlTextView.appendImage(ret, 14);
			CwmlTextView.appendColor(ret, 9);
			ret.append(' ');
			ret.append(String.valueOf(gold));
		}
		if (newRank > 0) {
			ret.append(' ');
			CwmlTextView.appendImage(ret, 11);
		}
		return ret;
	}

	/**
	 * Callers pass the selected unit's level, which is printed after icon 16.
	 */
	private static StringBuffer buildDefenseText(int defense) {
		StringBuffer sb = new StringBuffer();
		CwmlTextView.appendAlign(sb, 1);
		CwmlTextView.appendImage(sb, 16);
		CwmlTextView.appendColor(sb, 1);
		sb.append(' ');
		sb.append(String.valueOf(defense));
		return sb;
	}

	/**
	 * A fallen attacker shows minus its full hit points from actorCopy; zero damage gives null, so
	 * no text is queued.
	 */
	private static StringBuffer buildDamageText(int damage) {
		if (!CwMidlet.actionResult.attackerSurvived()) {
			damage = -actorCopy.hp;
		}
		if (damage != 0) {
			StringBuffer sb = new StringBuffer();
			CwmlTextView.appendAlign(sb, 1);
			CwmlTextView.appendColor(sb, 0);
			sb.append(damage);
			return sb;
		}
		return null;
	}

	private static StringBuffer buildUnitText(boolean spawnPoint, int value) {
		// -10000 asks for a derived value: minus the attack of actorCopy if the defender survived,
		// else minus the hit points of targetCopy. For example, targetCopy with 12 hp gives "-12".
		if (value == -10000) {
			if (CwMidlet.actionResult.defenderSurvived()) {
				value = -actorCopy.attack;
			} else {
				value = -targetCopy.hp;
			}
		}
		return buildNumberText(value);
	}

	/**
	 * Returns null for 0. Both branches print the plain decimal value with no plus sign for gains:
	 * 5 gives "5" and -3 gives "-3".
	 */
	private static StringBuffer buildNumberText(int value) {
		if (value != 0) {
			StringBuffer sb = new StringBuffer();
			CwmlTextView.appendAlign(sb, 1);
			CwmlTextView.appendColor(sb, 1);
			sb.append(value > 0 ? new StringBuffer().append(new Integer(value).toString()).toString()
					: new Integer(value).toString());
			return sb;
		}
		return null;
	}
}

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
	public static int anchorX;

	/** The anchor position y. */
	public static int anchorY;

	/** The action target position x. */
	public static int actionX;

	/** The action target position y. */
	public static int actionY;

	/** The input flags bitmask. */
	private static int inputFlags = 0;

	/** The currently selected unit index (-1 if none). */
	public static int selectedIndex = -1;

	/** The repeat count for consecutive same-position units. */
	public static int repeatCount = 0;

	public static int pendingIndex = -1;

	/** Whether the defense text of the selected unit is queued with the next preview. */
	public static boolean pendingTooltip = false;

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
	public static MapObject unitA = new MapObject();

	/** Copy of the acting unit. */
	public static MapObject unitB = new MapObject();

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
	 * Tile level per view cell plus a one-cell border. tileLevels and tileShaded are scratch
	 * arrays that shiftTileGrid swaps with tileIds and tileDrawn.
	 */
	private static int[][] tileIds;
	private static boolean[][] tileDrawn;
	private static int[][] tileLevels;
	private static boolean[][] tileShaded;
	/**
	 * When true, scrolling copies buffer pixels and redraws only the exposed border.
	 */
	private static boolean edgeScroll = true;
	public static boolean routeActive = false;

	public static Rank pendingTarget = null;

	/** Scroll phase: 0 = idle, 1-5 = steps of the scroll sequence. */
	public static int scrollPhase = 0;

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

		mapState = new PathMap(viewCols, viewRows);

		// The tile arrays have a one-cell ring around the view, so quarter tiles can read
		// neighbours at col and col+2. The view cell (col,row) is at [col+1][row+1].
		tileIds = new int[viewCols + 2][viewRows + 2];
		tileDrawn = new boolean[viewCols + 2][viewRows + 2];
		tileLevels = new int[viewCols + 2][viewRows + 2];
		tileShaded = new boolean[viewCols + 2][viewRows + 2];
		// Load map images.
		tileImages = new Image[5];
		// Tile levels 0 and 1 share one image.
		tileImages[0] = tileImages[1] = CwMidlet.getImage(18);
		tileImages[2] = CwMidlet.getImage(19);
		tileImages[3] = CwMidlet.getImage(20);
		tileImages[4] = CwMidlet.getImage(21);

		// The buffer holds viewCols x viewRows tiles of 32 px. For example, 11 columns give 352
		// pixels.
		mapBuffer = Image.createImage(viewCols << 5, viewRows << 5);
		mapGraphics = mapBuffer.getGraphics();
		// Initialize font line height.
		fontLineHeight = Font.getFont(64, 0, 8).getHeight() + 1;
	}

	/** Resets the cursor position and target state. */
	public static final void resetState() {
		driftX = 0;
		driftY = 0;
		stepX = 0;
		stepY = 0;
		inputFlags = 0;
		selectedIndex = -1;
		repeatCount = 0;
		pendingIndex = -1;
	}

	public final void onResult(int p1, Component p2) {
		if (p1 == 1001) {
			if (selectedIndex != -1) {
				MainScreen.showMenuFor(getSelected(), false, true);
				return;
			}
			MainScreen.isLeftKey(0, MainScreen.getMenuKind());
			return;
		}
		if (p1 == 1002) {
			if (MainScreen.getState() == 2) {
				if (selectedIndex != -1) {
					selectedIndex = -1;
					PathMap.clearPath();
					refreshMapArea(false);
					buildStatusBar(cursorX, cursorY);
					return;
				}
				MainScreen.isLeftKey(8, MainScreen.getMenuKind());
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
		if (p1 == 1005 || p1 == 1015) {
			drawUnitAction(p1);
			return;
		}
		if (p1 == 1006 || p1 == 1014) {
			issueMoveOrAttack(p1);
			return;
		}
		if (p1 == 1016) {
			performPrimaryAction();
			return;
		}
		if (p1 == 'a') {
			tryBuildUnit();
			return;
		}
		if (p1 == 361) {
			tryRecruit();
			return;
		}
		if (p1 == 145) {
			buildMoveQueue();
			return;
		}
		if (p1 == 'X') {
			if (MainScreen.askById(338) == 1001) {
				CwMidlet.workerA.queueExitSession(CwMidlet.playerName);
			}
			return;
		}
		if (p1 == '|') {
			beginSelection(getSelected());
			return;
		}
		if (p1 == '\u0080') {
			if (getSelected().children.length == 0) {
				MainScreen.showMessageId(470);
				return;
			}
			CwMidlet.unitManager.showCounts(getSelected().children);
		}
	}

	public final void onAction(int p3) {
	}

	public final void handleKey(int keyCode, int i, byte dx, byte dy) {
		// Keys are ignored while the cursor is still moving between cells.
		if (stepX != 0 || stepY != 0) {
			return;
		}
		if (MainScreen.getState() == 2) {
			// Key codes are the MIDP KEY_STAR (42), KEY_NUM5 (53), KEY_NUM0 (48) and KEY_POUND
			// (35). Game action 8 is FIRE.
			if (keyCode == 42) {
				MainScreen.isLeftKey(8, MainScreen.getMenuKind());
				return;
			}
			if (i == 8 && !GameEngine.isNavigationKey(keyCode, i) || keyCode == 53) {
				// Fire key or center key: treat as select action.
				handleMapTap();
				return;
			}
			if (keyCode == 48) {
				handleSelectAction();
				return;
			}
			// The search starts after the current unit and wraps around. repeatCount follows how
			// many consecutive list entries share a cell, which gives the pawn to highlight. The
			// start values cannot match a real cell.
			if (keyCode == 35) {
				// Jump to the next unit that can still move.
				ExtendedRecord selUnit = getSelected();
				int lastLevel = -1000000;
				int lastSlot = -1000000;
				if (selectedIndex != -1) {
					lastLevel = selUnit.level;
					lastSlot = selUnit.slot;
				}
				int oldIndex = selectedIndex;
				boolean found = false;
				int scanStart = selectedIndex == -1 ? 0 : selectedIndex + 1;
				for (int scan = scanStart; scan < CwMidlet.selectChain.length; scan++) {
					ExtendedRecord ex = CwMidlet.selectChain[scan];
					if (lastLevel == ex.level && lastSlot == ex.slot) {
						repeatCount++;
					} else {
						repeatCount = 0;
					}
					lastLevel = ex.level;
					lastSlot = ex.slot;
					if (CwMidlet.selectChain[scan].moves > 0) {
						selectedIndex = scan;
						found = true;
						break;
					}
				}
				// Nothing was found after the current unit, so the list wraps from the start up to
				// and including it.
				if (selectedIndex == oldIndex) {
					for (int scan = 0; scan < selectedIndex + 1; scan++) {
						ExtendedRecord ex = CwMidlet.selectChain[scan];
						if (lastLevel == ex.level && lastSlot == ex.slot) {
							repeatCount++;
						} else {
							repeatCount = 0;
						}
						lastLevel = ex.level;
						lastSlot = ex.slot;
						if (CwMidlet.selectChain[scan].moves > 0) {
							selectedIndex = scan;
							found = true;
							break;
						}
					}
				}
				if (!found) {
					MainScreen.showMessageId(327);
				}
				// With no unit selected, repeatCount -1 highlights no pawn.
				if (selectedIndex == -1) {
					repeatCount = -1;
					if (MainScreen.getMenuKind() == 1) {
						moveCursorTo(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, false);
					}
				} else {
					ExtendedRecord a2 = CwMidlet.selectChain[selectedIndex];
					moveCursorTo(a2.level, a2.slot, false);
				}
				refreshMapArea(true);
				refreshView();
				mapState.findPathToTarget();
				return;
			}
		}
		// Outside state 2, only FIRE or key 5 in states 10 and 11 act on the map.
		if (MainScreen.getState() != 10 && MainScreen.getState() != 11 || i != 8 && keyCode != 53) {
			if (dx == 0 && dy == 0 && keyCode != 53 && i != 8) {
				return;
			}
			return;
		}
		handleMapTap();
	}

	public static final void refreshView() {
		buildStatusBar(cursorX, cursorY);
	}

	public static final void buildStatusBar(int x, int y) {
		try {
			StringBuffer sb = new StringBuffer();
			StringBuffer sb2 = new StringBuffer(32);
			StringBuffer infoText = new StringBuffer();
			sb2.append('~').append('S');
			sb.append('~').append('S').append(" ");
			CwmlTextLayout.appendAlign(infoText, 1);
			infoText.append('~').append('S');
			boolean rebuildStatusBar = mapState.getCount(x, y) != 0;
			ExtendedRecord unit = getSelected();

			// Build info bar text
			if (MainScreen.getMenuKind() == 1) {
				CwmlTextLayout.appendImage(infoText, 17);
				infoText.append(' ').append(CwMidlet.gameState.playerMode).append(' ');
				CwmlTextLayout.appendImage(infoText, 14);
				infoText.append(' ').append(CwMidlet.gameState.gold).append(' ');
				CwmlTextLayout.appendImage(infoText, 58);
				infoText.append(' ').append(CwMidlet.gameState.actionPoints).append(' ');
			} else {
				infoText.append(' ').append(CwMidlet.gameState.event.value).append(' ');
				// Shows what remains of the event limit. For example, limit 10 and progress 3 give
				// "7/10".
				infoText.append(CwMidlet.gameState.event.flags - CwMidlet.gameState.stage).append('/')
						.append(CwMidlet.gameState.event.flags);
				CwmlTextLayout.appendImage(infoText, 58);
				infoText.append(' ').append(CwMidlet.gameState.actionPoints).append(' ');
				CwmlTextLayout.appendNewline(infoText);
				CwmlTextLayout.appendAlign(infoText, 1);
				CwmlTextLayout.appendImage(infoText, 12);
				if (CwMidlet.gameState.timerEnabled) {
					infoText.append(Math.abs(CwMidlet.gameState.rating));
				} else {
					infoText.append(CwMidlet.gameState.maxValue);
				}
			}

			showStatBar = false;

			// Checks run in priority order: selected unit on the cell, home, countdown site, town,
			// object, site, then other units. showStatBar stays false when none match.
			if (MainScreen.getState() != 0) {
				if (unit != null && unit.level == x && unit.slot == y) {
					// Unit info panel
					CwmlTextLayout.appendImage(sb2, 15);
					sb2.append(' ').append(Integer.toString(unit.hp)).append('/');
					sb2.append(Integer.toString(unit.maxHp));
					sb2.append(' ');
					CwmlTextLayout.appendImage(sb2, 16);
					sb2.append(' ').append(Integer.toString(unit.defense)).append(' ');
					// Kinds 2 and 3 show the ranged attack value.
					if ((CwMidlet.buildingTypes[unit.type].flags & 3) == 3) {
						CwmlTextLayout.appendImage(sb2, 55);
					} else {
						CwmlTextLayout.appendImage(sb2, 10);
					}
					if ((CwMidlet.buildingTypes[unit.type].flags & 3) != 3
							&& (CwMidlet.buildingTypes[unit.type].flags & 3) != 2) {
						sb2.append(' ').append(unit.x).append(' ');
					} else {
						sb2.append(' ').append(unit.width).append(' ');
					}
					CwmlTextLayout.appendImage(sb2, 13);
					sb2.append(' ').append(unit.y);
					sb2.append(' ').append(CwMidlet.buildingTypes[unit.type].label);
					Point[] ranks = unit.children;
					int buffer = ranks.length;
					for (int i = 0; i < buffer; i++) {
						Point record = ranks[i];
						Hashtable map = CwMidlet.gameState.mapData.ranks;
						int key = record.x;
						CwmlTextLayout.appendImage(sb, ((Rank) map.get(new Integer(key))).price);
						sb.append(' ');
					}
					showStatBar = true;
				} else if (CwMidlet.gameState != null && x == CwMidlet.gameState.homeX
						&& y == CwMidlet.gameState.homeY) {
					// Player stats panel
					sb2.append(CwMidlet.getString(296));
					sb2.append(": ").append(Integer.toString(CwMidlet.gameState.playerMode));
					sb2.append(' ');
					CwmlTextLayout.appendImage(sb2, 13);
					sb2.append(' ').append(CwMidlet.timesTen(CwMidlet.gameState.kind));
					sb2.append(' ');
					if (CwMidlet.gameState.slot != 0 && CwMidlet.gameState.tier >= 0) {
						CwmlTextLayout.appendImage(sb2, 53);
					}
					showStatBar = true;
				} else if (CwMidlet.gameState != null && CwMidlet.gameState.region != null
						&& x == CwMidlet.gameState.region.mapX && y == CwMidlet.gameState.region.mapY) {
					// Countdown info
					Countdown b4 = CwMidlet.gameState.region;
					StringBuffer csb = new StringBuffer();
					csb.append(' ');
					csb.append(CwMidlet.getString(355));
					if (b4.seconds > 0) {
						csb.append(' ');
						CwmlTextLayout.appendImage(csb, 53);
						csb.append(' ');
						csb.append(b4.getHours()).append(' ');
					}
					csb.append(' ');
					CwmlTextLayout.appendImage(csb, 15);
					csb.append(' ');
					csb.append(b4.total).append(' ');
					sb2.append((Object) csb);
					showStatBar = true;
				} else if (CwMidlet.gameState.mapData.blocks.containsKey(CwMidlet.packPoint(x, y))) {
					// Town info
					DataBlock b4 = (DataBlock) CwMidlet.gameState.mapData.blocks.get(CwMidlet.packPoint(x, y));
					Hashtable dbmc = CwMidlet.gameState.mapData.descriptions;
					int da = b4.id;
					String S_3 = (String) dbmc.get(new Integer(da));
					if (S_3 != null && S_3.length() > 0) {
						sb.append(CwMidlet.getString(419));
						sb.append(S_3);
					}
					S_3 = (String) CwMidlet.gameState.mapData.names.get(new Integer(b4.id));
					if (!S_3.equals(CwMidlet.getString(0))) {
						sb2.append(S_3);
					}
					sb2.append(' ').append(CwMidlet.getString(296));
					sb2.append(": ").append(Integer.toString(b4.garrison));
					sb2.append(' ');
					CwmlTextLayout.appendImage(sb2, 13);
					sb2.append(' ').append(CwMidlet.timesTen(b4.flags));
					sb2.append(' ');
					CwmlTextLayout.appendImage(sb2, 16);
					sb2.append(' ').append(Integer.toString(b4.kind));
					sb2.append(' ');
					showStatBar = true;
				} else if (CwMidlet.gameState.mapData.shopItems.containsKey(CwMidlet.packPoint(x, y))) {
					ItemInfo b4 = (ItemInfo) CwMidlet.gameState.mapData.shopItems.get(CwMidlet.packPoint(x, y));
					sb2.append((Object) b4.describe());
					showStatBar = true;
				} else if (CwMidlet.gameState.mapData.mapItems.containsKey(CwMidlet.packPoint(x, y))) {
					ItemInfo b4 = (ItemInfo) CwMidlet.gameState.mapData.mapItems.get(CwMidlet.packPoint(x, y));
					sb2.append((Object) b4.describe());
					Hashtable dbmc = CwMidlet.gameState.mapData.descriptions;
					int da = b4.nameId;
					String S_3 = (String) dbmc.get(new Integer(da));
					if (S_3 != null && S_3.length() > 0) {
						sb.append(CwMidlet.getString(419));
						sb.append(S_3);
					}
					showStatBar = true;
				} else {
					if (rebuildStatusBar) {
						if (CwMidlet.gameState.mapData.actions.containsKey(CwMidlet.packPoint(x, y))) {
							// Foreign unit stack at position
							ItemSlot b4 = (ItemSlot) CwMidlet.gameState.mapData.actions.get(CwMidlet.packPoint(x, y));
							Hashtable dbmc = CwMidlet.gameState.mapData.descriptions;
							int da = b4.id;
							String S_3 = (String) dbmc.get(new Integer(da));
							if (S_3 != null && S_3.length() > 0) {
								sb.append(CwMidlet.getString(419));
								sb.append(S_3);
							}
							S_3 = (String) CwMidlet.gameState.mapData.names.get(new Integer(b4.id));
							if (!S_3.equals(CwMidlet.getString(0))) {
								sb2.append(S_3);
							} else {
								if ((CwMidlet.buildingTypes[b4.unit.type].flags & 0x40) != 0) {
									CwmlTextLayout.appendColor(sb2, 13);
								}
								sb2.append(CwMidlet.buildingTypes[b4.unit.type].label);
								if ((CwMidlet.buildingTypes[b4.unit.type].flags & 0x40) != 0) {
									CwmlTextLayout.appendEndColor(sb2);
								}
							}
							sb2.append(' ');
							CwmlTextLayout.appendImage(sb2, 15);
							sb2.append(' ').append(Integer.toString(b4.unit.hp));
							sb2.append('/').append(Integer.toString(b4.unit.maxHp));
							sb2.append(' ');
							CwmlTextLayout.appendImage(sb2, 16);
							sb2.append(' ').append(Integer.toString(b4.unit.defense)).append(' ');
							if ((CwMidlet.buildingTypes[b4.unit.type].flags & 3) == 3) {
								CwmlTextLayout.appendImage(sb2, 55);
							} else {
								CwmlTextLayout.appendImage(sb2, 10);
							}
							if ((CwMidlet.buildingTypes[b4.unit.type].flags & 3) != 3
									&& (CwMidlet.buildingTypes[b4.unit.type].flags & 3) != 2) {
								sb2.append(' ').append(b4.unit.x).append(' ');
							} else {
								sb2.append(' ').append(b4.unit.width).append(' ');
							}
							CwmlTextLayout.appendImage(sb2, 13);
							sb2.append(' ').append(b4.unit.y);
							Point[] rBlocks = b4.unit.children;
							int buffer = rBlocks.length;
							for (int i = 0; i < buffer; i++) {
								Point record = rBlocks[i];
								Hashtable map = CwMidlet.gameState.mapData.ranks;
								int key = record.x;
								CwmlTextLayout.appendImage(sb, ((Rank) map.get(new Integer(key))).price);
							}
						} else {
							// Own unit at position
							int unitIndex = -1;
							for (int i = 0; i < CwMidlet.selectChain.length; i++) {
								if (CwMidlet.selectChain[i].level == x && CwMidlet.selectChain[i].slot == y) {
									unitIndex = i;
									break;
								}
							}
							if (unitIndex != -1) {
								CwmlTextLayout.appendImage(sb2, 15);
								sb2.append(' ').append(Integer.toString(CwMidlet.selectChain[unitIndex].hp)).append('/');
								sb2.append(Integer.toString(CwMidlet.selectChain[unitIndex].maxHp));
								sb2.append(' ');
								CwmlTextLayout.appendImage(sb2, 16);
								sb2.append(' ').append(Integer.toString(CwMidlet.selectChain[unitIndex].defense)).append(' ');
								if ((CwMidlet.buildingTypes[CwMidlet.selectChain[unitIndex].type].flags & 3) == 3) {
									CwmlTextLayout.appendImage(sb2, 55);
								} else {
									CwmlTextLayout.appendImage(sb2, 10);
								}
								if ((CwMidlet.buildingTypes[CwMidlet.selectChain[unitIndex].type].flags & 3) != 3
										&& (CwMidlet.buildingTypes[CwMidlet.selectChain[unitIndex].type].flags & 3) != 2) {
									sb2.append(' ').append(CwMidlet.selectChain[unitIndex].x).append(' ');
								} else {
									sb2.append(' ').append(CwMidlet.selectChain[unitIndex].width).append(' ');
								}
								CwmlTextLayout.appendImage(sb2, 13);
								sb2.append(' ').append(CwMidlet.selectChain[unitIndex].y);
								sb2.append(' ').append(CwMidlet.buildingTypes[CwMidlet.selectChain[unitIndex].type].label);
								Point[] ranks = CwMidlet.selectChain[unitIndex].children;
								int buffer = ranks.length;
								for (int i = 0; i < buffer; i++) {
									Point record = ranks[i];
									Hashtable map = CwMidlet.gameState.mapData.ranks;
									int key = record.x;
									CwmlTextLayout.appendImage(sb, ((Rank) map.get(new Integer(key))).price);
								}
							}
						}
						showStatBar = true;
					}
				}
			}
			CwmlTextLayout.appendNewline(sb);
			// The rank and description line is placed above the values line in the stat bar.
			sb2.insert(0, (Object) sb);
			statBar = new CwmlTextLayout(sb2.toString());
			statBar.layout(GameEngine.width, 0, false);
			infoBar = new CwmlTextLayout(infoText.toString());
			infoBar.layout(GameEngine.width, 0, false);
		} catch (Throwable ex) {
			CwMidlet.errorLogger.logError((new StringBuffer("Make statBar"))
					.append(ex.getClass().getName()).toString(), ex);
		}
	}

	private static void performPrimaryAction() {
		// The action cell must hold a foreign stack and a unit must be selected.
		if (!CwMidlet.gameState.mapData.actions.containsKey(CwMidlet.packPoint(actionX, actionY))) {
			return;
		}
		if (selectedIndex == -1) {
			return;
		}
		// Kind 2, and kind 3 with range 0, open the unit menu instead of attacking.
		int kind = CwMidlet.buildingTypes[getSelected().type].flags & 3;
		if (kind == 3 && CwMidlet.buildingTypes[getSelected().type].primaryGrowth == 0) {
			MainScreen.showUnitMenu(getSelected());
			return;
		}
		if (kind == 2) {
			MainScreen.showUnitMenu(getSelected());
			return;
		}
		ItemSlot b;
		b = (ItemSlot) CwMidlet.gameState.mapData.actions.get(CwMidlet.packPoint(actionX, actionY));
		// A stack of several units needs its detailed zone state. If it is not cached, it is
		// requested with command 1016, and onResult runs this method again when it arrives.
		if (b.count > 1 && (CwMidlet.spot.x != actionX || CwMidlet.spot.y != actionY)) {
			Long key = CwMidlet.packPoint(actionX, actionY);
			if (!CwMidlet.zoneCache.containsKey(key)) {
				CwMidlet.workerA.requestStack(CwMidlet.playerName, actionX, actionY, 1016);
				return;
			}
			CwMidlet.spot = new SaveState2((SaveState2) CwMidlet.zoneCache.get(key));
		}
		MapObject unitM;
		if (kind == 1 && b.count > 1) {
			unitM = (MapObject) CwMidlet.unitManager.selectUnit(actionX, actionY, 77, false);
		} else {
			unitM = b.unit;
		}
		if (unitM != null) {
			MapObject attacker = getSelected();
			// Ask before an attack the unit may not survive.
			if (kind != 1 && attacker.hp <= unitM.y * (10000 - attacker.getTag()) / 10000
					&& MainScreen.askById(307) == 1002) {
				return;
			}
			// Copies are taken before sending so the later preview shows the units as they were
			// when the order went out.
			attacker.copyTo(unitB);
			unitM.copyTo(unitA);
			CwMidlet.workerA.queueAttack(CwMidlet.playerName, unitB.id, unitM.id, PathMap.path, unitM.hp, unitM.moves);
		}
	}

	public static void orderSelectedUnits(int x, int y) {
		// The first call only requests the list and returns. A later call, with pendingQuests
		// filled, uses it. The list is cleared before use so each list serves one selection.
		if (CwMidlet.pendingQuests == null) {
			CwMidlet.workerA.queueWalkTo(CwMidlet.playerName, 51, CwMidlet.gameState.homeX, CwMidlet.gameState.homeY);
			CwMidlet.getString(41);
			return;
		}
		QuestInfo[] ba = CwMidlet.pendingQuests;
		CwMidlet.pendingQuests = null;
		if (ba.length == 0) {
			MainScreen.showMessage(CwMidlet.getString(337));
			return;
		}
		QuestInfo q = (QuestInfo) CwMidlet.unitManager.selectQuest(ba);
		if (q == null) {
			MainScreen.setState(2);
			return;
		}
		Vector V_1 = (Vector) CwMidlet.unitManager.selectUnits(x, y, 336, q.stage);
		if (V_1 == null) {
			MainScreen.setState(2);
			return;
		}
		if (V_1.size() == 0) {
			MainScreen.showMessageId(335);
			MainScreen.setState(2);
			return;
		}
		// Unit ids are sent comma-separated, for example "12,15,31".
		String ids = String.valueOf(((MapObject) V_1.elementAt(0)).id);
		for (int i = 1; i < V_1.size(); i++) {
			ids = new StringBuffer(String.valueOf(ids))
					.append(",").append(String.valueOf(((MapObject) V_1.elementAt(i)).id))
					.toString();
		}
		CwMidlet.workerA.queueEnterWorld(CwMidlet.playerName, q.id, ids);
	}

	public static void confirmOrder() {
		if (CwMidlet.pendingQuests == null) {
			CwMidlet.workerA.queueGetBuildings(CwMidlet.playerName, 150);
			CwMidlet.getString(5);
			return;
		}
		QuestInfo[] ba = CwMidlet.pendingQuests;
		CwMidlet.pendingQuests = null;
		if (ba.length == 0) {
			MainScreen.showMessage(CwMidlet.getString(457));
			return;
		}
		QuestInfo q = (QuestInfo) CwMidlet.unitManager.selectQuest(ba);
		if (q == null) {
			MainScreen.setState(2);
			return;
		}
		Vector V_1 = (Vector) CwMidlet.unitManager.selectUnits(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY,
				336, q.stage);
		if (V_1 == null) {
			MainScreen.setState(2);
			return;
		}
		if (V_1.size() == 0) {
			MainScreen.showMessageId(335);
			MainScreen.setState(2);
			return;
		}
		String ids = String.valueOf(((MapObject) V_1.elementAt(0)).id);
		for (int i = 1; i < V_1.size(); i++) {
			ids = new StringBuffer(String.valueOf(ids))
					.append(",").append(String.valueOf(((MapObject) V_1.elementAt(i)).id))
					.toString();
		}
		CwMidlet.workerA.queueCancelBattle(CwMidlet.playerName, q.id, ids);
		CwMidlet.pendingQuests = null;
	}

	public static void queueOrder(int x, int y) {
		Vector V_1 = (Vector) CwMidlet.unitManager.selectUnits(
				CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, 336, y);
		if (V_1 == null) {
			MainScreen.setState(2);
			return;
		}
		if (V_1.size() == 0) {
			MainScreen.showMessageId(335);
			MainScreen.setState(2);
			return;
		}
		String ids = String.valueOf(((MapObject) V_1.elementAt(0)).id);
		for (int i = 1; i < V_1.size(); i++) {
			ids = new StringBuffer(String.valueOf(ids))
					.append(",").append(String.valueOf(((MapObject) V_1.elementAt(i)).id))
					.toString();
		}
		CwMidlet.workerA.queueJoinBattle(CwMidlet.playerName, x, ids);
		CwMidlet.pendingQuests = null;
	}

	public static void buildMoveQueue() {
		// The log is replayed from its last entry to its first. Each entry adds animation entries
		// that run once startTransition is called at the end.
		for (int i = CwMidlet.newGame.header.entries.length - 1; i >= 0; i--) {
			ItemRecord it = CwMidlet.newGame.header.entries[i];
			if (it.kind == 65) {
				// Movement: compute the path and queue it.
				SessionState tran = new SessionState();
				tran.slot = it.attackerId;
				tran.sourceId = new Integer(it.attackerId);
				tran.targetId = null;
				tran.focus = CwMidlet.packPoint(it.attackerX, it.attackerY);
				tran.destination = null;
				MapObject u = new MapObject();
				u.hp = it.attackerHp;
				u.type = (byte) it.attackerType;
				u.defense = (byte) it.slot;
				u.id = it.attackerId;
				u.highlighted = it.equipped;
				tran.source = u;
				tran.sourcePos = CwMidlet.packPoint(it.attackerX, it.attackerY);
				tran.target = null;
				tran.targetPos = CwMidlet.packPoint(it.defenderX, it.defenderY);
				tran.icons = null;
				tran.frameCount = 0;
				tran.mode = 1;
				tran.sourceText = null;
				tran.targetText = null;
				// The path is computed with a move limit of 100, so a logged movement is not cut
				// short by the unit's move count.
				mapState.computePath(it.attackerX, it.attackerY, it.defenderX, it.defenderY, 100, false, it.attackerId);
				tran.path = PathMap.getPathAsVector();
				PathMap.queueFromRecord(tran);
			} else {
				// Combat
				Image[] icons = new Image[2];

				SessionState tran = new SessionState();
				MapObject attacker = new MapObject();
				MapObject defender = new MapObject();
				attacker.hp = it.attackerHp;
				attacker.type = (byte) it.attackerType;
				attacker.defense = (byte) it.slot;
				attacker.id = it.attackerId;
				attacker.owned = false;
				attacker.highlighted = it.equipped;
				defender.hp = it.maxDamage;
				defender.type = (byte) it.defenderType;
				defender.defense = (byte) it.subtype;
				defender.id = it.defenderId;
				defender.owned = true;
				defender.highlighted = it.usable;

				StringBuffer headFoot = buildNumberText(it.defenderDamage);
				StringBuffer feetHead = buildNumberText(it.attackerDamage);

				// Mark a side whose damage reaches its hit points as dead.
				if (it.attackerDamage >= it.attackerHp) {
					icons[0] = CwMidlet.getImage(35);
					attacker.moves = -1;
				}
				if (it.defenderDamage >= it.maxDamage) {
					icons[1] = CwMidlet.getImage(35);
					defender.moves = -1;
				}

				tran.source = attacker;
				tran.sourcePos = CwMidlet.packPoint(it.attackerX, it.attackerY);
				tran.sourceText = feetHead;
				tran.target = defender;
				tran.targetPos = CwMidlet.packPoint(it.defenderX, it.defenderY);
				tran.targetText = headFoot;
				tran.destination = null;
				tran.focus = CwMidlet.packPoint(it.attackerX, it.attackerY);
				tran.sourceId = new Integer(it.attackerId);
				tran.targetId = new Integer(it.defenderId);
				tran.frameCount = 0;
				tran.mode = 3;
				tran.icons = null;

				// Queue order per combat is the strike, then the special attack effect if any,
				// then the death icons.
				PathMap.queueFromRecord(tran);

				// Special attack effect icons
				Image[] costImgs = new Image[2];
				int costLength = 0;
				if ((CwMidlet.buildingTypes[attacker.type].flags & 8) != 0) {
					costImgs[1] = CwMidlet.getImage(60);
					costLength = 5;
				} else if ((CwMidlet.buildingTypes[attacker.type].flags & 32) != 0) {
					costImgs[1] = CwMidlet.getImage(45);
					costLength = 4;
				} else if ((CwMidlet.buildingTypes[attacker.type].flags & 16) != 0) {
					costImgs[1] = CwMidlet.getImage(50);
					costLength = 5;
				}
				if (costLength != 0) {
					tran = new SessionState();
					tran.source = attacker;
					tran.sourcePos = CwMidlet.packPoint(it.attackerX, it.attackerY);
					tran.target = defender;
					tran.targetPos = CwMidlet.packPoint(it.defenderX, it.defenderY);
					tran.destination = null;
					tran.focus = null;
					tran.sourceId = new Integer(it.attackerId);
					tran.targetId = new Integer(it.defenderId);
					tran.frameCount = costLength;
					tran.mode = 4;
					tran.icons = costImgs;
					PathMap.queueFromRecord(tran);
				}

				// Death icons
				if (icons[0] != null || icons[1] != null) {
					tran = new SessionState();
					tran.source = attacker;
					tran.sourcePos = CwMidlet.packPoint(it.attackerX, it.attackerY);
					tran.sourceText = null;
					tran.target = defender;
					tran.targetPos = CwMidlet.packPoint(it.defenderX, it.defenderY);
					tran.targetText = null;
					tran.destination = null;
					tran.focus = null;
					tran.sourceId = new Integer(it.attackerId);
					tran.targetId = new Integer(it.defenderId);
					tran.frameCount = 3;
					tran.mode = 4;
					tran.icons = icons;
					PathMap.queueFromRecord(tran);
				}
			}
		}
		PathMap.startTransition(true, true, true);
	}

	public static void tryBuildUnit() {
		if (selectedIndex == -1) {
			ExtendedRecord m = (ExtendedRecord) ItemListCanvas.currentItem();
			if (m == null) {
				return;
			}
			// The condition reduces to an id match, so the list item is found by id alone.
			for (int i = 0; i < CwMidlet.selectChain.length; i++) {
				if ((CwMidlet.selectChain[i].id == m.id
						|| CwMidlet.selectChain[i].level != m.level
						|| CwMidlet.selectChain[i].slot != m.slot)
						&& CwMidlet.selectChain[i].id == m.id) {
					selectedIndex = i;
					break;
				}
			}
		}
		refreshSelection();
		if (CwMidlet.statFactorJ > CwMidlet.gameState.actionPoints) {
			MainScreen.showMessageId(31);
			MainScreen.setState(2);
			return;
		}
		if (getSelected().moves < 1) {
			MainScreen.showMessageId(30);
			MainScreen.setState(2);
			return;
		}
		int var = 0;
		for (int i = 0; i < CwMidlet.selectChain.length; i++) {
			if (CwMidlet.selectChain[i].level == getSelected().level
					&& CwMidlet.selectChain[i].slot == getSelected().slot) {
				var++;
			}
		}
		// The order is refused when the cell already holds five or more own units.
		if (var >= 5) {
			MainScreen.showMessageId(28);
			return;
		}
		ExtendedRecord recruited = (ExtendedRecord) CwMidlet.unitManager.showCell(getSelected().level,
				getSelected().slot);
		if (recruited != null) {
			// A join target on the same cell is refused.
			if (recruited.level == getSelected().level
					&& recruited.slot == getSelected().slot) {
				MainScreen.showMessageId(286);
				return;
			}
			recruited.copyTo(unitA);
			CwMidlet.workerA.queueRepair(CwMidlet.playerName, getSelected().id, recruited.id);
		}
	}

	public static void tryRecruit() {
		int var = 0;
		for (int i = 0; i < CwMidlet.selectChain.length; i++) {
			if (CwMidlet.selectChain[i].level == CwMidlet.gameState.region.mapX
					&& CwMidlet.selectChain[i].slot == CwMidlet.gameState.region.mapY) {
				var++;
			}
		}
		if (var >= 5) {
			MainScreen.showMessageId(28);
			return;
		}
		ExtendedRecord bk = (ExtendedRecord) CwMidlet.unitManager.selectUnit(0, 0, 383, true);
		if (bk != null) {
			StringBuffer sb = new StringBuffer();
			sb.append(CwMidlet.getString(376)).append(' ');
			sb.append(CwMidlet.getOddValue(CwMidlet.gameState.region.index)).append(' ');
			CwmlTextView.appendImage(sb, 14);
			if (MainScreen.askYesNo(sb.toString()) != 1001) {
				return;
			}
			bk.copyTo(unitA);
			// The price is checked against gold only after the player confirms.
			if (CwMidlet.getOddValue(CwMidlet.gameState.region.index) > CwMidlet.gameState.gold) {
				MainScreen.showMessageId(32);
				MainScreen.setState(2);
				return;
			}
			CwMidlet.workerA.queueTrainUnit(CwMidlet.playerName, bk.id);
		}
	}

	public static void beginSelection(ExtendedRecord bk) {
		if (bk.type == 11) {
			MainScreen.showMessageId(71);
			return;
		}
		MainScreen.setState(2);
		pendingTarget = CwMidlet.unitManager.pickUnit(CwMidlet.gameState.unlockedIds);
		bk.copyTo(unitA);
		if (pendingTarget != null) {
			CwMidlet.workerA.queueAddCard(CwMidlet.playerName, bk.id, pendingTarget.id);
		}
	}

	public static void issueMoveOrAttack(int i) {
		if (CwMidlet.gameState.mapData.blocks.containsKey(CwMidlet.packPoint(cursorX, cursorY))) {
			MainScreen.showMessageId(187);
			return;
		}
		if (PathMap.pathLength == 0) {
			routeActive = false;
		}
		mapState.computePath(getSelected().level, getSelected().slot,
				cursorX, cursorY, getSelected().moves, true, 0);
		if (i == 1014) {
			if (CwMidlet.statFactorI > CwMidlet.gameState.actionPoints) {
				MainScreen.showMessageId(31);
				MainScreen.setState(2);
				return;
			}
		} else if (i == 1006 && CwMidlet.statFactorH > CwMidlet.gameState.actionPoints) {
			MainScreen.showMessageId(31);
			MainScreen.setState(2);
			return;
		}
		// An empty target cell ends the command silently, after the route has been computed.
		if (mapState.getCount(actionX, actionY) == 0) {
			return;
		}
		if (i == 1014) {
			int itemID;
			if (mapState.isOwned(actionX, actionY)) {
				// An own unit as ranged target is sent with item id -1.
				itemID = -1;
				for (int a = 0; a < CwMidlet.selectChain.length; a++) {
					if (CwMidlet.selectChain[a].level == actionX
							&& CwMidlet.selectChain[a].slot == actionY) {
						CwMidlet.selectChain[a].copyTo(unitA);
						break;
					}
				}
			} else {
				ItemSlot b = (ItemSlot) CwMidlet.gameState.mapData.actions.get(CwMidlet.packPoint(actionX, actionY));
				itemID = b.id;
				b.unit.copyTo(unitA);
			}
			CwMidlet.workerA.queueHarvest(CwMidlet.playerName, getSelected().id, PathMap.path, itemID);
			return;
		}
		if (i == 1006) {
			if (mapState.isOwned(actionX, actionY)) {
				MapObject bk = null;
				// A single own unit is taken directly. For several, the player picks one.
				if (mapState.getCount(actionX, actionY) <= 1) {
					for (int a = 0; a < CwMidlet.selectChain.length; a++) {
						if (CwMidlet.selectChain[a].level == actionX
								&& CwMidlet.selectChain[a].slot == actionY) {
							bk = CwMidlet.selectChain[a];
							break;
						}
					}
				} else {
					bk = (ExtendedRecord) CwMidlet.unitManager.selectUnit(actionX, actionY, 74, false);
				}
				if (bk != null) {
					bk.copyTo(unitA);
					CwMidlet.workerA.queueHeal(CwMidlet.playerName, getSelected().id, bk.id,
							PathMap.path, bk.hp, bk.moves);
					return;
				}
			} else {
				ItemSlot b = (ItemSlot) CwMidlet.gameState.mapData.actions.get(CwMidlet.packPoint(actionX, actionY));
				if (b.count > 1 && (CwMidlet.spot.x != actionX
						|| CwMidlet.spot.y != actionY)) {
					Long key = CwMidlet.packPoint(actionX, actionY);
					if (!CwMidlet.zoneCache.containsKey(key)) {
						CwMidlet.workerA.requestStack(CwMidlet.playerName, actionX, actionY, i);
						return;
					}
					CwMidlet.spot = new SaveState2((SaveState2) CwMidlet.zoneCache.get(key));
				}
				MapObject unitM;
				if (b.count > 1) {
					unitM = (MapObject) CwMidlet.unitManager.selectUnit(actionX, actionY, 74, false);
				} else {
					unitM = b.unit;
				}
				if (unitM != null) {
					unitM.copyTo(unitA);
					CwMidlet.workerA.queueHeal(CwMidlet.playerName, getSelected().id, unitM.id,
							PathMap.path, unitM.hp, unitM.moves);
					return;
				}
			}
			return;
		}
		throw new RuntimeException("Shouldn't get here");
	}

	public static void drawUnitAction(int i) {
		if (i == 1015) {
			if (CwMidlet.statFactorG > CwMidlet.gameState.actionPoints) {
				MainScreen.showMessageId(31);
				MainScreen.setState(2);
				return;
			}
		} else if (i == 1005 && CwMidlet.statFactorF > CwMidlet.gameState.actionPoints) {
			MainScreen.showMessageId(31);
			MainScreen.setState(2);
			return;
		}
		if (!CwMidlet.gameState.mapData.actions.containsKey(CwMidlet.packPoint(actionX, actionY))) {
			return;
		}
		ItemSlot b;
		b = (ItemSlot) CwMidlet.gameState.mapData.actions.get(CwMidlet.packPoint(actionX, actionY));
		if (b.count > 1 && (CwMidlet.spot.x != actionX || CwMidlet.spot.y != actionY)) {
			Long key = CwMidlet.packPoint(actionX, actionY);
			if (!CwMidlet.zoneCache.containsKey(key)) {
				CwMidlet.workerA.requestStack(CwMidlet.playerName, actionX, actionY, i);
				return;
			}
			CwMidlet.spot = new SaveState2((SaveState2) CwMidlet.zoneCache.get(key));
		}
		if (i == 1015) {
			MapObject[] bu;
			if (b.count > 1) {
				bu = CwMidlet.spot.members;
			} else {
				bu = new MapObject[1];
				bu[0] = b.unit;
			}
			// Position-weighted sums of ids, hit points and moves of the stack.
			int var = 0;
			int id = 0;
			int var2 = 0;
			for (int a = 0; a < bu.length; a++) {
				var += (a + 1) * bu[a].id;
				id += (a + 1) * bu[a].hp;
				var2 += (a + 1) * bu[a].moves;
			}
			MapObject unitOne = bu[0];
			unitOne.copyTo(unitA);
			CwMidlet.workerA.queueCastSkill(CwMidlet.playerName, getSelected().id, var, PathMap.path, id, var2);
			return;
		}
		if (i == 1005) {
			MapObject var;
			if ((var = b.unit) != null) {
				var.copyTo(unitA);
				CwMidlet.workerA.queueCastAttack(CwMidlet.playerName, getSelected().id, var.id, PathMap.path,
						(int) var.hp, (int) var.moves);
				return;
			}
			return;
		}
		throw new RuntimeException("Shouldn't get here");
	}

	public static final void setFlag(int flag) {
		inputFlags |= flag;
	}

	public static final void clearFlag(int flag) {
		inputFlags &= ~flag;
	}

	public static final boolean hasFlag(int flag) {
		if ((inputFlags & flag) != 0) {
			return true;
		}
		return false;
	}

	/** Moves the cursor to the given cell, jumping there when it is far away. */
	public static final void moveCursorTo(int x, int y, boolean keepMap) {
		MainScreen.setState(3);
		// A target more than 16 cells away, by squared distance above 256, is jumped to directly
		// instead of scrolled. For example, 10 right and 13 down gives 100+169=269, so the cursor
		// jumps.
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
		if (cursorX == x && cursorY == y) {
			stepX = 0;
			stepY = 0;
			MainScreen.setState(2);
			clearFlag(32);
			// With keepMap set, arriving leaves the map state as it is.
			if (!keepMap) {
				refreshMapArea(true);
				return;
			}
		} else {
			pendingX = x;
			pendingY = y;
			// Each step follows the sign of the remaining difference, so the cursor moves
			// diagonally until one axis matches. update calls back here after every cell while the
			// state is 3 or 4.
			stepX = (byte) (pendingX == cursorX ? 0 : pendingX > cursorX ? 1 : -1);
			stepY = (byte) (pendingY == cursorY ? 0 : pendingY > cursorY ? 1 : -1);
			// State 4 marks the final step once the target is within one cell on both axes.
			if (Math.abs(pendingX - cursorX) <= 1 && Math.abs(pendingY - cursorY) <= 1) {
				MainScreen.setState(4);
			}
		}
	}

	public static void applyBattleResult() {
		if (!CwMidlet.actionResult.defenderSurvived()) {
			CwMidlet.gameState.playerMode = CwMidlet.actionResult.mode;
			CwMidlet.gameState.gold += CwMidlet.actionResult.gold;
		}
		if (CwMidlet.actionResult.isEnabled()) {
			DataBlock town = (DataBlock) CwMidlet.gameState.mapData.blocks.get(CwMidlet.packPoint(actionX, actionY));
			CwMidlet.gameState.playerMode = CwMidlet.actionResult.mode;
			boolean accepted = MainScreen.askYesNo(new StringBuffer(String.valueOf(CwMidlet.getString(200)))
					.append(CwMidlet.gameState.mapData.names.get(new Integer(town.id))).append(CwMidlet.getString(201))
					.append(CwMidlet.actionResult.score).append(CwMidlet.getString(202)).toString()) == 1001;
			CwMidlet.workerA.queueSetSound(CwMidlet.playerName, accepted);
		}
	}

	public static void queueEffect(int effect) {
		setFlag(131072);
		// The first effect starts at once, and later ones wait in arrival order.
		if (effectMode == 0) {
			effectMode = effect;
			GameEngine.frameCount = 1;
			return;
		}
		pendingEffects.addElement(new Integer(effect));
	}

	public final boolean update() {
		if ((MainScreen.getState() == 10 || MainScreen.getState() == 11
				|| MainScreen.getState() == 2) && pixelOffsetX == 0 && pixelOffsetY == 0) {
			int heldKey = GameCanvasView.getHeldKey();
			int gameAction = heldKey != 0 ? GameEngine.canvas.getGameAction(heldKey) : 0;
			GameEngine.computeKeyDirection(heldKey, gameAction);
			stepX = GameEngine.keyDx;
			stepY = GameEngine.keyDy;
			// The cursor may go at most 2 cells beyond the map bounds. For example, with maxX 100
			// the step from 102 to 103 is refused.
			if (stepX > 0 && cursorX + stepX >= CwMidlet.gameState.maxX + 3
					|| stepY > 0 && cursorY + stepY >= CwMidlet.gameState.maxY + 3
					|| stepX < 0 && cursorX + stepX <= CwMidlet.gameState.minX - 3
					|| stepY < 0 && cursorY + stepY <= CwMidlet.gameState.minY - 3) {
				resetInput(true);
			}
		}
		// One-time notices are shown one per call in a fixed order, each returning false. Flag 1
		// is cleared only after all of them have passed.
		if (hasFlag(1) && GameEngine.current.autoLoop) {
			if (CwMidlet.playerKey != null && CwMidlet.playerKey.length() > 0) {
				// The message waits until the map is idle in state 2 without an animation or
				// popup, and update returns true meanwhile.
				if (MainScreen.getState() != 2 || PathMap.animMode != 0 || GameEngine.getPopup() != null) {
					return true;
				}
				MainScreen.showMessage(CwMidlet.playerKey);
				CwMidlet.playerKey = null;
			}
			if (!hasFlag(256) && CwMidlet.gameState.tier == -1) {
				switch (CwMidlet.gameState.slot) {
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
			if (!hasFlag(8) && CwMidlet.gameState.clanName.length() != 0) {
				setFlag(8);

				StringBuffer var3 = new StringBuffer();

				var3.append(CwMidlet.getString(231));
				var3.append(" ").append(CwMidlet.gameState.clanName).append('.');
				if (CwMidlet.gameState.statusCode != 0) {
					var3.append(' ').append(CwMidlet.getString(232));
					var3.append(ItemListCanvas.typeLabel(CwMidlet.gameState.statusCode)).append('.');
				}
				MainScreen.showMessage(var3.toString());
				return false;
			}
			if (!hasFlag(2) && CwMidlet.previousTurn != CwMidlet.gameState.turn
					&& CwMidlet.gameState.pointsLeft != 0) {
				setFlag(2);
				CwMidlet.previousTurn = CwMidlet.gameState.turn;
				if (MainScreen.askById(221) == 1001) {
					CwMidlet.eventManager.openTab(1);
				}
				return false;
			}
			if (hasFlag(2048)) {
				clearFlag(2048);
				if (MainScreen.askById(329) == 1001) {
					CwMidlet.eventManager.openTab(3);
				}
				return false;
			}
			// Answering 1001 ends this call. Any other answer falls through to the next notice in
			// the same call.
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
					CwMidlet.eventManager.openTab(3);
				}
				return false;
			}
			clearFlag(1);
		}
		if (hasFlag(8192)) {
			if (hasFlag(16384)) {
				clearFlag(16384);
				CwMidlet.workerA.requestUpdate(CwMidlet.playerName);
				PathMap.resetState(false);
				return false;
			}
			if (hasFlag(524288)) {
				clearFlag(524288);
				CwMidlet.unitManager.showUnitsByIds(new int[] { CwMidlet.actionResult.newRank.id }, false);
			}
			if (hasFlag(32768)) {
				clearFlag(32768);
				MainScreen.showMessageId(346);
				return false;
			}
			if (hasFlag(65536)) {
				clearFlag(65536);
				GameEngine.closePopup();
				String string = new StringBuffer(String.valueOf(CwMidlet.gameState.event.enabled
						? CwMidlet.gameState.event.label : CwMidlet.gameState.event.name))
						.append(' ').append(CwMidlet.getString(344)).toString();
				if (MainScreen.askYesNo(string) == 1001) {
					CwMidlet.workerA.queueExitSession(CwMidlet.playerName);
				}
				PathMap.resetState(false);
				return false;
			}
			clearFlag(8192);
		}
		if (hasFlag(16)) {
			clearFlag(16);
			if (MainScreen.askById(63) == 1001) {
				CwMidlet.workerA.requestUpdate(CwMidlet.playerName);
			}
			return false;
		}
		if (hasFlag(64)) {
			clearFlag(64);
			CwMidlet.workerA.requestUpdate(CwMidlet.playerName);
			return false;
		}
		if (hasFlag(128)) {
			clearFlag(128);
			refreshMapArea(true);
			buildStatusBar(cursorX, cursorY);
			resetScroll();
		}
		if ((stepX != 0 || stepY != 0) && MainScreen.getState() != 5 && MainScreen.getState() != 25) {
			// Cursor advances 4 pixels per frame.
			pixelOffsetX += stepX << 2;
			pixelOffsetY += stepY << 2;

			// Change cursor cell once a whole tile has been passed.
			boolean cursorAdvanced = false;
			// Once the offset passes a whole tile, it is carried into the cursor cell so that
			// cursor*32+offset stays continuous.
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
					// Every new cursor cell recomputes the route from the selected unit within its
					// remaining moves. The result decides whether the route is drawn.
					routeActive = mapState.computePath(getSelected().level, getSelected().slot,
							cursorX, cursorY, getSelected().moves, true, 0);
				}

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
		byte oldDriftY = driftY;
		int distX;
		// Screen distance in pixels from the view's current drift to the cursor: sub-tile offset,
		// minus drift, plus whole cells times 32. The drift moves 4 pixels per frame while this is
		// more than 8 away, otherwise 1, so the view eases onto the cursor. For example, cursor
		// one cell right of viewX with zero offset and zero drift gives distX 32, so driftX grows
		// by 4.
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

		int scR = distX == 0 ? 0 : distX > 0 ? 1 : -1;
		int scC = distY == 0 ? 0 : distY > 0 ? 1 : -1;
		// Begin scroll sequence
		if (scrollPhase == 0 && (Math.abs(driftX) >= 16 || Math.abs(driftY) >= 16)) {
			cur.moveDirX = 0;
			cur.moveDirY = 0;
			if (Math.abs(driftX) >= 16) {
				cur.moveDirX = scR;
			}
			if (Math.abs(driftY) >= 16) {
				cur.moveDirY = scC;
			}
			scrollPhase = 1;
		}
		if (scrollPhase != 0) {
			// The phases prepare the next view a step at a time across several frames. Phase 1
			// fills the back map state for the view one cell ahead. Phase 2 rebuilds the status
			// bar for the cell being entered. Phase 3 shifts the tile grid to the next view. Phase
			// 4 waits. Phase 5 draws the newly exposed border of the buffer.
			switch (scrollPhase) {
			case 4:
				// An abort happens if the drift changes sign while waiting, meaning the cursor
				// turned back. The tile grid is then rebuilt for the current view and the sequence
				// ends without scrolling.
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

			case 1:
				// viewX/viewY are moved one step ahead only while the back buffer is filled, then
				// restored. lastViewX/lastViewY record which view that buffer belongs to, and the
				// origin of the front buffer is put back before the swap returns it.
				int nma = mapState.getOriginX();
				int nmr = mapState.getOriginY();
				mapState.swapBuffers();
				viewX += cur.moveDirX;
				viewY += cur.moveDirY;
				refreshMapArea(true);
				mapState.setOrigin(nma, nmr);
				mapState.swapBuffers();
				lastViewX = viewX;
				lastViewY = viewY;
				viewX -= cur.moveDirX;
				viewY -= cur.moveDirY;
				break;

			case 2:
				buildStatusBar(cursorX + (pixelOffsetX != 0 ? cur.moveDirX : 0), cursorY + (pixelOffsetY != 0 ? cur.moveDirY : 0));
				break;

			case 3:
				// shiftTileGrid reads viewX/viewY to fetch border tiles, so the view is advanced
				// around the call and restored afterwards.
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
				scrollPhase++;
			}

			// If completed scroll, reset scroll phase
			if (scrollPhase == 6) {
				scrollPhase = 0;
			}
		}

		int driftrx = 0;
		int driftry = 0;
		// Once the drift reaches a whole tile (32 px), the view moves one cell and the drift drops
		// by 32, so the picture does not jump. For example, driftX 33 becomes viewX+1 and driftX
		// 1.
		if (Math.abs(driftX) >= 32) {
			driftrx = scR;
		}
		if (Math.abs(driftY) >= 32) {
			driftry = scC;
		}
		boolean allrt;
		// If applicable, change view pos, adjust drift, and update screen.
		if (driftrx != 0 || driftry != 0) {
			// The step matches the prepared scroll, so the existing buffer pixels are reused. They
			// are shifted one tile, and the back map state from phase 1 is swapped in when the
			// view ended where phase 1 expected. Any other step falls to the else branch, which
			// redraws everything and drops the sequence.
			if (driftrx == cur.moveDirX && driftry == cur.moveDirY) {
				if (edgeScroll && (driftrx != 0 || driftry != 0)) {
					// Moving right copies from x 32 to x 0 over viewCols-1 columns, and moving
					// left copies from x 0 to x 32. The column or row left behind is drawn in
					// phase 5.
					scrollMapBuffer(driftrx == 1 ? 32 : 0, driftry == 1 ? 32 : 0,
							driftrx == 0 ? viewCols << 5 : viewCols - 1 << 5,
							driftry == 0 ? viewRows << 5 : viewRows - 1 << 5,
							driftrx == -1 ? 32 : 0, driftry == -1 ? 32 : 0);
				}
				viewX += driftrx;
				viewY += driftry;
				driftX -= driftrx << 5;
				driftY -= driftry << 5;
				if (lastViewX == viewX && lastViewY == viewY) {
					mapState.swapBuffers();
				} else {
					refreshMapArea(true);
				}
				int zx = viewX - viewCols / 2;
				int zy = viewY - viewRows / 2;
				mapState.setOrigin(zx, zy);
				if (scrollPhase == 4) {
					scrollPhase++;
				}
			} else {
				viewX += driftrx;
				viewY += driftry;
				driftX -= driftrx << 5;
				driftY -= driftry << 5;
				buildStatusBar(cursorX, cursorY);
				resetScroll();
				refreshMapArea(true);
				scrollPhase = 0;
			}
			if (PathMap.pending && viewX == PathMap.endX && viewY == PathMap.endY) {
				PathMap.startTransition(false, true, true);
			}
			// Map data for the view plus a one-cell margin is requested from CwMidlet. While
			// isAreaFree reports true, update returns false and queued effects wait.
			if (CwMidlet.isAreaFree(viewX - viewCols / 2 - 1, viewY - viewRows / 2 - 1,
					viewX + viewCols / 2 + 1, viewY + viewRows / 2 + 1)) {
				allrt = false;
			} else {
				allrt = true;
			}
		} else {
			allrt = true;
		}

		// A queued effect plays only when nothing is animating, no popup is open and no area
		// request is pending. After it plays, the next code is taken from the front of
		// pendingEffects, and the flag is cleared once the queue is empty.
		if (allrt && PathMap.animMode == 0 && hasFlag(131072) && GameEngine.getPopup() == null) {
			if (MainScreen.getMenuKind() == 1) {
				// In menu kind 1 every effect waits for a frame count divisible by 5. queueEffect
				// resets the count to 1 before the first effect starts.
				if (GameEngine.frameCount % 5 != 0) {
					return allrt;
				}
				switch (effectMode) {
				case 1:
					CwMidlet.storageManager.add(493, 1);
					CwMidlet.storageManager.add(494, 2);
					CwMidlet.storageManager.add(495, 3);
					CwMidlet.storageManager.add(496, 4);
					CwMidlet.storageManager.add(497, 5);
					break;
				case 2:
					CwMidlet.storageManager.add(498, 1);
					break;
				case 4:
					CwMidlet.storageManager.add(492, 1);
					break;
				default:
					break;
				}
			} else {
				switch (effectMode) {
				case 3:
					if (GameEngine.frameCount % 5 == 0) {
						if (CwMidlet.gameState.event.id == CwMidlet.defaultLevel) {
							CwMidlet.storageManager.add(505, 1);
							break;
						}
						CwMidlet.storageManager.add(500, 1);
						break;
					}
					return allrt;
				case 4:
					if (GameEngine.frameCount % 5 == 0) {
						MainScreen.showMessage(CwMidlet.gameState.event.note);
						break;
					}
					return allrt;
				case 5:
					if (CwMidlet.gameState.event.id == CwMidlet.defaultLevel) {
						CwMidlet.storageManager.add(506, 1);
					}
					break;
				default:
					break;
				}
			}
			if (pendingEffects.size() > 0) {
				effectMode = ((Integer) pendingEffects.elementAt(0)).intValue();
				pendingEffects.removeElementAt(0);
			} else {
				effectMode = 0;
				clearFlag(131072);
			}
		}
		return allrt;
	}

	public static void showCombatPreview(short ak, short aj) {
		// unitB is drawn as the player's side and unitA as the other side.
		unitB.owned = true;
		unitA.owned = false;
		StringBuffer a = buildUnitText(false, ak);
		StringBuffer b = buildDamageText(aj);

		Image[] images = new Image[2];
		if (!CwMidlet.actionResult.attackerSurvived()) {
			images[0] = CwMidlet.getImage(35);
		}
		if (!CwMidlet.actionResult.defenderSurvived()) {
			images[1] = CwMidlet.getImage(35);
		}

		PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
				CwMidlet.packPoint(actionX, actionY), null, unitB, CwMidlet.packPoint(anchorX, anchorY), unitA,
				CwMidlet.packPoint(actionX, actionY), null, 0, 3, b, a, null);
		Image[] imgs = new Image[2];
		StringBuffer c = null;
		int len = 0;

		if ((CwMidlet.buildingTypes[unitB.type].flags & 8) != 0) {
			imgs[1] = CwMidlet.getImage(60);
			len = 5;
		} else if ((CwMidlet.buildingTypes[unitB.type].flags & 32) != 0) {
			c = buildUnitText(false, CwMidlet.getRate(unitB.x));
			imgs[1] = CwMidlet.getImage(45);
			len = 4;
		} else if ((CwMidlet.buildingTypes[unitB.type].flags & 16) != 0) {
			imgs[1] = CwMidlet.getImage(50);
			len = 5;
		}
		if (len != 0) {
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
					CwMidlet.packPoint(actionX, actionY), null, unitB, CwMidlet.packPoint(anchorX, anchorY), unitA,
					CwMidlet.packPoint(actionX, actionY), imgs, len, 4, c, null, null);
		}
		if (images[0] != null || images[1] != null) {
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
					CwMidlet.packPoint(actionX, actionY), null, unitB, CwMidlet.packPoint(anchorX, anchorY), unitA,
					CwMidlet.packPoint(actionX, actionY), images, 3, 4, null, null, null);
		}

		StringBuffer hpText = null;
		StringBuffer a2 = null;
		// The defense text is used by the first preview that finds it queued, then cleared.
		if (pendingTooltip) {
			MapObject selected = getSelected();
			if (selected != null) {
				hpText = buildHpText(selected.defense);
			}
			pendingTooltip = false;
		}
		if (!CwMidlet.actionResult.defenderSurvived()) {
			a2 = buildStatusText(CwMidlet.actionResult.score, CwMidlet.actionResult.gold,
					CwMidlet.actionResult.hasNewRank() ? 1 : 0);
		}
		if (hpText != null || a2 != null) {
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
					CwMidlet.packPoint(actionX, actionY), null,
					CwMidlet.actionResult.attackerSurvived() ? unitB : null, CwMidlet.packPoint(anchorX, anchorY),
					a2 != null ? null : unitA, CwMidlet.packPoint(actionX, actionY), null, 0, 4, hpText, a2, null);
		}
		PathMap.startTransition(true, true, false);
	}

	public static void showEnemyPreview(boolean close, int aj) {
		unitB.owned = true;
		unitA.owned = false;
		anchorX = getSelected().level;
		anchorY = getSelected().slot;
		StringBuffer b = buildUnitText(false, aj);
		Image[] images = new Image[2];
		images[1] = CwMidlet.getImage(close ? 46 : 50);
		PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
				CwMidlet.packPoint(actionX, actionY), null, unitB, CwMidlet.packPoint(anchorX, anchorY), unitA,
				CwMidlet.packPoint(actionX, actionY), images, 5, 4, null, b, null);
		Image[] imgs2 = new Image[2];
		if (!CwMidlet.actionResult.defenderSurvived()) {
			imgs2[1] = CwMidlet.getImage(35);
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
					CwMidlet.packPoint(actionX, actionY), null, unitB, CwMidlet.packPoint(anchorX, anchorY), unitA,
					CwMidlet.packPoint(actionX, actionY), imgs2, 3, 4, null, null, null);
		}

		StringBuffer a = null;
		StringBuffer c = null;
		if (pendingTooltip) {
			MapObject selected = getSelected();
			if (selected != null) {
				a = buildHpText(selected.defense);
			}
			pendingTooltip = false;
		}
		if (!CwMidlet.actionResult.defenderSurvived()) {
			c = buildStatusText(CwMidlet.actionResult.score, CwMidlet.actionResult.gold,
					CwMidlet.actionResult.hasNewRank() ? 1 : 0);
		}
		if (a != null || c != null) {
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
					CwMidlet.packPoint(actionX, actionY), null, unitB, CwMidlet.packPoint(anchorX, anchorY),
					c != null ? null : unitA, CwMidlet.packPoint(actionX, actionY), null, 0, 4, a, c, null);
		}
		PathMap.startTransition(true, true, false);
	}

	public static void showMovePreview(boolean shiftPosition, short ak, short aj) {
		StringBuffer a = null;
		if (pendingTooltip) {
			MapObject selected = getSelected();
			if (selected != null) {
				a = buildHpText(selected.defense);
			}
			pendingTooltip = false;
		}
		unitB.owned = true;
		StringBuffer b = buildUnitText(false, ak);
		if (!shiftPosition) {
			StringBuffer c = buildDamageText(aj);

			Image[] images = new Image[2];
			if (!CwMidlet.actionResult.attackerSurvived()) {
				images[0] = CwMidlet.getImage(35);
			}
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), unitB,
					CwMidlet.packPoint(anchorX, anchorY), null,
					CwMidlet.packPoint(actionX, actionY), images, 3, 5, c, b, null);
			if (a != null) {
				PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY),
						CwMidlet.actionResult.attackerSurvived() ? unitB : null, CwMidlet.packPoint(anchorX, anchorY),
						null, CwMidlet.packPoint(actionX, actionY), null, 0, 4, a, null, null);
			}
		} else {
			Image[] images = new Image[2];
			images[1] = CwMidlet.getImage(46);
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), unitB,
					CwMidlet.packPoint(anchorX, anchorY), null,
					CwMidlet.packPoint(actionX, actionY), images, 5, 6, null, b, null);
			if (a != null) {
				PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), unitB,
						CwMidlet.packPoint(anchorX, anchorY), null,
						CwMidlet.packPoint(actionX, actionY), null, 0, 6, a, null, null);
			}
		}
		PathMap.startTransition(true, true, false);
	}

	public static void showRetreatPreview(boolean shiftPosition, short ak, short aj) {
		StringBuffer a = null;
		if (pendingTooltip) {
			MapObject selected = getSelected();
			if (selected != null) {
				a = buildHpText(selected.defense);
			}
			pendingTooltip = false;
		}
		unitB.owned = true;
		unitA.owned = false;
		StringBuffer b = buildUnitText(false, ak);
		if (!shiftPosition) {
			StringBuffer c = buildDamageText(aj);
			Image[] images = new Image[2];
			if (!CwMidlet.actionResult.attackerSurvived()) {
				images[0] = CwMidlet.getImage(35);
			}
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), unitB,
					CwMidlet.packPoint(anchorX, anchorY), unitA,
					CwMidlet.packPoint(actionX, actionY), images, 3, 7, c, b, null);
			if (a != null) {
				PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY),
						CwMidlet.actionResult.attackerSurvived() ? unitB : null, CwMidlet.packPoint(anchorX, anchorY),
						null, CwMidlet.packPoint(actionX, actionY), null, 0, 7, a, null, null);
			}
		} else {
			Image[] images = new Image[2];
			images[1] = CwMidlet.getImage(46);
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
					CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), unitB,
					CwMidlet.packPoint(anchorX, anchorY), unitA,
					CwMidlet.packPoint(actionX, actionY), images, 5, 8, null, b, null);
			if (a != null) {
				PathMap.queueEntry(selectedIndex, new Integer(unitB.id), null,
						CwMidlet.packPoint(actionX, actionY), CwMidlet.packPoint(actionX, actionY), unitB,
						CwMidlet.packPoint(anchorX, anchorY), null,
						CwMidlet.packPoint(actionX, actionY), null, 0, 8, a, null, null);
			}
		}
		Image[] imgs2 = new Image[2];
		if (!CwMidlet.actionResult.defenderSurvived()) {
			imgs2[1] = CwMidlet.getImage(35);
			PathMap.queueEntry(selectedIndex, new Integer(unitB.id), new Integer(unitA.id),
					CwMidlet.packPoint(actionX, actionY), null, unitB, CwMidlet.packPoint(anchorX, anchorY), unitA,
					CwMidlet.packPoint(actionX, actionY), imgs2, 3, 8, null, null, null);
		}
		PathMap.startTransition(true, true, false);
	}

	public static void showSelectionPreview(int aj) {
		anchorX = getSelected().level;
		anchorY = getSelected().slot;
		// The last route step is the target cell itself, so it is dropped and the unit stops next
		// to the target.
		if (PathMap.pathLength > 1) {
			PathMap.pathLength--;
		}
		StringBuffer b = buildUnitText(false, aj);
		Image[] images = new Image[2];
		images[1] = CwMidlet.getImage(39);
		unitA.owned = mapState.isOwned(actionX, actionY);

		ExtendedRecord bace = getSelected();
		// A target on the unit's own cell shows no separate source sprite.
		if (actionX == bace.level && actionY == bace.slot) {
			bace = null;
		}

		PathMap.queueEntry(selectedIndex, new Integer(getSelected().id), new Integer(unitA.id),
				CwMidlet.packPoint(actionX, actionY), null, bace,
				CwMidlet.packPoint(getSelected().level, getSelected().slot),
				unitA, CwMidlet.packPoint(actionX, actionY), images, 3, 4, null, b, null);

		StringBuffer a = null;

		if (pendingTooltip) {
			MapObject selected = getSelected();
			if (selected != null) {
				a = buildHpText(selected.defense);
			}
			pendingTooltip = false;
		}
		if (a != null) {
			PathMap.queueEntry(selectedIndex, new Integer(getSelected().id), new Integer(unitA.id),
					CwMidlet.packPoint(actionX, actionY), null, getSelected(),
					CwMidlet.packPoint(getSelected().level, getSelected().slot),
					unitA, CwMidlet.packPoint(actionX, actionY), null, 0, 4, a, null, null);
		}
		PathMap.startTransition(true, false, false);
	}

	public static void showGuardPreview() {
		Image[] images = new Image[2];
		images[1] = CwMidlet.getImage(51);
		unitA.owned = true;
		unitB.owned = true;
		PathMap.queueEntry(selectedIndex, null, new Integer(unitA.id),
				CwMidlet.packPoint(getSelected().level, getSelected().slot), null, null,
				CwMidlet.packPoint(getSelected().level, getSelected().slot), unitA,
				CwMidlet.packPoint(getSelected().level, getSelected().slot),
				images, 4, 4, null, null, null);
		PathMap.startTransition(true, false, false);
	}

	public static void showTargetPreview(ExtendedRecord target) {
		Image[] images = new Image[2];
		images[1] = CwMidlet.getImage(51);
		unitA.owned = true;
		unitB.owned = true;
		PathMap.queueEntry(selectedIndex, null, new Integer(unitA.id),
				CwMidlet.packPoint(target.level, target.slot), null, null,
				CwMidlet.packPoint(target.level, target.slot), unitA,
				CwMidlet.packPoint(target.level, target.slot), images, 4, 4, null, null, null);
		PathMap.startTransition(true, false, false);
	}

	/**
	 * Stops cursor motion at once. With press set, the refusal message is shown and the map and
	 * status bar are refreshed.
	 */
	private static final void resetInput(boolean press) {
		if (press) {
			MainScreen.showMessage(CwMidlet.getString(12));
		}
		pixelOffsetX = 0;
		pixelOffsetY = 0;
		stepX = 0;
		stepY = 0;
		if (press) {
			MainScreen.requestRedraw();
			refreshMapArea(selectedIndex != -1);
			buildStatusBar(cursorX, cursorY);
		}
	}

	public final void paint() {
		// Anchor 3 is HCENTER|VCENTER, so the buffer is centred on screen and shifted by the
		// drift.
		GameCanvasView.graphics.drawImage(mapBuffer, GameEngine.centerX - driftX, GameEngine.centerY - driftY, 3);
		// Cursor position on screen.
		int cax = GameEngine.centerX - 16 + pixelOffsetX - driftX + (cursorX - viewX << 5);
		int cay = GameEngine.centerY - 16 + pixelOffsetY - driftY + (cursorY - viewY << 5);
		{
			int vct = viewCols / 2;
			int vrt = viewRows / 2;
			int noffx = viewX - vct;
			int noffy = viewY - vrt;
			// Rows are painted from the bottom up. Health and moves bars reach up to 3 pixels into
			// the row below, and this order paints them over that row's sprites instead of under
			// them.
			for (int dcs = viewRows - 1; dcs >= 0; dcs--) {
				for (int dc = 0; dc < viewCols; dc++) {
					int drx = GameEngine.centerX - 16 + (dc - vct << 5) - driftX;
					int dry = GameEngine.centerY - 16 + (dcs - vrt << 5) - driftY;
					int cpx = dc + noffx;
					int cpy = dcs + noffy;
					if (mapState.getType(cpx, cpy) != 0 || mapState.getHealth(cpx, cpy) != 0) {
						boolean selected = false;
						int repeat = -1;
						// The selected unit blinks only while no animation runs, flag 32 is clear,
						// the state is not 5 or 25, and in state 7 it is not the action target.
						if (selectedIndex >= 0 && PathMap.animMode == 0
								&& getSelected().level == cpx && getSelected().slot == cpy
								&& !hasFlag(32) && MainScreen.getState() != 5 && MainScreen.getState() != 25
								&& (MainScreen.getState() != 7 || getSelected().level != actionX
								|| getSelected().slot != actionY)) {
							selected = true;
							repeat = repeatCount;
						}
						// A selected unit standing on a town cell (type 127) has its own cell data
						// written back, so its sprite is drawn instead of the town.
						if (selected && mapState.getType(cpx, cpy) == 127 && getSelected() != null) {
							refreshSelection();
						}
						drawCellSprite(drx, dry, mapState.getHealth(cpx, cpy), mapState.isOwned(cpx, cpy),
								mapState.getCellField(cpx, cpy), mapState.getCount(cpx, cpy), mapState.getType(cpx, cpy),
								selected, repeat, mapState.isCellFlagged(cpx, cpy),
								dc == vct && dcs == vrt
										|| getSelected() != null && cpx == getSelected().level && cpy == getSelected().slot);
					}

					// Route display
					if (routeActive) {
						int cX = drx;
						int cY = dry;
						if ((MainScreen.getState() == 2 || MainScreen.getState() == 10
								|| MainScreen.getState() == 11) && PathMap.path.length != 0) {
							int searchIndex;
							for (searchIndex = 0; searchIndex < PathMap.pathLength
									&& (CwMidlet.unpackX(PathMap.path[searchIndex]) != cpx
									|| CwMidlet.unpackY(PathMap.path[searchIndex]) != cpy); searchIndex++) {
							}
							if (searchIndex < PathMap.pathLength) {
								int colrow;
								int logcolrow;
								boolean no;
								if (searchIndex == 0) {
									colrow = getSelected().level - CwMidlet.unpackX(PathMap.path[searchIndex]);
									logcolrow = getSelected().slot - CwMidlet.unpackY(PathMap.path[searchIndex]);
									// no is true for a straight step (same column or same row as
									// the previous cell). Straight steps use the piece at y 0 of
									// the route sheet and diagonal steps the piece at y 64.
									no = !(getSelected().level != CwMidlet.unpackX(PathMap.path[searchIndex])
											&& getSelected().slot != CwMidlet.unpackY(PathMap.path[searchIndex]));
								} else {
									colrow = CwMidlet.unpackX(PathMap.path[searchIndex - 1])
											- CwMidlet.unpackX(PathMap.path[searchIndex]);
									logcolrow = CwMidlet.unpackY(PathMap.path[searchIndex - 1])
											- CwMidlet.unpackY(PathMap.path[searchIndex]);
									no = !(CwMidlet.unpackX(PathMap.path[searchIndex - 1]) != CwMidlet
											.unpackX(PathMap.path[searchIndex])
											&& CwMidlet.unpackY(PathMap.path[searchIndex - 1]) != CwMidlet
											.unpackY(PathMap.path[searchIndex]));
								}
								// Half a tile towards the previous step.
								colrow <<= 4;
								logcolrow <<= 4;
								int direction = 0;
								// The values are MIDP Sprite transforms that rotate the base
								// piece: 5 is ROT90, 3 is ROT180 and 6 is ROT270.
								if (colrow > 0 && logcolrow <= 0) {
									direction = 5;
								} else if (logcolrow > 0 && colrow >= 0) {
									direction = 3;
								} else if (colrow < 0 && logcolrow >= 0) {
									direction = 6;
								}

								// No segment is drawn when the whole route is a single step onto
								// the selected unit's own cell.
								if (PathMap.pathLength != 1
										|| getSelected().level != CwMidlet.unpackX(PathMap.path[searchIndex])
										|| getSelected().slot != CwMidlet.unpackY(PathMap.path[searchIndex])) {
									// Straight or diagonal segment.
									if (no) {
										GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 0, 32, 32,
												direction, cX + colrow, cY + logcolrow, Graphics.LEFT | Graphics.TOP);
									} else {
										GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 64, 32, 32,
												direction, cX + colrow, cY + logcolrow, Graphics.LEFT | Graphics.TOP);
									}
								}
								if (searchIndex == PathMap.pathLength - 1) {
									// End of the route.
									if (MainScreen.getState() != 10 && MainScreen.getState() != 11) {
										if (PathMap.pathBlocked) {
											GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 160, 32, 32,
													0, cX, cY, Graphics.LEFT | Graphics.TOP);
										} else {
											GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 96, 32, 32,
													0, cX, cY, Graphics.LEFT | Graphics.TOP);
										}
									} else {
										GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 32, 32, 32,
												0, cX, cY, Graphics.LEFT | Graphics.TOP);
									}
								} else {
									GameCanvasView.graphics.setColor(3447348);
									// Intermediate route cells show a 10 pixel dot centred in the
									// cell (11+5=16).
									GameCanvasView.graphics.fillArc(cX + 10 + 1, cY + 10 + 1, 10, 10, 0, 360);
								}
							}
						}
					}
				}
			}
			animation: {
				if (PathMap.pending) {
					int rx = GameEngine.centerX - 16 + (PathMap.animX - viewX << 5) - driftX;
					int ry = GameEngine.centerY - 16 + (PathMap.animY - viewY << 5) - driftY;

					int rrx = GameEngine.centerX - 16 + (PathMap.endX - viewX << 5) - driftX;
					int rry = GameEngine.centerY - 16 + (PathMap.endY - viewY << 5) - driftY;

					short stat = 0;
					if (PathMap.animSource != null) {
						stat = PathMap.scaledValue(PathMap.animSource.hp, PathMap.animSource.maxHp);
					}
					short stat2 = 0;
					if (PathMap.animDest != null) {
						stat2 = PathMap.scaledValue(PathMap.animDest.hp, PathMap.animDest.maxHp);
					}

					if (PathMap.animSource != null) {
						drawCellSprite(rx, ry, stat, PathMap.animSource.owned, PathMap.animSource.moves, 0,
								PathMap.animSource.type, false, 0, PathMap.animSource.highlighted, true);
					}
					if (PathMap.animDest != null) {
						drawCellSprite(rrx, rry, stat2, PathMap.animDest.owned, PathMap.animDest.moves, 0,
								PathMap.animDest.type, false, 0, PathMap.animDest.highlighted, true);
					}
				} else if (PathMap.animMode != 0) {
					// In walk mode animTick is raised twice per paint, so a unit crosses a 32
					// pixel cell in 16 paints.
					PathMap.animTick++;
					if (PathMap.animMode == 1) {
						// Moving unit.
						PathMap.animTick++;
						int rx;
						int ry;
						while (true) {
							if (PathMap.animTick >= 32) {
								PathMap.animX = CwMidlet.unpackX(PathMap.path[PathMap.stepIndex]);
								PathMap.animY = CwMidlet.unpackY(PathMap.path[PathMap.stepIndex]);
								PathMap.stepIndex++;
								// Each completed step costs the walking unit one move, so its
								// moves bar shrinks while it walks.
								PathMap.animSource.moves--;
								PathMap.animTick = 0;
							}
							if (PathMap.stepIndex > PathMap.pathLength - 1) {
								PathMap.advanceQueue(false, false);
								break animation;
							}
							if (PathMap.animX == PathMap.endX && PathMap.animY == PathMap.endY) {
								PathMap.advanceQueue(false, false);
								break animation;
							}
							int sX = CwMidlet.unpackX(PathMap.path[PathMap.stepIndex]) - PathMap.animX;
							int sY = CwMidlet.unpackY(PathMap.path[PathMap.stepIndex]) - PathMap.animY;
							rx = GameEngine.centerX - 16 - (viewX - PathMap.animX << 5) + PathMap.animTick * sX;
							ry = GameEngine.centerY - 16 - (viewY - PathMap.animY << 5) + PathMap.animTick * sY;
							if (rx >= 0 && rx <= GameEngine.width && ry >= 0 && ry <= GameEngine.height) {
								break;
							}
							PathMap.animTick++;
						}
						drawCellSprite(rx, ry, PathMap.scaledValue(PathMap.animSource.hp, PathMap.animSource.maxHp),
								PathMap.animSource.owned, PathMap.animSource.moves, 0, PathMap.animSource.type,
								false, 0, PathMap.animSource.highlighted, true);
					} else {
						int indX = 0;
						int indY = 0;
						// Lunge of the acting unit towards its target.
						if (PathMap.animMode == 3 || PathMap.animMode == 5 || PathMap.animMode == 7) {
							if (PathMap.animTick < 16) {
								indX = (PathMap.animX - viewX) * PathMap.animTick;
								indY = (PathMap.animY - viewY) * PathMap.animTick;
							} else {
								indX = (PathMap.animX - viewX) * (32 - PathMap.animTick);
								indY = (PathMap.animY - viewY) * (32 - PathMap.animTick);
							}
						}

						int rx = GameEngine.centerX - 16 + (PathMap.animX - viewX << 5) - indX;
						int ry = GameEngine.centerY - 16 + (PathMap.animY - viewY << 5) - indY;

						int rrx = GameEngine.centerX - 16 + (PathMap.endX - viewX << 5);
						int rry = GameEngine.centerY - 16 + (PathMap.endY - viewY << 5);

						short stat = 0;
						if (PathMap.animSource != null) {
							stat = PathMap.scaledValue(PathMap.animSource.hp, PathMap.animSource.maxHp);
						}
						short stat2 = 0;
						if (PathMap.animDest != null) {
							stat2 = PathMap.scaledValue(PathMap.animDest.hp, PathMap.animDest.maxHp);
						}

						if (PathMap.animMode == 5 || PathMap.animMode == 6) {
							if (CwMidlet.gameState.mapData.blocks.containsKey(PathMap.currentEnd)) {
								DataBlock s = (DataBlock) CwMidlet.gameState.mapData.blocks.get(PathMap.currentEnd);
								// Town sprite variant is defense/3 capped at 2. For example,
								// defense 7 gives 2.
								drawCellSprite(rrx, rry, 0, false, s.kind / 3 > 2 ? 2 : s.kind / 3, 0,
										127, false, 0, s.id == 0, false);
							} else {
								int buffer = CwMidlet.getAverageStat() / 3;
								drawCellSprite(rrx, rry, 0, true, buffer / 3 > 2 ? 2 : buffer / 3, 0,
										127, false, 0, true, false);
							}
						} else if (PathMap.animMode == 7 || PathMap.animMode == 8) {
							drawCellSprite(rrx, rry, 0, false, PathMap.animDest.moves > 0 ? 1 : 0, 0, 64,
									false, 0, true, false);
						} else if (PathMap.animDest != null) {
							drawCellSprite(rrx, rry, stat2, PathMap.animDest.owned, PathMap.animDest.moves, 0,
									PathMap.animDest.type, false, 0, PathMap.animDest.highlighted, true);
						}

						if (PathMap.animSource != null) {
							drawCellSprite(rx, ry, stat, PathMap.animSource.owned, PathMap.animSource.moves, 0,
									PathMap.animSource.type, false, 0, PathMap.animSource.highlighted, true);
						}

						// Floating damage texts.
						if (PathMap.animMode != 3 && PathMap.animMode != 5 && PathMap.animMode != 7
								|| PathMap.animTick > 16) {
							int rise = PathMap.animTick - (PathMap.animTick > 16 ? 16 : 0) + 4;
							if (PathMap.primaryLog.size() > 0) {
								CwmlTextView.drawLines2(PathMap.primaryLog, rx - 16, ry - rise, 64, 64, 0, 0);
							}
							if (PathMap.secondaryLog.size() > 0) {
								CwmlTextView.drawLines2(PathMap.secondaryLog, rrx - 16, rry - rise, 64, 64, 0, 0);
							}
						}

						// Effect sprite frames.
						if (PathMap.effectFrames != null && (PathMap.animMode != 3 && PathMap.animMode != 5
								&& PathMap.animMode != 7 || PathMap.animTick > 16)) {
							// Effect frames repeat by taking the tick modulo the frame count.
							int indC = PathMap.animTick % PathMap.currentSpeed;
							if (PathMap.effectFrames[0] != null) {
								drawSpriteFrame(PathMap.effectFrames[0], indC, rx, ry, Graphics.LEFT | Graphics.TOP);
							}
							if (PathMap.effectFrames[1] != null) {
								drawSpriteFrame(PathMap.effectFrames[1], indC, rrx, rry, Graphics.LEFT | Graphics.TOP);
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
			ExtendedRecord selBa = getSelected();
			if ((MainScreen.getState() == 2 || MainScreen.getState() == 10 || MainScreen.getState() == 11)
					&& (selBa.level != cursorX || selBa.slot != cursorY)
					&& !routeActive && !hasFlag(32)) {
				GameCanvasView.graphics.drawRegion(CwMidlet.getImage(63), 0, 128, 32, 32, 0, cax, cay,
						Graphics.LEFT | Graphics.TOP);
			}
		}
		drawCursor(cax, cay);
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
			if (infoBar != null && MainScreen.getState() != 10 && MainScreen.getState() != 11
					&& MainScreen.getState() != 12 && MainScreen.getState() != 13) {
				pg.setColor(10);
				infoBar.paint(pg, 0, 0, GameEngine.width, GameEngine.centerY);
			}
		} catch (Throwable ex) {
			CwMidlet.errorLogger.logError("Draw infoBar " + ex.getClass().getName(), ex);
		}

		if (statBar != null && showStatBar) {
			if (!GameEngine.hasOverlayImage() || MainScreen.getState() == 11 || MainScreen.getState() == 10) {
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
		if (CwMidlet.gameState.active) {
			GameCanvasView.graphics.setColor(65280);
		} else {
			GameCanvasView.graphics.setColor(16711680);
		}
		// Two opposite 90 degree arcs turn 5 degrees per frame, which is a full turn every 72
		// frames.
		int sA3 = GameEngine.frameCount * 5 % 360;
		int sA4 = (GameEngine.frameCount * 5 + 180) % 360;
		GameCanvasView.graphics.drawArc(x, y, 32, 32, sA3, 90);
		GameCanvasView.graphics.drawArc(x, y, 32, 32, sA4, 90);
	}

	/**
	 * Shifts the tile grid by a movement direction and reuses tiles.
	 * Fills in border tiles that can't be reused.
	 */
	private static void shiftTileGrid(int dx, int dy) {
		int vct = viewCols / 2;
		int vrt = viewRows / 2;

		for (int row = 0; row < viewRows + 2; row++) {
			for (int col = 0; col < viewCols + 2; col++) {
				// Cells whose source (col+dx, row+dy) still lies in the grid reuse the
				// already-fetched values. Cells on the exposed side are fetched again. With dx and
				// dy both 0, every cell is fetched fresh.
				if ((dx != 0 || dy != 0)
						&& !(col + dx < 0 || col + dx >= viewCols + 2
								|| row + dy < 0 || row + dy >= viewRows + 2)) {
					tileShaded[col][row] = tileDrawn[col + dx][row + dy];
					tileLevels[col][row] = tileIds[col + dx][row + dy];
				} else {
					// Grid index 0 is the border ring one cell outside the view, hence the -1 when
					// converting to map coordinates.
					tileShaded[col][row] = CwMidlet.isNearOwnUnit(viewX - vct + col - 1, viewY - vrt + row - 1);
					tileLevels[col][row] = CwMidlet.getTileValue(viewX - vct + col - 1, viewY - vrt + row - 1);
				}
			}
		}

		// Switch old and new arrays
		int[][] nIcons = tileLevels;
		boolean[][] nShaded = tileShaded;
		tileLevels = tileIds;
		tileShaded = tileDrawn;
		tileIds = nIcons;
		tileDrawn = nShaded;
	}

	private static void scrollMapBuffer(int rx, int ry, int w, int h, int dx, int dy) {
		if (!CwMidlet.platformOk) {
			// Without platformOk the whole area is copied in one copyArea call. Anchor 20 is
			// TOP|LEFT.
			mapGraphics.copyArea(rx, ry, w, h, dx, dy, 20);
			return;
		}
		// Copy in 32 pixel strips so source and destination never overlap.
		int pW = 32;
		int pH = 32;
		int diffmx = dx - rx;
		int diffmy = dy - ry;
		// Only the moving axis is cut into 32 pixel strips, and the other axis is copied at full
		// length.
		if (diffmx == 0) {
			pW = w;
		} else {
			pH = h;
		}
		int px = dx < rx ? 1 : -1;
		int coffy = dy >= ry && h > pH ? ry + h - pH : ry;
		int py = dy < ry ? 1 : -1;
		for (int rowLeft = h; rowLeft > 0; rowLeft -= pH) {
			int coffx = dx >= rx && w > pW ? rx + w - pW : rx;
			for (int colLeft = w; colLeft > 0; colLeft -= pW) {
				int pw = colLeft > pW ? pW : colLeft;
				int ph = rowLeft > pH ? pH : rowLeft;
				if (pw < 0) {
					pw = 0;
				}
				if (ph < 0) {
					ph = 0;
				}
				try {
					mapGraphics.copyArea(coffx, coffy, pw, ph, coffx + diffmx, coffy + diffmy, 20);
				} catch (Throwable ex) {
					CwMidlet.errorLogger.logError("my copyarea " + ex.getClass().getName() + ex.getMessage(), ex);
				}
				// Walking backwards can step below the area start, so the last strip is clamped to
				// begin at rx.
				if ((coffx += pW * px) < rx) {
					coffx = rx;
				}
			}
			if ((coffy += pH * py) < ry) {
				coffy = ry;
			}
		}
	}

	/**
	 * Redraws the map buffer tiles; with a scroll direction only the newly
	 * exposed border is drawn.
	 */
	private static final void redrawTiles(int dx, int dy) {
		int vct = viewCols / 2;
		int vrt = viewRows / 2;

		for (int row = 0; row < viewRows; row++) {
			for (int col = 0; col < viewCols; col++) {
				// Every cell is redrawn when edgeScroll is off or no direction is given. Otherwise
				// only the column or row just exposed on the side the view moved to is redrawn.
				if (!edgeScroll
						|| dx == 0 && dy == 0
						|| col == 0 && dx == -1
						|| col == viewCols - 1 && dx == 1
						|| row == 0 && dy == -1
						|| row == viewRows - 1 && dy == 1) {
					Graphics g = mapGraphics;
					int mapX = viewX - vct + col;
					int mapY = viewY - vrt + row;
					int py = row << 5;
					int px = col << 5;
					// Cells whose tileDrawn entry is false, or whose terrain has not arrived yet
					// (0x1ff), are filled solid instead of drawn from the tile sheet.
					if (!tileDrawn[col + 1][row + 1] || tileIds[col + 1][row + 1] >= tileImages.length) {
						g.setColor(0);
						g.fillRect(px, py, 32, 32);
					} else {
						int tileIndex = tileIds[col + 1][row + 1];
						// The random generator is seeded from the map position, so a cell gets the
						// same random fill variants each time it is redrawn. For example, mapX 3
						// and mapY 2 give seed 2003.
						CwMidlet.seedRandom(Math.abs(mapX + mapY * 1000));
						drawOffsetX = px;
						drawOffsetY = py;
						// Each cell is drawn as four 16x16 quarters. Each quarter checks the
						// neighbour above or below, the one left or right, and the diagonal one on
						// its own corner. For the top-left quarter these are (col+1,row),
						// (col,row+1) and (col,row) in the bordered grid.
						setTileIndex(0, 0);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileIds[col + 1][row], tileIds[col][row + 1], tileIds[col][row]);
						setTileIndex(1, 0);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileIds[col + 1][row], tileIds[col + 2][row + 1], tileIds[col + 2][row]);
						setTileIndex(0, 1);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileIds[col + 1][row + 2], tileIds[col][row + 1], tileIds[col][row + 2]);
						setTileIndex(1, 1);
						drawEdgeTile(g, tileImages[tileIndex], tileIndex,
								tileIds[col + 1][row + 2], tileIds[col + 2][row + 1], tileIds[col + 2][row + 2]);
					}
				}
			}
		}
	}

	/**
	 * Drops any scroll sequence and rebuilds both the tile grid and the whole buffer for the
	 * current view.
	 */
	public static final void resetScroll() {
		scrollPhase = 0;
		shiftTileGrid(0, 0);
		redrawTiles(0, 0);
	}

	/** Draws one 16x16 quarter tile from the tile sheet. */
	private static final void drawCornerTile(Graphics g, Image image, int column, int row) {
		// Sheet coordinates are in 16 pixel pieces. The target quarter inside the cell comes from
		// tileIndexX and tileIndexY set by setTileIndex. Anchor 20 is TOP|LEFT.
		g.drawRegion(image, column << 4, row << 4, 16, 16, 0,
				drawOffsetX + (tileIndexX << 4), drawOffsetY + (tileIndexY << 4), 20);
	}

	/** Draws a randomly varied fill quarter tile. */
	public static final void drawFillTile(Graphics g, Image image, int level) {
		// The fill piece normally comes from sheet column 8, and level 0 adds 3. When
		// randomInt(10) returns 0, a variant is used instead: +1 for levels 2 and up, and for
		// levels below 2 +1 or, when randomInt(5) also returns 0, +2. The sheet row is picked at
		// random from randomInt(2).
		drawCornerTile(g, image, 8 + (CwMidlet.randomInt(10) == 0
				? level < 2 ? CwMidlet.randomInt(5) == 0 ? 2 : 1 : 1 : 0) + (level == 0 ? 3 : 0),
				CwMidlet.randomInt(2));
	}

	/** Whether a neighbouring tile level needs a border against this one. */
	private static final boolean isEdge(int mdpt, int other) {
		// Level 1 never gets a border against 3 or 4. Level 0 gets one only against 3 or 4. All
		// other levels get one against any different level.
		if (mdpt == 1 && (other == 3 || other == 4)) {
			return false;
		}
		if (mdpt == 0) {
			if (other != 3 && other != 4) {
				return false;
			}
			return true;
		}
		if (mdpt != other) {
			return true;
		}
		return false;
	}

	/** Draws a quarter tile choosing the border piece from its neighbours. */
	private static final void drawEdgeTile(Graphics g, Image image, int tile, int vertical, int horizontal,
			int diagonal) {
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

	public static final void setTileIndex(int x, int y) {
		tileIndexX = x;
		tileIndexY = y;
	}

	/**
	 * By use, unitId is the cell type, unitId2 the health bar length in pixels, typ_c1 the moves
	 * or sprite variant, typ_i1 the unit count, show the blink flag and high the index of the
	 * highlighted pawn.
	 */
	private static final void drawCellSprite(int x, int y, int unitId2,
			boolean player, int typ_c1, int typ_i1, int unitId, boolean show,
			int high, boolean absSelected, boolean paintHP) {
		// A blinking sprite is drawn on 7 of every 15 frames.
		if (!show || show && GameEngine.frameCount % 15 < 7) {
			if (unitId == 127) {
				int si = absSelected ? 47 : player ? typ_c1 + 7 : typ_c1 + 36;
				GameCanvasView.graphics.drawImage(CwMidlet.getImage(si), x, y, Graphics.LEFT | Graphics.TOP);
			} else if (unitId == 63) {
				GameCanvasView.graphics.drawRegion(CwMidlet.getImage(62), 0 + (player ? 0 : 32), 0, 32, 32,
						0, x, y, Graphics.LEFT | Graphics.TOP);
			} else if (unitId == 64) {
				GameCanvasView.graphics.drawRegion(CwMidlet.getImage(48),
						0 + (player ? 0 : 64) + (typ_c1 == 0 ? 32 : 0), 0, 32, 32, 0, x, y,
						Graphics.LEFT | Graphics.TOP);
			} else {
				drawUnit(unitId, x, y, player, absSelected, Graphics.LEFT | Graphics.TOP);
			}
		}
		// Pawns appear for more than one unit, or for any count on towns, objects, sites or the
		// selected cell. A count above 5 shows "?" instead. refreshMapArea stores 8 for garrisoned
		// towns, so those always show "?".
		if (typ_i1 > 1 || unitId == 127 && typ_i1 > 0 || unitId == 63 && typ_i1 > 0
				|| unitId == 64 && typ_i1 > 0 || show && typ_i1 > 0) {
			if (typ_i1 > 5) {
				GameCanvasView.graphics.setFont(Font.getFont(64, 0, 8));
				GameCanvasView.graphics.setColor(16776960);
				GameCanvasView.graphics.drawString("?", x + 32, y + 32, Graphics.BOTTOM | Graphics.RIGHT);
			} else {
				// One pawn per unit in the cell; the highlighted one is wider.
				int sx = x + 3;
				if (typ_i1 > 0) {
					for (int paws = 0; paws < typ_i1; paws++) {
						int col = high == paws ? 255 : 0;
						int width = high == paws ? 4 : 3;
						int height = y + 32 - 5;
						// The pawn after the highlighted one moves right by a pixel to make room
						// for the wider highlighted pawn.
						if (high == paws - 1) {
							sx++;
						}
						GameCanvasView.graphics.setColor(0xFFFF00 | col);
						if (width == 4) {
							GameCanvasView.graphics.drawLine(sx, height - 1, width + sx, height - 1);
						}
						GameCanvasView.graphics.drawLine(sx, height, width + sx, height);
						GameCanvasView.graphics.drawLine(sx, height + 1, width + sx, height + 1);
						GameCanvasView.graphics.setColor(0xFFCD00 | col);
						GameCanvasView.graphics.drawLine(sx, height + 2, width + sx, height + 2);
						GameCanvasView.graphics.setColor(col);
						GameCanvasView.graphics.drawLine(sx, height + 3, width + sx, height + 3);
						sx += 5;
					}
				}
			}
		}
		if (paintHP && unitId != 127 && unitId != 63 && unitId != 64 && !PathMap.transitioning) {
			// Health bar
			GameCanvasView.graphics.setColor(8912896);
			GameCanvasView.graphics.drawLine(x, y + 31, x + 32 - 1, y + 31);
			GameCanvasView.graphics.drawLine(x, y + 32, x + 32 - 1, y + 32);
			if (unitId2 > 0) {
				GameCanvasView.graphics.setColor(16711680);
				GameCanvasView.graphics.drawLine(x, y + 31, x + unitId2, y + 31);
				GameCanvasView.graphics.drawLine(x, y + 32, x + unitId2, y + 32);
			}
			// Moves bar
			int qcscale = CwMidlet.buildingTypes[unitId].capacity != 0 ? 35 / CwMidlet.buildingTypes[unitId].capacity : 0;
			GameCanvasView.graphics.setColor(14671823);
			int qc;
			// Remaining moves are drawn in the first colour and spent moves up to maxMoves in the
			// second.
			for (qc = 0; qc < typ_c1; qc++) {
				GameCanvasView.graphics.drawLine(x + qc * qcscale, y + 33, x + qc * qcscale + qcscale - 3, y + 33);
				GameCanvasView.graphics.drawLine(x + qc * qcscale, y + 34, x + qc * qcscale + qcscale - 3, y + 34);
			}
			GameCanvasView.graphics.setColor(8355679);
			for (; qc < CwMidlet.buildingTypes[unitId].capacity; qc++) {
				GameCanvasView.graphics.drawLine(x + qc * qcscale, y + 33, x + qc * qcscale + qcscale - 3, y + 33);
				GameCanvasView.graphics.drawLine(x + qc * qcscale, y + 34, x + qc * qcscale + qcscale - 3, y + 34);
			}
		}
	}

	public static final void handleSelectAction() {
		boolean units = mapState.getCount(cursorX, cursorY) != 0;
		if (cursorX == CwMidlet.gameState.homeX && cursorY == CwMidlet.gameState.homeY) {
			if (units) {
				MainScreen.isLeftKey(14, MainScreen.getMenuKind());
				return;
			}
			InfoScreen.showStatus();
			return;
		}
		DataBlock bm;
		if ((bm = (DataBlock) CwMidlet.gameState.mapData.blocks.get(CwMidlet.packPoint(cursorX, cursorY))) != null) {
			if (units && bm.garrison == 0) {
				MainScreen.isLeftKey(14, MainScreen.getMenuKind());
				return;
			}
			InfoScreen.showPageInfo(bm);
			return;
		}
		if (!CwMidlet.gameState.mapData.shopItems.containsKey(CwMidlet.packPoint(cursorX, cursorY))
				&& !CwMidlet.gameState.mapData.mapItems.containsKey(CwMidlet.packPoint(cursorX, cursorY))
				&& (CwMidlet.gameState.region == null || CwMidlet.gameState.region.mapX != cursorX
				|| CwMidlet.gameState.region.mapY != cursorY)) {
			if (units) {
				CwMidlet.unitManager.showCellChoice(false, cursorX, cursorY);
			}
		} else {
			ItemInfo item = (ItemInfo) CwMidlet.gameState.mapData.shopItems.get(CwMidlet.packPoint(cursorX, cursorY));
			if (item == null) {
				item = (ItemInfo) CwMidlet.gameState.mapData.mapItems.get(CwMidlet.packPoint(cursorX, cursorY));
			}
			if (CwMidlet.gameState.region != null && CwMidlet.gameState.region.mapX == cursorX
					&& CwMidlet.gameState.region.mapY == cursorY) {
				item = new ItemInfo();
				item.itemId = 0;
				item.code = CwMidlet.gameState.region.total;
				item.count = CwMidlet.gameState.region.getHours();
				item.category = 1;
				item.mapX = cursorX;
				item.mapY = cursorY;
			}
			if (units) {
				if (mapState.isOwned(cursorX, cursorY)) {
					if (getSelected() != null) {
						CwMidlet.unitManager.showCellChoice(false, cursorX, cursorY);
						return;
					}
					if (item.category == 0) {
						InfoScreen.showEventInfo(item);
						return;
					}
					if (item.category == 1) {
						InfoScreen.showTileInfo(item);
						return;
					}
				} else {
					if (item.category == 0) {
						MainScreen.isLeftKey(19, MainScreen.getMenuKind());
						return;
					}
					if (item.category == 1) {
						MainScreen.isLeftKey(25, MainScreen.getMenuKind());
						return;
					}
				}
			} else {
				if (item.category == 0) {
					InfoScreen.showEventInfo(item);
					return;
				}
				if (item.category == 1) {
					InfoScreen.showTileInfo(item);
					return;
				}
			}
		}
	}

	/** Handles the select key on the map: selects, cycles or orders the selected unit. */
	private static final void handleMapTap() {
		if (selectedIndex == -1) {
			for (int i = 0; i < CwMidlet.selectChain.length; i++) {
				ExtendedRecord unit;
				if ((unit = CwMidlet.selectChain[i]).level == cursorX && unit.slot == cursorY) {
					selectedIndex = i;
					repeatCount = 0;
					break;
				}
			}
			if (selectedIndex == -1) {
				handleSelectAction();
			}
		} else if (getSelected().level == cursorX && getSelected().slot == cursorY) {
			if (MainScreen.getState() == 10 || MainScreen.getState() == 11) {
				actionX = cursorX;
				actionY = cursorY;
				if (getSelected().moves == 0) {
					MainScreen.showMessageId(30);
					return;
				}
				issueMoveOrAttack(MainScreen.getState() == 10 ? 1006 : 1014);
				return;
			}
			// Cycle through the units in the same cell.
			if (selectedIndex == CwMidlet.selectChain.length - 1) {
				selectedIndex = -1;
				PathMap.clearPath();
			} else {
				int selX = getSelected().level;
				int selY = getSelected().slot;
				ExtendedRecord next;
				if ((next = CwMidlet.selectChain[selectedIndex + 1]).level == selX && next.slot == selY) {
					selectedIndex++;
					repeatCount++;
				} else {
					selectedIndex = -1;
					PathMap.clearPath();
				}
			}
		} else if (cursorX == PathMap.targetX && cursorY == PathMap.targetY && routeActive) {
			// The route is cleared before any order is sent, so the route's end cell must be
			// confirmed again for a new order.
			routeActive = false;
			if (CwMidlet.busy) {
				MainScreen.showMessageId(188);
				return;
			}
			actionX = cursorX;
			actionY = cursorY;
			if (getSelected().moves != 0) {
				if (MainScreen.getState() == 10) {
					issueMoveOrAttack(1006);
				} else if (MainScreen.getState() == 11) {
					issueMoveOrAttack(1014);
				} else if (mapState.getCount(actionX, actionY) >= 5 && mapState.isOwned(actionX, actionY)) {
					MainScreen.showMessageId(28);
				} else if (CwMidlet.gameState.mapData.blocks.containsKey(CwMidlet.packPoint(actionX, actionY))) {
					// For towns, sites and foreign stacks the final step is dropped so the unit
					// attacks from the neighbouring cell.
					PathMap.pathLength--;
					if (CwMidlet.gameState.mapData.blocks.containsKey(CwMidlet.packPoint(actionX, actionY))) {
						int kind = CwMidlet.buildingTypes[getSelected().type].flags & 3;
						DataBlock town;
						if ((town = (DataBlock) CwMidlet.gameState.mapData.blocks.get(CwMidlet.packPoint(actionX, actionY))).garrison < 1
								&& CwMidlet.gameState.mapData.actions.containsKey(CwMidlet.packPoint(actionX, actionY))) {
							if (kind == 3 && CwMidlet.buildingTypes[getSelected().type].primaryGrowth == 0) {
								MainScreen.showUnitMenu(getSelected());
							} else {
								performPrimaryAction();
							}
						} else if (kind == 3 && CwMidlet.buildingTypes[getSelected().type].primaryGrowth == 0) {
							MainScreen.showMessageId(187);
						} else if (kind == 1 || kind == 2 || getSelected().hp > CwMidlet.timesTen(town.flags)
								|| town.garrison <= 0 || MainScreen.askById(307) != 1002) {
							getSelected().copyTo(unitB);
							blockCopy.id = town.id;
							blockCopy.garrison = town.garrison;
							blockCopy.kind = town.kind;
							blockCopy.label = town.label;
							if (kind == 2) {
								if (CwMidlet.statFactorF > CwMidlet.gameState.actionPoints) {
									MainScreen.showMessageId(31);
									MainScreen.setState(2);
								} else {
									CwMidlet.workerA.queueAcceptTradeMatch(CwMidlet.playerName, unitB.id, town.id,
											PathMap.path, town.garrison);
								}
							} else {
								CwMidlet.workerA.queueAcceptTrade(CwMidlet.playerName, unitB.id, town.id,
										PathMap.path, town.garrison);
							}
						}
					}
				} else if (CwMidlet.gameState.mapData.mapItems.containsKey(CwMidlet.packPoint(actionX, actionY))) {
					PathMap.pathLength--;
					if (CwMidlet.gameState.mapData.mapItems.containsKey(CwMidlet.packPoint(actionX, actionY))) {
						int kind = CwMidlet.buildingTypes[getSelected().type].flags & 3;
						ItemInfo site;
						if ((site = (ItemInfo) CwMidlet.gameState.mapData.mapItems.get(CwMidlet.packPoint(actionX, actionY))) != null) {
							// The site's timer becomes the moves value shown for the site in the
							// preview.
							unitA.moves = (byte) (site.count > 0 ? 1 : 0);
						}
						if (kind == 3 && CwMidlet.buildingTypes[getSelected().type].primaryGrowth == 0) {
							MainScreen.showMessageId(187);
						} else {
							getSelected().copyTo(unitB);
							itemCopy.itemId = site.itemId;
							itemCopy.category = site.category;
							itemCopy.mapX = site.mapX;
							itemCopy.mapY = site.mapY;
							itemCopy.code = site.code;
							itemCopy.count = site.count;
							itemCopy.nameId = site.nameId;
							if (kind == 2) {
								if (CwMidlet.statFactorF > CwMidlet.gameState.actionPoints) {
									MainScreen.showMessageId(31);
									MainScreen.setState(2);
								} else {
									CwMidlet.workerA.queueAcceptChallengeMatch(CwMidlet.playerName, unitB.id, site.nameId,
											PathMap.path, site.code);
								}
							} else {
								CwMidlet.workerA.queueAcceptChallenge(CwMidlet.playerName, unitB.id, site.nameId,
										PathMap.path, site.code);
							}
						}
					}
				} else if (CwMidlet.gameState.mapData.actions.containsKey(CwMidlet.packPoint(actionX, actionY))) {
					PathMap.pathLength--;
					performPrimaryAction();
				} else {
					CwMidlet.workerA.queueMove(CwMidlet.playerName, getSelected().id, PathMap.path);
				}
			} else {
				MainScreen.showMessageId(30);
			}
		} else {
			if (CwMidlet.busy) {
				MainScreen.showMessageId(188);
				return;
			}
			if (PathMap.pathFound) {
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
		// The unit being animated is left to the animation.
		if (PathMap.animMode != 0 && PathMap.currentIndex == selectedIndex) {
			return;
		}
		int viewU = viewX - viewCols / 2;
		int viewV = viewY - viewRows / 2;
		ExtendedRecord selBa;
		if ((selBa = getSelected()) != null
				&& selBa.level >= viewU && selBa.level < viewU + viewCols
				&& selBa.slot >= viewV && selBa.slot < viewV + viewRows) {
			updateCell(selBa.level, selBa.slot, selBa.hp, selBa.maxHp, selBa.type, selBa.moves, true, selBa.highlighted);
		}
	}

	/**
	 * Fills the map state for the visible area. Should be called when
	 * the view position changes or entities move.
	 */
	public static final void refreshMapArea(boolean focus) {
		int viewU = viewX - viewCols / 2;
		int viewV = viewY - viewRows / 2;
		mapState.setOrigin(viewU, viewV);
		for (int currU = 0; currU < viewCols; currU++) {
			for (int currV = 0; currV < viewRows; currV++) {
				int pmu = viewU + currU;
				int pmv = viewV + currV;
				mapState.clearCell(pmu, pmv);
				Long bee = CwMidlet.packPoint(pmu, pmv);

				// Foreign unit stacks
				if (CwMidlet.gameState.mapData.actions.containsKey(bee)) {
					ItemSlot bec = (ItemSlot) CwMidlet.gameState.mapData.actions.get(bee);
					// A single foreign unit that is the current animation target is left out so
					// the animation draws it alone.
					if (PathMap.animMode == 0 || PathMap.currentTime == null
							|| !PathMap.currentTime.equals(bee) || bec.count != 1) {
						updateCell(pmu, pmv, bec.unit.hp, bec.unit.maxHp, bec.unit.type, bec.unit.moves, false,
								bec.unit.highlighted);
						mapState.setCount(pmu, pmv, (int) bec.count);
					}
				}

				// Towns
				if (CwMidlet.gameState.mapData.blocks.containsKey(bee)) {
					DataBlock hk;
					// A garrisoned town gets count 8, which drawCellSprite shows as "?".
					if ((hk = (DataBlock) CwMidlet.gameState.mapData.blocks.get(bee)).garrison > 0) {
						mapState.setCount(pmu, pmv, 8);
					}
					updateCell(pmu, pmv, 0, 0, (byte) 127, hk.kind / 3 > 2 ? 2 : hk.kind / 3, false, hk.id == 0);
				}

				if (CwMidlet.gameState.mapData.shopItems.containsKey(bee)) {
					updateCell(pmu, pmv, 0, 0, (byte) 63, 0, false, false);
				}

				if (CwMidlet.gameState.mapData.mapItems.containsKey(bee)) {
					updateCell(pmu, pmv, 0, 0, (byte) 64,
							((ItemInfo) CwMidlet.gameState.mapData.mapItems.get(bee)).count, false, false);
				}
			}
		}

		// Own units; only the first unit of a cell is drawn.
		int pmu_unit = -1000005;
		int pmv_unit = -1000005;
		for (int x = 0; x < CwMidlet.selectChain.length; x++) {
			ExtendedRecord unit;
			// The unit being animated is skipped so it does not also appear at its old cell.
			if ((PathMap.animMode == 0 || PathMap.currentIndex != x)
					&& (unit = CwMidlet.selectChain[x]).level >= viewU && unit.slot >= viewV
					&& unit.level < viewU + viewCols && unit.slot < viewV + viewRows) {
				// Every own unit counts towards its cell. Only the first of a run is drawn, and
				// never the selected one, which refreshSelection draws.
				mapState.setCount(unit.level, unit.slot, mapState.getCount(unit.level, unit.slot) + 1);
				if ((unit.level != pmu_unit || unit.slot != pmv_unit) && x != selectedIndex) {
					if (mapState.getType(unit.level, unit.slot) != 63) {
						updateCell(unit.level, unit.slot, unit.hp, unit.maxHp, unit.type, unit.moves, true,
								unit.highlighted);
					} else {
						// An own unit on an object cell keeps the object sprite and only marks the
						// cell as owned.
						mapState.setOwned(unit.level, unit.slot);
					}
					pmu_unit = unit.level;
					pmv_unit = unit.slot;
				}
			}
		}

		// Home town
		if (MainScreen.getMenuKind() == 1 && CwMidlet.gameState.homeX >= viewU && CwMidlet.gameState.homeY >= viewV
				&& CwMidlet.gameState.homeX < viewU + viewCols && CwMidlet.gameState.homeY < viewV + viewRows
				&& (CwMidlet.gameState.homeX != actionX || CwMidlet.gameState.homeY != actionY
				|| MainScreen.getState() != 7)) {
			int buffer = CwMidlet.getAverageStat() / 3;
			updateCell(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, 0, 0, (byte) 127,
					buffer > 2 ? 2 : buffer, true, false);
			mapState.setType(CwMidlet.gameState.homeX, CwMidlet.gameState.homeY, (byte) 127);
		}

		// Countdown site
		if (MainScreen.getMenuKind() == 1 && CwMidlet.gameState.region != null
				&& CwMidlet.gameState.region.mapX >= viewU && CwMidlet.gameState.region.mapY >= viewV
				&& CwMidlet.gameState.region.mapX < viewU + viewCols
				&& CwMidlet.gameState.region.mapY < viewV + viewRows) {
			updateCell(CwMidlet.gameState.region.mapX, CwMidlet.gameState.region.mapY, 0, 0, (byte) 64,
					CwMidlet.gameState.region.seconds > 0 ? 1 : 0, true, false);
			mapState.setType(CwMidlet.gameState.region.mapX, CwMidlet.gameState.region.mapY, (byte) 64);
		}

		if (focus && selectedIndex != -1) {
			refreshSelection();
		}
	}

	/** Stores one map cell in the map state. */
	private static void updateCell(int pmu, int pmv, int baseAttack,
			int attackRange, byte type, int symbolnumb, boolean foreground,
			boolean playerStatus) {
		// Towns (127) and objects (63) have no health bar value.
		if (type != 127 && type != 63) {
			short val = PathMap.scaledValue(baseAttack, attackRange);
			mapState.setCellShort(pmu, pmv, val);
		}
		mapState.setCellField(pmu, pmv, symbolnumb);
		if (foreground) {
			mapState.setOwned(pmu, pmv);
		}
		mapState.setType(pmu, pmv, type);
		mapState.setCellFlag(pmu, pmv, playerStatus);
	}

	public static final void focusUnit(ExtendedRecord bk) {
		int repeat = -1;
		for (int i = 0; i < CwMidlet.selectChain.length; i++) {
			// repeatCount becomes the zero-based position of the unit among the units on its cell.
			// For example, two earlier units there give 2.
			if (CwMidlet.selectChain[i].id != bk.id
					&& CwMidlet.selectChain[i].level == bk.level
					&& CwMidlet.selectChain[i].slot == bk.slot) {
				repeat++;
			} else if (CwMidlet.selectChain[i].id == bk.id) {
				selectedIndex = i;
				repeatCount = repeat + 1;
				break;
			}
		}
		moveCursorTo(getSelected().level, getSelected().slot, false);
	}

	private static void drawSpriteFrame(Image im, int frameId, int x, int y, int an) {
		// Frames sit side by side, 32 pixels each. A frame past the image width is reported and
		// skipped.
		int sx = frameId << 5; // 32 pixel wide frames
		if (im.getWidth() <= sx) {
			System.out.println("Error: No such frame! ");
			return;
		}
		try {
			GameCanvasView.graphics.drawRegion(im, sx, 0, 32, 32, 0, x, y, Graphics.LEFT | Graphics.TOP);
		} catch (Exception e) {
			CwMidlet.errorLogger.logError("Draw spriteFrame " + e.getClass().getName() + e.getMessage(), e);
		}
	}

	/** Draws a unit image; types from 12 up use a single frame image. */
	public static final void drawUnit(int type, int x, int y, boolean player,
			boolean select, int anchor) {
		Image im2;
		// Types below 12 share one sheet with a row per type: column 0 for the player and 32 for
		// others. A selected unit of those types uses a separate image. Types 12 and up have one
		// frame at 0,0.
		if (select && type < 12) {
			im2 = CwMidlet.getImage(64);
		} else {
			im2 = CwMidlet.getImage(type + 65);
		}
		int sx = player ? 0 : 32;
		int sy = type << 5;
		if (type >= 12) {
			sx = 0;
			sy = 0;
		}
		try {
			GameCanvasView.graphics.drawRegion(im2, sx, sy, 32, 32, 0, x, y, Graphics.LEFT | Graphics.TOP);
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

	public static final ExtendedRecord getSelected() {
		if (CwMidlet.selectChain == null) {
			return null;
		}
		// Returns null when there are no units or nothing is selected.
		if (CwMidlet.selectChain.length != 0 && selectedIndex >= 0) {
			return CwMidlet.selectChain[selectedIndex];
		}
		return null;
	}

	public final void reset() {
		GameEngine.setBottomLeftImage(-1, 1001);
		// Soft key images depend on whether a targeting state (10 to 13) is active.
		if (MainScreen.getState() != 10 && MainScreen.getState() != 11 && MainScreen.getState() != 12
				&& MainScreen.getState() != 13) {
			GameEngine.setBottomRightImage(-1, 1002);
			GameEngine.setBottomLeftImage(-1, 1001);
			return;
		}
		GameEngine.setBottomLeftImage(-1, 1000);
		GameEngine.setBottomRightImage(0, 1002);
	}

	public static final boolean isMultiple(int availCount) {
		if (availCount > 1) {
			return true;
		}
		return false;
	}

	private static StringBuffer buildStatusText(int rank, int totalScore, int kingsCrown) {
		StringBuffer ret = new StringBuffer();
		// Parts that are zero are left out. If all are zero the result is an empty buffer, not
		// null.
		if (rank != 0) {
			CwmlTextView.appendDataChar(ret, 1);
			CwmlTextView.appendImage(ret, 59);
			CwmlTextView.appendColor(ret, 9);
			ret.append(' ');
			ret.append(String.valueOf(rank));
		}
		if (totalScore > 0) {
			ret.append(' ');
			CwmlTextView.appendImage(ret, 14);
			CwmlTextView.appendColor(ret, 9);
			ret.append(' ');
			ret.append(String.valueOf(totalScore));
		}
		if (kingsCrown > 0) {
			ret.append(' ');
			CwmlTextView.appendImage(ret, 11);
		}
		return ret;
	}

	private static StringBuffer buildHpText(int hp) {
		StringBuffer b = new StringBuffer();
		CwmlTextView.appendDataChar(b, 1);
		CwmlTextView.appendImage(b, 16);
		CwmlTextView.appendColor(b, 1);
		b.append(' ');
		b.append(String.valueOf(hp));
		return b;
	}

	private static StringBuffer buildDamageText(int ttlDmg) {
		if (!CwMidlet.actionResult.attackerSurvived()) {
			// A dead attacker shows its whole remaining hit points as the loss.
			ttlDmg = -unitB.hp;
		}
		if (ttlDmg != 0) {
			StringBuffer b = new StringBuffer();
			CwmlTextView.appendDataChar(b, 1);
			CwmlTextView.appendColor(b, 0);
			b.append(ttlDmg);
			return b;
		}
		return null;
	}

	private static StringBuffer buildUnitText(boolean spawnPoint, int startMdl) {
		// -10000 asks for a derived value: minus the attack of unitB if the defender survived,
		// else minus the hit points of unitA. For example, unitA with 12 hp gives "-12".
		if (startMdl == -10000) {
			if (CwMidlet.actionResult.defenderSurvived()) {
				startMdl = -unitB.x;
			} else {
				startMdl = -unitA.hp;
			}
		}
		return buildNumberText(startMdl);
	}

	private static StringBuffer buildNumberText(int startMdl) {
		// Zero gives null, so no text floats for a zero value.
		if (startMdl != 0) {
			StringBuffer b = new StringBuffer();
			CwmlTextView.appendDataChar(b, 1);
			CwmlTextView.appendColor(b, 1);
			b.append(startMdl > 0 ? new StringBuffer().append(new Integer(startMdl).toString()).toString()
					: new Integer(startMdl).toString());
			return b;
		}
		return null;
	}
}

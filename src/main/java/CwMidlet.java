/*
 * Serves as the MIDlet entry point and as a static hub whose public fields hold state shared with
 * the screens: the current SaveState, the ordered hero list selectChain, terrain blocks, the
 * reused spot and actionResult, localized strings and an image cache. startApp loads the bundled
 * strings and images, waits for the main screen, builds the other screens and two NetworkThread
 * workers, restores saved login data and downloaded images from record stores, and then shows the
 * login form. Each read method consumes one server reply from a DataInputStream in a fixed field
 * order and pushes the values into the game state and screens, so its reads must match the reply
 * layout exactly. State replies go through readGameState and applyMapChange, which rebuild
 * selectChain before recomputing the view bounds that depend on it. The remaining methods serve
 * terrain cells and images on demand, save login data and image flags, and compute game formulas.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class CwMidlet extends MIDlet {
	public static boolean isDebug = false;
	public static boolean soundEnabled = true;
	/**
	 * Compared with gameState.worldKind at the end of readPlayerState; a match queues map effect 3
	 * once more.
	 */
	public static int defaultLevel = 20;
	/**
	 * Set false by startApp when the platform string contains one vendor name and the engine
	 * screen is exactly 176 by 208 pixels.
	 */
	public static boolean platformOk = true;
	public static String platformName = "";
	/**
	 * Saved by saveState; restoreState replaces an empty value, or one containing '@', with a name
	 * from buildDefaultName.
	 */
	public static String profileName = "";

	/**
	 * Three record stores: the login record, hint counters, and downloaded images keyed by image
	 * id. The String object held in IMAGE_STORE_NAME is also the lock taken around image store
	 * access.
	 */
	private static String STATE_STORE_NAME = "StateStore";
	private static String IMAGE_STORE_NAME = "ImageStore";
	private static String HINTS_STORE_NAME = "HintsStore";
	/**
	 * Sizes of the bundled image groups; group k lives in /resource{k}.dat and holds
	 * imageGroupSizes[k] + 1 images, so the single group of 65 gives images 0 to 65.
	 */
	private static int[] imageGroupSizes = { 65 };
	private static Runtime runtime;

	public static CwMidlet instance;

	public static Display display;

	public static MainScreen mainScreen;
	public static MapScreen mapScreen;
	public static ItemListCanvas itemList;
	public static ItemScreen clanScreen;
	public static AuthScreen authScreen;
	public static PaymentScreen paymentScreen;

	public static InfoScreen infoScreen;

	/**
	 * Both workers start in startApp with constructor arguments 0 and 2; requestWorker receives
	 * tile, image and session requests, pollWorker the timed turn poll set up in tickTimers.
	 */
	public static NetworkThread requestWorker;
	public static NetworkThread pollWorker;
	public static BattleScreen battleScreen;
	public static CwmlTextView textView;

	public static WorldMapScreen worldMap;
	public static LogScreen errorLogger;

	public static HintCounter hintCounter;

	public static String sessionId;
	public static String playerId;
	public static String playerKey = null;
	// current game state
	public static SaveState gameState = new SaveState();
	/**
	 * Filled by readStateSnapshot and swapped into gameState by applyPendingState.
	 */
	public static SaveState pendingState = new SaveState();
	/**
	 * Terrain blocks keyed by packPoint of the block coordinates; each BitUtil holds 64 cells.
	 * Filled by readTileBlocks, read by getTileValue, and cleared whenever a full state or restart
	 * arrives so the terrain is fetched again.
	 */
	private static Hashtable tiles = new Hashtable();
	/**
	 * Added to by saveState's argument, written into the login record and read back by
	 * restoreState.
	 */
	private static int saveCounter = 0;

	/**
	 * Contents of the tile targeted by the latest combat, spell or heal; each such reply sets x
	 * and y from MapScreen.actionX/actionY and then reads the members.
	 */
	public static SpotInfo spot = new SpotInfo();
	/**
	 * Replaced by a new empty table on every applyMapChange.
	 */
	public static Hashtable zoneCache = new Hashtable();

	/**
	 * Reused by every combat, spell and heal reply, so its level, hp, moves and fallenHero
	 * describe the latest reply only.
	 */
	public static ActionResult actionResult = new ActionResult();

	/**
	 * Filled by readConfigData; heroTypes is indexed by a hero's type in getTotalCost.
	 */
	public static MonsterStats[] heroTypes;
	public static ItemType[] buildingUpgrades;
	public static short spellCost;
	public static short massSpellCost;
	public static short healCost;
	public static short massHealCost;
	/**
	 * Subtracted from the action points by applyHeroSummoned.
	 */
	public static short summonCost = 0;

	/**
	 * Version of the server config; starts at -1 and is restored from the login record. A higher
	 * version from readConfigData deletes the image store and clears downloaded image slots.
	 */
	private static int recordVersion = -1;
	/**
	 * Owned heroes ordered by rebuildChain: heroes on the home tile first, then one group per
	 * tile, each group ordered by descending hp and then ascending id. It holds the same objects
	 * as gameState.owned.
	 */
	public static ExtendedRecord[] selectChain;
	/**
	 * Localized strings loaded from /str.dat, accessed by index through getString.
	 */
	private static String[] strings;
	/**
	 * File byte positions of the bundled images, read from the group headers; each group
	 * contributes its offsets plus one closing offset.
	 */
	private static int[] imageOffsets;
	/**
	 * Images by id: 0 to 65 bundled, 77 and up downloaded. Slot 51 also supplies the three-frame
	 * strip used as the download placeholder.
	 */
	private static Image[] imageCache = new Image[1024];
	/**
	 * One flag per downloaded image at index id - 65, set when getImage serves that id. It is
	 * saved with the login record; on restore only flagged images are decoded from the image
	 * store.
	 */
	private static short[] imageFlags = new short[959];
	/**
	 * Id of the single image being downloaded, or -1 when none; getDownloadedImage sets it and
	 * readImage stores into that slot and resets it.
	 */
	private static int pendingImageIndex = -1;
	/**
	 * Read as one byte from /partner.id and used in the download path built for result code 8.
	 */
	public static int partnerId = 0;
	public static InputForm inputForm;
	public static String loginName;
	public static String loginPassword;
	/**
	 * lastMessageId as it was before the latest readGameState overwrote it.
	 */
	public static int previousMessageId;
	public static boolean busy;
	private static Random random = new Random();
	/**
	 * Set by pauseApp so the next startApp only resumes instead of rebuilding everything.
	 */
	private static boolean paused = false;
	/**
	 * Total and count of occupied mines, computed by recomputeMineIncome and returned by
	 * getMineIncome and getMineCount.
	 */
	private static int scoreTotal = 0;
	private static int scoreCount = 0;
	/**
	 * Four-slot most-recently-used cache in front of tiles for getTileValue; recentIndex points at
	 * the newest slot.
	 */
	private static long[] recentKeys = new long[4];
	private static BitUtil[] recentTiles = new BitUtil[4];
	private static int recentIndex = 0;
	/**
	 * Scratch list for requestMissingTiles; it holds at most 32 block keys.
	 */
	private static long[] pendingKeys = new long[32];
	/**
	 * Half-size images from createHalfSizeImage, keyed by the negative image id.
	 */
	private static Hashtable imageScaleCache = new Hashtable();
	/**
	 * Quest list from the last mission or battle mission reply.
	 */
	public static QuestInfo[] pendingQuests = null;

	/**
	 * Fresh arrays drop the cached block references, so after tiles.clear() getTileValue cannot
	 * return a block from the previous map.
	 */
	private static void resetCaches() {
		recentKeys = new long[4];
		recentTiles = new BitUtil[4];
		recentIndex = 0;
		pendingKeys = new long[32];
	}

	/**
	 * First start: rebuild state, load resources, create screens and workers, restore saved data,
	 * then show the login form. After pauseApp it only clears the paused flag.
	 */
	public void startApp() {
		if (paused) {
			paused = false;
			return;
		}
		// Uses only static calls, so it can run before instance and display are set.
		resetGameState();

		instance = this;
		runtime = Runtime.getRuntime();

		platformName = System.getProperty("microedition.platform");
		System.out.println("platform: " + platformName);

		System.out.println("Avaliable memory: "
				+ String.valueOf(runtime.totalMemory()));
		display = Display.getDisplay(this);

		errorLogger = new LogScreen();
		hintCounter = new HintCounter();
		mainScreen = new MainScreen(this);
		mainScreen.start();

		// The device check sets platformOk; a null platform property would make indexOf throw
		// here.
		boolean isValid = true;
		int index = platformName.indexOf("Nokia");
		if (index != -1) {
			if (GameEngine.width == 176 && GameEngine.height == 208) {
				isValid = false;
			}
		}
		platformOk = isValid;

		display.setCurrent(GameEngine.canvas);
		try {
			// A failed resource load is logged and startup continues with whatever strings and
			// images were read.
			loadImageResources();
		} catch (IOException ioE) {
			ioE.printStackTrace();
			errorLogger.logError("load resourses "
					+ ioE.getClass().getName()
					+ ioE.getMessage(), ioE);
		}

		// Polls every 100 ms until the main screen started above reports it is initialized,
		// because the screens built below are created after that. An interrupt ends startup with a
		// RuntimeException.
		while (!MainScreen.isInitialized()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				throw new RuntimeException();

			}
		}

		// init
		textView = new CwmlTextView();
		mapScreen = new MapScreen();
		itemList = new ItemListCanvas();
		clanScreen = new ItemScreen();
		authScreen = new AuthScreen();
		paymentScreen = new PaymentScreen();
		worldMap = new WorldMapScreen();
		infoScreen = new InfoScreen();

		battleScreen = new BattleScreen();
		requestWorker = new NetworkThread(0);
		requestWorker.start();

		pollWorker = new NetworkThread(2);
		pollWorker.start();

		// Restores login name, password, message id and downloaded images before the login form is
		// shown.
		restoreState();

		inputForm = new InputForm(this);
		authScreen.showLoginForm();
	}

	/**
	 * Drops the session and per-game data and resets the map, list and info screens; login name,
	 * password and cached images are kept.
	 */
	private static void resetGameState() {
		sessionId = null;
		playerId = null;
		gameState = new SaveState();
		tiles = new Hashtable();
		spot = new SpotInfo();
		actionResult = new ActionResult();
		heroTypes = null;
		buildingUpgrades = null;
		selectChain = null;
		MapScreen.resetState();
		ItemListCanvas.initLayout();
		InfoScreen.init();
	}

	public void pauseApp() {
		paused = true;
	}

	/**
	 * Saves the login record only when unconditional is true, with increment 0 so saveCounter is
	 * unchanged. The restart in handleResultCode code 3 passes false and so saves nothing.
	 */
	public void destroyApp(boolean unconditional) {
		GameEngine.closePopup();
		tiles.clear();
		try {
			if (unconditional) {
				saveState(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		mainScreen.stop();

		requestWorker.shutdown();
		pollWorker.shutdown();
	}

	/**
	 * Boxed form of packPointLong, used as the key type of tiles and the map data tables.
	 */
	public static Long packPoint(int x, int y) {
		return (new Long(packPointLong(x, y)));
	}

	/**
	 * Puts x in the high 32 bits and y in the low 32 bits. Example: x = 3, y = -2 gives
	 * 0x00000003FFFFFFFE; the mask keeps y's sign bits out of x.
	 */
	public static long packPointLong(int x, int y) {
		return ((long) x << 32) | (y & 0xffffffffL);
	}

	/**
	 * The arithmetic shift restores a negative x: a high word of 0xFFFFFFFB gives -5.
	 */
	public static int unpackX(long p) {
		return (int) (p >> 32);
	}

	/**
	 * Sign-extends from bit 31 before the cast. Example: 0x00000003FFFFFFFE becomes
	 * 0xFFFFFFFFFFFFFFFE, which casts to -2.
	 */
	public static int unpackY(long p) {
		if ((p & 0x80000000L) != 0) {
			p |= 0xffffffff00000000L;
		}
		return (int) p;
	}

	/**
	 * Computes the map bounding box used for scrolling. With menu kind 1 it starts at home and
	 * includes the portal; otherwise it starts at the first chain hero. Every chain hero widens
	 * it, then it grows by 4 on each side. Example: home (10,10) and one hero at (12,7) give min
	 * (10,7), max (12,10), padded to (6,3) and (16,14). Outside kind 1 with an empty chain, the
	 * previous bounds are kept and padded again.
	 */
	private static void updateBounds() {
		// recalculate bounds
		if (MainScreen.getMenuKind() == 1) {
			gameState.minX = gameState.homeX;
			gameState.minY = gameState.homeY;

			gameState.maxX = gameState.homeX;
			gameState.maxY = gameState.homeY;

			if (gameState.portal != null) {
				if (gameState.portal.mapX > gameState.maxX) {
					gameState.maxX = gameState.portal.mapX;
				}
				if (gameState.portal.mapY > gameState.maxY) {
					gameState.maxY = gameState.portal.mapY;
				}

				if (gameState.portal.mapX < gameState.minX) {
					gameState.minX = gameState.portal.mapX;
				}
				if (gameState.portal.mapY < gameState.minY) {
					gameState.minY = gameState.portal.mapY;
				}
			}
		} else {
			if (selectChain.length > 0) {
				gameState.maxX = selectChain[0].mapX;
				gameState.maxY = selectChain[0].mapY;

				gameState.minX = selectChain[0].mapX;
				gameState.minY = selectChain[0].mapY;
			}
		}

		for (byte i = 0; i < selectChain.length; i++) {
			if (selectChain[i].mapX > gameState.maxX) {
				gameState.maxX = selectChain[i].mapX;
			}
			if (selectChain[i].mapY > gameState.maxY) {
				gameState.maxY = selectChain[i].mapY;
			}
			if (selectChain[i].mapX < gameState.minX) {
				gameState.minX = selectChain[i].mapX;
			}
			if (selectChain[i].mapY < gameState.minY) {
				gameState.minY = selectChain[i].mapY;
			}
		}

		gameState.maxX += 4;
		gameState.maxY += 4;
		gameState.minX -= 4;
		gameState.minY -= 4;
	}

	/**
	 * Maps a server result code to a dialog and screen change. Bits 6 and 7 are tested before the
	 * switch, so any code with either bit set is handled by the three mask branches; the switch
	 * sees only codes whose low byte is below 64. Example: 0x85 & 0xC0 = 0x80, string 59.
	 */
	public static final synchronized void handleResultCode(int code) {
		GameEngine.closePopup();
		if (code == 8) {
			int answer = MainScreen.askById(262);

			// A reply of 1001 opens a platform request for a new client descriptor, with partnerId
			// in the path and a random query value; command 10 is dispatched in either case.
			if (answer == 1001) {
				try {
					instance.platformRequest("http://wap.game.example/new/"
							+ partnerId + "/" + "client.jad" + "?d="
							+ randomInt(5000));
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			}

			mainScreen.dispatchCommand(10);
			return;
		}

		else if ((code & 0xC0) == 0x80) {
			String str = "";
			if (MainScreen.getState() == 0) {
				str = CwMidlet.strings[59];
				MainScreen.showMessage(str);
				return;
			}
			str = CwMidlet.strings[59];
			MainScreen.showMessage(str);
			return;
		}

		else if ((code & 0xC0) == 0x40) {
			String str = "";
			switch (code) {
			case 71:
			case 81:
				str = CwMidlet.strings[61];
				break;

			default:
				str = CwMidlet.strings[60];
			}

			MainScreen.setState(2);
			MapScreen.setFlag(64);

			MainScreen.showMessage(str);
			return;
		}

		else if ((code & 0xC0) == 0xC0) {
			String str = "";
			if (MainScreen.getState() == 0) {
				str = CwMidlet.strings[62];
				MainScreen.showMessage(str);
				return;
			}
			str = CwMidlet.strings[62];
			MainScreen.showMessage(str);
			return;
		}

		switch (code) {

		case 9:
			MainScreen.showMessageId(184);
			return;

		case 2:
			MapScreen.setFlag(16);
			requestWorker.followUpCommand = 1000;
			MainScreen.setState(2);
			return;

		// Builds a message from string 231, the attacker's name and, when a building was
		// destroyed, string 232 and its label. A reply of 1001 restarts the MIDlet:
		// destroyApp(false), then a full startApp, because paused is false.
		case 3:
			StringBuffer sb;
			(sb = new StringBuffer()).append(getString(231));
			sb.append(" ").append(gameState.attackerName).append('.');
			if (gameState.destroyedBuilding != 0) {
				sb.append(' ').append(getString(232));
				sb.append(ItemListCanvas.typeLabel(gameState.destroyedBuilding)).append('.');
			}
			if (MainScreen.askYesNo(sb.toString()) == 1001) {
				instance.destroyApp(false);
				instance.startApp();
			}
			return;

		case 4:
			tiles.clear(); // as destroyApp: the next login fetches the terrain again, which shows the map
			authScreen.showLoginForm();
			String str = strings[64];
			MainScreen.showMessage(str);
			return;

		case 5:
			authScreen.showRegistrationForm();
			str = strings[65];
			MainScreen.showMessage(str);
			return;

		case 6:
			authScreen.showRegistrationForm();
			str = strings[66];
			MainScreen.showMessage(str);
			return;

		case 7:
			authScreen.showRegistrationForm();
			str = strings[67];
			MainScreen.showMessage(str);
			return;

		case 12:
			authScreen.showLoginForm();
			str = strings[334];
			MainScreen.showMessage(str);
			return;
		case 13:
			// The email form is built before the auth screen shows it.
			inputForm.buildEmailForm();
			str = strings[333];
			authScreen.showEmailForm();
			MainScreen.showMessage(str);
			return;

		case 16:
			MainScreen.showMessage("ups");
			return;

		case 20:
			MainScreen.showMessageId(68);
			return;

		case 14:
			MainScreen.showMessageId(375);
			return;

		case 17:
			MainScreen.showMessageId(423);
			return;

		case 18:
			MainScreen.showMessageId(424);
			return;

		case 15:
			MainScreen.showMessageId(411);
			return;

		case 21:
			MainScreen.showMessageId(448);
			return;
		case 22:
			MainScreen.showMessageId(449);
			return;
		case 23:
			MainScreen.showMessageId(450);
			MainScreen.setState(2);
			battleScreen.removeSavedPanel();
			return;

		// Unknown codes are ignored.
		default:
			return;
		}
	}

	/**
	 * Shows string 58 in a modal alert that returns to the input form, stops the main screen, and
	 * clears the session and game data.
	 */
	public static void showRequestError() {
		Alert al = new Alert("Request error", CwMidlet.strings[58], null, AlertType.ERROR);
		al.setTimeout(Alert.FOREVER);
		display.setCurrent(al, inputForm);
		mainScreen.stop();
		resetGameState();
	}

	public static final void readInitData(DataInputStream dis) {
		// Effects 4 and 3 are queued before the player state is parsed.
		MapScreen.queueEffect(4);
		MapScreen.queueEffect(3);
		readPlayerState(dis);
	}

	/**
	 * Reply: a short count, then that many QuestInfo records, shown directly in the item list. A
	 * negative count ends in NegativeArraySizeException, passed on unchecked like any other
	 * failure.
	 */
	public static final void readTownMissionList(DataInputStream dis) {
		try {

			short size = dis.readShort();
			QuestInfo[] arr = new QuestInfo[size];

			for (int count = 0; count < size; count++) {
				arr[count] = new QuestInfo(dis);
			}

			itemList.showQuestList(arr);
		} catch (Throwable t) {

			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Same layout as readTownMissionList, but the quests are only stored in pendingQuests; both
	 * mission reply kinds share this path.
	 */
	private static void readQuests(DataInputStream dis) {
		try {
			short size = dis.readShort();
			pendingQuests = new QuestInfo[size];
			for (int count = 0; count < size; count++) {
				pendingQuests[count] = new QuestInfo(dis);
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public static final void readMissionList(DataInputStream dis) {
		readQuests(dis);
	}

	public static final void readBattleMissionList(DataInputStream dis) {
		readQuests(dis);

	}

	/**
	 * Decrements the turn countdown by one and refreshes the status bar. When the timer is
	 * enabled, the turn active and the count at zero or below, it clears active so this fires
	 * once, purges pending polls, and queues task 1017 twice: without a request after 1000 ms and
	 * with the turn poll after 20000 ms.
	 */
	public static void tickTimers() {
		CwMidlet.gameState.turnSecondsLeft--;
		MapScreen.refreshStatusBar();

		if (CwMidlet.gameState.timerEnabled && CwMidlet.gameState.active && CwMidlet.gameState.turnSecondsLeft <= 0) {
			CwMidlet.gameState.active = false;
			CwMidlet.pollWorker.purgeTasks();
			Settings request = CwMidlet.pollWorker.queueTurnPoll(CwMidlet.sessionId);
			CwMidlet.pollWorker.enqueueTask(null, 1017, 1000L, true);
			CwMidlet.pollWorker.enqueueTask(request, 1017, 20000L, true);
		}
	}

	/**
	 * Login reply: a short that is read and dropped, session id, player id, the full game state,
	 * then config data. The cursor and view start at home for world kind 1, otherwise on the first
	 * chain hero, or at 0,0 with no heroes.
	 */
	public static final void readPlayerState(DataInputStream dis) {
		try {
			short step = dis.readShort();
			sessionId = dis.readUTF();
			playerId = dis.readUTF();
			if (loginPassword == null) {
				MapScreen.queueEffect(1);
			}
			// Credentials from the auth screen settings override the stored ones when present.
			if (CwMidlet.authScreen.getSetting("control.login") != null) {
				loginName = CwMidlet.authScreen.getSetting("control.login");
			}
			if (CwMidlet.authScreen.getSetting("control.password") != null) {
				loginPassword = CwMidlet.authScreen
						.getSetting("control.password");
			}

			readGameState(dis);

			if (gameState.worldKind == 1) {
				MapScreen.cursorX = gameState.homeX;
				MapScreen.cursorY = gameState.homeY;

				MapScreen.viewX = gameState.homeX;
				MapScreen.viewY = gameState.homeY;
			} else {
				if (selectChain.length != 0) {
					MapScreen.cursorX = selectChain[0].mapX;
					MapScreen.cursorY = selectChain[0].mapY;

					MapScreen.viewX = selectChain[0].mapX;
					MapScreen.viewY = selectChain[0].mapY;
				} else {
					MapScreen.cursorX = 0;
					MapScreen.cursorY = 0;

					MapScreen.viewX = 0;
					MapScreen.viewY = 0;
				}
			}

			readConfigData(dis);
			errorLogger.logMessage("memory :"
					+ (runtime.totalMemory() - runtime.freeMemory()));
			try {
				// Saves with increment 1 after each successful login parse; a save failure is only
				// printed.
				saveState(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (gameState.worldKind == defaultLevel) {
				MapScreen.queueEffect(3);
			}

		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Applied locally without a server value: 5 gold is deducted and the chosen name becomes the
	 * clan.
	 */
	public static final void applyClanCreated() {
		CwMidlet.gameState.gold -= 5;
		CwMidlet.gameState.clanName = CwMidlet.clanScreen.chosenName;
		CwMidlet.gameState.clanLeader = true;
		MainScreen.setState(2);
	}

	public static final void applyClanDisbanded() {
		CwMidlet.gameState.clanName = "";
		CwMidlet.gameState.clanLeader = false;
		MainScreen.setState(2);
	}

	/**
	 * Reply: money int, then gold int.
	 */
	public static final void readExchangeResult(DataInputStream dis) {
		try {
			CwMidlet.gameState.money = dis.readInt();
			CwMidlet.gameState.gold = dis.readInt();

			MapScreen.refreshStatusBar();

			MainScreen.setState(2);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public static final void showInvitationSent() {
		GameEngine.closePopup();

		MainScreen.showMessageId(397);

		MainScreen.setState(2);
	}

	/**
	 * The clan name comes from the selected battle screen entry. Every entry with flag 1 set is
	 * dropped from the list.
	 */
	public static final void applyClanJoined() {
		CwMidlet.gameState.clanName = CwMidlet.battleScreen.selected.text;
		CwMidlet.gameState.clanLeader = false;
		Vector vec = new Vector();
		for (ChatMessage i : BattleScreen.entries) {
			if (!i.hasFlag((byte) 1)) {

				vec.addElement(i);
			}
		}

		BattleScreen.entries = new ChatMessage[vec.size()];
		vec.copyInto(BattleScreen.entries);

		GameEngine.closePopup();

		MainScreen.showMessage(CwMidlet.getString(392)
				+ CwMidlet.gameState.clanName);

		MainScreen.setState(2);
	}

	/**
	 * Drops every list entry whose id matches the selected entry.
	 */
	public static final void applyInviteDeclined() {
		Vector vec = new Vector();
		for (int i = 0; i < BattleScreen.entries.length; i++) {
			if (BattleScreen.entries[i].id != battleScreen.selected.id) {

				vec.addElement(BattleScreen.entries[i]);
			}
		}

		BattleScreen.entries = new ChatMessage[vec.size()];
		vec.copyInto(BattleScreen.entries);

		GameEngine.closePopup();

		MainScreen.showMessageId(393);

		MainScreen.setState(2);
	}

	public static final void readEventList(DataInputStream dis) {
		try {
			short count = dis.readShort();
			battleScreen.readEntries(dis, count);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Reply: a short count of Rank records, then gold int and money int. New ranks enter the rank
	 * table without replacing existing entries, and their ids are appended to gameState.rankIds,
	 * duplicates included: [4,7] plus [9] gives [4,7,9].
	 */
	public static final void readBoughtItems(DataInputStream dis) {
		try {
			short size = dis.readShort();
			int[] rankIds = new int[size];
			Rank[] arr = new Rank[size];

			for (int count = 0; count < size; count++) {
				arr[count] = new Rank(dis);
				rankIds[count] = arr[count].id;

				if (!CwMidlet.gameState.mapData.ranks.containsKey(new Integer(
						arr[count].id))) {
					CwMidlet.gameState.mapData.ranks.put(new Integer(arr[count].id),
							arr[count]);
				}
			}

			// An empty purchase shows message 466 and still reads gold and money below.
			if (size == 0) {
				GameEngine.closePopup();
				MainScreen.showMessageId(466);
				MainScreen.setState(2);
			}

			int[] oldArray = CwMidlet.gameState.rankIds;
			int[] temp = new int[rankIds.length + oldArray.length];
			System.arraycopy(oldArray, 0, temp, 0, oldArray.length);
			System.arraycopy(rankIds, 0, temp, oldArray.length,
					rankIds.length);

			CwMidlet.gameState.gold = dis.readInt();
			CwMidlet.gameState.money = dis.readInt();
			CwMidlet.gameState.rankIds = temp;

			MapScreen.refreshStatusBar();
			MainScreen.setState(46);

			itemList.showRanksByIds(rankIds, false);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Reply: type int, author UTF and text UTF. The local login name is appended to the author,
	 * and the type is passed as a decimal string.
	 */
	public static final void readChatMessage(DataInputStream dis) {
		try {
			int type = dis.readInt();
			String author = dis.readUTF();
			author += CwMidlet.loginName;
			String text = dis.readUTF();
			paymentScreen.showConfirm(new StringBuffer().append("").append(type)
					.toString(), text, author);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * The reply holds one hero record. It replaces the first chain entry with the same id and
	 * every owned entry with that id, so both arrays point at the new object.
	 */
	public static final void readItemUseResult(DataInputStream dis) {
		ExtendedRecord item = new ExtendedRecord();
		item.read(dis);

		for (int n = 0; n < selectChain.length; n++) {
			if (selectChain[n].id == item.id) {
				selectChain[n] = item;
				break;
			}
		}
		for (int n = 0; n < gameState.owned.length; n++) {
			if (gameState.owned[n].id == item.id) {
				gameState.owned[n] = item;
			}
		}

		// A used card removes the first occurrence of its id from rankIds: [3,5,3] with card 3
		// gives [5,3]. The new array is one shorter, so the id must be present.
		if (MapScreen.pendingCard != null) {
			int[] remainingIds = new int[gameState.rankIds.length - 1];
			boolean delete = false;
			int index = 0;

			for (int i : gameState.rankIds) {
				if (MapScreen.pendingCard.id == i && delete == false) {
					delete = true;
				} else {
					remainingIds[index++] = i;
				}
			}

			MapScreen.pendingCard = null;
			gameState.rankIds = remainingIds;
		}

		MainScreen.setState(2);

		PathMap.clearPath();

		// The record may carry a new hp, so the chain is reordered within its tile group.
		sortChain();

		MapScreen.cursorX = item.mapX;
		MapScreen.cursorY = item.mapY;

		MapScreen.viewX = item.mapX;
		MapScreen.viewY = item.mapY;

		MainScreen.setState(2);
		MainScreen.requestRedraw();

		if (GameEngine.baseScreen == CwMidlet.mapScreen) {
			MapScreen.refreshMapArea(true);
			MapScreen.buildStatusBar(item.mapX, item.mapY);
		}
		MapScreen.showCardResult(item);
	}

	/**
	 * Reply: a short count, then that many entries for the battle screen.
	 */
	public static void readEventBatch(DataInputStream dis) {
		try {
			short size = dis.readShort();
			battleScreen.readEntries(dis, size);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Reply: three shorts that are read only to advance the stream, then the page text. topics
	 * holds pairs, text at 2t and topic id at 2t+1. The current pair moves to the end before the
	 * new pair is appended. Example: three pairs with topicIndex 1 become pairs 0, 2, 1, then the
	 * new pair, and topicIndex becomes 3.
	 */
	public static void readHelpPage(DataInputStream dis) {
		try {
			short page = dis.readShort();
			short countMsg = dis.readShort();
			short currentPage = dis.readShort();
			StringBuffer buf = new StringBuffer(dis.readUTF());
			CwmlTextView.lines = new Vector();
			if (CwmlTextView.topics == null) {
				CwmlTextView.topics = new Vector();
			} else {
				int oldTopicId = ((Integer) CwmlTextView.topics
						.elementAt(1 + (CwmlTextView.topicIndex << 1))).intValue();
				StringBuffer buffer = (StringBuffer) CwmlTextView.topics
						.elementAt(CwmlTextView.topicIndex << 1);
				CwmlTextView.topics
						.removeElementAt(1 + (CwmlTextView.topicIndex << 1));
				CwmlTextView.topics
						.removeElementAt(CwmlTextView.topicIndex << 1);
				CwmlTextView.topics.addElement(buffer);
				CwmlTextView.topics.addElement(new Integer(oldTopicId));
			}

			CwmlTextView.topics.addElement(buf);
			CwmlTextView.topics.addElement(new Integer(CwmlTextView.topicId));

			CwmlTextView.topicIndex = CwmlTextView.topics.size() / 2 - 1;
			// From the second stored topic on, a back link is appended unless navigation is in
			// progress.
			if (CwmlTextView.topicIndex > 0 && !CwmlTextView.navigating) {
				CwmlTextView.appendBackLink(buf);
			}

			CwmlTextView.parseText(buf.toString(), GameEngine.width, 7, CwmlTextView.lines,
					true);

			textView.resetView();

		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * The table formats its own report, which is parsed into lines at the screen width like a help
	 * page.
	 */
	public static void readHighScores(DataInputStream dis) {
		HighScoreTable table = new HighScoreTable();
		table.readFrom(dis);
		CwmlTextView.lines = new Vector();

		CwmlTextView.parseText(table.buildReport(), GameEngine.width, 7, CwmlTextView.lines,
				true);

		textView.resetView();

	}

	public static void readBattleHistory(DataInputStream dis) {
		try {
			battleScreen.readMatches(dis);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Unlike readEventBatch, a count of zero or less reads no entries, and the display is
	 * refreshed in both cases.
	 */
	public static void readEventsAndRefresh(DataInputStream dis) {
		try {
			short count = dis.readShort();
			if (count > 0) {
				battleScreen.readEntries(dis, count);
			}

			GameEngine.refreshDisplay();

		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	public static void showPasswordChanged() {
		GameEngine.closePopup();
		GameEngine.showPopup(new MessageDialog(4,
				CwMidlet.getString(223)));
	}

	/**
	 * The code field's text is read and not used; the popup shows string 302.
	 */
	public static void showWelcome() {

		InputForm.codeField.getString();
		GameEngine.showPopup(new MessageDialog(4,
				getString(302)));
	}

	/**
	 * Resets message tracking to -1 and zero unread, and empties the battle screen list.
	 */
	public static void clearMessageList() {
		gameState.lastMessageId = -1;
		gameState.unreadCount = 0;

		BattleScreen.entries = null;
		battleScreen.resetPosition();

		MainScreen.setState(2);
	}

	/**
	 * Reply: a flag byte. Nonzero means a full state snapshot follows, zero means only the seconds
	 * left in the turn.
	 */
	public static final void readTurnState(DataInputStream dis) {
		try {
			boolean hasSnapshot = (dis.readByte() != 0);
			if (hasSnapshot) {
				readStateSnapshot(dis);
			} else {
				gameState.turnSecondsLeft = dis.readInt();
			}

			MapScreen.refreshStatusBar();
			PathMap.clearPath();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * The snapshot goes into pendingState; the map's replayTurn takes over from there, and
	 * applyPendingState later makes it current.
	 */
	public static final synchronized void readStateSnapshot(DataInputStream dis) {
		pendingState = new SaveState(dis);
		MapScreen.replayTurn();
	}

	/**
	 * Bounds are computed before and after the map refresh and scroll reset; each call adds the
	 * 4-tile padding anew.
	 */
	public static final void readMapUpdate(DataInputStream dis) {
		readGameState(dis);

		updateBounds();

		MapScreen.refreshMapArea(true);
		MapScreen.resetScroll();
		updateBounds();
	}

	public static final void readMapRefresh(DataInputStream dis) {
		readGameState(dis);

		updateBounds();

		MapScreen.refreshMapArea(true);
		MapScreen.resetScroll();

		MainScreen.setState(2);

	}

	/**
	 * Flag byte 0 means a full state follows; any other value means an event list.
	 */
	public static final void readStateSwitch(DataInputStream dis) {
		try {
			byte flag = dis.readByte();
			if (flag == 0x0) {
				readFullState(dis);
				return;
			}
			readEventList(dis);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Clears terrain and its cache so blocks are fetched again for the new state. selectChain[0]
	 * needs at least one hero; a failure is only printed, and the status bar and effect 3 still
	 * follow.
	 */
	public static final void readFullState(DataInputStream dis) {
		tiles.clear();
		try {

			resetCaches();
			readGameState(dis);

			MainScreen.setMenuKind(CwMidlet.gameState.worldKind);

			MapScreen.cursorX = selectChain[0].mapX;
			MapScreen.cursorY = selectChain[0].mapY;

			MapScreen.viewX = selectChain[0].mapX;
			MapScreen.viewY = selectChain[0].mapY;

			MainScreen.setState(2);
			MainScreen.requestRedraw();
			MapScreen.refreshMapArea(true);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		MapScreen.buildStatusBar(MapScreen.cursorX, MapScreen.cursorY);
		GameEngine.frameCount = 0;
		MapScreen.queueEffect(3);
	}

	/**
	 * Reply: full game state, then config data. Terrain is cleared, and the cursor and view return
	 * to home.
	 */
	public static final void readRestartState(DataInputStream dis) {
		tiles.clear();

		GameEngine.closePopup();

		resetCaches();
		readGameState(dis);
		readConfigData(dis);
		MainScreen.setMenuKind(CwMidlet.gameState.worldKind);

		MapScreen.cursorX = gameState.homeX;
		MapScreen.cursorY = gameState.homeY;

		MapScreen.viewX = gameState.homeX;
		MapScreen.viewY = gameState.homeY;

		MainScreen.setState(2);
		MainScreen.requestRedraw();
		MapScreen.refreshMapArea(true);

		MapScreen.clearFlag(0);
	}

	/**
	 * Keeps the old player mode and message id before load overwrites them. If the mode changed
	 * from -1 to 0, is 0 with the timer on, or no heroes remain with the timer on, the notice
	 * label or name plus string 344 is shown. A reply of 1001 adds hint 504 and ends the session;
	 * the path state is reset either way.
	 */
	public static final void readGameState(DataInputStream dis) {
		short oldPlayerMode = gameState.playerMode;
		previousMessageId = gameState.lastMessageId;
		gameState.load(dis);
		applyMapChange();

		if ((CwMidlet.gameState.playerMode == 0 && oldPlayerMode == -1)
				|| (CwMidlet.gameState.playerMode == 0 && CwMidlet.gameState.timerEnabled)
				|| (CwMidlet.gameState.owned.length == 0 && CwMidlet.gameState.timerEnabled)) {

			GameEngine.closePopup();
			String s = ((CwMidlet.gameState.notice.enabled) ? CwMidlet.gameState.notice.label
					: CwMidlet.gameState.notice.name)
					+ " " + getString(344);

			if (MainScreen.askYesNo(s) == 1001) {
				hintCounter.add(504, 3);
				requestWorker.queueExitSession(sessionId);
			}
			PathMap.resetState(false);

			return;

		}

	}

	/**
	 * Runs after each new game state: sets the menu kind, drops spot and zone data, rebuilds
	 * selectChain, then updateBounds, which reads it. An empty or resized chain clears the
	 * selection and sets follow-up command 1000. Map flags are reset and set again from the
	 * castle, protection and battle state.
	 */
	private static final void applyMapChange() {
		MainScreen.setMenuKind(CwMidlet.gameState.worldKind);

		int oldChainLength = 0;
		if (CwMidlet.selectChain != null) {
			oldChainLength = CwMidlet.selectChain.length;
		}

		spot = new SpotInfo();
		zoneCache = new Hashtable();
		rebuildChain();
		updateBounds();

		if (oldChainLength == 0 || oldChainLength != CwMidlet.selectChain.length) {
			MapScreen.selectedIndex = -1;
			requestWorker.followUpCommand = 1000;
		}

		if (GameEngine.baseScreen == mapScreen) {
			MapScreen.refreshMapArea(true);
			MapScreen.buildStatusBar(MapScreen.cursorX, MapScreen.cursorY);
		}

		PathMap.clearPath();

		busy = false;
		MapScreen.setFlag(1);
		MapScreen.clearFlag(2);
		MapScreen.clearFlag(4);
		MapScreen.clearFlag(8);
		MapScreen.clearFlag(0x100);

		if (CwMidlet.gameState.castleAttacked) {
			MapScreen.setFlag(0x800);
		}

		if (CwMidlet.gameState.underProtection) {
			MapScreen.setFlag(0x40000);
		}

		if (CwMidlet.gameState.newBattles && CwMidlet.gameState.castleAttacked == false) {
			MapScreen.setFlag(0x1000);
		}
	}

	/**
	 * Makes the snapshot current and carries over the old notice when the snapshot has none. A
	 * change to mode 0 sets flag 65536. With no heroes it stops before the map change; with no
	 * turns left it shows message 343 and ends the session instead.
	 */
	public static final void applyPendingState() {
		if (pendingState.playerMode == 0 && CwMidlet.gameState.playerMode != 0) {
			MapScreen.setFlag(65536);
		}
		if (pendingState.hasNotice == false) {
			pendingState.notice = CwMidlet.gameState.notice;
		}
		if (pendingState != null) {
			gameState = pendingState;
		}

		if (pendingState.owned.length == 0) {
			return;
		}

		if (pendingState.turnsLeft == 0) {
			GameEngine.closePopup();
			MainScreen.askById(343);
			requestWorker.queueExitSession(sessionId);
			return;
		}
		applyMapChange();

	}

	/**
	 * Reply: a short count, then for each block two ints of block coordinates and 64 raw cell
	 * bytes. Keys match those built in requestMissingTiles.
	 */
	public static final void readTileBlocks(DataInputStream dis) {
		try {
			short count = dis.readShort();
			for (int i = 0; i < count; i++) {
				int xCoord = dis.readInt();
				int yCoord = dis.readInt();
				BitUtil newBlock = new BitUtil();
				for (int k = 0; k < 64; k++) {
					newBlock.cells[k] = (byte) dis.read();
				}
				tiles.put(packPoint(xCoord, yCoord), newBlock);

			}
			MapScreen.resetScroll();
			// In state 0 these are the first blocks after login, so the map is drawn and state 2
			// entered.
			if (MainScreen.getState() == 0) {
				MapScreen.refreshMapArea(true);
				MainScreen.setState(2);
				MapScreen.buildStatusBar(MapScreen.cursorX, MapScreen.cursorY);
			}

		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Reply: hero type table, building upgrade list, five spell costs, config version and config
	 * string. Each hero type has byte type, byte flags, short price, attack and defense, byte
	 * moves, short spell power and upkeep, byte level, short health, byte gem price and a UTF
	 * label.
	 */
	public static final void readConfigData(DataInputStream dis) {
		try {
			byte buildingCount = dis.readByte();
			heroTypes = new MonsterStats[buildingCount];
			for (int i = 0; i < buildingCount; i++) {
				MonsterStats item = new MonsterStats();

				item.typeId = dis.readByte();
				item.flags = dis.readByte();
				item.price = dis.readShort();
				item.baseAttack = dis.readShort();
				item.baseDefense = dis.readShort();
				item.maxMoves = dis.readByte();
				item.baseSpellPower = dis.readShort();
				item.upkeep = dis.readShort();
				item.requiredLevel = dis.readByte();
				item.baseHealth = dis.readShort();
				item.gemPrice = dis.readByte();
				item.label = dis.readUTF();
				heroTypes[i] = item;
			}

			byte unitCount = dis.readByte();
			// The upgrade count includes the skipped first entry, so the array holds one fewer.
			unitCount = (byte) (unitCount - 1);
			buildingUpgrades = new ItemType[unitCount];

			// the first entry is read and skipped
			ItemType unit = new ItemType();
			unit.read(dis);

			for (int i = 0; i < unitCount; i++) {
				unit = new ItemType();
				unit.read(dis);
				buildingUpgrades[i] = unit;
			}

			spellCost = dis.readShort();
			massSpellCost = dis.readShort();
			healCost = dis.readShort();
			massHealCost = dis.readShort();
			summonCost = dis.readShort();

			int cfgVer = dis.readInt();
			String cfg = dis.readUTF();

			// Comma-separated pieces; empty ones are skipped, and each is split at ':' so the
			// first part keys the second in PaymentScreen.labels. Example: "a:1,b:2" maps a to 1
			// and b to 2.
			String[] pairs = CwmlTextLayout.splitByChar(cfg, ',');
			for (String pair : pairs) {
				if (pair == null || pair.length() <= 0) {
					continue;
				}
				String[] kv = CwmlTextLayout.splitByChar(pair, ':');
				if (kv.length > 0) {
					PaymentScreen.labels.put(kv[0], kv[1]);
				}
			}

			// A newer config invalidates downloaded images: the image store is deleted, a missing
			// store is ignored, and cache slots from 66 up are cleared so those images load again.
			if (cfgVer > recordVersion) {
				recordVersion = cfgVer;

				synchronized (IMAGE_STORE_NAME) {
					try {

						RecordStore.deleteRecordStore(IMAGE_STORE_NAME);

					} catch (RecordStoreException rse) {
						;

					}
				}

				int idx = imageGroupSizes[imageGroupSizes.length - 1] + 1;
				for (; idx < imageCache.length; idx++) {
					imageCache[idx] = null;
				}
			}

			MainScreen.requestRedraw();

		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Reply: the hero's remaining moves byte, then a DataTables block of what is now visible. tile
	 * is the packed destination. The selected hero is copied into actorCopy before its position
	 * changes, so the move animation still starts from the old state.
	 */
	public static final void readMoveResult(DataInputStream dis, long tile) {
		try {
			int startX = selectChain[MapScreen.selectedIndex].mapX;
			int startY = selectChain[MapScreen.selectedIndex].mapY;

			selectChain[MapScreen.selectedIndex].copyTo(MapScreen.actorCopy);

			DataTables newData = new DataTables();

			byte moves = dis.readByte();

			newData.load(dis);

			DataTables target = CwMidlet.gameState.mapData;

			// Keys and elements of each Hashtable are walked in step and paired by position.
			Enumeration shopKeys = newData.mines.keys();
			Enumeration shopValues = newData.mines.elements();
			while (shopValues.hasMoreElements()) {
				target.mines.put(shopKeys.nextElement(),
						shopValues.nextElement());
			}

			Enumeration mapKeys = newData.portals.keys();
			Enumeration mapValues = newData.portals.elements();
			while (mapValues.hasMoreElements()) {
				target.portals.put(mapKeys.nextElement(),
						mapValues.nextElement());
			}

			Enumeration rankKeys = newData.ranks.keys();
			Enumeration rankValues = newData.ranks.elements();

			while (rankValues.hasMoreElements()) {
				target.ranks.put(rankKeys.nextElement(),
						rankValues.nextElement());
			}

			selectChain[MapScreen.selectedIndex].mapX = unpackX(tile);
			selectChain[MapScreen.selectedIndex].mapY = unpackY(tile);
			selectChain[MapScreen.selectedIndex].moves = moves;

			int oldY = startY;
			int oldX = startX;
			int newX = MapScreen.actionX;
			int newY = MapScreen.actionY;

			int dX = newX - oldX;
			int dY = newY - oldY;

			// Window covering the old and new positions with a margin of 4. Example: old (5,5),
			// new (6,5): cX = 1, cY = 1, sizeX = 10, sizeY = 8.
			int cX = newX > oldX ? oldX - 4 : newX - 4;
			int cY = newY > oldY ? oldY - 4 : newY - 4;

			int sizeX = dX == 0 ? 8 : 10;
			int sizeY = dY == 0 ? 8 : 10;

			// drop objects that left the visible radius of every unit
			for (int i = 0; i < sizeX; i++) {
				for (int k = 0; k < sizeY; k++) {
					int x = cX + i;
					int y = cY + k;

					int oldDist = (x - oldX) * (x - oldX) + (y - oldY)
							* (y - oldY);

					// distance to new cursor

					int newDist = (x - newX) * (x - newX) + (y - newY)
							* (y - newY);

					// A tile is dropped when it was within squared distance 16 of the old
					// position, is now beyond it, holds any map object, and no chain hero, the
					// moved one at its new spot included, is within 16. Example: old (5,5), new
					// (6,5), tile (1,5) goes from 16 to 25.
					if (newDist > oldDist) {
						if (newDist > 16 && oldDist <= 16) {
							if (CwMidlet.gameState.mapData.stacks
									.containsKey(packPoint(x, y))
									|| CwMidlet.gameState.mapData.towns
											.containsKey(packPoint(x, y))
									|| CwMidlet.gameState.mapData.mines
											.containsKey(packPoint(x, y))
									|| CwMidlet.gameState.mapData.portals
											.containsKey(packPoint(x, y))) {
								boolean free = true;

								for (int j = 0; j < CwMidlet.selectChain.length; j++) {
									int unitDist = (x - CwMidlet.selectChain[j].mapX)
											* (x - CwMidlet.selectChain[j].mapX)
											+ (y - CwMidlet.selectChain[j].mapY)
											* (y - CwMidlet.selectChain[j].mapY);

									if (unitDist <= 16) {
										free = false;
										break;
									}
								}

								if (free) {

									CwMidlet.gameState.mapData.stacks
											.remove(packPoint(x, y));
									CwMidlet.gameState.mapData.towns
											.remove(packPoint(x, y));
									CwMidlet.gameState.mapData.mines
											.remove(packPoint(x, y));
									CwMidlet.gameState.mapData.portals
											.remove(packPoint(x, y));
								}

							}
						}

					}
				}
			}

			Enumeration nameKeys = newData.names.keys();
			for (int loop = 0; loop < newData.names.size(); loop++) {
				Integer key = (Integer) nameKeys.nextElement();

				CwMidlet.gameState.mapData.names.put(key, newData.names.get(key));
			}

			try {
				Enumeration blockKeys = newData.towns.keys();
				for (int i = 0; i < newData.towns.size(); i++) {
					Long key = (Long) blockKeys.nextElement();

					CwMidlet.gameState.mapData.towns.put(key,
							newData.towns.get(key));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				errorLogger.logError(
						"Update visibleEnemy"
								+ ex.getClass().getName()
								+ ex.getMessage(), ex);

			}

			Enumeration actionKeys = newData.stacks.keys();
			for (int i = 0; i < newData.stacks.size(); i++) {
				Long key = (Long) actionKeys.nextElement();
				CwMidlet.gameState.mapData.stacks
						.put(key, newData.stacks.get(key));

			}

			// The moved hero may have joined or left a tile group, so bounds and group order are
			// recomputed before the animation record is built.
			updateBounds();

			sortChainByGroup();

			MapScreen.resetScroll();
			MapScreen.actorCopy.owned = true;

			// Describes the move for PathMap: source copy and id, start and end tiles, and the
			// current path; the unused target and text fields are null.
			SessionState record = new SessionState();

			record.slot = MapScreen.selectedIndex;
			record.sourceId = new Integer(
					selectChain[MapScreen.selectedIndex].id);
			record.targetId = null;

			record.focus = null;
			record.destination = null;

			record.source = MapScreen.actorCopy;
			record.sourcePos = packPoint(startX, startY);
			record.target = null;
			record.targetPos = new Long(tile);
			record.icons = null;
			record.frameCount = 0;

			record.mode = 1;
			record.sourceText = null;
			record.targetText = null;

			record.path = PathMap.getPathAsVector();

			PathMap.queueFromRecord(record);

			PathMap.startTransition(true, false, false);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}

	}

	/**
	 * Reply: the members of the stack at spot. An empty list removes the stack. Otherwise the
	 * stack shows the first member if it has more hp, or equal hp and a lower id, the same leader
	 * rule as rebuildChain.
	 */
	public static final void readStackMembers(DataInputStream dis) {
		spot.read(dis);

		if (spot.members.length == 0) {
			CwMidlet.gameState.mapData.stacks
					.remove(packPoint(CwMidlet.spot.x, CwMidlet.spot.y));
			MapScreen.refreshMapArea(true);
		}
		ItemSlot group;

		if ((group = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(packPoint(
				CwMidlet.spot.x, CwMidlet.spot.y))) != null) {
			if ((CwMidlet.spot.members[0].hp > group.unit.hp)
					|| ((CwMidlet.spot.members[0].hp == group.unit.hp) && (CwMidlet.spot.members[0].id < group.unit.id))) {
				group.unit = CwMidlet.spot.members[0];
				MapScreen.refreshMapArea(true);
			}

		}
	}

	/**
	 * Reply: a short length and encoded image bytes. The image is added to the record store as int
	 * id, int length and bytes, and then cached at pendingImageIndex. If the store cannot open,
	 * only the memory copy is kept.
	 */
	public static final void readImage(DataInputStream dis) {
		try {
			short len = dis.readShort();
			byte[] imageBuf = new byte[len];

			errorLogger.logMessage("Trying to recover image from stream, size = "
					+ len);
			dis.readFully(imageBuf);
			Image loadedImage = Image.createImage(imageBuf, 0, len);
			errorLogger.logMessage("Image recovered");

			int imgIdx = pendingImageIndex;

			storeImage: {
				synchronized (IMAGE_STORE_NAME) {
					RecordStore imageStorage;
					try {
						imageStorage = RecordStore.openRecordStore(
								IMAGE_STORE_NAME, true);
					} catch (RecordStoreException rsne) {
						errorLogger.logError(
								"" + rsne.getClass().getName()
										+ rsne.getMessage(), rsne);
						break storeImage;
					}

					// check space available for images
					int spaceAvailable = imageStorage.getSizeAvailable();
					// When the image is at least as large as the free space, the whole store is
					// deleted and recreated, dropping all stored downloads.
					if (imageBuf.length >= spaceAvailable) {
						try {
							imageStorage.closeRecordStore();
							RecordStore.deleteRecordStore(IMAGE_STORE_NAME);

							imageStorage = RecordStore.openRecordStore(
									IMAGE_STORE_NAME, true);
						} catch (RecordStoreException rsne) {
							errorLogger.logError(
									""
											+ rsne.getClass()
													.getName()
											+ rsne.getMessage(), rsne);
							break storeImage;
						}
					}

					ByteArrayOutputStream data = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(
							data);

					out.writeInt(imgIdx);
					out.writeInt(imageBuf.length);

					out.write(imageBuf);
					out.flush();

					try {
						errorLogger.logMessage("Begin storing image");
						imageStorage.addRecord(data.toByteArray(), 0,
								data.size());
					} catch (Exception ex) {
						errorLogger.logError(""
								+ ex.getClass().getName()
								+ ex.getMessage(), ex);
					}
					out.close();
					data.close();

					imageStorage.closeRecordStore();
				}
			}

			imageCache[imgIdx] = loadedImage;
			errorLogger.logMessage("Image stored");

		} catch (Throwable t) {
			errorLogger.logError("Error during saving images into RMS "
					+ t.getClass().getName()
					+ t.getMessage(), t);
			t.printStackTrace();
		} finally {
			// Reset on every path, so the next download can be requested even after a failure.
			pendingImageIndex = -1;
		}
	}

	/**
	 * Reply: action result, target stack members, and a fallen hero record only when the attacker
	 * is insured. The stack is removed when its last defender died or no members remain; otherwise
	 * its leader and count follow spot.
	 */
	public static final void readAttackResult(DataInputStream dis) {
		ExtendedRecord unit = selectChain[MapScreen.selectedIndex];

		actionResult.read(dis);

		spot.x = MapScreen.actionX;
		spot.y = MapScreen.actionY;

		spot.read(dis);

		MapScreen.actorX = unit.mapX;
		MapScreen.actorY = unit.mapY;

		unit = selectChain[MapScreen.selectedIndex];

		if (unit.insured) {
			actionResult.fallenHero = new DataRecord();
			actionResult.fallenHero.read(dis);
		}

		ItemSlot group = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(packPoint(
				MapScreen.actionX, MapScreen.actionY));

		if ((actionResult.defenderSurvived() == false && group.count == 1) || (spot.members.length == 0)) {
			CwMidlet.gameState.mapData.stacks.remove(packPoint(
					MapScreen.actionX, MapScreen.actionY));
		} else {
			group.unit = spot.members[0];
			group.count = (byte) spot.members.length;
		}

		if (actionResult.defenderSurvived() == false) {
			MapScreen.queueEffect(5);
		}

		// A dead attacker leaves owned and selectChain, and its record joins fallenHeroes if
		// insured. A survivor takes level, hp, experience and moves, and defenseChanged marks a
		// level change.
		if (actionResult.attackerSurvived() == false) {
			removeChainEntry(unit, actionResult.fallenHero);
			MapScreen.selectedIndex = -1;
		} else {
			if (unit.level != actionResult.level) {
				MapScreen.defenseChanged = true;
			}

			unit.level = actionResult.level;
			unit.hp = actionResult.hp;
			unit.experience = actionResult.experience;
			unit.moves = actionResult.moves;
		}

		CwMidlet.gameState.playerMode = actionResult.mode;
		if (CwMidlet.gameState.playerMode == -1) {
			MapScreen.setFlag(16384);
			MapScreen.setFlag(32768);
		}
		if (CwMidlet.gameState.playerMode == 0 && MainScreen.getMenuKind() != 1) {
			MapScreen.setFlag(65536);
		}

		// A new rank goes into the rank table and is appended to rankIds: [2,5] becomes [2,5,id].
		if (actionResult.hasNewRank()) {
			CwMidlet.gameState.mapData.ranks.put(
					new Integer(actionResult.newRank.id), actionResult.newRank);

			int[] oldArray = CwMidlet.gameState.rankIds;
			int[] temp = new int[oldArray.length + 1];
			System.arraycopy(oldArray, 0, temp, 0, oldArray.length);

			temp[oldArray.length] = actionResult.newRank.id;

			CwMidlet.gameState.rankIds = temp;
			MapScreen.setFlag(524288);
		}

		// The new hp can change the attacker's place in its tile group.
		sortChain();

		MapScreen.showAttackResult(actionResult.defenderHpChange, actionResult.attackerHpChange);
	}

	/**
	 * Reply: action result, target members, then a state block carrying the action points. The
	 * caster's stats are copied into actorCopy for the result display, and b is passed on to it.
	 */
	public static final synchronized void readSpellResult(
			DataInputStream dis, boolean b) {
		actionResult.read(dis);

		spot.x = MapScreen.actionX;
		spot.y = MapScreen.actionY;

		spot.read(dis);

		actionResult.readState(dis);

		CwMidlet.gameState.actionPoints = actionResult.actionPoints;

		ExtendedRecord item = selectChain[MapScreen.selectedIndex];
		if (item.level != actionResult.level) {
			MapScreen.defenseChanged = true;
		}

		item.level = actionResult.level;
		item.hp = actionResult.hp;
		item.experience = actionResult.experience;
		item.moves = actionResult.moves;
		item.copyTo(MapScreen.actorCopy);

		ItemSlot group = (ItemSlot) CwMidlet.gameState.mapData.stacks.get(packPoint(
				MapScreen.actionX, MapScreen.actionY));

		if ((actionResult.defenderSurvived() == false && group.count == 1) || (spot.members.length == 0)) {
			CwMidlet.gameState.mapData.stacks.remove(packPoint(
					MapScreen.actionX, MapScreen.actionY));
		} else {
			group.unit = spot.members[0];
			group.count = (byte) spot.members.length;
		}

		CwMidlet.gameState.playerMode = actionResult.mode;
		if (CwMidlet.gameState.playerMode == -1) {
			MapScreen.setFlag(16384);
			MapScreen.setFlag(32768);
		}
		if (CwMidlet.gameState.playerMode == 0 && MainScreen.getMenuKind() != 1) {
			MapScreen.setFlag(65536);
		}
		if (actionResult.hasNewRank()) {
			CwMidlet.gameState.mapData.ranks.put(
					new Integer(actionResult.newRank.id), actionResult.newRank);
			MapScreen.setFlag(524288);
		}
		if (actionResult.hasNewRank()) {
			CwMidlet.gameState.mapData.ranks.put(
					new Integer(actionResult.newRank.id), actionResult.newRank);

			int[] oldArray = CwMidlet.gameState.rankIds;
			int[] temp = new int[oldArray.length + 1];
			System.arraycopy(oldArray, 0, temp, 0, oldArray.length);

			temp[oldArray.length] = actionResult.newRank.id;

			CwMidlet.gameState.rankIds = temp;
			MapScreen.setFlag(524288);
		}
		MapScreen.showSpellResult(b, actionResult.defenderHpChange);
	}

	/**
	 * No reply data: the listed hero moves to the selected hero's tile, the selected hero spends
	 * one move, and summonCost comes off the action points. The chain is rebuilt because positions
	 * changed.
	 */
	public static final synchronized void applyHeroSummoned() {
		MapObject unit;
		(unit = (ExtendedRecord) ItemListCanvas.currentItem()).copyTo(MapScreen.targetCopy);
		MapScreen.getSelected().copyTo(MapScreen.actorCopy);

		if (unit != null) {
			for (int i = 0; i < CwMidlet.gameState.owned.length; i++) {
				if (CwMidlet.gameState.owned[i].id == unit.id) {
					CwMidlet.gameState.owned[i].mapX = MapScreen.getSelected().mapX;
					CwMidlet.gameState.owned[i].mapY = MapScreen.getSelected().mapY;
				}
			}
		}

		MapScreen.getSelected().moves--;

		CwMidlet.gameState.actionPoints -= CwMidlet.summonCost;

		rebuildChain();
		MapScreen.showSummonResult();
	}

	/**
	 * Moves the listed hero to the portal tile and charges uses * 2 + 1 gold, as getTeleportCost
	 * does: uses 2 costs 5 gold and then uses becomes 3.
	 */
	public static final synchronized void applyHeroTeleported() {
		MapObject unit;
		(unit = (ExtendedRecord) ItemListCanvas.currentItem()).copyTo(MapScreen.targetCopy);

		if (unit != null) {
			for (int i = 0; i < gameState.owned.length; i++) {
				if (gameState.owned[i].id == unit.id) {
					gameState.owned[i].mapX = gameState.portal.mapX;
					gameState.owned[i].mapY = gameState.portal.mapY;
				}
			}
		}

		gameState.gold -= (gameState.portal.uses << 1) + 1;
		gameState.portal.uses++;

		rebuildChain();
		MapScreen.refreshMapArea(true);
		MainScreen.setState(2);
		MapScreen.moveCursorTo(gameState.portal.mapX, gameState.portal.mapY, false);
	}

	/**
	 * Reply: action result, target members, then a state block with the action points. With no
	 * enemy stack on the target, the members are own heroes, so their hp is copied by id and the
	 * chain rebuilt; otherwise the stack's shown unit takes the first member.
	 */
	public static final synchronized void readHealResult(DataInputStream dis) {
		actionResult.read(dis);

		spot.x = MapScreen.actionX;
		spot.y = MapScreen.actionY;

		spot.read(dis);

		actionResult.readState(dis);
		gameState.actionPoints = actionResult.actionPoints;

		ExtendedRecord selectedUnit = selectChain[MapScreen.selectedIndex];
		if (selectedUnit.level != actionResult.level) {
			MapScreen.defenseChanged = true;
		}

		selectedUnit.level = actionResult.level;
		selectedUnit.hp = actionResult.hp;
		selectedUnit.experience = actionResult.experience;
		selectedUnit.moves = actionResult.moves;

		ItemSlot group = (ItemSlot) gameState.mapData.stacks.get(packPoint(
				MapScreen.actionX, MapScreen.actionY));

		if (group == null) {
			for (int i = 0; i < selectChain.length; i++) {
				for (int j = 0; j < spot.members.length; j++) {
					if (selectChain[i].id == spot.members[j].id) {
						selectChain[i].hp = spot.members[j].hp;
					}
				}
			}

			rebuildChain();
		} else {
			spot.members[0].copyTo(group.unit);
		}

		MapScreen.showHealResult(actionResult.defenderHpChange);
	}

	/**
	 * Reply: the new hero, then money int and remaining minutes short. The hero is appended to
	 * owned, found in the rebuilt chain by reference and selected, and the cursor moves to it if
	 * needed. The hero is returned for readReviveResult.
	 */
	public static final synchronized ExtendedRecord readNewHero(DataInputStream dis) {
		try {
			ExtendedRecord unit = new ExtendedRecord();
			unit.read(dis);

			ExtendedRecord[] tempArr = new ExtendedRecord[gameState.owned.length + 1];

			System.arraycopy(gameState.owned, 0, tempArr, 0, gameState.owned.length);
			tempArr[gameState.owned.length] = unit;
			gameState.owned = tempArr;

			rebuildChain();

			for (int i = 0; i < selectChain.length; i++) {
				if (selectChain[i] == unit) {
					MapScreen.selectedIndex = i;
					break;
				}
			}

			if (selectChain[MapScreen.selectedIndex].mapX != MapScreen.cursorX
					|| selectChain[MapScreen.selectedIndex].mapY != MapScreen.cursorY) {
				MapScreen.moveCursorTo(
						selectChain[MapScreen.selectedIndex].mapX,
						selectChain[MapScreen.selectedIndex].mapY, false);
			}

			gameState.money = dis.readInt();

			gameState.setRemainingMinutes(dis.readShort());

			busy = false;

			MapScreen.refreshMapArea(true);
			MapScreen.buildStatusBar(MapScreen.cursorX, MapScreen.cursorY);

			MapScreen.queueEffect(2);
			return unit;
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Reply content depends on requestWorker.requestType: 13 reads building byte, hours byte and
	 * money int; 14 reads nothing and clears the upgrade; any other type reads nothing.
	 */
	public static final synchronized void readUpgradeResult(DataInputStream dis) {
		try {
			if (CwMidlet.requestWorker.requestType == 13) {
				gameState.upgradeBuilding = dis.readByte();
				gameState.upgradeHours = dis.readByte();
				gameState.money = dis.readInt();
			} else if (CwMidlet.requestWorker.requestType == 14) {
				gameState.upgradeBuilding = 0;
				gameState.upgradeHours = 0;

			}
			busy = false;

			CwMidlet.itemList.buildDetails();

			MapScreen.refreshStatusBar();

			GameEngine.refreshDisplay();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}

	}

	/**
	 * Removes the selected hero. A reward record is read only when the hero is insured, and
	 * removeChainEntry adds it to fallenHeroes. The item list is updated for states 14 and 19.
	 */
	public static synchronized void readDismissResult(DataInputStream dis) {
		ExtendedRecord item = MainScreen.getSelectedUnit();
		DataRecord reward = new DataRecord();
		if (item.insured) {
			reward.read(dis);
		}

		MapScreen.selectedIndex = -1;

		removeChainEntry(item, reward);

		MapScreen.refreshMapArea(true);
		MapScreen.buildStatusBar(MapScreen.cursorX, MapScreen.cursorY);
		busy = false;
		if (MainScreen.getState() == 14) {
			CwMidlet.itemList.removeItem(item);
			return;
		}
		if (MainScreen.getState() == 19) {
			CwMidlet.itemList.showInsured();
		}
	}

	/**
	 * Reply: money int, then gold int; the selected hero is marked insured.
	 */
	public static synchronized void readInsureResult(DataInputStream dis) {
		try {
			gameState.money = dis.readInt();
			gameState.gold = dis.readInt();

			MainScreen.getSelectedUnit().insured = true;

			MapScreen.refreshMapArea(true);

			if (MainScreen.getState() == 14) {
				CwMidlet.itemList.buildDetails();
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * With no selected hero, the current list item is a fallen hero record and is removed by
	 * reference; the new array is one shorter. Otherwise the selected hero's insured flag is
	 * cleared.
	 */
	public static synchronized void applyInsuranceCancelled() {
		MapObject mapItem = null;

		if ((mapItem = MainScreen.getSelectedUnit()) == null) {
			DataRecord findItem = (DataRecord) ItemListCanvas.currentItem();

			DataRecord[] tempArr = new DataRecord[gameState.fallenHeroes.length - 1];
			int index = 0;
			for (int k = 0; k < gameState.fallenHeroes.length; k++) {
				if (gameState.fallenHeroes[k] != findItem) {
					tempArr[index++] = gameState.fallenHeroes[k];
				}
			}
			gameState.fallenHeroes = tempArr;
		} else {
			mapItem.insured = false;
		}

		if (MainScreen.getState() == 14) {
			CwMidlet.itemList.buildDetails();
		} else if (MainScreen.getState() == 19) {
			CwMidlet.itemList.removeCurrent();
		}

		MapScreen.refreshMapArea(true);
	}

	/**
	 * The revived hero is read like a new hire, its fallen record is removed by reference, and the
	 * list moves it to the front.
	 */
	public static synchronized void readReviveResult(DataInputStream dis) {
		ExtendedRecord chainUnit = readNewHero(dis);

		DataRecord findItem = (DataRecord) ItemListCanvas.currentItem();

		DataRecord[] tempArr = new DataRecord[gameState.fallenHeroes.length - 1];
		int index = 0;
		for (int k = 0; k < gameState.fallenHeroes.length; k++) {
			if (gameState.fallenHeroes[k] != findItem) {
				tempArr[index++] = gameState.fallenHeroes[k];
			}
		}
		gameState.fallenHeroes = tempArr;

		itemList.moveItemToFront(chainUnit);

	}

	/**
	 * When b is true, a state block with the action points comes before the action result. After
	 * the target members and the optional fallen hero, a short gives the town's garrison. Below 1
	 * with members left, a stack led by the first member is placed on the town tile.
	 */
	public static final synchronized void readTownAttackResult(
			DataInputStream dis, boolean b) {
		try {
			if (b) {
				actionResult.readState(dis);
				CwMidlet.gameState.actionPoints = actionResult.actionPoints;
			}
			actionResult.read(dis);

			spot.x = MapScreen.actionX;
			spot.y = MapScreen.actionY;

			spot.read(dis);

			ExtendedRecord unit = selectChain[MapScreen.selectedIndex];

			MapScreen.actorX = unit.mapX;
			MapScreen.actorY = unit.mapY;

			if (unit.insured) {
				actionResult.fallenHero = new DataRecord();
				actionResult.fallenHero.read(dis);
			}

			DataBlock block = (DataBlock) CwMidlet.gameState.mapData.towns.get(packPoint(MapScreen.actionX, MapScreen.actionY));

			block.garrison = dis.readShort();

			if (block.garrison < 1 && spot.members.length > 0) {
				ItemSlot group = new ItemSlot();
				group.count = (byte) spot.members.length;
				spot.members[0].copyTo(group.unit);
				group.ownerId = spot.type;
				gameState.mapData.stacks.put(packPoint(MapScreen.actionX, MapScreen.actionY),
						group);
			}

			if (actionResult.attackerSurvived() == false) {
				removeChainEntry(unit, actionResult.fallenHero);
				MapScreen.selectedIndex = -1;
			} else {
				if (unit.level != actionResult.level) {
					MapScreen.defenseChanged = true;
				}
				unit.level = actionResult.level;
				unit.hp = actionResult.hp;
				unit.experience = actionResult.experience;
				unit.moves = actionResult.moves;
			}

			sortChain();
			MapScreen.showTownAttackResult(b, actionResult.defenderHpChange, actionResult.attackerHpChange);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Same layout as readTownAttackResult, but the trailing short updates the portal's code, and
	 * the portal is removed when its defender died.
	 */
	public static final synchronized void readPortalAttackResult(
			DataInputStream dis, boolean b) {
		try {
			if (b) {
				actionResult.readState(dis);
				CwMidlet.gameState.actionPoints = actionResult.actionPoints;
			}
			actionResult.read(dis);

			spot.x = MapScreen.actionX;
			spot.y = MapScreen.actionY;
			spot.read(dis);

			ExtendedRecord unit = selectChain[MapScreen.selectedIndex];

			MapScreen.actorX = unit.mapX;
			MapScreen.actorY = unit.mapY;

			if (unit.insured) {
				actionResult.fallenHero = new DataRecord();
				actionResult.fallenHero.read(dis);
			}

			ItemInfo enemy = (ItemInfo) CwMidlet.gameState.mapData.portals.get(packPoint(
					MapScreen.actionX, MapScreen.actionY));

			enemy.code = dis.readShort();

			if (actionResult.defenderSurvived() == false) {
				CwMidlet.gameState.mapData.portals.remove(packPoint(
						MapScreen.actionX, MapScreen.actionY));
			}

			if (actionResult.attackerSurvived() == false) {
				removeChainEntry(unit, actionResult.fallenHero);
				MapScreen.selectedIndex = -1;
			} else {
				if (unit.level != actionResult.level) {
					MapScreen.defenseChanged = true;
				}
				unit.level = actionResult.level;
				unit.hp = actionResult.hp;
				unit.experience = actionResult.experience;
				unit.moves = actionResult.moves;
			}

			sortChain();
			MapScreen.showPortalAttackResult(b, actionResult.defenderHpChange, actionResult.attackerHpChange);
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * One byte is skipped before the full game state.
	 */
	public static final synchronized void readTownCaptureResult(DataInputStream dis) {
		try {
			dis.skipBytes(1);
			readGameState(dis);
		} catch (Throwable t) {

			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Converts the tile rectangle to block indices and queues a request for every block not in
	 * tiles. With no blocks loaded, the rectangle grows by 8 on each side first. Returns true when
	 * a request was queued.
	 */
	public static final synchronized boolean requestMissingTiles(int x1, int y1, int x2,
			int y2) {
		boolean missing = false;
		if ((missing = (CwMidlet.tiles.size() == 0))) {
			x1 -= 8;
			y1 -= 8;

			x2 += 8;
			y2 += 8;
		}

		int idx = 0;

		for (int y = BitUtil.blockIndex(y1); y <= BitUtil.blockIndex(y2); y++) {
			for (int x = BitUtil.blockIndex(x1); x <= BitUtil.blockIndex(x2); x++) {
				long packed = packPointLong(x, y);
				if (CwMidlet.tiles.get(new Long(packed)) == null) {
					missing = true;
					pendingKeys[idx++] = packed;
				}
			}
		}

		if (missing) {
			GameEngine.closePopup();
			requestWorker.queueTileBlocks(pendingKeys, idx, CwMidlet.gameState.worldKind);
		}

		return missing;
	}

	/**
	 * Within radius 4 means squared distance at most 16: an offset of (3,2) gives 13 and is near,
	 * (3,3) gives 18 and is not. Home and portal count only in menu kind 1.
	 */
	public static final synchronized boolean isNearOwnUnit(int x, int y) {
		if (MainScreen.getMenuKind() == 1) {
			if ((gameState.homeX - x) * (gameState.homeX - x) + (gameState.homeY - y)
					* (gameState.homeY - y) <= 16) {
				return true;
			}
			if (gameState.portal != null) {
				if ((gameState.portal.mapX - x) * (gameState.portal.mapX - x)
						+ (gameState.portal.mapY - y) * (gameState.portal.mapY - y) <= 16) {
					return true;
				}
			}
		}

		boolean nearUnit = false;
		int size = CwMidlet.selectChain.length;

		for (int i = 0; i < size; i++) {
			if ((selectChain[i].mapX - x) * (selectChain[i].mapX - x)
					+ (selectChain[i].mapY - y)
					* (selectChain[i].mapY - y) <= 16) {
				nearUnit = true;
				break;
			}
		}

		return nearUnit;
	}

	/**
	 * Returns the signed cell byte at a tile, or 0x01ff when its block is not loaded; 511 is
	 * outside the byte range, so it never equals a cell.
	 */
	public static final synchronized int getTileValue(int tx, int ty) {
		long tileKey = CwMidlet.packPointLong(BitUtil.blockIndex(tx),
				BitUtil.blockIndex(ty));

		BitUtil block = null;

		// small most-recently-used cache in front of the tile table
		for (int idx = 0; idx < 4; idx++) {
			int slot = (recentIndex + idx) % 4;
			if (recentKeys[slot] == tileKey && recentTiles[slot] != null) {
				block = recentTiles[slot];
				break;
			}
		}

		// On a miss, recentIndex steps back by one modulo 4 and the block replaces that slot, the
		// oldest of the four.
		if (block == null) {
			block = (BitUtil) tiles.get(new Long(tileKey));
			if (block == null) {
				return 0x01ff;
			}

			recentIndex--;
			if (recentIndex < 0) {
				recentIndex = 3;
			}
			recentKeys[recentIndex] = tileKey;
			recentTiles[recentIndex] = block;
		}

		// The x offset is multiplied by 8 and the y offset added, so within a block the cells of
		// one x are stored together.
		int cellIdx = (BitUtil.cellOffset(ty) + (BitUtil.cellOffset(tx) << 3));
		return block.cells[cellIdx];
	}

	/**
	 * Reads the partner byte, then the strings (a short count and UTF entries), then every group's
	 * offset table: a short n and n + 1 ints. Each group file is then read again from its start up
	 * to the group's end offset, and each image is decoded between consecutive offsets, so offsets
	 * are byte positions in the whole file.
	 */
	private static synchronized void loadImageResources() throws IOException {
		byte partner = 0;

		try {
			DataInputStream partnerStream = new DataInputStream(Class.forName(
					"CwMidlet").getResourceAsStream("/partner.id"));
			partner = partnerStream.readByte();
			partnerStream.close();
		} catch (ClassNotFoundException e) {

			throw new NoClassDefFoundError(e.getMessage());
		}

		partnerId = partner;

		DataInputStream strStream = null;
		try {
			strStream = new DataInputStream(Class.forName(
					"CwMidlet").getResourceAsStream("/str.dat"));
		} catch (ClassNotFoundException e) {

			throw new NoClassDefFoundError(e.getMessage());
		}

		short strCount = strStream.readShort();
		strings = new String[strCount];
		for (int i = 0; i < strCount; i++) {
			strings[i] = strStream.readUTF();
		}
		strStream.close();

		String resFile_EN = "/resource.dat";

		int sepIdx = resFile_EN.lastIndexOf('.');

		int totalAssets = 0;
		for (int k = 0; k < imageGroupSizes.length; k++) {
			totalAssets += (imageGroupSizes[k] + 1);
		}

		StringBuffer resPathBuf = new StringBuffer();

		imageOffsets = new int[(totalAssets + 1 + imageGroupSizes.length)];

		int offIdx = 0;
		for (int k = 0; k < imageGroupSizes.length; k++) {
			// Inserts the group number before the extension, giving /resource0.dat for group 0.
			resPathBuf.append(resFile_EN.substring(0, sepIdx)).append(k);
			resPathBuf.append(resFile_EN.substring(sepIdx,
					resFile_EN.length()));

			DataInputStream metaStream = null;
			try {
				metaStream = new DataInputStream(Class.forName(
						"CwMidlet").getResourceAsStream(
						resPathBuf.toString()));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			short blockLen = (short) (metaStream.readShort() + 1);
			for (int j = 0; j < blockLen; j++) {
				imageOffsets[offIdx] = metaStream.readInt();
				offIdx++;
			}
			metaStream.close();

			resPathBuf.delete(0, resPathBuf.length());

		}

		try {
			int idx = 0;
			int imgIdx = 0;

			for (int k = 0; k < imageGroupSizes.length; k++) {
				resPathBuf.append(resFile_EN.substring(0, sepIdx)).append(k);
				resPathBuf.append(resFile_EN.substring(sepIdx,
						resFile_EN.length()));

				DataInputStream imgStream = null;

				try {
					imgStream = new DataInputStream(Class.forName("CwMidlet")
							.getResourceAsStream(resPathBuf.toString()));
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				resPathBuf.delete(0, resPathBuf.length());

				byte[] groupData = new byte[imageOffsets[imageGroupSizes[k] + 1]];
				imgStream.readFully(groupData);
				imgStream.close();

				Image img = null;

				for (int j = 0; j < (imageGroupSizes[k] + 1); j++) {
					if ((img = Image.createImage(groupData,
							imageOffsets[idx], (imageOffsets[idx + 1] - imageOffsets[idx]))) != null) {
						imageCache[imgIdx++] = img;
					}
					idx++;
				}
				// Skips the group's closing offset so idx lands on the next group's first offset.
				idx++;
			}
		} catch (OutOfMemoryError oom) {
			clearImageCache();

		}
	}

	/**
	 * Clears slots 0 to 64 and asks for garbage collection; downloaded images above are kept.
	 */
	private static final void clearImageCache() {
		errorLogger.logMessage("Clear image cache");
		for (int k = 0; k < imageGroupSizes[imageGroupSizes.length - 1]; k++) {
			imageCache[k] = null;
		}

		System.gc();
	}

	/**
	 * Reads one bundled image straight from its file. Adding fileId skips one closing offset per
	 * earlier group; for group 0, image 10 spans offsets[10] to offsets[11].
	 */
	private static final Image loadResourceImage(int imageId) throws IOException {
		if (imageId >= imageOffsets.length - 1) {
			return null;
		}

		int i = 0;
		for (i = 0; i < imageGroupSizes.length; i++) {
			if (imageId <= imageGroupSizes[i]) {
				break;
			}
		}

		int fileId = i;
		int startOffset = imageOffsets[imageId + fileId];
		int endOffset = imageOffsets[imageId + fileId + 1];

		String resFile_EN = "/resource.dat";
		int sepIdx = resFile_EN.lastIndexOf('.');

		StringBuffer resPathBuf = new StringBuffer();
		resPathBuf.append(resFile_EN.substring(0, sepIdx)).append(fileId);
		resPathBuf.append(resFile_EN.substring(sepIdx,
				resFile_EN.length()));

		byte[] imageData = new byte[endOffset - startOffset];

		DataInputStream is = null;

		try {
			is = new DataInputStream(Class.forName("CwMidlet")
					.getResourceAsStream(resPathBuf.toString()));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}

		is.skipBytes(startOffset);

		is.readFully(imageData);
		is.close();

		return Image.createImage(imageData, 0, endOffset
				- startOffset);
	}

	/**
	 * Negative ids give a half-size copy of image -id; ids 77 and up are downloaded; 65 to 76 all
	 * share image 65. Because the download placeholder is also non-null, the flag for a downloaded
	 * id is set on every request.
	 */
	public static final Image getImage(int imageId) {
		Image img = null;
		if (imageId < 0) {
			img = createHalfSizeImage(imageId);
		} else if (imageId >= 77) {
			// downloaded on demand and cached in the record store
			img = getDownloadedImage(imageId);
			if (img != null) {
				imageFlags[imageId - 65] = 1;
			}
		} else {
			if (imageId >= 65) {
				imageId = 65;
			}
			img = getCachedImage(imageId);
		}

		return img;
	}

	/**
	 * Loads on a cache miss. After out of memory it clears the bundled images and tries once more
	 * without caching the result.
	 */
	public static final synchronized Image getCachedImage(int imageId) {
		if (imageCache[imageId] != null) {
			return imageCache[imageId];
		} else {
			try {
				Image img = null;
				if ((img = loadResourceImage(imageId)) != null) {
					imageCache[imageId] = img;
					return img;
				} else {
					System.out.println(imageId);
					System.out.println("No images!!!!!!!!!!!");
					return img;
				}
			} catch (IOException ioE) {
				ioE.printStackTrace();
				errorLogger.logError("Load image IOException"
						+ ioE.getClass().getName()
						+ ioE.getMessage(), ioE);
			} catch (OutOfMemoryError oom) {
				clearImageCache();

				try {
					return loadResourceImage(imageId);
				} catch (Throwable e) {
					errorLogger.logError(
							"Load image OutOfMemory again"
									+ e.getClass().getName()
									+ oom.getMessage(), oom);
					return null;
				}
			}
			return null;
		}
	}

	/**
	 * Builds a half-size copy with a 1-pixel border in color 0x00cf0f. Only when the source image
	 * is in imageCache is the copy cached, so a shrunken download placeholder is not kept once the
	 * real image arrives.
	 */
	private static synchronized Image createHalfSizeImage(int imageIdx) {
		Image cached = (Image) imageScaleCache.get(new Integer(imageIdx));

		if (cached != null) {
			return cached;
		}

		Image source = getImage(-imageIdx);

		int[] src = new int[source.getWidth() * source.getHeight()];
		source.getRGB(src, 0, source.getWidth(), 0, 0, source.getWidth(),
				source.getHeight());
		int[] half = new int[src.length / 2];
		int writeIdx = 0;
		int rowNum = 0;
		// keep every second pixel of every second row
		for (int p = 0; p < src.length; p++) {
			if (p % source.getWidth() == 0) {
				rowNum++;
			}
			// Rows are counted from 1, so zero-based rows 0, 2, 4 are kept, and within them pixels
			// at even array positions. Example: a 4 by 2 image keeps pixels 0 and 2, giving 2 by
			// 1.
			if (rowNum % 2 == 0) {
				continue;
			}
			if (p % 2 != 0) {
				continue;
			}
			half[writeIdx++] = src[p];
		}

		Image temp = Image.createRGBImage(half, source.getWidth() / 2, source
				.getHeight() / 2, true);

		Image outImg = null;
		Graphics g = (outImg = Image.createImage(source.getWidth() / 2,
				source.getHeight() / 2)).getGraphics();
		g.drawImage(temp, 0, 0, Graphics.TOP | Graphics.LEFT);

		g.setColor(0x00cf0f);
		g.drawRect(0, 0, outImg.getWidth() - 1, outImg.getHeight() - 1);

		if (imageCache[-imageIdx] != null) {
			imageScaleCache.put(new Integer(imageIdx), outImg);
		}

		return outImg;
	}

	/**
	 * Serves a downloaded image from memory or from the record store. Otherwise, when no download
	 * is pending, requests it: ids below 129 are sent as id - 65, others unchanged. Until the
	 * image arrives, a 32 by 32 frame from slot 51 is returned, chosen by frameCount % 3 at x 0,
	 * 32 or 64.
	 */
	private static synchronized Image getDownloadedImage(int imageId) {
		int slotIdx = imageId - 65;
		Image img = imageCache[imageId];

		if (img != null) {
			return img;
		}

		// The store is read only while requestWorker has no queued tasks and no download is
		// pending; one image is requested at a time.
		if (pendingImageIndex == -1 && requestWorker.taskCount() <= 0) {
			Image stored = loadImageRecord(imageId);

			if (stored != null) {
				return stored;
			}

			if (pendingImageIndex == -1) {
				pendingImageIndex = imageId;

				if (imageId < 129) {
					requestWorker.requestImage(slotIdx);
				} else {
					requestWorker.requestImage(imageId);
				}

			}
			return Image.createImage(imageCache[51],
					((32) * (GameEngine.frameCount % 3)), 0, 32, 32,
					Sprite.TRANS_NONE);
		}
		return Image.createImage(imageCache[51],
				((32) * (GameEngine.frameCount % 3)), 0, 32, 32,
				Sprite.TRANS_NONE);
	}

	public static final synchronized String getString(int idx) {
		return strings[idx];
	}

	/**
	 * Keeps the selected hero selected across the rebuild by remembering its id; selectedPawn
	 * becomes its position in its tile group.
	 */
	public static final void rebuildChain() {
		try {
			int selectedId = -1;
			if (MapScreen.selectedIndex >= 0 && MapScreen.selectedIndex < selectChain.length) {
				selectedId = selectChain[MapScreen.selectedIndex].id;
			}
			boolean checked[] = new boolean[gameState.owned.length];
			selectChain = new ExtendedRecord[gameState.owned.length];
			// units on the home tile come first, then groups by position
			Long curKey = packPoint(gameState.homeX, gameState.homeY);
			// Each outer pass fills one tile group: a scan picks the unchecked hero with the
			// highest hp, lowest id on ties, on curKey's tile, and repeats until none is left. The
			// home tile goes first; then curKey is null and the next group is the tile of the
			// first unchecked hero in owned.
			int chainOffset = 0;
			while (chainOffset < gameState.owned.length) {
				ExtendedRecord leadUnit = null;
				int leadIdx = 0;
				int groupCount = 0;
				boolean changed = true;
				while (changed) {
					changed = false;
					for (int i = 0; i < gameState.owned.length; i++) {
						if (checked[i])
							continue;
						if (curKey == null) {
							curKey = packPoint(gameState.owned[i].mapX,
									gameState.owned[i].mapY);
							leadUnit = gameState.owned[i];
							leadIdx = i;
							groupCount = 0;
						} else if (packPoint(gameState.owned[i].mapX,
								gameState.owned[i].mapY).equals(curKey)) {
							// The candidate loses to the current leader when its hp is lower, or
							// equal with an id not smaller. changed keeps the scan going because
							// an unpicked hero remains on this tile.
							if (leadUnit != null && gameState.owned[i].hp <= leadUnit.hp && (gameState.owned[i].hp != leadUnit.hp || gameState.owned[i].id >= leadUnit.id)) {
								changed = true;
							} else {
								leadUnit = gameState.owned[i];
								leadIdx = i;
							}
						}
					}
					if (leadUnit != null) {
						checked[leadIdx] = true;
						selectChain[chainOffset++] = leadUnit;
						groupCount++;
						if (leadUnit.id == selectedId) {
							MapScreen.selectedIndex = chainOffset - 1;
							MapScreen.selectedPawn = groupCount - 1;
						}
						leadUnit = null;
						changed = true;
					}
				}
				curKey = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			errorLogger.logError("Creat selectChain exception"
					+ ex.getClass().getName()
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * One pass swaps neighbours on the same tile that are out of order, by descending hp then
	 * ascending id. A hero whose hp dropped moves down through its group in this pass; one that
	 * should move up advances one place per call. The selected index and pawn follow the swaps.
	 */
	private static void sortChain() {
		for (int k = 0; k < selectChain.length - 1; k++) {
			if (selectChain[k].mapX == selectChain[k + 1].mapX
					&& selectChain[k].mapY == selectChain[k + 1].mapY
					&& (selectChain[k].hp < selectChain[k + 1].hp
					|| (selectChain[k].hp == selectChain[k + 1].hp && selectChain[k].id > selectChain[k + 1].id))) {
				ExtendedRecord tempUnit = selectChain[k];
				selectChain[k] = selectChain[k + 1];
				selectChain[k + 1] = tempUnit;
				if (MapScreen.selectedIndex == k) {
					MapScreen.selectedIndex = k + 1;
					MapScreen.selectedPawn++;
				} else if (MapScreen.selectedIndex == k + 1) {
					MapScreen.selectedIndex = k;
					MapScreen.selectedPawn--;
				}
			}
		}
	}

	/**
	 * After a move, pulls every hero sharing a tile next to the first one seen there, then bubble
	 * sorts each group by descending hp and ascending id. Finally it finds the previously selected
	 * id again and counts the heroes before it on the same tile as selectedPawn. Requires a valid
	 * selectedIndex.
	 */
	private static void sortChainByGroup() {
		int currentId = selectChain[MapScreen.selectedIndex].id;
		int currentX = selectChain[MapScreen.selectedIndex].mapX;
		int currentY = selectChain[MapScreen.selectedIndex].mapY;

		int end;
		// gather units on the same tile, then order each group by hp and id
		for (int i = 0; i < selectChain.length - 1; i = end, i++) {
			end = i;
			int x = selectChain[i].mapX;
			int y = selectChain[i].mapY;

			// Matches right after the run extend it; a later match is swapped into the slot after
			// the run, keeping the group contiguous.
			for (int k = i + 1; k < (selectChain.length); k++) {
				if (x == selectChain[k].mapX && y == selectChain[k].mapY
						&& k == end + 1) {
					++end;
				} else if (x == selectChain[k].mapX
						&& y == selectChain[k].mapY
						&& end + 1 != k) {
					ExtendedRecord temp = selectChain[k];
					selectChain[k] = selectChain[++end];
					selectChain[end] = temp;
				}
			}

			if (i != end) {
				boolean swapped = true;
				while (swapped) {
					swapped = false;

					for (int k = i; k < end; k++) {
						if ((selectChain[k].hp < selectChain[k + 1].hp)
								|| (selectChain[k].hp == selectChain[k + 1].hp && selectChain[k].id > selectChain[k + 1].id)) {
							ExtendedRecord temp = selectChain[k];
							selectChain[k] = selectChain[k + 1];
							selectChain[k + 1] = temp;
							swapped = true;
						}
					}
				}
			}
		}

		MapScreen.selectedPawn = 0;
		for (int k = 0; k < selectChain.length; k++) {
			if (selectChain[k].mapX == currentX
					&& selectChain[k].mapY == currentY
					&& selectChain[k].id != currentId) {
				MapScreen.selectedPawn++;
			}

			if (selectChain[k].id == currentId) {
				MapScreen.selectedIndex = k;
				return;
			}
		}
	}

	/**
	 * Removes the hero from owned by reference, rebuilds the chain, and, for an insured hero,
	 * appends the reward record to fallenHeroes.
	 */
	private static void removeChainEntry(ExtendedRecord unit, DataRecord reward) {
		ExtendedRecord[] remaining = new ExtendedRecord[gameState.owned.length - 1];
		int index = 0;
		for (int k = 0; k < gameState.owned.length; k++) {
			if (gameState.owned[k] != unit) {
				remaining[index++] = gameState.owned[k];
			}
		}

		gameState.owned = remaining;

		rebuildChain();

		if (unit.insured) {

			DataRecord[] rewards = new DataRecord[gameState.fallenHeroes.length + 1];

			System.arraycopy(gameState.fallenHeroes, 0, rewards, 0, gameState.fallenHeroes.length);

			rewards[rewards.length - 1] = reward;

			gameState.fallenHeroes = rewards;
		}
	}

	/**
	 * Building ids 1 to 5 map to walls, treasury, barracks, mage tower and temple levels; any
	 * other id gives 0.
	 */
	public static final int getBuildingLevel(int id) {
		switch (id) {
		case 1:
			return CwMidlet.gameState.wallsLevel;
		case 2:
			return CwMidlet.gameState.treasuryLevel;
		case 3:
			return CwMidlet.gameState.barracksLevel;
		case 4:
			return CwMidlet.gameState.mageTowerLevel;
		case 5:
			return CwMidlet.gameState.templeLevel;
		}

		return 0;
	}

	/**
	 * Does nothing without stored credentials. Otherwise both stores are deleted and the state
	 * store gets one record: version int, last message id int, empty UTF, login name, profile
	 * name, counter int, flag count int, the flags as shorts and the password. Hints go to their
	 * own store.
	 */
	private static void saveState(int saveCountIncrement) {
		try {
			if (loginName == null || loginPassword == null || CwMidlet.gameState == null) {
				return;
			}

			errorLogger.logMessage("Begin storing state");

			String[] recordStores = RecordStore.listRecordStores();
			if (recordStores != null) {
				try {
					RecordStore.deleteRecordStore(STATE_STORE_NAME);
					RecordStore.deleteRecordStore(HINTS_STORE_NAME);
				} catch (RecordStoreNotFoundException rsnf) {
				}
			}

			RecordStore rs = RecordStore.openRecordStore(STATE_STORE_NAME, true);

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(data);

			out.writeInt(recordVersion);
			out.writeInt(gameState.lastMessageId);
			out.writeUTF("");
			out.writeUTF(loginName);
			out.writeUTF(profileName);
			saveCounter += saveCountIncrement;

			out.writeInt(saveCounter);

			out.writeInt(imageFlags.length);

			for (int i = 0; i < imageFlags.length; i++) {
				out.writeShort(imageFlags[i]);
			}
			out.writeUTF(loginPassword);
			out.flush();
			rs.addRecord(data.toByteArray(), 0, data.size());
			out.close();
			data.close();

			rs.closeRecordStore();

			rs = RecordStore.openRecordStore(HINTS_STORE_NAME, true);

			hintCounter.save(rs);

			rs.closeRecordStore();

		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	/**
	 * Reads the newest record in saveState's layout; the empty UTF field is read into playerId.
	 * Then hints are loaded and every stored image whose flag is set is decoded. If nothing is
	 * stored, only a default profile name is set; on any failure all three stores are deleted.
	 */
	private static void restoreState() {

		RecordStore rs = null;
		String[] recordStores = RecordStore.listRecordStores();
		if (recordStores != null) {
			try {
				try {
					rs = RecordStore.openRecordStore(STATE_STORE_NAME, false);
				} catch (RecordStoreException rsne) {

					return;
				}

				if (rs == null) {
					return;
				}
				if (rs.getNumRecords() == 0) {
					rs.closeRecordStore();
					return;
				}

				RecordEnumeration re = rs.enumerateRecords(null, null, true);

				// The first previousRecord on a new enumeration returns the last record.
				byte[] recordData = re.previousRecord();

				ByteArrayInputStream data = new ByteArrayInputStream(
						recordData);

				DataInputStream in = new DataInputStream(data);
				recordVersion = in.readInt();

				gameState.lastMessageId = in.readInt();
				playerId = in.readUTF();

				loginName = in.readUTF();

				profileName = in.readUTF();

				if (profileName.equals("")) {
					profileName = buildDefaultName();
				}

				if (profileName.indexOf("@") != -1) {
					profileName = buildDefaultName();
				}

				saveCounter = in.readInt();

				int flagCount = in.readInt();

				for (int i = 0; i < flagCount; i++) {
					imageFlags[i] = in.readShort();
				}

				try {
					loginPassword = in.readUTF();
				} catch (Exception ex) {

				}

				data.close();
				in.close();

				rs.closeRecordStore();

				try {
					rs = RecordStore.openRecordStore(HINTS_STORE_NAME, false);
				} catch (RecordStoreException rsne) {
					rsne.printStackTrace();
					return;
				}

				hintCounter.load(rs);

				rs.closeRecordStore();

				// now lets load images
				try {
					rs = RecordStore.openRecordStore(IMAGE_STORE_NAME, false);
				} catch (RecordStoreException rsne) {
					return;
				}

				if (rs == null) {
					return;
				}
				int imageRecordCount = rs.getNumRecords();
				if (imageRecordCount == 0) {
					rs.closeRecordStore();
					return;

				}
				re = rs.enumerateRecords(null, null, true);
				int imgRecordId = 0;
				for (int rec = 1; rec <= imageRecordCount; rec++) {
					recordData = re.previousRecord();

					data = new ByteArrayInputStream(recordData);

					in = new DataInputStream(data);

					imgRecordId = in.readInt();

					if (imageFlags[imgRecordId - 65] != 0) {
						int imgLen = in.readInt();

						byte[] loadedImgArray = new byte[imgLen];
						in.readFully(loadedImgArray);

						Image loadedImage = Image.createImage(loadedImgArray,
								0, imgLen);
						imageCache[imgRecordId] = loadedImage;
					}
					data.close();
					in.close();
				}

				// Flags restart at zero, so the next save marks only images requested in this
				// session.
				imageFlags = new short[959];

				rs.closeRecordStore();

			} catch (Throwable t) {
				t.printStackTrace();
				errorLogger.logError("restore state exception "
						+ t.getClass().getName()
						+ t.getMessage(), t);
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (RecordStoreException rse) {
					rse.printStackTrace();
				}

				try {
					RecordStore.deleteRecordStore(STATE_STORE_NAME);
					RecordStore.deleteRecordStore(HINTS_STORE_NAME);
					RecordStore.deleteRecordStore(IMAGE_STORE_NAME);
				} catch (RecordStoreException rse) {
					t.printStackTrace();
				}
			}

		} else {
			profileName = buildDefaultName();
		}
	}

	/**
	 * Scans the image store from the newest record and decodes the first record whose id matches,
	 * caching it; returns null when none matches or the store cannot be read.
	 */
	private static Image loadImageRecord(int imageIdx) {
		synchronized (IMAGE_STORE_NAME) {
			RecordStore rs = null;
			try {
				try {
					errorLogger.logMessage("Open recordStore");
					rs = RecordStore.openRecordStore(IMAGE_STORE_NAME, false);
				} catch (RecordStoreException rsne) {
					return null;
				}

				if (rs == null) {
					return null;
				}
				int imageRecordCount = rs.getNumRecords();
				if (imageRecordCount == 0) {
					rs.closeRecordStore();
					return null;
				}
				RecordEnumeration re = rs.enumerateRecords(null, null, true);
				int imgRecordId = 0;
				for (int rec = 1; rec <= imageRecordCount; rec++) {
					byte[] recordData = re.previousRecord();

					ByteArrayInputStream data = new ByteArrayInputStream(
							recordData);

					DataInputStream in = new DataInputStream(data);

					imgRecordId = in.readInt();

					if (imgRecordId == imageIdx) {
						int imgLen = in.readInt();

						byte[] loadedImgArray = new byte[imgLen];
						in.readFully(loadedImgArray);

						Image loadedImage = Image.createImage(loadedImgArray,
								0, imgLen);
						imageCache[imgRecordId] = loadedImage;

						data.close();
						in.close();
						rs.closeRecordStore();
						return loadedImage;
					}
				}

				rs.closeRecordStore();
				errorLogger.logMessage("image restored");
				return null;

			} catch (Throwable t) {

				t.printStackTrace();

				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (RecordStoreException rse) {
					rse.printStackTrace();
				}
			}

			return null;
		}
	}

	/**
	 * String 218, then local year/month/day hour:minute with a 1-based month and minutes padded to
	 * two digits, then free memory and a random number, which keeps names made in the same minute
	 * apart.
	 */
	public static String buildDefaultName() {
		StringBuffer sbuf = new StringBuffer();
		Calendar cal;
		(cal = Calendar.getInstance()).setTimeZone(TimeZone.getDefault());
		sbuf.append(getString(218));
		sbuf.append(cal.get(Calendar.YEAR)).append('/');
		sbuf.append(cal.get(Calendar.MONTH) + 1).append('/');
		sbuf.append(cal.get(Calendar.DAY_OF_MONTH)).append(' ');
		sbuf.append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
		sbuf.append((cal.get(Calendar.MINUTE) < 10) ? "0" : "");
		sbuf.append(cal.get(Calendar.MINUTE)).append(' ');

		String s = sbuf.toString();
		s += runtime.freeMemory();
		s += randomInt(5000);
		return s;
	}

	/**
	 * Mage tower level * 2 + 8: level 3 gives 14.
	 */
	public static int getCapacity() {
		return ((gameState.mageTowerLevel << 1) + 8);
	}

	/**
	 * Sums every owned hero's upkeep from its type, scaled by its level through applyGrowth.
	 */
	public static int getTotalCost() {
		int total = 0;
		for (int i = 0; i < gameState.owned.length; i++) {
			total += applyGrowth(heroTypes[gameState.owned[i].type].upkeep,
					gameState.owned[i].level);
		}
		return total;
	}

	/**
	 * Absolute value of a random int modulo max.
	 */
	public static int randomInt(int max) {
		return Math.abs(random.nextInt()) % max;
	}

	public static void seedRandom(int seed) {
		random.setSeed(seed);
	}

	public static int sign(int val) {
		if (val == 0) {
			return 0;
		}

		return (val > 0) ? 1 : -1;
	}

	public static final int getAverageStat() {
		return (CwMidlet.gameState.wallsLevel + CwMidlet.gameState.treasuryLevel + CwMidlet.gameState.barracksLevel
				+ CwMidlet.gameState.mageTowerLevel + CwMidlet.gameState.templeLevel) / 5;
	}

	/**
	 * Full income within distance 5 of home; beyond that the factor is 1 / (1 + 0.04 * (d - 5)^2).
	 * Example: d = 10 gives 0.5, so value 3 yields floor(0.5 * 60) = 30.
	 */
	public static int computeMineIncome(int value, int x, int y) {
		double dist = Math.sqrt((gameState.homeX - x)
				* (gameState.homeX - x) + (gameState.homeY - y)
				* (gameState.homeY - y));

		double factor = 1.0;
		if (dist > 5.0) {
			factor = 1.0 / (1.0 + 0.04 * (dist - 5.0) * (dist - 5.0));
		}

		return (int) Math.floor(factor * (value * 20));
	}

	/**
	 * A mine counts once when at least one owned hero stands on it; the break stops further heroes
	 * adding it again.
	 */
	public static void recomputeMineIncome() {
		scoreTotal = 0;
		scoreCount = 0;

		Enumeration mines = gameState.mapData.mines
				.elements();

		ItemInfo item = null;

		while (mines.hasMoreElements()) {
			item = (ItemInfo) mines.nextElement();
			for (int i = 0; i < gameState.owned.length; i++) {
				if (gameState.owned[i].mapX == item.mapX
						&& gameState.owned[i].mapY == item.mapY) {
					scoreTotal += computeMineIncome(
							item.code, item.mapX, item.mapY);
					scoreCount++;
					break;
				}
			}
		}
	}

	public static int getMineIncome() {
		return scoreTotal;
	}

	public static int getMineCount() {
		return scoreCount;
	}

	/**
	 * Treasury * 25 + 50, plus 100 when the integer average building level is exactly 10: treasury
	 * 4 with average 3 gives 150.
	 */
	public static int getBonus() {
		return (CwMidlet.gameState.treasuryLevel * 25) + (50) + ((getAverageStat() == 10) ? 100 : 0);
	}

	public static int scaleBy20(int n) {
		return (n * 20);
	}

	/**
	 * Adds 1.2% of value per level above 1 and truncates to short: value 500 at level 6 gives 500
	 * + 30 = 530.
	 */
	public static final int applyGrowth(int value, short level) {
		if (level == 0)
			return value;
		return (short) (12 * (level - 1) * value / 1000 + value);
	}

	/**
	 * Adds 4% of base per level above 1: base 50 at level 3 gives 50 + 400 / 100 = 54.
	 */
	public static final short applyRate(int level, short base) {
		if (level == 0)
			return base;
		return (short) (base + ((base * (level - 1) * 4) / 100));
	}

	/**
	 * Adds 5% of base per level above 1: base 200 at level 4 gives 230.
	 */
	public static final int applyScaledGrowth(int level, int base) {
		if (level == 0)
			return base;
		return (base + ((base * (level - 1) * 5) / 100));
	}

	/**
	 * Uses the largest of c, d and e, with a reduced by one, evaluated left to right in integers.
	 * Example: a = 3, b = 2, c = 10, d = 20, e = 15 gives 20 * 110 * 1 * 2 / 200 * 10 = 220; a = 1
	 * gives 0.
	 */
	public static final int getExperienceForLevel(int a, int b, int c, int d, int e) {
		int f1 = (c > d) ? c : d;
		int top = (f1 > e) ? f1 : e;
		a--;
		return top * (100 + a * 100 / 20) * (b - 1) * a / 200 * 10;
	}

	public static final boolean isMassHealUnlocked(int a, int b) {
		if (a < 3)
			return false;
		if (b < 3)
			return false;
		return true;
	}

	public static final boolean isMassSpellUnlocked(int a, int b) {
		if (a < 3)
			return false;
		if (b < 3)
			return false;
		return true;
	}

	public static final boolean isSummonUnlocked(int a, int b) {
		if (a < 5)
			return false;
		if (b < 10)
			return false;
		return true;
	}

	/**
	 * Table lookup for indexes 0 to 11; other values throw ArrayIndexOutOfBoundsException.
	 */
	public static final int getHireLevel(int i) {
		int[] levelCosts = { 1, 1, 2, 3, 5, 7, 9, 12, 15, 20, 30, 1 };

		return levelCosts[i];
	}

	public static final int doubleValue(int value) {
		return value << 1;
	}

	/**
	 * Rank * 3 + 2: rank 4 gives 14.
	 */
	public static final int getMaxHeroes(int rank) {
		return rank * 30 / 10 + 2;
	}

	/**
	 * Truncates: level 7 with rate 5 gives 7 * 15 / 10 = 10.
	 */
	public static final int scaleWithBonus(int level, int rate) {
		return level * (rate + 10) / 10;
	}

	public static final int halfOf(int value) {
		return value / 2;
	}

	public static final int thirdOf(int value) {
		return value / 3;
	}

	/**
	 * Minutes and seconds with unit strings 304 and 305; seconds are not zero-padded, so 125 gives
	 * 2, then 5.
	 */
	public static final String formatTime(int seconds) {
		StringBuffer sb = new StringBuffer();

		sb.append(Integer.toString(seconds / 60));
		sb.append(getString(304));

		sb.append(Integer.toString(seconds % 60));
		sb.append(getString(305));

		return sb.toString();
	}

	public static final int timesTen(int value) {
		return value * 10;
	}

	/**
	 * Integer division: value 7 gives 14 / 10 = 1.
	 */
	public static final int getRate(int value) {
		return doubleValue(value) / 10;
	}

	/**
	 * The gold charged by applyHeroTeleported for a given use count.
	 */
	public static final int getTeleportCost(int value) {
		return (value << 1) + 1;
	}

	/**
	 * Uses 360-day years and 30-day months and drops minutes. Example: 90,000,000 ms is 90000 s,
	 * giving "1d 1h "; under one hour gives "0".
	 */
	public static final String formatDuration(long remainingMillis) {
		StringBuffer sb = new StringBuffer();
		long remainingSec = remainingMillis / 1000L;
		int year = (int) (remainingSec / 31104000L);
		remainingSec = remainingSec % 31104000L;
		int month = (int) (remainingSec / 2592000L);
		remainingSec = remainingSec % 2592000L;
		int day = (int) (remainingSec / 86400L);
		remainingSec = remainingSec % 86400L;
		int hours = (int) (remainingSec / 3600L);
		if (year != 0)
			sb.append(year).append("y ");
		if (month != 0)
			sb.append(month).append("m ");
		if (day != 0)
			sb.append(day).append("d ");
		if (hours != 0)
			sb.append(hours).append("h ");
		if (sb.length() == 0)
			sb.append(0);
		return sb.toString();
	}

	// lets checked exceptions pass through methods that do not declare them
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// Type erasure removes the cast at runtime, so the original Throwable is thrown as is; the
		// RuntimeException return type lets callers write throw rethrowUnchecked(t), so the
		// compiler sees the branch end.
		throw (T) thrown;
	}
}

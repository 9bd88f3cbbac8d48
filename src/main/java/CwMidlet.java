import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class CwMidlet extends MIDlet {
	public static boolean isDebug = false;
	public static boolean soundEnabled = true;
	public static int defaultLevel = 20;
	public static boolean platformOk = true;
	public static String platformName = "";
	public static String profileName = "";

	private static String STATE_STORE_NAME = "StateStore";
	private static String IMAGE_STORE_NAME = "ImageStore";
	private static String HINTS_STORE_NAME = "HintsStore";
	private static int[] imageGroupSizes = { 65 };
	private static Runtime runtime;

	public static CwMidlet instance;

	public static Display display;

	public static GameController canvas;
	public static BaseScreen baseScreen;
	public static UnitListScreen unitListScreen;
	public static TaskQueue taskQueue;
	public static ServerLink serverLink;
	public static MailBox mail;

	public static InfoScreen infoScreen;

	public static Worker worker;
	public static Worker worker2;
	public static EventList events;
	public static MessageLog receivedMessages;

	public static MapCanvas mapCanvas;
	public static Logger log;

	public static HintStore recordStore;

	public static String playerName;
	public static String playerId;
	// current game state
	public static GameState state = new GameState();
	public static GameState newGame = new GameState();
	private static Hashtable tiles = new Hashtable();
	private static int saveCounter = 0;

	public static SpotInfo spot = new SpotInfo();
	public static Hashtable areaCache = new Hashtable();

	public static ActionResult actionResult = new ActionResult();

	public static UnitType[] unitTypes;
	public static ItemType[] itemTypes;
	public static short statFactorF;
	public static short statFactorG;
	public static short statFactorH;
	public static short statFactorI;
	public static short statFactorJ = 0;

	private static int recordVersion = -1;
	public static Unit[] selectChain;
	private static String[] strings;
	private static int[] imageOffsets;
	private static Image[] imageCache = new Image[1024];
	private static short[] imageFlags = new short[959];
	private static int pendingImageIndex = -1;
	public static int partnerId = 0;
	public static GameMenu gameMenu;
	public static String loginName;
	public static String loginPassword;
	public static int previousTurn;
	public static boolean busy;
	private static Random random = new Random();
	private static boolean paused = false;
	private static int scoreTotal = 0;
	private static int scoreCount = 0;
	private static long[] recentKeys = new long[4];
	private static TileBlock[] recentTiles = new TileBlock[4];
	private static int recentIndex = 0;
	private static long[] pendingKeys = new long[32];
	private static Hashtable imageScaleCache = new Hashtable();
	public static QuestInfo[] quests = null;

	private static void resetCaches() {
		recentKeys = new long[4];
		recentTiles = new TileBlock[4];
		recentIndex = 0;
		pendingKeys = new long[32];
	}

	public void startApp() {
		if (paused) {
			paused = false;
			return;
		}
		resetGameState();

		instance = this;
		runtime = Runtime.getRuntime();

		platformName = System.getProperty("microedition.platform");
		System.out.println("platform: " + platformName);

		System.out.println("Avaliable memory: "
				+ String.valueOf(runtime.totalMemory()));
		display = Display.getDisplay(this);

		log = new Logger();
		recordStore = new HintStore();
		canvas = new GameController(this);
		canvas.init();

		boolean isValid = true;
		int index = platformName.indexOf("Nokia");
		if (index != -1) {
			if (ScreenManager.screenWidth == 176 && ScreenManager.screenHeight == 208) {
				isValid = false;
			}
		}
		platformOk = isValid;

		display.setCurrent(ScreenManager.canvas);
		try {
			loadImageResources();
		} catch (IOException ioE) {
			ioE.printStackTrace();
			log.logError("load resourses "
					+ ioE.getClass().getName()
					+ ioE.getMessage(), ioE);
		}

		while (!GameController.isReady()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
				throw new RuntimeException();

			}
		}

		// init
		receivedMessages = new MessageLog();
		baseScreen = new BaseScreen();
		unitListScreen = new UnitListScreen();
		taskQueue = new TaskQueue();
		serverLink = new ServerLink();
		mail = new MailBox();
		mapCanvas = new MapCanvas();
		infoScreen = new InfoScreen();

		events = new EventList();
		worker = new Worker(0);
		worker.start();

		worker2 = new Worker(2);
		worker2.start();

		restoreState();

		gameMenu = new GameMenu(this);
		serverLink.showLoginForm();
	}

	private static void resetGameState() {
		playerName = null;
		playerId = null;
		state = new GameState();
		tiles = new Hashtable();
		spot = new SpotInfo();
		actionResult = new ActionResult();
		unitTypes = null;
		itemTypes = null;
		selectChain = null;
		BaseScreen.resetState();
		UnitListScreen.initLayout();
		InfoScreen.init();
	}

	public void pauseApp() {
		paused = true;
	}

	public void destroyApp(boolean arg) {
		ScreenManager.closePopup();
		tiles.clear();
		try {
			if (arg) {
				saveState(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		canvas.dispose();

		worker.shutdown();
		worker2.shutdown();
	}

	public static Long packPoint(int x, int y) {
		return (new Long(packPointLong(x, y)));
	}

	public static long packPointLong(int x, int y) {
		long p = ((long) x << 32) | (y & 0xffffffffL);

		return p;
	}

	public static int unpackX(long p) {
		int v = (int) (p >> 32);
		return v;
	}

	public static int unpackY(long p) {
		if ((p & 0x80000000L) != 0) {
			p |= 0xffffffff00000000L;
		}
		int v = (int) p;

		return v;
	}

	private static void updateBounds() {
		// recalculate bounds
		if (GameController.getMenuKind() == 1) {
			state.countG = state.timeE;
			state.countH = state.timeF;

			state.countI = state.timeE;
			state.countJ = state.timeF;

			if (state.region != null) {
				if (state.region.tileX > state.countI) {
					state.countI = state.region.tileX;
				}
				if (state.region.tileY > state.countJ) {
					state.countJ = state.region.tileY;
				}

				if (state.region.tileX < state.countG) {
					state.countG = state.region.tileX;
				}
				if (state.region.tileY < state.countH) {
					state.countH = state.region.tileY;
				}
			}
		} else {
			if (selectChain.length > 0) {
				state.countI = selectChain[0].level;
				state.countJ = selectChain[0].slot;

				state.countG = selectChain[0].level;
				state.countH = selectChain[0].slot;
			}
		}

		for (byte i = 0; i < selectChain.length; i++) {
			if (selectChain[i].level > state.countI) {
				state.countI = selectChain[i].level;
			}
			if (selectChain[i].slot > state.countJ) {
				state.countJ = selectChain[i].slot;
			}
			if (selectChain[i].level < state.countG) {
				state.countG = selectChain[i].level;
			}
			if (selectChain[i].slot < state.countH) {
				state.countH = selectChain[i].slot;
			}
		}

		state.countI += 4;
		state.countJ += 4;
		state.countG -= 4;
		state.countH -= 4;
	}

	public static final synchronized void handleCommand(int arg) {
		ScreenManager.closePopup();
		if (arg == 8) {
			int r = GameController.askById(262);

			if (r == 1001) {
				try {
					instance.platformRequest("http://wap.game.example/new/"
							+ partnerId + "/" + "client.jad" + "?d="
							+ randomInt(5000));
				} catch (ConnectionNotFoundException e) {
					e.printStackTrace();
				}
			}

			canvas.dispatchCommand(10);
			return;
		}

		else if ((arg & 0xC0) == 0x80) {
			String str = "";
			if (GameController.getState() == 0) {
				str = CwMidlet.strings[59];
				GameController.showMessage(str);
				return;
			}
			str = CwMidlet.strings[59];
			GameController.showMessage(str);
			return;
		}

		else if ((arg & 0xC0) == 0x40) {
			String str = "";
			switch (arg) {
			case 71:
			case 81:
				str = CwMidlet.strings[61];
				break;

			default:
				str = CwMidlet.strings[60];
			}

			GameController.setState(2);
			BaseScreen.setFlag(64);

			GameController.showMessage(str);
			return;
		}

		else if ((arg & 0xC0) == 0xC0) {
			String str = "";
			if (GameController.getState() == 0) {
				str = CwMidlet.strings[62];
				GameController.showMessage(str);
				return;
			}
			str = CwMidlet.strings[62];
			GameController.showMessage(str);
			return;
		}

		switch (arg) {

		case 9:
			GameController.showMessageId(184);
			return;

		case 2:
			BaseScreen.setFlag(16);
			worker.timeout = 1000;
			GameController.setState(2);
			return;

		case 3:
			StringBuffer sb;
			(sb = new StringBuffer()).append(getString(231));
			sb.append(" ").append(state.textV).append('.');
			if (state.byteW != 0) {
				sb.append(' ').append(getString(232));
				sb.append(UnitListScreen.typeLabel(state.byteW)).append('.');
			}
			if (GameController.askYesNo(sb.toString()) == 1001) {
				instance.destroyApp(false);
			}
			instance.startApp();
			return;

		case 4:
			serverLink.showLoginForm();
			String str = strings[64];
			GameController.showMessage(str);
			return;

		case 5:
			serverLink.showPasswordForm();
			str = strings[65];
			GameController.showMessage(str);
			return;

		case 6:
			serverLink.showPasswordForm();
			str = strings[66];
			GameController.showMessage(str);
			return;

		case 7:
			serverLink.showPasswordForm();
			str = strings[67];
			GameController.showMessage(str);
			return;

		case 12:
			serverLink.showLoginForm();
			str = strings[334];
			GameController.showMessage(str);
			return;
		case 13:
			gameMenu.clearFields();
			str = strings[333];
			serverLink.showEmailForm();
			GameController.showMessage(str);
			return;

		case 16:
			GameController.showMessage("ups");
			return;

		case 20:
			GameController.showMessageId(68);
			return;

		case 14:
			GameController.showMessageId(375);
			return;

		case 17:
			GameController.showMessageId(423);
			return;

		case 18:
			GameController.showMessageId(424);
			return;

		case 15:
			GameController.showMessageId(411);
			return;

		case 21:
			GameController.showMessageId(448);
			return;
		case 22:
			GameController.showMessageId(449);
			return;
		case 23:
			GameController.showMessageId(450);
			GameController.setState(2);
			events.removeSavedPanel();
			return;

		default:
			return;
		}
	}

	public static void showRequestError() {
		String s = CwMidlet.strings[58];
		Alert al = new Alert("Request error", s, null, AlertType.ERROR);
		al.setTimeout(Alert.FOREVER);
		display.setCurrent(al, gameMenu);
		canvas.dispose();
		resetGameState();
	}

	public static final void readInitData(DataInputStream dis) {
		BaseScreen.queueEffect(4);
		BaseScreen.queueEffect(3);
		readPlayerState(dis);
	}

	public static final void readUnitList(DataInputStream dis) {
		try {

			short size = dis.readShort();
			QuestInfo[] arr = new QuestInfo[size];

			for (int count = 0; count < size; count++) {
				arr[count] = new QuestInfo(dis);
			}

			unitListScreen.showUnitList(arr);
		} catch (Throwable cfe) {

			throw rethrowUnchecked(cfe);
		}
	}

	private static void readQuests(DataInputStream dis) {
		try {
			short size = dis.readShort();
			quests = new QuestInfo[size];
			for (int count = 0; count < size; count++) {
				quests[count] = new QuestInfo(dis);
			}
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void readPendingUpdate(DataInputStream dis) {
		readQuests(dis);
	}

	public static final void readPendingRemoval(DataInputStream dis) {
		readQuests(dis);

	}

	public static void tickTimers() {
		CwMidlet.state.countF--;
		BaseScreen.refreshView();

		if (CwMidlet.state.flagE && CwMidlet.state.flagD && CwMidlet.state.countF <= 0) {
			CwMidlet.state.flagD = false;
			CwMidlet.worker2.purgeTasks();
			Request dr = CwMidlet.worker2.queueSpvpRequest(CwMidlet.playerName);
			CwMidlet.worker2.enqueueTask(null, 1017, 1000L, true);
			CwMidlet.worker2.enqueueTask(dr, 1017, 20000L, true);
		}
	}

	public static final void readPlayerState(DataInputStream dis) {
		try {
			short step = dis.readShort();
			playerName = dis.readUTF();
			playerId = dis.readUTF();
			if (loginPassword == null) {
				BaseScreen.queueEffect(1);
			}
			if (CwMidlet.serverLink.getSetting("control.login") != null) {
				loginName = CwMidlet.serverLink.getSetting("control.login");
			}
			if (CwMidlet.serverLink.getSetting("control.password") != null) {
				loginPassword = CwMidlet.serverLink
						.getSetting("control.password");
			}

			readGameState(dis);

			if (state.version == 1) {
				BaseScreen.cursorX = state.timeE;
				BaseScreen.cursorY = state.timeF;

				BaseScreen.viewX = state.timeE;
				BaseScreen.viewY = state.timeF;
			} else {
				if (selectChain.length != 0) {
					BaseScreen.cursorX = selectChain[0].level;
					BaseScreen.cursorY = selectChain[0].slot;

					BaseScreen.viewX = selectChain[0].level;
					BaseScreen.viewY = selectChain[0].slot;
				} else {
					BaseScreen.cursorX = 0;
					BaseScreen.cursorY = 0;

					BaseScreen.viewX = 0;
					BaseScreen.viewY = 0;
				}
			}

			readConfigData(dis);
			log.logMessage("memory :"
					+ (runtime.totalMemory() - runtime.freeMemory()));
			try {
				saveState(1);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (state.version == defaultLevel) {
				BaseScreen.queueEffect(3);
			}

		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void startSpending() {
		CwMidlet.state.countC -= 5;
		CwMidlet.state.titleText = CwMidlet.taskQueue.label;
		CwMidlet.state.flagR = true;
		GameController.setState(2);
	}

	public static final void cancelSpending() {
		CwMidlet.state.titleText = "";
		CwMidlet.state.flagR = false;
		GameController.setState(2);
	}

	public static final void readPosition(DataInputStream dis) {
		try {
			CwMidlet.state.timeB = dis.readInt();
			CwMidlet.state.countC = dis.readInt();

			BaseScreen.refreshView();

			GameController.setState(2);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void refreshView() {
		ScreenManager.closePopup();

		GameController.showMessageId(397);

		GameController.setState(2);
	}

	public static final void removeCompletedItems() {
		CwMidlet.state.titleText = CwMidlet.events.selected.text;
		CwMidlet.state.flagR = false;
		Vector vec = new Vector();
		for (EventEntry i : EventList.entries) {
			if (!i.hasFlag((byte) 1)) {

				vec.addElement(i);
			}
		}

		EventList.entries = new EventEntry[vec.size()];
		vec.copyInto(EventList.entries);

		ScreenManager.closePopup();

		GameController.showMessage(CwMidlet.getString(392)
				+ CwMidlet.state.titleText);

		GameController.setState(2);
	}

	public static final void removeItemsByType() {
		Vector vec = new Vector();
		for (int i = 0; i < EventList.entries.length; i++) {
			if (EventList.entries[i].day != events.selected.day) {

				vec.addElement(EventList.entries[i]);
			}
		}

		EventList.entries = new EventEntry[vec.size()];
		vec.copyInto(EventList.entries);

		ScreenManager.closePopup();

		GameController.showMessageId(393);

		GameController.setState(2);
	}

	public static final void readEventList(DataInputStream dis) {
		try {
			short count = dis.readShort();
			events.readEntries(dis, count);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void readHintsList(DataInputStream dis) {
		try {
			short size = dis.readShort();
			int[] intArray = new int[size];
			RankInfo[] arr = new RankInfo[size];

			for (int count = 0; count < size; count++) {
				arr[count] = new RankInfo(dis);
				intArray[count] = arr[count].id;

				if (!CwMidlet.state.timers.ranks.containsKey(new Integer(
						arr[count].id))) {
					CwMidlet.state.timers.ranks.put(new Integer(arr[count].id),
							arr[count]);
				}
			}

			if (size == 0) {
				GameController.showMessageId(466);
				GameController.setState(2);
			}

			int[] oldArray = CwMidlet.state.unlockedIds;
			int[] temp = new int[intArray.length + oldArray.length];
			System.arraycopy(oldArray, 0, temp, 0, oldArray.length);
			System.arraycopy(intArray, 0, temp, oldArray.length,
					intArray.length);

			CwMidlet.state.countC = dis.readInt();
			CwMidlet.state.timeB = dis.readInt();
			CwMidlet.state.unlockedIds = temp;

			BaseScreen.refreshView();
			GameController.setState(46);

			unitListScreen.showUnitsByIds(intArray, false);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void readChatMessage(DataInputStream dis) {
		try {
			int type = dis.readInt();
			String author = dis.readUTF();
			author += CwMidlet.loginName;
			String text = dis.readUTF();
			mail.addMessage(new StringBuffer().append("").append(type)
					.toString(), text, author);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void readChainUpdate(DataInputStream dis) {
		Unit item = new Unit();
		item.read(dis);

		for (int n = 0; n < selectChain.length; n++) {
			if (selectChain[n].id == item.id) {
				selectChain[n] = item;
				break;
			}
		}

		if (BaseScreen.pendingUnit != null) {
			int[] tempChain = new int[state.unlockedIds.length - 1];
			boolean delete = false;
			int index = 0;

			for (int i : state.unlockedIds) {
				if (BaseScreen.pendingUnit.id == i && delete == false) {
					delete = true;
				} else {
					tempChain[index++] = i;
				}
			}

			BaseScreen.pendingUnit = null;
			state.unlockedIds = tempChain;
		}

		GameController.setState(2);

		PathAnimator.clearPath();

		sortChain();

		BaseScreen.cursorX = item.level;
		BaseScreen.cursorY = item.slot;

		BaseScreen.viewX = item.level;
		BaseScreen.viewY = item.slot;

		GameController.setState(2);
		GameController.requestRedraw();

		if (ScreenManager.currentDisplay == CwMidlet.baseScreen) {
			BaseScreen.refreshMapArea(true);
			BaseScreen.buildStatusBar(item.level, item.slot);
		}
		BaseScreen.showSelectionPreview(item);
	}

	public static void readEventBatch(DataInputStream dis) {
		try {
			short size = dis.readShort();
			events.readEntries(dis, size);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static void readChatLog(DataInputStream dis) {
		try {
			short page = dis.readShort();
			short countMsg = dis.readShort();
			short currentPage = dis.readShort();
			StringBuffer buf = new StringBuffer(dis.readUTF());
			MessageLog.lines = new Vector();
			if (MessageLog.pages == null) {
				MessageLog.pages = new Vector();
			} else {
				int page2 = ((Integer) MessageLog.pages
						.elementAt(1 + (MessageLog.pageIndex << 1))).intValue();
				StringBuffer buffer = (StringBuffer) MessageLog.pages
						.elementAt(MessageLog.pageIndex << 1);
				MessageLog.pages
						.removeElementAt(1 + (MessageLog.pageIndex << 1));
				MessageLog.pages
						.removeElementAt(MessageLog.pageIndex << 1);
				MessageLog.pages.addElement(buffer);
				MessageLog.pages.addElement(new Integer(page2));
			}

			MessageLog.pages.addElement(buf);
			MessageLog.pages.addElement(new Integer(MessageLog.pageNumber));

			MessageLog.pageIndex = MessageLog.pages.size() / 2 - 1;
			if (MessageLog.pageIndex > 0 && !MessageLog.backLinkShown) {
				MessageLog.appendBackLink(buf);
			}

			MessageLog.wrapText(buf.toString(), ScreenManager.screenWidth, 7, MessageLog.lines,
					true);

			receivedMessages.show();

		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static void readPrompt(DataInputStream dis) {
		Report p = new Report();
		p.readFrom(dis);
		MessageLog.lines = new Vector();

		MessageLog.wrapText(p.buildReport(), ScreenManager.screenWidth, 7, MessageLog.lines,
				true);

		receivedMessages.show();

	}

	public static void readPeerState(DataInputStream dis) {
		events.readMatches(dis);
	}

	public static void readEventsAndRefresh(DataInputStream dis) {
		try {
			short count = dis.readShort();
			if (count > 0) {
				events.readEntries(dis, count);
			}

			ScreenManager.refreshDisplay();

		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static void showHelpDialog() {
		ScreenManager.closePopup();
		ScreenManager.showPopup(new PopupText(4,
				CwMidlet.getString(223)));
	}

	public static void showWelcome() {

		GameMenu.emailField.getString();
		ScreenManager.showPopup(new PopupText(4,
				getString(302)));
	}

	public static void resetSelection() {
		state.turn = -1;
		state.turnStep = 0;

		EventList.entries = null;
		events.reset();

		GameController.setState(2);
	}

	public static final void readTurnState(DataInputStream dis) {
		try {
			boolean b = (dis.readByte() != 0);
			if (b) {
				readStateSnapshot(dis);
			} else {
				state.countF = dis.readInt();
			}

			BaseScreen.refreshView();
			PathAnimator.clearPath();
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final synchronized void readStateSnapshot(DataInputStream dis) {
		newGame = new GameState(dis);
		BaseScreen.buildMoveQueue();
	}

	public static final void readMapUpdate(DataInputStream dis) {
		readGameState(dis);

		updateBounds();

		BaseScreen.refreshMapArea(true);
		BaseScreen.resetScroll();
		updateBounds();
	}

	public static final void readMapRefresh(DataInputStream dis) {
		readGameState(dis);

		updateBounds();

		BaseScreen.refreshMapArea(true);
		BaseScreen.resetScroll();

		GameController.setState(2);

	}

	public static final void readStateSwitch(DataInputStream dis) {
		try {
			byte flag = dis.readByte();
			if (flag == 0x0) {
				readFullState(dis);
				return;
			}
			readEventList(dis);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void readFullState(DataInputStream dis) {
		tiles.clear();
		try {

			resetCaches();
			readGameState(dis);

			GameController.setMenuKind(CwMidlet.state.version);

			BaseScreen.cursorX = selectChain[0].level;
			BaseScreen.cursorY = selectChain[0].slot;

			BaseScreen.viewX = selectChain[0].level;
			BaseScreen.viewY = selectChain[0].slot;

			GameController.setState(2);
			GameController.requestRedraw();
			BaseScreen.refreshMapArea(true);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		BaseScreen.buildStatusBar(BaseScreen.cursorX, BaseScreen.cursorY);
		ScreenManager.frameCount = 0;
		BaseScreen.queueEffect(3);
	}

	public static final void readRestartState(DataInputStream dis) {
		tiles.clear();

		ScreenManager.closePopup();

		resetCaches();
		readGameState(dis);
		readConfigData(dis);
		GameController.setMenuKind(CwMidlet.state.version);

		BaseScreen.cursorX = state.timeE;
		BaseScreen.cursorY = state.timeF;

		BaseScreen.viewX = state.timeE;
		BaseScreen.viewY = state.timeF;

		GameController.setState(2);
		GameController.requestRedraw();
		BaseScreen.refreshMapArea(true);

		BaseScreen.clearFlag(0);
	}

	public static final void readGameState(DataInputStream dis) {
		short TEMPnumber = state.playerMode;
		previousTurn = state.turn;
		state.read(dis);
		applyMapChange();

		if ((CwMidlet.state.playerMode == 0 && TEMPnumber == -1)
				|| (CwMidlet.state.playerMode == 0 && CwMidlet.state.flagE)
				|| (CwMidlet.state.owned.length == 0 && CwMidlet.state.flagE)) {

			ScreenManager.closePopup();
			String s = ((CwMidlet.state.notice.useAlias) ? CwMidlet.state.notice.alias
					: CwMidlet.state.notice.name)
					+ " " + getString(344);

			if (GameController.askYesNo(s) == 1001) {
				recordStore.markHint(504, 3);
				worker.sendRestart(playerName);
			}
			PathAnimator.resetState(false);

			return;

		}

	}

	private static final void applyMapChange() {
		GameController.setMenuKind(CwMidlet.state.version);

		int TEMPnumber2 = 0;
		if (CwMidlet.selectChain != null) {
			TEMPnumber2 = CwMidlet.selectChain.length;
		}

		spot = new SpotInfo();
		areaCache = new Hashtable();
		rebuildChain();
		updateBounds();

		if (TEMPnumber2 == 0 || TEMPnumber2 != CwMidlet.selectChain.length) {
			BaseScreen.selectedIndex = -1;
			worker.timeout = 1000;
		}

		if (ScreenManager.currentDisplay == baseScreen) {
			BaseScreen.refreshMapArea(true);
			BaseScreen.buildStatusBar(BaseScreen.cursorX, BaseScreen.cursorY);
		}

		PathAnimator.clearPath();

		busy = false;
		BaseScreen.setFlag(1);
		BaseScreen.clearFlag(2);
		BaseScreen.clearFlag(4);
		BaseScreen.clearFlag(8);
		BaseScreen.clearFlag(0x100);

		if (CwMidlet.state.flagX) {
			BaseScreen.setFlag(0x800);
		}

		if (CwMidlet.state.flagB) {
			BaseScreen.setFlag(0x40000);
		}

		if (CwMidlet.state.flagZ && CwMidlet.state.flagX == false) {
			BaseScreen.setFlag(0x1000);
		}
	}

	public static final void applyNewGame() {
		if (newGame.playerMode == 0 && CwMidlet.state.playerMode != 0) {
			BaseScreen.setFlag(65536);
		}
		if (newGame.flagY == false) {
			newGame.notice = CwMidlet.state.notice;
		}
		if (newGame != null) {
			state = newGame;
		}

		if (newGame.owned.length == 0) {
			return;
		}

		if (newGame.status == 0) {
			ScreenManager.closePopup();
			GameController.askById(343);
			worker.sendRestart(playerName);
			return;
		}
		applyMapChange();

	}

	public static final void readTileBlocks(DataInputStream dis) {
		try {
			short count = dis.readShort();
			for (int i = 0; i < count; i++) {
				int xCoord = dis.readInt();
				int yCoord = dis.readInt();
				TileBlock newBlock = new TileBlock();
				InputStream inputStream = dis;
				TileBlock m = newBlock;
				for (int k = 0; k < 64; k++) {
					m.bits[k] = (byte) inputStream.read();
				}
				tiles.put(packPoint(xCoord, yCoord), newBlock);

			}
			BaseScreen.resetScroll();
			if (GameController.getState() == 0) {
				BaseScreen.refreshMapArea(true);
				GameController.setState(2);
				BaseScreen.buildStatusBar(BaseScreen.cursorX, BaseScreen.cursorY);
			}

		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void readConfigData(DataInputStream dis) {
		try {
			byte countA = dis.readByte();
			unitTypes = new UnitType[countA];
			for (int i = 0; i < countA; i++) {
				UnitType item = new UnitType();

				UnitType outItem = item;
				DataInput inputStream = dis;
				UnitType pr = item;

				outItem.byteA = inputStream.readByte();
				pr.byteB = inputStream.readByte();
				pr.shortC = inputStream.readShort();
				pr.shortD = inputStream.readShort();
				pr.shortE = inputStream.readShort();
				pr.byteF = inputStream.readByte();
				pr.shortG = inputStream.readShort();
				pr.shortI = inputStream.readShort();
				pr.byteJ = inputStream.readByte();
				pr.shortK = inputStream.readShort();
				pr.byteH = inputStream.readByte();
				pr.label = inputStream.readUTF();
				unitTypes[i] = item;
			}

			byte countB = dis.readByte();
			countB = (byte) (countB - 1);
			itemTypes = new ItemType[countB];

			// the first entry is read and skipped
			ItemType unit = new ItemType();
			unit.read(dis);

			for (int i = 0; i < countB; i++) {
				unit = new ItemType();
				unit.read(dis);
				itemTypes[i] = unit;
			}

			statFactorF = dis.readShort();
			statFactorG = dis.readShort();
			statFactorH = dis.readShort();
			statFactorI = dis.readShort();
			statFactorJ = dis.readShort();

			int cfgVer = dis.readInt();
			String cfg = dis.readUTF();

			String[] dirtyPartners = KeyValue.splitByChar(cfg, ',');
			for (String dirtyPartner : dirtyPartners) {
				if (dirtyPartner == null || dirtyPartner.length() <= 0) {
					continue;
				}
				String[] kv = KeyValue.splitByChar(dirtyPartner, ':');
				if (kv.length > 0) {
					MailBox.settings.put(kv[0], kv[1]);
				}
			}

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

			GameController.requestRedraw();

		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final void readMoveResult(DataInputStream dis, long tile) {
		try {
			int startX = selectChain[BaseScreen.selectedIndex].level;
			int startY = selectChain[BaseScreen.selectedIndex].slot;

			selectChain[BaseScreen.selectedIndex].applySlot(BaseScreen.tileShaded);

			DataTables temp = new DataTables();

			byte kind = dis.readByte();

			temp.load(dis);

			DataTables target = CwMidlet.state.timers;
			DataTables newData = temp;

			Enumeration shopKeys = newData.shopItems.keys();
			Enumeration shopValues = newData.shopItems.elements();
			while (shopValues.hasMoreElements()) {
				target.shopItems.put(shopKeys.nextElement(),
						shopValues.nextElement());
			}

			Enumeration mapKeys = newData.mapItems.keys();
			Enumeration mapValues = newData.mapItems.elements();
			while (mapValues.hasMoreElements()) {
				target.mapItems.put(mapKeys.nextElement(),
						mapValues.nextElement());
			}

			Enumeration rankKeys = newData.ranks.keys();
			Enumeration rankValues = newData.ranks.elements();

			while (rankValues.hasMoreElements()) {
				target.ranks.put(rankKeys.nextElement(),
						rankValues.nextElement());
			}

			selectChain[BaseScreen.selectedIndex].level = unpackX(tile);
			selectChain[BaseScreen.selectedIndex].slot = unpackY(tile);
			selectChain[BaseScreen.selectedIndex].stage = kind;

			int oldY = startY;
			int oldX = startX;
			DataTables newDataa = newData;
			int newX = BaseScreen.targetX;
			int newY = BaseScreen.targetY;

			int dX = newX - oldX;
			int dY = newY - oldY;

			int cX = newX > oldX ? oldX - 4 : newX - 4;
			int cY = newY > oldY ? oldY - 4 : newY - 4;

			int sizeX = dX == 0 ? 8 : 10;
			int sizeY = dY == 0 ? 8 : 10;

			// drop objects that left the visible radius of every unit
			for (int i = 0; i < sizeX; i++) {
				for (int k = 0; k < sizeY; k++) {
					int xxx = cX + i;
					int yyy = cY + k;

					int dist1 = (xxx - oldX) * (xxx - oldX) + (yyy - oldY)
							* (yyy - oldY);

					// distance to new cursor

					int dist2 = (xxx - newX) * (xxx - newX) + (yyy - newY)
							* (yyy - newY);

					if (dist2 > dist1) {
						if (dist2 > 16 && dist1 <= 16) {
							if (CwMidlet.state.timers.actions
									.containsKey(packPoint(xxx, yyy))
									|| CwMidlet.state.timers.effects
											.containsKey(packPoint(xxx, yyy))
									|| CwMidlet.state.timers.shopItems
											.containsKey(packPoint(xxx, yyy))
									|| CwMidlet.state.timers.mapItems
											.containsKey(packPoint(xxx, yyy))) {
								boolean free = true;

								for (int j = 0; j < CwMidlet.selectChain.length; j++) {
									int dist3 = (xxx - CwMidlet.selectChain[j].level)
											* (xxx - CwMidlet.selectChain[j].level)
											+ (yyy - CwMidlet.selectChain[j].slot)
											* (yyy - CwMidlet.selectChain[j].slot);

									if (dist3 <= 16) {
										free = false;
										break;
									}
								}

								if (free) {

									CwMidlet.state.timers.actions
											.remove(packPoint(xxx, yyy));
									CwMidlet.state.timers.effects
											.remove(packPoint(xxx, yyy));
									CwMidlet.state.timers.shopItems
											.remove(packPoint(xxx, yyy));
									CwMidlet.state.timers.mapItems
											.remove(packPoint(xxx, yyy));
								}

							}
						}

					}
				}
			}

			Enumeration nameKeys = newDataa.names.keys();
			for (int loop = 0; loop < newDataa.names.size(); loop++) {
				Integer key = (Integer) nameKeys.nextElement();

				CwMidlet.state.timers.names.put(key, newDataa.names.get(key));
			}

			try {
				Enumeration list1 = newDataa.effects.keys();
				for (int i = 0; i < newDataa.effects.size(); i++) {
					Long key = (Long) list1.nextElement();

					CwMidlet.state.timers.effects.put(key,
							newDataa.effects.get(key));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				log.logError(
						"Update visibleEnemy"
								+ ex.getClass().getName()
								+ ex.getMessage(), ex);

			}

			Enumeration list2 = newDataa.actions.keys();
			for (int i = 0; i < newDataa.actions.size(); i++) {
				Long key = (Long) list2.nextElement();
				CwMidlet.state.timers.actions
						.put(key, newDataa.actions.get(key));

			}

			updateBounds();

			sortChainByGroup();

			BaseScreen.resetScroll();
			BaseScreen.tileShaded.changed = true;

			SessionState oldSessionState = new SessionState();

			oldSessionState.slot = BaseScreen.selectedIndex;
			oldSessionState.score = new Integer(
					selectChain[BaseScreen.selectedIndex].id);
			oldSessionState.bestScore = null;

			oldSessionState.timeLimit = null;
			oldSessionState.timeLeft = null;

			oldSessionState.startTile = BaseScreen.tileShaded;
			oldSessionState.startPos = packPoint(startX, startY);
			oldSessionState.endTile = null;
			oldSessionState.endPos = new Long(tile);
			oldSessionState.frames = null;
			oldSessionState.frameIndex = 0;

			oldSessionState.frameDelay = 1;
			oldSessionState.history = null;
			oldSessionState.nameBuffer = null;

			oldSessionState.path = PathAnimator.getPathAsVector();

			PathAnimator.queueFromRecord(oldSessionState);

			PathAnimator.startTransition(true, false, false);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}

	}

	public static final void readLevelState(DataInputStream dis) {
		spot.read(dis);

		if (spot.members.length == 0) {
			CwMidlet.state.timers.actions
					.remove(packPoint(CwMidlet.spot.x, CwMidlet.spot.y));
			BaseScreen.refreshMapArea(true);
		}
		EnemyGroup gr;

		if ((gr = (EnemyGroup) CwMidlet.state.timers.actions.get(packPoint(
				CwMidlet.spot.x, CwMidlet.spot.y))) != null) {
			if ((CwMidlet.spot.members[0].rank > gr.leader.rank)
					|| ((CwMidlet.spot.members[0].rank == gr.leader.rank) && (CwMidlet.spot.members[0].id < gr.leader.id))) {
				gr.leader = CwMidlet.spot.members[0];
				BaseScreen.refreshMapArea(true);
			}

		}
	}

	public static final void readTargetUnit(DataInputStream dis) {
		try {
			short len = dis.readShort();
			byte[] imageBuf = new byte[len];

			log.logMessage("Trying to recover image from stream, size = "
					+ len);
			dis.readFully(imageBuf);
			Image loadedImage = Image.createImage(imageBuf, 0, len);
			log.logMessage("Image recovered");

			int imgIdx = pendingImageIndex;

			storeImage: {
				synchronized (IMAGE_STORE_NAME) {
					RecordStore imageStorage;
					try {
						imageStorage = RecordStore.openRecordStore(
								IMAGE_STORE_NAME, true);
					} catch (RecordStoreException rsne) {
						log.logError(
								"" + rsne.getClass().getName()
										+ rsne.getMessage(), rsne);
						break storeImage;
					}

					// check space available for images
					int spaceAvailable = imageStorage.getSizeAvailable();
					if (imageBuf.length >= spaceAvailable) {
						try {
							imageStorage.closeRecordStore();
							RecordStore.deleteRecordStore(IMAGE_STORE_NAME);

							imageStorage = RecordStore.openRecordStore(
									IMAGE_STORE_NAME, true);
						} catch (RecordStoreException rsne) {
							log.logError(
									""
											+ rsne.getClass()
													.getName()
											+ rsne.getMessage(), rsne);
							break storeImage;
						}
					}

					ByteArrayOutputStream data1 = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(
							data1);

					out.writeInt(imgIdx);
					out.writeInt(imageBuf.length);

					out.write(imageBuf);
					out.flush();

					try {
						log.logMessage("Begin storing image");
						imageStorage.addRecord(data1.toByteArray(), 0,
								data1.size());
					} catch (Exception ex) {
						log.logError(""
								+ ex.getClass().getName()
								+ ex.getMessage(), ex);
					}
					out.close();
					data1.close();

					imageStorage.closeRecordStore();
				}
			}

			imageCache[imgIdx] = loadedImage;
			log.logMessage("Image stored");

		} catch (Throwable t) {
			log.logError("Error during saving images into RMS "
					+ t.getClass().getName()
					+ t.getMessage(), t);
			t.printStackTrace();
		} finally {
			pendingImageIndex = -1;
		}
	}

	public static final void readUnitStatus(DataInputStream dis) {
		Unit unit = selectChain[BaseScreen.selectedIndex];

		actionResult.read(dis);

		spot.x = BaseScreen.targetX;
		spot.y = BaseScreen.targetY;

		spot.read(dis);

		BaseScreen.anchorX = unit.level;
		BaseScreen.anchorY = unit.slot;

		unit = selectChain[BaseScreen.selectedIndex];

		if (unit.locked) {
			actionResult.reward = new Reward();
			actionResult.reward.read(dis);
		}

		EnemyGroup gr = (EnemyGroup) CwMidlet.state.timers.actions.get(packPoint(
				BaseScreen.targetX, BaseScreen.targetY));

		if ((actionResult.targetRemains() == false && gr.size == 1) || (spot.members.length == 0)) {
			CwMidlet.state.timers.actions.remove(packPoint(
					BaseScreen.targetX, BaseScreen.targetY));
		} else {
			gr.leader = spot.members[0];
			gr.size = (byte) spot.members.length;
		}

		if (actionResult.targetRemains() == false) {
			BaseScreen.queueEffect(5);
		}

		if (actionResult.isUnitAlive() == false) {
			removeChainEntry(unit, actionResult.reward);
			BaseScreen.selectedIndex = -1;
		} else {
			if (unit.kind != actionResult.kind) {
				BaseScreen.pendingTooltip = true;
			}

			unit.kind = actionResult.kind;
			unit.rank = actionResult.rank;
			unit.count = actionResult.count;
			unit.stage = actionResult.stage;
		}

		CwMidlet.state.playerMode = actionResult.playerMode;
		if (CwMidlet.state.playerMode == -1) {
			BaseScreen.setFlag(16384);
			BaseScreen.setFlag(32768);
		}
		if (CwMidlet.state.playerMode == 0 && GameController.getMenuKind() != 1) {
			BaseScreen.setFlag(65536);
		}

		if (actionResult.hasNewRank()) {
			CwMidlet.state.timers.ranks.put(
					new Integer(actionResult.newRank.id), actionResult.newRank);

			int[] oldArray = CwMidlet.state.unlockedIds;
			int[] temp = new int[oldArray.length + 1];
			System.arraycopy(oldArray, 0, temp, 0, oldArray.length);

			temp[oldArray.length] = actionResult.newRank.id;

			CwMidlet.state.unlockedIds = temp;
			BaseScreen.setFlag(524288);
		}

		sortChain();

		BaseScreen.buildStatusBar(actionResult.resultCode, actionResult.resultValue);
	}

	public static final synchronized void readCombatUpdate(
			DataInputStream dis, boolean b) {
		actionResult.read(dis);

		spot.x = BaseScreen.targetX;
		spot.y = BaseScreen.targetY;

		spot.read(dis);

		actionResult.readState(dis);

		CwMidlet.state.countD = actionResult.actionPoints;

		Unit item = selectChain[BaseScreen.selectedIndex];
		if (item.kind != actionResult.kind) {
			BaseScreen.pendingTooltip = true;
		}

		item.kind = actionResult.kind;
		item.rank = actionResult.rank;
		item.count = actionResult.count;
		item.stage = actionResult.stage;
		item.applySlot(BaseScreen.tileShaded);

		EnemyGroup gr = (EnemyGroup) CwMidlet.state.timers.actions.get(packPoint(
				BaseScreen.targetX, BaseScreen.targetY));

		if ((actionResult.targetRemains() == false && gr.size == 1) || (spot.members.length == 0)) {
			CwMidlet.state.timers.actions.remove(packPoint(
					BaseScreen.targetX, BaseScreen.targetY));
		} else {
			gr.leader = spot.members[0];
			gr.size = (byte) spot.members.length;
		}

		CwMidlet.state.playerMode = actionResult.playerMode;
		if (CwMidlet.state.playerMode == -1) {
			BaseScreen.setFlag(16384);
			BaseScreen.setFlag(32768);
		}
		if (CwMidlet.state.playerMode == 0 && GameController.getMenuKind() != 1) {
			BaseScreen.setFlag(65536);
		}
		if (actionResult.hasNewRank()) {
			CwMidlet.state.timers.ranks.put(
					new Integer(actionResult.newRank.id), actionResult.newRank);
			BaseScreen.setFlag(524288);
		}
		if (actionResult.hasNewRank()) {
			CwMidlet.state.timers.ranks.put(
					new Integer(actionResult.newRank.id), actionResult.newRank);

			int[] oldArray = CwMidlet.state.unlockedIds;
			int[] temp = new int[oldArray.length + 1];
			System.arraycopy(oldArray, 0, temp, 0, oldArray.length);

			temp[oldArray.length] = actionResult.newRank.id;

			CwMidlet.state.unlockedIds = temp;
			BaseScreen.setFlag(524288);
		}
		BaseScreen.showCombatResult(b, actionResult.resultCode);
	}

	public static final synchronized void rebuildChainFromEvents() {
		MapObject ch;
		(ch = (Unit) UnitListScreen.currentItem()).moveTo(BaseScreen.previousTile);
		BaseScreen.getSelected().applySlot(BaseScreen.tileShaded);

		if (ch != null) {
			for (int i = 0; i < CwMidlet.state.owned.length; i++) {
				if (CwMidlet.state.owned[i].id == ch.id) {
					CwMidlet.state.owned[i].level = BaseScreen.getSelected().level;
					CwMidlet.state.owned[i].slot = BaseScreen.getSelected().slot;
				}
			}
		}

		BaseScreen.getSelected().stage--;

		CwMidlet.state.countD -= CwMidlet.statFactorJ;

		rebuildChain();
		BaseScreen.resetSelection();
	}

	public static final synchronized void moveUnitToRegion() {
		MapObject ch;
		(ch = (Unit) UnitListScreen.currentItem()).moveTo(BaseScreen.previousTile);

		if (ch != null) {
			for (int i = 0; i < state.owned.length; i++) {
				if (state.owned[i].id == ch.id) {
					state.owned[i].level = state.region.tileX;
					state.owned[i].slot = state.region.tileY;
				}
			}
		}

		state.countC -= (state.region.level << 1) + 1;
		state.region.level++;

		rebuildChain();
		BaseScreen.refreshMapArea(true);
		GameController.setState(2);
		BaseScreen.moveCursorTo(state.region.tileX, state.region.tileY, false);
	}

	public static final synchronized void readSyncState(DataInputStream dis) {
		actionResult.read(dis);

		spot.x = BaseScreen.targetX;
		spot.y = BaseScreen.targetY;

		spot.read(dis);

		actionResult.readState(dis);
		state.countD = actionResult.actionPoints;

		Unit selectedUnit = selectChain[BaseScreen.selectedIndex];
		if (selectedUnit.kind != actionResult.kind) {
			BaseScreen.pendingTooltip = true;
		}

		selectedUnit.kind = actionResult.kind;
		selectedUnit.rank = actionResult.rank;
		selectedUnit.count = actionResult.count;
		selectedUnit.stage = actionResult.stage;

		EnemyGroup gr = (EnemyGroup) state.timers.actions.get(packPoint(
				BaseScreen.targetX, BaseScreen.targetY));

		if (gr == null) {
			for (int i = 0; i < selectChain.length; i++) {
				for (int j = 0; j < spot.members.length; j++) {
					if (selectChain[i].id == spot.members[j].id) {
						selectChain[i].rank = spot.members[j].rank;
					}
				}
			}

			rebuildChain();
		} else {
			spot.members[0].copyTo(gr.leader);
		}

		BaseScreen.setStatus(actionResult.resultCode);
	}

	public static final synchronized Unit readAddedBuilding(DataInputStream dis) {
		try {
			Unit itm = new Unit();
			itm.read(dis);

			Unit[] tempArr = new Unit[state.owned.length + 1];

			System.arraycopy(state.owned, 0, tempArr, 0, state.owned.length);
			tempArr[state.owned.length] = itm;
			state.owned = tempArr;

			rebuildChain();

			for (int i = 0; i < selectChain.length; i++) {
				if (selectChain[i] == itm) {
					BaseScreen.selectedIndex = i;
					break;
				}
			}

			if (selectChain[BaseScreen.selectedIndex].level != BaseScreen.cursorX
					|| selectChain[BaseScreen.selectedIndex].slot != BaseScreen.cursorY) {
				BaseScreen.moveCursorTo(
						selectChain[BaseScreen.selectedIndex].level,
						selectChain[BaseScreen.selectedIndex].slot, false);
			}

			state.timeB = dis.readInt();

			state.applyGrowth(dis.readShort());

			busy = false;

			BaseScreen.refreshMapArea(true);
			BaseScreen.buildStatusBar(BaseScreen.cursorX, BaseScreen.cursorY);

			BaseScreen.queueEffect(2);
			return itm;
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final synchronized void readLevelState2(DataInputStream dis) {
		try {
			if (CwMidlet.worker.requestType == 13) {
				state.flagM = dis.readByte();
				state.flagN = dis.readByte();
				state.timeB = dis.readInt();
			} else if (CwMidlet.worker.requestType == 14) {
				state.flagM = 0;
				state.flagN = 0;

			}
			busy = false;

			CwMidlet.unitListScreen.buildDetails();

			BaseScreen.refreshView();

			ScreenManager.refreshDisplay();
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}

	}

	public static synchronized void readLevelState3(DataInputStream dis) {
		Unit item = GameController.getSelectedUnit();
		Reward itm = new Reward();
		if (item.locked) {
			itm.read(dis);
		}

		BaseScreen.selectedIndex = -1;

		removeChainEntry(item, itm);

		BaseScreen.refreshMapArea(true);
		BaseScreen.buildStatusBar(BaseScreen.cursorX, BaseScreen.cursorY);
		busy = false;
		if (GameController.getState() == 14) {
			CwMidlet.unitListScreen.showUnitMenu(item);
			return;
		}
		if (GameController.getState() == 19) {
			CwMidlet.unitListScreen.showFlagged();
		}
	}

	public static synchronized void readTargetUnit2(DataInputStream dis) {
		try {
			state.timeB = dis.readInt();
			state.countC = dis.readInt();

			Unit syk = GameController.getSelectedUnit();
			syk.locked = true;

			BaseScreen.refreshMapArea(true);

			if (GameController.getState() == 14) {
				CwMidlet.unitListScreen.buildDetails();
			}
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static synchronized void removeSelectedUnit() {
		MapObject mapItem = null;

		if ((mapItem = GameController.getSelectedUnit()) == null) {
			Reward findItem = (Reward) UnitListScreen.currentItem();

			Reward[] tempArr = new Reward[state.rewards.length - 1];
			int index = 0;
			for (int k = 0; k < state.rewards.length; k++) {
				if (state.rewards[k] != findItem) {
					tempArr[index++] = state.rewards[k];
				}
			}
			state.rewards = tempArr;
		} else {
			mapItem.locked = false;
		}

		if (GameController.getState() == 14) {
			CwMidlet.unitListScreen.buildDetails();
		} else if (GameController.getState() == 19) {
			CwMidlet.unitListScreen.removeCurrent();
		}

		BaseScreen.refreshMapArea(true);
	}

	public static synchronized void removeSelectedUnit2(DataInputStream dis) {
		Unit chainUnit = readAddedBuilding(dis);

		Reward findItem = (Reward) UnitListScreen.currentItem();

		Reward[] tempArr = new Reward[state.rewards.length - 1];
		int index = 0;
		for (int k = 0; k < state.rewards.length; k++) {
			if (state.rewards[k] != findItem) {
				tempArr[index++] = state.rewards[k];
			}
		}
		state.rewards = tempArr;

		unitListScreen.moveItemToFront(chainUnit);

	}

	public static final synchronized void readCombatUpdate2(
			DataInputStream dis, boolean b) {
		try {
			if (b) {
				actionResult.readState(dis);
				CwMidlet.state.countD = actionResult.actionPoints;
			}
			actionResult.read(dis);

			spot.x = BaseScreen.targetX;
			spot.y = BaseScreen.targetY;

			spot.read(dis);

			Unit item2 = selectChain[BaseScreen.selectedIndex];

			BaseScreen.anchorX = item2.level;
			BaseScreen.anchorY = item2.slot;

			if (item2.locked) {
				actionResult.reward = new Reward();
				actionResult.reward.read(dis);
			}

			VisibleEnemy gum = (VisibleEnemy) CwMidlet.state.timers.effects.get(packPoint(BaseScreen.targetX, BaseScreen.targetY));

			gum.size = dis.readShort();

			if (gum.size < 1 && spot.members.length > 0) {
				EnemyGroup gr = new EnemyGroup();
				gr.size = (byte) spot.members.length;
				spot.members[0].copyTo(gr.leader);
				gr.kind = spot.kind;
				state.timers.actions.put(packPoint(BaseScreen.targetX, BaseScreen.targetY),
						gr);
			}

			if (actionResult.isUnitAlive() == false) {
				removeChainEntry(item2, actionResult.reward);
				BaseScreen.selectedIndex = -1;
			} else {
				if (item2.kind != actionResult.kind) {
					BaseScreen.pendingTooltip = true;
				}
				item2.kind = actionResult.kind;
				item2.rank = actionResult.rank;
				item2.count = actionResult.count;
				item2.stage = actionResult.stage;
			}

			sortChain();
			BaseScreen.showBattleResult(b, actionResult.resultCode, actionResult.resultValue);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final synchronized void readCombatUpdate3(
			DataInputStream dis, boolean b) {
		try {
			if (b) {
				actionResult.readState(dis);
				CwMidlet.state.countD = actionResult.actionPoints;
			}
			actionResult.read(dis);

			spot.x = BaseScreen.targetX;
			spot.y = BaseScreen.targetY;
			spot.read(dis);

			Unit item2 = selectChain[BaseScreen.selectedIndex];

			BaseScreen.anchorX = item2.level;
			BaseScreen.anchorY = item2.slot;

			if (item2.locked) {
				actionResult.reward = new Reward();
				actionResult.reward.read(dis);
			}

			MapItem enemy = (MapItem) CwMidlet.state.timers.mapItems.get(packPoint(
					BaseScreen.targetX, BaseScreen.targetY));

			enemy.code = dis.readShort();

			if (actionResult.targetRemains() == false) {
				CwMidlet.state.timers.mapItems.remove(packPoint(
						BaseScreen.targetX, BaseScreen.targetY));
			}

			if (actionResult.isUnitAlive() == false) {
				removeChainEntry(item2, actionResult.reward);
				BaseScreen.selectedIndex = -1;
			} else {
				if (item2.kind != actionResult.kind) {
					BaseScreen.pendingTooltip = true;
				}
				item2.kind = actionResult.kind;
				item2.rank = actionResult.rank;
				item2.count = actionResult.count;
				item2.stage = actionResult.stage;
			}

			sortChain();
			BaseScreen.showRetreatPreview(b, actionResult.resultCode, actionResult.resultValue);
		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

	public static final synchronized void readRemoveUnit(DataInputStream dis) {
		try {
			dis.skipBytes(1);
			readGameState(dis);
		} catch (Throwable cfe) {

			throw rethrowUnchecked(cfe);
		}
	}

	public static final synchronized boolean isAreaFree(int x1, int y1, int x2,
			int y2) {
		boolean b = false;
		if ((b = (CwMidlet.tiles.size() == 0))) {
			x1 -= 8;
			y1 -= 8;

			x2 += 8;
			y2 += 8;
		}

		int idx = 0;

		for (int y = TileBlock.byteIndex(y1); y <= TileBlock.byteIndex(y2); y++) {
			for (int x = TileBlock.byteIndex(x1); x <= TileBlock.byteIndex(x2); x++) {
				long packed = packPointLong(x, y);
				if (CwMidlet.tiles.get(new Long(packed)) == null) {
					b = true;
					pendingKeys[idx++] = packed;
				}
			}
		}

		if (b) {
			ScreenManager.closePopup();
			worker.unlock(pendingKeys, idx, CwMidlet.state.version);
		}

		return b;
	}

	public static final synchronized boolean isNearOwnUnit(int x, int y) {
		if (GameController.getMenuKind() == 1) {
			if ((state.timeE - x) * (state.timeE - x) + (state.timeF - y)
					* (state.timeF - y) <= 16) {
				return true;
			}
			if (state.region != null) {
				if ((state.region.tileX - x) * (state.region.tileX - x)
						+ (state.region.tileY - y) * (state.region.tileY - y) <= 16) {
					return true;
				}
			}
		}

		boolean nearUnit = false;
		int size = CwMidlet.selectChain.length;

		for (int i = 0; i < size; i++) {
			if ((selectChain[i].level - x) * (selectChain[i].level - x)
					+ (selectChain[i].slot - y)
					* (selectChain[i].slot - y) <= 16) {
				nearUnit = true;
				break;
			}
		}

		return nearUnit;
	}

	public static final synchronized int getTileValue(int tx, int ty) {
		long tileKey = CwMidlet.packPointLong(TileBlock.byteIndex(tx),
				TileBlock.byteIndex(ty));

		TileBlock block = null;

		// small most-recently-used cache in front of the tile table
		for (int idx = 0; idx < 4; idx++) {
			int slot = (recentIndex + idx) % 4;
			if (recentKeys[slot] == tileKey && recentTiles[slot] != null) {
				block = recentTiles[slot];
				break;
			}
		}

		if (block == null) {
			block = (TileBlock) tiles.get(new Long(tileKey));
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

		int cellIdx = (TileBlock.byteOffset(ty) + (TileBlock.byteOffset(tx) << 3));
		return block.bits[cellIdx];
	}

	private static synchronized void loadImageResources() throws IOException {
		byte magic = 0;

		try {
			magic = (new DataInputStream(Class.forName(
					"CwMidlet").getResourceAsStream("/partner.id")))
					.readByte();
		} catch (ClassNotFoundException e) {

			throw new NoClassDefFoundError(e.getMessage());
		}

		partnerId = magic;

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
				imgStream.read(groupData);

				Image img = null;

				for (int j = 0; j < (imageGroupSizes[k] + 1); j++) {
					if ((img = Image.createImage(groupData,
							imageOffsets[idx], (imageOffsets[idx + 1] - imageOffsets[idx]))) != null) {
						imageCache[imgIdx++] = img;
					}
					idx++;
				}
				idx++;
			}
		} catch (OutOfMemoryError oom) {
			clearImageCache();

		}
	}

	private static final void clearImageCache() {
		log.logMessage("Clear image cache");
		for (int k = 0; k < imageGroupSizes[imageGroupSizes.length - 1]; k++) {
			imageCache[k] = null;
		}

		System.gc();
	}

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

		is.read(imageData);

		Image img = Image.createImage(imageData, 0, endOffset
				- startOffset);

		return img;
	}

	public static final Image getImage(int imageId) {
		Image img = null;
		if (imageId < 0) {
			img = createDimmedImage(imageId);
		} else if (imageId >= 77) {
			// downloaded on demand and cached in the record store
			img = getFallbackImage(imageId);
			if (img != null) {
				imageFlags[imageId - 65] = (short) 1;
			}
		} else {
			if (imageId >= 65) {
				imageId = 65;
			}
			img = getCachedImage(imageId);
		}

		return img;
	}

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
				log.logError("Load image IOException"
						+ ioE.getClass().getName()
						+ ioE.getMessage(), ioE);
			} catch (OutOfMemoryError oom) {
				clearImageCache();

				try {
					return loadResourceImage(imageId);
				} catch (Throwable e) {
					log.logError(
							"Load image OutOfMemory again"
									+ e.getClass().getName()
									+ oom.getMessage(), oom);
					return null;
				}
			}
			return null;
		}
	}

	private static synchronized Image createDimmedImage(int imageIdx) {
		Image dimmed = (Image) imageScaleCache.get(new Integer(imageIdx));

		if (dimmed != null) {
			return dimmed;
		}

		Image source = getImage(-imageIdx);

		int[] src = new int[source.getWidth() * source.getHeight()];
		source.getRGB(src, 0, source.getWidth(), 0, 0, source.getWidth(),
				source.getHeight());
		int[] half = new int[src.length / 2];
		int writeRow = 0;
		int rowNum = 0;
		// keep every second pixel of every second row
		for (int p = 0; p < src.length; p++) {
			if (p % source.getWidth() == 0) {
				rowNum++;
			}
			if (rowNum % 2 == 0) {
				continue;
			}
			if (p % 2 != 0) {
				continue;
			}
			half[writeRow++] = src[p];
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

	private static synchronized Image getFallbackImage(int imageId) {
		int slotIdx = imageId - 65;
		Image img = imageCache[imageId];

		if (img != null) {
			return img;
		}

		if (pendingImageIndex == -1 && worker.pendingCount() <= 0) {
			Image stored = loadImageRecord(imageId);

			if (stored != null) {
				return stored;
			}

			if (pendingImageIndex == -1) {
				pendingImageIndex = imageId;

				if (imageId < 129) {
					worker.requestImage(slotIdx);
				} else {
					worker.requestImage(imageId);
				}

			}
			return Image.createImage(imageCache[51],
					((32) * (ScreenManager.frameCount % 3)), 0, 32, 32,
					0);
		}
		return Image.createImage(imageCache[51],
				((32) * (ScreenManager.frameCount % 3)), 0, 32, 32,
				0);
	}

	public static final synchronized String getString(int idx) {
		String str = "";

		str = strings[idx];
		return str;
	}

	public static final void rebuildChain() {
		try {
			int selectedId = -1;
			if (BaseScreen.selectedIndex >= 0 && BaseScreen.selectedIndex < selectChain.length) {
				selectedId = selectChain[BaseScreen.selectedIndex].id;
			}
			boolean checked[] = new boolean[state.owned.length];
			selectChain = new Unit[state.owned.length];
			// units on the home tile come first, then groups by position
			Long curKey = packPoint(state.timeE, state.timeF);
			int chainOffset = 0;
			while (chainOffset < state.owned.length) {
				Unit leadUnit = null;
				int leadIdx = 0;
				int groupCount = 0;
				boolean changed = true;
				while (changed) {
					changed = false;
					for (int i = 0; i < state.owned.length; i++) {
						if (checked[i])
							continue;
						if (curKey == null) {
							curKey = packPoint(state.owned[i].level,
									state.owned[i].slot);
							leadUnit = state.owned[i];
							leadIdx = i;
							groupCount = 0;
						} else if (packPoint(state.owned[i].level,
								state.owned[i].slot).equals(curKey)) {
							if (leadUnit != null && state.owned[i].rank <= leadUnit.rank && (state.owned[i].rank != leadUnit.rank || state.owned[i].id >= leadUnit.id)) {
								changed = true;
							} else {
								leadUnit = state.owned[i];
								leadIdx = i;
							}
						}
					}
					if (leadUnit != null) {
						checked[leadIdx] = true;
						selectChain[chainOffset++] = leadUnit;
						groupCount++;
						if (leadUnit.id == selectedId) {
							BaseScreen.selectedIndex = chainOffset - 1;
							BaseScreen.repeatCount = groupCount - 1;
						}
						leadUnit = null;
						changed = true;
					}
				}
				curKey = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			log.logError("Creat selectChain exception"
					+ ex.getClass().getName()
					+ ex.getMessage(), ex);
		}
	}

	private static void sortChain() {
		for (int k = 0; k < selectChain.length - 1; k++) {
			if (selectChain[k].level == selectChain[k + 1].level
					&& selectChain[k].slot == selectChain[k + 1].slot
					&& (selectChain[k].rank < selectChain[k + 1].rank
					|| (selectChain[k].rank == selectChain[k + 1].rank && selectChain[k].id > selectChain[k + 1].id))) {
				Unit tempUnit = selectChain[k];
				selectChain[k] = selectChain[k + 1];
				selectChain[k + 1] = tempUnit;
				if (BaseScreen.selectedIndex == k) {
					BaseScreen.selectedIndex = k + 1;
					BaseScreen.repeatCount++;
				} else if (BaseScreen.selectedIndex == k + 1) {
					BaseScreen.selectedIndex = k;
					BaseScreen.repeatCount--;
				}
			}
		}
	}

	private static void sortChainByGroup() {
		int currentId = selectChain[BaseScreen.selectedIndex].id;
		int currentLevel = selectChain[BaseScreen.selectedIndex].level;
		int currentSlot = selectChain[BaseScreen.selectedIndex].slot;

		int end;
		// gather units on the same tile, then order each group by rank and id
		for (int i = 0; i < selectChain.length - 1; i = end, i++) {
			end = i;
			int ln = selectChain[i].level;
			int ls = selectChain[i].slot;

			for (int k = i + 1; k < (selectChain.length); k++) {
				if (ln == selectChain[k].level && ls == selectChain[k].slot
						&& k == end + 1) {
					++end;
				} else if (ln == selectChain[k].level
						&& ls == selectChain[k].slot
						&& end + 1 != k) {
					Unit temp = selectChain[k];
					selectChain[k] = selectChain[++end];
					selectChain[end] = temp;
				}
			}

			if (i != end) {
				boolean f1 = true;
				while (f1) {
					f1 = false;

					for (int k = i; k < end; k++) {
						if ((selectChain[k].rank < selectChain[k + 1].rank)
								|| (selectChain[k].rank == selectChain[k + 1].rank && selectChain[k].id > selectChain[k + 1].id)) {
							Unit temp = selectChain[k];
							selectChain[k] = selectChain[k + 1];
							selectChain[k + 1] = temp;
							f1 = true;
						}
					}
				}
			}
		}

		BaseScreen.repeatCount = 0;
		for (int k = 0; k < selectChain.length; k++) {
			if (selectChain[k].level == currentLevel
					&& selectChain[k].slot == currentSlot
					&& selectChain[k].id != currentId) {
				BaseScreen.repeatCount++;
			}

			if (selectChain[k].id == currentId) {
				BaseScreen.selectedIndex = k;
				return;
			}
		}
	}

	private static void removeChainEntry(Unit ch, Reward item) {
		Unit[] g = new Unit[state.owned.length - 1];
		int index = 0;
		for (int k = 0; k < state.owned.length; k++) {
			if (state.owned[k] != ch) {
				g[index++] = state.owned[k];
			}
		}

		state.owned = g;

		rebuildChain();

		if (ch.locked) {

			int l = state.rewards.length + 1;

			Reward[] it = new Reward[l];

			System.arraycopy(state.rewards, 0, it, 0, state.rewards.length);

			it[it.length - 1] = item;

			state.rewards = it;
		}
	}

	public static final int getResource(int id) {
		switch (id) {
		case 1:
			return CwMidlet.state.flagG;
		case 2:
			return CwMidlet.state.flagH;
		case 3:
			return CwMidlet.state.flagI;
		case 4:
			return CwMidlet.state.flagJ;
		case 5:
			return CwMidlet.state.valueL;
		}

		return 0;
	}

	private static void saveState(int saveCountIncrement) {
		try {
			if (loginName == null || loginPassword == null || CwMidlet.state == null) {
				return;
			}

			log.logMessage("Begin storing state");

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
			out.writeInt(state.turn);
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

			recordStore.save(rs);

			rs.closeRecordStore();

		} catch (Throwable cfe) {
			throw rethrowUnchecked(cfe);
		}
	}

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

				byte[] recordData = re.previousRecord();

				ByteArrayInputStream data = new ByteArrayInputStream(
						recordData);

				DataInputStream in = new DataInputStream(data);
				recordVersion = in.readInt();

				state.turn = in.readInt();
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

				int fagImgCount = in.readInt();

				for (int i = 0; i < fagImgCount; i++) {
					imageFlags[i] = in.readShort();
				}

				try {
					loginPassword = in.readUTF();
				} catch (Exception ex) {

				}

				data.close();
				in.close();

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

				imageFlags = new short[959];

				rs.closeRecordStore();

				try {
					rs = RecordStore.openRecordStore(HINTS_STORE_NAME, false);
				} catch (RecordStoreException rsne) {
					rsne.printStackTrace();
					return;
				}

				recordStore.load(rs);

				rs.closeRecordStore();

			} catch (Throwable t) {
				t.printStackTrace();
				log.logError("restore state exception "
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

	private static Image loadImageRecord(int imageIdx) {
		synchronized (IMAGE_STORE_NAME) {
			RecordStore rs = null;
			try {
				try {
					log.logMessage("Open recordStore");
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
				log.logMessage("image restored");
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
		long rt = runtime.freeMemory();
		s += rt;
		s += randomInt(5000);
		return s;
	}

	public static int getCapacity() {
		return ((state.flagJ << 1) + 8);
	}

	public static int getTotalCost() {
		int t = 0;
		for (int i = 0; i < state.owned.length; i++) {
			t += applyGrowth(unitTypes[state.owned[i].typeIndex].shortI,
					state.owned[i].kind);
		}
		return t;
	}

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
		return (CwMidlet.state.flagG + CwMidlet.state.flagH + CwMidlet.state.flagI
				+ CwMidlet.state.flagJ + CwMidlet.state.valueL) / 5;
	}

	public static int computeDistanceFactor(int value, int x, int y) {
		double dist = Math.sqrt((state.timeE - x)
				* (state.timeE - x) + (state.timeF - y)
				* (state.timeF - y));

		double f = 1.0;
		if (dist > 5.0) {
			f = 1.0 / (1.0 + 0.04 * (dist - 5.0) * (dist - 5.0));
		}

		return (int) Math.floor(f * (value * 20));
	}

	public static void recomputeScore() {
		scoreTotal = 0;
		scoreCount = 0;

		Enumeration list2 = state.timers.shopItems
				.elements();

		MapItem dir = null;

		while (list2.hasMoreElements()) {
			dir = (MapItem) list2.nextElement();
			for (int i = 0; i < state.owned.length; i++) {
				if (state.owned[i].level == dir.posX
						&& state.owned[i].slot == dir.posY) {
					scoreTotal += computeDistanceFactor(
							dir.code, dir.posX, dir.posY);
					scoreCount++;
					break;
				}
			}
		}
	}

	public static int getScore() {
		return scoreTotal;
	}

	public static int getCount() {
		return scoreCount;
	}

	public static int getBonus() {
		return (CwMidlet.state.flagH * 25) + (50) + ((getAverageStat() == 10) ? 100 : 0);
	}

	public static int scaleBy20(int n) {
		return (n * 20);
	}

	public static final int applyGrowth(int value, short z) {
		if (z == 0)
			return value;
		return (short) (12 * (z - 1) * value / 1000 + value);
	}

	public static final short applyRate(int x, short g) {
		if (x == 0)
			return g;
		return (short) (g + ((g * (x - 1) * 4) / 100));
	}

	public static final int applyScaledGrowth(int x, int g) {
		if (x == 0)
			return g;
		return (g + ((g * (x - 1) * 5) / 100));
	}

	public static final int computePower(int a, int b, int c, int d, int e) {
		int f1 = (c > d) ? c : d;
		int top = (f1 > e) ? f1 : e;
		a--;
		return top * (100 + a * 100 / 20) * (b - 1) * a / 200 * 10;
	}

	public static final boolean isTier3Ready(int a, int b) {
		if (a < 3)
			return false;
		if (b < 3)
			return false;
		return true;
	}

	public static final boolean isTier3Unlocked(int a, int b) {
		if (a < 3)
			return false;
		if (b < 3)
			return false;
		return true;
	}

	public static final boolean isTier5Ready(int a, int b) {
		if (a < 5)
			return false;
		if (b < 10)
			return false;
		return true;
	}

	public static final int getLevelCost(int i) {
		int[] levelCosts = { 1, 1, 2, 3, 5, 7, 9, 12, 15, 20, 30, 1 };

		return levelCosts[i];
	}

	public static final int doubleValue(int x) {
		return x << 1;
	}

	public static final int getRegenRate(int selectedIndex) {
		return selectedIndex * 30 / 10 + 2;
	}

	public static final int scaleWithBonus(int level, int rate) {
		return level * (rate + 10) / 10;
	}

	public static final int halfOf(int b) {
		return b / 2;
	}

	public static final int thirdOf(int b) {
		return b / 3;
	}

	public static final String formatTime(int seconds) {
		StringBuffer sb = new StringBuffer();

		sb.append(Integer.toString(seconds / 60));
		sb.append(getString(304));

		sb.append(Integer.toString(seconds % 60));
		sb.append(getString(305));

		return sb.toString();
	}

	public static final int timesTen(int o) {
		return o * 10;
	}

	public static final int getRate(int b) {
		return doubleValue(b) / 10;
	}

	public static final int getOddValue(int b) {
		return (b << 1) + 1;
	}

	public static final String formatDuration(long remainingMills) {
		StringBuffer sb = new StringBuffer();
		long remainingSec = remainingMills / 1000L;
		int year = (int) (remainingSec / 922752000L);
		remainingSec = remainingSec % 922752000L;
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
		throw (T) thrown;
	}
}

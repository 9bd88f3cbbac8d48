/*
 * Shows a paged message list and a battle history browser, driven by server responses. update()
 * sends one list or history request whenever needsRefresh is set. readEntries (messages) or
 * readMatches (history records) parses the reply and builds a CwmlTextLayout panel. paint draws a
 * header and that panel, and handleKey and onResult turn keys, panel buttons and image icons into
 * paging, compose, delete and battle requests. Most paging state (needsRefresh, reverse,
 * pageMarker, entries, matches) is static, so it is shared by every instance.
 */
import java.io.DataInput;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Screen {

	private boolean blinkPhase=true;

	private final static int MODE_BATTLE_ADVISOR = 1;

	private final static int MODE_BATTLE_REPLAY = 3;

	private static Font fontBold12;

	private static Font fontPlain12;

	/**
	 * Starts true so the first update() sends a request. update() clears it after queueing exactly
	 * one request, and paging actions set it again.
	 */
	private static boolean needsRefresh = true;

	/**
	 * Direction flag sent with both list and history requests. resetPosition reads it to place
	 * index before clearing it.
	 */
	private static boolean reverse = false;

	/**
	 * Set by readMatches: false after an empty history reply, true after any reply with records.
	 * handleKey reads it at the edges of the record list.
	 */
	private static boolean hasNextPage = true;

	/**
	 * Paging cursor sent with each list request and overwritten by the int in each list reply.
	 * Opening a tab or action 438 sets it to Integer.MAX_VALUE, 436 sets it to the last entry's id
	 * minus 1, and 437 sets it to the first entry's id.
	 */
	private static int pageMarker = 0;

	/**
	 * Read from each list reply. A value of -1 hides its line in the panel (scoreAway works the
	 * same way).
	 */
	private int scoreHome = 2;

	private int scoreAway = 3;

	/**
	 * Cleared when update() queues a request and set again by resetPosition, which each reply
	 * runs. paint draws nothing while it is false, so the old panel is not drawn between request
	 * and reply.
	 */
	private static boolean active = true;

	/**
	 * True when the last list reply held exactly 10 entries, the page size update() asks for. It
	 * enables the 436 paging entries.
	 */
	private static boolean isFull = false;

	/**
	 * True when the pageMarker in the last reply was above -1. It enables the 437 paging entries.
	 */
	private static boolean hasNewerPage = false;

	private String title = null;

	/**
	 * openTab stores its argument here, so 4 to 7 can appear briefly. The next update() treats any
	 * value other than 3 as a list request and sets mode back to 1.
	 */
	private int mode = MODE_BATTLE_ADVISOR;

	/**
	 * Chosen by openTab. It selects the title, buttons and per-message icons in readEntries and is
	 * sent with list, compose and delete requests.
	 */
	private int tier = 0;

	/**
	 * The message selected for a context action
	 */
	public ChatMessage selected = null;

	private int index = 0;

	/**
	 * History cursor sent by update() in replay mode. openTab(3) takes it from lastBattleId,
	 * readMatches takes the id from the reply, and actions 214 and 215 derive it from the edge
	 * records.
	 */
	private int selectedId = 65536;

	/**
	 * Largest first-entry id seen since the last openTab.
	 */
	public int maxSeen = 0;

	/**
	 * Laid-out panel currently shown. While it is null, paint draws no body and every key goes
	 * straight to handleKey's own logic.
	 */
	private CwmlTextLayout textPanel;

	/**
	 * Replaced wholesale by each list reply.
	 */
	public static ChatMessage[] entries;

	/**
	 * Starts as an empty array so the length checks in handleKey, reset and onResult work before
	 * the first history reply.
	 */
	public static ItemRecord[] matches = new ItemRecord[0];

	/**
	 * Maps a team id to a name for the current history page. The second string of each team is
	 * read and dropped.
	 */
	private static Hashtable teamNames;

	/**
	 * Rebuilt by readEntries. It is null until then, so menuItems needs a list reply to have
	 * arrived first.
	 */
	private Vector menuIds = null;

	/**
	 * Maps a tier (as an Integer) to a panel stored by action 439. openTab(6) checks key 5, and
	 * removeSavedPanel drops the current tier's entry.
	 */
	private Hashtable savedPanels = new Hashtable();

	/**
	 * In tier 5 this decides whether the panel offers the 438 paging button or a 451 button tagged
	 * -1.
	 */
	public boolean isOwner = false;

	/**
	 * The fonts are static, so every new instance replaces them for all instances.
	 */
	public BattleScreen() {
		fontPlain12 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontBold12 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		title = new String("");
	}

	public final int getTier() {
		return this.tier;
	}

	/**
	 * With deleteAll every entry of the current tier is deleted. Otherwise deletion starts at the
	 * given entry, passing the first entry's day and a count of 10.
	 */
	private void deleteEntries(boolean deleteAll, int entryId, int tier) {
		if ((entries == null) || (entries.length == 0)) {
			MainScreen.showMessage(CwMidlet.getString(216));
			MainScreen.setState(2);
		} else {
			CwMidlet.getString(208);
			if(deleteAll) {
				CwMidlet.requestWorker.queueMessageDeleteAll(CwMidlet.sessionId, this.tier);
			} else {
				CwMidlet.requestWorker.queueMessageDelete(CwMidlet.sessionId, entryId, this.entries[0].id, 10, tier);
			}
		}
	}

	/**
	 * Reads reverse before clearing it, so index lands at the end the last request started from. A
	 * reversed history request gives index 0, while a forward one with 5 records gives index 4.
	 */
	public final void resetPosition() {
		active = true;
		if (reverse) {
			this.index = 0;
		} else {
			this.index = (this.matches.length - 1);
		}
		this.selected = null;
		this.textPanel = null;
		// resetPosition always clears reverse, so callers that want a reversed request must set
		// reverse after calling it, as openTab(3) and links 436 and 437 do.
		reverse = false;
	}

	/**
	 * Queues at most one request for each time needsRefresh is set. Replay mode asks for 20
	 * history records around selectedId, and any other mode asks for a page of 10 list entries
	 * from pageMarker for the current tier. The method always returns true.
	 */
	public final boolean update() {

		if (needsRefresh) {
			if (mode == MODE_BATTLE_REPLAY) {
				active = false;
				CwMidlet.getString(229);
				CwMidlet.requestWorker.queueHistory(CwMidlet.sessionId, this.selectedId, 20, reverse);
			} else {
				active = false;
				CwMidlet.getString(5);
				CwMidlet.requestWorker.queueMessageList(CwMidlet.sessionId, pageMarker, 10, reverse, tier);
				// Forces list-type tabs 4 to 7 back to mode 1, the only list mode that paint and
				// onResult handle.
				mode = MODE_BATTLE_ADVISOR;
			}
			needsRefresh = false;
		}

		if (this.textPanel != null) {
			this.textPanel.handleKeys();
		}

		return true;
	}

	public final void removeSavedPanel() {
		this.savedPanels.remove(new Integer(this.tier));
	}

	/**
	 * resetPosition runs before the switch, so the reverse=true set in case 3 survives until
	 * update() sends it. Cases 1, 4, 5 and 7 map to tiers 0, 1, 2 and 5 with screen state 23,
	 * while case 3 opens history at the last battle with state 28. Any other value only resets the
	 * position.
	 */
	public final void openTab(int targetMode) {
		this.maxSeen = 0;
		mode = targetMode;
		this.resetPosition();
		switch (mode) {
			case 1: {
				tier = 0;
				this.textPanel = null;
				pageMarker = Integer.MAX_VALUE;
				needsRefresh = true;
				MainScreen.setState(23);
				break;
			}
			case 3: {
				this.selectedId = CwMidlet.gameState.lastBattleId;
				needsRefresh = true;
				reverse = true;
				MainScreen.setState(28);
				break;
			}
			case 4: {
				tier = 1;
				this.textPanel = null;
				pageMarker = Integer.MAX_VALUE;
				needsRefresh = true;
				MainScreen.setState(23);
				break;
			}
			case 5: {
				tier = 2;
				this.textPanel = null;
				pageMarker = Integer.MAX_VALUE;
				needsRefresh = true;
				MainScreen.setState(23);
				break;
			}
			case 6: {
				// Mode 6 switches to mode 7 when a panel saved under tier 5 exists. The nested
				// openTab clears maxSeen and position again.
				if (this.savedPanels.containsKey(new Integer(5))) {
					openTab(7);
				} else {
					tier = 4;
					this.textPanel = null;
					pageMarker = Integer.MAX_VALUE;
					needsRefresh = true;
					MainScreen.setState(23);
				}
				break;
			}
			case 7: {
				tier = 5;
				this.textPanel = null;
				pageMarker = Integer.MAX_VALUE;
				needsRefresh = true;
				MainScreen.setState(23);
				break;
			}
		}
	}

	public final void paint() {

		if (!active) {
			return;
		}

		// Flips the phase once every 10 frames.
		if (GameEngine.frameCount % 10 == 0) {
			blinkPhase=!blinkPhase;
		}
		Graphics gfx = GameCanvasView.graphics;
		// Leaves a 20-pixel strip at the bottom of the screen out of the content area.
		int availableHeight = GameEngine.height - 20;
		int headerLineY = 0;
		int centerX = GameEngine.centerX;

		//	ADVISOR MODE
		if (mode == MODE_BATTLE_ADVISOR && entries != null) {
			// header
			gfx.setColor(0x000000);gfx.fillRect(0, 0, GameEngine.width, GameEngine.height);
			gfx.setColor(0x261E00);
			gfx.fillRect(0, 0, GameEngine.width, fontBold12.getHeight() + 4);
			gfx.setColor(0x705B0E);
			gfx.drawRect(0, 0, GameEngine.width - 1, GameEngine.height - 18);
			gfx.setColor(0xFF7D00);
			gfx.setFont(fontBold12);
			gfx.drawString(title, centerX, 2, Graphics.HCENTER | Graphics.TOP);
			// Places the separator just under the header fill, which is font height + 4 tall. With
			// a 15-pixel font the fill covers rows 0 to 18 and the line is drawn at y=19.
			headerLineY = 2 + (fontBold12.getHeight() + 2);

			// line below the header
			gfx.setColor(0x705B0E);
			gfx.drawLine(0, headerLineY, GameEngine.width, headerLineY);

			headerLineY++;
			gfx.setColor(0xFF7D00);
			gfx.setFont(fontPlain12);
			gfx.setColor(0xCDC49E);
			if (this.textPanel != null) {
				this.textPanel.paint(gfx, 4, headerLineY, GameEngine.width - 5, availableHeight - headerLineY - 2);
			}
		} else if ((mode == MODE_BATTLE_REPLAY) && this.matches != null) {
			// Replay mode resets the title on every paint, overriding anything readEntries set.
			this.title = CwMidlet.getString(230);

			// header
			gfx.setColor(0x000000);gfx.fillRect(0, 0, GameEngine.width, GameEngine.height);
			gfx.setColor(0x261E00);
			gfx.fillRect(0, 0, GameEngine.width, fontBold12.getHeight() + 4);
			gfx.setColor(0x705B0E);
			gfx.drawRect(0, 0, GameEngine.width - 1, GameEngine.height - 18);
			gfx.setColor(0xFF7D00);
			gfx.setFont(fontBold12);
			gfx.drawString(title, centerX, 2, Graphics.HCENTER | Graphics.TOP);
			headerLineY = 2 + (fontBold12.getHeight() + 2);

			// line below the header
			gfx.setColor(0x705B0E);
			gfx.drawLine(0, headerLineY, GameEngine.width, headerLineY);

			// bottom bar with the previous/next arrows
			gfx.setColor(0x261E00);
			gfx.fillRect(1, availableHeight - 10 + 1, GameEngine.width - 2, 11);
			int arrowY = availableHeight - 5 + 1;
			// Each arrow shifts by one pixel during frames 6 to 9 of every 10, but only when the
			// index can move that way. Arrows are red when a move is possible and grey otherwise.
			int leftArrowX = 7 + (this.index > 0 && GameEngine.frameCount % 10 > 5 ? 1 : 0);
			int rightArrowX = (GameEngine.width - 6) - 1 - (this.index < this.matches.length - 1 && GameEngine.frameCount % 10 > 5 ? 1 : 0);

			gfx.setColor(this.index > 0 ? 0xA00000 : 0x808080);
			gfx.fillTriangle(leftArrowX - 6, arrowY, leftArrowX, arrowY - 5 - 1, leftArrowX, arrowY + 5 + 1);

			gfx.setColor(this.index < this.matches.length - 1 ? 0xA00000 : 0x808080);
			gfx.fillTriangle(rightArrowX, arrowY - 5, rightArrowX, arrowY + 5 + 1, rightArrowX + 6, arrowY);
			gfx.setColor(0xCAA200);
			gfx.setFont(fontPlain12);
			// Index counter, one-based: the third of seven records prints 3, then string 295, then
			// 7.
			gfx.drawString(String.valueOf(this.index + 1) + CwMidlet.getString(295) + this.matches.length, centerX, availableHeight + 2, Graphics.HCENTER | Graphics.BOTTOM);

			if (this.textPanel != null) {
				this.textPanel.paint(gfx, 0, headerLineY + 4, GameEngine.width - 5, availableHeight - headerLineY - 15);
			}
		}
	}

	/**
	 * Reads fields in the reply's fixed order: two shorts, the page marker int, then size records
	 * of int id, int timestamp, int refId, two UTF strings, flags byte and kind byte. Reordering
	 * any read misparses everything after it. The caller supplies size.
	 */
	public final void readEntries(DataInput stream, short size) throws IOException {
		this.scoreHome = stream.readShort();
		this.scoreAway = stream.readShort();
		pageMarker = stream.readInt();
		if (size == 10) {
			isFull = true;
		} else {
			isFull = false;
		}

		if (pageMarker > -1) {
			hasNewerPage = true;
		} else {
			hasNewerPage = false;
		}

		this.entries = new ChatMessage[size];

		for (int i = 0; i < size; i++) {
			this.entries[i] = new ChatMessage();
			ChatMessage message = this.entries[i];
			message.id = stream.readInt();
			message.timestamp = stream.readInt();
			message.refId = stream.readInt();
			message.sender = stream.readUTF();
			message.text = stream.readUTF();
			message.flags = stream.readByte();
			message.kind = stream.readByte();
		}

		// maxSeen only grows here. openTab is what resets it to 0.
		if ((size > 0) && (this.maxSeen < this.entries[0].id)) {
			this.maxSeen = this.entries[0].id;
		}

		// Sets active so paint resumes, and drops the previous panel before the new one is built.
		this.resetPosition();
		StringBuffer panel = new StringBuffer();

		if (this.tier == 0) {
			title = CwMidlet.getString(203);
		} else if (this.tier == 1) {
			title = CwMidlet.getString(426);
		} else if (this.tier == 2) {
			title = CwMidlet.getString(430);
		} else if (this.tier == 4) {
			title = CwMidlet.getString(446);
		} else if (this.tier == 5) {
			title = CwMidlet.getString(447);
		}

		// Menu entries, in order: 436 if the page is full, 437 if a newer page exists (except for
		// a non-owner in tier 5), then 132, 134 only when the player has a clan name, 130 and 147.
		this.menuIds = new Vector();
		if (isFull) {
			this.menuIds.addElement(new Integer(436));
		}

		if ((this.tier != 5) || this.isOwner) {
			CwmlTextLayout.appendButton(panel, CwMidlet.getString(438), 438, null);
			panel.append(' ');
			if (hasNewerPage) {
				this.menuIds.addElement(new Integer(437));
			}
		}

		// A non-owner in tier 5 gets a button with the 438 label that sends command 451 with tag
		// -1.
		if ((this.tier == 5) && !this.isOwner) {
			CwmlTextLayout.appendButton(panel, CwMidlet.getString(438), 451, String.valueOf(-1));
		}

		if (this.tier == 4) {
			CwmlTextLayout.appendButton(panel, CwMidlet.getString(150), 150, String.valueOf(-1));
			panel.append(' ');
		}

		if ((this.tier != 0) && (this.tier != 4) && (this.tier != 5)) {
			CwmlTextLayout.appendButton(panel, CwMidlet.getString(433), 433, null);
		}

		if (CwMidlet.gameState.clanName.equals("")) {
			this.menuIds.addElement(new Integer(132));
			this.menuIds.addElement(new Integer(130));
			this.menuIds.addElement(new Integer(147));
		} else {
			this.menuIds.addElement(new Integer(132));
			this.menuIds.addElement(new Integer(134));
			this.menuIds.addElement(new Integer(130));
			this.menuIds.addElement(new Integer(147));
		}

		CwmlTextLayout.appendButton(panel, CwMidlet.getString(439), 439, null);
		CwmlTextLayout.appendNewline(panel);

		// The score fields use -1 to mean the line is hidden.
		if (this.scoreHome != -1) {
			CwmlTextLayout.appendLink(panel, CwMidlet.getString(443) + this.scoreHome, 147, " ");
			CwmlTextLayout.appendNewline(panel);
		}

		if (this.scoreAway != -1) {
			CwmlTextLayout.appendLink(panel, CwMidlet.getString(444) + this.scoreAway, 147, " ");
			CwmlTextLayout.appendNewline(panel);
		}

		for (int i = 0; i < this.entries.length; i++) {
			ChatMessage message = this.entries[i];
			CwmlTextLayout.appendColor(panel, 3);

			StringBuffer txtTitle = new StringBuffer();

			// Flag 8 shows image 41. Otherwise image 44 is treated as a two-frame strip, and flag
			// 1 picks the right half. For a 20-pixel-wide image each frame is 10 wide, starting at
			// x=10 when flag 1 is set.
			if (message.hasFlag((byte) 8)) {
				CwmlTextLayout.appendImageTag(txtTitle, 41, null, false);
			} else {
				Image image;
				image = CwMidlet.getCachedImage(44);

				CwmlTextLayout.appendPlacedImage(txtTitle, 44, message.hasFlag((byte) 1) ? (image.getWidth() / 2) : 0, 0, image.getWidth() / 2, image.getHeight(), null, false);
			}

			txtTitle.append(' ').append(message.sender);
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getDefault());
			// The timestamp is in seconds and is widened to long before scaling to milliseconds,
			// so 3600 becomes 3,600,000 ms.
			calendar.setTime(new Date(new Long(message.timestamp).longValue() * 1000L));

			// Only tier 2 shows the time, as H:MM with the minute zero-padded (9:05).
			if (this.tier == 2) {
				txtTitle.append(" ");
				txtTitle.append(calendar.get(Calendar.HOUR_OF_DAY)).append(':');
				txtTitle.append(calendar.get(Calendar.MINUTE) < 10 ? "0" : "");
				txtTitle.append(calendar.get(Calendar.MINUTE)).append(' ');
			}

			panel.append(txtTitle);
			CwmlTextLayout.appendEndColor(panel);
			panel.append(' ');

			// Image 52 carries the message id as its name, which onResult maps back through
			// findEntryById. It is not shown on the player's own messages or in tiers 4 and 5.
			if ((this.tier != 4) && (this.tier != 5) && !message.sender.equalsIgnoreCase(CwMidlet.loginName)) {
				CwmlTextLayout.appendImageTag(panel, 52, String.valueOf(message.id), true);
			}

			// Image 54, also tagged with the id, leads to a confirmed single-entry delete in
			// onResult. It is offered in tier 0, in tier 1 only to clan leaders, and in tier 2
			// only to chat moderators.
			if ((this.tier == 0) || ((this.tier == 1) && CwMidlet.gameState.clanLeader) || ((this.tier == 2) && CwMidlet.gameState.chatModerator)) {
				panel.append(' ');
				CwmlTextLayout.appendImageTag(panel, 54, String.valueOf(message.id), true);
			}

			CwmlTextLayout.appendNewline(panel);
			panel.append(message.buildText(this));
			CwmlTextLayout.appendNewline(panel);
			panel.append(' ');
			CwmlTextLayout.appendNewline(panel);
		}

		if (this.tier == 0) {
			// In mode 1, action 212 deletes every entry of the tier after confirmation.
			CwmlTextLayout.appendButton(panel, CwMidlet.getString(212), 212, null);
			panel.append(' ');
		}

		// long pages repeat the paging links at the bottom
		if (this.entries.length > 4) {
			// Shown only for pages with more than 4 entries. The newer-page button replaces the
			// 438 button when both could apply.
			if (isFull) {
				CwmlTextLayout.appendButton(panel, CwMidlet.getString(436), 436, null);
				panel.append(' ');
			}
			if (hasNewerPage) {
				CwmlTextLayout.appendButton(panel, CwMidlet.getString(437), 437, null);
			} else {
				CwmlTextLayout.appendButton(panel, CwMidlet.getString(438), 438, null);
			}
		}

		this.textPanel = new CwmlTextLayout(panel.toString());
		// Lays the text out 12 pixels narrower than the screen, which leaves room for the margins
		// paint uses.
		this.textPanel.layout(GameEngine.width - 12, 7, true);
		this.textPanel.setHost(this);
		GameEngine.refreshDisplay();
	}

	/**
	 * Expects an int match id and a short count. A zero count closes the popup, shows message 275,
	 * returns to state 2 and clears hasNextPage, and it keeps the previous matches and selectedId.
	 * Otherwise it reads count records through ItemRecord.load, then a short team count followed
	 * by int id and two UTF strings per team.
	 */
	public final void readMatches(DataInput stream) throws IOException {
		int matchId = stream.readInt();
		short length;
		if ((length = stream.readShort()) == 0) {
			GameEngine.closePopup();
			MainScreen.showMessageId(275);
			MainScreen.setState(2);
			hasNextPage = false;
		} else {
			hasNextPage = true;
			this.textPanel = null;
			this.selectedId = matchId;
			this.matches = new ItemRecord[length];
			for (int i = 0; i < this.matches.length; i++) {
				this.matches[i] = new ItemRecord();
				this.matches[i].load(stream);
			}

			int teamCount = stream.readShort();
			this.teamNames = new Hashtable();
			for (int i = 0; i < teamCount; i++) {
				int teamId = stream.readInt();
				String teamName = stream.readUTF();
				stream.readUTF();
				this.teamNames.put(new Integer(teamId), teamName);
			}
			// Places index per the request direction, then builds the panel for that record and
			// refreshes the soft-key images.
			this.resetPosition();
			if (this.matches.length != 0) {
				this.buildMatchText(this.index);
			}
			reset();

			GameEngine.closePopup();
		}
	}

	/**
	 * Builds the centred text for one history record: date and time, team names, type labels and
	 * sprites, coordinates, levels, damage and death lines. It replaces textPanel. The method
	 * returns without change when matches is null.
	 */
	private void buildMatchText(int index) {
		if ((this.matches == null) || (this.matches.length < index)) {
			return;
		}

		StringBuffer result = new StringBuffer();
		Calendar calendar = Calendar.getInstance();

		CwmlTextLayout.appendAlign(result, 1);
		CwmlTextLayout.appendColor(result, 4);
		// The record id is read as seconds since the epoch.
		calendar.setTime(new Date(new Long(this.matches[index].id).longValue() * 1000L));
		// The month is zero-based, so +1 turns 0 into 1.
		result.append(calendar.get(Calendar.YEAR)).append('/');
		result.append(calendar.get(Calendar.MONTH) + 1).append('/');
		result.append(calendar.get(Calendar.DAY_OF_MONTH)).append(' ');

		// HOUR is the 0 to 11 hour, so 3 PM gives 3 + 12 = 15. Both hour and minute are
		// zero-padded, as in 07:05.
		int hour = calendar.get(Calendar.HOUR) + (calendar.get(Calendar.AM_PM) == Calendar.AM ? 0 : 12);
		int min = calendar.get(Calendar.MINUTE);

		StringBuffer hourText = new StringBuffer();
		hourText.append(hour < 10 ? String.valueOf(0) : "");
		hourText.append(hour);
		result.append(hourText.toString()).append(':');
		StringBuffer minuteText = new StringBuffer();
		minuteText.append(min < 10 ? String.valueOf(0) : "");
		minuteText.append(min);
		result.append(minuteText.toString()).append(' ');
		CwmlTextLayout.appendEndColor(result);
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendColor(result, 5);
		CwmlTextLayout.appendAlign(result, 1);
		// The attacker's name comes from teamNames by attackerId. A name equal to string 0 is
		// shown as string 310 instead, and the defender side always prints string 326.
		result.append(((String) this.teamNames.get(new Integer(this.matches[index].attackerId))).equals(CwMidlet.getString(0)) ? CwMidlet.getString(310) : (String) this.teamNames.get(new Integer(this.matches[index].attackerId)));
		result.append(" vs ").append(CwMidlet.getString(326));
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendAlign(result, 1);
		result.append(CwMidlet.heroTypes[this.matches[index].attackerType].label);
		result.append("    ");
		result.append(CwMidlet.heroTypes[this.matches[index].defenderType].label);
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendAlign(result, 1);
		// The '\f' char is 12. Types from 12 upward use a whole image numbered 65 + type. Lower
		// types use a 32x32 cell of sheet 64 (insured) or 65, at row y = 32 * type. Attacker cells
		// come from column x=32 and defender cells from x=0, so a type-3 attacker uses the cell at
		// (32, 96).
		if (this.matches[index].attackerType >= '\f') {
			CwmlTextLayout.appendImageTag(result, 65 + this.matches[index].attackerType, null, false);
		} else {
			if (this.matches[index].attackerInsured) {
				CwmlTextLayout.appendPlacedImage(result, 64, 32, 32 * this.matches[index].attackerType, 32, 32, null, false);
			} else {
				CwmlTextLayout.appendPlacedImage(result, 65, 32, 32 * this.matches[index].attackerType, 32, 32, null, false);
			}
		}

		CwmlTextLayout.appendImageTag(result, 40, null, false);
		if (this.matches[index].defenderType >= '\f') {
			CwmlTextLayout.appendImageTag(result, 65 + this.matches[index].defenderType, null, false);
		} else {
			if (this.matches[index].defenderInsured) {
				CwmlTextLayout.appendPlacedImage(result, 64, 0, 32 * this.matches[index].defenderType, 32, 32, null, false);
			} else {
				CwmlTextLayout.appendPlacedImage(result, 65, 0, 32 * this.matches[index].defenderType, 32, 32, null, false);
			}
		}
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendAlign(result, 1);
		// The Y coordinate is negated for display, so a stored -14 prints as 14.
		result.append('(').append(Integer.toString(this.matches[index].attackerX)).append(',');
		result.append(Integer.toString(-this.matches[index].attackerY)).append(") ");
		result.append(' ');
		result.append('(').append(Integer.toString(this.matches[index].defenderX)).append(',');
		result.append(Integer.toString(-this.matches[index].defenderY)).append(") ");
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendAlign(result, 1);
		CwmlTextLayout.appendImageTag(result, 16, null, false);
		result.append(' ').append((int) this.matches[index].attackerLevel).append("  ");
		result.append(' ');
		CwmlTextLayout.appendImageTag(result, 16, null, false);
		result.append(' ').append((int) this.matches[index].defenderLevel);
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendImageTag(result, 15, null, false);
		// A zero damage gets a blank sign. Otherwise the sign is '+' when attackerType is 5 and
		// '-' in all other cases.
		result.append(this.matches[index].attackerDamage == 0 ? ' ' : this.matches[index].attackerType ==  5 ? '+' : '-');
		result.append(Integer.toString(this.matches[index].attackerDamage)).append("   ");
		CwmlTextLayout.appendAlign(result, 1);
		CwmlTextLayout.appendImageTag(result, 15, null, false);
		// Uses the same attackerType test as the attacker's line.
		result.append(this.matches[index].defenderDamage == 0 ? ' ' : this.matches[index].attackerType ==  5 ? '+' : '-');
		result.append(Integer.toString(this.matches[index].defenderDamage));
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendAlign(result, 1);

		// A side counts as dead when hp minus damage is at most 0, so hp 30 with damage 30 prints
		// the line.
		if (this.matches[index].defenderHp - this.matches[index].defenderDamage <= 0) {
			result.append("Defender is dead!");
		}
		CwmlTextLayout.appendNewline(result);
		CwmlTextLayout.appendAlign(result, 1);
		if (this.matches[index].attackerHp - this.matches[index].attackerDamage <= 0) {
			result.append("Attaker is dead!");
		}
		CwmlTextLayout.appendNewline(result);
		this.textPanel = new CwmlTextLayout(result.toString());
		this.textPanel.layout(GameEngine.width - 10, 5, true);
		this.textPanel.setHost(this);

	}

	/**
	 * The panel gets the key first, and a consumed key stops here.
	 */
	public final void handleKey(int keyCode, int gameAction, byte dx, byte dy) {
		if ((this.textPanel != null) && this.textPanel.navigate(keyCode, gameAction, dx, dy)) {
			return;
		}

		// FIRE acts as the soft key: action 210 in the advisor mode, 1001 otherwise.
		if (gameAction == Canvas.FIRE) {
			if (mode == MODE_BATTLE_ADVISOR) {
				onResult(210, null);
			} else {
				onResult(1001, null);
			}
			return;
		}
		// dx*dy is nonzero only for a diagonal, which is ignored.
		if ((dx * dy) != 0) {
			return;
		}
		switch (mode) {
			case 3: {
				if (this.matches.length != 0) {
					// Stepping past the last record while hasNextPage is set asks question 288,
					// and a yes (1001) runs action 215. Without hasNextPage the range check below
					// just stops the move, so with 5 records index 4 and dx=1 gives 5 > 4 and
					// returns.
					if ((this.index + dx) > (this.matches.length - 1)) {
						if (hasNextPage) {
							if (MainScreen.askById(288) == 1001)
								onResult(215, null);
							return;
						}
					}

					// Stepping before the first record does nothing when hasNextPage is set and
					// that record is lastBattleId. In every other case it asks question 287, and a
					// yes runs action 214.
					if ((this.index + dx) < 0) {
						if (hasNextPage) {
							if (this.matches[0].id == CwMidlet.gameState.lastBattleId) {
								return;
							}
						}

						if (MainScreen.askById(287) == 1001) {
							onResult(214, null);
						}
						return;
					}
				}
				if (((this.index + dx) > (this.matches.length - 1)) || ((this.index + dx) < 0)) {
					return;
				}
				if (dx != 0) {
					this.index += dx;
					this.buildMatchText(this.index);
				}
				break;
			}
		}

		// Refreshes the soft-key images after every key that reaches here.
		reset();

	}

	public final void onAction(int action) {
	}

	/**
	 * State 23 shows left image 4 for action 127. State 28 shows image 1 for action 1001, but only
	 * once records exist. The right key always shows image 0 for action 1002.
	 */
	public final void reset() {
		switch (MainScreen.getState()) {
			case 23: {
				GameEngine.setBottomLeftImage(4, 127);
				break;
			}
			case 28: {
				if ((matches != null) && (this.matches.length != 0)) {
					GameEngine.setBottomLeftImage(1, 1001);
				}
				break;
			}
		}
		GameEngine.setBottomRightImage(0, 1002);

	}

	/**
	 * Returns the first entry with the id, or null when none matches.
	 */
	private static ChatMessage findEntryById(int id) {
		ChatMessage result = null;

		for (ChatMessage entry : entries) {
			if (entry.id == id) {
				result = entry;
				break;
			}
		}
		return result;
	}

	/**
	 * Copies menuIds in order into an int array.
	 */
	public final int[] menuItems() {
		int[] res = new int[this.menuIds.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = ((Integer) this.menuIds.elementAt(i)).intValue();
		}
		return res;
	}

	/**
	 * Controls are handled first. A ButtonItem goes by commandId, an ImageSprite by imageId with
	 * its name as the tag, and MenuItem 147 opens tab 6 on the shared instance. Without a control,
	 * a short switch handles the action. Cases that break rather than return continue into the
	 * per-mode switch with the same action and end with refreshDisplay. A tag that is not a number
	 * makes Integer.valueOf throw NumberFormatException.
	 */
	public final void onResult(int action, Component control) {
		if (control != null) {
			if ((control instanceof ButtonItem)) {
				ChatMessage entry;
				switch (((ButtonItem) control).commandId) {
					case 150: {
						MapScreen.createBattle();
						break;
					}
					case 387: {
						if ((entry = findEntryById(Integer.valueOf(((ButtonItem) control).tag).intValue())) != null) {
							this.selected = entry;
							CwMidlet.requestWorker.queueAcceptClanInvite(CwMidlet.sessionId, entry.text);
						}
						break;
					}
					case 388: {
						if ((entry = findEntryById(Integer.valueOf(((ButtonItem) control).tag).intValue())) != null) {
							this.selected = entry;
							CwMidlet.requestWorker.queueDeclineClanInvite(CwMidlet.sessionId, entry.text);
						}
						break;
					}
					case 433: {
						CwMidlet.inputForm.openCompose(null, this.tier);
						return;
					}
					case 435: {
						MainScreen.showOptionMenu(28, MainScreen.getMenuKind());
						return;
					}
					case 436: {
						if (this.entries.length > 0) {
							// With entry ids 50 down to 41 this sets pageMarker to 40.
							pageMarker = (this.entries[(this.entries.length - 1)].id - 1);
						}
						this.resetPosition();
						needsRefresh = true;
						reverse = false;
						return;
					}
					case 437: {
						if (this.entries.length > 0) {
							pageMarker = this.entries[0].id;
						}
						this.resetPosition();
						needsRefresh = true;
						reverse = true;
						return;
					}
					case 438: {
						pageMarker = Integer.MAX_VALUE;
						this.resetPosition();
						needsRefresh = true;
						reverse = false;
						return;
					}
					case 439: {
						// Stores the panel under the current tier before menu 29 opens, so
						// openTab(6) can later find the tier-5 panel.
						this.savedPanels.put(new Integer(this.tier), this.textPanel);
						MainScreen.showOptionMenu(29, MainScreen.getMenuKind());
						return;
					}
					case 451: {
						// The 451 button built for non-owners in tier 5 carries tag -1, so -1 is
						// sent.
						CwMidlet.requestWorker.queueKickPlayer(CwMidlet.sessionId, Integer.valueOf(((ButtonItem) control).tag).intValue());
						break;
					}
					case 452: {
						CwMidlet.requestWorker.queueStartBattle(CwMidlet.sessionId, Integer.valueOf(((ButtonItem) control).tag).intValue());
						break;
					}
					case 453: {
						// The tag holds two parts, read with getPart indexes 0 and 1.
						MapScreen.joinBattle(Integer.valueOf(CwmlTextLayout.getPart(((ButtonItem) control).tag, 0)).intValue(), Integer.valueOf(CwmlTextLayout.getPart(((ButtonItem) control).tag, 1)).intValue());
						break;
					}
				}
			} else if ((control instanceof ImageSprite)) {
				int imageId;
				if ((imageId = ((ImageSprite) control).imageId) == 52) {
					// Outside tier 0 this opens option menu 26. In tier 0 it opens a compose form
					// addressed to the message's sender.
					this.selected = findEntryById(Integer.valueOf(((ImageSprite) control).name).intValue());
					if (this.tier != 0) {
						MainScreen.showOptionMenu(26, CwMidlet.gameState.worldKind);
						return;
					}
					CwMidlet.inputForm.openCompose(this.selected.sender, 0);
					return;
				}
				// The && short-circuits, so question 219 is asked only for image 54. Deletion then
				// starts at the tagged id.
				if ((imageId == 54) && (MainScreen.askById(219) == 1001)) {
					this.deleteEntries(false, Integer.valueOf(((ImageSprite) control).name).intValue(), this.tier);
				}
			} else if (((control instanceof MenuItem)) && (((MenuItem) control).index == 147)) {
				CwMidlet.battleScreen.openTab(6);
				return;
			}
		} else {
			switch (action) {
				case 150: {
					MapScreen.createBattle();
					break;
				}
				case 433: {
					CwMidlet.inputForm.openCompose(null, this.tier);
					return;
				}
				case 435: {
					MainScreen.showOptionMenu(28, MainScreen.getMenuKind());
					return;
				}
				case 436: {
					if (this.entries.length > 0) {
						pageMarker = (this.entries[(this.entries.length - 1)].id - 1);
					}
					this.resetPosition();
					needsRefresh = true;
					reverse = false;
					return;
				}
				case 437: {
					if (this.entries.length > 0) {
						pageMarker = this.entries[0].id;
					}
					this.resetPosition();
					needsRefresh = true;
					reverse = true;
					return;
				}
			}
		}

		switch (mode) {
			case 1: {
				switch (action) {
					case 1001: {
						MainScreen.showOptionMenu(12, MainScreen.getMenuKind());
						break;
					}
					case 212: {
						if ((this.entries.length > 0) && (MainScreen.askById(219) == 1001)) {
							this.deleteEntries(true, this.entries[0].id, this.tier);
						}
						break;
					}
					case 440: {
						CwMidlet.inputForm.openCompose(null, this.tier);
						// Action 440 prefills the field with "sender: " and needs selected to be
						// set by an earlier image-52 tap.
						InputForm.messageField.setString(this.selected.sender + ": ");
						break;
					}
					case 441: {
						CwMidlet.inputForm.openCompose(this.selected.sender, 0);
						break;
					}
					case 127: {
						// Action 127 first offers FIRE to the panel, so back closes an open panel
						// element before leaving the screen.
						if ((this.textPanel != null) && this.textPanel.navigate(0, Canvas.FIRE, (byte) 0, (byte) 0)) {
							return;
						}
						MainScreen.showOptionMenu(12, MainScreen.getMenuKind());
						break;
					}
					case 1002: {
						// Tier 5 queues a leave request instead of changing state. Either way the
						// tier's saved panel is dropped.
						if (this.tier == 5) {
							CwMidlet.requestWorker.queueLeaveBattle(CwMidlet.sessionId);
						} else {
							MainScreen.setState(2);
						}
						this.removeSavedPanel();
						return;
					}
				}
				break;
			}
			case 2: {
				switch (action) {
					case 1002: {
						this.mode = MODE_BATTLE_ADVISOR;
						break;
					}
					case 127: {
						if ((this.textPanel != null) && this.textPanel.navigate(0, Canvas.FIRE, (byte) 0, (byte) 0)) {
							return;
						}
						this.mode = MODE_BATTLE_ADVISOR;
						break;
					}
					case 1001: {
						MainScreen.showOptionMenu(13, MainScreen.getMenuKind());
						break;
					}
				}
				break;
			}
			case 3: {
				switch (action) {
					case 214: {
						if (this.matches.length != 0) {
							// Action 214 starts from the first record's id + 1 (1000 gives 1001),
							// or from 0 when there are none, and requests forward.
							this.selectedId = (this.matches[0].id + 1);
						} else {
							this.selectedId = 0;
						}
						reverse = false;
						needsRefresh = true;
						break;
					}
					case 215: {
						if (this.matches.length != 0) {
							// Action 215 starts from the last record's id - 1, requests in
							// reverse, and leaves selectedId unchanged when there are no records.
							this.selectedId = (this.matches[(this.matches.length - 1)].id - 1);
						}
						reverse = true;
						needsRefresh = true;
						break;
					}
					case 108: {
						// Moves the map cursor to the current record's defender coordinates.
						MapScreen.moveCursorTo(this.matches[this.index].defenderX, this.matches[this.index].defenderY, false);
						break;
					}
					case 1001: {
						MainScreen.showOptionMenu(15, MainScreen.getMenuKind());
						break;
					}
					case 1002:
						MainScreen.setState(2);
						return;
				}
				break;
			}
		}
		// Reached only by paths that did not return early.
		GameEngine.refreshDisplay();
	}
}

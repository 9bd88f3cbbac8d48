/*
 * Drives the clan screen by building CWML markup into a CwmlTextLayout dialog and reacting to the
 * ids that its buttons and links report through onResult. rebuild shows the creation prompt when
 * the player has no clan name, and otherwise a leader or member menu. The member lines are added
 * only after load has read the members from a server reply, because rebuild(true) just queues the
 * request. Choosing a member link switches to a detail page whose buttons act on the member at
 * selectedIndex. The dialog and layout metrics are static, so every instance shares them.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/**
 * Clan screen. Modes: 0 = clan creation prompt, 1 = rename dialog, 2 = member list,
 * 3 = details of one member.
 */
public final class ItemScreen implements Screen {
    /**
     * Tracks which page is built: 0 creation prompt, 1 name entry dialog, 2 member list, 3 member
     * details. onResult reacts to member links only while this is 2.
     */
    private int mode;

    /**
     * Filled by load and indexed by selectedIndex; it stays null until the first load, so
     * buildList and the member actions depend on load having run.
     */
    private Vector items = null;

    private String title = null;
    private int selectedIndex;
    /**
     * Set just before the create-clan request is queued, so it holds the name the player last
     * submitted.
     */
    public String chosenName;
    /**
     * True makes buildList lay out items; false makes it queue a member-list request instead.
     */
    private boolean showLoaded = false;
    /**
     * Static and replaced by each page builder, so the last page built is the one that update,
     * paint, handleKey and the findInput lookups use.
     */
    private static CwmlTextLayout dialog;

    private static Font titleFont;
    private static Font bodyFont;
    private static int padding;
    private static int rightPadding;
    private static int titleY;
    private static int titleBarHeight = 0;
    private static int contentX = 0;
    private static int contentY = 0;

    /**
     * Sets the shared fonts and metrics for all instances. With a title font 16 pixels high, the
     * bar is 20 high and content starts at y = 2 + 20 + 5 = 27.
     */
    public ItemScreen() {
        this.title = CwMidlet.getString(407);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        padding = 5;
        rightPadding = 5;
        titleY = 2;
        titleBarHeight = titleFont.getHeight() + 4;
        contentX = padding;
        contentY = titleY + titleBarHeight + 5;
    }

    /**
     * Loads the member list from the stream and rebuilds the screen.
     *
     * @param in the response stream
     * @throws IOException on read failure
     */
    public final void load(DataInputStream in) throws IOException {
        // The count is a signed short. Each NamedRecord reads its own fields from the stream in
        // turn, and the previous list is replaced by a new Vector.
        short count = in.readShort();
        this.items = new Vector();
        for (int i = 0; i < count; i++)
            this.items.addElement(new NamedRecord(in));
        // Passing false sets showLoaded to true, so buildList lays out the loaded items instead of
        // sending another member request.
        this.rebuild(false);
    }

    /**
     * Rebuilds the screen for the current clan state: the creation prompt when the player
     * has no clan, otherwise the clan menu with the member list.
     *
     * @param requestList when true, the member list is requested from the server instead of shown
     */
    public final void rebuild(boolean requestList) {
        this.showLoaded = !requestList;
        // Only an empty clan name shows the prompt; any other name selects one of the menu
        // branches below.
        if (CwMidlet.gameState.clanName.length() == 0) {
            // no clan yet: show the creation prompt
            this.mode = 0;
            this.title = CwMidlet.getString(408);
            StringBuffer sb = new StringBuffer();
            sb.append(CwMidlet.getString(399));
            CwmlTextLayout.appendImageTag(sb, 14, null, false);
            // The 5 shown after image 14 matches the gold threshold that onResult checks for
            // button 398.
            sb.append(' ').append(5);
            CwmlTextLayout.appendNewline(sb);
            sb.append(CwMidlet.getString(409));
            String defName = "";
            // The field named cname accepts up to 12 characters and is read back through findInput
            // when button 398 is pressed.
            CwmlTextLayout.appendInput(sb, "cname", defName, 12, TextField.ANY);
            CwmlTextLayout.appendNewline(sb);
            sb.append(' ');
            CwmlTextLayout.appendNewline(sb);
            CwmlTextLayout.appendAlign(sb, 3);
            CwmlTextLayout.appendButton(sb, CwMidlet.getString(398), 398, null);
            // Button 1002 returns to main state 2 without creating anything.
            CwmlTextLayout.appendButton(sb, CwMidlet.getString(182), 1002, null);
            CwmlTextLayout.appendNewline(sb);
            dialog = new CwmlTextLayout(sb.toString());
            // Laid out 12 pixels narrower than the screen. State 43 is the state this screen's
            // pages switch to.
            dialog.layout(GameEngine.width - 12, 7, true);
            dialog.setHost(this);
            MainScreen.setState(43);
            return;
        }
        String heading;
        StringBuffer sb;
        // A leader gets buttons 412, 425 and 402; other members get 404 and 425. Both branches end
        // in buildList, which may only queue a request.
        if (CwMidlet.gameState.clanLeader) {
            this.mode = 2;
            heading = CwMidlet.getString(407) + " " + CwMidlet.gameState.clanName;
            StringBuffer sb2 = new StringBuffer();
            CwmlTextLayout.appendNewline(sb2);
            CwmlTextLayout.appendButton(sb2, CwMidlet.getString(412), 412, null);
            CwmlTextLayout.appendNewline(sb2);
            CwmlTextLayout.appendButton(sb2, CwMidlet.getString(425), 425, null);
            CwmlTextLayout.appendNewline(sb2);
            CwmlTextLayout.appendButton(sb2, CwMidlet.getString(402), 402, null);
            CwmlTextLayout.appendNewline(sb2);
            this.title = heading;
            this.buildList(sb2);
            MainScreen.setState(43);
            return;
        }
        this.mode = 2;
        heading = CwMidlet.getString(407) + " " + CwMidlet.gameState.clanName;
        CwmlTextLayout.appendNewline(sb = new StringBuffer());
        CwmlTextLayout.appendButton(sb, CwMidlet.getString(404), 404, null);
        CwmlTextLayout.appendNewline(sb);
        CwmlTextLayout.appendButton(sb, CwMidlet.getString(425), 425, null);
        CwmlTextLayout.appendNewline(sb);
        this.title = heading;
        this.buildList(sb);
        MainScreen.setState(43);
    }

    /**
     * Builds a page with a cname field. Its 415 button sends the typed name through
     * queueInviteToClan, and 1002 leaves.
     */
    public final void showNameDialog(String defaultName) {
        this.mode = 1;
        this.title = CwMidlet.getString(407) + " " + CwMidlet.gameState.clanName;
        StringBuffer sb = new StringBuffer();
        sb.append(CwMidlet.getString(413));
        CwmlTextLayout.appendNewline(sb);
        sb.append(CwMidlet.getString(414));
        String name = defaultName != null ? defaultName : "";
        CwmlTextLayout.appendInput(sb, "cname", name, 12, TextField.ANY);
        CwmlTextLayout.appendNewline(sb);
        sb.append(' ');
        CwmlTextLayout.appendNewline(sb);
        CwmlTextLayout.appendAlign(sb, 3);
        CwmlTextLayout.appendButton(sb, CwMidlet.getString(415), 415, null);
        CwmlTextLayout.appendButton(sb, CwMidlet.getString(182), 1002, null);
        CwmlTextLayout.appendNewline(sb);
        dialog = new CwmlTextLayout(sb.toString());
        dialog.layout(GameEngine.width - 12, 7, true);
        dialog.setHost(this);
        MainScreen.setState(43);
    }

    /**
     * When showLoaded is false, this only sends the member request and returns. sb is dropped and
     * the previous dialog stays on screen.
     */
    private void buildList(StringBuffer sb) {
        if (!this.showLoaded) {
            CwMidlet.requestWorker.queueClanMemberList(CwMidlet.sessionId);
            return;
        }
        CwmlTextLayout.appendNewline(sb);
        // Each member becomes one line aligned with code 0, and the first line is prefixed with
        // image 16.
        for (int i = 0; i < this.items.size(); i++) {
            CwmlTextLayout.appendAlign(sb, 0);
            NamedRecord m = (NamedRecord) this.items.elementAt(i);
            if (i == 0) {
                CwmlTextLayout.appendImageTag(sb, 16, null, false);
                sb.append(' ');
            }
            // The logged-in player is matched without regard to case and shown in bold, not as a
            // link, so that entry cannot open a detail page.
            if (m.name.equalsIgnoreCase(CwMidlet.loginName)) {
                CwmlTextLayout.appendBold(sb);
                sb.append(m.name);
                CwmlTextLayout.appendEndBold(sb);
            } else {
                // The link id is the list position i. onResult reads the MenuItem index as a
                // position in items, so both must follow the same order.
                CwmlTextLayout.appendLink(sb, m.name, i, null);
            }
            // homeY is shown negated, so a stored -3 displays as 3.
            sb.append(' ' + CwMidlet.getString(268) + m.homeX + "; " + (-m.homeY));
            CwmlTextLayout.appendNewline(sb);
        }
        dialog = new CwmlTextLayout(sb.toString());
        dialog.layout(GameEngine.width - 12, 7, true);
        dialog.setHost(this);
    }

    /**
     * Always returns true; key handling goes to the dialog only when one exists.
     */
    public final boolean update() {
        if (dialog != null)
            dialog.handleKeys();
        return true;
    }

    public final void paint() {
        Graphics g = GameCanvasView.graphics;
        g.setColor(0);
        g.fillRect(0, 0, GameEngine.width, GameEngine.height);
        g.setColor(2498048);
        g.fillRect(0, 0, GameEngine.width, titleBarHeight);
        g.setColor(7363342);
        // The frame stops 18 pixels above the bottom, and the dialog area below is 20 pixels
        // shorter than the space left, which keeps the bottom strip clear.
        g.drawRect(0, 0, GameEngine.width - 1, GameEngine.height - 18);
        g.drawLine(0, titleBarHeight, GameEngine.width, titleBarHeight);
        g.setColor(16743680);
        g.setFont(titleFont);
        g.drawString(title, GameEngine.centerX, titleY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(13279744);
        g.setFont(bodyFont);
        if (dialog != null)
            dialog.paint(g, contentX, contentY, GameEngine.width - contentX - rightPadding, GameEngine.height - contentY - 20);
    }

    public final void onAction(int id) {
    }

    public final void handleKey(int keyCode, int gameAction, byte swipeX, byte swipeY) {
        if (dialog != null && dialog.navigate(keyCode, gameAction, swipeX, swipeY))
            return;
    }

    public final void onResult(int id, Component source) {
        // Buttons and soft keys arrive here with their id. Only member links arrive as MenuItem,
        // and they are handled after the switch.
        if (!(source instanceof MenuItem)) {
            switch (id) {
                // The dialog gets first use of this key through navigate(0, FIRE, ...). Only if it is
                // not consumed does the screen leave through the 1001 handling.
                case 127:
                    if (dialog != null && dialog.navigate(0, Canvas.FIRE, (byte) 0, (byte) 0))
                        return;
                    // falls through
                case 1001:
                    MainScreen.showOptionMenu(24, MainScreen.getMenuKind());
                    break;
                case 1002:
                    MainScreen.setState(2);
                    break;
                case 129:
                    // Opens a compose form addressed to the member last picked from the list.
                    CwMidlet.inputForm.openCompose(((NamedRecord) this.items.elementAt(this.selectedIndex)).name, 0);
                    break;
                case 412:
                    this.showNameDialog("");
                    break;
                case 425:
                    CwMidlet.battleScreen.openTab(4);
                    break;
                case 415: {
                    String name = dialog.findInput("cname").getText();
                    // A null or empty name shows message 417 and sends nothing.
                    if (name == null || name.length() == 0) {
                        MainScreen.showMessageId(417);
                        break;
                    }
                    CwMidlet.requestWorker.queueInviteToClan(CwMidlet.sessionId, name);
                    break;
                }
                case 398: {
                    // Gold is checked before the name, so a player with less than 5 is offered
                    // gems even when the field is empty.
                    if (CwMidlet.gameState.gold < 5) {
                        MainScreen.offerGemPurchase();
                        break;
                    }
                    String name = dialog.findInput("cname").getText();
                    if (name == null || name.length() == 0) {
                        MainScreen.showMessageId(400);
                        break;
                    }
                    this.chosenName = name;
                    CwMidlet.requestWorker.queueCreateClan(CwMidlet.sessionId, name);
                    break;
                }
                case 406:
                    // The request is queued only when askById returns 1001; disband and leave
                    // below follow the same rule.
                    if (MainScreen.askById(421) == 1001)
                        CwMidlet.requestWorker.queueExpelMember(CwMidlet.sessionId, ((NamedRecord) this.items.elementAt(this.selectedIndex)).name);
                    break;
                case 422:
                    // Passing false shows the members already in items without a new server
                    // request.
                    this.rebuild(false);
                    break;
                case 402:
                    if (MainScreen.askById(403) == 1001)
                        CwMidlet.requestWorker.queueDisbandClan(CwMidlet.sessionId);
                    break;
                case 404:
                    if (MainScreen.askById(420) == 1001)
                        CwMidlet.requestWorker.queueLeaveClan(CwMidlet.sessionId);
                    break;
            }
            return;
        }
        // In any other mode a MenuItem is ignored.
        if (this.mode == 2) {
            // The index is stored so that buttons 129 and 406 on the detail page act on this
            // member.
            this.selectedIndex = ((MenuItem) source).index;
            NamedRecord m = (NamedRecord) this.items.elementAt(this.selectedIndex);
            this.mode = 3;
            this.title = CwMidlet.getString(407) + " " + CwMidlet.gameState.clanName;
            StringBuffer sb = new StringBuffer();
            CwmlTextLayout.appendNewline(sb);
            CwmlTextLayout.appendAlign(sb, 1);
            sb.append(m.name);
            CwmlTextLayout.appendNewline(sb);
            sb.append(CwMidlet.getString(268) + m.homeX + "; " + (-m.homeY));
            CwmlTextLayout.appendNewline(sb);
            sb.append(CwMidlet.getString(427));
            CwmlTextLayout.appendColor(sb, 3);
            sb.append(m.tertiary);
            CwmlTextLayout.appendEndColor(sb);
            CwmlTextLayout.appendNewline(sb);
            sb.append(' ');
            CwmlTextLayout.appendNewline(sb);
            // Button 406 is added only for a leader, and 422 goes back to the list.
            CwmlTextLayout.appendButton(sb, CwMidlet.getString(129), 129, null);
            if (CwMidlet.gameState.clanLeader) {
                CwmlTextLayout.appendNewline(sb);
                CwmlTextLayout.appendButton(sb, CwMidlet.getString(406), 406, null);
            }
            CwmlTextLayout.appendNewline(sb);
            CwmlTextLayout.appendButton(sb, CwMidlet.getString(422), 422, null);
            CwmlTextLayout.appendNewline(sb);
            dialog = new CwmlTextLayout(sb.toString());
            dialog.layout(GameEngine.width - 12, 7, true);
            dialog.setHost(this);
            MainScreen.setState(43);
            return;
        }
    }

    /**
     * The left soft key reports 127 and the right one reports 1002; onResult handles both.
     */
    public final void reset() {
        GameEngine.setBottomLeftImage(4, 127);
        GameEngine.setBottomRightImage(0, 1002);
    }
}

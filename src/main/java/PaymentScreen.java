/*
 * Shows the payment pages in one shared CwmlTextLayout: a confirmation for a direct purchase, a
 * product list built from labels, and a gem exchange form. Each page builder sets title and dialog
 * and switches the main state to 48. onResult then dispatches on what was chosen: list links
 * arrive as MenuItem, buttons as ButtonItem with a command id and tag, and soft keys as a plain
 * command id. Each accepted action switches back to main state 2 before its request is queued.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Payment screen: purchase confirmation, product list and gem conversion dialog.
 */
public final class PaymentScreen implements Screen {
    /** Product label shown in the list mapped to the value sent on purchase. */
    public static Hashtable labels = new Hashtable();

    private String title = null;
    private Font titleFont;
    private Font bodyFont;

    private int x;
    private int y;
    private int width;
    private int height;

    private int titleHeight = 0;
    private int columnPadding = 0;
    private int contentTop = 0;

    private static CwmlTextLayout dialog;
    private int screenWidth = 0;
    private int screenHeight = 0;

    /**
     * The screen size is copied once here, so the layout keeps the size from construction time.
     */
    public PaymentScreen() {
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        screenWidth = GameEngine.width;
        screenHeight = GameEngine.height;
        x = 0;
        width = screenWidth;
        y = 0;
        height = screenHeight;
        titleHeight = titleFont.getHeight() + 4;
        columnPadding = 5;
        // Content starts 5 pixels below the title bar.
        contentTop = 0 + titleHeight + 5;
    }

    /**
     * Shows a confirmation dialog for a direct purchase.
     *
     * @param purchaseData first part of the link tag
     * @param label the text to display; a {@code {button}} marker splits it around the button
     * @param price second part of the link tag
     */
    public final void showConfirm(String purchaseData, String label, String price) {
        StringBuffer sb = new StringBuffer();
        this.title = CwMidlet.getString(481);
        CwmlTextLayout.appendNewline(sb);
        CwmlTextLayout.appendAlign(sb, 1);
        // Text before the marker goes above the buy button, and text after it, if any, goes below.
        String[] parts = CwmlTextLayout.splitByString(label, "{button}");
        sb.append(parts[0]);
        CwmlTextLayout.appendNewline(sb);
        CwmlTextLayout.appendAlign(sb, 1);
        // The tag joins purchaseData and price with '&'. Command 1 in onResult splits the tag on
        // '&' and passes the first two parts to queueSms.
        CwmlTextLayout.appendButton(sb, CwMidlet.getString(485), 1, purchaseData + "&" + price);
        CwmlTextLayout.appendNewline(sb);
        if (parts.length > 1) {
            CwmlTextLayout.appendAlign(sb, 1);
            sb.append(parts[1]);
            CwmlTextLayout.appendNewline(sb);
        }
        dialog = new CwmlTextLayout(sb.toString());
        dialog.layout(screenWidth - 12, 7, true);
        dialog.setHost(this);
        // The map's drift, steps, selection and key repeat are reset before the purchase prompt is shown.
        MapScreen.resetState();
        MainScreen.setState(48);
    }

    /**
     * Shows the product list built from {@link #labels}.
     */
    public final void cancelSpending() {
        StringBuffer sb = new StringBuffer();
        this.title = CwMidlet.getString(486);
        CwmlTextLayout.appendNewline(sb);
        CwmlTextLayout.appendAlign(sb, 1);
        sb.append(CwMidlet.getString(476));
        String returnLabel = CwMidlet.getString(477);
        // Link id 2 opens the gem exchange form in onResult.
        CwmlTextLayout.appendLink(sb, returnLabel, 2, "");
        sb.append(CwMidlet.getString(478));
        CwmlTextLayout.appendImage(sb, 17);
        sb.append(CwMidlet.getString(479));
        CwmlTextLayout.appendImage(sb, 14);
        sb.append(CwMidlet.getString(480));
        CwmlTextLayout.appendNewline(sb);
        // Each product label is listed as a link with id 0. Hashtable enumeration order is not
        // defined, so the list order can differ from insertion order.
        Enumeration keys = labels.keys();

        while (keys.hasMoreElements()) {
            String label = (String) keys.nextElement();
            CwmlTextLayout.appendAlign(sb, 1);
            CwmlTextLayout.appendLink(sb, label, 0, null);
            CwmlTextLayout.appendNewline(sb);
        }
        dialog = new CwmlTextLayout(sb.toString());
        dialog.layout(screenWidth - 12, 7, true);
        dialog.setHost(this);
        MainScreen.setState(48);
    }

    public final boolean update() {
        if (dialog != null)
            dialog.handleKeys();
        return true;
    }

    public final void paint() {
        Graphics g = GameCanvasView.graphics;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(2498048);
        // The second fill covers the whole screen in the title-bar colour, so the black fill
        // beneath it does not show.
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(7363342);
        g.drawRect(0, 0, screenWidth, screenHeight);
        g.drawLine(0, 0 + titleHeight, width, 0 + titleHeight);
        g.setColor(16743680);
        g.setFont(titleFont);
        g.drawString(title, GameEngine.centerX, 2, 17);
        g.setColor(13279744);
        g.setFont(bodyFont);
        if (dialog != null) {
            // The dialog area starts 5 pixels from the left and below the title, and its height
            // leaves 5 pixels at the bottom.
            dialog.paint(g, columnPadding, contentTop, width - columnPadding, height - contentTop - 5);
        }
    }

    public final void onAction(int action) {
    }

    public final void handleKey(int keyCode, int gameAction, byte swipeX, byte swipeY) {
        if (dialog.navigate(keyCode, gameAction, swipeX, swipeY))
            return;
    }

    public final void onResult(int commandId, Component sender) {
        if (sender instanceof MenuItem) {
            // Index 0 looks up the clicked label in labels and sends the mapped value; index 2
            // builds the exchange form; other indexes do nothing.
            switch (((MenuItem) sender).index) {
                case 0:
                    MainScreen.setState(2);
                    CwMidlet.requestWorker.queueGetPlayerName(CwMidlet.sessionId, (String) labels.get(((MenuItem) sender).text));
                    return;
                case 2: {
                    this.title = CwMidlet.getString(486);
                    StringBuffer sb = new StringBuffer();
                    CwmlTextLayout.appendNewline(sb);
                    CwmlTextLayout.appendAlign(sb, 1);
                    sb.append(CwMidlet.getString(487));
                    CwmlTextLayout.appendNewline(sb);
                    sb.append(CwMidlet.getString(488));
                    // The payment.gems field starts at 1, holds up to 5 characters and uses
                    // constraint 2, which is TextField.NUMERIC.
                    CwmlTextLayout.appendInput(sb, "payment.gems", "1", 5, 2);
                    CwmlTextLayout.appendNewline(sb);
                    CwmlTextLayout.appendButton(sb, CwMidlet.getString(489), 3, " ");
                    dialog = new CwmlTextLayout(sb.toString());
                    dialog.layout(screenWidth - 12, 7, true);
                    dialog.setHost(this);
                    MainScreen.setState(48);
                }
                break;
                default:
            }
            return;
        }
        if (sender instanceof ButtonItem) {
            int index = ((ButtonItem) sender).commandId;
            String metadata = ((ButtonItem) sender).tag;
            switch (index) {
                case 1:
                    if (MainScreen.askById(484) == 1001) {
                        MainScreen.setState(2);
                        // Splits the tag built in showConfirm back into purchaseData and price.
                        String[] parts = CwmlTextLayout.splitByChar(metadata, '&');
                        CwMidlet.requestWorker.queueSms(parts[0], parts[1]);
                        return;
                    }
                    return;
                case 3: {
                    String val = dialog.findInput("payment.gems").getText();
                    // Only the upper bound against owned gems is checked here. An emptied field
                    // holds no count, and the page stays as it is.
                    try {
                        // Example: with 5 gold, typing 7 shows message 32 and sends nothing, while
                        // typing 5 passes and is sent as the text typed.
                        if (Integer.parseInt(val) > CwMidlet.gameState.gold) {
                            MainScreen.showMessageId(32);
                            return;
                        }
                    } catch (NumberFormatException e) {
                        return;
                    }

                    MainScreen.setState(2);
                    CwMidlet.requestWorker.queueExchangeGems(CwMidlet.sessionId, val);
                    return;
                }
                default:
                    return;
            }
        }
        // Soft key 127 falls into 1001, so a FIRE that the dialog does not consume is offered to
        // it a second time before falling into 1002, which returns to state 2. A consumed FIRE
        // stops at that point.
        switch (commandId) {
            case 127: {
                if (dialog.navigate(0, Canvas.FIRE, (byte) 0, (byte) 0))
                    break;
            }
            case 1001:
                if (dialog.navigate(0, Canvas.FIRE, (byte) 0, (byte) 0))
                    break;
            case 1002:
                MainScreen.setState(2);
                break;
            default:
        }
    }

    public final void reset() {
        GameEngine.setBottomLeftImage(4, 127);
        GameEngine.setBottomRightImage(0, 1002);
    }
}

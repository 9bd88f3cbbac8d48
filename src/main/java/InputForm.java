/*
 * A single reusable form rebuilt for each task: a message to a named player or to the current
 * source, map coordinates, or a text prompt whose result goes to a callback. Each entry point
 * calls clearFields before adding items and commands. switchMode records the screen that was
 * showing so commandAction can return to it. The mode set by switchMode decides how commandAction
 * reads a command. The text fields are static, so all instances share them.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener {
    private static TextField nameField;
    public static TextField codeField;
    private static TextField searchField;
    public static TextField messageField;
    private static TextField xField;
    private static TextField yField;
    /**
     * Message target: 0 means sending to the player typed into nameField. Other values hide the
     * name field and are passed to the send request.
     */
    private int source;
    /**
     * Selects the layout and command handling: 2 is a message with an optional name field, 3 a
     * message with source reset to 0, 7 map coordinates, and 8 a text prompt.
     */
    private int mode;
    private static TextField inputField;
    private InputField callback;
    private final Command confirmCommand;
    private final Command applyCommand;
    private final Command infoCommand;
    private final Command deleteCommand;
    private final Command closeCommand;
    private final Command searchCommand;
    private final Command helpCommand;
    private final Command submitCommand;
    /**
     * Screen that was showing when switchMode last ran; ok, cancel and confirm go back to it.
     */
    private Displayable returnScreen;
    private Alert alertBox;
    private StringItem hintItem;
    private final Command cancelCommand;
    private final Command okCommand;

    /**
     * Creates the shared fields, the alert and every command once. nameField and messageField must
     * exist before any clearFields call, since it blanks both.
     */
    public InputForm(CwMidlet midlet) {
        super("");
        mode = 0;
        new TextField(new StringBuffer(String.valueOf(CwMidlet.getString(276))).append(":").toString(), "", 10, TextField.ANY);
        new TextField(CwMidlet.getString(225), "", 10, TextField.PASSWORD);
        new TextField(new StringBuffer(String.valueOf(CwMidlet.getString(1))).append(":").toString(), "", 10, TextField.PASSWORD);
        new TextField(new StringBuffer(String.valueOf(CwMidlet.getString(2))).append(":").toString(), "", 10, TextField.PASSWORD);
        codeField = new TextField(new StringBuffer(String.valueOf(CwMidlet.getString(298))).append(":").toString(), "", 10, TextField.ANY);
        xField = new TextField("X ", "", 10, TextField.NUMERIC);
        yField = new TextField("Y ", "", 10, TextField.NUMERIC);
        new Alert(CwMidlet.getString(4));
        alertBox = new Alert(CwMidlet.getString(178));
        nameField = new TextField(CwMidlet.getString(179), "", 10, TextField.ANY);
        messageField = new TextField(CwMidlet.getString(180), "", 256, TextField.ANY);
        hintItem = new StringItem("", "");
        okCommand = new Command(CwMidlet.getString(181), Command.SCREEN, 1);
        cancelCommand = new Command(CwMidlet.getString(182), Command.CANCEL, 1);
        submitCommand = new Command(CwMidlet.getString(10), Command.EXIT, 3);
        helpCommand = new Command(CwMidlet.getString(7), Command.SCREEN, 1);
        searchCommand = new Command(CwMidlet.getString(3), Command.SCREEN, 3);
        closeCommand = new Command(CwMidlet.getString(4), Command.SCREEN, 2);
        deleteCommand = new Command(CwMidlet.getString(227), Command.SCREEN, 2);
        infoCommand = new Command(CwMidlet.getString(299), Command.SCREEN, 2);
        applyCommand = new Command(CwMidlet.getString(372), Command.SCREEN, 2);
        confirmCommand = new Command(CwMidlet.getString(385), Command.OK, 1);
    }

    /**
     * Fills the form with a hint, a new 256-character searchField and two commands. It does not
     * call switchMode, so mode, returnScreen and the listener keep their earlier values.
     */
    public final void buildEmailForm() {
        clearFields();
        this.setTitle(new StringBuffer(String.valueOf(CwMidlet.getString(6))).append(" ").append(CwMidlet.getString(8)).toString());
        hintItem.setText(CwMidlet.getString(331));
        this.append(hintItem);
        searchField = new TextField(CwMidlet.getString(332), "", 256, TextField.ANY);
        this.append(searchField);
        this.addCommand(searchCommand);
        this.addCommand(submitCommand);
    }

    /**
     * A message is refused with notice 432 when the average stat is below 2. Otherwise the shared
     * form opens in mode 2 with the name prefilled. source is stored first because switchMode
     * reads it to decide whether the name field appears.
     */
    public final void openCompose(String name, int source) {
        this.source = source;
        if (CwMidlet.getAverageStat() < 2) {
            MainScreen.showMessageId(432);
        } else {
            CwMidlet.inputForm.switchMode(2, name, true);
        }
    }

    /**
     * Opens the given mode with name as the initial recipient; only mode 2 uses the name.
     */
    public final void openPage(int mode, String name, boolean focus) {
        switchMode(mode, name, true);
    }

    /**
     * Each prompt gets a new TextField whose starting text, size limit and constraints come from
     * the caller. Confirming hands the entered string to callback.setText.
     */
    public final void showTextPrompt(String promptText, InputField callback, int maxSize,
                                     int constraints) {
        inputField = new TextField("", promptText, maxSize, constraints);
        this.callback = callback;
        switchMode(8, "", true);
    }

    /**
     * The order matters: clearFields empties the form, mode is set, items and commands are added,
     * and the listener is installed. The current screen is captured before this form is shown, so
     * returning goes back to the caller. Any mode other than 2, 3, 7 or 8 leaves an empty form.
     */
    private void switchMode(int newMode, String initialName, boolean onSubmit) {
        clearFields();
        this.mode = newMode;
        switch (this.mode) {
            default:
                break;
            case 2:
                // A null name leaves the field blank, as clearFields left it.
                if (initialName != null) {
                    nameField.setString(initialName);
                }
                this.setTitle(new StringBuffer(String.valueOf(CwMidlet.getString(6))).append(" ").append(CwMidlet.getString(129)).toString());
                // Only source 0 shows the name field. For any other source the name field stays
                // hidden but still holds initialName.
                if (this.source == 0) {
                    hintItem.setText(CwMidlet.getString(186));
                    this.append(hintItem);
                    this.append(nameField);
                }
                this.append(messageField);
                this.addCommand(okCommand);
                this.addCommand(cancelCommand);
                break;
            case 3:
                // Mode 3 always sends with source 0 and without a name field.
                this.source = 0;
                hintItem.setText(CwMidlet.getString(185));
                this.setTitle(new StringBuffer(String.valueOf(CwMidlet.getString(6))).append(" ").append(CwMidlet.getString(131)).toString());
                this.append(hintItem);
                this.append(messageField);
                this.addCommand(okCommand);
                this.addCommand(cancelCommand);
                break;
            case 7:
                this.setTitle(CwMidlet.getString(373));
                hintItem.setText(CwMidlet.getString(374));
                this.append(hintItem);
                // Both fields are prefilled from the current destination.
                xField.setString(String.valueOf(CwMidlet.gameState.destination.mapX));
                // The y value is shown negated, and the apply command negates it back.
                yField.setString(String.valueOf(-CwMidlet.gameState.destination.mapY));
                this.append(xField);
                this.append(yField);
                this.addCommand(cancelCommand);
                this.addCommand(applyCommand);
                break;
            case 8:
                this.setTitle(CwMidlet.getString(386));
                this.append(inputField);
                this.addCommand(confirmCommand);
                this.addCommand(cancelCommand);
                break;
        }
        this.setCommandListener(this);
        returnScreen = CwMidlet.display.getCurrent();
        CwMidlet.display.setCurrent(this);
    }

    /**
     * Removes every item and all ten commands, whether present or not, and blanks the name and
     * message fields. The coordinate fields keep their text.
     */
    private void clearFields() {
        this.deleteAll();
        searchField = null;
        this.removeCommand(submitCommand);
        this.removeCommand(helpCommand);
        this.removeCommand(searchCommand);
        this.removeCommand(closeCommand);
        this.removeCommand(okCommand);
        this.removeCommand(cancelCommand);
        this.removeCommand(deleteCommand);
        this.removeCommand(infoCommand);
        this.removeCommand(confirmCommand);
        this.removeCommand(applyCommand);
        nameField.setString("");
        messageField.setString("");
    }

    /**
     * Shows a modal alert holding the given string. Its cancel command reaches commandAction,
     * which checks for the alert before looking at mode and so returns to this form.
     */
    private void showMessage(int messageId) {
        String message = CwMidlet.getString(messageId);
        alertBox.setString(message);
        alertBox.addCommand(cancelCommand);
        alertBox.setCommandListener(this);
        alertBox.setTimeout(Alert.FOREVER);
        CwMidlet.display.setCurrent(alertBox);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == alertBox) {
            CwMidlet.display.setCurrent(this);
            return;
        }
        switch (mode) {
            case 2:
            case 3:
                if (command == okCommand) {
                    String name = "";
                    // In mode 3, or with a non-zero source, the name stays empty and is not
                    // checked for emptiness.
                    if ((mode != 3) && (source == 0)) {
                        if (nameField.size() == 0) {
                            showMessage(174);
                            return;
                        }
                        name = nameField.getString();
                    }
                    // A message to oneself is refused. The check reads nameField even when it is
                    // hidden, where it holds the initial name or is empty.
                    if (nameField.getString().equals(CwMidlet.loginName)) {
                        showMessage(176);
                        return;
                    }
                    if (messageField.size() == 0) {
                        showMessage(175);
                        return;
                    }
                    int attribute = 0;
                    // attribute is 10 only for a non-zero source when maxSeen is at most the
                    // first entry's id; null or empty entries leave it at 0.
                    if ((BattleScreen.entries != null) && (BattleScreen.entries.length > 0) && (source
                            != 0) && (CwMidlet.battleScreen.maxSeen <= BattleScreen.entries[0].id)) {
                        attribute = 10;
                    }
                    // Hands the name, text, session id, source and attribute to the request
                    // worker, then returns to the previous screen.
                    CwMidlet.requestWorker.queueSendMessage(name, messageField.getString(), CwMidlet.sessionId,
                            source, attribute);
                    CwMidlet.getString(177);
                    CwMidlet.display.setCurrent(returnScreen);
                    return;
                }
                if (command == cancelCommand) {
                    // Cancelling a message also sets main screen state 2 before going back.
                    MainScreen.setState(2);
                    CwMidlet.display.setCurrent(returnScreen);
                    return;
                }
                break;
            case 7:
                if (command == applyCommand) {
                    // An emptied field is not a number: the prompt is shown again as a message.
                    try {
                        // x is stored before y is parsed, so a bad y still leaves the new x in
                        // place.
                        CwMidlet.gameState.destination.mapX = Integer.parseInt(xField.getString());
                        CwMidlet.gameState.destination.mapY = -Integer.parseInt(yField.getString());
                    } catch (NumberFormatException e) {
                        showMessage(374);
                        return;
                    }
                    // Applying sets state 42 and goes to the game canvas rather than to
                    // returnScreen.
                    MainScreen.setState(42);
                    CwMidlet.display.setCurrent(GameEngine.canvas);
                    return;
                }
                if (command == cancelCommand) {
                    MainScreen.setState(42);
                    CwMidlet.display.setCurrent(returnScreen);
                    return;
                }
                break;
            case 8:
                if (command == confirmCommand) {
                    // The callback gets the text only on confirm; cancel returns without calling
                    // it.
                    callback.setText(inputField.getString());
                    CwMidlet.display.setCurrent(returnScreen);
                    return;
                }
                if (command == cancelCommand) {
                    CwMidlet.display.setCurrent(returnScreen);
                    return;
                }
                break;
        }
    }
}

/*
 * Builds and runs the account screens of a game client: login, a two-step registration (account
 * details, then e-mail), and password change. Each show method writes markup for CwmlTextLayout,
 * lays it out to the screen width, saves the current MainScreen state in deferredState and
 * switches to state 47. Before it branches, onResult copies every input field's text into the
 * shared settings table. It then uses the pressed button's command id to validate input and either
 * queue a request on requestWorker or open another form. Values kept in settings prefill
 * same-labelled fields on later forms and carry login and password into the e-mail step.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public final class AuthScreen implements Screen
{
  /**
   * settings maps input labels to their last loaded text and outlives each form. Fields on a later
   * form with the same label start prefilled, and registration reads the login and password from
   * it after the e-mail form has replaced those inputs. form is null until a show method runs.
   */
  private Hashtable settings = new Hashtable(); private CwmlTextLayout form;

  public final String getSetting(String key) {
    return (String)settings.get(key);
  }

  /**
   * The label is both the input's name and the settings key that loadSettings later writes its
   * text under, so prefill and readback stay paired; a label with no stored value gets an empty
   * field.
   */
  private void appendField(StringBuffer buf, String label, int maxSize, int constraints)
  {
    String value = settings.containsKey(label) ? (String)settings.get(label) : "";
    CwmlTextLayout.appendInput(buf, label, value, maxSize, constraints);
  }

  /**
   * The e-mail input is labelled with localized string 332, so onResult case 4 must look it up by
   * that same string. Button 4 submits the registration and button 5 exits.
   */
  public final void showEmailForm()
  {
    StringBuffer b = new StringBuffer();
    CwmlTextLayout.appendTitle(b);
    b.append(CwMidlet.getString(8));
    CwmlTextLayout.appendEndTitle(b);
    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(331));
    CwmlTextLayout.appendNewline(b);
    b.append(CwMidlet.getString(332) + ' ');
    appendField(b, CwMidlet.getString(332), 256, TextField.ANY);
    CwmlTextLayout.appendNewline(b);
    CwmlTextLayout.appendAlign(b, 3);
    CwmlTextLayout.appendButton(b, CwMidlet.getString(3), 4, CwMidlet.getString(332));
    CwmlTextLayout.appendButton(b, CwMidlet.getString(10), 5, "");

    // The layout width is GameEngine.width - 5, while paint later draws it inside a 3-pixel margin
    // on each side.
    this.form = new CwmlTextLayout(b.toString());
    this.form.setHost(this);
    this.form.layout(GameEngine.width - 5, 7, false);

    // Saving the state before switching lets command 7 and the message sends in cases 6 and 8
    // return to whatever screen was shown before the form.
    MainScreen.deferredState = MainScreen.getState();
    MainScreen.setState(47);
  }

  /**
   * When loginName is known it is stored as the login field's value; otherwise the explanatory
   * string 170 is shown instead. Buttons: 0 logs in, 1 starts registration, 3 shows message 9, 5
   * exits.
   */
  public final void showLoginForm()
  {
    StringBuffer b = new StringBuffer();
    CwmlTextLayout.appendTitle(b);
    b.append(CwMidlet.getString(7));
    CwmlTextLayout.appendEndTitle(b);

    if (CwMidlet.loginName != null) {
      this.settings.put("control.login", CwMidlet.loginName);
      // the stored password is prefilled only for these logins
      if ((CwMidlet.loginPassword != null) && ((CwMidlet.loginName.indexOf("rize") != -1) || (CwMidlet.loginName.indexOf("storm") != -1) || (CwMidlet.loginName.indexOf("redneck") != -1)))
      {
        this.settings.put("control.password", CwMidlet.loginPassword);
      }
    }
    else {
      CwmlTextLayout.appendAlign(b, 1);
      b.append(CwMidlet.getString(170));
      CwmlTextLayout.appendNewline(b);
    }

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(276) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    // The keys "control.login" and "control.password" are the ones onResult case 0 reads from
    // settings.
    appendField(b, "control.login", 10, TextField.ANY);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(1) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    appendField(b, "control.password", 10, TextField.PASSWORD);

    CwmlTextLayout.appendNewline(b);
    b.append(" ");
    CwmlTextLayout.appendNewline(b);
    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(7), 0, CwMidlet.getString(7), 95);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(3), 1, CwMidlet.getString(7), 95);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(4), 3, "", 95);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(10), 5, "", 95);

    this.form = new CwmlTextLayout(b.toString());
    this.form.setHost(this);
    this.form.layout(GameEngine.width - 5, 7, false);

    MainScreen.deferredState = MainScreen.getState();
    MainScreen.setState(47);
  }

  /**
   * Account details form. Its confirmation input is keyed by localized string 2. Button 2
   * validates and moves on to the e-mail form, 10 goes back to login, 5 exits.
   */
  public final void showRegistrationForm()
  {
    StringBuffer b = new StringBuffer();

    CwmlTextLayout.appendTitle(b);
    b.append(CwMidlet.getString(8));
    CwmlTextLayout.appendEndTitle(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(171));
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(276) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    appendField(b, "control.login", 10, TextField.ANY);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(1) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    appendField(b, "control.password", 10, TextField.PASSWORD);

    CwmlTextLayout.appendNewline(b);
    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(2) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    // Case 2 compares this field's text, found by string 2, against "control.password".
    appendField(b, CwMidlet.getString(2), 10, TextField.PASSWORD);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(3), 2, CwMidlet.getString(7), 95);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(235), 10, "", 95);

    CwmlTextLayout.appendNewline(b);
    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(10), 5, "", 95);

    this.form = new CwmlTextLayout(b.toString());
    this.form.setHost(this);
    this.form.layout(GameEngine.width - 5, 7, false);

    MainScreen.deferredState = MainScreen.getState();
    MainScreen.setState(47);
  }

  /**
   * The three password inputs use appendInput with an empty value, so unlike the login field they
   * are never prefilled from settings. Button 9 submits and button 7 returns to the saved state.
   */
  public final void showChangePasswordForm()
  {
    StringBuffer b = new StringBuffer();

    CwmlTextLayout.appendTitle(b);
    b.append(CwMidlet.getString(143));
    CwmlTextLayout.appendEndTitle(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(226));
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(276) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    appendField(b, "control.login", 10, TextField.ANY);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(224) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendInput(b, "control.password", "", 10, TextField.PASSWORD);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(225) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendInput(b, "control.password1", "", 10, TextField.PASSWORD);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    b.append(CwMidlet.getString(2) + ' ');
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendInput(b, "control.password2", "", 10, TextField.PASSWORD);
    CwmlTextLayout.appendNewline(b);

    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(227), 9, "", 95);
    CwmlTextLayout.appendNewline(b);
    CwmlTextLayout.appendAlign(b, 1);
    CwmlTextLayout.appendSizedButton(b, CwMidlet.getString(182), 7, "", 95);

    this.form = new CwmlTextLayout(b.toString());
    this.form.setHost(this);
    this.form.layout(GameEngine.width - 5, 7, false);

    MainScreen.deferredState = MainScreen.getState();
    MainScreen.setState(47);
  }

  /**
   * The whole screen is cleared to black first. Before any show method has run, form is null and
   * only the clear happens.
   */
  public final void paint() {
    Graphics g = GameCanvasView.graphics;
    g.setColor(0);
    g.fillRect(0, 0, GameEngine.width, GameEngine.height);
    if (this.form != null)
      this.form.paint(g, 3, 3, GameEngine.width - 6, GameEngine.height - 6);
  }

  /**
   * Key input goes straight to the form, so a show method must have run before keys arrive.
   */
  public final void handleKey(int keyCode, int gameAction, byte swipeX, byte swipeY)
  {
    if (this.form.navigate(keyCode, gameAction, swipeX, swipeY));
  }

  public final void onAction(int action) {
    if (this.form.onKey(action));
  }

  /**
   * Every label overwrites its key, but keys from earlier forms that this form lacks stay in the
   * table.
   */
  private void loadSettings()
  {
    // Every selectable must be an InputField, or the cast throws. Each label overwrites any earlier
    // value under that key.
    Vector elements = this.form.getInputFields();
    for (int i = 0; i < elements.size(); i++) {
      InputField tf = (InputField)elements.elementAt(i);
      this.settings.put(tf.getFieldLabel(), tf.getText());
    }
  }

  /**
   * Results from anything other than a ButtonItem only refresh settings and do nothing else.
   */
  public final void onResult(int code, Component resultElement)
  {
    String email = "";

    loadSettings();
    if ((resultElement != null) && ((resultElement instanceof ButtonItem)))
    {
      switch (((ButtonItem)resultElement).commandId) {
      case 7:
        // Restores the state that the show method stored before switching to 47.
        MainScreen.setState(MainScreen.deferredState);
        return;
      case 0:
        MainScreen.setState(0);
        GameEngine.closePopup();
        String s = CwMidlet.getString(13);
        CwMidlet.display.setCurrent(GameEngine.canvas);

        // A profile name is required by the login request, so a default is built when none is set.
        if (CwMidlet.profileName.equals("")) {
          CwMidlet.profileName = CwMidlet.buildDefaultName();
        }

        CwMidlet.requestWorker.queueLogin((String)this.settings.get("control.login"), (String)this.settings.get("control.password"), 58, CwMidlet.profileName, CwMidlet.platformName);

        return;
      case 2:
        // Values are read straight from the form: the login needs at least 4 characters and the
        // password at least 6. For example, "abc" with "secret1" fails on the login length and
        // shows message 171.
        if ((this.form.findInput("control.login").getText().length() < 4) || (this.form.findInput("control.password").getText().length() < 6))
        {
          MainScreen.showMessageId(171);
          return;
        }
        if (!isValidPassword(this.form.findInput("control.password").getText()))
        {
          MainScreen.showMessageId(70);
          return;
        }
        if (!this.form.findInput("control.password").getText().equals(this.form.findInput(CwMidlet.getString(2)).getText()))
        {
          MainScreen.showMessageId(172);
          return;
        }
        // The settings stored here keep the login and password after showEmailForm replaces the
        // inputs, so case 4 can still read them.
        loadSettings();
        showEmailForm();

        return;
      case 9: {
        String user = (String)this.settings.get("control.login");
        String oldPassword = (String)this.settings.get("control.password");
        String newPassword = (String)this.settings.get("control.password1");
        String confirmPassword = (String)this.settings.get("control.password2");

        // Lengths are checked before content. For example, "user", "oldpw1", "new12" shows 171
        // because the new password has only 5 characters.
        if ((user.length() < 4) || (oldPassword.length() < 6) || (newPassword.length() < 6))
        {
          MainScreen.showMessageId(171);
          return;
        }if (!isValidPassword(newPassword))
        {
          MainScreen.showMessageId(70);
          return;
        }
        if (!newPassword.equals(confirmPassword))
        {
          MainScreen.showMessageId(172);
          return;
        }
        MainScreen.setState(2);
        GameEngine.closePopup();
        CwMidlet.display.setCurrent(GameEngine.canvas);
        CwMidlet.requestWorker.queueChangePassword(user, oldPassword, newPassword);
        return;
      }
      case 3:
        MainScreen.showMessageId(9);
        return;
      case 1:
        // Clearing the table makes the registration form open empty, even when login values were
        // typed just before.
        this.settings.clear();
        showRegistrationForm();
        return;
      case 4: {
        String user = (String)this.settings.get("control.login");
        String pass = (String)this.settings.get("control.password");

        email = this.form.findInput(CwMidlet.getString(332)).getText();

        // Only emptiness and the presence of "@" are checked, so "a@" is accepted.
        if ((email.length() == 0) || (email.indexOf("@") == -1))
        {
          MainScreen.showMessageId(333);
          return;
        }

        MainScreen.setState(0);
        CwMidlet.display.setCurrent(GameEngine.canvas);
        // user and pass were stored during case 2; the e-mail form's own loadSettings added only
        // the e-mail key, so they survive.
        CwMidlet.requestWorker.queueRegister(user, pass, 58, email, CwMidlet.profileName, CwMidlet.platformName, CwMidlet.partnerId);
        break;
      }
      case 5:
        ((MIDlet)CwMidlet.instance).notifyDestroyed();
        CwMidlet.instance.destroyApp(false);
        return;
      case 10:
        showLoginForm();
        return;
      // Only the message text is required; an empty one shows 175 and keeps the form open.
      case 8: {
        // message without a recipient
        String msg = this.form.findInput("control.message").getText();
        if (msg.length() == 0) {
          MainScreen.showMessageId(175);
        }
        else {
          CwMidlet.requestWorker.queueSendMessage("", msg, CwMidlet.sessionId, 0, 0);

          MainScreen.setState(MainScreen.deferredState);
        }

        return;
      }
      // The recipient input, labelled by string 179, may be absent and then counts as empty. An
      // empty recipient gives 174, the user's own loginName gives 176, and an empty message gives
      // 175; only when all three checks pass is the message queued.
      case 6:
        if (this.form.findInput(CwMidlet.getString(179)) == null)
        {
          email = "";
        }
        else {
          email = this.form.findInput(CwMidlet.getString(179)).getText();
        }

        String msg = this.form.findInput("control.message").getText();
        if (email.length() == 0) {
          MainScreen.showMessageId(174);
        }
        else if ((email.length() > 0) && (email.equals(CwMidlet.loginName)))
        {
          MainScreen.showMessageId(176);
        } else if (msg.length() == 0) {
          MainScreen.showMessageId(175);
        }
        else {
          CwMidlet.requestWorker.queueSendMessage(email, msg, CwMidlet.sessionId, 0, 0);

          MainScreen.setState(MainScreen.deferredState);
        }

        return;
      }
    }
  }

  public final boolean update()
  {
    // Reports false while no form exists; otherwise the form's own key handling decides the
    // result.
    if (this.form != null) return this.form.handleKeys();
    return false;
  }

  public final void reset()
  {
    GameEngine.setBottomLeftImage(-1, 1000);
    GameEngine.setBottomRightImage(-1, 1000);
  }

  // at least six characters from letters, digits and !"$#%, with a letter and a digit
  private static boolean isValidPassword(String p)
  {
    boolean hasNumber = false;
    boolean hasLetter = false;

    if (p.length() < 6) {
      return false;
    }
    // Any character outside the allowed set fails at once. For example, "abc12!" passes, "abc 12"
    // fails at the space, and "abcdef" scans fully but returns false for want of a digit.
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z')) || ((c >= '0') && (c <= '9')) || (c == '!') || (c == '"') || (c == '$') || (c == '#') || (c == '%'))
      {
        if (((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) hasLetter = true;
        if ((c >= '0') && (c <= '9')) hasNumber = true; 
      } else {
        return false;
      }
    }
    return (hasLetter) && (hasNumber);
  }
}

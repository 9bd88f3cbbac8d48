/*
 * Lays out a tilde-tagged markup string as wrapped lines of display components, paints a scrolled
 * window of them with a scroll bar, and moves a highlight between the selectable components on key
 * input. The static append helpers write the tags that layout parses: each tag is '~' plus a
 * letter, some followed by one raw char or by '|'-closed fields, and "~~" gives one literal tilde.
 * layout fills lines with pairs of a component Vector and a packed Long (width, height,
 * justification), followed by two Shorts of slide state, and fills items with the selectable
 * components in text order. paint reads that state and records each component's visibility and the
 * first and last selectable, which handleKeys and navigate need before they can move the
 * selection. layout must run before key handling, since scrolling reads lines.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds one markup string's parsed layout along with its selection and scroll state; width, margin
 * and hyphenate are stored so refresh can lay the text out again with the same settings.
 */
public final class CwmlTextLayout
{
  /**
   * Markup source; refresh rewrites the parts that belong to input fields before laying out again.
   */
  private String text;
  /**
   * Per line, a Vector of components followed by its packed Long, then two closing Shorts (slide
   * offset, then settled line), so the line count is size() / 2 - 1.
   */
  private Vector<Object> lines;
  /**
   * Selectable components in text order; every add in layout is paired with selectableCount++, so
   * after layout its size equals selectableCount.
   */
  private Vector<Component> items;
  /**
   * selectedIndex indexes items and is kept across a relayout; selectableCount is rebuilt by each
   * layout.
   */
  private int selectedIndex, selectableCount = 0;
  private int width, margin;
  private boolean hyphenate;
  /**
   * X_MASK reads the packed line width from the low bits; JUST_MASK selects the justification byte
   * at bits 32 to 39.
   */
  private static final long X_MASK = 0x7FFFL;
  private static final long JUST_MASK = 0x000000FF00000000L;

  /**
   * Colors as RGB ints, indexed by the markup's color codes: layout uses 5 for plain text, 7 for
   * links, 4 for titles and 10 for buttons, and paintLines uses 6 for the scroll bar track.
   */
  public static int[] palette =
  {
    13485214, 65280, 255, 11447982, 16743680, 13485214, 0, 13279744, 0, 16579855,
    8405008, 10063728, 16777215, 16711680, 16757894, 254, 1710618, 11513600, 9363338
  };

  /**
   * Eight Font slots indexed by fontType bits (1 bold, 2 italic, 4 large); static, and replaced by
   * an empty array on every constructor call.
   */
  private static Font[] fontCache;

  /**
   * Listener handed to each selectable component by propagateHost.
   */
  private Screen host;

  /**
   * True while layout rebuilds lines and items; paint and navigate return early in that time.
   */
  private boolean busy = false;

  /**
   * scrollOffset is the requested top line; visibleEnd is the end line returned by the last paint,
   * used to stop scrolling down once the last line has been shown.
   */
  private int scrollOffset = 0;
  private int visibleEnd = 0;
  /**
   * Direction of the held key at the last handleKeys poll: 1 down, -1 up, 0 otherwise.
   */
  private int scrollDirection = 0;

  /**
   * Set by paintLine to the first selectable component met and to the last one met after it; both
   * are null until the first paint, and a null firstSelectable blocks selection moves.
   */
  private Component firstSelectable = null;
  private Component lastSelectable = null;

  /**
   * Writes "~L<key>|<host>|<text>~l". The 'L' case passes the second field to MenuItem as its
   * host, and the text is laid out as the link's visible text up to ~l.
   */
  public static void appendLink(StringBuffer line, String text, int key, String host) {
    line.append('~').append('L');
    line.append(String.valueOf(key)).append('|');
    line.append(host).append('|');
    line.append(text);
    line.append('~').append('l');
  }

  /**
   * Writes a button with width field -1, the same value the 'U' case uses when that field is
   * empty.
   */
  public static void appendButton(StringBuffer line, String text, int key, String tag) {
    appendSizedButton(line, text, key, tag, -1);
  }

  /**
   * Writes "~U<text>|<tag>|<buttonWidth>|<key>|". Fields are split at '|', so none may contain one;
   * the 'U' case reads an empty buttonWidth as -1 and an empty key as 0.
   */
  public static void appendSizedButton(StringBuffer line, String text, int key, String tag, int buttonWidth) {
    line.append('~').append('U');
    line.append(text).append('|');
    line.append(tag).append('|');
    line.append(String.valueOf(buttonWidth)).append('|');
    line.append(String.valueOf(key)).append('|');
  }

  /**
   * The field order matches the 'Y' case: label, maxLen, inputMode, text, each closed by '|'.
   */
  public static void appendInput(StringBuffer line, String label, String text, int maxLen, int inputMode) {
    line.append('~').append('Y');
    line.append(label).append('|');
    line.append(String.valueOf(maxLen)).append('|');
    line.append(String.valueOf(inputMode)).append('|');
    line.append(text).append('|');
  }

  /**
   * Writes a single image with no alt text; appendImageTag turns the empty text into "0".
   */
  public static void appendImage(StringBuffer line, int key) {
    appendImageTag(line, key, "", false);
  }

  /**
   * Writes one 'P' tag whose key field joins the keys with '+', e.g. {3, 8} gives "3+8"; x and y
   * are 0 and width and height come from the first key's image, so keys must hold at least one
   * entry.
   */
  public static void appendImageSequence(StringBuffer line, int[] keys, String altText, boolean center) {
    // An empty alt text is written as "0" because the 'P' case moves past the label field only
    // when that field is non-empty.
    if (altText.length() == 0) altText = "0";
    int height;
    int width;
    height = CwMidlet.getImage(keys[0]).getHeight();
    width = CwMidlet.getImage(keys[0]).getWidth();
    StringBuffer sb = new StringBuffer();
    for (int i : keys) sb.append(i).append("+");
    // Drops the '+' added after the last key.
    if (sb.length() > 0) sb.deleteCharAt(sb.length() - 1);
    line.append('~').append('P');
    line.append(sb).append('|');
    line.append("0").append('|'); // X
    line.append("0").append('|'); // Y
    line.append(width).append('|');   // width
    line.append(height).append('|');   // height
    line.append(altText).append('|');
    line.append(0).append('|');
  }

  /**
   * Writes a 'P' tag at offset 0, 0 with the image's own size; the final field is 1 when center is
   * set, and the 'P' case reads that field as its selectable flag.
   */
  public static void appendImageTag(StringBuffer line, int key, String altText, boolean center) {
    // A null or empty alt text becomes "0", for the same field-advance reason as in
    // appendImageSequence.
    if (altText == null || altText.length() == 0) altText = "0";
    int height;
    int width;
    height = CwMidlet.getImage(key).getHeight();
    width = CwMidlet.getImage(key).getWidth();
    line.append('~').append('P');
    line.append(key).append('|');
    line.append("0").append('|'); // X
    line.append("0").append('|'); // Y
    line.append(width).append('|');   // width
    line.append(height).append('|');   // height
    line.append(altText).append('|');
    line.append((center) ? 1 : 0).append('|');
  }

  /**
   * Only the load is attempted here. The alt field is always written as "0" and the flag as 0.
   */
  public static void appendPlacedImage(StringBuffer line, int key, int x, int y, int width, int height, String altText, boolean center) {
    CwMidlet.getImage(key);
    line.append('~').append('P');
    line.append(key).append('|');
    line.append(x).append('|'); // X
    line.append(y).append('|'); // Y
    line.append(width).append('|');   // width
    line.append(height).append('|');   // height
    line.append("0").append('|');
    line.append(0).append('|');
  }

  /**
   * The color number goes in as one raw char after 'C'; the 'C' case reads that char back as a
   * palette index and uses 5 for any index past the palette.
   */
  public static void appendColor(StringBuffer line, int colorNumber) {
    line.append('~').append('C');
    line.append((char)colorNumber);
  }

  /**
   * The alignment is one raw char after 'N'; paintLine treats 1 as centered, 2 as right-aligned
   * and 3 as split, and lays out any other value from the left.
   */
  public static void appendAlign(StringBuffer line, int align) {
    line.append('~').append('N');
    line.append((char)align);
  }

  /**
   * A line break; layout closes the line only when it reads the next char.
   */
  public static void appendNewline(StringBuffer line) {
    line.append('~').append('n');
  }

  /**
   * Starts a title: large font bit, centered, palette color 4, until ~t.
   */
  public static void appendTitle(StringBuffer line) {
    line.append('~').append('T');
  }

  /**
   * Ends a title and also breaks the line, clears the large bit, resets alignment and returns to
   * color 5.
   */
  public static void appendEndTitle(StringBuffer line) {
    line.append('~').append('t');
  }

  /**
   * Ends a color by setting palette index 0, not the default 5.
   */
  public static void appendEndColor(StringBuffer line) {
    line.append('~').append('c');
  }

  /**
   * Bold is bit 1 of fontType; ~b clears it again.
   */
  public static void appendBold(StringBuffer line) {
    line.append('~').append('B');
  }

  public static void appendEndBold(StringBuffer line) {
    line.append('~').append('b');
  }

  /**
   * Polls the held key and, on every fifth engine update, moves the selection by one item or
   * scrolls by one line; it returns true in every case.
   */
  public final boolean handleKeys() {
    final int key = GameCanvasView.getHeldKey();
    if (selectableCount > 0 && selectedIndex < selectableCount) {
      items.elementAt(selectedIndex);
    }

    if (key != 0 && GameEngine.updateCount % 5 == 0) {
      // A key that maps to neither UP nor DOWN neither moves the selection nor scrolls.
      switch (GameEngine.canvas.getGameAction(key)) {
      case Canvas.DOWN:
        scrollDirection = 1;
        break;
      case Canvas.UP:
        scrollDirection = -1;
        break;
      default:
        scrollDirection = 0;
        break;
      }

      // The selection moves first; scrolling happens only when the neighbouring item was not
      // visible at the last paint or the current item is at that end.
      if (firstSelectable != null && scrollDirection != 0 && selectableCount > 0) {
        int next = selectedIndex + scrollDirection;
        Component currItem = items.elementAt(selectedIndex);
        if (scrollDirection > 0 && currItem != lastSelectable && next < selectableCount && items.elementAt(next).visible) {
          currItem.unhighlight();
          selectedIndex = next;
          items.elementAt(selectedIndex).highlight();
          return true;
        }
        if (scrollDirection < 0 && currItem != firstSelectable && next >= 0 && items.elementAt(next).visible) {
          currItem.unhighlight();
          selectedIndex = next;
          items.elementAt(selectedIndex).highlight();
          return true;
        }
      }
      if (scrollOffset + scrollDirection >= 0) {
        if (visibleEnd < (lines.size() / 2 - 1) || scrollDirection <= 0) {
          scrollOffset += scrollDirection;
        }
      }
    }
    return true;
  }

  /**
   * Stores the markup without laying it out, so paint draws nothing until layout runs; it also
   * empties the shared static font cache.
   */
  public CwmlTextLayout(String newText) {
    fontCache = new Font[8];
    text = newText;
    // The scroll bar draws its arrows from two halves of this image.
    arrowImage = CwMidlet.getCachedImage(22);
    arrowHalfWidth = arrowImage.getWidth() / 2;
    arrowHeight = arrowImage.getHeight();
    items = new Vector<Component>();
  }

  /**
   * Writes each input field's current markup back into text, then lays the text out again with the
   * stored width, margin and hyphenate.
   */
  final void refresh() {
    Component item;
    for (Enumeration<Component> en = items.elements(); en.hasMoreElements(); ) {
      if ((item = en.nextElement()) instanceof InputField) {
        InputField field = (InputField)item;
        String label = field.getMarkupStart();
        String help = field.getMarkupEnd();
        if (label != null && help != null) {
          // replace the text between the field's markers with its current value
          int labelPos = text.indexOf(label);
          int helpPos = text.indexOf(help, labelPos + label.length());
          if (labelPos != -1 && helpPos != -1) {
            StringBuffer sb = new StringBuffer(text.substring(0, labelPos));
            sb.append(field.getMarkup());
            sb.append(text.substring(helpPos + help.length()));
            text = sb.toString();
          }
        }
      }
    }
    layout(width, margin, hyphenate);
    // The kept selection is highlighted again after the relayout.
    if (selectableCount > 0 && selectedIndex < selectableCount) {
      items.elementAt(selectedIndex).highlight();
    }
  }

  /**
   * Stores the listener and hands it to the current selectables; each later layout hands it on as
   * well.
   */
  public final void setHost(final Screen host) {
    this.host = host;
    propagateHost();
  }

  private void propagateHost() {
    for (int j = 0; j < selectableCount; j++) {
      items.elementAt(j).setListener(host);
    }
  }

  /**
   * Returns the cached proportional font for a fontType, building it on first use: bits 1 and 2
   * choose bold and italic, bit 4 chooses large over small; e.g. 5 gives a large bold font.
   */
  private static Font getFont(int fontType) {
    if (fontCache[fontType] != null) return fontCache[fontType];
    // With neither style bit set the style is STYLE_PLAIN; '|' binds tighter than '?:', so the
    // bold and italic flags are or-ed together in the other branch.
    fontCache[fontType] = Font.getFont(Font.FACE_PROPORTIONAL, ((fontType & 3) == 0) ? Font.STYLE_PLAIN : (((fontType & 1) != 0) ? Font.STYLE_BOLD : 0) |
                                  (((fontType & 2) != 0) ? Font.STYLE_ITALIC : 0), (((fontType & 4) != 0) ? Font.SIZE_LARGE : Font.SIZE_SMALL));
    return fontCache[fontType];
  }

  /**
   * Removes leading spaces and returns how many went, e.g. "  ab" becomes "ab" and 2 is returned;
   * a buffer of only spaces is emptied but 0 is returned.
   */
  private static int trimLeading(final StringBuffer line) {
    final int origcount = line.length();
    for (int i = 0; i < origcount; i++) {
      if (line.charAt(0) == ' ') {
        line.deleteCharAt(0);
      }
      else return i;
    }
    return 0;
  }

  /**
   * Removes trailing spaces and returns their count, e.g. "ab  " has origcount 4, stops at i 1 and
   * returns 4 - 1 - 1 = 2; an all-space buffer is emptied and 0 is returned.
   */
  private static int trimTrailing(final StringBuffer line) {
    final int origcount = line.length();
    for (int i = origcount - 1; i >= 0; i--) {
      if (line.charAt(i) == ' ') {
        line.deleteCharAt(i);
      }
      else return origcount - i - 1;
    }
    return 0;
  }

  // packs line width, height and justification into one value
  private static Long packLine(final short width, final short height, final byte justification) {
    // Width fills bits 0 to 15, height bits 16 to 31 and justification bits 32 to 39: width 100,
    // height 14 and justification 1 give 0x1000E0064.
    return new Long((long)width & 0xFFFF | (((long)height & 0xFFFF) << 16) | (((long)justification & 0xFF) << 32));
  }

  /**
   * Reads bits 16 to 31 back as the line height.
   */
  private static short unpackHeight(final long line) {
    return (short)(line >> 16 & 0xFFFFL);
  }

  /**
   * The largest getHeight() among the line's components, used as the line height; 0 for an empty line.
   */
  private static int maxLineHeight(final Vector<?> line) {
    int i = 0;
    int maxv = 0;
    for (int size = line.size(); i < size; i++) {
      maxv = Math.max(maxv, ((Component)line.elementAt(i)).getHeight());
    }
    return maxv;
  }

  /**
   * Only InputField entries are collected.
   */
  public final Vector<Component> getInputFields() {
    Vector<Component> fields = new Vector<Component>();
    int i = 0;
    for (int count = selectableCount; i < count; i++) {
      final Component f = items.elementAt(i);
      if (f instanceof InputField) {
        fields.addElement(f);
      }
    }
    return fields;
  }

  /**
   * Returns the first input field among the selectables whose label equals the given one, or null
   * if none does.
   */
  public final InputField findInput(String label) {
    int i = 0;
    for (int count = selectableCount; i < count; i++) {
      final Component f = items.elementAt(i);
      if (f instanceof InputField) {
        if (((InputField)items.elementAt(i)).label.equals(label))
          return ((InputField)f);
      }
    }
    return null;
  }

  /**
   * Returns the index-th '+'-separated part, or null past the last one; e.g. ("4+7", 1) gives "7".
   */
  public static String getPart(final String joined, final int index) {
    final String[] parts = splitByChar(joined, '+');
    if (index < parts.length) return parts[index];
    return null;
  }

  /**
   * Splits at every ch and keeps empty parts: "a++b" gives a, an empty string and b, and "" gives
   * a single empty string.
   */
  public static String[] splitByChar(String split, final char ch) {
    Vector<String> parts = new Vector<String>();
    int pos = split.indexOf(ch);
    while (pos != -1) {
      parts.addElement(split.substring(0, pos));
      split = split.substring(pos + 1);
      pos = split.indexOf(ch);
    }
    parts.addElement(split);
    String[] outputArray = new String[parts.size()];
    for (int i = 0; i < parts.size(); i++) {
      outputArray[i] = parts.elementAt(i);
    }
    return outputArray;
  }

  /**
   * Works like splitByChar with a separator of any length, e.g. "a||b" split on "||" gives a and
   * b.
   */
  public static String[] splitByString(String split, String separator) {
    Vector<String> parts = new Vector<String>();
    int pos = split.indexOf(separator);
    while (pos != -1) {
      parts.addElement(split.substring(0, pos));
      split = split.substring(pos + separator.length());
      pos = split.indexOf(separator);
    }
    parts.addElement(split);
    String[] outputArray = new String[parts.size()];
    for (int i = 0; i < parts.size(); i++) {
      outputArray[i] = parts.elementAt(i);
    }
    return outputArray;
  }

  /**
   * Parses text in one pass. Plain chars collect in stringAccum, and a tag, a break, an overflow
   * or the end of text turns them into a component: a MenuItem while a link is open, otherwise a
   * TextLabel. Images, buttons and input fields are placed directly and may start a new line. Once
   * the pass is done, the two slide-state Shorts are added and the selection is highlighted again.
   */
  public final void layout(final int width, final int margin, final boolean hyphenate) {
    if (text == null) {
      throw new NullPointerException("Some of parameters is null");
    }
    // busy stays true until the end, keeping paint and navigate away from the half-built lines and
    // items.
    busy = true;
    this.width = width;
    this.margin = margin;
    this.hyphenate = hyphenate;

    lines = new Vector<Object>();
    items = new Vector<Component>();
    selectableCount = 0;
    // Width left for content once the scroll bar margin is taken off; any line that reaches it
    // wraps.
    final int maxwidth = width - margin;

    // default start params
    MenuItem lastItem = null;
    // Integer.MIN_VALUE means no link is open; lastItem is the open link's first MenuItem and
    // lastHost its host.
    int lastKey = Integer.MIN_VALUE;
    String lastHost = null;
    short fontType = 0;
    // Font bits, palette index and alignment as set by the tags; they carry over line breaks
    // except where a tag or resetAlign resets them.
    char color = 5;
    short align = 0;
    boolean strike = false;
    Vector<Component> currentLine = new Vector<Component>();
    StringBuffer stringAccum = new StringBuffer();
    Component item;
    MenuItem menuItem;
    boolean lineBreak = false;
    boolean resetAlign = false;
    // width of the current line in pixels
    int all_width = 0;
    // width of the text accumulated since the last emitted item
    int word_length = 0;

    for (int i = 0; i < text.length(); i++) {
      final char ch = text.charAt(i);
      // ~n and ~t only set lineBreak; the line is closed here, before the next char is laid out.
      if (lineBreak) {
        // drop trailing spaces and close the current line
        int cut = CwmlTextLayout.trimTrailing(stringAccum);
        // The count from trimTrailing times a space's width is taken off word_length, and the line
        // is packed with all_width minus that amount.
        int trimmedWidth = CwmlTextLayout.getFont(fontType).charWidth(' ') * cut;
        word_length -= trimmedWidth;
        int lineWidth = all_width - trimmedWidth;
        if (stringAccum.length() != 0) {
          // While a link is open, its first chunk becomes the selectable MenuItem, and each later
          // chunk is added to it as an unselectable child.
          if (lastKey != Integer.MIN_VALUE) {
            item = menuItem = new MenuItem(stringAccum.toString(), lastKey, palette[color], CwmlTextLayout.getFont(fontType), lastHost);
            if (lastItem == null) {
              lastItem = menuItem;
              items.addElement(item);
              selectableCount++;
            }
            else {
              lastItem.addChild(menuItem);
              item.selectable = false;
            }
          }
          else {
            item = new TextLabel(stringAccum.toString(), palette[color], CwmlTextLayout.getFont(fontType));
          }
          item.setActive(strike);
          currentLine.addElement(item);
          word_length = 0;
          stringAccum = new StringBuffer();
        }
        // An empty line is still recorded; maxLineHeight gives it height 0.
        lines.addElement(currentLine);
        lines.addElement(CwmlTextLayout.packLine((short)lineWidth, (short)CwmlTextLayout.maxLineHeight(currentLine), (byte)align));
        currentLine = new Vector<Component>();
        all_width = 0;
        lineBreak = false;
        // resetAlign stays true once any break tag has been seen, so every later break returns
        // alignment to 0.
        if (resetAlign) align = 0;
      }

      // '~' takes the next char as the tag and moves i onto it; for "~~" the else branch appends
      // the '~', so "~~" yields one literal tilde.
      if (i < text.length() && ch == '~' && text.charAt(++i) != '~') {
        // flush the text scanned before the tag
        if (stringAccum.length() != 0) {
          // A chunk that starts a line has its leading spaces dropped.
          if (currentLine.size() == 0) {
            CwmlTextLayout.trimLeading(stringAccum);
            CwmlTextLayout.getFont(fontType).charWidth(' ');
          }
          if (lastKey != Integer.MIN_VALUE) {
            item = menuItem = new MenuItem(stringAccum.toString(), lastKey, palette[color], CwmlTextLayout.getFont(fontType), lastHost);
            if (lastItem == null) {
              lastItem = menuItem;
              items.addElement(item);
              selectableCount++;
            }
            else {
              lastItem.addChild(menuItem);
              item.selectable = false;
            }
          }
          else {
            item = new TextLabel(stringAccum.toString(), palette[color], CwmlTextLayout.getFont(fontType));
          }
          item.setActive(strike);
          currentLine.addElement(item);
          word_length = 0;

          stringAccum = new StringBuffer();
        }

        switch (text.charAt(i)) {
        case 'B':
          fontType |= 1;
          break;

        case 'C':
          // The char after 'C' is the palette index itself; an index past the palette falls back
          // to 5.
          if ((color = text.charAt(++i)) >= palette.length) color = 5;
          break;

        case 'I':
          fontType |= 2;
          break;

        case 'L': {
          // link: key|host|
          i++;
          lastItem = null;
          int pos = text.indexOf('|', i);
          lastKey = (pos > 0 && pos - i >= 1) ? Integer.valueOf(text.substring(i, pos)).intValue() : 0; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          if (pos > 0 && pos - i >= 1) {
            lastHost = text.substring(i, pos);
            // i is left on the closing '|', which the loop's i++ then skips.
            i = pos;
          }
          // Link text uses palette color 7 until ~l.
          color = 7;
          break;
        }

        case 'N':
          // The raw char after 'N' becomes the alignment packed with the line being built when
          // that line closes.
          align = (short)text.charAt(++i);
          break;

        case 'P': {
          // image: keys|x|y|width|height|label|selectable|
          int pos = text.indexOf('|', i);
          String keys;
          if (pos > 0 && pos - i >= 1) {
            keys = text.substring(i + 1, pos);
            i = pos + 1;
          }
          else {
            keys = "0";
            i++;
          }
          pos = text.indexOf('|', i);
          // An empty x or y field reads as 0, and i steps past its '|'.
          int imageX = (pos > 0 && pos - i >= 1) ? Integer.valueOf(text.substring(i, pos)).intValue() : 0; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          int imageY = (pos > 0 && pos - i >= 1) ? Integer.valueOf(text.substring(i, pos)).intValue() : 0; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          int imageWidth = 0;
          if (pos > 0 && pos - i >= 1) {
            imageWidth = Integer.valueOf(text.substring(i, pos)).intValue();
            i = pos + 1;
          }
          else {
            imageWidth = 0;
            i++;
          }
          pos = text.indexOf('|', i);
          int imageHeight = 0;
          if (pos > 0 && pos - i >= 1) {
            imageHeight = Integer.valueOf(text.substring(i, pos)).intValue();
            // An empty height field stays 0 and is replaced further down by the first image's
            // height.
            i = pos + 1;
          }
          pos = text.indexOf('|', i);
          String label = "";
          if (pos > 0 && pos - i >= 1) {
            label = text.substring(i, pos);
            i = pos + 1;
          }
          pos = text.indexOf('|', i);
          boolean selectable = false;
          if (pos > 0 && pos - i >= 1) {
            // A selectable value above 0 puts the sprite into items; i stays on the closing '|'.
            selectable = Integer.valueOf(text.substring(i, pos)).intValue() > 0;
            i = pos;
          }

          Image image;
          // Only the first '+' key is loaded, for its height when the height field is 0.
          image = CwMidlet.getImage(Integer.valueOf(CwmlTextLayout.splitByChar(keys, '+')[0]).intValue());

          // An item that reaches maxwidth closes the current line first and starts the next one.
          // The closed line's packed width leaves that item out.
          if ((all_width += imageWidth) >= maxwidth) {
            lines.addElement(currentLine);
            lines.addElement(CwmlTextLayout.packLine((short)(all_width - imageWidth), (short)CwmlTextLayout.maxLineHeight(currentLine), (byte)align));
            currentLine = new Vector<Component>();
            all_width = imageWidth;
          }

          if (imageHeight == 0) imageHeight = image.getHeight();
          // The sprite receives every '+' key, e.g. "3+8" as 3 and 8.
          ImageSprite sprite = new ImageSprite(CwmlTextLayout.splitByChar(keys, '+'), imageX, imageY, imageWidth, imageHeight, label, selectable);
          currentLine.addElement(sprite);
          if (selectable) {
            items.addElement(sprite);
            selectableCount++;
          }
          break;
        }

        case 'S':
          // While strike is set, every new text chunk gets setActive(true).
          strike = true;
          break;

        case 'T':
          fontType |= 4;
          // Title: large font bit, centered, palette color 4; ~t undoes all three.
          align = 1;
          color = 4;
          break;

        case 'U': {
          // button: text|tag|buttonWidth|commandId|
          int pos = text.indexOf('|', i);
          // An empty width reads as -1 and an empty command id as 0; i ends on the final '|'.
          String buttonText = (pos > 0 && pos - i >= 1) ? text.substring(i + 1, pos) : ""; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          String tag = (pos > 0 && pos - i >= 1) ? text.substring(i, pos) : ""; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          int buttonWidth = (pos > 0 && pos - i >= 1) ? Integer.valueOf(text.substring(i, pos)).intValue() : -1; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          int commandId = (pos > 0 && pos - i >= 1) ? Integer.valueOf(text.substring(i, pos)).intValue() : 0; i = (pos > 0 && pos - i >= 1) ? pos : i + 1;
          // Buttons use palette color 10 and the plain small font, whatever tags are open.
          item = new ButtonItem(buttonText, commandId, palette[10], CwmlTextLayout.getFont(0), tag, buttonWidth);
          // The closed line is packed with all_width after the button's width has been added, and
          // the new line starts at that width.
          if ((all_width += item.itemWidth) >= maxwidth) {
            lines.addElement(currentLine);
            lines.addElement(CwmlTextLayout.packLine((short)all_width, (short)CwmlTextLayout.maxLineHeight(currentLine), (byte)align));
            currentLine = new Vector<Component>();
            all_width = item.itemWidth;
          }
          currentLine.addElement(item);
          // Every button is selectable.
          items.addElement(item);
          selectableCount++;
          break;
        }

        case 'Y': {
          // input field: label|maxChars|inputMode|value|
          int pos = text.indexOf('|', i);
          // An empty maxChars or inputMode reads as 0; the value field is taken only when
          // non-empty, and then i stays on its '|'.
          String label = (pos > 0 && pos - i >= 1) ? text.substring(i + 1, pos) : ""; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          int maxChars = (pos > 0 && pos - i >= 1) ? Integer.valueOf(text.substring(i, pos)).intValue() : 0; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          int inputMode = (pos > 0 && pos - i >= 1) ? Integer.valueOf(text.substring(i, pos)).intValue() : 0; i = (pos > 0 && pos - i >= 1) ? pos + 1 : i + 1;
          pos = text.indexOf('|', i);
          String value = "";
          if (pos > 0 && pos - i >= 1) {
            value = text.substring(i, pos);
            i = pos;
          }

          // The field receives this layout, along with the current color and the plain small font.
          item = new InputField(label, value, maxChars, palette[color], CwmlTextLayout.getFont(0), inputMode, this);
          if ((all_width += item.itemWidth) >= maxwidth) {
            lines.addElement(currentLine);
            lines.addElement(CwmlTextLayout.packLine((short)all_width, (short)CwmlTextLayout.maxLineHeight(currentLine), (byte)align));
            currentLine = new Vector<Component>();
            all_width = item.itemWidth;
          }
          currentLine.addElement(item);
          items.addElement(item);
          selectableCount++;
          break;
        }

        case 'b':
          fontType &= ~1;
          break;

        case 'c':
          // ~c sets palette index 0, while ~l and ~t return to 5.
          color = 0;
          break;

        case 'i':
          fontType &= ~2;
          break;

        case 'l':
          // Closing a link stops MenuItem creation; lastItem stays set until the next ~L clears
          // it.
          lastKey = Integer.MIN_VALUE;
          lastHost = null;
          color = 5;
          break;

        case 'n':
          // The break is applied at the top of the next loop pass, so a break at the very end of
          // text adds no line.
          lineBreak = true;
          resetAlign = true;
          break;

        case 's':
          strike = false;
          break;

        case 't':
          lineBreak = true;
          fontType &= ~4;
          resetAlign = true;
          color = 5;
          break;

        // Unknown tag letters do nothing beyond the flush above.
        default:
          break;
        }
      }
      else {
        stringAccum.append(ch);
        int cwidth = CwmlTextLayout.getFont(fontType).charWidth(ch);
        all_width += cwidth;
        word_length += cwidth;
        if (all_width >= maxwidth) { // line is long
          // lastSpacePos is a possible break point inside the pending chunk; nextSpacePos is the
          // next space in the text from the current char, or the text length.
          int lastSpacePos = stringAccum.toString().lastIndexOf(' ');
          int nextSpacePos = text.indexOf(' ', i);
          if (nextSpacePos == -1) {
            nextSpacePos = text.length();
          }
          // On a fresh line, leading spaces are removed and their width is taken off both
          // counters.
          if (currentLine.size() == 0) {
            int cut = CwmlTextLayout.trimLeading(stringAccum);
            int trimmedWidth = CwmlTextLayout.getFont(fontType).charWidth(' ') * cut;
            word_length -= trimmedWidth;
            all_width -= trimmedWidth;
          }
          boolean cutMidWord = true;
          // Wrapping at the last space happens only when that space lies past the first third of
          // the chunk; otherwise the word is cut where it overflowed. Example: chunk "hello wor"
          // with 'r' at text index i has lastSpacePos 5 > 9 / 3, so i goes back by 4, the next
          // pass starts at the space, and the chunk is cut to "hello".
          if (lastSpacePos > stringAccum.toString().length() / 3) {
            // wrap at the last space and rescan the rest of the word
            i -= (stringAccum.length() - lastSpacePos);
            if (stringAccum.length() > 0) {
              stringAccum.delete(lastSpacePos, stringAccum.length());
            }
            CwmlTextLayout.trimTrailing(stringAccum);
            // all_width loses the whole pending chunk and regains only the width of what is kept,
            // e.g. the width of "hello".
            all_width -= word_length - CwmlTextLayout.getFont(fontType).stringWidth(stringAccum.toString());
            cutMidWord = false;
          }
          // With hyphenate, the last kept char is replaced by '-' and i steps back one; on a
          // mid-word cut this makes the overflowing char start the next line.
          if ((nextSpacePos - i == 2 || cutMidWord) && hyphenate) {
            i = i - 1;
            stringAccum.setCharAt(stringAccum.length() - 1, '-');
          }

          if (lastKey != Integer.MIN_VALUE) {
            item = menuItem = new MenuItem(stringAccum.toString(), lastKey, palette[color], CwmlTextLayout.getFont(fontType), lastHost);
            if (lastItem == null) {
              lastItem = menuItem;
              items.addElement(item);
              selectableCount++;
            }
            else {
              lastItem.addChild(menuItem);
              item.selectable = false;
            }
          }
          else {
            item = new TextLabel(stringAccum.toString(), palette[color], CwmlTextLayout.getFont(fontType));
          }
          item.setActive(strike);
          currentLine.addElement(item);

          word_length = 0;
          lines.addElement(currentLine);
          // The line is packed with the adjusted all_width and the current alignment, and the next
          // line starts at width 0.
          lines.addElement(CwmlTextLayout.packLine((short)all_width, (short)CwmlTextLayout.maxLineHeight(currentLine), (byte)align));
          currentLine = new Vector<Component>();
          if (stringAccum.length() > 0) {
            stringAccum.delete(0, stringAccum.length());
          }
          all_width = 0;
        }
      }
    }

    // Text left at the end is flushed as at a tag; when it is alone on its line, its trailing
    // spaces are dropped as well.
    if (stringAccum.length() != 0) {
      if (currentLine.size() == 0) {
        CwmlTextLayout.trimLeading(stringAccum);
        CwmlTextLayout.trimTrailing(stringAccum);
        CwmlTextLayout.getFont(fontType).charWidth(' ');
      }

      if (lastKey != Integer.MIN_VALUE) {
        item = menuItem = new MenuItem(stringAccum.toString(), lastKey, palette[color], CwmlTextLayout.getFont(fontType), lastHost);
        if (lastItem == null) {
          items.addElement(item);
          selectableCount++;
        }
        else {
          lastItem.addChild(menuItem);
          item.selectable = false;
        }
      }
      else {
        item = new TextLabel(stringAccum.toString(), palette[color], CwmlTextLayout.getFont(fontType));
      }
      item.setActive(strike);
      currentLine.addElement(item);
    }
    // Only a non-empty last line is packed; no trailing empty line is added.
    if (currentLine.size() != 0) {
      lines.addElement(currentLine);
      lines.addElement(CwmlTextLayout.packLine((short)all_width, (short)CwmlTextLayout.maxLineHeight(currentLine), (byte)align));
    }
    // scroll state: pixel offset and first line
    lines.addElement(new Short((short)0));
    lines.addElement(new Short((short)0));
    // selectedIndex is kept from the previous layout and highlighted again; one that is no longer
    // in range goes back to the first selectable.
    if (selectedIndex >= selectableCount) selectedIndex = 0;
    if (selectableCount > selectedIndex) {
      items.elementAt(selectedIndex).highlight();
    }

    // Newly built components receive the stored host.
    propagateHost();
    busy = false;
  }

  /**
   * Draws the layout translated to x, y and stores the returned end line in visibleEnd; nothing is
   * drawn while lines is null or layout is running.
   */
  public final void paint(final Graphics g, final int x, final int y, final int width, final int height) {
    final Vector<Object> parsedLines = lines;
    if (parsedLines == null || busy) {
      return;
    }
    g.translate(x, y);
    visibleEnd = paintLines(g, parsedLines, 0, 0, width, height, margin, scrollOffset, false);
    g.translate(-x, -y);
  }

  /**
   * Walks every line, drawing those in the visible range, and slides the view toward lineIndex:
   * settledLine is the top line the view rests on and slideOffset its pixel shift, both read from
   * and written back to the last two entries of parsedLines. Returns the end line of the visible
   * range.
   */
  private int paintLines(final Graphics g, final Vector<Object> parsedLines, final int originalx, final int originaly, final int width, final int height, final int margin, final int lineIndex, final boolean hasEnd) {
    if (parsedLines == null) {
      throw new NullPointerException("ParsedLines is null( drawLines() )");
    }
    final int linecount = parsedLines.size() / 2 - 1;
    // With fewer than one line nothing is painted and 0 is returned.
    if (linecount < 1) return 0;
    short settledLine = 0;
    short slideOffset = 0;
    try {
      settledLine = ((Short)parsedLines.elementAt(parsedLines.size() - 1)).shortValue();
      slideOffset = ((Short)parsedLines.elementAt(parsedLines.size() - 2)).shortValue();
    }
    catch (ClassCastException cce) {
      System.out.println("Catched Exeption");
      cce.printStackTrace();
    }
    final int slided_y = lineIndex - settledLine;
    int nextStart = lineIndex;
    int startyPos = 0;
    final int availxWidth = width - margin;
    final int barX = width + originalx - margin;
    final int barWidth = margin;
    final int topPad = margin / 2 + 1;
    boolean moreBelow = false;
    if (slided_y != 0) {
      slideOffset += slided_y * 2;
      // Going down starts at the old top line, shifted up by slideOffset; going up starts at
      // lineIndex, placed above the view by the heights of the lines between it and the settled
      // line and moved by the now negative slideOffset.
      if (slided_y > 0) {
        nextStart = settledLine;
        startyPos = 0 - slideOffset;
      }
      else if (slided_y < 0) {
        for (int i = lineIndex; i < settledLine; i++) {
          startyPos -= unpackHeight(((Long)parsedLines.elementAt((i << 1) + 1)).longValue());
        }
        startyPos -= slideOffset;
      }
    }
    // Counts lines from lineIndex until their heights fill the view; moreBelow records that more
    // lines lie below.
    int filledHeight = 0;
    int i;
    for (i = lineIndex; i < linecount; i++) {
      filledHeight += unpackHeight(((Long)parsedLines.elementAt((i << 1) + 1)).longValue());
      if (filledHeight >= height) {
        moreBelow = true;
        break;
      }
    }
    // While sliding up, one extra line counts as visible because the view is shifted down.
    final int endLine = i + ((slided_y < 0 && i < linecount) ? 1 : 0);
    // The bar is shown only when content runs past either end and a margin is reserved for it.
    if ((moreBelow || lineIndex > 0) && barWidth > 0) {
      // scroll bar background
      g.setColor(palette[6]);
      g.fillRect(barX, topPad + 0, barWidth, height - (topPad << 1));
      int scrollHeight = height - (topPad << 1);
      int pixPerLine = 0; // pixels per line
      int remainPixels = 1; // pixels spread over the lines
      // Track pixels per line, with the remainder spread in proportion. Example: height 200 and
      // margin 8 give topPad 5 and a track of 190; with 40 lines that is 4 per line and 30 left
      // over.
      if (linecount != 0) {
        pixPerLine = scrollHeight / linecount;
        remainPixels = scrollHeight % linecount;
      }

      // The slider covers the visible lines, less 3: 10 lines give 4 * 10 + 30 * 10 / 40 - 3 = 44.
      // For lineIndex 5 its top is 20 + 3 + 5 + 1 = 29.
      int slidersize = pixPerLine * (endLine - lineIndex - ((slided_y < 0 && i < linecount) ? 1 : 0)) + remainPixels * (endLine - lineIndex - ((slided_y < 0 && i < linecount) ? 1 : 0)) / linecount - 3;
      int slider_offset = pixPerLine * lineIndex + remainPixels * lineIndex / linecount + topPad + 1;
      // draw slider
      g.setColor(2498048);
      g.fillRect(barX, slider_offset + 0, barWidth - 1, slidersize);
      g.setColor(7363342);
      g.drawRect(barX, slider_offset + 0, barWidth - 1, slidersize);
      // Each arrow is one half of the image: the right half when more lines lie that way, the left
      // half otherwise; the top arrow is rotated by 180 degrees.
      g.drawRegion(arrowImage, (lineIndex > 0) ? arrowHalfWidth : 0, 0, arrowHalfWidth, arrowHeight, Sprite.TRANS_ROT180, barX, 0, Graphics.LEFT | Graphics.TOP);
      g.drawRegion(arrowImage, (moreBelow) ? arrowHalfWidth : 0, 0, arrowHalfWidth, arrowHeight, Sprite.TRANS_NONE, barX, height - arrowHeight, Graphics.LEFT | Graphics.TOP);
    }
    boolean draw = false;
    // Cleared so paintLine records them again across all lines, drawn or not.
    firstSelectable = null;
    lastSelectable = null;
    // The clip keeps components inside the text area, clear of the bar.
    g.setClip(0, 0, availxWidth, height);
    int lineY = -1;
    // Every line is walked so each component's visibility and the y of later lines are updated;
    // only lines from nextStart up to endLine are drawn.
    for (int lineID = 0, size = parsedLines.size() / 2 - 1; lineID < size; lineID++) {
      if (!draw && lineID >= nextStart) {
        draw = true;
        if (lineID == nextStart) {
          lineY = startyPos;
        }
      }
      if (lineID >= endLine) {
        draw = false;
      }
      // The slide ends once lineIndex reaches the top edge (from above when going up, from below
      // when going down); it then becomes the settled line at y 0 and the offset is cleared.
      if (slided_y < 0 && lineID == lineIndex && lineY >= 0) {
        settledLine = (short)lineIndex;
        slideOffset = 0;
        lineY = 0;
      }
      else if (slided_y > 0 && lineID == lineIndex && lineY <= 0) {
        settledLine = (short)lineIndex;
        slideOffset = 0;
        lineY = 0;
      }
      final long line = ((Long)parsedLines.elementAt((lineID << 1) + 1)).longValue();
      paintLine(g, 0, lineY, (Vector<Component>)parsedLines.elementAt(lineID << 1), draw, (byte)((line & JUST_MASK) >> 32), availxWidth, (short)(line & X_MASK));
      lineY += CwmlTextLayout.unpackHeight(line);
    }
    // The new slide state is written back for the next paint.
    if (slided_y != 0) {
      parsedLines.setElementAt(new Short(settledLine), parsedLines.size() - 1);
      parsedLines.setElementAt(new Short(slideOffset), parsedLines.size() - 2);
    }
    // The clip was narrowed to the text area. It is reset to the whole screen in absolute
    // coordinates, 32 pixels taller when the base screen is CwMidlet.mapScreen, and then the
    // translation is restored.
    int baseX = g.getTranslateX();
    int baseY = g.getTranslateY();
    g.translate(-baseX, -baseY);
    if (GameEngine.baseScreen == CwMidlet.mapScreen) {
      g.setClip(0, 0, GameEngine.width, GameEngine.height + 32);
    }
    else {
      g.setClip(0, 0, GameEngine.width, GameEngine.height);
    }
    g.translate(baseX, baseY);
    return endLine;
  }

  /**
   * Draws one line's components left to right at top, sets each component's visibility to drawFlag
   * and records the first and last selectable; any failure is logged, and the translation is still
   * undone.
   */
  private void paintLine(final Graphics g, final int left, final int top, final Vector<Component> line, final boolean drawFlag, final short justification, final int width, final int lineWidth) {
    try {
      int localx = 0;
      int localy = 0;
      g.translate(left, top);
      // 1 centers the line, 2 aligns it right, 3 moves its second half to the right edge
      int xPos = 0;
      // Example: width 120 and lineWidth 80 centered start at x 20.
      if (justification == 1) xPos = (width - lineWidth) / 2;
      else if (justification == 2) xPos = width - lineWidth;
      for (int i = 0, size = line.size(); i < size; i++) {
        localx = 0;
        // Justification 3 shifts the components from index size / 2 on by the free width.
        if (justification == 3) {
          if (i >= size / 2) localx = width - lineWidth;
        }
        localx += xPos;
        Component item = line.elementAt(i);
        if (item.isSelectable()) {
          if (firstSelectable == null) firstSelectable = item;
          else lastSelectable = item;
        }
        // A component whose getHeight() is below the line's largest is centered: 20 and 14 give (20 -
        // 14) / 2 + 1 = 4.
        localy = (item.getHeight() >= CwmlTextLayout.maxLineHeight(line)) ? 0 : (CwmlTextLayout.maxLineHeight(line) - item.getHeight()) / 2 + 1;
        // navigate and handleKeys only select items whose visible flag was set here.
        item.setVisible(drawFlag);
        item.paint(g, localx, localy);
        // xPos advances by each item's width, so the items sit edge to edge.
        xPos += item.itemWidth;
      }
    }
    catch (Throwable ex) {
      CwMidlet.errorLogger.logError("Draw cwml line exception :" + ex.getClass().getName() + ex.getMessage(), ex);
    }
    finally {
      g.translate(-left, -top);
    }
  }

  /**
   * Scroll bar arrow image; each half is arrowHalfWidth wide and arrowHeight tall.
   */
  private Image arrowImage = null;
  private int arrowHalfWidth = 0;
  private int arrowHeight = 0;

  /**
   * Handles one key press. The selected item gets the key first, then 9 and 3 jump to the end and
   * the start, then dx and dy move the selection or scroll by two lines. Returns false when none
   * of these used the key.
   */
  public final boolean navigate(final int keyCode, final int gameAction, final byte dx, final byte dy) {
    if (busy) return true;

    if (selectableCount > 0 && selectedIndex < selectableCount && items.elementAt(selectedIndex).handleKey(keyCode, gameAction)) {
      return true;
    }
    // Zeroes the counter that handleKeys tests with % 5.
    GameEngine.updateCount = 0;

    if (keyCode == Canvas.KEY_NUM9) {
      // jump to the end
      int offset = visibleEnd - scrollOffset;
      scrollOffset = lines.size() / 2 - 1 - offset;
      if (items.size() == 0) {
        return true;
      }
      // The jump also moves the highlight to the last selectable.
      Component currItem = items.elementAt(selectedIndex);
      final int lastIndex = items.size() - 1;
      currItem.unhighlight();
      selectedIndex = lastIndex;
      items.elementAt(selectedIndex).highlight();
      return true;
    }

    if (keyCode == Canvas.KEY_NUM3) {
      // jump to the start
      scrollOffset = 0;
      if (items.size() == 0) {
        return true;
      }
      items.elementAt(selectedIndex).unhighlight();
      selectedIndex = 0;
      items.elementAt(selectedIndex).highlight();
      return true;
    }

    if (firstSelectable != null && (dx != 0 || dy != 0) && selectableCount > 0) {
      // dx and dy are added, so 1 and 1 together try the item two places ahead.
      int next = selectedIndex + dx + dy;
      Component currItem = items.elementAt(selectedIndex);
      if ((dx > 0 || dy > 0) && currItem != lastSelectable && (next < selectableCount) && items.elementAt(next).visible) {
        currItem.unhighlight();
        selectedIndex = next;
        items.elementAt(selectedIndex).highlight();
        return true;
      }
      if ((dx < 0 || dy < 0) && currItem != firstSelectable && ((next) >= 0) && items.elementAt(next).visible) {
        currItem.unhighlight();
        selectedIndex = next;
        items.elementAt(selectedIndex).highlight();
        return true;
      }
    }
    // Each dy step scrolls two lines; scrolling up stops at 0 and scrolling down stops once the
    // last line has been shown.
    if (dy != 0) {
      if (scrollOffset + (dy << 1) >= 0) {
        if (visibleEnd < (lines.size() / 2 - 1) || dy <= 0) {
          scrollOffset += (dy << 1);
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns false for every mode.
   */
  public final boolean onKey(final int mode) {
    if (selectableCount > 0 && selectedIndex < selectableCount) {
      items.elementAt(selectedIndex);
      return false;
    }
    return false;
  }

}

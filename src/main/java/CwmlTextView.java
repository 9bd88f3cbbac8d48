/*
 * Lays out and draws a tilde-marked text format for help topics and score pages, with scrolling
 * and focusable links. The append helpers write markers into a StringBuffer. parseText turns such
 * text into a Vector of lines, each a word Vector plus packed line info, and closes it with two
 * Short scroll-state entries. paint hands that Vector to drawLinesInternal, which draws from
 * scrollOffset and, through drawLine, numbers the links it passes and records which of them are on
 * screen. update and handleKey move focusIndex within that on-screen link range or change
 * scrollOffset, and FIRE goes through onResult to updateView with the chosen link id as topicId,
 * so the link range and visibleEnd that key handling checks always come from the last paint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Fonts, focus, scroll position, link range and the parsed lines are static fields, so every
 * instance reads and writes the same values; needsRedraw and state are the only per-instance
 * fields.
 */
public final class CwmlTextView implements Screen {

    /** Text and scroll bar color palette */
    private static int[] palette = {
        0xCDC49E, 0xFFFFFF, 0xFFFFFF, 0xAEAEAE, 0xFF7D00,
        0xCDC49E, 0, 0xCAA200, 0, 0xFCFD0F,
        0x804010, 0x998F70, 0xFFFFFF, 0xFF0000, 0xFFB486,
        0x0000FE
    };

    /** Font cache */
    private static Font[] fonts;

    /** Focused link index */
    private static int focusIndex = 0;

    /**
     * When false, updateView appends back and forward links to the topic text; showTopic and
     * showHighScores set it, and following a link through onResult clears it.
     */
    public static boolean navigating = true;
    /**
     * Link id (the number after ~L) of the element drawn with the focus underline; -1 after
     * resetView. onResult copies it into topicId.
     */
    private static int selectedLinkId = -1;
    /** Last link id */
    private static int prevLinkId = -1;
    /** First link */
    private static int firstLinkId = -1;
    /** Last link */
    private static int lastLinkId = -1;

    /** Current scroll position */
    private static int scrollOffset = 0;
    /**
     * Holds drawLinesInternal's return value, the index after the last visible line.
     */
    private static int visibleEnd = 0;
    private static int linkCounter = 0;
    /**
     * Output of parseText for the page on screen, in the layout parseText describes; while null,
     * paint and update do nothing.
     */
    public static Vector lines;

    /**
     * Flat list of pairs: element 2k is a topic's StringBuffer and element 2k+1 its Integer id.
     */
    public static Vector topics;
    /**
     * Pair number k of the current topic in topics; findTopicBuffer sets it and the back and
     * forward links step it.
     */
    public static int topicIndex = -1;

    /** Scroll bar arrow icon */
    private static Image scrollIcon = null;
    /**
     * The icon holds two arrow states side by side, so drawRegion takes one half of this width at
     * a time.
     */
    private static int scrollIconHalfWidth = 0;
    private static int scrollIconHeight = 0;

    /**
     * Set by key input and resetView; the next paint refreshes the soft keys through reset and
     * clears it.
     */
    private boolean needsRedraw = false;
    /**
     * In state 1 the topic to show, where -2 and -3 are the back and forward link ids; in state 2
     * the first score rank requested.
     */
    public static int topicId = 1;
    /**
     * 1 shows help topics and 2 high scores; for any other value updateView only sets updating.
     */
    private int state = 0;
    /**
     * Set by updateView and cleared by resetView; meanwhile a full redraw draws nothing and
     * returns 0.
     */
    private static boolean updating = false;

    /**
     * Each construction replaces the shared font cache; the icon's size is read at once, so cached
     * image 22 has to be available here.
     */
    public CwmlTextView() {
        fonts = new Font[8];
        scrollIcon = CwMidlet.getCachedImage(22);
        scrollIconHalfWidth = scrollIcon.getWidth() / 2;
        scrollIconHeight = scrollIcon.getHeight();
    }

    /**
     * Style bits: 1 bold, 2 italic, 4 large, mapped to Font.STYLE_BOLD, STYLE_ITALIC and
     * SIZE_LARGE or SIZE_SMALL with FACE_PROPORTIONAL. Fonts are cached per style
     * value, so style must be 0-7. Example: 5 gives a large bold font.
     */
    public static Font styledFont(int style) {
        if (fonts[style] != null) return fonts[style];
        int bold = (style & 1) != 0 ? Font.STYLE_BOLD : 0;
        int italic  = (style & 2) != 0 ? Font.STYLE_ITALIC : 0;
        int fontStyle = (style & 3) != 0 ? bold | italic : Font.STYLE_PLAIN;
        int fontSize  = (style & 4) != 0 ? Font.SIZE_LARGE : Font.SIZE_SMALL;
        fonts[style] = Font.getFont(Font.FACE_PROPORTIONAL, fontStyle, fontSize);
        return fonts[style];
    }

    /**
     * Deletes leading spaces in place and returns how many went; an all-space buffer is emptied
     * and 0 is returned. Example: "  ab" becomes "ab" and gives 2.
     */
    private static int trimLeading(StringBuffer strbuf) {
        int len = strbuf.length();
        for (int i = 0; i < len; i++) {
            if (strbuf.charAt(0) == ' ')
                strbuf.deleteCharAt(0);
            else
                return i;
        }
        return 0;
    }

    /**
     * Deletes trailing spaces in place and counts them from the first non-space found from the
     * end: "ab  " has len 4 and stops at i 1, giving 4 - 1 - 1 = 2. An all-space buffer is emptied
     * and 0 is returned.
     */
    private static int trimTrailing(StringBuffer strbuf) {
        int len = strbuf.length();
        for (int i = len - 1; i >= 0; i--) {
            if (strbuf.charAt(i) == ' ')
                strbuf.deleteCharAt(i);
            else
                return len - i - 1;
        }
        return 0;
    }

    /**
     * Linear search over the id halves of topics; on a hit it sets topicIndex as a side effect,
     * and on a miss or with no topics it returns null and leaves topicIndex alone.
     */
    private static StringBuffer findTopicBuffer(int id) {
        if (topics == null) return null;
        int count = topics.size() / 2;
        for (int i = 0; i < count; i++) {
            if (((Integer) topics.elementAt((i << 1) + 1)).intValue() == id) {
                topicIndex = i;
                return (StringBuffer) topics.elementAt(i << 1);
            }
        }
        return null;
    }

    /**
     * State 1 shows a topic: ids -2 and -3 step back and forward through topics, and other ids are
     * looked up and requested through requestWorker when absent. State 2 requests ids topicId to
     * topicId+10. updating stays set until resetView, so paint shows nothing while a request is
     * pending.
     */
    private void updateView() {
        updating = true;
        StringBuffer sb;
        if (state == 1) {
            System.out.println("curent topic " + topicId + ": " + topicIndex);
            // Back link
            if (topicId == -2 && topicIndex > 0) {
                topicIndex--;
                sb = (StringBuffer) topics.elementAt(topicIndex << 1);
                // The buffer in topics is edited in place, so old back and forward links are
                // removed first; without this every visit would add another pair.
                stripTrailingMarkers(sb);
                if (!navigating) {
                    if (topicIndex > 0) appendBackLink(sb);
                    // A forward link only when a later pair exists: with 4 topics the last index
                    // is 4 - 1 = 3.
                    if (topicIndex < topics.size() / 2 - 1) appendForwardLink(sb);
                }
                lines.removeAllElements();
                // Width minus padding 7 leaves room for the 7 pixel scroll bar that paint draws.
                parseText(sb.toString(), GameEngine.width, 7, lines, true);
                // Replaces -2 with the real id of the topic reached, so later steps start from it.
                topicId = ((Integer) topics.elementAt((topicIndex << 1) + 1)).intValue();
                resetView();
                return;
            }
            // Forward link
            if (topicId == -3 && topicIndex < topics.size() / 2 - 1) {
                topicIndex++;
                sb = (StringBuffer) topics.elementAt(topicIndex << 1);
                stripTrailingMarkers(sb);
                if (!navigating) {
                    if (topicIndex > 0) appendBackLink(sb);
                    if (topicIndex < topics.size() / 2 - 1) appendForwardLink(sb);
                }
                lines.removeAllElements();
                parseText(sb.toString(), GameEngine.width, 7, lines, true);
                topicId = ((Integer) topics.elementAt((topicIndex << 1) + 1)).intValue();
                resetView();
                return;
            }
            // Normal topic
            sb = findTopicBuffer(topicId);
            if (sb != null) {
                stripTrailingMarkers(sb);
                if (!navigating) {
                    if (topicIndex > 0) appendBackLink(sb);
                    if (topicIndex < topics.size() / 2 - 1) appendForwardLink(sb);
                }
                lines.removeAllElements();
                parseText(sb.toString(), GameEngine.width, 7, lines, true);
                resetView();
            } else {
                CwMidlet.getString(206);
                // Not held locally, so the page is requested; lines keep the old content, but a
                // full redraw draws nothing while updating is set.
                CwMidlet.requestWorker.queueHelpPage(CwMidlet.sessionId, topicId);
            }
        } else if (state == 2) {
            // Score pages are requested on each update, so the old lines are dropped first.
            if (lines != null) lines.removeAllElements();
            CwMidlet.getString(349);
            // Asks for ranks topicId to topicId + 10; showHighScores starts at 0, giving 0 to 10.
            CwMidlet.requestWorker.queueGetScores(CwMidlet.sessionId, topicId, topicId + 10);
        }
    }

    /**
     * focusIndex starts at 1 because drawLine increments linkCounter before recording it, so the
     * first drawn link gets number 1.
     */
    public final void resetView() {
        focusIndex = 1;
        selectedLinkId = -1;
        firstLinkId = -1;
        lastLinkId = -1;
        scrollOffset = 0;
        visibleEnd = 0;
        needsRedraw = true;
        updating = false;
    }

    /**
     * Builds the exact back and forward markers and cuts them off the end, forward first, because
     * appending puts the back link before the forward one. Text without them is left as is; null
     * is ignored.
     */
    private static void stripTrailingMarkers(StringBuffer sb) {
        if (sb == null) return;
        StringBuffer forwardMarker = new StringBuffer();
        StringBuffer backMarker = new StringBuffer();
        appendForwardLink(forwardMarker);
        appendBackLink(backMarker);
        int len = sb.length();
        if (sb.toString().endsWith(forwardMarker.toString())) {
            sb.delete(len - forwardMarker.length(), len);
            len -= forwardMarker.length();
        }
        if (sb.toString().endsWith(backMarker.toString())) {
            sb.delete(len - backMarker.length(), len);
        }
    }

    public static void appendBackLink(StringBuffer sb) {
        appendLink(sb, CwMidlet.getString(235), -2);
    }

    private static void appendForwardLink(StringBuffer sb) {
        appendLink(sb, CwMidlet.getString(236), -3);
    }

    /**
     * Writes ~L<id>|text~l; parseText reads the id up to '|' and colors the text as a link.
     * Example: id -3 with "Next" gives ~L-3|Next~l.
     */
    public static void appendLink(StringBuffer sb, String text, int id) {
        sb.append('~').append('L');
        sb.append(String.valueOf(id)).append('|');
        sb.append(text);
        sb.append('~').append('l');
    }

    /**
     * Produces ~P<id>|0|0|<height>|.
     */
    public static void appendImage(StringBuffer sb, int id) {
        // The height is read from the image now and becomes the last field, which parseText uses
        // as the element height; the source x and y are 0.
        int h;
        h = CwMidlet.getImage(id).getHeight();
        sb.append('~').append('P');
        sb.append(id).append('|');
        sb.append("0").append('|');
        sb.append("0").append('|');
        sb.append(h).append('|');
    }

    /**
     * The index is written as a raw character, not a digit; parseText reads it back and uses 5 for
     * any index beyond the palette.
     */
    public static void appendColor(StringBuffer sb, int colorIndex) {
        sb.append('~').append('C');
        sb.append((char) colorIndex);
    }

    /**
     * Also a raw character: 1 centers, 2 right-aligns and 3 pushes the last element of the line to
     * the right edge; other values draw from the left.
     */
    public static void appendAlign(StringBuffer sb, int ch) {
        sb.append('~').append('N');
        sb.append((char) ch);
    }

    /**
     * parseText ends the line when it reaches the character after this marker, or at the end of
     * the text.
     */
    public static void appendNewLine(StringBuffer sb) {
        sb.append('~').append('n');
    }

    /**
     * Large font, centered and color 4 until ~t, which also ends the line.
     */
    public static void appendTitleStart(StringBuffer sb) {
        sb.append('~').append('T');
    }

    public static void appendTitleEnd(StringBuffer sb) {
        sb.append('~').append('t');
    }

    public static void appendColorReset(StringBuffer sb) {
        sb.append('~').append('c');
    }

    public static void appendBoldOn(StringBuffer sb) {
        sb.append('~').append('B');
    }

    public static void appendBoldOff(StringBuffer sb) {
        sb.append('~').append('b');
    }

    public static void appendItalicOn(StringBuffer sb) {
        sb.append('~').append('I');
    }

    public static void appendItalicOff(StringBuffer sb) {
        sb.append('~').append('i');
    }

    /**
     * Score pages use state 2, a rank range from 0 and main screen state 40.
     */
    public final void showHighScores() {
        state = 2;
        navigating = true;
        topicId = 0;
        MainScreen.setState(40);
        updateView();
    }

    public final void openHelp() {
        state = 1;
        showTopic(41);
    }

    /**
     * navigating is set so the first topic shown gets no back or forward links.
     */
    public final void showTopic(int id) {
        state = 1;
        navigating = true;
        topicId = id;
        MainScreen.setState(24);
        updateView();
    }

    /**
     * A held key repeats every 7th engine update.
     * Focus moves between visible links first; otherwise the view scrolls. It never scrolls above
     * line 0, and scrolls down only while the last drawn line index is below the line count.
     */
    public final boolean update() {
        int key = GameCanvasView.getHeldKey();
        // Until a page has been laid out there is nothing to move through.
        if (key == 0 || lines == null) return true;
        if (GameEngine.updateCount % 7 == 0) {
            int action = GameEngine.canvas.getGameAction(key);
            needsRedraw = true;
            int dir = 0;
            if (action == Canvas.DOWN) dir = 1;
            else if (action == Canvas.UP) dir = -1;
            // focusIndex moves only if the target counter lies in the link range drawn on the last
            // paint; firstLinkId -1 means no link was drawn.
            if (focusIndex + dir >= firstLinkId && focusIndex + dir <= lastLinkId && firstLinkId != -1) {
                focusIndex += dir;
            } else {
                if (scrollOffset + dir < 0) return true;
                // lines.size() / 2 - 1 is the line count, leaving out the scroll-state pair.
                if (visibleEnd < lines.size() / 2 - 1 || dir <= 0) {
                    scrollOffset += dir;
                }
            }
        }
        return true;
    }

    /**
     * Bit layout: 0-14 width, 15 shadow, 16-31 height, 32-39 style, 40-47 color, 48-63 link id.
     * Images reuse it with image id, source x and source y in the last three. Example: width 20,
     * height 12, style 1, color 7, link -3 packs to 0xFFFD0701000C0014.
     */
    private static Long packStyle(short width, short height, byte style, byte color, short linkId, boolean shadow) {
        short w = shadow ? (short)(width | 0x8000) : (short)(width & 0x7FFF);
        long val = (w & 0xFFFFL) | ((height & 0xFFFFL) << 16) | ((style & 0xFFL) << 32) | ((color & 0xFFL) << 40) | ((linkId & 0xFFFFL) << 48);
        return new Long(val);
    }

    /**
     * Bits 0-15 width, 16-31 height, 32-39 alignment; the fields do not overlap, so adding equals
     * OR. Readers take the width with mask 0x7FFF and the alignment through unpackStyle.
     */
    private static Long packLineInfo(short width, short height, byte align) {
        long val = (width & 0xFFFFL) + ((height & 0xFFFFL) << 16) + ((align & 0xFFL) << 32);
        return new Long(val);
    }

    private static short unpackHeight(long val) {
        return (short)((val >> 16) & 0xFFFF);
    }

    /**
     * Bits 32-39: font style for words, image id for images, alignment in line info.
     */
    private static short unpackStyle(long val) {
        return (byte)((val >> 32) & 0xFF);
    }

    /**
     * Bits 40-47: palette index for words, source x for images.
     */
    private static short unpackColor(long val) {
        return (byte)((val >> 40) & 0xFF);
    }

    /**
     * Top 16 bits, sign-extended by the short cast, so link ids -1, -2 and -3 round-trip.
     */
    private static short unpackOffset(long val) {
        return (short)((val >> 48) & 0xFFFF);
    }

    /**
     * Tallest element on the line; 0 for a line with no elements.
     */
    private static int maxLineHeight(Vector line) {
        int maxH = 0;
        int count = line.size() / 2;
        for (int i = 0; i < count; i++) {
            maxH = Math.max(maxH, unpackHeight(((Long) line.elementAt((i << 1) + 1)).longValue()));
        }
        return maxH;
    }

    /**
     * Sum of all line heights; the count leaves out the trailing scroll-state pair.
     */
    public static int totalHeight(Vector lines) {
        int total = 0;
        int count = lines.size() / 2 - 1;
        for (int i = 0; i < count; i++) {
            total += unpackHeight(((Long) lines.elementAt((i << 1) + 1)).longValue());
        }
        return total;
    }

    /**
     * Parse cwml text (possibly multiline) into lines of words and styles.
     * Each parsed line takes two elements of dest:
     * - a Vector of words: even elements contain text (null for an image),
     *   odd elements contain packed style info (width, height, style, color, link id, shadow)
     * - packed line info (width, height, alignment)
     * The last two elements hold the scroll state used while drawing.
     */
    public static void parseText(String text, int lineWidth, int padding, Vector dest, boolean canbreak) {

        /** Sanity Check ! */
        if (text == null || dest == null)
            throw new NullPointerException("Some of parameters is null");
        // Text is fitted into lineWidth - padding, leaving padding pixels for a scroll bar.
        lineWidth -= padding;

        /** Parsing( format ) variables */
        int height = 0;
        short style = 0;
        short align = 0;
        // Default text color index 5; ~l and ~t return to it rather than to the color used before.
        char color = 5;
        short linkId = -1;
        boolean shadow = false;
        // Set together with lineEndPending by ~n and ~t and never cleared, so each forced line end
        // resets alignment to 0.
        boolean drawnewline = false;

        /**
         * Parsing markers:
         * '~'  - start_marker
         * '~~' - single tilde
         * 'B'  - bold_on
         * 'b'  - bold_off
         * 'I'  - italic_on
         * 'i'  - italic_off
         * 'C'  - color index (next char)
         * 'c'  - color index 0
         * 'L'  - link_tag_on (link id followed by '|')
         * 'l'  - link_tag_off
         * 'N'  - line alignment (next char)
         * 'P'  - image (id|x|y|height|)
         * 'S'  - shadow_on
         * 's'  - shadow_off
         * 'T'  - title_on (large font, centered)
         * 't'  - title_off, ends the line
         * 'n'  - crlf
         * Special markers
         * '|'  - field separator
         */

        /* Variables for creating list of words */
        Vector cline = new Vector();
        StringBuffer word = new StringBuffer();
        int wordWidth = 0;
        int usedWidth = 0;

        // Set by ~n and ~t; the line is flushed when the next character is reached, before that
        // character is handled.
        boolean lineEndPending = false;

        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (lineEndPending) {
                // Trailing spaces are dropped from the last word, and their width from both the
                // word and the line.
                int trailing = trimTrailing(word);
                int trimWidth = styledFont(style).charWidth(' ') * trailing;
                wordWidth -= trimWidth;
                int flushWidth = usedWidth - trimWidth;
                if (word.length() != 0) {
                    cline.addElement(word.toString());
                    // Height here is the font's only; an image earlier on the line still sets the
                    // line height through maxLineHeight.
                    cline.addElement(packStyle((short)wordWidth, (short)styledFont(style).getHeight(), (byte)style, (byte)color, linkId, shadow));
                    wordWidth = 0;
                    word = new StringBuffer();
                }
                dest.addElement(cline);
                dest.addElement(packLineInfo((short)flushWidth, (short)maxLineHeight(cline), (byte)align));
                cline = new Vector();
                height = 0;
                usedWidth = 0;
                lineEndPending = false;
                if (drawnewline) align = 0;
            }
            // For "~~" the inner block is skipped, so ch stays '~' and is appended as a literal
            // after i has passed both tildes.
            if (i < text.length() && ch == '~') {
                if (text.charAt(++i) != '~') {
                    if (word.length() != 0) {
                        // Leading spaces are trimmed only from the first element of a line.
                        if (cline.size() == 0) {
                            int leading = trimLeading(word);
                            wordWidth -= styledFont(style).charWidth(' ') * leading;
                        }
                        cline.addElement(word.toString());
                        // height holds the last image height on this line, so a word after a 20
                        // pixel image in a 12 pixel font is packed 20 high.
                        cline.addElement(packStyle((short)wordWidth, (short)Math.max(styledFont(style).getHeight(), height), (byte)style, (byte)color, linkId, shadow));
                        wordWidth = 0;
                        word = new StringBuffer();
                    }
                    ch = text.charAt(i);
                    switch (ch) {
                    case 'S':
                        shadow = true;
                        break;
                    case 's':
                        shadow = false;
                        break;
                    case 'B':
                        style |= 1;
                        break;
                    case 'b':
                        style &= ~1;
                        break;
                    case 'I':
                        style |= 2;
                        break;
                    case 'i':
                        style &= ~2;
                        break;
                    // Reads the id up to '|' and leaves i on the '|', which the loop increment
                    // skips. Example: ~L5|Go~l sets linkId 5 and color 7 until ~l. An empty id
                    // gives link 0.
                    case 'L': {
                        i++;
                        int fieldPos = text.indexOf('|', i);
                        if (fieldPos > 0 && fieldPos - i >= 1) {
                            linkId = (short)Integer.valueOf(text.substring(i, fieldPos)).intValue();
                            i = fieldPos;
                        } else {
                            linkId = 0;
                            i++;
                        }
                        color = 7;
                        break;
                    }
                    case 'l':
                        linkId = -1;
                        color = 5;
                        break;
                    case 'T':
                        style |= 4;
                        align = 1;
                        color = 4;
                        break;
                    case 't':
                        lineEndPending = true;
                        style &= ~4;
                        drawnewline = true;
                        color = 5;
                        break;
                    // Fields are id|x|y|height|, each read up to the next '|'; an empty height
                    // field falls back to the image height. Example: ~P9|0|4|16| gives image 9
                    // drawn from source 0,4 with height 16.
                    case 'P': {
                        int imgId;
                        int idEnd = text.indexOf('|', i);
                        if (idEnd > 0 && idEnd - i >= 1) {
                            imgId = Integer.valueOf(text.substring(i + 1, idEnd)).intValue();
                            i = idEnd + 1;
                        } else {
                            imgId = 0;
                            i++;
                        }
                        int srcX;
                        int xEnd = text.indexOf('|', i);
                        if (xEnd > 0 && xEnd - i >= 1) {
                            srcX = Integer.valueOf(text.substring(i, xEnd)).intValue();
                            i = xEnd + 1;
                        } else {
                            srcX = 0;
                            i++;
                        }
                        int srcY;
                        int yEnd = text.indexOf('|', i);
                        if (yEnd > 0 && yEnd - i >= 1) {
                            srcY = Integer.valueOf(text.substring(i, yEnd)).intValue();
                            i = yEnd + 1;
                        } else {
                            srcY = 0;
                            i++;
                        }
                        int heightEnd = text.indexOf('|', i);
                        int heightField = 0;
                        if (heightEnd > 0 && heightEnd - i >= 1) {
                            heightField = Integer.valueOf(text.substring(i, heightEnd)).intValue();
                            i = heightEnd;
                        }
                        Image img = null;
                        img = CwMidlet.getImage(imgId);
                        // images are at most 32 pixels wide
                        int w = (short)img.getWidth() < 32 ? (short)img.getWidth() : (short)32;
                        // An image that would reach lineWidth starts a new line, and the finished
                        // line's width leaves it out.
                        usedWidth += w;
                        if (usedWidth >= lineWidth) {
                            dest.addElement(cline);
                            dest.addElement(packLineInfo((short)(usedWidth - w), (short)maxLineHeight(cline), (byte)align));
                            cline = new Vector();
                            usedWidth = w;
                        }
                        // Stays set for later words on the line (see the word packing above) until
                        // the line ends.
                        height = heightField == 0 ? img.getHeight() : heightField;
                        cline.addElement(null);
                        // drawLine reads these back as image id from the style byte, source x from
                        // the color byte and source y from the link field; the null text marks an
                        // image.
                        cline.addElement(packStyle((short)w, (short)height, (byte)imgId, (byte)srcX, (short)srcY, false));
                        continue;
                    }
                    case 'N':
                        // The character after ~N is the alignment value itself.
                        align = (short)text.charAt(++i);
                        break;
                    case 'C':
                        // The character after ~C is the palette index itself, not a digit; indices
                        // at or above palette.length fall back to 5.
                        if ((color = text.charAt(++i)) >= palette.length)
                            color = 5;
                        break;
                    case 'c':
                        color = 0;
                        break;
                    case 'n':
                        lineEndPending = true;
                        drawnewline = true;
                        break;
                    }
                    continue;
                }
            }
            // Plain character, or the second tilde of "~~".
            word.append(ch);
            int cw = styledFont(style).charWidth(ch);
            // usedWidth covers the whole line so far, wordWidth only the current word element.
            usedWidth += cw;
            wordWidth += cw;
            // Line is full: break at the last space of the word if it lies past the word's first
            // third, otherwise cut the word.
            if (usedWidth >= lineWidth) {
                int lastSpace = word.toString().lastIndexOf(' ');
                int nextSpace = text.indexOf(' ', i);
                if (nextSpace == -1) {
                    nextSpace = text.length();
                }
                if (cline.size() == 0) {
                    int leading = trimLeading(word);
                    int trimWidth = styledFont(style).charWidth(' ') * leading;
                    wordWidth -= trimWidth;
                    usedWidth -= trimWidth;
                }
                boolean hyphenate = true;
                if (lastSpace > word.toString().length() / 3) {
                    // break at the last space and parse the rest again
                    i -= word.length() - lastSpace;
                    word.delete(lastSpace, word.length());
                    trimTrailing(word);
                    int lw = styledFont(style).stringWidth(word.toString());
                    usedWidth -= wordWidth - lw;
                    wordWidth = lw;
                    hyphenate = false;
                }
                // When cutting, the last character becomes '-' and i steps back so that character
                // starts the next line; with canbreak false a cut word stays whole, overflow
                // included.
                if ((nextSpace - i == 2 || hyphenate) && canbreak) {
                    i--;
                    word.setCharAt(word.length() - 1, '-');
                }
                cline.addElement(word.toString());
                cline.addElement(packStyle((short)wordWidth, (short)styledFont(style).getHeight(), (byte)style, (byte)color, linkId, shadow));
                wordWidth = 0;
                dest.addElement(cline);
                // usedWidth is the line width after the trims and the space break above.
                dest.addElement(packLineInfo((short)usedWidth, (short)maxLineHeight(cline), (byte)align));
                cline = new Vector();
                height = 0;
                word = new StringBuffer();
                usedWidth = 0;
            }
        }
        // A word alone on its line loses spaces at both ends.
        if (word.length() != 0) {
            if (cline.size() == 0) {
                int padded = trimLeading(word) + trimTrailing(word);
                wordWidth -= styledFont(style).charWidth(' ') * padded;
            }
            cline.addElement(word.toString());
            cline.addElement(packStyle((short)wordWidth, (short)styledFont(style).getHeight(), (byte)style, (byte)color, linkId, shadow));
        }
        if (cline.size() != 0) {
            dest.addElement(cline);
            dest.addElement(packLineInfo((short)usedWidth, (short)maxLineHeight(cline), (byte)align));
        }
        // Scroll state for drawLinesInternal: element size-2 is the pixel shift and size-1 the
        // start line, both 0 for a fresh layout.
        dest.addElement(new Short((short)0));
        dest.addElement(new Short((short)0));
    }

    /**
     * Paint parsed text
     */
    public final void paint() {
        if (lines == null) return;
        // Text area is the screen minus the bottom bar (cached image 5), with a 7 pixel scroll bar
        // matching parseText's padding; visibleEnd feeds the scroll limit in update and handleKey.
        visibleEnd = drawLinesInternal(lines, 0, 0, GameEngine.width, GameEngine.height - CwMidlet.getCachedImage(5).getHeight(), 7, scrollOffset, true);
        // reset runs after drawing because the soft key choice depends on the link range and
        // selectedLinkId this draw just set.
        if (needsRedraw) {
            reset();
            needsRedraw = false;
        }
    }

    /**
     * Draws without clearing the screen or restarting link numbering, and also while updating is
     * set.
     */
    public static int drawLines(Vector lines, int x, int y, int width, int height, int indicatorWidth, int startLine) {
        return drawLinesInternal(lines, x, y, width, height, indicatorWidth, startLine, false);
    }

    /**
     * Draws parsed lines from startLine with a scroll bar of indicatorWidth at the right;
     * returns the index after the last drawn line.
     */
    private static int drawLinesInternal(Vector lines, int x, int y, int width, int height, int indicatorWidth, int startLine, boolean fullRedraw) {
        if (fullRedraw && updating) return 0;
        if (lines == null) {
            throw new NullPointerException("ParsedLines is null( drawLines() )");
        }
        // Line count; the last pair of elements is the scroll state.
        int totalLines = lines.size() / 2 - 1;
        if (totalLines < 1) return 0;
        Graphics g = GameCanvasView.graphics;
        short prevStart = 0;
        short prevShift = 0;
        try {
            prevStart = ((Short) lines.elementAt(lines.size() - 1)).shortValue();
            prevShift = ((Short) lines.elementAt(lines.size() - 2)).shortValue();
        } catch (ClassCastException e) {
            System.out.println("Catched Exeption");
            e.printStackTrace();
        }
        int lineOffset = startLine - prevStart;
        int realStart = startLine;
        int yOffset = y;
        int contentWidth = width - indicatorWidth;
        int scrollX = width + x - indicatorWidth;
        int trackMargin = indicatorWidth / 2 + 1;
        int left = x;
        int top = y;
        int maxY = height + y;
        boolean needDownIndicator = false;
        if (lineOffset != 0) {
            prevShift += lineOffset * 2;
            if (lineOffset > 0) {
                realStart = prevStart;
                yOffset -= prevShift;
            } else if (lineOffset < 0) {
                // Scrolling up: the new first line is placed above the top by the height of the
                // lines in between, then slides down as prevShift turns negative.
                for (int i = startLine; i < prevStart; i++) {
                    yOffset -= unpackHeight(((Long) lines.elementAt((i << 1) + 1)).longValue());
                }
                yOffset -= prevShift;
            }
        }
        int extraLine = 0;
        int soFar = 0;
        int endLine = 0;
        // endLine is the first line at which the heights from startLine reach the area height, or
        // totalLines if the rest fits.
        for (endLine = startLine; endLine < totalLines; endLine++) {
            soFar += unpackHeight(((Long) lines.elementAt((endLine << 1) + 1)).longValue());
            if (soFar >= height) {
                needDownIndicator = true;
                break;
            }
        }
        // While sliding down, one more line is drawn to fill the bottom.
        if (lineOffset < 0 && endLine < totalLines)
            extraLine = 1;
        int visibleCount = endLine + extraLine;
        if (fullRedraw) {
            g.setColor(0x030406);
            g.fillRect(0, 0, GameEngine.width, GameEngine.height);
        }
        // The bar appears only when more lies below or the view is scrolled.
        if (needDownIndicator || startLine > 0) {
            if (indicatorWidth > 0) {
                g.setColor(palette[6]);
                g.fillRect(scrollX, top + trackMargin, indicatorWidth, height - (trackMargin << 1));
                // Track height is shared evenly per line, with the remainder spread. Example:
                // track 100 and 30 lines give itemH 3, rem 10; start 6 with 10 lines shown gives
                // thumbH 33 and thumbY 18 + 2 + 4 + 1 = 25.
                int trackH = height - (trackMargin << 1);
                int itemH = 0;
                int rem = 1;
                if (totalLines != 0) {
                    itemH = trackH / totalLines;
                    rem = trackH % totalLines;
                }
                int thumbH = (visibleCount - startLine - extraLine) * itemH + (visibleCount - startLine - extraLine) * rem / totalLines;
                int thumbY = startLine * itemH + startLine * rem / totalLines + trackMargin + 1;
                g.setColor(0x261E00);
                g.fillRect(scrollX, y + thumbY, indicatorWidth - 1, thumbH - 3);
                g.setColor(0x705B0E);
                g.drawRect(scrollX, y + thumbY, indicatorWidth - 1, thumbH - 3);
                // The icon is used as two halves: the right half when that direction can scroll,
                // the left otherwise. Transform 3 is Sprite.TRANS_ROT180, so the top arrow is the
                // bottom one turned over.
                g.drawRegion(scrollIcon, startLine > 0 ? scrollIconHalfWidth : 0, 0, scrollIconHalfWidth, scrollIconHeight, Sprite.TRANS_ROT180, scrollX, y, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(scrollIcon, needDownIndicator ? scrollIconHalfWidth : 0, 0, scrollIconHalfWidth, scrollIconHeight, Sprite.TRANS_NONE, scrollX, maxY - scrollIconHeight, Graphics.TOP | Graphics.LEFT);
            }
        }
        boolean started = false;
        short lineHeight = 0;
        int currentY = -1;
        // Link numbering restarts on each full redraw; drawLines calls keep counting from where
        // the last draw stopped.
        if (fullRedraw) {
            prevLinkId = -1;
            linkCounter = 0;
            firstLinkId = -1;
            lastLinkId = -1;
        }
        // The clip leaves out the scroll bar column.
        g.setClip(x, y, contentWidth, height);
        for (int j = 0; j < visibleCount; j++) {
            // Lines before realStart are walked with draw false, so links above the view are still
            // counted and numbering stays stable while scrolling.
            if (!started && j >= realStart) {
                started = true;
                if (j == realStart) {
                    currentY = yOffset;
                }
            }
            // Once the target start line reaches the top edge, the animation snaps it there and
            // ends.
            if (lineOffset < 0 && j == startLine && currentY >= top) {
                prevStart = ((short) startLine);
                prevShift = 0;
                currentY = top;
            } else {
                if (lineOffset > 0 && j == startLine && currentY <= top) {
                    prevStart = ((short) startLine);
                    prevShift = 0;
                    currentY = top;
                }
            }
            long packed = ((Long) lines.elementAt((j << 1) + 1)).longValue();
            lineHeight = unpackHeight(packed);
            // Line width (low 15 bits) and alignment (unpackStyle) come from the line info.
            drawLine(left, currentY, (Vector) lines.elementAt(j << 1), started, (byte)unpackStyle(packed), contentWidth, (short)(packed & 0x7FFF));
            currentY += lineHeight;
        }
        // State is written back only while an animation runs.
        if (lineOffset != 0) {
            lines.setElementAt(new Short(prevStart), lines.size() - 1);
            lines.setElementAt(new Short(prevShift), lines.size() - 2);
        }
        // The clip is restored to the whole screen, taller by MapScreen.fontLineHeight when the
        // base screen is CwMidlet.mapScreen.
        if (GameEngine.baseScreen == CwMidlet.mapScreen) {
            g.setClip(0, 0, GameEngine.width, GameEngine.height + MapScreen.fontLineHeight);
        } else {
            g.setClip(0, 0, GameEngine.width, GameEngine.height);
        }
        return visibleCount;
    }

    /**
     * Draws one line element by element from left to right and, drawn or not, advances link
     * numbering for the links it passes.
     */
    private static void drawLine(int x, int y, Vector line, boolean draw, short align, int contentWidth, int lineWidth) {
        try {
            Graphics g = GameCanvasView.graphics;
            Image img = null;
            short fontStyle = 0;
            int xOffset = 0;
            int colorIdx = 0;
            int linkId = 0;
            int count = 0;
            long packed = 0L;
            // Centering puts half the spare width on the left; right alignment puts all of it
            // there.
            if (align == 1) {
                xOffset = (contentWidth - lineWidth) / 2;
            } else if (align == 2) {
                xOffset = contentWidth - lineWidth;
            }
            count = line.size() / 2;
            for (int i = 0; i < count; i++) {
                // Align 3: before the last element the spare width is added, so that element ends
                // at the right edge.
                if (align == 3 && i >= count - 1) {
                    xOffset = contentWidth - lineWidth + xOffset;
                }
                String word = (String) line.elementAt(i << 1);
                boolean isImage = word == null;
                packed = ((Long) line.elementAt((i << 1) + 1)).longValue();
                linkId = unpackOffset(packed);
                boolean shadow = (packed & 0x8000L) != 0L;
                if (!isImage) {
                    fontStyle = unpackStyle(packed);
                    colorIdx = unpackColor(packed);
                    g.setFont(styledFont(fontStyle));
                    // A new number only when the link id differs from the previous element's,
                    // which carries over between lines, so a link split over several words counts
                    // once.
                    if (linkId != -1 && prevLinkId != linkId) {
                        prevLinkId = linkId;
                        linkCounter++;
                    } else {
                        prevLinkId = linkId;
                    }
                    // Only drawn lines extend firstLinkId and lastLinkId.
                    if (draw) {
                        if (linkId != -1) {
                            lastLinkId = linkCounter;
                            if (firstLinkId == -1) {
                                firstLinkId = linkCounter;
                            }
                            if (focusIndex != -1) {
                                // The focused link's elements get an underline at font height
                                // below y, in their own color.
                                if (linkCounter == focusIndex) {
                                    g.setColor(palette[colorIdx]);
                                    int underlineY = styledFont(fontStyle).getHeight();
                                    g.drawLine(x + xOffset, y + underlineY, x + xOffset + ((short)(packed & 0x7FFF)), y + underlineY);
                                    selectedLinkId = linkId;
                                }
                            }
                        }
                        // Shadow: the word is first drawn in palette[8], one pixel up and left.
                        if (shadow) {
                            g.setColor(palette[8]);
                            g.drawString(word, x + xOffset - 1, y - 1, Graphics.TOP | Graphics.LEFT);
                        }
                        g.setColor(palette[colorIdx]);
                        g.drawString(word, x + xOffset, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    // Image elements reuse the packed fields as source x, source y and image id.
                    int srcX = unpackColor(packed);
                    int srcY = unpackOffset(packed);
                    short imageId = unpackStyle(packed);
                    img = CwMidlet.getImage(imageId);
                    if (img != null && draw) {
                        int h = unpackHeight(packed);
                        int w = (short)(packed & 0x7FFF);
                        // fontStyle still holds the style of the last text element (0 if none), so images
                        // are centered against that font.
                        int fontH = styledFont(fontStyle).getHeight();
                        int dy = 0;
                        // Images shorter than the font are centered on it, plus one pixel.
                        if (h < fontH) {
                            dy = (fontH - h) / 2 + 1;
                        }
                        // A srcY beyond the image height is taken 2048 lower before the bounds
                        // check.
                        if (srcY > img.getHeight()) {
                            srcY -= 2048;
                        }
                        // Drawn only when the source origin lies inside the image.
                        if (srcX < img.getWidth() && srcY < img.getHeight()) {
                            g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x + xOffset, y + dy, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                // Advance by the element width, masked to drop the shadow bit.
                xOffset += (short)(packed & 0x7FFF);
            }
        } catch (Throwable e) {
            // Any failure is logged, and the rest of this line is skipped.
            CwMidlet.errorLogger.logError("Draw cwml line exception :" + e.getClass().getName() + e.getMessage(), e);
        }
    }

    /**
     * FIRE follows the focused link, as the left soft key that reset offers, and does nothing
     * when no drawn link has the focus. Diagonal input is ignored; dx only moves focus, while dy
     * also scrolls.
     */
    public final void handleKey(int keyCode, int gameAction, byte dx, byte dy) {
        needsRedraw = true;
        if (gameAction == Canvas.FIRE) {
            // Follows only when the focus lies in the drawn link range and a link was underlined.
            if (focusIndex <= lastLinkId && focusIndex >= firstLinkId && selectedLinkId != -1) onResult(1012, null);
            return;
        }
        if (dx * dy != 0) return;
        // dx and dy step the focus by one link; otherwise dy scrolls, within the same limits as
        // update.
        if (focusIndex + dy + dx >= firstLinkId && focusIndex + dy + dx <= lastLinkId && firstLinkId != -1) {
            focusIndex += dy + dx;
        } else {
            if (scrollOffset + dy < 0) return;
            if (visibleEnd < lines.size() / 2 - 1 || dy <= 0) {
                scrollOffset += dy;
            }
        }
    }

    public final void onAction(int action) {
    }

    /**
     * Left soft key: image 4 with action 1012 when the focus sits on a drawn link, otherwise no
     * image with 1000; the right soft key is always 1002.
     */
    public final void reset() {
        if (focusIndex > lastLinkId || focusIndex < firstLinkId || selectedLinkId == -1) {
            GameEngine.setBottomLeftImage(-1, 1000);
        } else {
            GameEngine.setBottomLeftImage(4, 1012);
        }
        GameEngine.setBottomRightImage(0, 1002);
    }

    public final void onResult(int action, Component menuItem) {
        // 1002 returns to main screen state 2.
        if (action == 1002) {
            MainScreen.setState(2);
        } else if (action == 1012) {
            // Following a link clears navigating, so the new page gets back and forward links;
            // updateView handles -2 and -3 as steps.
            navigating = false;
            topicId = selectedLinkId;
            updateView();
        }
    }
}

/*
 * Holds one chat or battle message and turns it into markup text for CwmlTextLayout. buildText
 * picks a color from kind and adds a date line unless the parent's tier is 2. It then renders the
 * body from the flag bits: bit 1 adds two buttons carrying the message id, and bit 2 parses a
 * '|'-separated record and may add buttons carrying refId. Bit 4 shows the text only for kind 5.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class ChatMessage {
    public int id;
    public int timestamp;
    public byte flags;
    public String sender;
    public String text;
    public int refId;
    public int kind;
    /**
     * Starts at 5 and is replaced only when a bit-2 record has an eighth '|'-terminated field. The
     * parsed value stays in place for later calls to buildText.
     */
    private int offset;

    public ChatMessage() {
        this.id = 0;
        this.timestamp = 0;
        this.refId = 0;
        this.offset = 5;
    }

    public final StringBuffer buildText(BattleScreen parent) {
        StringBuffer result = new StringBuffer();
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getDefault());
        // timestamp holds seconds since the epoch. Widening to long before multiplying by 1000
        // gives Date its milliseconds without int overflow.
        c.setTime(new Date(new Long(timestamp).longValue() * 1000L));
        result.append(' ');
        // Kinds 0, 1 and 5 get palette entries 17, 18 and 13; every other kind uses 3.
        if (kind == 0) {
            CwmlTextLayout.appendColor(result, 17);
        } else if (kind == 1) {
            CwmlTextLayout.appendColor(result, 18);
        } else if (kind == 5) {
            CwmlTextLayout.appendColor(result, 13);
        } else {
            CwmlTextLayout.appendColor(result, 3);
        }
        if (parent.getTier() != 2) {
            result.append(CwMidlet.getString(218));
            result.append(c.get(Calendar.YEAR)).append('/');
            // Calendar months count from 0, hence the +1.
            result.append(c.get(Calendar.MONTH) + 1).append('/');
            result.append(c.get(Calendar.DAY_OF_MONTH)).append(' ');
            result.append(c.get(Calendar.HOUR_OF_DAY)).append(':');
            // Minutes below 10 get a leading zero so 9:05 is not printed as 9:5. Hours and the
            // date parts are not padded.
            result.append(c.get(Calendar.MINUTE) < 10 ? "0" : "");
            result.append(c.get(Calendar.MINUTE)).append(' ');
            CwmlTextLayout.appendNewline(result);
        }
        // The flags are tested in the order 1, 2, 4, so only the first set bit among them decides
        // how the body is rendered.
        if (hasFlag((byte) 1)) {
            result.append(CwMidlet.getString(389)).append(' ');
            result.append(text);
            CwmlTextLayout.appendNewline(result);
            CwmlTextLayout.appendAlign(result, 3);
            // Both buttons carry the message id as their tag, so the handler for 387 or 388 can
            // tell which message was acted on.
            CwmlTextLayout
                    .appendButton(result, CwMidlet.getString(387), 387, String.valueOf(this.id));
            CwmlTextLayout
                    .appendButton(result, CwMidlet.getString(388), 388, String.valueOf(this.id));
            CwmlTextLayout.appendNewline(result);
        } else if (hasFlag((byte) 2)) {
            // the text holds '|'-separated fields; the last one is the offset
            String str = text;
            int start;
            // A field is written only when the '|' that ends it exists, so text after the last '|'
            // never appears. For "A|B|C", A and B are shown and C is dropped.
            int end = str.indexOf('|');
            if (end != -1) {
                result.append(str.substring(0, end));
                CwmlTextLayout.appendNewline(result);
                CwmlTextLayout.appendImageTag(result, 57, "", false);
                start = end + 1;
                end = str.indexOf('|', start);
                if (end != -1) {
                    result.append(str.substring(start, end)).append(' ');
                    CwmlTextLayout.appendImageTag(result, 16, "", false);
                    start = end + 1;
                    end = str.indexOf('|', start);
                    if (end != -1) {
                        result.append(str.substring(start, end)).append(' ');
                        start = end + 1;
                        end = str.indexOf('|', start);
                        if (end != -1) {
                            result.append(str.substring(start, end)).append(' ');
                            start = end + 1;
                            end = str.indexOf('|', start);
                            if (end != -1) {
                                result.append(str.substring(start, end)).append(' ');
                                CwmlTextLayout.appendNewline(result);
                                start = end + 1;
                                end = str.indexOf('|', start);
                                if (end != -1) {
                                    result.append(CwMidlet.getString(455));
                                    result.append(str.substring(start, end)).append(' ');
                                    CwmlTextLayout.appendNewline(result);
                                    start = end + 1;
                                    end = str.indexOf('|', start);
                                    if (end != -1) {
                                        result.append(CwMidlet.getString(456));
                                        result.append(str.substring(start, end)).append(' ');
                                        start = end + 1;
                                        end = str.indexOf('|', start);
                                        if (end != -1) {
                                            // The eighth field becomes the offset. It must be a
                                            // decimal integer, or Integer.valueOf throws
                                            // NumberFormatException out of buildText.
                                            this.offset = Integer.valueOf(str.substring(start, end)).intValue();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only a parent marked as owner gets the 451 button, tagged with refId.
            if ((kind == 5) && (parent.isOwner)) {
                CwmlTextLayout.appendNewline(result);
                CwmlTextLayout.appendButton(result, CwMidlet.getString(451), 451, String.valueOf(refId));
                CwmlTextLayout.appendNewline(result);
            }
            if (kind == 4) {
                CwmlTextLayout.appendNewline(result);
                // The 453 button's tag joins refId and offset with '+'. For example, refId 12 and
                // the default offset 5 give "12+5".
                CwmlTextLayout
                        .appendButton(result, CwMidlet.getString(453), 453,
                                String.valueOf(refId) + "+" +
                                        String.valueOf(offset));
                CwmlTextLayout.appendNewline(result);
            }
        } else if (hasFlag((byte) 4)) {
            if (kind == 5) {
                result.append(CwMidlet.getString(454));
                result.append(text);
            }
        } else {
            result.append(text);
        }
        return result;
    }

    /**
     * True when any bit of flag is also set in flags.
     */
    public final boolean hasFlag(byte flag) {
        return (flags & flag) != 0;
    }
}

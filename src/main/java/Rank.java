import java.io.DataInput;
import java.io.IOException;

/**
 * Rank entry loaded from the server, with three built-in presets.
 */
public final class Rank {
        /**
         * Presets use negative ids and seconds -1, so describe skips their duration line. Each
         * costs 49.
         */
        public static final Rank TIER_1;

        static {
            TIER_1 = new Rank();
            TIER_1.id = -4;
            TIER_1.kind = 1;
            TIER_1.name = CwMidlet.getString(464);
            TIER_1.label = CwMidlet.getString(465);
            TIER_1.price = 49;
            TIER_1.strength = 100;
            TIER_1.seconds = -1;
        }

        public static final Rank TIER_2;

        static {
            TIER_2 = new Rank();
            TIER_2.id = -2;
            TIER_2.kind = 2;
            TIER_2.name = CwMidlet.getString(460);
            TIER_2.label = CwMidlet.getString(461);
            TIER_2.price = 49;
            TIER_2.strength = 10;
            TIER_2.seconds = -1;
        }

        public static final Rank TIER_3;

        static {
            TIER_3 = new Rank();
            TIER_3.id = -3;
            TIER_3.kind = 3;
            TIER_3.name = CwMidlet.getString(462);
            TIER_3.label = CwMidlet.getString(463);
            TIER_3.price = 49;
            TIER_3.strength = 20;
            TIER_3.seconds = -1;
        }

        public int id;
        public int price;
        public int priority;
        private String name;
        private String label;
        private int kind;
        public int seconds;
        public int strength = 100;
        private int extra = 0;
        
        /**
         * The read order must match the stream exactly: int id, int price, int priority, UTF name,
         * UTF label, int kind, int seconds, short strength, short extra.
         */
        public final void readFrom(DataInput in) throws IOException {
            this.id = in.readInt();
            this.price = in.readInt();
            // The read is kept so the stream stays aligned with the fields after it.
            this.priority = in.readInt();
            // the value read is overwritten by the negated price
            this.priority = -this.price;
            this.name = in.readUTF();
            this.label = in.readUTF();
            this.kind = in.readInt();
            this.seconds = in.readInt();
            this.strength = in.readShort();
            this.extra = in.readShort();
        }

        public Rank() {
        }

        public Rank(DataInput in) throws IOException {
            this.readFrom(in);
        }

        /**
         * Copies field by field. The copy shares the same String instances.
         */
        public final Rank copy() {
            Rank copy = new Rank();
            copy.id = this.id;
            copy.price = this.price;
            copy.priority = this.priority;
            copy.name = this.name;
            copy.label = this.label;
            copy.kind = this.kind;
            copy.seconds = this.seconds;
            copy.strength = this.strength;
            copy.extra = this.extra;
            return copy;
        }

        /**
         * Kinds 4, 5 and 6 map to icons 29, 30 and 31. Every other kind gives -1.
         */
        public final int getIconId() {
            if (this.kind == 4) {
                return 29;
            }
            if (this.kind == 5) {
                return 30;
            }
            if (this.kind == 6) {
                return 31;
            }
            return -1;
        }

        public final int getExtra() {
            return this.extra;
        }

          public final StringBuffer serialize() {
            StringBuffer text = new StringBuffer();
            // The name is wrapped between the ~B and ~b markers.
            text.append('~').append('B');
            text.append(this.name);
            text.append('~').append('b');
            CwmlTextView.appendNewLine(text);
            return text;
        }
        
        
        /** Renders the rank panel: kind, duration, label and, if requested, strength and extra. */
        public final StringBuffer describe(boolean compact) {
            StringBuffer sb = new StringBuffer();
            CwmlTextLayout.appendImage(sb, 16);
            sb.append(' ').append(this.kind);
            CwmlTextLayout.appendNewline(sb);
            // A negative seconds value, as in the presets, omits the duration line.
            if (this.seconds >= 0) {
                // The product is computed in int before widening. Example: 90 seconds gives 90000.
                // Values above 2,147,483 seconds overflow before widening.
                String duration = CwMidlet.formatDuration(this.seconds * 1000);
                CwmlTextLayout.appendImage(sb, 12);
                sb.append(' ').append(duration);
                CwmlTextLayout.appendNewline(sb);
            }
            sb.append(this.label);
            // When compact is true, the strength and extra line is added.
            if (compact) {
                CwmlTextLayout.appendNewline(sb);
                sb.append(CwMidlet.getString(249));
                sb.append(' ');
                CwmlTextLayout.appendImage(sb, 17);
                sb.append(' ').append(this.strength);
                sb.append(' ');
                CwmlTextLayout.appendImage(sb, 14);
                sb.append(' ').append(this.extra);
            }
            return sb;
        }

        /**
         * Equals the Integer hash of id, which is the id itself. Example: id 7 hashes to 7.
         */
        public final int hashCode() {
            return (new Integer(this.id)).hashCode();
        }

        public final boolean equals(Object obj) {
            return obj instanceof Rank && ((Rank) obj).id == this.id;
        }
}

/*
 * Holds one rank record, either read from the stream by readFrom or taken from one of three
 * presets with negative ids, kinds 1 to 3 and fixed prices. Identity is the id alone, so equals
 * and hashCode make a Hashtable treat any two records with the same id as one. describe and
 * nameLine render the record as CWML text for a panel.
 */
import java.io.DataInput;
import java.io.IOException;

/**
 * Rank entry loaded from the server, with three built-in presets.
 */
public final class Rank {
        /**
         * The presets call CwMidlet.getString during class initialization, so their name and label
         * come from the string table as it is when the class is first used.
         */
        public static final Rank ITEM_SHOP;

        static {
            ITEM_SHOP = new Rank();
            ITEM_SHOP.id = -4;
            ITEM_SHOP.kind = 1;
            ITEM_SHOP.name = CwMidlet.getString(464);
            ITEM_SHOP.label = CwMidlet.getString(465);
            ITEM_SHOP.imageId = 49;
            ITEM_SHOP.price = 100;
            // A seconds value of -1 makes describe skip the duration line.
            ITEM_SHOP.seconds = -1;
        }

        public static final Rank SMALL_CHEST;

        static {
            SMALL_CHEST = new Rank();
            SMALL_CHEST.id = -2;
            SMALL_CHEST.kind = 2;
            SMALL_CHEST.name = CwMidlet.getString(460);
            SMALL_CHEST.label = CwMidlet.getString(461);
            SMALL_CHEST.imageId = 49;
            SMALL_CHEST.price = 10;
            SMALL_CHEST.seconds = -1;
        }

        public static final Rank BIG_CHEST;

        static {
            BIG_CHEST = new Rank();
            BIG_CHEST.id = -3;
            BIG_CHEST.kind = 3;
            BIG_CHEST.name = CwMidlet.getString(462);
            BIG_CHEST.label = CwMidlet.getString(463);
            BIG_CHEST.imageId = 49;
            BIG_CHEST.price = 20;
            BIG_CHEST.seconds = -1;
        }

        public int id;
        public int imageId;
        public int priority;
        private String name;
        private String label;
        private int kind;
        public int seconds;
        public int price = 100;
        /**
         * Readable only through getGemPrice.
         */
        private int gemPrice = 0;
        
        /**
         * The read order must match the stream exactly: int id, int price, int priority, UTF name,
         * UTF label, int kind, int seconds, short price, short gemPrice.
         */
        public final void readFrom(DataInput in) throws IOException {
            this.id = in.readInt();
            this.imageId = in.readInt();
            // The int read here is replaced right away by the negated imageId. An imageId of 49
            // gives a priority of -49.
            this.priority = in.readInt();
            // the value read is overwritten by the negated price
            this.priority = -this.imageId;
            this.name = in.readUTF();
            this.label = in.readUTF();
            this.kind = in.readInt();
            this.seconds = in.readInt();
            // The shorts for price and gemPrice are sign-extended into int.
            this.price = in.readShort();
            this.gemPrice = in.readShort();
        }

        public Rank() {
        }

        public Rank(DataInput in) throws IOException {
            this.readFrom(in);
        }

        /**
         * Copies field by field; the name and label strings are shared references.
         */
        public final Rank copy() {
            Rank copy = new Rank();
            copy.id = this.id;
            copy.imageId = this.imageId;
            copy.priority = this.priority;
            copy.name = this.name;
            copy.label = this.label;
            copy.kind = this.kind;
            copy.seconds = this.seconds;
            copy.price = this.price;
            copy.gemPrice = this.gemPrice;
            return copy;
        }

        /**
         * Kinds 4, 5 and 6 map to icons 29, 30 and 31. Every other kind, including the presets' 1
         * to 3, gives -1.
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

        public final int getGemPrice() {
            return this.gemPrice;
        }

          public final StringBuffer nameLine() {
            StringBuffer text = new StringBuffer();
            // The name is wrapped between the ~B and ~b markers and followed by a new line.
            text.append('~').append('B');
            text.append(this.name);
            text.append('~').append('b');
            CwmlTextView.appendNewLine(text);
            return text;
        }
        
        
        /** Renders the rank panel: kind, duration, label and, if requested, price and gemPrice. */
        public final StringBuffer describe(boolean compact) {
            StringBuffer sb = new StringBuffer();
            CwmlTextLayout.appendImage(sb, 16);
            sb.append(' ').append(this.kind);
            CwmlTextLayout.appendNewline(sb);
            if (this.seconds >= 0) {
                // The product is computed in int before widening. Example: 90 seconds gives 90000.
                // Values above 2,147,483 seconds overflow before widening.
                String duration = CwMidlet.formatDuration(this.seconds * 1000);
                CwmlTextLayout.appendImage(sb, 12);
                sb.append(' ').append(duration);
                CwmlTextLayout.appendNewline(sb);
            }
            sb.append(this.label);
            // When compact is true, the price and gemPrice line is added.
            if (compact) {
                CwmlTextLayout.appendNewline(sb);
                sb.append(CwMidlet.getString(249));
                sb.append(' ');
                CwmlTextLayout.appendImage(sb, 17);
                sb.append(' ').append(this.price);
                sb.append(' ');
                CwmlTextLayout.appendImage(sb, 14);
                sb.append(' ').append(this.gemPrice);
            }
            return sb;
        }

        /**
         * Hashes by id only, matching equals, so two records with id 7 but different names are
         * equal and share a hash.
         */
        public final int hashCode() {
            return (new Integer(this.id)).hashCode();
        }

        public final boolean equals(Object obj) {
            return obj instanceof Rank && ((Rank) obj).id == this.id;
        }
}

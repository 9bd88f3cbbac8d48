/*
 * Rebuilds the game's lookup tables from one server message by reading five sections in a fixed
 * order, each starting with a short count: map items, id-to-name and description pairs, item
 * stacks, towns and ranks. Items, stacks and towns are keyed by CwMidlet.packPoint of their map
 * coordinates, names and descriptions by an Integer id, and ranks by an Integer rank id. Each
 * table is emptied or replaced before its section is read, so after load the tables hold only the
 * latest message.
 */
import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Game data tables read from a server message: map items, names and descriptions,
 * slots, effects and ranks.
 */
public final class DataTables {
        public Hashtable stacks = new Hashtable();
        public Hashtable names;
        public Hashtable descriptions;
        public Hashtable towns;
        public Hashtable mines;
        public Hashtable portals;
        public Hashtable ranks;

        public DataTables() {
            this.names = new Hashtable();
            this.descriptions = new Hashtable();
            this.towns = new Hashtable();
            this.mines = new Hashtable();
            this.portals = new Hashtable();
            this.ranks = new Hashtable();
        }

        public final void load(DataInput in) throws IOException {
            int i = 0;
            int n = 0;
            // The count is a signed short; zero or a negative value skips the loop, and the next
            // section is read straight away.
            short count = in.readShort();
            this.mines.clear();
            this.portals.clear();

            for (i = 0; i < count; ++i) {
                ItemInfo entry = new ItemInfo();
                DataInput src = in;
                entry.itemId = src.readInt();
                entry.category = src.readByte();
                entry.mapX = src.readInt();
                entry.mapY = src.readInt();
                entry.code = src.readInt();
                // Integer division truncates, so 7199 read gives 1 and any value under 3600 gives
                // 0.
                entry.count = src.readInt() / 3600;
                entry.nameId = src.readInt();
                // Entries of any other category are still read, which keeps the stream aligned,
                // but they are stored in neither table. Two entries on the same square leave only
                // the later one.
                if (entry.category == 0) {
                    this.mines.put(CwMidlet.packPoint(entry.mapX, entry.mapY), entry);
                } else if (entry.category == 1) {
                    this.portals.put(CwMidlet.packPoint(entry.mapX, entry.mapY), entry);
                }
            }

            n = in.readShort();
            this.names.clear();
            this.descriptions.clear();

            for (i = 0; i < n; ++i) {
                int id = in.readInt();
                String name = in.readUTF();
                String desc = in.readUTF();
                // Both tables use the same key, so a repeated id replaces the name and the
                // description together.
                this.names.put(new Integer(id), name);
                this.descriptions.put(new Integer(id), desc);
            }

            n = in.readShort();
            this.stacks.clear();

            for (i = 0; i < n; ++i) {
                int locationX = in.readInt();
                int locationY = in.readInt();
                ItemSlot slot = new ItemSlot();
                DataInput src = in;
                slot.ownerId = src.readInt();
                slot.count = src.readByte();
                // The slot's unit block is read after id and count, matching the stream order.
                slot.unit.read(src);
                this.stacks.put(CwMidlet.packPoint(locationX, locationY), slot);
            }

            n = in.readShort();
            this.towns.clear();

            for (i = 0; i < n; ++i) {
                int locationX = in.readInt();
                int locationY = in.readInt();
                DataBlock block = new DataBlock();
                DataInput src = in;
                block.id = src.readInt();
                block.garrison = src.readShort();
                block.wallsLevel = src.readByte();
                block.level = src.readByte();
                block.label = src.readUTF();
                this.towns.put(CwMidlet.packPoint(locationX, locationY), block);
            }

            n = in.readShort();
            // A new table is created here rather than cleared, so code still holding the previous
            // table keeps its old ranks.
            this.ranks = new Hashtable();

            for (i = 0; i < n; ++i) {
                Rank rank = new Rank();
                rank.readFrom(in);
                this.ranks.put(new Integer(rank.id), rank);
            }

        }
}

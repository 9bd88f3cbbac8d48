import java.io.DataInput;
import java.io.IOException;

public class MapObject {
    public int id;
    public byte type;
    public short x;
    public short y;
    public short width;
    public short height;
    public short state;
    public byte minLevel;
    public byte maxLevel;
    public boolean solid;
    public boolean hidden = false;
    private short tag;
    public Point[] children;

    /**
     * Layout: int id, byte type, short state, byte minLevel, byte maxLevel, flag byte (bit 0
     * only), shorts x, y, width, height and tag, byte count, then the children.
     */
    public void read(DataInput input) throws IOException {
        this.id = input.readInt();
        this.type = input.readByte();
        this.state = input.readShort();
        this.minLevel = input.readByte();
        this.maxLevel = input.readByte();
        this.solid = (input.readByte() & 1) != 0;
        this.x = input.readShort();
        this.y = input.readShort();
        this.width = input.readShort();
        this.height = input.readShort();
        this.tag = input.readShort();
        // The count is a signed byte, so a stored value above 127 is negative and the array
        // allocation throws.
        byte count = input.readByte();
        this.children = new Point[count];
        for (int i = 0; i < count; i++) {
            this.children[i] = new Point(input);
        }
    }

    /**
     * tag and hidden are not copied, and the children array is shared rather than cloned.
     */
    public final void copyTo(MapObject dest) {
        dest.id = this.id;
        dest.type = this.type;
        dest.state = this.state;
        dest.minLevel = this.minLevel;
        dest.maxLevel = this.maxLevel;
        dest.solid = this.solid;
        dest.x = this.x;
        dest.y = this.y;
        dest.width = this.width;
        dest.height = this.height;
        dest.children = this.children;
    }

    public final int getTag() {
        return this.tag;
    }
}

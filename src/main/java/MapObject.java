import java.io.DataInput;
import java.io.IOException;

public class MapObject {
    public int id;
    public byte type;
    public short x;
    public short y;
    public short width;
    public short maxHp;
    public short hp;
    public byte defense;
    public byte moves;
    public boolean highlighted;
    public boolean owned = false;
    private short tag;
    public Point[] children;

    /**
     * Layout: int id, byte type, short hp, byte defense, byte moves, flag byte (bit 0
     * only), shorts x, y, width, maxHp and tag, byte count, then the children.
     */
    public void read(DataInput input) throws IOException {
        this.id = input.readInt();
        this.type = input.readByte();
        this.hp = input.readShort();
        this.defense = input.readByte();
        this.moves = input.readByte();
        this.highlighted = (input.readByte() & 1) != 0;
        this.x = input.readShort();
        this.y = input.readShort();
        this.width = input.readShort();
        this.maxHp = input.readShort();
        this.tag = input.readShort();
        // The count is an unsigned byte, 0 to 255.
        int count = input.readUnsignedByte();
        this.children = new Point[count];
        for (int i = 0; i < count; i++) {
            this.children[i] = new Point(input);
        }
    }

    /**
     * tag and owned are not copied, and the children array is shared rather than cloned.
     */
    public final void copyTo(MapObject dest) {
        dest.id = this.id;
        dest.type = this.type;
        dest.hp = this.hp;
        dest.defense = this.defense;
        dest.moves = this.moves;
        dest.highlighted = this.highlighted;
        dest.x = this.x;
        dest.y = this.y;
        dest.width = this.width;
        dest.maxHp = this.maxHp;
        dest.children = this.children;
    }

    public final int getTag() {
        return this.tag;
    }
}

import java.io.DataInput;
import java.io.IOException;

public class MapObject {
    public int id;
    public byte type;
    public short attack;
    public short defense;
    public short spellPower;
    public short maxHp;
    public short hp;
    public byte level;
    public byte moves;
    public boolean insured;
    public boolean owned = false;
    private short armor;
    public Point[] ranks;

    /**
     * Layout: int id, byte type, short hp, byte level, byte moves, flag byte (bit 0
     * only), shorts attack, defense, spellPower, maxHp and armor, byte count, then the ranks.
     */
    public void read(DataInput input) throws IOException {
        this.id = input.readInt();
        this.type = input.readByte();
        this.hp = input.readShort();
        this.level = input.readByte();
        this.moves = input.readByte();
        this.insured = (input.readByte() & 1) != 0;
        this.attack = input.readShort();
        this.defense = input.readShort();
        this.spellPower = input.readShort();
        this.maxHp = input.readShort();
        this.armor = input.readShort();
        // The count is an unsigned byte, 0 to 255.
        int count = input.readUnsignedByte();
        this.ranks = new Point[count];
        for (int i = 0; i < count; i++) {
            this.ranks[i] = new Point(input);
        }
    }

    /**
     * armor and owned are not copied, and the ranks array is shared rather than cloned.
     */
    public final void copyTo(MapObject dest) {
        dest.id = this.id;
        dest.type = this.type;
        dest.hp = this.hp;
        dest.level = this.level;
        dest.moves = this.moves;
        dest.insured = this.insured;
        dest.attack = this.attack;
        dest.defense = this.defense;
        dest.spellPower = this.spellPower;
        dest.maxHp = this.maxHp;
        dest.ranks = this.ranks;
    }

    public final int getArmor() {
        return this.armor;
    }
}

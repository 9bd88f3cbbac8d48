import java.io.DataInput;
import java.io.IOException;

/**
 * Item fields decoded from a DataInput.
 */
public final class ItemRecord {
    public int id;
    public int typeId;
    public byte kind;
    public int price;
    public short minDamage;
    public short maxDamage;
    public short armor;
    public short weight;
    public char grade;
    public int durability;
    public char slot;
    public int requiredLevel;
    public int requiredStrength;
    public boolean equipped;
    public int bonusHealth;
    public int bonusMana;
    public int bonusSpeed;
    public char category;
    public char subtype;
    public boolean usable;

    public ItemRecord(DataInput input) throws IOException {
        this.load(input);
    }

    public ItemRecord() {
    }

    /**
     * The wire order differs from the declaration order: durability comes before grade, equipped
     * before slot, and usable before subtype.
     */
    public final void load(DataInput input) throws IOException {
        this.id = input.readInt();
        this.typeId = input.readInt();
        this.kind = input.readByte();
        this.price = input.readInt();
        this.minDamage = input.readShort();
        this.maxDamage = input.readShort();
        this.armor = input.readShort();
        this.weight = input.readShort();
        this.durability = input.readInt();
        this.grade = (char)input.readByte();
        this.equipped = input.readBoolean();
        this.slot = (char)input.readByte();
        this.requiredLevel = input.readInt();
        this.requiredStrength = input.readInt();
        this.bonusHealth = input.readInt();
        this.bonusMana = input.readInt();
        this.bonusSpeed = input.readInt();
        this.category = (char)input.readByte();
        this.usable = input.readBoolean();
        this.subtype = (char)input.readByte();
    }
}

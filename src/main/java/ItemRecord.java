import java.io.DataInput;
import java.io.IOException;

/**
 * Item fields decoded from a DataInput.
 */
public final class ItemRecord {
    public int id;
    public int attackerId;
    public byte kind;
    public int defenderId;
    public short attackerHp;
    public short maxDamage;
    public short attackerDamage;
    public short defenderDamage;
    public char attackerType;
    public int durability;
    public char slot;
    public int attackerX;
    public int attackerY;
    public boolean equipped;
    public int defenderX;
    public int defenderY;
    public int bonusSpeed;
    public char defenderType;
    public char subtype;
    public boolean usable;

    public ItemRecord(DataInput input) throws IOException {
        this.load(input);
    }

    public ItemRecord() {
    }

    /**
     * The wire order differs from the declaration order: durability comes before attackerType, equipped
     * before slot, and usable before subtype.
     */
    public final void load(DataInput input) throws IOException {
        this.id = input.readInt();
        this.attackerId = input.readInt();
        this.kind = input.readByte();
        this.defenderId = input.readInt();
        this.attackerHp = input.readShort();
        this.maxDamage = input.readShort();
        this.attackerDamage = input.readShort();
        this.defenderDamage = input.readShort();
        this.durability = input.readInt();
        this.attackerType = (char)input.readByte();
        this.equipped = input.readBoolean();
        this.slot = (char)input.readByte();
        this.attackerX = input.readInt();
        this.attackerY = input.readInt();
        this.defenderX = input.readInt();
        this.defenderY = input.readInt();
        this.bonusSpeed = input.readInt();
        this.defenderType = (char)input.readByte();
        this.usable = input.readBoolean();
        this.subtype = (char)input.readByte();
    }
}

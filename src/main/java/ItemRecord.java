/*
 * Holds one battle record read from a binary stream, with attacker and defender stats, positions,
 * types, levels and insured flags. The no-argument constructor leaves every field at its default,
 * while the stream constructor fills them through load. load reads the fields in one fixed order,
 * so the stream must follow exactly that layout.
 */
import java.io.DataInput;
import java.io.IOException;

public final class ItemRecord {
    public int id;
    public int attackerId;
    public byte kind;
    public int defenderId;
    public short attackerHp;
    public short defenderHp;
    public short attackerDamage;
    public short defenderDamage;
    public char attackerType;
    public int durability;
    public char attackerLevel;
    public int attackerX;
    public int attackerY;
    public boolean attackerInsured;
    public int defenderX;
    public int defenderY;
    public int bonusSpeed;
    public char defenderType;
    public char defenderLevel;
    public boolean defenderInsured;

    public ItemRecord(DataInput input) throws IOException {
        this.load(input);
    }

    public ItemRecord() {
    }

    /**
     * The wire order differs from the declaration order: durability comes before attackerType, attackerInsured
     * before attackerLevel, and defenderInsured before defenderLevel.
     */
    public final void load(DataInput input) throws IOException {
        this.id = input.readInt();
        this.attackerId = input.readInt();
        this.kind = input.readByte();
        this.defenderId = input.readInt();
        this.attackerHp = input.readShort();
        this.defenderHp = input.readShort();
        this.attackerDamage = input.readShort();
        this.defenderDamage = input.readShort();
        this.durability = input.readInt();
        // Each type and level is a signed byte widened to char, so a raw byte 0x80 becomes char
        // 0xFF80, not 0x80.
        this.attackerType = (char)input.readByte();
        this.attackerInsured = input.readBoolean();
        this.attackerLevel = (char)input.readByte();
        this.attackerX = input.readInt();
        this.attackerY = input.readInt();
        this.defenderX = input.readInt();
        this.defenderY = input.readInt();
        this.bonusSpeed = input.readInt();
        this.defenderType = (char)input.readByte();
        this.defenderInsured = input.readBoolean();
        this.defenderLevel = (char)input.readByte();
    }
}

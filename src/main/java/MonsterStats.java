/**
 * Holds one monster type's price, attack, defense, moves, upkeep, level, health and label as
 * public fields, and has no logic.
 */
public final class MonsterStats {
    public byte typeId;
    public byte flags;
    public short price;
    public short baseAttack;
    public short baseDefense;
    public byte maxMoves;
    public short baseSpellPower;
    public short gemPrice;
    public short upkeep;
    public byte requiredLevel;
    public short baseHealth;
    public String label;

    public MonsterStats() {
    }
}

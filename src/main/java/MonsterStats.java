/**
 * Plain holder with no reading logic. Fields start at zero, and label starts at null.
 */
public final class MonsterStats {
    public byte type;
    public byte level;
    public short health;
    public short attack;
    public short defense;
    public byte speed;
    public short minDamage;
    public short maxDamage;
    public short armor;
    public byte rank;
    public short experience;
    public String label;

    public MonsterStats() {
    }
}

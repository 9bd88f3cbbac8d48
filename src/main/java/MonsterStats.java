/**
 * Plain holder with no reading logic. Fields start at zero, and label starts at null.
 */
public final class MonsterStats {
    public byte typeId;
    public byte flags;
    public short primaryCost;
    public short primaryGrowth;
    public short secondaryGrowth;
    public byte capacity;
    public short specialGrowth;
    public short secondaryCost;
    public short baseValue;
    public byte requiredLevel;
    public short experience;
    public String label;

    public MonsterStats() {
    }
}

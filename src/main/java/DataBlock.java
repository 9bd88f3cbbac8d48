/**
 * Plain mutable holder of five public fields, with no methods.
 */
public final class DataBlock {
    public int id;
    public short garrison;
    public byte wallsLevel;
    public byte level;
    public String label;
}

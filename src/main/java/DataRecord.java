import java.io.DataInput;

/**
 * Fixed-width record; gemCost defaults to 1 and is never read from the stream or compared in
 * equals.
 */
public final class DataRecord {
    public int index;
    public byte type;
    public byte level;
    public int experience;
    public int cost;
    public int gemCost = 1;

    /**
     * Reads 14 bytes in this order: int index, byte type, byte level, int experience, int cost. The
     * order must match the writer.
     */
    public final void read(DataInput input) {
        try {
            this.index = input.readInt();
            this.type = input.readByte();
            this.level = input.readByte();
            this.experience = input.readInt();
            this.cost = input.readInt();
        } catch (Throwable t) {
            // A checked IOException from the stream passes through unchanged, though read declares
            // none.
            throw sneakyThrow(t);
        }
    }

    public final boolean equals(Object obj) {
        return obj instanceof DataRecord && this.index == ((DataRecord) obj).index && 
            this.type == ((DataRecord) obj).type && 
            this.level == ((DataRecord) obj).level && 
            this.experience == ((DataRecord) obj).experience && 
            this.cost == ((DataRecord) obj).cost;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

import java.io.DataInput;

/**
 * {@link MapObject} with three extra int fields; always owned.
 */
public final class ExtendedRecord extends MapObject {
    public int mapX;
    public int mapY;
    public int experience;

    /**
     * owned is set in the constructor and again after super.read, so the record is always owned
     * whatever the base read leaves.
     */
    public ExtendedRecord() {
        this.owned = true;
    }

    /**
     * Base fields are read first, then level, slot and count as ints.
     */
    public final void read(DataInput in) {
        try {
            super.read(in);
            this.owned = true;
            this.mapX = in.readInt();
            this.mapY = in.readInt();
            this.experience = in.readInt();
        } catch (Throwable thrown) {
            // The throw only satisfies the compiler. sneakyThrow rethrows the original exception
            // itself.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Compares id, type, level, hp, moves, insured and owned from the base, plus the three
     * fields declared here.
     */
    public final boolean equals(Object obj) {
        if (!(obj instanceof ExtendedRecord))
            return false;
        if (this.id != ((ExtendedRecord) obj).id)
            return false;
        if (this.mapX != ((ExtendedRecord) obj).mapX)
            return false;
        if (this.mapY != ((ExtendedRecord) obj).mapY)
            return false;
        if (this.type != ((ExtendedRecord) obj).type)
            return false;
        if (this.level != ((ExtendedRecord) obj).level)
            return false;
        if (this.experience != ((ExtendedRecord) obj).experience)
            return false;
        if (this.hp != ((ExtendedRecord) obj).hp)
            return false;
        if (this.moves != ((ExtendedRecord) obj).moves)
            return false;
        if (this.insured != ((ExtendedRecord) obj).insured)
            return false;
        if (this.owned != ((ExtendedRecord) obj).owned)
            return false;
        return true;
    }

    // rethrows checked exceptions from read without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

import java.io.DataInput;
import java.io.IOException;

/**
 * Item type entry of the config reply (CwMidlet.readConfigData). CwMidlet.buildingUpgrades holds them
 * for the skill types 1 to 5, indexed with type - 1.
 */
public final class ItemType {
    public short cost;
    public short buildTime;
    public short requirement;
    public boolean available;
    public boolean recruitable;

    public ItemType() {
    }

    /**
     * Reads short cost, short buildTime, short requirement, boolean available, boolean
     * recruitable. The wire layout of an entry is not known from the client code; this order
     * follows the declaration.
     */
    public final void read(DataInput in) throws IOException {
        this.cost = in.readShort();
        this.buildTime = in.readShort();
        this.requirement = in.readShort();
        this.available = in.readBoolean();
        this.recruitable = in.readBoolean();
    }
}

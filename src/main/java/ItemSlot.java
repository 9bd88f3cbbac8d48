/**
 * Pairs an owner id and a count with a MapObject that each slot creates for itself.
 */
public final class ItemSlot {
    public int ownerId;
    public byte count;
    public MapObject unit;

    public ItemSlot() {
        this.unit = new MapObject();
    }
}

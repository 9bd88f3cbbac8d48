public final class ItemSlot {
    public int id;
    public byte flags;
    public MapObject data;

    public ItemSlot() {
        // Each slot starts with its own empty MapObject rather than null.
        this.data = new MapObject();
    }
}

/**
 * Plain record of four strings, a short limit, an id and an enabled flag that starts out true.
 */
public final class Record {
    public String value;
    public String note;
    public String name;
    public String label;

    public short limit;
    public boolean enabled;
    public int id;

    public Record() {
        this.enabled = true;
    }
}

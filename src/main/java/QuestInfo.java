/*
 * Holds one quest's id, name, description, completion flag and stage. The stream constructor first
 * runs the defaults constructor and then reads id, name, description, flag and stage in that
 * order.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class QuestInfo {
    public int id;
    public String name;
    public String description;
    public boolean completed;
    public short stage;
    private int privateCounter;

    public QuestInfo() {
        this.completed = false;
        this.stage = 0;
        this.privateCounter = 0;
        this.description = "First quest";
    }

    public QuestInfo(DataInputStream stream) throws IOException {
        this();
        this.id = stream.readInt();
        this.name = stream.readUTF();
        this.description = stream.readUTF();
        // Any nonzero byte counts as completed.
        this.completed = stream.readByte() != 0;
        this.stage = stream.readShort();
    }
}

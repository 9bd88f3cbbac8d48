/*
 * Reads a short id, a byte kind and a modified UTF-8 string in that order from a DataInput,
 * marking zero-length text as empty.
 */
import java.io.DataInput;
import java.io.IOException;

public final class StringRecord {
    public short id;
    public byte kind;
    public boolean empty;
    public String text = new String();

    public final void read(DataInput input) throws IOException {
        this.id = input.readShort();
        this.kind = input.readByte();
        this.text = input.readUTF();
        this.empty = this.text.length() == 0;
    }
}

import java.io.DataInput;
import java.io.IOException;

final class FileRecord {
		
	String name = "";
	int entryId = 0;
	int id = 0;

	/**
	 * Fields are read in the order id, entryId, name, and must be written in that order.
	 */
	FileRecord(DataInput input) throws IOException {
		id = input.readInt();
		entryId = input.readInt();
		name = input.readUTF();
	}		
}

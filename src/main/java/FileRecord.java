import java.io.DataInput;
import java.io.IOException;

final class FileRecord {
		
	String name = "";
	int count = 0;
	int id = 0;

	/**
	 * Fields are read in the order id, count, name, and must be written in that order.
	 */
	FileRecord(DataInput input) throws IOException {
		id = input.readInt();
		count = input.readInt();
		name = input.readUTF();
	}		
}

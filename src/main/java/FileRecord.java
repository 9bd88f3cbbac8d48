import java.io.DataInput;
import java.io.IOException;

final class FileRecord {
		
	String name = "";
	int score = 0;
	int rank = 0;

	/**
	 * Fields are read in the order rank, score, name, and must be written in that order.
	 */
	FileRecord(DataInput input) throws IOException {
		rank = input.readInt();
		score = input.readInt();
		name = input.readUTF();
	}		
}

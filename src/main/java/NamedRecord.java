import java.io.DataInput;
import java.io.IOException;

/**
 * A named record with three integer entries.
 */
public final class NamedRecord
{
	/**
	 * The name.
	 */
	public String		name;

	/**
	 * The primary entry.
	 */
	public int primary;

	/**
	 * The secondary entry
	 */
	public int secondary;

	/**
	 * The tertiary entry
	 */
	public int		tertiary;

	/**
	 * Creates a new named entry.
	 */
	public NamedRecord( DataInput in) throws IOException
	{
		// Fields are read in stream order, a UTF name then three ints, and must match the order
		// they were written in.
		name = in.readUTF();
		primary = in.readInt();
		secondary = in.readInt();
		tertiary  = in.readInt();
	}

}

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
	 * The home x.
	 */
	public int homeX;

	/**
	 * The home y, stored negated.
	 */
	public int homeY;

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
		homeX = in.readInt();
		homeY = in.readInt();
		tertiary  = in.readInt();
	}

}

import java.io.DataInput;
import java.io.IOException;
import java.util.Hashtable;

public final class SaveData
{
	/**
	 * The number of item records
	 */
	private short		count;

	/**
	 * The item records
	 */
	public ItemRecord entries[];

	private Hashtable names = new Hashtable();

	/**
	 * Creates a new empty object
	 */
	public SaveData()
	{
		
	}

	public SaveData( DataInput in ) throws IOException
	{
		read(in);
	}

	/**
	 * Initializes this data from a data input stream.
	 * @param in the data input stream
	 * @throws IOException when reading fails
	 */
	private void read( DataInput in ) throws IOException
	{
		// Stream layout: an unused int, a short record count, the records, a short name count,
		// then per name an int id and two UTF strings of which only the first is kept.
		in.readInt();
		count = in.readShort(); // size
		// A negative count throws NegativeArraySizeException.
		entries = new ItemRecord[count];
		for( int i = 0; i < count; i++ )
		{
			entries[i] = new ItemRecord( in );
		}

		short nameCount = in.readShort();
		names.clear();
		for( int i = 0; i < nameCount; i++ )
		{
			int id = in.readInt();
			String shortStr = in.readUTF();
			in.readUTF();

			names.put( new Integer(id), shortStr );

		}
	}
}

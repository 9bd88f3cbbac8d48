/*
 * Counts how many times each hint entry id has been triggered and shows that hint once, when its
 * count first reaches the caller's threshold. Counts live in one Hashtable keyed by Integer id.
 * save writes each id and count pair into a RecordStore as its own record. load replaces the whole
 * table with the pairs read back from such records.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class HintCounter
{
	/**
	 * Maps an Integer entry id to an Integer count; an id absent from the table counts as zero.
	 */
	private Hashtable counts = new Hashtable();
	
	public HintCounter()
	{
	}

	public final void add( int entryId, int threshold )
	{
		// Nothing is counted while GameEngine.overlay is set.
		if( GameEngine.overlay != null )
			return;

		Integer key = new Integer( entryId );
		int count = 0;

		if( counts.containsKey( key ) == true )
			count = ((Integer)counts.get( key )).intValue();

		// Once a count has passed the threshold the id stops changing. Example with threshold 3:
		// calls one to three raise it to 3 and the third shows the hint, a fourth raises it to 4
		// with no hint, and later calls return here.
		if( count > threshold)
			return;

		if( count > 0 )
		{
			counts.remove( key );
		}
		counts.put( key, new Integer( ++count ) );
		// Equality holds on only one increment per id, so each hint fires once unless load brings
		// back a lower count.
		if( count == threshold )
		{
			MainScreen.displayHint( entryId );
			System.out.println( new StringBuffer().append("display hint ").append(entryId).toString());
		}
	}

	public final void save( RecordStore store)
	{

        try
        {
            Enumeration enumeration = counts.keys();
            while (enumeration.hasMoreElements())
            {
               Integer key   = (Integer) enumeration.nextElement();
               Integer value = (Integer) counts.get(key);

			   // Each entry becomes one eight-byte record: the id as a big-endian int, then the
			   // count. Records are added to what the store already holds, so saving twice into
			   // one store leaves two records per id.
			   ByteArrayOutputStream data = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(data);
               
			   out.writeInt(key.intValue());
               out.writeInt(value.intValue());

               out.flush();
			   store.addRecord(data.toByteArray(), 0, data.size());
            }
            
        }
        catch(Throwable t)
		{
			throw rethrow( t );
        }
	}

	public final void load( RecordStore store ) 
	{
		try
        {
            // The old table is dropped before reading, so a failure partway leaves only the
            // records read so far.
            counts = new Hashtable();
            RecordEnumeration records = store.enumerateRecords(null, null, true);

            while( records.hasNextElement()) 
			{
				ByteArrayInputStream data = new ByteArrayInputStream(records.nextRecord());
				DataInputStream in = new DataInputStream(data);
				
				// Reads the same two-int layout that save writes; a later record with a repeated
				// id overwrites the earlier one.
				int key = in.readInt();
				int value = in.readInt();

				counts.put(new Integer(key), new Integer(value));
            }
            // Runs only when every record was read; an exception skips it.
            records.destroy();
            
        }
        catch(Throwable t)
        {
            throw rethrow( t );
        }
	}

	// Rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		// The cast to T is erased at run time, so the original throwable is thrown as it is; the
		// RuntimeException return type lets callers write throw rethrow(t) without declaring
		// checked exceptions.
		throw (T) thrown;
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Counts how often each hint entry has been reached and displays the hint once, when its count
 * equals the threshold.
 */
public final class HintCounter
{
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
		int entryReal = 0;

		if( counts.containsKey( key ) == true )
			entryReal = ((Integer)counts.get( key )).intValue();

		// The count stops at threshold plus 1, so each hint fires once. With threshold 3 the third
		// call displays it, the fourth stores 4, and later calls return here.
		if( entryReal > threshold)
			return;

		if( entryReal > 0 )
		{
			counts.remove( key );
		}
		counts.put( key, new Integer( ++entryReal ) );
		if( entryReal == threshold )
		{
			MainScreen.displayHint( entryId );
			System.out.println( new StringBuffer().append("display hint ").append(entryId).toString());
		}
	}

	/**
	 * Writes one 8 byte record per entry, id then count. Records are added, not replaced, so with
	 * a repeated id load keeps whichever record it reads last.
	 */
	public final void save( RecordStore store)
	{

        try
        {
            Enumeration enumeration = counts.keys();
            while (enumeration.hasMoreElements())
            {
               Integer key   = (Integer) enumeration.nextElement();
               Integer value = (Integer) counts.get(key);

			   ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
               DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
               
			   dataoutputstream.writeInt(key.intValue());
               dataoutputstream.writeInt(value.intValue());

               dataoutputstream.flush();
			   store.addRecord(bytearrayoutputstream.toByteArray(), 0, bytearrayoutputstream.size());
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
            counts = new Hashtable();
            // Replaces all counts; a record shorter than 8 bytes ends in EOFException, which is
            // rethrown.
            RecordEnumeration recordenumeration = store.enumerateRecords(null, null, true);

            while( recordenumeration.hasNextElement()) 
			{
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(recordenumeration.nextRecord());
				DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
				
				int key = datainputstream.readInt();
				int value = datainputstream.readInt();

				counts.put(new Integer(key), new Integer(value));
            }
            recordenumeration.destroy();
            
        }
        catch(Throwable t)
        {
            throw rethrow( t );
        }
	}

	// Rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		// The RuntimeException return type lets callers write throw rethrow(t) so the compiler
		// sees the path end.
		throw (T) thrown;
	}
}

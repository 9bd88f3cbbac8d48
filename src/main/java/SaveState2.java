import java.io.DataInputStream;
import java.io.IOException;

public final class SaveState2 {

	public int x;
	public int y;
	public int type;
	
	public MapObject[] entries = new MapObject[0];

	public SaveState2() {
		// -2 marks a state that has not been read yet.
		type = -2;
	}
	
	public SaveState2(SaveState2 state) {
		x = state.x;
		y = state.y;
		type = state.type;
		
		// Entries are deep-copied, so the copy does not change with the source.
		entries = new MapObject[state.entries.length];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = new MapObject();
			state.entries[i].copyTo(entries[i]);
		}
	}
	
	/**
	 * x and y are not read here and must be set beforehand, since they form the cache key.
	 */
	public final void readFrom(DataInputStream inp) {
		try {
			type = inp.readInt();
			// The count is one signed byte, so at most 127 entries fit.
			int count = inp.readByte();
			entries = new MapObject[count];
			for (int i = 0; i < count; i++) {
				entries[i] = new MapObject();
				entries[i].read(inp);
			}
			
			boolean hidden = (entries.length > 0 && !entries[0].hidden);
			
			if (hidden) { // cache a copy when the first entry is not hidden
				// The cache holds a copy. put replaces any state already stored at that point.
				SaveState2 state = new SaveState2(this);
				Long packed = CwMidlet.packPoint(this.x, this.y);
				if (!CwMidlet.zoneCache.containsKey(packed)) {
					CwMidlet.zoneCache.remove(packed);
				}
				CwMidlet.zoneCache.put(packed, state);
			}
		} catch (IOException err) {
			throw SaveState2.<RuntimeException>rethrow(err);
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

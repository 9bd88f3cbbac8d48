import java.io.DataInputStream;
import java.io.IOException;

public final class SpotInfo {

	public int x;
	public int y;
	public int type;
	
	public MapObject[] members = new MapObject[0];

	public SpotInfo() {
		// -2 marks a state that has not been read yet.
		type = -2;
	}
	
	public SpotInfo(SpotInfo state) {
		x = state.x;
		y = state.y;
		type = state.type;
		
		// Entries are deep-copied, so the copy does not change with the source.
		members = new MapObject[state.members.length];
		for (int i = 0; i < members.length; i++) {
			members[i] = new MapObject();
			state.members[i].copyTo(members[i]);
		}
	}
	
	/**
	 * x and y are not read here and must be set beforehand, since they form the cache key.
	 */
	public final void read(DataInputStream inp) {
		try {
			type = inp.readInt();
			// The count is one signed byte, so at most 127 members fit.
			int count = inp.readByte();
			members = new MapObject[count];
			for (int i = 0; i < count; i++) {
				members[i] = new MapObject();
				members[i].read(inp);
			}
			
			boolean firstNotOwned = (members.length > 0 && !members[0].owned);
			
			if (firstNotOwned) { // cache a copy when the first entry is not owned
				// The cache holds a copy. put replaces any state already stored at that point.
				SpotInfo state = new SpotInfo(this);
				Long packed = CwMidlet.packPoint(this.x, this.y);
				if (!CwMidlet.zoneCache.containsKey(packed)) {
					CwMidlet.zoneCache.remove(packed);
				}
				CwMidlet.zoneCache.put(packed, state);
			}
		} catch (IOException err) {
			throw SpotInfo.<RuntimeException>rethrow(err);
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

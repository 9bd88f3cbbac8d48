public final class BitUtil {
	public byte[] cells = new byte[64];

	/**
	 * Rounds toward minus infinity: -1 is in block -1 at offset 7, -8 in block -1 at offset 0.
	 */
	public static final int blockIndex(int coordinate) {
		if (coordinate < 0 && coordinate % 8 != 0) {
			return coordinate / 8 - 1;
		}
		return coordinate / 8;
	}

	public static final int cellOffset(int coordinate) {
		if (coordinate >= 0) {
			return coordinate % 8;
		}
		return coordinate % 8 != 0 ? 8 + coordinate % 8 : 0;
	}

}

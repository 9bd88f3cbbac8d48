public final class BitUtil {
	public byte[] cells = new byte[64];

	/**
	 * Rounds toward minus infinity: bit -1 is byte -1, offset 7; bit -8 is byte -1, offset 0.
	 */
	public static final int blockIndex(int bitPosition) {
		if (bitPosition < 0 && bitPosition % 8 != 0) {
			return bitPosition / 8 - 1;
		}
		return bitPosition / 8;
	}

	public static final int cellOffset(int bitPosition) {
		if (bitPosition >= 0) {
			return bitPosition % 8;
		}
		return bitPosition % 8 != 0 ? 8 + bitPosition % 8 : 0;
	}

}

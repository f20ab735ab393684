/**
 * Reads unsigned bit fields, most significant bit first, from bytes or from shorts that hold one
 * byte each.
 */
public final class BitReader {

	/**
	 * Bit i sits in element i >> 3 at shift 7 - (i & 7). With bitOffset 6 and n 3, it takes the
	 * low two bits of element 0, then the top bit of element 1.
	 */
	public static final int readBits(int n, byte[] data, int bitOffset) {
		int value = 0;
		for (int i = bitOffset; i < bitOffset + n; i++)
			value = (value << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
		return value;
	}

	/**
	 * Only the low 8 bits of each short are read.
	 */
	public static final int readBits(int n, short[] data, int bitOffset) {
		int value = 0;
		for (int i = bitOffset; i < bitOffset + n; i++)
			value = (value << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
		return value;
	}

	/**
	 * Byte i of the result, counting from the low end, is b[off + i], or b[off + 3 - i] when
	 * bigEndian.
	 */
	public static final int readInt(byte[] b, int off, boolean bigEndian) {
		int value = 0;
		for (int i = 0; i < 4; i++)
			value |= (b[off + (bigEndian ? 3 - i : i)] & 255) << (8 * i);
		return value;
	}
}

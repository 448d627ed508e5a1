package com.selnotia.ss.records;

/**
 * Reads a group of bits, taken from the lowest bit up: the first bit read is bit 0 of the group.
 */
public class BitReader {
	private final int bits;
	private final int size;
	private int position;

	public BitReader(int bits, int size) {
		this.bits = bits;
		this.size = size;
	}

	public boolean readBit() {
		return readIntBits(1) != 0;
	}

	/**
	 * Reads the next count bits as an unsigned number.
	 */
	public int readIntBits(int count) {
		if (position + count > size)
			throw new IllegalStateException("Read past the end of a " + size + "-bit group");
		int value = (int) ((bits & 0xFFFFFFFFL) >>> position) & (int) ((1L << count) - 1);
		position += count;
		return value;
	}

	public short readShortBits(int count) {
		return (short) readIntBits(count);
	}

	public void skipBits(int count) {
		readIntBits(count);
	}
}

package com.selnotia.ss.records;

/**
 * Collects a group of bits from the lowest bit up, the counterpart of BitReader. A null value is
 * written as 0. The record writer takes the group with getBits and then clears the writer, so one
 * writer serves for several groups.
 */
public class BitWriter {
	private int bits;
	private int size;

	public void writeBit(boolean value) {
		writeBits(value ? 1 : 0, 1);
	}

	public void writeBits(int value, int count) {
		if (size + count > 32)
			throw new IllegalStateException("More than 32 bits in a group");
		bits |= (int) ((value & ((1L << count) - 1)) << size);
		size += count;
	}

	public void writeNullableBit(Boolean value) {
		writeBit(value != null && value.booleanValue());
	}

	public void writeNullableBits(Integer value, int count) {
		writeBits(value != null ? value.intValue() : 0, count);
	}

	public void writeShortBits(Short value, int count) {
		writeBits(value != null ? value.shortValue() : 0, count);
	}

	public void writePadding(int count) {
		writeBits(0, count);
	}

	public int getBits() {
		return bits;
	}

	public int getSize() {
		return size;
	}

	public void clear() {
		bits = 0;
		size = 0;
	}
}

package com.selnotia.util;

import java.util.Arrays;

/**
 * A growing list of double values, copied as a Const value.
 */
public class DoubleArrayList extends SortableBase {
	private double[] values = new double[0];
	private int size;

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new DoubleArrayList();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		DoubleArrayList from = (DoubleArrayList) source;
		values = from.values.clone();
		size = from.size;
	}

	public int size() {
		return size;
	}

	/**
	 * Sets the size; new values are 0, and where clear is set every value becomes 0.
	 */
	public void resize(int newSize, boolean clear) {
		if (newSize > values.length)
			values = Arrays.copyOf(values, newSize);
		if (clear)
			Arrays.fill(values, 0, newSize, 0);
		else if (newSize > size)
			Arrays.fill(values, size, newSize, 0);
		size = newSize;
	}

	public double get(int index) {
		if (index >= size)
			throw new IndexOutOfBoundsException(String.valueOf(index));
		return values[index];
	}

	public void set(int index, double value) {
		if (index >= size)
			throw new IndexOutOfBoundsException(String.valueOf(index));
		values[index] = value;
	}
}

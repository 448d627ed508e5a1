package com.selnotia.util.collection;

import java.util.Arrays;

/**
 * A growing list of int counts, such as the lengths of runs of equal elements.
 */
public class RunCounter {
	private int[] counts = new int[8];
	private int size;

	public void ensureCapacity(int capacity) {
		if (counts.length < capacity)
			counts = Arrays.copyOf(counts, capacity);
	}

	public void add(int count) {
		ensureCapacity(size == counts.length ? size * 2 + 1 : size + 1);
		counts[size++] = count;
	}

	public int size() {
		return size;
	}

	/**
	 * Drops the room beyond the counts added.
	 */
	public void shrink() {
		if (counts.length != size)
			counts = Arrays.copyOf(counts, size);
	}

	/**
	 * The counts added, in order.
	 */
	public int[] toArray() {
		return Arrays.copyOf(counts, size);
	}
}

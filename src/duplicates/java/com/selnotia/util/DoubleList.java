/*
 * Keeps a growable list of doubles whose size is tracked apart from the array's length. append and
 * truncate both go through ensureCapacity, which grows the array in growthStep chunks and then
 * sets size; copy and equals work against another DoubleList.
 */
package com.selnotia.util;

public class DoubleList extends AbstractValue {
	private int size;
	private double[] items;

	public DoubleList() {
	}

	public int append(double value) {
		int index = this.size;
		// Size becomes index + 1 here, before the slot is written.
		ensureCapacity(index + 1, false);
		this.items[index] = value;
		return index;
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new DoubleList();
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		DoubleList other = (DoubleList) source;
		truncate(other.size);
		// truncate leaves size 0 with room for other.size values; arraycopy runs only for a
		// nonempty source, since items may still be null.
		if ((this.size = other.size) > 0)
			System.arraycopy(other.items, 0, this.items, 0, this.size);
	}

	@Override
	public boolean equals(Const source) {
		DoubleList other = (DoubleList) source;
		if (this.size == other.size) {
			int i;
			i = this.size;
			// NaN entries compare equal to each other
			while (i-- > 0)
				if ((this.items[i] != other.items[i])
						&& ((!Double.isNaN(this.items[i])) || (!Double
								.isNaN(other.items[i]))))
					return false;
		} else {
			return false;
		}
		return true;
	}

	public final int count() {
		return this.size;
	}

	public double get(int index) {
		return this.items[index];
	}

	// reserves room for the given number of values and leaves the list empty
	public void truncate(int capacity) {
		ensureCapacity(capacity, false);
		ensureCapacity(0, false);	
	}

	public int growthStep() {
		// A size of 60 grows by 10, and a size of 12 by the minimum of 4.
		return Math.min(1024, Math.max(4, this.size / 6));
	}

	public void ensureCapacity(int newSize, boolean exact) {
		int i = this.items != null ? this.items.length : 0;
		if ((i < newSize) || (exact && (i != newSize))) {
			int j = newSize;
			if (!exact) {
				if (j > i) {
					// With length 10 and newSize 11, j becomes 10 + 4 = 14.
					j = i + growthStep();
					if (j < newSize) {
						j = newSize;
					}
				}
				else {
					j = i;
				}
			}
			if (j != i) {
				if (j > i) {
					double[] newItems = new double[j];
					if (i > 0)
						System.arraycopy(this.items, 0, newItems, 0, i);
					this.items = newItems;
				}
				else if (j > 0) {
					// Only exact shrinking reaches here; if the smaller array cannot be allocated,
					// the longer array stays in place.
					try {
						double[] newItems = new double[j];
						System.arraycopy(this.items, 0, newItems, 0, j);
						this.items = newItems;
					} catch (OutOfMemoryError e) {
					}
				} else {
					this.items = null;
				}
			}
		}
		this.size = newSize;
	}

	public void set(int index, double value) {
		this.items[index] = value;
	}



}

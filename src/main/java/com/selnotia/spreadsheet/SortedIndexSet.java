package com.selnotia.spreadsheet;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * Sorted set of int index numbers.  
 */
public class SortedIndexSet extends AbstractValue
{
	int count;
	int[] values;
	IndexOwner owner;

	SortedIndexSet(IndexOwner owner)
	{
		this.owner = owner;
	}

	/**
	 * Set values.
	 * @param values int numbers
	 */
	public void setValues(int[] values)
	{
		// Stores a copy of the array. It is not sorted or deduplicated here, so callers must pass
		// ascending unique values.
		this.values = new int[values.length];
		System.arraycopy(values, 0, this.values, 0, values.length);
		this.count = this.values.length;
		owner.setModified(true);
	}

	/**
	 * Return values.
	 * @return int array
	 */
	public int[] getValues()
	{
		// Returns the internal array, which may be null. After remove, only the first getCount()
		// entries are valid.
		return values;
	}

	/**
	 * Add an index number.
	 */
	public void add(int index)
	{
		// Duplicates are ignored. Insertion keeps ascending order; for example, adding 5 to [2,7]
		// gives [2,5,7].
		if (!contains(index))
		{
			int i = 0;
			while (i < count && values[i] < index)
				i++;
			int[] tmp = new int[count + 1];
			tmp[i] = index;
			if (i > 0)
				System.arraycopy(values, 0, tmp, 0, i);
			if (count > i)
				System.arraycopy(values, i, tmp, i + 1, count - i);

			values = tmp;

			count++;
			owner.setModified(true);
		}
	}

	/**
	 * Returns true if this set contains a index.
	 */
	public boolean contains(int index)
	{
		return indexOf(index) >= 0;
	}

	private int indexOf(int index)
	{
		for (int i = 0; i < count; i++)
		{
			if (values[i] == index)
				return i;
		}
		return -1;
	}

	/**
	 * Remove a index number.
	 */
	public void remove(int index)
	{
		int idx = indexOf(index);
		if (idx >= 0)
		{
			if (count == 1)
				clear();
			else
			{
				// Shifts the tail left without shrinking the array, so slots at count and beyond
				// hold stale values.
				System.arraycopy(values, idx + 1, values, idx, count
						- (idx + 1));
				count--;
			}
			owner.setModified(true);
		}
	}

	/**
	 * Return the number of index numbers.
	 */
	public int getCount()
	{
		return count;
	}

	/**
	 * Return the first index number which is equal to or follows the given index number.
	 */
	public int findFirstAtLeast(int index)
	{
		// Depends on ascending order. Returns -1 when no value is at least index.
		for (int i = 0; i < count; i++)
		{
			if (values[i] >= index)
				return values[i];
		}
		return -1;
	}

	@Override
	public void copy(Const source, CopyInfo cTable)
	{
		copyFrom((SortedIndexSet) source);
	}

	/**
	 * Keeps this set's owner and does not mark it modified.
	 */
	public void copyFrom(SortedIndexSet facet)
	{
		this.values = (facet.values == null) ? null : facet.values
				.clone();

		this.count = facet.count;
	}

	@Override
	public void clear()
	{
		this.values = null;
		this.count = 0;
		owner.setModified(true);
	}

	@Override
	public Mutable newInstance(CopyInfo cTable)
	{
		// The new set shares the owner but starts empty.
		SortedIndexSet result = new SortedIndexSet(this.owner);
		return result;
	}

}

package com.selnotia.util;

public class ConstList extends ObjectArrayList
{
	public static interface Ordering extends Strategy
	{
	}

	public static abstract class AbstractOrdering extends ObjectArrayList.DefaultStrategy implements Ordering
	{
	}

	public ConstList(Class componentType)
	{
		super(componentType);
	}

	protected ConstList(ConstList from, CopyInfo copyinfo)
	{
		super(from, copyinfo);
	}

	public ConstList(Class componentType, Ordering strategy)
	{
		super(componentType, strategy);
	}

	public ConstList(Class componentType, int initialCapacity)
	{
		super(componentType, initialCapacity);
	}

	public ConstList(Class componentType, int initialCapacity, boolean readOnly)
	{
		super(componentType, initialCapacity, readOnly);
	}

	public ConstList(Class componentType, int initialCapacity, Ordering strategy)
	{
		super(componentType, initialCapacity, strategy);
	}

	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		return this.createEmpty(copyinfo);
	}

	/**
	 * An empty list of this list's class, which a copy then fills.
	 */
	protected Mutable createEmpty(CopyInfo copyinfo)
	{
		return new ConstList(this.getComponentType2());
	}

	@Override
	protected void setElements(Object[] elements)
	{
		super.setElements(elements);
		this.setArray(elements);
	}

	/**
	 * Called with every new backing array, so that a subclass can keep a typed view of it.
	 */
	protected void setArray(Object[] array)
	{
	}

	/**
	 * The order of two elements of the list.
	 */
	protected int compareItems(Const lhs, Const rhs, CollateInfo collateInfo)
	{
		return lhs.compare(rhs, collateInfo);
	}

	public int count()
	{
		return this.size();
	}

	public Object get(int index)
	{
		return this.getAt(index);
	}

	/**
	 * Sets the number of elements; exact sets the capacity to that number too.
	 */
	public void setSize(int size, boolean exact)
	{
		this.resize(size, exact);
	}

	/**
	 * Empties the list.
	 */
	public void reset()
	{
		this.clear();
	}

	// disposes every old element that is no longer held in any slot
	protected void disposeRemoved(Const[] oldElements)
	{
		for (int i = 0; i < oldElements.length; i++)
		{
			Const c = oldElements[i];
			// Compared by identity against every slot, so an element that merely moved to
			// another slot is kept.
			boolean kept = false;
			for (int j = 0; j < this.elements.length && !kept; j++)
				kept = c == this.elements[j];
			if (!kept)
				if (c != null)
					c.dispose();
		}
	}

	@Override
	public void dispose()
	{
		ConstList.Ordering order = (ConstList.Ordering)this.getStrategy();
		for (int i = 0; i < this.size(); i++)
		{
			Const removed = (Const)this.elements[i];
			// The slot is empty while onRemove and dispose run, then the reference is put back, so
			// size and contents are unchanged afterwards.
			this.elements[i] = null;
			this.onRemove(removed);
			if (removed != null)
				removed.dispose();
			this.elements[i] = removed;
		}
	}

	protected void onRemove(Const removed)
	{
	}

	@Override
	protected void copyWith(Const dstStrategy, CopyInfo copyinfo, boolean replace)
	{
		// The snapshot is taken before the super call overwrites elements. Without replace, the
		// empty array means nothing is disposed.
		Const[] old = replace ? ((Const[])this.elements.clone()) : new Const[0];
		super.copyWith(dstStrategy, copyinfo, replace);
		this.disposeRemoved(old);
	}

	public void sortDefault()
	{
		this.sortBy(false, null);
	}

	public void sortAscending(boolean ascend)
	{
		this.sortBy(ascend, null);
	}

	public void sortWith(Token token)
	{
		this.sortBy(false, token);
	}

	protected int compareClamped(Const lhs, Const rhs, Token token)
	{
		// Identical references give 0 without calling compare. Larger magnitudes clamp to -1 or 1
		// so the result can match comp.
		int result = lhs != rhs ? compareItems(lhs, rhs, token) : 0;
		if (result < -1)
			result = -1;
		else if (result > 1)
			result = 1;
		return result;
	}

	protected void sortBy(boolean ascend, Token token)
	{
		this.shellSort(ascend, token, 0, this.size());
	}

	private int sign(int v)
	{
		return v >= 0 ? v != 0 ? 1 : 0 : -1;
	}

	// Shell sort over [start, finish) using the 3h+1 gap sequence
	protected void shellSort(boolean ascend, Token token, int start, int finish)
	{
		Const[] rgelt = (Const[])this.elements;
		if (finish - start > 1)
		{
			// comp is the sign that moves an element ahead of its predecessor. With ascend false
			// (-1), smaller elements move toward start.
			byte comp = (byte)(ascend ? 1 : -1);
			// Gaps grow as 1, 4, 13, 40... until one passes the range end. For 10 elements from 0
			// the growth stops at 13, and the passes then run with gaps 4 and 1.
			int step = 1;
			do
			{
				step = 3 * step + 1;
			}
			while (start + step <= finish);
			do
			{
				step /= 3;
				int beg = start + step;
				for (int i = beg; i < finish; i++)
				{
					Const value = rgelt[i];
					Const prev = rgelt[i - step];
					int j = i;
					for (; this.sign(this.compareClamped(value, prev, token)) == comp; prev = rgelt[j - step])
					{
						rgelt[j] = prev;
						j -= step;
						// Stops once the slot below j would fall before start. Elements that
						// compare 0 never shift past each other.
						if (j < beg)
							break;
					}
					rgelt[j] = value;
				}
			}
			while (step > 1);
		}
	}

	@Override
	public int compare(Const dstStrategy, CopyInfo copyinfo)
	{
		ConstList other = (ConstList)dstStrategy;
		// Any size difference gives 1, whichever list is longer. Elements are then compared from
		// the last index down and must be non-null.
		if (this.size() != other.size())
			return 1;
		Const[] rgelt = (Const[])this.elements;
		Const[] rgeltOther = (Const[])other.elements;
		for (int i = this.size(); --i >= 0;)
		{
			int n = rgelt[i].compare(rgeltOther[i]);
			if (n != 0)
				return n;
		}
		return 0;
	}

	public int indexOf(Const obj)
	{
		// A null argument gives -1; otherwise the result is the first index whose element equals
		// obj.
		if (obj != null)
			for (int i = 0; i < this.size(); i++)
			{
				Const other = (Const)this.elements[i];
				if (obj.equals(other))
					return i;
			}
		return -1;
	}
}

package com.selnotia.util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values of one class that tells whether an equal value is already in it, comparing
 * with the collation given to init.
 */
public class UniqueRows
{
	private final Class elementClass;
	private final List<Const> elements = new ArrayList<Const>();
	private boolean sorted;
	private boolean descending;
	private CollateInfo collateInfo;

	public UniqueRows(Class elementClass)
	{
		this.elementClass = elementClass;
	}

	public void init(boolean sorted, boolean descending, CollateInfo collateInfo)
	{
		this.sorted = sorted;
		this.descending = descending;
		this.collateInfo = collateInfo;
	}

	/**
	 * The index of a value that compares equal to value, or -1.
	 */
	public int indexOf(Const value)
	{
		for (int i = 0; i < this.elements.size(); i++)
			if (value.compare(this.elements.get(i), this.collateInfo) == 0)
				return i;
		return -1;
	}

	/**
	 * Adds value; in a sorted list it goes before the first value that orders after it.
	 */
	public void add(Const value)
	{
		if (!this.elementClass.isInstance(value))
			throw new ClassCastException(value.getClass().getName());
		int index = this.elements.size();
		if (this.sorted)
			for (int i = 0; i < this.elements.size(); i++)
			{
				int c = value.compare(this.elements.get(i), this.collateInfo);
				if (this.descending ? c > 0 : c < 0)
				{
					index = i;
					break;
				}
			}
		this.elements.add(index, value);
	}

	public int size()
	{
		return this.elements.size();
	}

	public Const get(int index)
	{
		return this.elements.get(index);
	}
}

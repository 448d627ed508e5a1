package com.selnotia.style;

import java.util.Iterator;
import java.util.List;

/**
 * Walks the elements of a list in order.
 */
public class ElementIterator
{
	/**
	 * A position in a sequence of elements.
	 */
	public interface Cursor extends Iterator
	{
	}

	/**
	 * A cursor over the elements of the list, as they stand when it is made.
	 */
	public static Cursor over(List elements)
	{
		final Object[] items = elements.toArray();
		return new Cursor()
		{
			private int next;

			public boolean hasNext()
			{
				return next < items.length;
			}

			public Object next()
			{
				if (next >= items.length)
					throw new java.util.NoSuchElementException();
				return items[next++];
			}
		};
	}
}

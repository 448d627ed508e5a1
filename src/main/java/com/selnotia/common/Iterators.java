package com.selnotia.common;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Iterators over the elements of another iterator that a predicate accepts.
 */
public final class Iterators
{
	/**
	 * Tells whether an element is wanted.
	 */
	public interface Predicate
	{
		boolean accept(Object o);
	}

	private Iterators()
	{
	}

	/**
	 * The elements of source that predicate accepts, in their order. They are chosen before the
	 * first is returned, so the collection behind source may be changed while they are visited.
	 */
	public static Iterator filter(Iterator source, Predicate predicate)
	{
		ArrayList<Object> accepted = new ArrayList<Object>();
		while (source.hasNext()) {
			Object o = source.next();
			if (predicate.accept(o))
				accepted.add(o);
		}
		return accepted.iterator();
	}
}

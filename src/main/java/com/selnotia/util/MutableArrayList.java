package com.selnotia.util;

/**
 * A typed list of mutable elements; a subclass returns an empty list of its own class from
 * newInstance, which the copy then fills.
 */
public class MutableArrayList extends TypedList {

	public MutableArrayList(Class elementClass) {
		super(elementClass);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new MutableArrayList(getElementClass());
	}
}

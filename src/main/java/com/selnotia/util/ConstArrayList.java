package com.selnotia.util;

/**
 * A typed list whose copies are made by newList, so that a subclass copies as its own class.
 */
public class ConstArrayList extends TypedList {

	public ConstArrayList(Class elementClass) {
		super(elementClass);
	}

	@Override
	protected final Mutable createCopy(CopyInfo copyInfo) {
		return newList(copyInfo);
	}

	/**
	 * An empty list of this list's class; the copy fills it.
	 */
	protected Mutable newList(CopyInfo copyInfo) {
		return new ConstArrayList(getElementClass());
	}
}

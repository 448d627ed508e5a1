package com.selnotia.util;

/**
 * A list of mutable elements of one class; a subclass returns an empty list of its own class
 * from newInstance, which the copy then fills, and may narrow get to its element class.
 */
public class MutableArrayList extends ObjectArrayList {

	public MutableArrayList(Class elementClass) {
		super(elementClass);
	}

	public Object get(int index) {
		return getAt(index);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new MutableArrayList(getComponentType2());
	}

	/**
	 * Sets the number of elements; exact sets the capacity to that number too.
	 */
	public void setSize(int size, boolean exact) {
		resize(size, exact);
	}

	/**
	 * Empties the list.
	 */
	public void reset() {
		clear();
	}

	/**
	 * Makes this list hold the elements of the other one; the elements are shared.
	 */
	public void copyFrom(MutableArrayList other) {
		int size = other.size();
		resize(size, false);
		for (int i = 0; i < size; i++)
			set(i, other.getAt(i));
	}
}

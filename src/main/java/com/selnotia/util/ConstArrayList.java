package com.selnotia.util;

/**
 * A list of elements of one class, whose copies are made by newList so that a subclass copies as
 * its own class. A subclass may narrow get to its element class.
 */
public class ConstArrayList extends ObjectArrayList {

	public ConstArrayList(Class elementClass) {
		super(elementClass);
	}

	public Object get(int index) {
		return getAt(index);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return newList(copyInfo);
	}

	/**
	 * An empty list of this list's class; the copy fills it.
	 */
	protected Mutable newList(CopyInfo copyInfo) {
		return new ConstArrayList(getComponentType2());
	}

	/**
	 * Removes the null elements from newsize on, keeping the order of the others.
	 */
	public void compact(int newsize) {
		Object[] elements = getElements();
		int index = newsize;
		int size = size();
		for (int i = newsize; i < size; i++) {
			Object element = elements[i];
			elements[i] = null;
			if (element != null)
				elements[index++] = element;
		}
		resize(index, false);
	}

	/**
	 * Drops the elements from the size on.
	 */
	public void truncate(int size) {
		if (size < size())
			resize(size, false);
	}

	/**
	 * Closes the gaps left by removed elements.
	 */
	public void flush() {
		compact(0);
	}
}

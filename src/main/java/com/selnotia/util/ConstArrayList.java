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

	public void setSize(int size, boolean exact) {
		resize(size, exact);
	}

	/**
	 * Sorts the elements, which must be Const, with a stable insertion sort on Const.compare;
	 * null elements go last.
	 */
	public void sort() {
		Object[] elements = getElements();
		int count = size();
		for (int i = 1; i < count; i++) {
			Object value = elements[i];
			int j = i;
			while (j > 0 && order(elements[j - 1], value) > 0) {
				elements[j] = elements[j - 1];
				j--;
			}
			elements[j] = value;
		}
	}

	private static int order(Object first, Object second) {
		if (first == null || second == null)
			return first == null ? (second == null ? 0 : 1) : -1;
		return ((Const) first).compare((Const) second);
	}

	/**
	 * Closes the gaps left by removed elements.
	 */
	public void flush() {
		compact(0);
	}
}

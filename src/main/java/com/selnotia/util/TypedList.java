package com.selnotia.util;

/**
 * Growable list whose elements are all of one class. A subclass can keep a typed view of the
 * backing array by overriding setArray, which is called with every new backing array; items is
 * the same array.
 */
public class TypedList extends ObjectArrayList {
	protected Object[] items;

	public TypedList(Class elementClass) {
		super(elementClass);
	}

	protected TypedList(TypedList source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	public final Class getElementClass() {
		return getComponentType2();
	}

	public final Object get(int index) {
		return getAt(index);
	}

	public final Object elementAt(int index) {
		return getAt(index);
	}

	/**
	 * Removes count elements from index on.
	 */
	public void remove(int index, int count) {
		removeRange(index, count);
	}

	public void insertAt(Object element, int index) {
		insert(element, index);
	}

	/**
	 * Sets the number of elements, keeping the capacity if it is larger.
	 */
	public void resize(int size) {
		resize(size, false);
	}

	/**
	 * Sets the number of elements; exact sets the capacity to that number too.
	 */
	public void setSize(int size, boolean exact) {
		resize(size, exact);
	}

	@Override
	protected void setElements(Object[] elements) {
		super.setElements(elements);
		items = elements;
		setArray(elements);
	}

	protected void setArray(Object[] array) {
	}

	/**
	 * Makes the elements of this list copies of the elements of source.
	 */
	public void copyElements(TypedList source, CopyInfo copyInfo) {
		copy(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return createCopy(copyInfo);
	}

	/**
	 * An empty list of the same element class; copy fills it.
	 */
	protected Mutable createCopy(CopyInfo copyInfo) {
		return new TypedList(getElementClass());
	}

	@Override
	protected void copyWith(Const source, CopyInfo copyInfo, boolean noOverwrite) {
		copyFrom(source, copyInfo, noOverwrite);
	}

	/**
	 * Copies the elements of source through the element strategy, as copy and mergeFrom do.
	 */
	protected void copyFrom(Const source, CopyInfo copyInfo, boolean noOverwrite) {
		super.copyWith(source, copyInfo, noOverwrite);
	}

	public void sort() {
		sort(false);
	}

	public void sort(boolean descending) {
		sort(descending, null);
	}

	public void sort(Token token) {
		sort(false, token);
	}

	/**
	 * Sorts the elements, which must be Const, with a stable insertion sort on Const.compare.
	 * Null elements go last. The token only identifies the sort to subclasses that override it.
	 */
	protected void sort(boolean descending, Token token) {
		Object[] elements = getElements();
		int count = size();
		for (int i = 1; i < count; i++) {
			Object value = elements[i];
			int j = i;
			while (j > 0 && compareElements(elements[j - 1], value, descending) > 0) {
				elements[j] = elements[j - 1];
				j--;
			}
			elements[j] = value;
		}
	}

	private static int compareElements(Object first, Object second, boolean descending) {
		if (first == null || second == null)
			return first == null ? (second == null ? 0 : 1) : -1;
		int result = ((Const) first).compare((Const) second);
		return descending ? -result : result;
	}
}

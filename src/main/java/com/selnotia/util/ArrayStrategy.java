package com.selnotia.util;

/**
 * Growable array whose elements are all of one class, as the sheet items keep their cells, rows
 * and drawings in.
 */
public class ArrayStrategy extends MutableArray {

	public ArrayStrategy(Class elementClass) {
		super(elementClass);
	}

	protected ArrayStrategy(com.selnotia.util.ArrayStrategy source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new com.selnotia.util.ArrayStrategy(getComponentType());
	}

	public Object elementAt(int index) {
		return get(index);
	}

	/**
	 * Puts the element at index, growing the array to index + 1 when needed.
	 */
	public void set(int index, Object element) {
		setElement(index, element);
	}

	/**
	 * Sets the number of elements; exact sets the capacity to that number too.
	 */
	public void setSize(int size, boolean exact) {
		reallocate(size, exact);
	}

	/**
	 * Makes the array hold at least size elements; exact sets the capacity to that number too. A
	 * longer array keeps its size.
	 */
	public void ensureSize(int size, boolean exact) {
		if (size > size())
			reallocate(size, exact);
	}
}

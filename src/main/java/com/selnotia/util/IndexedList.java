package com.selnotia.util;

import com.selnotia.spreadsheet.CopyContext;

/**
 * A typed list of distinct entries that callers refer to by index: intern adds an entry only
 * when no equal one is listed yet. Copies go through a spreadsheet CopyContext, which tells a
 * subclass the books involved.
 */
public class IndexedList extends TypedList {

	public IndexedList(Class elementClass) {
		super(elementClass);
	}

	protected IndexedList(IndexedList source, CopyInfo copyInfo) {
		super(source, copyInfo);
	}

	/**
	 * The index of the first entry equal to element, or -1.
	 */
	public int indexOfEqual(Object element) {
		int count = size();
		for (int i = 0; i < count; i++) {
			Object entry = get(i);
			if (entry == element || (entry != null && entry.equals(element)))
				return i;
		}
		return -1;
	}

	/**
	 * The listed entry equal to element; element itself, added at the end, when there is none.
	 */
	public Object intern(Object element) {
		int index = indexOfEqual(element);
		if (index >= 0)
			return get(index);
		add(element);
		return element;
	}

	/**
	 * Removes the entries from the given index to the end.
	 */
	public void removeFrom(int from) {
		if (from < size())
			remove(from, size() - from);
	}

	@Override
	protected final Mutable createCopy(CopyInfo copyInfo) {
		return createCopy(CopyContext.of(copyInfo, null));
	}

	/**
	 * An empty list for a copy made through the context; copyFrom fills it.
	 */
	protected Mutable createCopy(CopyContext context) {
		return new IndexedList(getElementClass());
	}

	@Override
	protected final void copyFrom(Const source, CopyInfo copyInfo, boolean lazy) {
		copyFrom(source, CopyContext.of(copyInfo, null), lazy);
	}

	protected void copyFrom(Const source, CopyContext context, boolean lazy) {
		super.copyFrom(source, (CopyInfo) context, lazy);
	}
}

package com.selnotia.util;

/**
 * A typed list whose sort order a subclass defines in compare. compact drops the null elements.
 */
public class SortableList extends TypedList {

	public SortableList(Class elementClass) {
		super(elementClass);
	}

	/**
	 * Empties the list.
	 */
	public void reset() {
		clear();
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
		setSize(index, false);
	}

	/**
	 * The order of two elements; by default their own order.
	 */
	protected int compare(Const first, Const second, CompareContext context) {
		return first.compare(second);
	}

	/**
	 * Sorts with a stable insertion sort on compare; null elements go last.
	 */
	@Override
	protected void sort(boolean descending, Token token) {
		CompareContext context = new CompareContext(descending, token);
		Object[] elements = getElements();
		int count = size();
		for (int i = 1; i < count; i++) {
			Object value = elements[i];
			int j = i;
			while (j > 0 && order(elements[j - 1], value, context) > 0) {
				elements[j] = elements[j - 1];
				j--;
			}
			elements[j] = value;
		}
	}

	private int order(Object first, Object second, CompareContext context) {
		if (first == null || second == null)
			return first == null ? (second == null ? 0 : 1) : -1;
		int result = compare((Const) first, (Const) second, context);
		return context.descending ? -result : result;
	}
}

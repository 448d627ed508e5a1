package com.selnotia.pool;

import java.util.ArrayList;

/**
 * The objects selected in a window, in selection order.
 */
public class SelectionList {

	private final ArrayList<Object> items = new ArrayList<Object>();

	public void add(Object item) {
		items.add(item);
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}

	public Object get(int index) {
		return items.get(index);
	}
}

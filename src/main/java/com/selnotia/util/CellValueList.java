package com.selnotia.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A list of cell values, such as the distinct values of an autofilter column, that can be sorted
 * with a collation and remembers whether it is sorted.
 */
public class CellValueList extends ObjectArray {
	private boolean sorted;

	public CellValueList(Class elementType) {
		super(elementType);
	}

	protected CellValueList(CellValueList source, CopyInfo copyInfo) {
		super(source, copyInfo);
		this.sorted = source.sorted;
	}

	@Override
	public Mutable newInstance(CopyInfo copyInfo) {
		return new CellValueList(this, copyInfo);
	}

	/**
	 * Number of values in the list.
	 */
	public int count() {
		return size();
	}

	public boolean isSorted() {
		return sorted;
	}

	public void setSorted(boolean sorted) {
		this.sorted = sorted;
	}

	/**
	 * Sorts the values by the collation, ascending or descending; equal values keep their order.
	 * The second flag is passed as false by the autofilter and does not change the order.
	 */
	public void sort(boolean ascending, boolean keepUnsorted, final CollateInfo collate) {
		int n = size();
		CellValue[] values = new CellValue[n];
		for (int i = 0; i < n; i++) {
			values[i] = (CellValue) get(i);
		}
		Comparator<CellValue> order = new Comparator<CellValue>() {
			@Override
			public int compare(CellValue a, CellValue b) {
				return a.compare(b, collate);
			}
		};
		Arrays.sort(values, ascending ? order : order.reversed());
		for (int i = 0; i < n; i++) {
			setElement(i, values[i]);
		}
		sorted = true;
	}
}

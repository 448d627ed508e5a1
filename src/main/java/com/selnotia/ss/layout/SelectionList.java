package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.CellNode;
import com.selnotia.ss.pivot.PivotFieldAxis;
import com.selnotia.ss.pivot.PivotTable2;
import com.selnotia.ss.pivot.Selection;
import com.selnotia.util.ArrayException;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * List of the selected ranges.
 */
public class SelectionList extends com.selnotia.util.AbstractMutable {

	public final class ArgCache extends com.selnotia.util.BaseObject {

		private PivotTable2 sheet;

		public ArgCache(PivotTable2 sheet) {
			this.sheet = sheet;
		}

		// last selection containing the given cell, or null
		public Selection createForCell(int row, int column) {
			// Searches newest first, so the latest added selection wins where selections overlap.
			int i = SelectionList.this.size();
			Selection selectedItem;
			while (i-- > 0) {
				selectedItem = SelectionList.this.rangeAt(i);
				if (selectedItem.contains(sheet, row, column)) {
					return selectedItem;
				}
			}
			return null;
		}

		// last selection matching the given one, or r itself
		public Selection resolve(Selection r) {
			Selection selectedItem;
			int i = SelectionList.this.size();
			while (i-- > 0) {
				selectedItem = SelectionList.this.rangeAt(i);
				if (selectedItem.isSameAs(r)) {
					return selectedItem;
				}
			}
			return r;
		}

		public boolean accepts(PivotFieldAxis field, CellNode.CellList runs, int index) {
			int i;
			for (i = 0; i < SelectionList.this.size(); i++) {
				// The loop breaks at the first hit, so i stays below size only when a selection
				// intersects.
				if (SelectionList.this.rangeAt(i).intersects(field, runs, index)) {
					break;
				}
			}
			return i != SelectionList.this.size();
		}

	}

	private final Selection.SelectionArray ranges;

	public SelectionList() {
		ranges = new Selection.SelectionArray();
	}

	// add new selected range
	public void add(Selection r) {
		int i = ranges.size();
		// Walks backwards so removals don't shift entries not yet visited.
		while (i-- > 0) {
			// remove ranges covered by the new one
			if (r.covers(ranges.get(i))) {
				ranges.remove(i, 1);
			}
		}
		// The new range always goes last, so newest-first searches find it first.
		ranges.add(r);
	}

	// remove all selected ranges
	@Override
	public void clear() {
		super.clear();
		// Clears the inherited state and the ranges together.
		ranges.clear();
	}

	/**
	 * Clears the state flag of every selection, the mark of a calculation in progress.
	 */
	public void clearMarks() {
		for (int i = 0; i < size(); i++) {
			rangeAt(i).setStateFlag(false);
		}
	}

	void removeEmptyRanges() {
		int i = size();
		Selection r;
		// Walks backwards so removals don't shift entries not yet visited.
		while (i-- > 0) {
			if ((r = rangeAt(i)).matches()) {
				// remove empty range
				ranges.remove(i, 1);
			}
		}
	}

	public int size() {
		return ranges.size();
	}

	public Selection rangeAt(int i) {
		return ranges.get(i);
	}

	@Override
	public Mutable newInstance(CopyInfo ctx) {
		return new SelectionList();
	}

	@Override
	protected void copyFrom(Const o, CopyInfo ctx) {
		SelectionList other = (SelectionList) o;
		// Empty instances from newInstance are filled here, with the ranges copied through ctx.
		this.ranges.copy(other.ranges, ctx);
	}

	/**
	 * Replaces existing match range with new range.
	 */
	protected void replaceRange(Selection r) throws ArrayException {
		// Replaces only the newest match; without a match the list is unchanged and r is not
		// added.
		for (int i = size() - 1; i >= 0; --i) {
			if (rangeAt(i).isSameAs(r)) {
				ranges.set(i, r);
				break;
			}
		}
	}

	// refresh status of every selection
	public void refresh() {
		int i = size();
		while (i-- > 0) {
			ranges.get(i).refresh();
		}
	}
}

package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;

import java.util.ArrayList;

/**
 * Calculation chains of a pivot sheet, each marked while it takes part in a calculation.
 */
public class SelectionList {

	private final ArrayList<Selection> chains = new ArrayList<Selection>();

	public void add(Selection chain) {
		chains.add(chain);
	}

	public int count() {
		return chains.size();
	}

	public Selection get(int index) {
		return chains.get(index);
	}

	public void clear() {
		chains.clear();
	}

	/**
	 * Makes this list hold the copies, in the copy operation of copyInfo, of the chains of source.
	 */
	public void copy(SelectionList source, CopyInfo copyInfo) {
		chains.clear();
		for (Selection chain : source.chains)
			chains.add((Selection) chain.copyShared(copyInfo));
	}

	/**
	 * Clears the calculation mark of every chain.
	 */
	public void clearMarks() {
		for (Selection chain : chains)
			chain.setStateFlag(false);
	}

	/**
	 * Refreshes the target of every chain.
	 */
	public void refresh() {
		for (Selection chain : chains)
			chain.refreshTarget();
	}

	/**
	 * Argument cache of a calculation over these chains, relative to an offset base.
	 */
	public class ArgCache {

		private final PivotTable2 offsetBase;

		public ArgCache(PivotTable2 offsetBase) {
			this.offsetBase = offsetBase;
		}

		public PivotTable2 getOffsetBase() {
			return offsetBase;
		}

		public SelectionList getChains() {
			return SelectionList.this;
		}

		/**
		 * True when the items of the axis, up to index, pass the rules of every chain.
		 */
		public boolean accepts(PivotFieldAxis axis, CellNode.CellList items, int index) {
			for (Selection chain : chains) {
				if (!chain.matchesCell(axis, items, index))
					return false;
			}
			return true;
		}

		/**
		 * The first chain whose rules take the cell of the row and column runs of the offset base;
		 * -1 for a row or column leaves that side out. Null when no chain does.
		 */
		public Selection createForCell(int row, int col) {
			for (Selection chain : chains) {
				if (chain.matchesRange(offsetBase, row, col))
					return chain;
			}
			return null;
		}

		/**
		 * The chain that matches selection in all its settings and rules, or selection itself when
		 * none does.
		 */
		public Selection resolve(Selection selection) {
			for (Selection chain : chains) {
				if (chain.matchesAll(selection))
					return chain;
			}
			return selection;
		}
	}
}

package com.selnotia.ss.pivot;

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
	}
}

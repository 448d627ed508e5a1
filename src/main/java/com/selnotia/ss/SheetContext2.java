package com.selnotia.ss;

/**
 * The context a sheet of the view layer works in: the engine of its workbook, the book its sheets
 * belong to, and the context of the sheets it was made under.
 */
public class SheetContext2 {

	/** The engine of the workbook the sheet belongs to. */
	public SheetEngine engine;

	/** The book the sheets of the context belong to. */
	public SheetBook book;

	private final SheetContext2 parent;
	private boolean chartSheet;

	public SheetContext2(SheetEngine engine) {
		this.engine = engine;
		this.parent = null;
	}

	/**
	 * A context made under parent: it shares the engine and the book of parent.
	 */
	public SheetContext2(SheetContext2 parent) {
		this.engine = parent.engine;
		this.book = parent.book;
		this.parent = parent;
	}

	/**
	 * The context this one was made under; a context made under none is its own parent.
	 */
	public SheetContext2 getParent() {
		return parent != null ? parent : this;
	}

	public boolean isChartSheet() {
		return chartSheet;
	}

	public void setChartSheet(boolean chartSheet) {
		this.chartSheet = chartSheet;
	}
}

package com.selnotia.spreadsheet;

/**
 * The protection of a cell style: whether its cells are locked and whether their formulas are
 * hidden, kept in the style. Property 33 of the style is the lock and 32 the hiding.
 */
public class ExtFormat {

	private final CellStyle style;

	ExtFormat(CellStyle style) {
		this.style = style;
	}

	public boolean isLocked() {
		return style.isLocked();
	}

	public void setLocked(boolean locked) {
		style.setLocked(locked);
	}

	public boolean isFormulaHidden() {
		return style.isHidden();
	}

	public void setFormulaHidden(boolean hidden) {
		style.setHidden(hidden);
	}

	/**
	 * Whether the lock or the hiding was set.
	 */
	public boolean hasChanges() {
		return style.isDefined((short) 32) || style.isDefined((short) 33);
	}
}

package com.selnotia.spreadsheet;

/**
 * The edges of an anchor in cell coordinates: the column or row with the offset into it as a
 * fraction, 1024ths of a column and 256ths of a row. Example: column 2 with offset 512 gives 2.5.
 */
public class AnchorBounds {

	private final ControlAnchor anchor;

	public AnchorBounds(ControlAnchor anchor) {
		this.anchor = anchor;
	}

	public double getLeft() {
		return anchor.getFirstColumn() + anchor.firstColumnOffset / 1024.0;
	}

	public double getTop() {
		return anchor.getFirstRow() + anchor.firstRowOffset / 256.0;
	}

	public double getRight() {
		return anchor.getLastColumn() + anchor.lastColumnOffset / 1024.0;
	}

	public double getBottom() {
		return anchor.getLastRow() + anchor.lastRowOffset / 256.0;
	}
}

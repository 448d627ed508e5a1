package com.selnotia.ss;

import com.selnotia.spreadsheet.CellPosition;
import com.selnotia.spreadsheet.CellRange3;

/**
 * A range of a selection, with the active cell in it; the active cell starts at the top-left
 * cell.
 */
public class SelectionItem extends CellRange3 {

	private final CellPosition cell = new CellPosition();

	public SelectionItem(CellRange3 range) {
		super(range);
		setCell(range.getFirstRow(), range.getFirstCol());
	}

	public CellPosition getCell() {
		return cell;
	}

	public void setCell(int row, int col) {
		cell.setRow(row);
		cell.setColumn(col);
	}

	/**
	 * Whether the item is the single cell.
	 */
	public boolean isCell(int row, int col) {
		return getFirstRow() == row && getLastRow() == row && getFirstCol() == col && getLastCol() == col;
	}
}

package com.selnotia.spreadsheet;

import com.selnotia.ss.Workbook;

/**
 * Applies a part of a cell format to the cells of a range. For each cell the format it has is
 * copied (unless skipClone is set, when it is changed in place), assignInto sets the part on it
 * and mergeInto marks the part as applied, and the cell takes the format as the workbook
 * registers it.
 */
public abstract class CellFormatter {
	protected final SheetImpl sheet;
	protected final Workbook workbook;
	protected final CellRange2 range;

	/** Whether the format of a cell is changed in place rather than copied. */
	protected boolean skipClone;
	/** Whether the range is walked column by column rather than row by row. */
	protected boolean useVertical = true;

	/** Whether a walk is running, the row it started at and the row and column it is at. */
	protected boolean busy;
	protected int startRow;
	protected int curRow;
	protected int curCol;

	protected CellFormatter(SheetImpl sheet, Bounds scope) {
		this.sheet = sheet;
		this.workbook = sheet.workbook;
		this.range = new CellRange2(scope.getFirstRow(), scope.getFirstCol(), scope.getLastRow(), scope.getLastCol());
	}

	/**
	 * Marks the part as applied by the format.
	 */
	public abstract void mergeInto(CellData slot);

	/**
	 * Sets the part on the format.
	 */
	public abstract void assignInto(CellData slot);

	public void apply(boolean createCells) {
		applyRange(createCells);
	}

	/**
	 * Walks the range; cells that don't exist are made only where createCells is set.
	 */
	public void applyRange(boolean createCells) {
		busy = true;
		startRow = range.getFirstRow();
		try {
			if (useVertical) {
				for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
					for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
						curRow = r;
						applyTo(r, c, createCells);
					}
				}
			} else {
				for (int r = range.getFirstRow(); r <= range.getLastRow(); r++) {
					curRow = r;
					for (int c = range.getFirstCol(); c <= range.getLastCol(); c++) {
						applyTo(r, c, createCells);
					}
				}
			}
		} finally {
			busy = false;
		}
	}

	private void applyTo(int row, int col, boolean createCells) {
		curCol = col;
		CellRecord cell = createCells ? sheet.getCellWithDefaults(row, col, false, true, true) : sheet.getCell(row, col);
		if (cell == null) {
			return;
		}
		CellData style = cell.getStyle();
		CellData target = skipClone ? style : (CellData) style.clone(workbook.getStyleSet());
		assignInto(target);
		mergeInto(target);
		if (!skipClone) {
			cell.setStyle(workbook.intern(target));
		}
	}
}

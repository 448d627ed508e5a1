package com.selnotia.spreadsheet;

import com.selnotia.util.AbstractValue;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;

/**
 * The cells a shape is anchored to: its first and last row and column, each with an offset into
 * the cell. Column offsets are in 1/1024 of the column width, row offsets in 1/256 of the row
 * height.
 */
public class AnchorBase extends AbstractValue {
	private int firstRow;
	private int firstColumn;
	private int lastRow;
	private int lastColumn;

	public short firstRowOffset;
	public short firstColumnOffset;
	public short lastRowOffset;
	public short lastColumnOffset;

	public int getFirstRow() {
		return firstRow;
	}

	public void setFirstRow(int row) {
		this.firstRow = row;
	}

	public int getFirstColumn() {
		return firstColumn;
	}

	public void setFirstColumn(int column) {
		this.firstColumn = column;
	}

	public int getLastRow() {
		return lastRow;
	}

	public void setLastRow(int row) {
		this.lastRow = row;
	}

	public int getLastColumn() {
		return lastColumn;
	}

	public void setLastColumn(int column) {
		this.lastColumn = column;
	}

	/**
	 * Takes the cells and offsets of a saved anchor.
	 */
	public void readFrom(AnchorRecord source) {
		firstRow = source.firstRow;
		firstColumn = source.firstColumn;
		lastRow = source.lastRow;
		lastColumn = source.lastColumn;
		firstRowOffset = source.firstRowOffset;
		firstColumnOffset = source.firstColumnOffset;
		lastRowOffset = source.lastRowOffset;
		lastColumnOffset = source.lastColumnOffset;
	}

	@Override
	public void copy(Const source, CopyInfo copyInfo) {
		AnchorBase other = (AnchorBase) source;
		firstRow = other.firstRow;
		firstColumn = other.firstColumn;
		lastRow = other.lastRow;
		lastColumn = other.lastColumn;
		firstRowOffset = other.firstRowOffset;
		firstColumnOffset = other.firstColumnOffset;
		lastRowOffset = other.lastRowOffset;
		lastColumnOffset = other.lastColumnOffset;
	}

	/**
	 * Whether the anchored cells overlap the block of cells.
	 */
	public boolean intersects(int minRow, int minColumn, int maxRow, int maxColumn) {
		return minRow <= lastRow && maxRow >= firstRow && minColumn <= lastColumn && maxColumn >= firstColumn;
	}

	/**
	 * Whether the anchored cells lie inside the block of cells.
	 */
	public boolean contains(int minRow, int minColumn, int maxRow, int maxColumn) {
		return firstRow >= minRow && firstColumn >= minColumn && lastRow <= maxRow && lastColumn <= maxColumn;
	}
}

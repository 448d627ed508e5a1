package com.selnotia.ss.cells;

import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.SheetImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The cells that a sort of a range of a sheet moves, each with the row and column it moves to,
 * in the order the moves were made.
 */
public class CellMoveTracker {

	private final SheetImpl sheet;

	private final CellRange2 range;

	private final ArrayList<CellRecord> cells = new ArrayList<CellRecord>();

	private final ArrayList<int[]> targets = new ArrayList<int[]>();

	private CellMoveTracker(SheetImpl sheet, CellRange2 range) {
		this.sheet = sheet;
		this.range = range;
	}

	/**
	 * A tracker for the moves of a sort of range on sheet.
	 */
	public static CellMoveTracker forRange(SheetImpl sheet, CellRange2 range) {
		return new CellMoveTracker(sheet, range);
	}

	/**
	 * A map, for a sort of range on sheet, from each moved cell to the row and column it moves
	 * to ({row, column}); see put.
	 */
	public static HashMap mapFor(SheetImpl sheet, CellRange2 range) {
		return new HashMap();
	}

	/**
	 * Notes that cell moves to row and col; a null cell is an empty slot and is not noted.
	 */
	public void record(CellRecord cell, int row, int col) {
		if (cell == null)
			return;
		cells.add(cell);
		targets.add(new int[] { row, col });
	}

	/**
	 * Notes in map that cell moves to row and col; a null cell is not noted.
	 */
	public static void put(HashMap map, CellRecord cell, int row, int col) {
		if (cell != null)
			map.put(cell, new int[] { row, col });
	}

	public SheetImpl getSheet() {
		return sheet;
	}

	public CellRange2 getRange() {
		return range;
	}

	public int size() {
		return cells.size();
	}

	public CellRecord getCell(int index) {
		return cells.get(index);
	}

	public int getRow(int index) {
		return targets.get(index)[0];
	}

	public int getColumn(int index) {
		return targets.get(index)[1];
	}
}

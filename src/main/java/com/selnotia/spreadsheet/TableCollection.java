package com.selnotia.spreadsheet;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The tables of a sheet, in the order they were added.
 */
public class TableCollection {
	private final ArrayList<SpreadsheetTable> tables = new ArrayList<SpreadsheetTable>();

	public int size() {
		return tables.size();
	}

	public SpreadsheetTable getTable(int index) {
		return tables.get(index);
	}

	/**
	 * Returns the table whose range holds the cell, or null.
	 */
	public SpreadsheetTable getTable(int row, int col) {
		for (SpreadsheetTable table : tables) {
			CellRange2 range = table.refreshRange();
			if (range != null && range.contains(row, col)) {
				return table;
			}
		}
		return null;
	}

	public void add(SpreadsheetTable table) {
		tables.add(table);
	}

	public void remove(SpreadsheetTable table) {
		tables.remove(table);
	}

	/**
	 * Returns the table of the name, or null.
	 */
	private SpreadsheetTable find(String name) {
		for (SpreadsheetTable table : tables) {
			if (name.equalsIgnoreCase(table.getName())) {
				return table;
			}
		}
		return null;
	}

	/**
	 * Makes a table of the name over the range and adds it. Its number is 2 plus the count held,
	 * as the sheet's table list numbers them, so that a file's table ids start above 0; the book
	 * renumbers tables that share a number.
	 */
	public SpreadsheetTable createTable(String name, StyleSource range) {
		SpreadsheetTable table = new SpreadsheetTable(name, range, 2 + tables.size());
		tables.add(table);
		return table;
	}

	/**
	 * Returns the table of the name, made over the range where there is none yet.
	 */
	public SpreadsheetTable getOrCreate(String name, StyleSource range) {
		SpreadsheetTable table = find(name);
		return table != null ? table : createTable(name, range);
	}

	/**
	 * Appends the names of the tables to the list and maps each name to its table.
	 */
	public void collectTables(ArrayList<String> names, HashMap<String, SpreadsheetTable> byName) {
		for (SpreadsheetTable table : tables) {
			names.add(table.getName());
			byName.put(table.getName(), table);
		}
	}
}

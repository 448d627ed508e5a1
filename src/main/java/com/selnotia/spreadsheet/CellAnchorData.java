/*
 * Copies a control anchor's first and last cell, its four offsets and its move and size flags into
 * the fields of the saved anchor record.
 */
package com.selnotia.spreadsheet;

import com.selnotia.drawing.AnchorData;

/**
 * The saved form of a control anchor on a sheet.
 */
public class CellAnchorData extends AnchorRecord implements AnchorData {

	public CellAnchorData(ControlAnchor anchor, SheetImpl sheet) {
		firstRow = anchor.getFirstRow();
		firstColumn = anchor.getFirstColumn();
		lastRow = anchor.getLastRow();
		lastColumn = anchor.getLastColumn();
		// The offsets and the two flags are read from the anchor's fields, not through getters as
		// the rows and columns are.
		firstRowOffset = anchor.firstRowOffset;
		firstColumnOffset = anchor.firstColumnOffset;
		lastRowOffset = anchor.lastRowOffset;
		lastColumnOffset = anchor.lastColumnOffset;
		moveWithCells = anchor.moveWithCells;
		sizeWithCells = anchor.sizeWithCells;
	}
}

package com.selnotia.spreadsheet;

//a batch of cells in a row
class CellBorderInfo 
{
	CellFormatCache[] cells;
	CellFormatCache headCell;
	CellFormatCache tailCell;
	/**
	 * The row's last cell index, or -1 when the row has no record.
	 */
	short formatIndex;
	short firstColumn;
	short lastColumn;
}

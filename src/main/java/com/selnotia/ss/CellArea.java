package com.selnotia.ss;

/**
 * A rectangular area of cells, read through its first and last row and column.
 */
public interface CellArea
{
	int firstRow();

	int firstCol();

	int lastRow();

	int lastCol();
}

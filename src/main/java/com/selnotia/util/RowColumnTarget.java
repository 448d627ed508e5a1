package com.selnotia.util;

/**
 * Receives the rows and columns that a reference parser reads: index 0 is the first row or
 * column of the reference, index 1 the last.
 */
public interface RowColumnTarget
{
	void setRow(int index, int row);

	void setColumn(int index, int column);
}

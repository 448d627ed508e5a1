package com.selnotia.spreadsheet;

import com.selnotia.util.SheetException;

/**
 * The widths of the columns of a sheet, in 1/256 of a character.
 */
public interface ChartLine
{
	/**
	 * Sets the width of the columns that have none of their own.
	 */
	void setDefaultWidth(int width);

	/**
	 * Sets the width of the columns from first to last.
	 *
	 * @param defaultWidth whether the columns take the default width instead
	 */
	void setWidth(int first, int last, int width, boolean defaultWidth) throws SheetException;
}

package com.selnotia.spreadsheet;

/**
 * A set of cells of a workbook.
 */
public class CellSet
{
	private final Sheet2 book;

	public CellSet(Sheet2 book)
	{
		this.book = book;
	}

	/**
	 * The workbook the cells belong to.
	 */
	public Sheet2 getBook()
	{
		return book;
	}
}

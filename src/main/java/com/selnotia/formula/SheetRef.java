package com.selnotia.formula;

import com.selnotia.ss.Book;

/**
 * An entry of a workbook's list of sheet references, which 3-D references and names point at:
 * the book the referenced sheets belong to, whether that book is an external one, and the
 * index of the entry in the list.
 */
public class SheetRef
{
	/** The book whose sheets the entry refers to. */
	public Book sheet;

	/** Whether the book is another workbook than the one holding the reference. */
	public boolean external;

	private final int index;

	public SheetRef(Book sheet, boolean external, int index)
	{
		this.sheet = sheet;
		this.external = external;
		this.index = index;
	}

	/**
	 * The index of the entry in the workbook's list of sheet references.
	 */
	public int getLegacyNewIndex()
	{
		return index;
	}
}

package com.selnotia.spreadsheet;

import java.util.EventObject;

/**
 * An event of a workbook window, such as a change of its book, that the window hands to the cell
 * edit controller.
 */
public class BookEvent extends EventObject
{
	public BookEvent(Object source)
	{
		super(source);
	}
}

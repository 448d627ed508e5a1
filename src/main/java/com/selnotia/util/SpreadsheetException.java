package com.selnotia.util;

/**
 * The exception of selection and range commands: it names the failure in its message
 * ("OnlyOneArea", "NoMultipleSheets", ...).
 */
public class SpreadsheetException extends SheetException
{

	public SpreadsheetException(String message)
	{
		super(message);
	}
}

package com.selnotia.util;

/**
 * The failure to read a record or a part of a workbook file; the message names it.
 */
public class ReadException extends XlsException
{
	public ReadException(String message)
	{
		super(message);
	}
}

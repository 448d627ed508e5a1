package com.selnotia.util;

/**
 * Thrown when a format is given a value or key it does not take; the message names the failure
 * ("InvalidArgument", ...). Made without a message, it carries none.
 */
public class FormatException extends SheetException
{

	public FormatException()
	{
		super((String) null);
	}

	public FormatException(String message)
	{
		super(message);
	}
}

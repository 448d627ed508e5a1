package com.selnotia.util;

/**
 * Thrown when a format is given a value or key it does not take; the message names the failure
 * ("InvalidArgument", ...).
 */
public class FormatException extends Exception
{

	public FormatException()
	{
		super();
	}

	public FormatException(String message)
	{
		super(message);
	}
}

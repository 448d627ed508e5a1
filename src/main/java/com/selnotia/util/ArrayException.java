package com.selnotia.util;

/**
 * Thrown when an element range of an array cannot be replaced; the message names the failure.
 */
public class ArrayException extends SheetException
{

	public ArrayException(String message)
	{
		super(message);
	}
}

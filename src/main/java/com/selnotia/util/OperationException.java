package com.selnotia.util;

/**
 * Thrown when an operation on a value cannot be carried out; the message names the failure.
 */
public class OperationException extends SheetException
{

	public OperationException(String message)
	{
		super(message);
	}
}

package com.selnotia.util;

/**
 * Thrown when a selection cannot be applied to its target; the message names the failure.
 */
public class ApplyException extends SpreadsheetException
{

	public ApplyException(String message)
	{
		super(message);
	}
}

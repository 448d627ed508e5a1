package com.selnotia.util;

/**
 * The engine exception of the style, sheet-object and pivot cache code: a failure named by a
 * message ("InvalidFile", "BadRC", ...), an error code, or a wrapped cause.
 */
public class BadRefException extends XlsException
{

	public BadRefException(String message)
	{
		super(message);
	}

	public BadRefException(short code)
	{
		super(code);
	}

	public BadRefException(Throwable cause)
	{
		super(cause);
	}
}

package com.selnotia.util;

/**
 * The exception of the workbook engine. It carries either a message naming the failure
 * ("InvalidFile", "BadFormula", ...) or a numeric error code, and the cause where one was wrapped.
 */
public class XlsException extends Exception
{

	/** The error code, or 0 where the exception was made from a message. */
	private short code;

	public XlsException(String message)
	{
		super(message);
	}

	public XlsException(short code)
	{
		super("Error " + code);
		this.code = code;
	}

	public XlsException(short code, Throwable cause)
	{
		super("Error " + code, cause);
		this.code = code;
	}

	public XlsException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * Returns the error code this exception was made with, or 0.
	 */
	public short getCode()
	{
		return code;
	}
}

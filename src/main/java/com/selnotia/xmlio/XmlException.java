package com.selnotia.xmlio;

/**
 * A failure of the XML reader: it wraps the parser's exception.
 */
public class XmlException extends Exception
{

	public XmlException(String message)
	{
		super(message);
	}

	public XmlException(Throwable cause)
	{
		super(cause);
	}
}

package com.selnotia.xml;

/**
 * A failure to read an XML part: malformed markup or a value that does not parse.
 */
public class XmlException extends Exception {

	public XmlException(String message) {
		super(message);
	}

	public XmlException(Throwable cause) {
		super(cause);
	}
}

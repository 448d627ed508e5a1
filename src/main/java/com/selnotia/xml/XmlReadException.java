package com.selnotia.xml;

/**
 * A failure while an {@link XmlReader} reads a part.
 */
public class XmlReadException extends XmlException {

	public XmlReadException(String message) {
		super(message);
	}

	public XmlReadException(Throwable cause) {
		super(cause);
	}
}

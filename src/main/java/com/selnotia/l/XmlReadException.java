package com.selnotia.l;

/**
 * A failure while an {@link XmlReader} reads a part.
 */
public class XmlReadException extends com.selnotia.xml.XmlReadException {

	public XmlReadException(String message) {
		super(message);
	}

	public XmlReadException(Throwable cause) {
		super(cause);
	}
}

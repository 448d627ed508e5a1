package com.selnotia.xmlstream;

/**
 * A failure while an {@link XmlEventList} reads a part.
 */
public class XmlParseException extends com.selnotia.xml.XmlReadException {

	public XmlParseException(String message) {
		super(message);
	}

	public XmlParseException(Throwable cause) {
		super(cause);
	}
}

package com.selnotia.xmlstream;

import java.io.InputStream;

/**
 * Opens XML parts for reading as an {@link XmlEventList}.
 */
public class XmlEventReader {

	/**
	 * The part in the stream, standing on its root element, with element and attribute names
	 * bound to the constants of elementType and attributeType.
	 */
	public XmlEventList parse(NamespaceMap namespaces, Class elementType, Class attributeType, InputStream in,
			Object context) throws XmlParseException {
		try {
			return new XmlEventList(namespaces, elementType, attributeType, in);
		} catch (com.selnotia.xml.XmlReadException e) {
			throw new XmlParseException(e);
		}
	}
}

package com.selnotia.xml;

import java.io.InputStream;

/**
 * Makes the readers of XML parts.
 */
public class XmlReaderFactory {

	/**
	 * A reader of the part in the stream, whose element and attribute names bind to the
	 * constants of elementType and attributeType.
	 */
	public XmlReader createReader(NamespaceResolver namespaces, Class elementType, Class attributeType, InputStream in,
			Object context) throws XmlReadException {
		return new XmlReader(namespaces, elementType, attributeType, in);
	}
}

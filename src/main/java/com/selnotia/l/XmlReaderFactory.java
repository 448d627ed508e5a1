/*
 * Creates XML part readers, turning a failure of the base reader into this package's
 * XmlReadException.
 */
package com.selnotia.l;

import java.io.InputStream;

/**
 * Makes the readers of XML parts.
 */
public class XmlReaderFactory {

	public XmlReader createReader(NamespaceMap namespaces, Class elementType, Class attributeType, InputStream in,
			Object context) throws XmlReadException {
		try {
			return new XmlReader(namespaces, elementType, attributeType, in);
		} catch (com.selnotia.xml.XmlReadException e) {
			// The base failure is kept as the cause.
			throw new XmlReadException(e);
		}
	}
}

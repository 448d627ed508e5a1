package com.selnotia.l;

import java.io.InputStream;

/**
 * The XML part reader under the names of the style loader: children, attributes and the value
 * of the current attribute or element.
 */
public class XmlReader extends com.selnotia.xml.XmlReader {

	XmlReader(NamespaceMap namespaces, Class elementType, Class attributeType, InputStream in)
			throws com.selnotia.xml.XmlReadException {
		super(namespaces, elementType, attributeType, in);
	}

	public Iterable getChildren() {
		return childElements();
	}

	public Iterable getChildElements(Enum name) {
		return elements(name);
	}

	public Iterable getAttributes() {
		return attributes();
	}

	/**
	 * The given attribute of the current element, if it is there.
	 */
	public Iterable getAttribute(Enum name) {
		return attributes(name);
	}

	public String getValue() throws XmlReadException {
		try {
			return readString();
		} catch (com.selnotia.xml.XmlReadException e) {
			throw new XmlReadException(e);
		}
	}

	public int getIntValue() throws XmlReadException {
		try {
			return readInt();
		} catch (com.selnotia.xml.XmlReadException e) {
			throw new XmlReadException(e);
		}
	}

	public boolean getBooleanValue() throws XmlReadException {
		try {
			return readBoolean();
		} catch (com.selnotia.xml.XmlReadException e) {
			throw new XmlReadException(e);
		}
	}
}

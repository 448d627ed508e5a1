package com.selnotia.ooxml;

import com.selnotia.xml.XmlReader;

/**
 * Reads single attributes of the current element of an XML reader.
 */
public final class AttributeReader {

	private AttributeReader() {
	}

	/**
	 * The value of the given attribute of the current element, or null.
	 */
	public static String read(XmlReader reader, Enum name) {
		return reader.getAttributeValue(name);
	}
}

package com.selnotia.m;

import com.selnotia.xml.XmlReader;

/**
 * Reads single attributes of the current element of an XML reader.
 */
public final class XmlAttributeUtil {

	private XmlAttributeUtil() {
	}

	/**
	 * The value of the given attribute of the current element, or null.
	 */
	public static String readAttribute(XmlReader reader, Enum name) {
		return reader.getAttributeValue(name);
	}
}

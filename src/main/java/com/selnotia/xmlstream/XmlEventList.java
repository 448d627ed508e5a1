/*
 * Gives the record readers their names over XmlReader: each value getter wraps a read failure in
 * XmlParseException, which extends XmlReadException, so callers catching either still catch it.
 * Instances come from XmlEventReader.parse and stand on the root element.
 */
package com.selnotia.xmlstream;

import com.selnotia.xml.XmlReadException;
import com.selnotia.xml.XmlReader;

import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The XML part reader under the names of the record readers: child elements, attributes and the
 * value of the current attribute or element.
 */
public class XmlEventList extends XmlReader {

	XmlEventList(NamespaceMap namespaces, Class elementType, Class attributeType, InputStream in)
			throws XmlReadException {
		super(namespaces, elementType, attributeType, in);
	}

	public Iterable getChildElements() {
		return childElements();
	}

	public Iterable getElements(Enum name) {
		return elements(name);
	}

	public Iterable getAttributes() {
		return attributes();
	}

	/**
	 * Returns the current attribute's value while an attribute iteration stands on one; otherwise
	 * it consumes the element's text, or gives "" when the reader is not on a start element.
	 */
	public String getStringValue() throws XmlParseException {
		try {
			return readString();
		} catch (XmlReadException e) {
			throw new XmlParseException(e);
		}
	}

	public int getIntValue() throws XmlParseException {
		try {
			return readInt();
		} catch (XmlReadException e) {
			throw new XmlParseException(e);
		}
	}

	public double getDoubleValue() throws XmlParseException {
		try {
			return readDouble();
		} catch (XmlReadException e) {
			throw new XmlParseException(e);
		}
	}

	public boolean getBooleanValue() throws XmlParseException {
		try {
			return readBoolean();
		} catch (XmlReadException e) {
			throw new XmlParseException(e);
		}
	}

	/**
	 * The value read as an xsd:dateTime such as 2010-03-01T13:45:00, or a date alone.
	 */
	public Calendar getDateValue() throws XmlParseException {
		// A failure inside getStringValue is thrown before the try and keeps its own message.
		String text = getStringValue().trim();
		try {
			int year = Integer.parseInt(text.substring(0, 4));
			int month = Integer.parseInt(text.substring(5, 7));
			int day = Integer.parseInt(text.substring(8, 10));
			int hour = 0, minute = 0, second = 0;
			// "2010-03-01T13:45:00" gives 2010, 3, 1, 13, 45, 0, while "2010-03-01" is only 10
			// long and keeps midnight; text under 10 characters makes substring throw, which is
			// reported as not a date.
			if (text.length() >= 19 && text.charAt(10) == 'T') {
				hour = Integer.parseInt(text.substring(11, 13));
				minute = Integer.parseInt(text.substring(14, 16));
				second = Integer.parseInt(text.substring(17, 19));
			}
			Calendar calendar = new GregorianCalendar();
			// Without clearing, the milliseconds and other fields that set does not touch would
			// keep the current time's values.
			calendar.clear();
			// Calendar months count from 0, so March, read as 3, is stored as 2.
			calendar.set(year, month - 1, day, hour, minute, second);
			return calendar;
		} catch (RuntimeException e) {
			throw new XmlParseException("Not a date: " + text);
		}
	}
}

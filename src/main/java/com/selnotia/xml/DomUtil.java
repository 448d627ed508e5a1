package com.selnotia.xml;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Helpers for reading the elements and attributes of a DOM tree; names are qualified names as
 * the document writes them, such as "v:imagedata".
 */
public final class DomUtil {

	private DomUtil() {
	}

	public static boolean hasAttribute(Element element, String name) {
		return element.hasAttribute(name);
	}

	/**
	 * The value of the attribute, or null where it is missing.
	 */
	public static String getAttribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	public static int getIntAttribute(Element element, String name) {
		return Integer.parseInt(element.getAttribute(name).trim());
	}

	public static double getDoubleAttribute(Element element, String name) {
		return Double.parseDouble(element.getAttribute(name).trim());
	}

	/**
	 * True for "1" and "true".
	 */
	public static boolean getBooleanAttribute(Element element, String name) {
		String value = element.getAttribute(name).trim();
		return "1".equals(value) || "true".equalsIgnoreCase(value);
	}

	/**
	 * The attribute read as an xsd:dateTime such as 2010-03-01T13:45:00, or a date alone; null
	 * where it does not parse.
	 */
	public static Calendar getDateAttribute(Element element, String name) {
		String text = element.getAttribute(name).trim();
		try {
			Calendar calendar = new GregorianCalendar();
			calendar.clear();
			calendar.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(5, 7)) - 1,
					Integer.parseInt(text.substring(8, 10)));
			if (text.length() >= 19 && text.charAt(10) == 'T') {
				calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
				calendar.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
				calendar.set(Calendar.SECOND, Integer.parseInt(text.substring(17, 19)));
			}
			return calendar;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * The first child element of the given name, or null.
	 */
	public static Element getChild(Element element, String name) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				return (Element) n;
		}
		return null;
	}

	/**
	 * The child elements of the given name, in document order.
	 */
	public static NodeList getChildElements(Element element, String name) {
		final List<Node> found = new ArrayList<Node>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName()))
				found.add(n);
		}
		return new NodeList() {
			public Node item(int index) {
				return index >= 0 && index < found.size() ? found.get(index) : null;
			}

			public int getLength() {
				return found.size();
			}
		};
	}
}

package com.selnotia.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads an XML part forward, once, with element and attribute names bound to the constants of
 * two enum types. Iterating the child elements moves the reader onto each child in turn; while
 * an attribute iteration stands on an attribute, the read methods read that attribute's value,
 * otherwise the text of the current element. Readers made by {@link #subReader} share the stream
 * with other bindings.
 */
public class XmlReader {

	/**
	 * The stream and position that the readers of one part share.
	 */
	static final class Cursor {
		final XMLStreamReader reader;
		final NamespaceResolver namespaces;
		int depth;
		boolean onAttribute;
		int attributeIndex;

		Cursor(XMLStreamReader reader, NamespaceResolver namespaces) throws XMLStreamException {
			this.reader = reader;
			this.namespaces = namespaces;
			while (reader.getEventType() != XMLStreamConstants.START_ELEMENT)
				reader.next();
			depth = 1;
		}

		int next() throws XMLStreamException {
			int event = reader.next();
			if (event == XMLStreamConstants.START_ELEMENT)
				depth++;
			else if (event == XMLStreamConstants.END_ELEMENT)
				depth--;
			onAttribute = false;
			return event;
		}

		boolean atStart() {
			return reader.getEventType() == XMLStreamConstants.START_ELEMENT;
		}

		String elementName() {
			return namespaces == null ? reader.getLocalName()
					: namespaces.bindingName(reader.getNamespaceURI(), reader.getPrefix(), reader.getLocalName());
		}

		String attributeName(int index) {
			return namespaces == null ? reader.getAttributeLocalName(index)
					: namespaces.bindingName(reader.getAttributeNamespace(index), reader.getAttributePrefix(index),
							reader.getAttributeLocalName(index));
		}
	}

	private static final Map<Class, Map<String, Enum>> BINDINGS = new HashMap<Class, Map<String, Enum>>();

	private final Cursor cursor;
	private final Map<String, Enum> elementNames;
	private final Map<String, Enum> attributeNames;
	private final boolean ownsStream;

	protected XmlReader(Cursor cursor, Class elementType, Class attributeType, boolean ownsStream) {
		this.cursor = cursor;
		this.elementNames = binding(elementType);
		this.attributeNames = binding(attributeType);
		this.ownsStream = ownsStream;
	}

	/**
	 * A reader of the part in the stream, standing on its root element.
	 */
	public XmlReader(NamespaceResolver namespaces, Class elementType, Class attributeType, InputStream in)
			throws XmlReadException {
		this(open(namespaces, in), elementType, attributeType, true);
	}

	protected XmlReader(XmlReader shared, Class elementType, Class attributeType) {
		this(shared.cursor, elementType, attributeType, false);
	}

	private static Cursor open(NamespaceResolver namespaces, InputStream in) throws XmlReadException {
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
			return new Cursor(factory.createXMLStreamReader(in), namespaces);
		} catch (XMLStreamException e) {
			throw new XmlReadException(e);
		}
	}

	private static Map<String, Enum> binding(Class type) {
		if (type == null || !type.isEnum())
			return new HashMap<String, Enum>();
		synchronized (BINDINGS) {
			Map<String, Enum> names = BINDINGS.get(type);
			if (names == null) {
				names = new HashMap<String, Enum>();
				for (Object constant : type.getEnumConstants())
					names.put(((Enum) constant).name(), (Enum) constant);
				BINDINGS.put(type, names);
			}
			return names;
		}
	}

	/**
	 * A reader on the same stream and position whose names bind to the given enum types.
	 */
	public XmlReader subReader(Object unused, Class elementType, Class attributeType) {
		return new XmlReader(this, elementType, attributeType);
	}

	/**
	 * The child elements of the current element that bind to a constant.
	 */
	public Iterable childElements() {
		return new ElementIterator(null);
	}

	/**
	 * The child elements of the current element that bind to the given constant.
	 */
	public Iterable elements(Enum filter) {
		return new ElementIterator(filter);
	}

	public Iterable elements() {
		return new ElementIterator(null);
	}

	/**
	 * The attributes of the current element that bind to a constant.
	 */
	public Iterable attributes() {
		return new AttributeIterator(null);
	}

	/**
	 * The attribute of the current element that binds to the given constant, if it is there.
	 */
	public Iterable attributes(Enum filter) {
		return new AttributeIterator(filter);
	}

	/**
	 * The value of the given attribute of the current element, or null; the position of the reader
	 * does not change.
	 */
	public String getAttributeValue(Enum name) {
		if (!cursor.atStart())
			return null;
		for (int i = 0; i < cursor.reader.getAttributeCount(); i++) {
			if (attributeNames.get(cursor.attributeName(i)) == name)
				return cursor.reader.getAttributeValue(i);
		}
		return null;
	}

	/**
	 * The value of the current attribute, or the text of the current element, which the read
	 * consumes.
	 */
	public String readString() throws XmlReadException {
		if (cursor.onAttribute)
			return cursor.reader.getAttributeValue(cursor.attributeIndex);
		if (!cursor.atStart())
			return "";
		StringBuilder text = new StringBuilder();
		int level = cursor.depth;
		try {
			while (cursor.depth >= level) {
				int event = cursor.next();
				if (cursor.depth == level && (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
						|| event == XMLStreamConstants.SPACE))
					text.append(cursor.reader.getText());
				else if (event == XMLStreamConstants.END_DOCUMENT)
					break;
			}
		} catch (XMLStreamException e) {
			throw new XmlReadException(e);
		}
		return text.toString();
	}

	public String getString() throws XmlReadException {
		return readString();
	}

	public int readInt() throws XmlReadException {
		String text = readString().trim();
		try {
			return Integer.parseInt(text);
		} catch (NumberFormatException e) {
			throw new XmlReadException("Not an integer: " + text);
		}
	}

	public int getInt() throws XmlReadException {
		return readInt();
	}

	public double readDouble() throws XmlReadException {
		String text = readString().trim();
		try {
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			throw new XmlReadException("Not a number: " + text);
		}
	}

	/**
	 * True for "1" and "true".
	 */
	public boolean readBoolean() throws XmlReadException {
		String text = readString().trim();
		return "1".equals(text) || "true".equalsIgnoreCase(text);
	}

	/**
	 * Reads the values of the vector in the current element, in order. Where pairs is given, each
	 * text value followed by a whole number goes into it as a name and a count.
	 */
	public String[] readVector(Object unused, HashMap<String, Integer> pairs) throws XmlReadException {
		List<String> values = new ArrayList<String>();
		if (cursor.atStart()) {
			int level = cursor.depth;
			try {
				StringBuilder text = null;
				while (cursor.depth >= level) {
					int event = cursor.next();
					if (event == XMLStreamConstants.START_ELEMENT) {
						String name = cursor.reader.getLocalName();
						text = "vector".equals(name) || "variant".equals(name) || "array".equals(name) ? null
								: new StringBuilder();
					} else if (event == XMLStreamConstants.CHARACTERS && text != null) {
						text.append(cursor.reader.getText());
					} else if (event == XMLStreamConstants.END_ELEMENT && text != null) {
						values.add(text.toString());
						text = null;
					} else if (event == XMLStreamConstants.END_DOCUMENT) {
						break;
					}
				}
			} catch (XMLStreamException e) {
				throw new XmlReadException(e);
			}
		}
		if (pairs != null) {
			for (int i = 0; i + 1 < values.size(); i += 2) {
				try {
					pairs.put(values.get(i), Integer.valueOf(values.get(i + 1).trim()));
				} catch (NumberFormatException e) {
					// not a name and count pair
				}
			}
		}
		return values.toArray(new String[values.size()]);
	}

	/**
	 * Closes the stream, where this reader opened it.
	 */
	public void close() throws XmlReadException {
		if (ownsStream) {
			try {
				cursor.reader.close();
			} catch (XMLStreamException e) {
				throw new XmlReadException(e);
			}
		}
	}

	private final class ElementIterator implements Iterable<Enum>, Iterator<Enum> {
		private final Enum filter;
		private final int level;
		private Enum pending;
		private boolean done;

		ElementIterator(Enum filter) {
			this.filter = filter;
			this.level = cursor.depth;
		}

		public Iterator<Enum> iterator() {
			return this;
		}

		public boolean hasNext() {
			if (pending != null)
				return true;
			if (done)
				return false;
			try {
				while (cursor.depth >= level) {
					int event = cursor.next();
					if (event == XMLStreamConstants.START_ELEMENT && cursor.depth == level + 1) {
						Enum name = elementNames.get(cursor.elementName());
						if (name != null && (filter == null || filter == name)) {
							pending = name;
							return true;
						}
					} else if (event == XMLStreamConstants.END_DOCUMENT) {
						break;
					}
				}
			} catch (XMLStreamException e) {
				throw new IllegalStateException(e);
			}
			done = true;
			return false;
		}

		public Enum next() {
			if (!hasNext())
				throw new NoSuchElementException();
			Enum name = pending;
			pending = null;
			return name;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private final class AttributeIterator implements Iterable<Enum>, Iterator<Enum> {
		private final Enum filter;
		private int index = -1;
		private Enum pending;

		AttributeIterator(Enum filter) {
			this.filter = filter;
		}

		public Iterator<Enum> iterator() {
			return this;
		}

		public boolean hasNext() {
			if (pending != null)
				return true;
			if (cursor.atStart()) {
				while (++index < cursor.reader.getAttributeCount()) {
					Enum name = attributeNames.get(cursor.attributeName(index));
					if (name != null && (filter == null || filter == name)) {
						pending = name;
						return true;
					}
				}
			}
			cursor.onAttribute = false;
			return false;
		}

		public Enum next() {
			if (!hasNext())
				throw new NoSuchElementException();
			Enum name = pending;
			pending = null;
			cursor.onAttribute = true;
			cursor.attributeIndex = index;
			return name;
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}

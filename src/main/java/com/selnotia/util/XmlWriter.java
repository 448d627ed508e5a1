/*
 * Writes XML into a StringWriter as a stream of fragments. startElement emits the opening '<tag'
 * and leaves it open, and the attribute writers append straight to the writer, so they must be
 * called before anything closes that tag. Text content or a nested start writes the '>' first.
 * endElement either self-closes a still-open tag or writes the closing tag, taking the name from a
 * linked stack of ElementNode frames that follows the nesting. One scratch TextBuffer is reused to
 * format doubles.
 */
package com.selnotia.util;

import java.io.StringWriter;
import java.util.Calendar;

/**
 * Class XmlWriter.
 *
 * This class actually wraps a StringWriter to provide methods that will 
 * write XML attributes and elements to the String buffer. 
 */
public class XmlWriter {
	
	/**
	 * Frames are linked both ways and reused. A child is created the first time a depth is reached
	 * and kept afterwards, so the chain grows only to the deepest nesting seen.
	 */
	private class  ElementNode {
		 
		final ElementNode parent;
		
		ElementNode child;
		
		String name;
		
		String pendingValue;
		
		ElementNode(ElementNode parent) {
			this.parent = parent;
		}
	}
	
	private final TextBuffer textBuffer;
	
	/**
	 * True between startElement and the point where '>' or ' />' is written. Attributes belong to
	 * the element only while it is true.
	 */
	private boolean tagOpen;
	
	private StringWriter writer;
	
	/**
	 * The frame one below the innermost open element. Its own name is null, and the open element's
	 * name sits in its parent.
	 */
	private ElementNode currentElement;
	
	private final DoubleFormatter doubleFormatter;

	
	public XmlWriter(StringWriter writer) {
		this.textBuffer = new TextBuffer();
		
		this.writer = writer;
		
		this.currentElement = new ElementNode(null);
		
		this.tagOpen = false;
		this.doubleFormatter = new DoubleFormatter();
		
	}
	
	public final void writeBooleanAttributeIfChanged(String name, boolean modifiedValue, boolean originValue) {
		if (modifiedValue != originValue) {
			writeBooleanAttribute(name, modifiedValue);
		}
	}

	public final void writeBooleanAttribute(String name, boolean value) {
		writer.write(" " + name + "=" + (value ? "\"1\" " : "\"0\""));
	}

	/**
	 * Writes nothing when the new value is null. Otherwise it writes only when the value differs
	 * from the original by equals, so a null original always counts as changed.
	 */
	public final void writeStringAttributeIfChanged(String name, String modifiedValue, String originValue) {
		if (modifiedValue != null) {
			if (!modifiedValue.equals(originValue))
				writeRawAttribute(name, modifiedValue);
		}
	}
	
	public void writeAttribute(String name, String value) {
		writeStringAttribute(name, value);
	}

	public void writeStringAttribute(String name, String value) {
		writeRawAttribute(name, value);
	}

	public final void writeRawAttribute(String name, String value) {
		writer.write(" " + name + "=" + "\"" + value + "\"");
	}

	public final void writeIntAttributeIfChanged(String name, int modifiedValue, int originValue) {
		if (modifiedValue != originValue) {
			writeRawIntAttribute(name, modifiedValue);
		}
	}
	
	public void writeDoubleAttribute(String name, double value) {
		writeRawDoubleAttribute(name, value);
	}
	
	public void writeIntAttribute(String name, int value) {
		writeRawIntAttribute(name, value);
	}

	public final void writeRawIntAttribute(String name, int value) {
		writer.write(" " + name + "=" + "\"" + value + "\"");
	}

	/**
	 * Formats into the shared scratch buffer, which is cleared first so no earlier digits remain.
	 */
	public final void writeRawDoubleAttribute(String name, double value) {
		textBuffer.clear();
		doubleFormatter.format(value, getScratchBuffer(), '.', 14);
		writeAttributeBuffer(name, textBuffer);
	}

	private TextBuffer getScratchBuffer() {
		return textBuffer;
	}
	
	public static String formatDateTimeWithMillis(Calendar dateTime, boolean withMillis) {

		// With millis, appends a three-digit fraction: for example, 7 milliseconds adds '.007'.
		String dateTimeStr = formatDateTimeIso(dateTime);
		if (withMillis) {
			TextBuffer buff = new TextBuffer();
			// append the milliseconds as a fraction of the second
			buff.appendText(".");
			buff.appendBuffer(formatPaddedInt(dateTime.get(Calendar.MILLISECOND), 3));
			dateTimeStr += buff.toString();
		}
		return dateTimeStr;
	}
	
	public static String formatDateTimeIso(Calendar dateTime) {
		TextBuffer buff = new TextBuffer();
		Calendar.getInstance();
		
		// add year to buffer
		buff.appendInt(dateTime.get(Calendar.YEAR));
		buff.appendText("-");

		// add month to buffer
		buff.appendBuffer(formatPaddedInt(dateTime.get(Calendar.MONTH) + 1, 2));
		buff.appendText("-");

		// add day to buffer
		buff.appendBuffer(formatPaddedInt(dateTime.get(Calendar.DATE), 2));
		buff.appendText("T");

		// add hour to buffer, add colon
		buff.appendBuffer(formatPaddedInt(dateTime.get(Calendar.HOUR_OF_DAY), 2));
		buff.appendText(":");

		// add minute to buffer, add colon
		buff.appendBuffer(formatPaddedInt(dateTime.get(Calendar.MINUTE), 2));
		buff.appendText(":");

		// add second to buffer
		buff.appendBuffer(formatPaddedInt(dateTime.get(Calendar.SECOND), 2));

		return buff.toString();
	}
	
	private static TextBuffer formatPaddedInt(int iSource, int pad) {
		//assume a non-negative number
		TextBuffer result = new TextBuffer();
		result.appendInt(iSource);
		// Prepends zeros until the length reaches pad: 7 with pad 3 becomes '007', while 1234 with
		// pad 2 is left as is.
		while (result.length() < pad) {
			result.insert("0", 0);
		}
		return result;
	}

	public final void writeAttributeBuffer(String name, TextBuffer value) {
		writer.write(" " + name + "=" + "\"" + value.toString() + "\"");
	}

	public final void writeRaw(String term) {
		writer.write(term);
	}

	public final void writeContent(String content, boolean multiLine) {
		// Only a multi-line write closes a pending start tag. Otherwise the content lands inside
		// the open start tag, after its attributes.
		if (multiLine && tagOpen) {
			closeStartTag();
		}
		
		writer.write(content);
	}
	
	public void writeTextContent(String value) {
		closeStartTag();
		writer.write(value);
	}
	
	private void closeStartTag() {
		if (tagOpen) { 
			writer.write(">");
			tagOpen = false; 
		}		
	}
	
	public void writeElementWithAttribute(String tag, String attrName, String attrValue) {
		startElement(tag);
		writeRawAttribute(attrName, attrValue);
		endElement();
	}
	
	public void writeElement(String tag, String value) {
		startElement(tag);
		writeTextContent(value);
		endElement();
	}
	
	//delegate
	public void writeSimpleElement(String tag, String value) {
		writeElement(tag, value);
	}
	
	public void startElement(final String tag) {
		closeStartTag();
		pushElement(tag);
		writer.write("<");
		writer.write(tag);
		tagOpen = true;		
	}
	
	
	public void endElement() {
		// An element with no content or children is still open, so it is written in the
		// self-closing form.
		if (tagOpen) {
			final String tag = popElement();
			writer.write(" />");
			tagOpen = false;
		}
		else {
			writer.write("</");
			writer.write(popElement());
			writer.write(">");
		}
	}
	
	private void pushElement(String name) {
		// Records the tag on the current frame and steps down to its child, leaving the new
		// current frame with a null name.
		if (currentElement.child == null)
			currentElement.child = new ElementNode(currentElement);
		
		currentElement.name = name;
		
		if (currentElement.pendingValue != null)
			throw new AssertionError("Element name has a value when pushing an element token.");
		
		currentElement = currentElement.child;	
	}
	
	private String popElement() {
		// A missing parent means no element is open, so an endElement without a matching
		// startElement throws here. After starting 'a' then 'b', the first pop returns 'b' and the
		// second returns 'a'.
		if (currentElement.name != null || currentElement.parent == null)
			throw new AssertionError();

		// Pop the element.
		currentElement = currentElement.parent;
		
		// Empty currentElement's name and pendingValue.
		final String name = currentElement.name;
		currentElement.name = null;
		currentElement.pendingValue = null;
		
		return name;	
	}

	public void openElement(String tag) {
		startElement(tag);
	}
	
	public void closeElement() {
		endElement();
	}

	public void writeContentText(String embeddedContent) {
		writeContent(embeddedContent, true);			
	}

	public void writeQualifiedAttribute(String qualifier, String prefix, Object name, String value) {
		// With a null prefix, the qualifier becomes the bare attribute name. Otherwise the name is
		// 'qualifier:prefix', for example 'xml:space', or just the prefix when the qualifier is
		// null.
		if (prefix == null) {
			prefix = qualifier;
			qualifier = null;
		}
		
		if (qualifier != null) 
			prefix = qualifier + ":" + prefix;
		
		writeRawAttribute(prefix, value);		
	}
	
	public void writeRawContentText(String content) {
		writeContent(content, true);
	}

	public void element(String tag, String attrName, String attrValue) {
		writeElementWithAttribute(tag, attrName, attrValue);
	}

	public void attribute(String name, String value) {
		writeAttribute(name, value);
	}

	public void intAttribute(String name, int value) {
		writeIntAttribute(name, value);
	}

	public void doubleAttribute(String name, double value) {
		writeDoubleAttribute(name, value);
	}

	public void booleanAttribute(String name, boolean value) {
		writeBooleanAttribute(name, value);
	}

	/**
	 * Passing false leaves an open start tag open.
	 */
	public void writeXml(String content, boolean multiLine) {
		writeContent(content, multiLine);
	}

	public void textElement(String tag, String value) {
		writeElement(tag, value);
	}

	public void text(String value) {
		writeTextContent(value);
	}
}

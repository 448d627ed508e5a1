/*
 * Walks an XML document through a StAX XMLStreamReader while keeping a chain of XmlNode objects
 * that mirrors the open elements, with current always at the deepest open one. children() returns
 * an iterator that advances the stream to each direct child start tag of the current element: the
 * cursor steps down one node on every start tag and back up on every end tag. attributes()
 * iterates the current start tag's attributes and switches the text readers into attribute mode
 * until that iteration runs out. Text reads consume an element through its end tag and pop its
 * node.
 */
package com.selnotia.xmlio;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;

import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A lazy cursor over an XMLStreamReader that tracks element nesting
 * and iterates the child elements and attributes of the current element.
 *
 */
public class XmlCursor {

    /**
     * Its position and current must move together; only advance, readTextInto and the constructor
     * call next().
     */
    private final XMLStreamReader reader;

    // internal classes
    public class XmlNode {
        /**
         * One level of nesting. Each node keeps a single child node that is reused for every
         * element at the next depth, so the chain never grows beyond the deepest nesting seen.
         */
        final XmlNode parent;
        XmlNode child = null;

        /**
         * The last event seen while this node was current; -1 until then.
         */
        int event = -1;
        ChildIterator childIterator = null;
        boolean textDone = false;
        AttributeIterator attributeIterator = null;
        /**
         * True while an attribute iteration is running on this node, which makes text reads return
         * the attribute value.
         */
        boolean attributesDone = false;
        /**
         * Cleared when the element's end tag is read; ChildIterator stops on it.
         */
        boolean open = true;

        XmlNode(XmlNode parent) {
            this.parent = parent;
        }
    }

    private XmlNode current; //init to root node
    final private TextBuffer textBuffer;

    private class ChildIterator implements Iterable, Iterator
    {
        /**
         * Set once hasNext has moved to the next child, so repeated hasNext calls do not advance
         * the stream again.
         */
        private boolean advanced;
        private final XmlNode node;
        String name;

        void reset() {
            advanced = false;
        }
        @Override
        public boolean hasNext() {
            try {
                if (!advanced) {
                    for (;;) {
                        if (!node.open) {
                            break;
                        }
                        // advance() returns the node that was current before the event
                        if ((advance() != node) || (node.event != XMLStreamReader.START_ELEMENT)) {
                            continue;
                        }
                        name = reader.getLocalName();
                        if (name != null) {
                            break;
                        }
                    }
                }
                advanced = true;
                // Reaching the node's own end tag ends the iteration; the node stays closed until
                // startElement reopens it for a later element.
                if (!node.open) {
                    node.textDone = false;
                }
                return node.open;
            } catch (XMLStreamException ex) {
                // Wraps the checked stream error, since Iterator methods cannot declare it.
                throw new UndeclaredThrowableException(new XmlException(ex));
            }
        }
        public String nextName() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            advanced = false;
            return name;
        }
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
        @Override
        public Iterator iterator() {
            // Iterator and Iterable are the same object, so each children() call gives one pass
            // from the stream's present position.
            return this;
        }
        ChildIterator(XmlNode node) {
            this.node = node;
            reset();
        }

        @Override
        public Object next() {
            return nextName();
        }
    }

    private class AttributeIterator implements Iterable, Iterator {

        void reset() {
            // Setting attributesDone true here marks attribute mode as started, not finished.
            node.attributesDone = true;
            scanned = false;
            index = -1;
            name = null;
        }
        @Override
        public boolean hasNext() {
            if (!scanned) {
                name = null;
                // Skips attributes whose local name is null. These StAX calls need the reader on
                // the start tag of current's element, so attributes must be iterated before any
                // text or child read moves it on.
                while (++index < reader.getAttributeCount()) {
                    name = reader.getAttributeLocalName(index);
                    if (name != null) {
                        break;
                    }
                }
                scanned = true;
            }
            if (name == null) {
                // With no attribute left, attribute mode ends and hasNext returns false.
                node.attributesDone = false;
            }
            return node.attributesDone;
        }
        public String nextName() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            scanned = false;
            return name;
        }
        @Override
        public Iterator iterator() {
            return this;
        }
        String value() {
            // Uses the index of the name last returned. A later hasNext moves index, so read the
            // value before calling it.
            return reader.getAttributeValue(index);
        }
        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        AttributeIterator(XmlNode node) {
            this.node = node;
            reset();
        }
        XmlNode node;
        String name; //cache results
        protected boolean scanned; //cache flag
        int index;

        @Override
        public Object next() {
            return nextName();
        }
    }

    public Iterable children() {
        // Fails with AssertionError when textDone is set. A second call reuses the node's iterator
        // after reset.
        if (current.textDone) {
            throw new AssertionError();
        }
        if (current.childIterator == null) {
            current.childIterator = new ChildIterator(current);
        } else {
            current.childIterator.reset();
        }
        return current.childIterator;
    }
    public Iterable attributes() {
        // Starting a new attribute pass while one is still running raises AssertionError.
        if (current.attributesDone) {
            throw new AssertionError();
        }
        if (current.attributeIterator == null) {
            current.attributeIterator = new AttributeIterator(current);
        } else {
            current.attributeIterator.reset();
        }
        return current.attributeIterator;
    }
    public String text() throws XmlException {
        if (current.attributesDone) {
            // In attribute mode this returns the value of the attribute last named, or null if no
            // attribute iterator exists.
            if (current.attributeIterator != null) {
                return current.attributeIterator.value();
            } else {
                return null;
            }
        }
        // Otherwise reads the element text, which consumes the element through its end tag.
        readTextInto(textBuffer);
        return textBuffer.toString();
    }
    public String rawText() throws XmlException {
        if (current.attributesDone) {
            // Same as text(), but without the null check on the attribute iterator.
            return current.attributeIterator.value();
        }
        readTextInto(textBuffer);
        return textBuffer.toString();
    }

    public int readInt() throws XmlException, NumberFormatException {
        readTextInto(textBuffer);
        intParser.parse(textBuffer);
        if (!intParser.isValid()) {
            throw new NumberFormatException();
        }
        return intParser.intValue;
    }

    public double readDouble() throws XmlException, NumberFormatException {
        // Goes through text(), so it reads attribute values as well as element text; empty text
        // gives NaN.
        final String s = text();
        if (s.length() == 0) {
            return Double.NaN;
        }
        double ret = 0;
        ret = Double.parseDouble(s);
        return ret;
    }

    public boolean readBoolean() throws XmlException {
        readTextInto(textBuffer);
        boolean ret = false;
        // One character is true only when it is '1', and "true" gives true. Other texts are true
        // only if intParser accepts them as the integer 1.
        if (textBuffer.length() == 1) {
            ret = (textBuffer.charAt(0) == '1' ? true : false);
        } else if (textBuffer.contentEquals("true")) {
            ret = true;
        } else {
            intParser.parse(textBuffer);
            ret = intParser.isValid() && (intParser.intValue == 1);
        }
        return ret;
    }

    private XmlNode advance() throws XMLStreamException {
        // Character and other events keep the same node and record the event on it.
        final int event = reader.next();
        switch (event) {
            case XMLStreamReader.START_ELEMENT:
                return startElement(event);
            case XMLStreamReader.END_ELEMENT:
                return endNode(event);
            case XMLStreamReader.CHARACTERS:
            default:
                current.event = event;
                return current;
        }
    }

    private XmlNode startElement(int event) {
        final XmlNode ret = current;
        ret.event = event;
        // The child node is created once per depth and reused for every later element at that
        // depth.
        if (current.child == null) {
            current.child = new XmlNode(current);
        }
        current = current.child;
        current.open = true;
        return ret;
    }

    //pops an xml node.
    public XmlNode endNode(int event) {
        // Resets the popped node's flags so a reused node starts its next element clean. It
        // returns that node so ChildIterator can recognise its own end tag.
        final XmlNode ret = current;
        current.open = false;
        current.event = event;
        current.textDone = false;
        current.attributesDone = false;
        current = current.parent;
        return ret;
    }
    // reads the element text, or the current attribute value, into text
    void readTextInto(TextBuffer text) throws XmlException {
        try
        {
            if (!current.attributesDone) {
                // Element text can only be read right after the start tag, before any child has
                // been advanced to.
                if (reader.getEventType() != XMLStreamReader.START_ELEMENT) {
                    throw new XMLStreamException(
                        "parser must be on START_ELEMENT to read next text",
                        reader.getLocation());
                }

                text.clear();
                int eventType;
                // Comments and processing instructions are skipped, and character, CDATA,
                // whitespace and entity-reference events are appended. A nested element, the
                // document end or any other event throws.
                while ((eventType = reader.next()) != XMLStreamReader.END_ELEMENT) {
                    switch (eventType) {
                        case XMLStreamReader.COMMENT:

                        case XMLStreamReader.PROCESSING_INSTRUCTION:
                            continue;
                        case XMLStreamReader.CHARACTERS:

                        case XMLStreamReader.CDATA:

                        case XMLStreamReader.SPACE:

                        case XMLStreamReader.ENTITY_REFERENCE:
                            text.append(reader.getTextCharacters(), reader.getTextStart(), reader.getTextLength());
                            continue;
                        case XMLStreamReader.START_ELEMENT:
                            throw new XMLStreamException(
                                "element text content may not contain START_ELEMENT",
                                reader.getLocation());
                        case XMLStreamReader.END_DOCUMENT:
                            throw new XMLStreamException(
                                "unexpected end of document when reading element text content",
                                reader.getLocation());
                        case XMLStreamReader.START_DOCUMENT:

                        case XMLStreamReader.DTD:
                        default:
                            throw new XMLStreamException(
                                "Unexpected event type " + eventType,
                                reader.getLocation());
                    }
                }
                // The element's end tag has been consumed, so its node is popped and current
                // returns to the parent.
                endNode(eventType);
                return;
            }

            // Attribute mode without an iterator leaves text unchanged.
            if (current.attributeIterator == null) {
                return;
            }

            text.setText(current.attributeIterator.value());
            return;
        }
        catch (XMLStreamException e) {
            throw new XmlException(e);
        }
    }

    /**
     * Row 0 holds the five predefined XML entity references, and row 1 holds the character each
     * one stands for, at the same index.
     */
    private String [][] entityTable = {
        {"&amp;", "&lt;", "&gt;", "&apos;", "&quot;"},
        {"&", "<", ">", "'", "\""}
    };

    public XmlCursor(
        final InputStream s,
        final XMLInputFactory f,
        EngineContext options) throws XmlException
    {
        this.intParser = new CharBuffer(options);
        try {
            current = new XmlNode(null);
            textBuffer = new TextBuffer();
            reader = f.createXMLStreamReader(s);
            int event;
            // Skips the prolog up to the first start tag, so the root node begins on the document
            // element with its attributes readable.
            while (((event = reader.next()) != XMLStreamReader.START_ELEMENT)) { }
            current.event = event;
        }
        catch (XMLStreamException e) {
            throw new XmlException(e);
        }
    }

    ///
    /// Helper to parse int and boolean text.
    ///
    private CharBuffer intParser;

    /**
     * Calling next() on the returned reader moves the stream without updating current, which
     * leaves the node chain out of step.
     */
    public XMLStreamReader getReader() throws XmlException {
        return reader;
    }
}

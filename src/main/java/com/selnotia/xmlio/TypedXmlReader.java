/*
 * Gives typed reads over one XML stream. Names of child elements are resolved through one enum
 * map, and names of attributes through a second map that must be strict. Element text is parsed
 * into strings, ints, doubles, booleans or calendars: each read fetches the raw text from the
 * XmlStreamWrapper into a shared buffer and checks it with intParser. bind makes further readers
 * over the same source with other enum maps. Only the reader built by the public constructor
 * closes the source in end().
 */
package com.selnotia.xmlio;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XmlEscaper;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;

import javax.xml.stream.XMLInputFactory;

/**
 *
 * Implements the XmlReader interface on top of an XmlStreamWrapper,
 * binding element names to one enum map and attribute names to a strict one.
 *
 */
public final class TypedXmlReader implements XmlReader {

    /**
     * May be shared by several readers made through bind.
     */
    private final XmlStreamWrapper source;
    private final EnumNameMap fromBinding;
    private final EnumNameMap toBinding;
    /**
     * True only for a reader built by the public constructor.
     */
    private final boolean closeSource;

    private final XmlEscaper escaper = new XmlEscaper();

    ///
    /// Buffer for private methods.
    ///
    private final TextBuffer buffer = new TextBuffer();

    ///
    /// Helper to parse int and boolean text.
    ///
    private CharBuffer intParser;

    ///
    /// The options for this context
    ///
    private EngineContext options;

    /**
     * Wraps s in a new stream wrapper that this reader owns, so end() on this reader closes it.
     */
    public TypedXmlReader(
        final EnumNameMap from,
        final EnumNameMap to,
        final InputStream s,
        final XMLInputFactory f,
        EngineContext options) throws XmlException
    {
        this(from, to, new XmlStreamWrapper(s, f), true, options);
    }

    private TypedXmlReader(
        final EnumNameMap from,
        final EnumNameMap to,
        final XmlStreamWrapper source,
        final boolean closeSource,
        EngineContext options)
    {
        this.intParser = new CharBuffer(options);
        this.options = options;
        // Element names need a non-strict map and attribute names a strict one; any other
        // combination raises AssertionError rather than an XmlException.
        if (to.isStrict() && !from.isStrict()) {
            this.fromBinding = from;
            this.toBinding = to;
        } else {
            throw new AssertionError();
        }
        this.source = source;
        this.closeSource = closeSource;
    }

    @Override
    public XmlReader bind(final Class from, final Class to) throws XmlException
    {
        // The new reader shares source but has closeSource false, so its end() leaves the stream
        // open for the reader that owns it.
        return new TypedXmlReader(new EnumNameMap(from, false), new EnumNameMap(to, true), source, false, options);
    }

    @Override
    public void end() throws XmlException {
        // After end() on the owning reader, intParser is null, so readInt, readBoolean and
        // readCalendar can no longer be used.
        if (closeSource) {
            source.close();
            intParser = null;
            options = null;
        }
    }

    @Override
    public Iterable childNames() {
        return source.childElements(fromBinding);
    }

    @Override
    public Iterable<String> elements() {
        return source.childNames();
    }

    @Override
    public Iterable childElements(Enum name) {
        return source.childElements(fromBinding, name);
    }

    @Override
    public Iterable attributeNames() {
        return source.attributeEnums(toBinding);
    }

    @Override
    public Iterable attributeEnums(Enum name) {
        return source.attributeEnums(toBinding, name);
    }

    @Override
    public Iterable children() {
        // Returns the source's attribute names, not child elements.
        return source.attributeNames();
    }

    @Override
    public String text() throws XmlException {
        // Applies XmlEscaper.unescape to the source's current text before returning it.
        return XmlEscaper.unescape(source.currentText());
    }

    @Override
    public String localName() throws XmlException {
        // Returns the element text read by the source, not a local name.
        return source.readElementText();
    }

    @Override
    public String readContent(HashMap<String, String> map) throws XmlException {
        return source.readContent(map);
    }

    @Override
    public int readInt() throws XmlException, NumberFormatException {
        // Refills the shared buffer, which replaces whatever an earlier read left in it.
        source.readTextInto(buffer);
        intParser.parse(buffer);
        if (!intParser.isValid()) {
            throw new NumberFormatException();
        }
        return intParser.intValue;
    }

    @Override
    public double readDouble() throws XmlException, NumberFormatException {
        final String s = source.currentText();
        // Empty text gives NaN. Other text goes to Double.parseDouble, which throws
        // NumberFormatException when it cannot parse.
        if (s.length() == 0) {
            return Double.NaN;
        }
        double ret = 0;
        ret = Double.parseDouble(s);
        return ret;
    }

    @Override
    public boolean readBoolean() throws XmlException {
        source.readTextInto(buffer);
        boolean ret = false;
        // One character counts as true only when it is '1', so "0", "t" and "T" all give false.
        // Texts other than "true" are true only when intParser accepts them as the integer 1;
        // anything it rejects gives false rather than an exception.
        if (buffer.length() == 1) {
            ret = (buffer.charAt(0) == '1' ? true : false);
        } else if (buffer.contentEquals("true")) {
            ret = true;
        } else {
            intParser.parse(buffer);
            ret = intParser.isValid() && (intParser.intValue == 1);
        }
        return ret;
    }

    /**
    * Reads a 19-character xsd:dateTime value (yyyy-MM-ddTHH:mm:ss, no time zone)
    * as a Calendar in the default time zone.
    *
    */
    @Override
    public Calendar readCalendar() throws XmlException, IllegalArgumentException {
        // part is a fresh buffer on each call, reused for every field slice.
        final TextBuffer part = new TextBuffer();
        source.readTextInto(buffer);
        // A length of 19 matches yyyy-MM-ddTHH:mm:ss exactly, so a fractional second or a zone
        // suffix changes the length and is rejected.
        if (buffer.length() != 19) {
            throw new IllegalArgumentException();
        }

        int year, month, day, hour, minute, second;
        // The year takes indexes 0-3. Separators sit at 4 and 7 ('-'), 10 ('T'), and 13 and 16
        // (':'). Month, day, hour, minute and second take two digits each, at 5, 8, 11, 14 and 17.
        // Unparsable fields raise IllegalArgumentException, and range failures raise
        // AssertionError.
        part.set(buffer.slice(0, 4));
        intParser.parse(part);
        if (!intParser.isValid()) {
            throw new IllegalArgumentException();
        }
        year = intParser.intValue;
        if (year < 0) {
            throw new AssertionError();
        }

        part.set(buffer.slice(4, 5));
        if (part.getChar(0) != '-') {
            throw new IllegalArgumentException();
        }

        part.set(buffer.slice(5, 7));
        intParser.parse(part);
        if (!intParser.isValid()) {
            throw new IllegalArgumentException();
        }
        month = intParser.intValue;
        // Month is the only field checked against an upper bound.
        if (month < 1) {
            throw new AssertionError();
        } else if (month > 12) {
            throw new AssertionError();
        }
        // Calendar months count from zero, so text month 01 becomes 0 and 12 becomes 11.
        month--;

        part.set(buffer.slice(7, 8));
        if (part.getChar(0) != '-') {
            throw new IllegalArgumentException();
        }

        part.set(buffer.slice(8, 10));
        intParser.parse(part);
        if (!intParser.isValid()) {
            throw new IllegalArgumentException();
        }
        day = intParser.intValue;
        if (day < 0) {
            throw new AssertionError();
        }

        part.set(buffer.slice(10, 11));
        if (part.getChar(0) != 'T') {
            throw new IllegalArgumentException();
        }

        part.set(buffer.slice(11, 13));
        intParser.parse(part);
        if (!intParser.isValid()) {
            throw new IllegalArgumentException();
        }
        hour = intParser.intValue;
        if (hour < 0) {
            throw new AssertionError();
        }

        part.set(buffer.slice(13, 14));
        if (part.getChar(0) != ':') {
            throw new IllegalArgumentException();
        }

        part.set(buffer.slice(14, 16));
        intParser.parse(part);
        if (!intParser.isValid()) {
            throw new IllegalArgumentException();
        }
        minute = intParser.intValue;
        if (minute < 0) {
            throw new AssertionError();
        }

        part.set(buffer.slice(16, 17));
        if (part.getChar(0) != ':') {
            throw new IllegalArgumentException();
        }

        part.set(buffer.slice(17, 19));
        intParser.parse(part);
        if (!intParser.isValid()) {
            throw new IllegalArgumentException();
        }
        second = intParser.intValue;
        if (second < 0) {
            throw new AssertionError();
        }

        // Calendar.getInstance() is lenient by default, so values the checks above let through,
        // such as day 00 or hour 25, roll over into neighbouring fields instead of failing.
        final Calendar ret = Calendar.getInstance();
        ret.set(year, month, day, hour, minute, second);
        return ret;

    }

}

/*
 * Loads name/value pairs from an XML element's children into a map, lets a caller select one entry
 * by key or by position, then converts the selected value to int, double, boolean or Calendar. A
 * selection must come first, since every converter reads the value stored under currentKey. The
 * int, boolean and date converters share one TextBuffer and one CharBuffer parser, kept as fields
 * and reassigned on each call.
 */
package com.selnotia.rules;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.xmlio.XmlException;
import com.selnotia.xmlio.XmlReader;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class NamedValueCursor
{

  HashMap<String, String> values = new HashMap<String, String>();
  String currentKey = null;

  public NamedValueCursor(EngineContext context)
  {
    parser = new CharBuffer(context);
  }

  public void load(XmlReader reader) throws XmlException
  {
    // Clearing first means a reload replaces the earlier entries rather than adding to them;
    // currentKey keeps its old value.
    values.clear();
    for (String element : (Iterable<String>) reader.children())
    {
      String value = reader.localName();
      values.put(element, value);
    }
  }

  public int size()
  {
    return values.size();
  }

  /**
   * Walks the HashMap's entries, so an index picks whichever entry the hash iteration order puts
   * there, not load order. An index out of range returns false and keeps the previous selection.
   */
  public boolean selectByIndex(int selectedIndex)
  {
    int i = 0;
    for (Map.Entry<String, String> entry : values.entrySet())
    {
      if (i == selectedIndex)
      {
        currentKey = entry.getKey();
        return true;
      }
      i++;
    }
    return false;
  }

  public String getCurrentKey()
  {
    return currentKey;
  }

  public boolean selectByKey(String key)
  {
    if (values.containsKey(key))
    {
      currentKey = key;
      return true;
    }
    return false;
  }

  /**
   * Parses the selected value through the shared buffer and parser; when the parser rejects the
   * text it throws NumberFormatException instead of returning a default.
   */
  public int asInt() throws XmlException, NumberFormatException
  {
    String value = values.get(currentKey);
    buffer.assign(value);
    parser.setInput(buffer);
    if (parser.tryParseInt())
      return parser.intValue;
    else
      throw new NumberFormatException();
  }

  /**
   * @return Returns the currentValue.
   */
  public String getCurrentValue()
  {
    return values.get(currentKey);
  }

  public double asDouble() throws XmlException, NumberFormatException
  {
    String value = values.get(currentKey);
    // An empty value yields NaN instead of an exception; other text that cannot be parsed still
    // throws NumberFormatException from parseDouble.
    if(value.length()==0) return Double.NaN;
    return Double.parseDouble(value);
  }

  /**
   * A single character is true only if it is '1'. Longer text is true if it equals "true" or if
   * the int parser reads it as 1, so "0", "false" or "yes" all give false.
   */
  public boolean asBoolean() throws XmlException
  {
    String value = values.get(currentKey);
    buffer.assign(value);
    if (buffer.length() == 1)
    {
      return buffer.charAt(0) == '1';
    }
    else if (buffer.equalsText("true"))
      return true;
    else
    {
      parser.setInput(buffer);
      return parser.tryParseInt() && (parser.intValue == 1);
    }
  }

  /**
   * no tz support
   */
  public Calendar asCalendar() throws XmlException, IllegalArgumentException
  {
    String value = values.get(currentKey);
    buffer.assign(value);
    // Only the fixed 19-character form yyyy-MM-ddTHH:mm:ss is accepted, with no zone or fractional
    // seconds; any other length throws IllegalArgumentException.
    if (buffer.length() != 19)
    {
      throw new IllegalArgumentException();
    }

    int year;
    int month; // [0;11]
    int day;
    int hour;
    int minute;
    int second;
    TextBuffer tnb = new TextBuffer();

    //Year
    {
      // Each field is copied into tnb before parsing, so the parser sees only that slice of the
      // text.
      tnb.copyFrom(buffer.slice(0, 4)); // 4 digits
      parser.setInput(tnb);
      parser.tryParseInt();
      year = parser.intValue;
      // An out-of-range field throws AssertionError, while a wrong separator character throws
      // IllegalArgumentException.
      if (year < 0) throw new AssertionError();
    }

    tnb.copyFrom(buffer.slice(4, 5));
    if(tnb.getChar(0) != '-') throw new IllegalArgumentException(); // separator

    //Month
    {
      tnb.copyFrom(buffer.slice(5, 7)); // 2 digits
      parser.setInput(tnb);
      parser.tryParseInt();
      if (parser.intValue < 1) throw new AssertionError();
      if (parser.intValue > 12) throw new AssertionError();
      // Calendar months are zero-based, so text 01 becomes 0 and 12 becomes 11.
      month = parser.intValue - 1;
    }

    tnb.copyFrom(buffer.slice(7, 8));
    if(tnb.getChar(0) != '-') throw new IllegalArgumentException(); // separator

    //Day
    {
      tnb.copyFrom(buffer.slice(8, 10)); // 2 digits
      parser.setInput(tnb);
      parser.tryParseInt();
      day = parser.intValue;
      if (day < 0) throw new AssertionError();
    }

    tnb.copyFrom(buffer.slice(10, 11));
    if(tnb.getChar(0) != 'T') throw new IllegalArgumentException(); // separator

    //Hour
    {
      tnb.copyFrom(buffer.slice(11, 13)); // 2 digits
      parser.setInput(tnb);
      parser.tryParseInt();
      hour = parser.intValue;
      if (hour < 0) throw new AssertionError();
    }

    tnb.copyFrom(buffer.slice(13, 14));
    if(tnb.getChar(0) != ':') throw new IllegalArgumentException(); // separator

    //Minute
    {
      tnb.copyFrom(buffer.slice(14, 16)); // 2 digits
      parser.setInput(tnb);
      parser.tryParseInt();
      minute = parser.intValue;
      if (minute < 0) throw new AssertionError();
    }

    tnb.copyFrom(buffer.slice(16, 17));
    if(tnb.getChar(0) != ':') throw new IllegalArgumentException(); // separator
    
    //Second
    {
      tnb.copyFrom(buffer.slice(17, 19)); // 2 digits
      parser.setInput(tnb);
      parser.tryParseInt();
      second = parser.intValue;
      if (second < 0) throw new AssertionError();
    }

    // getInstance starts from the current time in the default zone, and set does not touch
    // milliseconds, so they keep the current time's value.
    Calendar calendar = Calendar.getInstance();
    calendar.set(year, month, day, hour, minute, second);
    return calendar;
  }
  /**
   * Scratch text reassigned by every converter except asDouble.
   */
  private TextBuffer buffer = new TextBuffer();
  private CharBuffer parser;
}

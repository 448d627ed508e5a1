/*
 * Declares a reader for typed XML input that offers iterables over child elements and attributes,
 * either by name or as enum constants optionally narrowed to one filter constant. It also reads
 * the current text as a string, int, double, boolean or Calendar, gives the local name, and
 * re-reads content given a map of relationship ids.
 */
package com.selnotia.xmlio;

import java.util.Calendar;
import java.util.HashMap;

public abstract interface XmlReader
{
  public abstract XmlReader bind(Class type, Class relType)
    throws XmlException;

  public abstract void end()
    throws XmlException;

  public abstract Iterable childNames();

  public abstract Iterable childElements(Enum filter);

  public abstract Iterable attributeNames();

  public abstract Iterable attributeEnums(Enum filter);

  public abstract String text()
    throws XmlException;

  public abstract int readInt()
    throws XmlException, NumberFormatException;

  public abstract double readDouble()
    throws XmlException, NumberFormatException;

  public abstract boolean readBoolean()
    throws XmlException;

  public abstract Calendar readCalendar()
    throws XmlException, IllegalArgumentException;

  public abstract Iterable<String> elements();

  public abstract Iterable children();
  
  public abstract String localName()
    throws XmlException;

  public abstract String readContent(HashMap<String,String> relIds)
	throws XmlException;
}

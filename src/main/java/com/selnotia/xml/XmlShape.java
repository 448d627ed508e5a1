package com.selnotia.xml;

/**
 * A shape element of an XML drawing part, as the reader of the part hands it to the parser of its
 * kind of shape.
 */
public interface XmlShape
{
}

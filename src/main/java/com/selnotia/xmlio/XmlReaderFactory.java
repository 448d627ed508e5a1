/*
 * Builds XmlReader instances backed by a StAX parser with DTD support and external entities
 * switched off. createReader wraps the element enum in a non-strict EnumNameMap and the
 * relationship enum in a strict one.
 */
package com.selnotia.xmlio;

import com.selnotia.util.EngineContext;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;

public class XmlReaderFactory
{
  /**
   * If creating or configuring the default factory throws anything, it falls back to newFactory
   * with this class's loader. There an unsupported property is ignored and keeps the parser's
   * default, while a failure of newFactory itself propagates.
   */
  private XMLInputFactory createXmlInputFactory()
  {
    XMLInputFactory result = null;
    try {
      result = XMLInputFactory.newInstance();
      result.setProperty("javax.xml.stream.supportDTD", Boolean.valueOf(false));
      result.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.valueOf(false));
    } catch (Throwable t) {
      result = XMLInputFactory.newFactory("javax.xml.stream.XMLInputFactory", getClass().getClassLoader());
      try {
        result.setProperty("javax.xml.stream.supportDTD", Boolean.valueOf(false));
        result.setProperty("javax.xml.stream.isSupportingExternalEntities", Boolean.valueOf(false));
      } catch (IllegalArgumentException e) {
        // property not supported by this implementation
      }
    }

    return result;
  }

  public XmlReader createReader(Class type, Class relType, InputStream is, EngineContext engineContext) throws XmlException {
    return new TypedXmlReader(new EnumNameMap(type, false), new EnumNameMap(relType, true), is, createXmlInputFactory(), engineContext);
  }
}

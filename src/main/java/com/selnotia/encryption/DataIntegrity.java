/*
 * Holds the two HMAC byte arrays of a dataIntegrity element, decoded from its attributes and
 * encoded again when written as XML.
 */
package com.selnotia.encryption;

import com.selnotia.util.RefUtil;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * specifies the contents of the data integrity fields
 */
public class DataIntegrity {
	/** encrypted HMAC key */
	public byte[] encryptedHmacKey;
	/** encrypted HMAC value */
	public byte[] encryptedHmacValue;

	public void parse(XmlReader xr) throws XmlException {
		// Other attributes are ignored, and a missing one leaves its field as it was (null on a
		// new object).
		for (XmlNames.Attribute attr : (Iterable<XmlNames.Attribute>) xr.attributes()) {
			switch (attr) {
			case encryptedHmacKey:
				encryptedHmacKey = RefUtil.decode(xr.getString());
				break;
			case encryptedHmacValue:
				encryptedHmacValue = RefUtil.decode(xr.getString());
				break;
			default:
			}
		}
	}

	public void writeXml(XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("dataIntegrity");
		xw.writeAttribute("encryptedHmacKey", RefUtil.encode(encryptedHmacKey));
		xw.writeAttribute("encryptedHmacValue", RefUtil.encode(encryptedHmacValue));
		xw.writeEndElement();
	}
}

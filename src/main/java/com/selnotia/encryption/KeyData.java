package com.selnotia.encryption;

import com.selnotia.util.RefUtil;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/** specifies details for the encryption settings of the key data */
public class KeyData {
	/** salt size */
	public int saltSize = 16;
	/** block size */
	public int blockSize = 16;
	/** the cipher algorithm to use */
	public String cipherAlgorithm = "AES";
	/** the block chaining mode used for the cipher algorithm */
	public String cipherChaining = "ChainingModeCBC";
	/** specifies the hash algorithm to use. */
	public String hashAlgorithm = "SHA1";
	/** specifies the key bits */
	public int keyBits = 128;
	/** hash size */
	public int hashSize = 20;
	/** salt value */
	public byte[] saltValue;

	public void parse(XmlReader xr) throws XmlException {
		for (XmlNames.Attribute attr : (Iterable<XmlNames.Attribute>) xr.attributes()) {
			switch (attr) {
			case saltSize:
				saltSize = xr.getInt();
				break;
			case blockSize:
				blockSize = xr.getInt();
				break;
			case keyBits:
				keyBits = xr.getInt();
				break;
			case hashSize:
				hashSize = xr.getInt();
				break;
			case cipherAlgorithm:
				cipherAlgorithm = xr.getString();
				break;
			case cipherChaining:
				cipherChaining = xr.getString();
				break;
			case hashAlgorithm:
				hashAlgorithm = xr.getString();
				break;
			case saltValue:
				saltValue = RefUtil.decode(xr.getString());
				break;
			default:
			}
		}
	}

	public void writeXml(XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("keyData");
		xw.writeAttribute("saltSize", String.valueOf(saltSize));
		xw.writeAttribute("blockSize", String.valueOf(blockSize));
		xw.writeAttribute("keyBits", String.valueOf(keyBits));
		xw.writeAttribute("hashSize", String.valueOf(hashSize));
		xw.writeAttribute("cipherAlgorithm", String.valueOf(cipherAlgorithm));
		xw.writeAttribute("cipherChaining", String.valueOf(cipherChaining));
		xw.writeAttribute("hashAlgorithm", String.valueOf(hashAlgorithm));
		xw.writeAttribute("saltValue", RefUtil.encode(saltValue));
		xw.writeEndElement();
	}
}

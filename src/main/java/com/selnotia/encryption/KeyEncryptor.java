package com.selnotia.encryption;

import com.selnotia.util.RefUtil;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * the settings of the password key encryptor.
 */
public class KeyEncryptor {
	/** default cipher algorithm on a KeyEncryptor */
	public String defaultCipherAlgorithm = "AES";
	/** default cipher chaining on a KeyEncryptor */
	public String defaultCipherChaining = "ChainingModeCBC";
	/** default hash algorithm on a KeyEncryptor */
	public String defaultHashAlgorithm = "SHA1";
	/** the default hash size on a KeyEncryptor */
	public int defaultHashSize = 20;
	/** the default key bits on a KeyEncryptor */
	public int defaultKeyBits = 128;
	/** the default spin count on a KeyEncryptor */
	public int defaultSpinCount = 100000;
	/** the block size on a KeyEncryptor */
	public int defaultBlockSize = 16;
	/** cipher algorithm on a KeyEncryptor */
	public String cipherAlgorithm = "AES";
	/** cipher chaining on a KeyEncryptor */
	public String cipherChaining = "ChainingModeCBC";
	/** hash algorithm on a KeyEncryptor */
	public String hashAlgorithm = "SHA1";
	/** hash size on a KeyEncryptor */
	public int hashSize = 20;
	/** specifies the key bits */
	public int keyBits = 128;
	/** salt size */
	public int saltSize = 16;
	/** salt value */
	public byte[] saltValue;
	/** specifies the number of times the hashing function is run */
	public int spinCount = 100000;
	/** encrypted verifier hash input */
	public byte[] encryptedVerifierHashInput;
	/** encrypted verifier hash value */
	public byte[] encryptedVerifierHashValue;
	/** encrypted key value */
	public byte[] encryptedKeyValue;

	public void parseKeyEncryptor(XmlReader xr) throws XmlException {
		for (XmlNames.Element e : (Iterable<XmlNames.Element>) xr.elements()) {
			switch (e) {
			case keyEncryptor:
				parseEncryptedKey(xr);
				break;
			default:
			}
		}
	}

	public void parseEncryptedKey(XmlReader xr) throws XmlException {
		for (XmlNames.Element e : (Iterable<XmlNames.Element>) xr.elements()) {
			switch (e) {
			case p_encryptedKey:
				parseKeyAttributes(xr);
				break;
			default:
			}
		}
	}

	public void parseKeyAttributes(XmlReader xr) throws XmlException {
		for (XmlNames.Attribute attr : (Iterable<XmlNames.Attribute>) xr.attributes()) {
			switch (attr) {
			case spinCount:
				spinCount = xr.getInt();
				break;
			case saltSize:
				saltSize = xr.getInt();
				break;
			case blockSize:
				defaultBlockSize = xr.getInt();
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
			case encryptedVerifierHashInput:
				encryptedVerifierHashInput = RefUtil.decode(xr.getString());
				break;
			case encryptedVerifierHashValue:
				encryptedVerifierHashValue = RefUtil.decode(xr.getString());
				break;
			case encryptedKeyValue:
				encryptedKeyValue = RefUtil.decode(xr.getString());
				break;
			default:
			}
		}
	}

	public void writeXml(XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("keyEncryptor");
		xw.writeAttribute("uri", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");
		xw.writeStartElement("p", "encryptedKey", "http://schemas.microsoft.com/office/2006/keyEncryptor/password");
		xw.writeAttribute("spinCount", String.valueOf(spinCount));
		xw.writeAttribute("saltSize", String.valueOf(saltSize));
		xw.writeAttribute("blockSize", String.valueOf(defaultBlockSize));
		xw.writeAttribute("keyBits", String.valueOf(keyBits));
		xw.writeAttribute("hashSize", String.valueOf(hashSize));
		xw.writeAttribute("cipherAlgorithm", String.valueOf(cipherAlgorithm));
		xw.writeAttribute("cipherChaining", String.valueOf(cipherChaining));
		xw.writeAttribute("hashAlgorithm", String.valueOf(hashAlgorithm));
		xw.writeAttribute("saltValue", RefUtil.encode(saltValue));
		xw.writeAttribute("encryptedVerifierHashInput", RefUtil.encode(encryptedVerifierHashInput));
		xw.writeAttribute("encryptedVerifierHashValue", RefUtil.encode(encryptedVerifierHashValue));
		xw.writeAttribute("encryptedKeyValue", RefUtil.encode(encryptedKeyValue));
		xw.writeEndElement();
		xw.writeEndElement();
	}
}

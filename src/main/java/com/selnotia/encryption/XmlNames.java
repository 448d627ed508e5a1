package com.selnotia.encryption;

/**
 * The element and attribute names of the encryption information of an agile-encrypted package.
 */
public final class XmlNames {

	private XmlNames() {
	}

	/**
	 * Element names; p_ marks the password key encryptor namespace.
	 */
	public enum Element {
		keyData,
		dataIntegrity,
		keyEncryptors,
		keyEncryptor,
		p_encryptedKey
	}

	public enum Attribute {
		spinCount,
		saltSize,
		blockSize,
		keyBits,
		hashSize,
		cipherAlgorithm,
		cipherChaining,
		hashAlgorithm,
		saltValue,
		encryptedVerifierHashInput,
		encryptedVerifierHashValue,
		encryptedKeyValue,
		encryptedHmacKey,
		encryptedHmacValue
	}
}

package com.selnotia.crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.selnotia.encryption.AesCipher;
import com.selnotia.encryption.ByteUtil;
import com.selnotia.encryption.CryptoUtil;
import com.selnotia.encryption.DataIntegrity;
import com.selnotia.encryption.KeyData;
import com.selnotia.encryption.KeyDerivation;
import com.selnotia.encryption.KeyEncryptor;
import com.selnotia.encryption.XmlNames;
import com.selnotia.storage.Storage;
import com.selnotia.xml.NamespaceResolver;
import com.selnotia.xml.XmlException;
import com.selnotia.xml.XmlReader;

/**
 * Decrypts an OOXML package kept in a compound file. init reads the EncryptionInfo stream: the
 * key size, salt and verifier of standard encryption, or, for the agile form (version 4.4), the
 * key data, data integrity and password key encryptor of its XML descriptor, which AgileDecryptor
 * uses. This class itself decrypts standard encryption: the AES key is derived from the password
 * and the salt, checked against the verifier, and the EncryptedPackage stream is decrypted in
 * 16-byte blocks.
 */
public class BaseCrypter
	{
		private static final String ENCRYPTION_NAMESPACE = "http://schemas.microsoft.com/office/2006/encryption";
		private static final String PASSWORD_NAMESPACE = "http://schemas.microsoft.com/office/2006/keyEncryptor/password";

		/** The compound file that holds the EncryptionInfo and EncryptedPackage streams. */
		protected Storage storage;

		/** The key that decrypts the package, set once a password is accepted. */
		protected byte[] secretKey;

		/** The parts of an agile descriptor. */
		protected final KeyData keyData = new KeyData();
		protected final DataIntegrity dataIntegrity = new DataIntegrity();
		protected final KeyEncryptor keyEncryptor = new KeyEncryptor();

		private int keySize;
		private byte[] salt;
		private byte[] encryptedVerifier;
		private int verifierHashSize;
		private byte[] encryptedVerifierHash;

		public void init(Storage storage) throws IOException
			{
				this.storage = storage;
				this.secretKey = null;
				byte[] info = storage.openStream("EncryptionInfo", Storage.READ).toByteArray();
				int major = (info[0] & 0xff) | (info[1] & 0xff) << 8;
				int minor = (info[2] & 0xff) | (info[3] & 0xff) << 8;
				if (major == 4 && minor == 4)
					readDescriptor(info);
				else
					readStandard(info);
			}

		/**
		 * Version, flags and header size, the header (its key size 16 bytes in), then the
		 * verifier: salt size, salt, encrypted verifier, verifier hash size and encrypted hash.
		 */
		private void readStandard(byte[] info) throws IOException
			{
				if (info.length < 12)
					throw new IOException("Not a valid encrypted file.");
				int headerSize = ByteUtil.getInt(info, 8);
				keySize = ByteUtil.getInt(info, 12 + 16);
				int at = 12 + headerSize;
				int saltSize = ByteUtil.getInt(info, at);
				at += 4;
				salt = copy(info, at, saltSize);
				at += saltSize;
				encryptedVerifier = copy(info, at, 16);
				at += 16;
				verifierHashSize = ByteUtil.getInt(info, at);
				at += 4;
				encryptedVerifierHash = copy(info, at, info.length - at);
			}

		private static byte[] copy(byte[] source, int offset, int length) throws IOException
			{
				if (offset < 0 || length < 0 || offset + length > source.length)
					throw new IOException("Not a valid encrypted file.");
				byte[] result = new byte[length];
				System.arraycopy(source, offset, result, 0, length);
				return result;
			}

		/**
		 * The XML descriptor after the version and the reserved field of an agile EncryptionInfo.
		 */
		private void readDescriptor(byte[] info) throws IOException
			{
				NamespaceResolver namespaces = new NamespaceResolver(ENCRYPTION_NAMESPACE);
				namespaces.addNamespace("p", PASSWORD_NAMESPACE);
				try
					{
						XmlReader xr = new XmlReader(namespaces, XmlNames.Element.class, XmlNames.Attribute.class,
								new ByteArrayInputStream(info, 8, info.length - 8));
						for (XmlNames.Element e : (Iterable<XmlNames.Element>) xr.elements())
							{
								switch (e)
									{
									case keyData:
										keyData.parse(xr);
										break;
									case dataIntegrity:
										dataIntegrity.parse(xr);
										break;
									case keyEncryptors:
										keyEncryptor.parseKeyEncryptor(xr);
										break;
									default:
									}
							}
						xr.close();
					} catch (XmlException e)
					{
						throw new IOException("Not a valid encrypted file.", e);
					}
			}

		/**
		 * Derives the key from the password and keeps it when the verifier decrypted with it
		 * matches its decrypted hash; false for a wrong password.
		 */
		public boolean setPassword(String password)
			{
				secretKey = null;
				byte[] key = CryptoUtil.hashPasswordKey(password, salt, keySize / 8);
				if (key == null)
					return false;
				AesCipher cipher = new AesCipher(keySize, key);
				byte[] verifier = CryptoUtil.processBlocks(encryptedVerifier, false, 16, cipher);
				byte[] verifierHash = CryptoUtil.processBlocks(encryptedVerifierHash, false, 16, cipher);
				byte[] hash = KeyDerivation.sha1(verifier);
				if (hash == null || verifierHash.length < verifierHashSize
						|| !matchesAt(hash, 0, verifierHash, 0, Math.min(hash.length, verifierHashSize)))
					return false;
				secretKey = key;
				return true;
			}

		/**
		 * The package decrypted with the key of the accepted password: the stream's first 8 bytes
		 * give the size of the package, the blocks after them hold it.
		 */
		public ByteArrayOutputStream decrypt() throws IOException
			{
				if (secretKey == null)
					throw new IOException("Workbook is protected and password wasn't specified.");
				byte[] data = storage.openStream("EncryptedPackage", Storage.READ).toByteArray();
				if (data.length < 8)
					throw new IOException("Not a valid encrypted file.");
				long size = ByteUtil.toLong(data, 0);
				byte[] blocks = copy(data, 8, (data.length - 8) / 16 * 16);
				byte[] plain = CryptoUtil.processBlocks(blocks, false, 16, new AesCipher(keySize, secretKey));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				out.write(plain, 0, (int) Math.min(size, plain.length));
				return out;
			}

		/**
		 * Whether the two arrays hold the same bytes.
		 */
		protected boolean matches(byte[] a, byte[] b)
			{
				return a != null && b != null && a.length == b.length && matchesAt(a, 0, b, 0, a.length);
			}

		/**
		 * Whether length bytes of a from aOffset equal those of b from bOffset.
		 */
		protected boolean matchesAt(byte[] a, int aOffset, byte[] b, int bOffset, int length)
			{
				if (a == null || b == null || aOffset + length > a.length || bOffset + length > b.length)
					return false;
				for (int i = 0; i < length; i++)
					{
						if (a[aOffset + i] != b[bOffset + i])
							return false;
					}
				return true;
			}
	}

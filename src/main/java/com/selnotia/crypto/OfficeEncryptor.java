package com.selnotia.crypto;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import com.selnotia.encryption.AesCipher;
import com.selnotia.encryption.ByteUtil;
import com.selnotia.encryption.CryptoUtil;
import com.selnotia.encryption.EncryptionHeader;
import com.selnotia.encryption.EntryList;
import com.selnotia.encryption.KeyValue;
import com.selnotia.encryption.Section;
import com.selnotia.encryption.StringList;
import com.selnotia.io.DataSource;
import com.selnotia.io.RandomAccessWriter;
import com.selnotia.storage.Storage;
import com.selnotia.storage.StorageOutputStream;

public class OfficeEncryptor
	{
		// Encrypted package parameters
		private static int algId = 0x00006606; // AES 128
		private static String providerName = "Microsoft Enhanced RSA and AES Cryptographic Provider (Prototype)";
		private static int headerSize = 36;
		private static int providerType = 24;
		private static int versionFlags = 0x00020003;
		private static int saltSize = 16;
		private static int hashAlgId = 0x00008004;

		protected byte[] randomBytes(int length)
			{
				byte[] dest = new byte[length];
				SecureRandom random = new SecureRandom();
				int maxByte = 1 << 8;
				for (int i = 0; i < length; i++)
					{
						dest[i] = (byte)random.nextInt(maxByte);
					}

				return dest;
			}

		private byte[] encryptKeyBlob(byte[] keyBlob, byte[] encryptedKey)
			{
				AesCipher key = new AesCipher(encryptedKey.length * 8, encryptedKey);
				return CryptoUtil.processBlocks(keyBlob, true, encryptedKey.length, key);
			}

		public void encryptPackage(DataSource memStream, String password,
				Storage storage) throws IOException
			{
				byte[] encryptedKey = writeEncryptionInfo(storage, password);
				writeDataSpaces(storage);

				StorageOutputStream mStream = storage.createStream("EncryptedPackage", 18);
				try
					{
						mStream.write(ByteUtil.toBytes(memStream.length()), 0, 8);
						encryptStream(memStream, encryptedKey, mStream);
					} finally
					{
						mStream.close();
					}
			}

		private void encryptStream(DataSource memStream, byte[] encryptedKey, StorageOutputStream mStream) throws IOException
			{
				AesCipher key = new AesCipher(encryptedKey.length * 8, encryptedKey);

				int blockSize = 0x10;
				byte[] src = new byte[blockSize];
				byte[] dest = new byte[blockSize];
				while (memStream.read(src, 0, blockSize) > 0)
					{
						key.encrypt(src, dest);
						mStream.write(dest, 0, dest.length);
					}
			}

		private void writeDataSpaces(Storage storage) throws IOException
			{
				if (storage == null)
					{
						throw new IOException("root");
					}

				Storage dataSpaces = storage.createStorage("\u0006DataSpaces", 18);

				writeDataSpaceInfo(dataSpaces);
				writeTransformInfo(dataSpaces);
				writeVersion(dataSpaces);

				writeDataSpaceMap(dataSpaces);

				dataSpaces.close();
			}

		private byte[] writeEncryptionInfo(Storage storage, String password)
				throws IOException
			{
				// 16 bytes
				byte[] keySalt = randomBytes(16);
				int encryptedKeySize = 16;

				byte[] encryptedKey = CryptoUtil.hashPasswordKey(password, keySalt, encryptedKeySize);
				byte[] verifySalt = randomBytes(0x10);

				StorageOutputStream mStream = storage.createStream("EncryptionInfo", 18);
				try
					{
						EncryptionInfoBuilder builder = new EncryptionInfoBuilder();

						builder.versionFlags = versionFlags;

						EncryptionHeader eHeader = builder.header;

						eHeader.setHeaderFlags(algId);
						eHeader.setAlgorithmId(hashAlgId);
						eHeader.setKeySize(0x80);
						eHeader.setProviderType(providerType);
						eHeader.setReserved1(0);
						eHeader.setReserved2(0);
						eHeader.setCspName(providerName);

						// Process verifier

						EncryptionVerifier eVerifier = builder.verifier;
						eVerifier.setSalt(keySalt);
						byte[] encryptVerifySalt = encryptKeyBlob(verifySalt, encryptedKey);
						eVerifier.setEncryptedVerifier(encryptVerifySalt);

						byte[] hashVerifySalt = MessageDigest.getInstance("SHA").digest(verifySalt);
						byte[] padding;

						int r = hashVerifySalt.length % 16;
						int len = hashVerifySalt.length;

						eVerifier.setVerifierHashSize(len);

						if (r != 0)
							{
								padding = new byte[16 - r];
								hashVerifySalt = CryptoUtil.concat(hashVerifySalt, padding);
							}

						byte[] finalVerifySalt = encryptKeyBlob(hashVerifySalt, encryptedKey);
						eVerifier.setEncryptedVerifierHash(finalVerifySalt);

						builder.write(mStream);
					} catch (IOException e)
					{
						throw e;
					} catch (Exception e)
					{
						throw new IOException(e);
					} finally
					{
						mStream.close();
					}

				return encryptedKey;
			}

		protected void writeDataSpaceInfo(Storage dataSpaces) throws IOException
			{
				Storage dataSpaceInfo = dataSpaces.createStorage("DataSpaceInfo", 18);
				StorageOutputStream stream = dataSpaceInfo.createStream("StrongEncryptionDataSpace", 18);
				StringList writer = new StringList();
				writer.getStrings().add("StrongEncryptionTransform");
				RandomAccessWriter out = new RandomAccessWriter();
				writer.write(out);
				stream.write(out.toByteArray(), 0, (int) out.length());
				stream.close();
				dataSpaceInfo.close();
			}

		protected void writeDataSpaceMap(Storage dataSpaces) throws IOException
			{
				if (dataSpaces == null)
					{
						throw new IOException("dataSpaces");
					}

				EntryList writer = new EntryList();
				Section entry = new Section();
				KeyValue reference = new KeyValue(0, "EncryptedPackage");
				writer.getItems().add(entry);
				entry.getChildren().add(reference);
				entry.setName("StrongEncryptionDataSpace");

				StorageOutputStream stream = dataSpaces.createStream("DataSpaceMap", 18);
				RandomAccessWriter out = new RandomAccessWriter();
				writer.write(out);
				stream.write(out.toByteArray(), 0, (int) out.length());
				stream.close();
			}

		protected void writeTransformInfo(Storage dataSpaces) throws IOException
			{
				Storage transformInfo = dataSpaces.createStorage("TransformInfo", 18);
				Storage strongTransform = transformInfo.createStorage("StrongEncryptionTransform", 18);
				StorageOutputStream stream = strongTransform.createStream("\u0006Primary", 18);

				TransformInfoWriter transformInfoWriter = new TransformInfoWriter();
				transformInfoWriter.setMajorVersion(1);
				transformInfoWriter.setTransformId("{FF9A3F03-56EF-4613-BDD5-5A41C1D07246}");
				transformInfoWriter.setName("Microsoft.Container.EncryptionTransform");
				transformInfoWriter.setReaderVersion(1);
				transformInfoWriter.setUpdaterVersion(1);
				transformInfoWriter.setWriterVersion(1);
				transformInfoWriter.write(stream);

				CipherNameWriter cipherNameWriter = new CipherNameWriter();
				cipherNameWriter.setCipherName("AES128");
				cipherNameWriter.write(stream);

				stream.close();
				strongTransform.close();
				transformInfo.close();
			}

		protected void writeVersion(Storage dataSpaces) throws IOException
			{
				if (dataSpaces == null)
					{
						throw new IOException("dataSpaces");
					}

				StorageOutputStream stream = dataSpaces.createStream("Version", 18);
				VersionWriter writer = new VersionWriter();
				writer.write(stream);
				stream.close();
			}
	}

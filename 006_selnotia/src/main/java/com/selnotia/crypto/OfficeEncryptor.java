package com.selnotia.crypto;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import com.selnotia.storage.SeekableStream;
import com.selnotia.storage.StorageDirectory;
import com.selnotia.storage.WritableStream;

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
				CipherKey key = new CipherKey(CipherKey.ALGORITHM, encryptedKey);
				return AesCipher.process(keyBlob, true, encryptedKey.length, key);
			}

		public void encryptPackage(SeekableStream memStream, String password,
				StorageDirectory storage) throws IOException
			{
				byte[] encryptedKey = writeEncryptionInfo(storage, password);
				writeDataSpaces(storage);

				WritableStream mStream = storage.createStream("EncryptedPackage", 18);
				mStream.write(ByteUtil.longToBytes(memStream.length()), 0, 8);
				encryptStream(memStream, encryptedKey, mStream);
				mStream.commit();
			}

		private void encryptStream(SeekableStream memStream, byte[] encryptedKey, WritableStream mStream) throws IOException
			{
				CipherKey key = new CipherKey(CipherKey.ALGORITHM, encryptedKey);

				int blockSize = 0x10;
				byte[] src = new byte[blockSize];
				byte[] dest = new byte[blockSize];
				while (memStream.read(src, 0, blockSize) > 0)
					{
						key.encryptBlock(src, dest);
						mStream.write(dest, 0, dest.length);
					}
			}

		private void writeDataSpaces(StorageDirectory storage) throws IOException
			{
				if (storage == null)
					{
						throw new IOException("root");
					}

				StorageDirectory dataSpaces = storage.createStorage("\u0006DataSpaces", 18);

				writeDataSpaceInfo(dataSpaces);
				writeTransformInfo(dataSpaces);
				writeVersion(dataSpaces);

				writeDataSpaceMap(dataSpaces);

				dataSpaces.commit();
			}

		private byte[] writeEncryptionInfo(StorageDirectory storage, String password)
				throws IOException
			{
				// 16 bytes
				byte[] keySalt = randomBytes(16);
				int encryptedKeySize = 16;

				byte[] encryptedKey = AesCipher.deriveKey(password, keySalt, encryptedKeySize);
				byte[] verifySalt = randomBytes(0x10);

				WritableStream mStream = storage.createStream("EncryptionInfo", 18);
				try
					{
						EncryptionInfoBuilder builder = new EncryptionInfoBuilder();

						builder.versionFlags = versionFlags;
						builder.headerSize = headerSize;

						EncryptionHeader eHeader = builder.header;

						eHeader.setHeaderSize(headerSize);
						eHeader.setAlgId(algId);
						eHeader.setAlgHashId(hashAlgId);
						eHeader.setKeySize(0x80);
						eHeader.setProviderType(providerType);
						eHeader.setReserved1(0);
						eHeader.setReserved2(0);
						eHeader.setProviderName(providerName);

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
								hashVerifySalt = AesCipher.pad(hashVerifySalt, padding);
							}

						byte[] finalVerifySalt = encryptKeyBlob(hashVerifySalt, encryptedKey);
						eVerifier.setEncryptedVerifierHash(finalVerifySalt);

						builder.write(mStream);
					} catch (Exception e)
					{
						e.printStackTrace();
					}

				mStream.commit();
				return encryptedKey;
			}

		protected void writeDataSpaceInfo(StorageDirectory dataSpaces) throws IOException
			{
				StorageDirectory dataSpaceInfo = dataSpaces.createStorage("DataSpaceInfo", 18);
				WritableStream stream = dataSpaceInfo.createStream("StrongEncryptionDataSpace", 18);
				DataSpaceInfoWriter writer = new DataSpaceInfoWriter();
				writer.getTransformNames().add("StrongEncryptionTransform");
				writer.write(stream);
				stream.commit();
				dataSpaceInfo.commit();
			}

		protected void writeDataSpaceMap(StorageDirectory dataSpaces) throws IOException
			{
				if (dataSpaces == null)
					{
						throw new IOException("dataSpaces");
					}

				DataSpaceMapWriter writer = new DataSpaceMapWriter();
				DataSpaceEntry entry = new DataSpaceEntry();
				DataSpaceReference reference = new DataSpaceReference(0, "EncryptedPackage");
				writer.getEntries().add(entry);
				entry.getReferences().add(reference);
				entry.setName("StrongEncryptionDataSpace");

				WritableStream stream = dataSpaces.createStream("DataSpaceMap", 18);
				writer.write(stream);
				stream.commit();
			}

		protected void writeTransformInfo(StorageDirectory dataSpaces) throws IOException
			{
				StorageDirectory transformInfo = dataSpaces.createStorage("TransformInfo", 18);
				StorageDirectory strongTransform = transformInfo.createStorage("StrongEncryptionTransform", 18);
				WritableStream stream = strongTransform.createStream("\u0006Primary", 18);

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

				stream.commit();
				strongTransform.commit();
				transformInfo.commit();
			}

		protected void writeVersion(StorageDirectory dataSpaces) throws IOException
			{
				if (dataSpaces == null)
					{
						throw new IOException("dataSpaces");
					}

				WritableStream stream = dataSpaces.createStream("Version", 18);
				VersionWriter writer = new VersionWriter();
				writer.write(stream);
				stream.commit();
			}
	}

package com.selnotia.spreadsheet;

import com.selnotia.util.AbstractValue;

/**
 * The encryption of the records of a binary workbook: it encrypts or decrypts record data in
 * blocks, following the position in the stream.
 */
public abstract class RecordCipher extends AbstractValue {

	/**
	 * Writes the encryption header into the payload; returns its length.
	 */
	public abstract int writeTo(byte[] payload, int len);

	/**
	 * Reads the encryption header from the sector at the position.
	 */
	public abstract void readFrom(byte[] sector, int pos);

	/**
	 * Sets the position in the stream that the next bytes are at.
	 */
	public abstract void setOffset(int value);

	/**
	 * Moves on to the next block of the stream.
	 */
	public abstract void nextBlock();

	/**
	 * Passes over a record header, which is not encrypted, at the data position.
	 */
	public abstract void skipRecordHeader(int dataPosition, int readLength);

	/**
	 * Passes over bytes without encrypting them.
	 */
	public abstract void skip(int len);

	public abstract void encrypt(byte[] bytes, int off, int len);

	public abstract void decrypt(byte[] bytes, int off, int len);

	/**
	 * Starts again at the beginning of the stream.
	 */
	public abstract void restart();
}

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

	/**
	 * Encrypts or decrypts, in place, the records of a stream from position from to its end, the
	 * cipher standing at from. Each record's data is taken at its position in the stream; the
	 * record headers stay plain, as do BOF records and the first four bytes of a BOUNDSHEET
	 * record, the position of its sheet.
	 */
	public void cryptRecords(byte[] stream, int from, boolean encrypt) {
		int pos = from;
		while (pos + 4 <= stream.length) {
			int type = (stream[pos] & 0xff) | (stream[pos + 1] & 0xff) << 8;
			int size = (stream[pos + 2] & 0xff) | (stream[pos + 3] & 0xff) << 8;
			int body = pos + 4;
			int end = Math.min(body + size, stream.length);
			skipRecordHeader(body, size);
			int plain = type == 0x0809 ? end - body : type == 0x0085 ? Math.min(4, end - body) : 0;
			skip(plain);
			if (encrypt) {
				encrypt(stream, body + plain, end);
			} else {
				decrypt(stream, body + plain, end);
			}
			pos = body + size;
		}
	}
}

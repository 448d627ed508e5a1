/*
 * Pairs an int code with a string, read and written as a 4-byte int followed by the string in
 * ByteIo's string format.
 */
package com.selnotia.encryption;

import com.selnotia.io.RandomAccessReader;
import com.selnotia.io.RandomAccessWriter;

import java.io.IOException;

public class KeyValue {
	private int code;

	private String text;

	public KeyValue(RandomAccessReader dr) throws IOException {
		byte[] b4 = new byte[4];
		this.code = ByteIo.readInt(dr, b4);
		text = ByteIo.readString(dr);
	}

	public KeyValue(int nCode, String sz) {
		this.code = nCode;
		text = sz;
	}

	public void write(RandomAccessWriter dw) throws IOException {
		ByteIo.writeInt(dw, code);
		ByteIo.writeString(dw, text);
	}

}

/*
 * Holds formula text as a string record: a 2-byte length, which is skipped on reading, followed by
 * the string. On writing, the length is the text length plus 5, so 10 characters give 15.
 */
package com.selnotia.ss.records;

import com.selnotia.border.ByteBuf;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class StringRecord {
	public TextBuffer text;

	public StringRecord() {
	}

	public StringRecord(RecordReader in) throws RecordException, IOException {
		in.skip(2);
		text = new ByteBuf();
		in.readString((ByteBuf) text);
	}

	public void write(RecordWriter out) throws Exception {
		out.writeShort((short) (text.length() + 5));
		out.writeByteBuf(text);
	}
}

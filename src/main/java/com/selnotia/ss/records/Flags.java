package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;

import java.io.IOException;

/**
 * The absent bits of a sheet header's layout style, as a flag record: noItalic, noStrikeout, then
 * 14 padding bits.
 */
public class Flags {
	public boolean noItalic;
	public boolean noStrikeout;

	public Flags() {
	}

	public Flags(RecordReader in) throws IOException {
		BitReader bits = in.readFlagBits();
		noItalic = bits.readBit();
		noStrikeout = bits.readBit();
		bits.skipBits(14);
	}

	public void write(RecordWriter out) throws Exception {
		BitWriter bits = new BitWriter();
		bits.writeBit(noItalic);
		bits.writeBit(noStrikeout);
		bits.writePadding(14);
		out.writeBitRecord(bits);
	}
}

/*
 * Reads and writes two optional booleans packed into a 16-bit flag record: visible in the first
 * bit, locked in the second, then 14 padding bits.
 */
package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class FlagsRecord {
	public Boolean visible;
	public Boolean locked;

	public FlagsRecord() {
	}
	
	public boolean hasAny() {
		return visible != null || locked != null;
	}

	public FlagsRecord(RecordReader in) throws RecordException, IOException {
		BitReader flagBits = in.readFlagBits();
		visible = Boolean.valueOf(flagBits.readBit());
		locked = Boolean.valueOf(flagBits.readBit());
		flagBits.skipBits(14);
	}

	public void write(RecordWriter out) throws Exception {
		BitWriter bits = new BitWriter();
		// A null value is written as false, so whether it was null survives only through the
		// container's noVisible and noLocked bits.
		bits.writeBit(visible != null && visible.booleanValue());
		bits.writeBit(locked != null && locked.booleanValue());
		bits.writePadding(14);
		out.writeBitRecord(bits);
	}
}

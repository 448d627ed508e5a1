/*
 * Holds optional print options unpacked from a 32-bit field followed by a word for the page count.
 * The bits run in order: scale 3, draft 1, paper size 3, no-color 1, copies 8, first page 4,
 * gridlines 1, headings 1, margin 2, then 8 padding bits. Every field but noColor can afterwards
 * be cleared by the container's matching absence bit.
 */
package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class PrintSettings {
	public Short scale;
	public Boolean draft;
	public Short paperSize;
	public Boolean noColor;
	public Short copies;
	public Integer firstPage, pageCount;
	public Boolean gridlines;
	public Boolean headings;
	public Short margin;

	public PrintSettings() {
	}
	
	public boolean hasAny() {
		return scale != null || draft != null || paperSize != null || noColor != null ||
				copies != null || firstPage != null || gridlines != null || headings != null || margin != null || pageCount != null;
	}

	public PrintSettings(RecordReader in) throws RecordException, IOException {
		BitReader bits = in.readBits();
		scale = (Short) bits.readShortBits(3);
		// 255 marks an absent value
		if(scale.shortValue() == 255) {
			scale = null;
		}
		draft = Boolean.valueOf(bits.readBit());
		paperSize = (Short) bits.readShortBits(3);
		noColor = Boolean.valueOf(bits.readBit());
		copies = (Short) bits.readShortBits(8);
		firstPage = (Integer) bits.readIntBits(4);
		gridlines = Boolean.valueOf(bits.readBit());
		headings = Boolean.valueOf(bits.readBit());
		margin = (Short) bits.readShortBits(2);
		bits.skipBits(8);
		// The word read here decides which of firstPage and pageCount survives: 255 keeps
		// firstPage and drops pageCount, while any other value, such as 3, keeps pageCount = 3 and
		// drops firstPage.
		pageCount = in.readWord();
		// only one of firstPage and pageCount is kept
		if(pageCount.intValue() == 255) {
			pageCount = null;
		} else {
			firstPage = null;
		}
	}

	public void write(RecordWriter out) throws Exception {
		// Write requires that at most one of firstPage and pageCount is set, mirroring what the
		// reader produces.
		if(firstPage != null && pageCount != null) {
			throw new AssertionError();
		}
		BitWriter bits = new BitWriter();
		bits.writeBits(scale != null ? scale.shortValue() : (short) 255, 3);
		bits.writeNullableBit(draft);
		bits.writeShortBits(paperSize, 3);
		bits.writeNullableBit(noColor);
		bits.writeShortBits(copies, 8);
		bits.writeNullableBits(firstPage, 4);
		bits.writeNullableBit(gridlines);
		bits.writeNullableBit(headings);
		bits.writeShortBits(margin, 2);
		bits.writePadding(8);
		out.writeBits(bits);
		out.writeNullableWord(pageCount);
	}
}

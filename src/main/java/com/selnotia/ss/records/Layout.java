package com.selnotia.ss.records;

import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;

import java.io.IOException;

/**
 * Text layout of a sheet header: a flag record with italic and strikeout, then the script and
 * underline words. A null field is absent; the header records that in its own flags.
 */
public class Layout {
	/**
	 * The font style part of the layout.
	 */
	public static class Style {
		public Boolean italic;
		public Boolean strikeout;
	}

	public final Style style = new Style();
	public Integer script;
	public Integer underline;

	public Layout() {
	}

	public Layout(RecordReader in) throws IOException {
		BitReader bits = in.readFlagBits();
		style.italic = Boolean.valueOf(bits.readBit());
		style.strikeout = Boolean.valueOf(bits.readBit());
		bits.skipBits(14);
		script = in.readWord();
		underline = in.readWord();
	}

	public boolean hasAny() {
		return style.italic != null || style.strikeout != null || script != null || underline != null;
	}

	public void write(RecordWriter out) throws Exception {
		BitWriter bits = new BitWriter();
		bits.writeNullableBit(style.italic);
		bits.writeNullableBit(style.strikeout);
		bits.writePadding(14);
		out.writeBitRecord(bits);
		out.writeNullableWord(script);
		out.writeNullableWord(underline);
	}
}

/*
 * Reads and writes a header and footer block: a counted header text padded to a fixed width, an
 * XfRecord of setup info, a footer cell reference, toggle bits, color and bold flags, two margins
 * and a revision number. Stored flags mark setupInfo values as absent, so reading nulls those
 * fields and writing derives the flags back from which fields are null.
 */
package com.selnotia.ss.style;

import com.selnotia.border.CellRef;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.ReadException;

import java.io.IOException;

public class PrintHeaderFooter {
	public com.selnotia.util.TextBuffer header;
	public final XfRecord setupInfo;
	public CellRef footer;
			public Integer headerMargin;
			public Integer footerMargin;

	public PrintHeaderFooter() {
		setupInfo = new XfRecord();
		
	}

	public boolean hasData() {
		return header!=null || setupInfo.hasValue() || footer!=null || headerMargin!=null|| footerMargin!=null;
	}

	public PrintHeaderFooter(RecordReader reader) throws ReadException, IOException {
		com.selnotia.border.util.BoolHolder multiByte= new com.selnotia.border.util.BoolHolder();
		header = new com.selnotia.border.ByteBuf();
		int cchHeader = reader.readUByte();
		// The pad after the text is 62 minus the header length, taken once when the holder is true
		// and twice otherwise; for example, 10 characters skip 52 or 42 bytes.
		reader.readChars((com.selnotia.border.ByteBuf)header, cchHeader, multiByte);
		// pad the header text to 62 bytes
		reader.skip(62 - header.length()*(((Boolean) multiByte.get()).booleanValue()?1:2));
		setupInfo = new XfRecord(reader);
		footer = reader.readCellRef(reader.readUShort());
		reader.skip(4);
		ToggleRecord toggles = new ToggleRecord(reader);
		reader.skip(4);
		boolean isColorIndex = reader.readUShort()!=0;
		boolean isBold = reader.readUShort()!=0;
		reader.skip(4);
		headerMargin = reader.readUShort();
		footerMargin = reader.readUShort();
		short revNum = reader.readShort();
		
		// A set toggle bit means the protection value is absent, not that it is on.
		if(toggles.locked)
			setupInfo.protection.locked = null;
		if(toggles.hidden)
			setupInfo.protection.hidden = null;

		if(isColorIndex)
			setupInfo.colorIndex = null;
		if(isBold)
			setupInfo.bold = null;
		// A stored revision number of zero discards the header that was just read.
		if(revNum==0){
			header = null;
		}
	}

	public void write(RecordWriter writer) throws Exception {
		ToggleRecord toggles = new ToggleRecord();
		toggles.locked = setupInfo.protection.locked==null;
		toggles.hidden = setupInfo.protection.hidden==null;
		boolean isColorIndex = setupInfo.colorIndex==null;
		boolean isBold = setupInfo.bold==null;
		com.selnotia.border.util.BoolHolder multiByte= new com.selnotia.border.util.BoolHolder();
		int cchHeader = header!=null?writer.prepareText(header.toString()):writer.prepareString("");
		writer.writeByte((byte) cchHeader);
		writer.writeBoolHolder(multiByte);
		// Mirrors the read padding: with a count of 10 and the holder false, 42 zero bytes follow.
		int needFill = 62 - cchHeader*(((Boolean) multiByte.get()).booleanValue()?1:2);
		while(needFill-->0)
			writer.writeByte((byte) 0);
		setupInfo.write(writer);
		writer.writeUShort(footer!=null?writer.writeRef(footer, new CellRef(32767)):-1);
		writer.writeUShort(0);
		writer.writeUShort(0);
		toggles.write(writer);
		// Reading skips these four bytes, so the 1 and 0 written here are not read back.
		writer.writeUShort(1);
		writer.writeUShort(0);
		writer.writeUShort(isColorIndex?1:0);
		writer.writeUShort(isBold?1:0);
		writer.writeUShort(0);
		writer.writeUShort(0);
		writer.writeNullableUShort(headerMargin);
		writer.writeNullableUShort(footerMargin);
		// A nonzero revision number is always written, so a header written here survives being
		// read back.
		writer.writeShort((short) 0x1);
	}


}

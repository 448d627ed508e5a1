/*
 * Reads and writes a sheet header. The record holds a length-prefixed name padded to a fixed
 * width, a Layout block, a link reference, a Flags block and several words, and ends with a short
 * that marks whether a name is present. Absence markers inside the record clear italic, strikeout,
 * script and underline on the Layout after all fields are read.
 */
package com.selnotia.ss.records;

import com.selnotia.border.ByteBuf;
import com.selnotia.border.CellRef;
import com.selnotia.border.util.BoolHolder;
import com.selnotia.ss.RecordReader;
import com.selnotia.ss.RecordWriter;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.RecordException;

import java.io.IOException;

public class SheetHeader {
	public TextBuffer sheetName;
	public final Layout details;
	public CellRef link;
	public Integer count;
	public Integer flags;

	public SheetHeader() {
		details = new Layout();
	}
	
	public boolean hasAny() {
		return sheetName != null || details.hasAny() || 
				link != null || count != null ||
				flags != null;
	}

	public SheetHeader(RecordReader in) throws RecordException, IOException {
		BoolHolder flag = new BoolHolder();
		sheetName = new ByteBuf();
		int nameLength = in.readByte();
		in.readChars((ByteBuf) sheetName, nameLength, flag);
		// the name field is padded to 62 bytes
		in.skip(62 - sheetName.length() * (flag.get() ? 1 : 2));
		details = new Layout(in);
		link = in.readCellRef(in.readWord());
		in.skip(4);
		Flags flags1 = new Flags(in);
		in.skip(4);
		int noScript = in.readWord() != 0 ? 1 : 0;
		int noUnderline = in.readWord() != 0 ? 1 : 0;
		in.skip(4);
		count = in.readWord();
		flags = in.readWord();
		short present = in.readShort();
		if(flags1.noItalic) {
			details.style.italic = null;
		}
		if(flags1.noStrikeout) {
			details.style.strikeout = null;
		}
		if(noScript != 0) {
			details.script = null;
		}
		if(noUnderline != 0) {
			details.underline = null;
		}
		// Write always stores 1 here, so whether a name comes back null after a round trip depends
		// on the container's noSheetName bit.
		if(present == 0) {
			sheetName = null;
		}
	}

	public void write(RecordWriter out) throws Exception {
		Flags flags1 = new Flags();
		flags1.noItalic = details.style.italic == null;
		flags1.noStrikeout = details.style.strikeout == null;
		int noScript = details.script == null ? 1 : 0;
		int noUnderline = details.underline == null ? 1 : 0;
		BoolHolder flag = new BoolHolder();
		int len = out.prepareText(sheetName != null ? sheetName.toString() : "");
		out.writeByte((byte) len);
		out.writeBoolHolder(flag);
		for(int i = 62 - len * (flag.get() ? 1 : 2); i-- > 0;) {
			out.writeByte((byte) 0);
		}
		details.write(out);
		// A missing link is written as -1 instead of a reference.
		out.writeWord(link != null ? out.writeRef(link, new CellRef(32767)) : -1);
		out.writeWord(0);
		flags1.write(out);
		out.writeWord(1);
		out.writeWord(noScript != 0 ? 1 : 0);
		out.writeWord(noUnderline != 0 ? 1 : 0);
		out.writeWord(0);
		out.writeNullableWord(count);
		out.writeNullableWord(flags);
		out.writeShort((short) 1);
	}
}

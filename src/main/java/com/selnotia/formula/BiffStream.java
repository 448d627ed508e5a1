/*
 * Reads and writes little-endian formula token bytes in a growable array at a moving cursor pos,
 * and keeps a stack of FormulaFunc for callers. Cell references pass through the shared first and
 * last row and column fields: setRange or setRangeFull fill them and writeRef encodes them, while
 * readRef decodes bytes back into them, with the layout chosen by version.code. addMark reserves a
 * two-byte slot and removeMark later patches it with the distance written since. Most write
 * methods do not grow the array, so callers reserve room with ensureCapacity first, as writeString
 * and writeCellGrid do.
 */
package com.selnotia.formula;

import com.selnotia.util.IndexSlot;
import com.selnotia.binary.ByteConverter;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.TextBuffer;

import java.util.Stack;

public class BiffStream extends IndexSlot {
	/**
	 * Replaced by a larger copy in ensureCapacity, so anyone holding the old array does not see
	 * later writes.
	 */
	byte[] data;
	/**
	 * Cursor for reads and writes; the peek and ...At methods address pos plus an offset and leave
	 * pos unchanged.
	 */
	int pos;
	BiffStream parent;
	Workbook sheet;
	/**
	 * Parallel arrays of open marks: the token, the position of its two-byte slot, and a value
	 * added to the patched distance; markCount entries are live.
	 */
	FormulaToken[] marks;
	int[] markPos;
	int[] markFlags;
	int markCount;
	/**
	 * Chooses the string, reference and cell grid layouts: code 3 takes the wide layouts, codes 2
	 * and 5 keep relative flags in column words, and other codes keep them in row words.
	 */
	FileFormat version;
	/**
	 * Bit 0x2000 keeps offset-adjusted coordinates in writeRef instead of removing the offsets
	 * again.
	 */
	int flags;
	/**
	 * Largest row and column the file layout holds, used as masks; whole-sheet rows and columns
	 * are 0xfffff and 0x3fff.
	 */
	int rowMask, colMask;
	int rowFlagBit, colFlagBit;
	/**
	 * Added to relative coordinates before range checks and subtracted again afterwards.
	 */
	int rowOffset, colOffset;
	/**
	 * The reference currently being encoded or just decoded, shared by setRange, setRangeFull,
	 * writeRef and readRef.
	 */
	int firstRow, firstCol, lastRow, lastCol;
	boolean firstRowRelative, firstColRelative, lastRowRelative, lastColRelative;
	Stack<FormulaFunc> stack;
	
	/**
	 * Leaves data null; it must be assigned before any read, write or ensureCapacity.
	 */
	BiffStream() {
		stack = new Stack<FormulaFunc>();
	}
	
	BiffStream(byte[] buf) {
		data = buf;
		stack = new Stack<FormulaFunc>();
	}
	
	void push(FormulaFunc func) {
		stack.push(func);
	}
	
	/**
	 * Throws EmptyStackException when nothing was pushed, so check isEmpty first.
	 */
	FormulaFunc pop() {
		return stack.pop();
	}
	
	public boolean isEmpty() {
		return stack.empty();
	}
	
	boolean isXlsx() {
		return version.code == 3;
	}
	
	/**
	 * Grows to pos+length or to double the old size, whichever is larger, and copies all old
	 * bytes. Example: a 10-byte array with pos 8 and length 4 gives 12 >= 10 and 12 < 20, so the
	 * array becomes 20 bytes. The test uses >=, so an exact fit also grows.
	 */
	void ensureCapacity(int length) {
		int olen = data.length;
		if (pos + length >= olen) {
			int nlen = pos + length;
			if (nlen < olen * 2) {
				nlen = olen * 2;
			}
			byte[] old = data;
			data = new byte[nlen];
			System.arraycopy(old, 0, data, 0, old.length);
		}
	}
	
	/**
	 * Masks with 0xff because Java bytes are signed: byte 0xF0 reads as 240, not -16.
	 */
	final int readUnsignedByte() {
		int value = data[pos++];
		return value & 0xff;
	}
	
	final int peekUnsignedByte(int offset) {
		int value = data[offset + pos];
		return value & 0xff;
	}
	
	/**
	 * Writes count zero bytes.
	 */
	public void writeReserved(int count) {
		ensureCapacity(count);
		while (count-- > 0) {
			writeByte(0);
		}
	}

	/**
	 * Does not grow the array; a write past data.length throws ArrayIndexOutOfBoundsException.
	 */
	public void writeByte(int value) {
		data[pos++] = (byte)value;
	}
	
	// Marks the byte at the given offset as an extended token (0x18) and returns the second byte, shifted into the high byte
	final short mapFontIndex(int rsv, short id) {
		// rsv is relative to pos; callers pass -1 so the byte they just wrote is replaced.
		int ln = pos + rsv, index = 0;
		data[ln] = 0x18;
		switch (id) {
		case 128:
			index = 1;
			break;
		case 416:
			index = 2;
			break;
		case 672:
			index = 3;
			break;
		case 448:
			index = 6;
			break;
		case 704:
			index = 7;
			break;
		case 928:
			index = 10;
			break;
		case 1184:
			index = 11;
			break;
		case 1440:
			index = 12;
			break;
		case 1696:
			index = 13;
			break;
		case 1472:
			index = 14;
			break;
		case 1728:
			index = 15;
			break;
		case 1920:
			index = 16;
			break;
		case 2176:
			index = 29;
			break;
		default:
			break;
		}
		// Example: id 416 gives index 2 and returns 0x0200, whose high byte the callers write.
		return (short)((index & 0xff) << 8);
	}
	
	/**
	 * Values above 127 become two bytes: the first byte is overwritten with 0x18 and the index
	 * from mapFontIndex follows. Example: 672 writes 0x18, 0x03, which readXfRef turns back into
	 * 672.
	 */
	public void writeFormatByte(int value) {
		data[pos++] = (byte)value;
		if (value > 127) {
			int ix = mapFontIndex(-1, (short)value);
			ix &= 0xffff;
			data[pos++] =  (byte)(ix >>> 8);
		}
	}
	
	/**
	 * Same two-byte form as writeFormatByte for values above 127.
	 */
	public void writeIndexByte(int value) {
		data[pos++] = (byte)value;
		if (value > 127) {
			int ix = mapFontIndex(-1, (short)value);
			ix &= 0xffff;
			data[pos++] =  (byte)(ix >>> 8);
		}
	}
	
	void writeByteAt(int value, int offset) {
		data[offset + pos] = (byte)value;
	}
	
	/**
	 * Little-endian, low byte first: bytes 0x34 0x12 read as 0x1234.
	 */
	final int readUnsignedShort() {
		int value = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
		pos += 2;
		return value;
	}
	
	final int peekUnsignedShort(int offset) {
		int ln = offset + pos;
		return (data[ln] & 0xff) | ((data[ln + 1] & 0xff) << 8);
	}
	
	public void writeShort(int value) {
		data[pos] = (byte)value;
		data[pos + 1] = (byte)(value >> 8);
		pos += 2;
	}
	
	void writeShortAt(int value, int offset) {
		int ln = offset + pos;
		data[ln] = (byte)value;
		data[ln + 1] = (byte)(value >> 8);
	}
	
	final double readDouble() {
		double value = ByteConverter.toDouble(data, pos);
		pos += 8;
		return value;
	}
	
	public void writeDouble(double value) {
		ByteConverter.putDouble(value, data, pos);
		pos += 8;
	}
	
	final int readInt() {
		int value = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8) | ((data[pos + 2] & 0xff) << 16) | ((data[pos + 3] & 0xff) << 24);
		pos += 4;
		return value;
	}
	
	final int peekInt(int offset) {
		int ln = offset + pos;
		return (data[ln] & 0xff) | ((data[ln + 1] & 0xff) << 8) | ((data[ln + 2] & 0xff) << 16) | ((data[ln + 3] & 0xff) << 24);
	}
	
	/**
	 * Same bytes as readUnsignedShort but sign-extended: 0xFF 0xFF gives -1, not 65535.
	 */
	final short readShort() {
		short value = (short)((data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8));
		pos += 2;
		return value;
	}

	final int peekShort(int offset) {
		int ln = offset + pos;
		return (short)((data[ln] & 0xff) | ((data[ln + 1] & 0xff) << 8));
	}
	
	void writeInt(int value) {
		data[pos] = (byte)value;
		data[pos + 1] = (byte)(value >> 8);
		data[pos + 2] = (byte)(value >> 16);
		data[pos + 3] = (byte)(value >> 24);
		pos += 4;
	}
	
	void writeShortLe(int value) {
		data[pos] = (byte)value;
		data[pos + 1] = (byte)(value >> 8);
		pos += 2;
	}
	
	/**
	 * Inverse of writeXfRef: a lone byte is returned as is, while a leading 0x18 takes one more
	 * byte and maps it through the same table as mapFontIndex. Example: 0x18, 0x02 returns 416.
	 */
	final short readXfRef() {
		short index = (short)(data[pos++] & 0xff);
		if (index == 0x18) {
			switch (data[pos++]) {
			case 1:
				return 128;
			case 2:
				return 416;
			case 3:
				return 672;
			case 6:
				return 448;
			case 7:
				return 704;
			case 10:
				return 928;
			case 0xb:
				return 1184;
			case 0xc:
				return 1440;
			case 0xd:
				return 1696;
			case 0xe:
				return 1472;
			case 0xf:
				return 1728;
			case 0x10:
				return 1920;
			case 0x1d:
				return 2176;
			default:
				// A second byte that is not in the table is kept as the high byte beside 0x18.
				index |= (data[pos - 1] & 0xff) << 8;
			}
		}
		return index;
	}
	
	/**
	 * Example: 416 first writes its low byte 0xA0, which mapFontIndex(-1) overwrites with 0x18,
	 * and then 0x02 follows.
	 */
	void writeXfRef(short value) {
		data[pos++] = (byte)value;
		if (value > 127) {
			value = mapFontIndex(-1, value);
			value &= 0xffff;
			data[pos++] =  (byte)(value >>> 8);
		}
	}
	
	void writeBytes(byte[] buf, int length) {
		System.arraycopy(buf, 0, data, pos, length);
		pos += length;
	}
	
	/**
	 * Keeps only the low 8 bits of each char, so writeString uses it only when every char is below
	 * 256.
	 */
	void writeChars(char[] buf, int offset, int length) {
		for (int i = 0; i < length; i++) {
			data[pos++] = (byte)buf[offset++];
		}
	}
	
	void writeUtf16Chars(char[] buf, int offset, int length) {
		for (int i = 0; i < length; i++) {
			writeShort(buf[offset++]);
		}
	}
	
	void writePadding(int length) {
		while (length-- > 0) {
			data[pos++] = 0;
		}
	}
	
	/**
	 * Byte length of the operand after token id. Ids above 127 look up EXT_OPCODE_SIZES by their
	 * high byte, e.g. 416 >>> 8 = 1 gives 4. A table entry of -1 means the length is read from the
	 * bytes at pos.
	 */
	final int recordSize(short id) {
		int size;
		if (id > 127) {
			id &= 0xffff;
			size = EXT_OPCODE_SIZES[id >>> 8];
		} else {
			size = OPCODE_SIZES[id];
		}
		if (size == -1) {
			// Id 0x17: the first byte is a char count, and the low bit of the second selects two
			// bytes per char, plus two header bytes. Example: count 5 with flag 1 gives 5*2+2 =
			// 12.
			if (id == 0x17) {
				size = peekUnsignedByte(0);
				if ((peekUnsignedByte(1) & 1) != 0) {
					size *= 2;
				}
				size += 2;
			} else {
				// Other variable sizes: three header bytes, plus (count+1)*2 when flag bit 4 is
				// set. Example: flag 4 with count 2 gives 3+6 = 9.
				size = 3;
				int flag = peekUnsignedByte(0);
				int ln = peekUnsignedShort(1);
				if ((flag & 4) != 0) {
					size += (ln + 1) * 2;
				}
			}
		}
		return size;
	}
	
	final void skip(int length) {
		pos += length;
	}
	
	/**
	 * Non-XLSX layout: the length's low byte, its high byte only when header is true, a flag byte
	 * that is 1 when any char exceeds 255, then one or two bytes per char. Example: "ab" without
	 * header writes 02 00 61 62. readString with xl12 equal to header reads it back.
	 */
	public void writeString(char[] buf, boolean header) {
		if (version.code == 3) {
			writeShortString(buf);
			return;
		}
		int length = buf.length;
		// Reserves the worst case of three header bytes and two bytes per char.
		ensureCapacity(3 + length * 2);
		writeByte(length);
		boolean utf16 = false;
		if (header) {
			writeByte(length >> 8);
		}
		for (int i = 0; i < length; i++) {
			if (buf[i] > 255) {
				utf16 = true;
				break;
			}
		}
		writeByte(utf16 ? 1 : 0);
		if (utf16) {
			writeUtf16Chars(buf, 0, length);
		} else {
			writeChars(buf, 0, length);
		}
	}
	
	/**
	 * Two-byte length, then UTF-16LE chars with no flag byte; this is the XLSX string layout.
	 */
	public void writeShortString(char[] buf) {
		int length = buf.length;
		ensureCapacity(2 + length * 2);
		writeShortLe(length);
		writeUtf16Chars(buf, 0, length);
	}

	/**
	 * Appends to out and advances pos past the string; xl12 must match the header flag used when
	 * writing, or the length and flag byte are misread.
	 */
	void readString(TextBuffer out, boolean xl12) {
		if (version == FileFormat.XLSX) {
			int length = readUnsignedShort();
			while (length-- > 0) {
				out.append((char)readUnsignedShort());
			}
		} else {
			int length = readUnsignedByte();
			if (xl12) {
				length |= readUnsignedByte() << 8;
			}
			boolean utf = (readUnsignedByte() & 1) != 0;
			if (utf) {
				while (length-- > 0) {
					out.append((char)readUnsignedShort());
				}
			} else {
				out.appendBytes(data, pos, length);
				skip(length);
			}
		}
	}
	

	/**
	 * Sets only the first corner; the last fields keep their old values, and writeRef(false, ...)
	 * writes nothing derived from them.
	 */
	void setRange(int row, int col, boolean relRow, boolean relCol, int off, short code) {
		firstRow = row;
		firstCol = col;
		firstRowRelative = relRow;
		firstColRelative = relCol;
		writeRef(false, off, code);
	}

	void setRangeFull(int row0, int col0, int row1, int col1,
			boolean relRow0, boolean relCol0, boolean relRow1, boolean relCol1, int off, short code) {
		firstRow = row0; firstCol = col0; lastRow = row1; lastCol = col1;
		firstRowRelative = relRow0; firstColRelative = relCol0;
		lastRowRelative = relRow1; lastColRelative = relCol1;
		writeRef(true, off, code);
	}

	/**
	 * Encodes the current reference at pos; off is relative to pos and names the token byte that
	 * is overwritten with ix when the reference falls outside rowMask or colMask.
	 */
	void writeRef(boolean range, int off, short ix) {
		if (version.code == 3) {
			writeRefFixed(range, off, ix);
			return;
		}
		int r0 = firstRow, r1 = lastRow, c0 = firstCol, c1 = lastCol;
		int r0a, r1a, c0a, c1a, r0b, r1b, c0b, c1b;
		// Relative parts are resolved to absolute coordinates so they can be range checked.
		if (firstRowRelative) r0 += rowOffset;
		if (lastRowRelative) r1 += rowOffset;
		if (firstColRelative) c0 += colOffset;
		if (lastColRelative) c1 += colOffset;
		r0 &= 0xfffff; r1 &= 0xfffff; c0 &= 0x3fff; c1 &= 0x3fff;
		int rm = 0xfffff;
		// A range from row 0 to the sheet's last row is a whole column, stored with the file's
		// last row.
		if (r0 == 0 && r1 == rm) r1 = rowMask;
		else {
			// A relative row that went below zero has all-ones high bits and is folded back into
			// the file range. Example with rowMask 0xffff: -1 masks to 0xfffff, its high bits
			// 0xf0000 match, so it becomes 0xffff.
			if (r0 > rowMask && firstRowRelative && (r0 & ~rowMask) == (rm & ~rowMask)) {
				r0 &= rowMask;
			}
			if (r1 > rowMask && lastRowRelative && (r1 & ~rowMask) == (rm & ~rowMask)) {
				r1 &= rowMask;
			}
		}
		rm = 0x3fff;
		if (c0 == 0 && c1 == rm) c1 = colMask;
		else {
			if (c0 > colMask && firstColRelative && (c0 & ~colMask) == (rm & ~colMask)) {
				c0 &= colMask;
			}
			if (c1 > colMask && lastColRelative && (c1 & ~colMask) == (rm & ~colMask)) {
				c1 &= colMask;
			}
		}
		if (r0 < 0 || r0 > rowMask || c0 < 0 || c0 > colMask) {
			writeByteAt(ix, off);
		} else if (range && (r1 < 0 || r1 > rowMask || c1 < 0 || c1 > colMask)) {
			writeByteAt(ix, off);
		}
		// Unless flag 0x2000 is set, relative parts go back to offsets, so the bytes hold the
		// offset and not the resolved cell.
		if ((flags & 0x2000) == 0) {
			if (firstRowRelative) r0 -= rowOffset;
			if (firstColRelative) c0 -= colOffset;
			if (lastRowRelative) r1 -= rowOffset;
			if (lastColRelative) c1 -= colOffset;
		}
		r0a = r0 & rowMask; r1a = r1 & rowMask; c0a = c0 & colMask; c1a = c1 & colMask;
		r0b = 0; r1b = 0; c0b = 0; c1b = 0;
		// Codes other than 2 and 5: row words carry bit 15 for a relative row and bit 14 for a
		// relative column, and columns are single bytes, 3 bytes for a cell and 6 for a range.
		if (version.code != 2 && version.code != 5) {
			if (firstRowRelative) r0b |= 0x8000;
			if (lastRowRelative) r1b |= 0x8000;
			if (firstColRelative) r0b |= 0x4000;
			if (lastColRelative) r1b |= 0x4000;
			writeShort(r0a | r0b);
			if (range) {
				writeShort(r1a | r1b);
				writeByte(c0a);
				writeByte(c1a);
			} else {
				writeByte(c0a);
			}
		} else {
			if (firstRowRelative) c0b |= 0x8000;
			if (lastRowRelative) c1b |= 0x8000;
			if (firstColRelative) c0b |= 0x4000;
			if (lastColRelative) c1b |= 0x4000;
			writeShort(r0a);
			if (range) {
				writeShort(r1a);
				writeShort(c0a | c0b);
				writeShort(c1a | c1b);
			} else {
				writeShort(c0a | c0b);
			}
		}
	}
	
	/**
	 * Same resolution and range checks as writeRef, then 4-byte rows and 2-byte columns holding
	 * the relative flags, 6 bytes for a cell and 12 for a range.
	 */
	void writeRefFixed(boolean range, int off, short ix) {
		int r0 = firstRow, r1 = lastRow, c0 = firstCol, c1 = lastCol;
		int r0a, r1a, c0a, c1a, r0b, r1b, c0b, c1b;
		if (firstRowRelative) r0 += rowOffset;
		if (lastRowRelative) r1 += rowOffset;
		if (firstColRelative) c0 += colOffset;
		if (lastColRelative) c1 += colOffset;
		r0 &= 0xfffff; r1 &= 0xfffff; c0 &= 0x3fff; c1 &= 0x3fff;
		int rm = 0xfffff;
		if (r0 == 0 && r1 == rm) r1 = rowMask;
		else {
			if (r0 > rowMask && firstRowRelative && (r0 & ~rowMask) == (rm & ~rowMask)) {
				r0 &= rowMask;
			}
			if (r1 > rowMask && lastRowRelative && (r1 & ~rowMask) == (rm & ~rowMask)) {
				r1 &= rowMask;
			}
		}
		rm = 0x3fff;
		if (c0 == 0 && c1 == rm) c1 = colMask;
		else {
			if (c0 > colMask && firstColRelative && (c0 & ~colMask) == (rm & ~colMask)) {
				c0 &= colMask;
			}
			if (c1 > colMask && lastColRelative && (c1 & ~colMask) == (rm & ~colMask)) {
				c1 &= colMask;
			}
		}
		if (r0 < 0 || r0 > rowMask || c0 < 0 || c0 > colMask) {
			writeByteAt(ix, off);
		} else if (range && (r1 < 0 || r1 > rowMask || c1 < 0 || c1 > colMask)) {
			writeByteAt(ix, off);
		}
		if ((flags & 0x2000) == 0) {
			if (firstRowRelative) r0 -= rowOffset;
			if (firstColRelative) c0 -= colOffset;
			if (lastRowRelative) r1 -= rowOffset;
			if (lastColRelative) c1 -= colOffset;
		}
		r0a = r0 & rowMask; r1a = r1 & rowMask; c0a = c0 & colMask; c1a = c1 & colMask;
		r0b = 0; r1b = 0; c0b = 0; c1b = 0;
		if (version.code == 3) {
			if (firstRowRelative) c0b |= 0x8000;
			if (firstColRelative) c0b |= 0x4000;
			if (lastRowRelative) c1b |= 0x8000;
			if (lastColRelative) c1b |= 0x4000;
			writeInt(r0a | r0b);
			if (range) {
				writeInt(r1a | r1b);
				writeShort(c0a | c0b);
				writeShort(c1a | c1b);
			} else {
				writeShort(c0a | c0b);
			}
		}
	}
	
	/**
	 * Decodes a reference at pos+off without moving pos and returns its byte length so the caller
	 * can skip it. When flag is true, offsets are added to relative parts before masking to the
	 * file limits; relative parts have them subtracted at the end.
	 */
	int readRef(int off, boolean range, boolean flag) {
		if (version.code == 3) {
			return readRefFixed(off, range, flag);
		}
		int rr0, rr1, cc0, cc1, r0, r1, c0, c1;
		boolean rr0b, rr1b, cc0b, cc1b;
		int size;
		// These byte layouts mirror what writeRef writes for the same version.
		if (version.code != 2 && version.code != 5) {
			rr0 = rr1 = peekUnsignedShort(off);
			if (range) {
				rr1 = peekUnsignedShort(off + 2);
				cc0 = peekUnsignedByte(off + 4);
				cc1 = peekUnsignedByte(off + 5);
				size = 6;
			} else {
				cc0 = cc1 = peekUnsignedByte(off + 2);
				size = 3;
			}
			rr0b = (rr0 & 0x8000) != 0;
			cc0b = (rr0 & 0x4000) != 0;
			rr1b = (rr1 & 0x8000) != 0;
			cc1b = (rr1 & 0x4000) != 0;
		} else {
			rr0 = rr1 = peekUnsignedShort(off);
			if (range) {
				rr1 = peekUnsignedShort(off + 2);
				cc0 = peekUnsignedShort(off + 4);
				cc1 = peekUnsignedShort(off + 6);
				size = 8;
			} else {
				cc0 = cc1 = peekUnsignedShort(off + 2);
				size = 4;
			}
			rr0b = (cc0 & 0x8000) != 0;
			cc0b = (cc0 & 0x4000) != 0;
			rr1b = (cc1 & 0x8000) != 0;
			cc1b = (cc1 & 0x4000) != 0;
		}
		r0 = rr0; r1 = rr1; c0 = cc0; c1 = cc1;
		if (flag) {
			if (rr0b) r0 += rowOffset;
			if (cc0b) c0 += colOffset;
			if (rr1b) r1 += rowOffset;
			if (cc1b) c1 += colOffset;
		}
		r0 &= rowMask; c0 &= colMask; r1 &= rowMask; c1 &= colMask;
		if ((flags & 0x2000) == 0) {
			if (rr0b && (r0 & rowFlagBit) != 0) r0 |= rowFlagBit;
			if (rr1b && (r1 & rowFlagBit) != 0) r1 |= rowFlagBit;
			if (cc0b && (c0 & colFlagBit) != 0) c0 |= colFlagBit;
			if (cc1b && (c1 & colFlagBit) != 0) c1 |= colFlagBit;
		}
		if (rr0b) r0 -= rowOffset;
		if (rr1b) r1 -= rowOffset;
		if (cc0b) c0 -= colOffset;
		if (cc1b) c1 -= colOffset;
		// A whole column or row of the file's limits is a whole column or row of the sheet.
		if (r0 == 0 && r1 == rowMask) r1 = 0xfffff;
		if (c0 == 0 && c1 == colMask) c1 = 0x3fff;
		// Masks to the sheet's 20-bit rows and 14-bit columns, so a negative relative offset is
		// stored wrapped.
		firstRow = r0 & 0xfffff; firstCol = c0 & 0x3fff;
		lastRow = r1 & 0xfffff; lastCol = c1 & 0x3fff;
		firstRowRelative = rr0b; firstColRelative = cc0b;
		lastRowRelative = rr1b; lastColRelative = cc1b;
		return size;
	}
	
	/**
	 * Code 3 reads 4-byte rows and 2-byte flagged columns, 12 bytes for a range and 6 for a cell;
	 * other codes use the 2-byte column-flag layout.
	 */
	int readRefFixed(int off, boolean range, boolean flag) {
		int rr0, rr1, cc0, cc1, r0, r1, c0, c1;
		boolean rr0b, rr1b, cc0b, cc1b;
		int size;
		if (version.code == 3) {
			rr0 = rr1 = peekInt(off);
			if (range) {
				rr1 = peekInt(off + 4);
				cc0 = peekUnsignedShort(off + 8);
				cc1 = peekUnsignedShort(off + 10);
				size = 12;
			} else {
				cc0 = cc1 = peekUnsignedShort(off + 4);
				size = 6;
			}
			rr0b = (cc0 & 0x8000) != 0;
			cc0b = (cc0 & 0x4000) != 0;
			rr1b = (cc1 & 0x8000) != 0;
			cc1b = (cc1 & 0x4000) != 0;
			// Only the low 14 bits are the column, since bits 15 and 14 were taken as flags above.
			c0 = cc0 & 0x3fff; c1 = cc1 & 0x3fff;
			if (flag) {
				if (rr0b) rr0 += rowOffset;
				if (cc0b) c0 += colOffset;
				if (rr1b) rr1 += rowOffset;
				if (cc1b) c1 += colOffset;
			}
			if (rr0b) rr0 -= rowOffset;
			if (rr1b) rr1 -= rowOffset;
			if (cc0b) c0 -= colOffset;
			if (cc1b) c1 -= colOffset;
		} else {
			rr0 = rr1 = peekUnsignedShort(off);
			if (range) {
				rr1 = peekUnsignedShort(off + 2);
				cc0 = peekUnsignedShort(off + 4);
				cc1 = peekUnsignedShort(off + 6);
				size = 8;
			} else {
				cc0 = cc1 = peekUnsignedShort(off + 2);
				size = 4;
			}
			rr0b = (cc0 & 0x8000) != 0;
			cc0b = (cc0 & 0x4000) != 0;
			rr1b = (cc1 & 0x8000) != 0;
			cc1b = (cc1 & 0x4000) != 0;
			r0 = rr0; r1 = rr1; c0 = cc0; c1 = cc1;
			if (flag) {
				if (rr0b) r0 += rowOffset;
				if (cc0b) c0 += colOffset;
				if (rr1b) r1 += rowOffset;
				if (cc1b) c1 += colOffset;
			}
			r0 &= rowMask; c0 &= colMask; r1 &= rowMask; c1 &= colMask;
			if ((flags & 0x2000) == 0) {
				if (rr0b && (r0 & rowFlagBit) != 0) r0 |= rowFlagBit;
				if (rr1b && (r1 & rowFlagBit) != 0) r1 |= rowFlagBit;
				if (cc0b && (c0 & colFlagBit) != 0) c0 |= colFlagBit;
				if (cc1b && (c1 & colFlagBit) != 0) c1 |= colFlagBit;
			}
			if (rr0b) r0 -= rowOffset;
			if (rr1b) r1 -= rowOffset;
			if (cc0b) c0 -= colOffset;
			if (cc1b) c1 -= colOffset;
			rr0 = r0; rr1 = r1;
		}
		if (rr0 == 0 && rr1 == rowMask) rr1 = 0xfffff;
		if (c0 == 0 && c1 == colMask) c1 = 0x3fff;
		firstRow = rr0 & 0xfffff; firstCol = c0 & 0x3fff;
		lastRow = rr1 & 0xfffff; lastCol = c1 & 0x3fff;
		firstRowRelative = rr0b; firstColRelative = cc0b;
		lastRowRelative = rr1b; lastColRelative = cc1b;
		return size;
	}
	
	/**
	 * Reserves two bytes at pos for a length that removeMark fills in later; the arrays grow by
	 * ten slots at a time.
	 */
	void addMark(FormulaToken mark, int flag) {
		int ln = markCount;
		if (marks == null || ln == marks.length) {
			FormulaToken[] old = new FormulaToken[ln + 10];
			int[] oldPos = new int[ln + 10];
			int[] oldPrefix = new int[ln + 10];
			if (ln > 0) {
				System.arraycopy(marks, 0, old, 0, ln);
				System.arraycopy(markPos, 0, oldPos, 0, ln);
				System.arraycopy(markFlags, 0, oldPrefix, 0, ln);
			}
			marks = old;
			markPos = oldPos;
			markFlags = oldPrefix;
		}
		marks[ln] = mark;
		markPos[ln] = pos;
		markFlags[ln] = flag;
		markCount++;
		// Skips the slot without writing it, so data must already be long enough.
		pos += 2;
	}
	
	/**
	 * Finds mark by identity, writes into its slot the bytes written after the slot plus its flag,
	 * and drops the entry while keeping the others in order. Example: a slot at 10 with pos 20 and
	 * flag 0 gets 20-10+0-2 = 8. An unknown mark changes nothing.
	 */
	void removeMark(FormulaToken mark) {
		int i = markCount;
		while (--i >= 0) {
			if (marks[i] == mark) {
				// pos moves to the slot only for writeShort and is restored, so writing continues
				// where it was.
				int saved = pos;
				pos = markPos[i];
				writeShort(saved - markPos[i] + markFlags[i] - 2);
				pos = saved;
				if (i < --markCount) {
					System.arraycopy(marks, i + 1, marks, i, markCount - i);
					System.arraycopy(markPos, i + 1, markPos, i, markCount - i);
					System.arraycopy(markFlags, i + 1, markFlags, i, markCount - i);
				}
			}
		}
	}
	
	/**
	 * Non-XLSX grid: column count minus one as a byte, row count minus one as a short, then cells
	 * row by row, each a type byte and a body. Numbers, errors and booleans take 9 bytes each,
	 * with short bodies padded to eight; a 2x3 grid of numbers is 3 + 6*9 = 57 bytes.
	 */
	void writeCellGrid(CellGrid values) {
		if (version.code == 3) {
			writeCellGridWithHeader(0, values);
			return;
		}
		int rows = values.getRows(), cols = values.getColumns();
		ensureCapacity(3);
		writeByte(cols - 1);
		writeShort(rows - 1);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				CellValue c = values.getCell(y, x);
				switch (c.type) {
				// Type 2 is text, 4 an error code and 3 a boolean; anything else is written as a
				// number.
				case 2:
					ensureCapacity(3 + c.text.length() * 2);
					writeByte(2);
					writeString(c.text.chars, true);
					break;
				case 4:
					ensureCapacity(9);
					writeByte(0x10);
					writeByte(Operand.fromFormatCode((short)c.number));
					writePadding(7);
					break;
				case 3:
					ensureCapacity(9);
					writeByte(4);
					writeByte(c.isNonZero() ? 1 : 0);
					writePadding(7);
					break;
				default:
					ensureCapacity(9);
					writeByte(1);
					writeDouble(c.number);
					break;
				}
			}
		}
	}
	
	/**
	 * Full counts as ints, rows then columns. Type bytes differ from the other layout: 0 number,
	 * 1 string, 2 boolean, 4 error. Boolean and error bodies are 1 and 4 bytes.
	 */
	void writeCellGridWithHeader(int offset, CellGrid values) {
		int rows = values.getRows(), cols = values.getColumns();
		ensureCapacity(8);
		writeInt(rows);
		writeInt(cols);
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				CellValue c = values.getCell(y, x);
				switch (c.type) {
				case 2:
					ensureCapacity(3 + c.text.length() * 2);
					writeByte(1);
					writeShortString(c.text.toString().toCharArray());
					break;
				case 4:
					ensureCapacity(9);
					writeByte(4);
					writeInt(Operand.fromFormatCode((short)c.number));
					break;
				case 3:
					ensureCapacity(9);
					writeByte(2);
					writeByte(c.isNonZero() ? 1 : 0);
					break;
				default:
					ensureCapacity(9);
					writeByte(0);
					writeDouble(c.number);
					break;
				}
			}
		}
	}

	/**
	 * Operand byte lengths indexed by token ids below 128; -1 means recordSize reads the length
	 * from the data.
	 */
	static final byte[] OPCODE_SIZES = {-1, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 10, 4, 1, 1, 2, 8, 7, 2, 3, 4, 4, 8, 6, 6, 6, 2, 4, 8, 4, 8, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 10, 6, 10};
	/**
	 * Lengths for extended ids, indexed by the id's high byte.
	 */
	static final byte[] EXT_OPCODE_SIZES = {4, 4, 4, 13, 13, 4, 4, 4, 4, -1, 1};
}

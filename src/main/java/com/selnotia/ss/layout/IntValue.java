/*
 * Holds an integer cell value, optionally converted through toFormatCode from its low 16 bits, and
 * prints it as a format code.
 */
package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.CellValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.ValueWriter;

public class IntValue extends CellValue {
	private final int value;

	public IntValue(int value, boolean unsigned) {
		// With unsigned true the argument is narrowed to short before toFormatCode, so only its
		// low 16 bits matter. The converted result is what both the superclass and the field
		// store.
		super((byte) 4, unsigned ? toFormatCode((short) value) : value);
		this.value = (unsigned ? (int) toFormatCode((short) value) : value);
	}

	public Mutable copy(CopyInfo parent) {
		// Passes false because the field already holds the converted code; true would convert it a
		// second time.
		return new IntValue(this.value, false);
	}

	protected Object toObject() {
		return new Integer(this.value);
	}

	public int compare(Const other) {
		if ((other instanceof IntValue)) {
			IntValue iv = (IntValue) other;
			// The sign of the result gives the order. Ints sort before dates and after all
			// other types.
			return this.value < iv.value ? -1 : (this.value == iv.value ? 0 : 1);
		}
		if ((other instanceof ColumnFormula)) {
			return -1;
		}
		return 1;
	}

	protected MutableCharBuffer toBuffer(CacheOwner recordOwner) {
		MutableCharBuffer res = new MutableCharBuffer();
		// Narrows to short again, so a stored value outside the short range prints from its low 16
		// bits.
		res.setChunk(ValueWriter.formatCode((short) this.value, recordOwner));
		return res;
	}

	public int getCode() {
		return this.value;
	}

	protected void writeTo(ValueWriter out) {
		out.writeInt(this.value);
	}

	protected int getTypeCode() {
		return 4;
	}

	protected int compareWith(CacheOwner ro, CellValue other, boolean allIndices, boolean indexSelection) {
		IntValue iv1 = (IntValue) other;
		if (this.value != iv1.value) {
			return this.value <= iv1.value ? 1 : -1;
		}
		return 0;
	}
}

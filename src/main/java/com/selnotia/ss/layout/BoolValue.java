/*
 * Wraps a boolean cell value and passes 1.0 or 0.0 to the superclass as its number.
 */
package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.CellValue;
import com.selnotia.ss.pivot.FormulaValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.ValueWriter;

public class BoolValue extends CellValue {
	private final boolean value;

	public BoolValue(boolean value) {
		super((byte) 3, value ? 1.0 : 0.0);
		this.value = value;
	}

	public Mutable copy(CopyInfo parent) {
		return new BoolValue(this.value);
	}

	protected Object toObject() {
		return null;
	}

	public int compare(Const other) {
		// Against another boolean, false sorts before true. Numbers and formula values sort before
		// any boolean, and every other type sorts after it.
		if ((other instanceof BoolValue)) {
			BoolValue boolVal = (BoolValue) other;
			if (this.value != boolVal.value) {
				return this.value ? 1 : -1;
			}

			return 0;
		}

		if ((other instanceof NumberValue))
			return 1;
		if ((other instanceof FormulaValue)) {
			return 1;
		}
		return -1;
	}

	public boolean isTrue() {
		return this.value;
	}

	protected MutableCharBuffer toBuffer(CacheOwner recordOwner) {
		// A new buffer is built on each call rather than cached.
		MutableCharBuffer res = new MutableCharBuffer();
		res.appendBoolean(this.value, recordOwner);
		return res;
	}

	protected void writeTo(ValueWriter out) {
		out.writeBoolean(this.value);
	}

	protected int getTypeCode() {
		return 3;
	}

	protected int compareWith(CacheOwner ro, CellValue other, boolean allIndices, boolean indexSelection) {
		// The cast throws ClassCastException when other is not a BoolValue, so only booleans may
		// be passed.
		BoolValue bv = (BoolValue) other;
		if (this.value != bv.value) {
			return this.value ? 1 : -1;
		}
		return 0;
	}
}

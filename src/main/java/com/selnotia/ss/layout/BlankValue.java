/*
 * Represents an empty cell value: it reports itself as missing, writes a blank, has no object form
 * and compares equal to every value.
 */
package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.CellValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.ValueWriter;

public class BlankValue extends CellValue {
	private MutableCharBuffer buffer;

	public BlankValue() {
	}

	public Mutable copy(CopyInfo parent) {
		return new BlankValue();
	}

	public int compare(Const other) {
		return 0;
	}

	/**
	 * Created on the first call and returned on each call after that. Nothing in this class writes
	 * to it, so here it stays empty.
	 */
	protected MutableCharBuffer toBuffer(CacheOwner recordOwner) {
		if (this.buffer == null)
			this.buffer = new MutableCharBuffer();
		return this.buffer;
	}

	@Override
	public boolean isMissing() {
		return true;
	}

	protected Object toObject() {
		return null;
	}

	protected void writeTo(ValueWriter out) {
		out.writeBlank();
	}

	protected int getTypeCode() {
		return 6;
	}

	protected int compareWith(CacheOwner ro, CellValue other, boolean allIndices, boolean indexSelection) {
		return 0;
	}
}

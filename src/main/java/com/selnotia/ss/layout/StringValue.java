package com.selnotia.ss.layout;

import com.selnotia.ss.pivot.CellValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.PropertyWriter;
import com.selnotia.util.ValueWriter;

/**
 * A text cache item. Texts sort after numbers and before every other type, and compare without
 * case.
 */
public class StringValue extends CellValue {
	private final MutableCharBuffer value;

	StringValue(MutableCharBuffer value) {
		this.value = value;
	}

	public Mutable copy(CopyInfo parent) {
		return new StringValue(new MutableCharBuffer(this.value));
	}

	protected Object toObject() {
		return this.value.toString();
	}

	public int compare(Const other) {
		if ((other instanceof StringValue)) {
			return this.value.toString().compareToIgnoreCase(((StringValue) other).value.toString());
		}
		if ((other instanceof NumberValue))
			return 1;
		return -1;
	}

	protected MutableCharBuffer toBuffer(CacheOwner recordOwner) {
		return this.value;
	}

	protected void writeTo(ValueWriter out) {
		if (out instanceof PropertyWriter)
			((PropertyWriter) out).writeLabel(this.value);
		else
			out.writeBlank();
	}

	protected int getTypeCode() {
		return 2;
	}

	protected int compareWith(CacheOwner ro, CellValue other, boolean allIndices, boolean indexSelection) {
		return compare(other);
	}
}

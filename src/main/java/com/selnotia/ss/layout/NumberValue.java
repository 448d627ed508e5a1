/*
 * Holds a double cell value together with a flag set to 1 when the value is a whole number. The
 * constructor, copyFrom and setValue keep both in step with the superclass.
 */
package com.selnotia.ss.layout;

import com.selnotia.math.MathUtil;
import com.selnotia.ss.pivot.CellValue;
import com.selnotia.util.CacheOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.ValueWriter;

public class NumberValue extends CellValue {
	private double value;
	private int integral;

	public NumberValue(double value) {
		super((byte) 1, value);
		this.value = value;
		// IEEEremainder by 1 is zero only for whole numbers. For example, 3.0 gives 0 so the flag
		// is 1, 2.5 gives 0.5 so it is 0, and NaN or infinity give NaN so it is 0.
		this.integral = (Math.IEEEremainder(value, 1.0D) != 0.0D ? 0 : 1);
	}

	public Mutable copy(CopyInfo parent) {
		return new NumberValue(this.value);
	}

	public void copyFrom(Const value, CopyInfo parent) {
		// Throws ClassCastException unless value is a NumberValue.
		NumberValue vd = (NumberValue) value;
		this.value = vd.value;
		this.integral = vd.integral;
		super.copyFrom(value, parent);
	}

	protected Object toObject() {
		return new Double(this.value);
	}

	public int compare(Const other) {
		if ((other instanceof NumberValue)) {
			NumberValue nv = (NumberValue) other;
			// A NaN difference is neither zero nor negative, so it returns 1. Any value that is
			// not a number sorts after numbers.
			double diff = this.value - nv.value;
			if (diff == 0.0D)
				return 0;
			return diff < 0.0D ? -1 : 1;
		}

		return -1;
	}

	public boolean isNumeric() {
		return true;
	}

	protected double toDouble() {
		return this.value;
	}

	protected MutableCharBuffer toBuffer(CacheOwner recordOwner) {
		MutableCharBuffer res = new MutableCharBuffer();
		appendNumber(recordOwner, res, this.value);
		return res;
	}

	protected void writeTo(ValueWriter out) {
		out.writeDouble(this.value);
	}

	protected int getTypeCode() {
		return 1;
	}

	protected int compareWith(CacheOwner ro, CellValue other, boolean allIndices, boolean indexSelection) {
		NumberValue v1 = (NumberValue) other;
		return MathUtil.compare(this.value, v1.value);
	}

	public void setValue(double value) {
		super.setValue(value);
		this.value = value;
		this.integral = (Math.IEEEremainder(value, 1.0D) != 0.0D ? 0 : 1);
	}
}

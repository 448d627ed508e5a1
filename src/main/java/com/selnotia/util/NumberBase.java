package com.selnotia.util;

/**
 * A constant that stands for a short value; two constants of one class with the same value are
 * equal.
 */
public class NumberBase {
	protected final short value;

	public NumberBase(short value) {
		this.value = value;
	}

	public short shortValue() {
		return value;
	}

	@Override
	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass() && ((NumberBase) other).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}
}

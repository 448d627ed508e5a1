package com.selnotia.util;

/**
 * One digit part of a number format section (integer, fraction, or denominator and exponent):
 * its count of digit placeholders, whether the part is present, and whether its digits are
 * grouped by thousands. equalsState compares all three fields.
 */
class ParseState {
	int digits;
	boolean present;
	boolean grouping;

	public void reset() {
		this.digits = 0;
		this.present = false;
		this.grouping = false;
	}

	void copyFrom(ParseState other) {
		this.digits = other.digits;
		this.present = other.present;
		this.grouping = other.grouping;
	}

	boolean equalsState(ParseState other) {
		return (this.digits == other.digits)
				&& (this.present == other.present)
				&& (this.grouping == other.grouping);
	}
}

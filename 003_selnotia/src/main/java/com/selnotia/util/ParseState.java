package com.selnotia.util;

/**
 * A parsed integer with its sign and a fixed flag; equalsState compares all three fields.
 */
class ParseState {
	int value;
	boolean negative;
	boolean fixed;

	public void reset() {
		this.value = 0;
		this.negative = false;
		this.fixed = false;
	}

	void copyFrom(ParseState other) {
		this.value = other.value;
		this.negative = other.negative;
		this.fixed = other.fixed;
	}

	boolean equalsState(ParseState other) {
		return (this.value == other.value)
				&& (this.negative == other.negative)
				&& (this.fixed == other.fixed);
	}
}

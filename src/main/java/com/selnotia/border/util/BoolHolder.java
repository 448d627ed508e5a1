package com.selnotia.border.util;

/**
 * A boolean that a method sets for its caller.
 */
public class BoolHolder {
	private boolean value;

	public BoolHolder() {
	}

	public BoolHolder(boolean value) {
		this.value = value;
	}

	public boolean get() {
		return value;
	}

	public void set(boolean value) {
		this.value = value;
	}
}

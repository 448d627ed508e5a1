package com.selnotia.format;

/**
 * Base of the colors of cell formats: the ARGB value or palette index the color was made with.
 */
public class ColorBase2 {
	private final int value;

	protected ColorBase2(int value) {
		this.value = value;
	}

	/**
	 * The ARGB value or palette index the color was made with.
	 */
	public int getValue() {
		return value;
	}
}
